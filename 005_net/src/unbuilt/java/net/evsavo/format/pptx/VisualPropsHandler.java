package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the visual properties of the group shape or the shape.
 */
class VisualPropsHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        pptxImporter.setState(PptxImporter.STATE_VISUAL_PROPS);

        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        // Inside a group, the group shape receives the visual properties instead of the shape.
        if (pptxImporter.inGroup) {
            pptxImporter.groupShape.getVisPr().addChild(xmlEl);
        } else
            pptxImporter.shape.getVisPr().addChild(xmlEl);
    }
}
