/*
 * Records the element just opened as txBodyElem and attaches it under the a:tc found in nvElem. It
 * also sets it on the last cell of the last row of the current graphic frame's last table, then
 * enters cellState.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;

class TableCellHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.txBodyElem = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.nvElem.getFirstDescendent("a:tc").addChild(p.txBodyElem);

        ((GraphicFrame) p.currentShape).getGraphic().getGraphicData().getLastTable().getLastRow().getLastCell().setNdTxBody(p.txBodyElem);

        p.changeState(PptxParser.cellState);
    }

    @Override
    void endElement(PptxParser p, String raw) throws TinyException, WordMLException {
        // At end the body also goes to the current position's cell, but only while a
        // p:graphicFrame is still on the element stack. txBodyElem is cleared either way.
        if (p.elementStack.containsTag("p:graphicFrame"))
            p.currentPos().currentCell.setTxBody(p.txBodyElem);
        p.txBodyElem = null;
    }
}
