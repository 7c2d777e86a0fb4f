/*
 * Walks the grid in row order from a start cell, following each row to its own last index, so rows
 * of different lengths are fully covered. The walk stops at (endRow, endCol) or at the grid's
 * final cell, whichever it reaches first.
 */
package net.evsavo.xmlreport.xsnv.grid;

import table.TableCell;
import java.util.NoSuchElementException;

public class FullGridIterator extends GridIterator {

    public FullGridIterator(TableCell[][] grid, int startRow, int startCol, int endRow, int endCol) {
        super(grid, startRow, startCol, endRow, endCol);
    }

    /**
     * Covers the whole grid from (0,0), taking the end column from the last row's length.
     */
    public FullGridIterator(TableCell[][] grid) {
        super(grid);
    }

    public boolean hasNext() {
        if (row == -1 && col == -1) {
            return true;
        }
        if (row == endRow && col == endCol) {
            return false;
        }
        if (col == (grid[row].length - 1) && row == (grid.length - 1)) {
            return false;
        }
        return true;
    }

    public Object next() {
        if (row == -1 && col == -1) {
            row = startRow;
            col = startCol;
            return grid[row][col];
        }

        if (!this.hasNext() || (row == endRow && col == endCol)) {
            throw new NoSuchElementException();
        }
        // Wrapping always restarts at column 0, not startCol; for example, start (1,2) on rows
        // three cells wide gives (1,2), then (2,0), (2,1), and so on.
        if (col == grid[row].length - 1) {
            row++;
            col = 0;
            return grid[row][col];
        }
        col++;
        return grid[row][col];
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * The copy keeps both the bounds and the cursor, so it continues from the current cell.
     */
    public GridIterator copy() {
        GridIterator ti = new FullGridIterator(grid, startRow, startCol, endRow, endCol);
        ti.row = row;
        ti.col = col;
        return ti;
    }
}
