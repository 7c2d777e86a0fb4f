package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Hands the opened element to the owner as its stretch setting.
 */
class SlideTransitionHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.ownerContext.setTransition(parser.elementStack.getLast());
    }
}
