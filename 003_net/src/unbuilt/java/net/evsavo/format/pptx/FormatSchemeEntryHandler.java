package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FormatSchemeEntryHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Same attach as ColorSchemeEntryHandler, but the next state is sysColorProps.
        parser.setHandlers(PptxParser.sysColorProps);
        XmlElement2 ier = parser.elementStack.getLast();
        parser.bgNode.addChild(ier);
        // ColorHandler attaches nested colors to titleElem and keys schemeColors by its tag name.
        parser.titleElem = ier;
    }
}
