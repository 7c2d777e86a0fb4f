/*
 * Models one worksheet as a document section: its name, view flags, two corner points, column
 * widths and formats, styled cell ranges, shared strings and embedded parts. Column widths sit in
 * a dense zero-based list padded with default entries, and applyColFormats later turns widths
 * lacking a matching column format into one-based ColumnInfos ranges. Style ranges live in a
 * TreeSet ordered by start cell, which findCellRange searches for the range covering a given cell.
 * The copying constructor builds new collections and property wrappers but shares their elements,
 * and equals and hashCode look only at the name and the two corner points.
 */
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
import net.evsavo.document.model.WorksheetProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.CellRanges;

/**
 * This represents a worksheet in a doc.
 * 
 */
public class ElementWorksheet extends ElementSection implements java.io.Serializable {

    public static final int VIEW_NORMAL = 0;
    public static final int VIEW_PAGE_BREAK = 1;
    public static final int VIEW_PAGE_LAYOUT = 2;
    public static final int VIEW_FULL_SCREEN = 4;

    /**
     * this is the default width for each column in the sheet.
     */
    public static final int DEFAULT_COL_WIDTH = 1057;

    private String name;

    // this is the default height for each row
    private IntProperty rowHeight = new IntProperty(300);
    /**
     * Hidden and visible are separate properties with their own defaults, false and true.
     */
    private BoolProperty hidden = new BoolProperty(false);
    private BoolProperty visible = new BoolProperty(true);
    private IntProperty startRow = new IntProperty(1);
    private IntProperty startCol = new IntProperty(1);
    private IntProperty scale2 = new IntProperty(100); // default is "100"
    // this is the view of the worksheet
    private SheetView sheetView;
    // true if the pane is frozen
    private boolean frozen = false;
    /**
     * Together with name, these corner points are the only state that equals and hashCode look at.
     */
    private PointInt topLeft = new PointInt();
    private PointInt bottomRight = new PointInt();
    /**
     * Zero-based, with one entry per column up to the highest column set; setColWidth fills any
     * gaps with default-width entries.
     */
    private ArrayList<ColWidth> colWidths = new ArrayList<ColWidth>();
    // column formatting & styles. will be merged with colWidths.
    private ColumnInfos colFormats = new ColumnInfos();
    // ranges of cell styles.
    private TreeSet<CellRange> cellRanges = new TreeSet<CellRange>();
    /**
     * Indexed by insertion order, so the position passed to getSharedString is the order in which
     * addSharedString was called.
     */
    private ArrayList<String> sharedStrings = new ArrayList<String>();
    private BoolProperty selected = new BoolProperty(true);
    private StringProperty source = new StringProperty();
    private ArrayList<EmbeddedPart> records = new ArrayList<EmbeddedPart>();

    public ElementWorksheet(DocHeader head, String temp)
    {
        super(head);
        name = temp;
    }

    /**
     * Create a new worksheet based on an existing one.
     * This does NOT create a full copy.
     */
    public ElementWorksheet(ElementSection parent, String temp)
    {
        super(parent, true);
        name = temp;
    }

    /**
     * Every property wrapper and collection is rebuilt, so adding to or replacing values in the
     * copy's lists leaves the source alone. List elements such as ColWidth, CellRange and
     * EmbeddedPart objects are still shared.
     */
    public ElementWorksheet(ElementWorksheet source, boolean copychildren)
    {
        super(source, copychildren);

        name = source.name;
        rowHeight = new IntProperty(source.rowHeight);
        hidden = new BoolProperty(source.hidden);
        visible = new BoolProperty(source.visible);
        startRow = new IntProperty(source.startRow);
        startCol = new IntProperty(source.startCol);
        scale2 = new IntProperty(source.scale2);
        // All of SheetView's fields are final, so sharing the instance lets neither worksheet
        // change the other's view through it.
        sheetView = source.sheetView; // no need to copy this one.
        frozen = source.frozen;
        topLeft = new PointInt(source.topLeft);
        bottomRight = new PointInt(source.bottomRight);
        colWidths = new ArrayList<ColWidth>(source.colWidths);
        colFormats = new ColumnInfos(source.colFormats);
        cellRanges = new TreeSet<CellRange>(source.cellRanges);
        sharedStrings = new ArrayList<String>(source.sharedStrings);
        selected = new BoolProperty(source.selected);
        this.source = new StringProperty(source.source);
        records = new ArrayList<EmbeddedPart>(source.records);
    }

