/*
 * Attaches each started element under shapeListElem, with no change to the active handlers or to
 * other parser state.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class ShapeListAppendHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement pXmlElement = (XmlElement) pptx.elementStack.getLast();
        pptx.shapeListElem.addChild(pXmlElement);
    }
}
