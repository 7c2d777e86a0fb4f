/*
 * Opens and closes one text run. The start, on normal slides, stores the layout file name on the
 * section, gives the position a new ElementChar built from its baseChar, attaches the run element
 * under paragraphElem and creates a detached a:t element that collects the run's text. The end
 * attaches that a:t, applies bullets, and copies the paragraph's a:pPr alignment and margins into
 * the position's paragraph properties.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

class ParaTextRun extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        if (pptx.currentSlide instanceof SlideNormal) {
            String layoutName = pptx.findLayoutFile(pptx.currentNormal);
            pptx.section.getLayoutFilename().setValue(layoutName);
        }
        pptx.currentPos().charElement = new ElementChar(pptx.currentPos().baseChar);
        pptx.fillElem = pptx.elementStack.getLast();
        pptx.paragraphElem.addChild(pptx.fillElem);
        // The new a:t carries this run's attributes and is attached to the run only in endElement,
        // after TextRunWriter has added text to it.
        pptx.rPrElem = new XmlElement("a:t");
        pptx.rPrElem.addAttributes(atts);
        pptx.setState(PptxParser.STATE_RUN_TEXT);
    }

    @Override
    void endElement(PptxParser pptx, String name) {
        pptx.fillElem.addChild(pptx.rPrElem);

        pptx.applyBullets();

        // When lnElem is null the font size comes from the presentation's level-1 default instead.
        if (pptx.lnElem == null)
            pptx.currentPos().setFontSize(pptx.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize());

        XmlElement pPrElem2 = pptx.paragraphElem.getFirstDescendent("a:pPr");
        if (pPrElem2 != null) {
            XmlAttribute algnAttr = pPrElem2.getAttribute("algn");
            String algnVal = (algnAttr != null) ? algnAttr.getValue() : "left";
            // Only the first character of algn is kept, e.g. "ctr" becomes 'c' and a missing
            // attribute gives 'l'.
            char alignment = algnVal.charAt(0);
            pptx.currentPos().paraProps.getProps().getAlignment().setValue(alignment);
            XmlAttribute marlAttr = pPrElem2.getAttribute("marL");
            XmlAttribute indentAttr = pPrElem2.getAttribute("indent");
            // A missing marL or indent falls back to the presentation default or a fixed EMU
            // value, each converted to twips.
            int marL =
                    (marlAttr != null) ? OfficeXmlUtil.parseEmuToTwips(marlAttr.getValue()) :
                            OfficeXmlUtil.emuToTwips(pptx.presentation.get_defaultTextStyle_lvl1pPr_marL());
            int indent = (indentAttr != null) ? OfficeXmlUtil.parseEmuToTwips(indentAttr.getValue()) :
                    OfficeXmlUtil.emuToTwips(-342900f);
            // First-line indent is stored as indent + marL, e.g. marL 720 and indent -360 twips
            // give 360, while the left indent is marL alone.
            pptx.currentPos().paraProps.getProps().getIndent().getFirst().setValue(indent + marL);
            pptx.currentPos().paraProps.getProps().getIndent().getLeft().setValue(marL);
            XmlAttribute marrAttr = pPrElem2.getAttribute("marR");
            // marR is written only when present, so otherwise the right indent keeps its earlier
            // value.
            if (marrAttr != null) {
                int marR = OfficeXmlUtil.parseEmuToTwips(marrAttr.getValue());
                pptx.currentPos().paraProps.getProps().getIndent().getRight().setValue(marR);
            }
        }
        pptx.setState(PptxParser.STATE_RUN_END);
    }
}
