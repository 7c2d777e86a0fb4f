package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * shapeTree points at the owner's shape tree only while this element is open, and is cleared on
 * its end.
 */
class ShapeContainerHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.shapeTree = parser.ownerContext.getShapeTree();
        parser.setHandlers(PptxParser.spTreeHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.shapeTree = null;
    }
}
