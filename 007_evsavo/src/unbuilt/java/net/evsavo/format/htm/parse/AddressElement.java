package net.evsavo.format.htm.parse;

/**
 * represents ADDRESS tag.
 */
class AddressElement extends ContainerTag {

  /**
   * creates element with ADDRESS tag.
   *
   * @param tagAttrs String with tag name and all attributes
   */
  public AddressElement(String tagAttrs) {
    // Passes the fixed name address together with the raw tagAttrs string.
    super("address", tagAttrs);
  }
}
