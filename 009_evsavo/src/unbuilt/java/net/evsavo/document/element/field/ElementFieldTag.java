package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.BufferTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.util.StringUtils2;

public class ElementFieldTag extends ElementField {
  private StringBuffer text;

  public ElementFieldTag(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, null, keyword, body);

    // the text runs from after the \t switch through the last '>'
    int pos = keyword.indexOf("\\t");
    int pos2 = keyword.lastIndexOf('>');
    // Without "\t" or a '>', the tag text is null.
    if (pos == -1 || pos2 == -1) {
      text = null;
    } else {
      text = new StringBuffer(keyword.substring(pos + 2, pos2 + 1).trim());
      if (text.length() > 0 && text.charAt(0) == '"')
        text.deleteCharAt(0);
      // remove escaping
      int pos3;
      // Removes the backslash before each escaped quote, one occurrence at a time.
      while ((pos3 = text.toString().indexOf("\\\"")) >= 0) {
        text.deleteCharAt(pos3);
      }
      // Doubled backslashes collapse to one.
      String temp = StringUtils2.replaceAll(text.toString(), "\\\\", "\\");
      temp = StringUtils2.replaceAll(temp, "\\\"", "\"");
      text.delete(0, text.length());
      text.append(temp);
    }
  }

  public ElementFieldTag(ElementFieldTag fld, int newStart) {
    super(fld, newStart);

    // The copy shares the same StringBuffer, so changing one changes the other.
    text = fld.text;
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldTag copyWithOffset(int offset, int newStart) {
    return new ElementFieldTag(this, newStart);
  }

  public String getTagText() {
    return (text == null) ? null : text.toString();
  }

  /**
   * Equal when the fields are equal and have the same tag text.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ElementFieldTag)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    // Two tags are equal when the field parts are equal and the tag text matches character for
    // character.
    String other = ((ElementFieldTag) obj).getTagText();
    return (other == null) ? (text == null) : other.equals(getTagText());
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ ((text == null) ? 0 : text.toString().hashCode());
  }

  @Override
  public String toString() {
    return "field-tag{{" + getTagText() + "}" + super.toString() + "}";
  }

  /**
   * @return the name to use in queries.
   */
  @Override
  public String queryableName() {
    return "fieldtags";
  }

  public ElementFieldTag(BufferTextProps source) {
    super(source);

    // The source buffer is used as is, not copied.
    if (source.buffer != null)
      text = source.buffer;
  }

  /**
   * Create/return an exact duplicate.
   *
   * @param offset the starting offset.
   * @param newStart the new starting offset.
   * @return the duplicate.
   */
  @Override
  public Element duplicate(int offset, int newStart) {
    return copyWithOffset(offset, newStart);
  }
}
