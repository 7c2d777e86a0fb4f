package net.evsavo.document;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.util.AssertException;

/**
 * A row of cells in a table.
 */
public class ElementRow extends Element {
    private static final long serialVersionUID = 2L;

    public static final int BREAK_NONE = 0;
    public static final int BREAK_HARD = 1;
    public static final int BREAK_SOFT = 2;

    private ElementRowProps props;
    private BoolProperty isHeader;
    private boolean breakWithin;
    private int pageBreak;
    /**
     * List of the cells
     */
    private ArrayList cellTable;

    private ArrayList rects;

    /**
     * 0,1,2- first, middle or last row. -1 if in not part of a band
     */
    private int rowBand;

    /**
     * Create a copy with its own list of the same cells, sharing the props and rects of the passed row.
     * This method cannot be over-ridden.
     *
     * @param row Row to copy.
     */
    private ElementRow(ElementRow row) {
        // Shares the rects list itself, so resetFormatting or addRect on either row changes both.
        props = row.props;
        isHeader = new BoolProperty(row.isHeader);
        breakWithin = row.breakWithin;
        pageBreak = row.pageBreak;
        // A new list holding the same cell objects; adding or removing cells here leaves the
        // source row's list unchanged.
        cellTable = new ArrayList(row.cellTable);
        rects = row.rects;
        rowBand = row.rowBand;
    }

    /**
     * Create an empty row.
     */
    public ElementRow() {
        props = new ElementRowProps();
        isHeader = new BoolProperty(false);
        breakWithin = false;
        pageBreak = BREAK_NONE;
        cellTable = new ArrayList<Element>();
        rects = new ArrayList();
        rowBand = -1;
    }

    /**
     * Create a new ElementRow. This method cannot be over-ridden.
     *
     * @param row       Row to duplicate.
     * @param withCells If true dup all cells as well.
     */
    public ElementRow(ElementRow row, boolean withCells) {
        // assign shares row's props and copies its rectangles. It leaves cellTable unset when
        // withCells is false, so an empty list is made here.
        assign(row, withCells, false);
        if (!withCells)
            cellTable = new ArrayList<Element>();
    }

    /**
     * Dup the element. The new element will reference any related elements (ElementNumber,
     * etc.) of the original element.
     *
     * @param withCells If true dup all cells as well.
     * @return the newly created element.
     */
    public Element copy(boolean withCells) {
        return new ElementRow(this, withCells);
    }

    /**
     * <p>Reset all formatting dimensions.</p>
     */
    public void resetFormatting() {
        super.resetFormatting();

        // Rows made by snapshot share this list and lose their rectangles too.
        rects.clear();
    }

    public int getTypeCode() {
        return 16;
    }

    public void assign(ElementRow row, boolean withCells, boolean createNewProps) {
        // With createNewProps the values go into this row's existing props object; otherwise both
        // rows share one props object and changes show in both.
        if (createNewProps)
            props.assign(row.props, Property.MODE_ASSIGN);
        else
            props = row.props;
        isHeader = new BoolProperty(row.isHeader);
        breakWithin = row.breakWithin;
        pageBreak = row.pageBreak;
        rowBand = row.rowBand;

        // Each rectangle is copied, so changing this row's rectangles leaves row's alone.
        rects = new ArrayList();
        for (Iterator it = row.rects.iterator(); it.hasNext(); )
            rects.add(new Rectangle((Rectangle) it.next()));


        // Without withCells this row keeps its current cell list.
        if (withCells) {
            cellTable = new ArrayList();
            for (ListIterator it = row.cellTable.listIterator(); it.hasNext(); ) {
                ElementCell cell = (ElementCell) it.next();
                // A new ElementCell is made for every cell rather than sharing row's.
                cellTable.add(new ElementCell(cell, true, true));
            }
        }
    }

    /**
     * Copy cells from another ElementRow, appending them to the end of this one (shallow copy).
     *
     * @param row ElementRow to copy cells from (shallow).
     */
    public void copyCells(ElementRow row) {
        // Appends the same cell objects; both rows then hold them.
        for (Iterator it = row.cellTable.iterator(); it.hasNext(); )
            cellTable.add(it.next());
    }

    public ElementRowProps getProps() {
        return props;
    }

    public BoolProperty getIsHeader() {
        return isHeader;
    }

    /**
     * Add a cell to the end of the row.
     *
     * @param cell Cell to add.
     */
    public void addCell(ElementCell cell) {
        cellTable.add(cell);
    }

