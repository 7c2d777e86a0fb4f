package net.evsavo.format.htm.parse;

/**
 * A representation of the html address close tag (&lt;/address&gt;)
 */
class HtmlAddressCloseTag extends HtmlCloseTag {

  public HtmlAddressCloseTag() {
    // Close tags carry no attribute string, so only the tag name is passed.
    super("address");
  }
}
