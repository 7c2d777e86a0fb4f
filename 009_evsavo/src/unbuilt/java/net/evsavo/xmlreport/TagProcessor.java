/*
 * Walks a source document as a visitor, copying most elements into a new target document and
 * gathering run text and char elements into a buffer along the way. Each time a structural element
 * arrives, the buffered text is scanned for angle-bracket tags. Text between tags is flushed as
 * text elements. Each parsed tag is checked for nesting against a level-indexed map of open tags,
 * then appended to the output unless it is disabled. Field instructions, Excel autotag formulas
 * and curly quotes are rewritten into the same plain tag text before scanning. The static process
 * method drives the iteration, and finish must run after the last element to flush remaining text,
 * check that every block was closed and unwrap marked alternate-content blocks.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AttributeIterator;
import net.evsavo.util.FormatPatterns;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Converts an input document to a processed document.
 */

public class TagProcessor implements ElementVisitor {
    /**
     * Current nesting depth of start tags. It rises on each start tag, falls on each matching end
     * tag, serves as the key into openTags, and must be back at zero when finish runs.
     */
    private int level = 0;
    /**
     * Each tag the factory accepts takes the next value, so tag ids are unique and increasing
     * within one processor.
     */
    private long guidCounter = 0;
    /**
     * True only for a nonzero template version below 10; passed to BaseTag.factory. For example,
     * version 12 gives legacyTemplate false and olderTemplate true, while version 0 gives both
     * false.
     */
    private boolean legacyTemplate;
    /**
     * True for a nonzero template version below 15; turns on the rewriting of pattern, format and
     * type attributes in parseTags.
     */
    private boolean olderTemplate;

    private ProcessReport report;
    private Document sourceDoc;
    private Document targetDoc;
    /**
     * Body of the target document; every element, text run and tag that this processor emits is
     * appended here in order.
     */
    private DocBody output;
    /**
     * Debug fields are filled only by process, and only when the report has a debug handler;
     * currentTag holds the last tag passed to handleTag so that exception reports can name it.
     */
    private EvsavoDocument debugDoc;
    private DebugCommand debugCommand;
    private BaseTag currentTag;
    private String[] debugLabels;
    /**
     * Section whose header slots receive header values. It starts as the target header's section
     * and is replaced by the copy of each section or worksheet element met later.
     */
    private ElementSection currentSection;
    /**
     * Open start tags keyed by the level they opened; an end tag looks up the entry at the current
     * level and removes it.
     */
    private Map<Integer, BaseTag> openTags;
    /**
     * Instruction text of the open tag field. It is held until the field's first text element or
     * its end arrives, then appended to the buffer once and cleared.
     */
    private String fieldInstruction;
    private boolean inFieldTag;
    private Element currentFieldTag;
    private boolean chartsEnabled;
    /**
     * Output copies of cells that start a row span, keyed by their source reference id, so a later
     * merged cell can point at the output copy instead of the source cell.
     */
    private Map<Integer, ElementCell> cellsById;
    /**
     * Holds '=' plus a cell's autotag formula. It is appended to the buffer just before the next
     * element whose type is neither 3 nor 6, so it is scanned together with the text that follows
     * the cell.
     */
    private String pendingAutotag;

    private TextBuffer textBuffer = new TextBuffer();

    private static Logger log = Logger.getLogger(TagProcessor.class); // Log4J Category

    static {
        // Only logs the setting; when the property reads "false" an info line is written and
        // nothing else changes here.
        String value = EvsavoReports.getProperty("convert.function.tags", "true").toLowerCase();
        if (value != null && value.equals("false") && log.isInfoEnabled())
            log.info("convert.function.tags set to false");
    }

    /**
     * Alternate-content blocks that are open right now, innermost last; type 39 pushes one and
     * type 40 pops one. Every tag handled while a block is on the stack marks it.
     */
    private LinkedList<AlternateState> alternateStack = new LinkedList<AlternateState>();

    /**
     * Every alternate-content block in order of appearance, kept so that finish can revisit the
     * marked ones.
     */
    private LinkedList<AlternateState> allAlternates = new LinkedList<AlternateState>();

    /**
     * Textbox states keyed by textbox name; a later textbox with the same name replaces the
     * earlier entry.
     */
    private Map<String, TextboxState> textboxes = new HashMap<String, TextboxState>();

    private TextboxState currentTextbox;

    private ElementTable currentTable;

    /**
     * Records an output copy of an alternate-content block together with the list body that was
     * the output's last list body when the block began. finish removes the item at itemCount from
     * that body and inserts the chosen content there.
     */
    private static class AlternateState {
        ElementAlternateContent alternateContent;

        ListBody body;

        int itemCount;

        boolean marked;

        private AlternateState(ElementAlternateContent alternateContent, ListBody body) {
            this.alternateContent = alternateContent;
            this.body = body;
            // Taken before the block itself is added to the output, so it counts only the items
            // that precede the block.
            itemCount = body.size();
        }
    }

    /**
     * Non-static so that the constructor can read alternateStack. That snapshot lists the
     * alternate blocks that enclosed the textbox when it began.
     */
    private class TextboxState {
        ElementTextbox textbox;

        ListWrapper alternates;

        boolean used;

        private TextboxState(ElementTextbox textbox) {
            this.textbox = textbox;
            alternates = new ListWrapper();
            // Copied at construction time, so blocks opened later inside the textbox are not part
            // of this list.
            alternates.addAll(alternateStack);
        }
    }

    /**
     * Buffers run text together with char elements pinned to the text offset they precede. Offsets
     * stay in ascending order because addElement always uses the current text length. mark is the
     * offset where text not yet flushed begins.
     */
    private static class TextBuffer {
        private static class PositionedChar {
            int offset;
            ElementChar element;

            public PositionedChar(int offset, ElementChar element) {
                this.offset = offset;
                this.element = element;
            }
        }

        private StringBuffer text = new StringBuffer();
        private ArrayList<PositionedChar> elements = new ArrayList<PositionedChar>();
        private int mark = 0;
        private String savedText;
        private int[] savedPositions;

