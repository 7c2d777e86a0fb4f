/*
 * Adds the element just opened under colorElem only if PptxUtil.isColorElement accepts its
 * parent's tag. Any other parent leaves it unattached and keeps the current state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class TagFilterGroupHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (PptxUtil.isColorElement(parentName))
            p.colorElem.addChild(xe);
    }

}
