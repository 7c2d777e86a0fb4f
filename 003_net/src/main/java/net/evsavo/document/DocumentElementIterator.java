/*
 * Walks a document's element tree as one flat sequence, keeping a stack of ElementCursor levels.
 * The bottom cursor runs over the body or a given list, and a new level is pushed for each
 * container or table met, for a section's headers and for each footnote. next() picks its action
 * from the top cursor's depth, which drives the header and footnote phases, and it emits synthetic
 * start and end markers (header, header end, footnotes group, table end) around the nested
 * content. When a level runs out, next() sets popPending instead of popping at once, so hasNext()
 * and currentElement() look past that level and the real pop happens at the start of the following
 * next(). Each element next() returns passes through recordElement, which updates the state value
 * and a four-slot ring of recent elements. The other methods query or edit the stack: per-level
 * table, row, cell and container lookups, spacing and width sums, marks and seeks, and
 * ListIterator edits forwarded to the top cursor.
 */
package net.evsavo.document;

import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteEnd;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * Raw ListIterator; add and set take Object and cast it to Element.
 */
public class DocumentElementIterator implements ListIterator {
    /**
     * 0 after a header end or footnotes-group end, 1 after a header start, 2 after the
     * footnotes-group start; other element types leave it unchanged.
     */
    private int state=0;    // the current state, set by recordElement

	/**
	 * Set only by the Document constructor when there are footnotes; depths 3 to 7 read footnotes
	 * and the later section from it.
	 */
	private DocHeader header;

	// Cursor depths: 0 header start, 1 in header, 2 header done, 3 footnotes start,
	// 4 in footnotes, 5 in a footnote, 6 footnote done, 7 footnotes done, -1 plain.
	private Stack stack = new Stack();
    /**
     * True when the top level is finished and will be popped at the start of the next next();
     * until then hasNext() and currentElement() read the level beneath it.
     */
    private boolean popPending;
    private boolean pushed;            // true if the last next() pushed a level
    /**
     * Section whose eight header slots the header depths read; replaced when the body yields an
     * ElementSection. Null for list-only and Excel-template iteration, and for footnote documents
     * until the footnotes group ends.
     */
    private ElementSection section;
    private int extraTables = 0;      // tables counted in addition to those on the stack

    /**
     * Ring buffer of the last 4 elements returned.
     */
    private Element[] recent = new Element[4];
    /**
     * Slot the next recorded element will fill; the newest element sits one slot before it.
     */
    private int recentIndex;

    /**
     * Iterator with no levels on the stack.
     */
    private DocumentElementIterator() {
        for(int i=0;i<4; i++) {
            recent[i] = null;
        }
    }

    /**
     * Copies the fields of another iterator; the stack is not copied.
     *
     * @param src the iterator to copy from
     */
    private DocumentElementIterator(DocumentElementIterator src) {
        state = src.state;
		// The header and section are shared by reference with the source.
		header = src.header;
        popPending = src.popPending;
        pushed = src.pushed;
        section = src.section;
        extraTables = src.extraTables;
        recentIndex = src.recentIndex;
        // A fresh array holding the same element references, so recording on the copy leaves this
        // iterator's ring untouched.
        recent = new Element[src.recent.length];
        System.arraycopy(src.recent, 0, recent, 0, 4);
    }

    public DocumentElementIterator(ElementList elements, ElementSection section) {
        for (int i = 0; i < 4; i++) {
            recent[i] = null;
        }
        // The body cursor goes in first, so the header cursor that setSection pushes sits on top
        // and the section's headers come out before the body.
        stack.push(new ElementCursor(elements));
        setSection(section);
    }

    public DocumentElementIterator(ElementList elements) {
        for (int i = 0; i < 4; i++) {
            recent[i] = null;
        }
        stack.push(new ElementCursor(elements));
        setSection(null);
    }

    public DocumentElementIterator(ElementList elements, int first, int past) {
        for (int i = 0; i < 4; i++) {
            recent[i] = null;
        }
        // The cursor covers only the part of the list given by first and past.
        stack.push(new ElementCursor(elements, first, past));
        setSection(null);
    }

