/*
 * Passes the p:timing node to the owner context as it is. Its children are handled by whatever
 * handler set is already active.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Hands the opened element (p:timing) to the owner as its timing.
 */
class SlideTimingHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.ownerContext.setTiming(parser.elementStack.getLast());
    }
}
