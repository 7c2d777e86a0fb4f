package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * Stores the slide layout id list of the master.
 */
class LayoutIdListHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        // Stores the whole list element on the current master, not the individual ids.
        pptx.masterRef.setSldLayoutIdLst((XmlElement2) pptx.elementStack.getLast());
    }
}
