/*
 * Passes the p:transition node to the owner context. The active handler set is left unchanged for
 * its children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Hands the opened element (p:transition) to the owner as its transition.
 */
class SlideTransitionHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.ownerContext.setTransition(parser.elementStack.getLast());
    }
}
