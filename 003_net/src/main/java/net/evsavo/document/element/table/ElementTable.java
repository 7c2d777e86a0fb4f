package net.evsavo.document.element.table;

import layout2.CharWidthProvider;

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
import java.util.Set;

import net.evsavo.document.IntProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.Property;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.pptx.GroupShape;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellRanges;
import net.evsavo.util.xml.XmlElement;

/**
 * A table.
 */
// top   cellspace + max(prev row bottom border, topcellborder)
// bottom   cellspace + max(next row top border, bottomcellborder)

public class ElementTable extends ElementAbsPosition implements PageLinks {

    private ElementTableProps props;
    private int level;
    private int numHeaderRows;
    /**
     * rowTable holds ElementRow instances. columnAutoWidths holds one ColumnAutoWidth per grid
     * column, including columns covered only by cellsBefore or cellsAfter.
     */
    private RowList rowTable;
    private ArrayList columnAutoWidths;

    private boolean rowsReversed;
    private boolean absPositioned;

    private XmlElement tableProps;
    private XmlElement nvGraphicFramePr;
    private ShapeTree spTree;
    /** The name of the pptx graphic frame the table was read from, and the slide's shape group it sits in. */
    private String name;
    private GroupShape shapeParser;

    private ElementTable previousPage;
    private ElementTable nextPage;

    /**
     * Default ctor.
     */
    public ElementTable() {
        props = new ElementTableProps();
        level = 1;
        numHeaderRows = 0;
        rowTable = new RowList();
        columnAutoWidths = new ArrayList();
        this.rowsReversed = false;
        this.absPositioned = false;
        this.tableProps = null;
        this.nvGraphicFramePr = null;
        this.spTree = null;
    }

    /**
     * Create Table, initializing with the values in table.
     *
     * @param table      table to copy
     * @param propsMode  how to copy properties (0 resets them, 1 shares them, 3 copies them deep).
     * @param rowsMode   how to copy the rows (0 leaves them empty, 1 shares the rows, 3 copies them deep).
     */
    public ElementTable(ElementTable table, int propsMode, int rowsMode) {
        super(table);
        level = table.level;
        numHeaderRows = table.numHeaderRows;
        // The list is new, but it shares the ColumnAutoWidth instances with the source. rowsMode 3
        // replaces it with deep copies in copyCells.
        columnAutoWidths = new ArrayList(table.columnAutoWidths);

        rowsReversed = table.rowsReversed;
        absPositioned = table.absPositioned;
        tableProps = table.tableProps;
        nvGraphicFramePr = table.nvGraphicFramePr;
        spTree = table.spTree;

        switch (propsMode) {
            case 0:
                DebugTrace.trace();
                props = new ElementTableProps();
                break;
            case 1:
                props = table.props;
                break;
            case 3:
                props = new ElementTableProps(table.props, Property.MODE_ASSIGN);
                break;
            default:
                break;
        }

        switch (rowsMode) {
            case 0:
                rowTable = new RowList();
                break;
            case 1:
                // A new list with the same row instances, so adding or removing rows here leaves
                // the source's list alone.
                rowTable = new RowList(table.rowTable);
                break;
            case 3:
                copyCells(table);
                break;
            default:
                break;
        }
    }

    /**
     * Copy this element and all subelements (if any).
     *
     * @param propsMode  how to copy the properties
     * @param rowsMode   how to copy the rows
     * @return duplicated copy of this element
     */
    @Override
    public ElementTable duplicate(int propsMode, int rowsMode) {
        return new ElementTable(this, propsMode, rowsMode);
    }

    /*!
     * The type of element class this is.
     */
    @Override
    public int getType() {
        return TYPE_TABLE;
    }

    /*!
     * The part of this table on the previous page.
     */
    @Override
    public ElementTable getPreviousPage() {
        return previousPage;
    }

    /*!
     * Set the part of this table on the previous page.
     */
    @Override
    public void setPreviousPage(Element previousElement) {
        // Only an ElementTable may be linked as another page's part; anything else fails the cast.
        previousPage = (ElementTable) previousElement;
    }

    /*!
     * The part of this table on the next page.
     */
    @Override
    public ElementTable getNextPage() {
        return nextPage;
    }

    /*!
     * Set the part of this table on the next page.
     */
    @Override
    public void setNextPage(Element nextElement) {
        nextPage = (ElementTable) nextElement;
    }

    /**
     * Get the width of this element.
     */
    @Override
    public IntProperty getWidth() {
        // The value is a new IntProperty, so changing it does not change the table. It is only
        // meaningful after the table's twips width has been set.
        return new IntProperty(getProps().getWidth().getWidthTwips());
    }

    /**
     * Get the height of this element.
     */
    @Override
    public IntProperty getHeight() {
        // This needs at least one row. The height runs from the top of the first row to the bottom
        // of the last.
        return new IntProperty(getLastRow().getRect().getBottom() - getRow(0).getRect().y);
    }

    /**
     * Assign from table to this table.
     *
     * @param table       table to copy from.
     * @param copyRowsDeep  true to create copies of the rows (new instances), false to keep the rows of this table
     *                      and only copy the column widths.
     */
    public void assign(ElementTable table, boolean copyRowsDeep) {
        super.assign(table);

        props.assign(table.props, Property.MODE_ASSIGN);
        level = table.level;
        numHeaderRows = table.numHeaderRows;
        rowsReversed = table.rowsReversed;
        absPositioned = table.absPositioned;
        tableProps = table.tableProps;
        nvGraphicFramePr = table.nvGraphicFramePr;
        spTree = table.spTree;

        // Without a deep copy, this table keeps its own rows, and the column data is a new list
        // sharing the source's ColumnAutoWidth instances.
        if (copyRowsDeep)
            copyCells(table);
        else
            columnAutoWidths = new ArrayList(table.columnAutoWidths);
    }

    /**
     * This works in two passes. The first copies the rows and maps each source
     * first-vertical-merge cell to its copy at the same cell index in the new row. The second
     * points every copied child cell at the copy of its source parent. This relies on the row copy
     * keeping the same cell order.
     */
    private void copyCells(ElementTable table) {
        rowTable = new RowList();
        Map map = new HashMap();
        for (ElementRow row : (Iterable<ElementRow>) table.rowTable) {
            rowTable.add(new ElementRow(row, 3, 3));
            for (int i2 = 0; i2 < row.getNumCells(); ++i2)
                if (row.getCell(i2).isFirstVertMerged())
                    map.put(row.getCell(i2), getLastRow().getCell(i2));
        }

        if (map.size() > 0) {
            for (int i1 = 0; i1 < getNumRows(); ++i1) {
                ElementRow row2 = getRow(i1);
                for (int i3 = 0; i3 < row2.getNumCells(); ++i3) {
                    ElementCell cell1 = row2.getCell(i3);
                    if (cell1.isChildVertMerged())
                        cell1.setVertMergeParent((ElementCell) map.get(table.getRow(i1).getCell(i3).getVertMergeParent()));
                }
            }
        }

        // The column data is copied element by element, so this table's columns can be resized
        // without touching the source.
        columnAutoWidths = new ArrayList();
        for (Iterator it = table.columnAutoWidths.iterator(); it.hasNext(); ) {
            ColumnAutoWidth caw = (ColumnAutoWidth)it.next();
            columnAutoWidths.add(new ColumnAutoWidth(caw));
        }
    }

    /**
     * Get the properties for this element.
     */
    public ElementTableProps getProps() {
        return props;
    }

    /**
     * Get the default padding for the left side.
     *
     * @return the width (twips).
     */
    public int getPadLeft() {
        return props.getPadding().getLeft();
    }

    /**
     * Set the default padding for the left side.
     *
     * @param padding in twips
     */
    public void setPadLeft(int padding) {
        props.setPadding(padding, null, null, null);
    }

    /**
     * Get the default padding for the top side.
     *
     * @return the width (twips).
     */
    public int getPadTop() {
        return props.getPadding().getTop();
    }

    /**
     * Set the default padding for the top side.
     *
     * @param padding in twips
     */
    public void setPadTop(int padding) {
        props.setPadding(null, padding, null, null);
    }

    /**
     * Get the default padding for the right side.
     *
     * @return the width (twips).
     */
    public int getPadRight() {
        return props.getPadding().getRight();
    }

    /**
     * Set the default padding for the right side.
     *
     * @param padding in twips
     */
    public void setPadRight(int padding) {
        props.setPadding(null, null, padding, null);
    }

