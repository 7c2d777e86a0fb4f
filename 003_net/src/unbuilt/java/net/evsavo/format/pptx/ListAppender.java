package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Appends the current element to the shape tree element.
 */
class ListAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        pptx.spTreeElem.addChild(pptx.elementStack.getLast());
    }
}
