package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementFieldIndex;
import net.evsavo.document.ElementFieldIndexEntry;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLine;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;

/**
 * This updates the table of contents and index, pulling data from the report.
 */

public class TocIndexUpdater {

    /**
     * Shared by every update; supplies the number part of the new names given to TOC bookmarks.
     */
    private static Random random = new Random();
    /**
     * Document we are working on. It is modified in place.
     */
    private SubDocument subDocument;
    /**
     * List of the TOC's in the document.
     */
    private List tocPairs;
    /**
     * List of the INDEX's in the document.
     */
    private List indexPairs;
    /**
     * List of the paragraphs for building the TOC.  This is only the ones we care about.
     * This contains ElementFieldTOC.ParaPair elements.
     */
    private List tocParas;
    /**
     * Index entries in this document.
     */
    private TreeSet wordIndex;

    /**
     * Perform the update on this document.
     */
    public static void updateFields(SubDocument subDocument) {
        // Order matters: the word index and the TOC paragraph list must both be filled before
        // buildBody reads them.
        TocIndexUpdater tiu = new TocIndexUpdater(subDocument);
        tiu.collectEntries();
        // With neither a TOC nor an INDEX field, the document is left untouched and the extra
        // passes are skipped.
        if ((tiu.tocPairs.size() == 0) && (tiu.indexPairs.size() == 0))
            return;

        tiu.buildIndexEntries();
        tiu.markTocEntries(true);
        tiu.buildBody(subDocument.getHeader());
    }

    public static void updatePages(SubDocument subDocument) {
        TocIndexUpdater tiu = new TocIndexUpdater(subDocument);
        tiu.collectEntries();
        if (tiu.tocPairs.size() == 0)
            return;

        // Passing false leaves bookmark names and mark ends alone; only tocParas is rebuilt, so
        // page numbers can be matched to it.
        tiu.markTocEntries(false);
        tiu.updatePageNums();
    }

    public static void buildIndex(SubDocument subDocument, ElementPara oldPara, ElementFieldIndex elementFieldIndex) {
        // collectEntries is not called here, so tocPairs and indexPairs stay null; only the word
        // index is built, for the given field.
        TocIndexUpdater tiu = new TocIndexUpdater(subDocument);
        tiu.buildIndexEntries();

        elementFieldIndex.buildBody(subDocument.getHeader(), oldPara, tiu.wordIndex);
    }

    private TocIndexUpdater(SubDocument subDocument) {
        this.subDocument = subDocument;
        this.tocPairs = null;
        this.tocParas = null;
        this.indexPairs = null;
        this.wordIndex = null;
    }

    /**
     * Build the index of TOC's and INDEX's, saving off important entries about each.
     */
    private void collectEntries() {
        tocPairs = new ArrayList();
        indexPairs = new ArrayList();

        // iterate through the document looking for the TOC and INDEX entries
        ElementPara curPara = null;
        // curPara is the last paragraph seen before a field, or null when a field comes before any
        // paragraph.
        for (DocIterator iter = new DocIterator(subDocument.getBody()); iter.hasNext();) {
            Element el = (Element) iter.next();
            if (el instanceof ElementFieldTOC)
                tocPairs.add(new TocPair((ElementFieldTOC)el, curPara));

            else if (el instanceof ElementFieldIndex)
                indexPairs.add(new IndexPair((ElementFieldIndex)el, curPara));

            else if (el instanceof ElementPara)
                curPara = (ElementPara)el;

        }
    }

    private void buildIndexEntries() {
        wordIndex = new TreeSet();
        // Entries are grouped by word. The first entry for a word creates its pair in wordIndex,
        // and later entries with an equal word are appended to that pair.
        Map words = new TreeMap(String.CASE_INSENSITIVE_ORDER);  // word to WordPair so we can add to it when we find a duplicate

        // iterate through the document looking for INDEX entries
        for (DocIterator iter = new DocIterator(subDocument.getBody()); iter.hasNext();) {
            Element el = (Element) iter.next();
            if (el instanceof ElementFieldIndexEntry) {
                ElementFieldIndexEntry indexEntry = (ElementFieldIndexEntry)el;
                ElementFieldIndex.WordPair pair = (ElementFieldIndex.WordPair) words.get(indexEntry.getWord());
                if (pair != null)
                    pair.addEntry(indexEntry);

                else {
                    pair = new ElementFieldIndex.WordPair(indexEntry.getWord(), indexEntry);
                    wordIndex.add(pair);
                    words.put(indexEntry.getWord(), pair);
                }

            }   // if (el instanceof ElementFieldIndexEntry)
        }
    }

