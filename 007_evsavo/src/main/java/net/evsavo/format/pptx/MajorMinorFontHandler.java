/*
 * Starts a major or minor font element by switching to the font-scheme handlers and storing its
 * name attribute as the theme's font-scheme name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a majorFont or minorFont node.
 */
class MajorMinorFontHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.setHandlers(parser.fontSchemeHandlers);
        parser.themeContext.setFontSchemeName(attrs.getAttribute("name"));
    }
}
