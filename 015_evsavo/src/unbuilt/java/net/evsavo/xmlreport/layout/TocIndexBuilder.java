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
import net.evsavo.document.element.field.ElementFieldUnknown;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.Triple;
import net.evsavo.util.Pair;
import net.evsavo.util.StringUtils;

/**
 * Fed one element at a time through onElement. finish() must run before resolve(); refresh() later
 * reuses what was collected.
 */
class TocIndexBuilder {

    private DocState docState;

    private static class TocTuple extends Triple<ElementFieldTOC, ElementSection, ElementPara> {

        public TocTuple(ElementFieldTOC toc, ElementSection sect, ElementPara para) {
            super(toc, sect, para);
        }
    }

    private static class IndexTuple extends Pair<ElementFieldIndex, ElementPara> {

        public IndexTuple(ElementFieldIndex index, ElementPara para) {
            super(index, para);
        }
    }

    private List<TocTuple> tocTuples;

    private List<IndexTuple> indexTuples;

    private TreeSet<ElementFieldIndex.WordPair> sortedIndexWords; // holds XE entries sorted by their word
    private Map<String, ElementFieldIndex.WordPair> indexWordMap; // holds the same entries as sortedIndexWords, but mapped by word

    /*
    The current section and paragraph, stored with each TOC field when it is registered.
    */
    private ElementSection currentSection;
    private ElementPara currentPara;

    private List<ElementFieldTOC.ParaPair> tocParas; // this will collect all relevant paras to pass along when the tocs are resolved

    // bits for collecting paragraph text
    private ElementPara textPara;
    private String styleName;
    private boolean collectingText;
    private boolean linkStyleMissing;
    private StringBuffer textBuffer;

    /**
     * The most recent TOC mark not yet assigned to a paragraph
     */
    private ElementMark currentMark;

    /**
     * The depth of nesting inside header blocks, whose contents are not processed here.
     */
    private int headerDepth;

    // tracks marks we index by the text they refer to, to support REF fields
    // (note that the List<ElementMark> is intentional, as marks don't necessarily have unique text in the document)
    private Map<String, List<ElementMark>> marksByText;

    private Map<String, TabsProperty> tabsByMark;

    private Map<String, Element> marksByName;


    public TocIndexBuilder(DocState docState) {
        marksByText = new HashMap<>();
        tabsByMark = new HashMap<>();

        this.docState = docState;
        tocTuples = new ArrayList<>();
        indexTuples = new ArrayList<>();
        sortedIndexWords = new TreeSet<>();
        indexWordMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tocParas = new ArrayList<>();
        textBuffer = new StringBuffer();
        marksByName = new HashMap<>();
    }

    public void onElement(Element e) {
        // processElement runs first so headerDepth is current. Nothing inside a header block,
        // including the ElementHeader itself, is registered below.
        processElement(e, true);
        if (headerDepth > 0)
            return;

        if (e instanceof ElementPara)
            currentPara = (ElementPara) e;

        else if (e instanceof ElementSection)
            currentSection = (ElementSection) e;

        else if (e instanceof ElementFieldTOC) {
            ElementFieldTOC toc = (ElementFieldTOC) e;
            /*
            set the paragraph for this TOC field:
            (1) the nearest preceding paragraph, if there is one
            (2) otherwise the first paragraph inside the TOC field
            (3) otherwise a new paragraph built from paragraph style 1
            */
            if (currentPara == null) {
                for (Element elemOn : toc.getChildren()) {
                    if (elemOn instanceof ElementPara) {
                        currentPara = (ElementPara) elemOn;
                        break;
                    }
                }
                // The fallback is stored in currentPara, so later TOC and index fields reuse it
                // until the next paragraph. If paragraph style 1 is missing, it stays null.
                if (currentPara == null) {
                    net.evsavo.env.Checkpoint.hit();
                    ParaStyle ps = docState.getDocument().getParaStyle(1);
                    if (ps != null) {
                        currentPara = new ElementPara(ps.getParaProperties());
                    }
                }
            }

            // replace any tuple already registered for the same field
            int i = 0;
            // Only the first tuple with the same reference id is dropped. addToc adds without this
            // check.
            while (i < tocTuples.size()) {
                if (tocTuples.get(i).first.getReferenceId() == toc.getReferenceId()) {
                    tocTuples.remove(i);
                    break;
                }

                i++;
            }
            tocTuples.add(new TocTuple(toc, currentSection, currentPara));
        }
        else if (e instanceof ElementFieldIndex) {
            indexTuples.add(new IndexTuple((ElementFieldIndex) e, currentPara));
        }
        if (e instanceof ElementFieldIndexEntry) {
            ElementFieldIndexEntry xe = (ElementFieldIndexEntry) e;

            // indexWordMap and sortedIndexWords must stay in step and both ignore case. A repeated
            // entry text is added to the existing WordPair and never inserted a second time.
            ElementFieldIndex.WordPair sw = indexWordMap.get(xe.getEntryText());
            if (sw != null)
                sw.addEntry(xe);
            else {
                sw = new ElementFieldIndex.WordPair(xe.getEntryText(), xe);
                sortedIndexWords.add(sw);
                indexWordMap.put(xe.getEntryText(), sw);
            }
        }
    }

