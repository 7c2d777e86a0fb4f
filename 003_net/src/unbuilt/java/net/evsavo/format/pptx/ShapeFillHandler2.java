/*
 * Attaches the element just opened to a container chosen by its parent's tag, holds it in
 * outlineElem while open, and enters gradListProps. The end handler clears outlineElem. All six
 * line parents, a:lnB, a:lnT, a:lnR, a:lnL, a:lnBlToTr and a:lnTlToBr, route to cxnSpElem.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ShapeFillHandler2 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        String parentName = p.elementStack.getParentElement().getTagName();

        if (parentName.equals("p:bgPr"))
            p.backgroundElem.addChild(xe);
        else if (parentName.equals("a:lnB"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:lnT"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:lnR"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:lnL"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:lnBlToTr"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:lnTlToBr"))
            p.cxnSpElem.addChild(xe);
        else if (parentName.equals("a:fillStyleLst"))
            p.bgPrElem.addChild(xe);
        else if (parentName.equals("a:bgFillStyleLst")) {
            p.bgPrElem.addChild(xe);
            // Besides attaching the element, each fill under a:bgFillStyleLst also passes null
            // once to the theme's addBgFillStyle.
            p.currentTheme.addBgFillStyle(null);
        } else if (parentName.equals("p:spPr"))
            p.currentShape.getNdSpPr().addChild(xe);
        else if (parentName.equals("a:ln"))
            p.defPPrElem.addChild(xe);
        else if (parentName.equals("a:fillOverlay"))
            p.dk2Elem.addChild(xe);

        // Runs for every parent, including one matched by no branch above, so outlineElem and the
        // state change apply even when the element was not attached anywhere.
        p.outlineElem = xe;
        p.changeState(PptxParser.gradListProps);
    }

    @Override
    void endElement(PptxParser p, String raw) {
        p.outlineElem = null;
    }
}