    /**
     * Add a cell in the middle of the row.
     *
     * @param pos  Index to place the new cell at.
     * @param cell Cell to add.
     */
    public void addCell(int pos, ElementCell cell) {
        cellTable.add(pos, cell);
    }

    /**
     * Delete cells from the row.
     *
     * @param pos   Index of first cell to delete.
     * @param count Number of cells to delete.
     */
    public void deleteCells(int pos, int count) {
        // Each removal shifts later cells down, so the same index is removed count times: pos 1
        // and count 2 on a, b, c, d leave a, d. Fewer than count cells from pos throws.
        while (count-- > 0)
            cellTable.remove(pos);
    }

    /**
     * Create a row rectangle for this row.
     *
     * @param rect Rectangle of the row.
     */
    public void addRect(Rectangle rect) {
        rects.add(new Rectangle(rect));
    }

    /**
     * Get a row rectangle for this row.
     *
     * @param pg Page number.
     */
    public Rectangle getRect(int pg) {
        // Index 0 is the first page this row appears on.
        return (Rectangle) rects.get(pg);
    }

    /**
     * Get the last row rectangle for this row.
     */
    public Rectangle getLastRect() {
        // Throws if the row holds no rectangles.
        return (Rectangle) rects.get(rects.size() - 1);
    }

    /**
     * Delete row rectangles from this row.
     *
     * @param pos   Page to start at.
     * @param count Number of pages to delete.
     */
    public void deleteRect(int pos, int count) {
        while (count-- > 0)
            rects.remove(pos);
    }

