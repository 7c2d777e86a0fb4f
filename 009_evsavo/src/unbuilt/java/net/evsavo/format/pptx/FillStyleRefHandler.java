package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Fill style list. Added to the theme's format scheme and made the current fill style list.
 */
class FillStyleRefHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        // Added to the format scheme as a style. fillStyles then receives fills under
        // a:fillStyleLst or a:bgFillStyleLst from BackgroundFillHandler.
        output.theme.getFormatScheme().addStyle(elem);
        output.fillStyles = elem;
        output.enterState(PptxOutputBuilder2.STATE_FILL_STYLE_LIST);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        // Cleared at the end, so fillStyles is null outside the list.
        output.fillStyles = null;
    }
}
