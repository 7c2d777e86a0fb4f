package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugTrace;
import net.evsavo.util.AssertException;

/**
 * The field for displaying an index.
 */
public class ElementFieldIndex extends ElementField {
    /** The number of columns (\c). */
    private int numColumns = 1;

    /** The separator text between the word display and a list of page numbers (\e).
     * If the text contains a space, place it in quotation marks. */
    private String textPage = ", ";

    /** The separator text between page number ranges (\g).
     * If the text contains a space, place it in quotation marks. */
    private String pageRange = " - ";

    /** The separator text between a word and a "see also" reference (\k).
     * If the text contains a space, place it in quotation marks. */
    private String textCross = ". ";

    /** The separator text between pages on the same line (\l). */
    private String pagePage = ", ";

    /** The Index heading (\h) to use between groups of letters.
     *  doesn't exist means don't have headings. */
    private String heading;

    /** If set, put major and sub entries on the same line (dependent on \r).
     * Instead of a paragraph mark between the entries, a semicolon is displayed. */
    private boolean subentriesSameLine = false;

    /**
     * Create a field.
     * @param nested The first element of this field.
     * @param instrStart The start of the instruction (the "field definition").
     * @param body The other elements in this field.
     */
    public ElementFieldIndex(boolean nested, String instrStart, ElementList body) {
        // Switch values below replace the defaults set on the fields, so a switch that is not
        // given keeps its default.
        super(nested, null, instrStart, body);

        String[] options = parseOptions(instrStart);
        // options[0] is skipped. Each switch that takes an argument consumes the next token with
        // ++i, so a switch left last with no argument throws ArrayIndexOutOfBoundsException.
        for (int i = 1; i < options.length; i++) {
            if (options[i].equals("\\y")) {
                DebugTrace.trace();
            }
            else if (options[i].equals("\\b") || options[i].equals("\\d") || options[i].equals("\\f") || options[i].equals("\\p") || options[i].equals("\\s") || options[i].equals("\\z") || options[i].equals("\\*")) {
                // These switches are accepted but have no effect here. i += 1 skips the argument
                // each one carries.
                DebugTrace.traceIf(options[i].equals("\\b"));
                DebugTrace.traceIf(options[i].equals("\\d"));
                DebugTrace.traceIf(options[i].equals("\\f"));
                DebugTrace.traceIf(options[i].equals("\\p"));
                DebugTrace.traceIf(options[i].equals("\\s"));
                i += 1;
            }
            else if (options[i].equals("\\c"))
                numColumns = Integer.parseInt(options[++i]);
            else if (options[i].equals("\\e"))
                textPage = options[++i];
            else if (options[i].equals("\\g")) {
                DebugTrace.trace();
                pageRange = options[++i];
            }
            else if (options[i].equals("\\h")) {
                // An empty \h argument means no headings. Mapping it to null also ensures
                // buildBody only calls charAt(0) on a non-empty heading.
                heading = options[++i];
                if (heading.length() == 0)
                    heading = null;
            }
            else if (options[i].equals("\\k")) {
                DebugTrace.trace();
                // separator text follows
                textCross = options[++i];
            }
            else if (options[i].equals("\\l")) {
                DebugTrace.trace();
                // separator text follows
                pagePage = options[++i];
            }
            else if (options[i].equals("\\r")) {
                DebugTrace.trace();
                // no argument follows
                subentriesSameLine = true;
            }
            else
                AssertException._assert(false);
        }
    }

    /**
     * Duplicate a field.
     * @param toDup The item to duplicate.
     * @param offset Automatically turn Bookmarks into UnresolvedBookmarks with this offset.
     */
    public ElementFieldIndex(ElementFieldIndex toDup, int offset) {
        super(toDup, offset);
        numColumns = toDup.numColumns;
        textPage = toDup.textPage;
        pageRange = toDup.pageRange;
        textCross = toDup.textCross;
        pagePage = toDup.pagePage;
        subentriesSameLine = toDup.subentriesSameLine;
        heading = toDup.heading;
    }

    /**
     * Duplicate this element.
     * @param offset  Duplicate references with this offset.
     * @param numTimes So we can cache the un-updated copies of this and use them over and over for performance.
     * @return A copy of this element.
     */
    @Override
    public Element duplicate(int offset, int numTimes) {
        return new ElementFieldIndex(this, numTimes);
    }

    /**
     * @return Number of columns (\c).
     */
    public int getNumColumns() {
        return numColumns;
    }

    /**
     * @return Text to separate word from page (\e).
     */
    public String getTextPage() {
        return textPage;
    }

