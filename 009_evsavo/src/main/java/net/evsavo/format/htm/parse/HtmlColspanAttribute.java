package net.evsavo.format.htm.parse;

/**
 * A representation of an extended attribute for a number of columns of (html)
 * tables that a cell will span across.
 */
class HtmlColspanAttribute extends HtmlCellSpanAttribute {

  /**
   * Constructs an HtmlTagAttribute with the given name and value.  This attribute
   * must be a valid attribute for an HtmlTag with the given name.
   *
   * @param attrValue This attribute's value.
   * @param parent    The parent tag of this tag attribute.
   */
  public HtmlColspanAttribute(String attrValue, HtmlTag parent) {
    // Parsing and the minimum of 1 come from HtmlCellSpanAttribute; this constructor only fixes
    // the name as colspan.
    super("colspan", attrValue, parent);
  }


}
