/*
 * Starts and ends an a:r run. For slides, and for layout or master shapes without a placeholder,
 * the start updates list, indent, alignment and textbox placeholder fields. On slides it also
 * updates the section's layout. It then copies the paragraph's charProps into runProps. Every run
 * is added under paragraphNode and gets a new a:t node for its text.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Text run
 */
class TextRunHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        if ((par.ownerContext instanceof Slide) || (((par.ownerContext instanceof SlideLayout) || (par.ownerContext instanceof SlideMaster)) && !par.currentShape.hasPlaceholder())) {
            if (par.ownerContext instanceof Slide) {
                String layoutFilename = par.findLayoutFilename(par.slideRef);
                par.currentSection.getLayoutFilename().setValue(layoutFilename);
            }

            par.applyListParagraph();

            // This raises the running maximum that ParagraphHandler2 uses when it converts
            // a:spcBef at paragraph end.
            par.currentRenderState().updateMaxFontSize(par.getFontSize());

            par.applyIndents();
            par.applyAlignment();

            par.textbox.getPHIdx().setValue(par.currentShape.getPhIdx());
            par.textbox.getPHType().setValue(par.currentShape.getPhType());

            // start the run properties from a copy of the paragraph's char properties
            par.currentRenderState().runProps = new ElementChar(par.currentRenderState().charProps);
        }

        //  <a:p>
        //      <a:r>
        par.textRunNode = par.elementStack.getLast();
        par.paragraphNode.addChild(par.textRunNode);
        // The a:t node starts with the run's attributes, and TextCharsHandler appends the
        // characters to it.
        par.runTextNode = new XmlElement2("a:t");
        par.runTextNode.addAttributes(att);
        par.setHandlers(PptxParser.runHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) {
        // a:t is attached only at run end, so it follows children added during the run, such as
        // a:rPr.
        par.textRunNode.addChild(par.runTextNode);
        // we finished the run so we are not in a link any more.
        par.inHyperlink = false;
        //  </a:r>
        par.setHandlers(PptxParser.paraContentHandlers);
    }
}
