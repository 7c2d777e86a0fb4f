/*
 * Attaches the element just opened to effectRefElem only when its parent is a:custGeom. It always
 * stores the element as lnRefElem and moves the parser to gdProps2.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustomGeomHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        String newt = parser.elementStack.getSecondLast().getTagName();
        if (newt.equals("a:custGeom")) {
            parser.effectRefElem.addChild(ier);
        }
        parser.lnRefElem = ier;
        parser.setState(PptxParser.gdProps2);
    }

}
