package net.evsavo.document.element.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.BorderProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.model.TableData;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.xml.Element2;
import net.evsavo.xmlreport.layout.DocumentHandler;

/**
 * Holds a table's rows and its per-column auto widths. layoutColumns rebuilds columnWidths with
 * one entry per grid column, and fitWidth turns their min, max and percent data into final twip
 * widths that it writes back to rows and cells.
 */
public class ElementTable extends ElementAbsPosition implements IElementPageBreak {

    /*
     * Auto-fit:
     * -----------
     * To auto-fit a table, we find all the content cells and insert those columns that they are in into the column
     * list for the table. Each column can have a pref. Widest width and pref. Narrowest width, but when the columns
     * are merged with the cells, we get the widest width range that can fit all of them. When we do a cell, we first
     * try to fit text to the narrowest width that still fits all the text into one line (may still expand to Widest
     * width if there is that much room). If the cell does not fit into the width distribution, then we expand the
     * narrowest and widest widths to fit the cell.
     */

    /**
     * The table properties (which use defaults if not specified).
     */
    private ElementTableProps props;

    /**
     * What "level" the tables are nested at. The top level is 1.
     */
    private int level;

    /**
     * Number of leading rows to repeat at the top of each page
     */
    private int numHeaderRows;

    /**
     * list of children rows
     */
    private RowList rows;

    /**
     * What the first row in our list of rows is. Zero-based.
     */
    private int offset;

    /**
     * True if the columns of the table are reversed to handle right-to-left tables
     */
    private boolean reversed;

    /**
     * Column auto widths according to their underlying content.
     */
    private List<ColumnAutoWidth> columnWidths;

    /**
     * For Excel tables, the borderStyle to use. Null for Word and PowerPoint tables.
     */
    private Element2 borderStyle;

    /**
     * For Excel tables, the inner border style to use. Null for Word and PowerPoint tables.
     */
    private Element2 innerBorder;

    /**
     * For PowerPoint tables, the shape tree defining the table style if any
     */
    private ShapeTree tableStyle;

    /**
     * The previous ElementTable for this, when needed.
     */
    private ElementTable previousTable;

    /**
     * The next ElementTable for this, when needed.
     */
    private ElementTable nextTable;

    /**
     * The index of this table in the document; -1 if not set.
     */
    private int index;

    private static int defaultLimit = 60;

    /**
     * When computing the border width for columns at a boundary, this caches the value for future use
     */
    private Map<Integer, Integer> headerWidthCache;

    /**
     * Should we allow the fixed layout attribute?
     */
    public boolean fixedLayout;

    /* default ctor */
    public ElementTable() {
        index = -1;
        fixedLayout=false;
        props = new ElementTableProps(this);
        level = 1;
        numHeaderRows = 0;
        rows = new RowList(this);
        columnWidths = new ArrayList<ColumnAutoWidth>();
        headerWidthCache = new HashMap<Integer, Integer>();
        reversed = false;
        borderStyle = null;
        innerBorder = null;
        tableStyle = null;
    }

    /**
     * Clone ctor: Specifies the cloning rules for "props" and "rows".
     *
     * @param src   What is being cloned
     * @param propsMode     Mode to clone the props list
     * @param rowsMode      Mode to clone the rows list
     */
    public ElementTable(ElementTable src, int propsMode, int rowsMode) {
        // offset, fixedLayout and the previous and next table links are not copied, so they keep
        // their Java defaults.
        super(src);
        level = src.level;
        numHeaderRows = src.numHeaderRows;
        reversed = src.reversed;
        borderStyle = src.borderStyle;
        innerBorder = src.innerBorder;
        tableStyle = src.tableStyle;
        index=src.index;

        // Column widths are copied entry by entry, so width changes on the clone do not touch the
        // source. The border-width cache is copied as well, so cached boundary widths carry over.
        columnWidths = copyColumnWidths(src.columnWidths);
        headerWidthCache = new HashMap<Integer, Integer>(src.headerWidthCache);

        // propsMode 0 builds default props, 1 and 3 copy the source's props, and any other value
        // leaves props null. rowsMode 0 gives an empty list sized to the source, 1 and 3 copy the
        // rows with merges relinked, and any other value leaves rows null.
        switch (propsMode) {
            case 0:
                Diagnostics.trap();
                props = new ElementTableProps(this);
                break;

            case 1:
            case 3:
                props = new ElementTableProps(this, src.props);
                break;

            default:
                break;
        }
        switch (rowsMode) {
            case 0:
                rows = new RowList(src.rows.size(), this);
                break;

            case 1:
            case 3:
                copyRows(src);
                break;

            default:
                break;
        }
    }

    /**
     * Duplicates this, then set shared properties to be shared.
     *
     * @param propsMode What mode to use to clone props
     * @param rowsMode  What mode to use to clone rows
     */
    public ElementTable cloneWith(int propsMode, int rowsMode) {
        return new ElementTable(this, propsMode, rowsMode);
    }

    /**
     * What type this is
     */
    @Override
    public int getType() {
        return 15;
    }

    public ElementTable getPreviousTable() {
        return previousTable;
    }

    @Override
    public void setPreviousPageBreak(Element table) {
        // The cast throws ClassCastException for anything but an ElementTable; null is accepted.
        previousTable = (ElementTable) table;
    }

    public ElementTable getNextTable() {
        return nextTable;
    }

