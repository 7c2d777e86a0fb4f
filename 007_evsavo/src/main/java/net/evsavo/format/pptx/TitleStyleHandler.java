package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the title style element of the master and keeps it as the current list node while it is open.
 */
class TitleStyleHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser
     * @param name       the name of the element
     * @param attributes  the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attributes) {
        XmlElement2 ndTitleStyle = handler.elementStack.getLast();
        // lstNode points at the title style only while the element is open. endElement resets it
        // to null.
        handler.lstNode = ndTitleStyle;
        handler.masterRef.getTxStyles().addChild(ndTitleStyle);
        handler.setHandlers(PptxParser.titleStyleHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        handler.lstNode = null;
    }
}
