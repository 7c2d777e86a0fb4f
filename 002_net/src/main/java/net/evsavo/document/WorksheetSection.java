/*
 * Per-worksheet section that stores the sheet name, the page-fit, scale and zoom settings, the
 * body's corner cells, per-column widths, registered cell ranges and textbox part names. Ranges
 * are added open-ended by addCellRange, closed later through CellRange.setEnd, and looked up by
 * findCellRange. Column widths are filled in by index with setColWidth. Equality and hashing use
 * only the name and the two corner points.
 */
package net.evsavo.document;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.TraceException;

//=====================================per-worksheet information========================================
public class WorksheetSection extends ElementSection implements Serializable {

	//----------------------------------------------------------------------------
	// static
	//----------------------------------------------------------------------------
	private static final long serialVersionUID = 1;

	//----------------------------------------------------------------------------
	// members
	//----------------------------------------------------------------------------
	private String name;
	private IntProperty height; // height of row - 300 is default
	private BoolProperty fitToPage;
	private IntProperty fitToWidth;
	private IntProperty fitToHeight;
	private IntProperty scale;
	private IntProperty zoom;
	private boolean isHidden;
	/**
	 * Point x holds the column and y the row, the same layout CellRange uses.
	 */
	private Point upperLeft; // (column, row) of the upper left in the body
	private Point lowerRight; // (column, row) of the lower right in the body
	/**
	 * ColWidth entries indexed by column number; setColWidth fills any gaps with placeholders.
	 */
	private ArrayList cols;

	// cell ranges registered through addCellRange
	private ArrayList forEaches;

	// textbox part names
	private ArrayList tbParts;

	public int test;
	public int test2;

	/**
	 * The returned range is the same object stored in the list, so a later setEnd on it changes
	 * what findCellRange sees.
	 */
	public CellRange addCellRange(int row, int col) {
		CellRange ret = new CellRange(row, col);
		forEaches.add(ret);
		return (ret);
	}

	/**
	 * Scans every range and keeps the last match, so when ranges overlap the one registered latest
	 * wins; returns null when no range covers the cell.
	 */
	public CellRange findCellRange(int row, int col) {
		CellRange match = null;

		for (Iterator it = forEaches.iterator(); it.hasNext();) {
			CellRange cr = (CellRange) it.next();

			if (row < cr.getStart().y || cr.getEnd().y < row)
				continue; // at least part of row must be covered to be relevant

			if (cr.getStart().y == cr.getEnd().y) {
				// only one row
				if (cr.getStart().x <= col && col <= cr.getEnd().x)
					match = cr;
			} else {
				// A multi-row range covers its start row from the start column rightward, every
				// row strictly between, and its end row up to the end column. For example, with
				// start (row 2, col 3) and end (row 4, col 1), row 2 col 5 and row 3 col 0 match,
				// but row 4 col 2 does not. An unclosed range has its end at Integer.MAX_VALUE, so
				// it covers every later row.
				if (cr.getStart().y == row && cr.getStart().x <= col || cr.getStart().y < row
						&& row < cr.getEnd().y || cr.getEnd().y == row && col <= cr.getEnd().x)
					match = cr;
			}
		}

		return (match);
	}

	public void addTbPart(String partName) {
		tbParts.add(partName);
	}

	/**
	 * Part numbers at or above the list size yield null, while negative ones throw from
	 * ArrayList.get.
	 */
	public String getTbPart(int partNum) {
		return (partNum < tbParts.size() ? (String) tbParts.get(partNum) : null);
	}

	public WorksheetSection(DocumentSettings documentSettings, String newName) {
		super(documentSettings);
		name = newName;
		height = new IntProperty(300);
		fitToPage = new BoolProperty(false);
		fitToWidth = new IntProperty(1);
		fitToHeight = new IntProperty(999);
		scale = new IntProperty(100);
		zoom = new IntProperty(100);
		isHidden = false;
		upperLeft = new Point();
		lowerRight = new Point();
		cols = new ArrayList();
		forEaches = new ArrayList();
		tbParts = new ArrayList();
	}

	public WorksheetSection(ElementSection parent, String newName) {
		super(parent, true);
		name = newName;
		height = new IntProperty(300);
		fitToPage = new BoolProperty(false);
		fitToWidth = new IntProperty(1);
		fitToHeight = new IntProperty(999);
		scale = new IntProperty(100);
		zoom = new IntProperty(100);
		isHidden = false;
		upperLeft = new Point();
		lowerRight = new Point();
		cols = new ArrayList();
		forEaches = new ArrayList();
		tbParts = new ArrayList();
	}

