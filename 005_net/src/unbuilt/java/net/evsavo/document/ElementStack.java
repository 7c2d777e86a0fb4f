package net.evsavo.document;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.util.AssertException;

/**
 * Keeps a stack of frames while an element tree is being built.  The top of the stack is the frame new elements are
 * added to.  Containers and tables push a new frame; their end elements pop it, merging adjacent tables when they
 * match.
 */
public class ElementStack {

    /** The stack of frames in effect. */
    private LinkedList frames = new LinkedList();

    /** The current section; its headers are pushed for header elements. */
    private ElementSection section;

    /** The footnote list pushed for footnote elements. */
    private ElementList footnotes;

    /** >0 while inside a header. */
    private int append = 0;

    /**
     * Constructor.
     *
     * @param base base body to start with.
     */
    public ElementStack(final ElementList base) {
        // The bottom frame is the base list. section and footnotes stay null until a section
        // element arrives, so header or footnote elements need that first or one of the other
        // constructors.
        frames.add(new TableCursor(base));
    }

    /**
     * Constructor.  The base element list in document provided.
     *
     * @param document The document.
     */
    public ElementStack(final Document document) {
        frames.add(new TableCursor(document.getBody()));
        footnotes = document.getHeader().getFootnoteList();
        section = document.getHeader().getSection();
    }

    /**
     * Constructor - the provided element list with the section and footnotes of the provided header/footer.
     *
     * @param base   base body to start with.
     * @param header header/footer to get section and footnotes.
     */
    public ElementStack(final ElementList base, final DocHeader header) {
        frames.add(new TableCursor(base));
        footnotes = header.getFootnoteList();
        section = header.getSection();
    }

    /**
     * Push a table onto the stack.
     *
     * @param table Table to push onto stack.
     */
    public void addTable(final ElementTable table) {
        frames.add(new TableCursor(table));
        currentFrame().moveToLast();
    }

    /**
     * Add an element to the stack.  If the element is a container, it is pushed onto the stack.  If the
     * element is end tag for a container, it is popped off.  Otherwise it is added to the top frame.
     *
     * @param element Element to add.
     */
    public void addElement(final Element element) {

        // just add these as-is and move into them
        if (element instanceof ElementContainer) {
            ((TableCursor) frames.getLast()).insertElement(element);
            // The container is inserted in the current list first and then pushed, so later
            // elements go inside it.
            frames.add(new TableCursor((ElementContainer) element));
            return;
        }

        // for psuedo end
        if (element instanceof ElementPsuedoEnd && ((ElementPsuedoEnd) element).getStartElement() instanceof ElementContainer) {
            // A pseudo end closing a container pops its frame, the same as a real end.
            AssertException._assert(((TableCursor) frames.getLast()).getCells() != null);
            mergeTables();
            return;
        }

        switch (element.getType()) {
            // Type 15 elements are cast to ElementTable. They are inserted and then pushed like
            // containers.
            case 15: {
                ((TableCursor) frames.getLast()).insertElement(element);
                frames.add(new TableCursor((ElementTable) element));
                return;
            }

            case 17:
            case 50: {
                // pop the frame and merge adjacent tables if possible
                mergeTables();
                return;
            }

            // These types are dropped; they are neither inserted nor pushed.
            case 18:
            case 19:
                return;

            case 20:
            case 28: {
                // break instead of return: the section element is also inserted into the current
                // list.
                section = (ElementSection) element;
                break;
            }

            case 21: {
                // The header element itself is not inserted. Its index picks which header of the
                // current section gets a new frame.
                append++;
                frames.add(new TableCursor(section.getHeader(((ElementHeader) element).getHeaderInd()).getBody()));
                return;
            }

            case 22: {
                // Pop before decrementing, so the header frame is gone once append drops.
                mergeTables();
                append--;
                return;
            }

            case 51: {
                // Footnote content goes into the shared footnote list, not the current list.
                frames.add(new TableCursor(footnotes));
                return;
            }

            case 52: {
                mergeTables();
                return;
            }
        }

        ((TableCursor) frames.getLast()).insertElement(element);
    }

