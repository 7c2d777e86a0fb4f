/*
 * Routes the element just opened by its parent's tag. A level tag sends it to prstGeomElem, a:pPr
 * to runElem, and a:defRPr to pPrElem. Any other parent leaves it unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class RunDefaultsHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (p.isLevelTag(parentName))
            p.prstGeomElem.addChild(xe);
        else if (parentName.equals("a:pPr"))
            p.runElem.addChild(xe);
        else if (parentName.equals("a:defRPr"))
            p.pPrElem.addChild(xe);
    }

}
