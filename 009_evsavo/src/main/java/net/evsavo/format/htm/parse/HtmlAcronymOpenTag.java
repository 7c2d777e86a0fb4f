package net.evsavo.format.htm.parse;

/**
 * A representation of the html acronym open tag (&lt;acronym&gt;).
 */
class HtmlAcronymOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new acronym open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;acronym&gt; tag.
   */
  public HtmlAcronymOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("acronym", attrStr);
  }
}
