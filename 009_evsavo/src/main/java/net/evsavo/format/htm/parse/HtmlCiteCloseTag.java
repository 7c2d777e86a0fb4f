package net.evsavo.format.htm.parse;

/**
 * A representation of the html citation close tag (&lt;/cite&gt;)
 */
class HtmlCiteCloseTag extends HtmlCloseTag {

  public HtmlCiteCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("cite");
  }
}
