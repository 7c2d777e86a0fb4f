/*
 * Records the opened scale element as scaleNode, the node SxHandler and SyHandler append to. It
 * then hangs the node under cViewPrNode and switches to the scale handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ScaleHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // cViewPrNode must already be set, or this throws NullPointerException.
        handler.scaleNode = handler.elementStack.getLast();
        handler.cViewPrNode.addChild(handler.scaleNode);
        handler.setHandlers(PptxParser.scaleHandlers);
    }
}
