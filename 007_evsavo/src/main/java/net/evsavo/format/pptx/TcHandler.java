/*
 * Creates one table cell per a:tc. On open it attaches the node under its a:tr and adds a cell to
 * the last row of the frame's last graphic item. Unless hMerge marks a continuation, it also
 * builds an ElementCell with padding and span counts, adds it to the current row, and pushes a
 * render state whose cell and list body are this cell. On close, inTable tells it whether a state
 * was pushed; if one was, it empties continued cells and pops.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementCell;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.AssertException;

/**
 * Handles the &lt;a:tc&gt; element for tables. Creates the cell and makes it current, unless the
 * element continues a horizontally merged cell.
 */
class TcHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // The cell node is attached under its a:tr, the parent on the element path.
        handler.elementStack.peek().addChild(handler.elementStack.getLast());

        ((GraphicFrameShape) handler.currentShape).getGraphicContainer().getGraphicData().getLastItem().getLastRow().addCell();
        //if hMerge==1 this is a continuation of a previous one and we ignore it
        String hMerge = attrs.getAttribute("hMerge");
        // inTable tells endElement whether to skip. When it is true, this element created no cell
        // and pushed no render state, so nothing may be popped.
        handler.inTable = false;
        // A continuation returns here after the graphic data got its cell, so that model counts
        // every a:tc while the ElementTable row gets no cell.
        if ("1".equals(hMerge)) {
            handler.inTable = true;
            return;
        }

        ElementCell cell = new ElementCell();

        // Cells of a table whose style default is evsavo-default get 160 for their left and right
        // padding.
        if ("evsavo-default".equals(handler.currentRenderState().table.getProps().getStyle().getValue())) {
            cell.getProps().setPadding(Integer.valueOf(160), null, Integer.valueOf(160), null);
        }

        // An absent or empty gridSpan leaves the cell's default span. A non-numeric value throws
        // NumberFormatException.
        String gridSpan = attrs.getAttribute("gridSpan");
        if (gridSpan != null && gridSpan.length() > 0)
            cell.setNumHorzMerge(Integer.parseInt(gridSpan));
        // rowSpan opens a vertical merge (1) and vMerge="1" continues it (-1): TblHandler
        // joins them at the table's end.
        String rowSpan = attrs.getAttribute("rowSpan");
        if (rowSpan != null && rowSpan.length() > 0 && Integer.parseInt(rowSpan) > 1)
            cell.setNumVertMerged(1);
        // vMerge is tested after rowSpan, so a cell carrying both ends up as -1, a continuation.
        if ("1".equals(attrs.getAttribute("vMerge")))
            cell.setNumVertMerged(-1);
        handler.currentRenderState().row.addCell(cell);

        // The state is pushed before it is changed, so the cell, list body and page number set
        // below last only until endElement pops it.
        handler.pushRenderState(handler.currentRenderState());
        // While this state is current, content added to the list body goes into the cell.
        handler.currentRenderState().cell = cell;
        handler.currentRenderState().listBody = cell.getBody();
        handler.currentRenderState().pageNumber = 5;
        handler.setHandlers(PptxParser.tcHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        if (!handler.inTable) {
            // This runs before TblHandler's end, so numVertMerged still holds what the open set:
            // -1 where vMerge was "1".
            if (handler.currentRenderState().cell.getNumHorzMerge() == -1 || handler.currentRenderState().cell.getNumVertMerged() == -1) {
                // such a cell (vMerge="1": its merge's head holds the text) holds at most two entries, which are dropped
                AssertException._assert(handler.currentRenderState().listBody.size() <= 2);
                handler.currentRenderState().listBody.clear();
            }
            // The pop brings back the enclosing state, so the next a:tc adds its cell to the row
            // and not to this cell's body.
            handler.popRenderState();
        }
    }
}
