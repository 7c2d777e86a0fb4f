/*
 * Only switches the importer into SHAPE_CLOSE state; no element is attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

class ShapeCloseHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        importer.setState(PptxImporter.SHAPE_CLOSE);
    }
}
