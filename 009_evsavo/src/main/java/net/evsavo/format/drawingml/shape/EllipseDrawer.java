/*
 * Draws the ellipse inscribed in the shape's box, which runs from the base origin (0, 0) to the
 * shape's width and height.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Ellipse2D;

import net.evsavo.graphics.DelegatingGraphics2D;

/**
 * This class handles the ellipse shape type.
 *
 */
public class EllipseDrawer extends ShapeDrawer {
    @Override
    public void draw(DelegatingGraphics2D graphics) {
        render(graphics, new Ellipse2D.Double(getOriginX(), getOriginY(), getWidth(), getHeight()));
    }
}
