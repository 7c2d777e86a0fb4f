package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buFontNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Level properties use lvlPPrNode, a:pPr uses pPrNode and a:defRPr uses defRPrNode. Other
        // parents leave it unattached.
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(buFontNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(buFontNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.defRPrNode.addChild(buFontNode);
        }

    }
}
