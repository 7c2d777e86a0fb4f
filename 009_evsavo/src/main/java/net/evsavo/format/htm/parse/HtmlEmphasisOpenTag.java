package net.evsavo.format.htm.parse;

/**
 * A representation of the html emphasis text open tag (&lt;em&gt;).
 */
class HtmlEmphasisOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new html emphasis text open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;em&gt; tag.
   */
  public HtmlEmphasisOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("em", attrStr);
  }
}
