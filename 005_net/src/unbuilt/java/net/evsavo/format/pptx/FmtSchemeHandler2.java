/*
 * Adds the opened element to the current theme's format scheme, holds it in fmtSchemeElement and
 * switches the importer to FMT_SCHEME state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Start tracking the format scheme.
 */
class FmtSchemeHandler2 extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        i.currentTheme.getFmtScheme().addChild(child);
        i.fmtSchemeElement = child;
        i.setState(i.FMT_SCHEME);
    }

    @Override
    void onEndTag(PptxImporter i, String elementName) {
        // Clearing the reference marks that no format scheme element is open; the state set by the
        // start tag is not reset here.
        i.fmtSchemeElement = null;
    }
}
