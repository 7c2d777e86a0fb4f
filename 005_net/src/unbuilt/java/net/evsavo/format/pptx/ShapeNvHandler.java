package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Keeps the current XML element as nvElem, appends it under rootElem and sets SHAPE_NV state, so
 * rootElem must be set first.
 */
class ShapeNvHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.nvElem = importer.xmlStack.getLast();
        importer.rootElem.addChild(importer.nvElem);
        importer.setState(PptxImporter.SHAPE_NV);
    }
}