    @Override
    public void setNextPageBreak(Element table) {
        // The cast throws ClassCastException for anything but an ElementTable; null is accepted.
        nextTable = (ElementTable) table;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getStartIndex() {
        // Reports the table's effective width in twips.
        return getProps().getEffectiveDimensions().getTwips();
    }

    @Override
    public int getEndIndex() {
        // The height from the top of the first row to the bottom of the last; 0 when the table has
        // no rows.
        ElementRow row = getLastRow();
        if (row != null)
            return row.getBounds().getBottom() - getRow(0).getBounds().y;
        else
            return 0;
    }

    @Override
    public RectangleInt getBounds() {
        // Needs at least one row, since getRow(0) on an empty list throws
        // IndexOutOfBoundsException.
        ElementRow firstRow = getRow(0);
        return new RectangleInt(firstRow.getBounds().x, firstRow.getBounds().y, getProps().getEffectiveDimensions().getTwips(), getLastRow().getBounds().getBottom() - firstRow.getBounds().y);
    }

    public void copyFrom(ElementTable src, boolean withRows) {
        super.copyFrom(src);
        props.copyFrom(src.props);
        level = src.level;
        numHeaderRows = src.numHeaderRows;
        reversed = src.reversed;
        borderStyle = src.borderStyle;
        innerBorder = src.innerBorder;
        tableStyle = src.tableStyle;
        columnWidths = copyColumnWidths(src.columnWidths);
        headerWidthCache = new HashMap<Integer, Integer>(src.headerWidthCache);

        // With withRows false, this table's current rows are left as they are.
        if (withRows)
            copyRows(src);

        clearCache();
    }

    /**
     * Copies all the rows from the source to the current table. This assumes the current table has no rows.
     *
     * @param src   The source table being cloned
     */
    private void copyRows(ElementTable src) {
        // Rows are copied with ElementRow(row, 3, 3). A copied continuation cell is re-pointed
        // below to the copied span start with the same reference id as its source target. The
        // lookup uses the same (r, c) in src, so each copied row must keep its source row's cell
        // layout.
        rows = new RowList(src.rows.size(), this);

        Map<Integer, ElementCell> rowSpanStarts = new HashMap<Integer, ElementCell>();
        for (Iterator<ElementRow> iterator = src.rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            rows.addRow(new ElementRow(row, 3, 3));

            for (int i = 0; i < row.getCellCount(); i++) {
                if (row.getCell(i).isRowSpanStart())
                    rowSpanStarts.put(row.getCell(i).getReferenceId(), getLastRow().getCell(i));
            }
        }

        // if we have row merges, we have to fix up the target pointers
        if (rowSpanStarts.size() > 0) {
            // This pass needs the full map, so it runs after all rows are copied, because a span
            // start may sit in any earlier row.
            for (int r = 0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                for (int c = 0; c < row.getCellCount(); c++) {
                    ElementCell cell = row.getCell(c);
                    if (cell.hasMergeTarget())
                        cell.setMergeTarget(rowSpanStarts.get(src.getRow(r).getCell(c).getMergeTarget().getReferenceId()));
                }
            }
        }

        clearCache();
    }

    /**
     * Returns a new ArrayList populated with clone of source list
     *
     * @param columnWidths array to be cloned
     * @return a clone of source list
     */
    private List<ColumnAutoWidth> copyColumnWidths(List<ColumnAutoWidth> columnWidths) {
        List<ColumnAutoWidth> dest = new ArrayList<ColumnAutoWidth>(columnWidths.size());
        for (ColumnAutoWidth width : columnWidths)
            dest.add(new ColumnAutoWidth(width));
        return dest;
    }

    /**
     * Returns the table-level properties.
     */
    public ElementTableProps getProps() {
        return props;
    }

    /**
     * Returns the effective left padding of cells in the table.
     */
    public int getPaddingLeft() {
        return props.getPadding().getLeft();
    }

    /**
     * Returns the effective top padding of cells in the table.
     */
    public int getPaddingTop() {
        return props.getPadding().getTop();
    }

    /**
     * Returns the effective right padding of cells in the table.
     */
    public int getPaddingRight() {
        return props.getPadding().getRight();
    }

    /**
     * Returns the effective bottom padding of cells in the table.
     */
    public int getPaddingBottom() {
        return props.getPadding().getBottom();
    }

    /**
     * Adds the row in the table.
     *
     * @param row Row to add to table
     */
    public void addRow(ElementRow row) {
        row.setParent(this);
        rows.addRow(row);
    }

    /**
     * Insert the row in the table.
     *
     * @param index Index where row should be inserted into table.
     * @param row       Row to insert in the table.
     */
    public void insertRow(int index, ElementRow row) {
        row.setParent(this);
        rows.insertRow(index, row);
    }

    /**
     * Adds all rows of the table parameter in current table.
     *
     * @param table Table whose rows are being added to this table.
     */
    public void addRows(ElementTable table) {
        // Rows are not copied: each is reparented to this table while the source table's list
        // still holds it.
        for (int i = 0; i < table.getRowCount(); i++)
            addRow(table.getRow(i));
    }

    public void insertRows(int index, ElementTable table) {
        // index advances with each insert so the rows keep their source order. The same sharing as
        // in addRows applies.
        for (int i = 0; i < table.getRowCount(); i++)
            insertRow(index++, table.getRow(i));
    }

    /**
     * Removes the specified number of rows starting at the given index.
     *
     * @param index     Index of first row in table to remove.
     * @param numRows   Number of rows to remove.
     */
    public void removeRows(int index, int numRows) {
        // Removing at the same index works because later rows shift down into it. A numRows of 0
        // or less removes nothing.
        while (numRows-- > 0)
            rows.remove(index);
    }

    /**
     * Removes and returns the last row.
     */
    public ElementRow removeLastRow() {
        // Throws IndexOutOfBoundsException when the table has no rows.
        return (ElementRow) rows.remove(rows.size() - 1);
    }

    /**
     * Sets the nesting level for this table. Note that while multiple elements can have the same level in a document,
     * tables at the same level are never nested in each other, they are all siblings.
     *
     * @param level The nesting level for this table. The top-level, non-nested table is 1.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns the nesting level for this table. The top-level table is level 1.
     */
    public int getLevel() {
        return level;
    }

    public void computeHeaderRows() {
        // Counts only the leading run of header rows. A header row after the first non-header row
        // is not counted, and an empty table gives 0.
        for (numHeaderRows = 0;
             numHeaderRows < getRowCount() && getRow(numHeaderRows).getRowProps().isHeader();
             numHeaderRows++)
            ;
    }

    public int getHeaderRows() {
        return numHeaderRows;
    }

    /**
     * Returns the auto width for the requested column.
     *
     * @param index index of the column whose auto-width is being fetched.
     */
    public ColumnAutoWidth getColumnWidth(int index) {
        return columnWidths.get(index);
    }

    /**
     * Returns the auto width for all columns
     */
    public List<ColumnAutoWidth> getColumnWidths() {
        return columnWidths;
    }

    public int getColumnCount()
    {
        return columnWidths.size();
    }

    /**
     * Returns the largest number of cells in any row of the table.
     */
    public int getMaxCellCount() {
        int width = 0;
        for (int r = 0; r < getRowCount(); r++)
            width = Math.max(width, getRow(r).getCellCount());

        return width;
    }

    /**
     * Resolves the column count of this table. This is the exact count once the column widths or the table grid
     * are known, otherwise an estimate from the first rows of the table.
     */
    public int getColumnCountEstimate() {
        // The exact count comes first from columnWidths, then from the grid columns, and only then
        // from an estimate. A null columnWidths, possible after the TableData constructor, falls
        // through.
        if (columnWidths !=null && columnWidths.size() > 0) {
            Diagnostics.trap();
            return columnWidths.size();
        }
        else if (getProps().getGridColumns() != null && getProps().getGridColumns().size() > 0)
            return getProps().getGridColumns().size();
        else {
            // Estimate the column count from the first rows
            int max = 0;
            // Only the first 8 rows are examined. A row spanning 3 columns with gridBefore 1 and
            // gridAfter 0 counts as 4.
            int rowsToEval = Math.min(8, getRowCount());
            for (int r = 0; r < rowsToEval; r++) {
                ElementRow row = getRow(r);
                max = Math.max(max, row.getSpannedColumnCount() + row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter());
            }
            return max;
        }
    }

    /**
     * Returns rows rectangle with requested row properties applied.
     *
     * @param rowIdx    index of the row whose rectangle is being found; row index is zero based
     * @param rectArea  area of the rectangle
     * @return  The bounding rectangle for the rows, with the requested properties applied
     */
    public RectangleInt getRowRect(int rowIdx, RECT_AREA rectArea) {
        // The areas nest from the outside in. SPACING returns the raw row bounds, BORDER also
        // removes the spacing, PADDING also removes the borders, and TEXT also removes the
        // padding.
        ElementRow row = getRow(rowIdx);
        RectangleInt ri = new RectangleInt(row.getBounds());

        if (rectArea == RECT_AREA.SPACING)
            return ri;                                          // don't do any more changes

        // Apply the spacing
        int spacing = getProps().getCellSpacing();
        if (spacing > 0) {
            // The outer edges get double spacing plus the table's own border. With spacing 20 and
            // a left table border of 10, the left edge moves in by 50.
            int leftSpacing = spacing*2 + getProps().getEffectiveBorders().getLeft().getWidth();
            ri.setLeft(ri.x + leftSpacing);
            int rightSpacing = spacing*2 + getProps().getEffectiveBorders().getRight().getWidth();
            ri.setRight(ri.getRight() - rightSpacing);

            // Only the first row's top and the last row's bottom get double spacing. Inner rows
            // lose single spacing on each side.
            ri.setTop(ri.y + ((rowIdx == 0) ? spacing*2 : spacing));
            ri.setBottom(ri.getBottom() - ((rowIdx == getRowCount()- 1) ? spacing*2 : spacing));
        }

        if (rectArea == RECT_AREA.BORDER)
            return ri;

        // Set the border side
        ri.setLeft(ri.x  + getBorderWidthAt(row.getRowProps().getGridBefore()) / 2);
        ri.setRight(ri.getRight()  - getBorderWidthAt(getColumnCount() - row.getRowProps().getGridBefore()) / 2);
        ri.setTop(ri.y  + row.getTopBorderWidth());
        if (rowIdx == getRowCount() - 1)
            ri.setBottom(ri.getBottom()  - row.getBottomBorderWidth());

        if (rectArea == RECT_AREA.PADDING)
            return ri;

        // Set the row
        int topPadding = 0;
        int bottomPadding = 0;
        // The largest top and bottom padding of any cell is used, so the text area fits every cell
        // of the row.
        for(int t=0; t < row.getCellCount(); t++) {
            EdgeProperty padding = row.getCell(t).getCellProps().getPadding();
            topPadding = Math.max(topPadding, padding.getTop());
            bottomPadding = Math.max(bottomPadding, padding.getBottom());
        }

        //Add the left padding of first cell and right padding of last cell to the indent
        ri.setLeft(ri.x  + row.getCell(0).getCellProps().getPadding().getLeft() );
        ri.setRight(ri.getRight()  - row.getLastCell().getCellProps().getPadding().getRight());


        ri.setTop(ri.y  + topPadding);
        ri.setBottom(ri.getBottom()  - bottomPadding);

        return ri;
    }

    /**
     * Returns the rectangle associated with a cell with the requested cell properties applied. This does not apply any
     * row or level-specific requirements that may apply.
     *
     * @param rowIdx index of the row containing the cell being computed
     * @param cellIdx index of the cell within row whose rectangle is being computed
     * @param rectArea  the area of the rectangle, spacing, boundary, border, etc.
     * @return the bounding rectangle for a cell
     */
    public RectangleInt getCellRect(int rowIdx, int cellIdx, RECT_AREA rectArea) {
        // The height is dictated by the row
        RectangleInt ri = getRowRect(rowIdx, rectArea);

        // The left and width are dictated by the column.
        // Note that column indexes take into account any "missing" cells at the start of the row and span of the previous cells
        ElementRow row = getRow(rowIdx);
        // x restarts at the row's left and walks the widths of the preceding cells' spanned
        // columns, starting at gridBefore. A cell with colSpan > 1 shifts later cells by all of
        // its columns.
        ri.x = row.getBounds().x;
        ElementCell cell = row.getCell(cellIdx);
        int col = row.getRowProps().getGridBefore();
        for (int i = 0; i < cellIdx; i++) {
            ElementCell prevCell = row.getCell(i);
            for (int j=0; j < prevCell.getColSpan(); j++)
                ri.x += columnWidths.get(col++).getColumnWidth();
        }
        ri.width = 0;
        // The width stops at the last known column, so a span past the end of columnWidths is cut
        // short instead of failing.
        for (int i = 0; i < cell.getColSpan(); i++)
            if (col < columnWidths.size())
                ri.width += columnWidths.get(col++).getColumnWidth();

        // A span start is stretched down to the bottom of the last row it spans; the bottom only
        // ever grows.
        if (cell.isRowSpanStart()) {
            Diagnostics.trap(rowIdx + cell.getRowSpan() - 1 >= getRowCount());        // a rowspan that goes beyond the last row
            ElementRow lastRow = getRow(rowIdx + cell.getRowSpan() - 1);
            if (lastRow.getBounds().getBottom() > ri.getBottom())
                ri.setBottom(lastRow.getBounds().getBottom());
        }

        if (rectArea == RECT_AREA.SPACING)
            return ri;                                          // don't do any more changes

        // Apply the spacing
        int spacing = getProps().getCellSpacing();
        if (spacing > 0) {
            // Only the first and last cells get double spacing plus the table border; inner edges
            // get single spacing. With spacing 20 and a left border of 10, the first cell moves in
            // 50 and the second 20.
            int leftSpacing = (cellIdx == 0) ? spacing*2 + getProps().getEffectiveBorders().getLeft().getWidth() : spacing;
            ri.setLeft(ri.x + leftSpacing);
            int rightSpacing = (cellIdx == row.getCellCount()-1) ? spacing*2 + getProps().getEffectiveBorders().getRight().getWidth(): spacing;
            ri.setRight(ri.getRight() - rightSpacing);
        }

        if (rectArea == RECT_AREA.BORDER)
            return ri;

        // Undo the row's border offsets and apply the cell's borders
        ri.setTop(ri.y  - row.getTopBorderWidth());
        if (rowIdx == getRowCount() - 1)
            ri.setBottom(ri.getBottom() + row.getBottomBorderWidth());

        BorderProperty borders = cell.getCellProps().getEffectiveBorders();
        // Left and right take half the cell border, as in getRowRect. The top takes the full top
        // border, and the bottom only on the last row.
        ri.setLeft(ri.x + borders.getLeft().getWidth()/2);
        ri.setRight(ri.getRight() - borders.getRight().getWidth()/2);
        ri.setTop(ri.y + borders.getTop().getWidth());
        if (rowIdx == getRowCount()-1) {
            ri.setBottom(ri.getBottom() - borders.getBottom().getWidth());
        }

        if (rectArea == RECT_AREA.PADDING)
            return ri;

        //Set the left and right padding of cell
        ri.setLeft(ri.x  + cell.getCellProps().getPadding().getLeft() );
        ri.setRight(ri.getRight()  - cell.getCellProps().getPadding().getRight());


        return ri;
    }

    /**
     * Returns an iterator over the rows in this table. The rows are in top to bottom order.
     */
    public Iterator<ElementRow> rowIterator() {
        return rows.iterator();
    }

    public ListIterator<ElementRow> rowListIterator() {
        return rows.listIterator();
    }

    public ListIterator<ElementRow> rowListIteratorAt(int index) {
        return rows.listIterator(index);
    }

    /**
     * Returns the row with the requested index.
     *
     * @param index index of the row to fetch; index is zero-based
     */
    public ElementRow getRow(int index) {
        return (ElementRow) rows.get(index);
    }

    /**
     * Returns the number of rows in the table.
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Returns true if the table has rows and false if it doesn't.
     */
    public boolean hasRows() {
        return !rows.isEmpty();
    }

    /**
     * Returns the last row of the table.
     */
    public ElementRow getLastRow() {
        int size = rows.size();
        if (size > 0)
            return (ElementRow) rows.get(size - 1);
        return null;
    }

    /**
     * Returns true if the all cells in the specified column have the same value for the given predicate, running from the
     * top row to the bottom row.
     *
     * @param column    Index of the column to test
     * @param value         The value to compare the predicate values to
     */
    public boolean allCellsMatch(int column, boolean value) {
        // An empty table returns true.
        for (int r = 0; r < rows.size(); r++) {
            ElementRow row = getRow(r);
            ElementCell cell = row.getCellAtColumn(column);
            if (cell != null && ! cell.matches(value))  // a missing cell always matches the value
                return false;
            Diagnostics.trap();
        }
        return true;
    }

    /**
     *   Widen a column by increasing the colSpan of the cell at the given index by the given amount.
     *
     *   @param column   Index of the column to increase span
     *   @param span     The amount to increase the column by
     */
    public void setColumnSpan(int column, int span) {
        Diagnostics.trap();
        // For each row, merges the cell at column with the cells up to column+span. The count
        // passed is never below 1.
        for (int r = 0; r < rows.size(); r++) {
            ElementRow row = getRow(r);
            int c = row.getCellIndexAtColumn(column);
            row.mergeCells(c, Math.max(1, row.getCellIndexAtColumn(column+span) - c));
        }
    }

    /**
     * Splits the rows of this table: the rows from startRow on are moved to ourNewTable, while this table keeps the
     * rows before startRow followed by the rows from endRow on.
     *
     * @param ourNewTable The table that receives the split off rows
     * @param startRow  Index of the first row to move to the new table
     * @param endRow    Index of the first row after startRow that this table keeps
     */
    public void splitRows(ElementTable ourNewTable, int startRow, int endRow) {
        // The kept rows are copied into a new list before removeRange, because subList views of
        // rows become invalid once rows is structurally modified.
        RowList oldRows = new RowList(rows.subList(0, startRow), this);
        if (endRow < rows.size()) {
            Diagnostics.trap();
            oldRows.addAll(rows.subList(endRow, rows.size()));
        }

        // The original list object, minus the rows before startRow, becomes the new table's list,
        // and its rows are reparented to ourNewTable. This table gets oldRows.
        RowList list = rows;
        rows.removeRange(0, startRow);
        list.setOwner(ourNewTable);
        rows = oldRows;
        ourNewTable.rows = list;
    }

    /**
     * Finds the requested row and returns the row index.
     *
     * @param row   The row contained in the table
     */
    public int indexOfRow(ElementRow row) {
        for (int r = 0; r < rows.size(); r++) {
            // Rows are matched by reference id, not identity. Returns -1 when no row matches.
            if (getRow(r).getReferenceId() == row.getReferenceId())
                return r;
        }

        Diagnostics.trap();
        return -1;
    }

    /**
     * Finds the requested cell and returns the row index.
     *
     * @param findCell  The cell contained in the table
     */
    public int rowIndexOfCell(ElementCell findCell) {
        for (int r = 0; r < rows.size(); r++) {
            ElementRow row = getRow(r);
            for (int c = 0; c < row.getCellCount(); c++) {
                // Cells are matched by reference id. Unlike indexOfRow, a missing cell throws
                // ArrayIndexOutOfBoundsException instead of returning -1.
                if (row.getCell(c).getReferenceId() == findCell.getReferenceId())
                    return r;
            }
        }

        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }

    /*
     * Strips out text just used in a temporary fashion from all rows.
     */
    @Override
    public void stripSoftElements() {
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            row.stripSoftElements();
        }
    }

