package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class PassThroughHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        parser.setHandlers(PptxParser.themeElementsHandlers);
    }

    /**
     * Nothing is undone on close, so the state set at start stays.
     */
    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
