package net.evsavo.document;

import java.util.Stack;

import net.evsavo.document.fields.TableBodyFields;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;

/**
 * This class is a cursor into either a plain ListBody or a table. When it points into a table,
 * listBody is the body of the current cell, or null when no cell is selected.
 */
class TableBody {

	private ListBody listBody;
	private ElementTable table;
	private IElementBody elementBody;
	private int rowIndex;
	private int cellIndex;

	private TableBody() {
	}

	public TableBody(ListBody baseBody) {
		this.listBody = baseBody;
	}

	public TableBody(IElementBody elemBody) {
		this.elementBody = elemBody;
		this.listBody = elemBody.getListBody();
	}

	// no row or cell selected yet
	public TableBody(ElementTable tbl) {
		// An index of -1 means no row or cell is selected yet.
		this.table = tbl;
		cellIndex = -1;
		rowIndex = -1;
	}

	//		member getters
	public ElementTable getTable() {
		return this.table;
	}

	public IElementBody getElementBody() {
		return this.elementBody;
	}


	//		query methods
	public boolean hasTable() {
		return this.table != null;
	}

	public boolean isTableOnly() {
		return this.table != null && this.listBody == null;
	}

	public ElementRow currentRow() {
		return this.table.getRow(this.rowIndex);
	}

	public int getRowIndex() {
		return this.rowIndex;
	}

	public ElementCell currentCell() {
		return this.currentRow().getCell(this.cellIndex);
	}

	public int getCellIndex() {
		return this.cellIndex;
	}

	public ListBody getListBody() {
		return this.listBody;
	}

	/**
	 * The search order is: the last element of a non-empty listBody, then the table itself if it
	 * has no rows, then the current row if it has no cells, then the current cell.
	 */
	public Element peekElement() {
		if (listBody != null && listBody.size() > 0) {
			return listBody.peekLastElement();
		} else if (table == null) {
			return null;
		} else if (table.getRowCount() == 0) {
			return table;
		} else {
			ElementRow row = currentRow();
			if (row.getCellCount() == 0) {
				return row;
			} else {
				return currentCell();
			}
		}
	}

	/**
	 * This follows the same order as peekElement but removes the element, and returns null with
	 * no body content and no table. Removing the rowless table also clears listBody.
	 */
	public Element pollElement() {
		if (listBody != null && listBody.size() > 0) {
			return listBody.pollLastElement();

		} else if (table == null) {
			return null;
		} else if (table.getRowCount() == 0) {
			// remove table itself
			Element rtn = table;
			this.table = null;
			this.listBody = null;
			return rtn;

		} else {
			ElementRow row = currentRow();
			if (row.getCellCount() == 0) {
				// remove last row
				table.removeRows(rowIndex, 1);
				--rowIndex;
				// After a row is removed, the cursor moves to the last cell of the row before it.
				cellIndex = (rowIndex >= 0) ? table.getRow(rowIndex).getCellCount() - 1 : -1;
				listBody = (cellIndex >= 0) ? currentCell().getBody() : null;
				return row;
			} else {
				// remove last cell
				ElementCell cell = currentCell();
				row.removeCells(cellIndex, 1);
				--cellIndex;
				listBody = (cellIndex >= 0) ? currentCell().getBody() : null;
				return cell;
			}
		}
	}

	//		adds a cell to the current row, a row to the table, or any other
	//		element to the current ListBody, chosen by the Element type
	void addElement(Element elem) {
		// Type 2 is cast to ElementCell and type 16 to ElementRow. Adding a row leaves listBody
		// null, so a cell must be added before any default-type element. Otherwise append throws.
		switch (elem.getType()) {
			case 2: {
				ElementRow row = currentRow();
				row.addCell((ElementCell) elem);
				// point cellIndex at the new cell we add
				this.cellIndex = row.getCellCount() - 1;
				// point listBody at the new current cell
				this.listBody = this.currentCell().getBody();
			}
			break;
			case 15:
				listBody.append(elem);
				break;

			case 16:
				this.table.addRow((ElementRow) elem);
				// point rowIndex at last row
				this.rowIndex = this.table.getRowCount() - 1;
				// point cellIndex at first cell of new row
				this.cellIndex = 0;
				this.listBody = null;
				break;

			// can add any other element to a cell's ListBody
			default:
				listBody.append(elem);

		}
	}

