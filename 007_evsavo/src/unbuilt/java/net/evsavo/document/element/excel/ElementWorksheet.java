package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PointInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.fields.SheetProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.CellUtil;

/**
 * An Excel worksheet/tab/named sheet.
 */
public class ElementWorksheet extends ElementSection implements Serializable {

    /**
     * Column type bit flags, combined with OR; writeColumns tests BEST_FIT, CUSTOM_WIDTH and
     * HIDDEN one bit each, so each must stay a distinct power of two.
     */
    public static final int NONE = 0;
    public static final int BEST_FIT = 1;
    public static final int CUSTOM_WIDTH = 2;
    public static final int HIDDEN = 4;

    /**
     * The default column width.
     */
    public static final int DEFAULT_COL_WIDTH = 1057;

    /**
     * Default height for rows on the sheet.
     */
    private IntProperty defaultRowHeight = new IntProperty(300);

    /**
     * Flag indicating if the sheet should print gridlines.
     */
    private BoolProperty printGridLines = new BoolProperty(false);

    /**
     * Flag indicating if the sheet should display gridlines.
     */
    private BoolProperty showGridLines = new BoolProperty(true);

    /**
     * Page setup scale factor, horizontal.
     */
    private IntProperty pageScaleX = new IntProperty(1);

    /**
     * Page setup scale factor, vertical.
     */
    private IntProperty pageScaleY = new IntProperty(1);

    /**
     * Workbook view zoom scale for normal.
     */
    private IntProperty zoomScale = new IntProperty(100);

    /**
     * The SheetView
     */
    private SheetView sheetView;

    /**
     * If this sheet is hidden.
     */
    private boolean hidden = false;

    /**
     * The upper left X/Y.
     */
    private PointInt upperLeft = new PointInt();

    /**
     * The lower right X/Y, inclusive.
     */
    private PointInt lowerRight = new PointInt();

    /**
     * All the column widths.
     */
    private ArrayList<ColWidth> colWidths = new ArrayList<ColWidth>();

    private ColumnList columnList = new ColumnList();

    /**
     * Kept sorted by CellRange.compareTo, which findRange relies on. A range comparing equal to
     * one already present is not stored.
     */
    private TreeSet<CellRange> cellRanges = new TreeSet<CellRange>();
    
    /**
     * All the names associated with this sheet.
     */
    private ArrayList<String> ids = new ArrayList<String>();

    /**
     * If the items on this sheet are selectable.
     */
    private BoolProperty selectable = new BoolProperty(true);

    /**
     * The data source.
     */
    private StringProperty dataSource = new StringProperty();

    private ArrayList<ExtPart> extParts = new ArrayList<ExtPart>();

    /**
     * The name of the worksheet. This is the name shown on the tab.
     */
    private String name;

    /**
     * Starts with all the field defaults above; only the tab name is set.
     */
    public ElementWorksheet(DocHeader docHdr, String name) {
        super(docHdr);
        this.name = name;
    }

    public ElementWorksheet(ElementSection src, String name) {
        super(src, true);
        this.name = name;
    }

    /**
     * Create a (semi) deep copy.
     *
     * @param src
     * @param doHdrs
     */
    public ElementWorksheet(ElementWorksheet src, boolean doHdrs) {
        // The lists and the range set are new containers, but they hold the same ColWidth,
        // CellRange and ExtPart objects as the source. A change made through one of those objects,
        // such as ColWidth.setStyle, shows in both sheets.
        super(src, doHdrs);
        name = src.name;
        defaultRowHeight = new IntProperty(src.defaultRowHeight);
        printGridLines = new BoolProperty(src.printGridLines);
        showGridLines = new BoolProperty(src.showGridLines);
        pageScaleX = new IntProperty(src.pageScaleX);
        pageScaleY = new IntProperty(src.pageScaleY);
        zoomScale = new IntProperty(src.zoomScale);
        // SheetView has only final fields, so the same instance is reused rather than copied.
        sheetView = src.sheetView;
        hidden = src.hidden;
        upperLeft = new PointInt(src.upperLeft);
        lowerRight = new PointInt(src.lowerRight);
        colWidths = new ArrayList<ColWidth>(src.colWidths);
        columnList = new ColumnList(src.columnList);
        cellRanges = new TreeSet<CellRange>(src.cellRanges);
        ids = new ArrayList<String>(src.ids);
        selectable = new BoolProperty(src.selectable);
        dataSource = new StringProperty(src.dataSource);
        extParts = new ArrayList<ExtPart>(src.extParts);
    }

