/*
 * Handles an auto-numbering element. It attaches the current stack element under the run element.
 * When a sublist is open, it turns the numbering type into that list's bullet suffix.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaSubList;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Corresponds to the a:autoNum element. This gives the numbering type of list.
 */
class AutoNumberHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String name, OfficeMLAttributes attributes) {
        XmlElement element = (XmlElement) parser.elementStack.getLast();
        String numType = attributes.getAttribute("type");
        parser.runElem.addChild(element);

        ParaSubList list = parser.currentSublist();
        if (list != null) {
            // Types that end in ParenR, such as arabicParenR, give ")" and types that end in
            // Period, such as romanUcPeriod, give ".". Any other type leaves the bullet as it was,
            // and so does a missing one, since each equals call is made on the literal. With no
            // current sublist, nothing is changed.
            if ("alphaLcParenR".equals(numType) || "alphaUcParenR".equals(numType) || "arabicParenR".equals(numType) ||
                    "romanLcParenR".equals(numType) || "romanUcParenR".equals(numType))
                list.setBullet(")");    // for now we ignore letter, number, and roman numerals.
            else if ("alphaLcPeriod".equals(numType) || "alphaUcPeriod".equals(numType) || "arabicPeriod".equals(numType) ||
                    "romanLcPeriod".equals(numType) || "romanUcPeriod".equals(numType))
                list.setBullet(".");
        }
    }
}
