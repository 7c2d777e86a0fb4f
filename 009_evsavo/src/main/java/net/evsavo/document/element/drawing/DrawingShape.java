/*
 * Describes a drawing shape whose name, body and outline live in its own fields rather than the
 * parent's. The body is kept in a fill field that hides the inherited one, so hasBody, getBody and
 * setBody only see this class's value.
 */
package net.evsavo.document.element.drawing;

/**
 * This represents a shape in a drawing.
 * 
 */
public class DrawingShape extends FillFormat implements java.io.Serializable, BodyHolder {

    @SuppressWarnings("hiding")
    private ChartHolder fill;

    private ShapeProperties outline;
    private String shapeName;

    public DrawingShape()
    {
    }

    /**
     * Fill and outline get fresh copies only when present; a null in the source stays null here.
     */
    DrawingShape(DrawingShape source)
    {
        if (source.fill != null)
            fill = new ChartHolder(source.fill);
        if (source.outline != null)
            outline = new ShapeProperties(source.outline);
        shapeName = source.shapeName;
    }

    public ShapeProperties getOutline()
    {
        return outline;
    }

    public void setOutline(ShapeProperties value)
    {
        outline = value;
    }

    /**
     * The name lives in shapeName, not in any name the parent keeps.
     */
    @Override
    public void setName(String value)
    {
        shapeName = value;
    }

    @Override
    public String getName()
    {
        return shapeName;
    }

    @Override
    public boolean hasBody()
    {
        return fill != null;
    }

    @Override
    public ChartHolder getBody()
    {
        return fill;
    }

    @Override
    public void setBody(ChartHolder value)
    {
        fill = value;
    }
}
