/*
 * Outlines a horizontal block arrow and passes it to render. The stem runs from the origin-X edge
 * to x9, then a full-height head ends in a tip at half height on the extent-X edge.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class LeftArrowDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		final double adj1 = 50000; // fraction - width of stem
		final double adj2 = 50000; // fraction - width of arrowhead

		// Bounds a2 so the head length dx1 stays within the shape width.
		final double maxAdj2 = 100000 * getWidth() / getMinDimension();
		final double a1 = clamp(0, adj1, 100000);
		final double a2 = clamp(0, adj2, maxAdj2);

		final double dx1 = (getMinDimension() * a2 / 100000);
		// Half the stem thickness; at the default a1 this is a quarter of the height.
		final double dy1 = (getHeight() * a1 / 200000);

		final double x1 = getOriginX();
		final double x2 = getExtentX();
		final double xs10 = getHalfHeight();
		final double y9 = xs10 - dy1;
		final double x9 = x2 - dx1;
		final double y10 = xs10 + dy1;
		final double y1 = getOriginY();

		final Path2D path = new Path2D.Double();
		path.moveTo(x1, y9);
		path.lineTo(x9, y9);
		path.lineTo(x9, y1);
		path.lineTo(x2, xs10);
		path.lineTo(x9, getExtentY());
		path.lineTo(x9, y10);
		path.lineTo(x1, y10);
		path.closePath();

		render(g, path);
	}
}
