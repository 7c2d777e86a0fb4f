/*
 * Switches to the handlers for a picture's non-visual properties and attaches this node under the
 * current shape's nvSpPr node.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

// handler for p:cNvPicPr

class CNvPicPrHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        parser.setHandlers(parser.cNvPicPrHandlers);

        XmlElement2 ndCNvPicPr = parser.elementStack.getLast();
        // currentShape must already be set by an enclosing handler.
        parser.currentShape.getNvSpPr().addChild(ndCNvPicPr);
    }
}
