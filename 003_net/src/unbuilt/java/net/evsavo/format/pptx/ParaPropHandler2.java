/*
 * Places the element just opened under a node picked from its parent tag, leaving the parser state
 * as it was.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class ParaPropHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Order is level tag to prstGeomElem, a:pPr to runElem, a:defPPr to rPrElem2; unmatched
        // parents attach nothing.
        if (pptx.isLevelTag(parent))
            pptx.prstGeomElem.addChild(last);
        else if (parent.equals("a:pPr"))
            pptx.runElem.addChild(last);
        else if (parent.equals("a:defPPr"))
            pptx.rPrElem2.addChild(last);
    }
}
