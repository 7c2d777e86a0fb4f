/*
 * Appends the element just opened to the current theme's format scheme node and switches the
 * parser to its effect-style state. The end handler deliberately does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class FmtSchemeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement c = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.currentTheme.getNdFmtScheme().addChild(c);

        p.changeState(PptxParser.effectStyleProps);
    }

    @Override
    void endElement(PptxParser p, String raw) {
    }
}
