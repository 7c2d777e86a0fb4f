/*
 * Holds a table's style options as nullable Boolean flags, plus an optional origin, size and style
 * name, where null means the option was not given. Each constructor fills its own subset of fields
 * and sets the rest to null, except two that set some banding flags to true outright; one
 * constructor builds an instance from a TableStylePropsData record. All fields are final, so
 * changes go through withOriginAndSize and merge, which return new instances. The has* queries
 * read a flag through isEnabled, which treats null as on, while the get* methods return the stored
 * value, null included.
 */
package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.document.model.TableStylePropsData;

public final class TableStyleProps implements Serializable {
	/**
	 * Banding flags; each may be null for unset, and hasRowBanding and the other has* queries read
	 * null as true.
	 */
	private final Boolean rowBanding;
	private final Boolean horizontalBanding;
	private final Boolean firstColumnBanding;
	private final Boolean verticalBanding;

	/**
	 * The header and total row flags can only be read raw, through getHeaderRow and getTotalRow;
	 * merge carries them over unchanged.
	 */
	private final Boolean hasHeaderRow;
	private final Boolean hasTotalRow;
	private final Boolean lastColumnFlag;

	/**
	 * Origin and size are null unless a constructor or withOriginAndSize supplies them.
	 */
	private final PointInt origin;
	private final PointInt size;

	private final Boolean rowBorders;
	private final Boolean columnBorders;

	/**
	 * Style name; merge keeps the current name when it is given null.
	 */
	private final String styleName;

	public TableStyleProps(final Boolean hasRowBanding, final Boolean hasColumnBanding,
						   final Boolean hasFirstColumnBanding, final Boolean hasVerticalBanding,
						   final Boolean hasHeaderRow, final Boolean hasTotalRow) {
		this.rowBanding = hasRowBanding;
		this.horizontalBanding = hasColumnBanding;
		this.firstColumnBanding = hasFirstColumnBanding;
		this.verticalBanding = hasVerticalBanding;

		this.hasHeaderRow = hasHeaderRow;
		this.hasTotalRow = hasTotalRow;
		// The border flags are the negated last two flags (the callers' noHBand and noVBand); an
		// unset flag leaves its border flag unset.
		this.rowBorders = (hasHeaderRow != null) ? !hasHeaderRow : null;
		this.columnBorders = (hasTotalRow != null) ? !hasTotalRow : null;

		lastColumnFlag = null;
		styleName = null;
		size = null;
		origin = null;
    }

	/**
	 * Sets the banding and border flags directly and leaves header row, total row, name, origin
	 * and size null.
	 */
	public TableStyleProps(final Boolean hasRowBanding, final Boolean hasColumnBanding,
						   final Boolean hasFirstColumnBanding, final Boolean hasVerticalBanding,
						   final Boolean rowBorders, final Boolean columnBorders,
						   final Boolean lastColumnFlag) {
		this.rowBanding = hasRowBanding;
		this.horizontalBanding = hasColumnBanding;
		this.firstColumnBanding = hasFirstColumnBanding;
		this.verticalBanding = hasVerticalBanding;

		this.rowBorders = rowBorders;
		this.columnBorders = columnBorders;
		this.lastColumnFlag = lastColumnFlag;

		hasHeaderRow = null;
		hasTotalRow = null;
		styleName = null;
		origin = null;
        size = null;
    }

	/**
	 * Horizontal and vertical banding stay null here, so hasHorizontalBanding and
	 * hasVerticalBanding still report true.
	 */
	public TableStyleProps(final Boolean hasRowBanding, final Boolean hasFirstColumnBanding,
						   final Boolean rowBorders, final Boolean columnBorders,
							final String styleName) {
		this.rowBanding = hasRowBanding;
		this.firstColumnBanding = hasFirstColumnBanding;
		this.rowBorders = rowBorders;
		this.columnBorders = columnBorders;
		this.styleName = styleName;

		verticalBanding = null;
		horizontalBanding = null;
		hasHeaderRow = null;
		hasTotalRow = null;
		lastColumnFlag = null;
		origin = null;
		size = null;
	}

	public TableStyleProps(final Boolean horizontalBanding, final Boolean verticalBanding,
	                       final PointInt origin, final PointInt size) {
		this.horizontalBanding = horizontalBanding;
		this.verticalBanding = verticalBanding;
		this.origin = origin;
		this.size = size;

		hasHeaderRow = null;
		hasTotalRow = null;
		rowBorders = null;
		columnBorders = null;

		// Row and first-column banding are set to TRUE rather than left null; isEnabled reads both
		// the same way, but getRowBanding and getFirstColumnBanding then return TRUE instead of
		// null.
		rowBanding = firstColumnBanding = true;
		lastColumnFlag = null;
		styleName = null;
	}

