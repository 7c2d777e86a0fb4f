package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class EffectStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        XmlElement2 effectStyle = (XmlElement2) parser.elementStack.getLast();
        String parentName = parser.elementStack.peek().getTagName();
        // Only a:effectStyle and a:bodyPr parents attach the element. Under any other parent it
        // stays unattached but still becomes picElem.
        if (parentName.equals("a:effectStyle")) {
            parser.pathLstNode.addChild(effectStyle);
        } else if (parentName.equals("a:bodyPr")) {
            parser.lstStyleNode2.addChild(effectStyle);
        }
        parser.picNode = effectStyle;
        parser.setHandlers(PptxParser.alphaHandlers);
    }

}
