package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementCell;

/**
 * This class represents cells and their location in a table in the doc model.
 */
public class CellInfo
{
    /**
     * creates a cell info object.
     *
     * @param cell the cell.
     * @param body the body of the cell.
     * @param row the cell's row
     * @param column the cell's column
     * @param hasForEach indicates whether the cell has a foreach tag in it.
     * @param hasEndForEach indicates whether the cell has an end-foreach tag in it.
     */
    public CellInfo (ElementCell cell, ListBody body, int row, int column, boolean hasForEach, boolean hasEndForEach)
    {
        // References are stored as given. Row and column are recorded values and are not checked
        // against where this object sits in the cells array.
        this.cell = cell;
        this.body = body;
        this.row = row;
        this.column = column;
        this.hasForEach = hasForEach;
        this.hasEndForEach = hasEndForEach;
        // Every new cell starts unprocessed.
        this.processed = false;
    }

    /**
     * the cell
     */
    public ElementCell cell;

    /**
     * the body of the cell
     */
    public ListBody body;

    /**
     * the cell's row
     */
    public int row;

    /**
     * the cell's column
     */
    public int column;

    /**
     * indicates whether the cell has a foreach tag in it.
     */
    public boolean hasForEach;

    /**
     * indicates whether the cell has an end-foreach tag in it.
     */
    public boolean hasEndForEach;

    /**
     * flag to force it to only process an individual cell once.
     */
    public boolean processed;
}
