package net.evsavo.document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ReportCanvas;
import net.evsavo.xmlreport.TextMetricsProvider;

/**
 * A table element: its properties and its rows.
 */
public class ElementTable extends ElementAbsPosition {
    private static final long serialVersionUID = 1L;

    private ElementTableProps props;

    /**
     * level of nesting (1 if not nested)
     */
    private int level;

    /**
     * height of the header (0 if not a header)
     */
    private int hdrHt;

    private ArrayList rowTable;

    /**
     * were the rows in the table reversed
     */
    private boolean rowsReversed;

    /**
     * true if the table should be abs positioned
     */
    private boolean absPositioned;

    private PptxAttrProperty tableProps;

    private PptxAttrProperty nvGraphicFramePr;

    private ElementShapeTree spTree;

    /**
     * Created on first use in layoutAbsolute, so it can be left out of serialization.
     */
    private transient TextMetricsProvider textMetrics = null;

    //////////////////////////////////////////////////////////////////////
    // ElementTable

    private ElementTable(ElementTable orig) {
        super(orig);

        // Props, tableProps and the row objects are shared with orig. Only the row list is new, so
        // adding or removing rows here leaves orig alone, but editing a row changes both.
        props = orig.props;
        level = orig.level;
        hdrHt = orig.hdrHt;
        rowTable = new ArrayList(orig.rowTable);
        rowsReversed = orig.rowsReversed;
        absPositioned = orig.absPositioned;
        tableProps = orig.tableProps;
        nvGraphicFramePr = orig.nvGraphicFramePr;
        spTree = orig.spTree;
    }

