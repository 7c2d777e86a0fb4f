package net.evsavo.document.element.word;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.G_2;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;

/**
 * Columns Property: Specifies the number, width, spacing, and other settings for a set of columns.
 */
public class ColumnsProperty extends Property
{
	private BoolProperty		equalWidths;

	private IntProperty		    num;

	private BoolProperty		sep;

	private IntProperty		    space;

	/**
	 * Holds ColumnProps entries. It stays empty until addColumn, calculateColumns or assign adds
	 * to it.
	 */
	private List		        columns;

	/** True if we've calculated columns. */
    private boolean	            calculatedColumns;

    public ColumnsProperty()
	{
		equalWidths = new BoolProperty();
		num = new IntProperty();
		sep = new BoolProperty();
		space = new IntProperty();
        columns = new G_2();
	}

	public BoolProperty getEqualWidths()
	{
		return equalWidths;
	}

	public IntProperty getNum()
	{
		return num;
	}

	public BoolProperty getSep()
	{
		return sep;
	}

	public IntProperty getSpace()
	{
		return space;
	}

    /**
     * Iterator through the columns.
     *
     * @return
     */
    public Iterator iterator()
    {
        return columns.iterator();
    }

    public void assign(ColumnsProperty src, int flags)
	{
        if (src.isSet())
            flags |= 0x800;
        // The column list is replaced by a new list holding the same ColumnProps objects, not
        // copies. calculatedColumns is taken from src along with it.
        if (calcAssignMode(isSet(), src.isSet(), flags))
        {
            columns = new G_2();
            columns.addAll(src.columns);
            calculatedColumns = ((ColumnsProperty) src).calculatedColumns;
        }
		equalWidths.assign(src.equalWidths, flags);
		num.assign(src.num, flags);
		sep.assign(src.sep, flags);
		space.assign(src.space, flags);
	}

	@Override
	public void reset()
	{
		equalWidths.reset();
		num.reset();
		sep.reset();
		space.reset();
        // calculatedColumns is cleared along with the list.
        calculatedColumns = false;
        columns.clear();
	}

	/**
	 * Return true if value has been set using assign or setValue.
	 * 
	 * @return
	 */
	@Override
	public boolean isSet()
	{
		// A non-empty column list counts as set even when none of the sub-properties is.
		return equalWidths.isSet() || num.isSet() || sep.isSet() || space.isSet() || columns.size() > 0;
	}

    /**
     * Get the number of columns. This is guaranteed to be one (1) or more.
     *
     * @return
     */
    public int getNumColumns() {
        // An empty list still reports one column, so callers never get zero.
        if (columns.size() == 0)
            return 1;
        return columns.size();
    }

    /**
     * Return true if there are columns set.
     *
     * @return
     */
    public boolean isColumns() {
        return columns.size() > 0;
    }

    /**
     * Returns true if we've calculated the space for the columns and added them.
     * @return
     */
    public boolean isCalculatedColumns() {
        return calculatedColumns;
    }

    /**
     * Get the Nth column. This MUST be between 0 and # columns - 1.
     *
     * @param num Column number. This MUST be a valid index.
     * @return   Column.
     */
    public ColumnProps getColumn(int num) {
        return (ColumnProps) columns.get(num);
    }

    /**
     * Return true if all columns are the same size.
     *
     * @return
     */
    public boolean isColumnsEqual() {
        if (columns.size() <= 1)
            return true;
        // Only widths are compared. Columns whose spaces differ still count as equal.
        for (int i = 1; i < columns.size(); i++) {
            if (getColumn(0).width != getColumn(i).width)
                return false;
        }
        return true;
    }

    /**
     * Add a new column to the list.
     *
     * @param width Column width.
     * @param space Space between columns.
     */
    public void addColumn(int width, int space) {
        columns.add(new ColumnProps(width, space));
    }

    /**
     * Get the left pixel for the column number passed. This assumes we are supporting left to right - right to left is not checked.
     *
     * @param column Column we are requesting.
     * @return       Left pixel.
     */
    public int getColumnLeft(int column) {
         // Sums the width plus the following space of every column before this one. With widths of
         // 3520 and a space of 720, column 2 starts at 2 × (3520 + 720) = 8480. Column 0 always
         // starts at 0.
         int pos = 0;
        // Left translated to pos = 0.
        for (int i = 0; i < column; i++) {
            pos += getColumn(i).getWidth();
            pos += getColumn(i).getSpace();
        }
        return pos;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ColumnsProperty that = (ColumnsProperty) o;
        // calculatedColumns is left out of both equality and hash.
        if (!equalWidths.equals(that.equalWidths))
            return false;
        if (!num.equals(that.num))
            return false;
        if (!sep.equals(that.sep))
            return false;
        if (!space.equals(that.space))
            return false;
        if (!columns.equals(that.columns))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = equalWidths.hashCode();
        result = 31 * result + num.hashCode();
        result = 31 * result + sep.hashCode();
        result = 31 * result + space.hashCode();
        result = 31 * result + columns.hashCode();
        return result;
    }

    /**
     * Immutable width/space pair. The space is the gap after the column, so getColumnLeft adds it
     * only for columns to the left.
     */
    public static class ColumnProps implements Serializable {

        /** Column width. */
        private int        width;

        /** Space after the column. */
        private int        space;

        public ColumnProps(int width, int space) {
            this.width = width;
            this.space = space;
        }

        public int getWidth() {
            return width;
        }

        public int getSpace() {
            return space;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ColumnProps that = (ColumnProps) o;
            if (space != that.space)
                return false;
            if (width != that.width)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + space;
            return result;
        }
    }

    /**
     * Calculate the column widths, saving it so the user can easily
     * query it.
     *
     * @param width Width of section we are putting columns into.
     */
    public void calculateColumns(int width) {

        // Every column gets the same width: the section width minus (num − 1) gaps, divided by num
        // and rounded toward zero. Width 12000, num 3 and space 720 give (12000 − 1440) / 3 =
        // 3520. A num of 0 throws ArithmeticException.
        int columnWidth = (width - (getNum().getValue() -1) * getSpace().getValue()) / getNum().getValue();

        int columnSpace = getSpace().getValue();
        // Columns are appended after any already in the list.
        for (int i = 0; i < getNum().getValue(); i++) {
            addColumn(columnWidth, columnSpace);
        }
        calculatedColumns = true;
    }
}
