package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ThemeFontMinor extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        pptx.setHandlers(PptxParser.minorFontHandlers);
        String strVal = atts.getAttribute("typeface");
        // A missing or empty typeface leaves the theme unchanged. Otherwise all four minor font
        // slots get the same name.
        if (strVal != null && strVal.length() > 0) {
            pptx.document.getHeader().getTheme().setFontMinor(0, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(1, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(2, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(3, strVal);
        }
        // The element is added to the font scheme whether or not a typeface was given.
        XmlElement2 elm = pptx.elementStack.getLast();
        pptx.themeContext.getFontScheme().addDescendant(pptx.layoutFontName, elm);
    }
}
