package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class Dark2ColorHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // Same as the dark 1 color, except children are handled by dk2Handlers.
        parser.setHandlers(PptxParser.dk2Handlers);

        XmlElement2 dk2Node = parser.elementStack.getLast();
        parser.clrSchemeNode.addChild(dk2Node);
        parser.clrNode = dk2Node;
    }
}
