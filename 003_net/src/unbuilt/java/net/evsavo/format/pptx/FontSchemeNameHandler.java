/*
 * Pushes the font-scheme property position and stores the element's name attribute on the current
 * theme as its font-scheme name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

/**
 * Saves the font scheme name.
 */
class FontSchemeNameHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.pushPos(PptxParser.fontSchemeProps);
      parser.currentTheme.setFontSchemeName(attributes.getAttribute("name"));
    }
}
