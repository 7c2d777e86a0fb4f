package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Replaces shapeTreeElem with the current XML element, appends it under rootElem and sets
 * TABLE_ROW state; later users of shapeTreeElem see this element.
 */
class TableRowHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.shapeTreeElem = importer.xmlStack.getLast();
        importer.rootElem.addChild(importer.shapeTreeElem);
        importer.setState(PptxImporter.TABLE_ROW);
    }
}
