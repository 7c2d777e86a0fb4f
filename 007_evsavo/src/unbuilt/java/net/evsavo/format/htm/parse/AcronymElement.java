package net.evsavo.format.htm.parse;

/**
 * represents ACRONYM tag.
 */
class AcronymElement extends ContainerTag {

  /**
   * creates ACRONYM element object.
   *
   * @param tagAttrs String supposed to contain tag's name and all attributes
   */
  public AcronymElement(String tagAttrs) {
    // Passes the fixed name acronym together with the raw tagAttrs string.
    super("acronym", tagAttrs);
  }
}
