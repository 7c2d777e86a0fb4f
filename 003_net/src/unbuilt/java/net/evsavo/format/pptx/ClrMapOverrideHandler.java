/*
 * Switches to clrMapOverrideProps handlers for the children, then records the started element as
 * the current slide's color map override.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Retrieves color overrides.
 */
class ClrMapOverrideHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.clrMapOverrideProps);
        XmlElement pXmlElement = (XmlElement) pptx.elementStack.getLast();
        pptx.currentSlide.setNdClrMapOver(pXmlElement);
    }
}
