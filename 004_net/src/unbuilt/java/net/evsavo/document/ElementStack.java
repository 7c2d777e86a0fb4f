package net.evsavo.document;

import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.util.AssertException;

/*
How the ElementStack works:
    There is one TableCursor for the body of the document (idx 0) and one for each table, field or textbox
    we are currently within. The innermost (last) TableCursor is the one we are working in.

    When a table, field, textbox or row ends, its cursor is popped and, if the two last elements of the
    parent list are equal tables, the second is merged into the first.
*/

public class ElementStack {

    // the cursors - there is 1 for the body ([0]) and 1 for each table, field or textbox we are in.
    private LinkedList cursors = new LinkedList();

    // the current section.
    private ElementSection currentSection = null;

    /**
     * Constructor used only by copy().
     */
    private ElementStack() {
    }

    /**
     * Constructor.
     *
     * @param body LinkedList containing the body of the document (the bottom TableCursor).
     * @param section The current section.
     */
    public ElementStack(LinkedList body, ElementSection section) {
        // The body cursor is index 0 and every other cursor is pushed above it, so depth() starts
        // at 1.
        cursors.add(new TableCursor(body));
        currentSection = section;
    }

    /**
     * Pushes a cursor for the given table on the stack and moves it to its end.
     *
     * @param table Table to push on stack
     */
    public void pushTable(ElementTable table) {
        cursors.add(new TableCursor(table));
        // The cursor is moved to the table's end so that later inserts go after the table's
        // existing content.
        currentCursor().seekEnd();
    }

    /**
     * Changes the current position in the table list to the given row and cell.
     *
     * @param row   The index (counting from 0) of the row to be moved to
     * @param cell  The index (counting from 0) of the cell to be moved to
     */
    public void setPosition(int row, int cell) {
        currentCursor().setPosition(row, cell);
    }

    /**
     * Adds an element to the current cursor. Fields, tables and textboxes also get a cursor of their own,
     * a header pushes a cursor for its contents and the end of a nested element pops its cursor.
     *
     * @param ele Element to add.
     */
    public void addElement(Element ele) {
        // Only the codes listed here change the stack. A section and every unlisted code fall
        // through and are inserted into the current list.
        switch (ele.getTypeCode()) {
            case 5: // field
                {
                    // The field goes into the parent list before its own cursor is pushed, so
                    // addRows() can later find it there as the owner of that cursor.
                    TableCursor cursor = (TableCursor) cursors.getLast();
                    cursor.insertElement(ele);
                    cursors.add(new TableCursor((ElementField) ele));
                    return;
                }
            case 15: // table
                {
                    TableCursor cursor = (TableCursor) cursors.getLast();
                    cursor.insertElement(ele);
                    cursors.add(new TableCursor((ElementTable) ele));
                    return;
                }
            case 21: // header
                // A header is not inserted into any list; only its contents get a cursor.
                // currentSection must be set here, or this throws NullPointerException.
                cursors.add(new TableCursor(currentSection.getHeader(((ElementHeader) ele).getHeaderInd()).getContents()));
                return;

            // Codes 18 and 19 are dropped: nothing is inserted and no cursor is pushed.
            case 18:
            case 19:
                return;

            case 20: // section
                // The section replaces currentSection for later headers. It then breaks rather
                // than returns, so the section is also inserted into the current list.
                currentSection = (ElementSection) ele;
                break;

            case 29: // textbox
                {
                    TableCursor cursor = (TableCursor) cursors.getLast();
                    cursor.insertElement(ele);
                    cursors.add(new TableCursor((ElementTextbox) ele));
                    return;
                }
            // These codes end a nested element: nothing is inserted and the current cursor is
            // popped.
            case 17:
            case 22:
            case 25:
            case 30:
                popAndMerge();
                return;

        }
        TableCursor cursor = (TableCursor) cursors.getLast();
        cursor.insertElement(ele);
    }

    /**
     * Inserts the eoln into the current list before the trailing elements of the given type
     * (the first element of the list is never skipped).
     *
     * @param ele Element to add.
     * @param insertType Type code of the trailing elements to put it before.
     * @return The position the element was added at.
     */
    public int insertEoln(ElementEoln ele, int insertType) {
        LinkedList list = ((TableCursor) cursors.getLast()).getElements();
        // Example: with insertType E, [A, E, E] becomes [A, eoln, E, E] and 1 is returned. An
        // empty list gives pos -1, so the eoln goes in at 0.
        int pos = list.size() - 1;

        // pos > 0 keeps index 0 from being skipped, so the eoln never goes in front of the first
        // element.
        while (pos > 0 && ((Element) list.get(pos)).getTypeCode() == insertType) {
            pos--;
        }
        list.add(pos + 1, ele);

        return pos + 1;
    }

