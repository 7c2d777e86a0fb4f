/*
 * Sorts spacing values by their parent. The element on top of the XML stack goes to space before,
 * line spacing or space after when the element below it is a:spcBef, a:lnSpc or a:spcAft.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds the children of a:spcBef, a:lnSpc and a:spcAft to the matching spacing element.
 */
class ParaSpacingHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        // Any other parent leaves the element unattached.
        if (parent.equals("a:spcBef"))
            pptxImporter.spaceBefore.addChild(xmlEl);
        else if (parent.equals("a:lnSpc"))
            pptxImporter.lineSpacing.addChild(xmlEl);
        else if (parent.equals("a:spcAft"))
            pptxImporter.spaceAfter.addChild(xmlEl);
    }
}
