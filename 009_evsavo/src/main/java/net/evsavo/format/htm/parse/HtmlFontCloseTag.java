package net.evsavo.format.htm.parse;

/**
 * A representation of the html font close tag (&lt;/font&gt;)
 */
class HtmlFontCloseTag extends HtmlCloseTag {

  public HtmlFontCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("font");
  }
}
