package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class FmtSchemeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        // The last element on the stack joins the current theme's format scheme node.
        net.evsavo.util.xml.XmlElement2 c = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        p.themeContext.getFmtScheme().addChild(c);

        p.setHandlers(PptxParser.accent1Handlers);
    }

    @Override
    void endElement(PptxParser p, String raw) {
    }
}
