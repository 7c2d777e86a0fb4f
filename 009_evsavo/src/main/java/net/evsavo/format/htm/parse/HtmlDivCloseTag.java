package net.evsavo.format.htm.parse;

/**
 * A representation of the html &lt;div&gt; close tag (&lt;/div&gt;)
 */
class HtmlDivCloseTag extends HtmlCloseTag {

  public HtmlDivCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("div");
  }
}
