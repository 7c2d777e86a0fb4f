package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Appends the current XML element under rootElem, keeps it as tableElem and sets TABLE_GRID state,
 * so rootElem must already be set.
 */
class TableGridHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.rootElem.addChild(element);
        importer.tableElem = element;
        importer.setState(PptxImporter.TABLE_GRID);
    }
}
