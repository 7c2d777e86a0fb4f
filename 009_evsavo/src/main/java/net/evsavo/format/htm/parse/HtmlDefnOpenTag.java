package net.evsavo.format.htm.parse;

/**
 * A representation of an html definition open tag (&lt;dfn&gt;).
 */
class HtmlDefnOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new definition open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;dfn&gt; tag.
   */
  public HtmlDefnOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("dfn", attrStr);
  }
}
