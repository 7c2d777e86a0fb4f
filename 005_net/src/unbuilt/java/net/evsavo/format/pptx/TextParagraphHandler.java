/*
 * Opens and closes a text paragraph. Inside a text body, the start tag builds a document paragraph
 * from default style 1, or with a font size of 20 when that style is missing, and adds the
 * paragraph and a run format to the current container. Outside a text body, the start tag only
 * records the XML element. The end tag applies before-spacing found under a:spcBef, clears the
 * per-paragraph state and adds a section if one is pending.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ppt.ShapeTreeElementNonTable;
import net.evsavo.env.Checks;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class TextParagraphHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        if (importer.inTextBody) {
            importer.getDocPos().paragraph = new ElementPara(importer.document.getHeader());
            importer.paraIndex = 0;

            ParaStyle style = importer.document.getHeader().getDefStyle(1);
            if (style != null)
                importer.getDocPos().paragraph.assign(style.getPara(), 23);

            importer.getDocPos().container.add(importer.getDocPos().paragraph);

            // The char format is built on the paragraph, and the run format is then built on the
            // char format.
            importer.getDocPos().charFormat = new ElementChar(importer.getDocPos().paragraph);
            if (style != null)
                importer.getDocPos().charFormat.assign(style.getChar(), 23);
            else {
                // no default style: use the fixed default font size.
                Checks.check( importer.getDocPos().charFormat.getFontSizeByRegion( 0).getValue() != 20);
                importer.getDocPos().charFormat.getFontSizeByRegion( 0).setValue(20);
            }

            // Only the run format is added to the container, and endFormat starts out as that same
            // object.
            importer.getDocPos().runFormat = new ElementChar( importer.getDocPos().charFormat);
            importer.getDocPos().container.add( importer.getDocPos().runFormat);
            importer.getDocPos().endFormat = importer.getDocPos().runFormat;
        }

        // This is set even outside a text body, because LineBreakHandler adds break elements to
        // paragraphXml.
        importer.paragraphXml = importer.xmlStack.getLast();
        importer.textBodyParent.addChild(importer.paragraphXml);

        importer.setState(PptxImporter.TEXT_PARAGRAPH);
        importer.inParagraph = true;
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {

        // The paragraph before a pending section break is collapsed. The section itself is added
        // further down, after the paragraph state is cleared.
        if (importer.newSection && importer.getDocPos().paragraph != null) {
            importer.getDocPos().paragraph.setCollapsed(true);
        }

        if (importer.inTextBody) {
            ElementPara pPara = null;
            int index = 0;
            {
                // The cast needs currentShape to be a ShapeTreeElementNonTable, or it throws
                // ClassCastException. The lookup uses this paragraph's properties element.
                XmlElement pClose = importer.findChildElement("a:spcBef", (ShapeTreeElementNonTable) importer.currentShape, PptxImporter.getPropsOf(importer.paragraphXml), true);
                if (pClose != null) {
                    int spc = importer.readSpacingValue(pClose);
                    importer.getDocPos().paragraph.getProps().getSpacing().getBefore().setValue(spc);
                }
            }
        }

        // These are reset after every paragraph so that the next start tag builds fresh objects.
        importer.getDocPos().paragraph = null;
        importer.paragraphXml = null;
        importer.getDocPos().charFormat = importer.getDocPos().endFormat = importer.getDocPos().runFormat = null;

        // newSection is cleared here, so each request adds exactly one section after the
        // paragraph.
        if (importer.newSection) {
            importer.currentSection = new ElementSection(importer.document.getHeader());
            importer.getDocPos().container.add(importer.currentSection);
            importer.newSection = false;
        }

        // The state goes back to text body only when the parent on the XML stack is p:txBody.
        // Otherwise the state is left unchanged.
        if (importer.xmlStack.getParent().getTagName().equals( "p:txBody"))
            importer.setState(PptxImporter.TEXT_BODY);
    }

}
