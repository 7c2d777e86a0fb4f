package chart2;

import net.evsavo.document.DocumentElementIterator;

/**
 * Maintains both an iterator and a reference to the source grid.
 */
public class IteratorSpan {
	public CellIterator iterator;
	public DocumentElementIterator grid;
	public int startRow;
	public int startCol;
	
	/**
	 * Holds the given iterator itself, not a copy, so advancing either reference moves the same
	 * position.
	 */
	public IteratorSpan(CellIterator iterator, DocumentElementIterator grid, int startRow, int startCol) {
		this.iterator = iterator;
		this.grid = grid;
		this.startRow = startRow;
		this.startCol = startCol;
	}
}
