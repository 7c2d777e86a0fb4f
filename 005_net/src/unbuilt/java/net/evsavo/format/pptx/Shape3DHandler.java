package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class Shape3DHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement e = importer.xmlStack.getLast();
        // Added to shape3dParent only as a direct child of a:sp3d. current3d always points at this
        // element.
        if (importer.xmlStack.getParent().getTagName().equals( "a:sp3d"))
            importer.shape3dParent.addChild(e);
        importer.current3d = e;
        importer.setState(PptxImporter.SHAPE3D);
    }
}
