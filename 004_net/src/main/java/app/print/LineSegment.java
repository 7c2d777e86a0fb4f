/*
 * A straight line between two float points with its own color and stroke width, drawable on a
 * Graphics2D. ConnectedLines reads its stroke width and direction and moves its endpoints through
 * the setters before drawing.
 */
package app.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class LineSegment implements Drawable {
    
    private float x1, y1, x2, y2, strokeWidth;
    private boolean solid;
    private float startOffset, endOffset;
    private Color color;
    
    public LineSegment(float x1, float y1, float x2, float y2,
            float lineStroke, Color color, boolean solid,
            float startOffset, float endOffset) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.strokeWidth = lineStroke;
        this.color = color;
        this.solid = solid;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }
    
    /**
     * Coordinates are truncated to int when drawn. Only a non-solid segment sets its own
     * square-capped, bevel-joined stroke, so a solid one uses whatever stroke the Graphics2D
     * already holds.
     */
    public void draw(Graphics2D g) {
        g.setColor(color);
        if (!solid) {
            g.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL));
        }
        g.drawLine((int)x1, (int)y1, (int)x2, (int)y2);
    }
    
    public String toString() {
        return "[("+x1+","+y1+"), ("+x2+","+y2+")]";
    }
    
    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }
    
    /**
     * @return 0 and 1 for horizontal, 2 and 3 for vertical segments, 4 otherwise.
     */
    public int getDirection() {
        // Exact equality decides axis alignment: (0,5)-(10,5) gives 0, (10,5)-(0,5) gives 1,
        // (3,2)-(3,8) gives 2 and (3,8)-(3,2) gives 3, while a diagonal or a zero-length segment
        // gives 4.
        int direction = 4;
        if (x1 < x2 && y1 == y2)
            direction = 0;
        else if (x2 < x1 && y1 == y2)
            direction = 1;
        else if (y1 < y2 && x1 == x2)
            direction = 2;
        else if (y2 < y1 && x1 == x2)
            direction = 3;
        return direction;
    }
}
