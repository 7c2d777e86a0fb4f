/*
 * Appends the current XML element to the current theme's format scheme and sets FMT_SCHEME_CHILD
 * state; the end tag does nothing.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

class FmtSchemeChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter importer, String qName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement element = importer.xmlStack.getLast();
        importer.currentTheme.getFmtScheme().addChild(element);
        importer.setState(PptxImporter.FMT_SCHEME_CHILD);
    }

    @Override
    void onEndTag(PptxImporter importer, String qName) {
    }
}