    private void processElement(Element elem, boolean updateMarks) {
        if (elem instanceof ElementHeader) {
            headerDepth++;
            return;
        }
        else if (elem instanceof ElementHeaderEnd) {
            headerDepth--;
            return;
        }

        // ignore processing in a header block
        if (headerDepth > 0)
            return;

        if (elem instanceof ElementMarkEnd) {
            if (updateMarks) {
                // An end is matched to its start by bookmark, then by name. The mark's text
                // becomes whatever textBuffer holds at this point. Unmatched ends are ignored.
                ElementMark mark1 = (ElementMark) marksByName.get(((ElementMarkEnd)elem).getMark().getBookmark());
                if (mark1 == null) {
                    mark1 = (ElementMark) marksByName.get(((ElementMarkEnd)elem).getMark().getName());
                }
                if (mark1 != null) {
                ((ElementMarkEnd)elem).setMark(mark1);
                mark1.setText(textBuffer.toString());
                }
            }
            return;
        }
        if (updateMarks && elem instanceof ElementMark) {
            //If the mark is a toc custom mark - we want to assign it a toc level and apply its text only later
            if (((ElementMark) elem).getName().startsWith("_Toc") || ((ElementMark) elem).getName().startsWith("FTOC")) {
                // A later mark with the same name replaces the earlier one. Only _Toc and FTOC
                // marks become currentMark, replacing any mark not yet assigned to a paragraph.
                marksByName.put(((ElementMark) elem).getName(), elem);
                ((ElementMark) elem).setLevel(ElementMark.unassignedLevel());
                currentMark = (ElementMark) elem;
            } else {
                marksByName.put(((ElementMark) elem).getName(), elem);
            }
            return;
        }

        // Text is appended whenever a paragraph is open, even when collectingText is false.
        // collectingText only governs the character style checks below.
        if (textPara != null && !linkStyleMissing && elem instanceof ElementText) {
            textBuffer.append(((ElementText) elem).getText());
            return;
        }
        // Only an unstyled paragraph gets here. Each run must carry a character style with a
        // linked paragraph style, and all runs must link to the same one, which becomes styleName
        // for the level lookup.
        if (collectingText && elem instanceof ElementChar) {
            ParaStyle chrStyle = docState.getDocument().getCharStyle(((ElementChar) elem).getCharStyleId());
            if (chrStyle == null) {
                /*
                no character style found: stop adding text for this paragraph;
                the flag is reset at the end of the paragraph
                */
                linkStyleMissing = true;
            }
            else {
                String linkStyleName = chrStyle.getLinkStyleName();
                if (linkStyleName == null || linkStyleName.length() == 0) {
                    /*
                    the character style has no linked style: stop collecting text for this paragraph
                    */
                    linkStyleMissing = false;
                    collectingText = false;
                    textPara = null;
                }
                else if (StringUtils.isNullOrEmpty(styleName)) {
                    /*
                    save the first linked style name found in this paragraph
                    */
                    styleName = linkStyleName;
                    linkStyleMissing = false;
                }
                else if (!styleName.equals(linkStyleName)) {
                    /*
                    the linked style name differs from the saved styleName: stop collecting text for this paragraph
                    */
                    linkStyleMissing = false;
                    collectingText = false;
                    textPara = null;
                }
            }
            return;
        }
        // A paragraph abandoned for a missing character style is dropped here without being
        // flushed.
        if (linkStyleMissing && elem instanceof ElementParaEnd) {
            linkStyleMissing = false;
            collectingText = false;
            textPara =  null;
        }

        // Flushing happens only on these element types and in finish().
        if (textPara != null && (elem instanceof ElementCellEnd || elem instanceof ElementHeaderEnd
                || elem instanceof ElementLine || elem instanceof ElementTable)) {
            // check for children/content previously collected
            flushPara(textPara, styleName, textBuffer);
            textPara = null;
        }

        // A new paragraph replaces textPara without flushing it; unflushed text is dropped.
        if (elem instanceof ElementPara) {
            textPara = (ElementPara) elem;
            textBuffer.setLength(0);
            styleName = textPara.getProperties().getStyleName() != null ? textPara.getProperties().getStyleName() : ""; // name of paragraph style
            // A styled paragraph uses its own style name. An unstyled one collects so its
            // character runs can supply a linked style.
            collectingText = styleName.length() == 0;
            linkStyleMissing = false;
        }
    }

