package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches the current element under the shape's non-visual properties, then hands its children to
 * cNvSpPrHandlers.
 */
class CNvSpPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cNvSpPrNode = parser.elementStack.getLast();
        parser.currentShape.getNvSpPr().addChild(cNvSpPrNode);

        parser.setHandlers(PptxParser.cNvSpPrHandlers);
    }
}
