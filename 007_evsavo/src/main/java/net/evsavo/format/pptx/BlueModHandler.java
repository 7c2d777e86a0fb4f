package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BlueModHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 blueModNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Added to colorNode only when the parent is a color modifier. Otherwise it is ignored.
        if (PptxNodeTypes.isColorTag(outerElement)) {
            parser.colorNode.addChild(blueModNode);
        }
    }
}
