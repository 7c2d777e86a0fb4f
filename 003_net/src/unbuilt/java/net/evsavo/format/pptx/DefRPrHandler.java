/*
 * Records the element just opened as spAutoFitElem, attaches it under a parser node chosen by its
 * parent tag, and switches to STATE_TAB_PROPS.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class DefRPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        pptx.spAutoFitElem = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Tried in order: level tags per isLevelTag, then a:pPr, then a:defPPr; any other parent
        // leaves the element stored but unattached, and the state still changes.
        if (pptx.isLevelTag(parent))
            pptx.prstGeomElem.addChild(pptx.spAutoFitElem);
        else if (parent.equals("a:pPr"))
            pptx.runElem.addChild(pptx.spAutoFitElem);
        else if (parent.equals("a:defPPr"))
            pptx.pPrElem.addChild(pptx.spAutoFitElem);
        pptx.setState(PptxParser.STATE_TAB_PROPS);
    }
}
