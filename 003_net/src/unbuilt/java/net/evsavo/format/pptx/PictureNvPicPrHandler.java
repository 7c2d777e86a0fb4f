package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PictureNvPicPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        // currentShape must be a Picture that already has a p:cNvPicPr descendant.
        XmlElement2 cNvPr = (XmlElement2) parser.elementStack.getLast();
        ((PictureShape) parser.currentShape).findDescendant("p:cNvPicPr").addChild(cNvPr);
    }
}
