/*
 * Builds a seven-point block arrow and hands it to render. The stem runs down from the origin-Y
 * edge, the head spans the full width, and the tip sits at getHalfWidth() on the extent-Y edge.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class DownArrowDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		final double adj1 = 50000; // fraction - width of stem
		final double adj2 = 50000; // fraction - width of arrowhead

		// Bounds a2 so that the head depth y1 can never exceed the shape height.
		final double maxAdj2 = 100000 * getHeight() / getMinDimension();
		final double a1 = clamp(0, adj1, 100000);
		final double a2 = clamp(0, adj2, maxAdj2);

		// Half the stem width; with a1 at 50000 it is a quarter of the width.
		final double dx1 = (getWidth() * a1 / 200000);
		final double y1 = (getMinDimension() * a2 / 100000);

		final double x1 = getOriginX();
		final double y2 = getExtentY();
		final double xs9 = getHalfWidth();
		final double x9 = xs9 - dx1;
		final double x11 = xs9 + dx1;
		// Top of the head, y1 above the bottom edge.
		final double y11 = y2 - y1;
		final double y9 = getOriginY();

		final Path2D path = new Path2D.Double();
		path.moveTo(x1, y11);
		path.lineTo(x9, y11);
		path.lineTo(x9, y9);
		path.lineTo(x11, y9);
		path.lineTo(x11, y11);
		path.lineTo(getExtentX(), y11);
		path.lineTo(getHalfWidth(), getExtentY());
		path.closePath();

		render(g, path);
	}
}