    /**
     * Get the default padding for the bottom side.
     *
     * @return the width (twips).
     */
    public int getPadBottom() {
        return props.getPadding().getBottom();
    }

    /**
     * Set the default padding for the bottom side.
     *
     * @param padding in twips
     */
    public void setPadBottom(int padding) {
        props.setPadding(null, null, null, padding);
    }

    /**
     * Copy the row list from the table (the rows themselves are shared).
     */
    public void copyRows(ElementTable table) {
        rowTable = new RowList(table.rowTable);
    }

    /**
     * Add a row to the table.
     *
     * @param row the row to add.
     */
    public void addRow(ElementRow row) {
        rowTable.add(row);
    }

    /**
     * Add a row to the table at a specific location.
     *
     * @param index position to insert the row at.
     * @param row the row to add.
     */
    public void addRow(int index, ElementRow row) {
        rowTable.add(index, row);
    }

    /**
     * Add all the rows in the table to this table.
     */
    public void addRows(ElementTable table) {
        for (int i = 0; i < table.getNumRows(); ++i)
            addRow(table.getRow(i));
    }

    /**
     * Inserts all of the rows in the table into this table, starting at the specific position.
     */
    public void insertRows(int at, ElementTable table) {
        // at moves up with each insert, so the rows keep their order. The rows are shared with the
        // source table, not copied.
        for (int i = 0; i < table.getNumRows(); ++i)
            addRow(at++, table.getRow(i));
    }

    /**
     * Delete count rows, starting at row start.
    */
    public void deleteRows(int start, int count) {
        // Removing at start count times deletes rows start through start + count - 1. Example:
        // start 2 and count 3 delete 2, 3 and 4.
        while (count-- > 0)
            rowTable.remove(start);
    }

    /**
     * Removes the last row from the table, and returns it.
     */
    public ElementRow removeLastRow() {
        return (ElementRow) rowTable.remove(rowTable.size() - 1);
    }

    /**
     * Set the level for the table.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Get the level for the table.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Calculate the number of header rows in the table.
     */
    public void calculateNumHeaderRows() {
        numHeaderRows = 0;
        // Only the leading run of header rows counts. A header row after a non-header row is not
        // included.
        while (numHeaderRows < getNumRows() && getRow(numHeaderRows).getIsHeader().getValue())
            ++numHeaderRows;
    }

    /**
     * Called once all rows and cells are added: marks each row's first and last cell and counts
     * the header rows.
     */
    public void complete() {
        for (int rowIdx = 0; rowIdx < getNumRows(); rowIdx++) {
            ElementRow row = getRow(rowIdx);
            for (int cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                ElementCell cell = row.getCell(cellIdx);
                cell.setFirstCell(cellIdx == 0);
                cell.setLastCell(cellIdx == row.getNumCells() - 1);
            }
        }
        calculateNumHeaderRows();
    }

    /**
     * Get the number of header rows in the table.
     * 0 implies none.
     */
    public int getNumHeaderRows() {
        return numHeaderRows;
    }

    /**
     * Get the auto width data of the specified column.
     */
    public ColumnAutoWidth getColumnAutoWidth(int col) {
        return (ColumnAutoWidth) columnAutoWidths.get(col);
    }

    /**
     * Get column widths and columns merges.
     */
    public ArrayList getColumnAutoWidths() {
        return columnAutoWidths;
    }

    /**
     * Get the number of columns (including spaces with no cell).
     */
    public int getNumColumns() {
        return columnAutoWidths.size();
    }

    /**
     * Get the specified area of the row.
     *
     * @param area SPACING, BORDER, PADDING or TEXT
     */
    public RectangleInt getRowRect(int row, RECT_AREA area) {
        // Each area lies inside the previous one: SPACING, then BORDER, then PADDING, then TEXT.
        // Each stage shrinks the rectangle left by the one before.
        ElementRow r = getRow(row);
        RectangleInt rc = new RectangleInt(r.getRect());

        // start with spacing around it (same as if square border around it).
        if (area == RECT_AREA.SPACING)
            return rc;
        int cellspacing = getProps().getCellSpacing().getWidthTwips();
        // The outer sides get two spacings plus the table border. Example: spacing 20 and a 15
        // twip border move the left edge by 55. Only the first row gets this on top and only the
        // last row on the bottom; rows between get one spacing.
        if (cellspacing > 0) {
            rc.setLeft(rc.x + (cellspacing * 2 + getProps().getBorder().getLeft().getTrueWidth()));
            rc.setRight(rc.getRight() - (cellspacing * 2 + getProps().getBorder().getRight().getTrueWidth()));
            rc.setTop(rc.y + (row == 0 ? (cellspacing * 2 + getProps().getBorder().getTop().getTrueWidth()) : cellspacing));
            rc.setBottom(rc.getBottom() - (row == getNumRows() - 1 ? (cellspacing * 2 + getProps().getBorder().getBottom().getTrueWidth()) : cellspacing));
        }
        // that's it for border.
        if (area == RECT_AREA.BORDER)
            return rc;

        // start with border around it.
        rc.setLeft(rc.x + r.getCell(0).getProps().getBorder().getLeft().getTrueWidth());
        // Left and right use only the first and last cell's borders, so the row must have at least
        // one cell. Top and bottom use the collapsed row borders.
        rc.setRight(rc.getRight() - r.getLastCell().getProps().getBorder().getRight().getTrueWidth());
        rc.setTop(rc.y + getRowTopBorderWidth(row));
        rc.setBottom(rc.getBottom() - getRowBottomBorderWidth(row));
        if (area == RECT_AREA.PADDING)
            return rc;

        // find the largest top and bottom cell padding in the row.
        int padTop = 0;
        int padBot = 0;
        for (int i = 0; i < r.getNumCells(); ++i) {
            EdgeProperty ptbr = r.getCell(i).getProps().getPadding();
            padTop = Math.max(padTop, ptbr.getTop());
            padBot = Math.max(padBot, ptbr.getBottom());
        }

        // shrink the rect by the padding sizes.
        rc.setLeft(rc.x + r.getCell(0).getProps().getPadding().getLeft());
        rc.setRight(rc.getRight() - r.getLastCell().getProps().getPadding().getRight());
        rc.setTop(rc.y + padTop);
        rc.setBottom(rc.getBottom() - padBot);

        // return our answer.
        return rc;
    }

    /**
     * Get the specified area of the given cell.
     *
     * @param area SPACING, BORDER, PADDING or TEXT
     */
    public RectangleInt getCellRect(int row, int cell, RECT_AREA area) {
        // Top and bottom come from getRowRect for the same area, and only the horizontal extent is
        // recomputed for the cell. x is the row's x plus the columns spanned by the earlier cells.
        RectangleInt rc = getRowRect(row, area);
        int mr;

        ElementRow r = getRow(row);
        rc.x = r.getRect().x;
        ElementCell c = r.getCell(cell);
        int i = r.getProps().getCellsBefore();
        for (int col = 0; col < cell; ++col)
            for (mr = 0; mr < r.getCell(col).getNumHorzMerge(); ++mr)
                rc.x += ((ColumnAutoWidth) columnAutoWidths.get(i++)).getColumnWidth();
        rc.width = 0;
        for (mr = 0; mr < c.getNumHorzMerge(); ++mr)
            rc.width += ((ColumnAutoWidth) columnAutoWidths.get(i++)).getColumnWidth();
        // A merge start stretches down to the bottom of the merge's last row, row + count - 1.
        // Example: a 3-row merge at row 2 ends at row 4.
        if (c.isFirstVertMerged()) {
            ElementRow r2 = getRow(row + c.getNumVertMerged() - 1);
            if (r2.getRect().getBottom() > rc.getBottom())
                rc.setBottom(r2.getRect().getBottom());
        }
        if (area == RECT_AREA.SPACING)
            return rc;

        // start with spacing around it (same as if square border around it).
        int cellspacing = getProps().getCellSpacing().getWidthTwips();
        if (cellspacing > 0) {
            int cs = cell == 0 ? (cellspacing * 2 + getProps().getBorder().getLeft().getTrueWidth()) : cellspacing;
            rc.setLeft(rc.x + cs);
            cs = cell == r.getNumCells() - 1 ? (cellspacing * 2 + getProps().getBorder().getRight().getTrueWidth()) : cellspacing;
            rc.setRight(rc.getRight() - cs);
        }
        // that's it for border.
        if (area == RECT_AREA.BORDER)
            return rc;

        // start with border around it.
        rc.setLeft(rc.x + c.getProps().getBorder().getLeft().getTrueWidth());
        rc.setRight(rc.getRight() - c.getProps().getBorder().getRight().getTrueWidth());
        if (area == RECT_AREA.PADDING)
            return rc;

        // shrink by the padding.
        rc.setLeft(rc.x + c.getProps().getPadding().getLeft());
        rc.setRight(rc.getRight() - c.getProps().getPadding().getRight());
        return rc;
    }

