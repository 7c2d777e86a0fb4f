package net.evsavo.format.htm.parse;

/**
 * represents html BIG tag.
 */
class BigTag2 extends HtmlElementTag {

  /**
   * creates object representing html BIG tag.
   */
  public BigTag2() {
    // Takes no attribute string; the tag name alone is fixed.
    super("big");
  }
}
