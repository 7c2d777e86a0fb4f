package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Switches to the theme element handlers for the children of this element. Nothing is done
 * when the element closes.
 */
class IgnoredElementHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // Children are still handled, by the theme element handlers; only this element itself does
        // nothing.
        handler.setHandlers(PptxParser.themeElementsHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        // nothing to do
    }
}
