package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TabsProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTOC.ParaPair;
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Debug;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.Triple;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtils;

/**
 * Collects table-of-contents {@code TOC} field elements and index
 * {@code INDEX}/{@code XE} field elements while the elements are scanned,
 * then resolves them into table-of-contents entries and index text.
 */
class TocBuilder {
    /** TOC field with its section and paragraph. */
    private static class TocTuple extends Triple<ElementFieldTOC, ElementSection, ElementPara> {
        public TocTuple(ElementFieldTOC first, ElementSection second, ElementPara third) {
            super(first, second, third);
        }
    }

    /** index field with its paragraph. */
    private static class IndexTuple extends Pair<ElementFieldIndex, ElementPara> {
        public IndexTuple(ElementFieldIndex first, ElementPara second) {
            super(first, second);
        }
    }

    /** the shared layout state. */
    private DocState docState;

    /** the found toc fields. */
    private List<TocTuple> tocTuples;

    /** the found index fields. */
    private List<IndexTuple> indexTuples;

    /** the sorted index pairs of the found index elements of the template. */
    private TreeSet<ElementFieldIndex.WordPair> sortedIndexPairs;

    /** the found index pairs of the template by word. */
    private Map<String, ElementFieldIndex.WordPair> indexPairsByWord;

    /** the section pointer. */
    private ElementSection currentSection;

    /** the paragraph pointer. */
    private ElementPara currentPara;

    /** the found paragraphs with text of the template. */
    private List<ParaPair> tocParas;

    /** controls processing of text. */
    private ElementPara textPara;

    /** controls processing of text. */
    private String paraStyleName;

    /** controls processing of text. */
    private boolean awaitingStyle;

    /** set when a character style could not be resolved; the rest of the paragraph's text is then ignored. */
    private boolean charStyleUnknown;

    /** controls processing of text. */
    private StringBuffer paraText;

    /** controls processing of text. */
    private ElementMark pendingMark;

    /** the marks found so far, by name. */
    private Map<String, Element> marksByName;

    /** nesting depth of headers/footers; their content is skipped. */
    private int headerDepth;

    /** the TOC marks by their entry text. */
    private Map<String, List<ElementMark>> marksByText = new HashMap<>();

    /** the tabs of linked paragraphs by link target. */
    private Map<String, TabsProperty> tabsByLink = new HashMap<>();

    public TocBuilder(DocState docState) {
        this.docState = docState;

        tocTuples = new ArrayList<>();
        indexTuples = new ArrayList<>();
        sortedIndexPairs = new TreeSet<>();
        indexPairsByWord = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tocParas = new ArrayList<>();
        paraText = new StringBuffer();
        marksByName = new HashMap<>();
    }

