/*
 * Keeps the started element as tcElem, attaches it under avListElem, and hands its children to
 * cellStyleChildProps handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class ExtLstHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.tcElem = (XmlElement) pptx.elementStack.getLast();
        pptx.avListElem.addChild(pptx.tcElem);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.cellStyleChildProps);
    }
}
