package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Save the transition element of the current slide.
 */
class TransitionHandler2 extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        // Each transition replaces the one stored before, so the last one wins.
        i.currentSlide.transition = (XmlElement)i.xmlStack.getLast();
    }
}
