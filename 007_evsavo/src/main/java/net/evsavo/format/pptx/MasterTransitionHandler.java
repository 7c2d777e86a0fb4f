package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Adds the element as a shape group to the owner context.
 */
class MasterTransitionHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the handler (parser) for this element
     * @param name       the name of the element
     * @param attrs       The attributes attached to the element.
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // The group passed on is the element just opened, taken from the end of the element stack.
        handler.ownerContext.setTransition(handler.elementStack.getLast());
    }

}
