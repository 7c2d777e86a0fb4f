package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Appends the current XML element to lineContainer with no parent check and no change of importer
 * state.
 */
class LinePropsHandler extends OfficeMLHandler {
    // handle line properties
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.lineContainer.addChild(element);
    }
}
