package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class TableRowHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.TABLE_ROW);
        importer.getDocPos().row = new ElementRow();
        // The row is added to the table before its height is read.
        importer.getDocPos().table.addRow(importer.getDocPos().row);

        // A row without an integer "h" attribute throws here, after the row has already been
        // added. The height is converted with toTwips.
        int height = OfficeMLReader.toTwips(Integer.parseInt(attributes.get("h")));
        importer.getDocPos().row.getProps().getHeight().setValue(height);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {
        // Cleared so that row is null outside a:tr.
        importer.getDocPos().row = null;
    }
}
