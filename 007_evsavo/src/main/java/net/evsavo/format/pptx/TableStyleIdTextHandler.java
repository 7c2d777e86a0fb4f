/*
 * Stores a table style id's text on its element, then links that element to the table properties
 * node and sets the current table's style.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class TableStyleIdTextHandler extends ElementHandler {

    @Override
    public void characters(PptxParser handler, String name, String chars) {
        XmlElement2 ndTableStyleId = handler.elementStack.getLast();
        ndTableStyleId.appendText(chars);
        handler.tblPrNode.addChild(ndTableStyleId);
        handler.currentRenderState().table.getProps().getStyle().setValue(chars);
    }

}
