package net.evsavo.format.htm.parse;

/**
 * represents html css font-size attribute.
 */
class FontSizeAttribute extends CssProperty {

  /**
   * font size
   */
  private double size;

  /**
   * creates css font-size attribute object.
   *
   * @param value css attribute value (string font size)
   */
  public FontSizeAttribute(String value) {
    super(CssPropertyNames.FONT_SIZE);
    // Null becomes "3"; any other value is trimmed and lowercased before parsing.
    if (value == null)
      value = "3";
    else
      value = value.trim().toLowerCase();

    try {
      size = FontSizes.parseSize(value);
    } catch (HtmlParseException ex) {
      // An unparseable value falls back to legacy size 3, so size is always set.
      try {
        // leave size as 3
        size = FontSizes.parseLegacySize("3");
      } catch (HtmlParseException ex2) {
        // should _never_ happen(size="3")
        throw new RuntimeException("Internal error setting default font size in HtmlParser.");
      }
    }
  }

  /**
   * Gets css property's size.
   *
   * @return font size
   */
  public double getSize() {
    return size;
  }
}
