/*
 * Handles the background properties element nested in p:bg: it attaches the element under bgNode,
 * keeps it as bgPrNode while the element is open, and installs the handlers for its fills.
 */
package net.evsavo.format.pptx;

// handler for the background properties

class BgPrHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        // Attached under bgNode, so this element must be nested in the one BgHandler handles.
        parser.bgPrNode = parser.elementStack.getLast();
        // probably should make this clone, but this works
        parser.bgNode.addChild(parser.bgPrNode);

        // always this:
        parser.setHandlers(parser.bgPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Cleared at element end, so the fill handlers see bgPrNode only inside this element.
        parser.bgPrNode = null;
    }
}
