/*
 * Walks only the given rectangle. It moves along a row to endCol, then drops to the next row at
 * startCol, and stops after the cell at endRow, endCol.
 */
package table;

import java.util.NoSuchElementException;

public class ColumnMajorCellIterator extends CellIterator
{
    public ColumnMajorCellIterator(TableCell cells[][], int startRow, int startCol, int endRow, int endCol)
    {
        super(cells, startRow, startCol, endRow, endCol);
    }

    public boolean hasNext()
    {
        //no index always start at next
        if (row == -1 && col == -1)
            return true;

        // At end of range
        if (row == endRow && col == endCol)
            return false;

        if ((col == endCol) && (row == endRow))
            return false;

        return true;
    }

    public Object next()
    {
        // The first call returns the start cell without a bounds check, even if the range is
        // empty.
        if (row == -1 && col == -1)
        {
            row = startRow;
            col = startCol;

            return cells[row][col];
        }

        if (!hasNext() || (row == endRow && col == endCol))
            throw new NoSuchElementException();

        //inside a row
        if (col != endCol)
        {
            col++;
        }
        else
        {
            //new row
            row++;
            // Wrapping to startCol rather than 0 keeps the walk inside the rectangle. For rows 1
            // to 2 and columns 0 to 1 the order is (1,0), (1,1), (2,0), (2,1).
            col = startCol;
        }
        return cells[row][col];

    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    public CellIterator snapshot()
    {
        CellIterator snapShot = new ColumnMajorCellIterator(cells, startRow, startCol, endRow, endCol);
        snapShot.row = row;
        snapShot.col = col;
        return snapShot;
    }
}
