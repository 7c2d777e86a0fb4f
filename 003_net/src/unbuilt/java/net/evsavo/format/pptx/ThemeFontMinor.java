/*
 * Switches to STATE_MINOR_FONT, copies a non-empty typeface attribute into all four minor-font
 * slots of the document header's theme, and adds the opened element into the current theme's font
 * scheme node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ThemeFontMinor extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.setState(PptxParser.STATE_MINOR_FONT);
        String strVal = atts.getAttribute("typeface");
        if (strVal != null && strVal.length() > 0) {
            pptx.document.getHeader().getTheme().setFontMinor(0, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(1, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(2, strVal);
            pptx.document.getHeader().getTheme().setFontMinor(3, strVal);
        }
        XmlElement elm = pptx.elementStack.getLast();
        // The target descendant is named by pptx.lastRunText, not by a fixed tag.
        pptx.currentTheme.getNdFontScheme().addToDescendent(pptx.lastRunText, elm);
    }
}
