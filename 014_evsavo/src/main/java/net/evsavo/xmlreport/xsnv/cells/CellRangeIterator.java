package net.evsavo.xmlreport.xsnv.cells;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator to iterate over a range of cells in a 2D array starting at a given row and column, in row-major order.
 * Every following row begins at column 0, and iteration ends at the given end row and end column.
 */

public class CellRangeIterator implements Iterator
{
    /**
     * Shared with the caller and with every copy; cells reached through the iterator are the live
     * objects.
     */
    public final CellData[][] cells;
    // Inclusive constants for cells we will iterate over, never goes outside bounds
    public final int startRow;
    public final int endRow;
    public final int startColumn;
    public final int endColumn;
    // Current position in row/column
    // Index starts at zero, so if we use -1 in both columns, we are "off" the start of the iterator, practically
    public int currentRow;
    public int currentColumn;


    /**
     * A negative rowEnd means the last row. A negative columnEnd means the last column of the
     * resolved end row, so endRow must be set before endColumn. Example: 3 rows of 4 cells with
     * (-1,-1) gives end (2,3).
     */
    public CellRangeIterator(CellData[][] cellData, int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        this.cells = cellData;
        this.startRow = rowStart;
        this.startColumn = columnStart;
        this.endRow = (rowEnd < 0) ? cellData.length - 1 : rowEnd;
        this.endColumn = (columnEnd < 0) ? cellData[endRow].length - 1 : columnEnd;
        // Ensure initialially offset from current position
        currentColumn = -1;
        currentRow = -1;
    }

    /**
     * Needs at least one row, because the last row is indexed to find the end column.
     */
    public CellRangeIterator(CellData[][] cellData)
    {
        this(cellData, 0, 0, cellData.length - 1, cellData[cellData.length - 1].length - 1);
    }

    protected CellRangeIterator(CellRangeIterator src)
    {
        this(src.cells, src.startRow, src.startColumn, src.endRow, src.endColumn);
        currentRow = src.currentRow;
        currentColumn = src.currentColumn;
    }

    /**
     * Return the current cell under the iterator.
     *
     * @return CellData represents the current cell data under the iterator, do not expect this to be a copy.
     */
    public CellData currentCell()
    {
        // Valid only after nextCell. At -1,-1 the index is out of range.
        return cells[currentRow][currentColumn];
    }

    /**
     * Point the iterator at the first value again, as if we just created it.
     */
    public void reset()
    {
        currentColumn = -1;
        currentRow = -1;
    }

    /**
     * Only the exact (endRow, endColumn) cell ends iteration. The array bounds are not checked
     * here.
     */
    @Override
    public boolean hasNext()
    {
        // Never-accessed iterator always has at least one thing, and zero-lengths are not supported (will repeat cell)
        if (currentRow == -1 && currentColumn == -1)
            return true;
        // Terminal condition for iterator
        if (currentRow == endRow && currentColumn == endColumn)
            return false;
        return true;
    }

    /**
     * The first call returns the start cell. After that, a row wraps to rowEndColumn() of the next
     * row once its length is reached, and the end column does not limit earlier rows.
     */
    public CellData nextCell()
    {
        if (!hasNext())
            throw new NoSuchElementException();
        // First or never-accessed iteration command always returns iterator's current value
        if (currentRow == -1 && currentColumn == -1)
        {
            currentRow = startRow;
            currentColumn = startColumn;
            return cells[currentRow][currentColumn];
        }
        // Some subsequent iteration has occurred, find the new position and update current
        currentColumn++;
        // Reached the end of the column data for this row?
        if (currentColumn == cells[currentRow].length)
        {
            // Out of data in this row, move on to next row and first column
            currentRow++;
            currentColumn = rowEndColumn();
        }
        return cells[currentRow][currentColumn];
    }

    /**
     * Column a newly entered row begins at. Subclasses override it to restrict the range.
     */
    protected int rowEndColumn()
    {
        // Each new row begins at column 0
        return 0;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Same range and position with its own cursor; the cells array is shared.
     */
    public CellRangeIterator copy()
    {
        return new CellRangeIterator(this);
    }

    /**
     * Returns the next cell, in row-major order (normal english reading).
     *
     * @return the next cell data
     */
    @Override
    public Object next()
    {
        return nextCell();
    }
}
