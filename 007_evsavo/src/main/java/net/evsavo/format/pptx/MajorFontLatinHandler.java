package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Extract the latin font name of the major font.
 */
class MajorFontLatinHandler extends ElementHandler {

    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        String fontname = atts.getAttribute("typeface");
        // A missing or empty typeface leaves the theme fonts unchanged, but the node is still
        // added to the font scheme.
        if ((fontname != null) && (fontname.length() > 0)) {
            // The same name fills all four major font slots, 0 to 3.
            parser.document.getHeader().getTheme().setFontMajor(0, fontname);
            parser.document.getHeader().getTheme().setFontMajor(1, fontname);
            parser.document.getHeader().getTheme().setFontMajor(2, fontname);
            parser.document.getHeader().getTheme().setFontMajor(3, fontname);
        }

        XmlElement2 ndLatin = parser.elementStack.getLast();
        // layoutFontName is "a:majorFont" while MajorFontHandler's element is open.
        parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, ndLatin);
    }

}
