package net.evsavo.document;

import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;

//============================ElementStack
//
//Keeps track of a stack of containers.
//	
public class ElementStack {

	/**
	 * TableCursor per level: index 0 is the base and the last entry is the top, so depth() equals
	 * size.
	 */
	private LinkedList cursors;
	private ElementSection section;

	/**
	 * Leaves the stack empty; only copy() uses it, and it fills every level.
	 */
	private ElementStack() {
		cursors = new LinkedList<TableCursor>();
		section = null;
	}

	//----------------------------------------------------------------------------
	// ElementStack(LinkedList list, ElementSection temp)
	//     list			- list when stack is empty
	//     temp			- parent section of list when stack is empty
	// Constructs a container stack with a given item as the base.
	//----------------------------------------------------------------------------
	public ElementStack(LinkedList list, ElementSection temp) {
		// The stack always starts with one base cursor, so getLast works right after construction.
		cursors = new LinkedList();
		cursors.add(new TableCursor(list));
		section = temp;
	}

	//----------------------------------------------------------------------------
	// void pushTable(ElementTable table)
	//     table			- new table at the top of level
	// Adds a new table to the top of the stack.
	//----------------------------------------------------------------------------
	public void pushTable(ElementTable table) {
		cursors.add(new TableCursor(table));
		// The new table's cursor starts at its last cell.
		topCursor().moveToLastCell();
	}

	public void setTopLeft(int row, int col) {
		topCursor().setPosition(row, col);
	}

	//----------------------------------------------------------------------------
	// addElement(Element element)
	//     element	- element to add to container
	// Adds an element to the stack.
	//----------------------------------------------------------------------------
	public void addElement(Element element) {
		// Codes 15, 29, 31 and 5 insert the element into the current level and then push a level
		// for it. Codes 17, 22, 25, 30 and 33 pop one level, and each must pair with an earlier
		// push. Codes 18 and 19 are ignored. All other codes are only inserted.
		switch (element.getTypeCode()) {
		case 20:
		case 28:
			// Section elements are also inserted into the current list. Later header elements read
			// from this section, or from the one given to the constructor.
			section = (ElementSection) element;
			break;
		case 15:
			// table: add it to the parent and make new stack at that level
			((TableCursor) cursors.getLast()).insertElement(element);
			cursors.add(new TableCursor((ElementTable) element));
			return;
		case 18:
		case 19:
			return;
		case 29:
			((TableCursor) cursors.getLast()).insertElement(element);
			cursors.add(new TableCursor((ElementTextbox) element)); // add new list at this level
			return;
		case 31:
			((TableCursor) cursors.getLast()).insertElement(element);
			cursors.add(new TableCursor((ElementContentControl) element)); // add new list at this level
			return;
		case 17:
		case 22:
		case 25:
		case 30:
		case 33:
			popLevel(); // exiting a container - return to stack level before it
			return;
		case 21:
			// header: push the header's element list
			cursors.add(new TableCursor(section.getHeader(((ElementHeader) element).getHeaderInd()).getBody()));
			return;
		case 5:
			// field
			((TableCursor) cursors.getLast()).insertElement(element);
			cursors.add(new TableCursor((ElementField) element));
			return;
		}

		((TableCursor) cursors.getLast()).insertElement(element);
	}

	//----------------------------------------------------------------------------
	// int insertEoln(ElementEoln element, int ignoreTlv)
	//     element		- element to insert
	//     ignoreTlv	- element type to skip at the end of the list
	// Inserts an EOLN at the current level, but after any trailing elements
	// of type ignoreTlv. Returns the index it was inserted at.
	//----------------------------------------------------------------------------
	public int insertEoln(ElementEoln element, int ignoreTlv) {
		// go from end and insert after the last item NOT of type ignoreTlv
		LinkedList list = ((TableCursor) cursors.getLast()).getElements();
		int i;
		// The scan stops at index 0, so the first element is never skipped. Example: types [A, X,
		// X] with X as ignoreTlv insert at 1. An empty list inserts at 0.
		for (i = list.size() - 1; i > 0 && (((Element) list.get(i)).getTypeCode() == ignoreTlv); i--)
			;

		list.add(i + 1, element);
		return (i + 1);
	}

	//----------------------------------------------------------------------------
	// int getEmptyState()
	//      returns 0 at the base level, 2 if the top level has no table, else 1
	//----------------------------------------------------------------------------
	public int getEmptyState() {
		// A size of 1 means only the base cursor remains.
		if (cursors.size() <= 1)
			return (0);
		if (topCursor().getTable() == null)
			return (2);

		return (1);
	}

