package net.evsavo.document;

import java.util.Stack;

import net.evsavo.document.model.TableBodyData;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Describes a build position within a body: the current table, row and cell,
 * and the list that elements are added to. When the table has no rows, or
 * the current row has no cells, only the table reference is set.
 */
class TableBody
{
    /**
     * Our current table, in the process of being built, or null.
     */
    private ElementTable table;

    /**
     * The list that elements are currently added to.
     */
    private ListBody  listBody;


    /**
     * The current row, if any; -1 when the table has no rows.
     */
    private int          rowIndex;

    /**
     * The current cell, if any.
     */
    private int          cellIndex;

    /** Lists released by recycle(), reused by copyWithRows(). */
    private Stack<ListBody>   listPool  = new Stack<ListBody>();

    /**
     * Set by the IElementBody constructor and deserialization; copyWithRows passes it on,
     * shallowCopy does not.
     */
    private IElementBody elementBody;


    /**
     * Starts building on a new table.
     * 
     * @param table
     *            a table that is to be built up.
     */
    public TableBody(ElementTable table)
    {
	this.table = table;
	// Both indexes start at -1 and the list is null, so isTableOnly() is true until a row and a
	// cell are added.
	cellIndex = -1;
	rowIndex = -1;
    }

    /**
     * Starts building within an existing list.
     * 
     * @param listBody
     * 		list to add to.
     */
    public TableBody(ListBody listBody)
    {
        // No table; rowIndex and cellIndex stay 0.
        this.listBody = listBody;
    }

    public TableBody(IElementBody elementBody)
    {
        this.elementBody = elementBody;
        this.listBody = elementBody.getListBody();
    }


    /**
     * @return table current in use --null if we're not within a table.
     */
    public ElementTable getTable()
    {
	return table;
    }

    public IElementBody getElementBody()
    {
        return elementBody;
    }

    /**
     * @return true if we're processing a table
     */
    public boolean hasTable()
    {
	return table != null;
    }

    /**
     * @return true if we are in a table but not within a cell's list
     */
    public boolean isTableOnly()
    {
	return table != null && listBody == null;
    }

    /**
     * @return returns the current row
     */
    public ElementRow currentRow()
    {
	return table.getRow(rowIndex);
    }

    /**
     * @return returns current row index.
     */
    public int getRowIndex()
    {
	return rowIndex;
    }

    /**
     * @return returns the current cell of the current row
     */
    public ElementCell currentCell()
    {
	ElementRow row = currentRow();
	return row.getCell(cellIndex);
    }

    /**
     * @return returns current cell index
     */
    public int getCellIndex()
    {
	return cellIndex;
    }

    /**
     * @return returns the current list, or null if not in a list.
     */
    public ListBody getBodyContainer()
    {
	return listBody;
    }

    /**
     * Returns the last element that was added.
     * 
     * @return last element, the table, the row or the cell; null if there is none.
     */
    public Element peekElement()
    {
	// The list's last element wins; otherwise the innermost existing level of table, row or cell
	// is returned.
	if (listBody != null && listBody.size() > 0)
	    return listBody.last();

	if (table == null)
	    return null;

	if (table.getRowCount() == 0)
	    return table;

	ElementRow row = currentRow();
	if (row.getCellCount() == 0)
	    return row;

	return currentCell();
    }

    /**
     * Removes the last element in the sequence and returns it.
     * 
     * @return removed element.
     */
    public Element takeNext()
    {
        // Requires either content in the list or a table to take from.
        if (listBody != null && listBody.size() > 0)
            return listBody.unlinkLast();

        // A table with no rows is itself removed: the position leaves the table entirely and has
        // no list.
        if (table.getRowCount() == 0)
        {
            ElementTable returnTable = table;
            table = null;
            listBody = null;
            return returnTable;
        }

	// we are in the last row. now we decide: do we strip the last cell, or return the row?
	ElementRow lastRow = currentRow();

	if (lastRow.getCellCount() == 0)
	{
	    // if the row is empty, remove and return it
            table.removeRows(rowIndex, 1);
	    rowIndex--;

	    // set the cell index to the last cell of the new last row (-1 if that row has no cells or there is none)
	    cellIndex = (rowIndex >= 0) ? table.getRow(rowIndex).getCellCount() - 1 : -1;
	    return lastRow;
	}

	// we are in a non-empty row: remove the last cell and return it

	ElementCell oldCell = currentCell();
        lastRow.removeCells(cellIndex, 1);
	cellIndex--;
	listBody = (cellIndex >= 0) ? currentCell().getBody() : null;

	return oldCell;
    }

