package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class NonVisPropsHandler2 extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.NON_VIS_PROPS);
        XmlElement e = importer.xmlStack.getLast();
        // shapeTree is non-null only while ShapeTreeHandler2's element is open; outside a shape
        // tree this throws NullPointerException.
        importer.shapeTree.getNonVisPr().addChild(e);
    }

}
