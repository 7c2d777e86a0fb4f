/*
 * Draws the shape's box as a closed four-corner path, from the origin across to the width extent,
 * down to the height extent and back, then passes it to the base render steps.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;

import net.evsavo.graphics.DelegatingGraphics2D;

/**
 * This class handles the "rect" shape type.
 *
 */
public class RectangleDrawer extends ShapeDrawer {
    @Override
    public void draw(DelegatingGraphics2D graphics) {
        Path2D path = new Path2D.Double();

        path.moveTo(getOriginX(), getOriginY());
        path.lineTo(getExtentX(), getOriginY());
        path.lineTo(getExtentX(), getExtentY());
        path.lineTo(getOriginX(), getExtentY());
        path.closePath();

        render(graphics, path);
    }
}
