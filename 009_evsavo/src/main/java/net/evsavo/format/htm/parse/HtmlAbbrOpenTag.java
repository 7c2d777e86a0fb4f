package net.evsavo.format.htm.parse;

/**
 * A representation of the html abbrevation open tag (&lt;abbr&gt;).
 */

class HtmlAbbrOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new abbrevation open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;abbr&gt; tag.
   */
  public HtmlAbbrOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("abbr", attrStr);
  }
}
