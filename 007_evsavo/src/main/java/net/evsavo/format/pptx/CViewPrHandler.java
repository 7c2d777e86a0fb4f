package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// class handles a node nested in a view properties child

class CViewPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // lstStyleNode is the parent that OriginHandler attaches to.
        parser.lstStyleNode = parser.elementStack.getLast();
        parser.bodyPrNode.addChild(parser.lstStyleNode);
        parser.setHandlers(parser.viewScaleHandlers);
    }
}
