package net.evsavo.document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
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
import net.evsavo.env.Trap;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.util.AssertException;

/**
 * Provides an iterator for tables and tree structures.
 * Uses {@link TableIterator} to track tables and blocks in the body collections.
 */

public class DocIterator implements ListIterator {
    /// <summary>
    /// normal body list.
    /// </summary>
    public static final int STORY_MAIN = 0;
    /// <summary>
    /// document header list.
    /// </summary>
    public static final int STORY_HEADER = 1;
    /// <summary>
    /// document footnotesDoc list.
    /// </summary>
    public static final int STORY_FOOTNOTE = 2;

    /** which list is used while processing the document. */
    protected int storyMode = STORY_MAIN;


    /** the document header. */
    private DocHeader header;
    /** the stack of TableIterators used to keep track of our position - one for each table level, including level 0 (starting point). */
    private ArrayList<TableIterator> tableIterators = new ArrayList<TableIterator>();
    /** used internally - the stack of TableIterators has a pop pending. */
    private boolean popPending;
    /** used internally - we just did a push (so processing a new body). */
    private boolean justPushed;
    /** the currently processing section. */
    private ElementSection section;
    /** the pending (next) section. */
    private ElementSection pendingSection;
    /** have we processed the first element yet? */
    private boolean firstCall = true;
    /** the base table depth, added to the table count. Normally 0, but when used on a single table in a doc, we fake outer tables. */
    private int baseTableDepth;

    /** we hold the current and previous few elements processed so we don't miss any context elements. */
    public static final int HISTORY_SIZE = 4;

    /** array of recently processed elements. */
    private Element[] recentElements;
    /** index of next entry in recentElements. Creates a circular queue. */
    private int recentIndex;

    /** map footnote # to section. */
    private Map<Integer, ElementSection> footnoteSections;

    /**
     * add an iterator to the stack.
     * @param tableIterator what to add
     */
    private void pushIterator(TableIterator tableIterator) {
        // The stack is never empty after construction: index 0 is the starting body, and each
        // deeper entry is a table, a nested body element, a header/footer body or a footnote
        // pushed while iterating.
        tableIterators.add(tableIterator);
    }

    /**
     * pop a tableIterator from the stack.
     * @return the top (index size-1) iterator. The element is removed.
     */
    private TableIterator popIterator() {
        // Callers must check the size first. Popping the base level leaves an empty stack, and
        // top() would then fail.
        return tableIterators.remove(tableIterators.size() - 1);
    }

    /**
     * return the top level iterator.
     * @return the top (index size-1) iterator.
     */
    private TableIterator peekIterator() {
        return tableIterators.get(tableIterators.size() - 1);
    }

