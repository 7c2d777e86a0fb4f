/*
 * Stores the slide-size element on the presentation and converts its cx and cy from EMUs to twips
 * as the document section's paper width and height.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class SlideSizeHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {

        net.evsavo.util.xml.XmlElement e = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.presentation.setSldSz(e);

        // Both attributes must be present and parse as int, or Integer.parseInt throws
        // NumberFormatException.
        int cx = Integer.parseInt(e.getAttribute("cx").getValue());
        int cy = Integer.parseInt(e.getAttribute("cy").getValue());
        p.document.getHeader().getSection().getPaperWidth().setValue(OfficeXmlUtil.emuToTwips(cx));
        p.document.getHeader().getSection().getPaperHeight().setValue(OfficeXmlUtil.emuToTwips(cy));
    }
}
