package chart2;

import net.evsavo.document.DequeList;

/**
 * Represents a 2-D data model for a Word table element with support for
 * user data items in table cells.
 */
public class TableGrid {

	// data model
	public GridCell[][] cells;
	public DequeList document;
	public Boolean[] rowFlags; 

	/**
	 * Stores the given references without copying; rowFlags entries are Boolean objects and may be
	 * null.
	 */
	public TableGrid(GridCell[][] cells, DequeList document, Boolean[] rowFlags) {
		this.cells = cells;
		this.document = document;
		this.rowFlags = rowFlags;
	}

}
