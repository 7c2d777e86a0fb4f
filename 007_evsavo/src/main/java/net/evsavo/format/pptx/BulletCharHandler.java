package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletCharHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buCharNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // Level paragraph properties go to lnPropsNode, a:pPr to rPrNode and a:defRPr to lt2Node.
        // Any other parent leaves the node unattached.
        if (parser.isLevelPPr(outerElement)) {
            parser.lnPropsNode.addChild(buCharNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.rPrNode.addChild(buCharNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.lt2Node.addChild(buCharNode);
        }
    }
}
