/*
 * Starts an a:fmtScheme element by switching to the format-scheme handlers and storing its name
 * attribute as the theme's format-scheme name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a a:fmtScheme node.
 */
class FormatSchemeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fmtScheme
        parser.setHandlers(parser.fmtSchemeHandlers);
        parser.themeContext.setFmtSchemeName(attrs.getAttribute("name"));
    }
}