    /**
     * Returns the header state: 0 if only the body cursor is on the stack, 2 if the current cursor
     * has no table, otherwise 1.
     *
     * @return the header state.
     */
    public int getHeaderState() {
        // Only the body cursor is on the stack.
        if (cursors.size() <= 1)
            return 0;
        if (currentCursor().getTable() == null)
            return 2;
        return 1;
    }

    /**
     * Get the current depth (the number of cursors on the stack).
     *
     * @return the current depth.
     */
    public int depth() {
        return cursors.size();
    }

    /**
     * Pops the current cursor off the stack. Merges the last table of the parent list into the one before it
     * if they are equal.
     */
    public void popAndMerge() {
        // Call this only with more than one cursor on the stack. At depth 1 the body cursor is
        // removed and currentList() throws NoSuchElementException.
        cursors.removeLast();
        LinkedList list = currentList();

        // if the last two elements are equal tables, append the rows of the last one to the one before it.
        if (list.size() >= 2 && ((Element) list.getLast()).getTypeCode() == 15
            && ((Element) list.get(list.size() - 2)).getTypeCode() == 15) {
            ElementTable nextToLast = (ElementTable) list.get(list.size() - 2);
            ElementTable last = (ElementTable) list.getLast();
            // Only the last two elements are checked, so a run of equal tables merges pairwise as
            // each one closes.
            if (nextToLast.equals(last)) {
                // rowCount is the old row count, so the loop touches only the appended rows. For
                // example, 3 rows plus 2 appended gives indices 3 and 4.
                int rowCount = nextToLast.getNumRows();
                nextToLast.addRows(last);

                // none of the appended rows is a header row.
                for (; rowCount < nextToLast.getNumRows(); rowCount++) {
                    nextToLast.getRow(rowCount).getProps().getIsHeader().setValue(false);
                }

                // The merged table is dropped, leaving a single table in the list.
                list.removeLast();
            }
        }
    }

    /**
     * Returns the element list of the current cursor. This can be the body of the document, the contents
     * of a field, a table or a textbox.
     *
     * @return the current 'list' we are working in.
     */
    public LinkedList currentList() {
        return currentCursor().getElements();
    }

    /**
     * Returns the element list of the cursor at the given position.
     *
     * @param idx Desired cursor
     * @return the 'list' at the given cursor.
     */
    public LinkedList getListAt(int idx) {
        return cursorAt(idx).getElements();
    }

    /**
     * Gets the last element of the current cursor.
     *
     * @return The last element
     */
    public Element peekElement() {
        TableCursor cursor = currentCursor();
        return cursor.peekLast();
    }

    /**
     * Removes the last element of the current cursor.
     *
     * @return The last element
     */
    public Element getLastElement() {
        TableCursor cursor = currentCursor();
        return cursor.removeLastElement();
    }

    /**
     * Returns the cursor at the given elementStack position.
     *
     * @param index  index of cursor to return
     * @return the cursor at the given elementStack position.
     */
    protected TableCursor cursorAt(int index) {
        return (TableCursor) cursors.get(index);
    }


    /**
     * Returns the current TableCursor (which might contain a table).
     *
     * @return the current TableCursor
     */
    protected TableCursor currentCursor() {
        return (TableCursor) cursors.getLast();
    }


    /**
     * Returns the current table (one we are working in).
     *
     * @return the current table
     */
    public ElementTable currentTable() {
        return currentCursor().getTable();
    }

    /**
     * Returns the table at the given elementStack position.
     *
     * @param index  The position to return the table for
     * @return the table at the given elementStack position.
     */
    public ElementTable tableAt(int index) {
        return cursorAt(index).getTable();
    }


    /**
     * Returns true if the current cursor has a table.
     *
     * @return true if the current cursor has a table
     */
    public boolean hasCurrentFlag() {
        return currentCursor().hasTable();
    }

