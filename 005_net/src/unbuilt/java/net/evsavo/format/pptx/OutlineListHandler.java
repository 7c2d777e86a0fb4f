/*
 * Adds the element on top of the XML stack to the outline element, with no check of its tag or
 * parent, the same as the outline handler.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the outline element.
 */
class OutlineListHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        pptxImporter.outlineElement.addChild(xmlEl);
    }
}
