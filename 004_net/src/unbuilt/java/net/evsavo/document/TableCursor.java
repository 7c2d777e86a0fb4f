package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.env.DebugTrap;

/**
* A position cursor for an iteration of a nested table structure. It does not hold the
* temporary "decorator" elements (e.g. RowEnd, CellEnd) that DocIterator returns, and it
* supports insertions.
*
* - Insert adds the item at the "current" (last) position.
* - table is null when we are not in a table; rowIndex and cellIndex locate the current
*   row and cell, and pending is the body of that cell (null if there is no current cell).
* - For fields and textboxes, pending is the element body of the field or textbox.
*/
class TableCursor {
	
	private LinkedList pending;	// the current body (list of elements)
	private ElementTable table;	// top of the "frame".  null if we are not in any tables.
	// rowIndex and cellIndex: now a "row" is implied by this, and the parent is always a table!
	private ElementField field;	// the field whose body is pending, if any.

	private ElementTextbox textbox;	// the textbox whose body is pending, if any.
	private int rowIndex;
	private int cellIndex;
	
	/**
	 * Used only by snapshot, which fills the fields itself.
	 */
	private TableCursor()
	{
		// pass
	}
	
	/**
	 * Constructor for cursor for iteration over non-table content.
	 * 
	 * @param pending
	 */
	public TableCursor(LinkedList pending)
	{
		this.pending = pending;
	}
	
	public TableCursor(ElementField field) {
		this.pending = field.getElementBody();
		this.field = field;
	}
	
	public TableCursor(ElementTextbox textbox) {
		this.pending = textbox.getElementBody();
		this.textbox = textbox;
	}
	
	/**
	 * Indices of -1 mean no row or cell is current yet. pending stays null until a row and cell
	 * are inserted or selected.
	 */
	public TableCursor(ElementTable exclTbl) {
		this.table = exclTbl;
		cellIndex = -1;
		rowIndex = -1;
	}


	public ElementTable getTable() {
		return table;
	}
	
	public ElementField getField() {
		return field;
	}
	
	public ElementTextbox getTextbox() {
		return textbox;
	}
	
	public boolean hasTable() {
		return (table != null);
	}
	
	public boolean hasField() {
		return (field != null);
	}
	
	public boolean hasTextbox() {
		return (textbox != null);
	}
	
	public ElementRow getRow() {
		return table.getRow(rowIndex);
	}
	
	public int getRowIndex() {
		return rowIndex;
	}
	
	public ElementCell getCell() {
		return getRow().getCell(cellIndex);
	}
	
	public int getCellIndex() {
		return cellIndex;
	}
	
	/**
	 * return the current list of elements being modified by changes through the iterator.
	 * @return the current list of elements
	 */
	public LinkedList getElements() {
		return pending;
	}
	
	/**
	 * The last element at the current position.
	 * 
	 * @return the last element, or null if there is none
	 */
	public Element peekLast() {
		// Content of the current body comes first. When that body is empty or null, the innermost
		// structure stands in for it: the table if it has no rows, the current row if it has no
		// cells, otherwise the current cell.
		if (pending != null && pending.size() > 0)
			return (Element)pending.getLast();

		if (table == null)
			return null;
		
		if (table.getNumRows() == 0)
			return table;
		
		ElementRow row = getRow();
		if (row.getNumCells() == 0) 
			return row;

		return getCell();
	}
	
	/**
	 * Remove last iteratable element from the document
	 * 
	 * @return the removed element
	 */
	public Element removeLastElement() {
		// Removal follows the same order as peekLast. Cell body content goes first, then the cell,
		// then the row, and finally the table.
		if (pending != null && pending.size() > 0) { // case: we are not in a table, just a plain list
			return (Element) pending.removeLast();
		}
		
		if (table.getNumRows() == 0) {
			Element el = table;
			// Once the table itself is removed, the cursor is no longer in any table.
			table = null;
			pending = null;
			return el;
		}

		ElementRow row = getRow();
		if (row.getNumCells() == 0) {
			Element el = row;
			table.deleteRows(rowIndex, 1);
			// After a row is deleted, the cursor moves back to the last cell of the previous row.
			rowIndex--;
			cellIndex = (rowIndex >= 0) ? table.getRow(rowIndex).getNumCells() - 1 : -1;
			return el;
		}

		Element el = getCell();
		row.deleteCells(cellIndex, 1);
		cellIndex--;
		pending = (cellIndex >= 0) ? getCell().getBody() : null;
		return el;
	}
	
