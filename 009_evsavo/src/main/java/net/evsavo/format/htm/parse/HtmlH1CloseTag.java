package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h1&gt; close tag (&lt;/h1&gt;)
 */
class HtmlH1CloseTag extends HtmlHeadingCloseTag {

  public HtmlH1CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h1");
  }
}
