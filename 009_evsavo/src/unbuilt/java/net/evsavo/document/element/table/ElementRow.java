package net.evsavo.document.element.table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.model.RowProps;
import net.evsavo.env.Diagnostics;

public class ElementRow extends Element implements IElementPageBreak {
    public static final int MODE_NEW = 0;
    public static final int MODE_COPY = 1;
    public static final int MODE_CLEAR = 2;

    protected ElementRowProps rowProps;

    private int rowIndex;
    private boolean headerRow;
    private boolean cantSplit;
    private int gridSpan;
    private boolean hidden;

    private ElementRow previousPageBreak;
    private ElementRow nextPageBreak;

    // the bounds of the row (layout results).
    private RectangleInt bounds;

    // -1 until computed.
    private int cachedBottomBorder;
    private int cachedTopBorder;

    /**
     * A raw list that makes the owning row the parent of each cell added through any add or addAll
     * method. Adding anything other than an ElementCell throws ClassCastException.
     */
    public static class CellList extends ArrayList {
        private ElementRow owner;

        CellList(ElementRow owner) {
            this.owner = owner;
        }

        CellList(int size, ElementRow owner) {
            super(size);
            this.owner = owner;
        }

        @Override
        public void removeRange(int fromIndex, int toIndex) {
            // Overridden to make removeRange public; ArrayList declares it protected.
            super.removeRange(fromIndex, toIndex);
        }

        public boolean addCell(ElementCell cell) {
            boolean status = super.add(cell);
            cell.setParent(owner);
            return status;
        }

        public void addCell(int index, ElementCell cell) {
            super.add(index, cell);
            cell.setParent(owner);
        }

        @Override
        public boolean addAll(Collection c) {
            // Parents are set only after the elements have been added.
            boolean status = super.addAll(c);
            Iterator itr = c.iterator();
            for (; itr.hasNext();) {
                ElementCell cell = (ElementCell)itr.next();
                cell.setParent(owner);
            }
            return status;
        }

        @Override
        public boolean addAll(int index, Collection c) {
            boolean status = super.addAll(index, c);
            Iterator itr = c.iterator();
            for (; itr.hasNext();) {
                ElementCell cell = (ElementCell)itr.next();
                cell.setParent(owner);
            }
            return status;
        }

        @Override
        public void add(int index, Object c) {
            addCell(index, (ElementCell)c);
        }

        @Override
        public boolean add(Object c) {
            return addCell((ElementCell)c);
        }
    }

    private CellList cellList;

    private boolean repeated;

    /**
     * A cheaper clone method for internal usage. Does not clone the cellList and instead just allows sharing the
     * list amongst cloned instances. Does not follow the page break links (ie. stored in previousPageBreak and nextPageBreak).
     *
     * @param source the source row used to clone from.
     */
    protected ElementRow(ElementRow source) {
        // The cell list is shared, not copied, so adding or removing cells in one row changes the
        // other. The page break links start null.
        super(source);
        rowProps = source.rowProps;
        rowIndex = source.rowIndex;
        headerRow = source.headerRow;
        cantSplit = source.cantSplit;
        gridSpan = source.gridSpan;
        this.cellList = source.cellList;
        // A new RectangleInt is built from the source's, so laying out the copy leaves the
        // source's bounds alone.
        bounds = new RectangleInt(source.bounds);
        hidden = source.hidden;

        cachedTopBorder = source.cachedTopBorder;
        cachedBottomBorder = source.cachedBottomBorder;
    }

    /**
     * A trivial default constructor with an empty cellList.
     */
    public ElementRow() {
        initDefaults();
        cellList = new CellList(this);
    }

    /**
     * A trivial constructor with some default capacity for the cellList. May be zero.
     * @param cellCapacity number of cells for which capacity needs to be guaranteed.
     */
    public ElementRow(int cellCapacity) {
        initDefaults();
        // Only a positive capacity is passed on, since ArrayList rejects a negative initial
        // capacity.
        if (cellCapacity > 0)
            cellList = new CellList(cellCapacity, this);
        else
            cellList = new CellList(this);
    }

    /**
     * Internal constructor that sets up default values for each member variable.
     */
    private void initDefaults() {
        // Caches at -1 make the border widths get computed on first use.
        this.rowProps = new ElementRowProps(this);

        rowIndex = -1;
        headerRow = false;
        cantSplit = false;
        gridSpan = 0;

        bounds = new RectangleInt();
        hidden = false;
        cachedBottomBorder = -1;
        cachedTopBorder = -1;
    }

