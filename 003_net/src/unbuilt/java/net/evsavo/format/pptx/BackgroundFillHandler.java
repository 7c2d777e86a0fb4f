/*
 * Each start tag appends a null entry to the current theme's background fill styles.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;

class BackgroundFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        parser.currentTheme.addBgFillStyle(null);
    }
}
