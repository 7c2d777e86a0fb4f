package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class ShapeTreeHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // shapeTree is valid only while this element is open. Handlers that use it throw
        // NullPointerException outside it.
        importer.shapeTree = importer.currentSlide.getShapeTreeInstance();
        importer.setState(PptxImporter.SHAPE_TREE);
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {
        // Cleared at the end, so shape tree content is never taken from a closed tree.
        importer.shapeTree = null;
    }

}