    /**
     * Get a copy of this worksheet element, including its headers.
     *
     * @param copyProps as defined for duplicate methods.
     * @param copyBody  as defined for duplicate methods.
     * @return a copy of this worksheet element.
     */
    public ElementWorksheet copy(int copyProps, int copyBody) {
        return new ElementWorksheet(this, true);
    }

    @Override
    public boolean equals(Object obj) {
        // Two sheets are equal when their name and both corners match; every other setting is
        // ignored.
        if (!(obj instanceof ElementWorksheet))
            return false;

        ElementWorksheet wsht = (ElementWorksheet) obj;
        if (!wsht.upperLeft.equals(upperLeft))
            return false;
        if (!wsht.lowerRight.equals(lowerRight))
            return false;
        return (wsht.name.equals(name));
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal sheets hash alike.
        return (name.hashCode() ^ upperLeft.hashCode() ^ lowerRight.hashCode());
    }

    public void addPart(ExtPart ext) {
        extParts.add(ext);
    }

    public Object[] getParts() {
        return extParts.toArray();
    }

    public ColumnList getColumnList() {
        return columnList;
    }

    /**
     * The new range is open-ended (end at Integer.MAX_VALUE) until setEnd is called on it. If an
     * equal range is already in the set, the returned range is not the one stored.
     */
    public CellRange addRange(int row, int col) {
        CellRange range = new CellRange(row, col);
        cellRanges.add(range);
        return range;
    }

    public CellRange addCellRange(CellRange range) {
        cellRanges.add(range);
        return range;
    }

    /**
     * Returns the cellRange which may overlap given row and col
     * @param row
     * @param col
     * @return the range containing the cell, or null if none.
     */
    public CellRange findRange(int row, int col) {
        // first check the range sorted just before this cell
        CellRange range = new CellRange(row, col);
        // The probe starts and ends on the cell. Any stored range that starts at the same cell and
        // ends later sorts before it, so lower() can find that range.
        range.setEnd(row, col);
        CellRange rtn = cellRanges.lower(range);
        if (rtn == null)
            return null;
        // Multi-row test: on the start row the cell must be at or after the start column. On a row
        // strictly between start and end any column matches. On the end row the cell must be at or
        // before the end column.
        if (((rtn.getStart().getY() == row) && (rtn.getStart().getX() <= col)
                        && ((rtn.getStart().getY() != rtn.getEnd().getY()) || (col <= rtn.getEnd().getX())))
                || ((rtn.getStart().getY() < row) && (row < rtn.getEnd().getY()))
                || ((rtn.getEnd().getY() == row) && (col <= rtn.getEnd().getX())))
            return rtn;

        rtn = null;

        // we have to go through all the rest and see any of them contain the same point
        for (Object obRange : cellRanges.headSet(range)) {
            range = (ElementWorksheet.CellRange) obRange;
            if(range.getEnd().getY() < row)
                continue;

            if(row < range.getStart().getY())
                break;

            // A single-row range needs both column bounds checked. The multi-row test would accept
            // any column after the start.
            if (range.getStart().getY() == range.getEnd().getY()) {
                if ((range.getStart().getX() <= col) && (col <= range.getEnd().getX()))
                    rtn = range;
                continue;
            }

            if (((range.getStart().getY() == row) && (range.getStart().getX() <= col))
                    || ((range.getStart().getY() < row) && (row < range.getEnd().getY()))
                    || ((range.getEnd().getY() == row) && (col <= range.getEnd().getX())))
            {
                rtn = range;
            }
        }


        return rtn;
    }

    public void addId(String id) {
        ids.add(id);
    }

    public String getId(int i) {
        // Returns null for an index past the end instead of throwing.
        if (i < ids.size())
            return ids.get(i);
        return null;
    }

    /**
     * @return Returns the PART_SYS enumeration for this Element.
     */
    @Override
    public int getType() {
        return 28;
    }

    /**
     * The name of the worksheet. This is the name shown on the tab.
     *
     * @return the name of the worksheet.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IntProperty getDefaultRowHeight() {
        return defaultRowHeight;
    }

    public BoolProperty getPrintGridLines() {
        return printGridLines;
    }

    public BoolProperty getShowGridLines() {
        return showGridLines;
    }

    public IntProperty getPageScaleX() {
        return pageScaleX;
    }

    public IntProperty getPageScaleY() {
        return pageScaleY;
    }

    public IntProperty getZoomScale() {
        return zoomScale;
    }

    public SheetView getSheetView() {
        return sheetView;
    }

    public void setSheetView(SheetView sheetView) {
        this.sheetView = sheetView;
    }

    /**
     * Is sheet is hidden.
     */
    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * The upper left X/Y.
     */
    public PointInt getUpperLeft() {
        return upperLeft;
    }

