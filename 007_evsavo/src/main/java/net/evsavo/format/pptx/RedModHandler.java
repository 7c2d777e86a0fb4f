package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:redMod to the enclosing color element.
 */
class RedModHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndRedMod = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The node is attached to colorNode only when PptxNodeTypes treats the parent as a
        // color element. Otherwise it stays unattached.
        if (PptxNodeTypes.isColorTag(outerElement))
            parser.colorNode.addChild(ndRedMod);
    }
}
