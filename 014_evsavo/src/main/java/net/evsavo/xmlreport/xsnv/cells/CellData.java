/*
 * Mutable record for one template table cell: the source cell, a list of its duplicated body
 * elements, its grid row and column, and two flags.
 */
package net.evsavo.xmlreport.xsnv.cells;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.table.ElementCell;

public class CellData
{
    public ElementCell cell;
    public ListBody body;
    public int row;
    public int column;
    public boolean processed;
    /**
     * Set by TableGrid after construction; stays false unless the cell closes a column-order
     * ForEach with a delete-row end tag.
     */
    public boolean ignoredColumn;

    public CellData(ElementCell cell, ListBody body, int rowOn, int colOn)
    {
        this.cell = cell;
        this.body = body;
        this.row = rowOn;
        this.column = colOn;
        this.processed = false;
    }
}
