/*
 * Draws an axis-aligned rectangle with optional fill and outline. The constructor's third and
 * fourth arguments are used as width and height, not as a far corner.
 */
package app.print;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class RectShape implements Drawable {
    private float x;
    private float y;
    private float width;
    private float height;
    private Color fillColor;
    private Color strokeColor;
    private float strokeWidth;
    
    public RectShape(float lx, float ly, float rx, float ry, Color fill, Color outline, float strokeWidth) {
        x = lx;
        y = ly;
        width = rx;
        height = ry;
        fillColor = fill;
        strokeColor = outline;
        this.strokeWidth = strokeWidth;                
    }
    
    /**
     * The fill goes first so the outline lands on top of it. A null color skips its pass, and all
     * values are truncated to int.
     */
    public void draw(Graphics2D g) {
        if (fillColor != null) {
            g.setColor(fillColor);
            g.fillRect((int)x, (int)y, (int)width, (int)height);
        }
        
        if (strokeColor != null) {
            g.setStroke(new BasicStroke(strokeWidth));
            g.setColor(strokeColor);
            g.drawRect((int)x, (int)y, (int)width, (int)height);
        }
    }
    
    public String toString() {
        return "[("+x+","+y+"), w:"+width+", h:"+height+"]";
    }
}