    /**
     * Calculated the positions of the cells (in getRect()), etc.
     *
     * @param parent     Parent table of this row.
     * @param headerSize Height of headers on first page.
     */
    public void calcRect(ElementTable parent, int headerSize) {
        // lay out the rows of tables nested in the cells first
        for (int col = 0; col < cellTable.size(); col++) {
            // Nested rows need their rectangles before this row reads getRect and getNumPages from
            // them below.
            for (ListIterator it = getCell(col).getBody().listIterator(); it.hasNext(); ) {
                Element el = (Element) it.next();
                if (el.getTypeCode() == 15)
                    for (int r = 0; r < ((ElementTable) el).getNumRows(); r++)
                        ((ElementTable) el).getRow(r).calcRect((ElementTable) el, headerSize);
            }
        }

        int lastNumElements = 0;
        // Each pass lays out one page of the row, counted from the row's first page. The loop ends
        // only through a return, normally when a pass finds no content on its page.
        for (int loop = 3, page = 0; ; page++) {
            // Each page's rectangle keeps the x and width of the first one, so rects must hold at
            // least one entry before this is called. y starts just below Integer.MAX_VALUE to mean
            // no content top seen yet, and height collects the lowest content bottom.
            Rectangle rect = new Rectangle((Rectangle) rects.get(0));
            rect.y = Integer.MAX_VALUE - 1;
            rect.height = 0;
            int numElements = 0;

            for (int col = 0; col < cellTable.size(); col++) {
                int pageOffset = 0;
                ElementCell cell = getCell(col);
                // ignore this cell if it is vertical merged with cell above
                if (cell.isFirstVertMerged() || ((cell.isChildVertMerged() && (!cell.isLastVertMerged()))))
                    continue;
                // Only the last row of a vertical merge measures the merged content, so the
                // content's height lands on that row.
                boolean isVert = cell.isChildVertMerged();
                // pageOffset goes negative by the extra pages of the rows above that hold the
                // merge parent or other cells of the same merge, and by one more for each such row
                // with a break after. page - pageOffset then indexes the parent's content pages.
                if (isVert) {
                    boolean found = false;
                    for (int r = 0; r < parent.getNumRows(); r++) {
                        ElementRow row = parent.getRow(r);
                        // only the rows above this one count
                        if (row == this)
                            break;
                        if (!found) {
                            for (int c = 0; c < row.getNumCells(); c++) {
                                if (row.getCell(c) == cell.getVertMergeParent()) {
                                    found = true;
                                    pageOffset -= (row.getNumPages() - 1);
                                    if (row.getBreakAfter() != ElementRow.BREAK_NONE)
                                        pageOffset--;
                                    break;
                                }
                            }
                        } else {
                            for (int c = 0; c < row.getNumCells(); c++) {
                                if (row.getCell(c).getVertMergeParent() == cell.getVertMergeParent()) {
                                    pageOffset -= (row.getNumPages() - 1);
                                    if (row.getBreakAfter() != ElementRow.BREAK_NONE)
                                        pageOffset--;
                                    break;
                                }
                            }
                        }
                    }
                    cell = cell.getVertMergeParent();
                }

                // Stops once the remaining content starts on a later page than the one being laid
                // out.
                for (ListIterator it = cell.getBody().listIterator(); (it.hasNext()) && (pageOffset <= page); ) {
                    Element el = (Element) it.next();
                    numElements++;
                    switch (el.getTypeCode()) {
                        case 6: {
                            int i = page - pageOffset;
                            ElementPara para = (ElementPara) el;
                            // Paragraph pages outside this page are ignored; the paragraph's last
                            // page also counts its space after.
                            if ((0 <= i) && (para.getNumPages() > i)) {
                                Rectangle paraRect = para.getRect(i);

                                int height = paraRect.y + paraRect.height;
                                if (i == para.getNumPages() - 1)
                                    height += para.getProps().getSpaceAfter().getValue();

                                rect.height = Math.max(rect.height, height);
                                // On the first page of a merged cell the content began in an
                                // earlier row, so only its bottom counts and the top comes from
                                // the other cells.
                                if ((!isVert) || (page > 0)) {
                                    rect.y = Math.min(rect.y, paraRect.y);
                                    AssertException._assert(rect.y >= 0);
                                }
                            }
                            break;
                        }
                        case 15: {
                            ElementTable table = (ElementTable) el;
                            // first row in a vertically merged child cell on 2nd and later pages skips header
                            boolean skipHeader = (page > 0);
                            for (int r = 0; (r < table.getNumRows()) && (page >= pageOffset); r++) {
                                numElements++;
                                ElementRow row = table.getRow(r);
                                int offset = page - pageOffset;
                                if ((0 <= offset) && (offset < row.getNumPages())) {
                                    Rectangle rowRect = row.getRect(offset);
                                    rect.height = Math.max(rect.height, rowRect.y + rowRect.height);
                                    if ((!isVert) || (page > 0)) {
                                        // The first row counted on a later page starts higher by
                                        // the header height the table reports for it; skipHeader
                                        // is then cleared so later rows use their own top.
                                        int y = (skipHeader) ? rowRect.y - table.getTrueHeaderHeight(r) : rowRect.y;
                                        skipHeader = false;
                                        rect.y = Math.min(rect.y, y);
                                        AssertException._assert(rect.y >= 0);
                                    }
                                }

                                // Later nested rows start further on by this row's extra pages,
                                // plus one when a break follows it.
                                pageOffset += (row.getNumPages() - 1);
                                if (row.getBreakAfter() != ElementRow.BREAK_NONE)
                                    pageOffset++;
                            }
                            break;
                        }
                        case 1:
                            // Breaks of any type but 5 move the content after them to the next
                            // page.
                            if (((ElementBreak) el).getBreak() != ElementBreak.SOFT_COLUMN)
                                pageOffset++;
                            if ((pageOffset == page) && (rect.y == Integer.MAX_VALUE - 1))
                                continue;
                            break;
                    }
                }
            }

            // Padding is the largest of the table's and every cell's, including the cells skipped
            // above.
            int padTop = parent.getProps().getPadTop().getValue();
            int padBot = parent.getProps().getPadBottom().getValue();
            for (int col = 0; col < getNumCells(); col++) {
                ElementCellProps cprop = getCell(col).getProps();
                padTop = Math.max(padTop, cprop.getPadTop().getValue());
                padBot = Math.max(padBot, cprop.getPadBottom().getValue());
            }
            // A bottom above the top means nothing was placed on this page, which settles the
            // row's page count. The height property is then applied to the rectangles already
            // built.
            if (rect.height < rect.y) {
                if (props.getHeight().getValue() == 0)
                    return;
                int ht = 0;
                for (int p = 0; p < getNumPages(); p++)
                    ht += getRect(p).height;
                // A positive height is a minimum over all pages together: pages of 300 and 200
                // with a height of 720 grow the last page by 220.
                if (props.getHeight().getValue() > 0) {
                    if (ht < props.getHeight().getValue())
                        getLastRect().height += (props.getHeight().getValue() - ht);
                    return;
                } else {
                    if (getNumPages() == 1)
                        getLastRect().height = -props.getHeight().getValue();
                    else {
                        ht += props.getHeight().getValue();
                        if (ht < 0)
                            getLastRect().height -= ht;
                        else if (ht < getLastRect().height)
                            getLastRect().height -= ht;
                        else
                            getLastRect().height = Math.min(getLastRect().height, -props.getHeight().getValue());
                    }
                }

                // Padding is added only on this path; the positive-height path returns above
                // without it.
                getLastRect().height += (padTop + padBot);
                return;
            }

            // Turns the lowest bottom into a height measured from the highest top: top 200 and
            // bottom 900 give 700, before borders and padding widen it.
            rect.height -= rect.y;
            AssertException._assert(rect.y >= 0);
            // The rectangle includes the thickest top and bottom cell borders, so content must
            // start at least the top border width below 0.
            rect.y -= getMaxTopBorderWidth();
            AssertException._assert(rect.y >= 0);

            rect.height += getMaxTopBorderWidth() + getMaxBottomBorderWidth();
            rect.height += (padTop + padBot);

            // A later call overwrites the rectangles of an earlier layout instead of appending
            // more.
            if (rects.size() <= page)
                rects.add(rect);
            else
                rects.set(page, rect);

            if (numElements <= lastNumElements) {
                if (--loop < 0) {
                    AssertException._assert(false);
                    // we should never be here
                    return;
                }
                loop = 3;
            }
            lastNumElements = numElements;

        }
    }

