/*
 * Adds the auto-number bullet element to pPrNode and, when a paragraph list is open, sets that
 * list's bullet suffix from the type attribute.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaSubList;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BulletAutoNumHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 buAutoNumNode = parser.elementStack.getLast();
        String type = attrs.getAttribute("type");

        parser.pPrNode.addChild(buAutoNumNode);

        ParaSubList subListOn = parser.currentParaList();
        // With no current list, only the node is attached and no bullet is set.
        if (subListOn != null) {
            // Types ending in ParenR give ")" and types ending in Period give ".". For example,
            // type="arabicPeriod" sets "." while any other or missing type leaves the bullet
            // unchanged.
            if ("alphaLcParenR".equals(type) || "alphaUcParenR".equals(type) || "arabicParenR".equals(type)
                    || "romanLcParenR".equals(type) || "romanUcParenR".equals(type))
                subListOn.setBullet(")");
            else if ("alphaLcPeriod".equals(type) || "alphaUcPeriod".equals(type) || "arabicPeriod".equals(type)
                    || "romanLcPeriod".equals(type) || "romanUcPeriod".equals(type))
                subListOn.setBullet(".");
        }
    }
}