    /**
     * Iterates the document body, preceded by header or footnote levels depending on what the
     * document header reports.
     */
    public DocumentElementIterator(Document document) {
        for (int i = 0; i < 4; i++) {
            recent[i] = null;
        }
        stack.push(new ElementCursor(document.getBody()));
		// An Excel template gets no section and therefore no header levels.
		if (document.getHeader().isExcelTemplate())
			setSection(null);
		else if (!document.getHeader().hasFootnotes())
			setSection(document.getHeader().getSection());
		else          // if header and footnotes add a cursor to allow iterator to iterate them with document like body
		{
			// With footnotes the section stays unset here: the group cursor runs the footnotes
			// first, and depth 7 in next() installs the header's section afterwards.
			header = document.getHeader();
			// Its list is empty; the cursor only carries the footnote phase in its depth and the
			// open footnote's index in its subIndex.
			ElementCursor cursor = new ElementCursor(new ElementList());
			cursor.setSubIndex(0);
			cursor.setDepth(3);
			stack.push(cursor);
		}
    }

    public DocumentElementIterator(ElementTable topTable, ElementSection section, int extraTables) {
        this.extraTables = extraTables;
        for (int i = 0; i < 4; i++) {
            recent[i] = null;
        }
        stack.push(new ElementCursor(topTable));
        setSection(section);
    }

    private void setSection(ElementSection iSection) {
        this.section = iSection;
        if (this.section == null)
            return;
        // Only the first existing slot gets a cursor; next() at depth 2 finds the later ones. It
        // starts at depth 0 so the following next() emits the ElementHeader before the header
        // body, e.g. with slots 1 and 4 present a cursor with subIndex 1 is pushed.
        for (int i = 0; i < 8; i++) {
            if (section.getHeader(i) != null && section.getHeader(i).exists()) {
                ElementCursor cursor = new ElementCursor(section.getHeader(i).getBody());
                cursor.setSubIndex(i);   // note which type this is
                cursor.setDepth(0);
                cursor.setMode(ElementCursor.BODY_MODE.START);
                stack.push(cursor);
                break;
            }
        }
    }

    /**
     * Answers without moving anything: it checks the top level, then its depth phase, then how
     * many levels remain once a pending pop is counted.
     */
    public boolean hasNext() {
        ElementCursor current = topLevel();

        // If there is a sub-list, it will be next.
        if (popPending == false && current.getOwner() != null)
            return true;

        boolean usePendingPop = popPending;
        // Header and footnote phases always have something left: a start, body, end, or the next
        // header or footnote. At depth 2 the header level is finished, so with no later slot it is
        // counted as popped.
        switch (current.getDepth()) {

            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            case 2:
                // Only slots after the current one count; e.g. subIndex 2 checks slots 3 to 7.
                for (int i = current.getSubIndex() + 1; i < 8; i++)
                    if (section.getHeader(i).exists())
                        return true;
                usePendingPop = true;
                break; // To handle popPending
        }

        // If this iterator hasNext(), that is in the current list,
        // we need to see the stack *before* the current pop.
        int levels = usePendingPop ? stack.size() - 1 : stack.size();

        // Empty -> no more
        if (levels == 0)
            return false;

        // The current list has no elements and no sublist,
        // but others could be pending.
        else if (levels > 1)
            return true;

        // Our current list has a table that ends with
        // this pop.
        else if (popPending == false && current.getTable() != null && levels > 1)
            return true;

        // Scan for
        //  * a non-empty ElementList with something to emit, or
        //  * a finished header level with a further header to emit, or
        //  * a header start or header level
        for (int levelIndex = levels - 1; levelIndex >= 0; --levelIndex) {
            // Only reached with exactly one level counted, so this looks at the bottom cursor
            // alone: it has more if its list does or if it is still in a header phase.
            ElementCursor level = (ElementCursor) stack.get(levelIndex);
            if (level.hasNext()) {
                return true;
            }
            switch (level.getDepth()) {
                case 0:
                    return true;
                case 1:
                    return true;
                case 2:
                    for (int i = level.getSubIndex() + 1; i < 8; i++)
                        if (section.getHeader(i).exists())
                            return true;
                    break; // To handle popPending
            }

        }
        return false;
    }

