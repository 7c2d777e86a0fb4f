/*
 * Decides where incoming elements go while a body is built, using tableBodies as a stack whose
 * last entry is the innermost open container. addElement appends to that top entry and pushes a
 * new TableBody when an element opens a body, table, header or footnote list. The matching end
 * elements pop it through mergeLastTable, which also joins two adjacent compatible tables left in
 * the enclosing list. section and listBody supply the header and footnote bodies, and nestingDepth
 * counts open headers for getLeadingKind.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import net.evsavo.document.model.DocBodyFields;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * ListBody and TableBody information.
 *
 */
public class DocBody {

    /** Not inside a nested body. */
    public static final int KIND_NONE = 0;
    /** The innermost body is a table. */
    public static final int KIND_TEXT = 1;
    /** The innermost body is not a table and a header is open. */
    public static final int KIND_HEADER = 2;
    /**
     * Not read by any method shown here.
     */
    public static final int KIND_FOOTER = 3;

    /**
     * Stack of open containers; index 0 is the root body and the last entry receives new elements.
     */
    private List<TableBody> tableBodies = new ArrayList<TableBody>(4);

    /**
     * Must be set before a type 21 element arrives, because its header body is looked up here. The
     * ListBody-only constructor leaves it null.
     */
    private ElementSection section;

    /**
     * Body pushed when a type 51 element arrives.
     */
    private ListBody listBody;

    /** The # of nested headers that we are currently processing. */
    private int nestingDepth = 0;

    /**
     * When set, the next element clears it, and that element is dropped if it is an
     * ElementPsuedoEnd.
     */
    private boolean skipNext;

    /**
     * Leaves the stack empty for copy and copyShallow to fill.
     */
    private DocBody() {
    }

    public DocBody(ListBody listBody) {
        this.tableBodies.add(new TableBody(listBody));
    }

    public DocBody(Document doc) {
        // The root entry wraps the document body, and the header supplies the footnote list and
        // main section.
        this.tableBodies.add(new TableBody(doc.getBody()));

        this.listBody = doc.getHeader().getFootnotes();
        this.section = doc.getHeader().getMainSection();
    }

    public DocBody(ListBody body, DocHeader docHeader) {
        this.tableBodies.add(new TableBody(body));

        this.listBody = docHeader.getFootnotes();
        this.section = docHeader.getMainSection();
    }

    public void addTable(ElementTable table) {
        // Unlike addElement, the table is not appended to any list here; only a stack entry is
        // pushed.
        tableBodies.add(new TableBody(table)); // Do an add
        getLastTableBody().seekEnd(); // Now set position
    }

    public void applyRange(int row, int col) {
        getLastTableBody().setPosition(row, col);
    }

    public boolean isSkipNext() {
        return skipNext;
    }

    public void setSkipNext(boolean skipNext) {
        this.skipNext = skipNext;
    }

    /**
     * Add an Element to the Document body Element List.
     * @param element The Element to add.
     */
    public void addElement(Element element) {
        // Any element clears the flag, but only a pseudo end is swallowed.
        if (skipNext) { // a pseudo end right after the flag is dropped
            skipNext = false;
            if (element instanceof ElementPsuedoEnd)
                return;
        }

        if (element instanceof IElementBody) {
            // The opener goes into the enclosing list first, so getBreakIndex can later find it
            // there, and then becomes the container for what follows.
            tableBodies.get(tableBodies.size() - 1).add(element);
            tableBodies.add(new TableBody((IElementBody)element));
            return;
        }

        if (element instanceof ElementPsuedoEnd && ((ElementPsuedoEnd)element).getEndElement() instanceof IElementBody) {
            // A pseudo end for a body must close an entry that holds an element body, never a bare
            // table or list.
            AssertException._assert(tableBodies.get(tableBodies.size() - 1).getElementBody() != null);
            mergeLastTable();
            return;
        }

        switch (element.getType()) {
            // The code casts this type to ElementTable; like a body, it is appended to the
            // enclosing list and then pushed.
            case 15:
                tableBodies.get(tableBodies.size() - 1).add(element);
                tableBodies.add(new TableBody((ElementTable)element));
                return;

            case 17:
            case 50:
                mergeLastTable();
                return;

            // Elements of these two types are discarded and never stored.
            case 18:
            case 19:
                return;

            // These types are cast to ElementSection and become the current section, then fall
            // through to be appended like any other element.
            case 20:
            case 28:
                section = (ElementSection)element;
                break;
            case 21:
                // Opens a header body: the ElementHeader's number selects the header within the
                // current section.
                nestingDepth++;
                tableBodies.add(new TableBody(section.getHeaderAt(((ElementHeader)element).getNumber()).getBody()));
                return;
            case 22:
                // Closing a header pops its entry and lowers the depth that getLeadingKind reads.
                mergeLastTable();
                nestingDepth--;
                return;
            case 51:
                tableBodies.add(new TableBody(this.listBody));
                return;
            case 52:
                mergeLastTable();
                return;
            default:
                break;
        }
        tableBodies.get(tableBodies.size() - 1).add(element);
    }

