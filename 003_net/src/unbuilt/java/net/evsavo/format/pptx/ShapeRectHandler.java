package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeRectHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Always attached to defPPrElem, whatever the parent tag.
        parser.defPPrElem.addChild(parser.elementStack.getLast());
    }
}