	/**
	 * Insert an element, expected to be of a legal type, as the next "last"
	 * element.
	 * 
	 * @param el
	 */
	void insertElement(Element el) {
		// Type codes used here are 15 table, 16 row and 2 cell. Everything else goes into pending.
		switch (el.getTypeCode()) {
		case 15:
			// table: added to the current body
			pending.add(el);
			break;
			
		case 16:
			// row: use to reset the indices!
			table.addRow((ElementRow) el);
			// The new row becomes current. pending is null because the row has no cells yet, so a
			// plain element must not be inserted before a cell.
			rowIndex = table.getNumRows() - 1;
			cellIndex = 0;
			pending = null; // this must be NULL because there are no cells yet
			break;
			
		case 2:
			// cell: use to reset indices and grab body of cell
			ElementRow row = getRow();
			row.addCell((ElementCell) el);
			cellIndex = row.getNumCells() - 1;
			// Later plain inserts go into the body of the cell just added.
			pending = getCell().getBody();
			break;
			
		default:
			// otherwise, use "pending" but it CANNOT be null
			DebugTrap.checkIf(pending == null);
			
			pending.add(el);	// Here is our insert!  to either a cell, section, field, or textbox
			break;
		}
	}


	/**
	 * Sets the row/cell indices to point to the last row/cell of the current table.
	 * Also changes pending to the body of that cell.
	 */
	public void seekEnd() {
		// Requires a current table whose last row has at least one cell; otherwise getCell fails.
		rowIndex = table.getNumRows() - 1;
		cellIndex = getRow().getNumCells() - 1;
		pending = getCell().getBody();
	}
	
	public void setPosition(int row, int cell) {
		rowIndex = row;
		if (getRow().getNumCells() == 0) {
			cellIndex = -1;
			pending = null;
		} else {
			// A cell of -1 selects the last cell of the row.
			cellIndex = (cell != -1) ? cell : getRow().getNumCells() - 1;
			pending = getCell().getBody();
		}
	}
	
	/**
	 * A copy of this cursor with a snapshot of the table and a new empty body list.
	 * 
	 * @return the copy
	 */
	public TableCursor snapshot() {
		// The copy gets a snapshot of the table, the same indices and an empty body list, or null
		// if there was no body. field and textbox are not carried over.
		TableCursor other = new TableCursor();

		if (table == null) {
			other.table = null;
		} else {
			other.table = table.snapshot();
		}

		other.rowIndex = rowIndex;
		other.cellIndex = cellIndex;
		
		if (pending == null)
			other.pending = null;
		else
			other.pending = new LinkedList();
		
		return other;
	}
	
	/**
	 * A safety tool to remove invalid row and cell indices from a snapshot.
	 *
	 */
	public void clamp() {
		// we have a table
		if (table == null)
			return;
		
		if (table.getNumRows() == 0)
		{
			// empty table
			this.pending = null;
			this.cellIndex = -1;
			this.rowIndex = -1;
			return;
		}
		
		// An out-of-range row is clamped to the last row, and the cursor moves to that row's last
		// cell.
		if (rowIndex > table.getNumRows() - 1)
		{
			rowIndex = table.getNumRows() - 1;
			this.cellIndex = getRow().getNumCells() - 1;
		}
		
		this.cellIndex = Math.min(this.cellIndex, getRow().getNumCells() - 1);

		// A row with no cells leaves cellIndex at -1 and no body to insert into.
		if (cellIndex >= 0)
			this.pending = getCell().getBody();
		else
			pending = null;
	}
}
