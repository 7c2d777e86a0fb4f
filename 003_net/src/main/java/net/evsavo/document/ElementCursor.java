package net.evsavo.document;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;

/**
 * ElementCursor is a special Iterator of a body that keeps track of its position in a table and its relationship as an element of
 * some kind (if it is not part of the body of the document).
 */
public class ElementCursor implements ListIterator {
    /** Current position on this element. */
    private BODY_MODE mode;
    /** If this iterator is for a table, the table or null. */
    private ElementTable table;
    /** If this iterator is for a table, the row in the table (-1 before the first row). */
    private int rowIndex;
    /** If this iterator is for a table, the cell in the row (-1 before the first cell). */
    private int cellIndex;
    /** Sub index of this body; -1 by default. */
    private int subIndex = -1;
    /** Nesting depth of this body; -1 by default. */
    private int depth = -1;
    /** The element whose body this iterates, or null. */
    private ElementContainer owner;
    /** Iterator over the current body, or null while at table level. */
    private ListIterator iterator;
    /** The current body list, or null while at table level. */
    private ElementList bodyList;
    /** Position of the mark - or -2 if no mark. */
    private int mark;
    /** The maximum number of elements remaining to return. */
    private int remaining;
    /** 0 while cells remain; 1 after a cell end (row end due); 2 after the row end; 4 after an owner's end element. */
    private int rowEndState;
    /** Arbitrary data. */
    private Object tag;
    /** True once the end element of the current body has been returned. */
    private boolean ended;

    private ElementCursor() {
    }

    /**
     * Shares the body iterator and list with the source, and mark is not carried over; copy()
     * replaces the shared iterator.
     */
    private ElementCursor(ElementCursor hd) {
        this.table = hd.table;
        this.rowIndex = hd.rowIndex;
        this.cellIndex = hd.cellIndex;
        this.iterator = hd.iterator;
        this.bodyList = hd.bodyList;
        this.ended = hd.ended;
        this.rowEndState = hd.rowEndState;
        this.tag = hd.tag;
        this.subIndex = hd.subIndex;
        this.depth = hd.depth;
        this.owner = hd.owner;
        this.remaining = hd.remaining;
        mode = hd.mode;
    }

    /**
     * Construct an iterator (at the beginning) for a plain body of this section.
     */
    public ElementCursor(ElementList pBodyList) {
        // In a plain body the indexes stay 0 and there is no table or owner, so no end element
        // follows the last element.
        this.table = null;
        this.cellIndex = 0;
        this.rowIndex = 0;
        this.iterator = pBodyList.listIterator();
        bodyList = pBodyList;
        rowEndState = 0;
        tag = null;
        owner = null;
        remaining = Integer.MAX_VALUE;
        mode = BODY_MODE.START;
    }

    /**
     * Construct an iterator for a plain body of this section at the given position.
     */
    public ElementCursor(ElementList pBodyList, int pos, int pRemaining) {
        this.table = null;
        this.cellIndex = 0;
        this.rowIndex = 0;
        // pos must be between 0 and the list size. Mode is CONTENT because the cursor starts
        // inside the body, and at most pRemaining elements are returned.
        this.iterator = pBodyList.listIterator(pos);
        bodyList = pBodyList;
        rowEndState = 0;
        tag = null;
        owner = null;
        remaining = pRemaining;
        mode = BODY_MODE.CONTENT;
    }

    /**
     * Construct an iterator for a body for something other than a table.
     */
    public ElementCursor(ElementContainer owner) {
        this.owner = owner;
        this.bodyList = this.owner.getElementBody();
        this.iterator = this.bodyList.listIterator();
        this.table = null;
        this.cellIndex = 0;
        this.rowIndex = 0;
        this.rowEndState = 0;
        this.tag = null;
        remaining = Integer.MAX_VALUE;
        mode = BODY_MODE.START;
    }

    /**
     * Construct an iterator (at the beginning) for a table.
     */
    public ElementCursor(ElementTable table) {
        // With indexes at -1 and no body iterator, the first next() returns row 0.
        this.table = table;
        this.cellIndex = -1;
        this.rowIndex = -1;
        this.iterator = null;
        this.bodyList = null;
        this.rowEndState = 0;
        this.tag = null;
        owner = null;
        remaining = Integer.MAX_VALUE;
        mode = BODY_MODE.TABLE_START;
    }

    public ElementContainer getOwner() {
        return owner;
    }

    public ElementList getBodyList() {
        return bodyList;
    }

    public boolean isPlainBody() {
        // Only field and textbox owners make a body non-plain; other owners, such as blocks, still
        // count as plain.
        return (null == this.table && !(this.owner instanceof ElementField) && !(this.owner instanceof ElementTextbox));
    }

