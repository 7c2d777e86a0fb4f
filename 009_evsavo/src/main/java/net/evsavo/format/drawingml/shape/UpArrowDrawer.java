/*
 * Outlines a vertical block arrow and passes it to render. Its tip sits at half width on the
 * origin-Y edge, a full-width head reaches down to y3, and a stem of width 2·dx1 runs on to the
 * extent-Y edge.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class UpArrowDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		final double adj1 = 50000; // fraction - width of stem
		final double adj2 = 50000; // fraction - width of arrowhead

		// Bounds a2 so the head depth y1 stays within the shape height.
		final double maxAdj2 = 100000 * getHeight() / getMinDimension();
		final double a1 = clamp(0, adj1, 100000);
		final double a2 = clamp(0, adj2, maxAdj2);

		final double dx1 = (getWidth() * a1 / 200000);
		final double y1 = (getMinDimension() * a2 / 100000);

		final double x1 = getOriginX();
		final double y2 = getHalfWidth();
		// y2 holds the horizontal centre here, so x4 and x5 are the two sides of the stem.
		final double x4 = y2 - dx1;
		final double x5 = y2 + dx1;
		final double y3 = getOriginY() + y1;
		final double y4 = getOriginY();
		final double y5 = getExtentY();

		final Path2D path = new Path2D.Double();
		path.moveTo(y2, y4);
		path.lineTo(getExtentX(), y3);
		path.lineTo(x5, y3);
		path.lineTo(x5, y5);
		path.lineTo(x4, y5);
		path.lineTo(x4, y3);
		path.lineTo(getOriginX(), y3);
		path.closePath();

		render(g, path);
	}
}
