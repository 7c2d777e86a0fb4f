/*
 * Describes a column layout as optional count, spacing, equal-width and separator properties, plus
 * an explicit list of ColumnProps width and space pairs. The list is filled either one entry at a
 * time through addColumn or all at once by calculateColumns, which splits an available width using
 * num and space and records that it did so. Geometry queries such as getNumColumns, isColumnsEqual
 * and getColumnLeft read only the list, not num. assign, reset, isSet, equals and hashCode cover
 * the four scalar properties and the list.
 */
package net.evsavo.document.element.word;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.Property;
import net.evsavo.document.ListWrapper;

/**
 * Describes the number and widths of columns.
 */
public class ColumnsProperty extends Property {
    private BoolProperty equalWidths;
    private IntProperty num;
    private BoolProperty sep;
    private IntProperty space;
    private List columns;
    /**
     * Set by calculateColumns and carried over by assign; equals and hashCode ignore it.
     */
    private boolean calculatedColumns;

    public ColumnsProperty() {
        equalWidths = new BoolProperty();
        num = new IntProperty();
        sep = new BoolProperty();
        space = new IntProperty();
        columns = new ListWrapper();
    }

    public BoolProperty getEqualWidths() {
        return equalWidths;
    }

    public IntProperty getNum() {
        return num;
    }

    public BoolProperty getSep() {
        return sep;
    }

    public IntProperty getSpace() {
        return space;
    }

    public Iterator iterator() {
        return columns.iterator();
    }

    public void assign(ColumnsProperty prop, int mode) {
        if (prop.isSet())
            mode = mode | SRC_IS_SET;
        // When the assign applies, the list is rebuilt as a new ListWrapper holding the source's
        // entries, so later adds on either side leave the other list unchanged; the ColumnProps
        // entries are shared references, and they have no setters.
        if (calcAssignMode(isSet(), prop.isSet(), mode)) {
            columns = new ListWrapper();
            columns.addAll(prop.columns);
            calculatedColumns = prop.calculatedColumns;
        }
        equalWidths.assign(prop.equalWidths, mode);
        num.assign(prop.num, mode);
        sep.assign(prop.sep, mode);
        space.assign(prop.space, mode);
    }

    @Override
    public void reset() {
        equalWidths.reset();
        num.reset();
        sep.reset();
        space.reset();
        columns.clear();
    }

    @Override
    public boolean isSet() {
        // A non-empty column list counts as set even when every scalar property is unset.
        return equalWidths.isSet() || num.isSet() || sep.isSet() || space.isSet() || columns.size() > 0;
    }

    /**
     * @return number of columns in the columns list, 1 if the list is empty.
     */
    public int getNumColumns() {
        // An empty list means one column, whatever num holds.
        if (columns.size() == 0)
            return 1;
        return columns.size();
    }

    /**
     * @return true if columns list is set (using meaningful column data).
     */
    public boolean isColumns() {
        return columns.size() > 0;
    }

    /**
     * @return true if the columns list was filled by calculateColumns.
     */
    public boolean isCalculatedColumns() {
        return calculatedColumns;
    }

    public ColumnProps getColumn(int col) {
        return (ColumnProps) columns.get(col);
    }

    /**
     * @return true if the columns in the list are equal in width.
     */
    public boolean isColumnsEqual() {
        // Only widths are compared, each against the first column, so spaces may differ; zero or
        // one column counts as equal.
        if (columns.size() <= 1)
            return true;
        for (int col = 1; col < columns.size(); col++) {
            if (getColumn(0).width != getColumn(col).width)
                return false;
        }
        return true;
    }

    /**
     * Add a column.
     *
     * @param width the width of the column.
     * @param space the white space after the coulmn.
     */
    public void addColumn(int width, int space) {
        columns.add(new ColumnProps(width, space));
    }

    /**
     * Return the x (starting at 0) of the left side of the column.
     *
     * @param col the 0-based column number we want information on.
     */
    public int getColumnLeft(int col) {
        // Sums the width plus trailing space of every column before col: with columns 3000 wide
        // and 500 apart, column 2 starts at 7000 and column 0 at 0.
        int x = 0;
        for (int i = 0; i < col; i++)
            x += getColumn(i).getWidth() + getColumn(i).getSpace();
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        ColumnsProperty that = (ColumnsProperty) o;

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

    public void calculateColumns(int width) {
        // Subtracts the num-1 gaps and divides the rest evenly, dropping any remainder: width
        // 10000, num 3 and space 500 give (10000 - 2*500) / 3 = 3000 per column, each followed by
        // 500 of space, the last one included. A num of zero makes the division throw
        // ArithmeticException.
        int colWidth = width - (getNum().getValue() - 1) * getSpace().getValue();
        colWidth /= getNum().getValue();
        int space = getSpace().getValue();
        // New entries are appended after any already in the list.
        for (int i = 0; i < getNum().getValue(); i++)
            addColumn(colWidth, space);
        calculatedColumns = true;
    }

    /**
     * Immutable width and space pair for one column, Serializable and compared by both fields.
     */
    public static class ColumnProps implements Serializable {
        private int width;
        private int space;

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

}
