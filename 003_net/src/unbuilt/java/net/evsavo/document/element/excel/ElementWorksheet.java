package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.DebugTrace;

@SuppressWarnings("serial")
public class ElementWorksheet extends ElementSection implements Serializable {

    /**
     * A specific column was set (created best fit) but the width is no longer in use.
     */
    public static final int COL_PROP_NONE = 0;
    /**
     * A specific column was set (created best fit)
     */
    public static final int COL_PROP_BEST_FIT = 0x01;
    /**
     * The column was set to a specific width (not created best fit)
     */
    public static final int COL_PROP_CUSTOM = 0x02;
    /**
     * The column is hidden (0 width)
     */
    public static final int COL_PROP_HIDDEN = 0x04;

    private String name;
    private IntProperty height;
    /**
     * The worksheet is fit to the page on printing.
     */
    private BoolProperty fitToPage;
    /**
     * Print down then over when showing multiple pages.
     */
    private BoolProperty downThenOver;
    /**
     * The width of the worksheet if it is resized to fit the page.
     */
    private IntProperty fitToWidth;
    /**
     * The height of the worksheet if it is resized to fit the page.
     */
    private IntProperty fitToHeight;
    /**
     * When scaling, the scale factor to apply
     */
    private IntProperty scale;
    /**
     * The value of the Zoom/Scaling field when viewing the document
     */
    private IntProperty zoom;

    private boolean isHidden;

    // normally the upper left corner of the sheet (done as a PointInt to do this).
    // if this is a pasted range, this is the upper left of that range (within the entire sheet)
    private PointInt upperLeft;
    // normally the lower right corner of the sheet (done as a PointInt to do this).
    // if this is a pasted range, this is the lower right of that range (within the entire sheet)
    private PointInt lowerRight;
    // information for each column. If this is a range, this is only for the used columns. We
    // expect this to be a restricted list starting at the beginning of the sheet
    private ArrayList cols;
    // information on repeating sections within the document
    private TreeSet forEaches;
    // table top/body/bottom names - null in most cases, sometimes most or all have a value.
    private ArrayList tbParts;
    // a blank page, or a page with stuff on it?
    private BoolProperty printPage;
    // the position of the top left cell if the page scrolled down or sideways before freeze.
    private PointInt topLeftCell;
    // xSplit (freeze location) used when this was pasted
    private int xSplit;
    // ySplit (freeze location) used when this was pasted
    private int ySplit;
    private StringProperty sheetProtection;
    // pointer to each pivot table - in order of order in worksheet
    private ArrayList pivotTables;

    /**
     * Default column width, in 256ths of a zero.
     */
    public static final int DEFAULT_WIDTH = 1057;

    public void addPivotTable(final PivotTable pt) {
        pivotTables.add(pt);
    }

    public Object[] getPivotTables() {
        // This is a snapshot, so pivot tables added later are not in the returned array.
        return pivotTables.toArray();
    }

    /**
     * The range starts open-ended. If a range with the same start and end is already present, the
     * set keeps the old one, and the returned object is not the one held.
     */
    public CellRange addForEach(int y, int x) {
        CellRange cr = new CellRange(y, x);
        forEaches.add(cr);
        return cr;
    }

