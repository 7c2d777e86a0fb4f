package net.evsavo.document;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import net.evsavo.env.DebugTrap;

/**
 * A spreadsheet worksheet.
 */
public class Worksheet extends ElementSection implements Serializable {

	/**
	 * Only the sheet name and the two corner points take part in equals and hashCode. Sizing,
	 * zoom, hidden state, column widths and ranges are ignored.
	 */
	private static final long serialVersionUID = 1L;

	private String name;

	private IntProperty height;
	/** whether we scale the sheet */
	private BoolProperty fitToPage;
	/** The width we try to scale the sheet to */
	private IntProperty fitToWidth;
	/** The height we try to scale the sheet to */
	private IntProperty fitToHeight;
	/** scale in percent */
	private IntProperty scale;
	/** zoom in percent */
	private IntProperty zoom;
	/** is the sheet hidden */
	private boolean isHidden;

	private Point upperLeft;
	private Point lowerRight;

	private ArrayList cols;

	/** A range of cells treated as a for each. */
	public static class CellRange implements Serializable {
		/**
		 * Points hold the column in x and the row in y, the reverse of the constructor's (row,
		 * col) order.
		 */
		private Point start;
		private Point end;

		/**
		 * Constructor
		 */
		public CellRange(int row, int col) {
			start = new Point(col, row);
			// Both coordinates default to Integer.MAX_VALUE, so a range with no end set runs to
			// the end of the sheet.
			end = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		}

		/**
		 * Get the starting cell.
		 *
		 * @return the start point of the range.
		 */
		public Point getStart() {
			return start;
		}

		/**
		 * Get the ending cell.
		 *
		 * @return the end point of the range.
		 */
		public Point getEnd() {
			return end;
		}

		/**
		 * Set the ending cell. The default is integer max, so if not set it is assumed to end at the end of the
		 * worksheet.
		 */
		public void setEnd(int row, int col) {
			// This changes the existing Point in place, so callers holding the result of getEnd
			// see the new value.
			end.x = col;
			end.y = row;
		}

	}

	private ArrayList forEaches;

	/**
	 * Add a range to be treated as a for each.
	 *
	 * @param row starting row (0 based)
	 * @param col starting col (0 based)
	 * @return the CellRange we added
	 */
	public CellRange addCellRange(int row, int col) {
		CellRange cr = new CellRange(row, col);
		forEaches.add(cr);
		return cr;
	}

	/**
	 * Find the range setting for a given cell.
	 *
	 * @param row cell row (0 based)
	 * @param col cell col (0 based)
	 * @return CellRange or null if not a for each
	 */
	public CellRange findCellRange(int row, int col) {
		// Every range is checked and the last matching one wins, so a range added later overrides
		// an earlier one on shared cells. An empty list returns null.
		CellRange ret = null;
		CellRange ox;
		for (Iterator it = forEaches.iterator(); it.hasNext(); ) {
			ox = (CellRange) it.next();
			if (row < ox.getStart().y)
				continue; // above the range.
			if (ox.getEnd().y < row)
				continue; // below the range.
			// A one-row range must bound the column on both sides. The multi-row test below checks
			// only the start column on the first row.
			if (ox.getStart().y == ox.getEnd().y) {
				if (ox.getStart().x > col || col > ox.getEnd().x)
					continue; // to the side of the range.
				ret = ox; // (special case) all on 1 row.
				continue;
			}
			// if on the first line and to the right of the start
			if (!((ox.getStart().y == row && ox.getStart().x <= col)
					// or a full row inside the range
					|| (ox.getStart().y < row && row < ox.getEnd().y)
					// or on the last line and to the left of the end.
					|| (ox.getEnd().y == row && col <= ox.getEnd().x)))
				continue;
			ret = ox;
		}
		return ret;
	}

	/**
	 * Construct -----------------------------------------------------------------
	 */
	public Worksheet(DocumentSettings x, String name) {
		super(x);
		this.name = name;
		// Defaults are a height of 300, fit to 1 page wide by 999 high (off until fitToPage is
		// set), and 100 percent scale and zoom.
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
	}