	//----------------------------------------------------------------------------
	// Copies an existing worksheet section.
	//     ss				- other (source) worksheet
	//     withElementInfo	- true to copy Element data
	//----------------------------------------------------------------------------
	public WorksheetSection(WorksheetSection ss, boolean withElementInfo) {
		// The lists are new ArrayLists holding the same element objects, so CellRange and ColWidth
		// instances are shared with the source, and a setEnd on a shared range shows in both
		// sections.
		super(ss, withElementInfo);

		name = ss.name;
		height = new IntProperty(ss.height);
		fitToPage = new BoolProperty(ss.fitToPage);
		fitToWidth = new IntProperty(ss.fitToWidth);
		fitToHeight = new IntProperty(ss.fitToHeight);
		scale = new IntProperty(ss.scale);
		zoom = new IntProperty(ss.zoom);
		isHidden = ss.isHidden;
		upperLeft = new Point(ss.upperLeft);
		lowerRight = new Point(ss.lowerRight);
		cols = new ArrayList(ss.cols);
		forEaches = new ArrayList(ss.forEaches);
		tbParts = new ArrayList(ss.tbParts);
	}

	//----------------------------------------------------------------------------
	// equals (object)
	// definitions for hash.
	//----------------------------------------------------------------------------
	public boolean equals(Object ro) {
		// Compares only the corner points and the name; settings, columns and ranges take no part,
		// which matches hashCode.
		WorksheetSection r;
		if (!(ro instanceof WorksheetSection))
			return (false);
		r = (WorksheetSection) ro;

		if (!r.upperLeft.equals(upperLeft))
			return (false);
		if (!r.lowerRight.equals(lowerRight))
			return (false);
		if (!r.name.equals(name))
			return (false);
		return (true);
	}

	public int hashCode() {
		return (name.hashCode() ^ upperLeft.hashCode() ^ lowerRight.hashCode());
	}

	//----------------------------------------------------------------------------
	// Creates a copy of the current element, always including the Element data.
	//     withElementInfo	- not used
	//     Returns: new element
	//----------------------------------------------------------------------------
	public Element copy(boolean withElementInfo) {
		return (new WorksheetSection(this, true));
	}

	/**
	 * ElementStack.addElement treats code 28 like 20: the section becomes the one later header
	 * elements read from, and it is still inserted into the current list.
	 */
	public int getTypeCode() {
		return (28);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IntProperty getHeight() {
		return height;
	}

	public BoolProperty getFitToPage() {
		return fitToPage;
	}

	public IntProperty getFitToWidth() {
		return fitToWidth;
	}

	public IntProperty getFitToHeight() {
		return fitToHeight;
	}

	public IntProperty getScale() {
		return scale;
	}

	public IntProperty getZoom() {
		return zoom;
	}

	public boolean isHidden() {
		return isHidden;
	}

	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	/**
	 * The Point is stored, not copied, so later changes the caller makes to it show in this
	 * section.
	 */
	public void setUpperLeft(Point value) {
		upperLeft = value;
	}

	public void setLowerRight(Point value) {
		lowerRight = value;
	}

	public static class CellRange implements Serializable {
		private Point start;
		private Point end;

		/** set the start row/column. End is unknown right now. */
		public CellRange(int row, int col) {
			start = new Point(col, row);
			end = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		public Point getStart() {
			return (start);
		}

		public Point getEnd() {
			return (end);
		}

		public void setEnd(int row, int col) {
			end.x = col;
			end.y = row;
		}
	}

	public static class ColWidth implements Serializable {
		private int type;
		private int width;

		public ColWidth(int inType, int inWidth) {
			type = inType;
			width = inWidth;
		}

		public int getType() {
			return type;
		}

		public int getWidth() {
			return width;
		}
	}

	/**
	 * Example: with two stored columns, setColWidth(4, t, w) appends placeholders at 2 and 3 and
	 * then the width at 4. A col below the size replaces that entry after a trace call.
	 */
	public void setColWidth(int col, int type, int width) {
		while (cols.size() < col) {
			// add placeholders for skipped columns.
			cols.add(new ColWidth(0, 1057));
		}
		if (cols.size() == col)
			cols.add(new ColWidth(type, width));
		else {
			TraceException.trace();
			cols.set(col, new ColWidth(type, width));
		}
	}

	/**
	 * Throws IndexOutOfBoundsException for a col at or above getColCount.
	 */
	public ColWidth getColWidth(int col) {
		return ((ColWidth) cols.get(col));
	}

	public int getColCount() {
		return (cols.size());
	}

	/** remove all the columns after col (those with index>=col) */
	public void truncateCols(int col) {
		if (cols.size() <= col)
			return;
		// Clearing the subList view removes the entries from cols itself, and trimToSize then
		// shrinks its capacity.
		cols.subList(col, cols.size()).clear();
		cols.trimToSize();
	}

	public String toString() {
		return "{worksheet:" + name + "}";
	}
}
