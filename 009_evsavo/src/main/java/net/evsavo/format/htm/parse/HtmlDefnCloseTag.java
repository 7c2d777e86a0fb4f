package net.evsavo.format.htm.parse;

/**
 * A representation of the html definition tag close tag (&lt;/dfn&gt;)
 */
class HtmlDefnCloseTag extends HtmlCloseTag {

  public HtmlDefnCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("dfn");
  }
}
