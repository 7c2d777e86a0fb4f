package net.evsavo.format.htm.parse;

/**
 * A representation of the html font open tag (&lt;font&gt;).
 */
class HtmlFontOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new font open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;font&gt; tag.
   */
  public HtmlFontOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("font", attrStr);
  }


}
