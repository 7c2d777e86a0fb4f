/*
 * Stores a line segment with its color, stroke width and solid flag, and paints it as one straight
 * line between the two endpoints.
 */
package net.evsavo.env.printer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;

public class LineDrawer implements Paintable {

    private float x1;

    private float y1;

    private float x2;

    private float y2;

    private float strokeWidth;

    private boolean solid;

    private float extraX;

    private float extraY;

    private ColorHolder color;

    public LineDrawer( float x1, float y1, float x2, float y2, float strokeWidth, Color color, boolean solid, float extraX, float extraY ){
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.strokeWidth = strokeWidth;
        this.color = new ColorHolder( color );
        this.solid = solid;
        this.extraX = extraX;
        this.extraY = extraY;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    @Override
    public String toString() {
        String ret = "";
        return "[(" + x1 + "," + y1 + "), (" + x2 + "," + y2 + ")]";
    }

    @Override
    public void paint( Graphics2D g2d ) {
        g2d.setColor( color.getColor() );
        // When solid is true no stroke is set, so the line uses whatever stroke g2d already holds,
        // possibly one left by an earlier painter. Otherwise a square-capped, bevel-joined stroke
        // of strokeWidth is installed and stays on g2d.
        if ( !solid )
          g2d.setStroke( new BasicStroke( strokeWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL ) ); // todo: create cached versions of stroke so we don't need to keep allocating new ones
        // Endpoints are truncated to int, e.g. (3.9, 0) becomes (3, 0).
        g2d.drawLine( (int) x1, (int) y1, (int) x2, (int) y2 );
    }
}