    /**
     * Get an iterator over the children rows.
     */
    public Iterator iterator() {
        return rowTable.iterator();
    }

    public ListIterator listIterator() {
        return rowTable.listIterator();
    }

    public ListIterator listIterator(int index) {
        return rowTable.listIterator(index);
    }

    /**
     * Get the specified row.
     */
    public ElementRow getRow(int index) {
        return (ElementRow) rowTable.get(index);
    }

    /**
     * Get the number of rows in the table.
     */
    public int getNumRows() {
        return rowTable.size();
    }

    /**
     * Does this table have any rows?
     */
    public boolean hasRows() {
        return rowTable.size() > 0;
    }

    /**
     * Get the last row in the table.
     */
    public ElementRow getLastRow() {
        return (ElementRow) rowTable.get(rowTable.size() - 1);
    }

    /**
     * Move the specified rows to the end of the specified table.
     *
     * @param toTable table to move the rows to.
     * @param fromRow starting row to move.
     * @param toRow   row to end (exclusive) with.
     */
    public void moveRows(ElementTable toTable, int fromRow, int toRow) {
        // The rows are appended before the removal because the subList view depends on this list.
        // Rows are moved, not copied, and toRow is exclusive.
        toTable.rowTable.addAll(rowTable.subList(fromRow, toRow));
        rowTable.removeRange(fromRow, toRow);
    }

    /**
     * Find the index of the given row - this is based on referenceid (so it can be either the same instance or a copy).
     *
     * @param row the row to return the index of
     * @return the index of the row, -1 if not found.
     */
    public int rowToInd(ElementRow row) {
        for (int i = 0; i < rowTable.size(); ++i) {
            // Matching by reference id finds copies of a row as well as the same instance.
            if (getRow(i).getReferenceId() == row.getReferenceId())
                return i;
        }

        DebugTrace.trace();
        return -1;
    }

    /**
     * Calculate the row top border width - includes collapsing borders on top of row.
     */
    public int getRowTopBorderWidth(int row) {
        // start off by finding the maximum top width.  If this is the first row, use that as our top border.
        if (row == 0)
            return getRow(0).getMaxTopBorderWidth();

        // not the top row, split the border between this row and the row above.
        int bot = getRow(row - 1).getMaxBottomBorderWidth();
        // In a collapsed border, this row's top share plus the previous row's bottom share always
        // adds up to max(bot, top). The odd twip of an even split goes to the lower row. Examples:
        // 15 and 15 give 8 here and 7 above; bot 10 and top 30 give 25 here and 5 above.
        // getRowBottomBorderWidth holds the matching half, so the two methods must change
        // together.
        int top = getRow(row).getMaxTopBorderWidth();
        if (bot == top)
            return (top + 1) / 2;
        if (top > bot)
            return top - bot / 2;
        return (top + 1) / 2;
    }

    /**
     * Calculate the row bottom border width - includes collapsing borders on bottom of row.
     */
    public int getRowBottomBorderWidth(int row) {
        // start off by finding the maximum bottom width.  If this is the last row, use that as our bottom border.
        if (row == getNumRows() - 1)
            return getLastRow().getMaxBottomBorderWidth();

        // not the last row, split the border between this row and the row below.
        int bot = getRow(row).getMaxBottomBorderWidth();
        // This is the mirror of getRowTopBorderWidth. Bottom share plus the next row's top share
        // equals max(bot, top). Example: bot 30 and top 10 give 30 - 5 = 25 here and 5 below.
        int top = getRow(row + 1).getMaxTopBorderWidth();
        if (bot == top)
            return bot / 2;
        if (bot > top)
            return bot - (top + 1) / 2;
        return bot / 2;
    }

