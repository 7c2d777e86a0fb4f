package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Font Scheme.
 * This element specifies a font scheme consisting of fonts for heading and body text.
 */
class FontSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_FONT_SCHEME);
        Element2 elem = output.elementStack.getLast();
        output.theme.getFontScheme().add(elem);
        // fontElement receives the major and minor fonts. It is cleared at the end, so it is null
        // outside a font scheme.
        output.fontElement = elem;
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        output.fontElement = null;
    }
}
