package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Dark1ColorHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.setHandlers(PptxParser.dk1Handlers);

        XmlElement2 dk1Node = parser.elementStack.getLast();
        // clrSchemeNode must be non-null here. ThemeClrSchemeHandler sets it for the length of its
        // element.
        parser.clrSchemeNode.addChild(dk1Node);
        parser.clrNode = dk1Node;
    }
}
