/*
 * Base for iterators over a rectangle of a TableCell grid. Position starts at -1,-1, the first
 * next() jumps to the start cell, and subclasses choose how later steps advance. The grid array is
 * shared by every snapshot.
 */
package table;

import java.util.Iterator;

public abstract class CellIterator implements Iterator
{
    public TableCell cells[][];
    /**
     * Row and col stay -1 until the first next(), and reset() puts them back there.
     */
    public int row;
    public int col;
    public int startRow;
    public int endRow;
    public int startCol;
    public int endCol;

    /**
     * Covers the whole grid; the grid must have at least one row, or cells[endRow] with endRow -1
     * throws.
     */
    CellIterator(TableCell cells[][])
    {
        this.cells = cells;
        this.row = -1;
        this.col = -1;
        this.startRow = 0;
        this.startCol = 0;
        this.endRow = cells.length - 1;
        // endCol comes from the last row's length, so rows of other widths do not change the end
        // cell.
        this.endCol = cells[endRow].length - 1;
    }

    public CellIterator(TableCell cells[][], int startRow, int startCol, int endRow, int endCol)
    {
        this.cells = cells;
        this.row = -1;
        this.col = -1;
        this.startRow = startRow;
        this.endRow = endRow;
        this.startCol = startCol;
        this.endCol = endCol;
    }

    /**
     * Valid only after next() has been called; before that, index -1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public TableCell currentCell()
    {
        return cells[row][col];
    }

    public void reset()
    {
        row = col = -1;
    }

    public abstract boolean hasNext();

    public abstract Object next();

    public abstract void remove();

    public abstract CellIterator snapshot();
}
