/*
 * Passes the current stack element to the current slide through setNdTransition as its transition
 * node. No position is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Handles the element for slides
 */
class TransitionHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes)
    {
      parser.currentSlide.setNdTransition((XmlElement) parser.elementStack.getLast());
    }
}
