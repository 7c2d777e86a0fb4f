package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler.
 */
class ParaSpacingHandler2 extends OfficeMLHandler {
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
        String tag = importer.xmlStack.getParent().getTagName();
        // Routed by parent tag to the before, line or after spacing parent. Under any other parent
        // the element is attached nowhere.
        if (tag.equals( "a:spcBef"))
            importer.spcBefParent.addChild(e);
        else if (tag.equals( "a:lnSpc"))
            importer.lnSpcParent.addChild(e);
        else if (tag.equals( "a:spcAft"))
            importer.spcAftParent.addChild(e);
    }
}
