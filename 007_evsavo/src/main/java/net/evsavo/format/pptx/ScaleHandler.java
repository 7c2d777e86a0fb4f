package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ScaleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // lstStyleNode must already be set, or this throws NullPointerException.
        handler.avLstNode = handler.elementStack.getLast();
        handler.lstStyleNode.addChild(handler.avLstNode);
        handler.setHandlers(PptxParser.scaleHandlers);
    }
}
