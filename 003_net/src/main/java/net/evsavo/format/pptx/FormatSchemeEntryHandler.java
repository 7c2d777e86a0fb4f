package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FormatSchemeEntryHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        // Same attach as ColorSchemeEntryHandler, but the next state is sysSrgbHandlers.
        parser.setHandlers(PptxParser.sysSrgbHandlers);
        XmlElement2 ier = parser.elementStack.getLast();
        parser.bgNode.addChild(ier);
        // ColorHandler attaches nested colors to clrNode and keys schemeColors by its tag name.
        parser.clrNode = ier;
    }
}
