/*
 * Stores an a:graphic element as the current graphic frame's graphic and switches to the
 * graphic-data handlers. currentShape must be a GraphicFrameShape.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles an a:graphic node.
 */
class GraphicHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:graphic
        XmlElement2 ndGraphic = parser.elementStack.getLast();
        ((GraphicFrameShape) parser.currentShape).setGraphic(ndGraphic);
        parser.setHandlers(parser.graphicDataHandlers);
    }
}
