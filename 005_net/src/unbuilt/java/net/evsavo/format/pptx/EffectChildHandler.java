package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the current child parent when its parent tag is accepted.
 */
class EffectChildHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        // The element is attached only when acceptsChild allows the parent tag. Otherwise it is
        // left unattached.
        if (pptxImporter.acceptsChild(parent))
            pptxImporter.childParent.addChild(xmlEl);
    }
}