    /**
     * Check the FieldTOC for instruction code or sequential TOC fields. Then it adds the para if if fits the parameters of the TOC filed.
     * @param markPara the paragraph to check
     * @param level the outline level as a TOC heading of {@param markPara}
     * @param tocOn - the ElementFieldTOC code that may contain the heading
     * @return true if the heading should be included in the list of TOC headings.
     */
    private boolean passesTocFilter(ElementPara markPara, int level, ElementFieldTOC tocOn) {
        // \o takes precedence over \c. A TOC with neither accepts any level.
        boolean isNumberedToc = (tocOn.getFlags() & 0x2) != 0;  //Says if the FieldTOC uses OutlineLevel rule
        boolean isSequenceToc = tocOn.isSequence(); // says if the FieldTOC uses SEQ field
        String tocInstrText = tocOn.getInstruction();
        if (isNumberedToc) { //TOC uses outline level range between x and y (\o "x-y")
            return isInOutlineRange(level, tocInstrText);
        }
        else if (isSequenceToc) { //TOC uses \c with specified sequence identifier
            return isInSequence(tocInstrText, markPara);
        }
        return true;
    }

    /**
     * Filter entires to Toc per instruction code \o
     * @param level the outline level of the heading
     * @param tocInstrText Instruction code of TOC field
     * @return true if the level is inside the range
     */
    private boolean isInOutlineRange(int level, String tocInstrText) {
        // Example: `TOC \o "1-3" \h` cuts to ` "1-3" `, strips quotes and spaces to "1-3", giving
        // range [1, 3]. A single "2" gives [2, 2].
        int start = tocInstrText.indexOf("\\o") + 2;
        int end = tocInstrText.indexOf('\\', start) != -1 ? tocInstrText.indexOf('\\', start) : tocInstrText.length();
        String rangeStr = tocInstrText.substring(start, end).replace("\"","").replace(" ",""); //End of instruction code. Filter out whitespaces and " as they are optional in code
        int[] range = rangeStr.split("-").length > 1 ? new int[]{Integer.parseInt(rangeStr.split("-")[0]), Integer.parseInt(rangeStr.split("-")[1])} : new int[]{Integer.parseInt(rangeStr), Integer.parseInt(rangeStr)};
        //If the level is in inside the range - return true
        if (level < range[0] || level > range[1])
            return false;
        return true;
    }