    public int getNumPages() {
        return rects.size();
    }

    /**
     * Get an iterator for the cells. Do not change the list.
     *
     * @return An iterator for the cells in this row.
     */
    public ListIterator listIterator() {
        return cellTable.listIterator();
    }

    /**
     * Remove all cells from this row.
     */
    public void removeCells() {
        cellTable.clear();
    }

    /**
     * Get a cell.
     *
     * @param pos Index of the cell to return.
     * @return The cell.
     */
    public ElementCell getCell(int pos) {
        return (ElementCell) cellTable.get(pos);
    }

    /**
     * Return the index of a cell using the column it starts on (allowing for
     * horizontal cell merges).
     *
     * @param pos Column the cell starts on.
     * @return The column in the row.
     */
    public int getTrueCol(int pos) {
        // Sums the horizontal merge counts of the cells before pos: counts 2, 1, 3 and pos 2 give
        // column 3.
        int ret = 0;
        for (int ind = 0; ind < pos; ind++)
            ret += getCell(ind).getNumHorzMerge();
        return ret;
    }

    /**
     * Return the index of a cell using its column (allowing for horizontal cell merges).
     * Always returns the first column of the merge, even if it is invalid (for example in the
     * middle of the merge. call getTrueCol for the parameter.
     *
     * @param pos Column the cell starts (or is in the middle) on.
     * @return The index in the row.
     */
    public int getColIndex(int pos) {
        // Counts 2, 1, 3 and column 4 leave 2, then 1, then -2 after the third cell. A negative
        // rest means the column lies inside that cell, so index 2 is returned.
        int col = 0;
        while (pos > 0)
            pos -= getCell(col++).getNumHorzMerge();

        // if used across a horz merge, return the first column of the merge (never the last)
        if (pos < 0)
            col--;
        return col;
    }

    /**
     * Return the cell using is column (allowing for horizontal cell merges). Always returns the cell
     * that starts on the specified column. call getColIndex for the parameter.
     *
     * @param pos Column the cell starts (or is in the middle) on.
     * @return The cell.
     */
    public ElementCell getTrueCell(int pos) {
        return getCell(getColIndex(pos));
    }

    /**
     * Return the last cell in this row.
     *
     * @return Last cell in this row.
     */
    public ElementCell getLastCell() {
        return (ElementCell) cellTable.get(cellTable.size() - 1);
    }

    /**
     * Return number of cells in this row. Does not take into account horizontal merges.
     *
     * @return Number of cells in this row.
     */
    public int getNumCells() {
        return cellTable.size();
    }

    /**
     * The number of cells, but take into account horizontal merges.
     *
     * @return The number of cells. This may not be the same as the number of cell objects if any cells merge.
     */
    public int getTrueNumCells() {
        int ret = 0;
        for (int ind = 0; ind < cellTable.size(); ind++)
            ret += getCell(ind).getNumHorzMerge();
        return ret;
    }