    public void insertFirst(Element el) {
        // Rejects every element that addElement would push or pop for, so this method never
        // changes the stack depth.
        if (el instanceof IElementBody || el instanceof ElementPsuedoEnd) {
            throw new IllegalArgumentException("Cannot insert Element of type " + el.getClass() + " to the front of the body");
        }

        switch (el.getType()) {
            case 15:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 28:
            case 50:
            case 51:
            case 52: {
                throw new IllegalArgumentException("Cannot insert Element of type " + el.getClass() + " to the front of the body");
            }
            default:
                break;
        }

        // Inserts at index 0 of the innermost list only.
        tableBodies.get(tableBodies.size() - 1).insertAt(0, el);
    }

    public void addAll(Collection<Element> elements) {
        for (Element el : elements) {
            addElement(el);
        }
    }

    public void addTopLevel(Element element) {
        // A new paragraph first closes an open paragraph body, but never the root entry, because
        // at least two entries are required.
        if (element instanceof ElementPara && tableBodies.size() >= 2 &&
                tableBodies.get(tableBodies.size() - 1).getElementBody() instanceof ElementPara) {
            mergeLastTable();
        }

        // Unlike addElement, this method never appends an element to a list: it only pushes or
        // pops entries, and the default case ignores the element.
        if (element instanceof IElementBody) {
            tableBodies.add(new TableBody((IElementBody)element));
            return;
        }
        if (element instanceof ElementPsuedoEnd && ((ElementPsuedoEnd)element).getEndElement() instanceof IElementBody) {
            // Checks that the top entry has no element body before popping.
            Diagnostics.check(tableBodies.get(tableBodies.size() - 1).getElementBody() == null);
            mergeLastTable();
            return;
        }

        switch (element.getType()) {
            case 15:
                tableBodies.add(new TableBody((ElementTable)element));
                return;

            case 17:
            case 22:
                mergeLastTable();
                return;

            // Pushes the header body like addElement, but nestingDepth is not changed on this
            // path.
            case 21:
                tableBodies.add(new TableBody(section.getHeaderAt(((ElementHeader)element).getNumber()).getBody()));
                return;

            default:
                return;
        }
    }

    public int insertEoln(ElementEoln eoln, int type) {
        ListBody body = tableBodies.get(tableBodies.size() - 1).getListBody();
        // Insert before the trailing run of elements of the given type.
        int  depth = body.size() - 1;
        while (depth > 0 && ((Element)body.get(depth)).getType() == type)
            depth--;
        body.insertLinked(depth + 1, eoln);
        return depth + 1;
    }

    /**
     * Get the kind of text Element. Look at KIND_TEXT, KIND_HEADER and
     * KIND_NONE.
     * @return Text kind.
     */
    public int getLeadingKind() {
        // The root alone is always KIND_NONE; only an innermost table gives KIND_TEXT.
        if (tableBodies.size() <= 1)
            return KIND_NONE;
        if (getLastTableBody().getTable() == null)
            return nestingDepth > 0 ? KIND_HEADER : KIND_NONE;
        return KIND_TEXT;
    }

    public int getBodyCount() {
        return tableBodies.size();
    }