    /**
     * Both arguments are ignored; the result is always a full copy that includes children.
     */
    public ElementWorksheet copy(int paraCount, final int level)
    {
        return new ElementWorksheet(this, true);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two worksheets are equal when their corner points and names match, whatever their
        // column, range or string data; a subclass instance can also equal this one.
        if (!(o instanceof ElementWorksheet))
            return false;
        ElementWorksheet r = (ElementWorksheet)o;
        if (!r.topLeft.equals(topLeft))
            return false;
        if (!r.bottomRight.equals(bottomRight))
            return false;
        return r.name.equals(name);
    }

    @Override
    public int hashCode()
    {
        // like the equals() function, the hashCode function uses name, topLeft & bottomRight.
        return name.hashCode() ^ topLeft.hashCode() ^ bottomRight.hashCode();
    }

    public void addRecord(EmbeddedPart part)
    {
        records.add(part);
    }

    /**
     * Returns a new Object array holding the parts in the order they were added.
     */
    public Object[] getRecords()
    {
        return records.toArray();
    }

    public ColumnInfos getColFormats()
    {
        return colFormats;
    }

    /**
     * The new range starts at (y, x) and stays open-ended until setEnd is called, since its end
     * defaults to Integer.MAX_VALUE on both axes. If a stored range already compares equal to it,
     * the TreeSet keeps the stored one, and the returned object is then not the one in the set.
     */
    public CellRange createCellRange(final int y, final int x)
    {
        CellRange ret = new CellRange(y, x);
        cellRanges.add(ret);
        return ret;
    }

    /**
     * As with createCellRange, the TreeSet ignores a range that compares equal to a stored one,
     * yet the argument is still returned.
     */
    public CellRange addCellRange(CellRange range)
    {
        cellRanges.add(range);
        return range;
    }

    /**
     * Builds a one-cell probe at (y, x). By compareTo, stored ranges that start before (y, x), or
     * start there and end past it, order below the probe.
     */
    public CellRange findCellRange(final int y, final int x)
    {
        CellRange search = new CellRange(y, x);
        search.setEnd(y, x);
        // first check the range just before the searched cell.
        CellRange range = cellRanges.lower(search);
        // No range orders below the probe, so none can cover the cell.
        if (range == null)
            return null;
        if ((range.getStart().getY() == y && range.getStart().getX() <= x
                && (y < range.getEnd().getY() || x <= range.getEnd().getX())) ||
                (range.getStart().getY() < y && y < range.getEnd().getY()) ||
                (range.getEnd().getY() == y && x <= range.getEnd().getX()))
            return range;

        // now loop thru all those where the first y is before
        CellRange ret = null;
        // Fallback scan of every range below the probe, in ascending order. Ranges whose end row
        // is above y are skipped, and because later matches overwrite ret, the covering range that
        // sorts last is the one returned.
        for (CellRange k : cellRanges.headSet(search)) {
            if (k.getEnd().getY() < y)
                continue;
            if (y < k.getStart().getY())
                break;
            // A single-row range must contain x between its start and end columns; multi-row
            // ranges use the three row tests instead.
            if (k.getStart().getY() == k.getEnd().getY()) {
                if (k.getStart().getX() <= x && x <= k.getEnd().getX())
                    ret = k;
            } else if ((k.getStart().getY() == y && k.getStart().getX() <= x) ||
                    (k.getStart().getY() < y && y < k.getEnd().getY()) ||
                    (k.getEnd().getY() == y && x <= k.getEnd().getX()))
                ret = k;
        }
        // Null when no stored range covers the cell.
        return ret;
    }

    public void addSharedString(String str)
    {
        sharedStrings.add(str);
    }

    public String getSharedString(int pos)
    {
        // Positions past the end give null instead of an exception.
        return pos < sharedStrings.size() ? sharedStrings.get(pos) : null;
    }

