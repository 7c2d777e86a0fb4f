/*
 * Passes the current stack element to the current slide through setNdHf as its header/footer node.
 * No position is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the slide header/footer element.
 */
class SlideHeaderFooterHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.currentSlide.setNdHf((XmlElement) parser.elementStack.getLast());
    }
}