    /**
     *   Compute the total min and max widths of the columns.
     *
     * @return [0] is minimum total width and [1] is maximum total width
     */
    public int[] getTotalWidths() {
        // Columns with min/max of 100/300 and 200/500 give [300, 800]. An empty column list gives
        // [0, 0].
        int[] ret = new int[2];
        ret[1] = ret[0] = 0;
        for (ColumnAutoWidth w : columnWidths) {
            ret[0] += w.getMinWidth();
            ret[1] += w.getMaxWidth();
        }
        return ret;
    }

    /**
     * Lays out the columns of a table in the document.
     *
     * @param handler   Used to measure the cell contents
     * @param enclosingWidth    The width, in twips, of the area we must fill (includes left and right margins).
     */
    public void layoutColumns(DocumentHandler handler, boolean onlyWidthAttributes, int enclosingWidth, ElementChar forceDefaultCharProperties)
        throws IOException, OutputLimitationException {

        if (getRowCount() == 0)
            return;

        // Determine which width attributes to deal with: Fixed (measured in various units), percent and auto. Only 1 type is allowed.
        int tableWidth = 0;
        // Autofit tables and tables without an explicit width both take the 'a' path. For 'p',
        // 5000 is the whole enclosing width, so 2500 of 9000 twips gives 4500.
        char unitType = !getProps().isAutoFit() && getProps().explicitWidth.isSet() ? getProps().explicitWidth.getUnits() : 'a';
        switch (unitType) {
            case 'a':
                tableWidth = enclosingWidth;
                break;

            case 'd':
                // For 'd', a value of 0 or less falls back to the enclosing width.
                if (getProps().getEffectiveDimensions().getValue() > 0)
                    tableWidth = getProps().getEffectiveDimensions().getValue();
                else
                    tableWidth = enclosingWidth;
                break;

            case 'p':
                tableWidth = getProps().getEffectiveDimensions().getValue() * enclosingWidth / 5000;
                break;

            default:
                // Any other unit throws a RuntimeException.
                throw new RuntimeException("cell uses unknown width units: " + getProps().getEffectiveDimensions().getUnits());
        }

        // standardize the margins by always using the smallest margin
        int leftMargin = Integer.MAX_VALUE;
        // Finds the smallest gridBefore over all rows, stopping early at 0 since nothing is
        // smaller. With gridBefore values of 2 and 3, 2 is subtracted, leaving 0 and 1, so no
        // empty leading column remains.
        for (int r=0; r < getRowCount(); r++) {
            leftMargin = Math.min(leftMargin, getRow(r).getRowProps().getGridBefore());
            if (leftMargin == 0)
                break;
        }

        if (leftMargin > 0) {
            Diagnostics.trap();
            for (int r=0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                row.unshareProps();
                row.getRowProps().setGridBefore(row.getRowProps().getGridBefore() - leftMargin);
            }
        }

        // If the width attribute for the root table is smaller than the sum of RowMarginLeft and RowMarginRight,
        // both RowMarginLeft and RowMarginRight are reduced equally until the overall row width is the width defined
        // by the parent application.
        int maxCells = 0;
        boolean hasRightMargin = false;
        for (int r=0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);

            // maxCells counts gridBefore plus the spans of the real cells, but not gridAfter.
            int cellCount = row.getRowProps().getGridBefore();
            for (int c=0; c < row.getCellCount(); c++)
                cellCount += row.getCell(c).getColSpan();
            maxCells = Math.max(maxCells, cellCount);   // max cells is counting both the missing and real cells

            hasRightMargin |= (row.getRowProps().getGridAfter() > 0);
        }

        if (hasRightMargin) {
            // Make all the rows have same number of cells, allowing missing ones at start and end of rows. Just add/remove to the margins if needed.
            for (int r=0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                if (row.getRowProps().getGridAfter() > 0) {
                    int rowCells = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
                    for (int c=0; c < row.getCellCount(); c++)
                        rowCells += row.getCell(c).getColSpan();
                    // Only gridAfter is trimmed, and never below 0. With maxCells 5, gridBefore 0,
                    // spans totalling 4 and gridAfter 3, the row totals 7 and gridAfter drops by 2
                    // to 1.
                    int diff = Math.min(rowCells - maxCells, row.getRowProps().getGridAfter());
                    if (diff > 0)   {   // if the extra stuff is before the last cell, trim it
                        row.unshareProps();
                        row.getRowProps().setGridAfter(row.getRowProps().getGridAfter() - diff);
                    }
                }
            }
        }

        // The column list is rebuilt from scratch with one 'n' entry per grid column. maxMaxCells
        // also counts gridAfter, so it can exceed maxCells.
        columnWidths.clear();
            int maxMaxCells = 0;
            for (int r=0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                int cellCount = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
                for (int c=0; c < row.getCellCount(); c++)
                    cellCount += row.getCell(c).getColSpan();
                maxMaxCells = Math.max(maxMaxCells, cellCount);   // max cells is counting both the missing and real cells
            }
            for (int c=0; c < maxMaxCells; c++)
                columnWidths.add(new ColumnAutoWidth(0, 0, 'n'));

            for (int r = 0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);

                int cellCount = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
                for (int c = 0; c < row.getCellCount(); c++)
                    cellCount += row.getCell(c).getColSpan();

