package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class SpanHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // bulletVisible is true only while this element is open; endElement resets it.
        parser.bulletVisible = true;
        // Attached to the outermost element on the stack, not to its direct parent.
        XmlElement2 elemen = parser.elementStack.getFirst();
        elemen.addChild(parser.elementStack.getLast());
        parser.setHandlers(PptxParser.masterStyleProps);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.bulletVisible = false;
    }
}
