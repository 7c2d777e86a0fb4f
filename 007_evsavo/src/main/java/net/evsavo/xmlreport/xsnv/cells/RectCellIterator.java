package net.evsavo.xmlreport.xsnv.cells;

import java.util.NoSuchElementException;

/**
 * An iterator class which iterates over a rectangular subset of a 2D array.
 */
public class RectCellIterator extends CellIterator
{
    public RectCellIterator (CellInfo[][] cellData, int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        super(cellData, rowStart, columnStart, rowEnd, columnEnd);
    }

    /**
     * Returns true if the iteration has more elements.
     *
     * @return True if the iteration has more elements.
     */
    public boolean hasNext ()
    {
        // Both indices at -1 mean next() has not been called yet, so there is always a first
        // element: the start cell.
        if ((rowIndex == -1) && (colIndex == -1))
            return true;

        if ((rowIndex == rowEnd) && (colIndex == colEnd))
            return false;

        if ((colIndex == colEnd) && (rowIndex == rowEnd))
            return false;


        return true;
    }

    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration
     * @exception NoSuchElementException iteration has no more elements
     */
    public Object next ()
    {
        // The first call moves to (rowStart, colStart). After that, order is row by row: rows 1..2
        // with columns 3..4 give (1,3), (1,4), (2,3), (2,4).
        if ((rowIndex == -1) && (colIndex == -1))
        {
            rowIndex = rowStart;
            colIndex = colStart;
            return cells[rowIndex][colIndex];
        }

        if (!hasNext() || ((rowIndex == rowEnd) && (colIndex == colEnd)))
            throw new NoSuchElementException();
        // At colEnd, move to colStart of the next row, not column 0.
        if (colIndex == colEnd)
        {
            rowIndex++;
            colIndex = colStart;
            return cells[rowIndex][colIndex];
        }
        else
        {
            colIndex++;
            return cells[rowIndex][colIndex];
        }
    }

    /**
     * Throws an UnsupportedOperationException if called.
     *
     */
    public void remove ()
    {
        throw new UnsupportedOperationException();
    }

    public CellIterator copy ()
    {
        // The new iterator shares the same cells array; only the position is copied.
        CellIterator newIter = new RectCellIterator(cells, rowStart, colStart, rowEnd, colEnd);

        newIter.rowIndex = rowIndex;
        newIter.colIndex = colIndex;

        return newIter;
    }
}
