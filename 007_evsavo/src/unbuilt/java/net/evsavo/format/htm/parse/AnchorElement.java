package net.evsavo.format.htm.parse;

/**
 * represents html A (anchor) element.
 */
class AnchorElement extends ContainerTag {

  /**
   * creates A element with tag name and attributes taken from string.
   *
   * @param tagAttrs String with tag name and attributes
   */
  public AnchorElement(String tagAttrs) {
    // Passes the fixed name a together with the raw tagAttrs string.
    super("a", tagAttrs);
  }
}
