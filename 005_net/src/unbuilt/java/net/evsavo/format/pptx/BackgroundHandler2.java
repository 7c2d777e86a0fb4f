package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class BackgroundHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.BACKGROUND);
        XmlElement e = importer.xmlStack.getLast();
        // Attached under bgParent and kept as currentBg for the background's child elements.
        importer.bgParent.addChild(e);
        importer.currentBg = e;
    }

}
