package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Stores the slide layout id list of the master.
 */
class LayoutIdListHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        // Stores the whole list element on the current master, not the individual ids.
        pptx.currentMaster.setNdSldLayoutIdLst((XmlElement) pptx.elementStack.getLast());
    }
}
