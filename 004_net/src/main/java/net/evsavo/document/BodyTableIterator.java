/*
 * One stack frame of BodyIterator. It walks either a flat element list (a body, a header, a field
 * or textbox body) or a table. For a table it returns each row, then each cell followed by that
 * cell's body elements and an ElementCellEnd, and an ElementRowEnd after the row's last cell.
 * rowIndex, cellIndex, cellIterator and rowEndPending together encode the position. peekElement
 * follows the same steps as next() without moving. The header state and headerIndex are stored
 * here but are read and changed only by BodyIterator.
 */
package net.evsavo.document;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A position iterator for a finite-depth table structure. The
 * last BodyTableIterator entry on an iterator list is the current table
 * level.
 * 
 * Used for element lists, headers, field and textbox bodies and tables.
 */

class BodyTableIterator implements Iterator {

	/** the table for this position iterator - may change dynamically.*/
	private ElementTable table;
	/** the row in the table for this position iterator - may change dynamically. */
	private int rowIndex;
	/** the cell in the row for this position iterator - may change dynamically.*/
	private int cellIndex;
	/** the list iterator on the current body. */
	private ListIterator cellIterator;
	/** the current body (list of elements). */
	private LinkedList cells;
	/** true if a RowEnd element is still to be returned for the current row. */
	private boolean rowEndPending;
	/** user iterator state information. */
	private Object data;
	/** the header number (0-7) for the associated level, or -1 if not a header. */
	private int headerIndex = -1;
	/** the current status of this iterator
	 * 			-1 not a header
	 * 			 0 pending open header 
	 * 			 1 in the middle of a header
	 * 			 2 header ended, pending open of the next header
	 */	
	private int state = -1;
	/** the field or textbox whose body is iterated, else null. */
	private ElementBodyHolder container;

	/**
	 * Used only by copy.
	 */
	private BodyTableIterator() {}
	
	/** iterate over a list of elements (typically belonging to a cell, a section, or a header). */
	public BodyTableIterator(LinkedList el) {
		table = null;
		cellIndex = 0;
		rowIndex = 0;
		// A list frame starts with its iterator already set and no table.
		cellIterator = el.listIterator();
		cells = el;
		rowEndPending = false;
		data = null;
		container = null;
	}

	/** for fields and text boxes. */
	public BodyTableIterator(ElementBodyHolder c) {
		table = null;
		cellIndex = 0;
		rowIndex = 0;
		// The frame walks the container's own body list, not a copy.
		cells = c.getElementBody();
		cellIterator = cells.listIterator();
		rowEndPending = false;
		data = null;
		container = c;
}

	/** iterate over a table. */
	public BodyTableIterator(ElementTable t) {
		// cellIterator stays null until next() enters a cell.
		table = t;
		// -1 means positioned before the first row, so the first call to next() returns row 0.
		cellIndex = -1;
		rowIndex = -1;
		cellIterator = null;
		cells = null;
		rowEndPending = false;
		data = null;
		container = null;
	}
	
	/** the field or textbox whose body is iterated, else null. */
	public ElementBodyHolder getContainer() {
		return container;
	}

	/** the header number (0-7) for the current level, or -1 if not a header. */
	public int getHeaderIndex() {
		return headerIndex;
	}
	/** the header number (0-7) for the current level, or -1 if not a header. */
	public void setHeaderIndex(int index) {
		headerIndex = index;
	}
	
	/** the current status of this iterator
	 * 			-1 not a header
	 * 			 0 pending open header 
	 * 			 1 in the middle of a header
	 * 			 2 header ended, pending open of the next header
	 */
	public int getState() {
		return state;
	}
	/** the current status of this iterator
	 * 			-1 not a header
	 * 			 0 pending open header 
	 * 			 1 in the middle of a header
	 * 			 2 header ended, pending open of the next header
	 */
	public void setState(int state) {
		this.state = state;
	}

	/** the table for this frame. */
	public ElementTable getTable() {
		return table;
	}
	/** the current row for this frame. */
	public ElementRow getRow() {
		// Needs a table and a rowIndex of at least 0, that is, after the first row has been
		// returned.
		return table.getRow(rowIndex);
	}
	/** the current row index for this frame. */
	public int getRowIndex() {
		return rowIndex;
	}
	/** the current cell for this frame.
	 */
	public ElementCell getCell() {
		return getRow().getCell(cellIndex);
	}
	/** the current cell index for this frame. */
	public int getCellIndex() {
		return cellIndex;
	}
	/** the data value for this frame. */
	public Object getData() {
		return data;
	}
	/** the data value for this frame. */
	public void setData(Object data) {
		this.data = data;
	}
	
