package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Appends the current element to the element held in defPPrElem.
 */
class OutlineAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        pptx.xfrmNode2.addChild(pptx.elementStack.getLast());
    }
}
