package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;

class ChildExtentHandler extends OfficeMLHandler {
    // the element is handled as an a:chExt
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        // Handled as a:chExt whatever its own qName.
        importer.handleStartTag("a:chExt", attributes);
    }
}