    /**
     * Add a list of elements to the stack (as defined by addElement.
     *
     * @param elements List of elements to add.
     */
    public void addElements(final Collection elements) {
        for (Iterator iter = elements.iterator(); iter.hasNext();) {
            Element element = (Element) iter.next();
            addElement(element);
        }
    }

    /**
     * Pushes a frame for the element without adding the element to the current list.
     *
     * @param element The element to push.
     */
    public void pushElement(final Element element) {
        // If the top frame is already a paragraph (above the base frame), it is popped first, so
        // paragraphs never nest.
        if (element instanceof ElementPara) {
            if (frames.size() >= 2 && ((TableCursor) frames.getLast()).getCells() instanceof ElementPara)
                mergeTables();
        }
        // Unlike addElement, the container is pushed without being inserted anywhere.
        if (element instanceof ElementContainer) {
            frames.add(new TableCursor((ElementContainer) element));
            return;
        }

        if (element instanceof ElementPsuedoEnd && ((ElementPsuedoEnd) element).getStartElement() instanceof ElementContainer) {
            Checks.verify(((TableCursor) frames.getLast()).getCells() == null);
            mergeTables();
            return;
        }

        switch (element.getType()) {
            case 15: {
                frames.add(new TableCursor((ElementTable) element));
                return;
            }

            case 17:
            case 22: {
                mergeTables();
                break;
            }

            case 21: {
                // append is not incremented here, so endState never reports a header frame pushed
                // this way.
                frames.add(new TableCursor(section.getHeader(((ElementHeader) element).getHeaderInd()).getBody()));
                return;
            }
        }
    }

    /**
     * Tells the system that nothing is coming.
     * @return 0 for nothing to do,
     *   1 if the top frame holds a table, or
     *   2 if inside a header
     */
    public int endState() {
        // Only the base frame is left, so there is nothing open.
        if (frames.size() <= 1)
            return 0;

        if (currentFrame().getTable() == null)
            return append > 0 ? 2 : 0;

        return 1;
    }

    /**
     * The depth of the stack.
     *
     * @return The depth of the stack.
     */
    public int depth() {
        return frames.size();
    }

    /**
     * Pops the top frame, then merges the last two tables of the current list if they match.
     *
     * @return true if merged.
     */
    public boolean mergeTables() {
        // Pops first, then looks at the list that is now on top. This needs at least two frames,
        // because popping the base frame leaves getLast to throw NoSuchElementException.
        frames.removeLast();

        ElementList parent = currentList();
        // Merges only when the last two entries of that list are both type-15 tables.
        if (parent.size() >= 2 && parent.getTail().getType() == 15
                && ((Element) parent.get(parent.size() - 2)).getType() == 15) {
            ElementTable table1 = (ElementTable) parent.get(parent.size() - 2);
            ElementTable table2 = (ElementTable) parent.getTail();
            if (!table1.equals(table2))
                return false;

            // If either table has no rows, equal tables are enough. Otherwise the boundary rows
            // and every cell pair must match.
            if (table1.getNumRows() > 0 && table2.getNumRows() > 0) {
                ElementRow row1 = table1.getLastRow();
                ElementRow row2 = table2.getRow(0);
                if (!row1.equals(row2) || row1.getNumCells() != row2.getNumCells())
                    return false;

                for (int i = 0; i < row1.getNumCells(); i++) {
                    ElementCell cell1 = row1.getCell(i);
                    ElementCell cell2 = row2.getCell(i);
                    if (!cell1.getProps().equals(cell2.getProps()) || cell1.getNumHorzMerge() != cell2.getNumHorzMerge())
                        return false;
                }
            }

            // merge the tables -> move all rows from #2 to the end of #1
            int index = table1.getNumRows();
            table1.addRows(table2);

            for (; index < table1.getNumRows(); index++)
                table1.getRow(index).getIsHeader().setValue(false);

            // remove the last table
            parent.removeTail();
            return true;
        }

        return false;
    }

