package net.evsavo.format.htm.parse;

/**
 * The face attribute of a html tag (<eg>face="Comic Sans"</eg>).
 */
class HtmlFaceAttribute extends HtmlTagAttribute {


  /**
   * Constructs an HtmlTagAttribute with the given name and value.  This attribute
   * must be a valid attribute for an HtmlTag with the given name.
   *
   * @param attrValue This attribute's value.
   */
  public HtmlFaceAttribute(String attrValue, HtmlTag parent) {
    // The value is stored as one string, and comma-separated font names are not split here.
    super("face", attrValue, parent);
  }
}
