package net.evsavo.document;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * Keeps a stack of TableCursor frames whose bottom frame is the root list. add inserts into the
 * top frame. Containers, tables, header holders and footnotes push a frame, and their end markers
 * pop one, merging adjacent equal tables.
 */
public class ElementStackWalker{
    /**
    The cursor stack of TableCursor frames.
     */
    private Stack frames = new Stack();

    /**
    The current section; its headers supply the lists entered for header holders.
     */
    private ElementSection section;

    /**
    The list of footnotes we add to when we enter a footnote.
     */
    private ElementList footnotes;

    /**
    Depth of the header bodies currently entered by add.
     */
    private int tableDepth = 0;

    /**
    When set, the next element added is skipped if it is a pseudo end. Cleared at the next add.
     */
    private boolean skipNext;

    /**
     * Leaves the stack empty. Only copy uses it, and it fills the frames itself.
     */
    private ElementStackWalker(){
    }

    /**
     * section and footnotes stay null here. Header holders and footnote starts need a section
     * element added first, or one of the other constructors.
     */
    public ElementStackWalker(final ElementList list){
        frames.push(new TableCursor(list));
    }

    public ElementStackWalker(final Document doc){
        frames.push(new TableCursor(doc.getBody()));
        this.footnotes = doc.getHeader().getFootnoteList();
        this.section = doc.getHeader().getSection();
    }

    public ElementStackWalker(final ElementList list,final DocHeader header){
        frames.push(new TableCursor(list));
        this.footnotes = header.getFootnoteList();
        this.section = header.getSection();
    }

    public void pushTable(final ElementTable table){
        frames.push(new TableCursor(table));
        top().moveToLast();
    }

    public void setTopSpan(int row,int cell){
        top().seek(row, cell);
    }

    /**
    Ask the stack walker to skip the next element (and only the next element).
     */
    public void setSkipNext(boolean value){
        this.skipNext = value;
    }

    /**
    Add an element to the list at the current location. Note: this is NOT an exact DUplicate, as
     containers only add their start/end element and not the contents.
     */
    public void add(final Element element){
        // skipNext is cleared on every add, so it only ever covers the very next element.
        if (this.skipNext){
            this.skipNext = false;
            if (element instanceof ElementPsuedoEnd)
                return;
        }
        // The start element goes into the parent list before the new frame is pushed, so the
        // container sits in the parent and its contents go inside it.
        if (element instanceof ElementContainer){
            TableCursor cur = (TableCursor)frames.peek();
            cur.insert(element);
            frames.push(new TableCursor((ElementContainer)element));
            return;
        }
        // A container's pseudo end is not inserted. It only closes the frame, and the top frame
        // must be owned by a container.
        if ((element instanceof ElementPsuedoEnd) && (((ElementPsuedoEnd)element).getStartElement() instanceof ElementContainer)){
            AssertException._assert(((TableCursor)this.frames.peek()).getCellOwner() != null);
            this.popAndMerge();
            return;
        }
        switch (element.getType()){
            case Element.TYPE_TABLE:
                // table: add it, then walk into it
                TableCursor instance = (TableCursor)this.frames.peek();
                instance.insert(element);
                this.frames.push(new TableCursor((ElementTable)element));
                return;
            case Element.TYPE_TABLE_END:
            // Types 17 and 50 close the current frame without being inserted.
            case Element.TYPE_FOOTNOTE_END:
                this.popAndMerge();
                return;
            // Types 18 and 19 are dropped without being inserted.
            case Element.TYPE_ROW_END:
            case Element.TYPE_CELL_END:
                return;
            case Element.TYPE_SECTION:
            case Element.TYPE_WORKSHEET:
                // These break rather than return, so the section is remembered and also inserted
                // below.
                this.section = (ElementSection)element;
                break;
            case Element.TYPE_HEADER:
                // header holder: walk into the section header's body
                this.tableDepth++;
                // The holder itself is not inserted. Its contents go into the body of the matching
                // header of the latest section.
                ElementList list2 = this.section.getHeader(((ElementHeader)element).getHeaderInd()).getBody();
                this.frames.push(new TableCursor(list2));
                return;
            case Element.TYPE_HEADER_END:
                this.popAndMerge();
                this.tableDepth--;
                return;
            case Element.TYPE_FOOTNOTES_DOC:
                this.frames.push(new TableCursor(this.footnotes));
                return;
            case Element.TYPE_FOOTNOTES_DOC_END:
                this.popAndMerge();
                return;
        }
        TableCursor instance4 = (TableCursor)this.frames.peek();
        instance4.insert(element);
    }

