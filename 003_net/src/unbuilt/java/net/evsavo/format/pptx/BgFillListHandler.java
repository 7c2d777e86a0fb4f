/*
 * Captures a fill element into the place its parent decides. The current element becomes
 * bodyStyleElem and, depending on the parent tag, is attached under cxnElem, bgPrElem or the
 * current shape's spPr. The parser then switches to fillProps handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Capture fill elements.
 */
class BgFillListHandler extends ElementHandler {

    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.bodyStyleElem = (XmlElement) pptx.elementStack.getLast();
        final String parentTagName = pptx.elementStack.getParent().getTagName();

        if (parentTagName.equals("p:bgPr")) {
            pptx.cxnElem.addChild(pptx.bodyStyleElem);
        } else if (parentTagName.equals("a:fillStyleLst")) {
            pptx.bgPrElem.addChild(pptx.bodyStyleElem);
        } else if (parentTagName.equals("a:bgFillStyleLst")) {
            // Under a:bgFillStyleLst the fill is also registered with the current theme as a
            // background fill style, wrapped in an ElementRef.
            pptx.bgPrElem.addChild(pptx.bodyStyleElem);
            ElementRef ref = new ElementRef();
            ref.element = pptx.bodyStyleElem;
            pptx.currentTheme.addBgFillStyle(ref);
        } else if (parentTagName.equals("p:spPr")) {
            pptx.currentShape.getNdSpPr().addChild(pptx.bodyStyleElem);
            pptx.currentShape.setNdBlipFill(pptx.bodyStyleElem);
        }

        // This is a separate check, so under a p:pic parent the fill becomes the shape's blip fill
        // without being attached to any element.
        if (parentTagName.equals("p:pic"))
            pptx.currentShape.setNdBlipFill(pptx.bodyStyleElem);

        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.fillProps);
    }
}
