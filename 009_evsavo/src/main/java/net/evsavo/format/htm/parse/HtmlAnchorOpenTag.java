package net.evsavo.format.htm.parse;

/**
 * A representation of the html anchor open tag (&lt;a&gt;).
 */
class HtmlAnchorOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new anchor open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;a&gt; tag.
   */
  public HtmlAnchorOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("a", attrStr);
  }
}
