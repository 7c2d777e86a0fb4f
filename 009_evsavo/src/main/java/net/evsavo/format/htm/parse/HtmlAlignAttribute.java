package net.evsavo.format.htm.parse;

/**
 * The align attribute of a html tag (<eg>align="..."</eg>).
 */
class HtmlAlignAttribute extends HtmlTagAttribute {

  /**
   * Constructs a new html align attribute with the given attribute string.
   *
   * @param attrValue The string of this attribute's value.
   */
  public HtmlAlignAttribute(String attrValue, HtmlTag parent) {
    // The value is stored as given, and no alignment keyword is checked here.
    super("align", attrValue, parent);
  }
}