    /**
     * @return Text to separate page ranges (\g).
     */
    public String getPageRange() {
        return pageRange;
    }

    /**
     * @return Text to separate a word from a "see also" reference (\k).
     */
    public String getTextCross() {
        return textCross;
    }

    /**
     * @return Text to separate pages that occur on the same line (\l).
     */
    public String getPagePage() {
        return pagePage;
    }

    /**
     * @return True if subentries and major entries on the same line (dependant on \r)
     */
    public boolean isSubentriesSameLine() {
        return subentriesSameLine;
    }                       

    /**
     * Dynamic fields need to forced to recalculate their results.
     * @return True if this is a dynamic field.
     */
    @Override
    public boolean isDynamic() {
        return true;
    }

    /**
     * Dump the word entries out to the body.
     * @param header The document header
     * @param fieldPara The paragraph this paragraph starts in.
     * @param ummaryByWord A sorted list of WordEntries.
     */
    @SuppressWarnings("unchecked")
    public void buildBody(DocHeader header, ElementPara fieldPara, TreeSet ummaryByWord) {
        // clear the field of stuff, leaving an Ascii section maybe with attributes and a single paragraph (with attributes) if
        // need to write out index
        ElementSection section = null;
        // Only two parts of the old body survive the rebuild. One is a leading section, found
        // after skipping empty paragraphs. The other is the run of elements after the last
        // non-empty paragraph. Everything else is discarded and regenerated.
        ArrayList after = new ArrayList();
        ListIterator iter = body.listIterator();
        while (iter.hasNext()) {
            Element element = (Element)iter.next();
            // Empty paragraphs before the first real element are ignored. The scan stops at the
            // first other element, whether or not it is a section.
            if ((element instanceof ElementPara) && ((ElementPara)element).isEmpty())
                continue;
            if (element instanceof ElementSection)
                section = (ElementSection)element;
            break;
        }
        // Walks backward, collecting elements until the last non-empty paragraph. add(0, ...)
        // keeps them in document order.
        iter = body.listIterator(body.size());
        while (iter.hasPrevious()) {
            Element element = (Element)iter.previous();
            if (element == section || (element instanceof ElementPara) && !((ElementPara)element).isEmpty())
                break;
            after.add(0, element);
        }
        // Clearing must come after both scans, because they read the old contents.
        body.clear();

        ElementStackWalker elementStackWalker = new ElementStackWalker(body, header);
        if (section != null)
            elementStackWalker.add(section);

        // Starting at 0 means the first word normally opens a new heading group.
        char lastFirstLetter = 0;
        for (Iterator iterator = ummaryByWord.iterator(); iterator.hasNext();) {
            WordPair wordPair = (WordPair) iterator.next();
            if (heading != null) {
                // Groups use the lowercased first character. The set is sorted case-insensitively,
                // so words sharing that letter follow one another and each letter gets one
                // heading. Words must be non-empty here.
                char lc = Character.toLowerCase(wordPair.getWord().charAt(0));
                if (lc != lastFirstLetter) {
                    lastFirstLetter = Character.toLowerCase(wordPair.getWord().charAt(0));
                    ParaStyle headStyle = header.getStyleIndexHeader();
                    // output heading
                    ElementPara para = new ElementPara(headStyle.getPara(), true);
                    elementStackWalker.add(para);
                    elementStackWalker.add(new ElementChar(headStyle.getChar()));
                    // A heading whose first character is 'a' or 'A' is a template: that character
                    // becomes the group letter in the same case. For example, heading "a)" before
                    // "Banana" gives "b)". Any other heading is written unchanged for every group.
                    StringBuilder buf = new StringBuilder(heading);
                    if (buf.charAt(0) == 'a')
                        buf.setCharAt(0, lastFirstLetter);
                    else if (buf.charAt(0) == 'A')
                        buf.setCharAt(0, Character.toUpperCase(lastFirstLetter));
                    elementStackWalker.add(new ElementText(buf.toString()));
                    elementStackWalker.add(new ElementParaEnd(para));
                }
            }
            // Each word gets a level-1 index paragraph. ch is kept because addWordText derives its
            // bold/italic style from it.
            ParaStyle paraStyle = header.getStyleIndex(1);
            ElementPara para = new ElementPara(paraStyle.getPara(), true);
            elementStackWalker.add(para);
            ElementChar ch = new ElementChar(paraStyle.getChar());
            elementStackWalker.add(ch);

            // loop thru all of the entries looking for direct and subentries, and bold/italic ranges
            boolean bold = false;
            boolean italic = false;
            ArrayList pageNums = new ArrayList();
            ArrayList refText = new ArrayList();
            TreeSet subentries = new TreeSet();
            Map subMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (Iterator eniter = wordPair.getEntries().iterator(); eniter.hasNext();) {
                ElementFieldIndexEntry fieldEntry = (ElementFieldIndexEntry) eniter.next();
                if (fieldEntry.getReferenceText() != null) {
                    refText.add(fieldEntry);
                    continue;
                }
                if (fieldEntry.isSubEntry()) {
                    // Sub-entries with the same text after ':', ignoring case as the TreeSet does,
                    // merge into one SubPair. The TreeSet orders them for output.
                    SubPair subPair = (subentries.size() == 0 ? null : (SubPair)subMap.get(fieldEntry.getSubEntry()));
                    if (subPair == null) {
                        subPair = new SubPair(fieldEntry.getSubEntry(), fieldEntry);
                        subentries.add(subPair);
                        subMap.put(fieldEntry.getSubEntry(), subPair);
                    }
                    else
                        subPair.addEntry(fieldEntry);
                    continue;
                }

                if (fieldEntry.isBold())
                    bold = true;
                if (fieldEntry.isItalic())
                    italic = true;
                // assuming we are in sorted order
                if (pageNums.size() == 0)
                    pageNums.add(fieldEntry.getPageNum());
                else if (((Integer)pageNums.get(pageNums.size() - 1)).intValue() < fieldEntry.getPageNum())
                    pageNums.add(fieldEntry.getPageNum());
            }
            // pageNums only grows when a page is greater than the last kept one. For example,
            // pages 3, 3, 5, 4 keep [3, 5]. Entries are expected in ascending page order.
            if (pageNums.size() > 0) {
                String nums = formatPages(pageNums);
                // The stored text holds only the page list. updatePageNum later rewrites it in
                // place.
                wordPair.text = addWordText(elementStackWalker, bold, italic, ch, wordPair.getWord() + textPage, nums);
            }

            if (refText.size() > 0) {
                DebugTrace.traceIf(refText.size() > 1);
                // The word is written before the first reference only when no page line already
                // wrote it. Later references get an empty prefix so the word is not repeated.
                String prefix = (pageNums.size() == 0 ? wordPair.getWord() : "");
                for (Iterator rez = refText.iterator(); rez.hasNext();) {
                    ElementFieldIndexEntry fieldEntry = (ElementFieldIndexEntry)rez.next();
                    addWordText(elementStackWalker, fieldEntry.isBold(), fieldEntry.isItalic(), ch, prefix + textCross, fieldEntry.getReferenceText());
                    prefix = "";
                }
            }

            // now deal with sub-entries
            if (subentries.size() > 0) {
                // isMain means nothing has written the word yet, so the sub-entry block must
                // supply it.
                boolean isMain = pageNums.size() == 0 && refText.size() == 0;
                StringBuffer buf = new StringBuffer(isMain ? wordPair.getWord() + ": " : ": ");
                if (!subentriesSameLine && isMain)
                    // write main entry text then subentries on seperate lines
                    elementStackWalker.add(new ElementText(wordPair.getWord()));
                // subTexts is filled in the TreeSet's order. updatePageNum walks the same order
                // and matches entries by position.
                for (Iterator subiter = subentries.iterator();subiter.hasNext();) {
                    SubPair subPair = (SubPair)subiter.next();
                    String nums = formatPages(subPair.getPageNums());

                    if (subentriesSameLine) {
                        DebugTrace.trace();
                        // With the default separators, sub-entries "apple" on 3 and "pear" on 5
                        // and 6 build ": apple 3; pear 5 - 6".
                        buf.append(subPair.getSubEntry()).append(" ").append(nums).append(subiter.hasNext() ? "; " : "");
                    }
                    else {
                        paraStyle = header.getStyleIndex(2);
                        // output paragraph end (note we are still on para handle for field para), then restart paragraph with sub-style
                        elementStackWalker.add(new ElementParaEnd(para));
                        para = new ElementPara(paraStyle.getPara(), true);
                        elementStackWalker.add(para);
                        ch = new ElementChar(paraStyle.getChar());
                        elementStackWalker.add(ch);
                        ElementText text = addWordText(elementStackWalker, subPair.isBold(), subPair.isItalic(), ch, subPair.getSubEntry() + textPage, nums);
                        wordPair.subTexts.add(text);
                    }
                }
                if (subentriesSameLine) {
                    DebugTrace.trace();
                    ElementText txt = new ElementText(buf.toString());
                    txt.setVolatile(true);
                    elementStackWalker.add(txt);
                    wordPair.subTexts.add(txt);
                }
            }
            // Closes whichever paragraph is current: the word's own, or the last level-2 sub-entry
            // paragraph.
            elementStackWalker.add(new ElementParaEnd(para));
        }

        // need to redo field begin/end markers so we got stuff after field start and before field end
        for (Iterator iter2 = after.iterator(); iter2.hasNext();) {
            // Saved trailing elements go back after the index, and each paragraph among them is
            // followed by a new ParaEnd for it.
            Element element = (Element) iter2.next();
            elementStackWalker.add(element);
            if (element instanceof ElementPara) {
                Element with = new ElementParaEnd((ElementPara)element);
                elementStackWalker.add(with);
            }
        }
    }

