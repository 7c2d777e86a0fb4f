package net.evsavo.format.htm.parse;

/**
 * represents ABBR tag.
 */
class AbbrTag extends HtmlElementTag {
  public AbbrTag() {
    // Takes no attribute string, unlike AbbrElement, which receives one.
    super("abbr");
  }
}