    @Override
    public int getType()
    {
        return 28;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public IntProperty getRowHeight()
    {
        return rowHeight;
    }

    public BoolProperty getHidden()
    {
        return hidden;
    }

    public BoolProperty getVisible()
    {
        return visible;
    }

    public IntProperty getStartRow()
    {
        return startRow;
    }

    public IntProperty getStartCol()
    {
        return startCol;
    }

    public IntProperty getScale2()
    {
        return scale2;
    }

    public SheetView getSheetView()
    {
        return sheetView;
    }

    public void setSheetView(SheetView value)
    {
        sheetView = value;
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    public void setFrozen(boolean value)
    {
        frozen = value;
    }

    public PointInt getTopLeft()
    {
        return topLeft;
    }

    public void setTopLeft(PointInt value)
    {
        topLeft = value;
    }

    public PointInt getBottomRight()
    {
        return bottomRight;
    }

    public void setBottomRight(PointInt value)
    {
        bottomRight = value;
    }

    public BoolProperty getSelected()
    {
        return selected;
    }

    public StringProperty getSource()
    {
        return source;
    }

    public boolean referencesSheet()
    {
        // True only when the source string is set and contains the text sheet=.
        if (source != null && source.getValue() != null)
            return source.getValue().contains("sheet=");
        return false;
    }

    /**
     * Does work only when there are more widths than column formats. Each width index without a
     * format then becomes a one-column range at position ii + 1, carrying the entry's firstCol and
     * width, plus its style when styleIndex is not -1. Example: with three widths and findColumn
     * returning a format only for index 0, indices 1 and 2 become new ranges 2 to 2 and 3 to 3.
     */
    public void applyColFormats()
    {
        if (colWidths.size() > colFormats.count()) {
            for (int ii = 0; ii < colWidths.size(); ++ii) {
                if (colFormats.findColumn(ii) == null) {
                    ColWidth cw = colWidths.get(ii);
                    ColumnInfos.ColumnRange colr = colFormats.addColumn(cw.firstCol, cw.width, ii + 1, ii + 1);
                    if (cw.styleIndex != -1)
                        colr.getStyle().setValue(cw.styleIndex);
                }
            }
        }
    }

    /**
     * Set the width of a column.
     *
     * @param col   0 base column.
     * @param first the first column using this column width
     * @param width width of the column.
     */
    public void setColWidth(final int col, final int first, final int width)
    {
        // Pads the list with default-width entries whose firstCol is 0 up to index col, then
        // appends or overwrites. For example, with two entries, setColWidth(4, 4, 500) adds
        // defaults at 2 and 3 and the new width at 4.
        while (colWidths.size() < col)
            colWidths.add(new ColWidth(0, DEFAULT_COL_WIDTH));
        if (colWidths.size() == col)
            colWidths.add(new ColWidth(first, width));
        else
            colWidths.set(col, new ColWidth(first, width));
    }

    /**
     * Get the column width of a column.
     *
     * @param col 0 based index of the column we want the width of.
     * @return width of the column.
     */
    public ColWidth getColWidth(final int col)
    {
        // Unlike getColWidthValue, an index past the end of the list throws
        // IndexOutOfBoundsException.
        return colWidths.get(col);
    }

    /**
     * Get the column width of a column.
     *
     * @param col 0 based index of the column we want the width of.
     * @return width of the column.
     */
    public int getColWidthValue(final int col)
    {
        // Columns never set fall back to DEFAULT_COL_WIDTH.
        return col < colWidths.size() ? colWidths.get(col).width : DEFAULT_COL_WIDTH;
    }

    public int getColWidthCount()
    {
        return colWidths.size();
    }

    public ColWidth[] getColWidths()
    {
        return colWidths.toArray(new ColWidth[colWidths.size()]);
    }

    public void setColWidths(ColWidth[] value)
    {
        // Replaces every entry with the array's entries in the same order, keeping the same
        // ColWidth objects.
        colWidths.clear();
        Collections.addAll(colWidths, value);
    }

    public void truncateColWidths(int count)
    {
        if (colWidths.size() <= count)
            return; // already uses fewer than this max.

        // Drops every entry from index count on, so count entries remain, and trimToSize releases
        // the spare capacity.
        colWidths.subList(count, colWidths.size()).clear();
        colWidths.trimToSize();
    }

    @Override
    public String toString()
    {
        return "{worksheet:" + name + "}";
    }

    /**
     * Each non-null props field is taken as the same object, while null ones keep the defaults
     * from the field initializers; name stays null if props gives none.
     */
    public ElementWorksheet(WorksheetProps props) {
        super(props);
        if(props.rowHeight!=null)
            rowHeight = props.rowHeight;
        if(props.hidden!=null)
            hidden = props.hidden;
        if(props.visible!=null)
            visible = props.visible;
        if(props.startRow!=null)
            startRow = props.startRow;
        if(props.startCol!=null)
            startCol = props.startCol;
        if(props.scale2!=null)
            scale2 = props.scale2;
        if(props.frozen!=null)
            frozen = props.frozen;
        if(props.topLeft!=null)
            topLeft = props.topLeft;
        if(props.bottomRight!=null)
            bottomRight = props.bottomRight;
        if(props.colWidths!=null)
            colWidths = props.colWidths;
        if(props.colFormats!=null)
            colFormats = props.colFormats;
        if(props.cellRanges!=null)
            cellRanges = props.cellRanges;
        if(props.sharedStrings!=null)
            sharedStrings = props.sharedStrings;
        if(props.selected!=null)
            selected = props.selected;
        if(props.source!=null)
            source = props.source;
        if(props.records!=null)
            records = props.records;
        if(props.name!=null)
            name = props.name;
    }

    /**
     * Both section copy hooks route to copy, which ignores its arguments.
     */
    @Override
    public ElementSection copySection(int paraCount, int level) {
        return copy(paraCount, level);
    }

    @Override
    public Element duplicate(int paraCount, int level) {
        return copy(paraCount, level);
    }

    /**
     * This is used to define a particular cell-range.
     */
    public static class CellRange implements Serializable, Comparable {
        private PointInt start;
        private PointInt end;

        /**
         * Arguments are row then column, while PointInt takes x then y, hence the swapped order
         * below.
         */
        public CellRange(final int y, final int x)
        {
            start = new PointInt(x, y);
            end = new PointInt(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public CellRange(CellRange range)
        {
            Diagnostics.check();
            start = new PointInt(range.start);
            end = new PointInt(range.end);
        }

        public PointInt getStart()
        {
            return start;
        }

        public PointInt getEnd()
        {
            return end;
        }

        public void setEnd(final int y, final int x)
        {
            end = new PointInt(x, y);
        }

        /**
         * Orders by start row, then start column, then end row and end column in descending order,
         * so among ranges starting at the same cell the larger one comes first. Example: two
         * ranges both starting at row 1 column 1 and ending at row 9 and row 3 put the row-9 one
         * first. Only ranges equal in all four values compare equal.
         */
        @Override
        public int compareTo(Object obj)
        {
            CellRange b = (CellRange)obj;
            int ret = start.getY() - b.start.getY();
            if (ret != 0)
                return ret;
            ret = start.getX() - b.start.getX();
            if (ret != 0)
                return ret;
            ret = b.end.getY() - end.getY();
            if (ret != 0)
                return ret;
            ret = b.end.getX() - end.getX();
            return ret;
        }
    }

    /**
     * This is the definition of a single column width.
     */
    public static class ColWidth implements Serializable {
        private int firstCol;
        private int width;
        /**
         * A value of -1 means no style; applyColFormats copies the index into a column format only
         * when it differs from -1.
         */
        private int styleIndex;

        ColWidth(int first, int wid)
        {
            firstCol = first;
            width = wid;
            styleIndex = -1;
        }

        public int getFirstCol()
        {
            return firstCol;
        }

        public int getWidth()
        {
            return width;
        }

        public int getStyleIndex()
        {
            return styleIndex;
        }

        public void setStyleIndex(int value)
        {
            styleIndex = value;
        }
    }

    /**
     * This defines data about how a sheetView opens in Excel.
     */
    public static final class SheetView implements Serializable {
        /**
         * Shared by SheetView and Pane as the top-left cell when none is set.
         */
        private static final CellRanges.CellRef DEFAULT_TOP_LEFT = new CellRanges.CellRef(0, 0);

        public final Boolean showFormulas;
        public final Boolean showGridlines;
        public final Boolean showRowColHeaders;
        public final Boolean showZeros;
        public final Boolean rightToLeft;
        public final Boolean tabSelected;
        public final Boolean showRuler;
        public final CellRanges.CellRef topLeftCell;
        public final Integer zoomScale;

        public final Pane pane;

        public SheetView(final Boolean showFormulas, final Boolean showGridlines, final Boolean showRowColHeaders,
                final Boolean showZeros, final Boolean rightToLeft, final Boolean tabSelected, final Boolean showRuler,
                final CellRanges.CellRef topLeftCell, final Integer zoomScale, final Pane pane)
        {
            this.showFormulas = showFormulas;
            this.showGridlines = showGridlines;
            this.showRowColHeaders = showRowColHeaders;
            this.showZeros = showZeros;
            this.rightToLeft = rightToLeft;
            this.tabSelected = tabSelected;
            this.showRuler = showRuler;
            this.topLeftCell = topLeftCell;
            this.zoomScale = zoomScale;
            this.pane = pane;
        }

        public SheetView(SheetView source)
        {
            showFormulas = source.showFormulas;
            showGridlines = source.showGridlines;
            showRowColHeaders = source.showRowColHeaders;
            showZeros = source.showZeros;
            rightToLeft = source.rightToLeft;
            tabSelected = source.tabSelected;
            showRuler = source.showRuler;
            topLeftCell = source.topLeftCell;
            zoomScale = source.zoomScale;
            pane = source.pane;
        }

        /**
         * Every boolean getter except isShowFormulas reports true when unset, rightToLeft and tabSelected included.
         */
        public boolean isShowFormulas()
        {
            return showFormulas == null ? false : showFormulas;
        }

        public boolean isShowGridlines()
        {
            return showGridlines == null ? true : showGridlines;
        }

        public boolean isShowRowColHeaders()
        {
            return showRowColHeaders == null ? true : showRowColHeaders;
        }

        public boolean isShowZeros()
        {
            return showZeros == null ? true : showZeros;
        }

        public boolean isRightToLeft()
        {
            return rightToLeft == null ? true : rightToLeft;
        }

        public boolean isTabSelected()
        {
            return tabSelected == null ? true : tabSelected;
        }

        public boolean isShowRuler()
        {
            return showRuler == null ? true : showRuler;
        }

        public CellRanges.CellRef getTopLeftCell()
        {
            return topLeftCell == null ? DEFAULT_TOP_LEFT : topLeftCell;
        }

        /**
         * An unset zoom is reported as 100.
         */
        public int getZoomScale()
        {
            return zoomScale == null ? 100 : zoomScale;
        }

        /**
         * This defines data about how a Pane opens in Excel.
         */
        public static final class Pane implements Serializable {
            public final String activePane;
            public final String state;
            public final CellRanges.CellRef topLeftCell;
            public final Float xSplit;
            public final Float ySplit;

            public Pane(final String activePane, final String state, final CellRanges.CellRef topLeftCell, final Float xSplit,
                    final Float ySplit)
            {
                this.activePane = activePane;
                this.state = state;
                this.topLeftCell = topLeftCell;
                this.xSplit = xSplit;
                this.ySplit = ySplit;
            }

            public Pane(Pane source)
            {
                activePane = source.activePane;
                state = source.state;
                topLeftCell = source.topLeftCell;
                xSplit = source.xSplit;
                ySplit = source.ySplit;
            }

            public CellRanges.CellRef getTopLeftCell()
            {
                return topLeftCell == null ? DEFAULT_TOP_LEFT : topLeftCell;
            }

            /**
             * An unset split reads as 0.
             */
            public float getXSplit()
            {
                return xSplit == null ? 0 : xSplit;
            }

            public float getYSplit()
            {
                return ySplit == null ? 0 : ySplit;
            }
        }
    }
}
