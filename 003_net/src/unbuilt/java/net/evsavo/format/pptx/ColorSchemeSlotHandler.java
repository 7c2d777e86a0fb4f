/*
 * Sets the parser state to srgbColorProps3, adds the element just opened to bgElem, and keeps it
 * as titleElem for the colour handler's scheme keys.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ColorSchemeSlotHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.setState(PptxParser.srgbColorProps3);
        XmlElement ier = parser.elementStack.getLast();
        parser.bgElem.addChild(ier);
        parser.titleElem = ier;
    }
}
