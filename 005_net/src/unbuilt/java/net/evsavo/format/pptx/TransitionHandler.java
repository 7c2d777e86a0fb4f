/*
 * Stores the element on top of the XML stack as the current slide's transition, so a later
 * transition tag replaces the earlier one.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Stores the transition element on the current slide.
 */
class TransitionHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        pptxImporter.currentSlide.transition = xmlEl;
    }
}