    /**
    Add an element list to our list. Note:  this is NOT an exact DUplicate, as an existing container only just
     gets the container tag (and not it's entire list).
     */
    public void addAll(final Collection items){
        for (Iterator it = items.iterator();it.hasNext();){
            this.add((Element)it.next());
        }
    }

    public void enter(final Element element){
        // Mirrors add's frame movement for an already-built tree without inserting anything.
        // section, footnotes and tableDepth never change here. A paragraph closes a paragraph
        // frame first, and the root frame is never popped.
        if ((element instanceof ElementPara) && (this.frames.size() >= 2) && (this.top().getCellOwner() instanceof ElementPara))
            this.popAndMerge();
        if (element instanceof ElementContainer){
            frames.push(new TableCursor((ElementContainer)element));
            return;
        }
        if ((element instanceof ElementPsuedoEnd) && (((ElementPsuedoEnd)element).getStartElement() instanceof ElementContainer)){
            DebugTrace.traceIf(((TableCursor)this.frames.peek()).getCellOwner() == null);
            this.popAndMerge();
            return;
        }
        switch (element.getType()){
            case Element.TYPE_TABLE:
                this.frames.push(new TableCursor((ElementTable)element));
                break;
            case Element.TYPE_TABLE_END:
            case Element.TYPE_HEADER_END:
                this.popAndMerge();
                break;
            case Element.TYPE_HEADER:
                this.frames.push(new TableCursor(this.section.getHeader(((ElementHeader)element).getHeaderInd()).getBody()));
                break;
        }
    }

    /**
    Get the number of frames on the iterator.
     */
    public int size(){
        return this.frames.size();
    }

    /**
    Pop the top frame. If the parent list now ends with two equal tables whose rows fit together,
     the last table's rows are merged into the one before it.
     */
    public boolean popAndMerge(){
        // The pop is unconditional. With only the root frame left, the next peek throws
        // EmptyStackException.
        this.frames.pop();
        ElementList parent = topElements();
        // Merges only when the parent's last two elements are both type 15 and the two tables are
        // equal.
        if ((parent.size() >= 2) && (parent.getLastElement().getType() == Element.TYPE_TABLE) && (((Element)parent.get(parent.size() - 2)).getType() == Element.TYPE_TABLE)){
            ElementTable table1 = (ElementTable)parent.get(parent.size() - 2);
            ElementTable table2 = (ElementTable)parent.getLastElement();
            if (! table1.equals(table2))
                return false;
            // If either table has no rows, the row and cell checks are skipped and the merge goes
            // ahead.
            if ((table1.getNumRows() > 0) && (table2.getNumRows() > 0)){
                ElementRow row1 = table1.getLastRow();
                ElementRow row2 = table2.getRow(0);
                if (! row1.getProps().equals(row2.getProps()))
                    return false;
                if (row1.getNumCells() != row2.getNumCells())
                    return false;
                for (int i = 0;i < row1.getNumCells();i++){
                    ElementCell cell1 = row1.getCell(i);
                    ElementCell cell2 = row2.getCell(i);
                    if (! cell1.getProps().getWidth().equals(cell2.getProps().getWidth()))
                        return false;
                    if (cell1.getNumHorzMerge() != cell2.getNumHorzMerge())
                        return false;
                }
            }
            int oldrows = table1.getNumRows();
            table1.addRows(table2);
            // Appended rows never keep the header flag. For example, if 3 rows get 2 more, rows 3
            // and 4 are cleared.
            for (int i = oldrows;i < table1.getNumRows();i++)
                table1.getRow(i).getIsHeader().setValue(false);
            parent.removeLastElement();
            return true;
        }
        return false;
    }

    public ElementList topElements(){
        return top().getCellList();
    }

    public ElementList elementsAt(int iterator){
        return frameAt(iterator).getCellList();
    }

    public Element topElement(){
        return this.top().currentElement();
    }

    public Element lastElement(){
        return this.top().removeCurrent();
    }

    protected TableCursor frameAt(int iterator){
        return (TableCursor)frames.get(iterator);
    }

    protected TableCursor top(){
        return (TableCursor)frames.peek();
    }

    public ElementTable topTable(){
        return this.top().getTable();
    }

    public ElementTable tableAt(int iterator){
        return this.frameAt(iterator).getTable();
    }

