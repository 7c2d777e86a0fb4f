package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

/**
 * Keeps the current XML element in bodyChildElem, appends it under txBodyElem and sets GROUP_CHILD
 * state, so txBodyElem must already be set.
 */
class GroupChildHandler2 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {

        importer.bodyChildElem = importer.xmlStack.getLast();
        importer.txBodyElem.addChild(importer.bodyChildElem);
        importer.setState(PptxImporter.GROUP_CHILD);
    }
}
