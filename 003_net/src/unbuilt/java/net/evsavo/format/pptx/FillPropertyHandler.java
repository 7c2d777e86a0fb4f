package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class FillPropertyHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser pptx, String name, AttributeMap atts) {
        XmlElement2 last = pptx.elementStack.getLast();
        XmlElement2 pel = pptx.elementStack.getParent();
        String parent = pel.getTagName();
        // Routes a fill element to a holder chosen by its parent tag. The six cell line tags share
        // cxnSpElem, and both fill style lists share bgPrElem. Unmatched parents attach nowhere.
        if (parent.equals("a:fill"))
            pptx.clrSchemeElem.addChild(last);
        else if (parent.equals("a:tcPr"))
            pptx.currentRenderState().tableCell.getTcPr().addChild(last);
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
            pptx.pPrNode.addChild(last);
        else if (parent.equals("a:rPr"))
            pptx.lnNode.addChild(last);
        else if (parent.equals("a:fillStyleLst"))
            pptx.bgPrElem.addChild(last);
        else if (parent.equals("a:bgFillStyleLst"))
            pptx.bgPrElem.addChild(last);
        else if (parent.equals("p:spPr"))
            pptx.currentShape.getNdSpPr().addChild(last);
        else if (parent.equals("a:endParaRPr"))
            pptx.effectNode.addChild(last);
        else if (parent.equals("p:bgPr"))
            pptx.cxnElem.addChild(last);
        // fillPending is cleared for every element, matched or not.
        pptx.fillPending = false;
    }
}
