/*
 * Adds an a:extraClrScheme element under the theme's color scheme and switches to the color-scheme
 * handlers. latinNode points at the element while it is open and is cleared at its end.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:extraClrScheme node.
 */
class ExtraClrSchemeHandler extends ElementHandler {
    @Override
    public void handleStart(PptxParser parser, String qName, AttributeMap attrs) {
        parser.setHandlers(parser.clrSchemeHandlers);

        // <a:extraClrScheme
        XmlElement2 ndExtraClrScheme = parser.elementStack.getLast();

        parser.themeContext.getColorScheme().addChild(ndExtraClrScheme);
        parser.latinNode = ndExtraClrScheme;
    }

    @Override
    void handleEnd(PptxParser parser, String qName) {
        parser.latinNode = null;
    }
}
