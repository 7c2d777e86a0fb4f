/*
 * Walks a rectangular block of the cell grid row by row, visiting columns columnStart to columnEnd
 * in each row from rowStart to rowEnd. A row and column of -1 mean the walk has not started, and
 * the first next() jumps to the start corner.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.NoSuchElementException;

public class BoundedCellIterator extends CellIteratorBase {

    public BoundedCellIterator(CellInfo[][] cells, int rowStart, int columnStart, int rowEnd, int columnEnd) {
        super(cells, rowStart, columnStart, rowEnd, columnEnd);
    }

    public boolean hasNext() {
        if (row == -1 && column == -1) {
            return true;
        }

        if (row == rowEnd && column == columnEnd) {
            return false;
        }

        if (column == columnEnd && row == rowEnd) {
            return false;
        }

        return true;
    }

    public Object next() {
        if (row == -1 && column == -1) {
            // Initial conditions
            row = rowStart;
            column = columnStart;

            return cells[row][column];
        } else if (hasNext() && !(row == rowEnd && column == columnEnd)) {
            // Reaching columnEnd wraps to columnStart of the next row, so a block from (0,1) to
            // (1,2) yields (0,1), (0,2), (1,1), (1,2).
            if (column == columnEnd) {
                row++;
                column = columnStart;
                return cells[row][column];
            } else {
                column++;
                return cells[row][column];
            }
        } else {
            // No next element
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public CellIteratorBase copy() {
        CellIteratorBase newIter = new BoundedCellIterator(cells, rowStart, columnStart, rowEnd, columnEnd);
        // The copy resumes from the same position but moves on its own; both iterators share one
        // cells array.
        newIter.row = row;
        newIter.column = column;
        return newIter;
    }
}
