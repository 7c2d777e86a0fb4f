package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Appends the current XML element to pathContainer only when the tag name from xmlStack.peek() is
 * a:path; otherwise it stays unattached and no state changes.
 */
class PathHandler2 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        if (importer.xmlStack.peek().getTagName().equals("a:path"))
            importer.pathContainer.addChild(element);
    }
}
