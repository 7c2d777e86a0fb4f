package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Keeps the current XML element as shapeElem, appends it under shapeTreeElem and sets SHAPE_TREE
 * state for text bodies attached later.
 */
class ShapeTreeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.shapeElem = importer.xmlStack.getLast();
        importer.shapeTreeElem.addChild(importer.shapeElem);
        importer.setState(PptxImporter.SHAPE_TREE);
    }
}
