/*
 * Stores the header and footer element on the owner context. Nothing is attached to a parent node
 * or dispatched differently.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles the header and footer element (p:hf).
 */
class HfHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // The node goes to the owner context as soon as it is read.
        parser.ownerContext.setHf(parser.elementStack.getLast());
    }
}
