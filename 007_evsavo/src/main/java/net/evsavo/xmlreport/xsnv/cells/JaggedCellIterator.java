package net.evsavo.xmlreport.xsnv.cells;

import java.util.NoSuchElementException;

/**
 * An iterator class which iterates over a subset of a 2D Jagged array.
 */
public class JaggedCellIterator extends CellIterator
{
    /**
     * creates a Jagged iterator
     * @param cellData the table to work on
     * @param rowStart the initializing row
     * @param columnStart the initializing col
     * @param rowEnd the ending row
     * @param columnEnd the ending col
     */
    public JaggedCellIterator (CellInfo[][] cellData, int rowStart, int columnStart, int rowEnd, int columnEnd)
    {
        super(cellData, rowStart, columnStart, rowEnd, columnEnd);
    }

    /**
     * creates a Jagged iterator
     * @param cellData the table to work on
     */
    public JaggedCellIterator (CellInfo[][] cellData)
    {
        // Walks the whole table, from (0, 0) to the last cell of the last row.
        super(cellData);
    }

    /**
     * Returns true if the iteration has more elements.
     *
     * @return True if the iteration has more elements.
     */
    public boolean hasNext ()
    {
        if ((rowIndex == -1) && (colIndex == -1))
            return true;

        if ((rowIndex == rowEnd) && (colIndex == colEnd))
            return false;

        // Stops at the last cell of the table even if (rowEnd, colEnd) lies past it.
        if ((colIndex == cells[rowIndex].length - 1) && (rowIndex == cells.length - 1))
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
        // The first call returns (rowStart, colStart).
        if ((rowIndex == -1) && (colIndex == -1))
        {
            rowIndex = rowStart;
            colIndex = colStart;
            return cells[rowIndex][colIndex];
        }

        if (!hasNext() || ((rowIndex == rowEnd) && (colIndex == colEnd)))
            throw new NoSuchElementException();
        // Each row is read to its own end, and the next row starts at column 0, so colStart
        // applies only to the first row. Rows of length 3, 2, 4, walked from (0, 1) to (2, 2),
        // give (0,1), (0,2), (1,0), (1,1), (2,0), (2,1), (2,2).
        if (colIndex == cells[rowIndex].length - 1)
        {
            rowIndex++;
            colIndex = 0;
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
        // Shares the cells array; only the position is copied.
        CellIterator newIter = new JaggedCellIterator(cells, rowStart, colStart, rowEnd, colEnd);

        newIter.rowIndex = rowIndex;
        newIter.colIndex = colIndex;

        return newIter;
    }
}
