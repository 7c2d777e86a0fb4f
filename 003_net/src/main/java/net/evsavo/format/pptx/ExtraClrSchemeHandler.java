package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ExtraClrSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts) {
        p.setHandlers(p.clrSchemeHandlers);
        // The theme keeps this element as its extra colour scheme list. clrSchemeHandlers
        // handles its children.
        p.themeContext.setExtraClrSchemeLst(p.elementStack.getLast());
    }
}
