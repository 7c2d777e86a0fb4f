/*
 * Marks the master's text styles section while it is open. Start sets hasColorMap, attaches the
 * element and switches to txStylesHandlers, and end clears the flag. Other handlers read
 * hasColorMap, as ComplexScriptFontHandler does, to keep nodes out of the theme font scheme inside
 * this section.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds the element to the first element on the stack and switches to the text style handlers.
 * The color map flag is set while the element is open.
 */
class MasterTxStylesHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser to which this handler belongs
     * @param name       the element's name
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        // hasColorMap is true only between this element's start and end tags.
        handler.hasColorMap = true;
        // The element is attached to the outermost open element on the stack, not to its direct
        // parent.
        XmlElement2 ndHeaderStyle = handler.elementStack.getFirst();
        ndHeaderStyle.addChild(handler.elementStack.getLast());

        // Switching after the flag is set means every child is dispatched with hasColorMap true.
        handler.setHandlers(PptxParser.txStylesHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        handler.hasColorMap = false;
    }

}
