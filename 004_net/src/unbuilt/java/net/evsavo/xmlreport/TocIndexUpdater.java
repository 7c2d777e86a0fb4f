package net.evsavo.xmlreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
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
import net.evsavo.document.ElementText;

/**
 * This global expands the TOC and INDEX fields in the document body.
 */
public class TocIndexUpdater {
  /**
   * Fields are filled in stages by collectPairs, collectWordPairs and buildParaPairs. Each static
   * entry point builds a fresh updater and runs only the stages it needs, so any field a stage has
   * not set is still null.
   */
  private DocumentBody document;
  private List tocPairs, paragraphs;
  private List indexPairs;
  private TreeSet wordPairs;

  /**
   * Find all TOC and INDEX tags in the body and expand them.
   *
   * @param document the main document for the report.
   */
  public static void updateAll(DocumentBody document) {
    // collectPairs must run first, because the early return tests both pair lists.
    TocIndexUpdater updater = new TocIndexUpdater(document);
    updater.collectPairs();
    if ((updater.tocPairs.size() == 0) && (updater.indexPairs.size() == 0))
      return;

    // Word pairs are collected before buildParaPairs renames marks. applyUpdates needs both the
    // word pairs and the paragraph list.
    updater.collectWordPairs();
    updater.buildParaPairs(true);

    updater.applyUpdates(document.getHeader());
  }

  /**
   * Find all heading paragraphs and table captions and update the page number part.
   *
   * @param document the main document for the report.
   */
  public static void updatePageNumbers(DocumentBody document) {
    TocIndexUpdater updater = new TocIndexUpdater(document);
    updater.collectPairs();
    if (updater.tocPairs.size() == 0)
      return;

    // Passing false leaves mark names and end marks untouched; only the heading paragraph list is
    // rebuilt.
    updater.buildParaPairs(false);

    updater.applyPageNumbers();
  }

  /**
   * Processes through the body, collecting the word pairs (collects the INDEX ENTRY tags), and
   * builds the body of the passed INDEX tag from them.
   * @param document the main document for the report.
   * @param para last paragraph before the index tag
   * @param index INDEX TAG to update
   */
  public static void updateIndex(DocumentBody document, ElementPara para, ElementFieldIndex index) {
    TocIndexUpdater updater = new TocIndexUpdater(document);
    updater.collectWordPairs();
    // No TOC or INDEX pairs are collected here, so this only needs the word set, not the paragraph
    // list.
    index.buildBody(document.getHeader(), para, updater.wordPairs);
  }

  private TocIndexUpdater(DocumentBody document) {
    this.document = document;
    tocPairs = null;
    paragraphs = null;

    indexPairs = null;
    wordPairs = null;
  }

  /** Collects all the TOC and INDEX tags in the body. */
  private void collectPairs() {
    tocPairs = new ArrayList();
    indexPairs = new ArrayList();
    // Each tag is paired with the last paragraph seen before it. A tag that comes before any
    // paragraph gets a null paragraph.
    ElementPara para = null;

    for (DocIterator parser = new DocIterator(document.getBody(), null); parser.hasNext(); ) {
      Element element = (Element) parser.next();
      if (element instanceof ElementFieldTOC)
        tocPairs.add(new TocPair((ElementFieldTOC) element, para));
      else if (element instanceof ElementFieldIndex)
        indexPairs.add(new IndexPair((ElementFieldIndex) element, para));
      else if (element instanceof ElementPara)
        para = (ElementPara) element;
    }
  }

  /** Collects all the INDEX ENTRY tags in the body. */
  private void collectWordPairs() {
    wordPairs = new TreeSet();
    // Maps each word to its WordPair, so repeated entries for the same word merge into one pair
    // instead of adding duplicates to the sorted set.
    Map mapWords = new TreeMap(String.CASE_INSENSITIVE_ORDER);

    for (DocIterator parser = new DocIterator(document.getBody(), null); parser.hasNext(); ) {
      Element element = (Element) parser.next();
      if (!(element instanceof ElementFieldIndexEntry))
        continue;

      ElementFieldIndexEntry fldEntry = (ElementFieldIndexEntry) element;
      ElementFieldIndex.WordPair wordPair = (ElementFieldIndex.WordPair) mapWords.get(fldEntry.getWord());
      if (wordPair != null)
        wordPair.addEntry(fldEntry);
      else {
        wordPair = new ElementFieldIndex.WordPair(fldEntry.getWord(), fldEntry);
        wordPairs.add(wordPair);
        mapWords.put(fldEntry.getWord(), wordPair);
      }
    }
  }

