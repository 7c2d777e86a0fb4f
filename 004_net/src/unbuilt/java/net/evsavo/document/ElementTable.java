package net.evsavo.document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ReportRenderer;
import net.evsavo.xmlreport.TextMetricsService;

/**
 * A table element in the document.
 *
 */
public class ElementTable extends ElementAbsPosition {

    private static final long serialVersionUID = 1L;

    /**
     * The current properties for the table. Note that some of these apply to the table (width, indent) and some to the cells (cellspacing, 
     * margins, borders).
     */
    private ElementTableProps props;

    /** The level of the nesting of this table. 1 is an outside table, 2 is a table in a table, ....  */
    private int level;

    /** The height of the header rows of the table in twips. */
    private int hdrHt;

    /** The rows of the table. */
    private ArrayList rowTable;

    /** Have the rows been reversed.  */
    private boolean rowsReversed;

    /** If this table has absolute positioning info. */
    private boolean absPositioned;

    /** The Word 2007 tblpr properties. */
    private Property tableProps;

    /** The Word 2007 NvGraphicFramePr properties (for a table in a shape). */
    private Property nvGraphicFramePr;

    /** The shape tree (for a table in a shape). */
    private ElementShapeTree spTree;

    /** Used to measure text widths when autofitting the table. */
    private transient TextMetricsService textMetrics = null;


    /**
     * Copy constructor.
     *
     * @param from    the Element to create the copy from.
     */
    private ElementTable(ElementTable from) {
        super(from);
        props = from.props;
        level = from.level;
        hdrHt = from.hdrHt;
        // This is a new list holding the same row objects. That lets snapshot() replace the last
        // row without touching this table.
        rowTable = new ArrayList(from.rowTable);
        rowsReversed = from.rowsReversed;
        absPositioned = from.absPositioned;
        tableProps = from.tableProps;
        nvGraphicFramePr = from.nvGraphicFramePr;
        spTree = from.spTree;
    }


    /**
     * Create a new table to be inserted in a document.
     */
    public ElementTable()  {
        props = new ElementTableProps();
        level = 1;
        hdrHt = 0;
        rowTable = new ArrayList();
        rowsReversed = false;
        absPositioned = false;

        tableProps = null;
        nvGraphicFramePr = null;
        spTree = null;
    }


    /**
     * Create a copy of this element.
     *
     * @param child true to also copy the rows, false to create the copy with no rows.
     */
    public ElementTable(ElementTable from, boolean child) {
        super(from);
        props = new ElementTableProps();
        assign(from, child);

        // assign leaves rowTable untouched when child is false, so without this line it would stay
        // null.
        if (!child)
            rowTable = new ArrayList();
    }


    /**
     * {@inheritDoc}
     */
    public Element copy(boolean child) {
        // The copy never carries rows.
        return new ElementTable(this, false);
    }


    /**
     * {@inheritDoc}
     */
    public int getTypeCode() {
        return 15;
    }


