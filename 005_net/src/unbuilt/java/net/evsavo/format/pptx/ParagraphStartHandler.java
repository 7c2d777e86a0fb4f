package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Checks;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Handles the start of a paragraph. Outside defaults it only sets the state and hands the element
 * to the current slide. Inside defaults it also builds a paragraph and a run in the current
 * container.
 */
class ParagraphStartHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.PARAGRAPH_START);

        XmlElement element = importer.xmlStack.getLast();
        // There may be no slide yet, for example while defaults are read, so the slide is only
        // updated when one exists.
        if (importer.currentSlide != null) {
            importer.currentSlide.setCSld(element);
        }

        // if we are doing defaults, add a new paragraph
        if (importer.inDefaults) {
            importer.currentDocPos().para = new ElementPara(importer.document.getHeader());
            // if the default paragraph has a style, get it
            ParaStyle paraStyle = importer.document.getHeader().getDefStyle(1);
            // with a default style, the first line indent is set to zero
            if (paraStyle != null)
                importer.currentDocPos().para.getProps().getIndent().getFirst().setValue(0);
            // Keep indent on left side zero.
            importer.currentDocPos().para.getProps().getIndent().getLeft().setValue(0);
            // don't put spacing around default paragraphs
            importer.currentDocPos().para.getProps().getSpacing().getBefore().setValue(0);
            importer.currentDocPos().para.getProps().getSpacing().getAfter().setValue(0);
            // The paragraph is added before its chars. paraChar is never added itself; only
            // runChar, built from it, goes into the container.
            importer.currentDocPos().container.addElement(importer.currentDocPos().para);
            // if the default paragraph has a style, add an ElementChar for it.
            importer.currentDocPos().paraChar = new ElementChar(importer.currentDocPos().para);
            if (paraStyle != null)
                importer.currentDocPos().paraChar.assign(paraStyle.getChar(), 23);
            else {
                // no default style - set default size to 10pt.
                Checks.check(importer.currentDocPos().paraChar.getFontSizeByRegion(0).getValue() != 20);
                importer.currentDocPos().paraChar.getFontSizeByRegion(0).setValue(20);
            }
            importer.currentDocPos().runChar = new ElementChar(importer.currentDocPos().paraChar);
            importer.currentDocPos().container.addElement(importer.currentDocPos().runChar);
            // Text that follows lands in this run.
            importer.currentDocPos().currentChar = importer.currentDocPos().runChar;
        }
    }

    @Override
    void onEndTag(PptxImporter importer, String qName) {
        // State is cleared only for defaults, so a later default paragraph starts from null
        // fields.
        if (importer.inDefaults) {
            importer.currentDocPos().para = null;
            importer.currentDocPos().currentChar = importer.currentDocPos().runChar = null;
            importer.currentDocPos().paraChar = null;
        }
    }


}
