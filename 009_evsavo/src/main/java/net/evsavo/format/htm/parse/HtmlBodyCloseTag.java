package net.evsavo.format.htm.parse;

/**
 * A representation of the html body close tag (&lt;/body&gt;)
 */
class HtmlBodyCloseTag extends HtmlCloseTag {

  public HtmlBodyCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("body");
  }
}
