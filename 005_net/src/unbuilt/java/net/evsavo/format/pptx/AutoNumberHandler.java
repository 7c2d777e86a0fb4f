/*
 * Handles an auto number start tag. The element on top of the XML stack is added to the paragraph
 * properties, and its type attribute then sets the bullet suffix of the current paragraph sub
 * list.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaSubList;
import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Adds an auto number element to the paragraph properties and sets the bullet
 * suffix from its type.
 */
class AutoNumberHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String type = atts.getValue("type");
        pptxImporter.paraProps.addChild(xmlEl);

        ParaSubList ps = pptxImporter.getParaSubList();
        if (ps != null) {
            // Types ending in ParenR set ")" and types ending in Period set "."; for example,
            // "romanUcPeriod" gives ".". A missing type, or any other value, leaves the bullet
            // unchanged.
            if ("alphaLcParenR".equals(type) || "alphaUcParenR".equals(type) || "arabicParenR".equals(type) || "romanLcParenR".equals(type) || "romanUcParenR".equals(type))
                ps.setBullet(")");
            else if ("alphaLcPeriod".equals(type) || "alphaUcPeriod".equals(type) || "arabicPeriod".equals(type) || "romanLcPeriod".equals(type) || "romanUcPeriod".equals(type))
                ps.setBullet(".");
        }
    }
}
