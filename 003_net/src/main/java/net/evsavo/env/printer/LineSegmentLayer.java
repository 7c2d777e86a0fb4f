package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ListWrapper;

/**
 * A layer of stroked lines drawn as a series of segments.
 *
 */
public class LineSegmentLayer
    implements Paintable
{

    /** The previous endpoint */
    private Point2D startPoint = null;
    /** The current endpoint */
    private Point2D endPoint = null;
    /** The stroke segments */
    private ListWrapper segments = new ListWrapper();


    /** Reset the stroke location */
    public void reset(float startx, float starty)
    {
        // reset must be called before addSegment, which dereferences both points. Separate objects
        // keep start and end from sharing state.
        endPoint = new Point2D.Float(startx, starty);
        startPoint = new Point2D.Float(startx, starty);
    }


    /** Add a line segment. */
    public void addSegment(float toX, float toY, float strokeWidth, Color strokeColor, boolean dashed, float dashSize, float gapSize)
    {
        startPoint.setLocation(endPoint); // Shift current endpoint to start
        endPoint.setLocation(toX, toY); // Set the new endpoint

        // Coordinates are copied as floats, so later setLocation calls leave stored segments
        // unchanged. Each segment starts where the previous one ended.
        LineDrawer seg = new LineDrawer((float)startPoint.getX(),(float) startPoint.getY(),
                (float)endPoint.getX(), (float)endPoint.getY(),
                strokeWidth, strokeColor, dashed, dashSize, gapSize);
        segments.append(seg);
    }

    public float getStartX()
    {
        return ((LineDrawer)segments.get(0)).getX1();
    }

    public float getStartY()
    {
        return ((LineDrawer)segments.get(0)).getY1();
    }

    @Override
    public void paint(Graphics2D g2)
    {

        for (int i = 0; i < segments.size(); i++) {
            ((LineDrawer)segments.get(i)).paint(g2);
        }
    }

}
