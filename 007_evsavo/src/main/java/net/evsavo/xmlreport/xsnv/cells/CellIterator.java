package net.evsavo.xmlreport.xsnv.cells;

import java.util.Iterator;

/**
 * An iterator over the list of cells in the
 * table. This class lists all the cells in the
 * current ForEach block.
 */
public abstract class CellIterator implements Iterator
{
    /**
     * creates a cell iterator
     * @param cellData the data table
     */
    CellIterator (CellInfo[][] cellData)
    {
        // Covers the whole table, ending at the last cell of the last row. Row lengths 3, 5, 2
        // give an end of (2, 1). An empty table throws ArrayIndexOutOfBoundsException here.
        this(cellData, 0, 0, cellData.length - 1, cellData[cellData.length - 1].length - 1);
    }

    /**
     * creates a cell iterator
     * @param cellData the data table
     * @param rowStart the initializing row.
     * @param columnStart the initializing column.
     * @param rowEnd the ending row.
     * @param columnEnd the ending column.
     */
    public CellIterator (CellInfo[][] cellData, int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        cells = cellData;
        // -1, -1 marks the state before the first cell. Subclasses test both indices for it.
        colIndex = -1;
        rowIndex = -1;

        this.rowStart = rowStart;
        this.rowEnd = rowEnd;
        this.colStart = columnStart;
        this.colEnd = columnEnd;
    }

    /**
     * Returns true if the iteration has more elements.
     *
     * @return True if the iteration has more elements.
     */
    public abstract boolean hasNext ();

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration
     * @exception NoSuchElementException iteration has no more elements
     */
    public abstract Object next ();

    /**
     * Throws an UnsupportedOperationException if called.
     *
     */
    public abstract void remove ();

    /**
     * creates a new CellIterator based on this one. The current state of this iterator is
     * saved in the new iterator so that the new iterator will have the same data as this
     * one and the row and col indices are at the same location.
     *
     * @return the new cell iterator
     */
    public abstract CellIterator copy ();

    /**
     * gets the current cell
     * @return the current cell information
     */
    public CellInfo current ()
    {
        // Before the first next(), or after reset(), both indices are -1, so this throws
        // ArrayIndexOutOfBoundsException.
        return cells[rowIndex][colIndex];
    }

    /**
     * resets the iterator to its initial state where there is no current cell.
     */
    public void reset ()
    {
        // The range is kept, so the next call to next() returns the start cell again.
        colIndex = -1;
        rowIndex = -1;
    }

    /**
     * the array of cells
     */
    public CellInfo[][] cells;

    /**
     * current row index
     */
    public int rowIndex;
    /**
     * current col index
     */
    public int colIndex;
    /**
     * initializing row
     */
    public int rowStart;
    /**
     * ending row
     */
    public int rowEnd;
    /**
     * initializing col
     */
    public int colStart;
    /**
     * ending col
     */
    public int colEnd;
}
