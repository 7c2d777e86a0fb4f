package net.evsavo.format.htm.parse;

/**
 * represents parser for css style attribute.
 */
class StyleParser {

  /**
   * attributeList object containing all parsed css properties
   */
  private AttributeList attributes;

  /**
   * css style string
   */
  private String text;

  /**
   * current iteration pointer
   */
  private int position;

  /**
   * indicates that iteration has finished
   */
  private boolean finished = false;

  /**
   * creates parser object for string representing css style declarations.
   * Call getAttributes() function to get all attributes after object
   * has been successfuly created.
   *
   * @param decBlock String representing css style (without style -tag and curly braces)
   */
  public StyleParser(String decBlock) {

    attributes = new AttributeList();

    text = decBlock;
    // Null or blank input gives an empty list, and nothing is parsed.
    if (decBlock == null || decBlock.trim().length() < 1)
      return;

    position = 0;
    // Each pass reads one name:value pair. For example, "color:red;width:50" gives color=red and
    // then width=50.
    while (position < decBlock.length()) {
      /* attribute name */
      String attrName = readName();
      // A name with no ':' after it, or no text after the ':', ends parsing, and that pair is
      // dropped.
      if (finished)
        break;
      /* attribute value */
      String attrVal = readValue();

      CssProperty newAttr;

      // Unknown names and bad values are skipped: create may return null or throw, and parsing
      // goes on either way.
      try {
        newAttr = CssProperty.create(attrName, attrVal);
        if (newAttr != null)
          attributes.addAttribute(newAttr);
      } catch (HtmlParseException ex) {
      }

      // Steps past the ';', or past the end after the last value, so the next name starts on fresh
      // text.
      position++;
    }
  }

  /**
   * gets AttributeList containing attributes parsed from css style string.
   *
   * @return AttributeList object
   */
  public AttributeList getAttributes() {
    return attributes;
  }

  /**
   * reads one attribute name from style string.
   *
   * @return attribute name as String, or null if the end of the string is reached
   */
  private String readName() {

    StringBuffer attrNameBuf = new StringBuffer();

    // The caller's loop condition keeps position in range here.
    char ch = text.charAt(position);

    // Spaces before the ':' are collected too and removed by the trim below.
    while (ch != ':') {
      attrNameBuf.append(ch);

      // At the end of the text nextChar returns null and sets finished, which stops this loop.
      Character cObj = nextChar();
      if (cObj != null)
        ch = cObj;

      if (finished)
        return null;
    }

    position++;
    // No character after the ':' counts as the end, so that pair is dropped and parsing
    // finishes.
    if (position >= text.length()) {
      finished = true;
      return null;
    }

    return attrNameBuf.toString().trim();
  }

  /**
   * reads one attribute value from style string.
   *
   * @return attribute value as String
   */
  private String readValue() {

    StringBuffer attrValBuf = new StringBuffer();

    char ch = text.charAt(position);

    // Reads up to the next ';' or the end of the text; position is left on the ';' or on the last
    // character.
    while (ch != ';') {
      attrValBuf.append(ch);

      // Stops on the last character so charAt never runs past the end when no ';' closes the
      // value.
      if (position == text.length() - 1) {
        return attrValBuf.toString().trim();
      }


      position++;

      ch = text.charAt(position);
    }

    return attrValBuf.toString().trim();
  }

  /**
   * moves current position to next symbol.
   *
   * @return next symbol in style string
   */
  private Character nextChar() {
    // Advances first, so the character returned is the one after the old position.
    position++;

    int numChars = text.length();
    if (position >= numChars) {
      finished = true;
      return null;
    } else {
      return text.charAt(position);
    }
  }
}
