package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ColorSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, AttributeMap atts) {
        parser.setHandlers(PptxParser.clrSchemeHandlers);
        parser.themeContext.setClrSchemeName(atts.getAttribute("name"));
        // bgElem is the scheme node the slot handlers attach to. It is null outside this element.
        parser.bgNode = parser.themeContext.getClrScheme();
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.bgNode = null;
    }
}
