/*
 * Appends the element just opened to effectStyleLstElem only when its parent is a:path. Under any
 * other parent it stays unattached and the state is unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class PathHandler5 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        if (p.elementStack.getParentElement().getTagName().equals("a:path"))
            p.effectStyleLstElem.addChild(xe);
    }

}