    public ElementList currentList() {
        return currentFrame().getCellContent();
    }

    public ElementList listAt(int table) {
        return frameAt(table).getCellContent();
    }

    public Element currentElement() {
        return currentFrame().peekElement();
    }

    public Element elementAt(int index) {
        return frameAt(index).peekElement();
    }

    public Element currentParent() {
        return currentFrame().pollElement();
    }

    protected TableCursor frameAt(int index) {
        return (TableCursor) frames.get(index);
    }

    protected TableCursor currentFrame() {
        return (TableCursor) frames.getLast();
    }

    public ElementTable currentTable() {
        return currentFrame().getTable();
    }

    public ElementTable tableAt(int index) {
        return frameAt(index).getTable();
    }

    public ElementTable nearestTable() {
        // Searches from the top frame down and returns null if no frame has a table.
        for (int i = frames.size() - 1; i >= 0; i--) {
            ElementTable table = tableAt(i);
            if (table != null)
                return table;
        }
        return null;
    }

    public ElementContainer currentContainer() {
        return currentFrame().getCells();
    }

    /**
     * Returns true if the top frame has a table.
     *
     * @return True if the top frame has a table.
     */
    public boolean isCurrentBoundary() {
        return currentFrame().hasTable();
    }

    /**
     * Finds the stack index to merge into: the top frame, else the one below it.
     *
     * @return The index in the stack or -1 if none.
     */
    public int findMergeIndex() {
        // Uses the top frame if it holds a table. Otherwise only the frame just below can qualify.
        if (isCurrentBoundary())
            return depth() - 1;

        if (depth() < 2)
             return  -1;

        int index = depth() - 2;
        return canMergeAt(index) ? index : -1;
    }

    public boolean hasTable() {
        for (int i = 0; i < frames.size(); i++) {
            if (tableAt(i) != null)
                return true;
        }
        return false;
    }

    public int countTables() {
        int cnt = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (tableAt(i) != null)
                cnt++;
        }
        return cnt;
    }

    public int tableIndex(int index) {
        // Maps the n-th frame holding a table (0-based) to its stack index. For example, with
        // tables in frames 1 and 3, index 1 gives 3. If there are too few tables, it throws.
        int foo = index;
        for (int i = 0; i < frames.size(); i++) {
            if (tableAt(i) == null)
                continue;
            if (--foo < 0)
                return i;
        }
        throw new IndexOutOfBoundsException("There is no table [" + index + "]");
    }

    public boolean canMergeAt(int stackIndex) {
        return frameAt(stackIndex).hasTable();
    }

    public ElementRow currentRow() {
        return currentFrame().getRow();
    }

    public ElementRow rowAt(int index) {
        return frameAt(index).getRow();
    }

    public int currentRowIndex() {
        return currentFrame().getRowIndex();
    }

    public int rowIndexAt(int index) {
        return frameAt(index).getRowIndex();
    }

    public void setCurrentSpan(int horzSpan, int vertSpan) {
        currentFrame().setPosition(horzSpan, vertSpan);
    }

    public ElementCell currentCell() {
        return currentFrame().getCell2();
    }

    public ElementCell cellAt(int index) {
        return frameAt(index).getCell2();
    }

    public int currentCellIndex() {
        return currentFrame().getCellIndex();
    }

    public int cellIndexAt(int index) {
        return frameAt(index).getCellIndex();
    }

    public ElementStack copy() {
        // The frames are copied and the section is shared. footnotes and append stay null or 0 in the copy.
        ElementStack copy = new ElementStack();
        for (int i = 0; i < frames.size(); i++)
            copy.frames.add(((TableCursor) frames.get(i)).copy());
        copy.section = section;
        return copy;
    }

    public void resetFrames() {
        for (int i = 0; i < frames.size(); i++)
            ((TableCursor) frames.get(i)).clampPosition();
    }

    /**
     * Starts with no frames. copy fills them in.
     */
    private ElementStack() {
    }
}
