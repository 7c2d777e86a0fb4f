package app.print;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * A polyline that draw treats as a closed loop: the first segment's previous segment is the last
 * one.
 */
public class ConnectedLines implements Drawable {
    
    private Point2D current = null;
    private Point2D previous = null;
    
    private LinkedList segments = new LinkedList();
    
    public ConnectedLines() {
        
    }
    
    /**
     * Every segment is adjusted before any is drawn, because adjusting one segment moves the ends
     * of its neighbours. An empty list draws nothing. A single segment is its own previous and
     * next segment.
     */
    public void draw(Graphics2D g) {
        /**
         * Draw the individual segments.
         * 
         * First we step through segments and adjust appropriately
         * Then we actually draw them
         */
        LineSegment segment = null;
        LineSegment prev = null;
        LineSegment next = null;
        for (int i = 0; i < segments.size(); i++) {
            segment = (LineSegment)segments.get(i);
            prev = null;
            // find previous and next segments in loop
            if (i == 0)
                prev = (LineSegment)segments.getLast();
            else
                prev = (LineSegment)segments.get(i-1);
            next = null;
            if (i == segments.size()-1)
                next = (LineSegment)segments.getFirst();
            else
                next = (LineSegment)segments.get(i+1);
            // adjust segments to account for stroke width
            adjustSegment(segment, prev, next);
        }
        // draw those adjusted segments
        for (int i = 0; i < segments.size(); i++) {
            segment = (LineSegment)segments.get(i);
            segment.draw(g);
            
        }
    }
    
    /**
     * Only horizontal segments whose width differs from the previous segment are adjusted. The
     * vertical neighbours get the changes, so the thick and thin strokes meet flush.
     */
    private void adjustSegment(LineSegment segment, LineSegment prev, LineSegment next) {

        float strokeWidth = segment.getStrokeWidth();
        float prevStrokeWidth = prev.getStrokeWidth();
        float nextStrokeWidth = next.getStrokeWidth();
        
        // only horizontal segments with a different stroke width than the previous one are adjusted
		if (strokeWidth != prevStrokeWidth && (segment.getDirection() == 0 || segment.getDirection() == 1)) {
            // adjust previous segment so lines change at right point
			if (prev.getDirection() == 3) {
				// When the previous stroke is wider, its end moves by half the width difference.
				// For example, widths 4 and 2 move it by 1.
				if (prevStrokeWidth > strokeWidth)
					prev.setY2(prev.getY2() + prevStrokeWidth/(float)2 - strokeWidth/(float)2);
				else {
					// need to adjust X
					if (segment.getDirection() == 0 && prev.getX2() != segment.getX1() - strokeWidth/(float)2) {
						// Setting x1 to the new x2 keeps the previous segment vertical.
						prev.setX2(prev.getX2() - strokeWidth/(float)2);
						prev.setX1(prev.getX2());
					}
					else if (segment.getDirection() == 1 && prev.getX2() != segment.getX1() + strokeWidth/(float)2) {
						prev.setX2(prev.getX2() + strokeWidth/(float)2);
						prev.setX1(prev.getX2());
					}
				}
			}
			else if (prev.getDirection() == 2) {
				if (prevStrokeWidth > strokeWidth)
					prev.setY2(prev.getY2() - prevStrokeWidth/(float)2 + strokeWidth/(float)2);
				else {
					// need to adjust X
					if (segment.getDirection() == 0 && prev.getX2() != segment.getX1() - strokeWidth/(float)2) {
						prev.setX2(prev.getX2() - strokeWidth/(float)2);
						prev.setX1(prev.getX2());
					}
					else if (segment.getDirection() == 1 && prev.getX2() != segment.getX1() + strokeWidth/(float)2) {
						prev.setX2(prev.getX2() + strokeWidth/(float)2);
						prev.setX1(prev.getX2());
					}
				}
			}
		
			// adjust next segment so lines change at right point
			if (next.getDirection() == 2) {
				// When the next segment is wider, its start moves by half the width difference.
				if (strokeWidth < nextStrokeWidth)
					next.setY1(next.getY1() + nextStrokeWidth/(float)2 - strokeWidth/(float)2);
			}
			else if (next.getDirection() == 3) {
				if (strokeWidth < nextStrokeWidth)
					next.setY1(next.getY1() - nextStrokeWidth/(float)2 + strokeWidth/(float)2);
			}
		}
       
    }
    
    /**
     * Start a new polyline at the given point.
     */
    public void moveTo(float x, float y) {
        // Must be called before lineTo, which reuses these two points.
        current = new Point2D.Float(x,y);
        previous = new Point2D.Float(x,y);
    }

    /**
     * Adds a segment from the last point to (x, y). startJoin and endJoin are stored as the
     * segment's offsets.
     */
    public void lineTo(float x, float y, float lineStroke, Color color, boolean solid, float startJoin, float endJoin) {
        previous.setLocation(current);
        current.setLocation(x,y);
        LineSegment ls = null;
        ls = new LineSegment((float)previous.getX(), (float)previous.getY(),
                (float)current.getX(), (float)current.getY(),
                lineStroke, color, solid,
                startJoin, endJoin);
        segments.addLast(ls);
    }
}
