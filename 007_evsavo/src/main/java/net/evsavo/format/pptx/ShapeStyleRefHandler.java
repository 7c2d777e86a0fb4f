/*
 * Binds a p:style element to the shape being parsed and routes its children to the style reference
 * handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Sets the element (p:style) as the style reference of the current shape and switches to the style
 * reference handlers.
 *
 */
class ShapeStyleRefHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the handler (parser) for this element
     * @param name       the name of the element, ignored
     * @param attrs       The attributes attached to the element.
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // The node is stored both in tcPrNode and on the shape, so currentShape must already exist
        // from the shape start handler.
        handler.tcPrNode = handler.elementStack.getLast();

        // tcPrNode now points at the style node, replacing any earlier value, and the shape holds
        // the same node.
        handler.currentShape.setStyleRef(handler.tcPrNode);


        // Until another handler changes the set, child tags are dispatched through
        // styleRefHandlers.
        handler.setHandlers(PptxParser.styleRefHandlers);
    }
}