        private void appendChar(char c) {
            text.append(c);
        }

        private void appendString(String s) {
            text.append(s);
        }

        /**
         * Pins the element at the current end of the text, so it goes before whatever is appended
         * next.
         */
        private void addElement(ElementChar element) {
            elements.add(new PositionedChar(text.length(), element));
        }

        public char charAt(int offset) {
            return text.charAt(offset);
        }

        private void reset() {
            text.delete(0, text.length());
            elements.clear();
            mark = 0;
        }

        /**
         * Elements at or before start keep their offset, elements strictly inside start to end are
         * dropped, and later elements shift left. For example, elements at 2, 5 and 9 with
         * deleteRange(3, 7) become 2 and 5, since the one at 5 is dropped and the one at 9 moves
         * to 5.
         */
        public void deleteRange(int start, int end) {
            int index = 0;
            while (index < elements.size()) {
                PositionedChar element = elements.get(index);
                if (element.offset <= start) {
                    index++;
                    continue;
                }
                if (element.offset < end) {
                    elements.remove(index);
                    continue;
                }
                element.offset -= (end - start);
                index++;
            }
            text.delete(start, end);
        }

        /**
         * Linear scan that stops at the first offset past the target, relying on the ascending
         * order; when several elements share an offset, only the first is returned.
         */
        public PositionedChar findElementAt(int offset) {
            if (elements.size() == 0)
                return null;
            for (PositionedChar element : elements) {
                if (element.offset == offset)
                    return element;
                if (element.offset > offset)
                    return null;
            }
            return null;
        }

        public int getMark() {
            return mark;
        }

        public void setMark(int mark) {
            this.mark = mark;
        }

        /**
         * Both searches run on a fresh String copy of the buffer.
         */
        public int indexOfText(String tagText) {
            return text.toString().indexOf(tagText);
        }

        public int indexOfChar(char ch, int startIndex) {
            return text.toString().indexOf(ch, startIndex);
        }

        /**
         * Only elements strictly after offset move right; an element exactly at offset stays and
         * so ends up before the inserted char.
         */
        public void insertChar(int offset, char ch) {
            for (PositionedChar element : elements) {
                if (element.offset <= offset)
                    continue;
                element.offset++;
            }
            text.insert(offset, ch);
        }

        private int length() {
            return text.length();
        }

        /**
         * Removes and returns the first element only when its offset is at or before index;
         * otherwise the list is left unchanged.
         */
        public PositionedChar pollElementBefore(int index) {
            if (elements.size() == 0)
                return null;
            PositionedChar element = firstElement();
            if (element.offset > index)
                return null;
            elements.remove(0);
            return element;
        }

        private PositionedChar firstElement() {
            if (elements.size() == 0)
                return null;
            return elements.get(0);
        }

        private PositionedChar lastElement() {
            if (elements.size() == 0)
                return null;
            return elements.get(elements.size() - 1);
        }

        public void removeFirstElement() {
            elements.remove(0);
        }

        /**
         * Drops leading elements until the first one at or beyond index, or until the list is
         * empty.
         */
        public void removeElementsBefore(int index) {
            while (true) {
                PositionedChar element = firstElement();
                if (element == null || element.offset >= index)
                    return;
                removeFirstElement();
            }
        }

        public void setCharAt(int index, char ch) {
            text.setCharAt(index, ch);
        }

        public String substring(int start, int end) {
            return text.substring(start, end);
        }

        /**
         * Snapshots the text and each element's offset by list position, so that a rejected tag
         * candidate can undo quote and entity rewriting.
         */
        public void saveState() {
            savedText = text.toString();
            savedPositions = new int[elements.size()];
            for (int i = 0; i < elements.size(); i++)
                savedPositions[i] = elements.get(i).offset;
        }

        /**
         * Writes the saved offsets back to the elements by list position, then clears the snapshot
         * so that a later save starts fresh.
         */
        public void restoreState() {
            text.delete(0, text.length());
            text.append(savedText);
            for (int i = 0; i < elements.size(); i++)
                elements.get(i).offset = savedPositions[i];
            savedText = null;
            savedPositions = null;
        }
    }

    public TagProcessor(ProcessReport report, Document source, Document target, boolean chartsEnabled) {
        this.report = report;
        this.sourceDoc = source;
        this.targetDoc = target;
        cellsById = new HashMap<Integer, ElementCell>();
        legacyTemplate = (report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 10);
        olderTemplate = (report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 15);
        ChartRenderer chartRenderer = ProcessReport.getChartProvider();
        if (chartRenderer == null)
            log.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");
        // Charts are enabled when no report is given or when a chart provider is loaded; matching
        // the process Javadoc, the chartsEnabled argument plays no part.
        this.chartsEnabled = (report == null || chartRenderer != null);
        output = new DocBody(target);
        openTags = new HashMap<Integer, BaseTag>();
        // The first section comes from the target header, so header elements that appear before
        // any section element write into it.
        currentSection = target.getHeader().getSection();
    }

