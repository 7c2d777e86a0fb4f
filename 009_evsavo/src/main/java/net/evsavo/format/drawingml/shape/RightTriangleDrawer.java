/*
 * Draws a right triangle inset by one twelfth on each side, with its right angle at (x1, y2).
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class RightTriangleDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		// For height 60, y1 is 5 and y2 is 55; with width 120, x2 is 110.
		final double y1 = getHeight() * 1 / 12;
		final double x2 = getWidth() * 11 / 12;
		final double y2 = getHeight() * 11 / 12;
		final double x1 = getWidthDividedBy(12);
		Path2D.Double path = new Path2D.Double();
		// triangle points
		path.moveTo(x1, y2);
		path.lineTo(x1, y1);
		path.lineTo(x2, y2);
		path.closePath();

		render(g, path);
	}
}
