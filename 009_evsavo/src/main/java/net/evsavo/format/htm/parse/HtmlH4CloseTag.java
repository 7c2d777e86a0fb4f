package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h4&gt; close tag (&lt;/h4&gt;)
 */
class HtmlH4CloseTag extends HtmlHeadingCloseTag {

  public HtmlH4CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h4");
  }
}
