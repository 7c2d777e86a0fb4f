package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ColorSchemeSlotHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        parser.setHandlers(PptxParser.srgbHandlers3);
        XmlElement2 ier = parser.elementStack.getLast();
        parser.bgNode.addChild(ier);
        // ColorHandler attaches nested colors to clrNode and keys schemeColors by its tag name.
        parser.clrNode = ier;
    }
}
