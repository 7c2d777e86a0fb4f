package net.evsavo.document;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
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
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementFootnotesDoc;
import net.evsavo.document.element.word.ElementFootnotesDocEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.document.model.IteratorState;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.util.AssertException;

/**
 * This is a special list iterator for the entire document. It is essentially a nesting stack of TableIterators.
 * The nested lists of elements are walked as one flat sequence, with start and end elements
 * returned where a nested list is entered or left.
 */
public class DocIterator implements ListIterator
{
    //where in the file we are
    public static final int STORY_MAIN = 0;
    public static final int STORY_HEADER = 1;
    public static final int STORY_FOOTNOTE = 2;
    /**
     * Set in recordElement from the type of each returned element, so it follows the last element
     * returned, not the next.
     */
    protected int storyMode = STORY_MAIN;       //one of the STORY values

    private DocHeader header;
    //the stack of iterators
    private Stack<TableIterator> iterators = new Stack<TableIterator>();

    /**
     * Once true, the top level has already returned its end element. The next nextElement pops it
     * before reading, and hasNext, peekElement and activeDepth look one level down.
     */
    private boolean topPending;     //true if the current top is ending
    private boolean justPushed;     //true if the last move pushed a stack level

    //the current section we are in (may change!)
    private ElementSection section;

    /**
     * Added to the count of table levels on the stack, so an iterator started on a nested table
     * reports its full depth.
     */
    private int tableOffset;    //plus current to get to computed table level

    //ring buffer of the last elements returned
    public static final int HISTORY_SIZE = 4;
    /**
     * Ring buffer; recentIndex is the slot for the next element and wraps to 0 at HISTORY_SIZE.
     */
    private Element recentElements[];
    private int recentIndex;

    //in the footnote area the section changes with each footnote, this keeps track of the proper section
    private Map<Integer, ElementSection> footnoteSections;      //map of section keyed on footnote id

    protected DocIterator()
    {
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
    }

    /**
     * Copies scalar state and history only; copy() then pushes a copy of each stack level.
     */
    private DocIterator(DocIterator orig)
    {
        this.storyMode = orig.storyMode;
        this.header = orig.header;
        this.topPending = orig.topPending;
        this.justPushed = orig.justPushed;
        this.section = orig.section;
        this.tableOffset = orig.tableOffset;
        this.footnoteSections = orig.footnoteSections;
        this.recentIndex = orig.recentIndex;
        this.recentElements = new Element[orig.recentElements.length];
        System.arraycopy(orig.recentElements, 0, this.recentElements, 0, HISTORY_SIZE);
    }

    public DocIterator(ElementList head, ElementSection elSection)
    {
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
        this.iterators.push(new TableIterator(head));
        setSection(elSection);
    }

    public DocIterator(ElementList head)
    {
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
        this.iterators.push(new TableIterator(head));
        setSection((ElementSection)null);
    }

    public DocIterator(ElementList head, int startPos, int endPos)
    {
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
        this.iterators.push(new TableIterator(head, startPos, endPos));
        setSection((ElementSection)null);
    }

    public DocIterator(Document doc)
    {
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
        // The body is the base level and normal iteration never pops it.
        this.iterators.push(new TableIterator(doc.getBody()));
        if (doc.getHeader().isExcelTemplate())
            setSection((ElementSection)null);
        else if (!doc.getHeader().hasFootnotes())
            setSection(doc.getHeader().getSection());
        else
        {
            this.header = doc.getHeader();
            footnoteSections = new HashMap<Integer, ElementSection>();

            //have to run through the entire file matching up the footnote ids with their section
            DocIterator iter = new DocIterator(doc.getBody(), doc.getHeader().getSection());
            while (iter.hasNext())
            {
                Element el = iter.nextElement();
                if (!(el instanceof ElementFootnoteReference))
                    continue;
                this.footnoteSections.put(((ElementFootnoteReference)el).getId(), iter.getSection());
            }

            // The pile is pushed above the body, so the whole footnote story is returned first.
            // Marker 3 makes the first call return ElementFootnotesDoc, and the bookmark holds the
            // index of the current footnote.
            TableIterator footnotepile = new TableIterator(new ListBody());
            footnotepile.setBookmark(0);
            footnotepile.setSavedMarker(3);
            this.iterators.push(footnotepile);
        }
    }

    /**
     * For iterating over a single table.
     * @param table table to iterate over
     * @param section section table is in
     * @param level nesting level added to the computed table count.
     */
    public DocIterator(ElementTable table, ElementSection section, int level)
    {
        this.tableOffset = level;
        this.recentElements = new Element[HISTORY_SIZE];
        for (int i = 0; i < HISTORY_SIZE; ++i)
            this.recentElements[i] = null;
        this.iterators.push(new TableIterator(table));
        setSection(section);
    }

