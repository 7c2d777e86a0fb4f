package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ConnectionListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cxnLstNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached to custGeomNode only under a:custGeom. cxnLstNode is set so each connection
        // child can attach to this list.
        if (outerElement.equals("a:custGeom")) {
            parser.custGeomNode.addChild(cxnLstNode);
        }

        parser.cxnLstNode = cxnLstNode;

        parser.setHandlers(PptxParser.cxnLstHandlers);
    }
}
