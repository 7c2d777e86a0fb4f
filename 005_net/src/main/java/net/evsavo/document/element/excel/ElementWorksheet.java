package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Checks;

/**
 * Defines a spreadsheet tab.  Properties include the column sizes, a list of forEach with their start cells (to indicate
 * the location of nested ranges), etc.
 */
public class ElementWorksheet extends ElementSection implements Serializable {

    /**
     * the type for an undefined width (will use the default width).
     */
    public final static int COL_PROP_NONE = 0;

    /**
     * the type for a best fit (auto-sized) column.
     */
    public final static int COL_PROP_BEST_FIT = 0x01;

    /**
     * the type for a column with a custom fixed width.
     */
    public final static int COL_PROP_CUSTOM = 0x02;

    /**
     * the type for a column that is hidden.
     */
    public final static int COL_PROP_HIDDEN = 0x04;

    /**
     * the default column width, used to fill in columns that were never set.
     */
    public static final int DEFAULT_WIDTH = 1057;

    /**
     * the name or label of the spreadsheet worksheet.
     */
    private String name;

    /**
     * the height of a row of blank cells.
     */
    private IntProperty height;

    /**
     * whether to fit to page when printing.
     */
    private BoolProperty fitToPage;

    /**
     * true if lay out down then over, false if over then down.
     */
    private BoolProperty downThenOver;

    /**
     * the number of pages wide when fitting to page.
     */
    private IntProperty fitToWidth;

    /**
     * the number of pages high when fitting to page.
     */
    private IntProperty fitToHeight;

    /**
     * the scale (percentage).
     */
    private IntProperty scale;

    /**
     * the zoom (percentage).
     */
    private IntProperty zoom;

    /**
     * if this is a "hidden" worksheet.
     */
    private boolean isHidden;

    /**
     * the upper-left corner.
     */
    private PointInt upperLeft;

    /**
     * the lower-right corner.
     */
    private PointInt lowerRight;

    /**
     * the column widths within sheet (type of COL_PROP_* and width). Columns that were skipped are filled in with
     * DEFAULT_WIDTH.
     */
    private ArrayList cols;

    /**
     * the loops that can be done over repeating ranges (it is a stack for nested ranges).
     */
    private ArrayList forEaches;

    /**
     * the parts of the zip file that belong to this worksheet (will be full path including leading "/").
     */
    private ArrayList tbParts;

    /**
     * whether this is a page oriented worksheet. Defaults to true.
     */
    private BoolProperty printPage;

    /**
     * top-left cell.
     */
    private PointInt topLeftCell;

    /**
     * if the window is split, this is X split.
     */
    private int xSplit;

    /**
     * if the window is split, this is Y split.
     */
    private int ySplit;

    /**
     * worksheet protection.
     */
    private StringProperty sheetProtection;

    /**
     * list of PivotTables in this worksheet.
     */
    private ArrayList pivotTables;

    /**
     * true if the pane is frozen.
     */
    private boolean frozen = false;

    /**
     * true if the sheet is selected.
     */
    private BoolProperty selected = new BoolProperty(true);

    /**
     * add a PivotTable to this ElementWorksheet.
     */
    public void addPivotTable(PivotTable pivot) {
        // The list keeps insertion order and accepts the same PivotTable more than once.
        pivotTables.add(pivot);
    }

    /**
     * get the PivotTables in this worksheet.
     */
    public Object[] getPivotTables() {
        // Each call returns a new array, so callers can't add or remove tables through it; the
        // PivotTable objects themselves are shared.
        return pivotTables.toArray();
    }

    /**
     * a range of cell forEach is defined by the start cell.  Figure it out as the doc is read and added here.  Pop off
     * when no longer in that row.
     *
     * @param start  the starting row
     * @param column the starting column
     */
    public CellRange addForEach(int start, int column) {
        // The new range starts open-ended (see CellRange), so until setEnd is called it matches
        // every later row. The arguments are row then column, while the stored point keeps the
        // column in x and the row in y.
        CellRange cell = new CellRange(start, column);
        forEaches.add(cell);
        return cell;
    }

    /**
     * pop off the last cell forEach as we move to the next row.
     */
    public void popForEach() {
        // Removes the most recently added range. The list must not be empty; with no ranges the
        // index is -1 and ArrayList throws IndexOutOfBoundsException.
        forEaches.remove(forEaches.size() - 1);
    }

