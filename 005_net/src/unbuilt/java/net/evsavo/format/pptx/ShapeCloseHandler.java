package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil;

class ShapeCloseHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeXmlUtil.OfficeMLAttributes attributes) {
        // Only the state changes; nothing is attached or recorded.
        importer.setState(PptxImporter.SHAPE_CLOSE);
    }
}