    /**
     * Scans an element for TOC (field) and index (field) elements, recording
     * the current section and paragraph for each one.
     */
    public void processElement(Element element) {
        // scanElement sees every element first, so header depth, marks and paragraph text are
        // tracked even for the elements this method then returns on.
        scanElement(element, true);
        // Inside a header or footer the section and paragraph pointers are left alone and no TOC
        // or index field is recorded.
        if (headerDepth > 0)
            return;

        if (element instanceof ElementPara) {
            currentPara = (ElementPara) element;
            return;
        }
        if (element instanceof ElementSection) {
            currentSection = (ElementSection) element;
            return;
        }
        if (element instanceof ElementFieldTOC) {
            ElementFieldTOC fieldTOC = (ElementFieldTOC) element;
            // Before any paragraph is seen, the TOC's own first paragraph is used, then a new
            // paragraph in heading style 1; currentPara stays null if the header has no such
            // style.
            if (currentPara == null) {
                // see if we can find current para in there.
                for (Element elemOn : fieldTOC.getBody()) {
                    if (elemOn instanceof ElementPara) {
                        currentPara = (ElementPara) elemOn;
                        break;
                    }
                }

                if (currentPara == null) {
                    // if all else fails, just pick a h1 style from the document header.
                    Debug.trap();
                    ParaStyle style = docState.getHeader().getHeadingStyle(1);
                    if (style != null)
                        currentPara = new ElementPara(style.getProperties());

                }
            }
            // replace any earlier entry for the same TOC field
            for (int index = 0; index < tocTuples.size(); index++) {
                if (tocTuples.get(index).first.getReferenceId() == fieldTOC.getReferenceId()) {
                    // Only the first entry with the same reference id is removed, so a TOC field
                    // seen again is re-added at the end of the list with the current section and
                    // paragraph.
                    tocTuples.remove(index);
                    break;
                }
            }
            tocTuples.add(new TocTuple((ElementFieldTOC) element, currentSection, currentPara));
            return;
        }

        if (element instanceof ElementFieldIndex) {
            // currentPara may still be null here if no paragraph has been seen.
            indexTuples.add(new IndexTuple((ElementFieldIndex) element, currentPara));
        }

        if (element instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry xe = (ElementFieldIndexEntry) element;
            // XE entries are grouped by word, ignoring case: every entry for a word joins one
            // WordPair, and the sorted set holds each word's pair once.
            ElementFieldIndex.WordPair pair = indexPairsByWord.get(xe.getWord());
            if (pair != null)
                pair.add(xe);
            else {
                pair = new ElementFieldIndex.WordPair(xe.getWord(), xe);
                sortedIndexPairs.add(pair);
                indexPairsByWord.put(xe.getWord(), pair);
            }
        }
    }

    /** Tracks marks, headers and paragraph text, passing each completed paragraph on as a TOC candidate. */
    private void scanElement(Element elem, boolean updateMarks) {
        // Header starts and ends are counted whether or not marks are updated, so nested headers
        // are skipped until the count returns to zero.
        if (elem instanceof ElementHeader) {
            headerDepth++;
            return;
        }
        if (elem instanceof ElementHeaderEnd) {
            headerDepth--;
            return;
        }
        if (headerDepth > 0)
            return; // skip header/footer content

        // A mark end gives its start mark the paragraph text collected so far; the start is looked
        // up by target name, then by name.
        if (elem instanceof ElementMarkEnd) {
            if (updateMarks) {
                // find opening mark
                ElementMark mark = (ElementMark) marksByName.get(((ElementMarkEnd) elem).getStartMark().getTargetName());

                // if not found, try its other name.
                if (mark == null)
                    mark = (ElementMark) marksByName.get(((ElementMarkEnd) elem).getStartMark().getName());

                if (mark != null) {
                    ((ElementMarkEnd) elem).setStartMark(mark);
                    mark.setText(paraText.toString());
                }
            }
        } else if (updateMarks && elem instanceof ElementMark) {
            // Marks with a _Toc or FTOC prefix get a fresh id and become the pending mark,
            // replacing one not yet used by an entry; a later mark of the same name replaces the
            // earlier one in marksByName.
            if (((ElementMark) elem).getName().startsWith("_Toc") || ((ElementMark) elem).getName().startsWith("FTOC")) {
                marksByName.put(((ElementMark) elem).getName(), elem);
                ((ElementMark) elem).setId(ElementMark.newId());
                // Mark this as the pending mark so it can be added to the next TOC entry encountered

                pendingMark = (ElementMark) elem;
            } else {
                marksByName.put(((ElementMark) elem).getName(), elem);
            }
        } else if (textPara != null && !charStyleUnknown && elem instanceof ElementText) {
            // Text is collected only while a paragraph is open and no unknown character style was
            // met in it.
            paraText.append(((ElementText) elem).getText());
        } else if (awaitingStyle && elem instanceof ElementChar) {
            // A paragraph with no style name takes its style from its character runs: an unknown
            // character style ignores the rest of its text, a style with no linked paragraph style
            // or a second, different linked style drops the paragraph, and the first linked style
            // becomes its style name.
            ParaStyle chrStyle = docState.getHeader().getCharStyle(((ElementChar) elem).getCharStyleId());
            if (chrStyle == null) {
                charStyleUnknown = true; // ignore rest of the paragraph's text.
            } else {
                String linkStyleName = chrStyle.getLinkedStyleName();
                if (linkStyleName == null || linkStyleName.length() == 0) {
                    charStyleUnknown = false;
                    awaitingStyle = false;
                    textPara = null;
                    paraText.delete(0, paraText.length());
                } else {
                    if (StringUtils.isNullOrEmpty(paraStyleName)) {
                        paraStyleName = linkStyleName;
                        charStyleUnknown = false;
                    } else {
                        if (!paraStyleName.equals(linkStyleName)) {
                            charStyleUnknown = false;
                            awaitingStyle = false;
                            textPara = null;
                            paraText.delete(0, paraText.length());
                        }
                    }
                }
            }
            // Character elements end here and never reach the paragraph-end checks below.
            return;
        }

        // A paragraph whose text was being ignored is dropped at its end rather than flushed.
        if (charStyleUnknown && elem instanceof ElementParaEnd) {
            charStyleUnknown = false;
            awaitingStyle = false;
            textPara = null;
            paraText.delete(0, paraText.length());
        }

        // A paragraph is handed on when one of these elements follows it; its ElementParaEnd alone
        // does not flush it.
        if (textPara != null
                && (elem instanceof ElementCellEnd || elem instanceof ElementHeaderEnd || elem instanceof ElementLine || elem instanceof ElementTable)) {
            flushParagraph(textPara, paraStyleName, paraText);
            textPara = null;
        }

        // A new paragraph replaces the open one without flushing it.
        if (elem instanceof ElementPara) {
            textPara = (ElementPara) elem;
            // A null style name becomes empty, so the paragraph waits for its first character
            // style.
            paraStyleName = textPara.getParaProperties().getStyleName() != null ? textPara.getParaProperties().getStyleName() : "";
            awaitingStyle = paraStyleName.length() == 0;
            charStyleUnknown = false;
        }
    }