    /**
     * Check in paragraph appears in sequence identifier referenced in TOC field (\c)
     * @param tocInstrText Instruction code of TOC field
     * @param markPara Paragraph to be checked
     * @return true if the paragraph's SEQ field uses the same identifier
     */
    private boolean isInSequence(String tocInstrText, ElementPara markPara) {
        int end = tocInstrText.contains("\\*") ? tocInstrText.indexOf("\\*") : tocInstrText.length();
        // Example: `TOC \c "Figure"` gives "figure".
        String sequenceIdentifier = tocInstrText.substring(tocInstrText.indexOf("\\c") + 2, end).replace("\"", "").replace(" ","").toLowerCase(); //The identifier follows the \c switch
        ElementFieldUnknown field = (ElementFieldUnknown) markPara.getElement(5);
        if (field == null)
            return false;
        // Example: `SEQ Figure \* ARABIC` lowers to "seq figure \* arabic". The cut starts 4 past
        // "seq", stops at "\*", and drops spaces, giving "figure". Both sides are lowercased, so
        // case is ignored.
        String fieldCode = field.getInstruction().toLowerCase();
        end = fieldCode.contains("\\*")? fieldCode.indexOf("\\*") : fieldCode.length();
        // fieldCode is lower case, so search for the lower case keyword
        String identifier = fieldCode.substring(fieldCode.indexOf("seq") + 4, end).replace("\"", "").replace(" ","");
        if (!identifier.toLowerCase().equals(sequenceIdentifier))
            return false;
        return true;
    }

    /**
     * Checks whether the text collected for the paragraph matches any of the TOC fields, and if so,
     * has that paragraph contribute to the toc.
     */
    private void flushPara(ElementPara paraOn, String styleName, StringBuffer text) {
        boolean containsUnknownFieldType = paraOn.hasElement(5) && paraOn.getElement(5) instanceof ElementFieldUnknown;
        if (text.length() == 0 && !containsUnknownFieldType)
            return;  // a paragraph that only contains a TC field isn't empty

        // Records this paragraph's tabs under its link target, so a mark with that bookmark can
        // pick them up when its ParaPair is built.
        if (paraOn.hasElement(12) && paraOn.getProperties().getTabs() != null) {
            ElementLink link = (ElementLink) paraOn.getElement(12);
            tabsByMark.put(link.getTarget(), paraOn.getProperties().getTabs());
        }

        // The first TOC that accepts the paragraph takes it and the loop stops, so each flush adds
        // at most one ParaPair. currentMark is cleared only then. If no TOC accepts, the mark
        // waits for the next flushed paragraph. textBuffer is cleared either way.
        for (TocTuple tocParaTuple : tocTuples) {
            ElementFieldTOC tocOn = tocParaTuple.first;
            int level = tocOn.getLevel(docState.getDocument(), styleName);
            String markText = containsUnknownFieldType ? tcEntryText((ElementFieldUnknown)paraOn.getElement(5)) : text.toString(); // if the text is empty for a TC field we should take the text from the TC field
            // -1 is treated as no heading level for this TOC's style mapping.
            if (level == -1) {
                // a mark referenced by the TOC makes the paragraph a top level heading
                if (currentMark != null && tocReferencesMark(tocOn, currentMark)) {
                    if (paraOn.hasElement(23)) {
                        if (markText.isEmpty())
                            markText = text.toString(); // fall back to the collected paragraph text
                        level = 1; // 1 = top level (outline level)
                    }
                }
            }

            // A TOC whose only child is this paragraph takes it regardless of level, style, text
            // or filter, so level can still be -1 in its ParaPair.
            boolean isDefaultItemForToc = !paraOn.hasElement(12) && tocOn.getChildren().size() == 1
                                                            && tocOn.getChildren().get(0).equals(paraOn);

            // Paragraphs whose style name contains "toc", in any case, are never taken unless they
            // are the default item.
            if (!isDefaultItemForToc && (level == -1 || styleName.toLowerCase().contains("toc") || markText.trim().isEmpty()))
                continue;

            boolean isInTocFilter = passesTocFilter(paraOn, level, tocOn);
            if (!isInTocFilter && !isDefaultItemForToc) //Continue only if it fits the filter OR its the default TOC.
                continue;

            // if we have a ElementMark, then at this point all information about it should be populated -- we will
            // have a level and the mark text related to the entire block of text
            if (currentMark != null) {
                currentMark.setLevel(level);
                currentMark.setText(markText);
                // which means we can also finally index the mark by the text it is related to
                if (marksByText.containsKey(markText))
                    marksByText.get(markText).add(currentMark);
                else {
                    List<ElementMark> marks = new ArrayList<>();
                    marks.add(currentMark);
                    marksByText.put(markText, marks);
                }

                if (tocOn.isSequence())
                    currentMark.setSequence(true);
            }

            //For HYPERLINK in toc space we need to know which tabs this linked text used
            TabsProperty tabs = currentMark != null ? tabsByMark.getOrDefault(currentMark.getBookmark(), null) : null;
            tocParas.add(new ElementFieldTOC.ParaPair(level, paraOn, currentMark, markText.trim(), tocOn, tabs, isDefaultItemForToc));
            currentMark = null;
            break;
        }
        text.delete(0, text.length());
    }

