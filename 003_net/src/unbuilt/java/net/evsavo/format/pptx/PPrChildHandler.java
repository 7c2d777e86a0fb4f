/*
 * Routes the element just opened by its parent's tag. Under a level tag it goes to prstGeomElem,
 * under a:pPr to runElem, and under a:defPPr to rPrElem2. Any other parent leaves it unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class PPrChildHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (p.isLevelTag(parentName))
            p.prstGeomElem.addChild(xe);
        else if (parentName.equals("a:pPr"))
            p.runElem.addChild(xe);
        else if (parentName.equals("a:defPPr"))
            p.rPrElem2.addChild(xe);
    }

}