    /** This returns true if the paragraph passed in matches the filters passed in.*/
    private boolean matchesTocFilter(ElementPara markPara, int level, ElementFieldTOC tocOn) {
        // If a mark does not match the filter then we do not want to have a toc entry pair group created.  Otherwise,
        // the toc's own filter will not work properly.  Therefore, let's see if outline filters are present and apply
        // them.  If not, apply sequence filters and skip the mark if it is not the right sequence type.
        boolean isNumberedToc = (tocOn.getFilterFlags() & 2) != 0;
        boolean isSequenceToc = tocOn.isSequence();
        String tocInstrText = tocOn.getFieldCode();
        if (isNumberedToc) { // outline filter
            return matchesOutlineLevels(level, tocInstrText);
        }
        if (isSequenceToc) { // sequence filter
            return matchesSequence(tocInstrText, markPara);
        }
        // if neither of the above filters, then it passed the filter by default.
        return true;
    }

    /** This applies the outline levels filter to the given toc and paragraph. */
    private boolean matchesOutlineLevels(int level, String tocInstrText) {
        // boundcheck
        int start = tocInstrText.indexOf("\\o") + 2;
        int end = tocInstrText.indexOf('\\', start) == -1 ? tocInstrText.length() : tocInstrText.indexOf('\\', start);
        String rangeStr = tocInstrText.substring(start, end)
                .replace("\"", "").replace(" ", "");
        int[] range = rangeStr.split("-").length > 1 ?
                new int[]{Integer.parseInt(rangeStr.split("-")[0]), Integer.parseInt(rangeStr.split("-")[1])} :
                new int[]{Integer.parseInt(rangeStr), Integer.parseInt(rangeStr)};
        if (level >= range[0] && level <= range[1])
            return true;
        return false;
    }