    public void setUpperLeft(PointInt upperLeft) {
        this.upperLeft = upperLeft;
    }

    /**
     * The lower right X/Y, inclusive.
     */
    public PointInt getLowerRight() {
        return lowerRight;
    }

    /**
     * The lower right X/Y, inclusive.
     */
    public void setLowerRight(PointInt lowerRight) {
        this.lowerRight = lowerRight;
    }

    public BoolProperty getSelectable() {
        return selectable;
    }

    public StringProperty getDataSource() {
        return dataSource;
    }

    /**
     * Indicate if the data source references a sheet.
     * @return true if the data source contains "sheet=".
     */
    public boolean isSheetSource() {
        // A missing property or an unset value counts as not a sheet source.
        if (dataSource == null || dataSource.getValue() == null) {
            return false;
        }

        return dataSource.getValue().contains("sheet=");
    }

    /**
     * Adds a column entry for every column width that has no column entry yet.
     */
    public void applyColumnWidths() {

        // Entries are only added when there are more widths than column entries.
        if (colWidths.size() > columnList.getColumnCount()) {
            for (int i = 0; i < colWidths.size(); i++) {
                // findColumn takes a 0-based index, while Column min/max are 1-based. Width i
                // becomes a one-column entry covering column i + 1.
                if (columnList.findColumn(i) == null) {

                    ColWidth cWidth = colWidths.get(i);
                    int min = i + 1;
                    int max = i + 1;
                    ColumnList.Column column = columnList.addColumn(cWidth.type, cWidth.width, min, max);
                    // A style of -1 means none was set, so the column keeps its unset style.
                    if (cWidth.style != -1)
                        column.getStyle().setValue(cWidth.style);
                }
            }
        }
    }

    /**
     * Set column width based on index. Missing columns before it get the default width.
     *
     * @param index the number of the column width
     * @param type  the column type
     * @param width the value of the column width
     * @see net.evsavo.document.element.excel.ElementWorksheet.ColWidth
     */
    public void setColWidth(int index, int type, int width) {
        // Fills any gap with default-width entries of type 0. For example, with 2 widths stored
        // and index 5, entries 2, 3 and 4 get DEFAULT_COL_WIDTH and then 5 is appended.
        while (colWidths.size() < index)
            colWidths.add(new ColWidth(0,DEFAULT_COL_WIDTH));


        if(colWidths.size() == index)
            colWidths.add(new ColWidth(type, width));
        else
            colWidths.set(index, new ColWidth(type, width));
    }

    public ColWidth getColWidth(int index) {
        return colWidths.get(index);
    }

    /**
     * Get the width a column was read/will be written to disk in.
     *
     * @param column Column, 0 indexed.
     * @return the column width, or DEFAULT_COL_WIDTH if not set.
     */
    public int getColumnWidth(int column) {
        // Columns past the stored widths report DEFAULT_COL_WIDTH.
        if (column < colWidths.size())
            return colWidths.get(column).getWidth();
        return DEFAULT_COL_WIDTH;
    }

    public int getColWidthCount() {
        return colWidths.size();
    }

    public ColWidth[] getColWidths() {
        // Returns a new array; the ColWidth objects in it are the stored ones.
        return colWidths.toArray(new ColWidth[colWidths.size()]);
    }

    public void setColWidths(ColWidth[] colWidths) {
        this.colWidths.clear();
        Collections.addAll(this.colWidths, colWidths);
    }

    /**
     * Reduce the list of column widths to this size.
     *
     * @param maxCells
     */
    public void trimColWidths(int maxCells) {
        if (colWidths.size() <= maxCells)
            return;

        // Drops every entry from maxCells on. trimToSize then releases the spare capacity.
        colWidths.subList(maxCells, colWidths.size()).clear();
        colWidths.trimToSize();
    }

    @Override
    public String toString() {
        return "{worksheet:" + name + "}";
    }

