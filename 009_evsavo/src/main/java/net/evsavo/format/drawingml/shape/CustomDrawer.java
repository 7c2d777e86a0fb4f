/*
 * Draws a shape described by its own path data: the operations of every path are applied in order
 * to one AWT path, so all subpaths become a single shape that the base class positions, rotates,
 * fills and strokes once.
 */
package net.evsavo.format.drawingml.shape;

import java.awt.geom.Path2D;
import java.util.Iterator;

import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.graphics.DelegatingGraphics2D;

/**
 * This class handles the "custom" shape type.
 *
 */
public class CustomDrawer extends ShapeDrawer {
    @Override
    public void draw(DelegatingGraphics2D graphics) {
        Path2D.Double awtPath = new Path2D.Double();
        Iterator iterator = getShape().getPaths().iterator();
        while (iterator.hasNext()) {
            for (ElementShape.Path.PathOp op : ((ElementShape.Path) iterator.next()).getOps())
                op.apply(awtPath);
        }

        render(graphics, awtPath);
    }
}
