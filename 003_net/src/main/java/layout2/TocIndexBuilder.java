package layout2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.wordml.WordMLException;

/**
 * <p>Builds a Index/TOC tag from the document, making sure the page numbers are correct.</p>
 */
class TocIndexBuilder {
    /** The context (passed everywhere). */
    private ReportContext context;
    /** TOC's in this document. */
    private List tocPairs;
    /** Index's in this document. */
    private List indexPairs;
    /** All index words. The sort on these
          is needed for the index, but not the TOC. */
    private TreeSet wordPairs;
    /** Used to find the correct WordPair from one of ours. */
    private Map wordMap;
    /** Current paragraph. */
    private ElementPara currentPara;

    /** TOC (table of contents) Entries. Each entry is a ElementFieldTOC.ParaPair. */
    private List tocEntries;
    /** If we find text that may end up in a TOC, but not quite provide it yet is here. */
    private ElementPara openPara;
    /** The style of the open paragraph (may end up in a TOC). */
    private String pendingStyle;
    /** If we found a character style, don't allow (bomb on) a different character style. */
    private boolean styleFromChars;
    /** Current text being processed (for TOC). */
    private StringBuffer textBuffer;
    /** If in a block we have a mark (bookmark). */
    private ElementMark currentMark;
    /** All the marks (bookmarks). */
    private Map marks;
    /** How far down inside {@link ElementHeader} we are. Don't process anything if > 0. */
    private int headerDepth;
    /** Used to make sure the _Toc### are unique, even if Word has duplicates. */
    private static Random random = new Random();

    /**
     * Create the builder.
     *
     * @param context  The current report's context.
     */
    public TocIndexBuilder(ReportContext context) {
        this.context = context;
        this.tocPairs = new ArrayList();
        this.indexPairs = new ArrayList();
        this.wordPairs = new TreeSet();
        wordMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        tocEntries = new ArrayList();
        textBuffer = new StringBuffer();
        marks = new HashMap();
    }

    //=======================================================
    //  public interface
    //=======================================================

    /**
     * Add the element to the appropriate list. For some elements, such as ElementFieldTOC and ElementFieldIndex,
     * also set the current paragraph.
     *
     * @param element The element.
     */
    public void addElement(Element element) {
        // trackElement runs first and for every element, so a paragraph or a field is seen by the
        // TOC text tracking before it is filed below.
        trackElement(element, true);

        if (element instanceof ElementPara) {
            currentPara = (ElementPara) element;
            return;
        }
        if (element instanceof ElementFieldTOC) {
            // A TOC field with no paragraph before it takes the first paragraph in its own body.
            // Failing that, a new paragraph in default style 1 is made.
            if (currentPara == null) {
                Iterator eleList = ((ElementFieldTOC) element).getElementBody().iterator();
                while (eleList.hasNext()) {
                    Element child = (Element) eleList.next();
                    if (child instanceof ElementPara) {
                        currentPara = (ElementPara) child;
                        break;
                    }
                }
                // If the header has no default style 1, currentPara stays null and the TocPair
                // below holds a null paragraph.
                if (currentPara == null) {
                    DebugTrace.trace();
                    ParaStyle def = context.getHeader().getDefStyle(1);
                    if (def != null)
                        currentPara = new ElementPara(def.getPara(), true);
                }
            }
            // TOCs are kept in document order. addTocEntry gives each entry only to the first TOC
            // in this list that takes its style.
            tocPairs.add(new TocPair((ElementFieldTOC) element, currentPara));
            return;
        }

        // There is no return here, so the index entry check below also runs for this element.
        if (element instanceof ElementFieldIndex) {
            // Note: at this point they are only the paras. If they are using Indexes, they should
            // manually link the Index fields to the page - we can't do that for them.
            indexPairs.add(new IndexPair((ElementFieldIndex) element, currentPara));
        }

        if (element instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry index = (ElementFieldIndexEntry) element;
            // wordMap finds the existing WordPair for a word, ignoring case as wordPairs does, so a
            // repeated word collects all its entries in one pair. wordPairs holds the same pairs in
            // sorted order for the index body.
            ElementFieldIndex.WordPair indexWord = (ElementFieldIndex.WordPair) wordMap.get(index.getWord());
            if (indexWord != null)
                indexWord.addEntry(index);
            else {
                ElementFieldIndex.WordPair pair = new ElementFieldIndex.WordPair(index.getWord(), index);
                wordPairs.add(pair);
                wordMap.put(index.getWord(), pair);
            }

            return;
        }
    }

