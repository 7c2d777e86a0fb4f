package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h2&gt; close tag (&lt;/h2&gt;)
 */
class HtmlH2CloseTag extends HtmlHeadingCloseTag {

  public HtmlH2CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h2");
  }
}
