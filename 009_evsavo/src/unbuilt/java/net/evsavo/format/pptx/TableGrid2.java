/*
 * Handles one table grid column. The newest stacked element is added under handler.tableElement's
 * a:tblGrid and to the grid of the frame's last graphic-data child. Its width is then appended in
 * twips to the current state's tableWidths, and GRID_COLUMN_STATE is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.LengthUnits;

class TableGrid2 extends ElementHandler
{

	@Override
    public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) 
    {
        handler.tableElement.findDescendant("a:tblGrid").addChild(handler.elementStack.getLast());
        ((GraphicFrame2)handler.currentStyleContext).getGraphic().getGraphicData().getLastChild().getGrid().addChild(handler.elementStack.getLast());
        // Store the column width converted to twips.
        int w = LengthUnits.emuToTwips((float) Integer.parseInt(attributes.get("w")));
        // tableWidths is created by GraphicData for a table uri and resolved at GraphicData's end.
        // Widths are kept in column order, and a missing or non-numeric w attribute throws before
        // anything is added.
        handler.currentState().tableWidths.add(w);

        handler.pushState(PptxOutputBuilder2.GRID_COLUMN_STATE);
    }

}
