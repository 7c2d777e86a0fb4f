package net.evsavo.format.htm.parse;

/**
 * A representation of the html bold close tag (&lt;/b&gt;)
 */
class HtmlBoldCloseTag extends HtmlCloseTag {

  public HtmlBoldCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("b");
  }
}