	//----------------------------------------------------------------------------
	// int depth()
	// Return how deep (level) we are in tables/list.
	//      returns depth()
	//----------------------------------------------------------------------------
	public int depth() {
		return (cursors.size());
	}

	//----------------------------------------------------------------------------
	// popLevel()
	// Exits the current level. If the two last elements of the list below are
	// equal tables, the rows of the last one are appended to the one before it.
	//----------------------------------------------------------------------------
	public void popLevel() {
		// After popping, two adjacent equal tables at the new top are merged.
		cursors.removeLast();

		LinkedList elements = currentList();
		if ((elements.size() < 2) || (((Element) elements.getLast()).getTypeCode() != 15)
				|| (((Element) elements.get(elements.size() - 2)).getTypeCode() != 15))
			return; // not two tables in a row

		ElementTable tabOld = (ElementTable) elements.get(elements.size() - 2);
		ElementTable tabNew = (ElementTable) elements.getLast();
		if (!(tabOld.equals(tabNew)))
			return; // not same table type

		// The tables are the same. Merge the last table into the previous one
		int endRow = tabOld.getNumRows();
		tabOld.addRows(tabNew);
		for (int i = endRow; i < tabOld.getNumRows(); i++)
			// new rows are no longer headers
			tabOld.getRow(i).getIsHeader().setValue(false);

		elements.removeLast();
	}

	//----------------------------------------------------------------------------
	// LinkedList currentList()
	//     returns Returns the current list we are added elements to.
	//----------------------------------------------------------------------------
	public LinkedList currentList() {
		return (topCursor().getElements());
	}

	//----------------------------------------------------------------------------
	// LinkedList listAt(int pos)
	//     pos		- position of stack to retrieve from base (0)
	//     returns ref to the list at position pos
	//----------------------------------------------------------------------------
	public LinkedList listAt(int pos) {
		return (cursorAt(pos).getElements());
	}

	public Element currentElement() {
		return (topCursor().lastElement());
	}

	public Element currentContainer() {
		// Removes the last element from the top list as well as returning it.
		return (topCursor().removeLastElement());
	}

	protected TableCursor cursorAt(int level) {
		return ((TableCursor) cursors.get(level));
	}

	protected TableCursor topCursor() {
		return ((TableCursor) cursors.getLast());
	}

	public ElementTable currentTable() {
		return (topCursor().getTable());
	}

	//----------------------------------------------------------------------------
	// ElementTable tableAt(int level)
	//     level	- level of stack to retrieve
	//     returns Returns the table for the level or null.
	//----------------------------------------------------------------------------
	public ElementTable tableAt(int level) {
		return (cursorAt(level).getTable());
	}

	public ElementBodyHolder markerAt(int level) {
		return (cursorAt(level).getContainerRow());
	}

	public boolean isCurrentFlagged() {
		return (topCursor().hasTable());
	}

	public boolean hasAnyMarker() {
		for (int i = 0; i < cursors.size(); i++)
			if (tableAt(i) != null)
				return (true);

		return (false);
	}

	//----------------------------------------------------------------------------
	// int insertIndex()
	//     returns number of rows indiciting where the new data goes
	//----------------------------------------------------------------------------
	public int insertIndex() {
		return (addRows(cursors.size() - 1));
	}

	//----------------------------------------------------------------------------
	// int addRows(int level)
	//      level	- depth to return
	//      returns number of rows indiciting where the new data goes
	//----------------------------------------------------------------------------
	public int addRows(int level) {
		// Level 0 and levels past the top return 0.
		if (level <= 0 || cursors.size() <= level)
			return (0); // table on top, do not allow rows above

		TableCursor level2 = cursorAt(level);
		TableCursor level1 = cursorAt(level - 1);

		// find the index of the current container in the level below
		ElementBodyHolder containerRow = topCursor().getContainerRow();
		Element current = (containerRow != null ? (Element) containerRow : level2.getTable());
		int nRowsAdded = level1.getElements().size() - 1;
		for (ListIterator it = level1.getElements().listIterator(level1.getElements().size()); it.hasPrevious();) {
			Object prev = it.previous();
			if ((Element) prev == current)
				return (nRowsAdded);
			nRowsAdded--;
		}

		// Not finding the container is asserted; the fallback is the last index.
		AssertException._assert(false);
		return (level1.getElements().size() - 1);
	}