	public TableStyleProps(final PointInt origin, final PointInt size) {
		this.origin = origin;
		this.size = size;

		hasHeaderRow = null;
		hasTotalRow = null;
		rowBorders = null;
		columnBorders = null;

		// All four banding flags are set to TRUE, so every banding query and banding getter
		// reports on.
		rowBanding = horizontalBanding = firstColumnBanding = verticalBanding = true;
		lastColumnFlag = null;
		styleName = null;
	}

	/**
	 * Copies every field of styleProps except origin and size, which come from the arguments;
	 * withOriginAndSize builds its result through this constructor.
	 */
	private TableStyleProps(final TableStyleProps styleProps,
	                        final PointInt origin, final PointInt size) {
		this.origin = origin;
		this.size = size;

		this.hasHeaderRow = styleProps.hasHeaderRow;
		this.hasTotalRow = styleProps.hasTotalRow;
		this.rowBorders = styleProps.rowBorders;
		this.columnBorders = styleProps.columnBorders;

		this.rowBanding = styleProps.rowBanding;
		this.horizontalBanding = styleProps.horizontalBanding;
		this.firstColumnBanding = styleProps.firstColumnBanding;
		this.verticalBanding = styleProps.verticalBanding;

		lastColumnFlag = styleProps.lastColumnFlag;
		styleName = styleProps.styleName;
	}

	/**
	 * Sets all twelve fields exactly as given, with no defaulting; merge builds its result through
	 * this constructor.
	 */
	public TableStyleProps(final Boolean hasRowBanding, final Boolean hasColumnBanding,
						   final Boolean hasFirstColumnBanding, final Boolean hasVerticalBanding,
						   final Boolean rowBorders, final Boolean columnBorders,
						   final Boolean hasHeaderRow, final Boolean hasTotalRow,
						   final Boolean lastColumnFlag,
						   final PointInt origin, final PointInt size,
							final String styleName) {
		this.rowBanding = hasRowBanding;
		this.horizontalBanding = hasColumnBanding;
		this.firstColumnBanding = hasFirstColumnBanding;
		this.verticalBanding = hasVerticalBanding;

		this.hasHeaderRow = hasHeaderRow;
		this.hasTotalRow = hasTotalRow;
		this.lastColumnFlag = lastColumnFlag;

		this.origin = origin;
		this.size = size;

		this.rowBorders = rowBorders;
		this.columnBorders = columnBorders;

		this.styleName = styleName;
	}

	/**
	 * Leaves this instance unchanged and returns a copy with the new origin and size; passing null
	 * for either one clears it in the copy.
	 */
	public TableStyleProps withOriginAndSize(final PointInt origin, final PointInt size) {
		return new TableStyleProps(this, origin, size);
	}

	/**
	 * Each non-null argument replaces the matching value and each null argument keeps this
	 * instance's value, so merge cannot reset a flag back to unset. Header row, total row, the
	 * last-column flag, origin and size are always carried over. Example: on an instance with
	 * rowBanding FALSE and styleName "A", merge(true, null, null, null, null, false, null) yields
	 * rowBanding true, columnBorders false and styleName "A".
	 */
	public TableStyleProps merge(Boolean hasRowBanding, Boolean hasColumnBanding,
								 Boolean hasFirstColumnBanding, Boolean hasVerticalBanding,
								 Boolean rowBorders, Boolean columnBorders,
								 String styleName) {

		return new TableStyleProps(
				hasRowBanding != null ? hasRowBanding : rowBanding,
				hasColumnBanding != null ? hasColumnBanding : horizontalBanding,
				hasFirstColumnBanding != null ? hasFirstColumnBanding : firstColumnBanding,
				hasVerticalBanding != null ? hasVerticalBanding : verticalBanding,
				rowBorders != null ? rowBorders : this.rowBorders,
				columnBorders != null ? columnBorders : this.columnBorders,
				hasHeaderRow, hasTotalRow,
				lastColumnFlag,
				origin, size,
				styleName != null ? styleName : this.styleName);
	}

	/**
	 * Null counts as enabled, so only an explicit FALSE turns an option off: null and TRUE give
	 * true, and FALSE gives false.
	 */
	private static boolean isEnabled(final Boolean param) {
		return param == null || param;
	}


