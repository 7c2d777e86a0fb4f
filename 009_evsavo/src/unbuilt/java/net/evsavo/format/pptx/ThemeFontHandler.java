package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

/**
 * An element that is added directly to the theme.
 */
class ThemeFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_THEME_FONT);
        // The element is added to the theme directly, whatever its parent, after the state is
        // entered.
        output.theme.addThemeElement(output.elementStack.getLast());
    }
}
