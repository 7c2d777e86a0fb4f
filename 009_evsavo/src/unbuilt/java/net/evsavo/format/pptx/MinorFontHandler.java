package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Minor Font. Added to the current font scheme and made the current font.
 */
class MinorFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_MINOR_FONT);
        Element2 elem = output.elementStack.getLast();
        // This needs the same enclosing font scheme as the major font. fontNode becomes the minor
        // font.
        output.fontElement.addChild(elem);
        output.fontNode = elem;
    }
}