    public boolean isFloating() {
        if (owner instanceof ElementTextbox)
            return true;
        if (null != table && table.isAbsPositioned())
            return true;
        return false;
    }

    /**
     * Returns true if this iterator is for a table or for the body of an owner element.
     * If false, it means it is in a plain body.
     *
     * @see #getOwner()
     */
    public boolean hasOwner() {
        if (null == this.table && null == this.owner)
            return false;
        return true;
    }

    /**
     * Returns the sub index of this body; -1 by default.
     */
    public int getSubIndex() {
        return subIndex;
    }

    public void setSubIndex(int subIndex) {
        this.subIndex = subIndex;
    }

    /**
     * Returns the nesting depth of this body; -1 by default.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Sets the nesting depth of this body.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    void setMode(BODY_MODE mode) {
        this.mode = mode;
    }

    /**
     * Returns true if the cursor is at the start of a body, a table or a row.
     */
    public boolean isAtStart() {
        return mode == BODY_MODE.START || mode == BODY_MODE.TABLE_START || mode == BODY_MODE.ROW_START;
    }

    /**
     * Returns true if the cursor is at the end of a body, a table or a row.
     */
    public boolean isAtEnd() {
        return mode == BODY_MODE.END || mode == BODY_MODE.TABLE_END || mode == BODY_MODE.ROW_END;
    }

    public boolean isInTable() {
        return null != table;
    }

    /**
     * Returns the table this iterator is pointing at, or null if not in a table.
     */
    public ElementTable getTable() {
        return table;
    }