  /**
   * Processes through the body, collecting the paragraphs and generating the list.
   *
   * @param setPageLinks true if should set page links, otherwise false.
   */
  private void buildParaPairs(boolean setPageLinks) {
    paragraphs = new ArrayList();
    ElementPara para = null;
    // Heading text builds up across text runs until a cell end, header end or line ends the
    // heading.
    String str = "";
    // Holds a mark seen before its heading paragraph is known. Only one is held, so a second such
    // mark replaces the first, and that first one is never renamed.
    ElementMark lastMark = null;
    // this maps the original mark names to the marks we renamed.
    Map mapMarks = new HashMap();
    for (DocIterator it = new DocIterator(document.getBody(), null); it.hasNext(); ) {
      Element element = (Element) it.next();
      if (element instanceof ElementMarkEnd) {
        if (!setPageLinks)
          continue;

        // if the end mark of a link to one that was a heading, point it to the mark we created
        // for that heading.
        ElementMark mark = (ElementMark) mapMarks.get(((ElementMarkEnd) element).getMark().getName());
        if (mark != null)
          ((ElementMarkEnd) element).setMark(mark);
        continue;
      }

      // Marks in a heading are renamed after the heading paragraph, and their end marks are
      // redirected to the renamed ones.
      if (setPageLinks && (element instanceof ElementMark)) {
        // if already have current paragraph, change this mark to be unique.
        if (para != null) {
          mapMarks.put(((ElementMark) element).getName(), element);
          ((ElementMark) element).setName("_Toc" + para.getRefId());
          continue;
        }

        // wait before renaming until we know the paragraph.
        lastMark = (ElementMark) element;
        continue;
      }

      // gather the text of the current heading paragraph.
      if ((para != null) && (element instanceof ElementText)) {
        str += ((ElementText) element).getText();
        continue;
      }

      // a cell end, header end or new line ends the heading. If have text, add to list.
      if ((para != null) &&
          ((element instanceof ElementCellEnd) || (element instanceof ElementHeaderEnd) || (element instanceof
              ElementLine))) {
        // A heading with no text when it ends is dropped rather than listed.
        if (str.length() > 0) {
          paragraphs.add(new ElementFieldTOC.ParaPair(para, str.trim()));
          para = null;
          str = "";
          continue;
        } else
          para = null;
      }

      // This is a new paragraph. record it if a heading we know.
      if (element instanceof ElementPara) {
        ElementPara lastPara = (ElementPara) element;
        // set para if any of the TOC fields note the style.
        for (Iterator itToc = tocPairs.iterator(); itToc.hasNext(); ) {
          TocPair pair = (TocPair) itToc.next();
          // -1 means this TOC does not cover the paragraph's style. The first TOC that does cover
          // it selects the paragraph.
          if (pair.getToc().getLevel(document.getHeader(), lastPara) != -1) {
            para = lastPara;
            if (lastMark != null) {
              mapMarks.put(lastMark.getName(), lastMark);
              lastMark.setName("_Toc" + para.getRefId());
              lastMark = null;
            }
            break;
          }
        }
      }
    }

    // A heading still open at the end of the body is added even when its text is empty.
    if (para != null)
      paragraphs.add(new ElementFieldTOC.ParaPair(para, str.trim()));
  }

  /**
   * Process each TOC and INDEX tag in the body.
   * @param headerModel model for header/footers
   */
  private void applyUpdates(DocumentModel headerModel) {
    for (Iterator it = tocPairs.iterator(); it.hasNext(); ) {
      TocPair pair = (TocPair) it.next();
      pair.getToc().buildBody(headerModel, pair.getPara(), paragraphs);
    }

    for (Iterator it = indexPairs.iterator(); it.hasNext(); ) {
      IndexPair pair = (IndexPair) it.next();
      pair.getIndex().buildBody(headerModel, pair.getPara(), wordPairs);
    }
  }

  /**
   * Update the page number part of each TOC tag in the body.
   */
  private void applyPageNumbers() {
    for (Iterator it = tocPairs.iterator(); it.hasNext(); ) {
      TocPair pair = (TocPair) it.next();
      pair.getToc().updatePageNum(paragraphs);
    }
  }

  /**
   * Helper class to hold a ToC tag and the paragraph preceding it.
   */
  class TocPair {
    /**
     * The paragraph may be null when the tag comes before every paragraph in the body.
     */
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
   * Helper class to hold a INDEX tag and the paragraph preceding it.
   */
  class IndexPair {
    /**
     * The paragraph may be null when the tag comes before every paragraph in the body.
     */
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
