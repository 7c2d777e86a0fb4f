/*
 * Attaches the current element to lvlPPrNode, pPrNode or lt1Node depending on its enclosing tag.
 * Under any other tag it is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletFontTextHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buFontTxNode = parser.elementStack.getLast();

        String outerElement = parser.elementStack.peek().getTagName();
        if (parser.isLevelPPr(outerElement)) {
            parser.lvlPPrNode.addChild(buFontTxNode);
        } else if (outerElement.equals("a:pPr")) {
            parser.pPrNode.addChild(buFontTxNode);
        } else if (outerElement.equals("a:defPPr")) {
            parser.lt1Node.addChild(buFontTxNode);
        }
    }
}
