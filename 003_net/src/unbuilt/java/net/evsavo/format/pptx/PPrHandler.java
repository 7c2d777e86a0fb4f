/*
 * Attaches the element just opened under a parser node chosen by its parent tag, and changes no
 * parser state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Level tags go to prstGeomElem, a:pPr to runElem and a:defRPr to pPrElem; any other
        // parent leaves it unattached.
        if (pptx.isLevelTag(parent))
            pptx.prstGeomElem.addChild(last);
        else if (parent.equals("a:pPr"))
            pptx.runElem.addChild(last);
        else if (parent.equals("a:defRPr"))
            pptx.pPrElem.addChild(last);
    }
}
