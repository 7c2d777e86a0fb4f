/*
 * Handles a text run in a table cell paragraph. Starting a run copies the paragraph's character
 * properties into the run properties, links the a:r node under the paragraph and prepares an a:t
 * carrying the run's attributes; the text collected for it is attached when the run ends. Ending a
 * run also applies bullets, spacing and the alignment and margins of the paragraph's first a:pPr
 * to the current ElementPara, and then returns to the paragraph handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * Text run (a:r); on its end the paragraph properties are applied.
 */
class CellRunHandler extends ElementHandler {
    /**
     * The layout name is recorded only for slides. The run XML node and a fresh a:t carrying the
     * run's attributes are built for every owner.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // save the layout ref
        if (par.ownerContext instanceof Slide) {
            // The layout file is resolved from the slide reference, and it is stored on the
            // current section for every run.
            String filename = par.findLayoutFilename(par.slideRef);
            par.currentSection.getLayoutFilename().setValue(filename);
        }
        // start the run properties from a copy of the paragraph's char properties
        par.currentRenderState().runProps = new ElementChar(par.currentRenderState().charProps);
        //  <a:pPr marL="0" indent="0" algn="r"/>
        //  <a:r>
        par.textRunNode = par.elementStack.getLast();
        par.paragraphNode.addChild(par.textRunNode);
        par.runTextNode = new XmlElement2("a:t");
        // The new a:t takes the attributes of the a:r element itself.
        par.runTextNode.addAttributes(att);
        par.setHandlers(PptxParser.cellRunHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) {
        // The a:t is attached only at the end, after characters have been appended to it.
        par.textRunNode.addChild(par.runTextNode);
        // we finished the run so we are not in a link any more.
        par.inHyperlink = false;
        //  </a:r>
        par.applyBulletList();
        // no run properties were read, so apply the default size
        if (par.rPrNode == null)
            par.currentRenderState().applySpacing(par.masterLookup.getDefaultFontSize());
        // The first a:pPr anywhere under the paragraph is used; when there is none, the paragraph
        // keeps the alignment and indents it already has.
        XmlElement2 pPr = par.paragraphNode.findDescendant("a:pPr");
        if (pPr != null) {
            // <a:pPr marL="0" indent="0" algn="r"/>
            XmlAttribute2 algnAttr = pPr.getAttribute("algn");
            String align;
            if (algnAttr != null)
                align = algnAttr.getValue();
            else
                align = "left";
            // Only the first letter is kept: "r" gives 'r', "ctr" gives 'c', the default "left"
            // gives 'l'. An empty algn value throws.
            char alignment = (align.charAt(0));
            par.currentRenderState().para.getProps().getAlignment().setValue(alignment);
            // marR stays null when the attribute is absent.
            Integer marR = null;
            XmlAttribute2 marR_pPr = pPr.getAttribute("marR");
            if (marR_pPr != null)
                marR = Units.emuStringToTwips(marR_pPr.getValue());
            XmlAttribute2 marL_pPr = pPr.getAttribute("marL");
            XmlAttribute2 indent_pPr = pPr.getAttribute("indent");
            // Without marL, the master's default left margin in EMU is converted to twips.
            int marL = marL_pPr != null ? Units.emuStringToTwips(marL_pPr.getValue()) : Units.emuToTwips(par.masterLookup.getDefaultMarginLeft());
            // The fallback of -342900 EMU is a hanging indent of 540 twips, at 635 EMU per twip.
            int firstIndent = indent_pPr != null ? Units.emuStringToTwips(indent_pPr.getValue()) : Units.emuToTwips(-342900);
            par.currentRenderState().para.getProps().getIndent().getLeft().setValue(marL);
            if (marR != null)
                par.currentRenderState().para.getProps().getIndent().getRight().setValue(marR);
            // The first-line indent is stored as an absolute position, the left margin plus the
            // indent; marL 457200 EMU (720 twips) with the default indent of -540 gives 180 twips.
            par.currentRenderState().para.getProps().getIndent().getFirst().setValue(marL + firstIndent);
        }
        // The a:r is done, so paragraph-level handlers take over again.
        par.setHandlers(PptxParser.cellParagraphHandlers);
    }
}
