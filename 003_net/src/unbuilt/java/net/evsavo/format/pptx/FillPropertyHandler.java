/*
 * Routes the element just opened to one of several parser-held parent nodes, chosen by an exact
 * match on its parent tag, then clears fillPending.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class FillPropertyHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, OfficeMLAttributes atts) {
        XmlElement last = pptx.elementStack.getLast();
        XmlElement pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // The chain stops at the first matching tag; a parent not listed leaves the element
        // unattached, yet fillPending is still cleared below.
        if (parent.equals("a:fill"))
            pptx.clrSchemeElem.addChild(last);
        else if (parent.equals("a:tcPr"))
            pptx.currentPos().tableCell.getTcPr().addChild(last);
        else if (parent.equals("a:lnB"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:lnT"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:lnR"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:lnL"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:lnBlToTr"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:lnTlToBr"))
            pptx.cxnSpElem.addChild(last);
        else if (parent.equals("a:ln"))
            pptx.defPPrElem.addChild(last);
        else if (parent.equals("a:defRPr"))
            pptx.pPrElem.addChild(last);
        else if (parent.equals("a:rPr"))
            pptx.lnElem.addChild(last);
        else if (parent.equals("a:fillStyleLst"))
            pptx.bgPrElem.addChild(last);
        else if (parent.equals("a:bgFillStyleLst"))
            pptx.bgPrElem.addChild(last);
        else if (parent.equals("p:spPr"))
            pptx.currentShape.getNdSpPr().addChild(last);
        else if (parent.equals("a:endParaRPr"))
            pptx.effectElem.addChild(last);
        else if (parent.equals("p:bgPr"))
            pptx.cxnElem.addChild(last);
        pptx.fillPending = false;
    }
}
