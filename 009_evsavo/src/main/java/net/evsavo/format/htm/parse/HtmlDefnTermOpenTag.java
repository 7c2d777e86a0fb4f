package net.evsavo.format.htm.parse;

/**
 * A representation of the html definition term open tag (&lt;dt&gt;).
 */
class HtmlDefnTermOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new definition term open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;dt&gt; tag.
   */
  public HtmlDefnTermOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("dt", attrStr);
  }
}
