package net.evsavo.document.element.table;

import layout.TextMeasurer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.IntProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.PageLinks;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.ppt.ElementShapeTree;
import net.evsavo.env.Checks;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.util.AssertException;
import net.evsavo.util.CellReferences;
import net.evsavo.util.xml.XmlElement;

/**
 * A table element. It holds rows of cells and calculates the column widths used to lay the table out.
 */
public class ElementTable extends ElementAbsPosition
        implements PageLinks {
	/** The areas of a row or cell that getRowRect() and getCellRect() can return.*/
    public enum RECT_AREA {
        /** the full area, including the cell spacing.*/
        SPACING,
        /** the area inside the cell spacing, including the borders.*/
        BORDER,
        /** the area inside the borders, including the padding.*/
        PADDING,
        /** just the content (excluding padding, border or spacing).*/
        TEXT
    };

    private ElementTableProps props;
    private int level;
    private int numHeaderRows;
    /**
     * One ColumnAutoWidth per column, rebuilt by calculateMinMax and reordered by reverseCells.
     */
    private ArrayList columnAutoWidths;
    private ArrayList rowTable;
    /**
     * Toggled on each call to reverseCells.
     */
    private boolean rowsReversed;
    /** true if the table has an absolute position on the page.*/
    private boolean absPositioned;
    private ElementTable previousPage;
    private ElementTable nextPage;

    private XmlElement tableProps;
    private XmlElement nvGraphicFramePr;
    private ElementShapeTree spTree;

    /**
     * No argument constructor.
     */
    public ElementTable() {
        props = new ElementTableProps();
        level = 1;
        numHeaderRows = 0;
        columnAutoWidths = new ArrayList();
        rowTable = new ArrayList();
        rowsReversed = false;
        absPositioned = false;

        tableProps = null;
        nvGraphicFramePr = null;
        spTree = null;
    }

    /**
     * Shallow copy of the table. The props and the row objects are shared with the source table, the row and
     * column width lists are copied.
     * @param table the table to duplicate, never null.
     */
    private ElementTable(ElementTable table) {
        // This constructor is used by snapshot. Rows, props and XML parts are shared, but the row
        // and column lists are new, so adding or removing rows leaves the source untouched.
        super(table);
        props = table.props;
        level = table.level;
        numHeaderRows = table.numHeaderRows;
        rowTable = new ArrayList(table.rowTable);
        columnAutoWidths = new ArrayList(table.columnAutoWidths);
        rowsReversed = table.rowsReversed;
        absPositioned = table.absPositioned;

        tableProps = table.tableProps;
        nvGraphicFramePr = table.nvGraphicFramePr;
        spTree = table.spTree;
    }

    /**
     * Copies the table with its own props. The rows are copied only if deepCopy is true, otherwise the new table
     * has no rows.
     * @param table the table to copy, never null.
     * @param deepCopy true to copy the rows and column widths too.
     */
    public ElementTable(ElementTable table, boolean deepCopy) {
        super(table);
        // The table gets its own props so that assign copies the values into them rather than
        // sharing the source's.
        props = new ElementTableProps();
        assign(table, deepCopy);
        // assign sets rowTable only for a deep copy, so a shallow copy needs its empty row list
        // created here; otherwise rowTable would stay null.
        if (!deepCopy) {
            rowTable = new ArrayList();
        }
    }

    @Override
    public ElementTable duplicate(int propsMode, int rowsMode) {
        ElementTable table = new ElementTable(this, rowsMode == 3);
        // propsMode 0 gives empty props, 1 shares this table's props and 3 copies them. Any other
        // value keeps the copy made by the constructor.
        switch (propsMode) {
            case 0:
                Checks.check();
                table.props = new ElementTableProps();
                break;
            case 1:
                table.props = props;
                break;
            case 3:
                table.props = new ElementTableProps(props, 47);
                break;
            default:
                break;
        }
        // rowsMode 0 leaves the new table without rows, 1 shares this table's row objects and 3
        // keeps the deep copy made by the constructor. Any other value throws.
        switch (rowsMode) {
            case 0:
                table.rowTable = new ArrayList();
                break;
            case 1:
                table.rowTable = new ArrayList(rowTable);
                break;
            case 3:
                break;
            default:
                throw new IllegalArgumentException("illegal copy mode " + rowsMode);
        }
        return table;
    }

    @Override
    public Element dup(boolean deepCopy) {
        return new ElementTable(this, deepCopy);
    }

    @Override
    public IntProperty getWidth() {
        return new IntProperty(getProps().getWidth().getWidthTwips());
    }

    @Override
    public IntProperty getHeight() {
        // This needs at least one row. The height runs from the top of the first row to the bottom
        // of the last.
        return new IntProperty(getLastRow().getRect().getBottom() - getRow(0).getRect().y);
    }

    /** Copy the contents of one table to another. Also saves off the columnAutoWidth array.
     */
    public void assign(ElementTable table, boolean deepCopy) {
        super.assign(table);

        props.assign(table.props, 47);
        level = table.level;
        numHeaderRows = table.numHeaderRows;
        rowsReversed = table.rowsReversed;
        absPositioned = table.absPositioned;

        tableProps = table.tableProps;
        nvGraphicFramePr = table.nvGraphicFramePr;
        spTree = table.spTree;

        if (deepCopy) {
            rowTable = new ArrayList();
            // This maps each vertical merge parent of the source table to its copy, so that copied
            // children can point at copies rather than at source cells.
            Map vertMerge = new HashMap();
            for (Iterator iter = table.rowTable.iterator(); iter.hasNext();) {
                ElementRow row = (ElementRow) iter.next();
                rowTable.add(new ElementRow(row, true));
                // getLastRow() in this loop is the copy just added, so each parent maps to the
                // cell at the same index in that copy.
                for (int i = 0; i < row.getNumCells(); i++)
                    if (row.getCell(i).isFirstVertMerged())
                        vertMerge.put(row.getCell(i), getLastRow().getCell(i));
            }
            if (vertMerge.size() > 0) { // reset the children merge parents.
                // Children are looked up at the same row and cell index in the source table. This
                // relies on the copied rows keeping the source cell order.
                for (int iRow = 0; iRow < getNumRows(); iRow++) {
                    ElementRow row = getRow(iRow);
                    for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                        ElementCell cell1 = row.getCell(iCell);
                        if (cell1.isChildVertMerged())
                            cell1.setVertMergeParent((ElementCell) vertMerge.get(table.getRow(iRow).getCell(iCell).getVertMergeParent()));
                    }
                }
            }

            columnAutoWidths = new ArrayList();
            // A deep copy gives each ColumnAutoWidth its own copy. The shallow branch copies the
            // list but shares its entries.
            for (Iterator iter = table.columnAutoWidths.iterator(); iter.hasNext();) {
                ColumnAutoWidth autoWidth = (ColumnAutoWidth) iter.next();
                columnAutoWidths.add(new ColumnAutoWidth(autoWidth));
            }
        }
        else {
            columnAutoWidths = new ArrayList(table.columnAutoWidths);
        }
    }

    public ElementTableProps getProps() {
        return props;
    }

    public int getPadLeft() {
            return props.getPadding().getLeft().getValue();
    }

    public void setPadLeft(int val) {
        props.getPadding().getLeft().setValue(val);
    }

    public int getPadTop() {
            return props.getPadding().getTop().getValue();
    }

    public void setPadTop(int val) {
        props.getPadding().getTop().setValue(val);
    }

    public int getPadRight() {
            return props.getPadding().getRight().getValue();
    }

    public void setPadRight(int val) {
        props.getPadding().getRight().setValue(val);
    }

    public int getPadBottom() {
            return props.getPadding().getBottom().getValue();
    }

    public void setPadBottom(int val) {
        props.getPadding().getBottom().setValue(val);
    }

    public void copyRows(ElementTable srcTable) {
        rowTable = new ArrayList(srcTable.rowTable);
    }

    public void addRow(ElementRow row) {
        rowTable.add(row);
    }

    // inserts a row before the given index.
    public void addRow(int beforeRow, ElementRow row) {
        rowTable.add(beforeRow, row);
    }

    public void addRows(ElementTable table) {
        for (int i = 0; i < table.getNumRows(); i++)
            addRow(table.getRow(i));
    }

    public void insertRows(int where, ElementTable table) {
        // where++ keeps the inserted rows in their original order.
        for (int i = 0; i < table.getNumRows(); i++)
            addRow(where++, table.getRow(i));
    }

    public void deleteRows(int rowNum, int numRows) {
        // Each removal shifts the next row into rowNum, so the same index is removed numRows
        // times.
        while (numRows-- > 0)
            rowTable.remove(rowNum);
    }
    
    public ElementRow removeLastRow() {
        return (ElementRow)rowTable.remove(rowTable.size()-1);
    }

    public void setLevel(int tableLevel) {
        level = tableLevel;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Only the run of header rows at the top counts; a header row below a normal row is not
     * included.
     */
    public void calculateNumHeaderRows() {
        numHeaderRows = 0;
        while (numHeaderRows < getNumRows() && getRow(numHeaderRows).getIsHeader().getValue()) numHeaderRows++;
    }

    public int getNumHeaderRows() {
        return numHeaderRows;
    }

    public ColumnAutoWidth getColumnAutoWidth(int autoWidth) {
        return (ColumnAutoWidth) columnAutoWidths.get(autoWidth);
    }

    public ArrayList getColumnAutoWidths() {
        return columnAutoWidths;
    }

    public int getNumColumns() {
        return columnAutoWidths.size();
    }

    /**
     * Retrieves the different areas of a row.
     *
     * @param rowNum index of row to retrieve info.
     * @param area which area to get (see RECT_AREA constants).
     * @return position
     */
    public RectangleInt getRowRect(int rowNum, RECT_AREA area) {
        ElementRow row = getRow(rowNum);
        RectangleInt rect = new RectangleInt(row.getRect());
        if (area == RECT_AREA.SPACING)
            return  rect;

        int cellSpacing = getProps().getCellSpacing().getWidthTwips();
        if (cellSpacing > 0) { // if there is cell spacing, that cuts off the outside borders
            // The outer edges lose twice the spacing plus the table border, while inner row edges
            // lose a single spacing. With spacing 20 and a table top border of 10, the top of row
            // 0 moves down 50 and the top of any other row moves down 20.
            rect.setLeft(rect.x + (cellSpacing * 2) + getProps().getBorder().getLeft().getTrueWidth());
            rect.setRight(rect.getRight() - ((cellSpacing * 2) + getProps().getBorder().getRight().getTrueWidth()));
            rect.setTop(rect.y + (rowNum == 0 ? cellSpacing * 2 + getProps().getBorder().getTop().getTrueWidth() : cellSpacing));
            rect.setBottom(rect.getBottom() -
                    (rowNum == getNumRows() - 1 ? cellSpacing * 2 + getProps().getBorder().getBottom().getTrueWidth() : cellSpacing));
        }
        if (area == RECT_AREA.BORDER)
            return  rect;

        // subtract off the border.
        rect.setLeft(rect.x + row.getCell(0).getProps().getBorder().getLeft().getTrueWidth());
        rect.setRight(rect.getRight() - row.getLastCell().getProps().getBorder().getRight().getTrueWidth());

        // Top and bottom use the border share from getRowTopBorderWidth and
        // getRowBottomBorderWidth, so neighbouring rows do not both take the full border.
        rect.setTop(rect.y + getRowTopBorderWidth(rowNum));
        rect.setBottom(rect.getBottom() - getRowBottomBorderWidth(rowNum));

        if (area == RECT_AREA.PADDING)
            return  rect;

        // subtract off the padding (which is the biggest of all the cells).
        int padTop = 0, padBottom = 0;
        for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
            EdgeProperty padding = row.getCell(iCell).getProps().getPadding();
            padTop = Math.max(padTop, padding.getTop().getValue());
            padBottom = Math.max(padBottom, padding.getBottom().getValue());
        }

        rect.setLeft(rect.x + row.getCell(0).getProps().getPadding().getLeft().getValue());
        rect.setRight(rect.getRight() - row.getLastCell().getProps().getPadding().getRight().getValue());

        rect.setTop(rect.y + padTop);
        rect.setBottom(rect.getBottom() - padBottom);
        return rect;
    }

    /**
     * Retrieves the different areas of a cell.
     *
     * @param rowNum index of row to retrieve info.
     * @param cellNum index of cell to retrieve info.
     * @param area which area to get (see RECT_AREA constants).
     * @return position
     */
    public RectangleInt getCellRect(int rowNum, int cellNum, RECT_AREA area) {
        RectangleInt rect = getRowRect(rowNum, area);
        ElementRow row = getRow(rowNum);

        // The cell is placed by summing the widths of the columns covered by the cells before it,
        // each cell covering getNumHorzMerge columns. Its top and bottom come from the row
        // rectangle of the same area.
        rect.x = row.getRect().x;
        int iCol = row.getProps().getCellsBefore();
        for (int iCell = 0; iCell < cellNum; iCell++) {
            ElementCell cell = row.getCell(iCell);
            for (int iCol2 = 0; iCol2 < cell.getNumHorzMerge(); iCol2++)
                rect.x += getColumnAutoWidth(iCol++).getColumnWidth();
        }

        rect.width = 0;
        for (int iCol2 = 0; iCol2 < row.getCell(cellNum).getNumHorzMerge(); iCol2++)
            rect.width += getColumnAutoWidth(iCol++).getColumnWidth();

        if (area == RECT_AREA.SPACING)
            return  rect;

        int cellSpacing = getProps().getCellSpacing().getWidthTwips();
        if (cellSpacing > 0) { // if there is cell spacing, that cuts off the outside borders
            // Only the first and last cells carry the double spacing and the table border, as in
            // getRowRect.
            rect.setLeft(rect.x + (cellNum == 0 ? cellSpacing * 2 + getProps().getBorder().getLeft().getTrueWidth() : cellSpacing));
            rect.setRight(rect.getRight() -
                    (cellNum == row.getNumCells() - 1 ? cellSpacing * 2 + getProps().getBorder().getRight().getTrueWidth() : cellSpacing));
        }
        if (area == RECT_AREA.BORDER)
            return  rect;

        // subtract off the border.
        ElementCell cell = row.getCell(cellNum);
        rect.setLeft(rect.x + cell.getProps().getBorder().getLeft().getTrueWidth());
        rect.setRight(rect.getRight() - cell.getProps().getBorder().getRight().getTrueWidth());

        if (area == RECT_AREA.PADDING)
            return  rect;

        // subtract off the padding
        rect.setLeft(rect.x + cell.getProps().getPadding().getLeft().getValue());
        rect.setRight(rect.getRight() - cell.getProps().getPadding().getRight().getValue());
        return rect;
    }

    public Iterator iterator() {
        return rowTable.iterator();
    }

    public ListIterator listIterator() {
        return rowTable.listIterator();
    }

    public ListIterator listIterator(int index) {
        return rowTable.listIterator(index);
    }

    public ElementRow getRow(int r) {
        return (ElementRow) rowTable.get(r);
    }

    public int getNumRows() {
        return rowTable.size();
    }

    public boolean hasRows() {
        return rowTable.size() > 0;
    }

    public ElementRow getLastRow() {
        return (ElementRow) rowTable.get(rowTable.size() - 1);
    }

    /**
     * Returns the row number of a given row object.
     *
     * @param row row object to find the number of.
     * @return the row number, -1 if not found.
     */
    public int rowToInd(ElementRow row) {
        // Rows are matched by reference id, not by object identity.
        for (int i = 0; i < rowTable.size(); i++)
            if (getRow(i).getReferenceId() == row.getReferenceId())
                return i;
        Checks.check();
        return -1;
    }

    /**
     * Gets the top border width for the rows, without regard to whether columns
     * may merge.
     * @param rowNum 0 to numRows - 1.
     */
    public int getRowTopBorderWidth(int rowNum) {
        // The border between two rows is split so that the two halves add up to the wider of the
        // two borders. With equal widths of 3, this row takes (3+1)/2 = 2 and the row above takes
        // 3/2 = 1. With a top of 4 over a bottom of 2, this row takes 4 - 2/2 = 3 and
        // getRowBottomBorderWidth gives the row above 2/2 = 1, so 4 in all. The first row has no
        // neighbour and takes its whole top border.
        if (rowNum == 0)
            return getRow(0).getMaxTopBorderWidth();

        int bottom = getRow(rowNum - 1).getMaxBottomBorderWidth();
        int top = getRow(rowNum).getMaxTopBorderWidth();
        if (bottom == top) // they just split the difference.
            return (top + 1) / 2; // first border gets the odd width, if any.
        else
            return (top > bottom) ? top - bottom / 2 : (top + 1) / 2;
    }

    /**
     * Gets the bottom border width for the rows, without regard to whether columns
     * may merge.
     * @param rowNum 0 to numRows - 1.
     */
    public int getRowBottomBorderWidth(int rowNum) {
        // This mirrors getRowTopBorderWidth but rounds the other way, so the pair never counts a
        // twip twice. With a bottom of 4 over a top of 2, this row takes 4 - (2+1)/2 = 3 and the
        // row below takes (2+1)/2 = 1. The last row takes its whole bottom border.
        if (rowNum == getNumRows() - 1)
            return getLastRow().getMaxBottomBorderWidth();

        int bottom = getRow(rowNum).getMaxBottomBorderWidth();
        int top = getRow(rowNum + 1).getMaxTopBorderWidth();
        if (bottom == top) // they just split the difference.
            return bottom / 2; // second border gets the even width, if any.
        else
            return (bottom > top) ? bottom - (top + 1) / 2 : bottom / 2;
    }

    /**
     * Cells are matched by reference id. A cell not found in any row throws.
     */
    public int getRowContainingCell(ElementCell cell) {
        for (int iRow = 0; iRow < rowTable.size(); iRow++) {
            ElementRow row = getRow(iRow);
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                if (row.getCell(iCell).getReferenceId() == cell.getReferenceId())
                    return iRow;
            }
        }
        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }

    @Override
    public void stripSoftElements() {
        for (Iterator iter = rowTable.iterator(); iter.hasNext(); ) {
            ElementRow elem = (ElementRow) iter.next();
            elem.stripSoftElements();
        }
    }

    /**
     * Gets the min/max values for the table. Only valid after a call to calculateMinMax().
     * @return the min/max, all 0 if an empty table or the auto-widths were not calculated.
     */
    public int[] getMinMax() {
        // Sums the minimum and maximum widths of all columns. With no columns, both stay 0.
        int[] minMax = new int[2];
        minMax[0] = minMax[1] = 0;

        for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
            minMax[0] += cAuto.getMinWidth();
            minMax[1] += cAuto.getMaxWidth();
        }
        return minMax;
    }

    /**
     * Calculates the min/max values of the columns of the table.
     * @param convWidth value to which percents will be proportional.
     */
    public void calculateMinMax(TextMeasurer measurer, int convWidth)
            throws IOException, OutputLimitationException  {
        // An empty table returns early and keeps its previous column widths.
        if (getNumRows() == 0)
            return;

        // make sure if it is a percentage, we know what we are calculating against.
        switch (getProps().getWidth().getType().getValue()) {
            case 'a':
                break; // leave it alone
            case 'd':
                if (getProps().getWidth().getWidth().getValue() > 0)
                    convWidth = getProps().getWidth().getWidth().getValue();
                break;
            case 'p':
                // Worked example: 'p' with 2500 and convWidth 9000 gives 4500, since 5000 stands
                // for the whole width.
                convWidth = convWidth * getProps().getWidth().getWidth().getValue() / 5000;
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " +
                        getProps().getWidth().getType().getValue());
        }

        columnAutoWidths.clear();

        // first we need to get number columns.
        int numCols = 0;
        // The column count is that of the widest row, counting cellsBefore, cellsAfter and the
        // spans of its cells.
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            int numCells = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int iCell = 0; iCell < row.getNumCells(); iCell++)
                numCells += row.getCell(iCell).getNumHorzMerge();
            numCols = Math.max(numCols, numCells);
        }

        for (int i = 0; i < numCols; i++)
            columnAutoWidths.add(new ColumnAutoWidth(0, 0, 'n'));

        calculateColumnMinMax(measurer, convWidth);
        resolveMergedWidths();
        // horizMerge is only needed while the widths are resolved, and it is emptied afterwards.
        for (int i = 0; i < columnAutoWidths.size(); i++) {
            ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(i);
            cAuto.horizMerge.clear();
        }
    }

    /**
     * Fills in the width type and the widths of each column from the cells of every row. Cells that span several
     * columns are stored in the horizMerge map of their first column.
     *
     * @param convWidth value to which percents will be proportional (usually the maximum width of the table).
     */
    private void calculateColumnMinMax(TextMeasurer measurer, int convWidth) throws IOException, OutputLimitationException  {
        if (getNumRows() == 0)
            return;

        // with cell spacing, check whether the cell widths of the first row add up to the table width.
        boolean noMerly = true;
        int cellGap = getProps().getCellSpacing().getWidthTwips();
        // noMerly is true unless cell spacing is set and the first row's cell widths miss the
        // table width by at least 2 twips per cell. For 3 cells, a difference of up to 5 still
        // counts as adding up.
        if (cellGap != 0) {
            ElementRow row = getRow(0);
            int gridSize = 0;
            for (int iCell = 0; iCell < row.getNumCells(); iCell++)
                gridSize += row.getCell(iCell).getProps().getWidth().getWidthTwips();

            noMerly = Math.abs(getProps().getWidth().getWidthTwips() - gridSize) < row.getNumCells() * 2; // within a twip or 2
        }

        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);

            int remainderPercent = 0;
            // If any columns are set to fixed width then percent width columns
            // are scaled to the remainder.
            int remainderWidth = 0;
            boolean hasAuto = false;
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                switch (cell.getProps().getWidth().getType().getValue()) {
                    case 'a':
                        hasAuto = true;
                        break;
                    case 'p':
                        remainderPercent += cell.getProps().getWidth().getWidth().getValue();
                        break;
                    case 'd':
                        remainderWidth += cell.getProps().getWidth().getWidth().getValue();
                        break;
                    default:
                        break;
                }
            }

            // This is the scale factor for the percent cells of this row. With convWidth 10000 and
            // fixed cells using 2000, the percents should total 5000 * 8000 / 10000 = 4000. Cells
            // totalling 2500 then give convert = 5000 * 8000 / (10000 * 2500) = 1.6. Rows with an
            // 'a' cell, rows with no percent cell and a zero convWidth keep 1; the zero test also
            // keeps the division below from dividing by zero.
            float convert = 1;
            // if the percents of this row do not add up to the width left over by the fixed cells, scale them.
            if (convWidth != 0 && !hasAuto && remainderPercent != 0 &&
                    remainderPercent != 5000 * (convWidth - remainderWidth) / convWidth) {
                convert = 5000 * (convWidth - remainderWidth);
                convert /= convWidth * remainderPercent;
            }
            float error = 0;

            int iCol = row.getProps().getCellsBefore();
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);

                int minWidth = 0, minWidthMax = 0, fixWidth = 0;
                char type = cell.getProps().getWidth().getType().getValue();
                ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(iCol);
                switch (type) {
                    case 'a':
                        int[] minWidthMax2 = cell.getWidthMinMax(measurer);
                        minWidth = minWidthMax2[0];
                        minWidthMax = minWidthMax2[1];
                        int padding = cell.getProps().getPadding().getLeft().getValue() +
                                cell.getProps().getPadding().getRight().getValue();
                        // borders shared with a neighbouring cell count half (the left one rounded up)
                        int borderSpacing = 0;
                        // Without cell spacing, neighbouring cells share a border and each cell
                        // counts half of it. The left half is rounded up and the right half down,
                        // so borders of 3 and 1 between two cells count (3+1)/2 = 2 in the right
                        // cell and 3/2 = 1 in the left cell, 3 in all. The first and last cells
                        // count their outer border whole.
                        if (cellGap == 0) {
                            if (iCell == 0)
                                borderSpacing += cell.getProps().getBorder().getLeft().getTrueWidth();
                            else
                                borderSpacing += (Math.max(cell.getProps().getBorder().getLeft().getTrueWidth(),
                                        row.getCell(iCell - 1).getProps().getBorder().getRight().getTrueWidth()) + 1) / 2;
                            if (iCell == row.getNumCells() - 1)
                                borderSpacing += cell.getProps().getBorder().getRight().getTrueWidth();
                            else
                                borderSpacing += Math.max(cell.getProps().getBorder().getRight().getTrueWidth(),
                                        row.getCell(iCell + 1).getProps().getBorder().getLeft().getTrueWidth()) / 2;
                        }
                        else { // with cell spacing every cell has its own borders and spacing on both sides
                            Checks.check();
                            borderSpacing += cellGap;
                            borderSpacing += cell.getProps().getBorder().getLeft().getTrueWidth();
                            borderSpacing += cell.getProps().getBorder().getRight().getTrueWidth();
                            borderSpacing += cellGap;
                            // The first and last columns also carry the outer spacing and the
                            // table border. calculateWidthTwips subtracts the same amount again
                            // when it sets the cell widths.
                            if (iCol == 0)
                                borderSpacing += cellGap + getProps().getBorder().getLeft().getTrueWidth();
                            if (iCol + cell.getNumHorzMerge() >= columnAutoWidths.size())
                                borderSpacing += cellGap + getProps().getBorder().getRight().getTrueWidth();
                        }
                        minWidth += padding + borderSpacing;
                        minWidthMax += padding + borderSpacing;
                        break;
                    case 'd':
                        fixWidth = cell.getProps().getWidth().getWidth().getValue();
                        if (cellGap != 0) {
                            if (! noMerly) // the cell widths don't add up, so add in the spacing on both sides.
                            fixWidth += 2 * cellGap;
                            if (iCol == 0)
                                fixWidth += cellGap + getProps().getBorder().getLeft().getTrueWidth();
                            if (iCol + cell.getNumHorzMerge() >= columnAutoWidths.size()) // ends at/beyond limit?
                                fixWidth += cellGap + getProps().getBorder().getRight().getTrueWidth();
                        }
                        break;
                    case 'p':
                        // carry the rounding remainder on to the next cell so the row adds up.
                        error += convert * (cell.getProps().getWidth().getWidth().getValue() * convWidth);
                        // Worked example: convWidth 1000 and three cells of 1667, 1667 and 1666
                        // give 333 (carrying 2000), then 333 (carrying 4000), then 334. That adds
                        // up to 1000 instead of 999.
                        fixWidth = (int) (error / 5000.0F);
                        error %= 5000.0F;
                        break;
                    default:
                        throw new IllegalArgumentException("cell uses unknown width units: " + cell.getProps().getWidth().getType().getValue());
                }

                // 0: same type, 1: this cell's type replaces the column's, -1: the column's type wins.
                int convert2;
                // The column type follows the precedence 'd' over 'p' over 'a' over 'n'. A cell of
                // higher precedence resets the column to its own type. A cell of lower precedence
                // is ignored for this column, and so is any merge it starts.
                if (type == cAuto.getWidthType())
                    convert2 = 0;
                else if (cAuto.getWidthType() == 'n' || (type != 'a' &&
                        cAuto.getWidthType() == 'a') ||
                        (type == 'd' && cAuto.getWidthType() != 'd'))
                    convert2 = 1;
                else
                    convert2 = -1;
                if (convert2 >= 0) {
                    if (convert2 > 0)
                        cAuto.setWidthType(type);
                    if (cell.getNumHorzMerge() == 1) { // normal, non-merging, cell
                        if (type == 'a') {
                            // override if the type was replaced or nothing is set yet, else take the bigger.
                            if (convert2 == 1 || cAuto.getMaxWidth() == 0) {
                                cAuto.setMinWidth(minWidth);
                                cAuto.setMaxWidth(minWidthMax);
                            }
                            else {
                                cAuto.setMinWidth(Math.max(cAuto.getMinWidth(), minWidth));
                                cAuto.setMaxWidth(Math.max(cAuto.getMaxWidth(), minWidthMax));
                            }
                        }
                        else {
                            cAuto.setColumnWidth(Math.max(cAuto.getColumnWidth(), fixWidth));
                        }
                    }
                    else { // a merging cell
                        // A merged cell is recorded once per span size, in its first column. Only
                        // the first cell seen for that size is kept, and only if it has some
                        // width. resolveMergedWidths later turns these entries into widths of the
                        // spanned columns.
                        if ((minWidth > 0 || fixWidth > 0) && (!cAuto.horizMerge.containsKey(new Integer(cell.getNumHorzMerge())))) {
                            ColumnAutoWidth cAuto2 = new ColumnAutoWidth(minWidth, minWidthMax, cAuto.getWidthType());
                            cAuto2.setColumnWidth(fixWidth);
                            cAuto.horizMerge.put(cell.getNumHorzMerge(), cAuto2);
                        }
                    }
                }
                iCol += cell.getNumHorzMerge();
            }
        }
    }

    /**
     * Fills in the columnAutoWidths array using horizontally merged cells.
     */
    private void resolveMergedWidths() {
        if (allColumnsHaveWidths())
            return;

        // we start with merges of 2 and work towards wider merges, stopping as soon as every column has a width.
        for (int size = 2; size < columnAutoWidths.size(); size++) {
            // colNum stops early enough that the span colNum .. colNum + size - 1 stays inside the
            // column list.
            for (int colNum = 0; colNum < columnAutoWidths.size() - size; colNum++) {
                ColumnAutoWidth parent = (ColumnAutoWidth) columnAutoWidths.get(colNum);
                ColumnAutoWidth cAuto = (ColumnAutoWidth) parent.horizMerge.get(size);
                if (cAuto == null)
                    continue;

                // if all but one column of the merge have a width, the merge gives the width of that one.
                int fixWidth = 0, minWidth = 0, maxWidth = 0;
                ColumnAutoWidth unknown = null;

                boolean doit = true;
                // An 'a' column in the span, or more than one column without a width, means this
                // merge cannot be solved here.
                for (int i = colNum; i < colNum + size; i++) {
                    ColumnAutoWidth cAuto2 = (ColumnAutoWidth) columnAutoWidths.get(i);
                    if (cAuto2.getWidthType() == 'a') { // can't fully solve it.
                        Checks.check();
                        doit = false;
                        break;
                    }
                    if (cAuto2.getMaxWidth() == 0 && cAuto2.getColumnWidth() == 0) {
                        if (unknown != null) {
                            doit = false;
                            break;
                        }
                        unknown = cAuto2;
                    }
                    else {
                        Checks.check(cAuto2.getMaxWidth() != 0);
                        fixWidth += cAuto2.getColumnWidth();
                        minWidth += cAuto2.getMinWidth();
                        maxWidth += cAuto2.getMaxWidth();
                    }
                }
                if (doit && unknown != null) {
                    // Worked example: a 3-column merge of width 3000 over columns of 1000 and 800
                    // gives the third column 1200. The result never goes below 0.
                    unknown.setColumnWidth(Math.max(0, cAuto.getColumnWidth() - fixWidth));
                    unknown.setMinWidth(Math.max(0, cAuto.getMinWidth() - minWidth));
                    unknown.setMaxWidth(Math.max(0, cAuto.getMaxWidth() - maxWidth));
                }
            }
            if (allColumnsHaveWidths()) // all done?
                return;
        }

        // use the grid columns for columns whose widths are not set.
        if (getProps().getGridCols() != null) {
            for (int i = 0; i < columnAutoWidths.size() && i < getProps().getGridCols().size(); i++) {
                ColumnAutoWidth auto = (ColumnAutoWidth) columnAutoWidths.get(i);
                if (auto.getColumnWidth() == 0 && auto.getWidthType() != 'a')
                    auto.setColumnWidth((Integer) getProps().getGridCols().get(i));
            }
        }

        if (allColumnsHaveWidths()) // all done?
            return;

        // if no max width set, then use the smallest horizontal merge starting at this column.
        for (int i = 0; i < columnAutoWidths.size(); i++) {
            ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(i);
            if (cAuto.getMaxWidth() == 0 && cAuto.getWidthType() != 'a') {
                Map.Entry entry = cAuto.horizMerge.firstEntry();
                if (entry != null)
                    distributeMergeWidth(columnAutoWidths, i, (Integer) entry.getKey(), (ColumnAutoWidth) entry.getValue());
            }
        }

        if (allColumnsHaveWidths()) // all done?
            return;

        // try all the merges starting at each column.
        Checks.check();
        for (int colNum = 0; colNum < columnAutoWidths.size(); colNum++) {
            ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(colNum);
            for (Iterator iter2 = cAuto.horizMerge.entrySet().iterator(); iter2.hasNext();) {
                Map.Entry entry = (Map.Entry)iter2.next();
                for (int i = colNum + 1; i < colNum + ((Integer) entry.getKey()).intValue(); i++) {
                    ColumnAutoWidth ours = (ColumnAutoWidth) columnAutoWidths.get(colNum);
                    if (ours.getWidthType() != 'a' && ours.getMaxWidth() == 0) { // if it needs a width
                        Checks.check();
                        distributeMergeWidth(columnAutoWidths, colNum, (Integer) entry.getKey(), (ColumnAutoWidth) entry.getValue());
                    }
                }
            }
        }

        if (allColumnsHaveWidths()) // all done?
            return;

        // spread what a merge needs beyond the sum of its columns evenly over its auto width columns.
        Checks.check();
        for (int colNum = 0; colNum < columnAutoWidths.size(); colNum++) {
            ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(colNum);
            if (cAuto.horizMerge.size() == 0)
                continue;

            Checks.check();
            for (Iterator iter2 = cAuto.horizMerge.entrySet().iterator(); iter2.hasNext();) {
                Map.Entry entry = (Map.Entry)iter2.next();

                // first count the auto columns and the totals.
                int minWidth = 0, maxWidth = 0;
                int numAuto = 0;
                for (int i = colNum; i < colNum + ((Integer) entry.getKey()).intValue(); i++) {
                    ColumnAutoWidth cAuto2 = (ColumnAutoWidth) columnAutoWidths.get(i);
                    if (cAuto2.getWidthType() == 'a')
                        numAuto++;
                    minWidth += cAuto2.getMinWidth();
                    maxWidth += cAuto2.getMaxWidth();
                }
                if (numAuto == 0)
                    continue; // avoid the divide by zero

                // now split up the difference between the merge width and the sum of the columns.
                Checks.check();
                // Worked example: a merge with a minimum of 3000 over columns whose minimums add
                // to 2000, with 2 'a' columns, adds 500 to the minimum of each 'a' column.
                int minUnknown = 0;
                if (minWidth < ((ColumnAutoWidth) entry.getValue()).getMinWidth())
                    minUnknown = (((ColumnAutoWidth) entry.getValue()).getMinWidth() - minWidth) / numAuto;
                int maxUnknown = 0;
                if (maxWidth < ((ColumnAutoWidth) entry.getValue()).getMaxWidth())
                    maxUnknown = (((ColumnAutoWidth) entry.getValue()).getMaxWidth() - maxWidth) / numAuto;
                if (minUnknown == 0 && maxUnknown == 0)
                    continue; // avoid setting them all needlessly.
                Checks.check();

                for (int i = colNum; i < colNum + ((Integer) entry.getKey()).intValue(); i++) {
                    ColumnAutoWidth cAuto2 = (ColumnAutoWidth) columnAutoWidths.get(i);
                    if (cAuto2.getWidthType() == 'a') {
                        cAuto2.setMinWidth(cAuto2.getMinWidth() + minUnknown);
                        cAuto2.setMaxWidth(cAuto2.getMaxWidth() + maxUnknown);
                    }
                }
            }
        }
    }

    /**
     * Checks the auto-widths for valid widths in all columns.
     * @return true if every column that is not auto width has a width.
     */
    private boolean allColumnsHaveWidths() {
        // 'a' columns always count as having a width here.
        for (int i = 0; i < columnAutoWidths.size(); i++) {
            ColumnAutoWidth cAuto = (ColumnAutoWidth) columnAutoWidths.get(i);
            if (cAuto.getMaxWidth() == 0 && cAuto.getColumnWidth() == 0 && cAuto.getWidthType() != 'a')
                return false;
        }
        return true;
    }

    /**
     * This splits what a merge needs beyond its known columns evenly among its non-'a' columns
     * that are still at width 0. Worked example: a merge of 3000 over columns of 1000, 0 and 0
     * gives each unknown column 1000. The remainder of the integer division is dropped. Nothing
     * changes when no column is unknown or the known columns already use the whole width.
     */
    private void distributeMergeWidth(ArrayList columns, int column, int size, ColumnAutoWidth item) {
        // if any are unpositioned then distribute the width among them.
        int fixWidth = item.getColumnWidth(), numUnknown = 0;
        for (int i = column; i < column + size; i++) {
            ColumnAutoWidth cAuto2 = (ColumnAutoWidth) columns.get(i);
            if (cAuto2.getWidthType() == 'a') // can't fully solve it.
                continue;

            if (cAuto2.getColumnWidth() == 0)
                numUnknown++;
            else
                fixWidth -= cAuto2.getColumnWidth();
        }
        if (numUnknown == 0 || fixWidth <= 0)
            return;
        fixWidth /= numUnknown;
        for (int i = column; i < column + size; i++) {
            ColumnAutoWidth cAuto2 = (ColumnAutoWidth) columns.get(i);
            if (cAuto2.getWidthType() == 'a') // can't fully solve it.
                continue;

            if (cAuto2.getColumnWidth() == 0)
                cAuto2.setColumnWidth(fixWidth);
        }
    }

    /**
     * Calculates the column widths from the auto-widths and applies them to the table, its rows and its cells.
     *
     * @param availWidth the width that percentage widths are relative to.
     * @param tableWidth the maximum width of the table.
     */
    public void calculateWidthTwips(int availWidth, int tableWidth)
            throws IOException, OutputLimitationException  {

        // Set the overall width as set in the styles.
        boolean isAuto = false;
        int pageWidth = availWidth;
        // A 'd' width of 0 takes availWidth and is then treated like an auto width table. With
        // 'p', 5000 maps to the whole availWidth, so 2500 of 10000 gives 5000.
        switch (getProps().getWidth().getType().getValue()) {
            case 'a':
                isAuto = true;
                break; // leave it alone
            case 'd':
                if (getProps().getWidth().getWidth().getValue() > 0)
                    pageWidth = getProps().getWidth().getWidth().getValue();
                else {
                    getProps().getWidth().getWidth().setValue(pageWidth);
                    isAuto = true;
                }
                break;
            case 'p':
                pageWidth = pageWidth * getProps().getWidth().getWidth().getValue() / 5000;
                break;
            default:
                throw new RuntimeException("cell uses unknown width units: " +
                        getProps().getWidth().getType().getValue());
        }
        // The width does not exceed tableWidth at this point, though the minimum size for auto
        // columns below can raise it.
        int width = Math.min(pageWidth, tableWidth);
        // A table without rows or columns only gets its overall width set.
        if (getNumRows() == 0 || columnAutoWidths.size() == 0) {
            getProps().getWidth().setWidthTwips(width);
            return;
        }

        // set all Auto to maximum.
        for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
            if (cAuto.getWidthType() == 'a')
                cAuto.setColumnWidth(cAuto.getMaxWidth());
        }

        // so, we take the difference and re-scale the auto columns.
        int extra = 0, totalMin = 0, totalMax = 0, totalUnknown = 0, totalUnknownSpan = 0, totalRange = 0;
        for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
            if (cAuto.getWidthType() == 'a') {
                totalMin += cAuto.getMinWidth();
                totalMax += cAuto.getMaxWidth();
                totalRange += cAuto.getMaxWidth() - cAuto.getMinWidth();
                totalUnknown++;
            }
            else
                totalUnknownSpan += cAuto.getColumnWidth();
        }
        // extra is what the table width leaves for the 'a' columns once the other columns are
        // taken off.
        extra = width - totalUnknownSpan;

        // 20 twips is our minimum width for an auto column.
        if (totalUnknown > 0) {
            // Worked example: 3 'a' columns with extra 40 raise the width by 3 * 20 - 40 = 20.
            if (extra < totalUnknown * 20) {
                Checks.check();
                width += 20 * totalUnknown - extra; // ensure min size for all unknown
            }
            if (extra < totalMin) { // scale the Auto columns down from their minimum
                Checks.check(extra <= 0);
                // Every 'a' column gets its minimum times the same ratio, extra / totalMin.
                double ratio = extra / (double) totalMin;
                for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
                    if (cAuto.getWidthType() == 'a')
                        cAuto.setColumnWidth((int) (cAuto.getMinWidth() * ratio));
                }
            } else if (extra < totalMax) { // between min and max
                // totalMax - totalRange equals totalMin, so perWidth is the share of the range
                // that extra covers beyond the minimums. Worked example: 'a' columns of 100..300
                // and 200..400 with extra 500 give perWidth (500 - 300) / 400 = 0.5, so widths of
                // 200 and 300. totalRange cannot be 0 here, because equal totals would have taken
                // the branch above.
                float perWidth = (extra - (totalMax - totalRange)) / (float) totalRange;
                for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
                    if (cAuto.getWidthType() == 'a')
                        cAuto.setColumnWidth(cAuto.getMinWidth() + (int) ((cAuto.getMaxWidth() - cAuto.getMinWidth()) * perWidth));
                }
            } else { // extra >= totalMax
                // an auto width table just takes the sum of the columns, otherwise the auto columns grow to fill it.
                if (getProps().getWidth().getType().getValue() == 'a') {
                    width = 0;
                    for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
                        width += cAuto.getColumnWidth();
                } else {
                    // width - totalUnknownSpan equals extra, so the 'a' columns grow in proportion
                    // to their maximums. An extra of 1000 over maximums adding to 800 scales each
                    // column by 1.25.
                    float perWidth = (width - totalUnknownSpan) / (float) totalMax;
                    for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths) {
                        if (cAuto.getWidthType() == 'a')
                            cAuto.setColumnWidth((int) (cAuto.getColumnWidth() * perWidth));
                    }
                }
            }
        }

        // now, the columns may need scaling to take up the full width.
        int total = 0;
        for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
            total += cAuto.getColumnWidth();
        // Worked example: a fixed table width of 9000 over columns adding to 10000 scales each
        // column by 0.9. The int casts truncate, so the columns can end a few twips short of the
        // width. An auto width table keeps its columns unless together they exceed tableWidth.
        if (width != total) {
            if (!isAuto) { // if not auto, scale to fit the width
                float convert = width / (float) total;
                for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
                    cAuto.setColumnWidth((int) (cAuto.getColumnWidth() * convert));
            } else if (total > tableWidth) {
                width = tableWidth; // we can't go larger than the maximum
                float convert = tableWidth / (float) total;
                for (ColumnAutoWidth cAuto : (ArrayList<ColumnAutoWidth>) columnAutoWidths)
                    cAuto.setColumnWidth((int) (cAuto.getColumnWidth() * convert));
            }
            else // otherwise it is as wide as its columns.
                width = total;
        }
        // The final width is stored before the rows are processed, because each row width is
        // derived from it.
        getProps().getWidth().setWidthAndTwips(width);

        // now, the columns are set, and applied to the table. We need to work through the rows and do the same.
        int cellGap = getProps().getCellSpacing().getWidthTwips();
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            int twipsBefore = 0;
            // Columns covered by cellsBefore and cellsAfter are stored as twips before and after,
            // and are taken off the row width.
            for (int iCol = 0; iCol < row.getProps().getCellsBefore(); iCol++)
                twipsBefore += ((ColumnAutoWidth) columnAutoWidths.get(iCol)).getColumnWidth();
            row.getProps().setTwipsBefore(twipsBefore);

            int twipsAfter = 0;
            for (int iCol = columnAutoWidths.size() - row.getProps().getCellsAfter(); iCol < columnAutoWidths.size(); iCol++)
                twipsAfter += ((ColumnAutoWidth) columnAutoWidths.get(iCol)).getColumnWidth();
            row.getProps().setTwipsAfter(twipsAfter);
            row.getProps().getWidth().setWidthTwips(width - twipsBefore - twipsAfter);

            int iCol = row.getProps().getCellsBefore();
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                int cellWidth = 0;
                for (int i = iCol; i < iCol + cell.getNumHorzMerge(); i++)
                    cellWidth += ((ColumnAutoWidth) columnAutoWidths.get(i)).getColumnWidth();

                // This removes exactly the outer spacing and table border that
                // calculateColumnMinMax added to the first and last columns.
                if (cellGap > 0) {
                    // if there is cell spacing, that cuts off the outside borders
                    if (iCol == 0) cellWidth -= cellGap + getProps().getBorder().getLeft().getTrueWidth();
                    if (iCol + cell.getNumHorzMerge() >= columnAutoWidths.size())
                        cellWidth -= cellGap + getProps().getBorder().getRight().getTrueWidth();
                }

                cell.getProps().getWidth().setWidthAndTwips(cellWidth);

                iCol += cell.getNumHorzMerge();
            }
        }

        // Horizontal merges under vertical merges are adjusted only after every cell width has
        // been applied.
        alignVerticalMerges();
    }

    /**
     * Makes the cells below a vertically merged cell match its columns: a cell starting to the left is cut off at
     * the merged cell and a cell starting on the same column gets the same horizontal merge.
     */
    private void alignVerticalMerges() {
        // iCol tracks the first column of cell1, counting cellsBefore.
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            int iCol = row.getProps().getCellsBefore();
            for (int iCell1 = 0; iCell1 < row.getNumCells(); iCell1++) {
                ElementCell cell1 = row.getCell(iCell1);
                if (cell1.isFirstVertMerged()) {
                    // The rows covered by the merge are capped at the end of the table.
                    int iRow2 = Math.min(getNumRows(), iRow + cell1.getNumVertMerged());
                    for (int iRow3 = iRow + 1; iRow3 < iRow2; iRow3++) {
                        ElementRow row3 = getRow(iRow3);
                        int iCol3 = row3.getProps().getCellsBefore();
                        int iCell2 = 0;
                        for (; iCell2 < row.getNumCells(); iCell2++) {
                            ElementCell cell2 = row3.getCell(iCell2);
                            if (iCol3 < iCol) { // if it starts to the left, check how it ends.
                                if (iCol3 + cell2.getNumHorzMerge() > iCol) {
                                    Checks.check();
                                    // Worked example: a cell starting at column 1 and spanning 3,
                                    // lying under a merge at column 2, is cut to span 1.
                                    cell2.setNumHorzMerge(iCol - iCol3);
                                }
                                iCol3 += cell2.getNumHorzMerge();
                            } else { // it is on, or to the right.
                                if (iCol3 == iCol && cell2.getNumHorzMerge() != cell1.getNumHorzMerge()) {
                                    Checks.check();
                                    cell2.setNumHorzMerge(cell1.getNumHorzMerge());
                                }
                                break;
                            }
                        }
                    }
                }
                iCol += cell1.getNumHorzMerge();
            }
        }
    }

    /**
     * Appends the single row of another table to this table and links its vertical merges to the row above.
     * @param table the table holding the row to add.
     * @return true if the tables were able to be merged
     */
    public boolean mergeRows(ElementTable table) {
        // The other table must hold at least one row. Its row band and, for band -1, the table
        // width type decide whether the rows may be merged. The assert then requires exactly one
        // row.
        ElementRow row = table.getRow(0);
        if (row.getRowBand() == 0)
            return false;
        else if (row.getRowBand() == -1 &&
                table.getProps() .getWidth().getType().getValue() != getProps().getWidth().getType().getValue()) {
            Checks.check();
            return false;
        }
        AssertException._assert(table.getNumRows() == 1);
        // The row object is shared with the other table, not copied.
        addRow(table.getRow(0));

        // now fixup the vertical merges, the lastRow may have cells that merge, you have to match them up with the
        // row above.
        ElementRow srcRow = getLastRow();
        // Cells are matched by horizontal position in twips. srcCol is the left edge of each new
        // cell, and the first cell above whose right edge passes it lies in the same column.
        int srcCol = srcRow.getProps().getTwipsBefore();
        for (int iCell = 0; iCell < srcRow.getNumCells(); iCell++) {
            ElementCell srcCell = srcRow.getCell(iCell);
            if (srcCell.isLastVertMerged()) { // need to fill in the full correct parenting chain
                ElementRow srcRow2 = getRow(getNumRows() - 2); // the row above the added one
                int srcCol2 = srcRow2.getProps().getTwipsBefore();
                for (int iCell2 = 0; iCell2 < srcRow2.getNumCells(); iCell2++) {
                    ElementCell srcCell2 = srcRow2.getCell(iCell2);
                    srcCol2 += srcCell2.getProps().getWidth().getWidthTwips();
                    if (srcCol2 > srcCol) { // found the column!
                        // if it is the first one, then it is the parent.
                        if (srcCell2.getNumVertMerged() > 0) {
                            // The cell above starts the merge, so the new cell is its first child
                            // and the merge spans 2 rows.
                            srcCell2.setNumVertMerged(2);
                            srcCell.setVertMergeParent(srcCell2);
                        }
                        else { // it is a child, we need to go back to their parent.
                            AssertException._assert(srcCell2.isLastVertMerged());
                            AssertException._assert(srcCell2.getVertMergeParent() != null);
                            // The cell above was the last child. The last mark moves to the new
                            // cell, and the parent counts one more row.
                            srcCell2.setLastVertMerged(false);
                            srcCell2.getVertMergeParent().setNumVertMerged(srcCell2.getVertMergeParent().getNumVertMerged() + 1);
                            srcCell.setVertMergeParent(srcCell2.getVertMergeParent());
                        }
                        // The new cell takes the width type and value of the cell above, so both
                        // stay the same width.
                        srcCell.getProps().getWidth().getType().setValue(srcCell2.getProps().getWidth().getType().getValue());
                        srcCell.getProps().getWidth().getWidth().setValue(srcCell2.getProps().getWidth().getWidth().getValue());
                        break;
                    }
                }
            }
            srcCol += srcCell.getProps().getWidth().getWidthTwips();
        }
        return true;
    }

    /**
     * Takes the given number of rows from the table and creates a new table with them.
     * @param begRow index of the first row to take
     * @param numRows number of rows to take
     * @return the new table with the given rows
     */
    public ElementTable takeRows(int begRow, int numRows) {
        // The new table gets its own copy of the props but shares the ColumnAutoWidth entries with
        // this table.
        ElementTable newTable = new ElementTable(this, false);
        for (int iRow = begRow; iRow < begRow + numRows; iRow++)
            newTable.rowTable.add(getRow(iRow));
        // Rows are moved, not copied. Deleting only after the loop keeps the loop's indices valid.
        deleteRows(begRow, numRows);
        return newTable;
    }

    /**
     * Gets the twips the cell spacing indents the top of the cells (2x spacing for the top row).
     */
    public int topCellSpacing(boolean topRow) {
        int numPixels = getProps().getCellSpacing().getWidthTwips();
        // The top row gets double spacing, matching getRowRect.
        return topRow ? numPixels * 2 : numPixels;
    }

    /**
     * Takes the given number of columns from the table and creates a new table with them.
     * @return new table with the given columns.
     */
    public ElementTable takeColumns(int begColumn, int numCols) {
        ElementTable newTable = new ElementTable(this, false);
        ElementRow lastRow = null;
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            // Rows are split while columnAutoWidths still holds every column, so this has to run
            // before the widths are removed below.
            ElementRow row = getRow(iRow).take(begColumn, numCols, columnAutoWidths, lastRow);
            newTable.addRow(row);
            lastRow = row;
        }

        // move the columns from our table's col widths to the new table
        newTable.columnAutoWidths.clear();
        // The new list is cleared first so it holds only the moved columns. Each removal shifts
        // the next column into begColumn, so the loop only counts.
        for (int i = begColumn; i < begColumn + numCols; i++)
            newTable.columnAutoWidths.add(columnAutoWidths.remove(begColumn));

        ElementTableProps props = this.props.take(begColumn, numCols);
        newTable.props.assign(props, 47);
        return newTable;
    }

    /**
     * Deletes the hidden rows and columns, the given row and column ranges and everything outside the excluded
     * cells range.
     *
     * @param rowStart idx start row.
     * @param numRows num rows to delete.
     * @param colStart idx start column.
     * @param numCols num columns to delete.
     * @param colWidths the column widths, columns marked hidden are deleted.
     * @param excludeCells the first and last cell of the range to keep, null to keep all.
     * @return the column widths of the remaining columns.
     */
    public ElementWorksheet.ColWidth[] deleteHiddenRowsAndColumns(int rowStart, int numRows, int colStart, int numCols,
        ElementWorksheet.ColWidth[] colWidths, CellReferences.Cell[] excludeCells) {

        // Rows to delete are only marked hidden here. They are removed in one pass through the
        // iterator, so no removal shifts an index still in use.
        for (int i = rowStart; i < Math.min(rowStart + numRows, getNumRows()); i++)
            getRow(i).setHidden(true);
        if (excludeCells != null) {
            // Rows above the first kept cell and below the last kept cell are dropped too. The row
            // and column numbers of excludeCells are used as 0-based indices.
            for (int i = 0; i < Math.min(excludeCells[0].getRow().getY(), getNumRows()); i++)
                getRow(i).setHidden(true);
            for (int i = excludeCells[1].getRow().getY() + 1; i < getNumRows(); i++)
                getRow(i).setHidden(true);
        }
        for (Iterator iter = rowTable.iterator(); iter.hasNext();) {
            if (((ElementRow)iter.next()).isHidden())
                iter.remove();
        }

        Checks.check(colWidths == null);
        boolean[] isHidden = new boolean[colWidths != null ? colWidths.length : numCols - colStart];
        if (colWidths != null)
            for (int i = 0; i < colWidths.length; i++) {
                isHidden[i] = ( colWidths[i].getType() & 4 ) != 0;
            }

        for (int i = colStart; i < colStart + numCols; i++)
            isHidden[i] = true;
        if (excludeCells != null) {
            for (int i = 0; i < excludeCells[0].getColumn().getX(); i++)
                isHidden[i] = true;
            for (int i = excludeCells[1].getColumn().getX() + 1; i < isHidden.length; i++)
                isHidden[i] = true;
        }

        boolean fixLoad = false;
        for (int i = 0; i < isHidden.length; i++)
            if (isHidden[i]) {
                fixLoad = true;
                break;
            }
        // With nothing hidden, colWidths is returned as it is.
        if (!fixLoad)
            return colWidths;

        // Cells are removed from the highest index down, so lower indices still name the same
        // columns.
        for (ElementRow row : (ArrayList<ElementRow>) rowTable)
            for (int i = isHidden.length - 1; i >= 0 ; i--)
                    if (isHidden[i])
                        row.removeCellWithShift(i);
        Checks.check();

        ArrayList columns = new ArrayList();
        for (int i = 0; i < colWidths.length; i++)
            if (!isHidden[i]) {
                columns.add(colWidths[i]);
            }
        for (int i = colWidths.length - 1; i >= 0; i--)
            if (isHidden[i])
                props.deleteColumn(i);
        return (ElementWorksheet.ColWidth[]) columns.toArray(new ElementWorksheet.ColWidth[columns.size()]);
    }

    /**
     * Copies the table padding to each cell side whose padding is not set, without marking it dirty.
     */
    public void pushPaddingToCells() {
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                // setValueNoDirty fills in the table's value without marking the property as
                // changed. Sides whose padding is already set keep their own value.
                if (!cell.getProps().getPadding().getLeft().isSet())
                    cell.getProps().getPadding().getLeft().setValueNoDirty(props.getPadding().getLeft().getValue());
                if (!cell.getProps().getPadding().getTop().isSet())
                    cell.getProps().getPadding().getTop().setValueNoDirty(props.getPadding().getTop().getValue());
                if (!cell.getProps().getPadding().getRight().isSet())
                    cell.getProps().getPadding().getRight().setValueNoDirty(props.getPadding().getRight().getValue());
                if (!cell.getProps().getPadding().getBottom().isSet())
                    cell.getProps().getPadding().getBottom().setValueNoDirty(props.getPadding().getBottom().getValue());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Rows are not compared here, only the number of columns.
        if (! (o instanceof ElementTable))
            return false;
        if (!super.equals(o))
            return false;

        ElementTable otherTable = (ElementTable) o;
        if (!otherTable.props.equals(props))
            return false;
        if (otherTable.level != level)
            return false;
        if (otherTable.numHeaderRows != numHeaderRows)
            return false;
        if (otherTable.columnAutoWidths.size() != columnAutoWidths.size())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This uses only fields that equals also compares.
        return props.hashCode() ^ level ^ numHeaderRows ^ super.hashCode();
    }

    @Override
    public String toString() {
        return toString(0);
    }

    public String toString(int indent) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < indent; i++)
            str.append ("                     ");
        // identityHashCode tells apart tables that would otherwise print the same.
        str.append("table:").append(System.identityHashCode(this)).append(",").
                append(props.toString()).append(",pos:").append(super.toString()).
                append(",lvl:").append(level).append(",numHdrRows:").append(numHeaderRows);
        str.append(",Rows:").append(rowTable.size());
        return str.toString();
    }

    /**
     * Builds a shallow copy of the table where only the last row is replaced by its snapshot.
     * @return the snapshot.
     */
    public ElementTable snapshot() {
        ElementTable table = new ElementTable(this);
        // Every row except the last stays shared with this table. An empty table yields a copy
        // without rows.
        if (table.rowTable.size() > 0) {
            table.rowTable.remove(table.rowTable.size() - 1);
            table.addRow(getLastRow().snapshot());
        }
        return table;
    }

    public void reverseCells() {
        // Column widths are reversed together with the cells, so column indices keep matching cell
        // positions. Calling this twice restores both the order and the flag.
        for (int iRow = 0; iRow < rowTable.size(); iRow++)
            getRow(iRow).reverseCells();

        // the table columns also need to be reversed.
        Collections.reverse(columnAutoWidths);
        rowsReversed = !rowsReversed;
    }

    public void setTblPr(XmlElement tblPr) {
        this.tableProps = tblPr;
    }

    public XmlElement getTblPr() {
        return tableProps;
    }

    public void setNvGraphicFramePr(XmlElement nvGraphicFramePr) {
        this.nvGraphicFramePr = nvGraphicFramePr;
    }

    public XmlElement getNvGraphicFramePr() {
        return nvGraphicFramePr;
    }

    public void setSpTree(ElementShapeTree spTree) {
        this.spTree = spTree;
    }

    public ElementShapeTree getSpTree() {
        return spTree;
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public ElementTable getPreviousPage() {
        return previousPage;
    }

    @Override
    public void setPreviousPage(Element page) {
        // Anything other than an ElementTable throws ClassCastException.
        this.previousPage = (ElementTable) page;
    }

    @Override
    public ElementTable getNextPage() {
        return nextPage;
    }

    @Override
    public void setNextPage(Element page) {
        this.nextPage = (ElementTable) page;
    }

    public boolean isRowsReversed() {
        return rowsReversed;
    }

    public boolean isAbsPositioned() {
        return absPositioned;
    }

    public void setAbsPositioned(boolean absPositioned) {
        this.absPositioned = absPositioned;
    }

    /**
     * Sets the twips widths from fixed widths and resolves the vertical merges: child cells get their parent set
     * and the last cell of each merge is marked.
     */
    public void normalize(){

        // if the width is fixed, then we simply know it, set the twips to it.
        if (getProps().getWidth().getType().getValue() == 'd' &&
                getProps().getWidth().getWidth().getValue() != 0){
            int width = getProps().getWidth().getWidth().getValue();
            getProps().getWidth().setWidthTwips(width);
        }
        else {
            int minWidth = 0;
            for (Iterator iter = getProps().getGridCols().iterator(); iter.hasNext(); /* */)
                minWidth += ((Integer)iter.next()).intValue();
        }

        // count the number of columns and set the twips of the fixed width cells.
        int iColsMax = getProps().getGridCols().size();
        // The column count starts at the grid size and grows to the widest row, so the arrays
        // below cover every column.
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            int iCols = row.getProps().getCellsBefore() + row.getProps().getCellsAfter();
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                iCols += cell.getNumHorzMerge();

                // Fixed width cells get their twips directly from the width value.
                if (cell.getProps().getWidth().getType().getValue() == 'd')
                    cell.getProps().getWidth().setWidthTwips(cell.getProps().getWidth().getWidth().getValue());
            }
            iColsMax = Math.max(iColsMax, iCols);
        }

        // per column, the first cell of the current vertical merge and its last cell so far.
        ElementCell[] vertCells = new ElementCell[iColsMax];
        Arrays.fill(vertCells, null);

        ElementCell[] vertCellsLast = new ElementCell[iColsMax];
        Arrays.fill(vertCellsLast, null);

        // A numVertMerged of -1 marks a cell that continues the merge above, and 1 marks a cell
        // that starts one. Children get 0 and a pointer to their parent, and the parent counts
        // itself plus each child.
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            int xPos = 0; // count of columns
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);

                // The end of a merge is handled before the start test below, so one cell can close
                // a merge in its column and open the next one.
                if (vertCells[xPos] != null) {
                    if (cell.getNumVertMerged() == -1) {
                        cell.setVertMergeParent(vertCells[xPos]);
                        cell.setNumVertMerged(0);
                        vertCellsLast[xPos] = cell;
                        vertCells[xPos].setNumVertMerged(vertCells[xPos].getNumVertMerged() + 1);
                    }
                    else { // the merge has ended
                        // A merge without child cells is reset to 0 on its parent; otherwise its
                        // last child is marked.
                        if (vertCells[xPos] == vertCellsLast[xPos])
                            vertCells[xPos].setNumVertMerged(0);
                        else
                            vertCellsLast[xPos].setLastVertMerged(true);
                        vertCellsLast[xPos] = null;
                        vertCells[xPos] = null;
                    }
                }
                if (cell.getNumVertMerged() == 1) { // starts a new merge
                    vertCellsLast[xPos] = cell;
                    vertCells[xPos] = cell;
                }
                xPos += cell.getNumHorzMerge();
            }
        }

        // mark the last cells of the merges still open at the end of the table.
        for (int i = 0; i < vertCellsLast.length; i++)
            if (vertCellsLast[i] != null)
                vertCellsLast[i].setLastVertMerged(true);
    }
}
