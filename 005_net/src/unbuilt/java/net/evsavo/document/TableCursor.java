package net.evsavo.document;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * Tells the user where the next element will be added.
 */
class TableCursor {

    private ElementList cellList; // body that elements are added to (the current cell's body when in a table)
    private ElementContainer container; // container this cursor was created for
    private ElementTable table; // table being added to, null if not.

    private int rowIndex;
    private int cellIndex;

    private TableCursor() {
    }

    public TableCursor(ElementList body) {
        cellList = body;
    }

    public TableCursor(ElementContainer container) {
        this.container = container;
        cellList = container.getElementBody();
    }

    /**
     * Starts before any row or cell: both indices are -1, and no body is set until a row and a
     * cell are inserted.
     */
    public TableCursor(ElementTable table) {
        this.table = table;

        cellIndex = -1;
        rowIndex = -1;
    }

    public ElementTable getTable() {
        return table;
    }

    public ElementContainer getCells() {
        return container;
    }

    /**
     * True if we have a table (whether or not an actual cell).
     */
    public boolean hasTable() {
        return table != null;
    }

    public ElementRow getRow() {
        return table.getRow(rowIndex);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public ElementCell getCell2() {
        return getRow().getCell(cellIndex);
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public ElementList getCellContent() {
        return cellList;
    }

    /**
     * Return the last element of the current body if it has any, otherwise the current cell, row or table.
     * NOTE: Does not remove element.
     * @return The element or null if there is no body content and no table.
     */
    public Element peekElement() {
        // Body content is returned before structure. A table with rows returns its current row
        // only when that row has no cells.
        if(cellList != null && cellList.size() > 0)
            return cellList.getTail();
        if (table == null)
            return null;
        if (table.getNumRows() == 0)
            return table;
        ElementRow tr = getRow();
        if (tr.getNumCells() == 0)
            return tr;
        return getCell2();
    }

    /**
     * Removes and returns the last element of the current body if it has any, otherwise the current cell,
     * an empty row or an empty table.
     * @return The removed element.
     */
    public Element pollElement() {
        // Empties the current body first, and only then removes table structure, one level at a
        // time.
        if(cellList != null && cellList.size() > 0)
            return cellList.removeTail();
        if (table == null)
            return null;
        // Removing a table with no rows detaches the cursor from both the table and the body.
        if (table.getNumRows() == 0) {
            ElementTable tmp = table;
            table = null;
            cellList = null;
            return tmp;
        }
        ElementRow tr = getRow();
        if (tr.getNumCells() == 0) {
            // After an empty row is removed, the cursor moves to the last cell of the previous
            // row.
            table.deleteRows(rowIndex, 1);
            rowIndex--;
            cellIndex = (rowIndex >= 0) ? table.getRow(rowIndex).getNumCells() - 1 : -1;
            cellList = (cellIndex >= 0) ? getCell2().getBody() : null;
            return tr;
        }
        ElementCell cell = getCell2();
        tr.deleteCells(cellIndex, 1);
        cellIndex--;
        cellList = (cellIndex >= 0) ? getCell2().getBody() : null;
        return cell;
    }

    /**
     * Adds the passed element to this cursor. Cells are added to the current row, rows to the table and
     * anything else to the current body.
     * @param element Element to add.
     */
    void insertElement(Element element) {
        // Type 2 is handled as a cell and type 16 as a row, as the casts show. Type 15 and all
        // other types go to the current body.
        switch (element.getType()) {
            case 2:
                ElementRow row = getRow();
                row.addCell((ElementCell) element);
                cellIndex = row.getNumCells() - 1;
                cellList = getCell2().getBody();
                break;
            case 16:
                table.addRow((ElementRow) element);
                rowIndex = table.getNumRows() - 1;
                // cellList stays null until a cell is inserted into the new row, so the next
                // element must be a cell.
                cellIndex = 0; // added a new row - should be putting empty cell content
                cellList = null;
                break;
            case 15:
                cellList.addLinked(element);
                break;
            default:
                cellList.addLinked(element);
                break;
        }
    }

    /**
     * Requires at least one row, and the last row must have a cell.
     */
    public void moveToLast() {
        rowIndex = table.getNumRows() - 1;
        cellIndex = getRow().getNumCells() - 1;
        cellList = getCell2().getBody();
    }

    public void setPosition(int rowIndex, int cellIndex) {
        this.rowIndex = rowIndex;

        if (getRow().getNumCells() == 0) {
            this.cellIndex = -1;
            cellList = null;
        } else {
            // A cellIndex of -1 selects the last cell in the row.
            this.cellIndex = (cellIndex != -1) ? cellIndex : getRow().getNumCells() - 1;
            cellList = getCell2().getBody();
        }
    }

    /**
     * Does a snapshot copy of the TableCursor.
     */
    public TableCursor copy() {
        // The table is snapshotted, but the body becomes a new empty list rather than a copy of
        // the current content. The container is shared.
        TableCursor tc = new TableCursor();

        if (table == null)
            tc.table = null;
        else
            tc.table = table.snapshot();
        tc.rowIndex = rowIndex;
        tc.cellIndex = cellIndex;
        if(cellList == null)
            tc.cellList = null;
        else
            tc.cellList = new ElementList();
        tc.container = container; // shared with the copy

        return tc;
    }

    /**
     * Clamps the row and cell position to fall within the table. Will try and make one
     * element in there always if it can.
     */
    public void clampPosition() {
        if (table == null)
            return;
        if (table.getNumRows() == 0) {
            cellList = null;
            cellIndex = -1;
            rowIndex = -1;
            return;
        }
        // Only indices past the end are lowered. Example: 3 rows and rowIndex 5 give rowIndex 2
        // and the last cell of that row.
        if (rowIndex > table.getNumRows() - 1) {
            rowIndex = table.getNumRows() - 1;
            cellIndex = getRow().getNumCells() - 1;
        }
        cellIndex = Math.min(cellIndex, getRow().getNumCells() - 1);

        // A row with no cells leaves cellIndex at -1 and no body.
        if (cellIndex >= 0)
            cellList = getCell2().getBody();
        else
            cellList = null;
    }

}
