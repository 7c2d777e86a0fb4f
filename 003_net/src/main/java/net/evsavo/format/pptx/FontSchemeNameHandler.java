package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Saves the font scheme name.
 */
class FontSchemeNameHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, AttributeMap attributes)
    {
      parser.setHandlers(parser.fontSchemeHandlers);
      // Stores the name attribute as given, with no check for absence.
      parser.themeContext.setFontSchemeName(attributes.getAttribute("name"));
    }
}
