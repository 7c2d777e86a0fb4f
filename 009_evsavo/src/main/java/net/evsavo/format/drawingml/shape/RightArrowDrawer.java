/*
 * Outlines a horizontal block arrow and passes it to render. Its tip lies at half height on the
 * origin-X edge, the head reaches in by dx1 to x8, and the stem runs on to the extent-X edge.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class RightArrowDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		final double adj1 = 50000; // fraction - width of stem
		final double adj2 = 50000; // fraction - width of arrowhead

		// Bounds a2 so the head length dx1 stays within the shape width.
		final double maxAdj2 = 100000 * getWidth() / getMinDimension();
		final double a1 = clamp(0, adj1, 100000);
		final double a2 = clamp(0, adj2, maxAdj2);

		// Half the stem thickness; at the default a1 this is a quarter of the height.
		final double dy1 = (getHeight() * a1 / 200000);
		final double dx1 = (getMinDimension() * a2 / 100000);

		final double x1 = getOriginX();
		final double x2 = getExtentX();
		final double ys7 = getHalfHeight();
		final double y7 = ys7 - dy1;
		final double y8 = ys7 + dy1;
		final double x8 = x1 + dx1;
		final double y1 = getOriginY();

		final Path2D path = new Path2D.Double();
		path.moveTo(x1, ys7);
		path.lineTo(x8, y1);
		path.lineTo(x8, y7);
		path.lineTo(x2, y7);
		path.lineTo(x2, y8);
		path.lineTo(x8, y8);
		path.lineTo(x8, getExtentY());
		path.closePath();

		render(g, path);
	}
}