    /**
     * get the last forEach cell range that contains the cell at row y, column x.
     *
     * @param row    the row to look at
     * @param column the column to look at
     * @return the range that contains this cell, null if none
     */
    public CellRange getForEach(int row, int column) {
        // Every range is checked and the last match in the list wins, so when ranges nest the
        // innermost one (added latest) is returned.
        CellRange last = null;
        for (Iterator i = forEaches.iterator(); i.hasNext(); ) {
            CellRange cell = (CellRange) i.next();

            // only look at ranges if we cross over the row we care about.
            if ((row < cell.getStart().y) || (cell.getEnd().y < row))
                continue;

            // A range that starts and ends on one row covers only the columns from start.x to
            // end.x inclusive.
            if (cell.getStart().y == cell.getEnd().y) {
                if ((cell.getStart().x <= column) && (column <= cell.getEnd().x))
                    last = cell;
                continue;
            }
            // A multi-row range covers the start row from start.x rightward, every column of the
            // rows in between, and the end row up to end.x. Example: start (col 3, row 2), end
            // (col 1, row 4): row 2 col 5 matches, row 3 matches in any column, row 4 col 1
            // matches, row 4 col 2 does not.
            if (((cell.getStart().y == row) && (cell.getStart().x <= column))
                    || ((cell.getStart().y < row) && (row < cell.getEnd().y))
                    || ((cell.getEnd().y == row) && (column <= cell.getEnd().x))) {
                last = cell;
            }
        }

        return last;
    }

    /**
     * add a tbPart that is owned by this worksheet.
     *
     * @param part full path (with leading "/") to the part.
     */
    public void addTbPart(String part) {
        tbParts.add(part);
    }

    /**
     * return the tbPart at the specified location.
     *
     * @param i index of the part.
     * @return the tbPart, null if there is none at that index.
     */
    public String getTbPart(int i) {
        // Only the upper bound is checked, so the index must be zero or more.
        if (i < tbParts.size())
            return (String) tbParts.get(i);
        return null;
    }

    /**
     * create an ElementWorksheet with the specified name.
     *
     * @param header the header for the worksheet
     * @param name  the name of the worksheet.
     */
    public ElementWorksheet(DocHeader header, String name) {
        // topLeftCell is left null and xSplit/ySplit stay 0 until set; the copy constructor relies
        // on that null to decide whether to copy it.
        super( header);
        this.name = name;
        height = new IntProperty(300);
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
        forEaches = new ArrayList();
        tbParts = new ArrayList();
        printPage = new BoolProperty(true);
        sheetProtection = new StringProperty();
        pivotTables = new ArrayList();
    }

    /**
     * create an ElementWorksheet with the specified name.
     *
     * @param parent the section this worksheet is created from.
     * @param name   the name of the worksheet.
     */
    public ElementWorksheet(ElementSection parent, String name) {
        // Same defaults as the other constructor; only the super call differs.
        super(parent, true);
        this.name = name;
        height = new IntProperty(300);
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
        forEaches = new ArrayList();
        tbParts = new ArrayList();
        printPage = new BoolProperty(true);
        sheetProtection = new StringProperty();
        pivotTables = new ArrayList();
    }

    /**
     * copy constructor.
     *
     * @param orig the ElementWorksheet to copy.
     * @param recurse true to duplicate child elements, false to leave it empty.
     */
    public ElementWorksheet(ElementWorksheet orig, boolean recurse) {
        // The lists are new ArrayList instances but hold the same element objects, so a CellRange
        // shared with orig sees setEnd calls made through either worksheet. ColWidth has no
        // setters, so shared column entries can't diverge.
        super(orig, recurse);
        name = orig.name;
        height = new IntProperty(orig.height);
        fitToPage = new BoolProperty(orig.fitToPage);
        downThenOver = new BoolProperty(orig.downThenOver);
        fitToWidth = new IntProperty(orig.fitToWidth);
        fitToHeight = new IntProperty(orig.fitToHeight);
        scale = new IntProperty(orig.scale);
        zoom = new IntProperty(orig.zoom);
        isHidden = orig.isHidden;
        upperLeft = new PointInt(orig.upperLeft);
        lowerRight = new PointInt(orig.lowerRight);
        cols = new ArrayList(orig.cols);
        forEaches = new ArrayList(orig.forEaches);
        tbParts = new ArrayList(orig.tbParts);
        printPage = new BoolProperty(orig.printPage);
        // topLeftCell may be null because neither other constructor sets it, so it is copied only
        // when present.
        if (orig.topLeftCell != null)
            topLeftCell = new PointInt(orig.topLeftCell);
        xSplit = orig.xSplit;
        ySplit = orig.ySplit;
        sheetProtection = new StringProperty(orig.sheetProtection);
        pivotTables = new ArrayList(orig.pivotTables);
        frozen = orig.frozen;
        selected = new BoolProperty(orig.selected);
    }

