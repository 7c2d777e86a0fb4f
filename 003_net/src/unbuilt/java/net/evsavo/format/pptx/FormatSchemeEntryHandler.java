/*
 * Sets state sysColorProps, appends the element just opened to bgElem, which must be non-null, and
 * keeps it as titleElem.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FormatSchemeEntryHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.setState(PptxParser.sysColorProps);
        XmlElement ier = parser.elementStack.getLast();
        parser.bgElem.addChild(ier);
        parser.titleElem = ier;
    }
}
