package net.evsavo.document;

import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Internal use only.
 *
 *
 */
class InsertCursor
    {
    // real state cursor variables
    private ElementList body;
    private ElementTable table;
    // only set if this cursor was created from a container, otherwise null.
    private ElementContainer container;
    private int rowIndex;
    private int cellIndex;

    /**
     * Shared by every cursor: snapshot() takes bodies from this pool and release() puts them back,
     * so a body handed out here may have belonged to an earlier snapshot.
     */
    private static Stack bodyPool = new Stack();

    private InsertCursor()
        {
        }
    public InsertCursor(ElementList body)
        {
        this.body = body;
        }

    public InsertCursor(ElementContainer container)
        {
        this.container = container;
        this.body = container.getElementBody();
        }

    /**
     * A table cursor starts before any row or cell, with a null body, so peek and pop act on the
     * table itself until a row is added or seek is called.
     */
    public InsertCursor(ElementTable table)
        {
        this.table = table;
        cellIndex = -1;
        rowIndex = -1;
        }

    public ElementTable getTable()
        {
        return table;
        }

    public ElementContainer getContainer()
        {
        return container;
        }

    public boolean hasTable()
        {
        return table != null;
        }

    public ElementRow getCurrentRow()
        {
        return table.getRow(rowIndex);
        }

    public int getRowIndex()
        {
        return rowIndex;
        }

    public ElementCell getCurrentCell()
        {
        return getCurrentRow().getCell(cellIndex);
        }

    public int getCellIndex()
        {
        return cellIndex;
        }

    public ElementList getBody()
        {
        return body;
        }

    /**
     * Returns the last element of the current body. When that body is null or empty, returns the
     * innermost table piece instead: the table if it has no rows, the current row if it has no
     * cells, otherwise the current cell.
     */
    public Element peek()
        {
        if ((body == null) || (body.size() <= 0))
            {
            if (table == null)
                return null;
            if (table.getNumRows() == 0)
                return table;
            ElementRow row = getCurrentRow();
            if (row.getNumCells() == 0)
                return row;
            return getCurrentCell();
            }
        return body.getLastElement();
        }

    /**
     * Removes what peek would return. With no body content and no table it returns null.
     * Removing the table clears both table and body.
     */
    public Element pop()
        {
        if ((body != null) && (body.size() > 0))
            return body.removeLastElement();
        if (table == null)
            return null;
        if (table.getNumRows() == 0)
            {
            ElementTable temp = table;
            table = null;
            body = null;
            return temp;
            }
        ElementRow row = getCurrentRow();
        if (row.getNumCells() == 0)
            {
            // The row is deleted before rowIndex steps back, so cellIndex is read from the row
            // that is now current.
            table.deleteRows(rowIndex, 1);
            rowIndex--;
            cellIndex = (rowIndex >= 0) ? table.getRow(rowIndex).getNumCells() - 1 : -1;
            body = (cellIndex >= 0) ? getCurrentCell().getBody() : null;
            return row;
            }
        ElementCell cell = getCurrentCell();
        row.deleteCells(cellIndex, 1);
        cellIndex--;
        body = (cellIndex >= 0) ? getCurrentCell().getBody() : null;
        return cell;
        }

    /**
     * Adding a cell or row moves the cursor into it: a new cell's body becomes the insert point,
     * while a new row leaves no body until a cell is added. A table is added to the body like any
     * other element, and the cursor does not enter it.
     */
    void add(Element element)
        {
        switch (element.getType())
            {
            case Element.TYPE_CELL:
                ElementRow row = getCurrentRow();
                row.addCell((ElementCell) element);
                cellIndex = row.getNumCells() - 1;
                body = getCurrentCell().getBody();
                break;
            case Element.TYPE_ROW:
                table.addRow((ElementRow) element);
                rowIndex = table.getNumRows() - 1;
                cellIndex = 0;
                body = null;
                break;
            case Element.TYPE_TABLE:
                body.add(element);
                break;
            default:
                body.add(element);
            }

        }

    /**
     * Positional insert only works for plain elements, because a structural element would need the
     * row and cell bookkeeping done by add(Element).
     */
    void add(int index, Element element)
        {
        switch (element.getType())
            {
            case Element.TYPE_CELL:
            case Element.TYPE_ROW:
            case Element.TYPE_TABLE:
                throw new IllegalArgumentException("Cannot insert Element of type " + element.getClass() + " to the front of the body");
            default:
                body.add(index, element);
            }

        }


    /**
     * Needs at least one row, and the last row must have a cell, because the last cell's body
     * becomes the insert point.
     */
    public void moveToEnd()
        {
        rowIndex = table.getNumRows() - 1;
        cellIndex = getCurrentRow().getNumCells() - 1;
        body = getCurrentCell().getBody();
        }

    /**
     * A cellIndex of -1 means the last cell of the row; for a row of 3 cells it becomes 2. An
     * empty row gives cellIndex -1 and no body.
     */
    public void seek(int rowIndex, int cellIndex)
        {
        this.rowIndex = rowIndex;
        if (getCurrentRow().getNumCells() == 0)
            {
            this.cellIndex = -1;
            body = null;
            }
        else
            {
            this.cellIndex = (cellIndex != -1) ? cellIndex : getCurrentRow().getNumCells() - 1;
            body = getCurrentCell().getBody();
            }
        }

    /**
     * The copy gets a snapshot of the table taken at the current row, and a pooled empty body
     * rather than this cursor's contents. The container is shared. Call release() on the copy to
     * return its body.
     */
    public InsertCursor snapshot()
        {
        InsertCursor copy = new InsertCursor();

        if (table == null)
            copy.table = null;
        else
            copy.table = table.snapshot(rowIndex);
        copy.rowIndex = rowIndex;
        copy.cellIndex = cellIndex;
        if (body == null)
            copy.body = null;
        else
            {
            if (bodyPool.size() > 0)
                copy.body = (ElementList) bodyPool.pop();
            else
                copy.body = new ElementList();
            // bodies from the pool are already empty - release() clears them before putting them in the pool.
            }
        copy.container = container;
        return copy;
        }
    // empties the body and returns it to the pool for reuse by snapshot().
    public void release()
        {
        if (body == null)
            return;
        body.clear();
        bodyPool.push(body);
        }

    /**
     * Internal use only.
     * @return a cursor sharing the table, row index, cell index and body of this one; the container is not copied.
     */
    public InsertCursor dup()
        {
        InsertCursor copy = new InsertCursor();
        copy.table = table;
        copy.rowIndex = rowIndex;
        copy.cellIndex = cellIndex;
        copy.body = body;
        return copy;
        }

    /**
     * Makes sure the cursor always points to valid cells - moving them back if currently pointing past
     * the end of a table. Also moves to end of row if in the middle of a table but past the end of a row.
     */
    public void clamp()
        {
        if (table == null)
            return;      // we are not in a table
        if (table.getNumRows() == 0)
            {
            body = null;
            cellIndex = -1;
            rowIndex = -1;
            return;
            }
        if (rowIndex > table.getNumRows() - 1)
            {
            rowIndex = table.getNumRows() - 1;
            cellIndex = getCurrentRow().getNumCells() - 1;
            }
        // For example, a row of 2 cells with cellIndex 5 gives 1; an empty row gives -1 and no
        // body.
        cellIndex = Math.min(cellIndex, getCurrentRow().getNumCells() - 1);
        if (cellIndex >= 0)
            body = getCurrentCell().getBody();
        else
            body = null;
        }
    }
