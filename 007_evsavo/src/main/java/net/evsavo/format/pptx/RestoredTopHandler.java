package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds the element to the color list node.
 */
class RestoredTopHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // Entries attach to normalViewPrNode too, as siblings of the list node.
        handler.normalViewPrNode.addChild(handler.elementStack.getLast());
    }
}
