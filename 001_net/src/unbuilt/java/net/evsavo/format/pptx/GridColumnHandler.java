package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML;
import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for GridCol elements.
 */
class GridColumnHandler extends ElementHandler {
    /**
     * Each gridCol node is added twice: once to the a:tblGrid XML subtree and once to the table
     * grid model.
     */
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // add the current grid column node to the grid holder.
        context.tableNode.getFirstDescendent("a:tblGrid").
                addChild((XmlElement) context.elementStack.getLast());

        // Assumes the current shape is a GraphicFrame that already holds a table; otherwise the
        // cast fails.
        GraphicFrame gf = (GraphicFrame) context.currentShape;
        gf.getGraphic().getGraphicData().getLastTable().getTableGrid().
                addGridCol((XmlElement) context.elementStack.getLast());

        // get the width of the column and add it to the table object.
        int width = OfficeML.toTwips(Integer.parseInt(atts.getAttribute("w")));
        // Widths are appended in document order, so index i holds the width of the i-th gridCol,
        // converted to twips.
        context.getCurrentTable().columnWidths.add(Integer.valueOf(width));

        // set state
        context.setState(ParseContext.STATE_GRID_COLUMN);
    }
}
