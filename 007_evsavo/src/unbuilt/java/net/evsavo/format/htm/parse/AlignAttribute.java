package net.evsavo.format.htm.parse;

/**
 * represents alignment attribute.
 */
class AlignAttribute extends Attribute {

  /**
   * creates object representing alignment attribute.
   *
   * @param value tag's attribute value
   * @param tag html tag which contains this attribute
   */
  public AlignAttribute(String value, HtmlTag2 tag) {
    // The value is kept as given; no alignment keyword is checked here.
    super("align", value, tag);
  }
}
