/*
 * Holds a rectangle's position, size, optional fill and border colors and border width. It paints
 * the fill first and the outline on top, and skips either part whose color was given as null.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class FilledRectangle implements Paintable {

    private float x;

    private float y;

    private float width;

    private float height;

    private ColorHolder fillColor;

    private ColorHolder borderColor;

    private float strokeWidth;

    public FilledRectangle( float x, float y, float width, float height, Color fillColor, Color borderColor, float strokeWidth ){
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // A null color leaves the holder null, which paint reads as "skip this part".
        this.fillColor = fillColor == null ? null : new ColorHolder( fillColor );
        this.borderColor = borderColor == null ? null : new ColorHolder( borderColor );
        this.strokeWidth = strokeWidth;
    }

    @Override
    public void paint( Graphics2D g2d ) {
        if ( fillColor != null ) {
            g2d.setColor( fillColor.getColor() );
            // The int casts truncate the float coordinates, so an x of 10.7 draws at 10.
            g2d.fillRect( (int) x, (int) y, (int) width, (int) height );
        }

        if ( borderColor != null ) {
            // The stroke stays set on g2d after paint returns, so later painters inherit it unless
            // they set their own.
            g2d.setStroke( new BasicStroke( strokeWidth ) ); // todo: create cached versions of stroke so we don't need to keep allocating new ones
            g2d.setColor( borderColor.getColor() );
            g2d.drawRect( (int) x, (int) y, (int) width, (int) height );
        }
    }

    @Override
    public String toString() {
        String ret = "";
        return "[(" + x + "," + y + "), w:" + width + ", h:" + height + "]";
    }
}
