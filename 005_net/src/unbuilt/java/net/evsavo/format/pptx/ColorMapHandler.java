package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Element handler.
 */
class ColorMapHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        // Attached to the root of the XML stack, not to the direct parent, and also set as the
        // master slide's colour map.
        importer.xmlStack.getFirst().addChild(importer.xmlStack.getLast());
        importer.masterSlide.setClrMap(importer.xmlStack.getLast());

        // Every attribute is copied into colorMap, name to value.
        for (int i = 0; i < attributes.getCount(); i++)
            importer.colorMap.put( attributes.getName(i), attributes.getValue(i));
    }
}
