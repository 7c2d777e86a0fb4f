package net.evsavo.format.htm.parse;

/**
 * represents html A (anchor) tag.
 */
class AnchorTag extends HtmlElementTag {

  /**
   * creates tag object with A tag name.
   */
  public AnchorTag() {
    // Takes no attribute string, unlike AnchorElement, which receives one.
    super("a");
  }
}
