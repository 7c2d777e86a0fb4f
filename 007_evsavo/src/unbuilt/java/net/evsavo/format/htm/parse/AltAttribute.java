package net.evsavo.format.htm.parse;

/**
 * represents html alt attribute.
 */
class AltAttribute extends Attribute {

  /**
   * creates attribute object.
   *
   * @param value String value of alt attribute
   * @param tag   html tag which contains the attribute
   */
  public AltAttribute(String value, HtmlTag2 tag) {
    // The alt text is kept unchanged; any string is accepted.
    super("alt", value, tag);
  }
}
