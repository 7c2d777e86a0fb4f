package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Major Font. Added to the current font scheme and made the current font.
 */
class MajorFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_MAJOR_FONT);
        Element2 elem = output.elementStack.getLast();
        // fontElement is set by FontSchemeHandler and is null outside a font scheme. fontNode
        // becomes the major font.
        output.fontElement.addChild(elem);
        output.fontNode = elem;
    }
}