    public boolean mergeLastTable() {
        // Pops the top entry in every case, even when no merge follows, so at least two entries
        // must be on the stack.
        tableBodies.remove(tableBodies.size() - 1);

        final ListBody body = getLastListBody();

        // Merging needs the last two elements of the new top list to both be type 15, as tables.
        if (body.size() < 2 || body.last().getType() != 15 ||
                ((Element)body.get(body.size() - 2)).getType() != 15)
            return false; // can only merge tables

        final ElementTable firstTbl = (ElementTable)body.get(body.size() - 2);
        final ElementTable nextTbl = (ElementTable)body.last();

        // Beyond matching type, the tables must be equal by ElementTable.equals.
        if (!firstTbl.equals(nextTbl))
            return false;

        // When both tables have rows, the edge rows must span the same first and last columns.
        if (firstTbl.getRowCount() > 0 && nextTbl.getRowCount() > 0) {
            final ElementRow lastRow = firstTbl.getLastRow();
            final ElementRow firstRow = nextTbl.getRow(0);
            if (lastRow.getFirstCol() != firstRow.getFirstCol() ||
                    lastRow.getLastCol() != firstRow.getLastCol())
                return false; // can only merge rows if the starting and ending columns match
        }
        // For example, if the first table has 3 rows and the second has 2, index 3 is saved so
        // that rows 3 and 4 get their last cell's merge-last flag cleared.
        int newRowIndex = firstTbl.getRowCount(); // point to first row of second table

        // Add the rows from the second table.
        firstTbl.addRows(nextTbl);
        // clear the flag on the last cell of each appended row
        for (int r = newRowIndex; r < firstTbl.getRowCount(); ++r) {
            firstTbl.getRow(r).getLastCell().setMergeLast(false);
        }

        // Remove second table.
        body.unlinkLast();

        return true;
    }

    public ListBody getLastListBody() {
        return getLastTableBody().getListBody();
    }

    public ListBody getListBody(int bodyIndex) {
        return getTableBody(bodyIndex).getListBody();
    }

    public Element getLastElement() {
        // Searches from the innermost entry outward and returns the first non-null peekElement; it
        // returns null only if every entry is empty.
        for (int i = tableBodies.size() - 1; i >= 0; i--) {
            Element el = getTableBody(i).peekElement();
            if (el != null)
                return el;
        }

        return null;
    }

    public Element getElementAt(int bodyIndex) {
        return getTableBody(bodyIndex).peekElement();
    }

    public Element getLastTopElement() {
        return getLastTableBody().takeNext();
    }

    public Element getLastElementAt(int bodyIndex) {
        return getTableBody(bodyIndex).takeNext();
    }

    protected TableBody getTableBody(int bodyIndex) {
        return tableBodies.get(bodyIndex);
    }

    protected TableBody getLastTableBody() {
        return tableBodies.get(tableBodies.size() - 1);
    }

    public ElementTable getLastTable() {
        return getLastTableBody().getTable();
    }

    public ElementTable getTableAt(int bodyIndex) {
        return getTableBody(bodyIndex).getTable();
    }

    public ElementTable findLastTable() {
        for (int i = tableBodies.size() - 1; i >= 0; i--) {
            final ElementTable table = getTableAt(i);
            if (table != null)
                return table;
        }
        return null;
    }

    public IElementBody getLastBodyElement() {
        return getLastTableBody().getElementBody();
    }

    public IElementBody getBodyElementAt(int bodyIndex) {
        return getTableBody(bodyIndex).getElementBody();
    }

    public boolean lastIsPara() {
        return getLastBodyElement() instanceof ElementPara;
    }

    public boolean isLastFlagged() {
        return getLastTableBody().hasTable();
    }

    public boolean isFlaggedAt(int bodyIndex) {
        return getTableBody(bodyIndex).hasTable();
    }

    public int findFlaggedIndex() {
        // Checks only the top entry and the one directly below it. With 3 entries, if the top is
        // not flagged but index 1 is, the result is 1; index 0 is never checked.
        if (isLastFlagged())
            return getBodyCount() - 1;

        if (getBodyCount() < 2)
            return -1;

        int idx = getBodyCount() - 2;
        if (isFlaggedAt(idx))
            return idx;

        return -1;
    }

    public boolean isLastMarked() {
        return getLastTableBody().isTableOnly();
    }

    public boolean hasAnyTable() {
        for (int i = 0; i < tableBodies.size(); ++i) {
            if (getTableAt(i) != null)
                return true;
        }
        return false;
    }

    public boolean hasTextbox() {
        for (int i = 0; i < tableBodies.size(); ++i) {
            if (getBodyElementAt(i) instanceof ElementTextbox)
                return true;
        }
        return false;
    }

    public int countTables() {
        int count = 0;
        for (int i = 0; i < tableBodies.size(); ++i) {
            if (getTableAt(i) != null)
                ++count;
        }
        return count;
    }

    // return body index for nth table (1-based)
    public int findTableIndex(int no) {
        // count drops only at table entries. With tables at body indexes 1 and 3, no = 2 returns
        // 3. Asking for more tables than exist throws.
        assert no > 0;
        int count = no;
        for (int i = 0; i < tableBodies.size(); ++i) {
            if (getTableAt(i) != null && --count == 0)
                return i;
        }
        throw new IndexOutOfBoundsException("There is no table [" + no + "]");
    }

