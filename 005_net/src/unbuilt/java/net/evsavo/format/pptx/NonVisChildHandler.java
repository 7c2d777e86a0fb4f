package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class NonVisChildHandler extends OfficeMLHandler {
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
        if (importer.nestedGroup && !importer.inConnector)
            importer.currentShape.getNonVisPr().addChild(e);
        // Inside a connector the element goes to the current shape's non-visual props, otherwise
        // to the shape tree's.
        if (importer.inConnector)
            importer.currentShape.getNonVisPr().addChild(e);
        else
            importer.shapeTree.getNonVisPr().addChild(e);
    }

}
