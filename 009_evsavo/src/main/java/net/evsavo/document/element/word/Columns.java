/*
 * Holds the column layout of a section: four optional scalar settings (equal width, count,
 * separator, spacing) and an immutable list of per-column width and space pairs. Instances never
 * change after construction, and merge and withTotalWidth return new objects, so callers must keep
 * the returned value. withTotalWidth fills in the column list from count and spacing when the list
 * is shorter than count. getColumn, getColumnOffset and hasUniformWidth then read from that list.
 * Equality and hashing look only at the four scalar settings.
 */
package net.evsavo.document.element.word;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.evsavo.document.model.ColumnsProps;

/**
 * Class for storage column info for sectPr like in Word Open XML.
 * Note that most of properties are nullable.
 */
public final class Columns implements Serializable {

    /**
     * One column's width and the gap after it. Both are fixed at construction, and equality and
     * hashing use exactly these two ints.
     */
    public static final class Column implements Serializable {

        private final int width;

        private final int space;

        public Column(int width, int space) {
            this.width = width;
            this.space = space;
        }

        /*==============================================================*/
        /*  Get/Set                                                     */
        /*==============================================================*/

        public int getWidth() {
            return width;
        }

        public int getSpace() {
            return space;
        }

        /*==============================================================*/
        /*  Compare                                                     */
        /*==============================================================*/

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Column column = (Column) o;
            if (space != column.space) return false;
            if (width != column.width) return false;
            return true;
        }

