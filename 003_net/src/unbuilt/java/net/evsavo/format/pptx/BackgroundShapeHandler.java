package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BackgroundShapeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap atts)
    {
        // cxnElem holds this element while it is open, so that ShapeStyleHandler4 can attach
        // children found under p:bgPr. It is cleared when the element ends.
        parser.cxnElem = (XmlElement2) parser.elementStack.getLast();
        parser.cNvSpElem.addChild(parser.cxnElem);
        parser.setHandlers(PptxParser.cNvSpState);
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        parser.cxnElem = null;
    }
}
