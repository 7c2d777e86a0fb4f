package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Keeps the current XML element as txBodyElem, appends it under shapeElem and sets TX_BODY state,
 * so shapeElem must already be set.
 */
class TxBodyHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.txBodyElem = importer.xmlStack.getLast();
        importer.shapeElem.addChild(importer.txBodyElem);
        importer.setState(PptxImporter.TX_BODY);
    }
}
