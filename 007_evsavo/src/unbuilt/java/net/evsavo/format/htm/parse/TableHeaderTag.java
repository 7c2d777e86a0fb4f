package net.evsavo.format.htm.parse;

/**
 * represents table header cell TH tag.
 */
class TableHeaderTag extends CellNode {
  public TableHeaderTag() {
    // Takes no attribute string, unlike TableHeaderElement, which receives one.
    super("th");
  }
}