    /**
     * Return the index of the row that the given cell belongs to.
     */
    public int getRowContainingCell(ElementCell checkCell) {
        // Unlike rowToInd, a missing cell throws instead of returning -1. Matching is by reference
        // id.
        for (int i = 0; i < rowTable.size(); ++i) {
            ElementRow row = getRow(i);
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                if (cell.getReferenceId() == checkCell.getReferenceId())
                    return i;
            }
        }
        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }

    /**
     * Strips all soft elements, making it a clean element for copying.
     */
    @Override
    public void stripSoftElements() {
        for (ElementRow row : (Iterable<ElementRow>) rowTable)
            row.stripSoftElements();
    }

    /**
     * The minimum and maximum column widths of the row (in twips).
     */
    public int[] getMinMax() {
        // mm[0] is the sum of column minimums and mm[1] the sum of maximums, in twips.
        int mm[] = new int[2];
        mm[1] = mm[0] = 0;
        for (ColumnAutoWidth caw : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
            mm[0] += caw.getMinWidth();
            mm[1] += caw.getMaxWidth();
        }
        return mm;
    }

    /**
     * Calculate minimum and maximum widths of each column.
     * This should be the absolute minimum and maximum widths each column of each row
     * could be rendered given the table parameters and column widths (a border could
     * be removed to force the column smaller and this accounted for padding).  However, this
     * does NOT take into account the content in the table.  These are optimal widths.  If
     * the exact width of the columns were needed, the column sizing would be scaled down.
     *
     * @param charWidths provider of the character widths.
     * @param availWidth max available width.
     */
    public void calculateMinMax(CharWidthProvider charWidths, int availWidth)
            throws IOException, OutputLimitationException {
        if (getNumRows() == 0)
            return;

        // this is the width to use - either the markup or, if not specified the avail width.
        switch (getProps().getIsAutoFit().getValue() ? 'a' : getProps().getWidth().getType().getValue()) {
            case 'a':
                break;
            case 'd':
                if (getProps().getWidth().getWidth().getValue() > 0)
                    availWidth = getProps().getWidth().getWidth().getValue();
                break;
            case 'p':
                availWidth = (getProps().getWidth().getWidth().getValue() * availWidth) / 5000;
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " + getProps().getWidth().getType().getValue());
        }

        // reset column widths and find the number of columns needed.
        columnAutoWidths.clear();
        int numCols = 0;
        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);
            int cl = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                cl += cell.getNumHorzMerge();
            }
            numCols = Math.max(numCols, cl);
        }

        for (int c = 0; c < numCols; ++c)
            columnAutoWidths.add(new ColumnAutoWidth(0, 0, 'n'));

        // row cellsBefore_afters add to get the right number of columns.
        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);
            int cl = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                cl += cell.getNumHorzMerge();
            }
            if (cl < numCols)
                row.getProps().setCellsAfter(row.getProps().getCellsAfter() + (numCols - cl));
        }

        // this does it all.
        calculateColumnWidths(charWidths, availWidth);
        resolveUnsizedColumns();

        numCols = 0;
        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);
            int cl = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                cl += cell.getNumHorzMerge();
            }
            numCols = Math.max(numCols, cl);
        }

        // Span data is only needed while sizing. Clearing it keeps it from carrying into the next
        // calculation.
        for (ColumnAutoWidth caw : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
            caw.children.clear();
    }

    // calculate the widths of all the cells in the table, then assign them to the columns.
    private void calculateColumnWidths(CharWidthProvider charWidths, int availWidth) throws IOException, OutputLimitationException {
        if (getNumRows() == 0)
            return;

        // see if we can do it by fractions (in which case we don't need to care about spacing).
        boolean allPct;
        // allPct is true when the first row's cell twips add up to the table twips within 2 twips
        // per cell (3 cells allow up to 5). Absolute widths are then taken as already including
        // cellspacing, so 2 * cellspacing is not added to them. With no cellspacing there is
        // nothing to add.
        int cellspacing = getProps().getCellSpacing().getWidthTwips();
        if (cellspacing != 0) {
            ElementRow row = getRow(0);
            int sum = 0;
            for (int i = 0; i < row.getNumCells(); ++i)
                sum += row.getCell(i).getProps().getWidth().getWidthTwips();
            allPct = Math.abs(getProps().getWidth().getWidthTwips() - sum) < row.getNumCells() * 2;
        } else
            allPct = true;

        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);

            // find the maximum widths for the columns.
            int totalPct = 0;
            int totalAbs = 0;
            boolean hasAuto = false;
            for (int i = 0; i < row.getNumCells(); ++i) {
                ElementCell cell = row.getCell(i);
                switch (cell.getProps().getWidth().getType().getValue()) {
                    case 'a':
                        hasAuto = true;
                        break;
                    case 'd':
                        totalAbs += cell.getProps().getWidth().getWidth().getValue();
                        break;
                    case 'p':
                        totalPct += cell.getProps().getWidth().getWidth().getValue();
                        break;
                }
            }
            // Percent cells (5000 = all of availWidth) are rescaled so they fill exactly what the
            // absolute cells leave. The target is 5000 * (availWidth - totalAbs) / availWidth.
            // Example: avail 10000, abs 2000, percents totalling 2000 give a target of 4000 and a
            // ratio of 5000 * 8000 / (10000 * 2000) = 2. There is no rescale when a row has an
            // auto cell, because the auto cells take the rest.
            float ratioPct = 1.0f;
            if (availWidth != 0 && !hasAuto && totalPct != 0 &&
                    totalPct != 5000 * (availWidth - totalAbs) / availWidth)
                ratioPct = (float) (5000 * (availWidth - totalAbs)) / (availWidth * totalPct);
            float fract = 0f;

            // go across the columns and set the cell widths.
            int col = row.getProps().getCellsBefore();
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                char widthType = cell.getProps().getWidth().getType().getValue();
                ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(col);

                int colWidth = 0;
                int min = 0;
                int max = 0;
                int autoMin = 0;

                // an auto fit table does not shrink fixed or percent cells below their content minimum.
                if (props.getIsAutoFit().getValue() && widthType != 'a') {
                    autoMin = getCellMinMax(charWidths, cellspacing, row, col, c, cell)[0];
                }

                switch (widthType) {
                    case 'a':
                        int[] widths = getCellMinMax(charWidths, cellspacing, row, col, c, cell);
                        min = widths[0];
                        max = widths[1];
                        break;

                    case 'd':
                        colWidth = cell.getProps().getWidth().getWidth().getValue();
                        if (colWidth < autoMin && caw.getColumnWidth() < autoMin) {
                            max = min = colWidth = autoMin;
                            widthType = 'a';
                            caw.setWidthType('a');
                        }

                        if (cellspacing != 0) {
                            if (!allPct)
                                colWidth += 2 * cellspacing;
                            if (col == 0)
                                colWidth += cellspacing + getProps().getBorder().getLeft().getTrueWidth();
                            if (col + cell.getNumHorzMerge() >= columnAutoWidths.size())
                                colWidth += cellspacing + getProps().getBorder().getRight().getTrueWidth();
                        }
                        break;

                    case 'p':
                        // fract carries the remainder across the percent cells of a row, so
                        // rounding down loses no twips overall. Example: 1666, 1667 and 1667 of
                        // 1000 twips give 333 (rem 1000), 333 (rem 3000) and 334 (rem 0),
                        // totalling 1000.
                        fract = (ratioPct * (cell.getProps().getWidth().getWidth().getValue() * availWidth)) + fract;
                        colWidth = (int) (fract / 5000f);
                        fract = fract % 5000f;
                        if (colWidth < autoMin && caw.getColumnWidth() < autoMin) {
                            max = min = colWidth = autoMin;
                            widthType = 'a';
                            caw.setWidthType('a');
                        }
                        break;

                    default:
                        throw new IllegalArgumentException("cell uses unknown width units: " + cell.getProps().getWidth().getType().getValue());
                }

                int both;
                // see if this trumps what we already have (or nothing is set yet).
                if (widthType == caw.getWidthType())
                    both = 0;
                else if (caw.getWidthType() == 'n' || (widthType != 'a' && caw.getWidthType() == 'a') ||
                        (widthType == 'd' && caw.getWidthType() != 'd'))
                    both = 1;
                else
                    both = -1;
                if (both >= 0) {
                    if (both > 0)
                        caw.setWidthType(widthType);
                    // it is.  if merged cells, hold it to add in later, otherwise set it.
                    if (cell.getNumHorzMerge() == 1) {
                        // A single-column auto cell either replaces the column's min/max, on a new
                        // type or an empty max, or widens them to the larger values.
                        if (widthType == 'a') {
                            if (both == 1 || caw.getMaxWidth() == 0) {
                                caw.setMinWidth(min);
                                caw.setMaxWidth(max);
                            } else {
                                caw.setMinWidth(Math.max(caw.getMinWidth(), min));
                                caw.setMaxWidth(Math.max(caw.getMaxWidth(), max));
                            }
                        } else {
                            caw.setColumnWidth(Math.max(caw.getColumnWidth(), colWidth));
                        }
                    } else if ((min > 0 || colWidth > 0) && !caw.children.containsKey(new Integer(cell.getNumHorzMerge()))) {
                        // first spanning of this size.
                        ColumnAutoWidth newCaw = new ColumnAutoWidth(min, max, caw.getWidthType());
                        newCaw.setColumnWidth(colWidth);
                        caw.children.put(cell.getNumHorzMerge(), newCaw);
                    }
                }

                // col counts grid columns and starts at cellsBefore. It advances by each cell's
                // span, not by one.
                col += cell.getNumHorzMerge();
            }
        }
    }

    // find the min and max widths of a cell, including its padding, borders and cellspacing.
    private int[] getCellMinMax(CharWidthProvider charWidths, int cellspacing, ElementRow row, int col, int c, ElementCell cell) throws IOException, OutputLimitationException {

        int[] minMax = cell.getWidthMinMax(charWidths);
        // this adds the padding, plus the border/cellspacing.
        int padWidth = cell.getProps().getPadding().getLeft() + cell.getProps().getPadding().getRight();
        // With no cellspacing, borders between neighbour cells collapse. This cell's left takes
        // ceil(max/2) and the left neighbour's right takes floor(max/2), so the shared edge is
        // counted once. Example: a max of 15 gives 8 here and 7 on the neighbour. Outer edges of
        // the row count the cell's own border in full.
        if (cellspacing == 0) {
            // it's a square border - add it directly.
            padWidth += (c == 0 ? (cell.getProps().getBorder().getLeft().getTrueWidth()) :
                    (Math.max(cell.getProps().getBorder().getLeft().getTrueWidth(), row.getCell(c - 1).getProps().getBorder().getRight().getTrueWidth()) + 1) / 2);
            padWidth += (c == row.getNumCells() - 1 ? (cell.getProps().getBorder().getRight().getTrueWidth()) :
                    (Math.max(cell.getProps().getBorder().getRight().getTrueWidth(), row.getCell(c + 1).getProps().getBorder().getLeft().getTrueWidth()) / 2));
        } else {
            // With cellspacing, each side gets a spacing plus the cell's own borders. A cell
            // touching the first or last grid column also gets another spacing plus the table
            // border. calculateWidthTwips subtracts that outer part again.
            padWidth += ((cellspacing + cell.getProps().getBorder().getLeft().getTrueWidth() + cell.getProps().getBorder().getRight().getTrueWidth()) + cellspacing);
            if (col == 0)
                padWidth += cellspacing + getProps().getBorder().getLeft().getTrueWidth();
            if (col + cell.getNumHorzMerge() >= columnAutoWidths.size())
                padWidth += cellspacing + getProps().getBorder().getRight().getTrueWidth();
        }
        minMax[0] += padWidth;
        minMax[1] += padWidth;

        return minMax;
    }

    // give widths to the columns that are not sized yet, using the horizontally merged spans and the grid columns.
    private void resolveUnsizedColumns() {
        // Each stage below runs only while some non-auto column still has neither a max nor a
        // fixed width. Later stages are therefore fallbacks for what earlier ones could not size.
        if (allColumnsSized())
            return;

        // first post uneven horiz merged spans. This means if the sum is greater then the amount distributed, we add
        // in the other columns.
        for (int i = 2; i < columnAutoWidths.size(); ++i)
            for (int c = 0; c < columnAutoWidths.size() - i; ++c) {
                ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c);

                // add in any horiz merge spans if by fixed width.
                ColumnAutoWidth caw2 = caw.children.get(i);
                if (caw2 == null)
                    continue;

                boolean good = true;
                int w = 0;
                int min = 0;
                int max = 0;
                ColumnAutoWidth one = null;
                for (int c2 = c; c2 < c + i; ++c2) {
                    caw = (ColumnAutoWidth) columnAutoWidths.get(c2);

                    // if the minimum has a value, are any of the columns auto? If so, we have to wait until later.
                    if (caw.getWidthType() == 'a') {
                        DebugTrace.trace();
                        good = false;
                        break;
                    }

                    // this is a no size caw?
                    if (caw.getMaxWidth() == 0 && caw.getColumnWidth() == 0) {
                        if (one != null) {
                            good = false;
                            break;
                        }
                        one = caw;
                    } else {
                        DebugTrace.traceIf(caw.getMaxWidth() != 0);
                        w += caw.getColumnWidth();
                        min += caw.getMinWidth();
                        max += caw.getMaxWidth();
                    }
                }

                if (!good || one == null)
                    continue;
                one.setColumnWidth(Math.max(0, caw2.getColumnWidth() - w));
                one.setMinWidth(Math.max(0, caw2.getMinWidth() - min));
                one.setMaxWidth(Math.max(0, caw2.getMaxWidth() - max));
            }

        // use the grid column widths for columns that have not been set and are not auto.
        if (allColumnsSized())
            return;
        // Grid column widths fill only non-auto columns that still have no width. A grid list
        // shorter than the columns stops at its end.
        if (getProps().getGridCols() != null) {
            for (int c = 0; c < columnAutoWidths.size() && c < getProps().getGridCols().size(); ++c) {
                ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c);
                // not set yet?  Update it if it does.
                if (caw.getColumnWidth() == 0 && caw.getWidthType() != 'a')
                    caw.setColumnWidth((Integer) getProps().getGridCols().get(c));
            }
        }

        // go across and set any columns where size was not known but horiz merge has a size.
