/*
 * Appends the element just opened to the current theme's font scheme node. Until the element ends,
 * it sets lastRunText to "a:majorFont", which TypefaceHandler uses to pick the descendant for its
 * own elements.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class MajorFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.setState(PptxParser.majorFontProps);
        XmlElement ierto = parser.elementStack.getLast();
        parser.currentTheme.getNdFontScheme().addChild(ierto);
        parser.lastRunText = "a:majorFont";
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.lastRunText = null;
    }
}
