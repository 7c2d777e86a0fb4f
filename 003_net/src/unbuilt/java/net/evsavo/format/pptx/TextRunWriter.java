/*
 * Receives a run's text through handleAttribute and turns it into document elements. It sets the
 * character's font from the run's a:latin element or the presentation default, then emits the
 * current character, any pending link and the text, and closes the link afterwards.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.xml.XmlElement;

class TextRunWriter extends ElementHandler {

    @Override
    void handleAttribute(PptxParser pptx, String name, String value) {
        XmlElement rPrElem = pptx.fillElem.getFirstDescendent("a:rPr");
        XmlElement latinElem = null;
        if (rPrElem != null)
            latinElem = rPrElem.getFirstDescendent("a:latin");
        if (latinElem == null)
            latinElem = pptx.presentation.get_defaultTextStyle_lvl1pPr_font("latin");
        String typeface = pptx.resolveFontName(latinElem);
        // The same typeface goes into all four font slots, 0 to 3.
        for (int i = 0; i < 4; i++) {
            pptx.currentPos().charElement.getFont().getFont(i).setValue(typeface);
        }
        pptx.applyFillColor();
        // With linkFlag set, text starting with "[" resets tableRowIndex to 0, so the final else
        // branch runs rather than the tableRowIndex > 0 branch.
        if (value.startsWith("[") && pptx.linkFlag) {
            pptx.tableRowIndex = 0;
        }
        if (!pptx.linkFlag) {
            pptx.currentPos().container.add(pptx.currentPos().charElement);
            // The emitted character is replaced by a new ElementChar built from it, so the next
            // run starts from this formatting.
            pptx.currentPos().charElement = new ElementChar(pptx.currentPos().charElement);
            if (pptx.link != null)
                pptx.currentPos().container.add(pptx.link);
            pptx.currentPos().container.add(new ElementText(value));
            pptx.rPrElem.addText(value);
        } else if (pptx.tableRowIndex > 0) {
            pptx.linkFlag = false;
        } else {
            pptx.currentPos().container.add(pptx.currentPos().charElement);
            pptx.currentPos().charElement = new ElementChar(pptx.currentPos().charElement);
            if (pptx.link != null)
                pptx.currentPos().container.add(pptx.link);
            // In this branch lastTypeface is emitted in place of the received value.
            pptx.currentPos().container.add(new ElementText(pptx.lastTypeface));
            pptx.rPrElem.addText(pptx.lastTypeface);
            pptx.linkFlag = false;
        }
        // A pending link is closed after one piece of text and then forgotten.
        if (pptx.link != null) {
            pptx.link = null;
            pptx.currentPos().container.add(new ElementLinkEnd());
        }
    }
}
