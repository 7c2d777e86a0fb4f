package net.evsavo.format.pptx;

import net.evsavo.document.ParaSubList;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * The auto-numbered bullet properties. The numbering type sets the text that follows the number.
 */
class AutoNumberHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        // add the element
        String type = attrs.get("type");
        // Always added to the paragraph properties, so paraPr must be set.
        output.paraPr.addChild(elem);
        ParaSubList list = output.currentParaSubList();
        // Without a current sub list nothing is set. A ParenR type gives ")" after the number and
        // a Period type gives ".", so arabicPeriod yields "1." Any other or missing type leaves
        // the bullet text unchanged.
        if (list != null) {
            // set the suffix that follows the number
            if ("alphaLcParenR".equals(type) || "alphaUcParenR".equals(type) || "arabicParenR".equals(type) || "romanLcParenR".equals(type) || "romanUcParenR".equals(type))
                list.setBulletText(")");
            else if ("alphaLcPeriod".equals(type) || "alphaUcPeriod".equals(type) || "arabicPeriod".equals(type) || "romanLcPeriod".equals(type) || "romanUcPeriod".equals(type))
                list.setBulletText(".");
        }
    }

}
