/*
 * Switches the parser to sysColorProps2, then appends the element just opened to bgElem and makes
 * it titleElem. bgElem must already be set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillStyleListHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.setState(PptxParser.sysColorProps2);
        XmlElement ier = parser.elementStack.getLast();
        parser.bgElem.addChild(ier);
        parser.titleElem = ier;
    }
}