    /** This applies the sequence level filter to the given toc and paragraph. */
    private boolean matchesSequence(String tocInstrText, ElementPara markPara) {
        // boundcheck
        int end = !tocInstrText.contains("\\*") ? tocInstrText.length() : tocInstrText.indexOf("\\*");
        String sequenceIdentifier = tocInstrText.substring(tocInstrText.indexOf("\\c") + 2, end)
                .replace("\"", "").replace(" ", "").toLowerCase();
        // the paragraph's sequence field
        ElementFieldUnknown field = (ElementFieldUnknown) markPara.getElementOfType(5);
        // A paragraph without this field never passes a sequence filter.
        if (field == null)
            return false;
        String fieldCode = field.getFieldCode().toLowerCase();
        // boundcheck
        end = !fieldCode.contains("\\*") ? fieldCode.length() : fieldCode.indexOf("\\*");
        // Skips "seq" and the character after it: SEQ Figure \* ARABIC lowercases to seq figure \*
        // arabic and gives "figure", so the match ignores case.
        String identifier = fieldCode.substring(fieldCode.indexOf("seq") + 4, end)
                .replace("\"", "").replace(" ", "");
        if (!identifier.toLowerCase().equals(sequenceIdentifier))
            return false;
        return true;
    }

    /** This handles a completed paragraph that may contain a TOC or Index mark. */
    private void flushParagraph(ElementPara paraOn, String styleName, StringBuffer text) {
        // A paragraph without text is still a candidate if it holds an unknown field, whose TC
        // text may give the entry.
        boolean containsUnknownFieldType = paraOn.hasElementOfType(5) &&
                paraOn.getElementOfType(5) instanceof ElementFieldUnknown;
        if (text.length() == 0 && !containsUnknownFieldType)
            return;

        // remember the tabs of a linked paragraph by its link target, for entries of the linked mark.
        if (paraOn.hasElementOfType(12) && paraOn.getParaProperties().getTabs() != null) {
            ElementLink link = (ElementLink) paraOn.getElementOfType(12);
            tabsByLink.put(link.getTarget(), paraOn.getParaProperties().getTabs());
        }

        // TOCs are tried in the order recorded; the first that accepts the paragraph takes it, so
        // a paragraph yields at most one entry.
        for (TocTuple tocParaTuple : tocTuples) {
            ElementFieldTOC tocOn = tocParaTuple.first;
            int level = tocOn.getLevel(docState.getHeader(), styleName);
            // check for TC (Table of content entry) fields.
            String markText = containsUnknownFieldType ? getTcEntryText((ElementFieldUnknown) paraOn.getElementOfType(5)) : text.toString();

            // If we encounter a paragraph not in a TOC that is related to a pendingMark/TOC, just simulate a heading level
            if (level == -1 && pendingMark != null && linksToMark(tocOn, pendingMark)
                    && paraOn.hasElementOfType(23)) {
                if (markText.isEmpty()) // fall back to the paragraph text.
                    markText = text.toString();
                level = 1; //default to level 1
            }

            // the only paragraph of the TOC, without a link, is kept as the TOC's default item.
            boolean isDefaultItemForToc = !paraOn.hasElementOfType(12) && tocOn.getBody().size() == 1 &&
                    tocOn.getBody().get(0).equals(paraOn);
            if (!isDefaultItemForToc) {
                if (level == -1)
                    continue;

                // we don't need an entry for the TOC we are in....
                if (styleName.toLowerCase().contains("toc"))
                    continue;

                // Don't create entries without text
                if (markText.trim().isEmpty())
                    continue;
            }
            boolean isInTocFilter = matchesTocFilter(paraOn, level, tocOn);

            if (isInTocFilter || isDefaultItemForToc) {
                // The pending mark goes to the first accepted paragraph and is then cleared; marks
                // with equal text share one list in marksByText.
                if (pendingMark != null) {
                    pendingMark.setLevel(level);
                    pendingMark.setText(markText);
                    if (marksByText.containsKey(markText))
                        marksByText.get(markText).add(pendingMark);
                    else {
                        List<ElementMark> marks = new ArrayList<>();
                        marks.add(pendingMark);
                        marksByText.put(markText, marks);
                    }
                    if (tocOn.isSequence()) // a figures TOC (sequence filter), eg list of figures
                        pendingMark.setSequence(true);

                }
                TabsProperty tabs = pendingMark != null ? tabsByLink.getOrDefault(pendingMark.getTargetName(), null) : null;
                // The entry text is trimmed, while the mark text and the marksByText key keep the
                // untrimmed text.
                tocParas.add(new ParaPair(level, paraOn, pendingMark, markText.trim(), tocOn, tabs, isDefaultItemForToc));
                pendingMark = null;
                break;
            }
        }
        // The buffer is emptied whether or not an entry was made, so text does not carry into the
        // next paragraph.
        text.delete(0, text.length());
    }

