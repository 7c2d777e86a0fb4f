package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class EffectListHandler extends OfficeMLHandler {
    /**
     * Called when each start element is encountered.
     *
     * @param importer   The PPTX importer
     * @param localName  The name of the current element
     * @param attributes The generic handler for OfficeML attributes.
     */
    @Override
    public void onStartTag(PptxImporter importer, String localName, OfficeMLReader.OfficeMLAttributes attributes) {
        XmlElement e = importer.xmlStack.getLast();
        // Added to effectParent only when it is a direct child of a:effectLst. currentEffect is
        // updated whatever the parent is.
        if (importer.xmlStack.getParent().getTagName().equals( "a:effectLst"))
            importer.effectParent.addChild(e);
        importer.currentEffect = e;
        importer.setState(PptxImporter.EFFECT_LIST);
    }
}
