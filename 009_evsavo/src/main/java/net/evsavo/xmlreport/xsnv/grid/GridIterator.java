/*
 * Base for row-order walks over a cell grid; subclasses decide how to step and when to stop, while
 * this class keeps the cursor and bounds. The cursor starts at (-1,-1), meaning nothing visited
 * yet.
 */
package net.evsavo.xmlreport.xsnv.grid;

import table.TableCell;
import java.util.Iterator;

public abstract class GridIterator implements Iterator {

    public TableCell[][] grid;
    public int row;
    public int col;
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;

    GridIterator(TableCell[][] grid) {
        // Requires at least one row; the end column comes from the last row's length.
        this(grid, 0, 0, grid.length - 1, grid[grid.length - 1].length - 1);
    }

    public GridIterator(TableCell[][] grid, int startRow, int startCol, int endRow, int endCol) {
        this.grid = grid;
        this.col = -1;
        this.row = -1;
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    /**
     * Only valid after next() has run once, since the (-1,-1) cursor cannot index the array.
     */
    public TableCell current() {
        return grid[row][col];
    }

    public void reset() {
        this.col = -1;
        this.row = -1;
    }

    abstract public boolean hasNext();

    abstract public Object next();

    public abstract void remove();

    abstract public GridIterator copy();
}
