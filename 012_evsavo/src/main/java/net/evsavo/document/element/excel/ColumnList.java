/*
 * Keeps a worksheet's column ranges as an ordered list of immutable ColumnInfo objects and edits
 * the list by replacing, splitting or shifting entries. The public methods take 0-based indexes
 * and compare them with the 1-based inclusive numbers the ranges hold, so index 0 is column 1.
 * When ranges are added in ascending order, gaps are filled with ranges of their own. This keeps
 * the list contiguous from column 1, so getColumn finds any column up to the last range.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.data.FieldSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElementWriter;

/**
 * The column ranges of a worksheet.
 */
@SuppressWarnings("WeakerAccess")
public class ColumnList implements Serializable {
    /**
     * Ranges in ascending column order; several methods rely on this order when choosing where to
     * insert or what to drop.
     */
    private List<ColumnInfo> columns;

    /** Maximum digit width in twips, used to convert between characters and twips. */
    private double maxDigitWidthTwips;

    ColumnList() {
        columns = new ArrayList<>();
    }

    ColumnList(double maxDigitWidthTwips) {
        columns = new ArrayList<>();
        this.maxDigitWidthTwips = maxDigitWidthTwips;
    }

    /**
     * The copy gets its own list, so adding or replacing ranges in one list does not change the
     * other; the ColumnInfo objects are shared and have no setters.
     */
    ColumnList(ColumnList src) {
        columns = new ArrayList<>(src.columns);
        maxDigitWidthTwips = src.maxDigitWidthTwips;
    }

    /**
     * If the last range ends at 3 and the new range starts at 7, a blank range 4..6 is appended
     * first. Ranges must come in ascending order, because a range starting at or below the last
     * end is appended unchanged.
     */
    public void add(ColumnInfo column) {
        int max, min;
        ColumnInfo clast = size() > 0 ? columns.get(size() - 1) : null;
        max = clast != null ? clast.getMaxColumn() : 0;
        min = column.getMinColumn();
        if (max + 1 < min) {
            ColumnInfo c1 = new ColumnInfo.Builder().setMinColumn(max + 1).setMaxColumn(min - 1).build();
            columns.add(c1);
        }

        columns.add(column);
    }

    /**
     * Sets the width for a column in twips - 1/20 of a point.
     * @param index the column number (0 based)
     * @param twips the desired width in twips
     */
    void setWidthAt(int index, int twips) {
        // Replaces, shrinks or splits the covering range so that column index + 1 gets a range of
        // its own with the new width. That range carries only the width, so the old range's style,
        // hidden and other attributes are not kept for this column.
        ColumnInfo c1 = findColumn(index),
            cnew;
        int n = index + 1;
        int min, max;
        // indexOf uses equals, which ColumnInfo does not override, so this finds the very object
        // that findColumn returned.
        int pos = columns.indexOf(c1);
        cnew = new ColumnInfo.Builder().setWidthFromTwips(twips, maxDigitWidthTwips).setMinColumn(n).setMaxColumn(n).build();

        // No covering range: the gap after the last range is filled with width 10. For example,
        // last max 2 and index 5 give gap 3..5, then 6..6.
        if (c1 == null) {
            ColumnInfo clast = size() > 0 ? columns.get(size() - 1) : null;
            min = clast != null ? clast.getMaxColumn() + 1 : 1;
            max = n - 1;
            if (min <= max) {
                ColumnInfo cgap = new ColumnInfo.Builder().setMinColumn(min).setMaxColumn(max).setWidth(10).build();
                columns.add(cgap);
            }

            columns.add(cnew);
            return;
        }

        if ((c1.getMinColumn() == n) && (c1.getMaxColumn() == n)) {
            columns.set(pos, cnew);
            return;
        }

        // The range starts at this column, so it loses its first column and the new range goes in
        // before it.
        if (c1.getMinColumn() == n) {
            c1 = new ColumnInfo.Builder(c1).setMinColumn(c1.getMinColumn() + 1).build();
            columns.set(pos, c1);
            columns.add(pos, cnew);
            return;
        }

        if (c1.getMaxColumn() == n) {
            c1 = new ColumnInfo.Builder(c1).setMaxColumn(c1.getMaxColumn() - 1).build();
            columns.set(pos, c1);
            columns.add(pos + 1, cnew);
            return;
        }

        // The column lies inside the range, which is split in three; for example, 2..8 at column 5
        // becomes 2..4, 5..5 and 6..8, with both outer parts keeping the old attributes.
        ColumnInfo cupper, c2;
        cupper = new ColumnInfo.Builder(c1).setMinColumn(n + 1).build();
        c2 = new ColumnInfo.Builder(c1).setMaxColumn(n - 1).build();
        columns.set(pos, c2);
        columns.add(pos + 1, cnew);
        columns.add(pos + 2, cupper);
    }