    /**
     * Copies the new values into this object. 
     *
     * @param val             the Element to copy.
     * @param child true to also make copies of the rows.
     */
    public void assign(ElementTable val, boolean child) {
        super.assign(val);

        props.assign(val.props);
        level = val.level;
        hdrHt = val.hdrHt;
        rowsReversed = val.rowsReversed;
        absPositioned = val.absPositioned;
        tableProps = val.tableProps;
        nvGraphicFramePr = val.nvGraphicFramePr;
        spTree = val.spTree;

        if (child) {
            rowTable = new ArrayList();
            // Old first-merged cells are mapped to their new copies so that the copied child cells
            // can be relinked to the copies instead of to cells in val. A child whose parent is
            // not in the map gets a null parent.
            Map vertMergeMap = new HashMap();    //map old vertical parent cell to new version
            for (Iterator it = val.rowTable.iterator(); it.hasNext(); ) {
                ElementRow row = (ElementRow) it.next();
                rowTable.add(new ElementRow(row, true));
                for (int cell = 0; cell < row.getNumCells(); cell++)
                    if (row.getCell(cell).isFirstVertMerged())
                        vertMergeMap.put(row.getCell(cell), getLastRow().getCell(cell));
            }

            if (vertMergeMap.size() > 0) {
                // Relinking runs only after every row is copied, so the map is complete before any
                // lookup.
                for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
                    ElementRow row = getRow(rowNum);
                    for (int cell = 0; cell < row.getNumCells(); cell++)  {
                        ElementCell crntCell = row.getCell(cell);
                        if (crntCell.isChildVertMerged())
                            crntCell.setVertMergeParent((ElementCell) vertMergeMap.get(val.getRow(rowNum).getCell(cell).getVertMergeParent()));
                    }
                }
            }
        }
    }


    /**
     * @return The table properties structure.
     */
    public ElementTableProps getProps() {
        return props;
    }


    /**
     * Copy the rows from another table to us (without copying). I.e. if do this two tables will contain the same rows!
     *
     * @param from The table to copy.
     */
    public void copyRows(ElementTable from) {
        // The rows are shared with from, not copied.
        rowTable = new ArrayList();
        for (Iterator it = from.rowTable.iterator(); it.hasNext(); )
            rowTable.add(it.next());
    }


    /**
     * Adds a row to the end of the table.
     *
     * @param row             the Element to add.
     */
    public void addRow(ElementRow row) {
        rowTable.add(row);
    }


    /**
     * Adds a row to the table before the given row.
     *
     * @param idx             the place to add the row.
     * @param row             the Element to add.
     */
    public void addRow(int idx, ElementRow row) {
        rowTable.add(idx, row);
    }


    /**
     * Adds all of the rows from the given table to the end of this table.
     *
     * @param table the table to copy the rows from.
     */
    public void addRows(ElementTable table) {
        for (int i = 0; i < table.getNumRows(); i++)
            addRow(table.getRow(i));
    }


    /**
     * Deletes the given number of rows from the table.
     *
     * @param idx             the place to delete the rows.
     * @param num             the number of rows to delete.
     */
    public void deleteRows(int idx, int num) {
        // Later rows shift down after each removal, so the same index is removed repeatedly. For
        // example, idx 2 with num 3 removes the original rows 2, 3 and 4.
        while (num-- > 0)
            rowTable.remove(idx);
    }


    /**
     * Removes the last row from the table.
     *
     * @return the removed row.
     */
    public ElementRow removeLastRow() {
        // Throws on an empty table.
        return (ElementRow) rowTable.remove(rowTable.size() - 1);
    }


    /**
     * Sets the level of the table nesting. 1 is an outer table, 2 is a table in a table, ....
     *
     * @param level           the level of table nesting.
     */
    public void setLevel(int level) {
        this.level = level;
    }


    /**
     * @return The level of table nesting. 1 is an outer table, 2 is a table in a table, ....
     */
    public int getLevel() {
        return level;
    }


    /**
     * Sets the height of the header rows. This is 0 for no header rows at all.
     *
     * @param hdrHt           the new height of the header rows.
     */
    public void setHeaderHeight(int hdrHt) {
        this.hdrHt = hdrHt;
    }


    /**
     * @return The height of the header rows. This is 0 for no header rows at all.
     */
    public int getHeaderHeight() {
        return hdrHt;
    }



    /**
     * @param rowsLeft The number of rows left.
     * @return The height of the header rows that need to be printed if we have the given number of rows left on this page.
     *   If 0 is returned, there is no header. If getHeaderHeight() is returned, the whole header is used.
     */
    public int getTrueHeaderHeight(int rowsLeft) {
        if (getHeaderHeight() == 0)
            return 0;
        if (rowsLeft >= getNumRows())
            return getHeaderHeight();

        // we ASSUME all the table header rows are together and no mixed in with body rows
        for (int i = 0; i < getNumRows(); i++) {
            if (!getRow(i).getProps().getIsHeader().getValue())  {
                // If the first row is not flagged as a header, no header rows are found, so the
                // full stored height is used.
                if (i == 0)
                    return getHeaderHeight();
                // The header ends at row i. The last header row's bottom border and the top border
                // of row rowsLeft are counted once, so the smaller one is removed. For example, a
                // header of 600 with borders 20 and 10 gives 590. Line 288 guarantees rowsLeft is
                // a valid row index here.
                return getHeaderHeight() - Math.min(getRow(i-1).getMinBottomBorderWidth(), getRow(rowsLeft).getMinTopBorderWidth());
            }
        }

        // Every row is a header row.
        return getHeaderHeight();
    }


    /**
     * @return Iterator:  The iterator over the rows.
     */
    public ListIterator listIterator() {
        return rowTable.listIterator();
    }

    /**
     * @param idx The row to start at.
     * @return Iterator:  The iterator over the rows.
     */
    public ListIterator listIterator(int idx) {
        return rowTable.listIterator(idx);
    }


    /**
     * @return The requested row.
     *  rowNum   the 0 based number of the row to return.
     */
    public ElementRow getRow(int rowNum) {
        return (ElementRow) rowTable.get(rowNum);
    }


    /**
     * @return The number of rows in the table.
     */
    public int getNumRows()  {
        return rowTable.size();
    }


    /**
     * @return The last row in the table.
     */
    public ElementRow getLastRow()  {
        // Throws on an empty table.
        return (ElementRow) rowTable.get(rowTable.size() - 1);
    }


    /**
     * @param cell            The cell to find.
     *
     * @return The 0 based row in the table that contains the given cell. If not found, an array out of bounds exception will be thrown.
     */
    public int getRowContainingCell(ElementCell cell) {
        for (int row = 0; row < rowTable.size(); row++) {
            ElementRow rowRef = getRow(row);
            for (int crntCell = 0; crntCell < rowRef.getNumCells(); crntCell++)
            if (rowRef.getCell(crntCell) == cell)
                return row;
        }

        // Throws instead of returning -1.
        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }


    /**
     * Calculates the fixed width of the table and all our cells. This should only be called when
     * all rows are in place and set up. This handles the complexities of the various units that can be set
     * up.
     *
     * @param availWidth The width available for this table.
     * @param apply Apply the new widths.
     * @param document The document being built.
     */
    public void calculateWidthTwips(int availWidth, boolean apply, DocumentModel document) {
        boolean useNever = false;
        boolean useCell = false;
        boolean useTwips = false;
        //First, get all widths to twips, and get the maximum number of cells.
        int widestRow = 0;
        int maxCells = 0;
        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);
            int rowWidth = 0;
            int cellCount = 0;
            for (int crntCell = 0; crntCell < row.getNumCells(); crntCell++) {
                ElementCell cell = row.getCell(crntCell);
                
                // Raw widths are summed whatever their units. The sum is used only for table units
                // 0, which line 419 requires to have twips cells.
                rowWidth += cell.getProps().getWidth();
                // Counts merged columns, so maxCells depends on horizontal merges already being
                // set.
                cellCount += cell.getNumHorzMerge();

                switch (cell.getProps().getWidthUnits()) {
                    case 1:
                        useNever = true;
                        break;

                    case 2:
                        useCell = true;
                        break;

                    case 3:
                        useTwips = true;
                       // Twips cells get their twips width now only in rows of units 0 or 1. Other
                       // rows get it later, in assignWidths.
                       if (row.getProps().getWidthUnits() == 1 || row.getProps().getWidthUnits() == 0)
                            cell.getProps().setWidthTwips(cell.getProps().getWidth());
                        break;

                    default:
                        throw new RuntimeException("cell uses unknown width units: " + cell.getProps().getWidthUnits());
                }
            }

            widestRow = Math.max(widestRow, rowWidth);
            maxCells = Math.max(maxCells, cellCount);
        }
        DebugTrap.checkIf(useNever && useCell && useTwips);

        props.setColumnCount(maxCells);

        int tableWidth;
        switch (getProps().getWidthUnits()) {
            case 0:
                DebugTrap.check();
                if (!useTwips)
                    throw new RuntimeException("table uses WIDTH_UNITS_USE_CELL, cells not set to twips");
                tableWidth = widestRow;
                break;

            case 1:
                tableWidth = availWidth;
                break;

            case 2:
                // A value of 5000 is the whole available width. For example, width 2500 with
                // availWidth 9000 gives 4500.
                tableWidth = getProps().getWidth() * availWidth / 5000;
                break;

            case 3:
                tableWidth = getProps().getWidth();
                break;

            default:
                throw new RuntimeException("table uses unknown width units: " + getProps().getWidthUnits());
        }

        int colCnt = 0;
        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);
            // These checks only trap unit mixes; they do not change the result.
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 1 && row.getProps().getWidthUnits() == 2);
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 1 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 3 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useNever && getProps().getWidthUnits() == 3 && row.getProps().getWidthUnits() == 2);
            DebugTrap.checkIf(useCell && getProps().getWidthUnits() == 1 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useCell && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useCell && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useCell && getProps().getWidthUnits() == 3 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useCell && getProps().getWidthUnits() == 3 && row.getProps().getWidthUnits() == 2);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 1 && row.getProps().getWidthUnits() == 2);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 1 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 2 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 3 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 0 && row.getProps().getWidthUnits() == 1);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 0 && row.getProps().getWidthUnits() == 2);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 0 && row.getProps().getWidthUnits() == 3);
            DebugTrap.checkIf(useTwips && getProps().getWidthUnits() == 0 && row.getProps().getWidthUnits() == 0);

            // Counts cells rather than merged columns, unlike maxCells above.
            colCnt = Math.max(colCnt, row.getNumCells());
            switch (row.getProps().getWidthUnits()) {
                // A row that takes its width from its cells inherits the table's units when any
                // cell is auto; otherwise it gets the table width in twips.
                case 0:
                    if (useNever)
                        row.getProps().setWidthUnits(getProps().getWidthUnits());
                    else
                        row.getProps().setWidthTwips(tableWidth);
                    break;

                case 1:
                    break;

                case 2:
                    // Adding 2500 rounds to nearest. For example, width 1 with availWidth 7500
                    // gives 2 rather than 1.
                    int rowWidth = (row.getProps().getWidth() * availWidth + 2500) / 5000;
                    row.getProps().setWidthTwips(rowWidth);
                    tableWidth = Math.max(tableWidth, rowWidth);
                    break;

                case 3:
                    // The table grows to hold the widest twips row plus its indents.
                    tableWidth = Math.max(tableWidth, row.getProps().getWidth() + row.getProps().getTwipsBefore() + row.getProps().getTwipsAfter());
                    break;

                default:
                    throw new RuntimeException("row uses unknown width units: " + row.getProps().getWidthUnits());
            }

            //If cells use percentages and the row takes its width from its cells, convert the cell percentages to twips.
            if (useCell && !useNever && row.getProps().getWidthUnits() == 0) {
                // The last cell, if it uses percentages, takes what remains of the row width after
                // the earlier percentage cells. Any rounding therefore lands on that cell.
                int spaceLeft = row.getProps().getWidthTwips();
                for (int i = 0; i < row.getNumCells(); i++) {
                    ElementCell cell = row.getCell(i);
                    if (cell.getProps().getWidthUnits() == 2) {
                        int width = (cell.getProps().getWidth() * row.getProps().getWidthTwips() + 2500) / 5000;
                        if (i < row.getNumCells() - 1) {
                            cell.getProps().setWidthTwips(width);
                            spaceLeft -= width;
                        }
                        else
                            cell.getProps().setWidthTwips(spaceLeft);
                    }
                }
            }
        }

        getProps().setWidthTwips(tableWidth);
        if (getProps().getWidthUnits() == 3)
            getProps().setWidth(tableWidth);


        //If all cells are auto width, size the columns from their content.
        if (useNever && !useTwips && !useCell) {
            distributeAbsWidths(document, tableWidth, colCnt);
            return;
        }

        tableWidth = assignWidths(availWidth, apply);
        if (apply) {
            getProps().setWidthTwips(tableWidth);
            if (getProps().getWidthUnits() == 3)
                getProps().setWidth(tableWidth);

            //next, we reset the twips after the row and therefore the table to the minimum
            int minTwipsAfter = Integer.MAX_VALUE;
            for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
                ElementRow row = getRow(rowNum);
                int rowWidth = 0;
                for (int crntCell = 0; crntCell < row.getNumCells(); crntCell++) {
                    ElementCell cell = row.getCell(crntCell);
                    rowWidth += cell.getProps().getWidthTwips();
                }
                // The tolerance is one twip per cell, for rounding in assignWidths.
                AssertException._assert(row.getNumCells() == 0 || Math.abs(rowWidth - row.getProps().getWidthTwips()) < row.getNumCells());  // allows for rounding errors
                int tAfter = tableWidth - rowWidth - row.getProps().getTwipsBefore();
                AssertException._assert(tAfter >= 0);
                // A negative value leaves the row's previous twipsAfter in place.
                if (tAfter >= 0)
                    row.getProps().setTwipsAfter(tAfter);
                minTwipsAfter = Math.min(minTwipsAfter, row.getProps().getTwipsAfter());
            }
            if (minTwipsAfter > 0)  {
                for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
                    ElementRow row = getRow(rowNum);
                    row.getProps().setTwipsAfter(row.getProps().getTwipsAfter() - minTwipsAfter);
                }
                getProps().setWidthTwips(tableWidth - minTwipsAfter);
                if (getProps().getWidthUnits() == 3)
                    getProps().setWidth(tableWidth - minTwipsAfter);
            }
        }
    }


    /**
     * Assigns the widths to the cells and rows.
     *
     * @return The new table width.
     *
     * @param availWidth      The requested total width of the table.
     * @param apply           True if the specified cell widths should be updated too.
     */
    private int assignWidths(int availWidth, boolean apply) {
        int tableWidth = 0;

        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);

            //total the cell widths and see if all cells are in twips
            int totalSpecifiedCells = 0;
            boolean isTwips = true;
            for (int cellCnt = 0; cellCnt < row.getNumCells(); cellCnt++)  {
                ElementCell cell = row.getCell(cellCnt);
                if (cell.getProps().getWidthUnits() != 3)
                    isTwips = false;
                totalSpecifiedCells += cell.getProps().getWidthTwips();
            }

            //deal with row width first
            int rowWidth = 0;
            switch (row.getProps().getWidthUnits()) {
                case 0:
                    if (!isTwips && totalSpecifiedCells <= 0)
                        throw new RuntimeException("row uses WIDTH_UNITS_USE_CELL, cells not set to twips");
                    rowWidth = totalSpecifiedCells;
                    break;

                case 1:
                    rowWidth = totalSpecifiedCells;
                    break;
                    
                case 2: 
                    rowWidth = (row.getProps().getWidth() * availWidth) / 5000;
                    break;

                case 3: 
                    rowWidth = row.getProps().getWidth();
                    break;
            }

            row.getProps().setWidthTwips(rowWidth);

            tableWidth = Math.max(tableWidth, rowWidth + row.getProps().getTwipsBefore() + row.getProps().getTwipsAfter());

            //deal with individual cell widths
            if (row.getProps().getWidthUnits() == 0 || (isTwips && row.getProps().getWidthUnits() == 1))
                continue;

            for (int cellCnt = 0; cellCnt < row.getNumCells(); cellCnt++) {
                ElementCell cell = row.getCell(cellCnt);
                // Cells with no twips width get a percentage of the row, or an even share of it
                // for other units.
                if (cell.getProps().getWidthTwips() == 0) {
                    DebugTrap.check();
                    switch (cell.getProps().getWidthUnits()) {
                        case 2:    
                            DebugTrap.check();
                            cell.getProps().setWidthTwips((rowWidth * cell.getProps().getWidth()) / 5000);
                            break;

                        default:
                            DebugTrap.checkIf(cell.getProps().getWidthUnits() == 1);
                            DebugTrap.checkIf(cell.getProps().getWidthUnits() == 3);
                            cell.getProps().setWidthTwips(rowWidth / row.getNumCells());
                            break;
                    }
                    totalSpecifiedCells += cell.getProps().getWidthTwips();
                }
            }

            AssertException._assert(row.getNumCells() == 0 || totalSpecifiedCells > 0);

            //make the individual cell widths add up to total row width
            int widthLeft = rowWidth;
            for (int cell = 0; cell < row.getNumCells(); cell++) {
                ElementCell cellObj = row.getCell(cell);

                // Adding half the divisor rounds to the nearest twip. For example, cells of 1000
                // and 2000 (total 3000) in a 4500 row become 1500 and 3000. The division needs
                // totalSpecifiedCells above zero, which is what the assert above checks.
                int width = (cellObj.getProps().getWidthTwips() * rowWidth + totalSpecifiedCells / 2) / totalSpecifiedCells;   //round up
                //if last cell, we force it to fill the rest of the row exactly (catch rounding errors);
                if (cell >= (row.getNumCells() - 1) && widthLeft - width <= 1)
                    width = widthLeft;
                cellObj.getProps().setWidthTwips(width);

                //Ensure we keep %s
                if (apply) {
                    switch (cellObj.getProps().getWidthUnits()) {
                        case 3:  
                            cellObj.getProps().setWidth(width);
                            break;
                            
                        case 2:  
                            // The percentage is recomputed from the final twips and rounded to
                            // nearest. For example, 1500 twips in a 4500 row gives 1667, where
                            // 5000 is the whole row.
                            cellObj.getProps().setWidth((width * 5000 + rowWidth / 2) / rowWidth);
                            break;
                    }
                }
                widthLeft -= width;
            }
        }

        return tableWidth;
    }


    /**
     * Calculates widths we need for all the columns from their content and then distributes them to the cells and rows.
     *
     * @param document        The document being built.
     * @param availWidth      The requested total width of the table.
     * @param columnCnt       count of columns in table.
     */
    private void distributeAbsWidths(DocumentModel document, int availWidth, int columnCnt) {
        int[] maxWidths = new int[columnCnt];
        Arrays.fill(maxWidths, 0);
        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);
            for (int cellCnt = 0; cellCnt < row.getNumCells(); cellCnt++) {
                ElementCell cell = row.getCell(cellCnt);
                StringBuffer sb = new StringBuffer();
                // Each cell starts from 20 twips plus the table's left and right padding and the
                // cell's side borders.
                int addWidth = 20 + getProps().getPadLeft().getValue() + getProps().getPadRight().getValue() +
                        cell.getProps().getLeftBorder().getWidth() + cell.getProps().getRightBorder().getWidth();
                for (Iterator it = cell.getBody().iterator(); it.hasNext(); ) {
                    Element element = (Element) it.next();
                    if (element instanceof ElementText)
                        sb.append(((ElementText) element).getText());
                    else if (element instanceof ElementTable)
                        addWidth += ((ElementTable) element).getProps().getWidthTwips();
                    else if (element instanceof ElementBlock) {
                        DebugTrap.check();
                        addWidth += ((ElementBlock) element).getDisplayWidth();
                    }
                }

                if (sb.length() > 0)  {
                    // The field is transient, so it is null again after deserialization and is
                    // created here when first needed.
                    if (textMetrics == null)
                        textMetrics = new TextMetricsService();
                    // The replacement keeps the length, so character positions counted below still
                    // index into this string.
                    ReportRenderer term = textMetrics.getFont(sb.toString().replace(' ', '\u00a0'));

                    int lastPos = 0;
                    int pos = 0;
                    // Sizes are divided by two before use, so this starting value is passed as 12.
                    int lastSize = 24;
                    FontInfo fi = document.findFont(document.getCharProps().getFont(3).getValue());
                    for (Iterator it = cell.getBody().iterator(); it.hasNext(); ) {
                        Element element = (Element) it.next();
                        if (element instanceof ElementText)
                            pos += ((ElementText) element).getText().length();
                        // Each char-properties element ends the previous run of text and sets the
                        // font and size for the next run.
                        if (element instanceof ElementChar)  {
                            if (pos > lastPos)
                                term.setFont(fi.getDisplayName(), lastSize / 2.0F, fi.getFamily(), lastPos, pos);
                            lastPos = pos;
                            lastSize = ((ElementChar) element).getDisplayedFontSize(0);
                            fi = document.findFont(((ElementChar) element).getFont(3).getValue());
                        }
                    }
                    if (pos > lastPos)
                        term.setFont(fi.getDisplayName(), lastSize / 2.0F, fi.getFamily(), lastPos, pos);
                    try {
                        term.setLocale(document.getCharProps().getLocale(0).getValue());
                        addWidth += term.measureText(0, pos);
                    }
                    catch (IOException e) {
                        // could not measure, fall back to an even share of the width
                        addWidth += availWidth / columnCnt;
                    }
                }

                // This is indexed by cell position in the row, not by merged column.
                maxWidths[cellCnt] = Math.max(maxWidths[cellCnt], addWidth);
            }
        }

        //If the columns are too wide for the table, scale them down.
        int totalWidth = sumWidths(maxWidths);
        if (totalWidth > availWidth) {
            //Narrow columns are exempt from scaling; the others share what they leave.
            int minCellWidth = availWidth / (maxWidths.length * 4);
            int spaceLeft = availWidth;
            for (int cellCnt = 0; cellCnt < maxWidths.length; cellCnt++) {
                if (maxWidths[cellCnt] <= minCellWidth)  {
                    spaceLeft -= maxWidths[cellCnt]; 
                    totalWidth -= maxWidths[cellCnt]; 
                }
            }

            for (int cellCnt = 0; cellCnt < maxWidths.length; cellCnt++) {
                if (maxWidths[cellCnt] > minCellWidth)
                    maxWidths[cellCnt] = (maxWidths[cellCnt] * spaceLeft) / totalWidth;
            }

            //If still too wide, take the excess evenly from all columns.
            int smallestAllow = (sumWidths(maxWidths) - availWidth) / maxWidths.length;
            if (smallestAllow > 0) {
                for (int cellCnt = 0; cellCnt < maxWidths.length; cellCnt++)
                    maxWidths[cellCnt] -= smallestAllow;
            }

            totalWidth = sumWidths(maxWidths);
        }

        //finally assign all cells and rows
        getProps().setWidthTwips(totalWidth);
        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);
            row.getProps().setWidthTwips(totalWidth);
            int cellNum = 0;
            for (int cellCnt = 0; cellCnt < row.getNumCells(); cellCnt++) {
                ElementCell cell = row.getCell(cellCnt);
                int cellWidth = 0;
                // A merged cell takes the sum of the consecutive columns it spans.
                for (int i = 0; i < cell.getNumHorzMerge(); i++)
                    cellWidth += maxWidths[cellNum++];
                cell.getProps().setWidthTwips(cellWidth);
            }
        }
    }
    
    
    private int sumWidths(int[] maxWidths)  {
        int totalWidth = 0;
        for (int i = 0; i < maxWidths.length; i++) 
            totalWidth += maxWidths[i];
        return totalWidth;
    }
    

    /**
     * Calculates the column widths of the table and the horizontal merges of each cell. It is dependent on the widths
     * of the rows and cells being set.
     *
     * @param alignVerticalMerges If the vertical merges should be aligned.
     */
    public void calculateCellWidths(boolean alignVerticalMerges) {
        //First, we form a list of the end points of each cell (adding in list as necessary).
        //Next, we use this information to fill in the cells.
        ArrayList colWidths = new ArrayList(); // list of Integers of the width of each column
        for (int row = 0; row < getNumRows(); row++) {
            ElementRow rowObj = getRow(row);
            if (rowObj.getNumCells() == 0)
                continue;
            if (rowObj.getProps().getTwipsBefore() > 0)
                add(colWidths, rowObj.getProps().getTwipsBefore());

            int cumWidth = rowObj.getProps().getTwipsBefore();
            for (int cell = 0; cell < rowObj.getNumCells(); cell++)  {
                cumWidth += rowObj.getCell(cell).getProps().getWidthTwips();
                add(colWidths, cumWidth);
            }
        }
        
        props.setCellWidths(colWidths);
        int[] colWidthArray = props.getCellWidths();

        for (int row = 0; row < getNumRows(); row++) {
            ElementRow rowObj = getRow(row);
            if (rowObj.getNumCells() == 0)
                continue;

            int col = 0;
            int rowTwipsBefore;
            // Columns are consumed until the indent is used up. This lands exactly on an edge
            // because twipsBefore was added as an edge above; the count becomes cellsBefore.
            for (rowTwipsBefore = rowObj.getProps().getTwipsBefore(); rowTwipsBefore > 0 && col < colWidthArray.length; rowTwipsBefore -= colWidthArray[col], col++)
                ;
            AssertException._assert(rowTwipsBefore == 0);
            rowObj.getProps().setCellsBefore(col);

            for (int cell = 0; cell < rowObj.getNumCells(); cell++) {
                ElementCell cellObj = rowObj.getCell(cell);

                int horzMerge = 0;
                int cellWidthTotal = 0;
                // A cell spans as many columns as it takes to reach its width, and that count
                // becomes its horizontal merge.
                while (cellWidthTotal < cellObj.getProps().getWidthTwips() && col < colWidthArray.length) {
                    cellWidthTotal += colWidthArray[col];
                    col++;
                    horzMerge++;
                }
                AssertException._assert(cellWidthTotal == cellObj.getProps().getWidthTwips());
                cellObj.setNumHorzMerge(horzMerge);
            }

            // Any columns not reached by this row's cells are recorded as cellsAfter.
            rowObj.getProps().setCellsAfter(colWidthArray.length - col);
        }

        if (alignVerticalMerges) {
            //Make the cells below a vertically merged cell line up with its columns.
            for (int row = 0; row < getNumRows(); row++) {
                ElementRow rowObj = getRow(row);
                int left = rowObj.getProps().getCellsBefore();
                for (int cell = 0; cell < rowObj.getNumCells(); cell++) {
                    ElementCell cellObj = rowObj.getCell(cell);
                    if (cellObj.isFirstVertMerged())  {
                        for (int vertCell = row + 1; vertCell < (row + cellObj.getNumVertMerged()); vertCell++)  {
                            ElementRow nextRow = getRow(vertCell);
                            int nextRowLeft = nextRow.getProps().getCellsBefore();
                            //find row to change
                            for (int nextCell = 0; nextCell < nextRow.getNumCells(); nextCell++)  {
                                ElementCell mergeCell = nextRow.getCell(nextCell);
                                int nextRowRight = nextRowLeft + mergeCell.getNumHorzMerge();
                                if (nextRowLeft >= left) {
                                    if (nextRowLeft == left && mergeCell.getNumHorzMerge() != cellObj.getNumHorzMerge()) {
                                        DebugTrap.check();
                                        mergeCell.setNumHorzMerge(cellObj.getNumHorzMerge());
                                    }

                                    break;
                                }
                                if (nextRowRight > left) {
                                    DebugTrap.check();
                                    mergeCell.setNumHorzMerge(left - nextRowLeft);
                                }
                                nextRowLeft += mergeCell.getNumHorzMerge();
                            }
                        }
                    }
                    left += cellObj.getNumHorzMerge();
                }
            }
        }
    }


    /**
     * Help method of calculateCellWidth.
     *
     * @param colWidth        the list to add the column to.
     * @param width           the column to add.
     */
    private static void add(ArrayList colWidth, int width) {
        // The list holds column widths, not edges. An edge that falls inside a column splits it in
        // two. For example, [3000, 3000] with edge 2000 becomes [2000, 1000, 3000]. Edge 7000
        // appends 1000, and edge 6000 changes nothing.
        int pos = 0, total = 0;
        while (true) {
            if (pos >= colWidth.size()) {
                colWidth.add(new Integer(width - total));
                break;
            }
            int start = total;
            total += ((Integer) colWidth.get(pos)).intValue();
            if (total == width)
                break;  // already there
            else if (total > width) {
                colWidth.set(pos, new Integer(width - start));
                colWidth.add(pos + 1, new Integer(total - width));
                break;
            }
            pos++;
        }
    }



    /**
     * This checks if the last table can be merged into this one and does so if possible.
     *
     * @param lastTable       The table that may contain the row we want to merge into us.
     *
     * @return True if able to merge. The lastTable should then be considered removed.
     */
    public boolean mergeRows(ElementTable lastTable) {
        // Only the first row of lastTable is taken. That row is shared rather than copied, which
        // is why lastTable is treated as removed after a true return.
        ElementRow firstRow = lastTable.getRow(0);
        // A row band of 0 never merges, and -1 merges only when both tables use the same width
        // units.
        if (firstRow.getRowBand() == 0)
            return false;

        if (firstRow.getRowBand() == -1 && lastTable.getProps().getWidthUnits() != getProps().getWidthUnits()) {
            DebugTrap.check();
            return false;
        }

        AssertException._assert(lastTable.getNumRows() == 1);

        addRow(lastTable.getRow(0));

        //now, we make this row match vertical merges properly.
        ElementRow row = getLastRow();
        int left = row.getProps().getTwipsBefore();
        for (int cell = 0; cell < row.getNumCells(); cell++) {
            ElementCell cellObj = row.getCell(cell);
            if (cellObj.isLastVertMerged()) {
                // Finds the cell in the previous row whose span passes this cell's left edge,
                // measured in twips from each row's indent.
                ElementRow lastRow = getRow(getNumRows() - 2);
                int nextRowLeft = lastRow.getProps().getTwipsBefore();
                //find row to change
                for (int nextCell = 0; nextCell < lastRow.getNumCells(); nextCell++)  {
                    ElementCell mergeCell = lastRow.getCell(nextCell);
                    nextRowLeft += mergeCell.getProps().getWidthTwips();
                    if (nextRowLeft > left) {
                        // A cell that starts a vertical merge becomes a two-row merge. Otherwise
                        // it is the previous end of a merge: its last flag is cleared, its
                        // parent's count grows by one, and the new cell joins the same parent.
                        if (mergeCell.getNumVertMerged() > 0) {
                            mergeCell.setNumVertMerged(2);
                            cellObj.setVertMergeParent(mergeCell);
                        }
                        else {
                            AssertException._assert(mergeCell.isLastVertMerged());
                            AssertException._assert(mergeCell.getVertMergeParent() != null);
                            mergeCell.setLastVertMerged(false);
                            mergeCell.getVertMergeParent().setNumVertMerged(mergeCell.getVertMergeParent().getNumVertMerged() + 1);
                            cellObj.setVertMergeParent(mergeCell.getVertMergeParent());
                        }
                        // The width settings are copied from the cell above so the merged column
                        // keeps one width.
                        cellObj.getProps().setWidthUnits(mergeCell.getProps().getWidthUnits());
                        cellObj.getProps().setWidth(mergeCell.getProps().getWidth());
                        break;
                    }
                }
            }
            left += cellObj.getProps().getWidthTwips();
        }

        return true;
    }


    /**
     * Push the table padding into all our cells that do not have their own padding set.
     */
    public void pushPaddingToCells() {
        for (int rowNum = 0; rowNum < getNumRows(); rowNum++) {
            ElementRow row = getRow(rowNum);
            for (int cellNum = 0; cellNum < row.getNumCells(); cellNum++) {
                ElementCell cell = row.getCell(cellNum);
                // Only sides the cell has not set are filled, and without marking them dirty.
                if (!cell.getProps().getPadLeft().isSet())
                    cell.getProps().getPadLeft().setValueNoDirty(props.getPadLeft().getValue());
                if (!cell.getProps().getPadTop().isSet())
                    cell.getProps().getPadTop().setValueNoDirty(props.getPadTop().getValue());
                if (!cell.getProps().getPadRight().isSet())
                    cell.getProps().getPadRight().setValueNoDirty(props.getPadRight().getValue());
                if (!cell.getProps().getPadBottom().isSet())
                    cell.getProps().getPadBottom().setValueNoDirty(props.getPadBottom().getValue());
            }
        }
    }


    /**
     * Equality of all properties of the two objects.
     *
     * @param o               element to compare.
     * @return boolean        true if equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ElementTable))
            return false;
        if (!super.equals(o))
            return false;

        ElementTable val = (ElementTable) o;
        // Rows, the reversal flag and the OOX properties take no part in equality. hashCode uses
        // the same fields, so the two stay consistent.
        if (!val.props.equals(props))
            return false;
        if (val.level != level)
            return false;
        if (val.hdrHt != hdrHt)
            return false;

        return true;
    }


    /**
     * Override hashcode. 
     *
     * @return int The hashcode.
     */
    public int hashCode() {
        return props.hashCode() ^ level ^ hdrHt ^ super.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    public String toString() {
        return toString(0);
    }


    /**
     * {@inheritDoc}
     */
    public String toString(int indentLevel)  {
        StringBuffer sb = new StringBuffer();
        for (int cnt = 0; cnt < indentLevel; cnt++)
        sb.append("                     ");
        sb.append("table:").append(System.identityHashCode(this)).append(",").append(props.toString()).
            append(",pos:").append(super.toString()).append(",lvl:").append(level).append(",hdr:").append(hdrHt);

        sb.append(",Rows:").append(rowTable.size()).append('[');
        for (Iterator it = rowTable.iterator(); it.hasNext(); )
            sb.append("\n").append(((ElementRow) it.next()).toString(indentLevel));
        sb.append("]}");

        return sb.toString();
    }


    /**
     * Take a snapshot of the table at this point. The last row is replaced by a snapshot of it.
     *
     * @return The element after it has been cloned.
     */
    public ElementTable snapshot() {
        ElementTable newTable = new ElementTable(this);

        if (newTable.rowTable.size() > 0) {
            // Only the last row is replaced by its snapshot; the other rows stay shared with this
            // table.
            newTable.rowTable.remove(newTable.rowTable.size() - 1);
            newTable.addRow(getLastRow().snapshot());
        }

        return newTable;
    }


    /**
     * Reverses the order of the cells in all rows of the table, then recalculates the cell widths and merges.
     */
    public void reverseCells() {
        for (int row = 0; row < rowTable.size(); row++)
            getRow(row).reverseCells();

        // Merges are not re-aligned here. The flag toggles, so reversing twice restores it.
        calculateCellWidths(false);  //fix everything
        rowsReversed = !rowsReversed;
    }


    /**
     * @param aVal new value of the OOX table properties.
     */
    public void setTblPr(Property aVal) {
        tableProps = aVal;
    }

    /**
     * @return The OOX table properties.
     */
    public Property getTblPr() {
        return tableProps;
    }


    /**
     * @param aVal new value of the OOX nvGraphicFramePr.
     */
    public void setNvGraphicFramePr(Property aVal) {
        nvGraphicFramePr = aVal;
    }

    /**
     * @return The OOX nvGraphicFramePr.
     */
    public Property getNvGraphicFramePr() {
        return nvGraphicFramePr;
    }

    /**
     * @param aVal new value of the OOX spTree.
     */
    public void setSpTree(ElementShapeTree aVal) {
        spTree = aVal;
    }

    /**
     * @return The OOX spTree.
     */
    public ElementShapeTree getSpTree() {
        return spTree;
    }


    /** 
     * @return boolean true if the rows have been reversed.
     */
    public boolean isRowsReversed() {
        return rowsReversed;
    }


    /**
     * @return True if this table has absolute positioning info.
     */
    public boolean isAbsPositioned() {
        return absPositioned;
    }


    /**
     * @param isPositioned    True if this table has absolute positioning info.
     */
    public void setAbsPositioned(boolean isPositioned) {
        absPositioned = isPositioned;
    }
}
