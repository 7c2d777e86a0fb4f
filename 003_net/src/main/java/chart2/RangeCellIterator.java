/*
 * Walks only the rectangle between the first and last rows and columns in row-major order, moving
 * back to firstCol after lastCol on each row.
 */
package chart2;

import java.util.NoSuchElementException;

public class RangeCellIterator extends CellIterator {

	public RangeCellIterator(GridCell[][] grid, int firstRow, int firstCol, int lastRow, int lastCol) {
		super(grid, firstRow, firstCol, lastRow, lastCol);
	}

	public boolean hasNext() {
		if ((row == -1) && (col == -1)) {
			return true;
		}
		if ((row == lastRow) && (col == lastCol)) {
			return false;
		}
		if ((col == lastCol) && (row == lastRow)) {
			return false;
		}

		return true;
	}

	public Object next() {
		if ((row == -1) && (col == -1)) {
			row = firstRow;
			col = firstCol;
			return grid[row][col];
		}

		if (!hasNext() || ((row == lastRow) && (col == lastCol))) {
			throw new NoSuchElementException();
		}

		// Example: with rows 0 to 1 and columns 1 to 2, cells come as (0,1), (0,2), (1,1), (1,2).
		if (col == lastCol) {
			row++;
			col = firstCol;
			return grid[row][col];
		}

		col++;
		return grid[row][col];
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The copy keeps the current position, so it resumes from the same cell while moving on its
	 * own.
	 */
	public CellIterator copy() {
		CellIterator result = new RangeCellIterator(grid, firstRow, firstCol, lastRow, lastCol);
		result.row = row;
		result.col = col;
		return result;
	}

}
