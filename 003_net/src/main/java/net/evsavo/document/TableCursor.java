package net.evsavo.document;

import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Points to a position in a table. Either position is just the tableBox, is table + row, or table + row + cell.
 */
class TableCursor
{
    /** The table we are inside. Not necessarily the tableBox (above in nesting) though is is almost all the time. */
    private ElementTable table;
    /** The owner of the cell list, if this is the last criteria point. */
    private ElementContainer owner;
    /** Empty element list we use to track where in this position (table/row/cell) the last element should be added (all others links after this).  */
    private ElementList cellList;
    /** If row is set, the 0 based index of the row in the table. */
    private int rowIndex;
    /** If cell is set, the 0 based index of the cell in the row. */
    private int cellIndex;

    /** A stack of unused cellBoxs, kept to reuse later and avoid creating tons of unused cellBoxs all the time. */
    private static Stack cellPool = new Stack();

    /**
     * Only snapshot uses this; every field starts null or 0 and snapshot fills them in.
     */
    private TableCursor()
    {
    }

    /**
     * Creates a TableCursor from the given table cell.
     * @param cellList The non-null cellList for the element.
     */
    public TableCursor( final ElementList cellList)
    {
        // A cursor built this way has no table or owner, so hasTable is false and only the
        // list-based paths work.
        this.cellList = cellList;
    }

    /**
     * Creates a TableCursor from the given element, whatever it is (table, row, cell, or cell body).
     * @param owner The non-null element whose body we are initially inserting into.
     */
    public TableCursor( final ElementContainer owner)
    {
        this.owner = owner;
        this.cellList = owner.getElementBody();
    }

    /**
     * Creates a TableCursor from the given table box.
     * @param table The table.
     */
    public TableCursor( final ElementTable table)
    {
        // -1 for both indexes marks a position on the table alone, with no row or cell yet.
        this.table = table;
        cellIndex = -1;
        rowIndex = -1;
    }

    /**
     * Gets the table.
     */
    public ElementTable getTable()
    {
        return table;
    }

    /** Returns the owner of the element list we are filling. */
    public ElementContainer getCellOwner()
    {
        return owner;
    }

    /**
     * Gets the hasTable flag. Note the tableBox is certainly set -- none of the rest may be.
     */
    public boolean hasTable()
    {
        return table != null;
    }

    /**
     * Gets the row element. That method should only be called if hasRow is true.
     */
    public ElementRow currentRow()
    {
        return table.getRow( rowIndex);
    }

    /**
     * Gets the 0 based row index. That method should only be called if hasRow is true.
     */
    public int getRowIndex()
    {
        return rowIndex;
    }

    /**
     * Gets the cell element. That method should only be called if hasCell is true.
     */
    public ElementCell currentCell()
    {
        return currentRow().getCell( cellIndex);
    }

    /**
     * Gets the 0 based cell index. That method should only be called if hasCell is true.
     */
    public int getCellIndex()
    {
        return cellIndex;
    }

    /**
     * Returns the element list we are filling. That method should only be called if isInCell is true.
     */
    public ElementList getCellList()
    {
        return cellList;
    }

    /**
     * Return the element we are looking at in this position.
     *
     * @return The element (may be null if no table).
     */
    public Element currentElement()
    {
        // The last element of a non-empty cell list wins; table, row and cell are used only when
        // that list is null or empty.
        if (cellList != null && cellList.size() > 0)
            return cellList.getLastElement();           // there are elements - return last one (front is likely in previous page)

        if (table == null)
            return null;                                // no table

        if (table.getNumRows() == 0)
            return table;                               // a table but no rows -- return table

        ElementRow row = currentRow();
        if (row.getNumCells() == 0)
            return row;                                 // a row but no cells -- return row
        else
            return currentCell();                       // just a cell -- return cell
    }

    /**
     * Remove and return the current element from this table.
     */
    public Element removeCurrent()
    {
        if (cellList != null && cellList.size() > 0)
            return cellList.removeLastElement();        // there are elements - return last one (front is likely in previous page)

        // With the cell list null or empty and no table there is nothing to remove.
        if (this.table == null)
            return null;
        if (this.table.getNumRows() == 0)
        {
            // just a table -- delete it
            ElementTable table = this.table;
            this.table = null;
            cellList = null;
            return table;
        }

        ElementRow row = currentRow();
        if (row.getNumCells() == 0)
        {
            // table keeps its naming - set row to previous row
            this.table.deleteRows( rowIndex, 1);
            rowIndex--;
            cellIndex = (rowIndex >= 0) ? this.table.getRow( rowIndex).getNumCells() - 1 : -1;
            cellList = (cellIndex >= 0) ? currentCell().getBody() : null;

            return row;
        }

        ElementCell cell = currentCell();

        // row keeps its naming - set cell to previous cell
        row.deleteCells( cellIndex, 1);
        cellIndex--;
        cellList = (cellIndex >= 0) ? currentCell().getBody() : null;

        return cell;
    }