    /** This determines whether the mark passed in is linked to from the TOC passed in. */
    private boolean linksToMark(ElementFieldTOC tocOn, ElementMark markOn) {
        // Only the first link of each paragraph in the TOC body is compared with the mark's target
        // name.
        for (Element elem : tocOn.getBody()) {
            if (!(elem instanceof ElementPara))
                continue;
            ElementPara para = (ElementPara) elem;
            if (para.getBody().containsType(12)) {
                ElementLink link = (ElementLink) para.getElementOfType(12);
                if (link.getTarget().equals(markOn.getTargetName()))
                    return true;
            }
        }
        return false;
    }

    /** This gets the text to use from a TC (Table of Content entry) field. */
    private String getTcEntryText(ElementFieldUnknown field) {
        String command = field.getFieldCode();
        // Case-sensitive: only codes starting with TC give text.
        if (command.startsWith("TC")) {
            // our TC field, label in quotes
            String[] parts = command.split("\"");
            if (parts.length > 1)
                return parts[1];
            // if this is a smart quote type entry, get everything between those:
            int firstInd = command.indexOf(8220);
            int lastInd = command.lastIndexOf(8221);
            if(firstInd != -1 && lastInd != -1 && firstInd < lastInd )
                return command.substring(firstInd + 1, lastInd);
        }
        // No label yields empty text.
        return "";
    }

    /** Flushes the last pending paragraph. */
    public void flush() {
        // Needed after the last element, since a final paragraph is otherwise only handed on when
        // a line, cell end or table follows it.
        if (textPara != null)
            flushParagraph(textPara, paraStyleName, paraText);
    }

    /**
     * Builds every collected TOC and index field from the collected
     * paragraphs, marks and index entries.
     *
     * @throws TemplateParseException if building a TOC field fails.
     */
    public void resolveFields() throws TemplateParseException {
        // Every TOC is built from the full paragraph and mark lists, so this must run after the
        // whole document was processed and flushed; TOCs are built before index fields.
        Iterator<TocTuple> tocIt = tocTuples.iterator();
        while (tocIt.hasNext()) {
            TocTuple tuple = tocIt.next();
            tuple.first.build(docState.getHeader(), tuple.third, tuple.second, tocParas, marksByText);
        }
        Iterator<IndexTuple> indexIt = indexTuples.iterator();
        while (indexIt.hasNext()) {
            IndexTuple tuple = indexIt.next();
            tuple.first.build(docState.getHeader(), sortedIndexPairs);
        }
    }

    /** Updates the collected TOC and index fields. */
    public void layoutFields() {
        Iterator<TocTuple> tocIt = tocTuples.iterator();
        while (tocIt.hasNext()) {
            TocTuple tuple = tocIt.next();
            tuple.first.update(docState.getHeader(), tocParas);
        }

        Iterator<IndexTuple> indexIt = indexTuples.iterator();
        while (indexIt.hasNext()) {
            IndexTuple tuple = indexIt.next();
            tuple.first.update(sortedIndexPairs);
        }

    }

    /** Register a TOC field together with the section and paragraph it will be
     rendered into. */
    public void addToc(ElementFieldTOC tocElement, ElementPara paraOn, ElementSection sectOn) {
        // Appended without the same-reference replacement that processElement does.
        tocTuples.add(new TocTuple(tocElement, sectOn, paraOn));
    }
}