    // find the foreach at the given location. First item where the start is <= the given cell,
    // return the stop. Note while we can stop when the start is less than the given cell,
    // in most cases there are not enough items to bother. However, if there are a lot in this
    // worksheet(s), we need to account for that.
    public CellRange getForEach(int y, int x) {
        CellRange rangeKey = new CellRange(y, x);
        rangeKey.setEnd(y, x);
        // The key's end is set to the cell itself, so a range starting exactly at (y, x) with a
        // larger end sorts before the key and is returned here. A range starting and ending
        // exactly at (y, x) compares equal and is not. Null means no range starts at or before the
        // cell.
        CellRange cr = (CellRange) forEaches.lower(rangeKey);
        if (cr == null)
            return null;
        // see if that IS the item we want, not just lower. We know start is <= our cell!
        if ((cr.getStart().y == y && cr.getStart().x <= x && (y < cr.getEnd().y || x <= cr.getEnd().x)) ||
                (cr.getStart().y < y && y < cr.getEnd().y) ||
                (cr.getEnd().y == y && x <= cr.getEnd().x))
            return cr;

        // more complicated case. This is a range that does not end exactly here or have an indeterminate
        // number of foreachs before it on that row or rows. We keep looking till we get a list where the end row
        // is < our row. Then we can stop.
        CellRange bestMatch = null;
        // This is a live view of ranges strictly less than the key, walked in ascending order. The
        // set is sorted by start, not end, so a range that ends above row y does not end the walk.
        SortedSet ss = forEaches.headSet(rangeKey);
        for (Iterator iter = ss.iterator(); iter.hasNext();) {
            cr = (CellRange) iter.next();
            // This range ended on an earlier row. A later entry can still contain the cell, so
            // keep going.
            if (cr.getEnd().y < y)
                continue;
            if (y < cr.getStart().y)
                break;

            // A match found later overwrites an earlier one, so the result is the containing range
            // with the greatest start.
            if (cr.getStart().y == cr.getEnd().y) {
                // area is only one row.
                if (cr.getStart().x <= x && x <= cr.getEnd().x)
                    bestMatch = cr;
            } else {
                // area is more than one row. If area starts on this row, any x >= start is a match.
                if ((cr.getStart().y == y && cr.getStart().x <= x) || (cr.getStart().y < y && y < cr.getEnd().y) ||
                        (cr.getEnd().y == y && x <= cr.getEnd().x))
                    bestMatch = cr;
            }
        }
        // Null when no range before the key contains the cell.
        return bestMatch;
    }

    public void addTbPart(final String name) {
        tbParts.add(name);
    }

    public String getTbPart(int index) {
        // Past the end this returns null, since most sheets hold no names. A negative index still
        // throws.
        if (index < tbParts.size()) {
            return (String) tbParts.get(index);
        }
        return null;
    }

    /**
     * Create.
     *
     * @param doc  the doc.
     * @param name name for worksheet
     */
    public ElementWorksheet(final DocHeader doc, final String name) {
        super(doc);
        this.name = name;
        // 15 * 20 = 300 in the 1/20-point units of getHeight, which is 15 points.
        height = new IntProperty(15 * 20);
        fitToPage = new BoolProperty(false);
        downThenOver = new BoolProperty(true);
        fitToWidth = new IntProperty(1);
        fitToHeight = new IntProperty(999);
        scale = new IntProperty(100);
        zoom = new IntProperty(100);
        isHidden = false;
        upperLeft = new PointInt();
        lowerRight = new PointInt();
        cols = new ArrayList();
        forEaches = new TreeSet();
        tbParts = new ArrayList();
        printPage = new BoolProperty(true);
        sheetProtection = new StringProperty();
        pivotTables = new ArrayList();
    }

    /**
     * Create.
     *
     * @param parent parent container.
     * @param name   name for worksheet.
     */
    public ElementWorksheet(ElementSection parent, final String name) {
        super(parent, true);
        this.name = name;
        height = new IntProperty(15 * 20);
        fitToPage = new BoolProperty(false);
        downThenOver = new BoolProperty(true);
        fitToWidth = new IntProperty(1);
        fitToHeight = new IntProperty(999);
        scale = new IntProperty(100);
        zoom = new IntProperty(100);
        isHidden = false;
        upperLeft = new PointInt();
        lowerRight = new PointInt();
        cols = new ArrayList();
        forEaches = new TreeSet();
        tbParts = new ArrayList();
        printPage = new BoolProperty(true);
        sheetProtection = new StringProperty();
        pivotTables = new ArrayList();
    }

