/*
 * Copies a non-empty typeface attribute into major font slots 0 to 3 of the document header's
 * theme. Then it adds the element just opened under the font scheme descendant named by
 * lastRunText.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TypefaceHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag,OfficeMLAttributes atts) {
        String field = atts.getAttribute("typeface");
        // A missing or empty typeface leaves the theme's fonts unchanged, but the element is still
        // attached.
        if (field != null && field.length() > 0) {
            parser.document.getHeader().getTheme().setFontMajor(0, field);
            parser.document.getHeader().getTheme().setFontMajor(1, field);
            parser.document.getHeader().getTheme().setFontMajor(2, field);
            parser.document.getHeader().getTheme().setFontMajor(3, field);
        }
        XmlElement ier = parser.elementStack.getLast();
        parser.currentTheme.getNdFontScheme().addToDescendent(parser.lastRunText,ier);
    }
}
