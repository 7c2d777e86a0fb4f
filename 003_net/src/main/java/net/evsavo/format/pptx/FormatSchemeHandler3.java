package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FormatSchemeHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        XmlElement2 ier = parser.elementStack.getLast();
        parser.themeContext.getFmtScheme().addChild(ier);
        // nvNode holds this format scheme child only while it is open; endElement clears it.
        parser.nvNode = ier;
        parser.setHandlers(PptxParser.alphaOffHandlers);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.nvNode = null;
    }

}
