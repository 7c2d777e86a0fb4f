package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class FontSchemeNameHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.FONT_SCHEME_NAME);
        // The name is passed on as read, so it is null when the attribute is absent.
        importer.currentTheme.setFontSchemeName(attributes.get( "name"));
    }

}