    /**
     * Copy.
     *
     * @param that     ElementWorksheet to copy.
     * @param withRows if true, all the rows are replicated.
     */
    public ElementWorksheet(final ElementWorksheet that, boolean withRows) {
        super(that, withRows);

        name = that.name;
        height = new IntProperty(that.height);
        fitToPage = new BoolProperty(that.fitToPage);
        downThenOver = new BoolProperty(that.downThenOver);
        fitToWidth = new IntProperty(that.fitToWidth);
        fitToHeight = new IntProperty(that.fitToHeight);
        scale = new IntProperty(that.scale);
        zoom = new IntProperty(that.zoom);
        isHidden = that.isHidden;
        upperLeft = new PointInt(that.upperLeft);
        lowerRight = new PointInt(that.lowerRight);
        // The containers are new, but their elements are shared with the source. A CellRange
        // changed through setEnd is seen by both worksheets.
        cols = new ArrayList(that.cols);
        forEaches = new TreeSet(that.forEaches);
        tbParts = new ArrayList(that.tbParts);
        printPage = new BoolProperty(that.printPage);
        // A missing top-left cell stays null in the copy.
        if (that.topLeftCell != null)
            topLeftCell = new PointInt(that.topLeftCell);
        xSplit = that.xSplit;
        ySplit = that.ySplit;
        sheetProtection = new StringProperty(that.sheetProtection);
        pivotTables = new ArrayList(that.pivotTables);
    }

    /**
     * Make a duplicate of the section (for storing a copy for use latter).
     *
     * @param maxRow ignored for worksheet
     * @param maxCol ignored for worksheet
     * @return the duplicate.
     */
    public ElementWorksheet duplicate(int maxRow, int maxCol) {
        // maxRow and maxCol are ignored; rows are always copied.
        return new ElementWorksheet(this, true);
    }

    /**
     * Return true if the passed object is the same (compares name and corners).
     *
     * @param obj the object to check.
     * @return true if the same.
     */
    public boolean equals(Object obj) {
        // Only the name and the two corners are compared, and the other settings are ignored. A
        // null name throws here.
        if (!(obj instanceof ElementWorksheet))
            return false;
        ElementWorksheet other = (ElementWorksheet) obj;
        if (!other.upperLeft.equals(this.upperLeft))
            return false;
        if (!other.lowerRight.equals(this.lowerRight))
            return false;
        if (!other.name.equals(this.name))
            return false;
        return true;
    }

    /**
     * Return the hash code for this object.
     *
     * @return the hash code for this object.
     */
    public int hashCode() {
        // This uses the same fields as equals, so equal worksheets hash alike. Changing a corner
        // or the name alters the hash while the worksheet is in a hashed collection.
        return this.name.hashCode() ^ this.upperLeft.hashCode() ^ this.lowerRight.hashCode();
    }

    /**
     * Get the type of this element.
     *
     * @return the worksheet type (28).
     */
    public int getType() {
        return (28);
    }

    /**
     * Get the worksheet name.
     *
     * @return the name.
     */
    public String getName() {
        return (name);
    }

    /**
     * Set the worksheet name.
     *
     * @param name the worksheet name.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Get the height of the found rows (they all match).
     * If height == 0 (and table has rows) then it is variable - each row is a different height.
     *
     * @return an IntProperty containing the height (1/20 of a point) or 0.
     */
    public IntProperty getHeight() {
        return (height);
    }

    /**
     * Get if the worksheet is fit to page on printing.
     *
     * @return the property.
     */
    public BoolProperty getFitToPage() {
        return fitToPage;
    }

    /**
     * Get if the worksheet should print down then over.
     *
     * @return the property.
     */
    public BoolProperty getDownThenOver() {
        return downThenOver;
    }

    /**
     * Get the width of the worksheet when fit to pages.
     *
     * @return the property.
     */
    public IntProperty getFitToWidth() {
        return fitToWidth;
    }

    /**
     * Get the height of the worksheet when fit to pages.
     *
     * @return the property.
     */
    public IntProperty getFitToHeight() {
        return fitToHeight;
    }

    /**
     * Get the scaling factor when scaling.
     *
     * @return the property.
     */
    public IntProperty getScale() {
        return scale;
    }

