/*
 * Keeps the cell border container as lnStyleNode under tcStyleNode and switches to the border edge
 * handler set for the edge elements inside it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Attaches the element to the current table part style node.
 */
class TcBdrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // The element attaches under tcStyleNode, which the region handlers set, so a region element
        // must already be open.
        handler.lnStyleNode = handler.elementStack.getLast();
        handler.tcStyleNode.addChild(handler.lnStyleNode);
        handler.setHandlers(PptxParser.borderEdgeHandlers);
    }
}
