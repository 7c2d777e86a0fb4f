/*
 * Watches each document element passed to processElement and collects TOC fields, index fields,
 * index entries grouped by word, bookmarks and the text of candidate headings. Heading detection
 * in track works as a small state machine. A paragraph opens a candidate and text runs fill
 * headingText. Character styles may confirm or drop the candidate, and a cell end, line or table
 * closes it into a TOC entry. track ignores content between a header and its end, but
 * processElement still records fields found there. The expected order is processElement for every
 * element, flushHeading, buildTocAndIndex, then updatePageNumbers.
 */
package layout;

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
import net.evsavo.env.Checks;
import net.evsavo.format.wordml.WordMLException;

/**
 * Monitors the layout process to collect TOC and index entries and to update their page numbers.
 */
class TocIndexBuilder {
    private ReportContext context;
    /**
     * Each TOC field with the paragraph current when it arrived; buildTocAndIndex builds the
     * field's body into that paragraph.
     */
    private List tocPairs;
    private List indexPairs;
    /**
     * Distinct index words with their entries; wordPairMap finds a word's pair ignoring case, so
     * "Apple" and "apple" share one pair.
     */
    private TreeSet wordPairs;
    private Map wordPairMap;
    private ElementPara currentPara;

    /**
     * Heading entries for the TOCs in document order, each with its level, paragraph, bookmark and
     * trimmed text.
     */
    private List tocParas;
    private ElementPara headingPara;
    private String linkStyle;
    /**
     * True while a candidate paragraph has no style of its own, so its level must come from the
     * paragraph style linked to its character runs.
     */
    private boolean matchingStyle;
    private StringBuffer headingText;
    private ElementMark tocMark;
    /**
     * Bookmarks keyed by the name they had when seen, so an end that still carries a TOC
     * bookmark's old name finds the renamed mark.
     */
    private Map markByName;
    private int headerDepth;

    private static Random random = new Random();

    public TocIndexBuilder(ReportContext context) {
        this.context = context;
        tocPairs = new ArrayList();
        indexPairs = new ArrayList();
        wordPairs = new TreeSet();
        wordPairMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        tocParas = new ArrayList();
        headingText = new StringBuffer();
        markByName = new HashMap();
    }

    public void processElement(Element ele) {
        track(ele, true);

        if (ele instanceof ElementPara) {
            currentPara = (ElementPara)ele;
        } else if (ele instanceof ElementFieldTOC)
            tocPairs.add(new TocPair((ElementFieldTOC)ele, currentPara));
        else if (ele instanceof ElementFieldIndex)
            indexPairs.add(new IndexPair((ElementFieldIndex)ele, currentPara));
        // An index entry is checked apart from the branches above; it is filed under its word, and
        // the word's pair is created the first time the word is seen.
        if (ele instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry ie = (ElementFieldIndexEntry)ele;
            ElementFieldIndex.WordPair wp = (ElementFieldIndex.WordPair)wordPairMap.get(ie.getWord());
            if (wp != null)
                wp.addEntry(ie);
            else {
                wp = new ElementFieldIndex.WordPair(ie.getWord(), ie);
                wordPairs.add(wp);
                wordPairMap.put(ie.getWord(), wp);
            }
        }
    }

