/*
 * Attaches the started element under cNvPrElem only when its parent is a:scene3d. It always keeps
 * the element as gradFillElem and switches to rotProps handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class SceneHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:scene3d"))
            pptx.cNvPrElem.addChild(elem);
        pptx.gradFillElem = elem;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.rotProps);
    }
}