    /**
     * Peeks at what next() would return without moving any cursor; start and end markers are built
     * fresh on each call, so they are not the objects next() later returns.
     */
    public Element currentElement() throws NoSuchElementException {
        boolean usePendingPop = popPending;
        int pendingLevelCount = usePendingPop ? stack.size() - 1 : stack.size();
        // The level under a pending pop is the one to read, because next() will pop first.
        ElementCursor current = (ElementCursor) stack.get(pendingLevelCount - 1);
        switch (current.getDepth()) {
            case 0:
                return new ElementHeader(current.getSubIndex(), section.getHeader(current.getSubIndex()));
            case 1: {
                if (current.hasNext())
                    return current.peekElement();
                return new ElementHeaderEnd();
            }
            case 2:
                // The next existing slot's header comes next; with none, the finished header level
                // is treated as popped.
                for (int i = current.getSubIndex() + 1; i < 8; i++)
                    if (section.getHeader(i).exists())
                        return new ElementHeader(i, section.getHeader(i));
                usePendingPop = true;
                break; // To handle popPending
            case 3:
                DebugTrace.trace();
                return new ElementFootnotesDoc();
            case 4:
                DebugTrace.trace();
                // The group has not entered a footnote yet; its subIndex holds the footnote index,
                // 0 from the constructor.
                return new ElementFootnote(header.getFootnoteByIndex(current.getSubIndex()), 0);
            case 5:
                if (current.hasNext())
                    return current.peekElement();
                DebugTrace.trace();
                return new ElementFootnoteEnd(header.getFootnoteByIndex(current.getSubIndex()));
            case 6: {
                DebugTrace.trace();
                // Depth 6 belongs to the footnote just finished, so the candidate is the following
                // index; e.g. subIndex 1 of 3 footnotes peeks footnote 2, and subIndex 2 peeks the
                // group end.
                int i=current.getSubIndex()+1;
                if (i < header.getNumFootnotes()) {
                    DebugTrace.trace();
                    return header.getFootnoteByIndex(i);
                } else {
                    DebugTrace.trace();
                    return new ElementFootnotesDocEnd(new ElementFootnotesDoc());
                }
            }
            case 7: {
                DebugTrace.trace();
                // After the footnotes the header's section starts, so its first existing slot is
                // next; with none, the group level counts as popped, as in next() case 7.
                for (int i = 0; i < 8; i++)
                    if (header.getSection().getHeader(i).exists()) {
                        return new ElementHeader(i, header.getSection().getHeader(i));
                    }
                DebugTrace.trace();
                usePendingPop = true;
                break; // To handle popPending
            }
        }
        // At depth 2 or 7 with no header left, one level is dropped here even when popPending is
        // false.
        int levels = usePendingPop ? stack.size() - 1 : stack.size();
        if (levels == 0) {
            throw new NoSuchElementException("empty stack");
        } else if (levels > 0) {
            ElementCursor level = (ElementCursor) stack.get(levels - 1);
            if (level.hasNext()) {
                return (level.peekElement());
            } else {
                // An exhausted container level yields its end marker, chosen by the owner's class,
                // with anything not a field or content control cast to a textbox. These pass
                // through recordElement, so peeking here also changes state and the recent ring.
                if (level.getOwner() != null) {
                    if (level.getOwner() instanceof ElementField) {
                        return recordElement(new ElementFieldEnd((ElementField) level.getOwner()));
                    } else if (level.getOwner() instanceof ElementContentControl) {
                        return recordElement(new ElementContentControlEnd((ElementContentControl) level.getOwner()));
                    } else {
                        return recordElement(new ElementTextboxEnd((ElementTextbox) level.getOwner()));
                    }
                } else {
                    // An exhausted level with no owner above the root yields a table end for that
                    // level's table; at the root the method ends with null.
                    DebugTrace.trace();
                    if (levels > 1) {
                        return new ElementTableEnd(((ElementCursor) stack.get(levels - 1)).getTable());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Advances by one element. The top cursor's depth selects a header or footnote step;
     * otherwise, or when that step has nothing to emit, the pending pop is applied and the top
     * cursor's own list is read.
     */
    public Element next() {

        // Cleared on every call; only the branches that push a level set it again.
        pushed = false;
        ElementCursor current = topLevel();
        switch (current.getDepth()) {
            case 0:
                // The same cursor moves on to depth 1, so its body is read by the list code on the
                // following calls.
                current.setDepth(1);
                current.setMode(ElementCursor.BODY_MODE.START);
                return recordElement(new ElementHeader(current.getSubIndex(), section.getHeader(current.getSubIndex())));
            case 2:
                // Emit the next existing header
                int nextHeaderSubIndex = current.getSubIndex() + 1;
                // The finished header cursor is dropped; if another slot exists, its cursor is
                // pushed already at depth 1 because its ElementHeader is returned right here. With
                // none left, control falls through to the level below.
                stack.pop(); // Pop off older header
                for (; nextHeaderSubIndex < 8; nextHeaderSubIndex++)
                    if (section.getHeader(nextHeaderSubIndex).exists()) {
                        ElementCursor headerCursor = new ElementCursor(section.getHeader(nextHeaderSubIndex).getBody());
                        headerCursor.setSubIndex(nextHeaderSubIndex);
                        headerCursor.setDepth(1);
                        stack.push(headerCursor);
                        pushed = true;
                        headerCursor.setMode(ElementCursor.BODY_MODE.START);
                        return recordElement(new ElementHeader(nextHeaderSubIndex, section.getHeader(nextHeaderSubIndex)));
                    }
                break;
            case 3:
                // The group cursor stays on the stack at depth 4 until all its footnotes are done.
                current.setDepth(4);
                current.setMode(ElementCursor.BODY_MODE.START);
                return recordElement(new ElementFootnotesDoc());
            case 4: {
                // Footnote 0 becomes its own level at depth 5 and is itself the returned element;
                // the group's subIndex, 0 from the constructor, tracks which footnote is open.
                ElementCursor footnote = new ElementCursor(header.getFootnoteByIndex(0));
                footnote.setDepth(5);
                footnote.setSubIndex(0);
                stack.push(footnote);
                pushed = true;
                footnote.setMode(ElementCursor.BODY_MODE.START);
                return recordElement(header.getFootnoteByIndex(0));
            }
            case 6:
	            // Depth 6 was set when this footnote's list yielded its ElementFootnoteEnd.
	            // Popping it exposes the group cursor, whose subIndex names the footnote that
	            // ended; e.g. with 2 footnotes, index 0 opens footnote 1 and index 1 ends the
	            // group.
	            stack.pop(); // Pop off older footnote
	            current = topLevel();
                int nextFootnoteIdx = current.getSubIndex()+1;
                if (nextFootnoteIdx < header.getNumFootnotes()) {
                    current.setSubIndex(nextFootnoteIdx);
                    ElementCursor footnote = new ElementCursor(header.getFootnoteByIndex(nextFootnoteIdx));
                    footnote.setDepth(5);
                    footnote.setSubIndex(nextFootnoteIdx);
                    stack.push(footnote);
                    pushed = true;
                    footnote.setMode(ElementCursor.BODY_MODE.START);
                    return recordElement(header.getFootnoteByIndex(nextFootnoteIdx));
                }
                // No footnotes left: the group moves to depth 7 and yields the group end; the next
                // call pops it.
                current.setDepth(7);
                current.setMode(ElementCursor.BODY_MODE.END);
                return recordElement(new ElementFootnotesDocEnd(new ElementFootnotesDoc()));
            case 7: {
                // Pop the footnote group level.
                stack.pop();
                // The body cursor now on top leaves the footnote phase at depth -1, and the
                // header's section is installed, which may push a header cursor at depth 0; that
                // header is started here instead of on a further call.
                current = topLevel();
                current.setSubIndex(0);
                current.setDepth(-1);
                setSection(header.getSection());
	            current = topLevel();
	            if (current.getDepth() == 0){
		            current.setDepth(1);
		            current.setMode(ElementCursor.BODY_MODE.START);
		            return recordElement(new ElementHeader(current.getSubIndex(), section.getHeader(current.getSubIndex())));
	            }
                break;
            }
        }

        // Apply the pop scheduled by an earlier call before reading any list.
        if (popPending) {
            stack.pop();
            popPending = false;
        }

        if (stack.size() == 0) {
            throw new NoSuchElementException("empty stack");
        } else if (stack.size() > 0) {
            ElementCursor body = (ElementCursor) stack.peek();
            if (body.hasNext()) {
                Element element = body.next();
                // A container gets its own level at once and is returned as its start; its
                // contents follow on later calls.
                if (element instanceof ElementContainer) {
                    stack.push(new ElementCursor((ElementContainer) element));
                    pushed = true;
                    return recordElement(element);
                } else if (element.getType() == Element.TYPE_TABLE) {    // table
                    stack.push(new ElementCursor((ElementTable) element));
                    pushed = true;
                }

                // A new section pushes its first header cursor on top, so that section's headers
                // are emitted next, ahead of the rest of the body.
                if (element instanceof ElementSection)
                    setSection((ElementSection) element);
                // Only a footnote level at depth 5 reaching its end element moves to depth 6,
                // where the next call pops it.
                if (element instanceof ElementFootnoteEnd && body.getDepth() == 5) {
                    body.setDepth(6);
                    body.setMode(ElementCursor.BODY_MODE.END);
                } else if (element instanceof ElementPsuedoEnd) {
                    if (((ElementPsuedoEnd) element).getStartElement() instanceof ElementContainer)
                        popPending = true;
                    topLevel().setMode(ElementCursor.BODY_MODE.END);
                }
                return recordElement(element);

            } else {
                ElementTable table = ((ElementCursor) stack.peek()).getTable();

                // A non-table level above the root may end this way only as a header in its body
                // phase: it moves to depth 2 and yields the header end, and the next call pops it.
                // Any other case reaches the assertion.
                if (table == null && stack.size() > 1) {
                    if (body.getDepth() == 1) {
                        body.setDepth(2);
                        body.setMode(ElementCursor.BODY_MODE.END);
                        return recordElement(new ElementHeaderEnd());
                    }
                    AssertException._assert(false);
                }

                // A table level yields its end now and is popped on the next call; an exhausted
                // root level falls through to the exception.
                popPending = true;
                if (stack.size() > 1) {
                    topLevel().setMode(ElementCursor.BODY_MODE.TABLE_END);
                    return recordElement(new ElementTableEnd(table));
                }
            }
        }

        throw new NoSuchElementException("past end of stack");
    }


    /**
     * next() routes each element it returns through here, keeping state and the recent ring in
     * step with the sequence handed out.
     */
    private Element recordElement(Element element) {

        switch (element.getType()) {
            case Element.TYPE_HEADER:
                state = 1;
                break;
            case Element.TYPE_HEADER_END:
            case Element.TYPE_FOOTNOTES_DOC_END:
                state = 0;
                break;
            case Element.TYPE_FOOTNOTES_DOC:
                state = 2;
                break;
        }
        // Writes then wraps from 3 to 0; e.g. after five records the fifth sits in slot 0, over
        // the first.
        recent[recentIndex++] = element;
        if (recentIndex >= 4)
            recentIndex = 0;
        return element;
    }


    /**
     * Calls mark() on each level from the bottom up; restartLevels() calls seek() on each level in
     * the same order.
     */
    public void flushLevels() {
        for (int i = 0; i < stack.size(); i++) {
            levelAt(i).mark();
        }
    }

    public void restartLevels() {
        for (int i = 0; i < stack.size(); i++) {
            levelAt(i).seek();
        }
    }

    /**
     * Drops every pushed level and seeks the bottom cursor alone; state, section, header and the
     * recent ring keep their values.
     */
    public void seek(int level) {
        while (stack.size() > 1) {   // keep only the bottom cursor
            stack.pop();
        }
        topLevel().seek(level);
        pushed = false;
        popPending = false;
    }

    /**
     * Returns a recent element, 0 for the most recent, 1 for the one before, etc. to 3.
     *
     * @param sequence Number of elements back (0..3).
     * @return The recorded element, or null if none was recorded in that slot.
     */
    public Element recentElement(final int sequence) {
        // E.g. recentIndex 1: sequence 0 gives slot 0, sequence 1 gives slot 3 after adding 4.
        int slot = recentIndex - 1 - sequence;
        if (slot < 0)
            slot += 4;
        return recent[slot];
    }

    /**
     * Returns a clone of this iterator with its current state.
     *
     * @return the copy, with copies of all stack levels
     */
    public DocumentElementIterator copy() {
        // The private constructor copies the scalar fields; each cursor is then copied from the
        // bottom up, so the copy's stack keeps the same order.
        DocumentElementIterator rc = new DocumentElementIterator(this);
        for (int i = 0; i < stack.size(); i++)
            rc.stack.push(((ElementCursor) stack.get(i)).copy());
        return rc;
    }


    public ElementCursor topLevel() {
        return (ElementCursor) stack.peek();
    }

    public ElementSection getSection2() {
        return section;
    }

    public ElementCursor levelAt(int index) {
        return (ElementCursor) stack.get(index);
    }

    /**
     * Classifies the top level: 0 for the root alone or for plain and footnote levels, 1 for a
     * table, 3 for a field container, 2 for a header level at depth 0 to 2. The table test comes
     * first, so a table level is 1 whatever its depth.
     */
    public int currentKind() {
        if (stack.size() <= 1)
            return 0;
        else if (topLevel().getTable() != null)
            return 1;
        else if(currentContainer() instanceof ElementField)
            return 3;

        else {
            switch (topLevel().getDepth()) {
                case 0:
                case 1:
                case 2:
                    return 2;
                default:
                    return 0;
            }
        }
    }

    /**
     * Same classification for the level at index; the one-level test looks at the stack size, so
     * any index gives 0 then.
     */
    public int kindAt(int index) {
        if (stack.size() <= 1)
            return 0;
        else if (levelAt(index).getTable() != null)
            return 1;
        else if(containerAt(index) instanceof ElementField)
            return 3;
        else {
            switch (levelAt(index).getDepth()) {
                case 0:
                case 1:
                case 2:
                    return 2;
                default:
                    return 0;
            }
        }
    }


    public int depth() {
        return stack.size();
    }

    /**
     * A level awaiting its pop is not counted; e.g. three levels with popPending give 2.
     */
    public int activeDepth() {
        return popPending ? stack.size() - 1 : stack.size();
    }

    public boolean isPushed() {
        return pushed;
    }

    public boolean allLevelsAtStart() {
        for (int i = 0; i < stack.size(); i++)
            if (levelAt(i).isAtStart() == false)
                return false;
        return true;
    }

    public boolean anyLevelFlagged() {
        for (int i = 0; i < stack.size(); i++)
            if (levelAt(i).isFloating())
                return true;
        return false;
    }

    /**
     * Needs a level beneath the top; the answer comes from that parent cursor's previousIndex().
     */
    public boolean parentAtStart() {
        if (stack.size() < 2) {
            DebugTrace.trace();
            return false;
        }
        return levelAt(stack.size() - 2).previousIndex() == 0;
    }

    /**
     * @return True if topLevel() is in a table.
     */
    public boolean isCurrentFlagged() {
        return topLevel().isInTable();
    }

    /**
     * @param level The level of the hierarchy
     * @return True if the denoted level is in a table.
     */
    public boolean isFlaggedAt(int level) {
        return levelAt(level).isInTable();
    }

    public boolean hasTable() {
        for (int i = 0; i < stack.size(); i++)
            if (levelAt(i).getTable() != null)
                return true;
        return false;
    }


    /**
     * Walks from the top level down and returns the first table found, the innermost; e.g. levels
     * body, table, field give the table at index 1. Null when no level is a table.
     */
    public ElementTable currentTable() {
        int index = stack.size() - 1;
        assert index >= 0 : index;
        ElementTable table = levelAt(index).getTable();
        while (table == null && index > 0) {
            assert index > 0 : index;
            table = levelAt(--index).getTable();
        }
        return table;
    }

    /**
     * True when some level other than a finished top one has an owner; the top level is skipped
     * only when its cursor is at its end.
     */
    public boolean hasPending() {
        for (int i = 0; i < stack.size(); i++) {
            ElementCursor current = levelAt(i);
            if ((i == stack.size() - 1) && current.isAtEnd())
                continue;
            if (current.hasOwner())
                return true;
        }
        return false;
    }

    public int getState() {
        return state;
    }

    /**
     * E.g. two table levels on the stack and extraTables 1 give 3.
     */
    public int countTables() {
        int rc = 0;
        for (int i = 0; i < stack.size(); i++)
            if (levelAt(i).getTable() != null)
                rc++;
        return rc+extraTables;
    }

    public int firstTableIndex() {
        for (int i = 0; i < stack.size(); i++)
            if (levelAt(i).getTable() != null)
                return i;
        return -1;
    }

    /**
     * n counts table levels from 1 at the bottom: n=2 passes the first table level and returns the
     * stack index of the second. Any n of 1 or less returns the first; fewer than n tables throws.
     */
    public int tableLevelIndex(final int n) {
        int count = n;
        for (int i = 0; i < stack.size(); i++) {
            if (levelAt(i).getTable() != null) {
                if (--count > 0)
                    continue;
                return i;
            }
        }
        throw new IndexOutOfBoundsException("There is no table [" + n + "]");
    }


    public ElementTable topTable() {
        return topLevel().getTable();
    }

    public ElementTable tableAt(int stackIndex) {
        return levelAt(stackIndex).getTable();
    }


    /**
     * Row and cell accessors read the table position of the top cursor or of the cursor at the
     * given stack index.
     */
    public ElementRow currentRow() {
        return topLevel().getCurrentRow();
    }

    public ElementRow rowAt(int stackIndex) {
        return levelAt(stackIndex).getCurrentRow();
    }

    public int currentRowIndex() {
        return topLevel().getRowIndex();
    }

    public int rowIndexAt(int stackIndex) {
        return levelAt(stackIndex).getRowIndex();
    }

    public ElementCell currentCell() {
        return topLevel().getCurrentCell();
    }

    public ElementCell cellAt(int stackIndex) {
        return levelAt(stackIndex).getCurrentCell();
    }

    public int currentCellIndex() {
        return topLevel().getCellIndex();
    }

    public int cellIndexAt(int stackIndex) {
        return levelAt(stackIndex).getCellIndex();
    }


    /**
     * Sets the payload on top-level cursor.
     *
     * @param object the payload
     */
    public void setPayload(Object object) {
        topLevel().setTag(object);
    }

    public ElementContainer currentContainer() {
        return topLevel().getOwner();
    }

    public ElementContainer containerAt(int level) {
        return levelAt(level).getOwner();
    }

    /**
     * Sums bottom space from the top level down, skipping levels at their start or end. A table
     * level adds the current cell's bottom padding plus the row's widest bottom border; a
     * paragraph-owned level adds its after-spacing and border width only when its bottom border is
     * not nil.
     */
    public int totalBottomSpacing() {
        int rc = 0;
        for (int i = depth() - 1; i >= 0; i--) {
            ElementCursor level = levelAt(i);
            if (level.isAtEnd() || level.isAtStart())
                continue;
            if (level.isInTable()) {
                rc += level.getCurrentCell().getProps().getPadding().getBottom()
                        + level.getCurrentRow().getMaxBottomBorderWidth();
            } else if (level.getOwner() instanceof ElementPara) {
                ElementPara para = (ElementPara) level.getOwner();
                if (!para.getProps().getBorder().getBottom().isNil())
                    rc += para.getProps().getSpacing().getCalculatedAfter(0, null)
                            + para.getProps().getBorder().getBottom().getTrueWidth();
            }
        }
        return rc;
    }

    /**
     * Weak computation of the maximum available space for an element.
     *
     * @return Width of the innermost enclosing block, else the section's text width.
     */
    public int blockWidth() {
        // Requires a section, since its text width is the starting value.
        int rc = getSection2().getTextWidth();
        // Table levels are skipped and the first other level decides: a block owner's width
        // replaces the section width, any other owner keeps it.
        for (int i = depth() - 1; i >= 0; i--) {
            ElementCursor level = levelAt(i);
            if (level.isInTable())
                continue;
            else if (level.getOwner() instanceof ElementBlock) {
                DebugTrace.trace();
                rc = ((ElementBlock) level.getOwner()).getWidth().getValue();
            }
            break;
        }
        return rc;
    }


    /**
     * @return True if the next element ends a table, or there is none.
     */
    public boolean isTableEnd() {
        // hasNext() guards the peek, which for a container end also passes through recordElement.
        return !hasNext() || currentElement() instanceof ElementTableEnd;
    }

    /**
     * Steps over the end of the table the iterator stands at.
     *
     * @return this, so the call can be chained.
     */
    public DocumentElementIterator exitTable() {
        // Advances one element, whatever it is; it does not check that it is a table end.
        if (hasNext())
            next();
        return this;
    }

    /**
     * Makes the top level count as finished: hasNext() and currentElement() skip it and the next
     * next() pops it.
     */
    public DocumentElementIterator markPopPending() {
        this.popPending = true;
        return this;
    }


    /**
     * These ListIterator moves act on the top cursor only; they neither cross levels nor go
     * through recordElement.
     */
    public boolean hasPrevious() {
        return topLevel().hasPrevious();
    }

    public Element previous() {
        return topLevel().previous();
    }

    public int nextIndex() {
        return topLevel().nextIndex();
    }

    public int previousIndex() {
        return topLevel().previousIndex();
    }

    /**
     * Pops content-list levels that have no parent (never the root level). A level whose cursor has
     * returned nothing yet is popped, and its owning element is removed from the parent.
     */
    public void remove() {
        while (stack.size() > 1 && topLevel().getOwner() == null) {
            // The current level is a ElementList
            // with no parent; pops the content list.
            stack.pop();
            popPending = false;
        }

        if (topLevel().nextIndex() == 0) {
            DebugTrace.traceIf(topLevel().getBodyList().size() == 0 && topLevel().nextIndex() != 0);
            stack.pop();
            topLevel().remove();
            popPending = false;
        } else
            topLevel().remove();
        // the removed element is no longer one of the recent ones
        recentIndex = (recentIndex + 3) % 4;
    }

    public void set(Element element) {
        topLevel().set(element);
    }

    /**
     * Adds through the top cursor's addElement, whereas addElement() below uses insertAt.
     */
    public void setCurrentElement(Element element) {
        topLevel().addElement(element);
    }

    public void addElement(Element object) {
        topLevel().insertAt(object);
    }

    /**
     * Compares each level's owner with pos by identity.
     */
    public boolean containsPosition(ElementAbsPosition pos) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (levelAt(i).getOwner() == pos)
                return true;
        return false;
    }

    /**
     * The Object is cast to Element, so any other type throws ClassCastException.
     */
    public void add(Object object) {
        setCurrentElement((Element) object);
    }

    public void set(Object object) {
        set((Element) object);
    }



}
