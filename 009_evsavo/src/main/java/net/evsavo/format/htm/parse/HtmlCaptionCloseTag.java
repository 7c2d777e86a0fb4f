package net.evsavo.format.htm.parse;

/**
 * A representation of the table caption close tag (&lt;/caption&gt;)
 */
class HtmlCaptionCloseTag extends HtmlCloseTag {

  public HtmlCaptionCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("caption");
  }
}
