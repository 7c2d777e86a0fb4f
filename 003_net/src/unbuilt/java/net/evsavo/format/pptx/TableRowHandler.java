/*
 * Keeps the started element as xfrmElem and attaches it to the table part its parent names:
 * nvPicElem under a:wholeTbl, blipFillElem under a band style, and locksElem under a table style
 * flag. It then switches to tablePartChildProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Adds an element to the table part it belongs to.
 */
class TableRowHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.xfrmElem = (XmlElement) pptx.elementStack.getLast();
        String tableTag = pptx.elementStack.getParent().getTagName();
        if (tableTag.equals("a:wholeTbl")) {
            pptx.nvPicElem.addChild(pptx.xfrmElem);
        } else if (net.evsavo.format.pptx.PptxUtil.isBandStyle(tableTag)) {
            pptx.blipFillElem.addChild(pptx.xfrmElem);
        } else if (net.evsavo.format.pptx.PptxUtil.isTableStyleFlag(tableTag)) {
            pptx.locksElem.addChild(pptx.xfrmElem);
        }

        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.tablePartChildProps);
    }
}
