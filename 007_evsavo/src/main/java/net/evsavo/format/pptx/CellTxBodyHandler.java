/*
 * Handles a table cell's text body: on start the a:txBody node is linked under its a:tc and set on
 * the last cell of the last row of the current graphic frame's last table; on end it is added to
 * the render state's cell nodes when inside a p:graphicFrame, and txBodyNode is cleared. The cell
 * paragraph handlers add their paragraphs under txBodyNode while it is set.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Text body of a table cell
 */
class CellTxBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //                             <a:tc>
        //                                  <a:txBody>
        par.txBodyNode = par.elementStack.getLast();
        // The cell body is attached under its a:tc, the parent on the element path, and set on the
        // current cell. currentShape must be a GraphicFrameShape.
        par.elementStack.peek().addChild(par.txBodyNode);
        ((GraphicFrameShape) par.currentShape).getGraphicContainer().getGraphicData().getLastItem().getLastRow().getLastCell().setTextBody(par.txBodyNode);
        par.setHandlers(PptxParser.cellTxBodyHandlers);
    }

    @Override
    void endElement(PptxParser par, String qName) throws TinyException, WordMLException {
        // Only cells inside a p:graphicFrame are collected.
        if (par.elementStack.containsTag("p:graphicFrame"))
            par.currentRenderState().cellNodes.add(par.txBodyNode);
        // null out the cell text body so we know we are not processing it any more.
        par.txBodyNode = null;
    }
}
