package net.evsavo.format.htm.parse;

/**
 * A representation of the html definition description close tag (&lt;/dd&gt;)
 */
class HtmlDefnDescCloseTag extends HtmlCloseTag {

  public HtmlDefnDescCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("dd");
  }
}
