/*
 * Attaches the element just opened under lnStyleElem when its parent is a:ahLst, then records it
 * as fillStyleElem whatever the parent and moves the parser to STATE_POS_PROPS2.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class AhListHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:ahLst"))
            pptx.lnStyleElem.addChild(last);
        pptx.fillStyleElem = last;
        pptx.setState(PptxParser.STATE_POS_PROPS2);
    }
}
