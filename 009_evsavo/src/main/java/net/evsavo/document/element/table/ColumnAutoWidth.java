/*
 * Stores one table column's width metrics (a column width, a percentage width, minimum and maximum
 * widths and a one-character width type) plus a sorted map of child column entries keyed by
 * integer. Instances are built empty, from explicit min/max/type, from another instance or from a
 * ColumnAutoWidthProps record. They are then adjusted through setters or scaled as a whole.
 * Equality and hashing use only the five scalar fields, so two columns with different children
 * still compare equal.
 */
package net.evsavo.document.element.table;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.element.Element;
import net.evsavo.document.model.ColumnAutoWidthProps;
import net.evsavo.util.AssertException;

/**
 * Holds the width metrics of a table column.
 */
public class ColumnAutoWidth implements Serializable {

	private int columnWidth;
	private int percentWidth;
	private int minWidth;
	private int maxWidth;
	/**
	 * Set to 'n' only by the no-argument constructor; the props constructor leaves it as the zero
	 * char when no type is supplied.
	 */
	private char widthType;

	/** child columns, keyed by number */
	public TreeMap<java.lang.Integer, ColumnAutoWidth> children;

	public ColumnAutoWidth() {
		super();
		setWidthType('n');
		children = new TreeMap<Integer, ColumnAutoWidth>();
	}

	public ColumnAutoWidth(ColumnAutoWidth from) {
		this.minWidth = from.minWidth;
		this.maxWidth = from.maxWidth;
		this.widthType = from.widthType;
		this.columnWidth = from.columnWidth;
		this.percentWidth = from.percentWidth;
		this.children = new TreeMap<Integer, ColumnAutoWidth>();
		// The map is new, but each value is the same child object as in the source, so changing a
		// child's widths shows through both copies.
		for (Map.Entry<Integer, ColumnAutoWidth> child : from.children.entrySet()) {
			this.children.put(child.getKey(), child.getValue());
		}
	}

	/**
	 * Column and percentage widths stay 0, and min and max are stored without the non-negative
	 * checks that the setters make.
	 */
	ColumnAutoWidth(int min, int max, char type) {
		super();
		this.minWidth = min;
		this.maxWidth = max;
		this.widthType = type;
		children = new TreeMap<Integer, ColumnAutoWidth>();
	}

	/** The width type code of this column. */
	public char getWidthType() {
		return widthType;
	}

	public void setWidthType(char t) {
		this.widthType = t;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int w) {
		// Negative widths are rejected here and in the max and column width setters; percentWidth
		// and widthType have no such check.
		AssertException._assert(w >= 0);
		this.minWidth = w;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int w) {
		AssertException._assert(w >= 0);
		this.maxWidth = w;
	}

	public void setColumnWidth(int w) {
		AssertException._assert(w >= 0);
		this.columnWidth = w;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	public int getPercentWidth() {
		return percentWidth;
	}

	public void setPercentWidth(int w) {
		this.percentWidth = w;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ColumnAutoWidth that = (ColumnAutoWidth) o;

		if (columnWidth != that.columnWidth) {
			return false;
		}
		if (percentWidth != that.percentWidth) {
			return false;
		}
		if (maxWidth != that.maxWidth) {
			return false;
		}
		if (minWidth != that.minWidth) {
			return false;
		}
		if (widthType != that.widthType) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, so equal objects hash alike.
		int result = minWidth;
		result = 31 * result + maxWidth;
		result = 31 * result + (int) widthType;
		result = 31 * result + columnWidth;
		result = 31 * result + percentWidth;
		return result;
	}

	@Override
	public String toString() {
		return "ColumnAutoWidth{" +
				"minWidth=" + minWidth +
				", maxWidth=" + maxWidth +
				", widthType=" + widthType +
				", columnWidth=" + columnWidth +
				", percentWidth=" + percentWidth +
				'}';
	}

	/**
	 * Scales the column, maximum and minimum widths.
	 *
	 * @param scale - the scaling factor to use for updating the widths.
	 */
	public void scale(double scale) {
		// percentWidth is left unchanged; only the three absolute widths pass through
		// Element.scaleWidth.
		columnWidth = Element.scaleWidth(columnWidth, scale);
		maxWidth = Element.scaleWidth(maxWidth, scale);
		minWidth = Element.scaleWidth(minWidth, scale);
	}

	public ColumnAutoWidth(ColumnAutoWidthProps source) {
		if (source.columnWidth != null)
			this.columnWidth = source.columnWidth;
		if (source.percentWidth != null)
			this.percentWidth = source.percentWidth;
		if (source.minWidth != null)
			this.minWidth = source.minWidth;
		if (source.maxWidth != null)
			this.maxWidth = source.maxWidth;
		if (source.widthType != null)
			this.widthType = source.widthType;
		// The supplied map is used as is, not copied, so later changes to it show up in this
		// column.
		if (source.children != null)
			this.children = source.children;
		else
			this.children = new TreeMap<Integer, ColumnAutoWidth>();
	}
}
