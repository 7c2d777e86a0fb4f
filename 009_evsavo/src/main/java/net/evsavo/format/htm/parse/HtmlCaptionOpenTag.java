package net.evsavo.format.htm.parse;

/**
 * A representation of the html caption open tag (&lt;caption&gt;).
 */
class HtmlCaptionOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new caption open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;caption&gt; tag.
   */
  public HtmlCaptionOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("caption", attrStr);
  }
}
