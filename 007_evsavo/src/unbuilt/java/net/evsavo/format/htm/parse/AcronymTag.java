package net.evsavo.format.htm.parse;

/**
 * represents ACRONYM tag.
 */
class AcronymTag extends HtmlElementTag {

  /**
   * creates tag object with ACRONYM tag name.
   */
  public AcronymTag() {
    // Takes no attribute string, unlike AcronymElement, which receives one.
    super("acronym");
  }
}
