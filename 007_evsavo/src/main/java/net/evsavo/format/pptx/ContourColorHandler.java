package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ContourColorHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 contourColorNode = parser.elementStack.getLast();

        // Attached to rectNode only under a:sp3d. shadeNode is set regardless, so nested color
        // children have a target.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:sp3d")) {
            parser.rectNode.addChild(contourColorNode);
        }

        parser.shadeNode = contourColorNode;

        parser.setHandlers(PptxParser.alphaHandlers);
    }
}
