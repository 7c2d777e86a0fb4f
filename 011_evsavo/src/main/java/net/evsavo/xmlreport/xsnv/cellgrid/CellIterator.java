/*
 * Walks the cell grid row by row, using each row's own length so that rows of different widths are
 * fully visited. It runs from (rowStart, columnStart) until it reaches (rowEnd, columnEnd) or the
 * last cell of the last row.
 */
package net.evsavo.xmlreport.xsnv.cellgrid;

import java.util.NoSuchElementException;

public class CellIterator extends CellIteratorBase {

    public CellIterator(CellInfo[][] cells, int rowStart, int columnStart, int rowEnd, int columnEnd) {
        super(cells, rowStart, columnStart, rowEnd, columnEnd);
    }

    /**
     * Covers the full grid: the base class sets the end to the last cell of the last row.
     */
    public CellIterator(CellInfo[][] cells) {
        super(cells);
    }

    @Override
    public boolean hasNext() {
        if (row == -1 && column == -1) {
            return true;
        }

        if (row == rowEnd && column == columnEnd) {
            return false;
        }

        if (column == cells[row].length - 1 && row == cells.length -1) {
            return false;
        }

        return true;
    }

    @Override
    public Object next() {
        if (row == -1 && column == -1) {
            // Initial conditions
            row = rowStart;
            column = columnStart;

            return cells[row][column];
        } else if (hasNext() && !(row == rowEnd && column == columnEnd)) {
            // Wraps to column 0, not columnStart, so only the first row can start mid-row; with
            // row lengths 2 and 3 the full walk visits (0,0), (0,1), (1,0), (1,1), (1,2).
            if (column == cells[row].length - 1) {
                row++;
                column = 0;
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

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CellIteratorBase copy() {
        CellIteratorBase newIter = new CellIterator(cells, rowStart, columnStart, rowEnd, columnEnd);
        newIter.row = row;
        newIter.column = column;
        return newIter;
    }
}