    /**
     * Create an ElementWorksheet from field object.
     *
     * @param fields Object having snapshot of fields.
     */
    public ElementWorksheet(SheetProps fields) {
        // Only properties present in the snapshot replace the defaults, and they are taken as the
        // same objects, not copies.
        super(fields);
        if (fields.sheetFreeze != null)
            defaultRowHeight = fields.sheetFreeze;
        if (fields.sheetGridLines != null)
            printGridLines = fields.sheetGridLines;
        if (fields.sheetProtected != null)
            showGridLines = fields.sheetProtected;
        if (fields.sheetRowCount != null)
            pageScaleX = fields.sheetRowCount;
        if (fields.sheetColCount != null)
            pageScaleY = fields.sheetColCount;
        if (fields.sheetFirstRow != null)
            zoomScale = fields.sheetFirstRow;
        if (fields.sheetHidden != null)
            hidden = fields.sheetHidden;
        if (fields.sheetTopLeft != null)
            upperLeft = fields.sheetTopLeft;
        if (fields.sheetBottomRight != null)
            lowerRight = fields.sheetBottomRight;
        if (fields.sheetMerges != null)
            colWidths = fields.sheetMerges;
        if (fields.sheetFormula != null)
            columnList = fields.sheetFormula;
        if (fields.sheetSorted != null)
            cellRanges = fields.sheetSorted;
        if (fields.sheetNames != null)
            ids = fields.sheetNames;
        if (fields.sheetVisible != null)
            selectable = fields.sheetVisible;
        if (fields.sheetTitle != null)
            dataSource = fields.sheetTitle;
        if (fields.sheetConditions != null)
            extParts = fields.sheetConditions;
        if (fields.sheetCodeName != null)
            name = fields.sheetCodeName;
    }

    /**
     * Get a copy of this element.
     *
     * @return a copy of this element.
     */
    @Override
    public ElementSection copySection(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }

    /**
     * Create a copy of this element.
     *
     * @return a duplicate (copy) of the element.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody) {
        return copy(copyProps, copyBody);
    }
    /**
     * The sheet view settings.
     */
    public static final class SheetView implements Serializable {
        /**
         * Returned when no top-left cell was given, so callers never get null.
         */
        private static final CellUtil.CellRef DEFAULT_TOP_LEFT = new CellUtil.CellRef(0, 0);
        public final Boolean showFormulas;
        public final Boolean showGridLines;
        public final Boolean showOutlineSymbols;
        public final Boolean showRowColHeaders;
        public final Boolean showRuler;
        public final Boolean showWhiteSpace;
        public final Boolean showZeros;
        public final CellUtil.CellRef topLeftCell;
        public final Integer zoomScale;
        public final Pane pane;

        /**
         * Constructor.
         * @param showFormulas flag indicating if the sheet should display formulas
         * @param showGridLines flag indicating if the sheet should display gridlines
         * @param showOutlineSymbols flag indicating if the sheet should display outline symbols
         * @param showRowColHeaders flag indicating if the sheet should display row/column headers
         * @param showRuler flag indicating if the sheet should display ruler
         * @param showWhiteSpace flag indicating if the sheet should display white space
         * @param showZeros flag indicating if the sheet should display zeros instead of blank
         * @param topLeftCell the top left cell
         * @param zoomScale the zoom scale of the sheet
         * @param pane the pane
         */
        public SheetView(Boolean showFormulas, Boolean showGridLines, Boolean showOutlineSymbols,
                         Boolean showRowColHeaders, Boolean showRuler, Boolean showWhiteSpace,
                         Boolean showZeros, CellUtil.CellRef topLeftCell, Integer zoomScale, Pane pane) {
            this.showFormulas = showFormulas;
            this.showGridLines = showGridLines;
            this.showOutlineSymbols = showOutlineSymbols;
            this.showRowColHeaders = showRowColHeaders;
            this.showRuler = showRuler;
            this.showWhiteSpace = showWhiteSpace;
            this.showZeros = showZeros;
            this.topLeftCell = topLeftCell;
            this.zoomScale = zoomScale;
            this.pane = pane;
        }

        /**
         * Copy Constructor.
         * @param src SheetView
         */
        public SheetView(SheetView src) {
            this.showFormulas = src.showFormulas;
            this.showGridLines = src.showGridLines;
            this.showOutlineSymbols = src.showOutlineSymbols;
            this.showRowColHeaders = src.showRowColHeaders;
            this.showRuler = src.showRuler;
            this.showWhiteSpace = src.showWhiteSpace;
            this.showZeros = src.showZeros;
            this.topLeftCell = src.topLeftCell;
            this.zoomScale = src.zoomScale;
            this.pane = src.pane;
        }

        public boolean isShowFormulas() {
            // A null flag means it was not specified; showFormulas then reads as false, as in the
            // format, and the other show flags as true.
            return showFormulas == null ? false : showFormulas;
        }

        public boolean isShowGridLines() {
            return showGridLines == null ? true : showGridLines;
        }

