package net.evsavo.format.htm.parse;

/**
 * A representation of the html definition description open tag (&lt;dd&gt;)
 */
class HtmlDefnDescOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new definition description open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;dd&gt; tag.
   */
  public HtmlDefnDescOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("dd", attrStr);
  }
}
