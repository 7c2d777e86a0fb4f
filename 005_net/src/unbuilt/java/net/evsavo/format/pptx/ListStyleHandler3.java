package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class ListStyleHandler3 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {

        // Kept as listStyle and attached under listStyleParent, so nested level elements can find
        // it.
        importer.listStyle = importer.xmlStack.getLast();
        importer.listStyleParent.addChild(importer.listStyle);

        importer.setState(PptxImporter.LIST_STYLE);
    }

}
