package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.chart.ChartProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.DequeList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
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
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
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

import org.apache.log4j.Logger;

/**
 * Converts the template document into an output document of elements and tag objects, pulling the Evsavo tags
 * out of the template's text.
 */
public class TagProcessor implements ElementHandler {

    private static Logger log = Logger.getLogger(TagProcessor.class);

    static {
        // This setting is only logged here.
        String autoTagStr = EvsavoReports.getProperty("convert.function.tags", "true").toLowerCase();
        if (autoTagStr != null && autoTagStr.equals("false")) {
            if (log.isInfoEnabled())
                log.info("convert.function.tags set to false");
        }
    }

    /**
     * Current nesting level of start/end tags.
     */
    private int tagLevel = 0;
    private long guidCounter = 0;
    /**
     * True for templates older than version 10.
     */
    private boolean legacyTemplate;

    private ProcessReport report;
    /**
     * The document we are processing.
     */
    private Document document;
    /**
     * The resulting document.
     */
    private Document outputDocument;

    /**
     * The document structure we are building.
     */
    private ElementStackWalker walker;

    private EvsavoDocument debugDocument;
    private DebugCommand debugCommand;
    private BaseTag debugTag;
    private String[] debugArgs;

    /**
     * The current section we are processing (so we can link in headers).
     */
    private ElementSection currentSection;

    /**
     * A dictionary mapping tagLevel to the open start tag at that level.
     */
    private Map openTags;

    /**
     * Tag text of the field tag being broken out, until it is written to the buffer.
     */
    private String pendingFieldTag;

    /**
     * If true, we are inside a field tag and ignore all elements other than text until its ElementFieldEnd.
     **/
    private boolean inFieldTag;
    /**
     * The field start we are breaking out.
     **/
    private Element breakoutField;

    /**
     * If false, no charting engine is loaded and chart tags are rejected.
     */
    private boolean chartingEnabled;

    /**
     * A dictionary of the first merged cell in a vertical merge - mapping reference id to output cell.
     */
    private Map firstMergedCells;

    /**
     * An autotag formula from a cell, waiting to be added to the buffer.
     */
    private String pendingFormula;

    /**
     * This is a list of characters and/or elements that have occurred previously to this text.
     */
    private CombinedContent buffer = new CombinedContent();
    /**
     * The AltCont blocks currently open.
     */
    private LinkedList openAltContents = new LinkedList();
    /**
     * The AltCont blocks in the document.
     */
    private LinkedList allAltContents = new LinkedList();
    /**
     * The Textbox blocks in the document.
     */
    private Map textboxes = new HashMap();
    /**
     * The Textbox we are currently in.
     */
    private TextboxLocation currentTextbox;

    /**
     * Records a textbox with the AltCont blocks open when it starts, so finish can resolve them
     * when a linked textbox was hit.
     */
    private class TextboxLocation {
        private ElementTextbox textbox;
        private DequeList altContainers;
        private boolean hit;

        private TextboxLocation(ElementTextbox textbox) {
            this.textbox = textbox;
            altContainers = new DequeList();
            altContainers.addAll(openAltContents);
        }
    }

    /**
     * Key data for an AltCont block. We have to hold off on the fallback until the AltCont block is resolved.
     */
    private static class AltContLocation {
        private ElementAlternateContent content;
        /**
         * The list of elements containing the AltCont block.
         */
        private ElementList body;
        /**
         * The location within <i>body</i> to possibly add the fallback.
         */
        private int index;
        /**
         * True once a tag was found inside this block.
         */
        private boolean resolved;

        private AltContLocation(ElementAlternateContent content, ElementList body) {
            this.content = content;
            this.body = body;
            index = body.size();
        }
    }

    /**
     * A string buffer that keeps characters that had formatting along with their formatting elements. This is
     * important for string search logic.
     */
    private static class CombinedContent {
        private static class CharPos {
            int offset;
            ElementChar element;

            public CharPos(int offset, ElementChar ec) {
                this.offset = offset;
                element = ec;
            }
        }

        private StringBuffer text = new StringBuffer();
        private List positions = new ArrayList();
        /**
         * Offset up to which text has already been written to the output.
         */
        private int marker = 0;

        private String snapshotText;
        private int[] snapshotPositions;

        private void appendChar(char ch) {
            text.append(ch);
        }

        /**
         * Append a string to the buffer.
         *
         * @param str string
         */
        private void add(String str) {
            text.append(str);
        }

        private void append(ElementChar ec) {
            positions.add(new CharPos(text.length(), ec));
        }

        public char charAtIndex(int i) {
            return text.charAt(i);
        }

        private void clear() {
            text.delete(0, text.length());
            positions.clear();
            marker = 0;
        }