    /**
     * Calculate the width of the row in twips: the indents before and after plus the widths of all cells.
     *
     * @return Width of the row.
     */
    public int calcRowWidth() {
        // Indents of 100 before and 50 after with cells of 1440 and 2880 give 4470.
        int ret = props.getTwipsBefore() + props.getTwipsAfter();
        for (int c = 0; c < cellTable.size(); c++)
            ret += getCell(c).getProps().getWidthTwips();
        return ret;
    }

    /**
     * Return the bounds of a cell on the last page of this row.
     *
     * @param cellIdx Index of the cell, -1 for the last cell.
     * @return Bounds of the cell.
     */
    public Rectangle getCellRect(int cellIdx) {
        if (cellIdx == -1)
            cellIdx = cellTable.size() - 1;

        // the bounds of the row on its last page
        Rectangle rect = getLastRect();

        // create a rect for the cell
        Rectangle cell = new Rectangle(rect);
        for (int col = 0; col < cellIdx; col++)
            cell.x += getCell(col).getProps().getWidthTwips();
        cell.width = getCell(cellIdx).getProps().getWidthTwips();

        return cell;
    }

    /**
     * Return the index of a cell.
     *
     * @param cell Cell to look for.
     * @return Index of the cell (-1, not found).
     */
    public int cellToInd(ElementCell cell) {
        for (int i = 0; i < getNumCells(); i++)
            if (getCell(i) == cell)
                return i;
        return -1;
    }

    /**
     * Return the horizontal position of a cell.
     *
     * @param cell Cell to look for.
     * @return Horizontal position (-1, not found).
     */
    public int cellToCol(ElementCell cell) {
        // Returns the twips offset of the cell's left edge, not a column count; cells are matched
        // by identity.
        int col = 0;
        for (int i = 0; i < getNumCells(); i++) {
            ElementCell test = getCell(i);
            if (test == cell)
                return col;
            col += test.getProps().getWidthTwips();
        }
        return -1;
    }

