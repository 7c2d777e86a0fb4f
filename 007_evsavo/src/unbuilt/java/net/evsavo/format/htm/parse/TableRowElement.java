package net.evsavo.format.htm.parse;

/**
 * Represents table row TR tag.
 */
class TableRowElement extends ContainerTag {
  /**
   * creates element with TR tag.
   *
   * @param tagAttrs String with tag's name and all attributes
   */
  public TableRowElement(String tagAttrs) {
    super("tr", tagAttrs);
  }

  /**
   * Text children are dropped here, so a row's child list never holds a TextNode.
   */
  @Override
  public void addChild(HtmlElement newChildElement) {
    // strip off any text nodes
    if (newChildElement instanceof TextNode)
      return;
    super.addChild(newChildElement);
  }
}
