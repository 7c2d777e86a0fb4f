/*
 * Attaches the element just opened, the stack's top, under effectRefElem only when its parent tag
 * is a:custGeom; other parents leave it unattached here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class CustGeomHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:custGeom"))
            pptx.effectRefElem.addChild(last);
    }
}