    /**
     * Returns true if more than the body cursor is on the stack. With ignoreTOCs and a depth of 2, returns
     * false if the current cursor is a table of contents or index field.
     *
     * @param ignoreTOCs Ignore the table of contents and index fields for this test.
     * @return true if more than the body cursor is on the stack (see above).
     */
    public boolean isInBody(boolean ignoreTOCs) {
        // At depth 2 the only nested cursor sits directly in the body. A table of contents or
        // index field there does not count as nested.
        if (ignoreTOCs && cursors.size() == 2) {
            if (!currentCursor().hasField())
                return true;
            return !(currentCursor().getField() instanceof ElementFieldTOC || currentCursor().getField() instanceof ElementFieldIndex);
        }
        return cursors.size() > 1;
    }

    /**
     * Returns the index in its parent's list of the element owning the current cursor.
     *
     * @return the index of the current cursor's element in its parent's list.
     */
    public int getLastRowIndex() {
        return addRows(cursors.size() - 1);
    }

    /**
     * Returns the index in its parent's list of the element (field, textbox or table) owning the given cursor.
     *
     * @param cursorIdx The cursor to return the index for.
     * @return the index of that cursor's element in its parent's list, 0 if cursorIdx is out of range.
     */
    public int addRows(int cursorIdx) {
        // The body cursor (0) has no parent, so 0 is returned for it and for indices out of range.
        if (cursorIdx > 0 && cursors.size() > cursorIdx) {
            TableCursor table = cursorAt(cursorIdx);

            TableCursor parent = cursorAt(cursorIdx - 1);
            // The owner is the field if there is one, else the textbox, else the table.
            Element ele = table.hasField() ? table.getField() : (table.hasTextbox() ? table.getTextbox() : table.getTable());
            int idx = parent.getElements().size() - 1;
            // The search runs backwards and compares by identity (==), not equals(), because equal
            // tables can sit side by side. The first hit from the end wins.
            ListIterator it = parent.getElements().listIterator(parent.getElements().size());
            while (it.hasPrevious()) {
                if ((Element) it.previous() == ele) {
                    return idx;
                }
                idx--;
            }
            // Reaching this point means the owner is not in its parent list. If the assert does
            // not throw, the last index is returned.
            AssertException._assert(false);
            return parent.getElements().size() - 1;
        }
        return 0;
    }

    /**
     * Returns true if the TableCursor at the given elementStack position has a table.
     *
     * @param index   Position to check
     * @return true if the TableCursor at the given elementStack position has a table
     */
    public boolean hasFlagAt(int index) {
        return cursorAt(index).hasTable();
    }

    /**
     * Returns the current row (one we are working in) of the current table.
     *
     * @return the current row (one we are working in) of the current table.
     */
    public ElementRow currentRow() {
        return currentCursor().getRow();
    }


    /**
     * Returns the row at the given elementStack position.
     *
     * @param index    position to look at
     * @return the row at the given elementStack position.
     */
    public ElementRow rowAt(int index) {
        return cursorAt(index).getRow();
    }


    /**
     * Returns the index of the current row.
     *
     * @return the index of the current row.
     */
    public int getCurrentIndex() {
        return currentCursor().getRowIndex();
    }

    /**
     * Sets the table position of the current table.
     *
     * @param row  Desired row (0 based).
     * @param cell Desired cell (0 based).
     */
    public void setCurrentPosition(int row, int cell) {
        currentCursor().setPosition(row, cell);
    }

    /**
     * Returns the current cell we are working in - the row and current table are implied.
     *
     * @return the current cell
     */
    public ElementCell currentCell() {
        return currentCursor().getCell();
    }

    /**
     * Returns the offset within the current cell - the row and current table are implied.
     *
     * @return the offset within the current cell
     */
    public int currentOffset() {
        return currentCursor().getCellIndex();
    }

    /**
     * Returns a copy of the current ElementStack holding a snapshot of each cursor.
     * @return A copy of the current ElementStack.
     */
    public ElementStack copy() {
        ElementStack copy = new ElementStack();
        for (int i = 0; i < cursors.size(); i++) {
            TableCursor cur = (TableCursor)cursors.get(i);
            // Each cursor is snapshotted separately. currentSection is shared with the copy.
            copy.cursors.add(cur.snapshot());
        }
        copy.currentSection = currentSection;
        return copy;
    }

    /**
     * Clamps all the cursors.
     */
    public void reset()
    {
        for (int i = 0; i < cursors.size(); i++) {
            TableCursor cur = (TableCursor)cursors.get(i);
            // Every cursor is clamped, not just the current one.
            cur.clamp();
        }
    }
}
