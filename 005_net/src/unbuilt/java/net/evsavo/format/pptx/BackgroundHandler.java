package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the background element to its parent and keeps it as the current background.
 */
class BackgroundHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        // The state is switched before the element is attached, and the element stays the current
        // background.
        pptxImporter.setState(PptxImporter.STATE_BACKGROUND);

        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        pptxImporter.backgroundParent.addChild(xmlEl);
        pptxImporter.backgroundElement = xmlEl;
    }
}
