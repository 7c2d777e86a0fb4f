package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Switches to the handlers for the children of this element.
 */
class NvCxnSpPrHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // Only the handler set changes. The element itself is not attached.
        parser.setHandlers(PptxParser.cxnNvHandlers);
    }
}
