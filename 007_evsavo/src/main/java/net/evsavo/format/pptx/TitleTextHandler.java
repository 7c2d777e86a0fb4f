package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class TitleTextHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // Replaces the master's title styles node with the element just opened.
        handler.masterRef.setTitleStyles(handler.elementStack.getLast());
    }
}