    /**
     * Returns the elementCell at the horizontal position 'pos', taking into account widths.
     *
     * @param pos The horizontal position to return the cell for.
     * @return The ElementCell at the horizontal position 'pos', the last cell if 'pos' is past the end.
     */
    public ElementCell colToCell(int pos) {
        int width = 0;
        for (int i = 0; i < getNumCells(); i++) {
            ElementCell test = getCell(i);
            width += test.getProps().getWidthTwips();
            // The comparison is strict, so a position on a boundary belongs to the next cell:
            // widths 1000 and 2000 put 999 in the first and 1000 in the second. An empty row
            // throws.
            if (width > pos)
                return test;
        }
        return getLastCell();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ElementRow))
            return false;
        ElementRow object2 = (ElementRow) obj;

        // Cells are not compared here; cellsAreEqual does that. Rectangles are compared by value.
        if (!object2.props.equals(props))
            return false;

        if (object2.isHeader.getValue() != isHeader.getValue())
            return false;

        if (object2.breakWithin != breakWithin)
            return false;

        if (object2.pageBreak != pageBreak)
            return false;

        if (object2.rowBand != rowBand)
            return false;

        if (object2.rects.size() != rects.size())
            return false;
        for (int ind = 0; ind < rects.size(); ind++) {
            Rectangle rect1 = object2.getRect(ind);
            Rectangle rect2 = getRect(ind);
            if ((rect1.x != rect2.x) || (rect1.y != rect2.y) || (rect1.width != rect2.width) || (rect1.height != rect2.height))
                return false;
        }

        return true;
    }

    /**
     * Compare the Elements in this row and in 'row'. Do not compare props, etc.
     *
     * @param row ElementRow to compare.
     * @return True if the cells are the same (not new cells but the same elements).
     */
    public boolean cellsAreEqual(ElementRow row) {
        // Only this row's cell count is walked: extra cells in row are ignored, and a shorter row
        // throws.
        for (int ind = 0; ind < cellTable.size(); ind++)
            if (getCell(ind) != row.getCell(ind))
                return false;
        return true;
    }

    public int hashCode() {
        // Uses only values that equals also compares, so equal rows hash alike.
        return props.hashCode() ^ rowBand ^ rects.size();
    }

    /**
     * Create a snapshot with its own cell list, where the last cell is replaced by its snapshot.
     */
    public ElementRow snapshot() {
        // Shares props and rects with this row; only the last cell is a new object.
        ElementRow ret = new ElementRow(this);
        if (ret.cellTable.size() > 0) {
            // replace the last cell with a snapshot of it
            ret.cellTable.remove(ret.cellTable.size() - 1);
            ret.addCell(getLastCell().snapshot());
        }
        return ret;
    }

    public int getMaxTopBorderWidth() {
        int ret = 0;
        for (Iterator it = cellTable.iterator(); it.hasNext(); ) {
            ElementCell cell = (ElementCell) it.next();
            Border border = cell.getProps().getTopBorder();
            // Borders of type 0 are skipped; an empty row gives 0.
            if (border.getType() != Border.NONE)
                ret = Math.max(ret, border.getWidth());
        }
        return ret;
    }

    public int getMinTopBorderWidth() {
        if (cellTable.size() == 0)
            return 0;

        int ret = Integer.MAX_VALUE;
        for (Iterator it = cellTable.iterator(); it.hasNext(); ) {
            ElementCell cell = (ElementCell) it.next();
            Border border = cell.getProps().getTopBorder();
            // A single cell whose border is of type 0 makes the minimum 0, as does an empty row.
            if (border.getType() == Border.NONE)
                return 0;
            ret = Math.min(ret, border.getWidth());
        }
        return ret;
    }

    public int getMaxBottomBorderWidth() {
        int ret = 0;
        for (Iterator it = cellTable.iterator(); it.hasNext(); ) {
            ElementCell cell = (ElementCell) it.next();
            Border border = cell.getProps().getBottomBorder();
            if (border.getType() != Border.NONE)
                ret = Math.max(ret, border.getWidth());
        }
        return ret;
    }

    public int getMinBottomBorderWidth() {
        if (cellTable.size() == 0)
            return 0;

        int ret = Integer.MAX_VALUE;
        for (Iterator it = cellTable.iterator(); it.hasNext(); ) {
            ElementCell cell = (ElementCell) it.next();
            Border border = cell.getProps().getBottomBorder();
            if (border.getType() == Border.NONE)
                return 0;
            ret = Math.min(ret, border.getWidth());
        }
        return ret;
    }

    /**
     * @return Whether the row breaks within.
     */
    public boolean isBreakWithin() {
        return breakWithin;
    }

    /**
     * Set whether the row breaks within.
     *
     * @param newVal true to break within this row.
     */
    public void setBreakWithin(boolean newVal) {
        breakWithin = newVal;
    }

    /**
     * Set the page break put after this row.
     *
     * @param pageBreak Page break or BREAK_NONE for none,
     */
    public void setBreakAfter(int pageBreak) {
        this.pageBreak = pageBreak;
    }

    /**
     * @return The page break put after this row, BREAK_NONE for none.
     */
    public int getBreakAfter() {
        return pageBreak;
    }

    /**
     * Return which row in the band this row is.
     *
     * @return 0,1,2- first, middle or last row. -1 if in not part of a band
     */
    public int getRowBand() {
        return rowBand;
    }

    /**
     * Set which row we are in the band.
     *
     * @param val Row- 0,1,2- first, middle or last row. -1 if in not part of a band
     */
    public void setRowBand(int val) {
        rowBand = val;
    }

    public String toString() {
        return toString(0);
    }

    public String toString(int level) {
        StringBuffer ret = new StringBuffer("           ");
        for (int i = 0; i < level; i++)
            ret.append("               ");
        ret.append("row:").append(System.identityHashCode(this)).append("{").append(props.toString()).append((breakWithin) ? "ColBrk" : "");
        ret.append((pageBreak != 0) ? "," + "Brk:" + pageBreak : "");
        ret.append(",Rects:").append(rects.size()).append('[').append((isHeader.getValue()) ? ",HEADER" : "");
        for (ListIterator it = rects.listIterator(); it.hasNext(); )
            ret.append(((Rectangle) it.next()).toString()).append(";");
        ret.append("],Cells:").append(cellTable.size()).append('[');
        for (Iterator it = cellTable.iterator(); it.hasNext(); )
            ret.append("\n").append(((ElementCell) it.next()).toString(level));

        ret.append("]}");
        return ret.toString();
    }

    public void reverseCells() {
        // A new list is built in reverse. The old list is left as it was, so iterators taken
        // before still see the original order.
        ArrayList newlist = cellTable;
        cellTable = new ArrayList(newlist.size());
        for (int i = newlist.size() - 1; i >= 0; i--)
            cellTable.add(newlist.get(i));
    }
}