        public boolean isShowOutlineSymbols() {
            return showOutlineSymbols == null ? true : showOutlineSymbols;
        }

        public boolean isShowRowColHeaders() {
            return showRowColHeaders == null ? true : showRowColHeaders;
        }

        public boolean isShowRuler() {
            return showRuler == null ? true : showRuler;
        }

        public boolean isShowWhiteSpace() {
            return showWhiteSpace == null ? true : showWhiteSpace;
        }

        public boolean isShowZeros() {
            return showZeros == null ? true : showZeros;
        }

        public CellUtil.CellRef getTopLeftCell() {
            return topLeftCell == null ? DEFAULT_TOP_LEFT : topLeftCell;
        }

        public int getZoomScale() {
            // Without a zoom scale, 100 is reported.
            return zoomScale == null ? 100 : zoomScale;
        }


        /**
         * The pane record.
         */
        public static final class Pane implements Serializable {
            public final String activePane;
            public final String state;
            public final CellUtil.CellRef topLeftCell;
            public final Float xSplit;
            public final Float ySplit;

            /**
             * Constructor.
             * @param activePane
             * @param state
             * @param topLeftCell
             * @param xSplit
             * @param ySplit
             */
            public Pane(String activePane, String state, CellUtil.CellRef topLeftCell, Float xSplit, Float ySplit) {
                this.activePane = activePane;
                this.state = state;
                this.topLeftCell = topLeftCell;
                this.xSplit = xSplit;
                this.ySplit = ySplit;
            }

            /**
             * Copy Constructor.
             * @param src Pane
             */
            public Pane(Pane src) {
                this.activePane = src.activePane;
                this.state = src.state;
                this.topLeftCell = src.topLeftCell;
                this.xSplit = src.xSplit;
                this.ySplit = src.ySplit;
            }

            public CellUtil.CellRef getTopLeftCell() {
                return topLeftCell == null ? DEFAULT_TOP_LEFT : topLeftCell;
            }

            public float getXSplit() {
                // A missing split reads as 0.
                return xSplit == null ? 0f : xSplit;
            }

            public float getYSplit() {
                return ySplit == null ? 0f : ySplit;
            }
        }
    }

    /**
     * A range of cells from start to end. Ranges sort by start row, then start column, then
     * by end descending.
     */
    public static class CellRange implements Serializable, Comparable {
        private PointInt start;
        private PointInt end;

        public CellRange(int row, int col) {
            // PointInt takes (x, y), so X holds the column and Y the row.
            this.start = new PointInt(col, row);
            this.end = new PointInt(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public CellRange(CellRange src) {
            Diagnostics.check();
            this.start = new PointInt(src.start);
            this.end = new PointInt(src.end);
        }

        public PointInt getStart() {
            return start;
        }

        public PointInt getEnd() {
            return end;
        }
        
        public void setEnd(int row, int col) {
            this.end = new PointInt(col, row);
        }

        @Override
        public int compareTo(Object o) {
            int rtn;
            CellRange cr = (CellRange) o;
            // Orders by start row, then start column, then end row and end column descending. Of
            // two ranges starting at the same cell, the one ending later sorts first.
            rtn = start.getY() - cr.start.getY();
            if (rtn != 0)
                return rtn;
            rtn = start.getX() - cr.start.getX();
            if (rtn != 0)
                return rtn;
            rtn = cr.end.getY() - end.getY();
            if (rtn != 0)
                return rtn;
            return cr.end.getX() - end.getX();
        }
    }

    /**
     * Class that keeps the column info by the order we add them.
     * @see net.evsavo.document.element.excel.ElementWorksheet#colWidths
     */
    public static class ColWidth implements Serializable {

        /**
         * The column type based on Excel flag.
         */
        private int type;

        /**
         * the column width
         */
        private int width;

        /**
         * the column style ID (-1 if not set)
         */
        private int style;

        /**
         * Constructor.
         *
         * @param type  The column type based on Excel flag.
         * @param width the column width
         */
        ColWidth(int type, int width) {
            this.type = type;
            this.width = width;
            this.style = -1;
        }

        /**
         * gets the column type
         *
         * @return the Excel type value of column width
         */
        public int getType2() {
            return type;
        }

        /**
         * gets the column width
         *
         * @return the column width
         */
        public int getWidth() {
            return width;
        }

        /**
         * gets the column style ID
         *
         * @return the column style ID
         */
        public int getStyle() {
            return style;
        }

        /**
         * sets the column style ID
         *
         * @param style the column style ID
         */
        public void setStyle(int style) {
            this.style = style;
        }
    }
}
