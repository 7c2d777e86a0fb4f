/*
 * Switches the parser to groupNvProps handlers when the element starts, keeping no element and
 * changing no other state.
 */
package net.evsavo.format.pptx;

class StateSwitchHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.groupNvProps);
    }
}
