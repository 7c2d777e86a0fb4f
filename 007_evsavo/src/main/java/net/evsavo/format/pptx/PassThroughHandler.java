/*
 * Handles a pass-through element by running the base startElement.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * standard code for pass through elements.
 */
class PassThroughHandler extends ElementHandler {
    @Override
    void startElement(PptxParser par, String qName, AttributeMap att) throws WordMLException {
        super.startElement(par, qName, att);
        // Its children are then dispatched with the core handler set.
        par.setHandlers(PptxParser.coreHandlers);
    }
}
