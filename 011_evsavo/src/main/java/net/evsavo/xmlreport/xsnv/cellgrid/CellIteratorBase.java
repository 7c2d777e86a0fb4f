package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.Iterator;

/**
 * Iterates a table's cells on a row-by-row basis from left to right.
 */
public abstract class CellIteratorBase implements Iterator {

    /**
     * Fields are public so copy() and callers can set the position directly. Row and column stay
     * -1 until the first next().
     */
    public CellInfo[][] cells;
    public int row;
    public int column;
    public int rowStart;
    public int rowEnd;
    public int columnStart;
    public int columnEnd;


    CellIteratorBase(CellInfo[][] cells) {
        // Needs at least one row. The end column comes from the last row's length, because rows
        // may differ in length.
        this(cells, 0, 0, cells.length - 1, cells[cells.length - 1].length - 1);
    }

    public CellIteratorBase(CellInfo[][] cells, int rowStart, int columnStart, int rowEnd, int columnEnd) {
        this.cells = cells;
        this.column = -1;
        this.row = -1;
        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.columnStart = columnStart;
        this.columnEnd = columnEnd;
    }

    /**
     * Returns the current CellInfo in the iterator.
     *
     * @return The current CellInfo
     */
    public CellInfo getCurrent() {
        // Only valid after next(); before that, row and column are -1.
        return cells[row][column];
    }

    /**
     * Sets the column and row to their default state
     */
    public void reset() {
        // Reset does not change the bounds; the next call to next() returns the start cell again.
        column = -1;
        row = -1;
    }

    public abstract boolean hasNext();

    public abstract Object next();

    public abstract void remove();

    /**
     * Shallow copies the iterator, allows you to copy and post process from the specified
     * location without disturbing the state of the current iterator. Note that changes to
     * the CellIterator or its cells may affect both iterators.
     *
     * @return A shallow copied CellIterator initialized to the row/column of the current iterator.
     */
    public abstract CellIteratorBase copy();
}
