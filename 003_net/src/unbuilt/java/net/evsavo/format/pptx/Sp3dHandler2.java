/*
 * Attaches the started element under picElem only when its parent is a:sp3d. It always keeps the
 * element as hlinkElem and switches to colorProps2 handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class Sp3dHandler2 extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:sp3d"))
            pptx.picElem.addChild(elem);

        pptx.hlinkElem = elem;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.colorProps2);
    }
}
