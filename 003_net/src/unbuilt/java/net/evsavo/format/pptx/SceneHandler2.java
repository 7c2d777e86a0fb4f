/*
 * Routes the element just opened by its parent tag. Under a:camera it joins gradFillElem, under
 * a:lightRig it joins solidFillElem, and under any other parent it is not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class SceneHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (parentName.equals("a:camera"))
            p.gradFillElem.addChild(xe);
        else if (parentName.equals("a:lightRig"))
            p.solidFillElem.addChild(xe);
    }

}
