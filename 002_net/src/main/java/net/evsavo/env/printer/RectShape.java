/*
 * Paints an axis-aligned rectangle with an optional fill and an optional border. Either color may
 * be left out, and that part of the rectangle is then skipped when drawing.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class RectShape implements Drawable
{
    private float x, y;
    private float width, height;
    private ColorHolder fillColor, borderColor;
    private float strokeWidth;

    public RectShape(float x, float y, float width, float height, Color fillColor, Color borderColor,
                     float strokeWidth)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A null color stays null here, and draw tests for it to skip the fill or the border.
        this.fillColor = fillColor == null ? null : new ColorHolder(fillColor);
        this.borderColor = borderColor == null ? null : new ColorHolder(borderColor);
        this.strokeWidth = strokeWidth;
    }

    public void draw(Graphics2D d)
    {
        if (fillColor != null)
        {
            d.setColor(fillColor.getColor());
            // The fill is painted before the border, so the border line lies on top of the filled
            // area.
            d.fillRect((int)x, (int)y, (int)width, (int)height);
        }

        if (borderColor != null)
        {
            // Only the border gets an explicit stroke; fillRect ignores the stroke.
            d.setStroke(new BasicStroke(strokeWidth));
            d.setColor(borderColor.getColor());
            d.drawRect((int)x, (int)y, (int)width, (int)height);
        }
    }

    public String toString()
    {
        String s = "";

        s += "[(" + x + "," + y + "), w:" + width + ", h:" + height + "]";

        return s;
    }
}
