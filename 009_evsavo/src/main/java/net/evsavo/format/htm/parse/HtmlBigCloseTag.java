package net.evsavo.format.htm.parse;

/**
 * A representation of the html "Larger text" tag close tag (&lt;/big&gt;)
 */
class HtmlBigCloseTag extends HtmlCloseTag {

  public HtmlBigCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("big");
  }
}
