/*
 * Copies a source document's elements into a destination ElementStack and turns delimited tag text
 * into BaseTag elements. visit2 buffers text runs in textBuffer and records char elements as
 * pending positions within that buffer. When a structural element arrives, flushText scans the
 * buffer for delimited spans, parses each with BaseTag.factory and emits the surrounding text and
 * chars in order. visitTag tracks nesting through level and openTags so each end tag must match
 * the start tag open at its level. process drives the walk and must call finish afterwards to
 * flush trailing text and report unclosed tags.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.BodyHolder;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementFieldTag;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementSectionVariant;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.tags.EndLinkTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

/**
 * Replaces tag text (including ElementFieldTag fields) with tag elements.
 */
public class TagVisitor implements ElementVisitor {
    /**
     * Rolling record of recent paragraph, cell and table markers and their text, capped at 2000
     * characters by recordText; it is attached to any TagException so the error shows where it
     * happened.
     */
    StringBuffer paragraphText = new StringBuffer();
    /**
     * Raised by visitTag for each start tag and lowered for each matched end tag; finish treats a
     * nonzero value at the end as unclosed tags.
     */
    private int level = 0;  // level of if/forEach/switch nesting

    private boolean lenient = false;    // ignore errors where possible

    private SubDocument source;     // combined body and header for input
    private ElementStack stack;         // output for the destination document
    private ElementSection currentSection;

    /**
     * Maps an Integer nesting level to the start tag opened at that level, so end tags and tag
     * types 1 and 23 can check what is currently open.
     */
    private Map openTags;

    /**
     * Pending field tag start field, if known.
     */
    private String pendingFieldTag;
    /**
     * True if charts are available.  True unless no engine is loaded.
     */
    private boolean chartsAvailable;
    /**
     * Keyed by the identity hash of a source cell that starts a vertical merge, holding that
     * cell's copy, so later merged child copies can point at the copy instead of the source cell.
     */
    private Map verticalMergeCells = new HashMap();
    /**
     * Autotag formula taken from the last cell, added to the text before the next element.
     */
    private String pendingFormula;

    private static Logger log = Logger.getLogger(TagVisitor.class);

    public TagVisitor(ProcessReport parent, SubDocument source, SubDocument dest, boolean lenient) {
        this.source = source;
        // Charts count as available when there is no parent report; otherwise only when
        // ProcessReport has a chart provider.
        chartsAvailable = (parent == null) || (ProcessReport.getChartProvider() != null);
        // Output starts in the destination body with the destination header's section, which is
        // also the first currentSection.
        stack = new ElementStack(dest.getBody(), dest.getHeader().getSection());
        this.lenient = lenient;
        openTags = new HashMap();
        currentSection = dest.getHeader().getSection();
    }

