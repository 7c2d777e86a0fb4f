/*
 * Builds document paragraphs from a:p. For slides, and for layout or master shapes without a
 * placeholder, the start adds a new ElementPara to the render state's body. It also gives the
 * paragraph fresh charProps seeded from header style 1. Every a:p is recorded under txBodyNode.
 * The end sets space-before on slides and clears the paragraph and run state.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Paragraph (a:p) in a p:txBody.
 */
class ParagraphHandler2 extends ElementHandler {
    /**
     * The placeholder test runs only for layouts and masters, so currentShape must be non-null
     * there.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // Paragraphs are created for slides, and for layouts and masters unless the shape is a placeholder.
        if ((par.ownerContext instanceof Slide) || (((par.ownerContext instanceof SlideLayout) || (par.ownerContext instanceof SlideMaster)) && !par.currentShape.hasPlaceholder())) {
            par.currentRenderState().para = new ElementPara(par.document);
            // If header style 1 is missing, the paragraph keeps its defaults and the font size
            // falls back to 20.
            ParaStyle p = par.document.getHeader().getStyle(1);
            if (p != null)
                par.currentRenderState().para.assign(p.getPara(), 23);
            // The paragraph goes into listBody before its runs, which TextCharsHandler appends
            // after it.
            par.currentRenderState().listBody.add(par.currentRenderState().para);
            par.currentRenderState().charProps = new ElementChar();
            if (p != null)
                // p != null
                par.currentRenderState().charProps.assign(p.getChar(), 23);
            else {
                net.evsavo.env.Checks.check((par.currentRenderState().charProps.getFontSize().getValue() != 20));
                // charProps is the base that TextRunHandler copies into runProps for each run, so
                // it needs a size.
                par.currentRenderState().charProps.getFontSize().setValue(20);
            }
            par.currentRenderState().beginParagraph();
        }
        // <a:p>
        par.paragraphNode = par.elementStack.getLast();
        // TextRunHandler adds each a:r to paragraphNode, so it must be set before the runs start.
        par.txBodyNode.addChild(par.paragraphNode);
        // now in paragraph.
        par.setHandlers(PptxParser.paraContentHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) {
        if (par.ownerContext instanceof Slide) {
            // currentShape is cast to Placeholder here, so on slides it must be one or null. The
            // level tag taken from the paragraph selects the level properties that are searched.
            XmlElement2 spcBef = par.findPropertyNode("a:spcBef", (Placeholder) par.currentShape, PptxNodeTypes.getLevelPprTag(par.paragraphNode), true);
            if (spcBef != null) {
                // Uses the max value that TextRunHandler raises for each run through
                // updateMaxFontSize.
                int spcBef_twips = PptxNodeTypes.spacingInTwips(spcBef, par.currentRenderState().getMaxFontSize());
                par.currentRenderState().para.getProps().getSpacing().getBefore().setValue(spcBef_twips);
            }

            // close stack
            if (par.inListItem)
                par.currentRenderState().para.setCollapsed(true);
        }
        // The state is cleared for every owner, so the next a:p starts fresh.
        par.currentRenderState().para = null;
        par.paragraphNode = null;
        PptxParser.RenderState state = par.currentRenderState();
        par.currentRenderState().runProps = null;
        state.charProps = null;

        if (par.inListItem) {
            // When the list ends we need to start a new section.
            par.currentSection = new ElementSection(par.document.getHeader());
            par.currentRenderState().listBody.add(par.currentSection);
            par.inListItem = false;
        }

        // textBodyHandlers are restored only when the element's parent on the stack is p:txBody.
        String parentElement = par.elementStack.getParent().getTagName();
        if (parentElement.equals("p:txBody"))
            par.setHandlers(PptxParser.textBodyHandlers);
    }
}
