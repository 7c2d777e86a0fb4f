/*
 * Adds the element just opened to effectRefElem when its parent is a:custGeom. The element is
 * always kept as lnStyleElem, and the parser then enters ahListProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class GeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        String newt = parser.elementStack.getSecondLast().getTagName();
        if(newt.equals("a:custGeom"))
            parser.effectRefElem.addChild(ier);
        parser.lnStyleElem = ier;
        parser.setState(PptxParser.ahListProps);
    }
}