    /**
     * Called for each element in an iteration loop, potentially including IElementTag's.
     */
    @Override
    public DocIterator visit(Element element, DocIterator it, int flag) throws TagException {
        // Runs before the field-tag filtering below, so a pending autotag formula is buffered even
        // when the element that follows is then ignored.
        switch (element.getType()) {
            case 3:
            case 6:
                // Pending autotag text is not appended before these elements.
                break;
            default:
                if (pendingAutotag != null) {
                    textBuffer.appendString(pendingAutotag);
                    pendingAutotag = null;
                }
                break;
        }
        // The field's own end element still passes, so it reaches the type-25 case and closes
        // field mode; all other elements are neither copied nor cause a flush.
        if (inFieldTag && !(element instanceof ElementText) && !(element instanceof ElementChar)
                && !(element instanceof ElementFieldEnd && ((ElementFieldEnd) element).getField() == currentFieldTag))

            // Inside a tag field, ignore everything except text, chars and the end of this field.

            return it;

        if (inFieldTag && element instanceof ElementChar) {

            // Inside a tag field keep at most one char, and only while no text is buffered.

            if (textBuffer.text.length() > 0)
                return it;

            // The kept char always sits at offset 0. A later char that arrives before any text
            // replaces it rather than adding a second one.
            ElementChar ec = (ElementChar) element;
            if (textBuffer.elements.size() == 0)
                textBuffer.addElement(ec);
            else
                textBuffer.elements.set(0, new TextBuffer.PositionedChar(0, ec));

            return it;
        }

        switch (element.getType()) {

            // Flushing first makes text and tags buffered from before this cell land ahead of it
            // in the output.
            case 2:
                parseTags(it.currentBody());
                ElementCell cell = (ElementCell) element.duplicate(1, 0);
                // Only span-start cells are remembered; a merge target that has not been seen yet
                // is looked up as null and set as null.
                if (cell.isRowSpanStart())
                    cellsById.put(element.getReferenceId(), cell);
                if (cell.hasMergeTarget()) {
                    ElementCell target = cellsById.get(cell.getMergeTarget().getReferenceId());
                    cell.setMergeTarget(target);
                }
                output.addElement(cell);

                // Recognize autotag functions stored as cell values.
                if (cell.hasStringValue()) {
                    // Both `autotag("` and a later `")` must be present. For example, the value
                    // `autotag("Name")` sets pendingAutotag to `=autotag("Name")` and clears the
                    // cell's stored string value.
                    int pos = cell.getStringValue().indexOf("autotag(\"");
                    if (pos != -1 && cell.getStringValue().indexOf("\")", pos) != -1) {
                        pendingAutotag = '=' + cell.getStringValue();
                        cell.setState((byte) 0);
                        cell.setStringValue(null);
                    }
                }
                return it;

            // This case casts to ElementChar. The element is buffered unless it equals the last
            // buffered char element and the source header disallows duplicate chars, so repeated
            // equal chars collapse to one.
            case 3:
                TextBuffer.PositionedChar lastChar = textBuffer.lastElement();
                if (lastChar == null || sourceDoc.getHeader().allowsDuplicateChars() || !lastChar.element.equals(element))
                    textBuffer.addElement((ElementChar) element);
                return it;

            // A picture with no tag is copied as is. A picture whose tag is disabled is neither
            // copied nor causes a flush, so buffered text waits for the next element. An enabled
            // tag takes the picture as its data and replaces it in the output, without passing
            // through handleTag.
            case 7:
                ElementPict ePict = (ElementPict) element;
                if (ePict.getTag() == null) {
                    parseTags(it.currentBody());
                    output.addElement(element);
                    return it;
                }

                if (isDisabled(ePict.getTag()))
                    break;

                parseTags(it.currentBody());

                ePict.getTag().setData(ePict);
                if (log.isDebugEnabled())
                    log.debug("Adding picture " + ePict.getTag().toText());
                output.addElement(ePict.getTag());
                break;

            case 21:
                ElementHeader eHeader = (ElementHeader) element;
                // The header value is stored in the matching slot of the current section before
                // the header element itself is copied.
                currentSection.getHeaderSlot(eHeader.getSlotType()).setValue(eHeader.getValue());
                parseTags(it.currentBody());
                output.addElement(element);
                break;

            case 20:
                parseTags(it.currentBody());
                // The copy, not the source element, becomes the current section, so later header
                // values land in the output document.
                currentSection = new ElementSection((ElementSection) element, false);
                output.addElement(currentSection);
                break;

            case 28:
                parseTags(it.currentBody());
                // A worksheet copy also becomes currentSection, so header elements after it write
                // into the worksheet.
                currentSection = new ElementWorksheet((ElementWorksheet) element, false);
                output.addElement(currentSection);
                break;

            case 15:
            case 16:
                parseTags(it.currentBody());
                // Types 15 and 16 are copied; a copy that is a table is remembered as the current
                // table until a type-17 element clears it.
                Element dupElement = element.duplicate(1, 0);
                output.addElement(dupElement);
                if (dupElement instanceof ElementTable)
                    currentTable = (ElementTable) dupElement;
                break;
            case 19:

                // Lock the last cell of the row if it contains tags.

                ElementCell lastCell = output.getLastCell();
                // The lock check runs before this row's buffered text is parsed. It therefore sees
                // only tag text stored in the cell's string value and tags already flushed into
                // the cell body.
                if (lastCell.getStringValue() != null &&
                        (lastCell.getStringValue().contains("<wr:") || lastCell.getStringValue().contains("</wr:"))) {
                    lastCell.setLocked(true);
                } else {
                    DocIterator cellIt = new DocIterator(lastCell.getBody());
                    while (cellIt.hasNext()) {
                        Element cellElem = cellIt.nextElement();
                        if (cellElem instanceof BaseTag) {
                            lastCell.setLocked(true);
                            break;
                        }
                    }

                    // Both branches flush and copy the row element; this branch reaches the common
                    // return through break, the other returns directly.
                    parseTags(it.currentBody());
                    output.addElement(element);
                    break;
                }
                parseTags(it.currentBody());
                output.addElement(element);
                return it;
            case 17:
                // Clears the table remembered by the type-15/16 case.
                currentTable = null;
                parseTags(it.currentBody());
                output.addElement(element);
                break;
            case 9: {
                ElementText eText = (ElementText) element;
                // Outside a tag field, or when the iterator has no current body, the text is only
                // buffered and nothing is emitted yet.
                if (it.currentBody() == null || !inFieldTag) {
                    textBuffer.appendString(eText.getText());
                    return it;
                }
                // Inside a tag field the field's own result text is never buffered; instead, on
                // the first text element the held instruction is appended and parsed against the
                // body two levels up.
                if (fieldInstruction != null) {
                    textBuffer.appendString(fieldInstruction);
                    fieldInstruction = null;
                    parseTags(it.bodyAt(it.depth() - 2));
                }
            }
            break;
            case 25: {
                // Closing a tag field leaves field mode. If no text element consumed the
                // instruction, it is parsed here instead.
                if (((ElementFieldEnd) element).getField() instanceof ElementFieldTag) {
                    inFieldTag = false;
                    currentFieldTag = null;
                    if (fieldInstruction != null) {
                        textBuffer.appendString(fieldInstruction);
                        fieldInstruction = null;
                        parseTags(it.bodyAt(it.depth() - 2));
                    }
                    // No text followed, so drop the saved char.
                    if (textBuffer.text.length() == 0)
                        textBuffer.elements.clear();
                    return it;
                }

                // Fields that are not tag fields flush against the body two levels up and copy
                // their end element.
                parseTags(it.bodyAt(it.depth() - 2));
                output.addElement(element);
            }
            break;

            case 5:
                // A field that is not a tag field is copied like an ordinary element.
                if (!(element instanceof ElementFieldTag)) {
                    parseTags(it.currentBody());
                    element = element.duplicate(1, 0);
                    output.addElement(element);
                    break;
                }

                // Flushes earlier text before entering field mode, so it is not mixed with the tag
                // text assembled from this field.
                parseTags(it.bodyAt(it.depth() - 2));
                inFieldTag = true;
                currentFieldTag = element;
                StringBuilder nickname = new StringBuilder();

                ListBody cachedText = ((ElementFieldTag) element).getListBody();
                // Only the first cached element is checked for a char element; all text elements
                // of the cached result are then joined into the nickname.
                if (cachedText.size() > 0) {
                    Element current = cachedText.first();

                    // Save the first character if it is a char element.

                    if (current instanceof ElementChar)
                        textBuffer.addElement((ElementChar) current);

                    // Collect the text inside the field for the nickname attribute.

                    for (Iterator iter = cachedText.iterator(); iter.hasNext();) {
                        current = (Element) iter.next();
                        if (current instanceof ElementText)
                            nickname.append(((ElementText) current).getText());
                    }
                }
                // The instruction is buffered later, by the field's first text element or by its
                // end.
                fieldInstruction = ((ElementFieldTag) element).getInstruction();

                // add nickname attribute = text of following context.
                if (nickname.length() > 0) {
                    // Example: the instruction `<wr:out select='x'/>` with cached text " Total "
                    // becomes `<wr:out select='x' nickname='Total'/>`. An instruction ending in
                    // '>' instead gets the attribute before its last character. Any exception
                    // leaves the instruction as it was.
                    String str = nickname.toString().trim();
                    if (str.length() > 0) {
                        try {
                            if (!fieldInstruction.contains("nickname=")) {
                                String nick = " nickname='" + AttributeIterator.escape(str, false) + '\'';
                                if (fieldInstruction.endsWith("/>"))
                                    fieldInstruction = fieldInstruction.substring(0, fieldInstruction.length() - 2) + nick + "/>";
                                else
                                    fieldInstruction = fieldInstruction.substring(0, fieldInstruction.length() - 1) + nick + '>';
                            }
                        } catch (Exception e) {
                            Diagnostics.trap();
                        }
                    }
                }
                break;

            case 6:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                // These types are copied first and then fall through into default, which flushes
                // and emits the copy; any other type emits the original element.
                element = element.duplicate(1, 0);
            default:
                parseTags(it.currentBody());
                output.addElement(element);
                break;

            case 32:
                // The chart's tag, when present, receives the chart as data, but the chart element
                // itself is what goes to the output.
                ElementChart eChart = (ElementChart) element;
                if (eChart.getTag() != null)
                    eChart.getTag().setData(eChart);
                parseTags(it.currentBody());
                output.addElement(element);
                break;

            case 29:
                parseTags(it.currentBody());
                // The copied textbox becomes current, so tags handled inside it set its used flag,
                // and it is registered under its name for the alt-text matching in finish.
                ElementTextbox textbox = (ElementTextbox)element.duplicate(1, 0);
                currentTextbox = new TextboxState(textbox);
                textboxes.put(textbox.getName().getValue(), currentTextbox);
                output.addElement(textbox);
                break;

            case 30:
                parseTags(it.bodyAt(it.depth() - 2));
                output.addElement(element);
                // Cleared after the flush, so tags parsed at the close of the textbox still count
                // as used in it.
                currentTextbox = null;
                break;

            case 31:
                parseTags(it.bodyAt(it.depth() - 2));
                output.addElement(element.duplicate(1, 0));
                break;

            case 33:
                parseTags(it.bodyAt(it.depth() - 2));
                output.addElement(element);
                break;

            case 34:

                // Parse the tags of the content control's own body as well.

                parseTags(it.currentBody());
                // The content control element itself is not copied to the output.
                parseTags(((ElementContentControlTag) element).getTag());
                break;

            case 39:
                // State is recorded and pushed after the flush, so buffered tags that came before
                // the block do not mark it.
                ElementAlternateContent alternateContent = (ElementAlternateContent) element.duplicate(1, 0);
                parseTags(it.currentBody());
                alternateStack.add(new AlternateState(alternateContent, output.getLastListBody()));
                allAlternates.add(alternateStack.getLast());
                output.addElement(alternateContent);
                break;

            case 40:
                // Popped before the flush, so tags buffered inside the block when it closes do not
                // mark it; such blocks can still be marked through a textbox in finish.
                alternateStack.removeLast();
                parseTags(it.currentBody());
                output.addElement(element);
                break;
        }
        return it;
    }

