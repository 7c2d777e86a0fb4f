package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class OffsetHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // Always passes the fixed tag name "a:off", whatever localName is.
        importer.startElement("a:off", attributes);
    }
}
