/*
 * Adds the element under the theme's font scheme and sets lastRunText to "a:minorFont" while it is
 * open. This lets FontSchemeHandler2 place child elements beneath it. The end tag clears
 * lastRunText again.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MinorFontHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        parser.setState(PptxParser.minorFontProps);
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        parser.currentTheme.getNdFontScheme().addChild(el);
        parser.lastRunText = "a:minorFont";
    }

    @Override
    void endElement(PptxParser parser, String name)
    {
        parser.lastRunText = null;
    }
}
