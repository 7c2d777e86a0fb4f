package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ShapeStyleHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        parser.blipNode = parser.elementStack.getLast();
        // currentShape must be non-null here; the style node is stored on it.
        parser.currentShape.setStyleRef(parser.blipNode);
        parser.setHandlers(PptxParser.styleRefHandlers);
    }
}
