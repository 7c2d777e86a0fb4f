/*
 * Attaches the p:restoredLeft node directly to the normal view properties node. No handler set is
 * switched, so the enclosing dispatch table stays in force.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds the element (p:restoredLeft) to the normal view properties node.
 */
class RestoredLeftHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // normalViewPrNode must be set by an enclosing handler before this element opens.
        handler.normalViewPrNode.addChild(handler.elementStack.getLast());
    }
}