    public ColumnInfo getColumn(int index) {
        // Turns the 0-based index into a column number and scans the ranges in order.
        index++;
        for (ColumnInfo column : columns) {
            if ((index >= column.getMinColumn()) && (index <= column.getMaxColumn()))
                return column;
        }

        throw new IndexOutOfBoundsException();
    }

    /**
     * Same lookup as getColumn, but returns null instead of throwing.
     */
    ColumnInfo findColumn(int index) {
        ColumnInfo column;
        try {
            column = getColumn(index);
        } catch (IndexOutOfBoundsException ex) {
            column = null;
        }
        return column;
    }

    /**
     * Removes one column and shifts every later range down by one. With ranges 1..3 and 4..6,
     * removing index 1 gives 1..2 and 3..5. A multi-column range just loses its last column, since
     * all its columns share the same attributes.
     */
    public void removeColumn(int index) {
        ColumnInfo column = getColumn(index);
        int pos = columns.indexOf(column);
        if (column.getMinColumn() == column.getMaxColumn()) {
            columns.remove(pos);
        } else {
            column = new ColumnInfo.Builder(column).setMaxColumn(column.getMaxColumn() - 1).build();
            columns.set(pos, column);
            pos++;
        }
        for (; pos < size(); pos++) {
            column = columns.get(pos);
            column = new ColumnInfo.Builder(column).setMinColumn(column.getMinColumn() -1).setMaxColumn(column.getMaxColumn() - 1).build();
            columns.set(pos, column);
        }
    }

    public int size() {
        return columns.size();
    }

    /**
     * An empty list makes get(-1) throw, which is reported as 0.
     */
    public int maxColumn() {
        try {
            return columns.get(size() - 1).getMaxColumn();
        } catch (IndexOutOfBoundsException ex) {
            return 0;
        }
    }

    public void writeXml(XmlElementWriter xmlWorksheet) throws TinyException {
        // No ranges means no "cols" element is written at all.
        if (columns.size() == 0)
            return;

        XmlElementWriter xmlCols = xmlWorksheet.addChild("cols");
        for (ColumnInfo column : columns)
            column.writeXml(xmlCols);
    }

    /**
     * An unset width counts as 10 characters; throws IndexOutOfBoundsException when no range
     * covers the index.
     */
    public int getWidthTwips(int index) {
        ColumnInfo column = getColumn(index);
        return ColumnInfo.charsToTwips(column.getWidth(), maxDigitWidthTwips);
    }

    /**
     * Cuts the first range whose end reaches maxColumn back to end there and drops all later
     * ranges. With 1..3 and 4..9, truncateAt(5) leaves 1..3 and 4..5, and nothing changes if no
     * range reaches that far.
     */
    public void truncateAt(int maxColumn) {
        ColumnInfo cmax = null;
        for (ColumnInfo c1 : columns) {
            if (c1.getMaxColumn() >= maxColumn) {
                cmax = c1;
                break;
            }
        }

        if (cmax == null)
            return;
        int index = columns.indexOf(cmax);
        cmax = new ColumnInfo.Builder(cmax).setMaxColumn(maxColumn).build();
        columns.set(index, cmax);
        if (index < size()) {
            columns.subList(index + 1, size()).clear();
        }
    }

    /**
     * Creates the list only when entries is non-null, copying its elements; maxDigitWidthTwips
     * stays 0.
     */
    public ColumnList(FieldSet fields) {
        if (fields.entries != null)
            columns = new ArrayList<>(fields.entries);
    }
}
