/*
 * Records one grid slot: its table cell element and source list, its row and column indices,
 * whether it starts or ends a span, and a visited flag starting false.
 */
package chart2;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.table.ElementCell;

public class GridCell {
	public ElementCell element;
	public ElementList source;
	public int rowIndex;
	public int colIndex;
	public boolean startsSpan;
	public boolean endsSpan;
	public boolean visited;

	public GridCell(ElementCell element, ElementList source, int rowIndex, int colIndex, boolean startsSpan, boolean endsSpan) {
		this.element = element;
		this.source = source;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.startsSpan = startsSpan;
		this.endsSpan = endsSpan;
		this.visited = false;
	}
}
