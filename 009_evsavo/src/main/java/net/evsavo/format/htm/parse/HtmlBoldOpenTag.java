package net.evsavo.format.htm.parse;

/**
 * A representation of the html bold text open tag (&lt;b&gt;).
 */
class HtmlBoldOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new html bold text open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;b&gt; tag.
   */
  public HtmlBoldOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("b", attrStr);
  }
}
