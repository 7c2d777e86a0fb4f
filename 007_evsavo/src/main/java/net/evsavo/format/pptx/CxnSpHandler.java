/*
 * Tracks a connector shape from its start tag to its end tag. Start pushes the current render
 * state, makes a new ConnectorShape the parser's currentShape and sets cxnSpHandlers for its
 * children. End adds the shape to shapeTree unless it is a placeholder.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class CxnSpHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.pushRenderState(parser.currentRenderState());

        parser.setHandlers(PptxParser.spHandlers);

        parser.currentShape = new ConnectorShape();

        parser.setHandlers(PptxParser.cxnSpHandlers);

    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Shapes whose non-visual properties contain p:ph are not added to shapeTree.
        // currentShape is null after this.
        if (!parser.currentShape.getNvSpPr().hasDescendant("p:ph")) {
            parser.shapeTree.addShape(parser.currentShape);
        }

        parser.currentShape = null;
    }
}
