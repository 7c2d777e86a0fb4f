/*
 * Opens a theme color scheme: it names the theme context's scheme from the name attribute, exposes
 * that scheme through clrSchemeNode while clrSchemeHandlers process the children, and clears it on
 * end.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class ThemeClrSchemeHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.setHandlers(PptxParser.clrSchemeHandlers);

        // clrSchemeNode holds the current scheme so the color handlers can attach to it. It is cleared
        // when this element ends.
        parser.themeContext.setClrSchemeName(attrs.getAttribute("name"));

        parser.clrSchemeNode = parser.themeContext.getClrScheme();
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.clrSchemeNode = null;
    }
}