        /**
         * A position at or before start stays, one strictly inside the range is removed, one at or
         * after end moves left. Example delete(2,6): offset 2 stays, 3 to 5 are removed, 6 becomes
         * 2, 9 becomes 5.
         */
        public void delete(int start, int end) {
            //re-adjust offsets of ElementsChars (and delete those in range)
            int i = 0;
            while (i < positions.size()) {
                CharPos pos = (CharPos) positions.get(i);
                if (pos.offset <= start) {
                    ;//don't need to adjust
                } else if (pos.offset < end) //delete within range
                    positions.remove(i--);
                else
                    pos.offset -= (end - start);
                i++;
            }

            text.delete(start, end);
        }

        /**
         * Returns the ElementChar at this offset, if any.
         *
         * @param offset
         * @return
         */
        public CharPos positionAt(int offset) {
            if (positions.size() == 0)
                return null;
            for (Iterator it = positions.iterator(); it.hasNext(); ) {
                CharPos pos = (CharPos) it.next();
                if (pos.offset == offset)
                    return pos;
                if (pos.offset > offset)
                    return null;
            }

            return null;
        }

        public int getMarker() {
            return marker;
        }

        public void setMarker(int marker) {
            this.marker = marker;
        }

        public int indexOfString(String str) {
            return text.toString().indexOf(str);
        }

        public int indexOfChar(char ch, int start) {
            return text.toString().indexOf(ch, start);
        }

        /**
         * A position exactly at offset is not moved, so its element ends up before the inserted
         * character.
         */
        public void insertChar(int offset, char ch) {
            for (Iterator it = positions.iterator(); it.hasNext(); ) {
                CharPos pos = (CharPos) it.next();
                if (pos.offset <= offset)
                    ;//don't need to adjust
                else
                    pos.offset++;
            }
            text.insert(offset, ch);
        }

        private int length() {
            return text.length();
        }

        /**
         * Return the *first* position, if any. This does <b>not</b> remove it.
         *
         * @return
         */
        private CharPos firstPosition() {
            if (positions.size() == 0)
                return null;

            return (CharPos) positions.get(0);
        }

        /**
         * Return the *last* position, if any. This does <b>not</b> remove it.
         *
         * @return
         */
        private CharPos lastPosition() {
            if (positions.size() == 0)
                return null;

            return (CharPos) positions.get(positions.size() - 1);
        }

        public void removeFirstPosition() {
            positions.remove(0);
        }

        /**
         * Delete all positions with offset < <i>offset</i>.
         *
         * @param offset
         */
        public void dropPositionsBefore(int offset) {
            CharPos pos;
            while (null != (pos = firstPosition())) {
                if (pos.offset < offset)
                    removeFirstPosition();
                else
                    return;
            }
        }

        public void replaceChar(int i, char ch) {
            text.setCharAt(i, ch);
        }

        public String substring(int start, int end) {
            return text.substring(start, end);
        }

        public void saveSnapshot() {
            snapshotText = text.toString();
            snapshotPositions = new int[positions.size()];
            for (int i = 0; i < positions.size(); ++i) {
                CharPos pos = (CharPos) positions.get(i);
                snapshotPositions[i] = pos.offset;
            }
        }

        /**
         * Offsets are matched to positions by list index; the positions list itself is not
         * restored.
         */
        public void restoreSnapshot() {
            text.delete(0, text.length());
            text.append(snapshotText);
            for (int i = 0; i < positions.size(); ++i) {
                CharPos pos = (CharPos) positions.get(i);
                pos.offset = snapshotPositions[i];
            }
            snapshotPositions = null;
            snapshotText = null;
        }

    }


    public TagProcessor(ProcessReport report, Document in, Document out, boolean started) {
        this.report = report;
        document = in;
        outputDocument = out;
        firstMergedCells = new HashMap();

        // Version 0 counts as unknown and is not treated as legacy.
        legacyTemplate = (report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 10);
        // if there is no provider, we MUST NOT use charting tags.
        ChartProvider chartProvider = ProcessReport.getChartProvider();
        if (chartProvider == null) {
            DebugTrace.trace();//internal programming error
            log.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");
        }
        // Without a report charting stays enabled even with no provider.
        chartingEnabled = (report == null || chartProvider != null);

        walker = new ElementStackWalker(out);

        openTags = new HashMap();
        currentSection = out.getHeader().getSection();
        return;
    }


