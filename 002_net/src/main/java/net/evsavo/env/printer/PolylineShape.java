package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * A chain of segments started by moveTo. Each lineTo stores a LineShape from the last point to the
 * new one.
 */
public class PolylineShape implements Drawable
{
    // The current position in the line (the last point drawn) after the new point has already been added
    private Point2D current = null;

    // The previous point before the last point was added, or if there's only one point, then the current point
    private Point2D previous = null;

    // The segments, where each segment starts where the previous one ended
    private LinkedList segments = new LinkedList();

    /**
     * This must come before the first lineTo, or previous is null there. It moves the pen but
     * keeps the segments already added.
     */
    public void moveTo(float x, float y)
    {
        current = new Point2D.Float(x, y);
        previous = new Point2D.Float(x, y);
    }

    public void lineTo(float x, float y, float strokeWidth, Color lineColor, boolean solid, float offsetA,
                       float offsetB)
    {
        // previous is set before current moves, so it takes the old end point.
        previous.setLocation(current);
        current.setLocation(x, y);
        // Coordinates are copied as floats, so later updates to current do not change stored
        // segments.
        LineShape newSeg = new LineShape((float)previous.getX(), (float)previous.getY(), (float)current.getX(),
                                         (float)current.getY(), strokeWidth, lineColor, solid, offsetA, offsetB);

        segments.addLast(newSeg);
    }

    /**
     * This throws IndexOutOfBoundsException until at least one lineTo has run.
     */
    public float getStartX()
    {
        return ((LineShape)segments.get(0)).getX1();
    }

    public float getStartY()
    {
        return ((LineShape)segments.get(0)).getY1();
    }

    public void draw(Graphics2D d)
    {
        for (int i = 0; i < segments.size(); i++)
        {
            ((LineShape)segments.get(i)).draw(d);
        }
    }
}
