/*
 * Makes the element just opened the current shape's non-visual properties node, which later
 * children attach to, and enters nvSpPrState.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class NvSpPrHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.currentShape.setNdNvSpPr(xe);
        p.changeState(PptxParser.nvSpPrState);
    }

}
