package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h3&gt; close tag (&lt;/h3&gt;)
 */
class HtmlH3CloseTag extends HtmlHeadingCloseTag {

  public HtmlH3CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h3");
  }
}