    /**
     * Handle a document element, generally just copy it unless its a Evsavo tag or needs the tag linked in.
     *
     * @param el       element to process
     * @param it       iterator to just after element to process (call it.next to move the iterator to its next usage)
     * @param startPos position in current string the place we've processed to
     * @return the iterator <i>it</i>
     * @throws TagException if trouble detected parsing tags
     */
    @Override
    public DocumentElementIterator process(Element el, DocumentElementIterator it, int startPos) throws TagException {
        // input's pass - strip out tags, flatten text, etc, putting in tag objects

        // a pending autotag formula goes into the buffer on all but types 3 (ElementChar) and 6
        switch (el.getType()) {
            // A pending autotag formula is added before any element other than types 3 and 6, so
            // it goes into the buffer ahead of the next flush.
            case 3:
            case 6:
                break;
            default:
                if (pendingFormula != null) {
                    buffer.add(pendingFormula);
                    pendingFormula = null;
                }
                break;
        }

        // While breaking out a field tag only text, character elements and that same field's end
        // get through.
        if (inFieldTag && !(el instanceof ElementText || el instanceof ElementChar) &&
                !(el instanceof ElementFieldEnd && ((ElementFieldEnd) el).getField() == breakoutField))
            return it; // ignore all this - it is in the middle of a
        // field we are breaking out (but not the end of the field)


        switch (el.getType()) {
            case 2: // ElementCell
                flushBuffer(it.currentContainer());
                ElementCell cell = (ElementCell) el.duplicate(1, 0);
                // The first cell of a vertical merge is keyed by its template reference id so
                // later merged cells can point at the output copy; this expects the first cell to
                // come before its children.
                if (cell.isFirstVertMerged()) {
                    firstMergedCells.put(el.getReferenceId(), cell);
                }
                if (cell.isChildVertMerged())
                    cell.setVertMergeParent((ElementCell) firstMergedCells.get(cell.getVertMergeParent().getReferenceId()));
                walker.add(cell);
                // a formula cell holding an autotag call becomes a blank cell, its formula goes in as text
                if (cell.getCellType() == 2) {
                    int fcnInd = cell.getFormula().indexOf("autotag(\"");
                    if (fcnInd != -1) {
                        int fcnEnd = cell.getFormula().indexOf("\")", fcnInd);
                        if (fcnEnd != -1) {
                            pendingFormula = "=" + cell.getFormula();
                            cell.setCellType(0);
                            cell.setFormula(null);
                        }
                    }
                }
                return it;
            case 3: { // ElementChar
                ElementChar ec = (ElementChar) el;
                CombinedContent.CharPos pos = buffer.lastPosition();

                // skip an ElementChar that is already the last one recorded
                if (pos != null && !document.getHeader().isPowerPointTemplate() && pos.element.equals(el))
                    break;

                buffer.append(ec);
            }
            break;
            case 9: // ElementText
                ElementText et = (ElementText) el;
                // Inside a field tag breakout the display text is dropped; the first piece writes
                // the pending tag and flushes it into the container at depth - 2.
                if (it.currentContainer() == null || !inFieldTag)
                    buffer.add(et.getText());
                else {
                    if (pendingFieldTag != null) {
                        buffer.add(pendingFieldTag);
                        pendingFieldTag = null;
                        flushBuffer(it.containerAt(it.depth() - 2));
                    }
                }
                break;
            case 20: // ElementSection
                flushBuffer(it.currentContainer());
                // The copied section becomes currentSection so later headers are attached to it.
                currentSection = new ElementSection((ElementSection) el, false);
                walker.add(currentSection);
                break;
            case 21: { // ElementHeader
                ElementHeader hdr = (ElementHeader) el;
                // Header data goes onto the current section's header with the same index before
                // pending text is flushed.
                currentSection.getHeader(hdr.getHeaderInd()).assignMeta(hdr.getHeader());
                flushBuffer(it.currentContainer());
                walker.add(el);
            }
            break;
            case 28: // ElementWorksheet
                flushBuffer(it.currentContainer());
                currentSection = new ElementWorksheet((ElementWorksheet) el, false);
                walker.add(currentSection);
                break;
            case 29: // ElementTextbox
                flushBuffer(it.currentContainer());
                ElementTextbox textbox = (ElementTextbox) el.duplicate(1, 0);
                // Textboxes are kept by id so finish can follow next-textbox links.
                currentTextbox = new TextboxLocation(textbox);
                textboxes.put(textbox.getId().getValue(), currentTextbox);
                walker.add(textbox);
                break;
            case 30: // end of textbox
                flushBuffer(it.containerAt(it.depth() - 2));
                walker.add(el);
                currentTextbox = null;
                break;
            case 31:
                flushBuffer(it.containerAt(it.depth() - 2));
                walker.add(el.duplicate(1, 0));
                break;
            case 33:
                flushBuffer(it.containerAt(it.depth() - 2));
                walker.add(el);
                break;
            case 39: // ElementAlternateContent
                // setup alternate content so we can handle everything inside AND fallbacks
                Element copy = el.duplicate(1, 0);
                flushBuffer(it.currentContainer());
                // The location is built after the flush, so its index is the body size after
                // pending text was written, which is the slot the copy added next takes.
                openAltContents.add(new AltContLocation((ElementAlternateContent) copy, walker.topElements()));
                allAltContents.add(openAltContents.getLast());
                walker.add(copy);
                break;
            case 40: // end of alternate content
                // The block is closed before the flush, so tags in text flushed here do not
                // resolve it.
                openAltContents.removeLast();
                flushBuffer(it.currentContainer());
                walker.add(el);
                break;
            case 34: // ElementContentControlTag
                // the content control holds a tag
                flushBuffer(it.currentContainer());
                // A content control's tag goes straight to accept without text parsing.
                accept(((ElementContentControlTag) el).getTag());
                break;
            case 6:
            case 41:
            case 43:
            case 48:
                flushBuffer(it.currentContainer());
                walker.add(el.duplicate(1, 0));
                break;
            case 15:
            case 16:
                flushBuffer(it.currentContainer());
                walker.add(el.duplicate(1, 0));
                break;
            case 5:
                if (!(el instanceof ElementFieldTag)) {
                    flushBuffer(it.currentContainer());
                    walker.add(el.duplicate(1, 0));
                } else {
                    // Flushes into the container at depth - 2, then starts the breakout; elements
                    // inside the field are ignored until its end.
                    flushBuffer(it.containerAt(it.depth() - 2));
                    inFieldTag = true;
                    breakoutField = el;

                    String name = null;
                    // the field's display text (if any) becomes the tag's nickname
                    ElementList list = ((ElementFieldTag) el).getElementBody();
                    // A leading character element keeps its formatting in the buffer; leading text
                    // becomes the tag's nickname.
                    if (list.size() > 0) {
                        Element e2 = list.getFirstElement();
                        if (e2 instanceof ElementChar)
                            buffer.append((ElementChar) e2);
                        else if (e2 instanceof ElementText)
                            name = ((ElementText) e2).getText();
                    }

                    pendingFieldTag = ((ElementFieldTag) el).getTag();
                    if (name != null) {
                        name = name.trim();
                        if (name.length() > 0)
                            try {
                                // A nickname already set in the tag wins. Example: `<wr:out
                                // select='x'/>` with display text "Total" becomes `<wr:out
                                // select='x' nickname='Total'/>`.
                                if (!pendingFieldTag.contains("nickname=")) {
                                    name = " nickname='" + AttributeIterator.encodeEntities(name, false) + "'";
                                    if (pendingFieldTag.endsWith("/>"))
                                        pendingFieldTag = pendingFieldTag.substring(0, pendingFieldTag.length() - 2) + name + "/>";
                                    else
                                        pendingFieldTag = pendingFieldTag.substring(0, pendingFieldTag.length() - 1) + name + ">";
                                }
                            } catch (Exception ex) {
                                DebugTrace.trace();
                            }
                    }
                }
                break;
            case 25: // ElementFieldEnd
                // the end of a field tag ends the breakout, the end of any other field is copied
                if (!(((ElementFieldEnd) el).getField() instanceof ElementFieldTag)) {
                    flushBuffer(it.containerAt(it.depth() - 2));
                    walker.add(el);
                } else {
                    inFieldTag = false;
                    breakoutField = null;
                    // A field tag with no text inside is written here at its end.
                    if (pendingFieldTag != null) {
                        buffer.add(pendingFieldTag);
                        pendingFieldTag = null;
                        flushBuffer(it.containerAt(it.depth() - 2));
                    }

                }
                break;
            case 7: // ElementPict
                ElementPict pict = (ElementPict) el;
                if (pict.getTag() == null) {
                    flushBuffer(it.currentContainer());
                    walker.add(el);
                    break;
                }

                // A disabled picture tag drops the picture as well.
                if (isTagDisabled(pict.getTag())) {
                    break;
                }

                flushBuffer(it.currentContainer());
                // the tag gets the picture as its data
                pict.getTag().setData(pict);
                if (log.isDebugEnabled())
                    log.debug("Adding picture " + pict.getTag().toText());
                walker.add(pict.getTag());
                break;
            default:
                flushBuffer(it.currentContainer());
                walker.add(el);
                break;
        }

        return it;
    }

