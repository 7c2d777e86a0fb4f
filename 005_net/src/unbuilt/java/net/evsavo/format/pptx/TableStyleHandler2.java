package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class TableStyleHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // A new TableStyles per table style; the band handlers write into it until the end tag.
        importer.currentTableStyles = new TableStyles();
        importer.currentTableStyles.styleId = attributes.get("styleId");

        XmlElement e = importer.xmlStack.getLast();
        importer.styleListParent.addChild(e);
        // bandParent points at this element, so band elements nest under it.
        importer.bandParent = e;

        importer.inStyle = true;

        // A paragraph style added to the document header records the table styles.
        String styleId = importer.document.getHeader().addImportStyle(new ParaStyle(importer.document));
        // The style is looked up through the id returned by addImportStyle and then given the
        // styleId attribute as its id.
        importer.currentStyle = importer.document.getHeader().getStyle(styleId);
        importer.currentStyle.setId(attributes.get( "styleId"));
        importer.setState(PptxImporter.TABLE_STYLE);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    public void onEndTag(PptxImporter importer, String localName) throws TinyException {
        // Attaches the collected band styles to the paragraph style before currentStyle is
        // cleared.
        importer.currentStyle.setTblStyles(importer.currentTableStyles);

        importer.currentStyle = null;
        importer.inStyle = false;
    }
}
