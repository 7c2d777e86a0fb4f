/*
 * While a colour scheme element is open, bgElem points at the current theme's colour scheme node,
 * where entry and slot handlers append. The element's name attribute becomes the theme's scheme
 * name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class ColorSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.setState(PptxParser.clrSchemeProps);
        parser.currentTheme.setClrSchemeName(atts.getAttribute("name"));
        parser.bgElem = parser.currentTheme.getNdClrScheme();
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        // Reset on end so bgElem no longer points at the scheme node.
        parser.bgElem = null;
    }
}
