package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lstStyle to its parent node and tracks it until it ends.
 */
class ListStyleHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLstStyle = parser.elementStack.getLast();
        // ListLevelPPrHandler attaches each level to lstNode. endElement clears it.
        parser.lstNode = ndLstStyle;
        // The node is attached to txBodyNode whatever the parent is.
        parser.txBodyNode.addChild(ndLstStyle);
        parser.setHandlers(PptxParser.lstStyleHandlers);
    }

    /**
     * End the element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     */
    @Override
    void endElement(final PptxParser parser, final String eName) {
        parser.lstNode = null;
    }
}