    /**
     * Sets the section. Of slots 0 to 7, only the first present and active header/footer is
     * pushed, with marker 0 so the next call returns its ElementHeader. Later slots are reached
     * through marker 2. A null section pushes nothing.
     */
    private void setSection(ElementSection elSection)
    {
        this.section = elSection;
        if (this.section == null)
            return;

        //open the first header/footer that is present
        for (int i = 0; i < ElementSection.NUM_HEADERS; ++i)
        {
            if (this.section.getHeader(i) == null || !this.section.getHeader(i).exists())
                continue;
            TableIterator it = new TableIterator(this.section.getHeader(i).getBody());
            it.setBookmark(i);
            it.setSavedMarker(0);
            it.setMode(TableIterator.BODY_MODE.START);
            this.iterators.push(it);
            break;
        }
    }

    public boolean hasNext()
    {
        TableIterator top = currentIterator();

        //the top list has an owner, so at least its end is still to come
        if (!this.topPending && top.getOwner() != null)
            return true;

        // Markers 2, 6 and 7 also mean the top is about to be shed, like topPending.
        boolean currentOff = this.topPending;
        //check the saved marker of the top list
        switch (top.getSavedMarker())
        {
        case 0:
        case 1:
        case 3:
        case 4:
        case 5:
            return true;

            //make sure there is another header/footer to return
        case 2:
            // A finished header/footer is followed by the next active slot after its bookmark; if
            // there is none, this level will be shed.
            for (int bookmark = top.getBookmark() + 1; bookmark < ElementSection.NUM_HEADERS; ++bookmark)
            {
                if (this.section.getHeader(bookmark).exists())
                    return true;
            }
            currentOff = true;
            break;

        case 6:
        case 7:
            currentOff = true;
            break;
        }

        //same logic as nextElement(): once you shed off this iterator, the end of the list is the new top
        int stackSize = (currentOff) ? this.iterators.size() - 1 : this.iterators.size();

        //stack is empty!
        if (stackSize == 0)
            return false;

        //nested places, so i know i will get something (could be a table end)
        if (stackSize > 1)
            return true;

        if (!this.topPending && top.getTable() != null && stackSize > 1)
            return true;

        //now loop up the stack to see if there is more
        for (int i = stackSize - 1; i >= 0; --i)
        {
            // Scans from the top level down to the base.
            TableIterator body = this.iterators.get(i);
            if (body.hasNext())
                return true;
            switch (body.getSavedMarker())
            {
            case 0:
            case 1:
                return true;
            case 2:
                for (int bookmark = body.getBookmark() + 1; bookmark < ElementSection.NUM_HEADERS; ++bookmark)
                {
                    if (this.section.getHeader(bookmark).exists())
                        return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * Same decisions as nextElement without advancing. Start and end elements are new objects on
     * each call, so compare them by type, not identity. Returns null when only the base remains
     * and it is exhausted.
     */
    public Element peekElement() throws NoSuchElementException
    {
        Element el;

        //see nextElement for the same logic
        TableIterator top;
        boolean currentOff = this.topPending;

        //once you shed off this iterator, the end of the list is the new top
        int stackSize = (currentOff) ? this.iterators.size() - 1 : this.iterators.size();
        // With topPending set, the level below the pending one is examined.
        top = this.iterators.get(stackSize - 1);

        switch (top.getSavedMarker())
        {
        case 0:
            return new ElementHeader(top.getBookmark(), this.section.getHeader(top.getBookmark()));

        case 1:
            if (top.hasNext())
            {
                el = top.peekNext();
                return el;
            }
            return new ElementHeaderEnd();

        case 2:
            for (int bookmark = top.getBookmark() + 1; bookmark < ElementSection.NUM_HEADERS; ++bookmark)
            {
                if (this.section.getHeader(bookmark).exists())
                    return new ElementHeader(bookmark, this.section.getHeader(bookmark));
            }
            currentOff = true;
            break;

        case 3:
            Diagnostics.throwIfDebug();
            return new ElementFootnotesDoc();

        case 4:
            Diagnostics.throwIfDebug();
            return new ElementFootnote(this.header.getFootnote(top.getBookmark()), 0);

        case 5:
            if (top.hasNext())
            {
                el = top.peekNext();
                return el;
            }
            Diagnostics.throwIfDebug();
            return new ElementFootnoteEnd(this.header.getFootnote(top.getBookmark()));

        case 6:
            Diagnostics.throwIfDebug();
            //the next footnote
            int footnoteIndex = top.getBookmark() + 1;
            //if not last footnote, then do this one
            if (footnoteIndex <  this.header.getNumFootnotes())
            {
                Diagnostics.throwIfDebug();
                el = this.header.getFootnote(footnoteIndex);
                return el;
            }
            else
            {
                Diagnostics.throwIfDebug();
                return new ElementFootnotesDocEnd(new ElementFootnotesDoc());
            }

        case 7:
            Diagnostics.throwIfDebug();
            for (int bookmark = 0; bookmark < ElementSection.NUM_HEADERS; ++bookmark)
            {
                if (this.section.getHeader(bookmark).exists())
                    return new ElementHeader(bookmark, this.section.getHeader(bookmark));
            }
            Diagnostics.throwIfDebug();
            currentOff = true;
            break;
        }

        //nested places, so i know i will get something (could be a table end)
        stackSize = (currentOff) ? this.iterators.size() - 1 : this.iterators.size();

        //stack is empty!
        if (stackSize == 0)
            throw new NoSuchElementException("empty stack");
        //if just 1, we are in top level table, could be table end (or none at all)
        if (stackSize > 0)
        {
            //so get the real table
            top = this.iterators.get(stackSize-1);
            if (top.hasNext())
            {
                el = top.peekNext();
                return el;
            }
            else if (top.getOwner() != null)
                //if we have a real owner, return end for it
                if (top.getOwner() instanceof ElementField)
                    el = new ElementFieldEnd((ElementField)top.getOwner());
                else if (top.getOwner() instanceof ElementContentControl)
                    el = new ElementContentControlEnd((ElementContentControl)top.getOwner());
                else
                    el = new ElementTextboxEnd((ElementTextbox)top.getOwner());
            else if (stackSize > 1)
            {
                //if have parent (is nested), return table end
                el = new ElementTableEnd(this.iterators.get(stackSize-1).getTable());
            }
            else
                el = null;
            return el;
        }

        return null;
    }

    /**
     * Falls back to the main section for a footnote id the constructor's pre-scan never met.
     */
    private void setFootnoteSection(ElementFootnote elFootnote)
    {
        this.section = this.footnoteSections.get(elFootnote.getId());
        if (this.section == null)
            this.section = this.header.getSection();
    }

    /**
     * Returns the next element of the flattened walk. The top level's saved marker drives the
     * header and footnote stories. 0 returns ElementHeader and moves to 1. 1 walks the
     * header/footer body and, once it is empty, returns ElementHeaderEnd and moves to 2. 2 moves
     * on to the next active slot. 3 returns ElementFootnotesDoc and moves to 4. 4 pushes footnote
     * 0 with marker 5. 5 walks a footnote until its ElementFootnoteEnd, then moves to 6. 6 moves
     * to the next footnote or sets 7. 7 pops the footnote pile.
     */
    public Element nextElement()
    {
        Element el;

        // Cleared on every call, so wasJustPushed reports only this call's push.
        this.justPushed = false;

        TableIterator top = currentIterator();
        switch (top.getSavedMarker())
        {
        case 0:
            top.setSavedMarker(1);
            top.setMode(TableIterator.BODY_MODE.START);
            return recordElement(new ElementHeader(top.getBookmark(), this.section.getHeader(top.getBookmark())));

        case 2:
            // The finished header/footer level is popped first. If no later slot is active, the
            // walk continues in the level below.
            this.iterators.pop();
            for (int bookmark = top.getBookmark() + 1; bookmark < ElementSection.NUM_HEADERS; ++bookmark)
            {
                if (this.section.getHeader(bookmark).exists())
                {
                    top = new TableIterator(this.section.getHeader(bookmark).getBody());
                    top.setBookmark(bookmark);

                    //next time around, we have to return end here to keep tags matched
                    top.setSavedMarker(1);
                    this.iterators.push(top);
                    this.justPushed = true;
                    top.setMode(TableIterator.BODY_MODE.START);

                    return recordElement(new ElementHeader(bookmark, this.section.getHeader(bookmark)));
                }
            }
            break;

        case 3:
            top.setSavedMarker(4);
            top.setMode(TableIterator.BODY_MODE.START);
            return recordElement(new ElementFootnotesDoc());

        case 4:
            // The footnote story always starts at footnote 0. Marker 5 lets the ElementFootnoteEnd
            // inside it switch this level to marker 6.
            ElementFootnote footnote = this.header.getFootnote(0);
            setFootnoteSection(footnote);
            TableIterator table = new TableIterator(footnote);
            table.setSavedMarker(5);
            table.setBookmark(0);
            this.iterators.push(table);
            this.justPushed = true;
            table.setMode(TableIterator.BODY_MODE.START);
            return recordElement(footnote);

        case 6:
            // Pops the finished footnote so the pile's bookmark holds the index just done. With 3
            // footnotes, finishing index 2 gives 3, which is not below the count, so the story
            // ends.
            this.iterators.pop();
            top = currentIterator();
            //the next footnote
            int footnoteIndex = top.getBookmark() + 1;
            //if not last footnote, then do this one
            if (footnoteIndex <  this.header.getNumFootnotes())
            {
                top.setBookmark(footnoteIndex);
                footnote = this.header.getFootnote(footnoteIndex);
                setFootnoteSection(footnote);

                table = new TableIterator(footnote);
                table.setSavedMarker(5);
                table.setBookmark(footnoteIndex);
                this.iterators.push(table);
                this.justPushed = true;
                table.setMode(TableIterator.BODY_MODE.START);
                return recordElement(footnote);
            }
            else
            {
                //ok, we are really out of list
                top.setSavedMarker(7);
                top.setMode(TableIterator.BODY_MODE.END);
                return recordElement(new ElementFootnotesDocEnd(new ElementFootnotesDoc()));
            }

        case 7:
            // Pops the footnote pile. Marker -1 on the base matches no marker case, so the body is
            // then walked as plain content.
            this.iterators.pop();
            top = currentIterator();
            top.setBookmark(0);
            top.setSavedMarker(-1);
            // The main section is set only now; while footnotes were walked the section followed
            // each footnote.
            setSection(this.header.getSection());
            //setting the section may have pushed a header, if so start it
            top = currentIterator();
            if (top.getSavedMarker() == 0)
            {
                top.setSavedMarker(1);
                top.setMode(TableIterator.BODY_MODE.START);
                return recordElement(new ElementHeader(top.getBookmark(), this.section.getHeader(top.getBookmark())));
            }
            break;
        }

        // The pop is deferred from the previous call, so between calls the ended level is still on
        // the stack for queries; activeDepth leaves it out.
        if (this.topPending)
        {
            //once you shed off this iterator, the end of the list is the new top
            this.iterators.pop();
            this.topPending = false;
        }

        //we never pop off the main table, so if ever size ever gets to 0, it is an error!
        if (this.iterators.size() == 0)
            throw new NoSuchElementException("empty stack");

        //okay, go get the next item in the top list
        if (this.iterators.size() > 0)
        {
            top = this.iterators.peek();
            if (top.hasNext())
            {
                el = top.advance();

                //a body element opens a new level
                if (el instanceof IElementBody)
                {
                    // Body elements return at once, so the section and end checks below do not
                    // apply to them.
                    this.iterators.push(new TableIterator( (IElementBody)el));
                    this.justPushed = true;

                    return recordElement(el);
                }
                //if we hit a table, go in
                if (el.getType() == Element.TYPE_TABLE)
                {
                    // The cast requires every type 15 element to be an ElementTable. The level is
                    // pushed, but the table element itself is still returned below.
                    this.iterators.push(new TableIterator((ElementTable)el));
                    this.justPushed = true;
                }

                // A section element switches the section and may push its first header/footer, so
                // those come before the elements that follow it.
                if (el instanceof ElementSection)
                    setSection((ElementSection)el);
                //end of a footnote in the footnote story, set saved marker so next pops it and sets the bookmark
                if (el instanceof ElementFootnoteEnd && top.getSavedMarker() == 5)
                {
                    // Only inside the footnote story: the next call pops this footnote and moves
                    // the pile on.
                    top.setSavedMarker(6);
                    top.setMode(TableIterator.BODY_MODE.END);
                }
                else if (el instanceof ElementPsuedoEnd)
                {
                    //the end of a body makes the top pending
                    if ( ((ElementPsuedoEnd)el).getStartElement() instanceof IElementBody)
                        this.topPending = true;
                    currentIterator().setMode(TableIterator.BODY_MODE.END);
                }

                return recordElement(el);
            }
            //no next object, so we must be done with this table and need to auto-end it
            ElementTable table = this.iterators.peek().getTable();
            // Nested body levels end through their ElementPsuedoEnd, which sets topPending before
            // they run dry. So here only a header/footer level with marker 1 may be exhausted
            // without a table.
            if (table == null && this.iterators.size() > 1)
            {
                if (top.getSavedMarker() == 1)
                {
                    top.setSavedMarker(2);
                    top.setMode(TableIterator.BODY_MODE.END);
                    return recordElement(new ElementHeaderEnd());
                }

                AssertException._assert(false);
            }

            //so we don't pop until the next time!
            this.topPending = true;
            // An exhausted base level has no end element of its own, so it falls through to the
            // exception below.
            if (this.iterators.size() > 1)
            {
                //a nested table is closing here, return its end
                currentIterator().setMode(TableIterator.BODY_MODE.TABLE_END);
                return recordElement(new ElementTableEnd(table));
            }
        }

        String msg = "Past end of stack: stack.size = " + this.iterators.size() + ", bodyMode = " + top.getMode() + ", storyMode = " + this.storyMode;
        throw new NoSuchElementException(msg);
    }

    /**
     * Every element returned by nextElement passes through here, so the history and story mode
     * always reflect the last returned element.
     */
    private Element recordElement(Element el)
    {
        //track which story we are in
        switch (el.getType())
        {
        case Element.TYPE_HEADER:
            this.storyMode = STORY_HEADER;
            break;
        case Element.TYPE_HEADER_END:
        case Element.TYPE_FOOTNOTES_DOC_END:
            this.storyMode = STORY_MAIN;
            break;

        case Element.TYPE_FOOTNOTES_DOC:
            this.storyMode = STORY_FOOTNOTE;
            break;
        }

        this.recentElements[this.recentIndex++] = el;
        if (this.recentIndex >= HISTORY_SIZE)
            this.recentIndex = 0;
        return el;
    }

    /**
     * Saves each level's index; endAllIterators restores them. Each call covers only the levels on
     * the stack at that moment.
     */
    public void startAllIterators()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
            getIterator(i).saveIndex();
    }
    public void endAllIterators()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
            getIterator(i).restoreIndex();
    }

    /**
     * Discards all nested levels and pending state; the bookmark applies to the base level only.
     */
    public void rewindTo(int bookmark)
    {
        //delete down to base
        while (this.iterators.size() > 1)
            this.iterators.pop();

        currentIterator().resetTo(bookmark);

        this.justPushed = false;
        this.topPending = false;
    }

    /**
     *
     * @param offset  how far back in the history (0=current, 1=previous, etc)
     * @return the element that many steps ago
     */
    public Element getRecentElement(int offset)
    {
        // Example: recentIndex 1 and offset 2 give -2, which wraps to slot 2. Offsets 0 to
        // HISTORY_SIZE-1 are valid; slots not yet filled hold null.
        int ofs = this.recentIndex - 1 - offset;
        if (ofs < 0)
            ofs += HISTORY_SIZE;
        return this.recentElements[ofs];
    }

    public DocIterator copy()
    {
        // The header and section references are shared with this iterator.
        DocIterator copy = new DocIterator(this);

        //copy all the iterators
        for (int i = 0; i < this.iterators.size(); ++i)
            copy.iterators.push(this.iterators.get(i).copy());

        return copy;
    }

    public TableIterator currentIterator()
    {
        return this.iterators.peek();
    }

    //this is the current section we are in. CAN CHANGE DURING LIFETIME OF THIS ITERATOR!
    public ElementSection getSection()
    {
        return this.section;
    }

    //retrieve a specific iterator by stack index (0 is the outermost)
    public TableIterator getIterator(int depth)
    {
        return this.iterators.get(depth);
    }

    //0 = container, 1 = table, 2 = header/footer, 3=field
    public int currentKind()
    {
        // A single level counts as the container, even when it is a table.
        if (this.iterators.size() <= 1)
            return 0;

        if (currentIterator().getTable() != null)
            return 1;
        if (currentBody() instanceof ElementField)
            return 3;

        switch (currentIterator().getSavedMarker())
        {
        case 0:
        case 1:
        case 2:
            return 2;
        }
        return 0;
    }

    //0 = container, 1 = table, 2 = header/footer, 3=field
    public int kindAt(int depth)
    {
        if (this.iterators.size() <= 1)
            return 0;
        if (getIterator(depth).getTable() != null)
            return 1;
        if (bodyAt(depth) instanceof ElementField)
            return 3;

        switch (getIterator(depth).getSavedMarker())
        {
        case 0:
        case 1:
        case 2:
            return 2;
        }
        return 0;
    }

    public int depth()
    {
        return this.iterators.size();
    }

    /**
     * Depth without a level whose end has already been returned.
     */
    public int activeDepth()
    {
        if (this.topPending)
            return this.iterators.size() - 1;
        return this.iterators.size();
    }

    public boolean wasJustPushed()
    {
        return this.justPushed;
    }

    //true if this holds for every iterator on the stack
    public boolean isAtEnd()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (!getIterator(i).isPlainBody())
                return false;
        }
        return true;
    }

