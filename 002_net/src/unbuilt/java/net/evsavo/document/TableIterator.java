/*
 * The iterator is a cursor: cellIterator walks the list currently being read, while table,
 * rowIndex, cellIndex and rowPending track the position inside a table. next drains the current
 * cell body, then returns a cell-end marker, then moves to the next cell, then returns a row-end
 * marker, then moves to the next row. hasNext and peek run the same checks in the same order
 * without moving, so all three must be changed together. An iterator built over a list or a
 * container's body just walks that list; only a table iterator steps through rows and cells.
 */
package net.evsavo.document;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Walks a body of elements. For a table it steps through each row and cell, descending into the cell bodies and
 * returning cell-end and row-end markers between them.
 */

class TableIterator implements Iterator {
    /**
     * Null when walking a plain list; in that case only cellIterator drives the iteration.
     */
    private ElementTable table;
    /**
     * In table mode both start at -1; cellIndex returns to -1 at each new row, so the next call
     * enters cell 0.
     */
    private int rowIndex;
    private int cellIndex;
    /**
     * Iterates the list currently being read: the top-level list, a container's body, or the
     * current cell's body. It is set to null once a cell body is exhausted.
     */
    private ListIterator cellIterator;
    private LinkedList bodyList;
    /**
     * True while a row still owes its row-end marker; it is set on entering a cell, and at once
     * for a row with no cells.
     */
    private boolean rowPending;
    private Object hasNextValue;
    private BodyHolder container;
    private ElementContentControl contentControl;
    private ElementField field;
    private ElementTextbox textbox;
    /**
     * Both start at -1 and change only through their setters.
     */
    private int firstIndex;
    private int secondIndex;

    /**
     * Used by copy, which fills in the fields itself.
     */
    private TableIterator() {
        this.firstIndex = -1;
        this.secondIndex = -1;
    }

    public TableIterator(final LinkedList bodyList) {
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.table = null;
        this.rowIndex = (this.cellIndex = 0);
        this.cellIterator = bodyList.listIterator();
        this.bodyList = bodyList;
        this.rowPending = false;
        this.hasNextValue = null;
        this.container = null;
        this.contentControl = null;
        this.field = null;
        this.textbox = null;
    }

    /**
     * Walks the control's element body as a plain list; container and contentControl both refer to
     * the control.
     */
    public TableIterator(final ElementContentControl contentControl) {
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.contentControl = contentControl;
        this.container = contentControl;
        this.bodyList = this.container.getElementBody();
        this.cellIterator = this.bodyList.listIterator();
        this.table = null;
        this.rowIndex = (this.cellIndex = 0);
        this.rowPending = false;
        this.hasNextValue = null;
        this.field = null;
        this.textbox = null;
    }

    public TableIterator(final ElementField field) {
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.field = field;
        this.container = field;
        this.bodyList = this.container.getElementBody();
        this.cellIterator = this.bodyList.listIterator();
        this.table = null;
        this.rowIndex = (this.cellIndex = 0);
        this.rowPending = false;
        this.hasNextValue = null;
        this.contentControl = null;
        this.textbox = null;
    }

    public TableIterator(final ElementTextbox textbox) {
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.textbox = textbox;
        this.container = textbox;
        this.bodyList = this.container.getElementBody();
        this.cellIterator = this.bodyList.listIterator();
        this.table = null;
        this.rowIndex = (this.cellIndex = 0);
        this.rowPending = false;
        this.hasNextValue = null;
        this.contentControl = null;
        this.field = null;
    }

    /**
     * Starts with no body to read and both indexes at -1, so the first next() returns row 0. Trace
     * for one row with one cell holding X: row, cell, X, cell-end, row-end, and then hasNext is
     * false.
     */
    public TableIterator(final ElementTable table) {
        this.firstIndex = -1;
        this.secondIndex = -1;
        this.table = table;
        this.rowIndex = (this.cellIndex = -1);
        this.cellIterator = null;
        this.bodyList = null;
        this.rowPending = false;
        this.hasNextValue = null;
        this.container = null;
        this.contentControl = null;
        this.field = null;
        this.textbox = null;
    }

    public BodyHolder getContainer() {
        return this.container;
    }

    public ElementField getField() {
        return this.field;
    }

    public ElementTextbox getTextbox() {
        return this.textbox;
    }

    public int getFirstIndex() {
        return this.firstIndex;
    }

    public void setFirstIndex(final int firstIndex) {
        this.firstIndex = firstIndex;
    }

    public int getSecondIndex() {
        return this.secondIndex;
    }

    public void setSecondIndex(final int secondIndex) {
        this.secondIndex = secondIndex;
    }

    public ElementTable getTable() {
        return this.table;
    }