    /**
     * Mark each entry we will need for generating the TOC.
     */
    private void markTocEntries(boolean mark) {
        tocParas = new ArrayList();

        // iterate through the document looking for the headers
        ElementPara curPara = null;
        StringBuffer paraTxt = new StringBuffer();
        ElementMark tocMark = null;
        Map names = new HashMap();  // bookmark names to their marks
        for (DocIterator iter = new DocIterator(subDocument.getBody()); iter.hasNext();) {
            Element el = (Element) iter.next();

            if (el instanceof ElementMarkEnd) {         // end tag of a mark - if its mark was remembered, use that one
                if (!mark)
                    continue;

                // Mark ends are matched by the name their mark had when it was met, and that name
                // stays the key even after a TOC mark is renamed below. The mark's text becomes
                // the paragraph text gathered up to this point.
                ElementMark mark2 = (ElementMark)names.get(((ElementMarkEnd)el).getMark().getName());
                if (mark2 != null) {
                    ((ElementMarkEnd)el).setMark(mark2);
                    mark2.setText(paraTxt.toString());
                }

                continue;
            }

            else if (mark && (el instanceof ElementMark)) {     // mark - remember it, maybe use it
                final String markName = ((ElementMark)el).getName();
                // marks that are not TOC marks are only remembered
                if (!markName.startsWith("_Toc")) {
                    names.put(((ElementMark)el).getName(), el);
                    continue;
                }

                // Must be stored under the old name before renaming, or the matching mark end
                // would not find it.
                names.put(((ElementMark)el).getName(), el);
                // give the TOC mark a new random name
                ((ElementMark)el).setName("_Toc" + Math.abs(random.nextInt()));
                // tocMark is cleared when its paragraph closes, so a later TOC paragraph is only
                // paired with a TOC mark seen since the previous paragraph closed.
                tocMark = (ElementMark)el;
            }

            else if (curPara != null && el instanceof ElementText)
                paraTxt.append(((ElementText)el).getText());

            else if ((curPara != null) && ((el instanceof ElementCellEnd) || (el instanceof ElementHeaderEnd) ||
                     (el instanceof ElementLine) || (el instanceof ElementTable))) {
                // A cell end, header end, line or table closes the current TOC paragraph; a new
                // ElementPara does not. A paragraph with no gathered text is dropped but still
                // closed.
                if (paraTxt.length() > 0) {
                    tocParas.add(new ElementFieldTOC.ParaPair(curPara, tocMark, paraTxt.toString().trim()));
                    paraTxt.delete(0,paraTxt.length());
                }
                curPara = null;
                tocMark = null;
            }

            // A paragraph starts gathering text only when some TOC field gives it a level other
            // than -1; the first such field is enough.
            if (el instanceof ElementPara) {
                ElementPara para = (ElementPara)el;
                for (Iterator iter2 = tocPairs.iterator(); iter2.hasNext();) {
                    TocPair pair = (TocPair)iter2.next();
                    int level = pair.getToc().getLevel(subDocument.getHeader(), para);
                    if (level != -1) {
                        curPara = para;
                        break;
                    }
                }   // for (Iterator iter2 = tocPairs.iterator(); iter2.hasNext();)
            }   // if (el instanceof ElementPara)

        }

        // last one in a document - nothing is ending it
        if (curPara != null)
            tocParas.add(new ElementFieldTOC.ParaPair(curPara, tocMark, paraTxt.toString().trim()));

    }

    private void buildBody(DocumentSettings settings) {
        for (Iterator iter = tocPairs.iterator(); iter.hasNext();) {
            TocPair pair = (TocPair)iter.next();
            // Every TOC field is built from the same tocParas list, and every index below from the
            // same wordIndex.
            pair.getToc().buildBody(settings, pair.getPara(), tocParas);
        }   // for (Iterator iter = tocPairs.iterator(); iter.hasNext();)

        for (Iterator iter = indexPairs.iterator(); iter.hasNext();) {
            IndexPair pair = (IndexPair)iter.next();
            pair.getIndex().buildBody(settings, pair.getPara(), wordIndex);
        }   // for (Iterator iter = indexPairs.iterator(); iter.hasNext();)
    }

    private void updatePageNums() {
        for (Iterator iter = tocPairs.iterator(); iter.hasNext();) {
            TocPair pair = (TocPair)iter.next();
            pair.getToc().updatePageNum(subDocument.getHeader(), tocParas);
        }   // for (Iterator iter = tocPairs.iterator(); iter.hasNext();)
    }

    /**
     * Pairs a TOC field with the paragraph that preceded it, or with null if none did.
     */
    class TocPair {
        private ElementFieldTOC toc;
        private ElementPara para;

        public TocPair(ElementFieldTOC toc, ElementPara para) {
            this.toc = toc;
            this.para = para;
        }

        public ElementFieldTOC getToc() { return toc; }
        public ElementPara getPara() { return para; }

    }

    /**
     * Pairs an INDEX field with the paragraph that preceded it, or with null if none did.
     */
    class IndexPair {
        private ElementFieldIndex index;
        private ElementPara para;

        public IndexPair(ElementFieldIndex index, ElementPara para) {
            this.index = index;
            this.para = para;
        }

        public ElementFieldIndex getIndex() { return index; }
        public ElementPara getPara() { return para; }

    }

}   // class TocIndexUpdater
