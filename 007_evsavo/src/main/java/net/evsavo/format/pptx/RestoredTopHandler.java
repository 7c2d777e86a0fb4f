/*
 * Attaches the p:restoredTop node to normalViewPrNode without switching handler sets, so the same
 * dispatch table stays active after this element opens.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds the element (p:restoredTop) to the normal view properties node.
 */
class RestoredTopHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // It attaches to normalViewPrNode too, as a sibling of p:restoredLeft.
        handler.normalViewPrNode.addChild(handler.elementStack.getLast());
    }
}
