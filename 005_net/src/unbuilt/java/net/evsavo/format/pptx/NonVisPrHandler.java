package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Makes the current XML element the non-visual properties element of currentShape and sets
 * NON_VIS_PR state, so later children can be added through getNonVisPr.
 */
class NonVisPrHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.currentShape.setNonVisPr(element);
        importer.setState(PptxImporter.NON_VIS_PR);
    }
}
