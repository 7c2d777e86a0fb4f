package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buFontNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Level properties use lnPropsNode, a:pPr uses rPrNode and a:defRPr uses lt2Node. Other
        // parents leave it unattached.
        if (parser.isLevelPPr(outerElement)) {
            parser.lnPropsNode.addChild(buFontNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.rPrNode.addChild(buFontNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.lt2Node.addChild(buFontNode);
        }

    }
}