    // Scans the buffered text for tags and adds the text and tags to the output.
    private void parseTags(IElementBody body) throws TagException {
        // A null body, or any other body type, skips this early exit; with an empty buffer the
        // scans below find nothing and the method ends in flushRemaining anyway.
        if (textBuffer.length() == 0) {
            // Nothing buffered: for field and content control bodies just flush and stop.

            if (body instanceof ElementFieldTag || body instanceof ElementFieldTOC) {
                flushRemaining();
                return;
            }

            if (body instanceof ElementContentControl && !((ElementContentControl) body).hasQuickPartName()) {
                flushRemaining();
                return;
            }
        }

        // Example: the buffer `autotag("A" & "B")` becomes "AB". The quoted strings are kept, and
        // the separators between them are dropped once an '&' has been seen. In a cell holding
        // just `=autotag("Name")`, the leading '=' is removed too, leaving "Name".
        if (sourceDoc.getHeader().isExcel()) {
            // Strip autotag functions from the text, keeping the content of their quoted strings.
            // An autotag function starts with "autotag(" and ends with a ")" that follows a quote
            // and is not inside quotes.
            while (true) {
                int pos = textBuffer.indexOfText("autotag(\"");
                if (pos == -1)
                    break;

                // The rebuilt buffer starts with its mark at 0 and carries over each char element
                // at its new offset.
                TextBuffer altBuf = new TextBuffer();
                int i;

                // Rebuild the text buffer with all characters up through the autotag occurrence.

                for (i = 0; i < pos; i++) {
                    TextBuffer.PositionedChar pc = textBuffer.findElementAt(i);
                    if (pc != null)
                        altBuf.addElement(pc.element);
                    altBuf.appendChar(textBuffer.charAt(i));
                }

                // Include the char element at the start of the autotag expression as well.

                TextBuffer.PositionedChar pc = textBuffer.findElementAt(i);
                if (pc != null)
                    altBuf.addElement(pc.element);

                // Copy the arguments without their quotes, up to the closing parenthesis.

                boolean inQuotes = false;
                boolean responsesFound = false;
                int absOpenQuote = 0;
                int posClosePar = -1;
                // Scanning starts just after "autotag(", so the opening quote of the first
                // argument is the first character seen.
                for (i = pos + "autotag(".length(); i < textBuffer.length(); i++) {
                    if (posClosePar != -1)
                        break;
                    TextBuffer.PositionedChar pc2 = textBuffer.findElementAt(i);
                    char c = textBuffer.charAt(i);
                    switch (c) {
                        case '"':
                            if (responsesFound && !inQuotes) {
                                // An '&' came before this opening quote, so everything copied
                                // after the previous closing quote, such as spaces, is discarded.
                                altBuf.deleteRange(absOpenQuote, altBuf.length());
                                responsesFound = false;
                            }
                            if (inQuotes) //this is the end of the quote save the position so we could roll back if there are no responses
                                absOpenQuote = altBuf.length();
                            inQuotes = !inQuotes;
                            break;
                        case '&':
                            // Outside quotes an "&" marks that responses follow.
                            if (inQuotes) {
                                if (pc2 != null)
                                    altBuf.addElement(pc2.element);
                                altBuf.appendChar(c);
                            } else
                                responsesFound = true;
                            break;
                        case ')':
                            if (inQuotes) {
                                if (pc2 != null)
                                    altBuf.addElement(pc2.element);
                                altBuf.appendChar(c);
                            } else {
                                Diagnostics.trapIf(textBuffer.charAt(i - 1) != '"');
                                // the closing parenthesis must follow a quote
                                if (textBuffer.charAt(i - 1) == '"')
                                    posClosePar = i;
                            }
                            break;
                        default:
                            if (pc2 != null)
                                altBuf.addElement(pc2.element);
                            altBuf.appendChar(c);
                            break;
                    }
                }

                // Only the closing parenthesis sets posClosePar, and it must directly follow a
                // quote.
                if (posClosePar == -1) {
                    // No closing parenthesis found, so leave the text as it is.
                    Diagnostics.trap();
                    break;
                }
                // if the only thing in the cell is an autotag function
                // the first '=' needs removed
                if (pos == 1 && altBuf.charAt(0) == '=' && posClosePar == textBuffer.length() - 1)
                    altBuf.deleteRange(0, 1);
                // Copy remaining content to the autotag buffer.
                for (i = posClosePar + 1; i < textBuffer.length(); i++) {
                    TextBuffer.PositionedChar pc2 = textBuffer.findElementAt(i);
                    if (pc2 != null)
                        altBuf.addElement(pc2.element);
                    altBuf.appendChar(textBuffer.charAt(i));
                }

                // The loop searches again from the start, so several autotag calls in one buffer
                // are rewritten one at a time.
                textBuffer = altBuf;
            }
        }

        // Finds each '<' and the first '>' after it. pos only moves forward: past a rejected '<'
        // or past the end of an accepted tag.
        int pos = 0;
        while (true) {
            int start = textBuffer.indexOfChar('<', pos);
            int end = textBuffer.indexOfChar('>', start + 1);
            if (start == -1 || end == -1)
                break;

            // Look for htmlized versions of '<' or '>' and convert them back to real characters.

            textBuffer.saveState();

            for (int i = start; i < end; i++) {
                switch (textBuffer.charAt(i)) {
                    case '\u0092':
                    case '\u2018':
                    case '\u2019':
                        //opening and closing single quotes as well as other chars that represent ',
                        //convert to straight quotes
                        textBuffer.setCharAt(i, '\'');
                        break;
                    case '\u0094':
                    case '\u201c':
                    case '\u201d':
                        //opening and closing double quotes as well as other chars that represent ",
                        //convert to straight quotes
                        textBuffer.setCharAt(i, '"');
                        break;
                    case '&':
                        // Fewer than four chars remain from here, so no "&lt;" or "&gt;" can start
                        // at i.
                        if (i > textBuffer.length() - 4)
                            break;
                        // Example: in `<wr:if select="a &lt; b">` the four characters `&lt;`
                        // become one '<', so end moves back three places to stay on the closing
                        // '>'.
                        if (textBuffer.substring(i, i + 4).equals("&lt;")) {
                            textBuffer.deleteRange(i, i + 4);
                            textBuffer.insertChar(i, '<');
                            end -= 3;
                        } else if (textBuffer.substring(i, i + 4).equals("&gt;")) {
                            textBuffer.deleteRange(i, i + 4);
                            textBuffer.insertChar(i, '>');
                            end -= 3;
                        }
                }
            }
            // Includes both angle brackets.
            String tagString = textBuffer.substring(start, end + 1);
            try {
                BaseTag tag = null;
                try {
                    tag = BaseTag.factory(tagString, level, false, legacyTemplate);
                    if (tag == null) {
                    	
                        // Text starting with "<wr:" that the factory rejects is an error. Any
                        // other '<' text is left as literal text, and scanning resumes just after
                        // its '<'.
                        if (tagString.startsWith("<wr:")) {
                        	throw new TagException(13, "not a evsavo tag: " + tagString, null);
                        } else {
                        	// Possibly a real xml tag (which we will just ignore) or text. Carry on parsing text.
                        	textBuffer.restoreState();
                        	pos = start + 1;
                        	continue;
                        }
                    }

                    // Only accepted tags take a guid, so rejected '<' text leaves no gaps in the
                    // sequence.
                    tag.setGuid(guidCounter++);

                    // Three rewrites apply in order. A pattern attribute turns into a format
                    // attribute of the form "category:type;format:pattern;". A format attribute's
                    // first "format:" part is resolved against the type. A tag with only a type
                    // gets the format "format:pattern;". A tag rewritten from its pattern then
                    // also passes through the second step.
                    if (olderTemplate) {
                        boolean updated = false;

                        if (tag.containsAttribute("pattern")) {
                            Diagnostics.trap();
                            FormatPatterns.FormatSpec formatSpec = FormatPatterns.resolveFormat(tag.getAttribute("type"), tag.getAttribute("pattern"));
                            tag.setAttribute("type", formatSpec.getType());
                            updated = true;
                            tag.setAttribute("pattern", null);
                            StringBuilder sb = new StringBuilder();
                            if (formatSpec.getType() != null && formatSpec.getType().length() > 0)
                                sb.append("category:").append(formatSpec.getType().toLowerCase()).append(';');
                            sb.append("format:").append(formatSpec.getPattern()).append(';');
                            tag.setAttribute("format", sb.toString());
                        }

                        if (tag.containsAttribute("format")) {
                            String type = tag.getAttribute("type");

                            String[] parts = tag.getAttribute("format").split(";");
                            // Stays -1 when no part starts with "format:"; only the first such
                            // part is resolved, and the 7 in substring(7) skips that prefix.
                            int i = -1;
                            for (int j = 0; j < parts.length; j++) {
                                String part = parts[j];
                                if (part.startsWith("format:")) {
                                    i = j;
                                    break;
                                }
                            }

                            if (i != -1) {
                                FormatPatterns.FormatSpec formatSpec = FormatPatterns.resolveFormat(type, parts[i].substring(7));
                                tag.setAttribute("type", formatSpec.getType());
                                updated = true;
                                parts[i] = "format:" + formatSpec.getPattern();
                                // split drops trailing empty parts, so the appended ';' restores a
                                // single terminator. For example, "format:0.00;" splits into one
                                // part and is joined back as "format:<resolved>;".
                                tag.setAttribute("format", StringUtils.join(parts, ';') + ';');
                            }
                        }

                        if (!updated && tag.containsAttribute("type")) {
                            Diagnostics.trap();
                            FormatPatterns.FormatSpec formatSpec = FormatPatterns.resolveFormat(tag.getAttribute("type"), null);
                            tag.setAttribute("type", formatSpec.getType());
                            tag.setAttribute("format", "format:" + formatSpec.getPattern() + ';');
                        }
                    }

                    // Emits the text and char elements that precede the tag's '<', then moves the
                    // buffer mark past its '>', discarding char elements inside the tag.
                    flushText(start, end);
                    pos = end + 1;
                } catch (NoSuchElementException e) {
                    // Converts a NoSuchElementException thrown while building or rewriting the tag
                    // into tag error 10 carrying the tag text.
                    throw new TagException(10, "NoSuchElementException " + e.getMessage() + ", tag = " + tagString, null);
                }

                // A TagException thrown here is wrapped with the tag text and logged with the
                // whole buffer, like those from parsing. An IllegalArgumentException for chart
                // tags passes through unwrapped.
                handleTag(tag);
            } catch (TagException e) {
                e = new TagException(e, tagString);
                log.warn("Text: " + textBuffer.text, e);
                throw e;
            }
        }
        // Emits whatever text remains after the last tag and empties the buffer.
        flushRemaining();
    }