//4
        if (allColumnsSized())
            return;
        for (int c = 0; c < columnAutoWidths.size(); ++c) {
            ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c);

            // is it set?
            if (caw.getMaxWidth() != 0 || caw.getWidthType() == 'a')
                continue;

            // is their a horizmerge?
            Map.Entry me = caw.children.firstEntry();
            if (me == null)
                continue;

            distributeMergedWidth(columnAutoWidths, c, (Integer) me.getKey(), (ColumnAutoWidth) me.getValue());
        }

        // update columns that have not been set and are not auto and have merge spans.
//5
        if (allColumnsSized())
            return;
        for (int c = 0; c < columnAutoWidths.size(); ++c) {
            ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c);
            for (Map.Entry me : caw.children.entrySet())
                for (int c2 = c + 1; c2 < c + ((Integer) me.getKey()).intValue(); ++c2) {
                    caw = (ColumnAutoWidth) columnAutoWidths.get(c);
                    // not set yet?  Update it if it does.
                    if (caw.getWidthType() == 'a' || caw.getMaxWidth() != 0)
                        continue;
                    distributeMergedWidth(columnAutoWidths, c, (Integer) me.getKey(), (ColumnAutoWidth) me.getValue());
                }
        }

        // see if any of the merged entries have more than what is already on the individual columns.  If so, add to
        // column widths over even by the difference over the autoWidth columns.
