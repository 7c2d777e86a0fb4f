/*
 * A rectangle that can fill and outline itself; either part is optional, since a null color at
 * construction leaves that holder null and draw skips the part.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A rectangle shape
 * <p/>
 */
public class RectShape implements Drawable {

    private float x, y, width, height;
    private ColorHolder fillColor, borderColor;
    private float borderWidth;

    /**
     * @param x
     * @param y
     * @param width
     * @param height
     * @param fillColor
     * @param borderColor
     * @param borderWidth
     */
    public RectShape(float x, float y, float width, float height, Color fillColor, Color borderColor, float borderWidth) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor == null ? null : new ColorHolder(fillColor);
        this.borderColor = borderColor == null ? null : new ColorHolder(borderColor);
        this.borderWidth = borderWidth;
    }

    /* (non-Javadoc)
     * @see net.evsavo.env.printer.Drawable#draw(java.awt.Graphics2D)
     */
    public int draw(Graphics2D g2d) {
        // Filling before the border keeps the outline visible on top of the filled area.
        if (fillColor != null) {
            g2d.setColor(this.fillColor.getColor());
            // Float values are truncated toward zero, so 10.9 draws at 10.
            g2d.fillRect((int) this.x, (int) this.y, (int) this.width, (int) this.height);
        }
        if (borderColor != null) {
            // The stroke is set and not restored, so later shapes drawn on the same Graphics2D
            // inherit this border width.
            g2d.setStroke(new BasicStroke(borderWidth));
            g2d.setColor(this.borderColor.getColor());
            g2d.drawRect((int) this.x, (int) this.y, (int) this.width, (int) this.height);
        }
        return 0;
    }

    @Override
    public String toString() {
        String ans = "";

        ans = "[(" + this.x + "," + this.y + "), w:" + this.width + ", h:"
                + this.height + "]";

        return ans;
    }
}
