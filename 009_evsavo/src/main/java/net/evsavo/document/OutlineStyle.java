package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.element.drawing.LineElements;

/**
 * The outline style for a shape.
 */
public class OutlineStyle implements Serializable
{
    /**
     * A null width means unset; getWidth then reports DEFAULT_WIDTH (0) instead.
     */
    private final Integer width;
    private final LineElements.Cap  cap;

    private static final int DEFAULT_WIDTH = 0;
    public static final LineElements.Cap DEFAULT_CAP = LineElements.Cap.flat;

    /**
     * Both fields are null, so DEFAULT reports a width of 0 and a flat cap.
     */
    public static final OutlineStyle DEFAULT = new OutlineStyle(null, null);

    /**
     * Initializes the OutlineStyle
     *
     * @param width - width of the outline
     * @param cap   - shape of the line end
     */
    public OutlineStyle(Integer width, LineElements.Cap cap)
    {
        this.width = width;
        this.cap = cap;
    }

    /**
     * Get the width of the outline.
     *
     * @return the width of the outline, default is 0.
     */
    public int getWidth()
    {
        return width != null ? width : DEFAULT_WIDTH;
    }

    /**
     * Get style for line end.
     *
     * @return - style for line end
     */
    public LineElements.Cap getCap()
    {
 	return cap != null ? cap : DEFAULT_CAP;
    }
}
