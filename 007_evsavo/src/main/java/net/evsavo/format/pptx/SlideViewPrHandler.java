/*
 * Keeps the opened element as slideViewPrNode and appends it to the master lookup's view
 * properties node. It then switches to slideViewPrHandlers for the element's children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Keeps the element as slideViewPrNode and adds it to the master lookup's theme elements.
 */
class SlideViewPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.slideViewPrNode = parser.elementStack.getLast();
        parser.masterLookup.getViewProps().addChild(parser.slideViewPrNode);
        parser.setHandlers(PptxParser.slideViewPrHandlers);
    }
}