    private void track(Element ele, boolean justCollect) {
        // content inside headers is not tracked
        if (ele instanceof ElementHeader) {
            headerDepth++;
            return;
        }
        if (ele instanceof ElementHeaderEnd) {
            headerDepth--;
            return;
        }
        if (headerDepth > 0)
            return;

        if (ele instanceof ElementMarkEnd) {
            if (justCollect) {
                // The end is relinked to the stored mark, which for TOC bookmarks carries the new
                // random name. The mark takes the heading text gathered so far.
                ElementMark m = (ElementMark)markByName.get(((ElementMarkEnd)ele).getMark().getName());
                if (m != null) {
                    ((ElementMarkEnd)ele).setMark(m);
                    m.setText(headingText.toString());
                }
            }
            return;
        }
        if (justCollect) {
            if (ele instanceof ElementMark) {
                if (!((ElementMark)ele).getName().startsWith("_Toc")) {
                    markByName.put(((ElementMark)ele).getName(), ele);
                    return;
                }
                markByName.put(((ElementMark)ele).getName(), ele);
                // TOC bookmarks get a fresh random name
                ((ElementMark)ele).setName("_Toc" + Math.abs(random.nextInt()));
                tocMark = (ElementMark)ele;
                return;
            }
        }

        if (headingPara != null && (ele instanceof ElementText)) {
            headingText.append(((ElementText)ele).getText());
            return;
        } else if (matchingStyle) {
            if (ele instanceof ElementChar) {
                // Runs resolve their style through the document's style table. The candidate
                // survives only while every run links to the same non-empty paragraph style, such
                // as two runs both linked to Heading 2. A missing style, an empty link or a
                // different second link ends matching, and a conflict also calls Checks.warn.
                ParaStyle ps = context.getHeader().getStyle(((ElementChar)ele).getStyle().getValue());
                if (ps == null)
                    matchingStyle = false;
                else {
                    String ls = ps.getLinkStyle().getValue();
                    if (ls == null || ls.length() == 0)
                        matchingStyle = false;
                    else if (linkStyle == null || linkStyle.length() == 0)
                        linkStyle = ls;
                    else if (!linkStyle.equals(ls)) {
                        Checks.warn();
                        matchingStyle = false;
                    }
                }

                // A rejected candidate is dropped with its text, so a later closing element cannot
                // turn it into an entry.
                if (!matchingStyle) {
                    headingPara = null;
                    headingText.delete(0, headingText.length());
                }
                return;
            }
        }
        if (headingPara != null) {
            // These elements close the candidate into an entry. A new paragraph that arrives first
            // replaces the candidate and clears its text, so that text makes no entry.
            if (ele instanceof ElementCellEnd || ele instanceof ElementHeaderEnd || ele instanceof ElementLine || ele instanceof ElementTable) {
                addTocEntry(headingPara, linkStyle, tocMark, headingText);
                headingPara = null;
            }
        }

        if (ele instanceof ElementPara) {
            headingPara = (ElementPara)ele;
            headingText.setLength(0);
            // A styled paragraph keeps its own style name and runs do not re-check it. An unstyled
            // one starts with an empty name that the first linked run fills.
            linkStyle = headingPara.getProps().getStyle().isSet() ? headingPara.getProps().getStyle().getValue() : "";
            matchingStyle = (linkStyle.length() == 0);
        }

    }

    private void addTocEntry(ElementPara p, String linkStyle, ElementMark tocMark, StringBuffer sb) {
        if (sb.length() == 0)
            return;

        // Only the first TOC that gives this style a level other than -1 records the entry, so a
        // heading is listed once even if several TOCs accept it. If none does, the text is still
        // cleared.
        for (Iterator iter = tocPairs.iterator(); iter.hasNext();) {
            ElementFieldTOC toc = ((TocPair)iter.next()).getToc();
            int level = toc.getLevel(context.getHeader(), linkStyle);
            if (level == -1)
                continue;
            tocParas.add(new ElementFieldTOC.ParaPair(level, p, tocMark, sb.toString().trim()));
            break;
        }
        sb.delete(0, sb.length());
    }

    public void flushHeading() {
        // Closes a heading that no cell end, line or table ended, such as one at the document's
        // end. A second call adds nothing because addTocEntry has already emptied the text.
        if (headingPara != null)
            addTocEntry(headingPara, linkStyle, tocMark, headingText);
    }

    public void buildTocAndIndex() throws WordMLException {
        for (Iterator iter = tocPairs.iterator(); iter.hasNext();) {
            TocPair p = (TocPair)iter.next();
            // Every TOC field gets the same tocParas list and every index field the same word set,
            // each built into the paragraph where the field was seen.
            p.getToc().buildBody(context.getHeader(), p.getPara(), tocParas);
        }
        for (Iterator iter = indexPairs.iterator(); iter.hasNext();) {
            IndexPair p = (IndexPair)iter.next();
            p.getIndex().buildBody(context.getHeader(), p.getPara(), wordPairs);
        }
    }

    public void updatePageNumbers() {
        // Reads the same tocParas and wordPairs that buildTocAndIndex used.
        for (Iterator iter = tocPairs.iterator(); iter.hasNext();) {
            TocPair p = (TocPair)iter.next();
            p.getToc().updatePageNum(context.getHeader(), tocParas);
        }
        for (Iterator iter = indexPairs.iterator(); iter.hasNext();) {
            IndexPair p = (IndexPair)iter.next();
            p.getIndex().updatePageNum(wordPairs);
        }
    }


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
