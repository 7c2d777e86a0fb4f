package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Hands the element (p:transition) to the owner context as its transition.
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
        // The element passed on is the one just opened, taken from the end of the element stack.
        handler.ownerContext.setTransition(handler.elementStack.getLast());
    }

}
