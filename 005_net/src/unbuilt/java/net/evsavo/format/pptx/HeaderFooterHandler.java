/*
 * Stores the element on top of the XML stack as the current slide's hf, replacing any earlier one.
 * The current slide must be an ElementSld or the cast fails.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.ElementSld;
import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Stores the header/footer element on the current slide.
 */
class HeaderFooterHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        ((ElementSld)pptxImporter.currentSlide).hf = xmlEl;
    }
}
