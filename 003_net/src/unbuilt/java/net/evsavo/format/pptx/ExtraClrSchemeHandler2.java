/*
 * Appends the element just opened to the current theme's extra color scheme list and enters the
 * color-scheme state. The element stays in extraClrSchemeElem until its end tag clears the field.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ExtraClrSchemeHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.changeState(PptxParser.clrSchemeProps);

        net.evsavo.util.xml.XmlElement c = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.currentTheme.getNdExtraClrSchemeLst().addChild(c);
        p.extraClrSchemeElem = c;
    }

    @Override
    void endElement(PptxParser p, String raw) {
        p.extraClrSchemeElem = null;
    }
}