                // Short rows are padded with gridAfter so every row covers exactly maxMaxCells
                // columns. The index loops below and in fitWidth depend on that.
                if (cellCount < maxMaxCells) {
                    row.unshareProps();
                    row.getRowProps().setGridAfter(row.getRowProps().getGridAfter() + (maxMaxCells - cellCount));
                }
            }

        if (onlyWidthAttributes) {
            for (int r = 0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                int colIdx = row.getRowProps().getGridBefore();
                // Only single-span cells set a column, and a later row's cell overwrites an
                // earlier one rather than taking the larger. A positive cell width fixes min, max
                // and width; otherwise the plain text is measured, with [0] as min and [1] as max.
                // The column type becomes 'd' either way.
                for (int c = 0; c < row.getCellCount(); c++) {
                    ElementCell cell = row.getCell(c);
                    if (cell.getColSpan() == 1) {
                        int minWidth = cell.getCellProps().getEffectiveDimensions().getTwips();

                        ColumnAutoWidth cellColWidth = columnWidths.get(colIdx);
                        if (minWidth > 0) {
                            cellColWidth.setColumnWidth(minWidth);
                            cellColWidth.setMinWidth(minWidth);
                            cellColWidth.setMaxWidth(minWidth);
                        }
                        else {
                            int[] width = handler.measureText(forceDefaultCharProperties, cell.getPlainText());
                            cellColWidth.setColumnWidth(width[1]);
                            cellColWidth.setMinWidth(width[0]);
                            cellColWidth.setMaxWidth(width[1]);
                        }

                        cellColWidth.setWidthType('d');

                    }
                    colIdx += cell.getColSpan();
                }
            }
        }
        else {
            // tableWidth is used only on this path. The width-attribute path above ignores it.
            computeAutoWidths(handler, tableWidth);
            distributeSpans();
        }

        // clear the column spans because we no longer need them and they could cause sizing problems later on
        for (ColumnAutoWidth w : columnWidths)
            w.children.clear();
    }

    /**
     * boundaries holds the widths of consecutive segments, while value is an absolute offset from
     * the left. An offset inside a segment splits it, an offset on an existing edge changes
     * nothing, and one past the end appends the gap. With [100, 200] (edges at 100 and 300),
     * adding 150 gives [100, 50, 150] and adding 400 gives [100, 200, 100].
     */
    private void addBoundary(ArrayList<Integer> boundaries, int value) {
        int sum = 0;
        int lastSum;
        for (int i=0; i < boundaries.size(); i++) {
            lastSum = sum;
            sum += boundaries.get(i);
            if (sum == value)
                return;

            if (sum > value) {
                boundaries.set(i, value - lastSum);
                boundaries.add(i+1, sum - value);
                return;
            }
        }
        boundaries.add(value - sum);
    }

    private ArrayList<Integer> getBoundaries(int startIdx, int endIdx) {
        ArrayList<Integer> boundaries = new ArrayList<Integer>();
        // Collects every cell edge of rows startIdx to endIdx-1, measured from each row's left
        // indent, so the segments are the narrowest columns all rows can share. Rows with no cells
        // are skipped.
        for (int r=startIdx; r < endIdx; r++) {
            ElementRow row = getRow(r);
            if (row.getCellCount() == 0)
                continue;

            if (row.getRowProps().getLeftIndent() > 0)
                addBoundary(boundaries, row.getRowProps().getLeftIndent());
            int bound = row.getRowProps().getLeftIndent();
            for (int c=0; c < row.getCellCount(); c++) {
                bound += row.getCell(c).getCellProps().getEffectiveDimensions().getTwips();
                addBoundary(boundaries, bound);
            }
        }
        return boundaries;
    }

    /**
     * Turns twip widths into colSpans: each cell spans as many segments as it takes to reach its
     * width. With segments [100, 50, 150] and a first cell of width 150, the cell spans 2. A cell
     * that consumes no segment keeps its current colSpan.
     */
    public void resolveColumnSpans() {
        ArrayList<Integer> boundaries = getBoundaries(0, getRowCount());
        for (int r=0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            if (row.getCellCount() == 0)
                continue;

            int c = 0;
            int d = row.getRowProps().getLeftIndent();
            // The segments covered by the left indent are skipped first.
            while (d > 0 && c < boundaries.size()) {
                d -= boundaries.get(c);
                c++;
            }
            for (int cr = 0; cr < row.getCellCount(); cr++) {
                ElementCell cell = row.getCell(cr);

                int count = 0;
                int wid = 0;
                while (wid < cell.getCellProps().getEffectiveDimensions().getTwips() && c < boundaries.size()) {
                    wid += boundaries.get(c);
                    c++;
                    count++;
                }

                if (count > 0)
                    cell.setColSpan(count);
            }
        }
    }

    /**
     * Rebuilds row spans from merge targets. Every span start is reset to 1 and gains 1 per
     * continuation that points to it, so a start with two continuations ends with rowSpan 3. The
     * last continuation of each start is marked last.
     */
    public void linkMergedCells() {
        Map<Integer, ElementCell> rowSpanStarts = new HashMap<Integer, ElementCell>();
        Map<Integer, ElementCell> rowSpanLasts = new HashMap<Integer, ElementCell>();
        for (int r=0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                cell.setFitText(c == 0);
                cell.setNoWrap(c == row.getCellCount()-1);

                if (cell.isRowSpanStart())
                    rowSpanStarts.put(cell.getReferenceId(), cell);

                // A continuation whose start has not been seen yet, earlier in this row or in an
                // earlier row, becomes a plain cell. It keeps the target's colSpan and gets one
                // paragraph with one character run. These are copied from the start's first
                // paragraph and run when those exist, so the cell's formatting follows the start.
                if (cell.hasMergeTarget() && rowSpanStarts.get(cell.getMergeTarget().getReferenceId()) == null) {
                    // the row span start of the merge target was not found, so this cell becomes a plain cell
                    ElementCell mergeTarget = cell.getMergeTarget();
                    cell.reset();
                    cell.setColSpan(mergeTarget.getColSpan());

                    ElementPara mtPara = null;
                    ElementChar mtChar = null;
                    if (!mergeTarget.getBody().isEmpty() && mergeTarget.getBody().getFirst().getType() == 6) {
                        mtPara = (ElementPara) mergeTarget.getBody().getFirst();
                        if (mtPara.getContent().getFirst().getType() == 3)
                            mtChar = (ElementChar) mtPara.getContent().getFirst();
                    }

                    ElementPara para = (mtPara != null) ? mtPara.copyAt(1, 0) :
                        new ElementPara();
                    ElementChar elChar = (mtChar != null) ? mtChar.cloneWith(1, 0) :
                        new ElementChar();
                    para.getContent().append(elChar);
                    cell.addElement(para);
                }

                if (cell.isRowSpanStart())
                    cell.setRowSpan(1);
                else if (cell.hasMergeTarget()) {
                    ElementCell mergeTarget = cell.getMergeTarget();
                    mergeTarget.setRowSpan(mergeTarget.getRowSpan() + 1);
                    // Each continuation is first marked not-last. The map keeps only the latest
                    // one per start, and that one is flagged last after the loop.
                    rowSpanLasts.put(mergeTarget.getReferenceId(), cell);
                    cell.setMergeLast(false);
                }
            }
        }
        rowSpanStarts.clear();
        for (ElementCell cell: rowSpanLasts.values())
            cell.setMergeLast(true);
        rowSpanLasts.clear();
    }

    /**
     * Calculate Auto column widths, as described here: http://www.w3.org/TR/REC-html40/appendix/notes.html#h-B.5.2.2
     *
     * @param handler to run measure
     * @param totalTableWidth The total width available to the entire table
     */
    private void computeAutoWidths(DocumentHandler handler, int totalTableWidth) throws IOException, OutputLimitationException {
        if (getRowCount() == 0)
            return;

        int spacing = getProps().getCellSpacing();

        // With spacing, the spacing is only added into the preferred cell widths when the preferred widths of the
        // first row add up to the table width (within about 1px per cell).
        boolean addSpacingToCellWidth = true;
        // The tolerance is 2 twips per cell of the first row. With 3 cells and a table width of
        // 9000, a sum of 8996 passes and 8990 does not. When it does not pass, fixed cell widths
        // get 2 * spacing added below.
        if (spacing != 0) {
            ElementRow firstRow = getRow(0);
            int prefTableWidth = 0;
            for (int i = 0; i < firstRow.getCellCount(); i++) {
                prefTableWidth += firstRow.getCell(i).getCellProps().getEffectiveDimensions().getTwips();
            }

            addSpacingToCellWidth = Math.abs(getProps().getEffectiveDimensions().getTwips() - prefTableWidth) < firstRow.getCellCount() * 2;
        }

        // AT = Automatic Table (an algorithm designed to follow the spec here: http://www.w3.org/TR/REC-html40/appendix/notes.html#h-B.5.2.2 )
        float percentCorrection = 1;
        // percentCorrection is kept across rows, so the last row that sets it wins for all later
        // rows and for the pass after this loop.
        for (int r = 0, rows = getRowCount(); r < rows; r++) {
            int AT_prefCellsWidth = 0;
            int AT_percentWidth = 0;
            ElementRow row = getRow(r);

            // This starts from the table's autofit flag. An 'a' cell also counts as auto and turns
            // the correction off for the row.
            boolean hasAutoWidth = getProps().isAutoFit();
            for (int c = 0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                if(!cell.getCellProps().explicitWidth.isSet())
                    AT_prefCellsWidth += cell.getCellProps().getEffectiveDimensions().getTwips();
                else
                {
                    switch(cell.getCellProps().getEffectiveDimensions().getUnits()){
                        case 'a':
                            hasAutoWidth = true;
                            break;
                        case 'd':
                            AT_prefCellsWidth += cell.getCellProps().explicitWidth.getValue();
                            break;

                        case 'p':
                            AT_percentWidth += cell.getCellProps().explicitWidth.getValue();
                            break;

                        default:
                            break;
                    }
                }
            }

            // Example: a table of 10000, fixed cells of 2000, and two 'p' cells of 1250 each (2500
            // in all). The free space is worth 5000 * 8000 / 10000 = 4000, so the correction is
            // 5000 * 8000 / (10000 * 2500) = 1.6. Each cell then becomes 1.6 * 1250 * 10000 / 5000
            // = 4000 twips, filling the 8000 left.
            if (totalTableWidth != 0 && !hasAutoWidth && AT_percentWidth != 0 && AT_percentWidth != 5000 * (totalTableWidth - AT_prefCellsWidth) / totalTableWidth)
                // the % widths add up to more or less than 100% of the space available. We "correct" here by taking the
                // difference between their total % width and the width which they are taking up (total table width -
                // all the fixed cells), then normalizing it back to % of the table width from % of the available width
                percentCorrection = (float) (5000 * (totalTableWidth - AT_prefCellsWidth)) / (totalTableWidth * AT_percentWidth);

            // Carries the fractional part of one 'p' cell's width into the next cell of the same
            // row, so truncation does not lose twips across the row. It is reset for each row.
            float PAD_remainder = 0;
            int tempColumnIndex = row.getRowProps().getGridBefore();
            for (int c = 0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                ColumnAutoWidth cellColWidth = columnWidths.get(tempColumnIndex);
                // A null unit is treated as 'd'.
                char cellWidthUnits = (cell.getCellProps().getEffectiveDimensions().getUnits() == null) ?
                        'd' : cell.getCellProps().getEffectiveDimensions().getUnits();        // no units are treated as fixed

                int[] MinMaxWidth = computeCellWidths(handler, spacing, row, tempColumnIndex, c, cell);

                // 3.2.1 compute maxwidth and minwidth based on spanning rules
                int PAD_final_width = 0;
                int AT_mincellwidth = MinMaxWidth[0];
                int AT_maxcellwidth = MinMaxWidth[1];
                // Only single-span cells raise a column's min and max directly. Spanning cells go
                // through children below.
                if (cell.getColSpan() == 1) {
                    cellColWidth.setMinWidth(Math.max(cellColWidth.getMinWidth(), AT_mincellwidth));
                    cellColWidth.setMaxWidth(Math.max(cellColWidth.getMaxWidth(), AT_maxcellwidth));
                }

                // 3.2.2 distribute the width requirement to the columns
                switch (cellWidthUnits){
                    case 'a':
                        break;
                    case 'd':
                        PAD_final_width = cell.getCellProps().getEffectiveDimensions().getValue();
                        if (spacing != 0) {
                            if(!addSpacingToCellWidth)
                                PAD_final_width += 2 * spacing;         // spacing is on both sides of the cell with the specified width
                            // On the outer columns, the outer spacing and table border are
                            // included so the width matches what computeCellWidths adds.
                            if (tempColumnIndex == 0)
                                PAD_final_width += spacing + getProps().getEffectiveBorders().getLeft().getWidth();
                            if ((tempColumnIndex + cell.getColSpan()) >= columnWidths.size() )
                                PAD_final_width += spacing + getProps().getEffectiveBorders().getRight().getWidth();
                        }
                        break;

                    case 'p':
                        if(percentCorrection > 1)
                        {
                            float floatPAD_final_width = (float)(percentCorrection * (cell.getCellProps().getEffectiveDimensions().getValue() * totalTableWidth)) + PAD_remainder;  // multiply by the % correction in a float, avoiding the loss of TWIPS to int when we later truncate back to int
                            PAD_final_width = (int) (floatPAD_final_width / 5000.0F);
                            PAD_remainder = floatPAD_final_width % 5000.0F;     // remember the remainder to add it into the next cell, so we don't lose fractional pixels here
                        }
                        else
                            PAD_final_width = (int) (cell.getCellProps().getEffectiveDimensions().getValue() * totalTableWidth / 5000.0F);
                        // The column keeps the largest percent any cell asked for.
                        cellColWidth.setPercentWidth(Math.max(cellColWidth.getPercentWidth(), cell.getCellProps().getEffectiveDimensions().getValue()));
                        break;

                    default:
                        throw new IllegalArgumentException("cell uses unknown width units: " + cell.getCellProps().getEffectiveDimensions().getUnits());
                }

                // 3.2.2.1 single span cells (or all cells when the document header asks for spanned widths)
                if (cell.getColSpan() == 1 || findDocHeader().usesSpannedWidths())
                {
                    // An 'a' cell in a column already typed 'p' or 'd' raises min and max to the
                    // column width, so that width stays a floor.
                    if (cellWidthUnits == 'a' && (cellColWidth.getWidthType() == 'p' || cellColWidth.getWidthType() == 'd'))
                    {
                        cellColWidth.setMinWidth(Math.max(cellColWidth.getMinWidth(), cellColWidth.getColumnWidth()));
                        cellColWidth.setMaxWidth(Math.max(cellColWidth.getMaxWidth(), cellColWidth.getColumnWidth()));
                    }

                    // The column type only ever moves rightward in "nupda". A 'd' column becomes
                    // 'a' for an 'a' cell, but stays 'd' for a 'p' cell.
                    if ("nupda".indexOf(cellWidthUnits) > "nupda".indexOf(cellColWidth.getWidthType()))
                        cellColWidth.setWidthType(cellWidthUnits);

                    if (cellWidthUnits == 'p' || cellWidthUnits == 'd')
                        cellColWidth.setColumnWidth(Math.max(PAD_final_width, cellColWidth.getColumnWidth()));

                }

                // 3.2.3 if it is a spanning cell, then add to the children so it can be later distributed
                if (cell.getColSpan() > 1 && (AT_mincellwidth > 0 || PAD_final_width > 0))
                {
                    // Only the first spanning cell of a given length starting at this column is
                    // kept. Later ones with the same span are ignored.
                    if (!cellColWidth.children.containsKey(cell.getColSpan()))
                    {
                        ColumnAutoWidth spanAutoWidth = new ColumnAutoWidth(AT_mincellwidth, AT_maxcellwidth,  cellColWidth.getWidthType());
                        spanAutoWidth.setColumnWidth(PAD_final_width);
                        cellColWidth.children.put(cell.getColSpan(), spanAutoWidth);
                    }
                }

                tempColumnIndex += cell.getColSpan();
            }
        } // END AT

        // A correction below 1 means the percents asked for more than the free space.
        if (percentCorrection < 1)
        {
            // Adjust PAD min width
            int PAD_minwidth = 0;
            for(ColumnAutoWidth colWidthAutoWidth : columnWidths)
                PAD_minwidth += colWidthAutoWidth.getMinWidth();


            if(PAD_minwidth > totalTableWidth)
            {
                // When the mins alone exceed the table, percent columns are set to their min
                // scaled by table/mins. Other columns are untouched.
                double d_correction = totalTableWidth / (double)PAD_minwidth;
                for(ColumnAutoWidth colWidthAutoWidth : columnWidths) {
                    if (colWidthAutoWidth.getWidthType() == 'p')
                        colWidthAutoWidth.setColumnWidth((int) (colWidthAutoWidth.getMinWidth() * d_correction));
                }
            } else {
                // 3.2.2.2 set percentage widths to the (adjusted) minimum width
                for(ColumnAutoWidth colWidthAutoWidth : columnWidths) {
                    if (colWidthAutoWidth.getWidthType() == 'p')
                        colWidthAutoWidth.setColumnWidth(colWidthAutoWidth.getMinWidth());
                }

                // 3.2.2.3. distribute extra width to percentage columns
                PAD_minwidth = totalTableWidth - PAD_minwidth;

                // scan row 0 for the percentage widths
                ElementRow row = getRow(0);
                // The leftover (table width minus all mins) goes to row 0's percent cells in
                // order, each up to its target, and is added to the first column of the cell's
                // span. With a target of 2500 of 10000 (5000 twips), a current span width of 3000
                // and 1500 left over, the cell gets all 1500 and the loop stops.
                for(int c = 0; c < row.getCellCount(); c++) {
                    ElementCell cell = row.getCell(c);
                    if (cell.getCellProps().getEffectiveDimensions().getUnits() != 'p')
                    {
                        Diagnostics.trap();
                    }  else {
                        int AT_cellSpanWidth = 0;
                        int AT_colSpanStart = row.getColumnIndex(c);
                        int AT_colSpanEnd = AT_colSpanStart + cell.getColSpan();

                        for (int i = AT_colSpanStart; i < AT_colSpanEnd; i++)
                            AT_cellSpanWidth += columnWidths.get(i).getColumnWidth();
                        int k = cell.getCellProps().getEffectiveDimensions().getValue() * totalTableWidth / 5000;
                        k -= AT_cellSpanWidth;
                        if (k > 0) {
                            k = Math.min(k, PAD_minwidth);
                            columnWidths.get(AT_colSpanStart).setColumnWidth(columnWidths.get(AT_colSpanStart).getColumnWidth() + k);
                            PAD_minwidth -= k;
                            if (PAD_minwidth <= 0)
                                break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns the array from cell.measure with padding, border and spacing added in place. Without
     * spacing, half the border at each side is added: padding of 100 + 100 with boundary borders
     * of 20 and 30 adds 225.
     */
    private int[] computeCellWidths(DocumentHandler handler, int spacing, ElementRow row, int tempColumnIndex, int c, ElementCell cell) throws IOException, OutputLimitationException {
        int[] MinMaxWidth = cell.measure(handler);

        // The measure gives us the text size, so the padding, borders and spacing around the text are added here.
        EdgeProperty pad = cell.getCellProps().getPadding();
        int PAD_padding_wth = pad.getLeft() + pad.getRight();
        BorderProperty cellBorder = cell.getCellProps().getEffectiveBorders();
        if (spacing == 0) {
            // Half of each border at the column boundaries of the cell
            PAD_padding_wth += getBorderWidthAt(tempColumnIndex) / 2 + getBorderWidthAt(tempColumnIndex + 1) / 2;
        } else {
            // note that if there is a spacing, the row will be shrunk to accommodate the spacing on the sides of the table
            PAD_padding_wth += spacing + cellBorder.getLeft().getWidth() + cellBorder.getRight().getWidth() + spacing;
            // Outer columns also carry the outer spacing and table border. fitWidth subtracts the
            // same amounts when it sets cell widths.
            if (tempColumnIndex == 0)
                PAD_padding_wth += spacing + getProps().getEffectiveBorders().getLeft().getWidth();
            if ((tempColumnIndex + cell.getColSpan()) >= columnWidths.size() )
                PAD_padding_wth += spacing + getProps().getEffectiveBorders().getRight().getWidth();
        }
        MinMaxWidth[0] += PAD_padding_wth;
        MinMaxWidth[1] += PAD_padding_wth;
        return MinMaxWidth;
    }

    /**
     * Each step returns as soon as every column has a non-zero width.
     */
    private void distributeSpans() {
        if (allWidthsSet())
            return;

        // From www.w3.org/TR/REC-html40/appendix/notes.html#h-B.5.2.2, 3.4.1  -- handle column spans in
        // top-down order, first resolve all columns with just one grid with multiple spans. When this is
        // done, go back and resolve anything that has a single column left in each span.

        for (int colSpan = 2; colSpan < columnWidths.size(); colSpan++) {
            // In a span with no auto column and exactly one column that has neither max nor width,
            // that column gets what the span needs beyond the others, clamped at 0. A span of 3000
            // over columns of 1000 and 1200 leaves 800.
            for (int columnIndex = 0; columnIndex < columnWidths.size() - colSpan; columnIndex++){
                ColumnAutoWidth childSpan = columnWidths.get(columnIndex).children.get(colSpan);
                if (childSpan == null)
                    continue;

                int totalColsWithWidth = 0;
                int minWidth = 0;
                int SIGMA_maxcolwidth = 0;
                ColumnAutoWidth colWithNoWidth = null;

                boolean onlyOneEmptyColWidth = true;
                for (int idx = columnIndex; idx < (columnIndex + colSpan); idx++) {
                    ColumnAutoWidth autoWidthForColumn = columnWidths.get(idx);
                    if (autoWidthForColumn.getWidthType() == 'a') {
                        onlyOneEmptyColWidth = false;
                        break;
                    } else if (autoWidthForColumn.getMaxWidth() == 0 && autoWidthForColumn.getColumnWidth() == 0) {
                        if (colWithNoWidth != null) {
                            onlyOneEmptyColWidth = false;
                            break;
                        }

                        colWithNoWidth = autoWidthForColumn;
                    } else {
                        totalColsWithWidth += autoWidthForColumn.getColumnWidth();
                        minWidth += autoWidthForColumn.getMinWidth();
                        SIGMA_maxcolwidth += autoWidthForColumn.getMaxWidth();
                    }
                }
                if (onlyOneEmptyColWidth && colWithNoWidth != null) {
                    // The one column without a width gets what the span needs beyond the other columns, but not less than 0
                    colWithNoWidth.setColumnWidth(Math.max(0, childSpan.getColumnWidth() - totalColsWithWidth));
                    colWithNoWidth.setMinWidth(Math.max(0, childSpan.getMinWidth() - minWidth));
                    colWithNoWidth.setMaxWidth(Math.max(0, childSpan.getMaxWidth() - SIGMA_maxcolwidth));
                }

            }
        }

        if (allWidthsSet())
            return;

        // 3.2.3.1
        if (props.getGridColumns() != null) {
            // Grid widths fill only zero-width non-auto columns, and only as far as both lists
            // reach.
            for (int i = 0; i < columnWidths.size() && i < props.getGridColumns().size(); i++) {
                ColumnAutoWidth columnWidth = columnWidths.get(i);
                if (columnWidth.getColumnWidth() == 0 && columnWidth.getWidthType() != 'a')
                    columnWidth.setColumnWidth(props.getGridColumns().get(i));        // use the grid width, but only if it isn't auto
            }
        }

        if (allWidthsSet())
            return;

        // 3.2.3.2.1
        for (int columnIndex = 0; columnIndex < columnWidths.size(); columnIndex++) {
            ColumnAutoWidth columnWidth = columnWidths.get(columnIndex);
            if (columnWidth.getMaxWidth() == 0 && columnWidth.getWidthType() != 'a') {
                // firstEntry is the shortest span starting at this column, since children is
                // ordered by span length.
                Map.Entry<Integer, ColumnAutoWidth> entry = columnWidth.children.firstEntry();
                if (entry != null) {
                    distributeWidth(columnWidths, columnIndex, entry.getKey(), entry.getValue());
                }
            }
        }

        if (allWidthsSet())
            return;

        // 3.2.3.2.2
        for (int columnIndex = 0; columnIndex < columnWidths.size(); columnIndex++){
            for (Map.Entry<Integer, ColumnAutoWidth> spannedColWidth : columnWidths.get(columnIndex).children.entrySet()) {
                for (int i=columnIndex+1; i < (columnIndex+spannedColWidth.getKey()); i++) {
                    ColumnAutoWidth columnWidth = columnWidths.get(i);
                    if (columnWidth.getWidthType() != 'a' && columnWidth.getMaxWidth() == 0) {
                        distributeWidth(columnWidths, columnIndex, spannedColWidth.getKey(), spannedColWidth.getValue());
                    }
                }
            }
        }

        if (allWidthsSet())
            return;

        // 3.2.4
        for (int colSpan = 2; colSpan <= columnWidths.size(); colSpan++) {
            // The missing min and max of a span are shared equally among its auto columns by
            // integer division. A span min of 3000 over mins totalling 2000 with 3 auto columns
            // adds 333 to each, dropping 1 twip. Spans with no auto column are skipped.
            for (int columnIndex = 0; columnIndex < columnWidths.size() - colSpan + 1; columnIndex++) {
                ColumnAutoWidth spannedColWidth = columnWidths.get(columnIndex).children.get(colSpan);
                if (spannedColWidth == null)
                    continue;
                else {
                    int sigma_maxwidths = 0;
                    int sigma_minwidths = 0;
                    int count_auto = 0;
                    int auto_span_end = columnIndex + colSpan;
                    for (int idx = columnIndex; idx < auto_span_end; idx++) {
                        ColumnAutoWidth autoWidthForColumn = columnWidths.get(idx);
                        if (autoWidthForColumn.getWidthType() == 'a')
                            count_auto++;

                        sigma_minwidths += autoWidthForColumn.getMinWidth();
                        sigma_maxwidths += autoWidthForColumn.getMaxWidth();
                    }
                    if (count_auto == 0)
                        continue;
                    int insert_min = 0;
                    if (sigma_minwidths < spannedColWidth.getMinWidth())
                        insert_min = (spannedColWidth.getMinWidth() - sigma_minwidths) / count_auto;  // share the missing min width among the auto columns

                    int insert_max = 0;
                    if (sigma_maxwidths < spannedColWidth.getMaxWidth())
                        insert_max = (spannedColWidth.getMaxWidth() - sigma_maxwidths) / count_auto;    // share the missing max width among the auto columns
                    if ((insert_min != 0 || insert_max != 0)) {
                        for (int idx = columnIndex; idx < auto_span_end; idx++) {
                            ColumnAutoWidth autoWidthForColumn = columnWidths.get(idx);
                            if (autoWidthForColumn.getWidthType() == 'a') {
                                autoWidthForColumn.setMinWidth(autoWidthForColumn.getMinWidth() + insert_min);
                                autoWidthForColumn.setMaxWidth(autoWidthForColumn.getMaxWidth() + insert_max);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty column list counts as all set.
     */
    private boolean allWidthsSet() {
        for (ColumnAutoWidth columnWidth : columnWidths) {
            if (columnWidth.getColumnWidth() == 0)
                return false;
        }
        return true;
    }

    /**
     * Splits the span's width beyond the set non-auto columns equally, by integer division, among
     * non-auto columns that still have 0 width. A span of 3000 over one column of 1000 and two
     * empty ones gives each empty one 1000. Auto columns are neither counted nor changed.
     */
    private void distributeWidth(List<ColumnAutoWidth> columnWidths, int columnIndex, int values, ColumnAutoWidth spannedColWidth) {
        int totalSpannedWidth = 0;
        int equalisedWidthCount = 0;
        for (int idx = columnIndex; idx < (columnIndex + values); idx++)
        {
            ColumnAutoWidth autoWidthForColumn = columnWidths.get(idx);
            if (autoWidthForColumn.getWidthType() == 'a')
                continue;

            if (autoWidthForColumn.getColumnWidth() == 0) {
                equalisedWidthCount++;
            }
            else
                totalSpannedWidth += autoWidthForColumn.getColumnWidth();
        }

        int extraWidth = spannedColWidth.getColumnWidth() - totalSpannedWidth;

        // Distribute the extra width EQUALLY among the non-auto columns of the span that have no width yet
        if (equalisedWidthCount != 0 && extraWidth != 0)
        {
            extraWidth = extraWidth  / equalisedWidthCount;
            for (int idx = columnIndex; idx < (columnIndex + values); idx++) {
                ColumnAutoWidth autoWidthForColumn = columnWidths.get(idx);
                if (autoWidthForColumn.getWidthType() == 'a')
                    continue;

                if (autoWidthForColumn.getColumnWidth() == 0) {
                    autoWidthForColumn.setColumnWidth(extraWidth);
                }
            }
        }
    }

    /**
     * Resize the table so its columns fit the table width, using the minimum and maximum widths of the columns.
     *
     *   @param tableWidth   The width available to the table
     *   @param maxWidth     The maximum width for the table
     */
    public void fitWidth(int tableWidth, int maxWidth) throws IOException, OutputLimitationException {
        // segment: determine the real width of the table if it was a fixed width table
        boolean fixedLayout = false;
        // This local fixedLayout shadows the public field, which is neither read nor changed here.
        // A value of true means the table shrinks to the width its columns need.
        char unitType = getProps().explicitWidth.isSet() ? getProps().getEffectiveDimensions().getUnits() : 'a';
        switch(unitType) {
            case 'a':
                fixedLayout = true;     // for auto-widths, there is no reason to go any larger than size needed
                break;

            case 'd':
                if (getProps().getEffectiveDimensions().getValue() > 0)
                    tableWidth = getProps().getEffectiveDimensions().getValue();
                else
                    fixedLayout = true;
                break;

            case 'p':
                // A 'p' value is relative to the tableWidth passed in, with 5000 standing for all
                // of it.
                if (getProps().getEffectiveDimensions().getValue() > 0)
                    tableWidth = getProps().getEffectiveDimensions().getValue() * tableWidth / 5000;
                else
                    fixedLayout = true;
                Diagnostics.trap(fixedLayout);     // You can't specify you want 0% of the width
                break;

            default:
                throw new RuntimeException("cell uses unknown width units: " + getProps().getEffectiveDimensions().getUnits());
        }

        // The width is clamped to maxWidth here.
        tableWidth = Math.min(tableWidth, maxWidth);

        // With no rows or no columns, only the table width is stored.
        if (getRowCount() == 0 || columnWidths.size() == 0) {
            getProps().getEffectiveDimensions().setValue(tableWidth);
            return;
        }

        // Go through the widths and calculate the total width needed for the table
        int PAD_total_minwidth = 0;
        // Auto columns count their max. Percent columns count their max under fixedLayout,
        // otherwise their current width. Autofit tables never count less than a column's min.
        for(ColumnAutoWidth colAutoWidth : columnWidths) {
            int w;
            switch(colAutoWidth.getWidthType()) {
                case 'a':
                    w = colAutoWidth.getMaxWidth();
                    break;
                    
                case 'p':
                    w = (fixedLayout) ? colAutoWidth.getMaxWidth() : colAutoWidth.getColumnWidth();
                    break;

                default:
                    w = colAutoWidth.getColumnWidth();
                    break;
            }

            if (getProps().isAutoFit())
                PAD_total_minwidth += Math.max(w, colAutoWidth.getMinWidth());
            else
                PAD_total_minwidth += w;
        }

        // Now go thru and either compress or expand the table to fit the size constraints
        if (fixedLayout) {
            // A fixed-layout table takes the smaller of its needed width and the available width.
            // Percent columns are then recomputed from that width.
            tableWidth = Math.min(PAD_total_minwidth, tableWidth);
            for(ColumnAutoWidth colAutoWidth : columnWidths) {
                switch(colAutoWidth.getWidthType()){
                    case 'a':
                        colAutoWidth.setColumnWidth(colAutoWidth.getMaxWidth());
                        break;

                    case 'p':
                        colAutoWidth.setColumnWidth(colAutoWidth.getPercentWidth() * tableWidth / 5000);
                        break;

                    default:
                        // let it sit where it is!
                        break;
                }
            }
        }

        // Proportional scaling. A total of 8000 in 10000 grows each column by 25%, so 2000 becomes
        // 2500. A total of 12500 in 10000 scales each column by 0.8. Auto columns scale from their
        // max.
        if (PAD_total_minwidth < tableWidth) {
            float fExtraspace = ((float)(tableWidth - PAD_total_minwidth))/PAD_total_minwidth;
            for(ColumnAutoWidth colAutoWidth : columnWidths) {
                int w = colAutoWidth.getWidthType() == 'a' ? colAutoWidth.getMaxWidth() :
                        Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth());
                colAutoWidth.setColumnWidth(w + (int)(fExtraspace * w));
            }
        } else if (PAD_total_minwidth > tableWidth) {
            float fExtraspace = ((float)tableWidth)/PAD_total_minwidth;
            for(ColumnAutoWidth colAutoWidth : columnWidths) {
                colAutoWidth.setColumnWidth((int) ((colAutoWidth.getWidthType() == 'a' ? colAutoWidth.getMaxWidth() :
                        colAutoWidth.getColumnWidth()) * fExtraspace));
            }
        }

        // Check to see if we need more min space than we got so far
        if (getProps().isAutoFit()) {
            // Four sums are kept: all mins; the mins with non-auto columns counting max(width,
            // min); the maxes counted the same way; and the total max-min slack.
            int PAD_absmin_pminwidth = 0;
            int ABS_total_minwidth = 0;

            int REL_total_maxwidth = 0;
            int PAD_maxOfForceAuto_other_maxWidth_widths = 0;

            for(ColumnAutoWidth colAutoWidth : columnWidths) {
                PAD_absmin_pminwidth += colAutoWidth.getMinWidth();  // the true minWidth - it is the sum of the minwidths
                if(colAutoWidth.getWidthType() == 'a') {
                    ABS_total_minwidth += colAutoWidth.getMinWidth();
                    REL_total_maxwidth += colAutoWidth.getMaxWidth();
                    PAD_maxOfForceAuto_other_maxWidth_widths += colAutoWidth.getMaxWidth() - colAutoWidth.getMinWidth();
                } else {
                    int COR_abs_cell_min_width = Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth()); // the greater of the column width and the min width
                    ABS_total_minwidth += COR_abs_cell_min_width;
                    REL_total_maxwidth += Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMaxWidth());
                    PAD_maxOfForceAuto_other_maxWidth_widths += (colAutoWidth.getMaxWidth() - colAutoWidth.getMinWidth());
                }
            }

            // When the mins alone don't fit, the table grows to their sum, capped at maxWidth, and
            // columns scale from their mins. Mins of 6000 + 6000 with a maxWidth of 11000 give a
            // width of 11000 and a factor of 11/12.
            if (PAD_absmin_pminwidth > tableWidth) {
                tableWidth = Math.min(PAD_absmin_pminwidth, maxWidth);      // the size we need, but no more than the maximum width
                float fExtraspace = ((float)tableWidth)/PAD_absmin_pminwidth;
                for(ColumnAutoWidth colAutoWidth : columnWidths)
                    colAutoWidth.setColumnWidth(((int)(fExtraspace * colAutoWidth.getMinWidth())));
            } else if(ABS_total_minwidth > tableWidth) {    //Do we have pct widths and absolute minimum widths
                // Calculate total shortage
                float fExtraspace = ((float)(tableWidth -  PAD_absmin_pminwidth))/(ABS_total_minwidth - PAD_absmin_pminwidth);
                // Each column gets its min plus its shortage (fixed width above min), scaled by
                // the room over the mins divided by the total shortage. Example: one column has
                // min 1000 and width 3000, the other mins total 5000, and the table is 7000. The
                // factor is (7000 - 6000) / 2000 = 0.5, so that column gets 2000 and the sum is
                // 7000.
                for(ColumnAutoWidth colAutoWidth : columnWidths) {
                    int PAD_this_abs_min_width = colAutoWidth.getWidthType() == 'a' ? colAutoWidth.getMinWidth() : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth());
                    int PAD_this_shortage = PAD_this_abs_min_width - colAutoWidth.getMinWidth();
                    colAutoWidth.setColumnWidth(colAutoWidth.getMinWidth() + ((int)(PAD_this_shortage * fExtraspace)));
                }
            } else if (PAD_maxOfForceAuto_other_maxWidth_widths == 0)        // the maxs and mins ended up the same, so just set to that
            {
                for(ColumnAutoWidth colAutoWidth : columnWidths) {
                    colAutoWidth.setColumnWidth(colAutoWidth.getWidthType() == 'a' ? colAutoWidth.getMaxWidth() : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth()));
                }
            } else if (REL_total_maxwidth == tableWidth)  // the maximums match the actual width, so we use the maximums as the widths
            {
                for(ColumnAutoWidth colAutoWidth : columnWidths)
                    colAutoWidth.setColumnWidth(colAutoWidth.getWidthType() == 'a' ? colAutoWidth.getMaxWidth() : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth()));
            }

            // Compute the extra space that needs to be distributed among the auto columns, in proportion to the
            // difference between their max and min widths
            else if (REL_total_maxwidth > tableWidth)
            {
                // Auto columns get their min plus a share of their slack. With 1000 to spare over
                // the absolute mins and 4000 of total slack, each gets a quarter of its max-min.
                // Non-auto columns keep max(width, min).
                float fExtraspace = ((float)(tableWidth -  ABS_total_minwidth))/(PAD_maxOfForceAuto_other_maxWidth_widths);
                for(ColumnAutoWidth colAutoWidth : columnWidths) {
                    int COL_absolute_width = colAutoWidth.getWidthType() == 'a' ?
                            colAutoWidth.getMinWidth() +  (int)((colAutoWidth.getMaxWidth() - colAutoWidth.getMinWidth()) * fExtraspace) : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth());
                    colAutoWidth.setColumnWidth(COL_absolute_width);
                }
            } else {
                // scale the columns to the table width when the table has an explicit width
                if (getProps().explicitWidth.isSet() && getProps().getEffectiveDimensions().getUnits() != 'a') {
                    // An explicit table width stretches every column by table/maxes.
                    float fExtraspace = ((float)tableWidth)/REL_total_maxwidth;
                    for(ColumnAutoWidth colAutoWidth : columnWidths) {
                        int w = colAutoWidth.getWidthType() == 'a' ?
                                colAutoWidth.getMaxWidth() : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth());
                        colAutoWidth.setColumnWidth((int)(w * fExtraspace));
                    }
                }
                else {
                    Diagnostics.trap();
                    tableWidth = 0;
                    // Without an explicit width, the table shrinks to the sum of the columns'
                    // widths set here.
                    for(ColumnAutoWidth colAutoWidth : columnWidths) {// Set the columns to their maximum absolute widths
                        int w = colAutoWidth.getWidthType() == 'a' ?
                                colAutoWidth.getMaxWidth() : Math.max(colAutoWidth.getColumnWidth(), colAutoWidth.getMinWidth());
                        colAutoWidth.setColumnWidth(w);
                        tableWidth += w;
                    }
                }
            }
        }

        int currentTableWidth = 0;
        for (ColumnAutoWidth colAutoWidth : columnWidths)
            currentTableWidth += colAutoWidth.getColumnWidth();

        // Rounding can leave the sum off. Each column takes the remaining gap divided by the
        // columns left, and the last one takes the rest. A gap of 7 over 3 columns adds 2, 2 and
        // 3, and the sum then equals tableWidth exactly.
        if (currentTableWidth != tableWidth)
        {
            for (int c = 0; c < columnWidths.size(); c++) {
                int extra = (tableWidth - currentTableWidth) / (columnWidths.size() - c);
                if (extra != 0) {
                    columnWidths.get(c).setColumnWidth(columnWidths.get(c).getColumnWidth() + extra);
                    currentTableWidth += extra;
                }
            }
        }
        // --- END OF ALGORITHM - now use the size we found to set things up

        getProps().getEffectiveDimensions().setTwips(tableWidth);
        int spacing = getProps().getCellSpacing();
        for (int r = 0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);

            // widthBefore and widthAfter are the summed widths of the row's leading and trailing
            // empty grid columns. The row's own width is what remains of the table.
            int rowLeftIndex = 0;
            for (int c=0; c < row.getRowProps().getGridBefore(); c++)
                rowLeftIndex += columnWidths.get(c).getColumnWidth();
            row.getRowProps().setWidthBefore(rowLeftIndex);

            int rowRightWidth = 0;
            for (int c=columnWidths.size() - row.getRowProps().getGridAfter(); c < columnWidths.size(); c++)
                rowRightWidth += columnWidths.get(c).getColumnWidth();
            row.getRowProps().setWidthAfter(rowRightWidth);
            row.getRowProps().getEffectiveDimensions().setValue(tableWidth - rowLeftIndex - rowRightWidth);

            int colIdx = row.getRowProps().getGridBefore();
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                int absWd = 0;
                for (int i=colIdx; i < colIdx + cell.getColSpan(); i++)
                    absWd += columnWidths.get(i).getColumnWidth();
                // Edge cells give back the outer spacing and table border that computeCellWidths
                // added, so the stored cell width is the cell's own.
                if (spacing > 0) {
                    if (colIdx == 0)
                        absWd -= spacing + getProps().getEffectiveBorders().getLeft().getWidth();
                    if (colIdx + cell.getColSpan() >= columnWidths.size())
                        absWd -= spacing + getProps().getEffectiveBorders().getRight().getWidth();
                }
                cell.getCellProps().getEffectiveDimensions().setTwips(absWd);
                colIdx += cell.getColSpan();
            }
        }

        // clipOverlaps runs last because it only changes colSpans, which the width loop above has
        // already used.
        clipOverlaps();
    }

    /**
     * For every span start, each later row it covers is checked. A cell starting left of the
     * start's column but reaching into it is cut to end there, and a cell starting at the same
     * column takes the start's colSpan. Each row's scan stops at the first cell at or past the
     * start's column. Spans past the last row are cut at getRowCount().
     */
    private void clipOverlaps() {
        for (int r = 0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            int colIdx = row.getRowProps().getGridBefore();
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                if (cell.isRowSpanStart()) {
                    int r2Max = Math.min(getRowCount(), r + cell.getRowSpan());
                    for (int r2=r+1; r2 < r2Max; r2++) {
                        ElementRow row2 = getRow(r2);
                        int col2Idx = row2.getRowProps().getGridBefore();
                        for (int c2=0; c2 < row2.getCellCount(); c2++) {
                            ElementCell cell2 = row2.getCell(c2);
                            if (col2Idx < colIdx) {
                                if (col2Idx + cell2.getColSpan() > colIdx) {
                                    Diagnostics.trap();
                                    cell2.setColSpan(colIdx - col2Idx);        // it over-spans us, so cut it back a bit
                                }
                                col2Idx += cell2.getColSpan();
                                continue;
                            }

                            if (col2Idx == colIdx && (cell2.getColSpan() != cell.getColSpan()))
                            {
                                Diagnostics.trap();
                                cell2.setColSpan(cell.getColSpan());
                            }
                            break;
                        }
                    }
                }
                colIdx += cell.getColSpan();
            }
        }
    }

    /**
     *   Appends the single row of the source table to this table, linking any cells of that row that continue a
     * vertical merge to the merged cells of the row above it.
     *
     *   @param src The source table, which should have only 1 row
     */
    public boolean mergeLastRow(ElementTable src) {
        src.getRow(0);
        AssertException._assert(src.getRowCount() == 1);
        addRow(src.getRow(0));

            // The appended row is matched to the row above by twip offsets, not by column index.
            // Each continuation cell links to the first cell above whose right edge lies past its
            // left edge.
            ElementRow row = getLastRow();
        int rowLeft = row.getRowProps().getLeftIndent();
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                if (cell.isMergeContinuation()) {
                    ElementRow refRow = getRow(getRowCount() - 2);
                    int refLeft = refRow.getRowProps().getLeftIndent();
                    for (int c2=0; c2 < refRow.getCellCount(); c2++) {
                        ElementCell refCell = refRow.getCell(c2);
                        refLeft += refCell.getCellProps().getEffectiveDimensions().getTwips();
                        if (refLeft > rowLeft) {
                            // A cell above with rowSpan > 0 starts a new merge of two rows.
                            // Otherwise it is itself a continuation: it stops being last, and its
                            // target's rowSpan grows by 1.
                            if (refCell.getRowSpan() > 0) {
                                refCell.setRowSpan(2);
                                cell.setMergeTarget(refCell);
                            }
                            else {
                                AssertException._assert(refCell.isMergeContinuation());
                                AssertException._assert(refCell.getMergeTarget() != null);
                                refCell.setMergeLast(false);
                                refCell.getMergeTarget().setRowSpan(refCell.getMergeTarget().getRowSpan() + 1);
                                cell.setMergeTarget(refCell.getMergeTarget());
                            }
                            // copy the width of the cell above
                            cell.getCellProps().explicitWidth.setUnits(refCell.getCellProps().getEffectiveDimensions().getUnits());
                            cell.getCellProps().explicitWidth.setValue(refCell.getCellProps().getEffectiveDimensions().getValue());
                            break;
                        }
                    }
                }
                rowLeft += cell.getCellProps().getEffectiveDimensions().getTwips();
            }
        // This method always returns true.
        return true;
    }

    /**
     *   Removes listed rows from this table, returning a newly constructed table with just those rows.
     *
     *    @param srcIndex The first row index to move
     *    @param numRows The number of rows to move
     */
    public ElementTable extractRows(int srcIndex, int numRows) {
        // The new table copies props (mode 3) and starts with an empty row list (mode 0). Rows are
        // added to it before removeRows runs, because the indices read here shift once rows are
        // removed.
        ElementTable dst = new ElementTable(this, 3, 0);
        for (int r = srcIndex; r < srcIndex + numRows; r++)
            dst.rows.addRow(getRow(r));
        removeRows(srcIndex, numRows);
        return dst;
    }

    /**
     *   Returns the spacing, in twips, taking into account whether it is double or single spaced. Single is the actual spacing, and double is 2*t.
     */
    public int getSpacing(boolean doubleSpaced) {
        int t = getProps().getCellSpacing();
        return (doubleSpaced) ? 2 * t : t;
    }

    /**
     *   Removes listed columns from this table, returning a newly constructed table with just those columns.
     *   @param srcMinColumn The first column to move
     *   @param numColumns The number of columns to move
     */
    public ElementTable extractColumns(int srcMinColumn, int numColumns) {
        ElementTable dst = new ElementTable(this, 3, 0);
        ElementRow dstPrevRow = null;
        for (int r = 0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            // Each row is given the full columnWidths list, before the widths are removed below,
            // plus the previously extracted row.
            ElementRow dstRow = row.extractColumns(srcMinColumn, numColumns, columnWidths, dstPrevRow);
            dst.addRow(dstRow);
            dstPrevRow = dstRow;
        }

        dst.columnWidths.clear();
        // Removing at srcMinColumn each time takes consecutive columns, since the list shifts
        // left. For columns 2 and 3, remove(2) runs twice.
        for (int c = srcMinColumn; c < srcMinColumn + numColumns; c++)
            dst.columnWidths.add(columnWidths.remove(srcMinColumn));

        ElementTableProps extractedProps = props.extractColumns(srcMinColumn, numColumns);
        dst.props.copyFrom(extractedProps);

        return dst;
    }

    /**
     * Resolves the border width at the boundary col. 0 is the left border and columnWidths.size() is the right border
     */
    public int getBorderWidthAt(int col) {
        // check if the hash map has the info for this particular column already
        if (headerWidthCache.containsKey(col))
            return headerWidthCache.get(col);

        // The result is the widest border at this boundary across all rows, cached per col. The
        // cache is also copied by the clone constructor and copyFrom. A row is re-examined only
        // when its border objects differ, by identity, from the previous row's. A row without this
        // boundary resets both to null, so the next row is read again.
        int width = 0;
        BorderProperty leftBorder = null;
        BorderProperty rightBorder = null;
        boolean isFirstRow = true;
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            if (col < row.getRowProps().getGridBefore() || col > row.getCellCount()) {
                // this row does not have this column
                leftBorder = rightBorder = null;
                continue;
            }

            if (row.getCellCount() == 0) {
                leftBorder = rightBorder = null;
                continue;
            }

            int cellIdx = row.getCellIndexAtColumn(col);
            if (cellIdx > row.getCellCount()) {
                // this cell got removed
                leftBorder = rightBorder = null;
                continue;
            }

            ElementCell nextCell;
            if (cellIdx == row.getCellCount()) {       // it is immediately after the last cell
                nextCell = row.getLastCell();
                if (isFirstRow || nextCell.getCellProps().getBorders() != rightBorder) {
                    isFirstRow = false;
                    rightBorder = nextCell.getCellProps().getBorders();
                    width = Math.max(width, nextCell.getCellProps().getEffectiveBorders().getRight().getWidth());
                }
            }
            else if (cellIdx == 0) {       // it is immediately before the first cell
                nextCell = row.getCell(0);
                if (isFirstRow || nextCell.getCellProps().getBorders() != leftBorder) {
                    isFirstRow = false;
                    leftBorder = nextCell.getCellProps().getBorders();
                    width = Math.max(width, nextCell.getCellProps().getEffectiveBorders().getLeft().getWidth());
                }
            }
            else {
                // we have a cell to the left and to the right of boundary; use the border that dominates
                ElementCell leftCell = row.getCell(cellIdx - 1);
                nextCell = row.getCell(cellIdx);
                if (isFirstRow || leftCell.getCellProps().getBorders() != leftBorder || nextCell.getCellProps().getBorders() != rightBorder) {
                    isFirstRow = false;
                    leftBorder = leftCell.getCellProps().getBorders();
                    rightBorder = nextCell.getCellProps().getBorders();

                    // Between two cells, the width of the dominant side is used.
                    if (leftCell.isBorderDominant("right", nextCell, "left"))
                        width = Math.max(width, leftCell.getCellProps().getEffectiveBorders().getRight().getWidth());
                    else
                        width = Math.max(width, nextCell.getCellProps().getEffectiveBorders().getLeft().getWidth());
                }
            }
        }

        // update the hash map
        headerWidthCache.put(col, width);
        return width;
    }

    /**
     * Goes through the table and removes any rows and columns that are hidden. Merged cells whose start was in a
     * removed row are relinked to the first remaining cell of the merge.
     */
    public ElementWorksheet.ColWidth[] stripHiddenColumns(int minRow, int rowcount, int minCol, int colcount,
                                                          ElementWorksheet.ColWidth[] cols,
                                                          CellRanges.CellRef[] grp) {
        // mark the rows that are hidden
        for (int row = minRow; row < Math.min(minRow + rowcount, getRowCount()); row++)
            getRow(row).setHidden(true);
        // Rows from minRow to minRow+rowcount-1 were marked above. With a group range, rows before
        // grp[0] and after grp[1] are also hidden.
        if (grp != null) {
            for (int row = 0; row < Math.min(grp[0].getRow().getIndex(), getRowCount()); row++)
                getRow(row).setHidden(true);
            for (int row = grp[1].getRow().getIndex() + 1; row < getRowCount(); row++)
                getRow(row).setHidden(true);
        }

        // Remove the hidden rows, collecting the row span starts they contain
        List<ElementCell> linkRows = new ArrayList<ElementCell>();
        // rowOut counts the rows kept so far. Each removed row moves the range start down when the
        // start lies after it, and the end down when the end is at or after it. A range that
        // becomes empty is dropped.
        int rowOut = 0;
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            if (row.isHidden()) {
                iterator.remove();
                if (getProps().getRowRange() != null) {
                    if (getProps().getRowRange()[0] > rowOut)
                        getProps().getRowRange()[0]--;

                    if (getProps().getRowRange()[1] >= rowOut)
                        getProps().getRowRange()[1]--;

                    if (getProps().getRowRange()[1] < getProps().getRowRange()[0]) {
                        Diagnostics.trap();
                        getProps().setRowRange((int[]) null);
                    }
                }
                // Span starts in the removed rows are collected before any relinking, since
                // relinking needs the full list.
                collectMergedCells(row, linkRows);
            }
            else
                rowOut++;
        }

        // we also keep any merges that went outside the boundary we are removing
        if (linkRows.size() > 0) {
            Map<ElementCell, ElementCell> targets = new HashMap<ElementCell, ElementCell>();
            relinkMergedCells(rows, linkRows, targets);
        }

        // walk through all the columns and see which are marked as hidden
        Diagnostics.trap(cols == null);     // for now we do not support this
        boolean[] removeCols = new boolean[(cols != null) ? cols.length : colcount - minCol];
        if (cols != null) {
            for (int i=0; i < cols.length; i++)
                removeCols[i] = (cols[i].getFlags() & 4) != 0;
        }

            for (int i=minCol; i < minCol+colcount; i++)
                removeCols[i] = true;
        if (grp != null) {
            for (int i=0; i < grp[0].getColumn().getIndex(); i++)
                removeCols[i] = true;
            for (int i=grp[1].getColumn().getIndex() + 1; i < removeCols.length; i++)
                removeCols[i] = true;
        }

        boolean anyRemoved = false;
        for (int i=0; i < removeCols.length; i++) {
            if (removeCols[i]) {
                anyRemoved = true;
                break;
            }
        }

        // With nothing to remove, cols is returned as passed in.
        if (!anyRemoved)
            return cols;   // we are not doing anything more

        // we have some stuff to delete
        Iterator<ElementRow> iterator = rows.iterator();
        while (iterator.hasNext()) {
            ElementRow row = iterator.next();
                // Columns are removed from right to left so the indices of those still to be
                // removed stay valid.
                for (int i=removeCols.length - 1; i >= 0; i--) {
                    if (removeCols[i])
                        row.removeColumn(i);
                }
        }

        // delete the column definitions that are not needed and return the rest
        List<ElementWorksheet.ColWidth> ret = new ArrayList<ElementWorksheet.ColWidth>();
        for (int i=0; i < cols.length; i++) {
            if (!removeCols[i])
                ret.add(cols[i]);
        }
        for (int i=cols.length - 1; i >= 0; i--) {
            if (removeCols[i])
                props.removeColumn(i);
        }

        return (ElementWorksheet.ColWidth[]) ret.toArray(new ElementWorksheet.ColWidth[ret.size()]);
    }

    /**
     * Finds any cells that start a vertical span in a hidden row and puts them in linkRows, reducing the row spans
     * of the merges the row is part of.
     */
    private void collectMergedCells(ElementRow row, List<ElementCell> linkRows) {
        for (Iterator<ElementCell> iterator = row.cellIterator(); iterator.hasNext(); ) {
            ElementCell cell = iterator.next();
            // A removed span start loses one row from its span and is queued. A removed
            // continuation shortens its start's span.
            if (cell.isRowSpanStart()) {
                linkRows.add(cell);
                cell.setRowSpan(cell.getRowSpan() - 1);     // the removed row no longer counts in the rowspan
            }
            else if (cell.hasMergeTarget())
                cell.getMergeTarget().setRowSpan(cell.getMergeTarget().getRowSpan() - 1);
        }
    }

    /**
     * Walks through the list of rows, and for each cell merged to a cell in linkRows, makes the first such cell the
     * new start of the merge (taking over its rowSpan) and points the following cells to it.
     */
    private void relinkMergedCells(RowList rows, List<ElementCell> linkRows, Map<ElementCell, ElementCell> targets) {
        // Rows are walked top to bottom, so the first surviving cell that points to a removed
        // start becomes the new start. It takes the start's reduced rowSpan and no target, and
        // later cells are pointed at it through targets.
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            for (Iterator<ElementCell> iterator2 = row.cellIterator(); iterator2.hasNext(); ) {
                ElementCell cell = iterator2.next();

                // find the row with the original start
                ElementCell target = cell.getMergeTarget();
                if (target != null) {
                    if (linkRows.contains(target)) {
                        if (!targets.containsKey(target)) {
                            cell.setMergeTarget(null);
                            cell.setRowSpan(target.getRowSpan());
                            targets.put(target, cell);
                        }
                        else
                            cell.setMergeTarget(targets.get(target));
                    }
                }
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares props, index, level, header row count and the number of columns only.
        // Rows and column width values are not compared, and hashCode uses the same fields.
        if (!(other instanceof ElementTable))
            return false;
        if (!super.equals(other))
            return false;

        ElementTable otherTable = (ElementTable) other;
        if (!otherTable.props.equals(props))
            return false;

        if (otherTable.index != index)
            return false;

        if (otherTable.level != level)
            return false;

        if (otherTable.numHeaderRows != numHeaderRows)
            return false;

        if (otherTable.columnWidths.size() != columnWidths.size())
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 11 * props.hashCode() + 13 * (index + level * 4 + numHeaderRows * 8 + 16 * columnWidths.size()) + super.hashCode();
    }

    public String toHtml() {
        StringBuilder html = new StringBuilder();
        html.append("<table border='1'>");
        for (Iterator<ElementRow> iterator = rows.iterator(); iterator.hasNext(); ) {
            ElementRow row = iterator.next();
            html.append(row.toHtml());
        }
        html.append("</table>");
        return html.toString();
    }

    /**
     *   Returns a copy of this table in which the row at splitAt is replaced by a split copy of that row.
     * @param splitAt   The index of the row to replace.
     * @return the new table
     */
    public ElementTable splitAt(int splitAt) {
        // Mode 1 copies props and rows. The replacement is the splitCopy of this table's row, not
        // of the copy. An out-of-range splitAt returns a plain copy.
        ElementTable newTable = new ElementTable(this, 1, 1);
        if (splitAt >= 0 && newTable.rows.size() > splitAt) {
            newTable.rows.remove(splitAt);
            newTable.insertRow(splitAt, getRow(splitAt).splitCopy());
        }

        return newTable;
    }

    /**
     *   Reverses our column ordering and that of our rows and inverts our "is reversed" logic.
     */
    public void reverseColumns() {
        // Cells and column widths are reversed together so cell indices keep lining up with
        // columns. Calling this twice restores both the order and the flag.
        for (int r=0; r < rows.size(); r++)
            getRow(r).reverseCells();
        Collections.reverse(columnWidths);
        reversed = ! reversed;
    }

    public void setBorderStyle(Element2 table) {
        borderStyle = table;
    }

    public Element2 getBorderStyle() {
        return borderStyle;
    }

    public void setInnerBorder(Element2 table) {
        innerBorder = table;
    }

    public Element2 getInnerBorder() {
        return innerBorder;
    }

    public void setTableStyle(ShapeTree table) {
        tableStyle = table;
    }

    public ShapeTree getTableStyle() {
        return tableStyle;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * This only applies any explicit values from elem to this.
     *
     * @param elem set us to be the values in this
     */
    @Override
    public void setDiffAsExplicit(Element elem) {
        getProps().fillFrom(((ElementTable) elem).getProps());
    }

    /**
     * Resolves the column spans for elements contained within this table
     */
    public void resolveWidths() {
        if (getProps().explicitWidth.isSet() && getProps().getEffectiveDimensions().getUnits() == 'd' && getProps().getEffectiveDimensions().getValue() != 0) {
            int w = getProps().getEffectiveDimensions().getValue();
            getProps().explicitWidth.setValue(w);
        }
        else {
                int tot = 0;
                for (int i : getProps().getGridColumns())
                    tot += i;
            }


        // The arrays below are indexed by grid column. They are sized for the grid or the widest
        // row, whichever is larger, and a row's width counts gridBefore and gridAfter.
        int rowListSize = getProps().getGridColumns().size();             // at least the number of grid columns of the table
        for (int r=0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            int maxListSize = row.getRowProps().getGridBefore() + row.getRowProps().getGridAfter();
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                maxListSize += cell.getColSpan();
                if (cell.getCellProps().getEffectiveDimensions().getUnits() == 'd')
                    cell.getCellProps().explicitWidth.setValue(cell.getCellProps().getEffectiveDimensions().getValue());
            }
            rowListSize = Math.max(rowListSize, maxListSize);
        }

        ElementCell[] merges = new ElementCell[rowListSize];
        Arrays.fill(merges, null);
        ElementCell[] lastMerges = new ElementCell[rowListSize]; // we need to record the LAST cell we see as we process the merges, otherwise we can't set the rowSpan==1 for merges correctly
        Arrays.fill(lastMerges, null);

            for (int r=0; r < getRowCount(); r++) {
                ElementRow row = getRow(r);
                // A rowSpan of 1 in the last row cannot open a merge, so it is set to 0.
                boolean last = r == getRowCount() - 1;
                int c2 = 0;
                for (int c=0; c < row.getCellCount(); c++) {
                    ElementCell cell = row.getCell(c);
                    if (merges[c2] != null) {
                        if (cell.getRowSpan() == -1) {
                            cell.setMergeTarget(merges[c2]);
                            cell.setRowSpan(0);
                            lastMerges[c2] = cell;
                            merges[c2].setRowSpan(merges[c2].getRowSpan() + 1);
                        }
                        else {
                            if (merges[c2] == lastMerges[c2])
                                merges[c2].setRowSpan(0);
                            else
                                lastMerges[c2].setMergeLast(true);
                            lastMerges[c2] = null;
                            merges[c2] = null;
                        }
                    }
                    if (cell.getRowSpan() == 1) {
                        if (last)
                            cell.setRowSpan(0);
                        else {
                        lastMerges[c2] = cell;
                            merges[c2] = cell;
                    }
                    }
                    // c2 becomes the column just after this cell, which is where the next cell
                    // starts. The first cell of a row is looked up at column 0.
                    c2 = row.getColumnIndex(c) + cell.getColSpan();
                }
            }

            // Merges still open after the last row mark their last seen cell as last.
            for (ElementCell cell : lastMerges) {
                if (cell != null)
                    cell.setMergeLast(true);
        }

        updatePositions();
    }

    /**
     * Updates all the index and position properties of cells in this table. This is called after any structural changes
     * to a table (such as spreadsheet filtering)
     */
    public void updatePositions() {
        // Stores each cell's starting grid column through setWidth, counting from gridBefore.
        for (int r=0; r < getRowCount(); r++) {
            ElementRow row = getRow(r);
            row.setRowIndex(r);
            int c2 = row.getRowProps().getGridBefore();
            for (int c=0; c < row.getCellCount(); c++) {
                ElementCell cell = row.getCell(c);
                cell.setWidth(c2);
                c2 += cell.getColSpan();
            }
        }
    }

    /**
     * Updates all the index properties of rows in this table. This is called after any structural changes
     * to a table (such as spreadsheet filtering)
     */
    public void reindexRows() {
        for (int r=0; r < rows.size(); r++)
            ((ElementRow) rows.get(r)).setRowIndex(r);
    }


    public void updateOffset() {
        // With no previous table, the offset is 0. Otherwise it follows on from the previous
        // table's rows, less that table's header rows unless it is the first table. Example: a
        // first table of 10 rows gives the second an offset of 10, and a second table of 8 rows
        // with 2 header rows gives the third 10 + 8 - 2 = 16.
        if (previousTable == null) {
            Diagnostics.trap();
            offset = 0;
        } else {
            offset = previousTable.offset + previousTable.getRowCount();
        if (previousTable.previousTable != null)        // don't reduce for first table
                offset -= previousTable.getHeaderRows();
        }
    }

    /**
     * Returns the row which our first row corresponds to, counting the rows of the previous tables. This
     * is the "offset" to the absolute row index.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Removes rows from the end of the table until a row is reached that must be kept.
     */
    public void trimTrailingRows(boolean isLastTable) {
        // Rows are removed from the bottom until a body row is reached. On tables other than the
        // last, a repeat row also stops the removal, while the last table drops trailing repeat
        // rows too.
        for (int r=getRowCount()-1; r >= 0; r--) {
            ElementRow row = getRow(r);
            if (row.isBodyRow())
                break;
            if (!isLastTable && row.isRepeatRow())
                break;
            removeRows(r, 1);
        }
    }

    /**
     * Returns the name we use to access this element from Javascript/Python
     */
    @Override
    public String queryableName() {
        return "tables";
    }

    @Override
    public String toString() {
        return "ElementTable{" +
                "props=" + props +
                ", level=" + level +
                ", numHeaderRows=" + numHeaderRows +
                ", columnAutoWidths=" + columnWidths +
                '}';
    }

    @Override
    public void scale(ElementSection sectStyle, double scale) {
        super.scale(sectStyle, scale);
        // With no rows, the column widths are left unscaled.
        if (getRowCount() == 0)
            return;

        for (ColumnAutoWidth w : getColumnWidths())
            w.scale(scale);
    }

    /**
     * A collection of rows. All rows must belong to the same table.
     */
    public static class RowList extends ArrayList {
        /**
         * A raw ArrayList of ElementRow. Every add path sets the row's parent to owner, but the
         * constructor that takes a base list does not, so those rows must already belong to the
         * owner.
         */
        private ElementTable owner;

        private RowList(ElementTable owner) {
            super();
            this.owner = owner;
        }

        private RowList(List<ElementRow> base, ElementTable owner) {
            super(base);
            this.owner = owner;
        }

        private RowList(int capacity, ElementTable owner) {
            super(capacity);
            this.owner = owner;
        }

        /**
         * Overridden only to make ArrayList's protected removeRange callable from ElementTable.
         */
        @Override
        public void removeRange(int arg0, int arg1) {
            super.removeRange(arg0, arg1);
        }

        /**
         * Changing the owner reparents every row already in the list.
         */
        public void setOwner(ElementTable owner) {
            this.owner = owner;
            for (int r=0; r < size(); r++)
                ((ElementRow) get(r)).setParent(owner);
        }

        public boolean addRow(ElementRow row) {
            boolean ret = super.add(row);
            row.setParent(owner);
            return ret;
        }

        public void insertRow(int index, ElementRow row) {
            super.add(index, row);
            row.setParent(owner);
        }

        @Override
        public boolean addAll(Collection arg0) {
            boolean ret = super.addAll(arg0);
            for (Iterator iterator = arg0.iterator(); iterator.hasNext(); )
                ((ElementRow) iterator.next()).setParent(owner);
            return ret;
        }

        @Override
        public boolean addAll(int arg0, Collection arg1) {
            boolean ret = super.addAll(arg0, arg1);
            for (Iterator iterator = arg1.iterator(); iterator.hasNext(); )
                ((ElementRow) iterator.next()).setParent(owner);
            return ret;
        }

        @Override
        public void add(int arg0, Object arg1) {
            insertRow(arg0, (ElementRow) arg1);
        }

        @Override
        public boolean add(Object arg0) {
            return addRow((ElementRow) arg0);
        }
    }

    /**
     * Spacing means we have a gap between cells in a column (applies to left edge of left column, top edge of
     * first row, right edge of right column, bottom edge of last row).
     * Border means we move from the spaced-out border to the center of border where we draw it.
     * Padding means we move from the center of the border of a cell to the drawn bounds inside the cell padding.
     * The TEXT area is from the actual drawn bounds in the cell to where the text is drawn, removing the spacing (draw border),
     * border (draw padding) and padding (draw text) from the position on the page.
     */
    public static enum RECT_AREA {
        SPACING, BORDER, PADDING, TEXT
    }


    /**
     * Constructs a table from its table data.
     * @param tobj  Data holder with the values of the table
     */
    public ElementTable(TableData tobj) {
        // Fields missing from tobj keep Java defaults: level stays 0 (not 1 as in the default
        // constructor), fixedLayout stays false, and columnWidths stays null. columnWidths is
        // taken as the same list, not copied. Rows always start empty.
        super(tobj);
        index=-1;
        if (tobj.level != null)
            level = tobj.level;
        if (tobj.numHeaderRows != null)
            numHeaderRows = tobj.numHeaderRows;
        if (tobj.reversed != null)
            reversed = tobj.reversed;
        if (tobj.columnWidths != null)
            columnWidths = tobj.columnWidths;
        headerWidthCache = new HashMap<Integer, Integer>();
        if (tobj.borderStyle != null)
            this.borderStyle = tobj.borderStyle;
        if (tobj.innerBorder != null)
            this.innerBorder = tobj.innerBorder;
        if (tobj.tableStyle != null)
            this.tableStyle = tobj.tableStyle;
        if (tobj.previousTable != null)
            this.previousTable = tobj.previousTable;
        if (tobj.nextTable != null)
            this.nextTable = tobj.nextTable;
        if (tobj.index != null)
            this.index = tobj.index;
        if (tobj.fixedLayout != null)
            this.fixedLayout = tobj.fixedLayout;
        this.props = (tobj.tableProps != null) ? new ElementTableProps(this, tobj.tableProps) :
                new ElementTableProps(this);
        rows = new ElementTable.RowList(this);
    }

    @Override
    public Element duplicate(int propsMode, int rowsMode) {
        return cloneWith(propsMode, rowsMode);
    }

    @Override
    public Element getNextPageBreak() {
        return getNextTable();
    }

    @Override
    public Element getPreviousPageBreak() {
        return getPreviousTable();
    }
}
