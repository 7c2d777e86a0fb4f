/*
 * Builds a polyline as a list of LineElement segments through moveTo and lineTo calls, and draws
 * those segments in the order they were added.
 */
package net.evsavo.env.printer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import net.evsavo.document.ElementList;

public class LineGroup implements Drawable {

	/**
	 * moveTo must be called before the first lineTo, because moveTo creates both points.
	 */
	private Point2D current = null;
	private Point2D previous = null;

	private ElementList elements = new ElementList();

	public LineGroup() {
	}

	public void moveTo(float x, float y) {
		current = new Point2D.Float(x, y);
		previous = new Point2D.Float(x, y);
	}

	public void lineTo(float x, float y, float strokeWidth, Color color, boolean solid, float dashLength, float gapLength) {
		// Each lineTo turns the old end point into the new start, so consecutive segments share
		// end points. moveTo(0,0), lineTo(5,0), lineTo(5,5) gives the segments (0,0)-(5,0) and
		// (5,0)-(5,5).
		previous.setLocation(current);
		current.setLocation(x, y);

		LineElement line = new LineElement((float) previous.getX(), (float) previous.getY(), (float) current.getX(), (float) current.getY(), strokeWidth, color, solid, dashLength, gapLength);
		elements.append(line);
	}

	/**
	 * Returns the start of the first segment, so at least one lineTo must have been made.
	 */
	public float getStartX() {
		return ((LineElement) elements.get(0)).getStartX();
	}

	public float getStartY() {
		return ((LineElement) elements.get(0)).getStartY();
	}

	public void draw(Graphics2D g) {
		for (int index = 0; index < elements.size(); index++)
			((LineElement) elements.get(index)).draw(g);
	}
}
