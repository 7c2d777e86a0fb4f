/*
 * Stores the element just opened as accentElem and appends it by parent: to prstGeomElem for a tag
 * accepted by isLevelTag, to runElem under a:pPr, and to rPrElem2 under a:defPPr.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class DefaultParaPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        parser.accentElem = parser.elementStack.getLast();
        XmlElement ier = parser.elementStack.getSecondLast();
        String newt = ier.getTagName();
        // The level check runs first. An unmatched parent leaves the element unattached, yet the
        // state still becomes schemeClrProps.
        if (parser.isLevelTag(newt))
            parser.prstGeomElem.addChild(parser.accentElem);
        else if (newt.equals("a:pPr")) {
            parser.runElem.addChild(parser.accentElem);
        }
        else if (newt.equals("a:defPPr"))
            parser.rPrElem2.addChild(parser.accentElem);
        parser.setState(PptxParser.schemeClrProps);
    }
}
