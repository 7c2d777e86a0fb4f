/*
 * Starts a shape with a fresh ElementPict as currentShape and currentDrawing, clears
 * currentTextbox, enters SHAPE, raises inShape, and opens a new shape tree node. shapeSkipped is
 * reset for each shape. The end tag adds the node to the shape tree unless shapeSkipped was set in
 * between, then clears inShape and the node.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ppt.ElementShape;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ShapeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter __s, String __name, OfficeMLAttributes __atts) {
        __s.currentShape = __s.currentDrawing = new ElementPict();
        __s.currentTextbox = null;
        __s.pushState(PptxImporter.SHAPE);
        __s.inShape = true;
        __s.shapeSkipped = false;

        __s.currentShapeNode = __s.shapeTree.newShape();
    }

    @Override
    void onEndTag(PptxImporter __s, String __name) {
        if (!__s.shapeSkipped)
            __s.shapeTree.addShapeOnly((ElementShape)__s.currentShapeNode);

        __s.inShape = false;
        __s.currentShapeNode = null;
    }
}
