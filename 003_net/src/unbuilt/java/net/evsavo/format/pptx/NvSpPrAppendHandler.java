/*
 * Attaches the started element under the current shape's nvSpPr element and hands its children to
 * spLocksProps handlers. currentShape must already be set.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class NvSpPrAppendHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement pXmlElement = (XmlElement) pptx.elementStack.getLast();
        pptx.currentShape.getNdNvSpPr().addChild(pXmlElement);
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.spLocksProps);
    }
}
