package net.evsavo.format.htm.parse;

/**
 * The classname attribute of a tag (<eg>class="someclass foo bar"</eg>)
 */
class HtmlClassAttribute extends HtmlTagAttribute {


  /**
   * Constructs an HtmlTagAttribute with the given name and value.  This attribute
   * must be a valid attribute for an HtmlTag with the given name.
   *
   * @param attrValue This attribute's value.
   */
  public HtmlClassAttribute(String attrValue, HtmlTag parent) {
    // The whole value is stored as one string, and space-separated class names are not split here.
    super("class", attrValue, parent);
  }
}
