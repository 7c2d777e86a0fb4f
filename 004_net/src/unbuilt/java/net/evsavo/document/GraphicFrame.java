package net.evsavo.document;

/**
 * A graphic frame in a shape tree, holding a transform and a graphic.
 */
public class GraphicFrame extends ShapeTreeElement {
    private static final long serialVersionUID = 1L;

    /**
     * Both the transform and the graphic stay null until their setters are called.
     */
    private Property xfrm;
    private Property graphic;

    /**
     * Constructor.
     *
     * @param parent The parent of this shape.
     */
    public GraphicFrame(ElementShapeTree parent)
    {
        // myParent is inherited from ShapeTreeElement and is the only state set at construction.
        this.myParent = parent;
    }

    /**
     * Sets the transform for this graphic frame
     *
     * @param xfrm The new transform for this frame (where it is placed)
     */
    public void setXfrm(Property xfrm) {
        this.xfrm = xfrm;
    }

    /**
     * Get the transform for this graphic frame
     *
     * @return The transform for this frame (where it is placed)
     */
    public BaseProperty getXfrm() {
        return xfrm;
    }

    /**
     * Set the graphic for the frame. The graphic defines the frame content.
     *
     * @param graphic The graphic.
     */
    public void setGraphic(Property graphic) {
        this.graphic = graphic;
    }

    /**
     * Gets teh graphic for the frame. The graphic defines the frame content.
     *
     * @return The graphic.
     */
    public Property getGraphic() {
        return graphic;
    }

    @Override
    public Element copy(boolean deep) {
        return null;
    }

    @Override
    public int getTypeCode() {
        return 0;
    }
}
