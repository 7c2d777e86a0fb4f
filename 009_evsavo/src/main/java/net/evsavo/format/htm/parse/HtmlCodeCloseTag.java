package net.evsavo.format.htm.parse;

/**
 * A representation of the html code close tag (&lt;/code&gt;)
 */
class HtmlCodeCloseTag extends HtmlCloseTag {

  public HtmlCodeCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("code");
  }
}
