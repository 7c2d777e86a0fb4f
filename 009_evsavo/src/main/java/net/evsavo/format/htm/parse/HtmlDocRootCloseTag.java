package net.evsavo.format.htm.parse;

/**
 * A representation of the html document root close tag (&lt;/html&gt;)
 */

class HtmlDocRootCloseTag extends HtmlCloseTag {

  public HtmlDocRootCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("html");
  }
}
