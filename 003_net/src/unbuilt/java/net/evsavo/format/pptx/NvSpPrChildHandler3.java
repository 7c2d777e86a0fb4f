/*
 * Appends the element just opened to the current shape's non-visual properties node and enters
 * nvSpPrChildState. That node must already be set, as NvSpPrHandler3 does.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class NvSpPrChildHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.currentShape.getNdNvSpPr().addChild(xe);

        p.changeState(PptxParser.nvSpPrChildState);
    }

}
