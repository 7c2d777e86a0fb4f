package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeChildHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Always attached to cSldViewPrNode, whatever the parent tag.
        parser.cSldViewPrNode.addChild(parser.elementStack.getLast());
    }
}
