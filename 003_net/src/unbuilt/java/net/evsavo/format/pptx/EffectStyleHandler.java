/*
 * Attaches the started element to defRPrElem only under an a:effectLst parent. It always keeps the
 * element as dk2Elem and switches to gradProps handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class EffectStyleHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement elem = (XmlElement) pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:effectLst"))
            pptx.defRPrElem.addChild(elem);
        pptx.dk2Elem = elem;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.gradProps);
    }
}
