/*
 * Attaches the element under dk1Elem for an a:effectStyle parent or under lnElem2 for an a:bodyPr
 * parent, and leaves it unattached for any other parent. In every case it becomes picElem and the
 * parser moves to bevelProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class EffectStyleHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        XmlElement effectStyle = (XmlElement) parser.elementStack.getLast();
        String parentName = parser.elementStack.peek().getTagName();
        if (parentName.equals("a:effectStyle")) {
            parser.dk1Elem.addChild(effectStyle);
        } else if (parentName.equals("a:bodyPr")) {
            parser.lnElem2.addChild(effectStyle);
        }
        parser.picElem = effectStyle;
        parser.setState(PptxParser.bevelProps);
    }

}
