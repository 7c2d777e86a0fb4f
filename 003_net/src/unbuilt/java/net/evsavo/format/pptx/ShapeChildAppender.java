package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Appends the element just pushed on the element stack to the shape tree element.
 */
class ShapeChildAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        pptx.spTreeElem.addChild(pptx.elementStack.getLast());
    }
}
