package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ConnectionHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cxnNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached to cxnLstNode only under a:cxnLst. runNode is set either way for the
        // cxnHandlers children.
        if (outerElement.equals("a:cxnLst")) {
            parser.cxnLstNode.addChild(cxnNode);
        }

        parser.runNode = cxnNode;

        parser.setHandlers(PptxParser.cxnHandlers);

    }
}
