package net.evsavo.format.htm.parse;

/**
 * Represents table TABLE tag.
 */
class TableElement extends ContainerTag {
  /**
   * creates object representing table tag
   *
   * @param tagAttrs String with TABLE tag and its attributes.
   */
  public TableElement(String tagAttrs) {
    super("table", tagAttrs);
  }

  /**
   * Text children are dropped here, so a table's child list never holds a TextNode.
   */
  @Override
  public void addChild(HtmlElement newChildElement) {
    // strip off any text nodes
    if (newChildElement instanceof TextNode)
      return;
    super.addChild(newChildElement);
  }
}
