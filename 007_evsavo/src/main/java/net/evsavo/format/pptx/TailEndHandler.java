package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:tailEnd to the current outline node.
 */
class TailEndHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndTailEnd = parser.elementStack.getLast();
        // buFontNode is set only inside an outline handled by OutlineHandler. Elsewhere it is
        // null.
        parser.buFontNode.addChild(ndTailEnd);
    }
}
