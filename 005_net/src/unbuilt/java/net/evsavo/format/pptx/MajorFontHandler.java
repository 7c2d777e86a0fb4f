/*
 * Handles a major font tag. A non-empty typeface becomes the theme's major font, and the element
 * is always registered in the current theme's font scheme.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Sets the major theme font from the typeface attribute and adds the element
 * to the theme's font scheme.
 */
class MajorFontHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        String val = atts.getValue("typeface");
        if (val != null && val.length() > 0) {
            // The same typeface is written to all four slots, 0 to 3. A null or empty typeface
            // leaves them as they were.
            pptxImporter.document.getHeader().getTheme().setFontMajor(0, val);
            pptxImporter.document.getHeader().getTheme().setFontMajor(1, val);
            pptxImporter.document.getHeader().getTheme().setFontMajor(2, val);
            pptxImporter.document.getHeader().getTheme().setFontMajor(3, val);
        }

        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        PptxImporter.addSchemeFont(pptxImporter.currentTheme.getFontScheme(), pptxImporter.fontSchemeElement, xmlEl);
    }
}