    /**
     * Writes prefix in the current character style, then value. With bold or italic, a copy of ch
     * carrying those flags is added first so only value takes them. The value text is volatile and
     * is returned so page updates can replace it in place.
     */
    private static ElementText addWordText(ElementStackWalker elementStackWalker, boolean bold, boolean italic, ElementChar ch, String prefix, String value) {
        ElementText text;
        if (bold || italic) {
            elementStackWalker.add(new ElementText(prefix));
            ElementChar style2 = new ElementChar(ch);
            style2.getBoldByRegion(0).setValue(bold);
            style2.getItalicByRegion(0).setValue(italic);
            elementStackWalker.add(style2);
            text = new ElementText(value);
        }
        else {
            elementStackWalker.add(new ElementText(prefix));
            text = new ElementText(value);
        }
        text.setVolatile(true);
        elementStackWalker.add(text);
        return text;
    }

    /**
     * Convert the page numbers to a string, taking into account ellipsis.
     * @param pageNums List of integer page numbers
     * @return String to display.
     */
    private String formatPages(ArrayList pageNums) {
        // Consecutive pages collapse to start, pageRange, end, and runs are joined with pagePage.
        // A repeat of the previous number is skipped. With the defaults, [1, 2, 3, 5, 7, 8] gives
        // "1 - 3, 5, 7 - 8". An empty list gives "".
        StringBuffer text = new StringBuffer();
        // start == -1 means no run has begun yet.
        int last = -1, start = -1;
        for (Iterator pages = pageNums.iterator(); pages.hasNext();) {
            int pageNum = ((Integer)pages.next()).intValue();
            if (pageNum == last)
                continue;
            if (start == -1) {
                last = pageNum;
                start = pageNum;
                text.append(Integer.toString(pageNum));
            }
            else if (pageNum == last + 1)
                last = pageNum;
            else {
                if (last != start)
                    text.append(pageRange).append(Integer.toString(last));
                text.append(pagePage).append(Integer.toString(pageNum));
                last = pageNum;
                start = pageNum;
            }
        }
        if (last != start)
            // close the final range
            text.append(pageRange).append(Integer.toString(last));

        return text.toString();
    }