    /**
     * Keep track of Marks, Headers, <I>etc</I>. so we can generate the TOC.
     *
     * @param element  The current element.
     * @param collect  If we are gathering data, or can ignore everything precedding this point.
     */
    private void trackElement(Element element, boolean collect) {
        // Headers may nest, and while headerDepth is above zero every other element is ignored. A
        // depth below zero is treated like zero.
        if (element instanceof ElementHeader) {
            headerDepth++;
            return;
        }
        if (element instanceof ElementHeaderEnd) {
            headerDepth--;
            return;
        }
        if (headerDepth > 0)
            return;

        // The end is matched by the mark's name as first seen. That is the key stored below,
        // before a _Toc mark is renamed.
        if (element instanceof ElementMarkEnd) {
            if (collect) {
                ElementMark mark = (ElementMark) marks.get(((ElementMarkEnd) element).getMark().getName());
                if (mark != null) {
                    // The mark could get renamed and/or we might appens the original text to the
                    // end of the mark - clue the end to this.
                    ((ElementMarkEnd) element).setMark(mark);
                    // The mark takes the text gathered in textBuffer up to this point.
                    mark.setText(textBuffer.toString());
                }
            }
            return;
        }
        // Ordinary marks are kept by name, and a later mark with the same name replaces the
        // earlier one.
        if ((collect) && (element instanceof ElementMark)) {
            // _Toc marks are stored under their original name before the rename, so the matching
            // ElementMarkEnd can still find them.
            if (!((ElementMark) element).getName().startsWith("_Toc")) {
                marks.put(((ElementMark) element).getName(), element);
                return;
            }
            // Bookmark has a name like '_Toc#' - we note these so we can create the TOCMarks,
            // referred to in Word as 'HYPERLINK \l "_Toc#"'.
            //    * The problem here is that whatever bookmark number we use is not likely to be unique - certinly not
            // in a large document. If it is not unique then only the first one will work, so it is renamed
            // to a random number here.
            marks.put(((ElementMark) element).getName(), element);
            ((ElementMark) element).setName("_Toc" + Math.abs(random.nextInt()));
            // Only _Toc marks become currentMark. It is not cleared when an entry is added, so it
            // stays on later entries until the next _Toc mark.
            currentMark = (ElementMark) element;
            return;
        }

        // Text counts toward a TOC entry only while a paragraph is open.
        if ((openPara != null) && (element instanceof ElementText)) {
            textBuffer.append(((ElementText) element).getText());
            return;
        }
        // styleFromChars is set only for a paragraph with no style of its own. Its TOC style then
        // comes from the linked paragraph style of its character style.
        if (styleFromChars && (element instanceof ElementChar)) {
            // if all the text is in one header style, that is fine - just check it as character.
            ParaStyle cStyle = context.getHeader().getStyle(((ElementChar) element).getStyle().getValue());
            // An unknown style, or one with no linked style, means the paragraph cannot be a
            // heading, so it is dropped from TOC tracking.
            if (cStyle == null) {
                styleFromChars = false;
                openPara = null;    // be safe
            } else {
                String link = cStyle.getLinkStyle().getValue();
                if ((link == null) || (link.length() == 0)) {
                    styleFromChars = false;
                    openPara = null;    // not a header
                } else {
                    // The first linked style fixes pendingStyle. A different link later drops the
                    // paragraph rather than guessing.
                    if ((pendingStyle == null) || (pendingStyle.length() == 0))
                        pendingStyle = link;
                    else if (!pendingStyle.equals(link)) {
                        // only support from one style - being fancy gets very complex and probably would not work.
                        // this reset is important as we have no reason to believe we still have what we think we
                        // have.
                        DebugTrace.trace();
                        styleFromChars = false;
                        openPara = null;
                    }
                }
            }
            if (!styleFromChars)
                textBuffer.setLength(0);

            return;
        }

        // These elements end the open paragraph's text, so its entry is added now and openPara is
        // cleared.
        if ((openPara != null) && ((element instanceof ElementCellEnd) || (element instanceof ElementHeaderEnd) || (element instanceof ElementLine) ||
                    (element instanceof ElementTable))) {
            // if the new line is still in the same paragraph, we will get called again if it has more text. if it
            // is a new line with no text, then we would add the entry twice (once now and once when we get the text).
            // So, add it now and it is fine (and we handle the case where we get two of the same in ElementFieldTOC).
            addTocEntry(openPara, pendingStyle, currentMark, textBuffer);
            openPara = null;
        }
        // A new paragraph replaces openPara. An unset style becomes "", which turns on the
        // character style check.
        if (element instanceof ElementPara) {
            openPara = (ElementPara) element;
            textBuffer.setLength(0);
            pendingStyle = ((ElementPara) element).getProps().getStyle().isSet() ? ((ElementPara) element).getProps().getStyle().getValue() : "";
            styleFromChars = (pendingStyle.length() == 0);
        }
    }