	/**
	 * Constructor
	 */
	public Worksheet(ElementSection x, String name)
	{
		super(x, true);
		this.name = name;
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
	}

	/**
	 * copy Constructor
	 */
	public Worksheet(Worksheet copy) {
		// The column list is a shallow copy, which is enough because ColWidth has no setters. Cell
		// ranges are not copied, so the copy starts with none.
		super(copy, true);
		name = copy.name;
		height = new IntProperty(copy.height);
		fitToPage = new BoolProperty(copy.fitToPage);
		fitToWidth = new IntProperty(copy.fitToWidth);
		fitToHeight = new IntProperty(copy.fitToHeight);
		scale = new IntProperty(copy.scale);
		zoom = new IntProperty(copy.zoom);
		isHidden = copy.isHidden;
		upperLeft = new Point(copy.upperLeft);
		lowerRight = new Point(copy.lowerRight);
		cols = new ArrayList();
		cols.addAll(copy.cols);
		forEaches = new ArrayList();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Worksheet))
			return false;
		Worksheet ws = (Worksheet) obj;
		if (!ws.upperLeft.equals(upperLeft))
			return false;
		if (!ws.lowerRight.equals(lowerRight))
			return false;
		// A null name throws here and in hashCode.
		return ws.name.equals(name);
	}

	public int hashCode() {
		return name.hashCode() ^ upperLeft.hashCode() ^ lowerRight.hashCode();
	}

	/**
	 * copy
	 */
	public Element copy(boolean deep) {
		// The deep flag is ignored and every copy goes through the copy constructor.
		return new Worksheet(this);
	}

	public int getTypeCode() {
		return 28;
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

	public void setHidden(boolean hidden) {
		isHidden = hidden;
	}

	/**
	 * This keeps the caller's Point, not a copy. Changing that Point later changes equals and
	 * hashCode, so don't mutate it while the sheet is a hash key.
	 */
	public void setUpperLeft(Point upperLeft) {
		this.upperLeft = upperLeft;
	}

	public void setLowerRight(Point lowerRight) {
		this.lowerRight = lowerRight;
	}

	/**
	 * Save the col width. Columns before it that have no width yet get a default width.
	 *
	 * @param col   the column number (0 based)
	 * @param type  the width type
	 * @param width the width (see type for format).
	 */
	public void setColWidth(int col, int type, int width) {
		// Gaps are filled with a default width. With 2 stored columns, setColWidth(5, ...) adds
		// defaults for columns 2 to 4 and then stores column 5.
		while (cols.size() < col)
			cols.add(new ColWidth(0, 1057));
		if (cols.size() == col)
			cols.add(new ColWidth(type, width));
		else {
			// Reached when a column that already has a width is set again. A negative col also
			// lands here, and set then throws IndexOutOfBoundsException.
			DebugTrap.check();
			cols.set(col, new ColWidth(type, width));
		}
	}

	/**
	 * Get the col width.
	 *
	 * @param col the column number (0 based)
	 * @return the width stored for the column.
	 */
	public ColWidth getColWidth(int col) {
		// Throws IndexOutOfBoundsException when col is not below getColCount().
		return (ColWidth) cols.get(col);
	}

	/**
	 * Get the number of columns with a stored width.
	 *
	 * @return 0 if none.
	 */
	public int getColCount() {
		return cols.size();
	}

	public void trimColumns(int num) {
		// Keeps the first num columns. Nothing happens if there are already num or fewer.
		if (cols.size() <= num)
			return;
		cols.subList(num, cols.size()).clear();
		// Releases the list's spare capacity after the tail is removed.
		cols.trimToSize();
	}

	/**
	 * Width setting for a single column.
	 */
	public static class ColWidth implements Serializable {
		private int type;
		private int width;

		/**
		 * Save the col width.
		 *
		 * @param type  the width type
		 * @param width (see type for format).
		 */
		public ColWidth(int type, int width) {
			this.type = type;
			this.width = width;
		}

		public int getType() {
			return type;
		}

		public int getWidth(){
			return width;
		}
	}

	public String toString() {
		return "{worksheet:" + name + "}";
	}
}
