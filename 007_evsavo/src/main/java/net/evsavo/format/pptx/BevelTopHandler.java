package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BevelTopHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 bevelTNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Attached to sp3dNode only under a:sp3d. Under any other parent the node is not attached.
        if (outerElement.equals("a:sp3d")) {
            parser.sp3dNode.addChild(bevelTNode);
        }

    }
}