    /**
     * Gets the current table if we are currently inside a table, otherwise the table we are
     * inside, if any, otherwise null.
     *
     * @return the table we are inside (see description above) or null.
     */
    public ElementTable findTable() {
        // Searches from the top, so the innermost table wins.
        for (int cnt = frames.size() - 1; cnt >= 0; cnt--) {
            final ElementTable table = tableAt(cnt);
            if (table != null)
                return table;
        }
        return null;
    }

    /**
    Returns the origin container of this cell list.
     */
    public ElementContainer topStartElement(){
        return this.top().getCellOwner();
    }

    public boolean topFlag(){
        return this.top().hasTable();
    }

    /**
    Returns the stack index of the top frame if it has a table, otherwise the index of the frame
     below it if that one has a table, otherwise -1.
     */
    public int previousTableIndex(){
        // Looks only two frames deep. For example, with 4 frames and no table in frames 3 or 2, it
        // returns -1 even if frame 0 has a table.
        if (this.topFlag())
            return this.size() - 1;
        if (this.size() < 2)
            return - 1;
        int check = this.size() - 2;
        if (this.frameFlagAt(check))
            return check;
        return - 1;
    }

    /**
    Return true if there are any tables currently in the nest list (this or a parent).
     */
    public boolean hasTable(){
        for (int i = 0;i < frames.size();i++)
            if (this.tableAt(i) != null)
                return true;
        return false;
    }

    /**
    Returns the number of non-null tables. This will be the current table (if it is a table) and any
     "parent" tables that have been entered.
     @return The table count (no nulls).
     */
    public int countTables(){
        int count = 0;
        for (int i = 0;i < frames.size();i++)
            if (this.tableAt(i) != null)
                count++;
        return count;
    }

    /**
    Finds the "index"th table entry (of only the tables) - this, parents, etc.
     @param index Index of table (0 = first table).
     @return The position in the stack list (size() list) that will get the table.
     @throws IndexOutOfBoundsException Couldn't find table.
     */
    public int tableIndex(int index){
        // Counts from the bottom of the stack, so index 0 is the outermost table. For example,
        // with tables in frames 1 and 3, tableIndex(1) returns 3 and tableIndex(2) throws.
        int count = index;
        for (int i = 0;i < frames.size();i++)
            if ((this.tableAt(i) != null) && ((-- count) < 0))
                return i;
        throw new IndexOutOfBoundsException("There is no table [" + index + "]");
    }

    /**
    Returns true if this frame points to a list with a table associated with it.
     */
    public boolean frameFlagAt(int iterator){
        return this.frameAt(iterator).hasTable();
    }

    public ElementRow topRow(){
        return this.top().currentRow();
    }

    public ElementRow rowAt(int iterator){
        return this.frameAt(iterator).currentRow();
    }

    public int topRowIndex(){
        return this.top().getRowIndex();
    }

    public int rowIndexAt(int iterator){
        return this.frameAt(iterator).getRowIndex();
    }

    public void setSpanAt(int iterator,int index){
        this.top().seek(iterator, index);
    }

    public ElementCell topCell(){
        return this.top().currentCell();
    }

    public ElementCell cellAt(int iterator){
        return this.frameAt(iterator).currentCell();
    }

    public int topCellIndex(){
        return this.top().getCellIndex();
    }

    public int cellIndexAt(int iterator){
        return this.frameAt(iterator).getCellIndex();
    }

    public ElementStackWalker copy(){
        // Frames are snapshotted bottom to top, so the stack order is kept. Frames, skipNext and
        // section are copied; footnotes and tableDepth stay at null and 0.
        ElementStackWalker other = new ElementStackWalker();
        for(int i = 0; i < frames.size(); ++i)
            other.frames.push(((TableCursor)frames.get(i)).snapshot());
        other.skipNext = this.skipNext;
        other.section = this.section;
        return other;
    }

    /**
     * Recycles the cursor of every frame.
     */
    public void notifyStart() {
        for (final Iterator frameIter = frames.iterator(); frameIter.hasNext();) {
            final TableCursor cursor = (TableCursor) frameIter.next();
            cursor.recycle();
        }
    }

    /**
     * Clamps the cursor position of every frame.
     */
    public void notifyEnd() {
        for (final Iterator frameIter = frames.iterator(); frameIter.hasNext();) {
            final TableCursor cursor = (TableCursor) frameIter.next();
            cursor.clampPosition();
        }
    }
}
