/*
 * Attaches the element just opened to the current shape's non-visual properties and then enters
 * the non-visual shape state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class NonVisShapeHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement xml = importer.xmlStack.getLast();
        // currentShape must already be set when this tag opens.
        importer.currentShape.getNonVisPr().addChild(xml);

        importer.setState(PptxImporter.NON_VIS_SHAPE);
    }
}
