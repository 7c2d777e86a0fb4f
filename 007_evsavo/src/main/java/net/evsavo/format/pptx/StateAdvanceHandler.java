package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// class switches to the group shape handlers

class StateAdvanceHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // Only switches state; the element itself is not stored anywhere.
        parser.setHandlers(parser.grpSpNvHandlers);
    }
}
