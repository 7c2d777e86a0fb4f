package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class ExtraClrSchemeHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // The element is stored on currentTheme rather than added to a parent, so an enclosing
        // theme must already be set.
        importer.setState(PptxImporter.EXTRA_CLR_SCHEME);
        importer.currentTheme.setExtraClrSchemeLst(importer.xmlStack.getLast());
    }

}
