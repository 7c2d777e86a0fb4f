/*
 * Attaches each started element under transitionElem, with no handler switch and no end handling.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class PlaceholderHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.transitionElem.addChild((XmlElement) pptx.elementStack.getLast());
    }
}
