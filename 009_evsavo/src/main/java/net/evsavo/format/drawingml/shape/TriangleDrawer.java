/*
 * Builds a triangle with its base along y = getHeight() and its apex at getOriginY(), midway
 * between getOriginX() and getWidth().
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class TriangleDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		Path2D path = new Path2D.Double();
		path.moveTo(getOriginX(), getHeight());
		path.lineTo(getWidth(), getHeight());
		path.lineTo((getWidth() + getOriginX()) / 2d, getOriginY());
		path.closePath();
		render(g, path);
	}
}