    /**
     * Get the value of the Zoom/Scaling field when viewing the document
     *
     * @return the property.
     */
    public IntProperty getZoom() {
        return zoom;
    }

    /**
     * @return the worksheet is hidden
     */
    public boolean isHidden() {
        return isHidden;
    }

    /**
     * Set if the worksheet is hidden (or not).
     *
     * @param isHidden true if the worksheet is hidden
     */
    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * Gets the upper left corner cell of the defined range.
     *
     * @return the upper left corner, relative to the entire spreadsheet.
     */
    public PointInt getUpperLeft() {
        return upperLeft;
    }

    /**
     * Sets the upper left corner cell of the defined range.
     *
     * @param upperLeft the upper left corner, relative to the entire spreadsheet.
     */
    public void setUpperLeft(PointInt upperLeft) {
        this.upperLeft = upperLeft;
    }

    /**
     * Get the lower right corner cell of the defined range.
     *
     * @return the lower right corner, relative to the entire spreadsheet.
     */
    public PointInt getLowerRight() {
        return lowerRight;
    }

    /**
     * Set the lower right corner cell of the defined range.
     *
     * @param lowerRight the lower right corner, relative to the entire spreadsheet.
     */
    public void setLowerRight(PointInt lowerRight) {
        this.lowerRight = lowerRight;
    }

    /**
     * true if the page has stuff to print
     *
     * @return the property.
     */
    public BoolProperty getPrintPage() {
        return printPage;
    }

    /**
     * Get the upper left cell of the first row/col visible on the screen after the freeze (e.g. xSplit and ySplit). This is usually the cell right below and to the right of the split point, but not always (e.g. if it has scrolled).
     *
     * @return y,x point.
     */
    public PointInt getTopLeftCell() {
        return topLeftCell;
    }

    /**
     * Set the upper left cell of the first row/col visible on the screen after the freeze (e.g. xSplit and ySplit).
     */
    public void setTopLeftCell(PointInt topLeftCell) {
        this.topLeftCell = topLeftCell;
    }

    /**
     * The x freeze location (if any) anchored to the field to the left of this location.
     *
     * @return x split point, 0 == freeze is not used.
     */
    public int getxSplit() {
        return xSplit;
    }

    /**
     * Set the x freeze location (if any) anchored to the field to the left of this location.
     */
    public void setxSplit(int x) {
        this.xSplit = x;
    }

    /**
     * The y freeze location (if any) anchored to the field above to this location.
     *
     * @return y split point, 0 == freeze is not used.
     */
    public int getySplit() {
        return ySplit;
    }

    /**
     * Set the y freeze location (if any) anchored to the field above to this location.
     */
    public void setySplit(int y) {
        this.ySplit = y;
    }

    /**
     * Get the Sheet protection.
     *
     * @return the sheet protection property.
     */
    public StringProperty getSheetProtection() {
        return sheetProtection;
    }

    /**
     * Set the column properties for this column. Missing columns before it are filled with defaults.
     *
     * @param idx   the index (0 is the first col in the worksheet).
     * @param type  the type (a COL_ constant)
     * @param width the width of this column, in 256ths of a zero (Excel's width).
     */
    public void setCol(int idx, int type, int width) {
        // This pads the gap with default columns of width 1057, the same as DEFAULT_WIDTH.
        // Example: with 2 columns and idx 5, indices 2 to 4 get defaults and index 5 is appended.
        // An idx below size replaces the entry in place.
        while (cols.size() < idx)
            cols.add(new ColWidth(COL_PROP_NONE, 1057)); // 1057 = Excel default
        if (cols.size() == idx)
            cols.add(new ColWidth(type, width));
        else
            cols.set(idx, new ColWidth(type, width));
    }

    /**
     * Get the column properties for this column.
     *
     * @param idx the index (0 is the first col in the worksheet).
     * @return colWidth.
     */
    public ColWidth getCol(int idx) {
        // An idx at or past getNumCols() throws rather than returning a default.
        return (ColWidth) cols.get(idx);
    }