    public ElementRow getCurrentRow() {
        // Valid only in table mode with rowIndex at 0 or above.
        return this.table.getRow(this.rowIndex);
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public ElementCell getCurrentCell() {
        // Also needs cellIndex at 0 or above, which holds once the first cell of the row has been
        // entered.
        return this.getCurrentRow().getCell(this.cellIndex);
    }

    public int getCellIndex() {
        return this.cellIndex;
    }

    public void setHasNext(final Object hasNext) {
        this.hasNextValue = hasNext;
    }

    public boolean hasNext() {
        if (this.cellIterator != null && this.cellIterator.hasNext()) {
            return true;
        }
        if (this.table == null) {
            return false;
        }
        // Before the first row there is more to read exactly when the table has any rows.
        if (this.rowIndex < 0) {
            return this.table.getNumRows() > 0;
        }
        // Further cells remain in the current row.
        if (this.cellIndex < this.getCurrentRow().getNumCells() - 1) {
            return true;
        }
        // The current row's row-end marker has not been returned yet.
        if (this.rowPending) {
            return true;
        }
        if (this.rowIndex < this.table.getNumRows() - 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns what next would return without moving, but cell-end and row-end markers are new
     * objects on each call, so peek and next give different instances for them.
     */
    public Element peek() throws NoSuchElementException {
        if (this.cellIterator != null && this.cellIterator.hasNext()) {
            final Element e = (Element) this.cellIterator.next();
            // Stepping back undoes the next call, so the cursor is where it was.
            this.cellIterator.previous();
            return e;
        }
        // The cell body is exhausted, so the cell-end marker comes next.
        if (this.cellIterator != null && this.table != null) {
            return new ElementCellEnd(this.getCurrentCell());
        }
        if (this.table == null) {
            throw new NoSuchElementException("past end of body in non-table body");
        }
        if (this.rowIndex >= 0 && this.cellIndex < this.getCurrentRow().getNumCells() - 1) {
            return this.getCurrentRow().getCell(this.cellIndex + 1);
        }
        if (this.rowPending) {
            return new ElementRowEnd(this.getCurrentRow());
        }
        if (this.rowIndex < this.table.getNumRows() - 1) {
            return this.table.getRow(this.rowIndex + 1);
        }
        throw new NoSuchElementException("past end of table");
    }

    public Object next() {
        if (this.cellIterator != null && this.cellIterator.hasNext()) {
            return this.cellIterator.next();
        }
        if (this.cellIterator != null) {
            // Dropping the body iterator makes the following call move on to the next cell, the
            // row end, or the next row.
            this.cellIterator = null;
            return new ElementCellEnd(this.getCurrentCell());
        }
        if (this.table == null) {
            throw new NoSuchElementException("past end of body in non-table body");
        }
        if (this.rowIndex >= 0 && this.cellIndex < this.getCurrentRow().getNumCells() - 1) {
            // Entering a cell means the row will later owe its row-end marker.
            this.rowPending = true;
            ++this.cellIndex;
            final ElementCell cell = this.getCurrentCell();
            this.bodyList = cell.getBody();
            this.cellIterator = this.bodyList.listIterator();
            return cell;
        }
        if (this.rowPending) {
            this.rowPending = false;
            return new ElementRowEnd(this.getCurrentRow());
        }
        if (this.rowIndex < this.table.getNumRows() - 1) {
            ++this.rowIndex;
            // Resetting cellIndex makes the next call enter cell 0; a row with zero cells marks
            // rowPending at once, so its row-end follows directly.
            this.cellIndex = -1;
            final ElementRow row = this.getCurrentRow();
            this.rowPending = (row.getNumCells() == 0);
            return row;
        }
        throw new NoSuchElementException("past end of table");
    }

    public void remove() {
        throw new UnsupportedOperationException("TableIterator.remove not supported");
    }

    /**
     * Makes an independent cursor at the same position over the same lists, so advancing the copy
     * leaves this one where it is. Container, control, field, textbox and the stored indexes keep
     * the private constructor's defaults instead of being copied.
     */
    public TableIterator copy() {
        final TableIterator t = new TableIterator();
        t.table = this.table;
        t.rowIndex = this.rowIndex;
        t.cellIndex = this.cellIndex;
        t.bodyList = this.bodyList;
        t.rowPending = this.rowPending;
        if (this.cellIterator != null) {
            t.cellIterator = this.bodyList.listIterator(this.cellIterator.nextIndex());
        }
        return t;
    }

    public void reset() {
        // Rewinds only the list currently being read, leaving the table position unchanged;
        // bodyList must be non-null, which holds for list iterators and after a table iterator has
        // entered a cell.
        this.cellIterator = this.bodyList.listIterator();
    }
}