    /**
     * Handles one element and returns the same iterator on every path. A pending autotag formula
     * is appended to the text first, unless the element is a char or a paragraph. The second
     * switch then either buffers the element's text or flushes the buffered text and adds the
     * element, a copy or a tag to the output.
     */
    public DocIterator visit2(Element el, DocIterator iter, int value) throws TagException {
        // a pending autotag formula goes into the text before anything but a char or a paragraph
        switch (el.getType()) {
            case 3:
            case 6:
                break;

            default:
                if (pendingFormula != null) {
                    textBuffer.append(pendingFormula);
                    pendingFormula = null;
                }
        }

        switch (el.getType()) {
            // Attach primary data to secondary elements (such as ElementPict).
            case 7: {     // picture
                ElementPict pict = (ElementPict) el;
                // A picture with no tag is passed through unchanged.
                if (pict.getTag() == null) {
                    // Referenced pict is not one we should modify.
                    flushText(iter.currentContainer());
                    stack.addElement(el);
                    return iter;
                }
                if (isDisabled(pict.getTag())) {
                    // Referenced pict is disabled - just skip it
                    return iter;
                }
                flushText(iter.currentContainer());
                // The picture becomes the data of its tag, and the tag goes to the output in place
                // of the picture.
                pict.getTag().setData(pict);
                if (log.isDebugEnabled())
                    log.debug("Adding picture " + pict.getTag().toText());
                stack.addElement(pict.getTag());
                return iter;
            }

            case 21: {    // header
                ElementHeader header = (ElementHeader) el;
                // The header content is stored in the header slot of the most recent section, so a
                // header belongs to whichever section preceded it.
                currentSection.getHeader(header.getHeaderInd()).setHeader(header.getHeader());
                flushText(iter.currentContainer());
                stack.addElement(el);
                return iter;
            }

            case 3:       // char
                // skip it if it is already the last pending char
                if (pendingChars.size() > 0) {
                    CharPos cp = (CharPos)pendingChars.get(pendingChars.size() - 1);
                    if (cp.element.equals(el))
                        return iter;
                }
                addPendingChar(el);
                return iter;

            case 5:       // field begin
                if (!(el instanceof ElementFieldTag)) {
                    flushText(iter.currentContainer());
                    stack.addElement(el.dup(true));
                    return iter;
                }

                // Flushes against the container one below the top of the iterator's stack;
                // flushText only resets, without scanning for tags, when that container is an
                // ElementFieldTag or ElementFieldTOC.
                flushText(iter.containerAt(iter.stackSize() - 2));

                // first char of the field body is kept as a pending char
                LinkedList body = ((ElementFieldTag) el).getElementBody();
                if (body.size() > 0) {
                    Element el2 = (Element) body.getFirst();
                    if (el2 instanceof ElementChar && ((pendingChars.size() == 0) || !((CharPos)pendingChars.get(pendingChars.size() - 1)).element.equals(el2)))
                        addPendingChar(el2);
                }
                // The field's tag string is appended and flushed once, by whichever comes first:
                // the first text inside the field or the field end. It is then cleared.
                pendingFieldTag = ((ElementFieldTag) el).getTag();
                // The tag field's begin element is dropped from the output.
                return iter;      // remove field object

            case 25:      // field end
                // Ends of ordinary fields are copied; ends of tag fields are dropped, and only the
                // pending tag string is flushed.
                if (!(((ElementFieldEnd)el).getField() instanceof ElementFieldTag)) {
                    flushText(iter.containerAt(iter.stackSize() - 2));
                    stack.addElement(el);
                }
                else if (pendingFieldTag != null) {
                    textBuffer.append(pendingFieldTag);
                    pendingFieldTag = null;
                    flushText(iter.containerAt(iter.stackSize() - 2));
                }
                return iter;

            case 6:       // paragraph
                // Recorded for error context only; the break reaches the common flush and add at
                // the end of the method.
                recordText("<para>");
                break;

            case 19:
                recordText("<cell>");
                break;

            case 2:       // table cell
                recordText("<cell>");
                flushText(iter.currentContainer());
                ElementCell cell = (ElementCell) el.dup(true);
                // Vertical merge: the copy of a merge's first cell is stored under the source
                // cell's identity, and a child copy's parent reference is then looked up by
                // identity and replaced with that stored copy.
                if (cell.isFirstVertMerged())
                    verticalMergeCells.put(new Integer(System.identityHashCode(el)), cell);
                if (cell.isChildVertMerged())
                    cell.setVertMergeParent((ElementCell) verticalMergeCells.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
                stack.addElement(cell);

                // check for things like =autotag("t:catalog_item.item")
                if (cell.getCellType() == 2 && cell.getFormula().startsWith("autotag(\"") && cell.getFormula().endsWith("\")")) {
                    pendingFormula = '=' + cell.getFormula();
                    cell.setCellType(0);
                    cell.setFormula(null);
                }

                return iter;

            // Falls through into case 16, so a table is recorded for context and then flushed and
            // copied like that case.
            case 15:      // table
                recordText("<table>");
            case 16:
                flushText(iter.currentContainer());
                stack.addElement(el.dup(true));
                return iter;

            case 20:      // section
                flushText(iter.currentContainer());
                // The new section becomes currentSection, so headers that follow are attached to
                // it.
                currentSection = new ElementSection((ElementSection) el, false);
                stack.addElement(currentSection);
                return iter;

            case 28:
                flushText(iter.currentContainer());
                currentSection = new ElementSectionVariant((ElementSectionVariant) el, false);
                stack.addElement(currentSection);
                return iter;

            case 9:       // text
                ElementText text = (ElementText) el;
                recordText(text.getText());
                // Outside a field tag the text is buffered; inside one, the field's own text is
                // not buffered, and the pending tag string is buffered and flushed in its place.
                if ((iter.currentContainer() == null) || !(iter.currentContainer() instanceof ElementFieldTag))
                    textBuffer.append(text.getText());
                else {
                    if (pendingFieldTag != null) {
                        textBuffer.append(pendingFieldTag);
                        pendingFieldTag = null;
                        flushText(iter.containerAt(iter.stackSize() - 2));
                    }
                }
                return iter;

            case 29:
                flushText(iter.currentContainer());
                stack.addElement(el.dup(true));
                return iter;

            case 30:
                flushText(iter.containerAt(iter.stackSize() - 2));
                stack.addElement(el);
                return iter;

            case 31:
                flushText(iter.containerAt(iter.stackSize() - 2));
                stack.addElement(el.dup(true));
                return iter;

            case 33:
                flushText(iter.containerAt(iter.stackSize() - 2));
                stack.addElement(el);
                return iter;

            case 34:      // content control
                flushText(iter.currentContainer());
                // A content control's tag goes straight to visitTag, without any text parsing.
                visitTag(((ElementContentControlTag) el).getTag());
                return iter;

            default:
                flushText(iter.currentContainer());
                stack.addElement(el);
                return iter;

        }

        // Reached only from the paragraph case and case 19 after they record their marker.
        flushText(iter.currentContainer());
        stack.addElement(el);
        return iter;
    }

    /**
     * Pairs a char element with the textBuffer length when it was seen, which is its offset within
     * the buffered text.
     */
    private class CharPos {
        int offset;
        ElementChar element;

        public CharPos(ElementChar el) {
            this.offset = textBuffer.length();
            this.element = el;
        }

    };


    /**
     * Text collected since the last reset; CharPos offsets, textCursor and segmentEnd all index
     * into it.
     */
    private StringBuffer textBuffer = new StringBuffer();
    private LinkedList pendingChars = new LinkedList();

    /**
     * Current position in textBuffer that was emitted already.
     */
    private int textCursor = 0;
    /**
     * End of the accumulated text to emit; for an autotag(...) wrapper only the text inside it.
     */
    private int segmentEnd = 0;

    /**
     * Keeps offsets strictly increasing. When two chars arrive with no text between them, for
     * example both at offset 5, the later one replaces the earlier.
     */
    private void addPendingChar(Element el) {
        CharPos cp = new CharPos((ElementChar)el);
        if (pendingChars.size() == 0)
            pendingChars.add(cp);
        else if (cp.offset > ((CharPos)pendingChars.get(pendingChars.size() - 1)).offset)
           pendingChars.add(cp);
        else    // replace the last one with this one
           pendingChars.set(pendingChars.size() - 1, cp);
    }

    private void flushText(BodyHolder container) throws TagException {
        try {
            if ((container instanceof ElementFieldTag) || (container instanceof ElementFieldTOC)) {
                // textCursor and segmentEnd are both zero on entry, so resetText here discards the
                // buffered text and emits only chars recorded at offset 0.
                resetText();
                return;
            }
            else if (container instanceof ElementContentControl) {
                // text in a content control is not parsed for tags
                segmentEnd = textBuffer.length();
                resetText();
                return;
            }

            String text = textBuffer.toString();
            segmentEnd = textBuffer.length();

            // In an alternate template only the inside of an autotag wrapper is emitted.
            // textCursor skips the prefix, which is 10 characters for =autotag(" and 9 without the
            // '=', and segmentEnd stops at the closing quote or parenthesis.
            if (source.getHeader().isAltTemplate()) {
                // only use the text inside an autotag(...) wrapper
                String trimmed = text.trim();
                if (trimmed.startsWith("=autotag(\"") && trimmed.endsWith("\")")) {
                    textCursor = text.indexOf("=autotag(\"") + 10;
                    segmentEnd = text.lastIndexOf("\")");
                }
                else if (trimmed.startsWith("autotag(\"") && trimmed.endsWith("\")")) {
                    TraceException.trace();
                    textCursor = text.indexOf("autotag(\"") + 9;
                    segmentEnd = text.lastIndexOf("\")");
                }
                else if (trimmed.startsWith("autotag(") && trimmed.endsWith(")")) {
                    textCursor = text.indexOf("autotag(") + 8;
                    segmentEnd = text.lastIndexOf(")");
                }
            }

            // Each pass takes the span from the next opening delimiter character to the first
            // closing delimiter after it; scanning stops when either is missing.
            for (int curField = 0; curField < text.length(); ) {
                int pos1;
                int pos2;
                if ((pos1 = text.indexOf((char)60, curField)) == -1 || (pos2 = text.indexOf((char) 62, pos1 + 1)) == -1)
                    break;
                StringBuffer data1 = new StringBuffer(text.substring(pos1, pos2 + 1).trim());
                // Typographic single and double quotes become plain ones, and &lt; and &gt; are
                // decoded, so the tag text parses.
                for (int ii = 0; ii < data1.length(); ii++) {
                    switch (data1.charAt(ii)) {
                        case 146:
                        case 8216:
                        case 8217: data1.setCharAt(ii, '\''); break;
                        case 148:
                        case 8220:
                        case 8221: data1.setCharAt(ii, '\"'); break;
                        case '&':
                            // An ampersand with fewer than four characters left cannot start an
                            // entity. Replacing a four-character entity with one character shrinks
                            // the buffer, and scanning resumes at the next index.
                            if (ii > (data1.length() - 4))
                                continue;
                            if (data1.substring(ii, ii + 4).equals("&lt;")) {
                                data1.delete(ii, ii + 4);
                                data1.insert(ii, '<');
                            } else if (data1.substring(ii, ii + 4).equals("&gt;")) {
                                data1.delete(ii, ii + 4);
                                data1.insert(ii, '>');
                            }
                            break;
                    }

                }
                try {
                    boolean emit = true;
                    BaseTag tag;
                    try {
                        tag = BaseTag.factory(data1.toString(), level, false);
                        // A null result means the span is not a tag. It is an error if it starts
                        // with "<wr:"; otherwise emit is false, so the span stays in the text as
                        // written.
                        if (tag == null) {
                            if (data1.toString().startsWith("<wr:"))
                                throw new TagException(13, "not a reportkit tag", data1.toString());
                            emit = false;
                        }
                    }
                    catch (NoSuchElementException ex) {
                        throw new TagException(10,
                                "NoSuchElementException " + ex.getMessage(), data1.toString());
                    }
                    finally {
                        // This runs even when parsing throws. Text from textCursor up to the span
                        // is emitted, the span itself is skipped, and scanning resumes after it.
                        if (emit)
                            emitRange(pos1, pos2);
                        curField = pos2 + 1;      // continue searching after this tag
                    }
                    if (tag != null)
                        visitTag(tag);
                }
                catch (TagException e) {
                    // The message becomes the span text. In lenient mode an error text element
                    // replaces the tag and scanning goes on; otherwise the exception propagates,
                    // gaining paragraph context below.
                    e.setMessage(data1.toString());
                    log.warn("Text: " + text, e);
                    if (lenient)
                        stack.addElement(new ElementText("Error: " + e.getMessage()));
                    else
                        throw e;
                }
            }   // for (int curField = 0; curField < text.length(); )

            // all text not in a field gets dumped
            resetText();
            return;

        }
        catch (TagException e) {
            e.setParaText(paragraphText.toString());
            throw e;
        }
    }

    /**
     * The specified tag was found - add it to the current container.
     *
     * @param tag tag to add.
     */
    private void visitTag(BaseTag tag) throws TagException {
        try {
            // Types 6, 8, 10, 21 and 24 open a nesting level. The start tag is recorded under the
            // new level, so the matching end tag finds it there.
            switch (tag.getXmlType()) {
                case 6:
                case 8:
                case 10:
                case 21:
                case 24:
                    level++;
                    tag.setLevel(level);
                    openTags.put(new Integer(level), tag);
                    break;

                // End tags take the level of the start they close. The inner switch pairs start
                // type with end type (8 with 3, 6 with 2, 10 with 4, 21 with 22, 24 with 25), and
                // the error code depends on the end tag's class. The start's enabled attribute is
                // copied so both tags are skipped together.
                case 2:
                case 3:
                case 4:
                case 22:
                case 25: {
                    tag.setLevel(level);

                    BaseTag startTag = (BaseTag) openTags.get(new Integer(level));
                    int errCode = (tag instanceof EndIfTag) ? 23 :
                            ((tag instanceof EndLinkTag) ? 24 :
                                    ((tag instanceof EndForEachTag) ? 22 : 26));
                    if (startTag == null)
                        throw new TagException(errCode, level + 1, tag.toText());

                    switch(startTag.getXmlType()) {
                        case 8:
                            if (tag.getXmlType() != 3)
                                throw new TagException(errCode, "Expected end-if", tag.toText());
                            break;
                        case 6:
                            if (tag.getXmlType() != 2)
                                throw new TagException(errCode, "Expected end-forEach", tag.toText());
                            break;
                        case 10:
                            if (tag.getXmlType() != 4)
                                throw new TagException(errCode, "Expected end-link", tag.toText());
                            break;
                        case 21:
                            if (tag.getXmlType() != 22)
                                throw new TagException(errCode, "Expected end-switch", tag.toText());
                            break;
                        case 24:
                            if (tag.getXmlType() != 25)
                                throw new TagException(errCode, "Expected end-drillDown", tag.toText());
                            break;
                    }   // switch(startTag.getXmlType())

                    openTags.remove(new Integer(level));
                    level--;
                    if (startTag.containsAttribute("enabled"))
                        tag.getAttributes().put("enabled", startTag.getAttribute("enabled"));
                    break;
                }

                case 15:
                    // Throws IllegalArgumentException rather than TagException, so the lenient
                    // handling and paragraph context do not apply to it.
                    if (!chartsAvailable)
                        throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
                    break;

                case 1: {
                    // must be inside an open tag of type 8
                    tag.setLevel(level);
                    BaseTag startTag = (BaseTag) openTags.get(new Integer(level));
                    if ((startTag != null) && (startTag.getXmlType() == 8)) {
                        if (startTag.containsAttribute("enabled"))
                            tag.getAttributes().put("enabled", startTag.getAttribute("enabled"));
                        break;
                    }
                    throw new TagException(2, "", tag.toText());
                }

                case 23: {
                    // must be inside an open tag of type 21
                    tag.setLevel(level);
                    BaseTag startTag = (BaseTag) openTags.get(new Integer(level));
                    if ((startTag != null) && (startTag.getXmlType() == 21)) {
                        if (startTag.containsAttribute("enabled"))
                            tag.getAttributes().put("enabled", startTag.getAttribute("enabled"));
                        break;
                    }
                    throw new TagException(27, "", tag.toText());
                }
            }

            // Level and openTags bookkeeping above has already run, so a disabled start and end
            // pair still keeps the nesting count consistent.
            if (isDisabled(tag)) {
                if (log.isDebugEnabled())
                    log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText() );
                return;
            }

            if (log.isDebugEnabled())
                log.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());
            stack.addElement(tag);
        } catch (TagException e) {
            e.setParaText(paragraphText.toString());
            throw e;
        }
    }

    /**
     * Returns true if this tag is marked as 'off', or is engine-only/autotag-only and that does not match the current mode.
     *
     * @param tag tag to check.
     */
    private static boolean isDisabled(BaseTag tag) throws TagException {
        if (!tag.containsAttribute("enabled"))
            return false;

        final String enabled = tag.getAttribute("enabled");
        // "off" disables a tag in every mode; "engine-only" disables it when the license CPU limit
        // equals 2, and "autotag-only" when it does not. Any other value keeps the tag.
        if (enabled.equals("off") || (enabled.equals("engine-only") && (ProcessReport.getLicenseCpuLimit() == 2)) ||
                (enabled.equals("autotag-only") && (ProcessReport.getLicenseCpuLimit() != 2)))   {
            if (log.isDebugEnabled())
                log.debug("Skipping disabled tag " + tag.toText());
            return true;
        }

        return false;
    }

    /**
     * Emits text from textCursor up to start, inserting each pending char at its offset, then
     * moves textCursor to end + 1 and drops chars inside the skipped span. With text "ab<x>cd", a
     * char at offset 1 and a span from 2 to 4, it emits "a", the char and "b", then sets
     * textCursor to 5.
     */
    private void emitRange(int start, int end) {
        while (true) {
            int min;
            if (pendingChars.size() > 0) {
                CharPos cp = (CharPos)pendingChars.getFirst();
                if (cp.offset <= textCursor) {
                    stack.addElement(cp.element);
                    pendingChars.removeFirst();
                    continue;
                }
                min = Math.min(cp.offset, start);
            }
            else
                min = start;
            if (textCursor >= min) {
                textCursor = end + 1;
                while ((pendingChars.size() > 0) && (((CharPos)pendingChars.getFirst()).offset < textCursor))
                    pendingChars.removeFirst();
                return;
            }
            ElementText el = new ElementText(textBuffer.substring(textCursor, min));
            stack.addElement(el);
            textCursor = min;
        }
    }

    private void resetText() {
        // Emits what remains up to segmentEnd, dropping anything after it such as an autotag
        // wrapper's closing characters. It then clears everything so offsets restart at 0 for the
        // next run.
        emitRange(segmentEnd, segmentEnd);
        textBuffer.delete(0, textBuffer.length());
        pendingChars.clear();
        segmentEnd = 0;
        textCursor = 0;
    }

    /**
     * Call this method once the last element is added.
     *
     * @throws TagException TagException If there are any unpaired start tags (if, forEach, link, switch).
     */
    public void finish() throws TagException {
        try {
            // flush text
            flushText(null);

            // now check for unclosed if/forEach/link/switch
            if (level != 0) {
                final String err = "Missing " + level + " end(s) for if/forEach/switch";
                log.warn(err);
                if (!lenient) {
                    // The error code is chosen by the class of the innermost unclosed start tag.
                    BaseTag startTag = (BaseTag) openTags.get(new Integer(level));
                    if (startTag == null) {
                        TraceException.trace();
                        throw new TagException(19, level,  null);
                    }

                    int errCode;
                    if (startTag instanceof IfTag)
                        errCode = 20;
                    else if (startTag instanceof LinkTag)
                        errCode = 21;
                    else if (startTag instanceof ForEachTag)
                        errCode = 19;
                    else
                        errCode = 25;
                    throw new TagException(errCode, level,  null);
                }
                else
                    stack.addElement(new ElementText(err));
            }
        } catch (TagException e) {
            e.setParaText("{end of document}");
            throw e;
        }
    }

    private void recordText(String text) {
        // keep only the last 2000 characters
        int excess = paragraphText.length() + text.length() - 2000;
        if (excess > 0)
            paragraphText.delete(0, Math.min(excess, paragraphText.length()));
        paragraphText.append(text);
    }

    /**
     * Process the Document, putting any referenced data into the appropriate spots.
     *
     * @param parent   report being processed, may be null.
     * @param doc   document to process.
     * @return New document with the replacements done.
     */
    public static SubDocument process(ProcessReport parent, SubDocument doc, boolean lenient) throws TagException, DataSourceException, IOException, BeanProviderException {
        // The destination shares the source header. Each element's accept returns the iterator to
        // continue with, and finish runs after the last element to flush text and check nesting.
        SubDocument dest = new SubDocument(doc.getHeader());
        TagVisitor visitor = new TagVisitor(parent, doc, dest, lenient);
        for (DocIterator iter = new DocIterator(doc); iter.hasNext(); iter = ((Element) iter.next()).accept(visitor, iter, 0))
            ;
        visitor.finish();
        return dest;
    }

}   // class TagVisitor