    //true if this holds for any iterator on the stack
    public boolean anyFinished()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (getIterator(i).isFixedLayout())
                return true;
        }
        return false;
    }

    //first non-zero layout width, going from the outermost iterator in
    public int firstLevelStatus()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            int status = getIterator(i).getLayoutWidth();
            if (status != 0)
                return status;
        }
        return 0;
    }


    /**
     *
     * @return true if the parent list is at its start
     */
    public boolean isParentAtStart()
    {
        if (this.iterators.size() < 2)
        {
            Diagnostics.throwIfDebug();
            return false;
        }
        // True when the level below the top has a previousIndex() of 0.
        if (getIterator(this.iterators.size() - 2).previousIndex() == 0)
            return true;
        return false;
    }

    /**
     *
     * @return true if the current iterator is inside a table
     */
    public boolean currentAtEnd()
    {
        return currentIterator().isInTable();
    }

    /**
     *
     * @return true if the iterator at that depth is inside a table
     */
    public boolean isEndAt(int depth)
    {
        return getIterator(depth).isInTable();
    }

    /**
     *
     * @return true if any of the iterators is a table and not a body list
     */
    public boolean anyTableOpen()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (getIterator(i).getTable() != null)
                return true;
        }
        return false;
    }

    /**
     *
     * @return the inner most table that is open
     */
    public ElementTable innermostTable()
    {
        //loop backwards up the list
        int i = this.iterators.size() - 1;
        // The stack is never empty in normal use, because the base is never popped.
        assert i >= 0 : i;

        //we want to know what inner table is open. so if one of these is open, that is it, else we have to go up the chain
        ElementTable table = getIterator(i).getTable();
        // Yields null when no level is a table.
        while (table == null && i > 0)
        {
            assert i > 0 : i;
            --i;
            table = getIterator(i).getTable();
        }

        return table;
    }

    /**
     *
     * @return true if any iterator has a container, not counting the top one in start mode
     */
    public boolean hasPendingContent()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            TableIterator body = getIterator(i);

            // A top level still in start mode is not counted.
            if (i == this.iterators.size() - 1 && body.isStartMode())
                continue;
            if (body.hasContainer())
                return true;
        }
        return false;
    }

    public int getStoryMode()
    {
        return this.storyMode;
    }

    public TableIterator.BODY_MODE getBodyMode()
    {
        return currentIterator().getMode();
    }

    public int tableNestingCount()
    {
        int tableCount = 0;

        //count the open tables on the stack
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (getIterator(i).getTable() != null)
                ++tableCount;
        }

        // Example: two table levels on the stack and a tableOffset of 1 give 3.
        return tableCount += this.tableOffset;
    }

    public int firstTableLevel()
    {
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (getIterator(i).getTable() != null)
                return i;
        }
        // Returns -1 when no level is a table.
        return -1;
    }

    public Element enclosingCellOrTextbox()
    {
        Element el = (Element)currentBody();
        // Walks parents up from the top level's owner. Yields null when there is no owner or no
        // enclosing cell or textbox.
        while (el != null)
        {
            if ((el instanceof ElementCell) || (el instanceof ElementTextbox))
                return el;
            el = el.getParent();
        }
        return null;
    }

    /**
     * The count is 1-based from the bottom: with tables at stack indexes 1 and 3, a count of 2
     * returns 3. A count of 0 or less also returns the first table.
     */
    public int levelOfTable(int count)
    {
        int whichTableToGet = count;

        //find the stack index of the count-th open table
        for (int i = 0; i < this.iterators.size(); ++i)
        {
            if (getIterator(i).getTable() != null)
            {
                if (--whichTableToGet <= 0)
                    return i;
            }
        }

        throw new IndexOutOfBoundsException("There is no table [" + count + "]");
    }


    /**
     *
     * @return the table of the current iterator, or null
     */
    public ElementTable currentTable()
    {
        return currentIterator().getTable();
    }
    public ElementTable tableAt(int depth)
    {
        return getIterator(depth).getTable();
    }

    /**
     *
     * @return the current row of the current iterator
     */
    public ElementRow currentRow()
    {
        return currentIterator().getCurrentRow();
    }
    public ElementRow rowAt(int depth)
    {
        return getIterator(depth).getCurrentRow();
    }


    public int currentRowIndex()
    {
        return currentIterator().getRowIndex();
    }
    public int rowIndexAt(int depth)
    {
        return getIterator(depth).getRowIndex();
    }

    public ElementCell currentCell()
    {
        return currentIterator().getCurrentCell();
    }
    public ElementCell cellAt(int depth)
    {
        return getIterator(depth).getCurrentCell();
    }

    public int currentCellIndex()
    {
        return currentIterator().getCellIndex();
    }
    public int cellIndexAt(int depth)
    {
        return getIterator(depth).getCellIndex();
    }

    public Object currentData()
    {
        return currentIterator().getUserData();
    }
    public Object dataAt(int depth)
    {
        return getIterator(depth).getUserData();
    }
    public void setData(Object data)
    {
        currentIterator().setUserData(data);
    }
    public void setDataAt(int depth, Object data)
    {
        getIterator(depth).setUserData(data);
    }

    //get the body of the current top
    public ElementContainer currentBody()
    {
        return currentIterator().getOwner();
    }
    public ElementContainer bodyAt(int depth)
    {
        return getIterator(depth).getOwner();
    }

    /**
     * Adds up the values contributed by each open table cell or paragraph level.
     *
     * @return the total
     */
    public int pendingLength()
    {
        int len = 0;

        //loop backwards up the list
        for (int i = depth() - 1; i >= 0; --i)
        {
            TableIterator iter = getIterator(i);

            // Levels in start or end mode contribute nothing.
            if (iter.isStartMode() || iter.isEndMode())
                continue;

            if (iter.isInTable())
                len += iter.getCurrentCell().getProps().getPadding().getLeft() + iter.getCurrentRow().getProps().getTwipsBefore();
            else if (iter.getOwner() instanceof ElementPara)
            {
                ElementPara para = (ElementPara)iter.getOwner();
                // Paragraph levels count only when numbered, adding the left indent plus the
                // numbering level's indent.
                if (para.isList())
                    len += para.getProps().getIndent().getLeft().getValue() + para.getProps().getHeader()
                            .getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()).getIndent().getLeft().getValue();
            }
        }

        return len;
    }

    /**
     *
     * @return the value the current iterator computes for the current section
     */
    public int countInSection()
    {
        return currentIterator().computeIndent(this.section);
    }

    /**
     *
     * @return the value from the block this top lives in, else from the section
     */
    public int blockSpacing()
    {
        //loop outward to find the first iterator not in a table
        int ofs = getSection().getTextWidth();
        // Requires a non-null section. The first level from the top that is not in a table
        // decides, and only an ElementBlock owner replaces the section text width.
        for (int i = depth() - 1; i >= 0; --i)
        {
            TableIterator body = getIterator(i);

            if (body.isInTable())
                continue;

            if (body.getOwner() instanceof ElementBlock)
                ofs = ((ElementBlock)body.getOwner()).getWidth().getValue();
            break;
        }

        return ofs;
    }

    /**
     * Reset the top so calling next returns the first element of the container.
     */
    public void resetCurrent()
    {
        currentIterator().rewind();
    }

    /**
     * Returns this for chaining. The next nextElement pops the top level and continues in its
     * parent.
     */
    public DocIterator markTopPending()
    {
        this.topPending = true;
        return this;
    }

    //remove current element. For use in a add/remove/etc loop
    public void removeCurrent()
    {
        currentIterator().getIterator().remove();
    }

    //only string elements are added
    public void addElement(Element el)
    {
        // Elements of any other type are ignored without error.
        if (el.getType() != Element.TYPE_PICT)
            return;
        currentIterator().getIterator().add(el);
    }


    /*
    * Returns <tt>true</tt> if any iterator on the stack has a previous element.
    */
    public boolean hasPrevious()
    {
        // True if any level has a previous element, although previousElement only steps the top
        // level.
        for (int i = this.iterators.size() - 1; i >= 0; --i)
        {
            if (this.iterators.get(i).hasPrevious())
                return true;
        }

        return false;
    }

    public Element previousElement()
    {
        return currentIterator().previousElement();
    }


    /**
    * Returns the index of the element that would be returned by a
    * subsequent call to <tt>next</tt>. (Returns list size if the list
    * iterator is at the end of the list.)
    *
    * @return the index of the element that would be returned by a
    *         subsequent call to <tt>next</tt>, or list size if list
    *         iterator is at end of list.
    */
    public int nextIndex()
    {
        return currentIterator().nextIndex();
    }

    /**
    * Returns the index of the element that would be returned by a
    * subsequent call to <tt>previous</tt>. (Returns -1 if the list
    * iterator is at the beginning of the list.)
    *
    * @return the index of the element that would be returned by a
    *         subsequent call to <tt>previous</tt>, or -1 if list
    *         iterator is at beginning of list.
    */
    public int previousIndex()
    {
        return currentIterator().previousIndex();
    }


    /*
    * Removes from the list the last element that was returned by
    * <tt>next</tt> or <tt>previous</tt>.
    */
    public void remove()
    {
        //go up until there is a list iterator to remove from
        while (currentIterator().getIterator() == null)
        {
            // Levels with no list iterator cannot remove, so they are dropped along with any
            // pending pop.
            this.iterators.pop();
            this.topPending = false;
        }

        //now if we are at start, this is the list iterator with start/end
        if (currentIterator().nextIndex() == 0)
        {
            Diagnostics.throwIfDebugWhen(currentIterator().getBody().size() == 0 && currentIterator().nextIndex() != 0);

            //remove the owner from the parent list
            this.iterators.pop();
            currentIterator().remove();
            this.topPending = false;
        }
        else
            currentIterator().remove();
    }

    /**
    * Replaces the last element returned by <tt>next</tt> or
    * <tt>previous</tt> with the specified element.
    *
    * @param o the element with which to replace the last element returned by
    *	      <tt>next</tt> or <tt>previous</tt>.
    */
    public void replaceCurrent(Element o)
    {
        currentIterator().replace(o);
    }

    /**
     * Inserts the specified element into the list.
     * @param o the element to insert.
     */
    public void insertCurrent(Element o)
    {
        currentIterator().insert(o);
    }

    public void addCurrent(Element o)
    {
        currentIterator().insertBefore(o);
    }

    /**
     * Find out if any level in the stack is owned by the specified element.
     * @param position the element to look for
     * @return true if the element was seen for any level in the stack.
     */
    public boolean containsPosition(ElementAbsPosition position)
    {
        for (int i = this.iterators.size() - 1; i >= 0; --i)
        {
            if (this.getIterator(i).getOwner() == position)
                return true;
        }
        return false;
    }

    /**
     * Find a specific element.
     * @param cls class of element
     * @return the next element of that class, or Null if none
     */
    public Element findNext(Class cls)
    {
        // Matches the exact class, not subclasses. Matches deeper than the starting depth are
        // skipped, and reaching the end asserts and returns null.
        int startLevel = depth();

        while (this.hasNext())
        {
            Element el = this.nextElement();
            if (el.getClass() != cls)
                continue;

            //if at same level, we found it!
            if (this.depth() > startLevel)
                continue;
            return el;
        }

        AssertException._assert(false);
        return null;
    }

    public boolean hasContentAhead()
    {
        //work on a copy so the current iterator is not moved
        DocIterator pastIter= copy();

        boolean hasContent = false;

        //loop until we hit content or run out
        while (pastIter.hasNext())
        {
            // Paragraph ends and for-each end tags do not count as content.
            Element pastEl = pastIter.nextElement();
            if (pastEl instanceof ElementParaEnd)
                continue;
            if (pastEl instanceof EndForEachTag)
                continue;

            //any of these are fine
            hasContent = true;
            break;
        }

        //we are at end of doc. now look at the outermost iterator
        if (!hasContent && pastIter.getIterator(0).peekNext() != null)
            hasContent = true;

        return hasContent;
    }

    /**
     * Create this iterator from a saved state.
     * @param mark the saved state; null values are not copied
     */
    public DocIterator(IteratorState mark)
    {
        // Null fields keep their defaults. The stack, history array and footnote map from the mark
        // are used directly, so moving this iterator changes them too.
        if (mark.index != null)
            this.storyMode = mark.index;
        if (mark.docHeader != null)
            this.header = mark.docHeader;
        if (mark.stack != null)
            this.iterators = mark.stack;
        if (mark.first != null)
            this.topPending = mark.first;
        if (mark.done != null)
            this.justPushed = mark.done;
        if (mark.section != null)
            this.section = mark.section;
        if (mark.count != null)
            this.tableOffset = mark.count;
        if (mark.elements != null)
            this.recentElements = mark.elements;
        if (mark.position != null)
            this.recentIndex = mark.position;
        if (mark.attributes != null)
            this.footnoteSections = mark.attributes;
    }

    /**
     * ListIterator methods, delegating to the element calls.
     * @param o the element
     */
    @Override
    public void add(Object o)
    {
        // The ListIterator methods cast to Element, so any other object throws ClassCastException.
        insertCurrent((Element)o);
    }

    @Override
    public void set(Object o)
    {
        replaceCurrent((Element)o);
    }

    @Override
    public Object previous()
    {
        return previousElement();
    }

    @Override
    public Object next()
    {
        return nextElement();
    }
}