    public ElementTable() {
        super();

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

    public ElementTable(ElementTable orig, boolean full) {
        super(orig);

        props = new ElementTableProps();
        assign(orig, full);

        // assign leaves rowTable unset when not full, and this constructor does not otherwise set
        // it, so it must be created here.
        if (!full)
            rowTable = new ArrayList();
    }

    /**
     * The copy has the table's properties but no rows.
     */
    public Element copy(boolean full) {
        return new ElementTable(this, false);
    }

    public int getTypeCode() {
        return 15;
    }

    /**
     * Copy from orig to us.
     */
    public void assign(ElementTable orig, boolean full) {
        super.assign(orig);

        props.assign(orig.props, Property.MODE_ASSIGN);
        level = orig.level;
        hdrHt = orig.hdrHt;
        rowsReversed = orig.rowsReversed;
        absPositioned = orig.absPositioned;
        tableProps = orig.tableProps;
        nvGraphicFramePr = orig.nvGraphicFramePr;
        spTree = orig.spTree;
        // When not full, rowTable is left as it was.
        if (full) {
            rowTable = new ArrayList();
            // Maps each original cell that starts a vertical merge to its copy. This lets copied
            // child cells point at the copies rather than at orig's cells.
            Map cellVertLookup = new HashMap();
            for (Iterator iRow = orig.rowTable.iterator(); iRow.hasNext(); ) {
                ElementRow row = (ElementRow) iRow.next();
                rowTable.add(new ElementRow(row, true));
                // getLastRow() is the copy just added. Cell iCell in it is therefore the copy of
                // cell iCell in row.
                for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                    // if row is a vert merge start, remember it
                    if (row.getCell(iCell).isFirstVertMerged())
                        cellVertLookup.put(row.getCell(iCell), getLastRow().getCell(iCell));
                }
            }

            // now fixup any vert merges
            if (cellVertLookup.size() > 0) {
                for (int iRow = 0; iRow < getNumRows(); iRow++) {
                    ElementRow row = getRow(iRow);
                    for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                        ElementCell cell = row.getCell(iCell);
                        // if row is a vert merge end or middle, fix it
                        if (cell.isChildVertMerged()) {
                            // The parent is found through the original cell at the same position,
                            // which relies on each copied row having the same cells as its source.
                            // A parent not in the map is set as null.
                            cell.setVertMergeParent((ElementCell) cellVertLookup.get(orig.getRow(iRow).getCell(iCell).getVertMergeParent()));
                        }
                    }
                }
            }
        }
    }

    public ElementTableProps getProps() {
        return props;
    }

    public int getPadLeft() {
        return props.getPadLeft().getValue();
    }

    public void setPadLeft(int v) {
        props.getPadLeft().setValue(v);
    }

    public int getPadTop() {
        return props.getPadTop().getValue();
    }

    public void setPadTop(int v) {
        props.getPadTop().setValue(v);
    }

    public int getPadRight() {
        return props.getPadRight().getValue();
    }

    public void setPadRight(int v) {
        props.getPadRight().setValue(v);
    }

    public int getPadBottom() {
        return props.getPadBottom().getValue();
    }

    public void setPadBottom(int v) {
        props.getPadBottom().setValue(v);
    }

    /**
     * Just copy over the rows (assume props aleady set.
     */
    public void copyRows(ElementTable from) {
        rowTable = new ArrayList();
        // The rows are shared with from, not copied.
        for (Iterator iElem = from.rowTable.iterator(); iElem.hasNext(); )
            rowTable.add(iElem.next());
    }

    public void addRow(ElementRow row) {
        rowTable.add(row);
    }

    public void addRow(int i, ElementRow row) {
        rowTable.add(i, row);
    }

    public void addRows(ElementTable tab) {
        for (int i = 0; i < tab.getNumRows(); i++)
            addRow(tab.getRow(i));
    }

    public void deleteRows(int index, int num) {
        // Each removal shifts the later rows down, so removing at the same index takes num
        // consecutive rows. A num of 0 or less removes nothing.
        while (num-- > 0)
            rowTable.remove(index);
    }

    /**
     * Return the row we just nuked
     */
    public ElementRow removeLastRow() {
        // Throws IndexOutOfBoundsException on an empty table, as getLastRow does.
        return (ElementRow) rowTable.remove(rowTable.size() - 1);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setHeaderHeight(int h) {
        hdrHt = h;
    }

    public int getHeaderHeight() {
        return hdrHt;
    }

    /**
     * Just calc the true header height in terms of row heights relative to the what the row that follows is
     * (which the header would be dupped on if it was a rep header).
     */
    public int getTrueHeaderHeight(int rowStartOn) {
        // A table with header height 0 needs no adjustment.
        if (getHeaderHeight() == 0)
            return 0;
        // Also guards the getRow(rowStartOn) call below.
        if (rowStartOn >= getNumRows())
            return getHeaderHeight();       // no adjust

        // adjust for top border extra height that sticks out
        for (int i = 0; i < getNumRows(); i++) {
            if (getRow(i).getIsHeader().getValue())
                continue;
            else {
                if (i == 0)
                    return getHeaderHeight();

                // The first non-header row follows the last header row. The thinner of that
                // header's bottom border and the start row's top border is taken off. Example:
                // header 500, borders 20 and 30 give 480. When every row is a header, the full
                // height is returned.
                return getHeaderHeight() - Math.min(getRow(i - 1).getMinBottomBorderWidth(), getRow(rowStartOn).getMinTopBorderWidth());  // back off start for top/bottom borders
            }
        }

        return getHeaderHeight();
    }

    public ListIterator listIterator() {
        return rowTable.listIterator();
    }

    public ListIterator listIterator(int i) {
        return rowTable.listIterator(i);
    }

    public ElementRow getRow(int i) {
        return (ElementRow) rowTable.get(i);
    }

    public int getNumRows() {
        return rowTable.size();
    }

    public ElementRow getLastRow() {
        return (ElementRow) rowTable.get(rowTable.size() - 1);
    }

    /**
     * Find the row the cell is in.
     */
    public int getRowContainingCell(ElementCell cell) {
        for (int iRow = 0; iRow < rowTable.size(); iRow++) {
            ElementRow row = getRow(iRow);
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                // Matches the cell object itself, not an equal one. A cell not in the table throws
                // instead of returning a value.
                if (row.getCell(iCell) == cell)
                    return iRow;
            }
        }
        throw new ArrayIndexOutOfBoundsException("could not find requested cell in table");
    }

    /**
     * Set the widths in Twips.
     *
     * @param maxWidth If the widthUnits = WIDTH_UNITS_PERCENT, this is the max width.
     * @param deep     if true, also fix up remaining rows.
     */
    public void calculateWidthTwips(int maxWidth, boolean deep, DocumentSettings settings) {
        // First pass: record which width units the cells use, and fill in twips for units-3 cells
        // in rows of units 1 or 0. Any other unit value throws.
        boolean contSomeTwips = false;
        boolean contSomePct = false;
        boolean contSomePa = false;
        int maxRow = 0;
        int maxnumHorzMerge = 0;
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow r = getRow(iRow);
            int rowWidth = 0;
            int numHorzMerge = 0;
            for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                ElementCell cell = r.getCell(iCell);
                // Raw widths are summed whatever their units. maxRow is used only for a table in
                // units 0, which throws unless some cell is in units 3.
                rowWidth += cell.getProps().getWidth();
                numHorzMerge += cell.getNumHorzMerge();
                switch (cell.getProps().getWidthUnits()) {
                    case ElementProps.WIDTH_UNITS_AUTO:
                        contSomePa = true;
                        break;

                    case ElementProps.WIDTH_UNITS_PERCENTAGE:
                        contSomePct = true;
                        break;

                    case ElementProps.WIDTH_UNITS_TWIPS:
                        contSomeTwips = true;

                        // fill in the Twips field with real value
                        if (r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO || r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL) {
                            cell.getProps().setWidthTwips(cell.getProps().getWidth());
                        }
                        break;

                    default:
                        throw new RuntimeException("cell uses unknown width units: " + cell.getProps().getWidthUnits());
                }
            }
            maxRow = Math.max(maxRow, rowWidth);
            maxnumHorzMerge = Math.max(maxnumHorzMerge, numHorzMerge);
        }

        TraceException.traceIf(contSomePa && contSomePct && contSomeTwips);
        int tableWidth;
        switch (getProps().getWidthUnits()) {
            case ElementProps.WIDTH_UNITS_AUTO:
                tableWidth = maxWidth;
                break;

            case ElementProps.WIDTH_UNITS_USE_CELL:
                TraceException.trace();
                // fill in the Twips field
                if (contSomeTwips)
                    tableWidth = maxRow;
                else
                    throw new RuntimeException("table uses WIDTH_UNITS_USE_CELL, cells not set to twips");
                break;

            case ElementProps.WIDTH_UNITS_PERCENTAGE:
                // Example: width 2500 with maxWidth 9000 gives 4500.
                tableWidth = getProps().getWidth() * maxWidth / 5000;
                break;

            case ElementProps.WIDTH_UNITS_TWIPS:
                tableWidth = getProps().getWidth();
                break;

            default:
                throw new RuntimeException("table uses unknown width units: " + getProps().getWidthUnits());
        }

        // autoRows means the table is in units 1 and at least one cell is in units 1.
        boolean autoRows = (contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);     // if this is true (and no pct/twips cells), then use layoutAbsolute() instead of layoutRows() to figure out widths
        int numHorzMerge = 0;
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow r = getRow(iRow);
            TraceException.traceIf(contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE);
            TraceException.traceIf(contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);
            TraceException.traceIf(contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomePa && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE);
            TraceException.traceIf(contSomePct && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomePct && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomePct && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);
            TraceException.traceIf(contSomePct && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_AUTO);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_PERCENTAGE);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
            TraceException.traceIf(contSomeTwips && getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL);

            // The widest row, counted in true cells, sizes the column array that layoutAbsolute
            // fills.
            numHorzMerge = Math.max(numHorzMerge, r.getTrueNumCells());

            switch (r.getProps().getWidthUnits()) {
                case ElementProps.WIDTH_UNITS_USE_CELL:
                    // A units-0 row takes the table's units when any cell uses units 1; otherwise
                    // it gets the full table width in twips.
                    if (contSomePa)
                        r.getProps().setWidthUnits(getProps().getWidthUnits());
                    else
                        r.getProps().setWidthTwips(tableWidth);
                    break;

                case ElementProps.WIDTH_UNITS_AUTO:
                    break;

                case ElementProps.WIDTH_UNITS_PERCENTAGE: {
                    int newWidth = r.getProps().getWidth() * maxWidth / 5000;
                    r.getProps().setWidthTwips(newWidth);
                    // A row can widen the table but never narrow it.
                    tableWidth = Math.max(tableWidth, newWidth);
                    break;
                }
                case ElementProps.WIDTH_UNITS_TWIPS:
                    // Before and after space count toward the table width. Example: row 8000,
                    // before 500, after 0, table 8000 gives 8500.
                    tableWidth = Math.max(tableWidth, r.getProps().getWidth() + r.getProps().getTwipsBefore() + r.getProps().getTwipsAfter());
                    break;

                default:
                    throw new RuntimeException("row uses unknown width units: " + r.getProps().getWidthUnits());
            }

            // if the row is Relative (cells are pct) and we could have changed the table width, then we need to assign Twips
            if (contSomePct && !autoRows && r.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_USE_CELL) {
                TraceException.traceIf(contSomePa != autoRows);

                // need to fill everything out
                int widthLeft = tableWidth;
                int iGridPos = 0;
                for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                    ElementCell cell = r.getCell(iCell);
                    if (cell.getProps().getWidthUnits() != ElementProps.WIDTH_UNITS_PERCENTAGE)
                        continue;
                    // Rounded to the nearest twip. Example: width 1250 in a row of 8000 gives
                    // 2000.
                    int twips = (cell.getProps().getWidth() * r.getProps().getWidthTwips() + 5000 / 2) / 5000;
                    // Snap to the grid columns the cell spans when they are close. Example: 2000
                    // against a grid sum of 2100 is under 5% off, so the cell gets 2100. A grid
                    // sum of 0 gives a float NaN or Infinity, which fails the test instead of
                    // throwing.
                    if (iGridPos + cell.getNumHorzMerge() <= props.getCellWidths().length) {
                        int gridTot = 0;
                        for (int igl = 0; igl < cell.getNumHorzMerge(); igl++)
                            gridTot += props.getCellWidths()[iGridPos++];
                        if ((float) Math.abs(twips - gridTot) / (float) gridTot < .1f)  // if within 10% accept value
                            twips = gridTot;
                        else
                            TraceException.trace();
                    } else
                        TraceException.trace();
                    if (iCell < r.getNumCells() - 1) {
                        cell.getProps().setWidthTwips(twips);
                        widthLeft -= twips;
                    } else  // last cell just gets whatever is left
                        cell.getProps().setWidthTwips(widthLeft);
                }
            }
        }

        // In units 3 the width is itself in twips, so both fields get the same value.
        getProps().setWidthTwips(tableWidth);
        if (getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS)
            getProps().setWidth(tableWidth);

        // if doing auto-sizing cell sizes, the row/table can only be this big
        if (autoRows && !contSomePct && !contSomeTwips)
            layoutAbsolute(settings, tableWidth, numHorzMerge);
        else {
            // layoutRows returns the widest row, counting its before and after space.
            tableWidth = layoutRows(maxWidth, deep);
            if (deep) {
                getProps().setWidthTwips(tableWidth);
                if (getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS)
                    getProps().setWidth(tableWidth);

                // set each row's twipsAfter to fill the table width, then remove the amount all rows have in common
                int commonAfter = Integer.MAX_VALUE;
                for (int iRow = 0; iRow < getNumRows(); iRow++) {
                    ElementRow r = getRow(iRow);
                    // calc column widths
                    int cmTot = 0;
                    for (int iCell = 0; iCell < r.getNumCells(); iCell++)
                        cmTot += r.getCell(iCell).getProps().getWidthTwips();
                    // The cells may miss the row width by up to one twip per cell because each
                    // cell is rounded on its own.
                    AssertException._assert((r.getNumCells() == 0) || (Math.abs(cmTot - r.getProps().getWidthTwips()) < r.getNumCells()));

                    // Padding after each row brings it out to the full table width. A negative
                    // value leaves the old twipsAfter in place.
                    int tAfter = tableWidth - cmTot - r.getProps().getTwipsBefore();
                    AssertException._assert(tAfter >= 0);
                    if (tAfter >= 0)
                        r.getProps().setTwipsAfter(tAfter);
                    commonAfter = Math.min(commonAfter, r.getProps().getTwipsAfter());
                }
                // Trailing space that every row has in common is cut from all rows and from the
                // table. Example: afters of 300, 500 and 300 become 0, 200 and 0, and the table
                // shrinks by 300.
                if (commonAfter > 0)    // subtract aftercell portion
                {
                    for (int iRow = 0; iRow < getNumRows(); iRow++) {
                        ElementRow r = getRow(iRow);
                        r.getProps().setTwipsAfter(r.getProps().getTwipsAfter() - commonAfter);
                    }

                    getProps().setWidthTwips(tableWidth - commonAfter);
                    if (getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS)
                        getProps().setWidth(tableWidth - commonAfter);
                }
            }
        }
    }

    /**
     * If deep, we are done with all row widths constant, so also fix up row/cell widths (convert percents to actual twips, and
     * set all actual widths from real orig prop). Return width used.
     */
    private int layoutRows(int maxWidth, boolean deep) {
        int tableWidth = 0;
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow r = getRow(iRow);
            // calc column widths
            int cmTot = 0;
            boolean allTwips = true;
            for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                ElementCell cell = r.getCell(iCell);

                if (cell.getProps().getWidthUnits() != ElementProps.WIDTH_UNITS_TWIPS)
                    allTwips = false;
                cmTot += cell.getProps().getWidthTwips();
            }

            int rowWidth = 0;
            // A row units value outside 0–3 leaves rowWidth at 0, which falls back to the table's
            // width below.
            switch (r.getProps().getWidthUnits()) {
                case ElementProps.WIDTH_UNITS_AUTO:
                    rowWidth = cmTot;
                    break;

                case ElementProps.WIDTH_UNITS_PERCENTAGE:
                    rowWidth = r.getProps().getWidth() * maxWidth / 5000;
                    break;

                case ElementProps.WIDTH_UNITS_TWIPS:
                    rowWidth = r.getProps().getWidth();
                    break;

                case ElementProps.WIDTH_UNITS_USE_CELL:
                    // An empty row counts as all twips, so it gets rowWidth 0 and then the table
                    // width.
                    if (allTwips || cmTot > 0)
                        rowWidth = cmTot;
                    else
                        throw new RuntimeException("row uses WIDTH_UNITS_USE_CELL, cells not set to twips");
                    break;
            }
            if (rowWidth == 0)
                rowWidth = getProps().getWidthTwips();
            r.getProps().setWidthTwips(rowWidth);
            tableWidth = Math.max(tableWidth, rowWidth + r.getProps().getTwipsBefore() + r.getProps().getTwipsAfter());

            // spread the row width over the cells
            if ((r.getProps().getWidthUnits() != ElementProps.WIDTH_UNITS_USE_CELL) && (!allTwips || (r.getProps().getWidthUnits() != ElementProps.WIDTH_UNITS_AUTO))) {
                for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                    ElementCell cell = r.getCell(iCell);
                    // fill in the Twips field
                    if (cell.getProps().getWidthTwips() == 0) {
                        switch (cell.getProps().getWidthUnits()) {
                            case ElementProps.WIDTH_UNITS_PERCENTAGE:
                                TraceException.trace();

                                int width = rowWidth * cell.getProps().getWidth() / 5000;
                                cell.getProps().setWidthTwips(width);
                                cmTot += width;
                                break;

                            case ElementProps.WIDTH_UNITS_TWIPS:
                            case ElementProps.WIDTH_UNITS_USE_CELL:
                            default:
                                // shouldn't happen
                                TraceException.traceIf(cell.getProps().getWidthUnits() == ElementProps.WIDTH_UNITS_TWIPS);
                                // A cell with no twips and not in units 2 gets an equal share of
                                // the row.
                                width = rowWidth / r.getNumCells();
                                cell.getProps().setWidthTwips(width);
                                cmTot += width;
                                break;
                        }
                    }
                }

                // cmTot is the divisor below, so it must be positive whenever the row has cells.
                AssertException._assert((r.getNumCells() == 0) || (cmTot > 0));
                int widthLeft = rowWidth;
                for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                    ElementCell cell = r.getCell(iCell);
                    // take the same percent of the change
                    int newWidth = (cell.getProps().getWidthTwips() * rowWidth + cmTot / 2) / cmTot;
                    // This also absorbs a rounding excess, since a negative gap still passes the
                    // test.
                    if ((iCell >= r.getNumCells() - 1) && (widthLeft - newWidth <= 1))  // if last cell and no room for rounding error, set to what is left
                        newWidth = widthLeft;
                    cell.getProps().setWidthTwips(newWidth);
                    if (deep) {
                        switch (cell.getProps().getWidthUnits()) {
                            case ElementProps.WIDTH_UNITS_PERCENTAGE:
                                // Converts back to the cell's own units, rounded. Example: 1500 of
                                // a 6000 row gives 1250.
                                cell.getProps().setWidth((newWidth * 5000 + rowWidth / 2) / rowWidth);
                                break;
                            case ElementProps.WIDTH_UNITS_TWIPS:
                                cell.getProps().setWidth(newWidth);
                                break;
                            default:
                                break;
                        }
                    }

                    widthLeft -= newWidth;
                }
            }
        }

        return tableWidth;
    }

    /**
     * Size each column from the text in its cells, squeeze the columns to fit maxWidth if needed,
     * then set the table, row and cell widths (in twips).
     */
    private void layoutAbsolute(DocumentSettings settings, int maxWidth, int numHorzMerge) {
        // Indexed by cell position, so the array needs as many entries as the row with the most
        // true cells.
        int[] cm = new int[numHorzMerge];   // store max size of each column
        Arrays.fill(cm, 0);

        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow r = getRow(iRow);
            for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                ElementCell cell = r.getCell(iCell);
                // concat all text in the cell, ignoring nested tables
                StringBuffer sb = new StringBuffer();
                // Text inside nested tables is left out of sb. The second pass skips the same
                // elements, so endLen stays a valid offset into sb.
                int iTableLevel = 0;
                ElementChar cf = settings.getCharProps();
                for (BodyIterator iElemB = new BodyIterator(cell.getBody()); iElemB.hasNext(); ) {
                    Element elem = (Element) iElemB.next();
                    if (elem instanceof ElementTable) {
                        TraceException.trace();
                        iTableLevel++;
                    } else if (elem instanceof ElementTableEnd) {
                        TraceException.trace();
                        iTableLevel--;
                    } else if (iTableLevel > 0)
                        continue;

                    else if (elem instanceof ElementChar) {
                        cf = (ElementChar) elem;
                    } else if (elem instanceof ElementText) {
                        String s = ((ElementText) elem).getText();
                        // handle all caps
                        if (cf.getAllCaps().getValue() || cf.getSmallCaps().getValue()) {
                            s = s.toUpperCase();
                        }
                        sb.append(s);
                    }
                }

                // Example: padding 100 each side and borders of 10 each side give 240.
                int cellStuff = 20    // small fixed amount plus padding and borders
                        + getProps().getPadLeft().getValue() + getProps().getPadRight().getValue()
                        + cell.getProps().getLeftBorder().getWidth() + cell.getProps().getRightBorder().getWidth();
                int cellWidth = cellStuff;     // whole length required for one line
                /*
                 * go through the elements computing the length of each line; a break, paragraph or eoln
                 * measures the line so far and starts the next one, nested tables and positioned
                 * elements add their width to the line
                 */
                if (sb.length() > 0) {
                    if (textMetrics == null)
                        textMetrics = new TextMetricsProvider();
                    // Each space becomes char 160 and the length stays the same, so the startLen
                    // and endLen offsets still match sb.
                    ReportCanvas rc = textMetrics.getFont(sb.toString().replace(' ', (char) 160));
                    int startLen = 0;
                    int endLen = 0;
                    cf = settings.getCharProps();
                    int iNestedTables = 0;
                    int lineLen = 0;
                    ElementPara lastPara = null;
                    for (BodyIterator iElemB = new BodyIterator(cell.getBody()); iElemB.hasNext(); ) {
                        Element elem = (Element) iElemB.next();
                        if (elem instanceof ElementTable) {
                            TraceException.trace();
                            iNestedTables++;

                            ElementTable floatT = (ElementTable) elem;
                            lineLen += floatT.getProps().getWidthTwips();
                        } else if (elem instanceof ElementTableEnd) {
                            TraceException.trace();
                            iNestedTables--;
                            continue;
                        } else if (iNestedTables > 0)
                            continue;
                        else if (elem instanceof ElementAbsPosition) {
                                TraceException.trace();
                                ElementBlock floatI = (ElementBlock) elem;
                                lineLen += floatI.getDisplayWidth();
                            } else if (elem instanceof ElementBreak) {
                                TraceException.trace();
                                cellWidth = Math.max(cellWidth, cellStuff + measureLine(settings, maxWidth, numHorzMerge, rc, startLen, endLen, cf, lineLen));
                                // reset line length
                                lineLen = 0;
                            } else if (elem instanceof ElementPara) {
                                    // only handle the start of a line
                                    cellWidth = Math.max(cellWidth, cellStuff + measureLine(settings, maxWidth, numHorzMerge, rc, startLen, endLen, cf, lineLen));
                                    ElementPara para = (ElementPara) elem;
                                    lastPara = para;
                                    lineLen = para.getProps().getFirstIndent().getValue() + para.getProps().getRightIndent().getValue();
                                } else if (elem instanceof ElementEoln) {
                                        TraceException.trace();
                                        cellWidth = Math.max(cellWidth, cellStuff + measureLine(settings, maxWidth, numHorzMerge, rc, startLen, endLen, cf, lineLen));
                                        lineLen = (lastPara == null) ? 0 : lastPara.getProps().getLeftIndent().getValue() + lastPara.getProps().getRightIndent().getValue();
                                    } else if (elem instanceof ElementText) {
                                            ElementText el = (ElementText) elem;
                                            endLen += el.getText().length();
                                        } else if (elem instanceof ElementChar) {
                                                // A change of char props ends a run: the text so far
                                                // is added in the previous font before cf switches.
                                                addTextRun(settings, rc, startLen, endLen, cf);
                                                startLen = endLen;
                                                cf = (ElementChar) elem;
                                            }
                    }
                    // The last line of the cell never ends with a break element, so it is measured
                    // here.
                    cellWidth = Math.max(cellWidth, cellStuff + measureLine(settings, maxWidth, numHorzMerge, rc, startLen, endLen, cf, lineLen));
                }

                // the column is as wide as its widest cell
                cm[iCell] = Math.max(cm[iCell], cellWidth);
            }
        }

        // now actually calculate each column size
        int tableWidth = sumWidths(cm);
        // Too wide, so build inst, the squeezed widths. Each pass fixes the columns that would
        // shrink below averageCol at the smaller of averageCol and their natural width, then
        // shares what is left among the rest. When a pass fixes none, the rest are scaled by
        // scaledBack; when only one is left, it takes the remainder. Example: maxWidth 9000 and cm
        // {1000, 6000, 6000}. Pass one fixes 1000 (averageCol 2076). Pass two has scaledBack
        // 8000/12000, so the other two become 4000 each, 9000 in all.
        if (tableWidth > maxWidth) {
            int[] inst = new int[cm.length];
            // process individual columns till they are smaller than the requested size; then must squeeze, all columns
            for (; ; ) {
                // find maximum we can apply
                int cnt = 0;
                // Floor for averageCol is a quarter of an even share, e.g. 500 for maxWidth 10000
                // over 5 columns. After the first pass the widest fixed column raises it.
                int maxActual = maxWidth / (cm.length * 4);    // make sure does not become 1, 1, .., max
                int addup = 0;
                for (int i = 0; i < inst.length; i++) {
                    if (inst[i] != 0)
                        maxActual = Math.max(maxActual, inst[i]);
                    else
                        addup += cm[i];
                }

                // The fraction of their natural width that the unfixed columns can keep in the
                // space the fixed columns leave over.
                float scaledBack = ((float) (maxWidth - sumWidths(inst)) / (float) addup);
                int averageCol = Math.max(maxActual, (int) ((float) maxWidth * scaledBack / (float) cm.length));
                int fixed = 0;
                int unfixed = 0;
                for (int i = 0; i < inst.length; i++) {
                    // if not already remembered and squeezing this way is less than average col width
                    if (inst[i] == 0) {
                        if ((int) ((float) cm[i] * scaledBack) < averageCol) {
                            inst[i] = Math.min(averageCol, cm[i]);
                            ++fixed;
                        } else
                            ++unfixed;
                    }
                }

                // if no new ones set, scale down each column
                if (fixed == 0) {
                    for (int i = 0; i < inst.length; i++) {
                        if (inst[i] == 0)
                            inst[i] = Math.min((int) ((float) cm[i] * scaledBack), cm[i]);
                    }
                    break;
                }

                // if at max, average out the other columns (as many as possible)
                if (unfixed > 1)
                    continue;

                TraceException.traceIf(unfixed == 0);      // if this happens, we will lose a column width since no other columns to change
                // if only one (or none) unset, set this one then exit
                if (unfixed != 0) {
                    for (int i = 0; i < inst.length; i++) {
                        if (inst[i] == 0) {
                            // The one remaining column takes exactly what is left, so the total
                            // equals maxWidth.
                            inst[i] = maxWidth - sumWidths(inst);
                            break;
                        }
                    }
                }
                break;
            }

            cm = inst;      // now our max column sizes are the actual sizes calc'd above
            // Spread the rounding error evenly. Integer division can leave up to cm.length - 1
            // twips, e.g. a total of 9007 over 3 columns gives diff 2 and 9001.
            int diff = (sumWidths(cm) - maxWidth) / cm.length;

            TraceException.traceIf(diff > 0);    // if this happens, the table will go off page
            TraceException.traceIf(diff < 0);    // if this happens, the table will stop short of page
            if (diff != 0) {
                // have to adjust table size due to rounding issues
                for (int i = 0; i < cm.length; i++)
                    cm[i] -= diff;
            }
            tableWidth = sumWidths(cm);
        }

        getProps().setWidthTwips(tableWidth);

        // fix up all row/cell sizes (in twips)
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow r = getRow(iRow);
            // Every row spans the whole table. Empty columns before and after become twipsBefore
            // and twipsAfter.
            r.getProps().setWidthTwips(tableWidth);     // set each row to be the entire column size

            // translate cells before/after to twips
            TraceException.traceIf(r.getProps().getCellsBefore() > 0);
            int iCMax = 0;
            int lenBefore = 0;
            for (int i = 0; i < r.getProps().getCellsBefore(); i++)
                lenBefore += cm[iCMax++];
            r.getProps().setTwipsBefore(lenBefore);

            int lenAfter = 0;
            for (int i = 0; i < r.getProps().getCellsAfter(); i++)
                lenAfter += cm[cm.length - i - 1];
            r.getProps().setTwipsAfter(lenAfter);

            for (int iCell = 0; iCell < r.getNumCells(); iCell++) {
                ElementCell cell = r.getCell(iCell);
                int cellWidth = 0;
                // iCMax continues past the columns used for cellsBefore, so each cell takes the
                // next columns it spans.
                for (int i = 0; i < cell.getNumHorzMerge(); i++)
                    cellWidth += cm[iCMax++];
                cell.getProps().setWidthTwips(cellWidth);
            }
        }
    }

    /**
     * Add the text between startLen and endLen to the canvas in the run's font, bold and italic,
     * so we can calc length of this line portion.
     */
    private void addTextRun(DocumentSettings settings, ReportCanvas rc, int startLen, int endLen, ElementChar cf) {
        // An empty run (endLen not past startLen) adds nothing.
        if (endLen <= startLen)
            return;

        FontInfo font = settings.findFontByName(cf.getFont(3).getValue());
        rc.drawText(font.getDisplayName(), cf.getDisplayedFontSize(0) / 2.0F, font.getFamily(), startLen, endLen);
        if (cf.getBold(cf.getCharset3()).getValue())
            rc.moveTo(startLen, endLen);
        if (cf.getItalic(cf.getCharset3()).getValue())
            rc.lineTo(startLen, endLen);
    }

    /**
     * Measure the line up to endLen and add lineLen to it.
     *
     * @return the length (as calculated)
     */
    private int measureLine(DocumentSettings settings, int maxWidth, int numHorzMerge, ReportCanvas rc, int startLen, int endLen, ElementChar cf, int lineLen) {
        int newLineLen;
        // add this chunk of text so we can get length using metrics
        addTextRun(settings, rc, startLen, endLen, cf);
        try {
            rc.setLocale(settings.getCharProps().getLocale(0).getValue());
            int plen = lineLen + rc.measure(0, endLen);
            newLineLen = plen;
        } catch (IOException e) {
            AssertException._assert(false);
            // If measuring fails, the line gets an even share of maxWidth.
            newLineLen = maxWidth / numHorzMerge;
        }
        return newLineLen;
    }

    /**
     * Sum of all the widths.
     */
    private int sumWidths(int[] row) {
        int cmTot = 0;
        for (int i = 0; i < row.length; i++)
            cmTot += row[i];

        return cmTot;
    }

    /**
     * Calculate the cell array of widths for the rows to be fixed.
     */
    public void calculateCellWidths(boolean mergeVert) {
        // first create cell width array
        ArrayList cellWidths = new ArrayList();
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            if (row.getNumCells() == 0)
                continue;
            if (row.getProps().getTwipsBefore() > 0)
                append(cellWidths, row.getProps().getTwipsBefore());

            int width = row.getProps().getTwipsBefore();
            for (int iCell = 0; iCell < row.getNumCells(); iCell++)
                append(cellWidths, width += row.getCell(iCell).getProps().getWidthTwips());
        }

        props.setCellWidths(cellWidths);

        // fill out cellsBefore/After and numCols for each cell
        int[] widths = props.getCellWidths();
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            if (row.getNumCells() == 0)
                continue;
            int len;
            int iCol = 0;
            // Count the grid columns that twipsBefore covers. The boundaries came from these same
            // widths, so len should land on 0 exactly.
            for (len = row.getProps().getTwipsBefore(); (len > 0) && (iCol < widths.length); len -= widths[iCol++])
                ;
            AssertException._assert(len == 0);
            row.getProps().setCellsBefore(iCol);
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                int idxStart = iCol;
                len = 0;
                // A cell spans as many grid columns as it takes to reach its width. A cell of
                // width 0 spans 0 columns.
                while ((len < cell.getProps().getWidthTwips()) && (iCol < widths.length)) {
                    len += widths[iCol++];
                }
                AssertException._assert(len == cell.getProps().getWidthTwips());
                cell.setNumHorzMerge(iCol - idxStart);
            }

            // Whatever grid columns the cells did not reach are trailing empty columns.
            row.getProps().setCellsAfter(widths.length - iCol);
        }

        if (mergeVert) {
            // now fix up the cells for rows that vert merge but are kept in separate rows
            for (int iRow = 0; iRow < getNumRows(); iRow++) {
                ElementRow row = getRow(iRow);
                int iCol = row.getProps().getCellsBefore();

                for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                    ElementCell cell = row.getCell(iCell);

                    // if we are the "root" of a vertical merge, fix the merged cells in the following rows
                    if (cell.isFirstVertMerged()) {
                        // Clamped so a merge count that runs past the last row stops at the table
                        // end.
                        int numMerge = Math.min(getNumRows(), iRow + cell.getNumVertMerged());
                        for (int iRow1 = iRow + 1; iRow1 < numMerge; iRow1++) {
                            ElementRow row1 = getRow(iRow1);
                            // find first cell to adjust
                            int iCol1 = row1.getProps().getCellsBefore();

                            int idx;
                            for (idx = 0; idx < row1.getNumCells(); idx++) {
                                ElementCell cell1 = row1.getCell(idx);

                                // if not in the target column, skip these cells adding up the column skipped
                                if (iCol1 < iCol) {
                                    // A cell in the following row that starts left of the root's
                                    // column but reaches into it is trimmed to end at that column.
                                    if (iCol1 + cell1.getNumHorzMerge() > iCol) {
                                        TraceException.trace();

                                        cell1.setNumHorzMerge(iCol - iCol1);
                                    }

                                    iCol1 += cell1.getNumHorzMerge();
                                } else {
                                    // The cell aligned with the root takes the root's span, so the
                                    // merged column lines up in every row.
                                    if (iCol1 == iCol && cell1.getNumHorzMerge() != cell.getNumHorzMerge()) {
                                        TraceException.trace();

                                        cell1.setNumHorzMerge(cell.getNumHorzMerge());
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    iCol += cell.getNumHorzMerge();
                }
            }
        }
    }

    /**
     * See if the nuber we are adding is already in the list (cell width array).  If so return; if not, if we can
     * &quot;split&quot; a larger value for this ujique value, do so; if not, add this offset
     * to the end of current offsets in the list.
     */
    private static void append(ArrayList widthAry, int newOff) {
        // widthAry holds column widths whose running sums are the column boundaries. A new
        // boundary either matches one, splits the column it falls inside, or adds a column at the
        // end. Example: [1000, 2000] (boundaries 1000 and 3000). Adding 2200 gives [1000, 1200,
        // 800], adding 3000 changes nothing, adding 4000 appends 1000.
        int lastOffset = 0;
        int iPos;
        for (iPos = 0; iPos < widthAry.size(); iPos++) {
            int j = lastOffset + ((Integer) widthAry.get(iPos)).intValue();
            if (j == newOff)
                return;

            if (j > newOff) {
                widthAry.set(iPos, new Integer(newOff - lastOffset));
                widthAry.add(iPos + 1, new Integer(j - newOff));
                return;
            }
            lastOffset = j;
        }

        widthAry.add(new Integer(newOff - lastOffset));
    }

    /***
     * Rows within this table are not flowing across pages and need to be merged.  Return true if merged.
     */
    public boolean mergeRows(ElementTable tab) {
        ElementRow row = tab.getRow(0);

        // only merge if we are not a repeating row or we are repeating and we are not change the unit
        if (row.getRowBand() == 0)
            return false;
        // A row band of -1 is merged only when both tables use the same width units; band 0 is
        // never merged.
        if ((row.getRowBand() == -1) && (tab.getProps().getWidthUnits() != getProps().getWidthUnits())) {
            TraceException.trace();
            return false;
        }

        AssertException._assert(tab.getNumRows() == 1);
        // The row object is added itself, not a copy, so it is shared with tab.
        addRow(tab.getRow(0));

        // mark the "root" of the v-merge with a merge covering the row we have just added
        ElementRow lastRow = getLastRow();
        // Running left edge, in twips, of the cell being looked at in the new last row.
        int lastTwipsBefore = lastRow.getProps().getTwipsBefore();
        for (int iCell = 0; iCell < lastRow.getNumCells(); iCell++) {
            ElementCell cell = lastRow.getCell(iCell);
            if (cell.isLastVertMerged()) {
                ElementRow prevRow = getRow(getNumRows() - 2);
                int twipsBefore = prevRow.getProps().getTwipsBefore();
                // Find the cell in the row above whose right edge first passes this cell's left
                // edge. Example: left edge 1500, prevRow before 0, cells 1000 and 1000; the second
                // cell matches at 2000.
                for (int iCell1 = 0; iCell1 < prevRow.getNumCells(); iCell1++) {
                    ElementCell cell1 = prevRow.getCell(iCell1);
                    twipsBefore += cell1.getProps().getWidthTwips();
                    if (twipsBefore > lastTwipsBefore) {
                        if (cell1.getNumVertMerged() > 0) {
                            // The cell above starts a merge, so the root now covers itself and the
                            // new row.
                            cell1.setNumVertMerged(2);      // just make them cover 2 rows
                            cell.setVertMergeParent(cell1);    // and ref the real column
                        } else {
                            // this row is not the start of a v-merge but the parent is
                            AssertException._assert(cell1.isLastVertMerged());
                            AssertException._assert(cell1.getVertMergeParent() != null);
                            // The cell above was the end of an existing merge. It stops being the
                            // end, and the root's count grows by one to take in the new row.
                            cell1.setLastVertMerged(false);

                            cell1.getVertMergeParent().setNumVertMerged(cell1.getVertMergeParent().getNumVertMerged() + 1);
                            cell.setVertMergeParent(cell1.getVertMergeParent());
                        }

                        // The continued cell takes the width of the cell it continues, so the
                        // merged column keeps one width.
                        cell.getProps().setWidthUnits(cell1.getProps().getWidthUnits());
                        cell.getProps().setWidth(cell1.getProps().getWidth());
                        break;
                    }
                }
            }

            lastTwipsBefore += cell.getProps().getWidthTwips();
        }

        return true;
    }

    /**
     * Set all the cell paddings (if not set) from the table settings.<br>
     */
    public void pushPaddingToCells() {
        for (int iRow = 0; iRow < getNumRows(); iRow++) {
            ElementRow row = getRow(iRow);
            for (int iCell = 0; iCell < row.getNumCells(); iCell++) {
                ElementCell cell = row.getCell(iCell);
                // Only padding not yet set on the cell is filled in, so padding set on the cell
                // itself is kept.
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

    //////////////////////////////////////////////////////////////////////
    // Object

    public boolean equals(Object obj) {
        // Rows, rowsReversed, absPositioned and the shape properties are not compared. hashCode
        // uses the same fields as equals, so the two agree.
        if (!(obj instanceof ElementTable))
            return false;
        if (!super.equals(obj))
            return false;

        ElementTable other = (ElementTable) obj;
        if (!other.props.equals(props))
            return false;
        if (other.level != level)
            return false;
        if (other.hdrHt != hdrHt)
            return false;

        return true;
    }

    public int hashCode() {
        return props.hashCode() ^ level ^ hdrHt ^ super.hashCode();
    }

    public String toString() {
        return toString(0);
    }

    public String toString(int level) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < level; i++)
            sb.append("                     ");
        // The level parameter sets the indent; this.level is the table's nesting level.
        sb.append("table:").append(System.identityHashCode(this)).append(',').append(props.toString()).append(",pos:").append(super.toString())
                .append(",lvl:").append(this.level).append(",hdr:").append(this.hdrHt);

        sb.append(",Rows:").append(rowTable.size()).append('[');
        for (Iterator iElem = rowTable.iterator(); iElem.hasNext(); )
            sb.append("\n").append(((ElementRow) iElem.next()).toString(level));

        sb.append("]}");
        return sb.toString();
    }

    public ElementTable snapshot() {
        // The copy shares every row but the last, which gets its own snapshot. An empty table is
        // copied with no rows.
        ElementTable table = new ElementTable(this);
        if (table.rowTable.size() > 0) {
            table.rowTable.remove(table.rowTable.size() - 1);       // get rid of last row
            table.addRow(getLastRow().snapshot());
        }
        return table;
    }

    /**
     * Reverse order of cells in all rows so we can draw RTL as LTR.
     */
    public void reverseCells() {
        for (int iRow = 0; iRow < rowTable.size(); iRow++)
            getRow(iRow).reverseCells();
        // The grid is rebuilt without the vertical merge fixup. Calling this twice puts the cells
        // back in their first order.
        calculateCellWidths(false);     // refresh the widths after reversing
        rowsReversed = !rowsReversed;
    }

    public void setTblPr(PptxAttrProperty tblPr) {
        this.tableProps = tblPr;
    }

    public PptxAttrProperty getTblPr() {
        return tableProps;
    }

    public void setNvGraphicFramePr(PptxAttrProperty nvGraphicFramePr) {
        this.nvGraphicFramePr = nvGraphicFramePr;
    }

    public PptxAttrProperty getNvGraphicFramePr() {
        return nvGraphicFramePr;
    }

    public void setSpTree(ElementShapeTree spTree) {
        this.spTree = spTree;
    }

    public ElementShapeTree getSpTree() {
        return spTree;
    }

    /**
     * true if rows were reversed.
     */
    public boolean isRowsReversed() {
        return rowsReversed;
    }

    public boolean isAbsPositioned() {
        return absPositioned;
    }

    public void setAbsPositioned(boolean absPositioned) {
        this.absPositioned = absPositioned;
    }
}