    /**
     * Flush the buffer, turning the Evsavo tags in its text into tag objects.
     *
     * @param cont current container
     * @throws TagException
     */
    private void flushBuffer(ElementContainer cont) throws TagException {
        // With empty text inside a field tag, TOC field or non-UDT content control, only pending
        // character elements are written.
        if (buffer.length() == 0 && (cont instanceof ElementFieldTag || cont instanceof ElementFieldTOC)) {
            flushAll();
            return;
        }
        if (buffer.length() == 0 && cont instanceof ElementContentControl && !((ElementContentControl) cont).isUdtFrame()) {
            flushAll();
            return;
        }

        // remove all autotag fcns and replace with inner text
        if (document.getHeader().isExcelTemplate()) {
            while (true) {
                int fcnStart = buffer.indexOfString("autotag(\"");
                if (fcnStart == -1)
                    break;
                CombinedContent newCC = new CombinedContent();
                for (int i = 0; i < fcnStart; i++) {
                    CombinedContent.CharPos pos = buffer.positionAt(i);
                    if (pos != null)
                        newCC.append(pos.element);
                    newCC.appendChar(buffer.charAtIndex(i));
                }


                // add the element at the start of the function
                {
                    CombinedContent.CharPos pos = buffer.positionAt(fcnStart);
                    if (pos != null)
                        newCC.append(pos.element);
                }

                boolean inQuote = false;
                boolean seenAmp = false;
                int markDel = 0;
                int end = -1;
                // fcnStart + 8 is the quote after "autotag(", so the function name and parenthesis
                // are dropped. Quotes are dropped too; text inside them is copied as is.
                for (int i = fcnStart + 8; i < buffer.length() && end == -1; ++i) {
                    CombinedContent.CharPos pos = buffer.positionAt(i);
                    char chChar = buffer.charAtIndex(i);

                    switch (chChar) {
                        case '"':
                            // An '&' outside quotes followed by a new opening quote deletes
                            // everything copied since the last closing quote. Only literal
                            // contents joined by '&' survive, e.g. autotag("a" & "b") yields "ab".
                            if (seenAmp && !inQuote) {
                                newCC.delete(markDel, newCC.length());
                                seenAmp = false;
                            }
                            // a closing quote marks where text to drop may start
                            if (inQuote)
                                markDel = newCC.length();
                            inQuote = !inQuote;
                            break;
                        case '&':
                            if (inQuote) {
                                if (pos != null)
                                    newCC.append(pos.element);
                                newCC.appendChar(chChar);
                            } else
                                seenAmp = true;
                            break;
                        case ')':
                            if (inQuote) {
                                if (pos != null)
                                    newCC.append(pos.element);
                                newCC.appendChar(chChar);
                            } else {
                                // A ')' outside quotes ends the call only right after a closing
                                // quote; any other is dropped.
                                DebugTrace.traceIf(buffer.charAtIndex(i - 1) != '"');
                                if (buffer.charAtIndex(i - 1) == '"')
                                    end = i;
                            }
                            break;
                        default:
                            if (pos != null)
                                newCC.append(pos.element);
                            newCC.appendChar(chChar);
                            break;
                    }
                }

                // No closing quote and ')' was found: stripping stops and the buffer keeps this
                // and any later autotag calls unchanged.
                if (end == -1) {
                    DebugTrace.trace();
                    break; // ignore
                }

                // if the autotag is the entire cell, then strip out that first =
                if (fcnStart == 1 && newCC.charAtIndex(0) == '=' && end == buffer.length() - 1)
                    newCC.delete(0, 1);

                // add the remaining stuff
                for (int i = end + 1; i < buffer.length(); ++i) {
                    CombinedContent.CharPos pos = buffer.positionAt(i);
                    if (pos != null)
                        newCC.append(pos.element);
                    newCC.appendChar(buffer.charAtIndex(i));
                }

                // The loop repeats on the rebuilt buffer until no "autotag(\"" remains.
                buffer = newCC;
            }
        }

        // Each pass takes the first '<' from pos and the first '>' after it; text without both
        // ends the scan.
        int pos = 0;
        while (true) {
            int startPos = buffer.indexOfChar('<', pos);
            int endPos = buffer.indexOfChar('>', startPos + 1);

            if (startPos == -1 || endPos == -1)
                break;

            // Snapshot taken before entity and quote conversion, so text that is not a tag gets
            // its original characters back.
            buffer.saveSnapshot();
            //convert special characters first
            for (int i = startPos; i < endPos; ++i) {
                switch (buffer.charAtIndex(i)) {
                    case '&':
                        // Fewer than four characters remain, so no entity can start here.
                        if (i > buffer.length() - 4) {
                            // too close to the end for &lt; or &gt;
                        } else if (buffer.substring(i, i + 4).equals("&lt;")) {
                            buffer.delete(i, i + 4); //delete &lt;
                            buffer.insertChar(i, '<');
                            // delete of the four entity characters drops positions inside it and
                            // shifts later ones left by four; insertChar shifts them right by one.
                            // The tag end moves left by three, e.g. "<a &gt; b>" with endPos 9
                            // becomes "<a > b>" with endPos 6.
                            endPos -= 3; //because of replacing &lt; with <
                        } else if (buffer.substring(i, i + 4).equals("&gt;")) {
                            buffer.delete(i, i + 4); //delete &gt;
                            buffer.insertChar(i, '>');
                            endPos -= 3; //because of replacing &gt; with >
                        }
                        break;
                    // Typographic single and double quotes, including the 0x92 and 0x94 forms,
                    // become ASCII quotes so tag attributes parse.
                    case 0x92:
                    case 0x2018:
                    case 0x2019:
                        buffer.replaceChar(i, '\'');
                        break;
                    case 0x94:
                    case 0x201c:
                    case 0x201d:
                        buffer.replaceChar(i, '\"');
                        break;
                }
            }
            String tagText = buffer.substring(startPos, endPos + 1);
            try {
                // create tag for text
                BaseTag tag = null;
                try {
                    tag = BaseTag.factory(tagText, tagLevel, false, legacyTemplate);
                } catch (NoSuchElementException nsee) {
                    throw new TagException(10, "NoSuchElementException " + nsee.getMessage() + ", tag = " + tagText, null);
                }

                if (tag == null) {
                    if (tagText.startsWith("<wr:")) {
                        throw new TagException(13, "not a evsavo tag: " + tagText, null);
                    }
                    // Not a tag: the text is restored and scanning resumes just after its '<'. Only
                    // unparseable text starting with "<wr:" is an error.
                    buffer.restoreSnapshot();
                } else {
                    // Every tag gets the next id from this processor's counter, starting at 0.
                    tag.setGuid(guidCounter++);
                    // write out any leading text
                    flushText(startPos, endPos);
                    accept(tag);
                }
                pos = tag == null ? startPos + 1 : endPos + 1;
            } catch (TagException te) {
                // need to point at the problem tag
                te = new TagException(te, tagText);
                log.warn("Text: " + buffer.text, te);
                throw te;
            }
        }

        flushAll();

        return;
    }

