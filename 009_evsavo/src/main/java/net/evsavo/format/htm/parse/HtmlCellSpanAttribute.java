package net.evsavo.format.htm.parse;

/**
 * A representation of an extended attribute for a number of columns of (html)
 * tables that a cell will span across.
 */
class HtmlCellSpanAttribute extends HtmlTagAttribute {
  /** The value of this spanning attribute (the number of columns to fuse). */
  private int spanVal;

  /**
   * Constructs an HtmlTagAttribute with the given name and value.  This attribute
   * must be a valid attribute for an HtmlTag with the given name.
   *
   * @param attrName  The name of this sepcialized attribute.
   * @param attrValue This attribute's value.
   * @param parent    The parent tag of this tag attribute.
   */
  protected HtmlCellSpanAttribute(String attrName, String attrValue, HtmlTag parent) {
    super(attrName, attrValue, parent);
    try {
      // A null value, or one with surrounding whitespace or non-digits, throws here and falls back
      // to 1.
      spanVal = Integer.parseInt(attrValue);
    }
    catch (NumberFormatException nfe) {
      spanVal = 1;
    }
    // Zero and negative spans are raised to 1, so getSpanValue() never returns less than 1.
    if (spanVal < 1)
      spanVal = 1;
  }

  public int getSpanValue() {
    return spanVal;
  }
}
