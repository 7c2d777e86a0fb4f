/*
 * Attaches the started element under the current shape's nvSpPr element and leaves the active
 * handlers unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class NvSpPrChildHandler2 extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        XmlElement pElement2 = (XmlElement) pptx.elementStack.getLast();
        pptx.currentShape.getNdNvSpPr().addChild(pElement2);
    }
}
