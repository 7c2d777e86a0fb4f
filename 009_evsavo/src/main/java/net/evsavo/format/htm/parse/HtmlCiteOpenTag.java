package net.evsavo.format.htm.parse;

/**
 * A representation of the html citation open tag (&lt;cite&gt;).
 */
class HtmlCiteOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new citation open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;cite&gt; tag.
   */
  public HtmlCiteOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("cite", attrStr);
  }
}
