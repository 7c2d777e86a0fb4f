package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BlueHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 blueNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Kept only under a color modifier, which colorNode is expected to hold.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            parser.colorNode.addChild(blueNode);
        }
    }
}
