package net.evsavo.xmlreport.xsnv.cells;

import java.util.NoSuchElementException;

/**
 * An iterator to iterate over a range of cell in a 2D array starting at a given row and column and ending at the specified row and column.
 */
public class BoundedCellIterator extends CellRangeIterator
{

    /**
     * rowEnd and columnEnd below zero are resolved by the base constructor to the last row and the
     * last column of that row. Nothing here checks the start values.
     */
    public BoundedCellIterator(CellData[][] cellData, int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        super(cellData, rowStart, columnStart, rowEnd, columnEnd);
    }

    /**
     * Copies the range and the current position, so the copy resumes where the source stands. Both
     * share the same cells array.
     */
    protected BoundedCellIterator(BoundedCellIterator src)
    {
        this(src.cells, src.startRow, src.startColumn, src.endRow, src.endColumn);
        currentRow = src.currentRow;
        currentColumn = src.currentColumn;
    }

    /**
     * Besides the exact end cell, this also stops at the last row or the last cell of a row. That
     * keeps nextCell from stepping past short rows or past the array.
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
        // This covers two cases...
        // 1) if not at end row, then we're more helplessly marching towards one
        // 2) if at end row, then a one element across scan will terminate with nextCell
        return (currentRow != endRow && currentRow != (cells.length - 1)) ||
                (currentColumn != endColumn && currentColumn != cells[currentRow].length - 1);
    }

    /**
     * Walks a rectangle, not a reading-order span. Every row wraps back to startColumn once it
     * passes endColumn or runs out of cells. Example: start (1,2), end (3,4) visits
     * (1,2),(1,3),(1,4),(2,2) and so on, up to (3,4).
     */
    @Override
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
        // NOTE: we have to stop at the specified end column even if that's less than the length
        //       but we also stop at the end of the cell data regardless of which is smaller
        //       Movement is always left to right, top to bottom.
        if (currentColumn > endColumn || currentColumn == cells[currentRow].length)
        {
            // Out of data in this row, move on to next row and first column
            currentRow++;
            currentColumn = rowEndColumn();
            return cells[currentRow][currentColumn];
        }
        return cells[currentRow][currentColumn];
    }

    /**
     * A new row restarts at startColumn, clamped to that row's last index. Example: startColumn 3
     * on a row of 2 cells gives column 1.
     */
    @Override
    protected int rowEndColumn()
    {
        // Always start at very first column if moving to another row
        // Eg. we always return to the start column at the beginning of a new row
        return Math.min(startColumn, cells[currentRow].length - 1);
    }

    @Override
    public CellRangeIterator copy()
    {
        return new BoundedCellIterator(this);
    }

    @Override
    public Object next()
    {
        return nextCell();
    }
}