	/** true if iterator has more elements. */
	public boolean hasNext() {
		// Remaining cell body content comes first. After it come the next cell, the pending RowEnd
		// and then the next row.
		if (cellIterator != null && cellIterator.hasNext())
			return true;
		
		// With no table, hasNext turns false as soon as the list is exhausted, so a plain list
		// never produces an ElementCellEnd.
		if (table == null) 
			return false;

		// Before the first row. An empty table has nothing, so BodyIterator moves straight to the
		// table end.
		if (rowIndex < 0)
			return (table.getNumRows() > 0);
		
		// Example: in a row of 2 cells this is true for cellIndex -1 and 0, and false for 1.
		if (cellIndex < (getRow().getNumCells() - 1))
			return true;
		if (rowEndPending)
			return true;

		// The last row has been reached only when rowIndex equals getNumRows() - 1.
		if (rowIndex < (table.getNumRows() - 1))
			return true;
		
		return false;
	}
	
	public Element peekElement() throws NoSuchElementException {
		// Checks run in the same order as in next(), so a peek always agrees with the following
		// next().
		if (cellIterator != null && cellIterator.hasNext()) {
			// Stepping back with previous() restores the position, so peeking does not advance.
			Element el = (Element)cellIterator.next();
			cellIterator.previous();
			return el;
		}
		
		// The cell body is exhausted but its ElementCellEnd has not been returned yet.
		if (cellIterator != null) {
			return new ElementCellEnd(getCell());
		}

		if (table == null)
			throw new NoSuchElementException("past end of body in non-table body");
		
		// The rowIndex check keeps getRow() from being called before the first row.
		if (rowIndex >= 0 && cellIndex < (getRow().getNumCells() -1))
			return getRow().getCell(cellIndex+1);

		if (rowEndPending)
			return new ElementRowEnd(getRow());

		// The next row is returned itself; its first cell comes on a later call.
		if (rowIndex < (table.getNumRows() - 1))
			return table.getRow(rowIndex+1);
		
		throw new NoSuchElementException("past end of table");
	}
	
	/** return the element next in the iteration ordering.
	 */		
	public Object next() {
		if (cellIterator != null && cellIterator.hasNext()) {
			return cellIterator.next();
		}
		
		if (cellIterator != null) {
			// A null cellIterator records that the ElementCellEnd was returned, so the next call
			// moves on to the next cell or to the row end.
			cellIterator = null;
			return new ElementCellEnd(getCell());
		}

		if (table == null)
			throw new NoSuchElementException("past end of body in non-table body");
		
		// cellIndex is -1 right after a row is returned, so the first cell entered is cell 0.
		if (rowIndex >= 0 && cellIndex < (getRow().getNumCells() -1)) {
			// Entering any cell makes an ElementRowEnd due after the row's last cell. For a row
			// with two cells the order is Row, Cell, body, CellEnd, Cell, body, CellEnd, RowEnd.
			rowEndPending = true;
			cellIndex++;
			ElementCell cell = getCell();
			cells = cell.getBody();
			cellIterator = cells.listIterator();
			return cell;
		}		

		// Cleared before returning, so each row produces exactly one ElementRowEnd.
		if (rowEndPending) {
			rowEndPending = false;
			return new ElementRowEnd(getRow());
		}

		// On the first call rowIndex goes from -1 to 0.
		if (rowIndex < (table.getNumRows() - 1)) {
			rowIndex++;
			cellIndex = -1;
			ElementRow row = getRow();
			// A row with no cells has its ElementRowEnd due immediately after the row.
			rowEndPending = (row.getNumCells() == 0);
			return row;
		}
		
		throw new NoSuchElementException("past end of table");
	}

	/** not supported */
	public void remove() {
		throw new UnsupportedOperationException("BodyTableIterator.remove not supported");
	}

	/**
	 * return a copy of the iterator.
	 */
	public BodyTableIterator copy() {
		// The fields are copied one by one, so the copy shares the table, the body list and the
		// data object, but not the list position.
		BodyTableIterator ti = new BodyTableIterator();
		ti.table = table;
		ti.rowIndex = rowIndex;
		ti.cellIndex = cellIndex;
		ti.cells = cells;
		if (cellIterator != null)
			ti.cellIterator = cells.listIterator(cellIterator.nextIndex());
		ti.rowEndPending = rowEndPending;
		ti.data = data;
		ti.headerIndex = headerIndex;
		ti.state = state;
		ti.container = container;
		
		return ti;
	}
	
	/**
	 * Used when you have iterated through all the cells with a cell iterator (and not called
	 * getRow() and getTable()); before you can continue the iteration past the table end you
	 * MUST call this so we are back on the iterator's list of cells.
	 */
	public void resetCells() {
		// Rewinds to the start of the current body; cells must not be null.
		cellIterator = cells.listIterator();
	}
	
}