	/**
	 * Returns true for every instance, whatever its flags.
	 */
	public boolean appliesToWholeTable () {
		return true;
	}

	public boolean hasRowBanding() {
		return isEnabled(rowBanding);
	}

	public boolean hasHorizontalBanding() {
		return isEnabled(horizontalBanding);
	}

	public boolean hasFirstColumnBanding() {
		return isEnabled(firstColumnBanding);
	}

	public boolean hasVerticalBanding() {
		return isEnabled(verticalBanding);
	}

	public boolean hasRowBorders() {
		return isEnabled(rowBorders);
	}

	public boolean hasColumnBorders() {
		return isEnabled(columnBorders);
	}

	public boolean hasRowBordersSet() {
		return isEnabled(rowBorders);
	}

	public boolean hasColumnBordersSet() {
		return isEnabled(columnBorders);
	}

	/**
	 * True only when neither flag is FALSE: for example, horizontalBanding null with
	 * firstColumnBanding TRUE gives true, while either flag FALSE gives false. The next three
	 * methods combine their flags the same way.
	 */
	public boolean hasHorizontalAndColumnBanding() {
		return isEnabled(horizontalBanding) && isEnabled(firstColumnBanding);
	}

	public boolean hasHorizontalAndRowBanding() {
		return isEnabled(horizontalBanding) && isEnabled(rowBanding);
	}

	public boolean hasVerticalAndColumnBanding() {
		return isEnabled(verticalBanding) && isEnabled(firstColumnBanding);
	}

	public boolean hasVerticalAndRowBanding() {
		return isEnabled(verticalBanding) && isEnabled(rowBanding);
	}

	public PointInt getOrigin() {
		return origin;
	}

	public PointInt getSize() {
		return size;
	}

	/**
	 * Unlike the has* queries, the getters return the stored value, null included, so callers can
	 * tell an unset option from an enabled one.
	 */
	public Boolean getRowBanding() {
		return rowBanding;
	}

	public Boolean getHorizontalBanding() {
		return horizontalBanding;
	}

	public Boolean getFirstColumnBanding() {
		return firstColumnBanding;
	}

	public Boolean getVerticalBanding() {
		return verticalBanding;
	}

	public Boolean getHeaderRow() {
		return hasHeaderRow;
	}

	public Boolean getTotalRow() {
		return hasTotalRow;
	}

	public Boolean getRowBorders() {
		return rowBorders;
	}

	public Boolean getColumnBorders() {
		return columnBorders;
	}

	/**
	 * Copies each field from the record as it is; a null source value stays null, so both branches
	 * of each check give the same result as a plain assignment. A null source throws
	 * NullPointerException at the first field read.
	 */
	public TableStyleProps(TableStylePropsData source) {
        if (source.rowBanding != null) {
            this.rowBanding = source.rowBanding;
        } else {
            this.rowBanding = null;
        }
        if (source.horizontalBanding != null) {
            this.horizontalBanding = source.horizontalBanding;
        } else {
            this.horizontalBanding = null;
        }
        if (source.firstColumnBanding != null) {
            this.firstColumnBanding = source.firstColumnBanding;
        } else {
            this.firstColumnBanding = null;
        }
        if (source.verticalBanding != null) {
            this.verticalBanding = source.verticalBanding;
        } else {
            this.verticalBanding = null;
        }
        if (source.hasHeaderRow != null) {
            this.hasHeaderRow = source.hasHeaderRow;
        } else {
            this.hasHeaderRow = null;
        }
        if (source.hasTotalRow != null) {
            this.hasTotalRow = source.hasTotalRow;
        } else {
            this.hasTotalRow = null;
        }
        if (source.lastColumnFlag != null) {
            this.lastColumnFlag = source.lastColumnFlag;
        } else {
            this.lastColumnFlag = null;
        }
        if (source.origin != null) {
            this.origin = source.origin;
        } else {
            this.origin = null;
        }
        if (source.size != null) {
            this.size = source.size;
        } else {
            this.size = null;
        }
        if (source.rowBorders != null) {
            this.rowBorders = source.rowBorders;
        } else {
            this.rowBorders = null;
        }
        if (source.columnBorders != null) {
            this.columnBorders = source.columnBorders;
        } else {
            this.columnBorders = null;
        }
        if (source.styleName != null) {
            this.styleName = source.styleName;
        } else {
            this.styleName = null;
        }
    }
}
