package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Records the current XML element as the presentation's slide size via setSldSz, then derives the
 * section's paper dimensions from it.
 */
class SlideSizeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.presentation.setSldSz(element);
        // the slide size also becomes the document's paper size
        int width = Integer.parseInt(element.getAttribute("cx").getValue());
        int height = Integer.parseInt(element.getAttribute("cy").getValue());
        importer.document.getHeader().getSection().getPaperWidth().setValue(OfficeMLReader.convertEmu(width));
        importer.document.getHeader().getSection().getPaperHeight().setValue(OfficeMLReader.convertEmu(height));
    }
}
