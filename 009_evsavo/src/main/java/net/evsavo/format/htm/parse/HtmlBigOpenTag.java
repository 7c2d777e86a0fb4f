package net.evsavo.format.htm.parse;

/**
 * A representation of the html "large text" tag open tag (&lt;big&gt;).
 */

class HtmlBigOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new large text open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;big&gt; tag.
   */
  public HtmlBigOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("big", attrStr);
  }
}
