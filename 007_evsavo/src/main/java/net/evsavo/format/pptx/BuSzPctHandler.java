/*
 * Attaches an a:buSzPct element to the paragraph-properties node that is open for its parent. The
 * parent tag picks that node, and the handler keeps no state of its own.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a: buSzPct node.
 */
class BuSzPctHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:buSzPct
        XmlElement2 ndBuSzPct = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        // Level properties are tested first. An a:defPPr parent goes to lt1Node, and any other
        // parent leaves the element unattached.
        if (parser.isLevelPPr(outerElement))
            parser.lvlPPrNode.addChild(ndBuSzPct);
        else if (outerElement.equals("a:pPr"))
            parser.pPrNode.addChild(ndBuSzPct);
        else if (outerElement.equals("a:defPPr"))
            parser.lt1Node.addChild(ndBuSzPct);
    }
}
