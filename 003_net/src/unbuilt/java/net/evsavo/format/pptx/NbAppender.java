/*
 * Appends the element just opened, the top of the element stack, to cxnSpElem with no check of its
 * parent tag.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class NbAppender extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement las = pptx.elementStack.getLast();
        pptx.cxnSpElem.addChild(las);
    }
}
