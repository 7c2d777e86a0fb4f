package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.env.TraceException;

/**
 * Cursor within a table.
 */
class TableCursor {

  private LinkedList    elements;   // current element list or NULL if any.
  private ElementTable     table;      // current table if any.
  private BodyHolder       containerRow;    // contaner (text, field or textbox) we are within, NULL if none.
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
  public TableCursor(BodyHolder cont) {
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
  public BodyHolder getContainerRow() {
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
    
    switch (e.getType()) {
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
