package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ContourColorHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 contourColorNode = parser.elementStack.getLast();

        // Attached to sp3dNode only under a:sp3d. contourClrNode is set regardless, so nested color
        // children have a target.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:sp3d")) {
            parser.sp3dNode.addChild(contourColorNode);
        }

        parser.contourClrNode = contourColorNode;

        parser.setHandlers(PptxParser.contourClrHandlers);
    }
}