    /**
     * Get the number of columns.
     *
     * @return the number of columns.
     */
    public int getNumCols() {
        return cols.size();
    }

    /**
     * Get the column properties.
     *
     * @return all ColWidth values.
     */
    public ColWidth[] getCols() {
        return (ColWidth[]) cols.toArray(new ColWidth[cols.size()]);
    }

    /**
     * Set the column properties.
     *
     * @param colWidths The ColWidths.
     */
    public void setCols(ColWidth[] colWidths) {
        // The list is replaced, not merged. Array elements are stored as given, and no padding is
        // added.
        cols.clear();
        for (int ii = 0; ii < colWidths.length; ++ii)
            cols.add(colWidths[ii]);
    }

    /**
     * Only keep the first numColumns (remove the remaining ones).
     *
     * @param numColumns the number of columns to keep.
     */
    public void setNumColumns(int numColumns) {
        // This is a no-op when there are already numColumns or fewer.
        if (cols.size() <= numColumns)
            return;
        cols.subList(numColumns, cols.size()).clear();
        // The list's spare capacity is released after a large cut.
        cols.trimToSize();
    }

    /**
     * Return the printable text for this object.
     *
     * @return the printable text for this object
     */
    public String toString() {
        return ("{worksheet:" + name + "}");
    }


    /**
     * Columns in this Worksheet.
     */
    static public class ColWidth implements Serializable {
        private int type;
        private int width;

        public ColWidth(int type, int width) {
            this.type = type;
            this.width = width;
        }

        /**
         * Get the type of the column
         *
         * @return a COL_ constant
         */
        public int getType() {
            return type;
        }

        /**
         * The width of the column
         *
         * @return the width in 256ths of a zero (Excel's width).
         */
        public int getWidth() {
            return width;
        }
    }

    /**
     * A Repeating section within the Worksheet.
     */
    static public class CellRange implements Serializable, Comparable {
        private PointInt start;
        private PointInt end;

        /**
         * Starting range
         *
         * @param row start row (3 => Row 4)
         * @param col start col (4 => Col 5)
         */
        public CellRange(int row, int col) {
            // PointInt takes x then y, so col goes first. The MAX_VALUE end makes an unfinished
            // range sort before finished ranges with the same start.
            start = new PointInt(col, row);
            end = new PointInt(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public CellRange(CellRange that) {
            DebugTrace.trace();
            start = new PointInt(that.start);
            end = new PointInt(that.end);
        }

        /**
         * Start cell for this range (y, x)
         *
         * @return start cell for this range (y, x)
         */
        public PointInt getStart() {
            return start;
        }

        /**
         * End cell for this range (y, x)
         **/
        public PointInt getEnd() {
            return end;
        }

        /**
         * Set end cell for this range (y, x)
         *
         * @param endRow end row (4 => Row 5). The order of col and row is artificial!
         * @param endCol end col (3 => Col 4)  The order of col and row is artificial!
         **/
        public void setEnd(int endRow, int endCol) {
            // The end takes part in compareTo, so changing it on a range already in a TreeSet
            // changes its sort position without the set reordering it.
            end.x = endCol;
            end.y = endRow;
        }

        /**
         * Compare to another instance.
         *
         * @return int.
         */
        public int compareTo(Object o) {
            CellRange that = (CellRange) o;
            // Ordered by start row, then start col, then end in reverse, so with equal starts the
            // longer range sorts first. Example: ranges from (2,3) ending at (5,0) and at (4,0)
            // sort with (5,0) first. The subtraction stays in int range only while coordinates are
            // non-negative, because ends may be MAX_VALUE.
            int rc = this.start.y - that.start.y;
            if (rc != 0)
                return (rc);
            rc = this.start.x - that.start.x;
            if (rc != 0)
                return (rc);

            // can have the same start and different end - do end in reverse order
            rc = that.end.y - this.end.y;
            if (rc != 0)
                return (rc);
            rc = that.end.x - this.end.x;
            return (rc);
        }
    }
}