	// TODO more support for Table elements to attempt to insert gracefully
	void insertElement(int index, Element elem) {
		// Inserting works only within the current listBody. Types 2, 15 and 16 are always
		// rejected.
		switch (elem.getType()) {
			case 2:
			case 15:
			case 16:
				throw new IllegalArgumentException("Cannot insert Element of type " +
						elem.getClass() + " to the front of the body");
			default:
				listBody.insertAt(index, elem);

		}
	}

	/**
	 * This needs at least one row, and the last row must have at least one cell.
	 */
	public void moveToEnd() {
		this.rowIndex = table.getRowCount() - 1;
		this.cellIndex = this.currentRow().getCellCount() - 1;
		this.listBody = this.currentCell().getBody();
	}

	public void seek(int rowInd, int cellInd) {
		this.rowIndex = rowInd;
		if (this.currentRow().getCellCount() == 0) {
			this.cellIndex = -1;
			this.listBody = null;
		} else {
			// A cellInd of -1 selects the last cell of the row.
			this.cellIndex = cellInd != -1 ? cellInd : this.currentRow().getCellCount() - 1;
			this.listBody = this.currentCell().getBody();
		}
	}

	/**
	 * The pool belongs to this instance. snapshot takes bodies from it, and recycle returns bodies
	 * to it.
	 */
	private Stack<ListBody> bodyPool = new Stack<ListBody>();

	public TableBody snapshot() {
		TableBody rtn = new TableBody();
		if (this.table == null) {
			rtn.table = null;
		} else {
			// The copy keeps rows only up to the current row.
			rtn.table = this.table.copyToRow(this.rowIndex);
		}
		rtn.rowIndex = this.rowIndex;
		rtn.cellIndex = this.cellIndex;

		if (this.listBody == null) {
			rtn.listBody = null;
		} else if (bodyPool.size() > 0) {
			rtn.listBody = bodyPool.pop();
		} else {
			// The snapshot gets an empty body, not a copy of the current body's contents.
			rtn.listBody = new ListBody();
		}
		rtn.elementBody = this.elementBody;
		return rtn;
	}

	/**
	 * The body is cleared and detached before pooling, but listBody still refers to it afterward.
	 */
	public void recycle() {
		if (this.listBody != null) {
			listBody.clear();
			listBody.setOwner(null);
			bodyPool.push(listBody);
		}
	}


	/**
	 * The table and listBody are shared, not copied. elementBody is not carried over and stays
	 * null.
	 */
	public TableBody shallowCopy() {
		TableBody rtn = new TableBody();
		rtn.table = this.table;
		rtn.rowIndex = this.rowIndex;
		rtn.cellIndex = this.cellIndex;
		rtn.listBody = this.listBody;
		return rtn;
	}

	/**
	 * This pulls the indexes back into range after rows or cells are removed, then re-points
	 * listBody at the current cell.
	 */
	public void clampPosition() {
		if (this.table == null) {
			// nop
			return;
		} else if (this.table.getRowCount() == 0) {
			// just the table
			this.listBody = null;
			this.cellIndex = -1;
			this.rowIndex = -1;
		} else {
			// body is in a row and cell somewhere
			if (this.rowIndex > this.table.getRowCount() - 1) {
				this.rowIndex = this.table.getRowCount() - 1;
				this.cellIndex = this.currentRow().getCellCount() - 1;
			}
			this.cellIndex = Math.min(this.cellIndex, this.currentRow().getCellCount() - 1);
			if (this.cellIndex >= 0) {
				this.listBody = this.currentCell().getBody();
			} else {
				this.listBody = null;
			}
		}
	}

	/**
	 * Absent fields keep Java defaults: null references, and index 0 rather than -1.
	 */
	public TableBody(final TableBodyFields fields) {

		if (fields.listBody != null) this.listBody = fields.listBody;
		if (fields.table != null) this.table = fields.table;
		if (fields.elementBody != null) this.elementBody = fields.elementBody;
		if (fields.rowIndex != null) this.rowIndex = fields.rowIndex;
		if (fields.cellIndex != null) this.cellIndex = fields.cellIndex;

	}

}
