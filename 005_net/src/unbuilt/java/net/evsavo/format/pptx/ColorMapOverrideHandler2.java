package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class ColorMapOverrideHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.COLOR_MAP_OVERRIDE);
        XmlElement e = importer.xmlStack.getLast();
        // Not attached to any parent, only stored on the current slide, which must already be set.
        importer.currentSlide.setClrMapOvr(e);
    }
}
