/*
 * Appends the element just opened to the current theme's format scheme node and keeps it as
 * bgPrElem until the element ends, when bgPrElem is cleared. The parser moves to fillListProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FormatSchemeHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        parser.currentTheme.getNdFmtScheme().addChild(ier);
        parser.bgPrElem = ier;
        parser.setState(PptxParser.fillListProps);
    }

    @Override
    void endElement(PptxParser parser, String nsName) {
        parser.bgPrElem = null;
    }

}