    /**
     * Returns the row this iterator is pointing at. Only valid in a table.
     */
    public ElementRow getCurrentRow() {
        // Only valid after a row has been returned; rowIndex is -1 before that.
        return table.getRow(rowIndex);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /**
     * Returns the cell this iterator is pointing at. Only valid in a table.
     */
    public ElementCell getCurrentCell() {
        return getCurrentRow().getCell(cellIndex);
    }

    public int getCellIndex() {
        return cellIndex;
    }

    public ListIterator getIterator() {
        return iterator;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Return the maximum width the current element may take. In a cell this is the cell width minus the cell spacing,
     * the left/right padding and half the left/right borders.
     *
     * @param section Section in which the element is. Needed only if the current element is not in a cell or block as it uses
     *                the text width of the section as the result.
     */
    public int measureWidth(ElementSection section) {
        if (isInTable()) {
            ElementCellProps cellProps = getCurrentCell().getProps();
            // Cell width minus cell spacing, left and right padding, and half of each non-nil side
            // border. For example 2000 - 20 - 100 - 100 - 30/2 - 30/2 = 1750. Integer division
            // drops odd halves, so a 15-wide border removes 7.
            int width = cellProps.getWidth().getWidthTwips() - getTable().getProps().getCellSpacing().getWidthTwips() - cellProps.getPadding().getLeft() - cellProps.getPadding().getRight();
            if (!cellProps.getBorder().getLeft().isNil())
                width -= (cellProps.getBorder().getLeft().getTrueWidth() / 2);
            if (!cellProps.getBorder().getRight().isNil())
                width -= (cellProps.getBorder().getRight().getTrueWidth() / 2);
            return width;
        }
        if (owner instanceof ElementBlock) {
            DebugTrace.trace();
            return ((ElementBlock) owner).getWidth().getValue();
        }
        return section.getTextWidth();
    }

    @Override
    public boolean hasNext() {
        // remaining counts calls to next(), including calls that throw.
        if (remaining <= 0)
            return false;
        if (null != iterator && iterator.hasNext())
            return true;
        // After the body runs out, an owner or table body still yields one synthetic end element.
        if (!ended && null != iterator) {
            if (null != owner)
                return true;
            if (null != table)
                return true;
        }
        if (null == table)
            return false;
        // A row with no cells fails this test, since -1 < -1 is false. No cell and no row end
        // follow it, only the next row.
        if (rowIndex >= 0 && cellIndex < getCurrentRow().getNumCells() - 1)
            return true;
        // The last cell's end has been returned, so a row end is due.
        if (1 == rowEndState)
            return true;
        if (rowIndex < table.getNumRows() - 1)
            return true;

        return false;
    }

    public Element peekElement() throws NoSuchElementException {
        if (null != iterator && iterator.hasNext())
            return (Element) bodyList.get(iterator.nextIndex());
        if (!ended && null != iterator) {
            if (null != owner)
                return owner.createElementEnd();
            if (null != table)
                //if in a cell this one is a fake one and not part of the actual table.
                return new ElementCellEnd(getCurrentCell());
        }
        if (null == table)
            return null;
        if (rowIndex >= 0 && cellIndex < getCurrentRow().getNumCells() - 1)
            return getCurrentRow().getCell(cellIndex + 1);
        if (1 == rowEndState) {
            return new ElementRowEnd(getCurrentRow());
        }
        if (rowIndex < table.getNumRows() - 1)
            return table.getRow(rowIndex + 1);

        return null;
    }

    @Override
    public Element next() {
        Element el;
        // Decremented before any check, so a throwing call still uses up one of the remaining
        // elements.
        remaining--;

        if (null != iterator && iterator.hasNext()) {
            mode = BODY_MODE.CONTENT;
            return (Element) iterator.next();
        }

        if (!ended && null != iterator) {
            // ended makes the end element appear once per body. Entering a new cell or calling
            // seek(int) clears it.
            ended = true;
            if (null != owner) {
                rowEndState = 4;
                mode = BODY_MODE.END;
                return owner.createElementEnd();
            } else {
                // For a two-cell row the sequence is Row, Cell, content, CellEnd, Cell, content,
                // CellEnd, RowEnd. Cell-end state 1 only produces a row end once no cells remain.
                rowEndState = 1;
                mode = BODY_MODE.END;
                return new ElementCellEnd(getCurrentCell());
            }
        }
        if (null == table)
            throw new NoSuchElementException("past end of body in non-table body");

        // The next cell is checked before the row end, so state 1 yields a RowEnd only after the
        // last cell.
        if (rowIndex >= 0 && cellIndex < getCurrentRow().getNumCells() - 1) {
            rowEndState = 0;
            cellIndex++;
            el = getCurrentCell();
            bodyList = ((ElementCell) el).getBody();
            this.iterator = bodyList.listIterator();
            ended = false;
            mode = BODY_MODE.START;
            return el;
        }

        if (1 == rowEndState) {
            rowEndState = 2;
            mode = BODY_MODE.ROW_END;
            return new ElementRowEnd(getCurrentRow());
        }

        if (rowIndex < table.getNumRows() - 1) {
            rowIndex++;
            cellIndex = -1;
            el = getCurrentRow();
            rowEndState = 0;
            mode = BODY_MODE.ROW_START;
            return el;
        }
        throw new NoSuchElementException("past end of table");
    }

    public ElementCursor copy() {
        ElementCursor ret = new ElementCursor(this);
        // A fresh iterator at the same index lets the copy advance without moving this cursor;
        // both still share the same list.
        if (null != this.iterator)
            ret.iterator = this.bodyList.listIterator(this.iterator.nextIndex());
        return ret;
    }

    /**
     * Remembers the current position in the body.
     */
    public void mark() {
        // At table level there is no body position, and -2 makes seek() do nothing.
        this.mark = (null != iterator ? iterator.nextIndex() : -2);
    }

    /**
     * Returns to the position remembered by {@link #mark()}, if any.
     */
    public void seek() {
        // Unlike seek(int), this leaves ended unchanged.
        if (mark != -2)
            iterator = bodyList.listIterator(mark);
    }

    /**
     * Moves to the given position in the current body.
     */
    public void seek(int ndx) {
        iterator = bodyList.listIterator(ndx);
        // Clearing ended means the body's end element will be returned again once the end is
        // reached.
        ended = false;
    }

    @Override
    public boolean hasPrevious() {
        // These delegates work only while a body iterator exists; at table level iterator is null.
        return iterator.hasPrevious();
    }

    @Override
    public Element previous() {
        return (Element) iterator.previous();
    }

    @Override
    public int nextIndex() {
        return iterator.nextIndex();
    }

    @Override
    public int previousIndex() {
        return iterator.previousIndex();
    }

    @Override
    public void remove() {
        iterator.remove();
    }

    public void set(Element o) {
        iterator.set(o);
    }

    public void addElement(Element o) {
        iterator.add(o);
    }

    /**
     * Inserts the element before the last returned one and moves past it again.
     */
    public void insertAt(Element el) {
        // For [A, B, C] after B was returned, the result is [A, el, B, C] with the cursor after B.
        // The final next() also uses up one of the remaining elements and sets mode to CONTENT.
        if (iterator.hasPrevious())
            previous();
        addElement(el);
        next();
    }

    @Override
    public void add(Object o) {
        addElement((Element) o);
    }

    @Override
    public void set(Object o) {
        set((Element) o);
    }


    // ----------------- body mode ---------------

    public enum BODY_MODE {
        /**
         * At the beginning of a body (plain body, owner body or cell body).
         */
        START,

        /**
         * At the beginning of a table, before its first row.
         */
        TABLE_START,

        /**
         * A row of the table has just been returned.
         */
        ROW_START,

        /**
         * An element of the body has just been returned.
         */
        CONTENT,

        /**
         * The end element of a body (cell end or owner end) has just been returned.
         */
        END,

        /**
         * At the end of a table.
         */
        TABLE_END,

        /**
         * The end of a row has just been returned.
         */
        ROW_END,
    }
}
