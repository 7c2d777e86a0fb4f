package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class MajorFontHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.MAJOR_FONT);
        XmlElement e = importer.xmlStack.getLast();
        importer.currentTheme.getFontScheme().addChild(e);

        // fontSectionTag is "a:majorFont" only while this element is open.
        importer.fontSectionTag = "a:majorFont";
    }

    /**
     * Called when each end element is encountered.
     *
     * @param importer  The PPTX importer
     * @param localName The name of the current element
     */
    @Override
    void onEndTag(PptxImporter importer, String localName) {
        // Reset to null, not restored to any outer value.
        importer.fontSectionTag = null;
    }
}
