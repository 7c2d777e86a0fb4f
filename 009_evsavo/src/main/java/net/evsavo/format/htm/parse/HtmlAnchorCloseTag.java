package net.evsavo.format.htm.parse;

/**
 * A representation of the html anchor close tag (&lt;/a&gt;)
 */
class HtmlAnchorCloseTag extends HtmlCloseTag {

  public HtmlAnchorCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("a");
  }
}
