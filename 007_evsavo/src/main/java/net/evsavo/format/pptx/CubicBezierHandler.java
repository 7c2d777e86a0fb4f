package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class CubicBezierHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 cubicBezNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // This follows the same rule as the close command. It is attached only under a:path, while
        // pathCommandNode is always updated.
        if (outerElement.equals("a:path")) {
            parser.pathNode.addChild(cubicBezNode);
        }

        parser.pathCommandNode = cubicBezNode;

        parser.setHandlers(PptxParser.pathCmdHandlers);
    }
}