    /**
     * Validates a parsed tag's nesting, updates the level bookkeeping, and then appends the tag to
     * the output unless it is disabled. Every handled tag first marks each open alternate block
     * and the current textbox, and when a debug handler is present it may stop at a breakpoint.
     * Disabled tags still change level and openTags, so block nesting is checked even for tags
     * that are not emitted.
     */
    private void handleTag(BaseTag tag) throws TagException {
        for (AlternateState state : alternateStack)
            state.marked = true;

        if (currentTextbox != null)
            currentTextbox.used = true;

        if((report != null) && (report.getDebugHandler() != null)) {
            currentTag = tag;
            Diagnostics.trapIf(report.getDebugHandler().isPaused());
            // Stops when the last command's execute value is 1 or the handler is paused. The
            // returned command replaces debugCommand, and an execute value of 0 aborts processing
            // with DebugException.
            if ((debugCommand.getExecute() == 1) || (report.getDebugHandler().isPaused())) {
                debugCommand = report.getDebugHandler().breakoutBreakpointHit(debugLabels, new EvsavoDocument.Tag(currentTag),
                            debugDoc, new EvsavoDocument(targetDoc));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        // Process the tag. It may tell us to suppress the tag in the output or not recognize it as a valid tag
        // (e.g. mismatched open and close tags).
        switch (tag.getXmlType()) {
            // -----
            // Start-type node
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                // The level rises before the tag is stored, so the first block opens at level 1
                // and its end tag, handled while level is still 1, finds it.
                level++;
                tag.setLevel(level);
                openTags.put(level, tag);
                break;

            // -----
            // End-type node
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                // The end tag takes the level of its start tag, before the decrement below.
                tag.setLevel(level);
                // get the matching open tag
                BaseTag openTag = openTags.get(level);
                // An end tag with nothing open at this level is reported with an error code chosen
                // by the end tag's class, and with level plus one.
                if (openTag == null) {
                    int error;
                    if (tag instanceof EndIfTag)
                        error = 23;
                    else if (tag instanceof EndLinkTag)
                        error = 24;
                    else if (tag instanceof EndForEachTag)
                        error = 22;
                    else
                        error = 26;
                    throw new TagException(error, level + 1, tag);
                }
                // Each start type accepts only its own end type, as the messages show. For
                // example, a forEach open at level 1 followed by an end-if raises error 22
                // "Expected end-forEach". Open types not listed here accept any end type.
                switch (openTag.getXmlType()) {
                    case 6:
                        if (tag.getXmlType() != 2) {
                            throw new TagException(22, "Expected end-forEach", openTag);
                        }
                        break;
                    case 10:
                        if (tag.getXmlType() != 4)
                            throw new TagException(24, "Expected end-link", openTag);
                        break;
                    case 24:
                        if (tag.getXmlType() != 25)
                            throw new TagException(24, "Expected end-drillDown", openTag);
                        break;
                	case 21:
                	    if (tag.getXmlType() != 22)
                	        throw new TagException(26, "Expected end-switch", openTag);
                        break;
                    case 8:
                        if (tag.getXmlType() != 3)
                            throw new TagException(23, "Expected end-if", openTag);
                        break;
                }
                openTags.remove(level);
                level--;

                // Copying the enabled attribute from the start tag means disabling a start tag
                // also disables its end tag.
                if (openTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", openTag.getAttribute("enabled"));

                break;

            // -----
            // Node that must be directly inside an if
            case 1:
                // The tag must sit directly inside an open if at this same level; being nested
                // deeper inside one is an error.
                tag.setLevel(level);
                openTag = openTags.get(level);
                if (openTag == null || openTag.getXmlType() != 8)
                    throw new TagException(2, "", tag);

                // A tag inside an if inherits the if's enabled attribute, so it is emitted or
                // skipped together with its block.
                if (openTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", openTag.getAttribute("enabled"));

                break;

            // -----
            // Node that must be directly inside a switch
            case 23:
                // The tag must sit directly inside an open switch at this same level.
                tag.setLevel(level);
                openTag = openTags.get(level);
                if (openTag == null || openTag.getXmlType() != 21)
                    throw new TagException(27, "", tag);

                if (openTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", openTag.getAttribute("enabled"));

                break;

            // -----
            // Associated chart tag
            case 15:
                // Thrown as IllegalArgumentException rather than TagException, so it escapes the
                // tag-text wrapping in parseTags.
                if (!chartsEnabled)
                    throw new IllegalArgumentException(
                            "There is no charting engine loaded - cannot use chart tags");
                break;

        }

        // Add the tag to our output unless it is disabled via the "enabled" attribute.

        if (isDisabled(tag)) {
            if (log.isDebugEnabled())
                log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());
            return;
        }
        if (log.isDebugEnabled())
            log.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());
        output.addElement(tag);
    }

    /**
     * "off" always disables. "engine-only" disables when the license type is 2, and "autotag-only"
     * disables when it is not 2. A missing attribute or any other value leaves the tag enabled.
     */
    private static boolean isDisabled(BaseTag tag) throws TagException {
        if (!tag.containsAttribute("enabled"))
            return false;

        String enabled = tag.getAttribute("enabled");
        if (enabled.equals("off")
                || (enabled.equals("engine-only") && ProcessReport.getLicenseType() == 2)
                || (enabled.equals("autotag-only") && ProcessReport.getLicenseType() != 2))

        {
            if (log.isDebugEnabled())
                log.debug("Skipping disabled tag " + tag.toText());
            return true;
        }

        return false;
    }

    /**
     * Emits buffered text from the buffer's mark up to mark, interleaving each char element just
     * before the text at its offset, and then moves the buffer's mark to pos plus one. Example:
     * the text "ab<wr:x/>" with char elements at 0 and 1 and flushText(2, 8) emits the first
     * element, "a", the second element and "b". It then sets the mark to 9 and discards char
     * elements before it.
     */
    private void flushText(int mark, int pos) {
        while (true) {
            int branch;
            TextBuffer.PositionedChar ch = textBuffer.firstElement();
            if (ch != null) {
                // Every element at or before the buffer's mark is emitted before any text, so it
                // lands ahead of the text it was pinned to.
                if (ch.offset <= textBuffer.getMark()) {
                    output.addElement(ch.element);
                    textBuffer.removeFirstElement();
                    continue;
                }
                // Else next element is beyond our current mark. Adjust the mark as necessary to not flush
                // elements that come after the current offset.
                branch = Math.min(ch.offset, mark);
            } else
                branch = mark;
            // Once the buffer's mark reaches the split point, the range is done; the mark skips to
            // pos plus one, and char elements inside the skipped tag text are dropped.
            if (textBuffer.getMark() >= branch) {
                textBuffer.setMark(pos + 1);
                textBuffer.removeElementsBefore(textBuffer.getMark());
                return;
            }
            String text = textBuffer.substring(textBuffer.getMark(), branch);
            // Example: "a\n\nb" in an Excel source becomes the text "a", two line breaks and the
            // text "b"; other sources keep the newline inside one text element.
            if (sourceDoc.getHeader().isExcel() && text.indexOf('\n') != -1)

            // For Excel, split the text at newlines into separate text and line break elements.

            {
                while (text.length() > 0) {
                    int newLine = text.indexOf('\n');
                    if (newLine == -1) {
                        output.addElement(new ElementText(text));
                        break;
                    }

                    if (newLine > 0)
                        output.addElement(new ElementText(text.substring(0, newLine)));

                    // Add a line break for each newline.

                    text = text.substring(newLine);
                    while (text.length() > 0 && text.charAt(0) == '\n') {
                        output.addElement(new ElementEoln(1));
                        text = text.substring(1);
                    }
                }
            } else
                output.addElement(new ElementText(text));
            // The next pass of the loop starts from here and emits any char element pinned at this
            // offset.
            textBuffer.setMark(branch);
        }
    }

    /**
     * With both arguments at the buffer length, all remaining text and char elements are emitted
     * before the buffer is cleared.
     */
    private void flushRemaining() {
        flushText(textBuffer.length(), textBuffer.length());
        textBuffer.reset();
    }

    @Override
    public void finish() throws TagException {

        // A null body skips the early exits in parseTags, so any trailing text is still scanned
        // for tags and flushed.
        parseTags(null);

        // Reports only the innermost unclosed block; the error code follows that open tag's class,
        // and code 19 is used when no open tag is stored at the current level.
        if (level != 0) {
            String msg = "Missing " + level + " end(s) for if/forEach/switch";
            log.warn(msg);
            BaseTag tag = openTags.get(level);
            if(tag == null) {
            	Diagnostics.trap();
            	throw new TagException(19, level, null);
            }
            int tagVal = 25;
            if(tag instanceof IfTag)
            	tagVal = 20;
            else if(tag instanceof LinkTag)
            	tagVal = 21;
            else if(tag instanceof ForEachTag)
            	tagVal = 19;
            throw new TagException(tagVal, level, tag);
        }

        // Loop through the used textboxes that have an alt-text matching another text box's name.

        for (Map.Entry<String, TextboxState> textboxEntry : textboxes.entrySet()) {
            TextboxState targetTextbox = textboxEntry.getValue();
            // Only textboxes that handled a tag and carry alt text take part; the alt text,
            // without a leading '#', names the textbox whose enclosing alternate blocks must be
            // unwrapped.
            if (!targetTextbox.textbox.getAltText().isSet() || !targetTextbox.used)
                continue;
            String altName = targetTextbox.textbox.getAltText().getValue();
            if (altName.startsWith("#"))
                altName = altName.substring(1);
            // An alt text that names no known textbox is trapped and skipped.
            TextboxState sourceInfo = textboxes.get(altName);
            if (sourceInfo == null) {
                Diagnostics.trap();
                continue;
            }
            // Mark the alternates that enclosed the referenced textbox.

            for (Iterator stateIt = sourceInfo.alternates.iterator(); stateIt.hasNext();)
                ((AlternateState) stateIt.next()).marked = true;
        }

        // Walk the marked alternates in reverse order and replace each block with its content.

        ListIterator li = allAlternates.listIterator(allAlternates.size());
        // Walking backwards replaces a later block in the same body before an earlier one, so the
        // index recorded for the earlier block is not shifted by the insertion.
        while (li.hasPrevious()) {
            AlternateState state = (AlternateState) li.previous();
            if (!state.marked)
                continue;

            // Remove the alternate block from the body of the document.

            int index = state.itemCount;
            state.body.removeAt(index);

            // Add back the fallback, or the choice if the fallback is empty.

            ListBody elementBody = state.alternateContent.getFallback().getListBody();
            // Each item of the fallback, or of the choice when the fallback is empty, is inserted
            // in order at the block's former position.
            if (elementBody.size() == 0)
                elementBody = state.alternateContent.getChoice().getListBody();
            for (Iterator li2 = elementBody.iterator(); li2.hasNext();) {

                Element item = (Element) li2.next();
                state.body.insertLinked(index, item);
                index++;
            }
        }

    }

    /**
     * Processes a template.
     *
     * @param report     Report information. Can be null.
     * @param source     Source template document.
     * @param chartsEnabled  Ignored.
     * @param debugLabels  Labels for associating a set of breakpointNodes. Can be null.
     * @return The processed document.
     */
    public static Document process (ProcessReport report, Document source, boolean chartsEnabled, String[] debugLabels)
    		throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // Simply list through all elements to find the tags.

        Document target = new Document(source.getHeader());

        // Builds the target with the source header, so settings such as the Excel flag and
        // duplicate-char handling read the same on both sides.
        TagProcessor processor = new TagProcessor(report, source, target, chartsEnabled);
        if((report != null) && (report.getDebugHandler() != null)) {
           	processor.debugDoc = new EvsavoDocument(source);
           	processor.debugLabels = debugLabels;
            // The debug handler sees the source before any element is visited; an execute value of
            // 0 aborts processing before the walk starts.
            processor.debugCommand = report.getDebugHandler().breakoutNodesStart(debugLabels, processor.debugDoc);
            if (processor.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }
        try {
        	Element element;
            // Each element's accept is passed the processor and returns the iterator for the next
            // step; visit always hands back the iterator it was given.
            for (DocIterator it = new DocIterator(source); it.hasNext(); it = element.accept(processor, it, 0))
                element = it.nextElement();
        } catch (TagException t) {
        	// Tag and data-source failures are reported to the debug handler with the last handled
        	// tag and the partial target, then rethrown unchanged.
        	if((report != null) && (report.getDebugHandler() != null)) {
        		Diagnostics.trap();
                report.getDebugHandler().exceptionHit(t, new EvsavoDocument.Tag(processor.currentTag),
                		processor.debugDoc, new EvsavoDocument(processor.targetDoc));
            }
            throw t;
        } catch (DataSourceException d) {
           	if((report != null) && (report.getDebugHandler() != null)) {
           		Diagnostics.trap();
                report.getDebugHandler().exceptionHit(d, new EvsavoDocument.Tag(processor.currentTag),
                		processor.debugDoc, new EvsavoDocument(processor.targetDoc));
           	}
           	throw d;
        }
        // finish runs only after a complete pass with no exception, so unclosed-block errors and
        // alternate unwrapping happen only for a fully visited source.
        processor.finish();
        return target;
    }

}