    /**
     * Handle the actual tag passed into us. Both from tags w/in the text and content controls.
     *
     * @param tag
     * @throws TagException
     */
    private void accept(BaseTag tag) throws TagException {
        // resolve AltCont blocks - if hit inside, resolve them
        for (Iterator iter = openAltContents.iterator(); iter.hasNext(); ) {
            AltContLocation altCont = (AltContLocation) iter.next();
            altCont.resolved = true;
        }

        // mark the textbox we are in as hit
        if (currentTextbox != null)
            currentTextbox.hit = true;

        // let the debugger break on this tag
        if (report != null && report.getDebugHandler() != null) {
            debugTag = tag;
            DebugTrace.traceIf(report.getDebugHandler().isPaused());
            // A debug command of 1 or a paused handler stops at this tag; a reply of 0 aborts with
            // DebugException.
            if (debugCommand.getExecute() == 1 || report.getDebugHandler().isPaused()) {
                debugCommand = report.getDebugHandler().breakoutBreakpointHit(debugArgs, new EvsavoDocument.Tag(tag), debugDocument, new EvsavoDocument(outputDocument));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        switch (tag.getXmlType()) {
            case 15:
                // Chart tags are refused when no chart provider was loaded for a real report.
                if (!chartingEnabled)
                    throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
                break;
        }

        //a start tag with an end tag
        switch (tag.getXmlType()) {
            // Start tags open a new level and are stored under it for matching.
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                tagLevel++;
                tag.setLevel(tagLevel);
                openTags.put(tagLevel, tag);
                break;
            case 2:
            case 3:
            case 4:
            case 22:
            case 25: {
                tag.setLevel(tagLevel);
                // Pairs are forEach 6/2, if 8/3, link 10/4, switch 21/22, drillDown 24/25; any
                // other end tag at this level is an error naming the start tag.
                BaseTag src = (BaseTag) openTags.get(tagLevel);
                if (src != null) {
                    switch (src.getXmlType()) {
                        case 6:
                            if (tag.getXmlType() != 2)
                                throw new TagException(22, "Expected end-forEach", src);
                            break;
                        case 8:
                            if (tag.getXmlType() != 3)
                                throw new TagException(23, "Expected end-if", src);
                            break;
                        case 10:
                            if (tag.getXmlType() != 4)
                                throw new TagException(24, "Expected end-link", src);
                            break;
                        case 21:
                            if (tag.getXmlType() != 22)
                                throw new TagException(26, "Expected end-switch", src);
                            break;
                        case 24:
                            if (tag.getXmlType() != 25)
                                throw new TagException(24, "Expected end-drillDown", src);
                            break;
                    }
                } else {
                    // no open start tag for this end tag
                    int err;
                    if (tag instanceof EndIfTag)
                        err = 23;
                    else if (tag instanceof EndLinkTag)
                        err = 24;
                    else if (tag instanceof EndForEachTag)
                        err = 22;
                    else
                        err = 26;
                    // With no start tag open, the error is chosen by the end tag's class and
                    // reports level + 1.
                    throw new TagException(err, tagLevel + 1, tag);

                }
                // Removes the entry at the current level, then steps down a level; src cannot be
                // null here because the else branch throws.
                openTags.remove(tagLevel--);
                // The end tag takes the start tag's enabled value so isTagDisabled drops both tags
                // or neither.
                if (src.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", src.getAttribute("enabled"));
            }
            break;
            case 1: {
                // must be inside an if
                tag.setLevel(tagLevel);
                BaseTag src = (BaseTag) openTags.get(tagLevel);
                // An else must sit directly inside an open if, at the same level.
                if (src == null || src.getXmlType() != 8)
                    throw new TagException(2, "", tag);
                if (src.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", src.getAttribute("enabled"));
            }
            break;
            case 23: {
                // must be inside a switch
                tag.setLevel(tagLevel);
                BaseTag src = (BaseTag) openTags.get(tagLevel);
                // A case must sit directly inside an open switch.
                if (src == null || src.getXmlType() != 21)
                    throw new TagException(27, "", tag);
                if (src.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", src.getAttribute("enabled"));
            }
            break;
        }

        // Disabled tags have still been through the level bookkeeping above, so a disabled start
        // tag still pairs with its end tag.
        if (isTagDisabled(tag)) { // Do this AFTER we set the level
            if (log.isDebugEnabled())
                log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());
            return; //don't save this tag
        }

        if (log.isDebugEnabled())
            log.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());

        walker.add(tag);
    }

    /**
     * True if disabled - enabled="off", or enabled="engine-only"/"autotag-only" depending on the license mode.
     */
    private static boolean isTagDisabled(BaseTag tag) throws TagException {
        // "off" always disables; "engine-only" disables when the license flag is 2, "autotag-only"
        // when it is not; any other value leaves the tag enabled.
        if (!tag.containsAttribute("enabled"))
            return false;

        String disabled = tag.getAttribute("enabled");
        if (!disabled.equals("off")) {
            if ((disabled.equals("engine-only") && ProcessReport.getLicenseFlag() == 2)
                    ||
                    (disabled.equals("autotag-only") && ProcessReport.getLicenseFlag() != 2))
                ;
            else
                return false;
        }

        if (log.isDebugEnabled())
            log.debug("Skipping disabled tag " + tag.toText());

        return true;
    }

    /**
     * Write out the buffer's text and character elements before <i>start</i>, then move the marker past
     * <i>end</i>.
     *
     * @param start position of first evsavo tag
     * @param end   position of last evsavo tag - included in string to remove
     */
    private void flushText(int start, int end) {
        // Alternates between writing character elements whose offset is reached and writing text
        // up to the next element or start, so each element lands before the text it precedes.
        // Example: "Hi <wr:x/>" with elements at 0 and 3, flushText(3, 9) writes element 0, "Hi ",
        // element 3, then sets the marker to 10 and drops positions inside the tag.
        while (true) {
            int pos = start;
            CombinedContent.CharPos ch = buffer.firstPosition();
            if (ch != null) {
                if (ch.offset <= buffer.getMarker()) {
                    // element is at or before the written text - write it out
                    walker.add(ch.element);
                    buffer.removeFirstPosition();
                    continue;
                }
                pos = Math.min(ch.offset, pos);
            }

            if (buffer.getMarker() >= pos)
                break;

            String str = buffer.substring(buffer.getMarker(), pos);

            // in Excel templates new lines are converted to ElementEoln's
            if (!document.getHeader().isExcelTemplate() || str.indexOf('\n') == -1)
                walker.add(new ElementText(str));
            else {
                while (str.length() > 0) {
                    int n = str.indexOf('\n');
                    if (n == -1) { // done
                        walker.add(new ElementText(str));
                        break;
                    }

                    if (n > 0) {
                        walker.add(new ElementText(str.substring(0, n)));
                    }

                    str = str.substring(n);
                    while (str.length() > 0 && str.charAt(0) == '\n') {
                        walker.add(new ElementEoln(1));
                        str = str.substring(1);
                    }
                }
            }

            buffer.setMarker(pos);
        }

        buffer.setMarker(end + 1);
        buffer.dropPositionsBefore(buffer.getMarker());
    }

    /**
     * Write out everything in the buffer and clear it.
     */
    private void flushAll() {
        // Passing the length as both ends writes everything; clear then resets the marker, which
        // was left past the end, to 0.
        flushText(buffer.length(), buffer.length());
        buffer.clear();
    }

    public void finish() throws TagException {
        // A null container skips the empty-buffer shortcuts in flushBuffer, so the rest is scanned
        // and written.
        flushBuffer(null);
        if (tagLevel != 0) {
            String msg = "Missing " + tagLevel + " end(s) for if/forEach/switch";
            log.warn(msg);
            // Reports the innermost unclosed start tag; the message gives the count of missing
            // ends.
            BaseTag startTag = (BaseTag) openTags.get(tagLevel);

            if (startTag == null) {
                DebugTrace.trace();//should not happen
                throw new TagException(19, tagLevel, null);
            }

            int err;
            if (startTag instanceof IfTag)
                err = 20;
            else if (startTag instanceof LinkTag)
                err = 21;
            else if (startTag instanceof ForEachTag)
                err = 19;
            else
                err = 25;
            throw new TagException(err, tagLevel, startTag);
        }

        // a textbox that was hit and links to a next textbox marks the next textbox's
        // alternate-content blocks as hit too.
        for (Iterator iter = textboxes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            TextboxLocation tb = (TextboxLocation) entry.getValue();
            // Only a textbox that held a tag and links to a next textbox passes its hit on, so the
            // linked textbox's AltCont blocks get their fallbacks too.
            if (!tb.textbox.getNextTextbox().isSet() || !tb.hit)
                continue;

            String id = tb.textbox.getNextTextbox().getValue();
            // The link value may carry a '#' before the id; an unknown id is skipped.
            if (id.startsWith("#"))
                id = id.substring(1);
            TextboxLocation locNew = (TextboxLocation) textboxes.get(id);
            if (locNew == null) {
                DebugTrace.trace();//just ignore
                continue;
            }

            // mark all alternate-content block's in the replacement source as hit as well.
            for (Iterator iter2 = locNew.altContainers.iterator(); iter2.hasNext(); ) {
                AltContLocation altCont = (AltContLocation) iter2.next();
                altCont.resolved = true;
            }
        }

        // AltCont blocks that had tags in them are replaced by their fallback
        for (ListIterator it = allAltContents.listIterator(allAltContents.size()); it.hasPrevious(); ) {
            AltContLocation altCont = (AltContLocation) it.previous();
            if (!altCont.resolved)
                continue;
            // Removes the AltCont copy and inserts the fallback's elements in its place, in their
            // original order.
            int pos = altCont.index;
            altCont.body.remove(pos);
            for (Iterator iter2 = altCont.content.getFallback().getElementBody().iterator(); iter2.hasNext(); ) {
                Element elKeep = (Element) iter2.next();
                altCont.body.insertElement(pos++, elKeep);
            }

        }
    }

    /**
     * Do the processing, processing the xml document and building the tags.
     *
     * @param report  the report being processed, may be null
     * @param in      the template document
     * @param started not used
     * @param debug   arguments passed to the debug handler
     * @return the output document
     * @throws TagException
     */
    public static Document transform(ProcessReport report, Document in, boolean started, String[] debug) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        Document outmlDoc = new Document(in.getHeader());
        TagProcessor processor = new TagProcessor(report, in, outmlDoc, started);

        if (report != null && report.getDebugHandler() != null) {
            processor.debugDocument = new EvsavoDocument(in);
            processor.debugArgs = debug;
            // A start reply of 0 from the debug handler aborts before any element is processed.
            processor.debugCommand = report.getDebugHandler().breakoutNodesStart(debug, processor.debugDocument);
            if (processor.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }

        try {
            for (DocumentElementIterator it = new DocumentElementIterator(in); it.hasNext(); ) {
                Element el = it.next();
                // Each element dispatches back to process, which returns the iterator to continue
                // with.
                it = el.accept(processor, it, 0);
            }
        } catch (TagException tex) {
            // The debug handler is told of the failure with the last tag that reached accept
            // before it is rethrown.
            if (report != null && report.getDebugHandler() != null) {
                DebugTrace.trace();
                report.getDebugHandler().exceptionHit(tex, new EvsavoDocument.Tag(processor.debugTag), processor.debugDocument,
                        new EvsavoDocument(processor.outputDocument));
            }
            throw tex;
        } catch (DataSourceException dex) {
            if (report != null && report.getDebugHandler() != null) {
                DebugTrace.trace();
                report.getDebugHandler().exceptionHit(dex, new EvsavoDocument.Tag(processor.debugTag), processor.debugDocument,
                        new EvsavoDocument(processor.outputDocument));
            }
            throw dex;
        }
        // Runs only after every element was processed, to flush the remaining text, check tag
        // nesting and apply fallbacks.
        processor.finish();

        return outmlDoc;
    }

}
