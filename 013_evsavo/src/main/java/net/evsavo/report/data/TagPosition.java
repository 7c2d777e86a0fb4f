/*
 * Mutable holder that pairs an end tag with a row and a column.
 */
package net.evsavo.report.data;

import net.evsavo.tags.BaseTag;

public class TagPosition {
	public BaseTag endTag;
	public int row;
	public int col;

	public TagPosition(BaseTag endTag, int row, int col) {
		this.endTag = endTag;
		this.row = row;
		this.col = col;
	}
}
