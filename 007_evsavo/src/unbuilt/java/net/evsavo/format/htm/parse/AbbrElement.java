package net.evsavo.format.htm.parse;

/**
 * represents ABBR tag.
 */
class AbbrElement extends ContainerTag {

  /**
   * creates element with ABBR tag.
   *
   * @param tagAttrs String intended to hold tag's name and attributes string
   */
  public AbbrElement(String tagAttrs) {
    // Passes the fixed name abbr together with the raw tagAttrs string.
    super("abbr", tagAttrs);
  }
}
