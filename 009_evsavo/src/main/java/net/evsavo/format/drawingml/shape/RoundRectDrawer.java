/*
 * Draws a rectangle filling the shape bounds, with corner rounding taken from the "adj" guide.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import net.evsavo.graphics.DelegatingGraphics2D;

class RoundRectDrawer extends ShapeDrawer {
	@Override
	public void draw(DelegatingGraphics2D g) {
		double adj = 16667; // fraction
		if (getShape().getGuides().containsKey("adj"))
			adj = getShape().getGuides().get("adj").getValue();
		adj = clamp(0, adj, 50000);
		// A 60-unit smaller side with the default 16667 gives arcs of about 20. An adj of 50000
		// makes arcs equal to the smaller side, so the short ends become fully round.
		final double arcs = getMinDimension() * adj / 50000;
		Path2D path = new Path2D.Double();
		path.append(new RoundRectangle2D.Double(getOriginX(), getOriginY(), getWidth(), getHeight(), arcs, arcs), false);
		path.closePath();
		render(g, path);
	}
}