    /**
     * If the current para is owned by a TOC and the style is a TOC entry, then add the
     * entry to the list (with the correct TOC level.
     *
     * @param para  The current paragraph.
     * @param style  The style of the current paragraph.
     * @param mark  The current mark.
     * @param buffer  The current text in the paragraph (up until now).
     */
    private void addTocEntry(ElementPara para, String style, ElementMark mark, StringBuffer buffer) {
        // Nothing is added for a paragraph without text, and the buffer is already empty then.
        if (buffer.length() == 0)
            return;

        Iterator all = tocPairs.iterator();
        while (all.hasNext()) {
            TocPair pair = (TocPair) all.next();
            int level = pair.getToc().getLevel(context.getHeader(), style);
            // Level -1 means this TOC does not take the style. A style whose name contains "toc"
            // in any case is never added, which keeps TOC lines out of the TOC.
            if ((level == -1) || style.toLowerCase().contains("toc"))
                continue;

            // only added to the first TOC that wants this entry.
            tocEntries.add(new ElementFieldTOC.ParaPair(level, para, mark, buffer.toString().trim()));
            break;
        }
        // always reset the buffer
        buffer.delete(0, buffer.length());
    }


    /**
     * For the paragraph that is open, add the TOC entry (if there is an open paragraph).
     */
    public void flushPendingEntry() {
        // openPara is not cleared here, but the buffer is, so a second call adds nothing.
        if (openPara != null)
            addTocEntry(openPara, pendingStyle, currentMark, textBuffer);
    }

    /**
     * Generate the content for all the indexes and TOC's.
     *
     */
    public void buildContent()
            throws WordMLException {
        // Every TOC is built from the same tocEntries list, and every index from the same sorted
        // wordPairs.
        Iterator all = tocPairs.iterator();
        while (all.hasNext()) {
            TocPair pair = (TocPair) all.next();
            pair.getToc().buildBody(context.getHeader(), pair.getPara(), tocEntries);
        }

        all = indexPairs.iterator();
        while (all.hasNext()) {
            IndexPair pair = (IndexPair) all.next();
            pair.getIndex().buildBody(context.getHeader(), pair.getPara(), wordPairs);
        }
    }

    /**
     * Update all the PageNum's. This should only be done in the last pass, as their are two cases
     * where doing it before (inline) would not work:
     *   1)  TOC - the page may not be known (it comes in later in the document).
     *   2)  Index - when the entry was done, if it was linked to a page, we can't change it.
     */
    public void updatePageNumbers() {
        // As in buildContent, each TOC gets the full tocEntries list and each index gets all
        // wordPairs.
        Iterator all = tocPairs.iterator();
        while (all.hasNext()) {
            TocPair pair = (TocPair) all.next();
            pair.getToc().updatePageNum(context.getHeader(), tocEntries);
        }

        all = indexPairs.iterator();
        while (all.hasNext()) {
            IndexPair pair = (IndexPair) all.next();
            pair.getIndex().updatePageNum(wordPairs);
        }
    }


//=======================================================
//  private classes
//=======================================================

    /**
     * A TOC field and the paragraph it is in.
     */
    private static class TocPair {
        private ElementFieldTOC toc;
        private ElementPara para;

        public TocPair(ElementFieldTOC toc, ElementPara para) {
            this.toc = toc;
            this.para = para;
        }

        public ElementFieldTOC getToc() {
            return toc;
        }

        public ElementPara getPara() {
            return para;
        }
    }

    /**
     * An index field and the paragraph it is in.
     */
    private static class IndexPair {
        private ElementFieldIndex index;
        private ElementPara para;

        public IndexPair(ElementFieldIndex index, ElementPara para) {
            this.index = index;
            this.para = para;
        }

        public ElementFieldIndex getIndex() {
            return index;
        }

        public ElementPara getPara() {
            return para;
        }
    }

}