    /**
     * Update the page numbers fro the Word entries.
     * @param ummaryByWord A sorted list of WordEntries.
     */
    @SuppressWarnings({"unchecked"})
    public void updatePageNum(TreeSet ummaryByWord) {
        // Must run after buildBody on the same WordPairs. It reuses the text and subTexts elements
        // stored there and only changes their strings, leaving the element structure alone.
        for (Iterator iterator = ummaryByWord.iterator(); iterator.hasNext();) {
            WordPair wordPair = (WordPair) iterator.next();

            // loop thru all of the entries looking for direct and subentries
            ArrayList pageNums = new ArrayList();
            boolean hasRef = false;
            TreeSet subentries = new TreeSet();
            Map subMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (Iterator eniter = wordPair.getEntries().iterator(); eniter.hasNext();) {
                ElementFieldIndexEntry fieldEntry = (ElementFieldIndexEntry) eniter.next();
                if (fieldEntry.getReferenceText() != null) {
                    hasRef = true;
                    continue;
                }
                if (fieldEntry.isSubEntry()) {
                    SubPair subPair = (subentries.size() == 0 ? null : (SubPair)subMap.get(fieldEntry.getSubEntry()));
                    if (subPair == null) {
                        subPair = new SubPair(fieldEntry.getSubEntry(), fieldEntry);
                        subentries.add(subPair);
                        subMap.put(fieldEntry.getSubEntry(), subPair);
                    }
                    else
                        subPair.addEntry(fieldEntry);
                    continue;
                }

                // assuming we are in sorted order
                if (pageNums.size() == 0)
                    pageNums.add(fieldEntry.getPageNum());
                else if (((Integer)pageNums.get(pageNums.size() - 1)).intValue() < fieldEntry.getPageNum())
                    pageNums.add(fieldEntry.getPageNum());
            }
            // Text is only set when it differs, so unchanged pages leave the elements untouched.
            // A word that buildBody wrote without pages has no text to update.
            if (pageNums.size() > 0 && wordPair.text != null) {
                String nums = formatPages(pageNums);
                // If the stored text starts with the word and separator, the new value keeps that
                // prefix.
                if (wordPair.text.getText().startsWith(wordPair.getWord() + textPage))
                    nums = wordPair.getWord() + textPage + nums;
                if (!nums.equals(wordPair.text.getText()))
                    wordPair.text.setText(nums);
            }

            // now deal with sub-entries
            if (subentries.size() > 0) {
                boolean isMain = pageNums.size() == 0 && !hasRef;
                StringBuffer buf = new StringBuffer(isMain ? wordPair.getWord() + ": " : ": ");
                int ref = 0;
                // On separate lines this is bounded by subTexts, so only sub-entries written by
                // buildBody are updated, matched by position in the sorted set.
                for (Iterator subiter = subentries.iterator();subiter.hasNext() && (subentriesSameLine || ref < wordPair.subTexts.size());) {
                    SubPair subPair = (SubPair)subiter.next();
                    String nums = formatPages(subPair.getPageNums());

                    if (subentriesSameLine) {
                        DebugTrace.trace();
                        buf.append(subPair.getSubEntry()).append(" ").append(nums).append(subiter.hasNext() ? "; " : "");
                    }
                    else if (!nums.equals(((ElementText)wordPair.subTexts.get(ref)).getText()))
                        ((ElementText)wordPair.subTexts.get(ref)).setText(nums);

                    ref++;
                }
                if (subentriesSameLine && wordPair.subTexts.size() > 0 && !buf.toString().equals(((ElementText)wordPair.subTexts.get(0)).getText()))
                    ((ElementText)wordPair.subTexts.get(0)).setText(buf.toString());
            }
        }
    }

