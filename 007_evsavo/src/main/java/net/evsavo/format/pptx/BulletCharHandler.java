package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletCharHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buCharNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Level paragraph properties go to lvlPPrNode, a:pPr to pPrNode and a:defRPr to defRPrNode.
        // Any other parent leaves the node unattached.
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(buCharNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(buCharNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.defRPrNode.addChild(buCharNode);
        }
    }
}
