package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectRefHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 effectRefNode = parser.elementStack.getLast();

        // styleRefNode is set for every parent. The node joins tcPrNode only under p:style.
        parser.styleRefNode = effectRefNode;

        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("p:style"))
            parser.tcPrNode.addChild(effectRefNode);

        parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
