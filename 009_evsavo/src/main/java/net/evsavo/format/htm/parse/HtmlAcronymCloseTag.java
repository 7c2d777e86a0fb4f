package net.evsavo.format.htm.parse;

/**
 * A representation of the html acronym close tag (&lt;/acronym&gt;)
 */
class HtmlAcronymCloseTag extends HtmlCloseTag {

  public HtmlAcronymCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("acronym");
  }
}
