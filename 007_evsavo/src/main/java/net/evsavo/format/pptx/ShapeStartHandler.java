package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Creates the current shape when a shape element opens and stores it when the element closes.
 * <br>Contains handler for: spHandlers.
 *
 */
class ShapeStartHandler extends ElementHandler {

    /**
     * The SAX callback for the opening shape tag.
     *
     * @param handler    the handler (parser) for this element
     * @param name       the name of the element
     * @param attrs       The attributes attached to the element.
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // A new shape is created for each element. Child handlers fill it through currentShape.
        handler.currentShape = new PptxShape();
        handler.setHandlers(PptxParser.spHandlers);
    }

    /**
     * The SAX callback for the closing shape tag. The current shape is stored unless it is a
     * placeholder.
     *
     * @param handler    the handler (parser) for this element
     * @param name       the name of the element
     */
    @Override
    void endElement(PptxParser handler, String name) {
        // write out our current shape (unless placeholder)
        if (!handler.currentShape.getNvSpPr().hasDescendant("p:ph"))
            handler.shapeTree.addShape(handler.currentShape);

        // Cleared after storing, so the next shape element always starts from a new object.
        handler.currentShape = null;

    }
}