    /**
     * Creates an iterator with an empty history and no stack.
     */
    protected DocIterator() {
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }
    }

    /**
     * copies all current position data from src.
     * @param src DocIterator to copy
     * @param snapshot if true, copy the position data (without the stack); if not, start over on the base body of src.
     */
    public DocIterator(DocIterator src, boolean snapshot) {
        if (snapshot) {
            storyMode = src.storyMode;
            header = src.header;
            popPending = src.popPending;
            justPushed = src.justPushed;
            section = src.section;
            pendingSection = src.pendingSection;
            firstCall = src.firstCall;
            baseTableDepth = src.baseTableDepth;
            footnoteSections = src.footnoteSections;
            recentIndex = src.recentIndex;
            recentElements = new Element[src.recentElements.length];
            // Only the history array is copied. The iterator stack is left empty here, and
            // snapshot() then pushes a copy of each level.
            System.arraycopy(src.recentElements, 0, recentElements, 0, HISTORY_SIZE);
            return;
        }


        // With snapshot false this restarts from the start of src's base list. Nothing from src's
        // position, history or header is kept.
        Trap.trap();
        baseTableDepth = 0;
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        // Only level 0 of src is used, so any tables or bodies src is currently inside are
        // ignored.
        pushIterator(new TableIterator(src.tableAt(0).getList()));
        enterSection(null);
    }

    /**
     * Setup to start iterating over a collection of doc elements.
     * Note that processing the next may be in a different section, but we keep the first section for
     * the purpose of knowing the main section until we run past the end of collection.
     *
     * @param body list of Elements (paragraphs and tables) to be processed.
     * @param section if paragraphs are part of a section this is the section.
     */
    public DocIterator(ListBody body, ElementSection section) {
        baseTableDepth = 0;
        header = section.getHdr();
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        TableIterator ti = new TableIterator(body);
        pushIterator(ti);

        enterSection(section);
    }

    /**
     * Setup to start iterating over a collection of doc elements.
     * Note that processing the next may be in a different section, but we keep the first section for
     * the purpose of knowing the main section until we run past the end of collection.
     *
     * @param body list of Elements (paragraphs and tables) to be processed.
     */
    public DocIterator(ListBody body) {
        baseTableDepth = 0;
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        TableIterator ti = new TableIterator(body);
        pushIterator(ti);

        enterSection(null);
    }

    /**
     * Setup to start iterating over a single paragraph.
     *
     * @param para paragraph to be processed.
     */
    public DocIterator(ElementPara para) {
        baseTableDepth = 0;
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        // A one-element body is built around the paragraph and keeps the paragraph's parent, so
        // iteration yields just that paragraph and its nested content.
        ListBody body = new ListBody(para.getParent());
        body.append(para);
        TableIterator ti = new TableIterator(body);
        pushIterator(ti);

        enterSection(null);
    }

    /**
     * Setup to start iterating over a collection of doc elements.
     * Note that processing the next may be in a different section, but we keep the first section for
     * the purpose of knowing the main section until we run past the end of collection.
     *
     * @param body list of Elements (paragraphs and tables) to be processed.
     * @param indexStart element in body to start at.
     * @param numElements number of elements to work with, starting at indexStart.
     */
    public DocIterator(ListBody body, int indexStart, int numElements) {
        baseTableDepth = 0;
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        TableIterator ti = new TableIterator(body, indexStart, numElements);
        pushIterator(ti);

        enterSection(null);
    }

    /**
     * Setup to start iterating over a collection of doc elements.
     * Note that processing the next may be in a different section, but we keep the first section for
     * the purpose of knowing the main section until we run past the end of collection.
     *
     * @param doc document to be processed.
     */
    public DocIterator(Document doc) {
        baseTableDepth = 0;
        header = doc.getHeader();
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        TableIterator ti = new TableIterator(doc.getBody());
        pushIterator(ti);

        // The three branches are checked in order. A sectionless header wins even if there are
        // footnotes, and the footnote pre-pass runs only when the document has sections.
        if (doc.getHeader().isSectionless())
            enterSection(null);
        else if (!doc.getHeader().hasFootnotes())
            enterSection(doc.getHeader().getMainSection());
        else {
            // read once through looking for footnote references to map them to their sections.
            footnoteSections = new HashMap<Integer, ElementSection>();
            // This pre-pass uses a separate iterator over the body. It records, for each footnote
            // number, the section that is current where its reference appears. The footnotes can
            // then be processed in the right section even though they are emitted before the main
            // body.
            DocIterator di = new DocIterator(doc.getBody(), doc.getHeader().getMainSection());
            while (di.hasNext()) {
                Element element = di.nextElement();
                if (!(element instanceof ElementFootnoteReference))
                    continue;
                footnoteSections.put(((ElementFootnoteReference) element).getFootnoteNumber(), di.getSection());
            }

            // This iterator sits above the body iterator, so the footnotes document comes out
            // first. Its mark index tracks the current footnote number, starting at 0. Story state
            // 3 makes the next call emit ElementFootnotesDoc. No section is entered here; the main
            // section is entered only once the footnotes are done (story state 7 in nextElement).
            ti = new TableIterator(new ListBody(header));
            ti.setMarkIndex(0);  // mark this entry
            ti.setStoryState(3);
            pushIterator(ti);

        }
    }

    /**
     * Setup to start iterating over a single table.
     * Note that processing the next may be in a different section, but we keep the first section for
     * the purpose of knowing the main section until we run past the end of collection.
     *
     * @param table table to handle
     * @param section set the section
     * @param tableDepth depth of start table.
     */
    public DocIterator(ElementTable table, ElementSection section, int tableDepth) {
        // This value is added to getTableCount() so that a table iterated on its own reports the
        // nesting depth it has in the full document.
        baseTableDepth = tableDepth;
        recentElements = new Element[HISTORY_SIZE];
        for (int ind = 0; ind < HISTORY_SIZE; ind++) {
            recentElements[ind] = null;     // redundant, in java...
        }

        TableIterator ti = new TableIterator(table);
        pushIterator(ti);

        enterSection(section);
    }

    /**
     *
     * @return Returns the document header if known, null if not.
     */
    public DocHeader getHeader() {
        return header;
    }

    /**
     * process the section. Basically all we do here is set section to entry, then find the first used
     * sub-document body (header/footer/etc) and push an iterator for it onto the stack.
     *
     * @param section what we are currently processing.
     */
    private void enterSection(ElementSection section) {
        this.section = section;
        if (this.section == null)
            return;

        int sectInd;
        // Only the first used header/footer slot of the 8 is pushed here. The rest are reached one
        // at a time from story state 2 in nextElement. If no slot is used, nothing is pushed and
        // the section's body follows directly.
        for (sectInd = 0; sectInd < 8; sectInd++) {
            if ((this.section.getHeaderFooter(sectInd) == null) || !this.section.getHeaderFooter(sectInd).isUsed())
                continue;

            TableIterator ti = new TableIterator(this.section.getHeaderFooter(sectInd).getBody());
            ti.setMarkIndex(sectInd);  // mark this entry
            // Story state 0 means the header body is pushed but its ElementHeader has not been
            // returned yet.
            ti.setStoryState(0);
            ti.setBodyMode(TableIterator.BODY_MODE.START);
            pushIterator(ti);
            break;
        }
    }

    //region Java "List" implementation

    @Override
    public boolean hasNext() {
        // While a section is open there is always at least its ElementSectionEnd left to return.
        if (section != null)
            return true;

        // special cases - it stops when it just ends, etc.
        TableIterator ti = top();
        if (!popPending && (ti.getBody() != null))
            return true;
        boolean downOne = popPending;
        // Story states, as the code uses them: 0 = header start not yet returned, 1 = inside a
        // header body, 2 = header body done (look for the next used slot), 3 = footnotes document
        // start, 4 = first footnote, 5 = inside a footnote, 6 = footnote done, 7 = footnotes
        // document done.
        switch (ti.getStoryState()) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                return true;
            case 2:
                for (int ind = ti.getMarkIndex() + 1; ind < 8; ind++) {
                    if (section.getHeaderFooter(ind).isUsed())
                        return true;
                }
                downOne = true;
                break;
            case 6:
            case 7:
                downOne = true;
                break;
        }
        // When a level is about to be popped (pending pop, or a finished header/footnote level),
        // it is left out of the count before deciding whether anything remains.
        int size = downOne ? tableIterators.size() - 1 : tableIterators.size();
        if (size == 0)
            return false;
        if (size > 1)
            return true;
        if (!popPending && (ti.getTable() != null) && (size > 1))
            return true;

        // Each remaining level is checked from the deepest down. A level still in a header start
        // or header body always counts as having more.
        for (int ind = size - 1; ind >= 0; ind--) {
            TableIterator tiChk = tableIterators.get(ind);
            if (tiChk.hasNext())
                return true;
            switch (tiChk.getStoryState()) {
                case 0:
                case 1:
                    return true;
                case 2:
                    for (int hdrOn = tiChk.getMarkIndex() + 1; hdrOn < 8; hdrOn++) {
                        if (section.getHeaderFooter(hdrOn).isUsed())
                            return true;
                    }
                    break;
            }

        }

        return false;
    }

    /**
     *
     * @return the next element without advancing the iterator.
     * @throws java.util.NoSuchElementException empty stack (no next).
     */
    public Element peekNext() throws NoSuchElementException {
        // first handle special cases
        boolean downOne = popPending;
        // Mirrors the pending pop in nextElement: a level marked for popping is skipped, so the
        // peek sees what the next call will actually work on.
        int size = downOne ? tableIterators.size() - 1 : tableIterators.size();
        TableIterator ti = tableIterators.get(size - 1);
        switch (ti.getStoryState()) {
            case 0:
                return new ElementHeader(ti.getMarkIndex(), section.getHeaderFooter(ti.getMarkIndex()));
            case 1:
                if (ti.hasNext())
                    return ti.peekElement();
                else {
                    return new ElementHeaderEnd();
                }
            case 2:
                for (int ind = ti.getMarkIndex() + 1; ind < 8; ind++) {
                    if (section.getHeaderFooter(ind).isUsed()) {
                        return new ElementHeader(ind, section.getHeaderFooter(ind));
                    }
                }
                downOne = true;
                break;
            case 3:
                Trap.trap();
                return new ElementFootnotesDoc();
            case 4:
                Trap.trap();
                return new ElementFootnote(header.getFootnote(ti.getMarkIndex()), 0);
            case 5:
                if (ti.hasNext())
                    return ti.peekElement();
                else {
                    Trap.trap();
                    return new ElementFootnoteEnd(header.getFootnote(ti.getMarkIndex()));
                }
            case 6:
                Trap.trap();
                int ind = ti.getMarkIndex() + 1;
                if (ind < header.getFootnoteCount()) {
                    Trap.trap();
                    return header.getFootnote(ind);
                } else {
                    Trap.trap();
                    return new ElementFootnotesDocEnd(new ElementFootnotesDoc());
                }
            case 7:
                Trap.trap();
                for (ind = 0; ind < 8; ind++) {
                    if (section.getHeaderFooter(ind).isUsed()) {
                        return new ElementHeader(ind, section.getHeaderFooter(ind));
                    }
                }
                Trap.trap();
                downOne = true;
                break;
        }

        // normal flow
        if (pendingSection != null)
            return pendingSection;
        size = downOne ? tableIterators.size() - 1 : tableIterators.size();
        if (size == 0)
            throw new NoSuchElementException("empty stack");
        if (size > 0) {
            ti = tableIterators.get(size - 1);
            if (ti.hasNext()) {
                Element element = ti.peekElement();
                // A section inside the body is reported as the end of the current one. This
                // matches nextElement, which returns ElementSectionEnd first and the new section
                // on the following call.
                if (element instanceof ElementSection)
                    return new ElementSectionEnd((ElementSection) element);
                return element;
            }
            if (ti.getBody() != null) {
                if (ti.getBody() instanceof ElementField)
                    return new ElementFieldEnd((ElementField) ti.getBody());
                if (ti.getBody() instanceof ElementContentControl)
                    return new ElementContentControlEnd((ElementContentControl) ti.getBody());
                return new ElementTextboxEnd((ElementTextbox) ti.getBody());
            }
            if (size > 1)
                return new ElementTableEnd(tableIterators.get(size - 1).getTable());
        }

        if (section != null)
            return new ElementSectionEnd(section);
        return null;
    }

    /**
     * called on processing a footnote - sets up to process the section the footnote is in.
     * @param footnote footnote we are processing
     */
    private void enterFootnote(ElementFootnote footnote) {
        // Falls back to the main section when the pre-pass saw no reference for this footnote
        // number.
        this.section = footnoteSections.get(footnote.getFootnoteNumber());
        if (this.section == null)
            this.section = header.getMainSection();
    }


    /**
     * Get the next element in the iterator.
     * @return the next element.
     */
    public Element nextElement() {
        try {
            // Cleared on every call. It is set again only when this call pushes a new level, so
            // isAtBodyStart() holds just for the element that opened the body.
            justPushed = false;
            TableIterator ti = top();
            switch (ti.getStoryState()) {
                case 0:
                    ti.setStoryState(1);
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return recordElement(new ElementHeader(ti.getMarkIndex(), section.getHeaderFooter(ti.getMarkIndex())));
                case 2:
                    // The finished header body is popped before the search starts. If no later
                    // slot is used, control falls through to the normal flow on the level below.
                    int sectInd = ti.getMarkIndex() + 1;
                    popIterator();
                    for (; sectInd < 8; sectInd++) {
                        if (section.getHeaderFooter(sectInd).isUsed()) {
                            ti = new TableIterator(section.getHeaderFooter(sectInd).getBody());
                            ti.setMarkIndex(sectInd);  // mark this entry
                            ti.setStoryState(1);
                            pushIterator(ti);
                            justPushed = true;
                            ti.setBodyMode(TableIterator.BODY_MODE.START);
                            return recordElement(new ElementHeader(sectInd, section.getHeaderFooter(sectInd)));
                        }
                    }
                    break;
                case 3:
                    ti.setStoryState(4);
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return recordElement(new ElementFootnotesDoc());
                case 4:
                    // Story state 4 always starts with footnote 0. The footnote itself is pushed
                    // as a body with story state 5, and its mark index is 0.
                    ElementFootnote footnote = header.getFootnote(0);
                    enterFootnote(footnote);

                    ti = new TableIterator(footnote);
                    ti.setStoryState(5);
                    ti.setMarkIndex(0);  // mark this entry
                    pushIterator(ti);
                    justPushed = true;
                    ti.setBodyMode(TableIterator.BODY_MODE.START);
                    return recordElement(footnote);
                case 6:
                    // This pops the finished footnote. The level below is the footnotes document
                    // iterator, whose mark index holds the footnote just done; it is advanced by
                    // one, and when it reaches getFootnoteCount() the footnotes document end is
                    // returned instead.
                    popIterator();
                    ti = top();
                    int footnoteInd = ti.getMarkIndex() + 1;
                    if (footnoteInd < header.getFootnoteCount()) {
                        ti.setMarkIndex(footnoteInd);
                        ElementFootnote footnote2 = header.getFootnote(footnoteInd);
                        enterFootnote(footnote2);

                        ti = new TableIterator(footnote2);
                        ti.setStoryState(5);
                        ti.setMarkIndex(footnoteInd);  // mark this entry
                        pushIterator(ti);
                        justPushed = true;
                        ti.setBodyMode(TableIterator.BODY_MODE.START);
                        return recordElement(footnote2);
                    } else {
                        ti.setStoryState(7);
                        ti.setBodyMode(TableIterator.BODY_MODE.END);
                        return recordElement(new ElementFootnotesDocEnd(new ElementFootnotesDoc()));
                    }
                case 7:
                    // The footnotes document level is removed. The base level's story state is set
                    // to -1 so that none of the cases above match it again. The main section is
                    // then entered, which may push a header body in story state 0.
                    popIterator();
                    ti = top();
                    ti.setMarkIndex(0);
                    ti.setStoryState(-1);
                    enterSection(header.getMainSection());
                    ti = top();
                    // If the main section pushed a header body, its ElementHeader is returned
                    // right away. Otherwise the call continues into the normal body flow.
                    if (ti.getStoryState() == 0) {
                        ti.setStoryState(1);
                        ti.setBodyMode(TableIterator.BODY_MODE.START);
                        return recordElement(new ElementHeader(ti.getMarkIndex(), section.getHeaderFooter(ti.getMarkIndex())));
                    }
            }

            // normal flow
            if (pendingSection != null) {
                // The queued section is returned on the call after its predecessor's
                // ElementSectionEnd, and entering it may push that section's first used
                // header/footer body.
                ElementSection sect = pendingSection;
                pendingSection = null;
                enterSection(sect);
                return recordElement(sect);
            }
            // The pop runs at the start of the next call, not when the end element was returned.
            // This keeps top() and the getters describing the finished body while the caller
            // handles that end element.
            if (popPending) {
                // we do this here so top() (etc) still work if we push pop on first/last element
                popIterator();
                popPending = false;
            }
            if (tableIterators.size() == 0)
                throw new NoSuchElementException("empty stack");
            if (tableIterators.size() > 0) {
                ti = peekIterator();
                if (ti.hasNext()) {
                    Element elem = ti.fetchNext();
                    // A nested body (field, textbox and similar) gets its own level. The element
                    // that opens it is returned, and its contents follow on later calls.
                    if (elem instanceof IElementBody) {
                        pushIterator(new TableIterator((IElementBody)elem));
                        justPushed = true;
                        return recordElement(elem);
                    }

                    // Type 15 elements get a table level too, but unlike bodies they continue
                    // through the section and end checks below before being returned.
                    if (elem.getType() == 15) {
                        pushIterator(new TableIterator((ElementTable) elem));
                        justPushed = true;
                    }

                    if (elem instanceof ElementSection) {
                        // The first section element met is entered without closing anything. Later
                        // ones first close the current section and are queued in pendingSection.
                        if ((section != null) && !firstCall) {
                            pendingSection = (ElementSection) elem;
                            return recordElement(new ElementSectionEnd(section));
                        }

                        enterSection((ElementSection) elem);
                    }
                    // Only a footnote end met while iterating inside a footnote (story state 5)
                    // moves to story state 6, so the next call advances to the following footnote.
                    if ((elem instanceof ElementFootnoteEnd) && (ti.getStoryState() == 5)) {
                        // we have come to the end of the footnote
                        ti.setStoryState(6);
                        ti.setBodyMode(TableIterator.BODY_MODE.END);
                    } else if (elem instanceof ElementPsuedoEnd) {
                        // we have come to the end of the parent; if the child was a body, its iterator is popped
                        // on the next call.
                        ElementPsuedoEnd end = (ElementPsuedoEnd) elem;
                        // Only ends whose start is a body get a pending pop, because only bodies
                        // pushed a level (tables end through the ElementTableEnd path below).
                        if (end.getStart() instanceof IElementBody)
                            popPending = true;
                        top().setBodyMode(TableIterator.BODY_MODE.END);
                    }
                    return recordElement(elem);
                }
                ElementTable table = peekIterator().getTable();
                // When a non-table level above the base runs out, the only case handled is a
                // header body (story state 1). It returns ElementHeaderEnd and moves to story
                // state 2, and the pop happens in case 2 on the next call.
                if ((table == null) && (tableIterators.size() > 1)) {
                    // we are at the end of a body that is not a table.
                    if (ti.getStoryState() == 1) {
                        ti.setStoryState(2);
                        ti.setBodyMode(TableIterator.BODY_MODE.END);
                        return recordElement(new ElementHeaderEnd());
                    }
                    AssertException._assert(false);
                }
                // This is set even at the base level. The next call then pops the base level,
                // leaving the stack empty, and hits the "empty stack" exception.
                popPending = true;              // wait until someone asks for next to actually process pop

                if (tableIterators.size() > 1) {
                    // mark the table end now; the pop itself waits for the next call.
                    top().setBodyMode(TableIterator.BODY_MODE.TABLE_END);
                    return recordElement(new ElementTableEnd(table));
                }
            }
            // When the base level is exhausted, the open section is closed exactly once by
            // clearing it. A further call finds no section and throws.
            if (section == null) {
                String msg = "Past end of stack: stack.size = " + tableIterators.size() + ", bodyMode = " + ti.getBodyMode() +
                        ", storyMode = " + storyMode;
                throw new NoSuchElementException(msg);
            } else {
                ElementSection sect = section;
                section = null;
                return recordElement(new ElementSectionEnd(sect));
            }
        } finally {
            // Runs on every exit, including exceptions, so only the very first call can enter a
            // section without closing the previous one.
            firstCall = false;
        }
    }

    /**
     * record the element in the recent array so lookback works.
     * @param elem element to record
     * @return the element recorded.
     */
    private Element recordElement(Element elem) {
        // Only these element types change storyMode; all others leave it as it was.
        switch (elem.getType()) {
            case 21:
                storyMode = STORY_HEADER;
                break;
            case 22:
            case 52:
                storyMode = STORY_MAIN;
                break;
            case 51:
                storyMode = STORY_FOOTNOTE;
                break;
        }

        // A circular queue of HISTORY_SIZE entries. After writing slot 3 the index wraps to 0, so
        // the oldest entry is overwritten next.
        recentElements[recentIndex++] = elem;
        if (recentIndex >= HISTORY_SIZE)
            recentIndex = 0;

        return elem;
    }

    /**
     * reset all levels of the stack.
     */
    public void resetAll() {
        for (int ind = 0; ind < tableIterators.size(); ind++)
            tableAt(ind).reset();
    }

    /**
     * clear all levels of the stack.
     */
    public void clearAll() {
        for (int ind = 0; ind < tableIterators.size(); ind++)
            tableAt(ind).clear();
    }

    /**
     * update all iterators after an insert.
     * @param body what we added into
     * @param offset what the index is
     * @param adjust adjust amount.
     */
    public void adjustAll(ListBody body, int offset, int adjust) {
        for (int ind = 0; ind < tableIterators.size(); ind++)
            tableAt(ind).adjust(body, offset, adjust);
    }

    /**
     * Set the current position to an arbitrary index at the top level.
     * @param index top level index to seek to.
     */
    public void seekTo(int index) {
        // pop all levels
        while (tableIterators.size() > 1)
            popIterator();

        // only basic special case handling - good luck with all the rest
        top().seek(index);
        justPushed = false;
        popPending = false;
    }

    /**
     * get one of the N most recently processed elements from the iterator.
     * @param index how many entries ago do you want: 0 prev, 1 is 2 ago.
     * @return the element.
     */
    public Element recentElement(int index) {
        // Index must be 0..HISTORY_SIZE-1. For example, with recentIndex 1 and index 2, ind is -2
        // and wraps to 2. An entry never written is null.
        int ind = recentIndex - 1 - index;
        if (ind < 0)
            ind += HISTORY_SIZE;
        return recentElements[ind];
    }

    /**
     * Create a copy of the state of the iterator and return it.
     * @return the copied iterator.
     */
    public DocIterator snapshot() {
        // Each level is copied through copy(), so advancing the snapshot's levels does not move
        // this iterator's levels.
        DocIterator rtn = new DocIterator(this, true);
        for (int ind = 0; ind < tableIterators.size(); ind++)
            rtn.pushIterator(tableIterators.get(ind).copy());
        return rtn;
    }

    /**
     * create a copy of the iterator set with the last index at the specified point.
     * @param lastIndex where to end the last index.
     * @return Copy of the iterator up to that point.
     */
    public DocIterator truncatedSnapshot(int lastIndex) {
        DocIterator rtn = snapshot();

        // make the last iterator end at lastIndex.
        TableIterator it = rtn.tableIterators.get(rtn.tableIterators.size() - 1);
        rtn.popIterator();
        // The top level's list is cut down to lastIndex entries. For example, size 10 and
        // lastIndex 6 drops 4 from the end. If lastIndex is at or beyond the size, nothing is
        // dropped.
        int numRemoved = it.getList().size() - lastIndex;
        for (int i = 0; i < numRemoved; i++)
            it.getList().dropLast();   // delete from the end
        rtn.pushIterator(it);
        return rtn;
    }

    //endregion

    //region DocIterator

    /**
     * @return top level iterator.
     */
    public TableIterator top() {
        return peekIterator();
    }

    /**
     * @return The section for the last section element we processed (or null).
     */
    public ElementSection getSection() {
        return section;
    }

    /**
     * get the TableIterator at a given index.
     * @param ind index of the TableIterator: do not go any higher than depth - 1.
     * @return the TableIterator at that index.
     */
    public TableIterator tableAt(int ind) {
        return tableIterators.get(ind);
    }

    /**
     * @return The kind of the current iterator.
     */
    public int getCurrentKind() {
        // Returns 0 at the base level or for other bodies, 1 for a table level, 3 for a field
        // body, and 2 for a header body in story states 0–2.
        if (tableIterators.size() <= 1)
            return 0;
        if (top().getTable() != null)
            return 1;
        if (getCurrentBody() instanceof ElementField)
            return 3;
        switch (top().getStoryState()) {
            case 0:
            case 1:
            case 2:
                return 2;
        }
        return 0;
    }

    /**
     * get the kind of iterator at the given depth.
     * @param depth what depth to check at
     * @return the kind of the iterator at that depth.
     */
    public int kindAt(int depth) {
        // The single-level check looks at the whole stack, not at the given depth.
        if (tableIterators.size() <= 1)
            return 0;
        if (tableAt(depth).getTable() != null)
            return 1;
        if (getBodyAt(depth) instanceof ElementField)
            return 3;
        switch (tableAt(depth).getStoryState()) {
            case 0:
            case 1:
            case 2:
                return 2;
        }
        return 0;
    }

    /**
     * @return The number of TableIterators this DocIterator has (table depth + 1). Returns 1 if not in a table.
     */
    public int getDepth() {
        return tableIterators.size();
    }

    /**
     * @return The number of TableIterators, less one if a pop is pending.
     */
    public int getActiveDepth() {
        return popPending ? tableIterators.size() - 1 : tableIterators.size();
    }

    /**
     * @return True if we are at the very start of a body (a pushed TableIterator).
     */
    public boolean isAtBodyStart() {
        return justPushed;
    }

    /**
     * @return True if every TableIterator in the stack is at its start.
     */
    public boolean isAllAtStart() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            if (!ti.isAtStart())
                return false;
        }
        return true;
    }

    /**
     * @return true if any TableIterator in the stack is in a table.
     */
    public boolean isInTable() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            if (ti.isInTable())
                return true;
        }
        return false;
    }

    /**
     * @return the first non-zero open state in the stack, 0 if none.
     */
    public int getFirstOpenState() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            int rtn = ti.getOpenState();
            if (rtn != 0)
                return rtn;
        }
        return 0;
    }


    /**
     * Checks the parent iterator (one below the top) to see if it is at its first element.
     * @return true if the parent iterator's previous index is 0.
     */
    public boolean isFirstInParent() {
        // With only the base level there is no parent, so the result is false.
        if (tableIterators.size() < 2) {
            Trap.trap();
            return false;
        }
        TableIterator ti = tableAt(tableIterators.size() - 2);
        // A previous index of 0 means the parent has fetched exactly one element: the one that
        // opened the current level.
        return (ti.previousIndex() == 0);
    }

    /**
     * @return True if we are at the very start of the current TableIterator.
     */
    public boolean isAtStart() {
        return top().isAtFirst();
    }

    /**
     * @param level TableIterator to access.
     * @return True if we are at the very start of the given TableIterator in the stack.
     */
    public boolean isStartAt(int level) {
        return tableAt(level).isAtFirst();
    }

    /**
     * @return true if there's a table anywhere in the stack.
     */
    public boolean hasTable() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            if (tableAt(ind).getTable() != null)
                return true;
        }
        return false;
    }

    /**
     * Used on table fields to get from a cell (or whatever else) to the deepest ElementTable in the tree.
     * @return the lowest (nearest) table in the tree, or null if none.
     */
    public ElementTable findTable() {
        // The search runs from the deepest level down, so the nearest enclosing table is returned.
        int i = tableIterators.size() - 1;
        assert i >= 0 : i;
        ElementTable table = tableAt(i).getTable();
        while ((table == null) && (i > 0)) {
            assert i > 0 : i;
            i--;
            table = tableAt(i).getTable();
        }
        return table;
    }

    /**
     * Check for possible content anywhere in the stack, ignoring start items in the top stack item.
     *
     * @return True if there is possible content in the stack.
     */
    public boolean hasMoreContent() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            // Only the top level's start item is skipped; start items at lower levels still count.
            if ((ind == tableIterators.size() - 1) && ti.isStartItem())  // ignore start items in top stack item
                continue;
            if (ti.hasContent())
                return true;
        }
        return false;
    }

    /**
     * @return True if there is real content anywhere in the stack.
     */
    public boolean hasContent() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            if (ti.hasContent())
                return true;
        }
        return false;
    }

    /**
     * @return True if there is pending content in the stack, ignoring start items in the top stack item.
     */
    public boolean hasPendingContent() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            if ((ind == tableIterators.size() - 1) && ti.isStartItem()) // ignore start items in top stack item
                continue;
            if (ti.hasPending())
                return true;
        }
        return false;
    }

    /**
     * @return True if there is pending content anywhere in the stack.
     */
    public boolean hasAnyPending() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            TableIterator ti = tableAt(ind);
            if (ti.hasPending())
                return true;
        }
        return false;
    }

    /**
     * @return The list containing the story we are processing.
     */
    public int getStoryMode() {
        return storyMode;
    }

    /**
     * @return Returns the body mode of the top item on the stack ({@link #top()}).
     */
    public TableIterator.BODY_MODE getBodyMode() {
        return top().getBodyMode();
    }

    /**
     * @return count how many levels have a table (cell doesn't count), plus the base table depth.
     */
    public int getTableCount() {
        // Cell and body levels are not counted. For example, a stack of base, table, cell body and
        // table counts 2, plus baseTableDepth.
        int rtn = 0;
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            if (tableAt(ind).getTable() != null)
                rtn++;

        }
        rtn += baseTableDepth;
        return rtn;
    }

    /**
     * find the first (outermost) table we are in.
     * @return the first table. -1 if not in a table.
     */
    public int firstTableIndex() {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            if (tableAt(ind).getTable() != null)
                return ind;

        }
        return -1;
    }

    /**
     * find the last (deepest) table we are in.
     * @return the last table. -1 if not in a table.
     */
    public int lastTableIndex() {
        for (int ind = tableIterators.size() - 1; ind >= 0; ind--) {
            if (tableAt(ind).getTable() != null)
                return ind;

        }
        return -1;
    }

    /**
     * find the cell we are in - we search up parent by parent until we find either a cell or a textbox...
     * @return the cell or textbox we are in (or null).
     */
    public Element getEnclosingCell() {
        // This walks element parents, not the iterator stack, starting from the top level's body.
        // A null body gives null.
        Element container = (Element) getCurrentBody();
        while (container != null) {
            if ((container instanceof ElementCell) || (container instanceof ElementTextbox))
                return container;
            container = container.getParent();
        }
        return null;
    }

    /**
     * find the given table in the stack of tables.
     * @param tableNumber table to check.
     * @return the stack index of that table.
     */
    public int indexOfTable(int tableNumber) {
        // tableNumber is 1-based among the table levels. For example, base, table, cell body and
        // table with tableNumber 2 gives stack index 3. Both 0 and 1 return the first table level.
        int num = tableNumber;
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            if (tableAt(ind).getTable() != null) {
                num--;
                if (num <= 0)
                    return ind;
            }
        }
        throw new IndexOutOfBoundsException("There is no table [" + tableNumber + "]");
    }

    /**
     * @return The current table we are processing.
     */
    public ElementTable getCurrentTable() {
        return top().getTable();
    }

    /**
     * get the current table at a given level.
     * @param level index of iterator to access.
     * @return the current table we are processing.
     */
    public ElementTable getTableAt(int level) {
        return tableAt(level).getTable();
    }

    /**
     * @return The current row we are processing.
     */
    public ElementRow getCurrentRow() {
        return top().getRow();
    }

    /**
     * get the current row at a given level.
     * @param level index of iterator to access.
     * @return the current row we are processing.
     */
    public ElementRow getRowAt(int level) {
        return tableAt(level).getRow();
    }

    /**
     * @return The current row number we are processing.
     */
    public int getCurrentRowNumber() {
        return top().getRowNumber();
    }

    /**
     * get the rowNumber at a given level.
     * @param level index of iterator to access.
     * @return The current row number we are processing.
     */
    public int getRowNumberAt(int level) {
        return tableAt(level).getRowNumber();
    }

    /**
     * @return The current cell we are processing.
     */
    public ElementCell getCurrentCell() {
        return top().getCell();
    }

    /**
     * get the current cell at a given level.
     * @param level index of iterator to access.
     * @return the current cell we are processing.
     */
    public ElementCell getCellAt(int level) {
        return tableAt(level).getCell();
    }

    /**
     * @return The current cell number we are processing.
     */
    public int getCurrentCellIndex() {
        return top().getCellIndex();
    }

    /**
     * get the current cell number at a given level.
     * @param level index of iterator to access.
     * @return The current cell number we are processing.
     */
    public int getCellIndexAt(int level) {
        return tableAt(level).getCellIndex();
    }

    /**
     * @return The current data object we are processing, etc.
     */
    public Object getCurrentData() {
        return top().getData();
    }

    /**
     * get the current data object at a given level.
     * @param level index of iterator to access.
     * @return the current data object we are processing
     */
    public Object getDataAt(int level) {
        return tableAt(level).getData();
    }

    /**
     * set the current data object for the top level.
     * @param data the data object to save
     */
    public void setCurrentData(Object data) {
        top().setData(data);
    }

    /**
     * set the current data object for a given level.
     * @param level index of iterator to access.
     * @param data the data object to save
     */
    public void setDataAt(int level, Object data) {
        tableAt(level).setData(data);
    }

    /**
     * @return The current body collection we are processing.
     */
    public IElementBody getCurrentBody() {
        return top().getBody();
    }

    /**
     * get the current body collection at a given level.
     * @param index index of iterator to access.
     * @return the current body collection we are processing.
     */
    public IElementBody getBodyAt(int index) {
        return tableAt(index).getBody();
    }

    /**
     * estimate the vertical space used by the enclosing levels, summed over the stack.
     * @return a rough guess at the vertical position.
     */
    public int getHeight() {
        int height = 0;
        for (int depth = getDepth() - 1; depth >= 0; depth--) {
            TableIterator ti = tableAt(depth);
            // Levels sitting on a start or end item add nothing. A level at its first element adds
            // its cell's bottom margin plus its row height, so that level must have a cell and
            // row.
            if ((ti.isStartItem()) || (ti.isEndItem()))
                continue;
            if (ti.isAtFirst())
                height += ti.getCell().getCellProperties().getMargins().getBottom() + ti.getRow().getHeight();
            else if (ti.getBody() instanceof ElementPara) {
                ElementPara para = (ElementPara) ti.getBody();
                BorderProperty border = para.getParaProperties().getBorder();
                // A paragraph body adds its spacing plus its bottom border width, and only when
                // that bottom border is not none.
                if (!border.getBottom().isNone())
                    height += para.getParaProperties().getSpacing().getValue(0, null) + para.getParaProperties().getBorder().getBottom().getWidth();
            }
        }
        return height;
    }

    /**
     * @return the width computed by the top iterator for the current section.
     */
    public int computeWidth() {
        return top().computeWidth(section);
    }

    /**
     * get the width of space the next element will be in. Normally the body width of the current section,
     * but if in a block (textbox, cell), the width of the block.
     * @return available horizontal space for current position.
     */
    public int getAvailableWidth() {
        // Requires an open section. The deepest level that has moved past its first element
        // decides the width: a block body gives its own width, any other level keeps the section
        // body width.
        int width = getSection().getBodyWidth();
        int depth = getDepth() - 1;
        while (depth >= 0) {
            TableIterator ti = tableAt(depth);
            if (!ti.isAtFirst()) {
                if (ti.getBody() instanceof ElementBlock)
                    width = ((ElementBlock) ti.getBody()).getWidth();
                break;
            }
            --depth;
        }
        return width;
    }

    //endregion

    //region DocIterator additions

    /**
     * set current position as first element.
     */
    public void resetCurrent() {
        top().resetCurrent();
    }


    /**
     * Schedule a new section for the next element.
     * @param section the section
     */
    public void setPendingSection(ElementSection section) {
        pendingSection = section;
    }

    /**
     * mark that the next call should pop the stack.
     * @return self.
     */
    public DocIterator markPending() {
        popPending = true;
        return this;
    }

    /**
     * pop the current iterator (cell, textbox, etc).
     */
    public void popCurrent() {
        popIterator();
    }

    /**
     * remove the current element from the doc.
     */
    public void removeCurrent() {
        top().getListIterator().remove();
    }

    /**
     * add a paragraph to the doc at the current position of the top iterator. Other element types are ignored.
     * @param e element to add
     */
    public void addCurrent(Element e) {
        // Only elements whose type is 7 are added; any other element is dropped without notice.
        if (e.getType() != 7)
            return;

        top().getListIterator().add(e);
    }

    /**
     * check to see if the given element is in the current stack.
     * @param element element to look for.
     * @return true if found, else false.
     */
    public boolean containsElement(Element element) {
        for (int ind = 0; ind < tableIterators.size(); ind++) {
            if (tableAt(ind).contains(element))
                return true;
        }
        return false;
    }

    @Override
    public boolean hasPrevious() {
        for (int index = tableIterators.size() - 1; index >= 0; index--) {
            if (tableIterators.get(index).hasPrevious())
                return true;
        }
        return false;
    }

    public Element previousElement() {
        // The deepest level that can step back does so. If none can, the base level is still asked
        // to fetch its previous element.
        for (int index = tableIterators.size() - 1; index >= 0; index--) {
            if (tableIterators.get(index).hasPrevious())
                return tableIterators.get(index).fetchPrevious();
        }
        return tableIterators.get(0).fetchPrevious();
    }

    @Override
    public int nextIndex() {
        return top().nextIndex();
    }

    @Override
    public int previousIndex() {
        return top().previousIndex();
    }

    @Override
    public void remove() {
        // Levels without a list iterator are discarded first, and any pending pop is cancelled
        // since the stack has already moved.
        while (top().getListIterator() == null) {
            popIterator();
            popPending = false;
        }

        // Nothing has been fetched in this level yet, so the current element is the one that
        // opened it in the parent. That level is popped and the element is removed from the
        // parent.
        if (top().nextIndex() == 0) {
            Trap.trap(((top().getList().size() == 0) && (top().nextIndex() != 0)));
            popIterator();
            top().remove();
            popPending = false;
            return;
        }

        top().remove();
    }

    public void insertBefore(Element element) {
        top().insertBefore(element);
    }

    public void insertAfter(Element element) {
        top().insertAfter(element);
    }

    /**
     * add element after the current, but then back up the list iterator one step.
     * @param element element to add
     */
    public void addAndStepBack(Element element) {
        // Stepping back leaves the inserted element as the next one the top level's list iterator
        // returns.
        insertAfter(element);
        top().getListIterator().previous();
    }

    public void replaceCurrent(Element element) {
        top().replace(element);
    }

    /**
     * check to see if the given block is in the current stack.
     * @param block block to look for.
     * @return true if found, else false.
     */
    public boolean containsBlock(ElementAbsPosition block) {
        for (int ind = tableIterators.size() - 1; ind >= 0; ind--) {
            if (tableAt(ind).getBody() == block)
                return true;
        }
        return false;
    }

    //endregion

    //region non-jdk additions

    /**
     * advance the iterator to the next element of the given class at the same depth (or above).
     * @param endClass class of the end we are looking for.
     * @return the found element.
     */
    public Element nextOfClass(Class endClass) {
        int depth = getDepth();
        while (hasNext()) {
            Element element = nextElement();
            // The class must match exactly, so subclasses are skipped. A pending pop counts as
            // already done when comparing depth. If no match is found before the end, this asserts
            // and returns null.
            if ((element.getClass() == endClass) &&
                    ((getDepth() <= depth) || (popPending && (getDepth() - 1 <= depth))))
                return element;
        }

        AssertException._assert(false);
        return null;
    }

    /**
     * @return true if there are remaining elements other than paragraph ends and for each ends.
     */
    public boolean hasRealContent() {
        // The search runs on a snapshot, so this iterator's position and history are unchanged.
        DocIterator di = snapshot();
        boolean hasMore = false;
        while (di.hasNext()) {
            Element element = di.nextElement();
            if ((element instanceof ElementParaEnd) || (element instanceof EndForEachTag))
                continue;   // these don't count
            hasMore = true;
            break;
        }
        if (!hasMore) {
            // If only paragraph ends and for-each ends remain, an element still waiting at the
            // base level counts as content.
            if (di.tableAt(0).peekElement() != null)
                hasMore = true;
        }

        return hasMore;
    }

    @Override
    public void add(Object o) {
        insertAfter((Element) o);
    }

    @Override
    public void set(Object o) {
        replaceCurrent((Element) o);
    }

    @Override
    public Object previous() {
        return previousElement();
    }

    @Override
    public Object next() {
        return nextElement();
    }

    //endregion
}
