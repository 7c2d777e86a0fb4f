package net.evsavo.document;

/**
 * A graphic frame within a shape tree.
 * @exclude
 *
 */
public class GraphicFrame extends ShapeTreeElement {
  private static final long serialVersionUID = 1L;              // need to update if change any public class variables or remove Serializable

  private PptxAttrProperty       xfrm           = null;
  private PptxAttrProperty       graphic        = null;
  
  public GraphicFrame(ElementShapeTree myParent) {
    // The parent is kept in the inherited field; xfrm and graphic stay null until set.
    this.myParent = myParent;
  }

  public void setXfrm(PptxAttrProperty xfrm) {
    this.xfrm = xfrm;
  }

  public XmlNode getXfrm() {
    return xfrm;
  }

  public void setGraphic(PptxAttrProperty graphic) {
    this.graphic = graphic;
  }

  public PptxAttrProperty getGraphic() {
    return graphic;
  }

  /**
   * {@inheritDoc}
   * @exclude
   */
  public Element copy(boolean downLevelCache) {
    return null;
  }

  /**
   * {@inheritDoc}
   * @exclude
   */
  public int getTypeCode() {
    return 0;
  }

}