    /**
     * Gets the index of the most recent Element data Element.
     * @return The index of the most recent Element data Element. Maybe -1.
     */
    public int getLastBreakIndex() {
        // With only the root entry, getBreakIndex returns 0.
        return getBreakIndex(tableBodies.size() - 1);
    }

    /**
     * Gets the index into the Element list for the current Element data Element.
     * @param bodyIndex Index into the List of TableBody.
     * @return The index of the most recent Element data Element. Zero if no data Element.
     */
    public int getBreakIndex(int bodyIndex) {
        // Index 0 has no enclosing body, so it returns 0, as does any index outside the stack.
        if (bodyIndex <= 0 || tableBodies.size() <= bodyIndex)
            return 0;

        // Set up body information.
        final TableBody currTableBody = getTableBody(bodyIndex);
        final TableBody prevTableBody = getTableBody(bodyIndex - 1);
        final IElementBody elementBody = currTableBody.getElementBody();
        // The opener is the element body if there is one, otherwise the table.
        final Element el = elementBody != null
                ? (Element) elementBody
                : currTableBody.getTable();

        // Searches backward through the enclosing list because the opener was appended last when
        // pushed. With a size of 5 and the opener at 3, index 4 is tested first and then 3 is
        // returned.
        int breakIndex = prevTableBody.getListBody().size() - 1;
        for (ListIterator<Element> iter = prevTableBody.getListBody().listIterator(prevTableBody.getListBody().size());
             iter.hasPrevious();
             --breakIndex) {
            if (iter.previous() == el)
                return breakIndex;
        }

        // Should not happen.
        AssertException._assert(false);

        // Need to return something.
        return prevTableBody.getListBody().size() - 1;
    }

    public ElementRow getLastRow() {
        return getLastTableBody().currentRow();
    }

    public ElementRow getRowAt(int bodyIndex) {
        return getTableBody(bodyIndex).currentRow();
    }

    public int getLastRowIndex() {
        return getLastTableBody().getRowIndex();
    }

    public int getRowIndexAt(int bodyIndex) {
        return getTableBody(bodyIndex).getRowIndex();
    }

    public void applyRangeTo(int rowIndex, int cellIndex) {
        getLastTableBody().setPosition(rowIndex, cellIndex);
    }

    public ElementCell getLastCell() {
        return getLastTableBody().currentCell();
    }

    public ElementCell getCellAt(int bodyIndex) {
        return getTableBody(bodyIndex).currentCell();
    }

    public int getLastColumn() {
        return getLastTableBody().getCellIndex();
    }

    public int getColumnAt(int bodyIndex) {
        return getTableBody(bodyIndex).getCellIndex();
    }

    // copies every body and the skip flag
    public DocBody copy() {
        // section, listBody and nestingDepth are not carried over, so the copy cannot open headers
        // or footnotes until they are set.
        DocBody body = new DocBody();
        for (TableBody tableBody : tableBodies)
            body.tableBodies.add(tableBody.copyWithRows());
        body.skipNext = this.skipNext;
        return body;
    }

    public void trimAll() {
        for (TableBody tableBody : tableBodies) {
            tableBody.recycle();
        }
    }

    public DocBody copyShallow() {
        // Unlike copy, this also leaves skipNext false.
        DocBody body = new DocBody();
        for (TableBody tableBody : tableBodies)
            body.tableBodies.add(tableBody.shallowCopy());
        return body;
    }

    public void resetAll() {
        for (TableBody body : tableBodies) {
            body.clampPosition();
        }
    }

    public DocBody(DocBodyFields fields) {
        // Null fields keep the defaults: an empty stack, depth 0 and a cleared skip flag.
        if (fields.tableBodies != null)
            this.tableBodies = fields.tableBodies;
        if (fields.section != null)
            this.section = fields.section;
        if (fields.listBody != null)
            this.listBody = fields.listBody;
        if (fields.nestingDepth != null)
            this.nestingDepth = fields.nestingDepth;
        if (fields.skipNext != null)
            this.skipNext = fields.skipNext;

    }

    public boolean hasElementOfType(int type) {
        // Starts from the most recent element across all entries and follows the getPrev chain
        // back, so elements in enclosing lists can also be reached.
        for (Element ep = getLastElement(); ep != null; ep = ep.getPrev()) {
            if (ep.getType() == type)
                return true;
        }
        return false;
    }
}
