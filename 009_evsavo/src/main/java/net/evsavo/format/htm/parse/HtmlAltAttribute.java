package net.evsavo.format.htm.parse;

/**
 * The alternate text attribute of a html tag (<eg>alt="..."</eg>).
 */
class HtmlAltAttribute extends HtmlTagAttribute {

  /**
   * Constructs a new html alt attribute with the given attribute string.
   *
   * @param attrValue The string of this attribute's value.
   */
  public HtmlAltAttribute(String attrValue, HtmlTag parent) {
    // The value is stored as given, and the alternate text is not altered here.
    super("alt", attrValue, parent);
  }
}