        /**
         * Combines the two fields with a 31 multiplier; e.g. width 2520 and space 720 give
         * 31*2520+720 = 78840.
         */
        public int hashCode() {
            int result = width;
            result = 31 * result + space;
            return result;
        }
    }

    /**
     * Null in these boxed fields means the setting was not given; hasAnySetting tests each one for
     * null.
     */
    private final Boolean equalWidth;

    private final Integer count;

    private final Boolean separator;

    private final Integer spacing;

    /**
     * Every constructor except the ColumnsProps one wraps this in Collections.unmodifiableList;
     * that one stores the supplied list as it is.
     */
    private final List<Column> columns;

    /**
     * True once the column list was computed from a total width.
     */
    private final boolean custom;

    /*==============================================================*/
    /*  Constructor                                                 */
    /*==============================================================*/

    public Columns() {
        this.equalWidth = null;
        this.count = null;
        this.separator = null;
        this.spacing = null;
        // An empty list rather than null, so the size checks in the accessors need no null test.
        this.columns = Collections.unmodifiableList(new ArrayList<Column>());
        this.custom = false;
    }

    public Columns(Boolean equalWidth, Integer count, Boolean separator, Integer spacing, List<Column> columns) {
        this.equalWidth = equalWidth;
        this.count = count;
        this.separator = separator;
        this.spacing = spacing;
        this.custom = false;
        // Copies the caller's list before wrapping it, so later changes to the argument do not
        // reach this object; a null argument becomes an empty list.
        this.columns = Collections.unmodifiableList(columns != null ?
                new ArrayList<Column>(columns) : new ArrayList<Column>());
    }

    /**
     * Takes each field from props when present. Missing scalars stay null, a missing list becomes
     * empty and a missing custom flag becomes false.
     */
    public Columns(ColumnsProps props) {
        if (props.equalWidth != null) this.equalWidth = props.equalWidth;
        else this.equalWidth = null;
        if (props.count != null) this.count = props.count;
        else this.count = null;
        if (props.separator != null) this.separator = props.separator;
        else this.separator = null;
        if (props.spacing != null) this.spacing = props.spacing;
        else this.spacing = null;
        if (props.columns != null) this.columns = props.columns;
        else this.columns = Collections.unmodifiableList(new ArrayList<Column>());
        if (props.custom != null) this.custom = props.custom;
        else this.custom = false;
    }

    /**
     * Null arguments keep this object's current value and non-null ones replace it. The result
     * goes through the public constructor, so its custom flag is false and the list is copied
     * again.
     */
    public Columns merge(Boolean equalWidth, Integer count, Boolean separator, Integer spacing, List<Column> columns) {
        return new Columns(equalWidth != null ? equalWidth : this.equalWidth, count != null ? count : this.count,
                separator != null ? separator : this.separator, spacing != null ? spacing : this.spacing,
                columns != null ? Collections.unmodifiableList(columns) : this.columns);
    }

    /**
     * Rebuilds only when a count is set and exceeds the current list size. For example, count 3
     * with an empty list builds three columns, while count 2 with two listed columns returns this
     * object unchanged. The rebuilt instance is marked custom.
     */
    public Columns withTotalWidth(int width) {
        if (count != null && count > columns.size()) {
            return new Columns(equalWidth, count, separator, spacing, true,
                    buildColumns(width));
        }
        return this;
    }

    private Columns(Boolean equalWidth, Integer count, Boolean separator, Integer spacing, boolean custom,
                    List<Column> columns) {
        this.equalWidth = equalWidth;
        this.count = count;
        this.separator = separator;
        this.spacing = spacing;
        this.custom = custom;
        this.columns = Collections.unmodifiableList(columns);
    }

    /**
     * Splits the width left over after the gaps evenly. For width 9000, count 3 and spacing 720,
     * the gaps take 2*720 = 1440, leaving 7560, so each column is 2520 wide. Integer division
     * drops the remainder: width 1000, count 3 and spacing 0 give 333 each. This is called only
     * when count is non-null.
     */
    private List<Column> buildColumns(int width) {
        int allSpacing = (count - 1) * spacing;
        int total = width - allSpacing;
        int size = total / count;

        List<Column> newList = new ArrayList<Column>();
        for (int i = 0; i < count; i++) {
            // Every column, the last one included, carries spacing as its space value.
            newList.add(new Column(size, spacing));
        }
        return newList;
    }

    /*==============================================================*/
    /*  Accessors                                                   */
    /*==============================================================*/

    public Boolean getEqualWidth() {
        
        return equalWidth;
    }

    public Integer getCount() {
        return count;
    }

    public Boolean getSeparator() {
        return separator;
    }

    public Integer getSpacing() {
        return spacing;
    }

    /**
     * Returns a raw Iterator over the column list; its elements are Column objects.
     */
    public Iterator columnIterator() {
        return columns.iterator();
    }

    /**
     * True if any scalar is set or the list has entries, whatever the custom flag holds.
     */
    public boolean hasAnySetting() {
        return equalWidth != null || count != null || separator != null || spacing != null
                || columns.size() > 0;
    }

    public int getColumnCount() {
        // An empty list counts as one column, so callers always get at least 1.
        return columns.size() == 0 ? 1 : columns.size();
    }

    public boolean hasColumns() {
        return columns.size() > 0;
    }

    public boolean isCustom() {
        return custom;
    }

    /**
     * The list throws IndexOutOfBoundsException when index is outside 0 to size-1.
     */
    public Column getColumn(int index) {
        return columns.get(index);
    }

    /**
     * Compares each width against the first column's width. Lists with zero or one entries count
     * as uniform, and space values are ignored.
     */
    public boolean hasUniformWidth() {
        if (columns.size() <= 1) {
            return true;
        }
        for (int i = 1; i < columns.size(); i++) {
            if (getColumn(0).width != getColumn(i).width) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums width plus space over all columns before index. For example, two columns of 2520 and
     * 720 before index 2 give 6480, and index 0 gives 0. An index larger than the list size throws
     * from getColumn.
     */
    public int getColumnOffset(int index) {
        int rc = 0;
        for (int i = 0; i < index; i++) {
            Columns.Column column = getColumn(i);
            rc += column.getWidth() + column.getSpace();
        }
        return rc;
    }

    /*==============================================================*/
    /*  Compare                                                     */
    /*==============================================================*/

    public boolean equals(Object o) {
        // Compares only the four nullable scalars, using Objects.equals. The column list and the
        // custom flag take no part, so two instances that differ only in their columns are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Columns columns1 = (Columns) o;

        if (!Objects.equals(equalWidth, columns1.equalWidth)) return false;
        if (!Objects.equals(count, columns1.count)) return false;
        if (!Objects.equals(separator, columns1.separator)) return false;
        if (!Objects.equals(spacing, columns1.spacing)) return false;

        return true;
    }

    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the equals/hashCode
        // contract.
        int result = Objects.hashCode(equalWidth);
        result = 31 * result + Objects.hashCode(count);
        result = 31 * result + Objects.hashCode(separator);
        result = 31 * result + Objects.hashCode(spacing);
        return result;
    }
}