	//----------------------------------------------------------------------------
	// boolean isLevelFlagged(int level)
	//      level	- level of stack to check
	//      returns true if the level has a table
	//----------------------------------------------------------------------------
	public boolean isLevelFlagged(int level) {
		return (cursorAt(level).hasTable());
	}

	public ElementRow currentRow() {
		return (topCursor().currentRow());
	}

	public ElementRow rowAt(int level) {
		return (cursorAt(level).currentRow());
	}

	public int currentIndex() {
		return (topCursor().getRowIndex());
	}

	public int indexAt(int level) {
		return (cursorAt(level).getRowIndex());
	}

	public void setBottomRight(int row, int col) {
		topCursor().setPosition(row, col);
	}

	public ElementCell currentCell() {
		return (topCursor().currentCell());
	}

	public int currentColumn() {
		return (topCursor().getCellIndex());
	}

	/**
	 * Each level is snapshotted; section is shared with the copy.
	 */
	public ElementStack copy() {
		ElementStack ret = new ElementStack();
		for (int i = 0; i < cursors.size(); ++i)
			ret.cursors.add(((TableCursor) cursors.get(i)).snapshot());
		ret.section = section;
		return ret;
	}

	/**
	 * Clamps the cursor at every level, from the base to the top.
	 */
	public void resetAll() {
		for (int i = 0; i < cursors.size(); ++i)
			((TableCursor) cursors.get(i)).clamp();
	}

	/**
	 * Cursor within a table: the cursor of this stack's levels, over this package's ElementTable,
	 * ElementRow and ElementCell.
	 */
	private static class TableCursor {

	  private LinkedList    elements;   // current element list or NULL if any.
	  private ElementTable     table;      // current table if any.
	  private ElementBodyHolder containerRow;    // contaner (text, field or textbox) we are within, NULL if none.
	  private int     rowIndex;   // current row, counting secondary headers.
	  private int     cellIndex;  // current col, 0 to n. Note that if no more elements we have not gone to next cell yet.

	  /**
	   * Constuctor.
	   */
	  private TableCursor() {
	  }
  
	  /**
	   * Cursor over a list of elements.
	   * 
	   * @param list body
	   */
	  public TableCursor(LinkedList list) {
	    elements = list;
	  }
  
	  /**
	   * Within text or field or texbbox.
	   * 
	   * @param cont container
	   */
	  public TableCursor(ElementBodyHolder cont) {
	    containerRow = cont;
	    elements = containerRow.getElementBody();
	  }
  
	  /**
	   * -1 for both indexes means no row or cell yet. elements stays null until a row and then a cell
	   * are inserted.
	   */
	  public TableCursor(ElementTable nt) {
	    table = nt;
	    cellIndex = -1;
	    rowIndex = -1;
	  }
  
	  public ElementTable getTable() {
	    return table;
	  }

	  /**
	   * @return the containerRow
	   */
	  public ElementBodyHolder getContainerRow() {
	    return containerRow;
	  }

	  public boolean hasTable() {
	    return table != null;
	  }
  
	  public ElementRow currentRow() {
	    // Requires a table and a rowIndex inside it.
	    return table.getRow(rowIndex);
	  }
  
	  public int getRowIndex() {
	    return rowIndex;
	  }
  
	  public ElementCell currentCell() {
	    return currentRow().getCell(cellIndex);
	  }
  
	  public int getCellIndex() {
	    return cellIndex;
	  }
  
	  public LinkedList getElements() {
	    return elements;
	  }
  
