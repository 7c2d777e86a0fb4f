/*
 * Attaches the element being started under lnStyleElem, but only when its parent tag is a:ahLst.
 * In every case it then records the element as bgFillElem and switches the parser to posProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class AdjustListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes atts)
    {
        XmlElement el = (XmlElement) parser.elementStack.getLast();
        if (parser.elementStack.getParent().getTagName().equals("a:ahLst"))
            parser.lnStyleElem.addChild(el);
        parser.bgFillElem = el;
        parser.setState(PptxParser.posProps);
    }
}
