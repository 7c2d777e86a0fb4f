package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the element to the effect style or body properties and makes it the current effect.
 */
class EffectStyleHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        // The element is attached to at most one parent. It becomes the current effect in every
        // case.
        if (parent.equals("a:effectStyle"))
            pptxImporter.effectStyle.addChild(xmlEl);
        else if (parent.equals("a:bodyPr"))
            pptxImporter.bodyProps.addChild(xmlEl);
        pptxImporter.effectElement = xmlEl;
        pptxImporter.setState(PptxImporter.STATE_EFFECT);
    }
}
