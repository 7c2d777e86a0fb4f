/*
 * Walks the grid in reading order from the start cell. After the first row it wraps to column 0
 * and covers whole rows. It stops at endRow, endCol or at the grid's last cell.
 */
package table;

import java.util.NoSuchElementException;

public class RowMajorCellIterator extends CellIterator
{
    public RowMajorCellIterator(TableCell cells[][], int startRow, int startCol, int endRow, int endCol)
    {
        super(cells, startRow, startCol, endRow, endCol);
    }

    public RowMajorCellIterator(TableCell cells[][])
    {
        super(cells);
    }

    public boolean hasNext()
    {
        //no index always start at next
        if (row == -1 && col == -1)
            return true;

        // At end of range
        if (row == endRow && col == endCol)
            return false;

        // At the end of document
        if ((col == cells[row].length - 1) && (row == cells.length - 1))
            return false;

        return true;
    }

    public Object next()
    {
        // The first call returns the start cell directly; later calls advance from the current
        // position.
        if (row == -1 && col == -1)
        {
            row = startRow;
            col = startCol;

            return cells[row][col];
        }

        if (!hasNext() || (row == endRow && col == endCol))
            throw new NoSuchElementException();

        //inside a row
        if (col != cells[row].length - 1)
        {
            col++;
        }
        else
        {
            //new row
            row++;
            // Wrapping to column 0 leaves the start column behind. In a 3x3 grid from (0,1) to
            // (1,1) the order is (0,1), (0,2), (1,0), (1,1).
            col = 0;
        }
        return cells[row][col];
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the bounds and current position into a new iterator over the same grid, so it can
     * resume from here on its own.
     */
    public CellIterator snapshot()
    {
        CellIterator snapShot = new RowMajorCellIterator(cells, startRow, startCol, endRow, endCol);
        snapShot.row = row;
        snapShot.col = col;
        return snapShot;
    }
}
