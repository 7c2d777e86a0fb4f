package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the slide size element and sets the page width and height of the document from its
 * "cx" and "cy" attributes.
 */
class SlideSizeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSldSz = handler.elementStack.getLast();
        handler.masterLookup.setHandoutMasterIdList(ndSldSz);
        // cx and cy are required EMU values. A 12192000 by 6858000 slide gives a page of 19200 by
        // 10800 twips.
        int cx = Integer.parseInt(ndSldSz.getAttribute("cx").getValue());
        int cy = Integer.parseInt(ndSldSz.getAttribute("cy").getValue());
        handler.document.getHeader().getSection().getPaperWidth().setValue(Units.emuToTwips(cx));
        handler.document.getHeader().getSection().getPaperHeight().setValue(Units.emuToTwips(cy));
    }
}
