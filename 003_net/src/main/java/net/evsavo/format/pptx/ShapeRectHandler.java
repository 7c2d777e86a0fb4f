package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeRectHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Always attached to xfrmNode2, whatever the parent tag.
        parser.xfrmNode2.addChild(parser.elementStack.getLast());
    }
}
