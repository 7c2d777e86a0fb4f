package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ConnectionListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cxnLstNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached to prstClrNode only under a:custGeom. quadBezNode is set so each connection
        // child can attach to this list.
        if (outerElement.equals("a:custGeom")) {
            parser.prstClrNode.addChild(cxnLstNode);
        }

        parser.quadBezNode = cxnLstNode;

        parser.setHandlers(PptxParser.cxnHandlers);
    }
}
