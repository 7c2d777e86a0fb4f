/*
 * Strokes a straight line between the origin and extent corners, then adds arrowheads at those
 * same two points.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class LineDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		final Path2D path = new Path2D.Double();
		path.moveTo(getOriginX(), getOriginY());
		path.lineTo(getExtentX(), getExtentY());
		render(g, path);
		// Drawn after the line, so the heads paint over it.
		ArrowPainter.drawArrows(g, getShape(), getOriginX(), getOriginY(), getExtentX(), getExtentY());
	}

}
