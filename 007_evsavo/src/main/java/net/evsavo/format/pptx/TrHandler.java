/*
 * Opens a table row. The a:tr node joins tblNode, the current graphic frame's last data item
 * records the row's attributes, and a new ElementRow is added to the render state's table with its
 * height converted from EMUs to twips. The row stays in the render state until the end tag so
 * trHandlers can fill it.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;

/**
 * Handles the &lt;a:tr&gt; element for tables. The opening tag contains the
 * attribute "h", which specifies the height of the row in EMUs.
 *
 */
class TrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        handler.tblNode.addChild(handler.elementStack.getLast());  // add <a:tr> entry to the a:tbl
        ((GraphicFrameShape)handler.currentShape).getGraphicContainer().getGraphicData().getLastItem().addRow(attrs);

        // The row must exist before its cells, because the cell handler adds to it. endElement
        // clears it.
        handler.currentRenderState().row = new ElementRow();
        handler.currentRenderState().table.addRow(handler.currentRenderState().row);

        // h is required: a missing or non-numeric value throws NumberFormatException. At 635 EMUs
        // per twip, h=457200 gives 720 twips.
        String height = attrs.getAttribute("h");
        // Parsing happens after the row has been added to the table and the node to tblNode, so a
        // bad h leaves both in place without a height.
        int heightEmu = Integer.parseInt(height);
        int heightTwips = Units.emuToTwips(heightEmu);
        handler.currentRenderState().row.getProps().getHeight().setValue(heightTwips);

        handler.setHandlers(PptxParser.trHandlers);
    }

    @Override
    void endElement(PptxParser handler, String name) {
        handler.currentRenderState().row = null;
    }
}
