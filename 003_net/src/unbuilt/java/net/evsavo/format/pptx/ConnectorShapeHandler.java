/*
 * Builds a connector shape. Start creates a picture element and a CxnShape and pushes two property
 * positions. End adds the shape to the shape tree unless its non-visual properties contain a p:ph
 * descendant.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

/**
 * Corresponds to the p:cxnsp element.
 */
class ConnectorShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes) {
        parser.pictElem = new ElementPict();
        parser.pushPos(PptxParser.shapeProps);
        parser.currentShape = new CxnShape();
        parser.pushPos(PptxParser.connectorProps);
    }

    @Override
    void endElement(PptxParser parser, String name) {
        if (!parser.currentShape.getNdNvSpPr().containsDescendent("p:ph"))
            parser.shapeTree.addShape(parser.currentShape);
        // currentShape is cleared in both cases, so a shape that holds p:ph is dropped without
        // being added.
        parser.currentShape = null;
    }
}