    /**
     * Adds an element at the current position. A cell or row moves the
     * position into it.
     * 
     * @param element
     * 		element to add.
     */
    void add(Element element)
    {
        switch (element.getType())
        {
            case 2:
                // it better be a cell
                ElementCell newCell = (ElementCell)element;

                // Requires a current row, that is a row added before this cell.
                ElementRow row = currentRow();
                row.addCell(newCell);
                // The new cell becomes current and later content goes into its body.
                cellIndex = row.getCellCount() - 1;
                listBody = currentCell().getBody();
                break;
            case 16:
                // it better be a row
                ElementRow newRow = (ElementRow)element;
                table.addRow(newRow);
                rowIndex = table.getRowCount() - 1;
                // cellIndex is 0 although the new row has no cells yet; the list is cleared so the
                // position is table-only until a cell is added.
                cellIndex = 0;
                listBody = null;
                break;
            case 15:
                listBody.addLinked(element);
                break;
            default:
                listBody.addLinked(element);
        }
    }

    void insertAt(int index, Element element)
    {
        // Rows, cells and type 15 are refused here; only other elements go into the current list
        // at index.
        switch (element.getType())
        {
            case 2:
            case 15:
            case 16:
                throw new IllegalArgumentException("Cannot insert Element of type "
                        + element.getClass()
                        + " to the front of the body");
        }

        listBody.insertLinked(index, element);
    }

    /**
     * Moves to the last cell of the last row.
     */
    public void seekEnd()
    {
	// Requires at least one row, and the last row needs a cell; otherwise the cell index is -1.
	rowIndex = table.getRowCount() - 1;
	cellIndex = currentRow().getCellCount() - 1;
        listBody = currentCell().getBody();
    }


    /**
     * Moves cursor in table to a specific position.
     * 
     * @param r
     * 		row to move to
     * @param c
     * 		cell to move to, or -1 to the last cell.
     */
    public void setPosition(int r, int c)
    {

	rowIndex = r;

	// An empty row leaves the position table-only with cellIndex -1 whatever c is.
	if (currentRow().getCellCount() == 0)
	{
	    cellIndex = -1;
	    listBody = null;
	    return;
	}

	cellIndex = c != -1 ? c : currentRow().getCellCount() - 1;
        listBody = currentCell().getBody();
    }

    /**
     * Copies the position, splitting the table at the current row.
     * The copy gets an empty list.
     */
    public TableBody copyWithRows()
    {
	TableBody newCopy = new TableBody();
	if (table == null)
	{
	    newCopy.table = null;
	} else
	{
	    // The copy takes the rows split off at rowIndex and keeps the same row and cell indexes.
	    newCopy.table = table.splitAt(rowIndex);
	}

	newCopy.rowIndex = rowIndex;
	newCopy.cellIndex = cellIndex;

	if (listBody == null)
	{
	    newCopy.listBody = null;
	} else
	{
            // A copy gets an empty list only when this position has one; pooled lists were cleared
            // and detached by recycle(). Each copy starts with its own empty pool.
            if (listPool.size() > 0)
                newCopy.listBody = listPool.pop();
            else
                newCopy.listBody = new ListBody();
	}

	newCopy.elementBody = elementBody;
	return newCopy;
    }

    public void recycle()
    {
        // Requires a list. Once pushed, the list may be handed to the next copyWithRows, so it
        // must not be used further here.
        listBody.clear();
        listBody.setParent(null);
        listPool.push(listBody);
    }

    /**
     * Copies the position.
     * <p>
     * The copy shares the table and the list.
     */
    public TableBody shallowCopy()
    {
	TableBody newCopy = new TableBody();
	newCopy.table = table;
	newCopy.rowIndex = rowIndex;
	newCopy.cellIndex = cellIndex;
	newCopy.listBody = listBody;
	return newCopy;
    }


    /**
     * Ensures that if we're in a table that we are positioned on a
     * valid row and cell after the table has changed.
     */
    public void clampPosition()
    {
	if (table == null)
	    return;

	if (table.getRowCount() == 0)
	{
	    listBody = null;
	    cellIndex = -1;
	    rowIndex = -1;
	    return;
	}

	// Example: with 3 rows, rowIndex 5 becomes 2 and cellIndex becomes the last cell of row 2.
	if (rowIndex > table.getRowCount() - 1)
	{
	    rowIndex = table.getRowCount() - 1;
	    cellIndex = currentRow().getCellCount() - 1;
	}

	// If the current row shrank, e.g. cellIndex 4 with 2 cells left, this gives 1; an empty row
	// gives -1 and no list.
	cellIndex = Math.min(cellIndex, currentRow().getCellCount() - 1);

	if (cellIndex >= 0)
            listBody = currentCell().getBody();
	else
            listBody = null;
    }

    public TableBody(TableBodyData deserializeData)
    {
        super();
        // Missing values keep Java defaults: null references and index 0, not -1.
        if (deserializeData.body != null)
            listBody = (ListBody)deserializeData.body;
        if (deserializeData.table != null)
            table = (ElementTable)deserializeData.table;
        if (deserializeData.elementBody != null)
            elementBody = (IElementBody)deserializeData.elementBody;
        if (deserializeData.rowIndex != null)
            rowIndex = (int)deserializeData.rowIndex;
        if (deserializeData.cellIndex != null)
            cellIndex = (int)deserializeData.cellIndex;
    }

    private TableBody()
    {
    }

};
