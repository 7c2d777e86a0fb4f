package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ListWrapper;

/**
 * Builds a path as a list of LineShape segments, each running from the previous end point to the
 * new one.
 */
public class PathShape implements Drawable {
	private Point2D current = null;
	private Point2D previous = null;
	private ListWrapper segments = new ListWrapper();

	/**
	 * Sets the path start position.
	 *
	 * @param x X coordinate of path start.
	 * @param y Y coordinate of path start.
	 */
	public void moveTo(float x, float y) {
		// Two separate objects, so that lineTo can move current without moving previous.
		current = new Point2D.Float(x, y);
		previous = new Point2D.Float(x, y);
	}

	/**
	 * Draws a line from current position to the specified position with
	 * the specified stroking parameters. moveTo must have been called first.
	 *
     * @param x
     * @param y
     * @param strokeWidth
     * @param color
     * @param hairline
     * @param dashLength
     * @param dashSpace
	 */
	public void lineTo(float x, float y, float strokeWidth, Color color, boolean hairline, float dashLength, float dashSpace) {
		// The previous position defines the start of the line.
		{
			// Order matters: previous must take current's value before current moves, or every
			// segment would have zero length. Calling lineTo before moveTo throws
			// NullPointerException.
			previous.setLocation(current);
			current.setLocation(x, y);

			LineShape line = new LineShape(
					(float) previous.getX(),
					(float) previous.getY(),
					(float) current.getX(),
					(float) current.getY(),
					strokeWidth,
					color,
					hairline,
					dashLength,
					dashSpace);
			// Each segment keeps its own stroke width, color and hairline flag.
			segments.append(line);
		}
	}

	public float getStartX() {
		// Needs at least one segment; moveTo alone adds none.
		return ((LineShape) segments.get(0)).getX1();
	}

	public float getStartY() {
		return ((LineShape) segments.get(0)).getY1();
	}

	@Override
	public int draw(Graphics2D g2d) {
		// Segments draw in the order they were added.
		for (int i = 0; i < segments.size(); i++) {
			((LineShape)segments.get(i)).draw(g2d);
		}
		return 0;
	}
}
