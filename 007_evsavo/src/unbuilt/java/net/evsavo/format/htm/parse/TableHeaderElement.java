package net.evsavo.format.htm.parse;

/**
 * represents table header TH tag.
 */
class TableHeaderElement extends CellTag {
  /**
   * creates object representing table header
   *
   * @param tagAttrs String with TH tag's name and all attributes
   */
  public TableHeaderElement(String tagAttrs) {
    // Passes the fixed name th together with the raw tagAttrs string.
    super("th", tagAttrs);
  }
}
