package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletColorTextHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buClrTxNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        // The parent tag selects lvlPPrNode, pPrNode or defRPrNode. Under an unlisted parent the
        // node is not attached anywhere.
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(buClrTxNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(buClrTxNode);
        } else if (outerElement.equals("a:defRPr")) {
            parser.defRPrNode.addChild(buClrTxNode);
        }

    }
}
