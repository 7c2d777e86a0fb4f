/*
 * Adds the element just opened to effectStyleLstElem when its parent is a:path. It always stores
 * the element as endParaElem2 for PathSegmentHandler and switches the parser to pointProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PathHandler3 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts ) {
        XmlElement ier = parser.elementStack.getLast();
        String newt = parser.elementStack.getSecondLast().getTagName();
        if(newt.equals("a:path"))
            parser.effectStyleLstElem.addChild(ier);
        parser.endParaElem2 = ier;
        parser.setState(PptxParser.pointProps);
    }
}
