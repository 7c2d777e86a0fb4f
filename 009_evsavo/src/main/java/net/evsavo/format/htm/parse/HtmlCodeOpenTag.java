package net.evsavo.format.htm.parse;

/**
 * A representation of the html code open tag (&lt;code&gt;).
 */
class HtmlCodeOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new code open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;code&gt; tag.
   */
  public HtmlCodeOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("code", attrStr);
  }
}
