package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class NvSpPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 nvSpPr = (XmlElement2) parser.elementStack.getLast();
        // The current shape's non-visual properties node must exist before this child opens.
        parser.currentShape.getNvSpPr().addChild(nvSpPr);
        parser.setHandlers(PptxParser.cxnLocksHandlers);
    }
}
