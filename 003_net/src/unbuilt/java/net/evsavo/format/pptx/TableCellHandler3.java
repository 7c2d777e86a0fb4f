package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Connects a table cell's text body to the DOM tree and to the cell model.
 */
class TableCellHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) {
        p.txBodyNode = (net.evsavo.util.xml.XmlElement2) p.elementStack.getLast();
        // Attached under the first a:tc descendant of nvElem, then stored on the last cell of the
        // last table.
        p.nvNode.findDescendant("a:tc").addChild(p.txBodyNode);

        ((GraphicFrameShape) p.currentShape).getGraphicContainer().getGraphicData().getLastItem().getLastRow().getLastCell().setNdTxBody(p.txBodyNode);

        p.changeState(PptxParser.cellState);
    }

    @Override
    void endElement(PptxParser p, String raw) throws TinyException, WordMLException {
        // Only inside a p:graphicFrame does the current position's cell get the text body.
        if (p.elementStack.containsTag("p:graphicFrame"))
            p.currentRenderState().currentCell.setTxBody(p.txBodyNode);
        // Cleared so later elements never reach this cell's text body.
        p.txBodyNode = null;
    }
}
