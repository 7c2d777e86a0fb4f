/*
 * Adds the current font element to the theme's font scheme, beneath the descendant named by
 * parser.layoutFontName, so that field must be set first.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a font node.
 */
class FontHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndFont = parser.elementStack.getLast();

        parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, ndFont);
    }
}