    /**
     * make a deep copy of this object. The parameters are not used.
     *
     * @param newSectionNum   the new section number.
     * @param newPageTemplate the new page template.
     */
    @Override
    public ElementWorksheet duplicate(int newSectionNum, int newPageTemplate) {
        // Both parameters are ignored; the copy always includes child elements.
        return new ElementWorksheet(this, true);
    }

    /**
     * whether this object equals another.
     *
     * @param o the other object
     * @return true if identical.
     */
    @Override
    public boolean equals(Object o) {
        // Only the name and the two corners take part, not sizes, print settings or columns. name,
        // upperLeft and lowerRight must be non-null or this throws NullPointerException.
        if (!(o instanceof ElementWorksheet))
            return false;
        ElementWorksheet se = (ElementWorksheet) o;
        if (!se.upperLeft.equals(upperLeft))
            return false;
        if (!se.lowerRight.equals(lowerRight))
            return false;

        return se.name.equals(name);
    }

    /**
     * return a hash code for this item
     *
     * @return   a hash code for this item
     */
    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, so equal worksheets hash alike.
        return name.hashCode() ^ upperLeft.hashCode() ^ lowerRight.hashCode();
    }

    /**
     * Create a copy of this object.  Contained elements are always copied as well (it is a deep copy)
     *
     * @param deep not used
     * @return   a copy.
     */
    public Element dup(boolean deep) {
        // deep is ignored; the copy constructor is always called with recurse true.
        return new ElementWorksheet(this, true);
    }

    /**
     * get the type of this object.
     *
     * @return   the type of this object.
     */
    @Override
    public int getType() {
        return Element.TYPE_WORKSHEET;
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

    public BoolProperty getDownThenOver() {
        return downThenOver;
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

    public PointInt getUpperLeft() {
        return upperLeft;
    }

    public void setUpperLeft(PointInt upperLeft) {
        this.upperLeft = upperLeft;
    }

    public PointInt getLowerRight() {
        return lowerRight;
    }

    public void setLowerRight(PointInt lowerRight) {
        this.lowerRight = lowerRight;
    }

    public BoolProperty getPrintPage() {
        return printPage;
    }

    public PointInt getTopLeftCell() {
        return topLeftCell;
    }

    public void setTopLeftCell(PointInt topLeftCell) {
        this.topLeftCell = topLeftCell;
    }

    public int getxSplit() {
        return xSplit;
    }

    public void setxSplit(int xSplit) {
        this.xSplit = xSplit;
    }

    public int getySplit() {
        return ySplit;
    }

    public void setySplit(int ySplit) {
        this.ySplit = ySplit;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean value) {
        frozen = value;
    }

    public BoolProperty getSelected() {
        return selected;
    }

    public StringProperty getSheetProtection() {
        return sheetProtection;
    }

    /**
     * set a column width, from 0 to N. If the index is greater than what we have, we fill in the blanks with default
     * values. If the index is equal to what we have, we add to the end of the list. Otherwise the existing entry is
     * replaced.
     *
     * @param index the column number of the column (0 - N).
     * @param type  the type of COL_PROP_* for this column
     * @param width the column width.
     */
    public void setCol(int index, int type, int width) {
        // if we are ahead of what we have, just fill in with blank so we have everything in sequence.
        while (cols.size() < index)
            cols.add(new ColWidth(COL_PROP_NONE, DEFAULT_WIDTH));

        // either just add it to the list, or change what we already have in the list.
        if (cols.size() == index)
            cols.add(new ColWidth(type, width));
        else
            cols.set(index, new ColWidth(type, width));
    }

    /**
     * Get the column properties for the column with the specified index.
     *
     * @param index the index of the column (0 is first column).
     * @return the column properties.
     */
    public ColWidth getCol(int index) {
        // Throws IndexOutOfBoundsException for an index at or past getNumCols(); columns beyond
        // the highest index passed to setCol have no entry.
        return (ColWidth) cols.get(index);
    }

    /**
     * return how many columns we have already filled in.
     *
     * @return the number of columns with properties defined.
     */
    public int getNumCols() {
        return cols.size();
    }

    /**
     * get all of the columns (use this to duplicate for a new worksheet).
     *
     * @return the column properties.
     */
    public ColWidth[] getCols() {
        // The array is new but its ColWidth entries are shared with this worksheet; they have no
        // setters, so both sides always see the same values.
        return (ColWidth[]) cols.toArray(new ColWidth[cols.size()]);
    }

    /**
     * set all of the columns (use this to duplicate from another worksheet).
     *
     * @param cols the new list of column properties.
     */
    public void setCols(ColWidth[] cols) {
        // The array's entries are copied into this worksheet's own list, so later changes to the
        // array's slots don't reach it.
        this.cols.clear();
        for (int i = 0; i < cols.length; i++)
            this.cols.add(cols[i]);
    }

    /**
     * if there are more columns on this worksheet, truncate to specified number of columns. Do nothing if this worksheet
     * already has that many columns or fewer.
     *
     * @param newSize the new number of columns.
     */
    public void setNumColumns(int newSize) {
        if (cols.size() <= newSize)
            return;
        // Removes the tail in one call. Example: with 10 columns, setNumColumns(4) keeps indexes 0
        // to 3. trimToSize then drops the unused capacity.
        cols.subList(newSize, cols.size()).clear();
        cols.trimToSize();
    }

    /**
     * added to debug easier.
     *
     * @return The dump string.
     */
    @Override
    public String toString() {
        return "{worksheet:" + name + "}";
    }

    /**
     * get the last forEach we added to the worksheet.
     *
     * @return the last forEach we created.
     */
    public CellRange getLastForEach() {
        // Like popForEach, the list must not be empty or ArrayList throws
        // IndexOutOfBoundsException.
        return (CellRange) forEaches.get(forEaches.size() - 1);
    }

    /**
     * a range of cells (start/end).
     */
    public static class CellRange implements Serializable {

        /**
         * the start point (x is the column, y is the row).
         */
        private PointInt start;

        /**
         * the end point (x is the column, y is the row). Open ended until set.
         */
        private PointInt end;

        /**
         * create the initial "start" cell range data.
         *
         * @param row    the starting row of the range.
         * @param column the starting column of the range.
         */
        public CellRange(int row, int column) {
            // PointInt takes the column first, so the row/column order of the arguments is swapped
            // here.
            start = new PointInt(column, row);
            // Integer.MAX_VALUE marks the end as open: getForEach then treats the range as
            // covering the start row from start.x rightward and every later row.
            end = new PointInt(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * copy constructor
         *
         * @param orig the original.
         */
        public CellRange(CellRange orig) {
            Checks.check();
            start = new PointInt(orig.start);
            end = new PointInt(orig.end);
        }

        /**
         * the start point.
         *
         * @return   the start point.
         */
        public PointInt getStart() {
            return start;
        }

        /**
         * the end point.
         *
         * @return   the end point.
         */
        public PointInt getEnd() {
            return end;
        }

        /**
         * set the end point of the range.
         *
         * @param endRow the ending row for the range.
         * @param endColumn the ending column for the range.
         */
        public void setEnd(int endRow, int endColumn) {
            // Changes the existing end point in place, so a worksheet copy that shares this
            // CellRange sees the new end too.
            end.x = endColumn;
            end.y = endRow;
        }
    }

    /**
     * the columns properties for a column.
     */
    public static class ColWidth implements Serializable {
        private int type;

        private int width;

        /**
         * create a new ColWidth object.
         *
         * @param type   the type of COL_PROP_* for this column
         * @param width the width of the column
         */
        public ColWidth(int type, int width) {
            // There are no setters, so a ColWidth never changes after construction.
            this.type = type;
            this.width = width;
        }

        public int getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }
    }
}
