/*
 * Records the started element as the current slide's timing node and leaves the handler set
 * unchanged.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

class TimingHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.currentSlide.setNdTiming((XmlElement) pptx.elementStack.getLast());
    }
}
