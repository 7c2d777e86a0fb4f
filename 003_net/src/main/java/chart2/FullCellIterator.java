/*
 * Walks a grid in row-major order from the first cell, wrapping to column zero of the next row at
 * each row's own end rather than at lastCol.
 */
package chart2;

import java.util.NoSuchElementException;

public class FullCellIterator extends CellIterator {

	public FullCellIterator(GridCell[][] grid, int firstRow, int firstCol, int lastRow, int lastCol) {
		super(grid, firstRow, firstCol, lastRow, lastCol);
	}

	public FullCellIterator(GridCell[][] grid) {
		super(grid);
	}

	public boolean hasNext() {
		if ((row == -1) && (col == -1)) {
			return true;
		}
		if ((row == lastRow) && (col == lastCol)) {
			return false;
		}
		// Also stops at the grid's final cell if lastRow or lastCol lie beyond it.
		if ((col == (grid[row].length - 1)) && (row == (grid.length - 1))) {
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

		// Example: in a grid of 2 rows of 3 cells, at (0,2) the next call returns (1,0).
		if (col == (grid[row].length - 1)) {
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
	
	public CellIterator copy() {
		CellIterator result = new FullCellIterator(grid, firstRow, firstCol, lastRow, lastCol);
		result.row = row;
		result.col = col;
		return result;
	}

}
