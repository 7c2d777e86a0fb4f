/*
 * Pairs a grid row and column with an associated BaseTag.
 */
package chart2;

import net.evsavo.tags.BaseTag;

public class CellLocation {
	public int row; 
	public int column;
	public BaseTag tag;

	public CellLocation(int row, int column, BaseTag tag) {
		this.row = row;
		this.column = column;
		this.tag = tag;
	}
}
