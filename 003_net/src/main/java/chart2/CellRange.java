/*
 * Pairs a start and end CellLocation marking a span of grid cells.
 */
package chart2;

public class CellRange {
	public CellLocation start;
	public CellLocation end;

	public CellRange(CellLocation start, CellLocation end) {
		this.start = start;
		this.end = end;
	}

}
