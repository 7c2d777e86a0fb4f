package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

// only switches the parser state.
class StateJumpHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        // The element, its name and attributes are ignored here.
        p.setHandlers(PptxParser.cxnNvHandlers);
    }

}
