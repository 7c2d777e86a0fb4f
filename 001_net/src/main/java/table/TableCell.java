/*
 * Holds one cell for the cell iterators: its document element and element list, its row and
 * column, two flags and a done marker.
 */
package table;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.table.ElementCell;

/**
 * Cell specific information required by CellIterator
 */
public class TableCell
{
    public ElementCell cell;
    public ElementList data;
    public int row;
    public int col;
    public boolean rowFlag;
    public boolean colFlag;
    public boolean done;

    public TableCell(ElementCell cell, ElementList data, int row, int col,
            boolean rowFlag, boolean colFlag)
    {
        this.cell = cell;
        this.data = data;
        this.row = row;
        this.col = col;
        this.rowFlag = rowFlag;
        this.colFlag = colFlag;

        // Every new cell starts as not done.
        this.done = false;
    }
}
