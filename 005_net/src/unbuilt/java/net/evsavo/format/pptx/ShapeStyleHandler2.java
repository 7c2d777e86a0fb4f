package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class ShapeStyleHandler2 extends OfficeMLHandler {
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
        // Added to styleParent only as a direct child of p:style. currentStyleElem always points
        // at this element.
        if (importer.xmlStack.getParent().getTagName().equals( "p:style"))
            importer.styleParent.addChild(e);
        importer.currentStyleElem = e;
        importer.setState(PptxImporter.SHAPE_STYLE);
    }

}
