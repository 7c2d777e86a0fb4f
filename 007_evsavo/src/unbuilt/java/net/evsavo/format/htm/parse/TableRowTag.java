package net.evsavo.format.htm.parse;

/**
 * Represents table row TR tag.
 */
class TableRowTag extends HtmlElementTag {
  public TableRowTag() {
    // Takes no attribute string, unlike TableRowElement, which receives one.
    super("tr");
  }
}
