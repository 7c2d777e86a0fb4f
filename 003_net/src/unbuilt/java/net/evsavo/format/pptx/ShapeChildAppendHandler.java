/*
 * Keeps the started element as titleStyleElem, attaches it under bodyStyleElem and switches to
 * fillChildProps handlers. bodyStyleElem must already have been set by an earlier handler.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class ShapeChildAppendHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.titleStyleElem = (XmlElement) pptx.elementStack.getLast();
        pptx.bodyStyleElem.addChild(pptx.titleStyleElem);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.fillChildProps);
    }
}
