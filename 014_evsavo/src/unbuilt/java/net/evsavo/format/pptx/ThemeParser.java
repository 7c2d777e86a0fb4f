/*
 * Captures a theme element's XML, first pointing the parser at the matching ThemePart and a fresh
 * color map, and at the end stores the captured document on the presentation through setDocument.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.FormatUtil;
import net.evsavo.format.TemplateParseException;

/**
 * Read the presentation part as a sub-file.
 */
class ThemeParser extends ElementHandler {
    @Override
    void startElement(PptxParser sfp, final String name, final FormatUtil.Attributes attributes) throws TemplateParseException {
        super.startElement(sfp, name, attributes);
        startCapture(sfp);

        sfp.context.getOutput().add(sfp.presentation);

        // A new map for each theme, so colors gathered for an earlier theme are not in it.
        sfp.colorMap = new HashMap<>();
        String rid = sfp.relationships.findByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme").getTarget();
        String zipName = FormatUtil.toZipName(rid);
        // findTheme matches on part name and returns null if no theme has that name, so the
        // current theme can be null.
        sfp.setCurrentTheme(sfp.presentation.findTheme(zipName));
        sfp.setState(PptxParser.STATE_THEME);
    }

    @Override
    void endElement(PptxParser sfp, final String name) throws TinyException, TemplateParseException {
        super.endElement(sfp, name);
        sfp.presentation.setDocument(finishCapture(sfp));
    }
}
