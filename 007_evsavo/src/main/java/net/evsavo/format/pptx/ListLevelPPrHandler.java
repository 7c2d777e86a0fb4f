package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds the paragraph properties of one list level to the list style and tracks them until they end.
 */
class ListLevelPPrHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLvlPPr = parser.elementStack.getLast();

        // LnSpcHandler attaches to lvlNode, the bullet, spacing and defRPr handlers to
        // lvlPPrNode, while this level is open. endElement clears both.
        parser.lvlNode = ndLvlPPr;
        parser.lvlPPrNode = ndLvlPPr;
        // lstNode must be set by an enclosing a:lstStyle, or this throws NullPointerException.
        parser.lstNode.addChild(ndLvlPPr);
        parser.setHandlers(PptxParser.lvlPPrHandlers);
    }


    /**
     * End the element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     */
    @Override
    void endElement(final PptxParser parser, final String eName) {
        parser.lvlNode = null;
        parser.lvlPPrNode = null;
    }
}
