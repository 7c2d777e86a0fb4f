/*
 * Handles p:bg by recording its element as bgNode, the parent for the background property and
 * fill-style children, and by registering it on the owning slide, layout or master when it sits
 * directly in p:cSld. The node is cleared when the element ends.
 */
package net.evsavo.format.pptx;

// handler for p:bg

class BgHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        // bgNode is the parent for the nodes added by BgPrHandler and BgFillStyleHandler;
        // it must be set before their elements start.
        parser.bgNode = parser.elementStack.getLast();
        // The tag is taken from the enclosing element on the element stack.
        String outerElement = parser.elementStack.getParent().getTagName();
        // Only a direct child of p:cSld is registered with the owner.
        if (outerElement.equals("p:cSld")) {
            parser.ownerContext.setBg(parser.bgNode);
        }

        // The background child handlers are installed only after bgNode exists.
        parser.setHandlers(parser.bgHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Cleared at element end, so the handlers that use bgNode work only inside this
        // element.
        parser.bgNode = null;
    }
}