    /**
     * Clone constructor. Preserves parent-child relationships:
     *
     * <ul>
     *   <li>propsMode: rowProps</li>
     *   <li>cellMode: cellList (cell elements and their body elements)</li>
     * </ul>
     *
     * Does not follow the page break links (ie. stored in previousPageBreak and nextPageBreak)
     * @param source the source to clone.
     * @param propsMode the mode to use when cloning properties (rowProps).
     * @param cellMode the mode to use when cloning cells.
     */
    public ElementRow(ElementRow source, int propsMode, int cellMode) {
        super(source);
        rowIndex = source.rowIndex;
        headerRow = source.headerRow;
        cantSplit = source.cantSplit;
        gridSpan = source.gridSpan;
        bounds = new RectangleInt(source.bounds);
        hidden = source.hidden;

        switch (propsMode) {
            case MODE_NEW:
                Diagnostics.trap();
                rowProps = new ElementRowProps(this);
                cachedBottomBorder = -1;
                cachedTopBorder = -1;
                break;

            case MODE_COPY:
            // Mode 3 is handled as MODE_COPY.
            case 3:
                rowProps = new ElementRowProps(this, source.rowProps);
                cachedTopBorder = source.cachedTopBorder;
                cachedBottomBorder = source.cachedBottomBorder;
                break;

            default:
                break;
        }

        switch (cellMode){
            case MODE_NEW:
                // MODE_NEW keeps only the capacity, which gives a row with no cells.
                this.cellList = source.getCellCount() > 0 ? new CellList(source.getCellCount(), this) : new CellList(this);
                break;

            case MODE_COPY:
            case 3:
                this.cellList = source.getCellCount() > 0 ? new CellList(source.getCellCount(), this) : new CellList(this);

                //clone the contents of each cell by hand.
                for(Iterator itr = source.cellList.iterator(); itr.hasNext();) {
                    ElementCell cell = (ElementCell) itr.next();
                    // Deep copies of the cells go through addCell, which makes this row their
                    // parent.
                    this.cellList.addCell(new ElementCell(cell, true, true));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Creates a copy of this row. The row properties and the cells are copied according to the given modes.
     * @return a clone of this instance.
     */
    public ElementRow cloneWith(int propsMode, int cellMode) {
        // This starts from the protected copy, which shares rowProps and the cell list. Each mode
        // below replaces whichever of them must be separate.
        ElementRow clone = new ElementRow(this);

        // A propsMode outside these cases, MODE_CLEAR included, keeps rowProps shared with this
        // row.
        switch (propsMode) {
            case MODE_NEW:
                clone.rowProps = new ElementRowProps(clone);
                clone.cachedBottomBorder = -1;
                clone.cachedTopBorder = -1;
                break;

            case MODE_COPY:
            case 3:
                clone.rowProps = new ElementRowProps(clone, this.rowProps);
                clone.cachedTopBorder = cachedTopBorder;
                clone.cachedBottomBorder = cachedBottomBorder;
                break;

            default:
                break;
        }

        // Any other cellMode, MODE_CLEAR included, throws, so the clone never keeps the shared
        // cell list.
        switch (cellMode){
            case MODE_NEW:
                clone.cellList = this.getCellCount() > 0 ? new CellList(this.getCellCount(), clone) : new CellList(clone);
                break;

            case MODE_COPY:
            case 3:
                clone.cellList = this.getCellCount() > 0 ? new CellList(this.getCellCount(), clone) : new CellList(clone);
                for(Iterator itr = cellList.iterator(); itr.hasNext();){
                    ElementCell cell = (ElementCell) itr.next();
                    // Cells are copied with the same propsMode and with cell mode 3.
                    ElementCell cellClone = cell.copy(propsMode, 3);
                    clone.cellList.addCell(cellClone);
                }
                break;
            default:
                throw new IllegalArgumentException("illegal copy mode "+cellMode);
        }

        return clone;
    }

    /**
     * After making a copy, the rowProps object is shared between rows. This makes sure it is unique.
     */
    public void makePropsUnique() {
        // This is needed after cloneWith with a propsMode that keeps rowProps shared, or after the
        // protected copy constructor. Later edits then affect only this row.
        rowProps = new ElementRowProps(this, rowProps);
    }

    /**
     * Sets the row's bounds to 0.
     */
    @Override
    public void resetLayout() {
        super.resetLayout();
        bounds.zero();
    }

    //-----------------------------------------------------------------------------------------------------
    // ELEMENT_ROW - Properties
    //-----------------------------------------------------------------------------------------------------

    /**
     * @see net.evsavo.document.element.Element#getType()
     */
    @Override
    public int getType() {
        return 16;
    }

    /**
     * @return the previous row in the chain of broken rows for pagination. Will be null if none exists.
     */
    public ElementRow getPreviousRow() {
        return this.previousPageBreak;
    }

    /**
     * @param row the previous row in the chain of broken rows for pagination.
     */
    @Override
    public void setPreviousPageBreak(Element row) {
        // Null is accepted; any element that is not a row throws ClassCastException.
        this.previousPageBreak = (ElementRow) row;
    }

    /**
     * @return a reference to the next row in the chain of broken rows for pagination.
     */
    public ElementRow getNextRow() {
        return this.nextPageBreak;
    }

    /**
     * @param nextRow a reference to the next row in the chain of broken rows for pagination.
     */
    @Override
    public void setNextPageBreak(Element nextRow) {
        this.nextPageBreak = (ElementRow) nextRow;
    }

    //-----------------------------------------------------------------------------------------------------
    // ELEMENT_ROW - Methods
    //-----------------------------------------------------------------------------------------------------

    /**
     * Gets this row's parent, which must be a table.
     * @return the parent element (a table).
     */
    public ElementTable getTable() {
        return (ElementTable) this.getParent();
    }

    /**
     * With reuseProps, the values are written into the existing props object, so any row sharing
     * that object sees the change; otherwise a new object is made. Cells are replaced only when
     * copyCells is true. Border caches and page break links are not copied.
     */
    public void copyFrom(ElementRow copyFrom, boolean copyCells, boolean reuseProps) {
        if (reuseProps) {
            this.rowProps.copyFrom(copyFrom.rowProps);
        } else {
            this.rowProps = new ElementRowProps(this, copyFrom.rowProps);
        }
        rowIndex = copyFrom.rowIndex;
        headerRow = copyFrom.headerRow;
        cantSplit = copyFrom.cantSplit;
        gridSpan = copyFrom.gridSpan;
        hidden = copyFrom.hidden;
        bounds = new RectangleInt(copyFrom.bounds);

        if (copyCells) {
            this.cellList = copyFrom.getCellCount() > 0 ? new CellList(copyFrom.getCellCount(), this) : new CellList(this);

            //clone the contents of each cell by hand.
            for(Iterator itr = copyFrom.cellList.iterator(); itr.hasNext();) {
                ElementCell cell = (ElementCell) itr.next();
                this.cellList.addCell(new ElementCell(cell, true, true));
            }
        }
    }

    /**
     * A convenience accessor for the rows properties.
     * @return the row's properties object.
     */
    public ElementRowProps getRowProps() {
        return rowProps;
    }

    /**
     * @return the row index of this row within its table.
     */
    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Gets the row index of this row within its owning table, taking into account this
     * table's offset and header row count.
     *
     * @return the row index of this row within its owning table.
     */
    public int getAbsoluteRowIndex() {
        // This requires a parent table. Header rows keep their own index. In a table with a
        // previous table, e.g. offset 10 with 2 header rows, rowIndex 5 gives 13.
        ElementTable table = getTable();
        ElementTable previous = table.getPreviousTable();
        if (previous == null) {
            return this.rowIndex;
        } else {
            int headerRowCount = table.getHeaderRows();
            if (rowIndex < headerRowCount) {
                return this.rowIndex;
            } else {
                return table.getOffset() + rowIndex - headerRowCount;
            }
        }
    }

    /**
     * Internal use only.
     * @param index the row index this row will be assigned.
     */
    public void setRowIndex(int index) {
        this.rowIndex = index;
    }

    /**
     * @return true if this is a row in the header that will be repeated, false otherwise.
     */
    public boolean isHeaderRow() {
        return headerRow;
    }

    /**
     * Internal use only.
     * @param isHeader true if this is a row in the header that will be repeated.
     */
    public void setHeaderRow(boolean isHeader) {
        this.headerRow = isHeader;
    }

    /**
     * @return - true if this row is hidden.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Set whether this row hidden or not.
     *
     * @param hidden - if true the row should be hidden.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Adds a cell to the end of the row.
     * @param cell ElementCell to be added to the row.
     */
    public void addCell(ElementCell cell) {
        cell.setParent(this);
        cellList.addCell(cell);
    }

    /**
     * Inserts a cell at the specified index (0-based, etc.)
     * @param index position at which to insert the given cell.
     * @param cell ElementCell to be added to the row.
     */
    public void insertCell(int index, ElementCell cell) {
        cell.setParent(this);
        cellList.addCell(index, cell);
    }

    /**
     * Remove a range of cells from the list of cells in this row, starting with a given index.
     *
     * @param fromIndex index of the cell from which removal begins, inclusive.
     * @param size number of cells to remove, starting from fromIndex.
     */
    public void removeCells(int fromIndex, int size) {
        // Each removal uses the same index because later cells shift left. A size of 0 or less
        // removes nothing.
        while (size-- > 0) {
            cellList.remove(fromIndex);
        }
    }

    /**
     * Strips the soft elements from all the cell's in this row, recursively.
     */
    @Override
    public void stripSoftElements() {
        for(Iterator itr = cellList.iterator(); itr.hasNext();) {
            ElementCell cell = (ElementCell) itr.next();
            cell.stripSoftElements();
        }
    }

    /**
     * Removes one column at the given column. A cell spanning a single column is removed, a wider cell
     * has its column span reduced by one.
     * @param atColumn the column at which to remove a cell.
     */
    public void removeCellAtColumn(int atColumn) {
        int index = cellIndexAtColumn(atColumn);
        // An index of -1 or the cell count means there is no cell at that column.
        if (index < 0 || getCellCount() <= index) {
            return;
        }
        ElementCell cell = getCell(index);
        if (cell.getColSpan() == 1) {
            Diagnostics.trap(cell.isMerged());
            removeCells(index, 1);
        } else {
            Diagnostics.trap();
            Diagnostics.trap(cell.isMerged());
            cell.setColSpan(cell.getColSpan() - 1);
        }
    }

    /**
     * Splits this row at the given columns. The cells covering the given column range are moved into a new row;
     * a cell that straddles the start column is split in two.
     *
     * @param startColumn the column index at which to start keeping cells.
     * @param columnCount the number of columns of cells to keep.
     * @param widths a list of widths for the columns to be rendered.
     * @param sourceRow the row whose first cell becomes the merge target of a split merged cell, may be null.
     * @return a new row containing whatever cells and properties were meant to be split.
     */
    public ElementRow splitRow(int startColumn, int columnCount, List<ColumnAutoWidth> widths, ElementRow sourceRow) {
        // The tail starts with a copy of this row's properties and bounds but with no cells. Mode
        // 3 copies the props the same way MODE_COPY does.
        ElementRow tailRow = new ElementRow(this, 3, ElementRow.MODE_NEW);

        // This is read before anything changes. It is the width of the whole row, and it is used
        // at the end to scale both rows' bounds widths.
        float originalTwips = tailRow.rowProps.getEffectiveDimensions().getTwips();
        int removeTwips = 0;
        // This sums the widths of the columns to the right of the kept range. That sum is taken
        // off the tail's trailing space when the range reaches this row's end.
        for(int pos=startColumn+columnCount; pos<widths.size(); ++pos) {
            removeTwips += widths.get(pos).getColumnWidth();
        }

        Diagnostics.trap(getRowProps().getCellsBefore() != 0);
        int cellIndex, rtf=0;
        // This walks the spans until it reaches the cell containing startColumn; rtf is then the
        // offset of startColumn inside that cell. E.g. spans 2,3,1 with startColumn 3 stop at cell
        // 1 with rtf 1. cellsBefore is not counted here.
        for(cellIndex=0, rtf=startColumn; cellIndex<getCellCount(); ++cellIndex) {
            int width = getCell(cellIndex).getColSpan();
            if (width > rtf) {
                break;
            }
            rtf -= width;
        }

        //Removes and moves the cells into the new row.
        if (cellIndex < getCellCount()) {
            // startColumn falls inside a cell, so that cell is split. The left part keeps rtf
            // columns and the copy takes the rest, e.g. a span of 3 with rtf 1 becomes 1 and 2.
            if (rtf > 0 ) {
                ElementCell cell = getCell(cellIndex);
                ElementCell newCell = new ElementCell(cell,false, true);

                newCell.setColSpan(cell.getColSpan() - rtf);
                cell.setColSpan(rtf);

                // The copy's merge target is replaced by the first cell of sourceRow, or by that
                // cell's own target. Without a sourceRow holding cells, a copy of the old target
                // is used.
                if (newCell.hasMergeTarget()) {
                    ElementCell mt;
                    if ((sourceRow != null) && (sourceRow.getCellCount() > 0)) {
                        mt = sourceRow.getCell(0);
                        if (mt.hasMergeTarget()) {
                            mt = mt.getMergeTarget();
                        }
                    } else {
                        Diagnostics.trap();
                        mt = new ElementCell(newCell.getMergeTarget(), false, true);
                    }
                    newCell.setMergeTarget(mt);
                }
                int widthOfFirstCell = 0;
                // Column indexes past the end of widths add nothing to the width.
                for (int col = startColumn-rtf; col < startColumn-rtf+cell.getColSpan(); ++col) {
                    if (widths.size() > col) {
                        widthOfFirstCell += widths.get(col).getColumnWidth();
                    }
                }
                cell.getProps().dimensions.setTwipsAndWidth(widthOfFirstCell);

                int widthOfSecondCell = 0;
                for (int col = startColumn-rtf+cell.getColSpan(); col < startColumn-rtf + cell.getColSpan() +newCell.getColSpan(); ++col) {
                    if (widths.size() > col) {
                        widthOfSecondCell += widths.get(col).getColumnWidth();
                    }
                }
                newCell.getProps().dimensions.setTwipsAndWidth(widthOfSecondCell);
                // The copy is inserted right after the left part and made current, so the move
                // loop below starts with it.
                cellList.addCell(cellIndex+1, newCell);
                cellIndex++;
            }

            // This moves whole cells until columnCount columns are covered. A last cell wider than
            // what remains is still moved, which leaves columnCount negative. Each cell is removed
            // here before tailRow.addCell makes tailRow its parent.
            for(; columnCount>0 && cellIndex<getCellCount(); ) {
                ElementCell cell = getCell(cellIndex);
                cellList.remove(cellIndex);
                tailRow.addCell(cell);
                columnCount -= cell.getColSpan();
            }

            Diagnostics.trap(rowProps.getTwipsBefore() != 0);
            // The tail starts at the kept range, so it carries no leading space.
            tailRow.rowProps.setTwipsBefore(0);

            // When the kept range reaches this row's end, this row loses its trailing space. The
            // tail's trailing space is then cut by removeTwips, but not below 0.
            if (startColumn + columnCount >= getTotalColumns()) {
                rowProps.setTwipsAfter(0);
                tailRow.rowProps.setTwipsAfter( Math.max(0, tailRow.rowProps.getTwipsAfter() - removeTwips));
            } else {
                tailRow.rowProps.setTwipsAfter(0);
            }
        } else {
            //no cell in the range - the new row only carries cells after.
            tailRow.rowProps.setCellsAfter(columnCount);
            // The tail holds only empty space, and its twipsAfter is the width of the range: e.g.
            // two columns of 500 give 1000. This row's trailing space and trailing cells are
            // reduced by the same amounts, not below 0.
            int wholeRowWidth = 0;
            for (int col = startColumn; (col < (startColumn + columnCount)) && (col < widths.size()); ++col) {
                wholeRowWidth += widths.get(col).getColumnWidth();
            }
            tailRow.rowProps.setTwipsAfter(wholeRowWidth);

            rowProps.setTwipsAfter(Math.max(0, rowProps.getTwipsAfter()-tailRow.rowProps.getTwipsAfter()));
            rowProps.setCellsAfter(Math.max(0, rowProps.getCellsAfter()-tailRow.rowProps.getCellsAfter()));
        }
        //update the widths of both rows to their new totals.
        rowProps.dimensions.setTwipsAndWidth(this.getTotalTwips());

        // Both rows' widths are recomputed from their cells and their before and after space once
        // the moves are done.
        tailRow.rowProps.dimensions.setTwipsAndWidth(tailRow.getTotalTwips());

        // Bounds widths scale by each row's share of the original width. With 9000 twips
        // originally and 6000 left here, a bounds width of 900 becomes 600. The tail's bounds
        // began as a copy of this row's, so both scale from the same width.
        float inputTotal = rowProps.getEffectiveDimensions().getTwips();
        float scale = inputTotal / originalTwips;
        this.bounds.width = (int) (scale * this.bounds.width);

        scale = tailRow.rowProps.getEffectiveDimensions().getTwips() / originalTwips;
        tailRow.bounds.width = (int) (scale * tailRow.bounds.width);

        return tailRow;
    }

    /**
     * @return the bounds (layout results).
     */
    public RectangleInt getBounds() {
        return this.bounds;
    }

    /**
     * Updates the bounds (layout results) of this row and of the rows of any tables nested in its cells.
     * @param table the table this row belongs to.
     */
    public void updateBounds(ElementTable table) {
        //first the inner tables
        for(int i=0; i<cellList.size(); ++i) {
            // Rows of nested tables are updated first, because their bounds are read below when
            // this row's content extent is measured.
            ListIterator itr = getCell(i).getBody().listIterator();

            for(; itr.hasNext();) {
                Element elem = (Element) itr.next();
                if (elem.getType() == 15) {
                    ElementTable elemTable = (ElementTable) elem;
                    for(int j=0; j<elemTable.getRowCount(); ++j) {
                        ElementRow elemRow = elemTable.getRow(j);
                        elemRow.updateBounds(elemTable);
                    }
                }
            }
        }

        /* Determine the lowest top and the highest bottom of the content of the cells.
        * Vertically merged cells are ignored unless they are the last of the merge. */
        int padTop, padBottom, lowestTop=2147483646, maximum = 0;
        // lowestTop starts near Integer.MAX_VALUE and maximum at 0. If no paragraph or nested row
        // is seen, maximum stays below lowestTop and the row is treated as empty below.
        for(int i=0; i<cellList.size(); ++i) {
            ElementCell cell = getCell(i);
            if (cell.isRowSpanStart()) {
                continue; //not down the length of the vertical merge
            }

            if ((cell.hasMergeTarget()) && (!cell.isMergeLast())) {
                continue; //not down the length of the vertical merge
            }

            // A cell reached through its merge target reads the target's body. It contributes only
            // its bottom, not its top.
            boolean horizontal = cell.hasMergeTarget();
            if (horizontal) {
                cell = cell.getMergeTarget();
            }

            //stop at the first element that is not a section break or a table row without grid span.
            boolean theCellIsBlankExceptSecBreaks = true;

            // The scan of a cell stops after a nested row with a non-zero grid span, or after a
            // break of a type other than 5. Other element types are ignored.
            for(ListIterator itr = cell.getBody().listIterator(); itr.hasNext() && theCellIsBlankExceptSecBreaks;) {
                Element elem = (Element) itr.next();
                switch (elem.getType()) {
                    case 15:
                        ElementTable elemTable = (ElementTable) elem;
                        for(int j=0; j<elemTable.getRowCount(); ++j) {
                            ElementRow elemRow = elemTable.getRow(j);
                            RectangleInt rect = elemRow.getBounds();
                            maximum = Math.max(maximum, rect.y + rect.height);
                            if (!horizontal) {
                                lowestTop = Math.min(lowestTop, rect.y);
                            }
                            if (elemRow.getGridSpan() != 0) {
                                theCellIsBlankExceptSecBreaks = false;
                            }
                        }
                        break;
                    case 6:
                        ElementPara para = (ElementPara) elem;
                        RectangleInt rect = para.getBounds();
                        // A paragraph's bottom includes its spacing after.
                        maximum = Math.max(maximum, rect.y + rect.height + para.getProps().getSpacingAfter().resolveTwips(0, null));
                        if (!horizontal) {
                            lowestTop = Math.min(lowestTop, rect.y);
                        }
                        break;
                    case 1:
                        ElementBreak brk = (ElementBreak) elem;
                        if (brk.getBreakType() != 5) {
                            theCellIsBlankExceptSecBreaks = false;
                        }
                        break;
                }
            }
        }

        //the largest padding of the table and of its cells.
        padTop = table.getProps().getCellMargins().getTop();
        padBottom = table.getProps().getCellMargins().getBottom();
        // Every cell counts toward the padding, including cells skipped in the loop above.
        for(int i=0; i<getCellCount(); ++i) {
            ElementCellProps cellProps = getCell(i).getProps();
            padTop = Math.max(padTop, cellProps.getCellMargins().getTop());
            padBottom = Math.max(padBottom, cellProps.getCellMargins().getBottom());
        }

        if (maximum < lowestTop) {
            //empty row.
            if (maximum > bounds.y)
                bounds.setBottom(maximum);

            // A height of 0 leaves the bounds as they are, with no padding added.
            if (getRowProps().getHeight() == 0) {
                return;
            }
            // A positive height is a minimum: the bounds grow by the amount the content falls
            // short of it.
            if (getRowProps().getHeight() > 0) {
                if (maximum < getRowProps().getHeight())
                    getBounds().height += getRowProps().getHeight()-maximum;
            } else {
                //a negative height is an exact height.
                getBounds().height = -getRowProps().getHeight();
                // E.g. a height of -400 with padding of 100 at top and bottom gives a height of
                // 600.
                getBounds().height += padTop + padBottom;
            }
        } else {
            // The row spans its content's extent, widened by its top border above and its bottom
            // border below, then by the padding. E.g. a content height of 500 with borders of 20
            // and 30 and padding of 50 and 50 becomes 650.
            bounds.y = lowestTop;
            bounds.setBottom(maximum);

            int padding = getTopBorderWidth();
            bounds.y -= padding;
            bounds.height += padding + getBottomBorderWidth();

             bounds.height += padTop + padBottom;
        }
    }

    /**
     * @return the cell iterator.
     */
    public ListIterator getCellListIterator() {
        return cellList.listIterator();
    }

    /**
     * Clears the list of cells in this row.
     */
    public void clearCells() {
        cellList.clear();
    }

    /**
     * @return an iterator to run over all the cells in the row.
     */
    public Iterator<ElementCell> cellIterator() {
        return cellList.iterator();
    }

    /**
     * @param position 0-based position of the cell to retrieve.
     * @return the cell at the given (0-based) position in the list of cells.
     */
    public ElementCell getCell(int position) {
        return (ElementCell) cellList.get(position);
    }

    /**
     * Finds the starting column of a given cell.
     *
     * @param cellIndex the cell index.
     * @return column that the cell starts at.
     */
    public int startColumnOf(int cellIndex) {
        // With cellsBefore 1 and spans 2,1,3, cell 2 starts at column 4.
        int startColumn = getRowProps().getCellsBefore();
        for(int i=0; i<cellIndex; ++i) {
            startColumn += getCell(i).getColSpan();
        }
        return startColumn;
    }

    /**
     * Finds the cell index for a given column. If behind start of all cells, returns zero.
     * If after end of last cell, returns list length.
     *
     * @param column the column to look for.
     * @return  the cell index.
     */
    public int cellIndexAtColumn(int column) {
        // This subtracts spans until the column is reached. With cellsBefore 1 and spans 2,1,3,
        // column 4 gives 2 (the start of the third cell) and column 2 gives 0 (inside the first
        // cell).
        int cellIndex = 0, columns = column - getRowProps().getCellsBefore();
        while (columns > 0) {
            if (cellIndex >= getCellCount()) {
                return getCellCount();
            }
            columns -= getCell(cellIndex++).getColSpan();
        }
        // A negative remainder means the column lies inside the previous cell. A column before
        // cellsBefore also lands here and gives -1.
        if (columns < 0) {
            return cellIndex-1;
        }

        //at start of named cell
        return cellIndex;
    }

    /**
     * Gets the cell at the given column.
     *
     * @param column the column to look for.
     * @return the cell at the index returned by cellIndexAtColumn.
     */
    public ElementCell getCellAtColumn(int column) {
        // This throws IndexOutOfBoundsException when cellIndexAtColumn gives -1 or the cell count.
        int cellIndex = cellIndexAtColumn(column);
        return getCell(cellIndex);
    }

    /**
     * @return the last cell in this row.
     */
    public ElementCell getLastCell() {
        // This throws IndexOutOfBoundsException on a row with no cells.
        return (ElementCell) cellList.get(cellList.size()-1);
    }

    /**
     * @return the number of cells in this row.
     */
    public int getCellCount() {
        return cellList.size();
    }

    /**
     * @return the total number of columns spanned by the cells in this row.
     */
    public int getTotalColumns() {
        int columns = 0;
        for(int i=0; i<cellList.size(); ++i) {
            columns += getCell(i).getColSpan();
        }
        return columns;
    }

    /**
     * @return the total number of twips in this row, including twipsBefore and twipsAfter.
     */
    public int getTotalTwips() {
        // E.g. 100 before, 200 after and cells of 1000 and 2000 give 3300.
        int twipsTotal = rowProps.getTwipsBefore() + rowProps.getTwipsAfter();
        for(int i=0; i<cellList.size(); ++i) {
            ElementCellProps cellProps = getCell(i).getProps();
            twipsTotal += cellProps.getEffectiveDimensions().getTwips();
        }
        return twipsTotal;
    }

    /**
     * @param findCell search for this cell with an Id matching.
     * @return the index of findCell in this row, or -1.
     */
    public int indexOfCell(ElementCell findCell) {
        for(int i=0; i<getCellCount(); ++i) {
            // Cells match by reference id, so a copy carrying the same id also matches.
            if (getCell(i).getReferenceId() == findCell.getReferenceId())
                return i;
        }
        return -1;
    }

    /**
     * @param findCell search for this cell with an Id matching.
     * @return the width in twips of the cells before findCell in this row, or -1.
     */
    public int startWidthOf(ElementCell findCell) {
        // This sums the effective widths of the preceding cells, without twipsBefore: cells of
        // 1000 and 1500 before it give 2500.
        int totalWidth = 0;
        for(int i=0; i<getCellCount(); ++i) {
            ElementCell cell = getCell(i);
            if (cell.getReferenceId() == findCell.getReferenceId())
                return totalWidth;
            totalWidth += cell.getProps().getEffectiveDimensions().getTwips();
        }
        return -1;
    }

    /**
     * @param object instance of the second row to find equals with.
     * @return true if the properties, cantSplit, gridSpan, hidden and bounds match; cells are not compared, try sameCellsAs
     */
    @Override
    public boolean equals(Object object) {
        // rowIndex, headerRow, repeated and the cells are not compared.
        if (!(object instanceof ElementRow)) {
            return false;
        }
        ElementRow row = (ElementRow) object;

        if (!row.rowProps.equals(rowProps))
            return false;

        if (row.cantSplit != this.cantSplit)
            return false;

        if (row.gridSpan != this.gridSpan)
            return false;

        if (row.hidden != this.hidden)
            return false;

        if (!row.bounds.equals(bounds))
            return false;

        return true;
    }

    /**
     * Does this row hold the same cell instances as the other row?
    */
    public boolean sameCellsAs(ElementRow otherRow) {
        if (otherRow.getCellCount() != getCellCount())
            return false;

        for(int i=0; i<cellList.size(); ++i) {
            // Cells are compared by identity, not by equals.
            if (getCell(i) != otherRow.getCell(i))
                return false;
        }
        return true;
    }

    /**
     * Instances that equal will have an identical hash code.
     */
    @Override
    public int hashCode() {
        // This uses rowProps and bounds, both of which are compared in equals. The hash changes
        // whenever the props or the bounds change, e.g. on layout.
        return rowProps.hashCode() ^ bounds.hashCode();
    }

    /**
     * Copies this row, replacing the copy of the last cell with a duplicate of this row's last cell.
     */
    public ElementRow copyWithLastCell() {
        // The copy uses mode 3 props and copied cells. Its copy of the last cell is then replaced
        // by the duplicateCell of this row's last cell. A row without cells is returned exactly as
        // copied.
        ElementRow row = new ElementRow(this, 3, ElementRow.MODE_COPY);

        if (row.cellList.size() > 0) {
            row.cellList.remove(row.cellList.size()-1);
            row.addCell(getLastCell().duplicateCell());
        }

        return row;
    }

    /**
     * Determines the top border width of the row: the widest top border of its cells, where a cell's border
     * is the winner against the bottom border of the cell above it in the previous row. The result is cached.
     *
     * @return the widest row top border width of all cells in this row.
     */
    public int getTopBorderWidth() {
        // -1 means not yet computed. Once set, the cached value is returned even if neighbouring
        // rows or borders change later, until the cache holds -1 again.
        if (cachedTopBorder != -1) {
            return cachedTopBorder;
        }

        ElementTable table = (ElementTable) getParentOfType(15);
        ElementRow otherRow = null;
        if (table != null) {
            // The first row has no row above. Rows are looked up by rowIndex in the direct parent
            // table, so rowIndex must match the row's position there.
            otherRow = rowIndex == 0 ? null : getTable().getRow(rowIndex-1);
            //top cell border is winner of inside or bottom cell of row above
        }

        int columnIndex = 0, borderWidth = 0;
        for(Iterator itr = cellList.iterator(); itr.hasNext();) {
            ElementCell cell1 = (ElementCell) itr.next();
            int topWidth = (cell1.getProps().getEffectiveBorder().getTop().getWidth());
            if (otherRow == null) {
                borderWidth = Math.max(borderWidth, topWidth);
            } else {
                // If the row above has no cell at this column (cellIndexAtColumn gives -1 or the
                // cell count), this cell's own top border counts.
                int cellIndex = otherRow.cellIndexAtColumn(columnIndex);
                if (cellIndex < 0 || (otherRow.getCellCount() <= cellIndex)) {
                    borderWidth = Math.max(borderWidth, topWidth);
                    columnIndex += cell1.getColSpan();
                    continue;
                }

                ElementCell cell2 = otherRow.getCell(cellIndex);
                // Where the cell above has the winning border, its bottom width counts instead of
                // this cell's top width.
                if (cell2.hasWinningBorder("bottom", cell1, "top")) {
                    topWidth = cell2.getProps().getEffectiveBorder().getBottom().getWidth();
                    borderWidth = Math.max(borderWidth, topWidth);
                } else {
                    borderWidth = Math.max(borderWidth, topWidth);
                }
                columnIndex += cell1.getColSpan();
            }
        }
        cachedTopBorder = borderWidth;
        return borderWidth;
    }

    /**
     * Determines the bottom border width of the row: the widest bottom border of its cells, where a cell's border
     * is the winner against the top border of the cell below it in the next row. The result is cached.
     *
     * @return the widest row bottom border width of all cells in this row.
     */
    public int getBottomBorderWidth() {
        if(cachedBottomBorder != -1) {
            return cachedBottomBorder;
        }

        ElementTable table = (ElementTable) getParentOfType(15);
        ElementRow otherRow = null;
        if (table != null) {
            // The last row by rowIndex has no row below.
            otherRow = rowIndex >= table.getRowCount() - 1 ? null : getTable().getRow(rowIndex+1);
            //bottom cell border is winner of inside or top cell of row below
        }

        int columnIndex = 0, borderWidth = 0;
        for(Iterator itr = cellList.iterator(); itr.hasNext();) {
            ElementCell cell1 = (ElementCell) itr.next();
            int bottomWidth = (cell1.getProps().getEffectiveBorder().getBottom().getWidth());
            if (otherRow == null) {
                borderWidth = Math.max(borderWidth, bottomWidth);
            } else {
                int cellIndex = otherRow.cellIndexAtColumn(columnIndex);
                if (cellIndex < 0 || otherRow.getCellCount() <= cellIndex) {
                    borderWidth = Math.max(borderWidth, bottomWidth);
                    columnIndex += cell1.getColSpan();
                    continue;
                }

                ElementCell cell2 = otherRow.getCell(cellIndex);
                // This mirrors getTopBorderWidth: the width of whichever border wins, this cell's
                // bottom or the lower cell's top, is counted.
                if (cell1.hasWinningBorder("bottom", cell2, "top")) {
                    borderWidth = Math.max(borderWidth, bottomWidth);
                } else {
                    bottomWidth = cell2.getProps().getEffectiveBorder().getTop().getWidth();
                    borderWidth = Math.max(borderWidth, bottomWidth);
                }
                columnIndex += cell1.getColSpan();
            }
        }
        cachedBottomBorder = borderWidth;
        return borderWidth;
    }

    /**
     * @return true if this row can not be split.
     */
    public boolean isCantSplit() {
        return cantSplit;
    }

    /**
     * @param cantSplit true if this row can not be split.
     */
    public void setCantSplit(boolean cantSplit) {
        this.cantSplit = cantSplit;
    }

    /**
     * @param gridSpan the new grid span value.
     */
    public void setGridSpan(int gridSpan) {
        this.gridSpan = gridSpan;
    }

    /**
     * @return the grid span value, 0 by default.
     */
    public int getGridSpan() {
        return gridSpan;
    }

    /**
     * Sets the properties of the given row as explicit properties of this row.
     *
     * @param diffElement the element with the changed properties.
     */
    @Override
    public void setDiffAsExplicit(Element diffElement) {
        // The diff element must be an ElementRow.
        getRowProps().fillFrom(((ElementRow) diffElement).getRowProps());
    }

    /**
     * @see net.evsavo.document.element.Element#toString
     */
    @Override
    public String toString() {
          return describe(0);
    }

    public String describe(int level) {
        StringBuffer report = new StringBuffer("           ");
        for (int i = 0; i < level; i++)
            report.append("               ");
        // cantSplit shows as "ColBrk" and a non-zero grid span as ",Brk:".
        report.append("row:").append(System.identityHashCode(this)).append("{").append(rowProps.toString()).append(cantSplit ? "ColBrk" : "").append
                (gridSpan != 0 ? ",Brk:" + gridSpan : "").append(",Rect:").append(bounds);
        report.append(",Cells:").append(cellList.size());
        return report.toString();
    }

    /**
     * Generates the Xml tags for this object.
     *
     * @return contents of this object as an Xml string of tags.
     */
    public String toXmlString() {
        StringBuilder xml = new StringBuilder();
        xml.append("<tr>");

        for(Iterator itr = cellList.iterator(); itr.hasNext();){
            ElementCell cell = (ElementCell) itr.next();
            xml.append(cell.toXmlString());
        }

        xml.append("</tr>");
        return xml.toString();
    }

    public void reverseCells() {
        // The cells are rebuilt into a new list, so a row sharing the old list keeps the old
        // order.
        ArrayList insideCells = cellList;

        cellList = (getCellCount() > 0 ? new CellList(getCellCount(), this) : new CellList(this));
        for(int i=insideCells.size()-1; i>=0; --i) {
            cellList.addCell((ElementCell) insideCells.get(i));
        }

        int colRef = 0;
        for(Iterator itr = cellList.iterator(); itr.hasNext();) {
            ElementCell cell = (ElementCell) itr.next();
            // Each cell gets its starting column, e.g. spans 2,1 reversed to 1,2 get 0 and 1.
            cell.setWidth(colRef);
            colRef += cell.getColSpan();
        }
    }

    public boolean allCellsBlank(boolean didDrawBorders) {
        for(Iterator itr = cellList.iterator(); itr.hasNext();){
             ElementCell cell = (ElementCell) itr.next();
             if (!cell.isBlank(didDrawBorders))
                 return false;
        }
        return true;
    }

    public boolean hasCells() {
        return getCellCount() > 0;
    }

    public boolean hasUnit() {
        return getRowProps().hasUnit();
    }

    public boolean isBreakRow() {
        // This is true only for a row with exactly one cell holding exactly one element, and that
        // element an ElementBreak.
        if ((getCellCount() == 1) && (getCell(0).getBody().size() == 1)) {
            return (getCell(0).getBody().get(0) instanceof ElementBreak);
        }
        return false;
    }

    @Override
    public String queryableName() {
        return "rows";
    }

    public void markRepeated() {
        this.repeated = true;
    }

    public boolean isRepeated() {
        return this.repeated;
    }

    @Override
    public void scale(ElementSection section, double scaleFactor) {
        // The width is scaled only for the 'd' dimension type; the bounds and the height are
        // always scaled.
        super.scale(section, scaleFactor);
        //do row properties
        if (rowProps.getEffectiveDimensions().getType() == 'd')
            rowProps.getEffectiveDimensions().setTwipsAndWidth(scaleWidth(rowProps.getEffectiveDimensions().getWidth(), scaleFactor));
        scaleRect(section, bounds, scaleFactor);
        rowProps.setHeight(Integer.valueOf(scaleWidth(rowProps.getHeight(), scaleFactor)));
    }

    /**
     * Creates a row from a submitted row.
     * @param model Important fields are used, others ignored.
     */
    public ElementRow(RowProps model) {
        // Only non-null model fields are taken. The others keep Java defaults, except bounds and
        // the border caches, which start as initDefaults sets them. A submitted bounds refers to
        // the model's own object.
        super(model);
        cachedBottomBorder = -1;
        cachedTopBorder = -1;
        if (model.rowIndex != null)
            rowIndex = model.rowIndex;
        if (model.headerRow != null)
            headerRow = model.headerRow;
        if (model.cantSplit != null)
            cantSplit = model.cantSplit;
        if (model.gridSpan != null)
            gridSpan = model.gridSpan;
        if (model.bounds != null)
            bounds = model.bounds;
        else
            bounds = new RectangleInt();
        if (model.hidden != null)
            hidden = model.hidden;
        if (model.row != null)
            previousPageBreak = model.row;
        if (model.nextRow != null)
            nextPageBreak = model.nextRow;
        if (model.repeated != null)
            repeated = model.repeated;

        rowProps = (model.rowProps != null) ? new ElementRowProps(this, model.rowProps) : new ElementRowProps(this);
        cellList = new CellList(this);
    }

    @Override
    public Element duplicate(int propsMode, int cellMode) {
        return cloneWith(propsMode, cellMode);
    }

    @Override
    public Element getNextPageBreak() {
        return getNextRow();
    }

    @Override
    public Element getPreviousPageBreak() {
        return getPreviousRow();
    }
}
