package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h6&gt; close tag (&lt;/h6&gt;)
 */
class HtmlH6CloseTag extends HtmlHeadingCloseTag {

  public HtmlH6CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h6");
  }
}
