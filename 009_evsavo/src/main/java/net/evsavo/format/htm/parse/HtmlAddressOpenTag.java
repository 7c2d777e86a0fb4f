package net.evsavo.format.htm.parse;

/**
 * A representation of the html address open tag (&lt;address&gt;)
 */
class HtmlAddressOpenTag extends HtmlOpenTag {

  /**
   * Constructs a new address open tag with the given attribute string.
   *
   * @param attrStr The string of attributes for this &lt;address&gt; tag.
   */
  public HtmlAddressOpenTag(String attrStr) {
    // The attribute string is passed through as given for the base class to handle.
    super("address", attrStr);
  }
}
