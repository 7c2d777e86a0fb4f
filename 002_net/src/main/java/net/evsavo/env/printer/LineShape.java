/*
 * Holds one straight segment with its color, stroke width and dash settings, and paints it onto a
 * Graphics2D. Each draw call replaces the graphics color and stroke, so a segment never inherits
 * the settings of the shape drawn before it.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class LineShape implements Drawable
{
    private float x1, y1, x2, y2;
    private float strokeWidth;
    private boolean solid;
    private float offsetA, offsetB;
    private ColorHolder color;

    public LineShape(float x1, float y1, float x2, float y2, float strokeWidth, Color color, boolean solid,
                     float offsetA, float offsetB)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.strokeWidth = strokeWidth;
        this.color = new ColorHolder(color);
        this.solid = solid;
        this.offsetA = offsetA;
        this.offsetB = offsetB;
    }

    public float getX1()
    {
        return x1;
    }

    public float getY1()
    {
        return y1;
    }

    /**
     * Only the endpoints are shown; stroke, color and dash settings are left out.
     */
    public String toString()
    {
        String s = "";

        s += "[(" + x1 + "," + y1 + "), (" + x2 + "," + y2 + ")]";

        return s;
    }

    public void draw(Graphics2D d)
    {
        d.setColor(color.getColor());

        // Every line sets its own stroke width. Non-solid lines dash with the two offsets when
        // they make a pattern (BasicStroke refuses negative or all-zero dashes).
        if (!solid && offsetA >= 0 && offsetB >= 0 && offsetA + offsetB > 0)
        {
            // The dash array alternates offsetA drawn units with offsetB gap units, so offsets 40
            // and 20 give 40 on, 20 off. The 10.0 miter limit has no effect with bevel joins.
            d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 10.0f,
                                        new float[] {offsetA, offsetB}, 0.0f));
        }
        else
        {
            d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
        }

        // Casting to int truncates toward zero, so an endpoint at 10.9 is drawn at 10.
        d.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
    }
}
