package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BevelBottomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 bevelBNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached to sp3dNode only when nested in a:sp3d. Otherwise the node is dropped.
        if (outerElement.equals("a:sp3d")) {
            parser.sp3dNode.addChild(bevelBNode);
        }
    }
}
