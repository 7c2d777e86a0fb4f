package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class TransitionHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attr) {
        // currentSlide must be set. The slide keeps the stack element itself.
        parser.slideRef.setTransition((XmlElement2) parser.elementStack.getLast());
    }
}
