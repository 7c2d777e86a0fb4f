package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;

/**
 * Starts a format scheme and stores its name on the current theme.
 */
class FormatSchemeHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        pptxImporter.setState(PptxImporter.STATE_FORMAT_SCHEME);
        // The name is stored as read, with no check for a missing or empty value.
        pptxImporter.currentTheme.setFmtSchemeName(atts.getValue("name"));
    }
}
