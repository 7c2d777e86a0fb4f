package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;h5&gt; close tag (&lt;/h5&gt;)
 */
class HtmlH5CloseTag extends HtmlHeadingCloseTag {

  public HtmlH5CloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("h5");
  }
}