//6
        if (allColumnsSized())
            return;
        // Where a span covers auto columns and their summed min or max falls short of the span's,
        // the shortfall is split evenly over those auto columns. Integer division drops the
        // remainder. Example: span min 3000, column mins 2400, two auto columns: each min grows by
        // 300.
        for (int c = 0; c < columnAutoWidths.size(); ++c) {
            ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c);
            if (caw.children.size() == 0)
                continue;
            for (Map.Entry me : caw.children.entrySet()) {
                //  which columns between here and c + spanwidth are autosize and have merged width for this yet?
                int minW = 0;
                int maxW = 0;
                int totAuto = 0;
                for (int c2 = c; c2 < c + ((Integer) me.getKey()).intValue(); ++c2) {
                    caw = (ColumnAutoWidth) columnAutoWidths.get(c2);
                    if (caw.getWidthType() == 'a')
                        ++totAuto;
                    minW += caw.getMinWidth();
                    maxW += caw.getMaxWidth();
                }
                if (totAuto == 0)
                    continue;
                DebugTrace.trace();
                int addW = 0;
                if (minW < ((ColumnAutoWidth) me.getValue()).getMinWidth())
                    addW = (((ColumnAutoWidth) me.getValue()).getMinWidth() - minW) / totAuto;
                int addH = 0;
                if (maxW < ((ColumnAutoWidth) me.getValue()).getMaxWidth())
                    addH = (((ColumnAutoWidth) me.getValue()).getMaxWidth() - maxW) / totAuto;
                if (addW == 0 && addH == 0)
                    continue;
                DebugTrace.trace();
                for (int c2 = c; c2 < c + ((Integer) me.getKey()).intValue(); ++c2) {
                    caw = (ColumnAutoWidth) columnAutoWidths.get(c2);
                    if (caw.getWidthType() == 'a') {
                        caw.setMinWidth(caw.getMinWidth() + addW);
                        caw.setMaxWidth(caw.getMaxWidth() + addH);
                    }
                }
            }
        }
    }

    /**
     * A column counts as sized when it has a max width, a fixed column width, or is auto.
     */
    private boolean allColumnsSized() {
        for (ColumnAutoWidth caw : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
            if (caw.getMaxWidth() == 0 && caw.getColumnWidth() == 0 && caw.getWidthType() != 'a')
                return false;
        return true;
    }

    // spread the width of a merged span evenly over its unset, non auto columns.
    private void distributeMergedWidth(ArrayList columnAutoWidths, int c, int i, ColumnAutoWidth caw2) {
        int w = caw2.getColumnWidth();
        int totAuto = 0;
        for (int c2 = c; c2 < c + i; ++c2) {
            ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c2);
            if (caw.getWidthType() != 'a') {
                if (caw.getColumnWidth() == 0)
                    ++totAuto;
                else
                    w -= caw.getColumnWidth();
            }
        }
        if (totAuto == 0) // all done...
            return;
        if (w <= 0)
            return;

        DebugTrace.trace();
        w /= totAuto;
        for (int c2 = c; c2 < c + i; ++c2) {
            ColumnAutoWidth caw = (ColumnAutoWidth) columnAutoWidths.get(c2);
            if (caw.getWidthType() != 'a' && caw.getColumnWidth() == 0)
                caw.setColumnWidth(w);
        }
    }

    /**
     * Calculate the table width in twips and the column widths, then set the row and cell widths from the columns.
     * The columns are scaled to fit the available room.
     *
     * @param availWidth available width in twips.
     * @param maxTwips   max width in twips.
     */
    public void calculateWidthTwips(int availWidth, int maxTwips) throws IOException, OutputLimitationException {
        boolean isAutoFit = false;
        // The table width is resolved the same way as in calculateMinMax. The difference is that
        // an absolute width of 0 is replaced by availWidth and treated as auto fit. Percent uses
        // 5000 for the full width: 2500 of 9000 gives 4500.
        switch (getProps().getIsAutoFit().getValue() ? 'a' : getProps().getWidth().getType().getValue()) {
            case 'a':
                isAutoFit = true;
                break;
            case 'd':
                if (getProps().getWidth().getWidth().getValue() > 0)
                    availWidth = getProps().getWidth().getWidth().getValue();
                else { // no width specified - use the available width and fit to the contents.
                    getProps().getWidth().getWidth().setValue(availWidth);
                    isAutoFit = true;
                }
                break;
            case 'p':
                availWidth = (getProps().getWidth().getWidth().getValue() * availWidth) / 5000;
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " + getProps().getWidth().getType().getValue());
        }

        availWidth = Math.min(availWidth, maxTwips);

        if (getNumRows() == 0 || columnAutoWidths.size() == 0) {
            getProps().getWidth().setWidthTwips(availWidth);
            return;
        }

        // first set AUTO  columns to the max column width.
        for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
            ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
            if (caw.getWidthType() == 'a') {
                caw.setColumnWidth(caw.getMaxWidth());
            }
        }

        int minW = 0;
        int maxW = 0;
        int absW = 0;
        int numAuto = 0;
        int autoDelta = 0;
        for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
            ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
            if (caw.getWidthType() == 'a') {
                minW += caw.getMinWidth();
                maxW += caw.getMaxWidth();
                autoDelta += caw.getMaxWidth() - caw.getMinWidth();
                ++numAuto;
            } else {
                // these add up the fixed column widths.
                absW += caw.getColumnWidth();
            }
        }
        // these will be scaled.
        int widthRoomForAutoCols = availWidth - absW;
        if (numAuto > 0) {
            // Each auto column needs at least 20 twips. If the room after fixed columns is
            // smaller, the table is widened. Example: 3 auto columns and 40 twips of room add 20
            // twips.
            if (widthRoomForAutoCols < numAuto * 20) {
                // Can't fit all auto columns in - increase the width of the overall table to accommodate them.
                DebugTrace.trace();
                availWidth += 20 * numAuto - widthRoomForAutoCols;
            }
            // When the mins do not fit, the auto columns get their min scaled by room / minW.
            // Example: room 3000 and mins 4000 give 0.75, so a 1200 min becomes 900.
            if (widthRoomForAutoCols < minW) // can't fit min widths in - reduce by total width.
            {
                double scale = widthRoomForAutoCols / (double) minW;
                DebugTrace.traceIf(widthRoomForAutoCols <= 0);
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    if (caw.getWidthType() == 'a') {
                        caw.setColumnWidth((int) (caw.getMinWidth() * scale));
                    }
                }
            } else if (widthRoomForAutoCols < maxW) // see what the difference is from available width and the sum of the columnwidths.
            {
                // maxW - autoDelta equals minW, so ff is the share of the min-to-max range that
                // fits. Example: mins 2000, maxes 6000, room 4000 give ff 0.5, so a column with
                // min 500 and max 1500 gets 1000. Reaching this branch means room >= minW and room
                // < maxW, so autoDelta cannot be 0.
                float ff = (float) (widthRoomForAutoCols - (maxW - autoDelta)) / autoDelta;
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    if (caw.getWidthType() == 'a')
                        caw.setColumnWidth(caw.getMinWidth() + (int) ((caw.getMaxWidth() - caw.getMinWidth()) * ff));
                }
            } else if ((getProps().getIsAutoFit().getValue() ? 'a' : getProps().getWidth().getType().getValue()) == 'a') {
                // there is room to fill more in all auto cells, and we are an auto sizing table.  It is no wider than
                // necessary - extend it to the sum of the columns.
                availWidth = 0;
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    availWidth += caw.getColumnWidth();
                }
            } else { // there is extra room that we could fill.  Fill it at the ratio over the maximum widths.
                // Auto columns grow in proportion to their max. Example: 8000 room over maxes of
                // 4000 doubles each auto column.
                float ff = ((availWidth - absW)) / (float) maxW;
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    if (caw.getWidthType() == 'a')
                        caw.setColumnWidth((int) (caw.getColumnWidth() * ff));
                }
            }
        }
        // if the columns don't add up to the table width, scale them or adjust the table width.
        int colW = 0;
        for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
            ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
            colW += caw.getColumnWidth();
        }
        // The columns are reconciled with the table width. A table that is not auto fit scales
        // every column, fixed ones included, to the width, and truncation can leave the sum a few
        // twips short. An auto-fit table is shrunk to maxTwips if wider; otherwise it takes the
        // column sum.
        if (availWidth != colW) {
            if (isAutoFit == false) // not auto fitting - scale the columns to the table width.
            {
                float ff = availWidth / (float) colW;
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    {
                        caw.setColumnWidth((int) (caw.getColumnWidth() * ff));
                    }
                }
            } else if (colW > maxTwips) // we can fit all the contents in, but we are wider then that max avail width.
            {
                // shrink the table to the max width and scale the columns down.
                availWidth = maxTwips;
                float ff = availWidth / (float) colW;
                for (Iterator iterator = columnAutoWidths.iterator(); iterator.hasNext(); ) {
                    ColumnAutoWidth caw = (ColumnAutoWidth) iterator.next();
                    {
                        caw.setColumnWidth((int) (caw.getColumnWidth() * ff));
                    }
                }
            } else {
                // we can fit all the contents in.  But we are narrower than available room.
                availWidth = colW;
            }
        }

        getProps().getWidth().setWidthAndTwips(availWidth);

        // set the widths of the rows and cells from the columns.
        int cellspacing = getProps().getCellSpacing().getWidthTwips();

        // Each row's width excludes the grid columns covered by cellsBefore and cellsAfter. These
        // columns are stored as twipsBefore and twipsAfter.
        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);
            int before = 0;
            for (int i = 0; i < row.getProps().getCellsBefore(); ++i)
                before += ((ColumnAutoWidth) columnAutoWidths.get(i)).getColumnWidth();
            row.getProps().setTwipsBefore(before);
            int after = 0;
            for (int i = columnAutoWidths.size() - row.getProps().getCellsAfter(); i < columnAutoWidths.size(); ++i)
                after += ((ColumnAutoWidth) columnAutoWidths.get(i)).getColumnWidth();
            row.getProps().setTwipsAfter(after);
            row.getProps().getWidth().setWidthTwips(availWidth - before - after);

            int col = row.getProps().getCellsBefore();
            int w2;
            for (int i = 0; i < row.getNumCells(); ++i) {
                ElementCell cell = row.getCell(i);
                w2 = 0;
                for (int i2 = col; i2 < col + cell.getNumHorzMerge(); ++i2)
                    w2 += ((ColumnAutoWidth) columnAutoWidths.get(i2)).getColumnWidth();
                // This removes the outer cellspacing and table border that calculateColumnWidths
                // and getCellMinMax added to the first and last grid columns.
                if (cellspacing > 0) {
                    if (col == 0)
                        w2 -= cellspacing + getProps().getBorder().getLeft().getTrueWidth();
                    if (col + cell.getNumHorzMerge() >= columnAutoWidths.size())
                        w2 -= cellspacing + getProps().getBorder().getRight().getTrueWidth();
                }
                cell.getProps().getWidth().setWidthAndTwips(w2);
                col += cell.getNumHorzMerge();
            }
        }
        // The horizontal spans of cells under a vertical merge are forced to match the merge's
        // first cell. This runs after the widths are assigned, so it does not change the twips
        // widths set above.
        fixMergedRowSpans();
    }

    // Fix the horizontal merges of the cells covered by a vertical merge so they match the first merged cell.
    private void fixMergedRowSpans() {
        // Rows below a vertically merged cell must start a cell at the same grid column, with the
        // same span. For each merge start, a cell in a later row that crosses into that column is
        // trimmed to end there. The cell that starts exactly there takes the parent's span.
        // Example: parent at column 2 spanning 2, and a cell below at column 1 spanning 3: that
        // cell becomes span 1, and the next cell is set to span 2.
        for (int angSax = 0; angSax < getNumRows(); ++angSax) {
            ElementRow l5mOutRow = getRow(angSax);
            int loudMusic = l5mOutRow.getProps().getCellsBefore();
            for (int tubeLight = 0; tubeLight < l5mOutRow.getNumCells(); ++tubeLight) {
                ElementCell l5mOutCell = l5mOutRow.getCell(tubeLight);
                if (l5mOutCell.isFirstVertMerged()) {
                    int vertcellsMerged = l5mOutCell.getNumVertMerged();
                    int l5mInRow = angSax + 1;
                    int tComponents = l5mInRow + vertcellsMerged - 1;
                    // The merge covers its first row too, so it reaches row angSax +
                    // vertcellsMerged - 1. The Math.min keeps a merge count that runs past the
                    // table inside the existing rows.
                    tComponents = Math.min(getNumRows(), angSax + vertcellsMerged);
                    for (; l5mInRow < tComponents; ++l5mInRow) {
                        ElementRow l5mInRowRow = getRow(l5mInRow);
                        int l5mInRowCol = l5mInRowRow.getProps().getCellsBefore();
                        int lights = 0;
                        while (lights < l5mInRowRow.getNumCells()) {
                            ElementCell l5mInRowCell = l5mInRowRow.getCell(lights);
                            if (l5mInRowCol < loudMusic) {
                                if (l5mInRowCol + l5mInRowCell.getNumHorzMerge() > loudMusic) {
                                    DebugTrace.trace();
                                    l5mInRowCell.setNumHorzMerge(loudMusic - l5mInRowCol);
                                }
                                l5mInRowCol += l5mInRowCell.getNumHorzMerge();
                                ++lights;
                            } else {
                                if (l5mInRowCol == loudMusic) {
                                    // vertical merge cell overlaps?
                                    if (l5mInRowCell.getNumHorzMerge() != l5mOutRow.getCell(tubeLight).getNumHorzMerge()) {
                                        DebugTrace.trace();
                                        l5mInRowCell.setNumHorzMerge(l5mOutRow.getCell(tubeLight).getNumHorzMerge());
                                    }
                                }
                                // Cells right of the merge column are left alone; once the column
                                // is reached or passed, this row is done.
                                break;
                            }
                        } // while
                    } // for
                } // if vertmerge
                // loudMusic is the grid column where the next cell of the outer row starts. It
                // begins at cellsBefore, not 0.
                loudMusic += l5mOutRow.getCell(tubeLight).getNumHorzMerge();
            } // for
        } // for
    }

    /**
     * First row in otherTable joins with last row in this table.  Joining does the following:
     * add the row to the end of this table.
     * For each cell, add 1 to the vertmerge of each cell above it.
     *
     * @param table The table being merged to this one.  It must have exactly one row.
     * @return true if it was merged.
     */
    public boolean mergeRows(ElementTable table) {
        // A row band of 0 never merges. A band of -1 merges only when both tables use the same
        // table width type. The one-row check comes after these refusals.
        ElementRow rowR = table.getRow(0);
        if (rowR.getRowBand() == 0)
            return false;
        if (rowR.getRowBand() == -1 && table.getProps().getWidth().getType().getValue() != getProps().getWidth().getType().getValue()) {
            DebugTrace.trace();
            return false;
        }

        AssertException._assert (table.getNumRows() == 1);
        addRow(table.getRow(0));
        ElementRow lastRow = getLastRow();
        int cumWidth = lastRow.getProps().getTwipsBefore();
        // For each new cell marked as the end of a vertical merge, the cell above that covers the
        // new cell's left edge becomes its merge target. Both positions are measured in twips from
        // twipsBefore.
        for (int c = 0; c < lastRow.getNumCells(); ++c) {
            ElementCell vC = lastRow.getCell(c);
            if (vC.isLastVertMerged()) {
                ElementRow nextRow = getRow(getNumRows() - 2);
                int wb4 = nextRow.getProps().getTwipsBefore();
                for (int c2 = 0; c2 < nextRow.getNumCells(); ++c2) {
                    ElementCell cell2 = nextRow.getCell(c2);
                    wb4 += cell2.getProps().getWidth().getWidthTwips();
                    if (wb4 <= cumWidth)
                        continue;
                    // A cell above with a positive merge count starts a two-row merge. Otherwise
                    // it must be the end of an existing merge: it stops being last, and the
                    // parent's count grows by one, so 3 becomes 4.
                    if (cell2.getNumVertMerged() > 0) {
                        cell2.setNumVertMerged(2);
                        vC.setVertMergeParent(cell2);
                    } else {
                        AssertException._assert(cell2.isLastVertMerged());
                        AssertException._assert(cell2.getVertMergeParent() != null);
                        cell2.setLastVertMerged(false);
                        cell2.getVertMergeParent().setNumVertMerged(cell2.getVertMergeParent().getNumVertMerged() + 1);
                        vC.setVertMergeParent(cell2.getVertMergeParent());
                    }

                    // The new cell takes the width type and value of the cell it merges with, so
                    // the merged column lines up.
                    vC.getProps().getWidth().getType().setValue(cell2.getProps().getWidth().getType().getValue());
                    vC.getProps().getWidth().getWidth().setValue(cell2.getProps().getWidth().getWidth().getValue());
                    break;
                }
            }
            cumWidth += vC.getProps().getWidth().getWidthTwips();
        }
        return true;
    }

    /**
     * Take these rows start for count rows and return them in a new table.
     *
     * @param start The first row to take (inclusive).
     * @param count The number of rows to take.
     * @return This table's rows.  The table is modified to not contain these.
     */
    public ElementTable takeRows(int start, int count) {
        // The rows are moved, not copied: the new table holds the same instances, and they are
        // then deleted here. start + count must not pass the last row.
        ElementTable table = new ElementTable(this, 3, 0);
        for (int i = start; i < start + count; ++i)
            table.rowTable.add(getRow(i));
        deleteRows(start, count);
        return table;
    }

    /**
     * Get the cellspacing at the top and bottom of the table - there is presumed to be cellspacing on both sides.
     */
    public int topCellSpacing(boolean top) {
        // The top gets two spacings and the bottom one. Example: spacing 20 gives 40 on top and 20
        // at the bottom.
        int tcs = getProps().getCellSpacing().getWidthTwips();
        return top ? 2 * tcs : tcs;
    }

    /**
     * Take these columns start for count columns and return them in a new table.
     *
     * @param start The first column to take (inclusive).
     * @param count The number of columns to take.
     * @return This table's columns.  The table is modified to not contain these.
     */
    public ElementTable takeColumns(int start, int count) {
        // take the columns one row at a time.
        ElementRow prevRow = null;
        // The new table gets deep-copied properties and no rows. Each row's taken part is then
        // added, with the previous taken row passed along to the next take.
        ElementTable newTab = new ElementTable(this, 3, 0);
        for (int r = 0; r < getNumRows(); ++r) {
            prevRow = getRow(r).take(start, count, columnAutoWidths, prevRow);
            newTab.addRow(prevRow);
        }

        // update the column widths.
        newTab.columnAutoWidths.clear();
        // Removing at start count times takes columns start through start + count - 1, because
        // each removal shifts the rest left. Example: start 2 and count 3 take 2, 3 and 4.
        for (int i = start; i < start + count; ++i)
            newTab.columnAutoWidths.add(columnAutoWidths.remove(start));

        ElementTableProps ntProps = props.take(start, count);
        newTab.props.assign(ntProps, Property.MODE_ASSIGN);
        return newTab;
    }

    /**
     * This removes the hidden rows and columns, and the rows and columns outside the range of cells to show.
     *
     * @param startRow first row to remove.
     * @param rowCount rows to remove.
     * @param colStart first column to remove.
     * @param colCount columns to remove.
     * @param widths   the column widths.
     * @param cells    SheetRange of starting and last cells to show.
     * @return updated column widths.
     */
    public ElementWorksheet.ColWidth[] deleteHiddenRowsAndColumns(int startRow, int rowCount, int colStart, int colCount, ElementWorksheet.ColWidth[] widths, CellRanges.CellRef[] cells) {
        int row;
        for (row = startRow; row < Math.min(startRow + rowCount, getNumRows()); ++row)
            getRow(row).setHidden(true);
        if (cells != null) {
            for (row = 0; row < Math.min(cells[0].getRow().getIndex(), getNumRows()); ++row)
                getRow(row).setHidden(true);
            for (row = cells[1].getRow().getIndex() + 1; row < getNumRows(); ++row)
                getRow(row).setHidden(true);
        }
        // Every hidden row is removed, including rows hidden before this call.
        for (Iterator it = rowTable.iterator(); it.hasNext(); )
            if (((ElementRow) it.next()).isHidden())
                it.remove();

        // Any columns to blow away?
        DebugTrace.traceIf(widths == null);
        boolean hideCols[] = new boolean[widths != null ? widths.length : colCount - colStart];
        if (widths != null)
            for (int i = 0; i < widths.length; ++i)
                hideCols[i] = (widths[i].getType() & 4) != 0;
        // Only widths.length entries exist, so colStart + colCount must not exceed it.
        for (int i = colStart; i < colStart + colCount; ++i)
            hideCols[i] = true;

        if (cells != null) {
            for (int i = 0; i < cells[0].getColumn().getIndex(); ++i)
                hideCols[i] = true;
            for (int i = cells[1].getColumn().getIndex() + 1; i < hideCols.length; ++i)
                hideCols[i] = true;
        }

        boolean hideSomething = false;
        for (int i = 0; i < hideCols.length; ++i)
            if (hideCols[i]) {
                hideSomething = true;
                break;
            }
        // When nothing is hidden, the same widths array is returned unchanged.
        if (!hideSomething)
            return widths;

        // delete the hidden columns.  Go backwards so the indexes of the remaining columns stay valid.
        for (ElementRow row2 : (Iterable<ElementRow>) rowTable)
            for (int i = hideCols.length - 1; i >= 0; --i)
                if (hideCols[i])
                    row2.removeCellWithShift(i);
        ArrayList wCols = new ArrayList();
        for (int i = 0; i < widths.length; ++i) {
            if (!hideCols[i]) {
                wCols.add(widths[i]);
            }
        }
        for (int i = widths.length - 1; i >= 0; --i)
            if (hideCols[i])
                props.deleteColumn(i);

        return (ElementWorksheet.ColWidth[]) wCols.toArray(new ElementWorksheet.ColWidth[wCols.size()]);
    }

    /**
     * Push the padding for the table to the empty padding values for the cells.
     */
    public void pushPaddingToCells() {
        for (int r = 0; r < getNumRows(); ++r) {
            ElementRow row = getRow(r);
            for (int c = 0; c < row.getNumCells(); ++c) {
                ElementCell cell = row.getCell(c);
                // Only sides a cell has not set take the table padding, so a cell's own padding is
                // kept.
                EdgeProperty pad = cell.getProps().getPadding();
                cell.getProps().setPadding(pad.hasLeft() ? null : props.getPadding().getLeft(), pad.hasTop() ? null : props.getPadding().getTop(),
                        pad.hasRight() ? null : props.getPadding().getRight(), pad.hasBottom() ? null : props.getPadding().getBottom());
            }
        }
    }

    /**
     * We need to compare them since "equals()" was redefined.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ElementTable))
            return false;
        if (!super.equals(o))
            return false;

        ElementTable table = (ElementTable) o;
        // this is not a complete equality test - the rows are not compared.
        stage1:
        {
            // Rows and the individual column widths are not compared, only the column count.
            // hashCode uses a subset of these fields, which keeps it consistent with equals.
            if (!table.props.equals(props))
                break stage1;
            if (table.level != level)
                break stage1;
            if (table.numHeaderRows != numHeaderRows)
                break stage1;
            if (table.columnAutoWidths.size() != columnAutoWidths.size())
                break stage1;
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return props.hashCode() ^ level ^ numHeaderRows ^ super.hashCode();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    /**
     * The parameter hides the field: it sets the indentation, while the output shows this.level.
     */
    public String toString(int level) {
        StringBuffer rc = new StringBuffer();
        for (int i = 0; i < level; ++i)
            rc.append("                     ");
        rc.append("table:").append(System.identityHashCode(this)).append(",").append(props.toString()).
                append(",pos:").append(super.toString()).append(",lvl:").append(this.level).append(",numHdrRows:").append(numHeaderRows);
        rc.append(",Rows:").append(rowTable.size());

        return rc.toString();
    }

    public String simpleHTML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<table border='1'>");
        for (ElementRow row : (Iterable<ElementRow>) rowTable) {
            sb.append(row.simpleHTML());
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * Make a snapshot of the table, with a snapshot of the row at snapPosition.
     */
    public ElementTable snapshot(int snapPosition) {
        // Properties and rows are shared, but the row list is separate. Swapping one row for its
        // snapshot therefore leaves this table's row alone. An out-of-range snapPosition gives a
        // plain shared copy.
        ElementTable rc = new ElementTable(this, 1, 1);

        // replace the row at snapPosition with its snapshot.
        if (snapPosition >= 0 && rc.rowTable.size() > snapPosition) {
            rc.rowTable.remove(snapPosition);
            rc.addRow(snapPosition, getRow(snapPosition).snapshot());
        }

        return rc;
    }

    /*
        * Reverse the row of cells.
        */
    public void reverseCells() {
        // The column data is reversed with the cells, so column i still matches cell positions.
        // The flag toggles, so a second call restores the order.
        for (int i = 0; i < rowTable.size(); ++i)
            getRow(i).reverseCells();
        Collections.reverse(columnAutoWidths);
        rowsReversed = !rowsReversed;
    }

    /**
     * The table properties element.
     *
     * @param tableProps the table properties element (tblPr).
     */
    public void setTblPr(XmlElement tableProps) {
        this.tableProps = tableProps;
    }

    /**
     * The table properties element.
     *
     * @return the table properties element (tblPr).
     */
    public XmlElement getTblPr() {
        return tableProps;
    }

    /**
     * The table's nvGraphicFramePr element in slide.
     *
     * @param nvGraphicFramePr the nvGraphicFramePr tag for the graphic frame.
     */
    public void setNvGraphicFramePr(XmlElement nvGraphicFramePr) {
        this.nvGraphicFramePr = nvGraphicFramePr;
    }

    /**
     * The table's nvGraphicFramePr element in slide.
     *
     * @return the nvGraphicFramePr tag for the graphic frame.
     */
    public XmlElement getNvGraphicFramePr() {
        return nvGraphicFramePr;
    }

    /**
     * The table's spTree element in slide.
     *
     * @param spTree the spTree for the graphic frame.
     */
    public void setSpTree(ShapeTree spTree) {
        this.spTree = spTree;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShapeParser(GroupShape shapeParser) {
        this.shapeParser = shapeParser;
    }

    /**
     * The table's spTree element in slide.
     *
     * @return the spTree for the graphic frame.
     */
    public ShapeTree getSpTree() {
        return spTree;
    }

    /**
     * The order of the cells in the rows is reversed.
     *
     * @return our answer.
     */
    public boolean isRowsReversed() {
        return rowsReversed;
    }

    /**
     * Is this an absolutely positioned Table.
     *
     * @return our answer.
     */
    public boolean isAbsPositioned() {
        return absPositioned;
    }

    /**
     * Is this an absolutely positioned Table.
     *
     * @param absPos true if absolutely positioned.
     */
    public void setAbsPositioned(boolean absPos) {
        absPositioned = absPos;
    }


    // Sets the twips widths from the absolute widths and rebuilds the vertical merge links of the cells.
    public void normalize() {

        // double check that we know the width of our columns
        if (this.getProps().getWidth().getType().getValue() == 'd'
            && this.getProps().getWidth().getWidth().getValue() != 0) {
            int ttblw = this.getProps().getWidth().getWidth().getValue();
            this.getProps().getWidth().setWidthTwips(ttblw);
        } else {
            // otherwise, compute the width -from gridCols
            int tblwTwips = 0;
            for (Integer w : (List<Integer>) this.getProps().getGridCols()) {
                tblwTwips += w.intValue();
            }
        }

        // do we have enough column definitions?
        int numgridcols = this.getProps().getGridCols().size();

        // Count the number of columns for each row - we could possibly have a missing gridCol and cannot render properly without it
        for (int rIdx = 0; rIdx < this.getNumRows(); rIdx++) {
            ElementRow row = this.getRow(rIdx);
            int numcols = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int cIdx = 0; cIdx < row.getNumCells(); cIdx++) {
                ElementCell cell = row.getCell(cIdx);
                numcols += cell.getNumHorzMerge();
                if (cell.getProps().getWidth().getType().getValue() != 'd')
                    continue;
                // make sure the cell width in twips matches its absolute width.
                cell.getProps().getWidth().setWidthTwips(cell.getProps().getWidth().getWidth().getValue());
            }
            // The arrays are sized to the widest row as well as the grid column count, so a row
            // spanning more columns than the grid still fits.
            numgridcols = Math.max(numgridcols, numcols);
        }

        ElementCell lastcellAbove[] = new ElementCell[numgridcols];
        Arrays.fill(lastcellAbove, null);
        ElementCell activemergecell[] = new ElementCell[numgridcols];
        Arrays.fill(activemergecell, null);

        // A vertical merge value of 1 opens a merge in that grid column, and each following -1
        // joins it. The parent's count includes itself, so a merge over three rows ends at 3. When
        // a column is broken, a merge with no followers is reset to 0; otherwise the last follower
        // is marked last. gridCol must stay below numgridcols.
        for (int rIdx = 0; rIdx < this.getNumRows(); rIdx++) {
            ElementRow row = this.getRow(rIdx);

            // a vertical merge value of 1 starts a merge, -1 continues the merge above.
            int gridCol = 0;
            for (int cIdx = 0; cIdx < row.getNumCells(); cIdx++) {
                ElementCell cell = row.getCell(cIdx);

                if (activemergecell[gridCol] != null) {
                    if (cell.getNumVertMerged() == -1) {
                        cell.setVertMergeParent(activemergecell[gridCol]);
                        cell.setNumVertMerged(0);
                        lastcellAbove[gridCol] = cell;
                        activemergecell[gridCol].setNumVertMerged(activemergecell[gridCol].getNumVertMerged() + 1);
                    } else {
                        // are we closing off the merge?
                        if (activemergecell[gridCol] == lastcellAbove[gridCol]) {
                            // no merging happened
                            activemergecell[gridCol].setNumVertMerged(0);
                        } else {
                            lastcellAbove[gridCol].setLastVertMerged(true);
                        }
                        activemergecell[gridCol] = null;
                        lastcellAbove[gridCol] = null;
                    }
                }
                if (cell.getNumVertMerged() == 1) {
                    activemergecell[gridCol] = cell;
                    lastcellAbove[gridCol] = cell;
                }

                gridCol = gridCol + cell.getNumHorzMerge();
            } // for gridCol
        } // for all rows

        // make sure the last cell of each merge still open is closed out
        for (ElementCell cell : lastcellAbove) {
            if (cell != null)
                cell.setLastVertMerged(true);
        }
    }


    public enum RECT_AREA {SPACING, BORDER, PADDING, TEXT}

    /**
     * This subclass exists only to make ArrayList's protected removeRange callable from moveRows.
     */
    private static class RowList extends ArrayList {
        private RowList() {
        }

        private RowList(Collection l) {
            super(l);
        }

        @Override
        public void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex, toIndex);
        }
    }
}