    /**
     * Determines if the passed toc makes a reference to the mark.
     * @param mark not null
     * @return true if this mark is referenced in the passed toc, else false
     */
    private boolean tocReferencesMark(ElementFieldTOC toc, ElementMark mark) {
        for (Iterator<Element> it = toc.getChildren().iterator(); it.hasNext(); ) {
            Element elem = it.next();
            if (!(elem instanceof ElementPara))
                continue;
            ElementPara para = (ElementPara)elem;
            if (para.getChildren().hasType(12)) {
                ElementLink link = (ElementLink)para.getElement(12);
                if (link.getTarget().equals(mark.getBookmark()))
                    return true;
            }
        }
        return false;
    }

    private String tcEntryText(ElementFieldUnknown elemField) {
        String command = elemField.getInstruction();
        // Case-sensitive prefix with no leading space. Any other instruction gives "".
        if (command.startsWith("TC")) {
            // Example: `TC "Intro" \l 1` splits on '"' and gives "Intro".
            String[] parts = command.split("\"");
            if (parts.length > 1)
                return parts[1];
            else {
                // 8220 and 8221 are the left and right curly double quotes, used when the
                // instruction holds no straight quote.
                int firstInd = command.indexOf(8220);
                int lastInd = command.lastIndexOf(8221);
                if (firstInd != -1 && lastInd != -1 && firstInd < lastInd)
                    return command.substring(firstInd + 1, lastInd);
            }
        }
        return "";
    }

    public void finish() {
        // A paragraph still open at the end of the walk is flushed here. Call this before resolve.
        if (textPara != null)
            flushPara(textPara, styleName, textBuffer);
    }

    /**
     * Resolves all the TocTuples (fields) and index fields using the collected paragraphs and entries.
     */
    public void resolve() throws TemplateParseException {
        // TOCs populate before index fields. Each TOC gets the full list of collected paragraphs
        // and marks.
        for (Iterator<TocTuple> it = tocTuples.iterator(); it.hasNext();) {
            TocTuple t = it.next();

            ((ElementFieldTOC)t.first).populate(docState.getDocument(), t.third, t.second, tocParas, marksByText);
        }

        for (Iterator<IndexTuple> it = indexTuples.iterator(); it.hasNext();) {
            IndexTuple t = it.next();

            ((ElementFieldIndex)t.first).populate(docState.getDocument(), sortedIndexWords);
        }
    }

    /**
     * Repopulates the FieldToc elements (without actually processing anything in a paragraph).
     * instead it uses data previously populated by the paragraphs with TOC headings
     */
    public void refresh() {
        // Reuses tocParas and sortedIndexWords as collected; no elements are walked again.
        for (Iterator<TocTuple> it = tocTuples.iterator(); it.hasNext();) {
            TocTuple t = it.next();

            ((ElementFieldTOC)t.first).refresh(docState.getDocument(), tocParas);
        }

        for (Iterator<IndexTuple> it = indexTuples.iterator(); it.hasNext();) {
            IndexTuple t = it.next();

            ((ElementFieldIndex)t.first).refresh(sortedIndexWords);
        }
    }

    /**
     * Register a Table of Contents with the given paragraph and section.
     * @param tocElement toc to register - not null
     * @param paraOn paragraph that is set to it in the tuples
     * @param sectOn section that is set to it in the tuples
     */
    public void addToc(ElementFieldTOC tocElement, ElementPara paraOn, ElementSection sectOn) {
        // No duplicate check, unlike the replacement done in onElement.
        tocTuples.add(new TocTuple(tocElement, sectOn, paraOn));
    }
}
