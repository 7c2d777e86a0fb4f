package net.evsavo.format.pptx;

// handler for the background properties

class BgPrHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        // Attached under minorNode, so this element must be nested in the one BgHandler handles.
        parser.moveNode = parser.elementStack.getLast();
        // probably should make this clone, but this works
        parser.minorNode.addChild(parser.moveNode);

        // always this:
        parser.setHandlers(parser.fillHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Cleared at element end, so the fill handlers see moveNode only inside this element.
        parser.moveNode = null;
    }
}
