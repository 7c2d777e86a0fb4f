package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A line shape
 * <p/>
 */
public class LineShape implements Drawable {
    /**
     * Kept as floats but truncated toward zero when drawn.
     */
    private float x1, y1, x2, y2;
    private float strokeWidth;
    /**
     * When true, draw sets a zero-width stroke, so the line is drawn as thin as the device
     * allows.
     */
    private boolean hairline;
    private float dashLength;
    private float dashSpace;
    private ColorHolder color;

    /**
     * @param x1 Starting x position
     * @param y1 Starting y position
     * @param x2 Ending x position
     * @param y2 Ending y position
     * @param strokeWidth The width of the line
     * @param color Line color
     */
    public LineShape(float x1, float y1, float x2, float y2, float strokeWidth, Color color,
                     boolean hairline, float dashLength, float dashSpace)
    {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.strokeWidth = strokeWidth;
        this.color = new ColorHolder(color);
        this.hairline = hairline;
        this.dashLength = dashLength;
        this.dashSpace = dashSpace;
    }

    /**
     * @return the stroke width
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * @return the x1
     */
    public float getX1() {
        return x1;
    }

    /**
     * @param x1 the x1 to set
     */
    public void setX1(float x1) {
        this.x1 = x1;
    }

    /**
     * @return the y1
     */
    public float getY1() {
        return y1;
    }

    /**
     * @param y1 the y1 to set
     */
    public void setY1(float y1) {
        this.y1 = y1;
    }

    /**
     * @return the x2
     */
    public float getX2() {
        return x2;
    }

    /**
     * @param x2 the x2 to set
     */
    public void setX2(float x2) {
        this.x2 = x2;
    }

    /**
     * @return the y2
     */
    public float getY2() {
        return y2;
    }

    /**
     * @param y2 the y2 to set
     */
    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public String toString() {
        String ans = "";

        // Gives "[(x1,y1), (x2,y2)]", for example "[(1.0,2.0), (3.0,4.0)]".
        ans = "[(" + this.x1 + "," + this.y1 + "), (" + this.x2 + "," + this.y2 + ")]";

        return ans;
    }

    /* (non-Javadoc)
     * @see net.evsavo.env.printer.Drawable#draw(java.awt.Graphics2D)
     */
    public int draw(Graphics2D g2d) {
        g2d.setColor(color.getColor());
        // The stroke set here is not restored afterwards and stays in effect for later shapes
        // drawn with the same Graphics2D.
        if (!hairline) {
            // TODO: apply dash as part of BasicStroke.
            g2d.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
        } else {
            g2d.setStroke(new BasicStroke(0f));
        }
        // Truncation toward zero: 12.9 draws at 12, and -0.5 draws at 0.
        g2d.drawLine((int)this.x1, (int)this.y1, (int)this.x2, (int)this.y2);
        // Always 0.
        return 0;
    }

}
