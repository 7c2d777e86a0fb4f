/*
 * Appends the element just opened to endParaElem2, set by PathHandler3, only when its parent is
 * a:cubicBezTo, a:quadBezTo, a:moveTo or a:lnTo.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathSegmentHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement ier = parser.elementStack.getLast();
        String parentTagName = parser.elementStack.getSecondLast().getTagName();
        if(parentTagName.equals("a:cubicBezTo")||parentTagName.equals("a:quadBezTo")||parentTagName.equals("a:moveTo")||parentTagName.equals("a:lnTo"))
            parser.endParaElem2.addChild(ier);
    }
}
