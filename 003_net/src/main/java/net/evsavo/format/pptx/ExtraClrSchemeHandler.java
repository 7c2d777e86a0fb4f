package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement;

class ExtraClrSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String name, AttributeMap atts) {
        p.setState(p.extraClrSchemeProps);
        // The theme keeps this element as its extra colour scheme list. extraClrSchemeProps
        // handles its children.
        p.currentTheme.setNdExtraClrSchemeLst((XmlElement) p.elementStack.getLast());
    }
}
