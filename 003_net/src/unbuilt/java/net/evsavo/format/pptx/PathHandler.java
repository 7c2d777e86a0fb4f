/*
 * Attaches the started element under effectStyleLstElem only when its parent is a:path. It always
 * keeps the element as endParaElem2 and switches to pointProps handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class PathHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:path"))
            pptx.effectStyleLstElem.addChild(elem);
        pptx.endParaElem2 = elem;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.pointProps);
    }
}
