package net.evsavo.format.htm.parse;

/**
 * A representation of the html emphasis close tag (&lt;/em&gt;)
 */
class HtmlEmphasisCloseTag extends HtmlCloseTag {

  public HtmlEmphasisCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("em");
  }
}
