package net.evsavo.format.htm.parse;

/**
 * represents ADDRESS tag.
 */
class AddressTag extends HtmlElementTag {

  /**
   * creates object representing ADDRESS tag.
   */
  public AddressTag() {
    // Takes no attribute string, unlike AddressElement, which receives one.
    super("address");
  }
}
