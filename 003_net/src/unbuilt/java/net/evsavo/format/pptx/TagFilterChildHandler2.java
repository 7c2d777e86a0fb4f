/*
 * Appends the element just opened to colorElem when PptxUtil reports its parent tag as a color
 * element. Otherwise it is left unattached and the state is unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class TagFilterChildHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (PptxUtil.isColorElement(parentName))
            p.colorElem.addChild(xe);
    }
}