    /**
     * Return a pretty printout of this element.
     * @return The string.
     */
    @Override
    public String toString() {
        return "field-index{" + super.toString() + "}";
    }

    /**
     * One sub-entry of a word, with its pages and bold/italic merged from every entry sharing that
     * sub-entry text.
     */
    private static class SubPair implements Comparable {
        private String subEntry;
        private ArrayList pageNums;
        private boolean bold;
        private boolean italic;
        public SubPair(String subEntry, ElementFieldIndexEntry entry) {
            this.subEntry = subEntry;
            pageNums = new ArrayList();
            pageNums.add(entry.getPageNum());
            if (entry.isBold())
                bold = true;
            if (entry.isItalic())
                italic = true;
        }
        public String getSubEntry() {return subEntry;}
        public ArrayList getPageNums() {return pageNums;}
        public boolean isBold() {return bold;}
        public boolean isItalic() {return italic;}
        @Override
        public int compareTo(Object o) {
            // Case-insensitive order, so sub-entries appear alphabetically regardless of case.
            return subEntry.compareToIgnoreCase(((SubPair)o).subEntry);
        }
        public void addEntry(ElementFieldIndexEntry entry) {
            // Only a page equal to the last stored one is dropped. Input in page order therefore
            // stays free of repeats, while unordered input is kept as given.
            if (((Integer)pageNums.get(pageNums.size()-1)).intValue() != entry.getPageNum())
                pageNums.add(entry.getPageNum());
            if (entry.isBold())
                bold = true;
            if (entry.isItalic())
                italic = true;
        }
    }

    /**
     * One index word with all its entries. text and subTexts are set by buildBody and read by
     * updatePageNum. compareTo ignores case, so words differing only in case are one element of a
     * TreeSet.
     */
    public static class WordPair implements Comparable {
        private String word;
        private ArrayList entries;
        private net.evsavo.document.element.ElementText text;
        private ArrayList subTexts;
        public WordPair(String word, ElementFieldIndexEntry entry) {
            this.word = word;
            entries = new ArrayList();
            entries.add(entry);
            subTexts = new ArrayList();
        }
        public String getWord() {return word;}
        public ArrayList getEntries() {return entries;}
        public void addEntry(ElementFieldIndexEntry entry) {entries.add(entry);};
        @Override
        public int compareTo(Object o) {
            return word.compareToIgnoreCase(((WordPair)o).word);
        }
    }
}
