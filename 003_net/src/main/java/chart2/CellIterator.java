/*
 * Abstract cursor over a two-dimensional GridCell array, where row and col both -1 mean nothing
 * has been returned yet; subclasses choose the visiting order within the first and last bounds.
 */
package chart2;

import java.util.Iterator;

public abstract class CellIterator implements Iterator {
	public GridCell[][] grid;
	public int row;
	public int col;
	public int firstRow;
	public int lastRow;
	public int firstCol;
	public int lastCol;

	CellIterator(GridCell[][] grid) {
		this.grid = grid;
		this.col = -1;
		this.row = -1;
		this.firstCol = this.firstRow = 0;
		this.lastRow = grid.length - 1;
		// The last column comes from the length of the last row only.
		this.lastCol = grid[lastRow].length - 1;
	}

	public CellIterator(GridCell[][] grid, int firstRow, int firstCol, int lastRow, int lastCol) {
		this.grid = grid;
		this.col = -1;
		this.row = -1;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		this.firstCol = firstCol;
		this.lastCol = lastCol;
	}

	public abstract boolean hasNext();

	public abstract Object next();

	public abstract void remove();

	/**
	 * Valid only after next() has run, since -1 is no array index.
	 */
	public GridCell current() {
		return grid[row][col];
	}
	
	public abstract CellIterator copy();

	public void reset() {
		col = -1;
		row = -1;
	}
}
