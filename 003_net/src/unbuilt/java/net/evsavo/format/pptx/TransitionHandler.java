/*
 * Stores the element at the end of the element stack as the current slide's transition node.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TransitionHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.currentSlide.setNdTransition((XmlElement) parser.elementStack.getLast());
    }
}