    /**
     * Insert the given element as the next in this table or sub table (any depth).
     *
     * @param element The non-null element to insert as the next physical table element.
     */
    void insert( final Element element)
    {
        switch (element.getType())
            {
            // After a row, cellList is null, so the next insert needs to be a cell to get a list
            // to add into.
            case Element.TYPE_ROW:
                // row
                table.addRow( (ElementRow)element);
                // note we leave the currentBody pointing at the end of the last cell in row
                rowIndex = table.getNumRows() - 1;
                cellIndex = 0;
                cellList = null;
                break;

            // The cell goes into the row at rowIndex, and cellList becomes the new cell's body for
            // following inserts.
            case Element.TYPE_CELL:
                // adding a cell must be in row -- so fix row fields
                ElementRow row = currentRow();
                row.addCell( (ElementCell)element);
                cellIndex = row.getNumCells() - 1;
                cellList = currentCell().getBody();
                break;

            // Same handling as default; cellList must be non-null here.
            case Element.TYPE_TABLE:
                // just insert into the list specified by the user
                cellList.addLinked( element);
                break;

            default:
                // just insert into the list specified by the user
                cellList.addLinked( element);
                break;
            }
    }

    /**
     * Move the postion of this table to the end of the table.
     */
    public void moveToLast()
    {
        // Needs at least one row and a last row with at least one cell. E.g. 3 rows, last with 4
        // cells: rowIndex 2, cellIndex 3.
        rowIndex = table.getNumRows() - 1;
        cellIndex = currentRow().getNumCells() - 1;
        cellList = currentCell().getBody();
    }

    /**
     * Sets the current location to the given row and cell. Setting the cell to -1 points to the last cell.
     *
     * @param rowIndex The 0 based row index.
     * @param cellIndex The 0 based cell index.
     */
    public void seek( int rowIndex, int cellIndex)
    {
        // rowIndex must be set before currentRow is called. An empty row forces cellIndex -1 and a
        // null list whatever was asked; otherwise -1 means the last cell, e.g. 5 cells gives 4.
        this.rowIndex = rowIndex;

        if (currentRow().getNumCells() == 0)
        {
            this.cellIndex = -1;
            cellList = null;
        }
        else
        {
            this.cellIndex = (cellIndex != -1 ? cellIndex : currentRow().getNumCells() - 1);
            cellList = currentCell().getBody();
        }
    }

    /**
     * Gets a new TableCursor with the exact same contents.
     *
     * @return The non-null new TableCursor that can be modified without impacting the original.
     */
    public TableCursor snapshot()
    {
        // don't use constructor because where is a cellList set (and makes no sense to check before setting)
        TableCursor copy = new TableCursor();

        // The copy gets an empty list, pooled or new, not the original's, so elements added
        // through the copy never appear in this cursor's list.
        if (table == null)
            copy.table = null;
        else
            copy.table = table.snapshot( rowIndex);
        copy.rowIndex = rowIndex;
        copy.cellIndex = cellIndex;
        if (cellList == null)
            copy.cellList = null;
        else if (cellPool.size() > 0)
            copy.cellList = (ElementList) cellPool.pop();
        else
            copy.cellList = new ElementList();

        // owner never changes (goes stale to useless quality as time goes but never invalid) -- no need to clone it
        copy.owner = owner;

        return copy;
    }

    /** Clears the cell list and returns it to the pool for reuse. */
    public void recycle()
    {
        // A null cellList is left alone. This cursor keeps its reference after the push, so the
        // same list may later be handed to a snapshot.
        if (cellList == null)
            return;
        cellList.clear();
        cellPool.push( cellList);
    }

    /**
     * Called when the specified table has been repaged -- this makes sure all nulls are reset as needed and the cell positions are correct.
     */
    public void clampPosition()
    {
        if (table == null)
            // no table yet -- nothing to do
            return;

        if (table.getNumRows() == 0)
        {
            // no rows -- just keep the table element
            cellList = null;
            cellIndex = -1;
            rowIndex= -1;
            return;
        }

        // the table may be shorter -- so move this location back to the end (that row at least; if positionCellNum too big, move it back too).
        if (rowIndex > table.getNumRows() - 1)
        {
            rowIndex = table.getNumRows() - 1;
            // set to very end -- everything must go before this
            cellIndex = currentRow().getNumCells() - 1;
        }
        // Also covers a row that stayed in range but lost cells, e.g. cellIndex 6 with 4 cells
        // becomes 3. An empty row gives -1, and then a null list.
        cellIndex = Math.min( cellIndex, currentRow().getNumCells() - 1);
        if (cellIndex >= 0)
            cellList = currentCell().getBody();
        else
            cellList = null;
    }
}
