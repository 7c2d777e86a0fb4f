package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a text run. Start opens a new character element and an "a:t" holder; end applies the
 * paragraph's alignment and indents.
 */
class ParaTextRun extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        if (pptx.slideRef instanceof SlideNormal) {
            String layoutName = pptx.findLayoutFile(pptx.currentNormal);
            pptx.currentSection.getLayoutFilename().setValue(layoutName);
        }
        // Each run gets a new ElementChar built from the position's base character.
        pptx.currentRenderState().charElement = new ElementChar(pptx.currentRenderState().baseChar);
        pptx.fillNode = pptx.elementStack.getLast();
        pptx.paraNode.addChild(pptx.fillNode);
        pptx.rPrNode = new XmlElement2("a:t");
        pptx.rPrNode.addAttributes(atts);
        pptx.setHandlers(PptxParser.STATE_RUN_TEXT);
    }

    @Override
    void endElement(PptxParser pptx, String name) {
        // The "a:t" element is attached only at end, so it carries everything added to it during
        // the run.
        pptx.fillNode.addChild(pptx.rPrNode);

        pptx.applyBulletList();

        // When no run-properties element is recorded, the font size falls back to the
        // presentation's level-1 default.
        if (pptx.lnNode == null)
            pptx.currentRenderState().setFontSize(pptx.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize());

        // Alignment and indents change only when the paragraph has an "a:pPr" descendant.
        // Otherwise the current paragraph properties stay as they are.
        XmlElement2 pPrElem2 = pptx.paraNode.findDescendant("a:pPr");
        if (pPrElem2 != null) {
            XmlAttribute2 algnAttr = pPrElem2.getAttribute("algn");
            // A missing "algn" falls back to "left". Only the first character is kept, so "ctr"
            // becomes 'c'.
            String algnVal = (algnAttr != null) ? algnAttr.getValue() : "left";
            char alignment = algnVal.charAt(0);
            pptx.currentRenderState().paraProps.getProps().getAlignment().setValue(alignment);
            XmlAttribute2 marlAttr = pPrElem2.getAttribute("marL");
            XmlAttribute2 indentAttr = pPrElem2.getAttribute("indent");
            int marL =
                    (marlAttr != null) ? OfficeXmlUtil.parseEmuToTwips(marlAttr.getValue()) :
                            OfficeXmlUtil.emuToTwips(pptx.presentation.get_defaultTextStyle_lvl1pPr_marL());
            int indent = (indentAttr != null) ? OfficeXmlUtil.parseEmuToTwips(indentAttr.getValue()) :
                    OfficeXmlUtil.emuToTwips(-342900f);
            // The first-line indent is stored as indent + marL. For example, marL 720 and indent
            // -540 (twips) give first 180 and left 720.
            pptx.currentRenderState().paraProps.getProps().getIndent().getFirst().setValue(indent + marL);
            pptx.currentRenderState().paraProps.getProps().getIndent().getLeft().setValue(marL);
            XmlAttribute2 marrAttr = pPrElem2.getAttribute("marR");
            // The right indent is set only when "marR" is present; otherwise the earlier value
            // stays.
            if (marrAttr != null) {
                int marR = OfficeXmlUtil.parseEmuToTwips(marrAttr.getValue());
                pptx.currentRenderState().paraProps.getProps().getIndent().getRight().setValue(marR);
            }
        }
        pptx.setHandlers(PptxParser.STATE_RUN_END);
    }
}
