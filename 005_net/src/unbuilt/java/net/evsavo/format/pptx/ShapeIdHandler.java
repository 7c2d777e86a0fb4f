package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class ShapeIdHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // Only switches state; this handler neither reads nor stores the id.
        importer.setState(PptxImporter.SHAPE_ID);
    }
}
