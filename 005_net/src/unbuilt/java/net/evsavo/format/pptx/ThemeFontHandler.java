/*
 * Reads a theme font element. FONT_SCHEME_STATE is entered first, then a non-empty typeface is
 * written to minor-font slots 0 to 3 of the document header's theme. Finally the element is
 * applied to the current theme's font scheme through fontMap, the same call the default-font
 * handler uses.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ThemeFontHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        importer.enterState(PptxImporter.FONT_SCHEME_STATE);
        String typeFace = attributes.get("typeface");


        // A null or empty typeface leaves all four slots unchanged, but the font scheme is still
        // applied below.
        if ((typeFace != null) && (typeFace.length() > 0))
        {
            importer.document.getHeader().getTheme().setFontMinor(0, typeFace);
            importer.document.getHeader().getTheme().setFontMinor(1, typeFace);
            importer.document.getHeader().getTheme().setFontMinor(2, typeFace);
            importer.document.getHeader().getTheme().setFontMinor(3, typeFace);
        }
        XmlElement elem=importer.xmlStack.getLast();

        //apply to current theme
        PptxImporter.applyFontScheme(importer.currentTheme.getFontScheme(), importer.fontMap, elem);
    }
}
