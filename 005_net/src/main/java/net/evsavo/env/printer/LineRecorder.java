/*
 * Records a connected polyline as a list of LineDrawer segments and paints them in the order they
 * were added. setOrigin must run before the first addSegment, because addSegment moves the two
 * shared points forward and would throw NullPointerException on null points.
 */
package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ElementDeque;

public class LineRecorder implements Paintable
    {
    private Point2D prevPoint = null;
    private Point2D currPoint = null;

    private ElementDeque segments;

    public LineRecorder()
        {
        segments = new ElementDeque();
        }

    public void setOrigin(float x1, float y1)
        {
        prevPoint = new Point2D.Float(x1,y1);
        currPoint = new Point2D.Float(x1,y1);
        }

    public void addSegment(float x1, float y1, float weight, Color color, boolean isDot, float gapLength, float dotSize)
        {
        // Shift the last end point into the start point so consecutive segments join; origin (0,0)
        // then (5,0) then (5,5) gives (0,0)-(5,0) and (5,0)-(5,5).
        prevPoint.setLocation(currPoint);
        currPoint.setLocation(x1,y1);

        LineDrawer lineDrawer = new LineDrawer((float)prevPoint.getX(),(float)prevPoint.getY(),(float)currPoint.getX(),(float)currPoint.getY(),
            weight,color,isDot, gapLength,dotSize);

        segments.pushLast(lineDrawer);
        }

    /**
     * Returns the start x of the first recorded segment, which is the origin x.
     */
    public float getWidth()
        {
        LineDrawer lineDrawer = (LineDrawer)segments.get(0);
        return lineDrawer.getX1();
        }

    public float getHeight()
        {
        LineDrawer lineDrawer = (LineDrawer)segments.get(0);
        return lineDrawer.getY1();
        }

    public void paint(Graphics2D g)
        {
        for(int i=0; i < segments.size(); i++)
            ((LineDrawer)segments.get(i)).paint(g);
        }
    }
