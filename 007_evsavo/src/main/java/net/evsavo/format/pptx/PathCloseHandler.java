package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class PathCloseHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 closeNode = parser.elementStack.getLast();

        // Attached to pathNode only under a:path. pathCommandNode is still updated, so child handlers
        // see this node.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:path")) {
            parser.pathNode.addChild(closeNode);
        }

        parser.pathCommandNode = closeNode;

        parser.setHandlers(PptxParser.pathCmdHandlers);
    }
}
