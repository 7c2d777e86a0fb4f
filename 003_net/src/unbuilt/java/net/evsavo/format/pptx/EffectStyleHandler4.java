/*
 * Attaches the element just opened to dk1Elem under a:effectStyle, or to lnElem2 under a:bodyPr.
 * In every case it records the element as latinElem and moves the parser to avListProps2.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class EffectStyleHandler4 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String tag, OfficeMLAttributes atts) {
        XmlElement xe = parser.elementStack.getLast();
        String parent = parser.elementStack.getSecondLast().getTagName();
        if(parent.equals("a:effectStyle"))
            parser.dk1Elem.addChild(xe);
        else if(parent.equals("a:bodyPr"))
            parser.lnElem2.addChild(xe);
        parser.latinElem = xe;
        parser.setState(PptxParser.avListProps2);
    }
}
