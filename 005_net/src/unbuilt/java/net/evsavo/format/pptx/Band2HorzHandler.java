package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class Band2HorzHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement e = importer.xmlStack.getLast();
        // bandParent is the table style element set by TableStyleHandler2, so this band nests
        // under it.
        importer.bandParent.addChild(e);
        importer.currentBand = e;

        // A fresh TableStyle for this band; its child elements fill it in through
        // currentTableStyle.
        importer.currentTableStyle = new TableStyle("band2Horz");
        importer.setState(PptxImporter.TABLE_STYLE_BAND);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    public void onEndTag(PptxImporter importer, String localName) throws TinyException {
        // Stored under the "band2Horz" key of the TableStyles created by the enclosing
        // TableStyleHandler2.
        importer.currentTableStyles.setTableStyle("band2Horz", importer.currentTableStyle);
    }

}