	  /** Last element, current row, or current table if no rows, or NULL. */
	  public Element lastElement() {
    
	    // if there are elements return the last one.
	    if (elements != null && elements.size() > 0) {
	      return (Element)elements.getLast();
	    }
    
	    // if no table or no rows return table (could be null), 
	    // else current row or current cell.
	    if (table == null)
	      return null;
	    if (table.getNumRows() == 0)
	      return table;
	    final ElementRow row;
	    row = currentRow();
	    if (row.getNumCells() == 0)
	      return row;
	    return currentCell();
	  }
  
  
	  /**
	   * Removal runs in reverse of building: body elements first, then the current cell, then an empty
	   * row, and finally the table itself.
	   */
	  public Element removeLastElement() {
	    Element e;
	    if (elements != null && elements.size() > 0)
	      return (Element)elements.removeLast();
	    if (table == null)
	      return null;
    
	    // With no rows left the table itself is removed, and the cursor holds neither table nor
	    // elements.
	    if (table.getNumRows() == 0) {
	      e = table;
	      table = null;
	      elements = null;
	      return e;
	    }
	    final ElementRow row;
	    row = currentRow();
    
	    if (row.getNumCells() == 0) {
	      table.deleteRows(rowIndex, 1);
	      // After an empty row is deleted, the cursor moves to the last cell of the row before it.
	      rowIndex--;
	      cellIndex = rowIndex >= 0 ? table.getRow(rowIndex).getNumCells() - 1 : -1;
	      elements = cellIndex >= 0 ? currentCell().getBody() : null;
	      return row;
	    }
	    final ElementCell cell;
	    cell = currentCell();
	    // Deleting the cell moves the cursor to the previous cell of the same row, or -1 if it was the
	    // first.
	    row.deleteCells(cellIndex, 1);
	    cellIndex--;
	    elements = cellIndex >= 0 ? currentCell().getBody() : null;
	    return cell;
	  }
  
	  void insertElement(final Element e) {
    
	    switch (e.getTypeCode()) {
	    // A nested table is a plain element of the current body, not a row or cell of this table.
	    case 15: // table
	      elements.add(e);
	      break;
	    case 16: // row
	      table.addRow((ElementRow)e);
	      rowIndex = table.getNumRows() - 1;
	      // A new row has no cell yet, so elements is cleared until a cell is inserted.
	      cellIndex = 0;
	      elements = null;
	      break;
	    case 2: // cell
	      final ElementRow row = currentRow();
	      row.addCell((ElementCell)e);
	      cellIndex = row.getNumCells() - 1;
	      // Later elements go into the new cell's body.
	      elements = currentCell().getBody();
	      break;
	    default:   // other
	      // Other elements need a current body; a cursor sitting on a row with no cell has none.
	      TraceException.traceIf(elements == null);
	      elements.add(e);
	      break;
	    }
	  }
  
	  public void moveToLastCell() {
	    // Requires at least one row, and a last row with at least one cell.
	    rowIndex = table.getNumRows() - 1;
	    cellIndex = currentRow().getNumCells() - 1;
	    elements = currentCell().getBody();
	  }
  
	  public void setPosition(final int row, final int cell) {
	    rowIndex = row;
	    if (currentRow().getNumCells() == 0) {
	      cellIndex = -1;
	      elements = null;
	    }
	    else {
	      // -1 selects the last cell of the row.
	      cellIndex = cell != -1 ? cell : currentRow().getNumCells() - 1;
	      elements = currentCell().getBody();
	    }
	  }
  
	  /**
	   * Get a snapshot of the cursor for Undo purposes.
	   * 
	   * @return snapshot
	   */
	  public TableCursor snapshot() {
	    final TableCursor gi = new TableCursor();
	    // The table is taken as a snapshot and the indexes are kept as they are.
	    if (table == null)
	      gi.table = null;
	    else
	      gi.table = table.snapshot(); 
	    gi.rowIndex = rowIndex;
	    gi.cellIndex = cellIndex;
	    if (elements == null)
	      gi.elements = null;
	    else {
	    // the row or cell may have been deleted by another merge, so just create an empty
	    // list allowing any editing to occur without "redoing" the local work.
	      gi.elements = new LinkedList();
	    }
	    return gi;
	  }
  
	  /**
	   * Clamp the cursor to the valid range (e.g., if delete a row, and we are in that row, move the cursor up to the
	   * last cell in the new last row (same row index).
	   */
	  public void clamp() {
	    // A cursor over a plain list or container has no table and nothing to clamp.
	    if (table == null)
	      return;
    
	    // if 0 rows, no more table.
	    if (table.getNumRows() == 0) {
	      elements = null;
	      cellIndex = -1;
	      rowIndex = -1;
	      return;
	    }
	    // if we "ran off" the end, move back.
	    if (rowIndex > table.getNumRows() - 1) {
	      // Example: with 3 rows and rowIndex 4, the cursor moves to row 2 and its last cell.
	      rowIndex = table.getNumRows() - 1;
	      cellIndex = currentRow().getNumCells() - 1;
	    }
	    // In an empty row cellIndex becomes -1, and elements is then null.
	    cellIndex = Math.min(cellIndex, currentRow().getNumCells() - 1);
	    if (cellIndex >= 0)
	      elements = currentCell().getBody();
	    else
	      elements = null;  
	  }
  
	}
}
