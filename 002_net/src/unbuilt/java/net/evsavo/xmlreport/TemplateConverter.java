package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlTag;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldStart;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementFieldTag;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementSectionPart;
import net.evsavo.document.ElementSink;
import net.evsavo.document.ElementText;
import net.evsavo.document.ReportDocument;
import net.evsavo.env.Check;
import net.evsavo.env.DataSourceException;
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
 * Copies a template document into a new document, turning the Evsavo tags found in its text into tag elements.
 */
public class TemplateConverter implements DocumentVisitor {

    /**
     * True only for a report whose template version is nonzero and below 10; passed to
     * BaseTag.factory on every tag parse.
     */
    private boolean legacy;

    /** The source document. */
    private ReportDocument document;

    /** The sink for the new document. */
    private ElementSink sink;

    /** Current section. */
    private ElementSection currentSection;

    /** The tag nesting level. */
    private int level = 0;

    /**
     * When true, tag errors are written into the new document as text and conversion goes on; when
     * false they are thrown.
     */
    private boolean append = false;
    /** The open tags. */
    private Map openTags;
    /** Tag text of the current field, added to the text when the field ends. */
    private String pendingTag;
    /** Are the charting libraries loaded? */
    private boolean chartingLoaded;

    /** Copied cells that start a vertical merge, keyed by the identity hash of the source cell. */
    private Map mergedCells;

    /** Autotag formula taken from a cell, added to the text before the next element. */
    private String pendingFormula;

    /**
     * Recent text and markers such as <para> and <cell>, kept only to give context to a
     * TagException; recordText keeps it near 2000 characters.
     */
    StringBuffer paragraphText = new StringBuffer();

    /** Collected text. */
    private StringBuffer textBuffer = new StringBuffer();
    /** Character elements with their offsets in the collected text. */
    private LinkedList charPositions = new LinkedList();
    /** The start of where we should pull [<xxxx>] tags from. */
    private int textStart = 0;
    /** The end of where we should pull [<xxxx>] tags from. textBuffer.length() is the whole thing. */
    private int textEnd = 0;

    /** The logger. */
    private static Logger log = Logger.getLogger(TemplateConverter.class);

    /**
     * Create a converter.
     *
     * @param report The report being processed, may be null.
     * @param source The current document.
     * @param target The new document being created.
     * @param append True if we should display errors in output.
     */
    public TemplateConverter(ProcessReport report, ReportDocument source, ReportDocument target, boolean append) {
        mergedCells = new HashMap();
        // A version of 0 counts as not legacy, as does a null report.
        legacy = report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 10;

        this.document = source;
        // With no report, charting is assumed available, so chart tags never fail on that check.
        this.chartingLoaded = report == null || ProcessReport.getChartProvider() != null;
        this.sink = new ElementSink(target.getContent(), target.getProperties().getDefaultSection());
        this.append = append;
        this.openTags = new HashMap();
        currentSection = target.getProperties().getDefaultSection();
    }

    /**
     * Visit an element and add it, or the tags found in the collected text, to the new document.
     * {@inheritDoc}
     */
    public ElementCursor visitElement(Element element, ElementCursor cursor, int level) throws TagException {

        switch (element.getType()) {
            case 3:
            case 6:
                // keep the pending formula across characters and paragraphs
                break;
            default:
                if (pendingFormula != null) {
                    textBuffer.append(pendingFormula);
                    pendingFormula = null;
                }
                break;
        }

        switch (element.getType()) {
            case 2: {
                recordText("<cell>");
                processText(cursor.getLastField());
                ElementCell cell = (ElementCell) element.dup(true);
                if (cell.isFirstVertMerged())
                    mergedCells.put(new Integer(System.identityHashCode(element)), cell);
                if (cell.isChildVertMerged())
                    cell.setVertMergeParent((ElementCell) mergedCells.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
                sink.add(cell);
                // an autotag formula in the cell becomes text for the following elements
                if (cell.getCellType() == 2 && cell.getFormula().startsWith("autotag(\"")
                        && cell.getFormula().endsWith("\")")) {
                    pendingFormula = "=" + cell.getFormula();
                    cell.setCellType(0);
                    cell.setFormula(null);
                }
                break;
            }
            case 7:
                ElementPict ele1 = (ElementPict) element;
                if (ele1.getTag() == null) {
                    processText(cursor.getLastField());
                    sink.add(element);
                } else {
                    if (isDisabled(ele1.getTag())) {
                        // skip it
                        break;
                    }
                    processText(cursor.getLastField());
                    ele1.getTag().setData(ele1);
                    if (log.isDebugEnabled())
                        log.debug("Adding picture " + ele1.getTag().toText());
                    sink.add(ele1.getTag());
                }
                break;
            case 15:
                recordText("<table>");
            // Type 15 falls through: both types are copied the same way, but only 15 marks <table>
            // in the error context.
            case 16:
                processText(cursor.getLastField());
                sink.add(element.dup(true));
                break;
            case 20:
                processText(cursor.getLastField());
                currentSection = new ElementSection((ElementSection) element, false);
                sink.add(currentSection);
                break;
            case 28:
                processText(cursor.getLastField());
                currentSection = new ElementSectionPart((ElementSectionPart) element, false);
                sink.add(currentSection);
                break;
            case 21:
                ElementHeader ele2 = (ElementHeader) element;
                currentSection.getHeader(ele2.getHeaderInd()).setContent(ele2.getHeader());
                processText(cursor.getLastField());
                sink.add(element);
                break;
            case 3:
                // The same character element arriving twice in a row is recorded once, unless the
                // document keeps repeated characters.
                if (charPositions.size() > 0 && ((CharPos) charPositions.get(charPositions.size() - 1)).element.equals(element) && !document.getProperties().keepsRepeatedChars())
                    break; // the same character element repeated
                recordChar(element);
                break;
            case 9:
                recordText(((ElementText) element).getText());

                // Inside a tag field the visible text is not collected. The tag's own text is
                // added once, on the field's first text, and the rest is dropped.
                if (cursor.getLastField() != null && cursor.getLastField() instanceof ElementFieldTag) {

                    if (pendingTag != null) {
                        textBuffer.append(pendingTag);
                        pendingTag = null;
                        processText(cursor.getField(cursor.getFieldDepth() - 2));
                    }
                } else {
                    textBuffer.append(((ElementText) element).getText());
                }
                break;
            case 29:
                processText(cursor.getLastField());
                sink.add(element.dup(true));
                break;
            case 31:
                processText(cursor.getField(cursor.getFieldDepth() - 2));
                sink.add(element.dup(true));
                break;
            case 5:
                if (!(element instanceof ElementFieldTag)) {
                    processText(cursor.getLastField());
                    sink.add(element.dup(true));
                    break;
                }

                // The do/while(false) only lets the early exit use break.
                do {
                    // pin cursor to field start of tag
                    processText(cursor.getField(cursor.getFieldDepth() - 2));

                    LinkedList body = ((ElementFieldTag) element).getElementBody();
                    if (body.size() > 0) {
                        Element first = (Element) body.getFirst();
                        // The first character of the tag body is recorded so that its element is
                        // emitted where the tag text begins, unless it is already the last one
                        // recorded.
                        if (first instanceof ElementChar
                                && (charPositions.size() == 0 || !((CharPos) charPositions.get(charPositions.size() - 1)).element.equals(first)))
                            recordChar(first);
                    }
                    // Held until the field's first text or its field end, whichever comes first,
                    // then cleared so it is added only once.
                    pendingTag = ((ElementFieldTag) element).getTag();

                } while (false);
                break;

            case 25:
                do {
                    // Ends of other fields are copied. The end of a tag field is never added; it
                    // only flushes the pending tag text.
                    if (!(((ElementFieldEnd) element).getField() instanceof ElementFieldTag)) {
                        processText(cursor.getField(cursor.getFieldDepth() - 2));
                        sink.add(element);
                        break;
                    }

                    if (pendingTag != null) {
                        textBuffer.append(pendingTag);
                        pendingTag = null;
                        processText(cursor.getField(cursor.getFieldDepth() - 2));
                    }
                } while (false);
                break;

            case 34:
                processText(cursor.getLastField());

                // A content-control tag is processed directly, without searching any text for it.
                processTag(((ElementContentControlTag) element).getTag());
                break;

            case 30:
                do {
                    // pin cursor to field start
                    processText(cursor.getField(cursor.getFieldDepth() - 2));

                    sink.add(element);
                } while (false);
                break;

            case 33:
                processText(cursor.getField(cursor.getFieldDepth() - 2));
                sink.add(element);
                break;

            case 6:
                recordText("<para>");
                processText(cursor.getLastField());
                sink.add(element);
                break;

            case 19:
                recordText("<cell>");
                processText(cursor.getLastField());
                sink.add(element);
                break;

            default:
                // add anything else as is
                processText(cursor.getLastField());
                sink.add(element);
                break;
        }
        return cursor;
    }


    /**
     * Record the element for the character. We are processing in element groups. All elements up to a given point get
     * added. Instead of checking characters we just record where in the string they are.
     *
     * @param element The character.
     */
    private void recordChar(Element element) {
        CharPos charPos = new CharPos((ElementChar) element);
        // we need to keep only one per offset, but it needs to be the most recent. using override
        if (charPositions.size() == 0)
            charPositions.add(charPos);
        else {
            CharPos lastcp = (CharPos) charPositions.get(charPositions.size() - 1);
            // Offsets in charPositions strictly increase. A character at the same offset as the
            // last one replaces it, so the most recent wins.
            if (charPos.offset > lastcp.offset)
                charPositions.add(charPos);
            else
                charPositions.set(charPositions.size() - 1, charPos); // override
        }
    }

    /**
     * Process the collected text. We compile all of the text and look for [<xyz>] tags.
     *
     * @param cursor The current field, or null.
     * @throws TagException If the text fails validation.
     */
    private void processText(ElementFieldStart cursor) throws TagException {
        try {

            // Inside a tag field or TOC field the collected text is not searched for tags.
            if (cursor instanceof ElementFieldTag) {
                resetText();
                return;
            }

            if (cursor instanceof ElementFieldTOC) {
                resetText();
                return;
            }

            if (cursor instanceof ElementContentControl) {
                // Inside a content control, all collected text is emitted as plain text.
                textEnd = textBuffer.length();
                resetText();
                return;
            }

            String elemText = textBuffer.toString();
            textEnd = textBuffer.length();

            // accept [<xxx>] or autotag(&quot;xxx&quot;) or =autotag("xxx")
            if (document.getProperties().isAutotagEnabled()) {
                String elemText2 = elemText.trim();
                if (elemText2.startsWith("=autotag(\"") && elemText2.endsWith("\")")) {
                    // Skips the 10 characters of =autotag(" so only the text between the quotes is
                    // emitted. The closing ") is dropped because textEnd stops before it. The
                    // indexes come from the untrimmed text, so leading whitespace is allowed.
                    textStart = elemText.indexOf("=autotag(\"") + 10;
                    textEnd = elemText.lastIndexOf("\")");
                }
                else if (elemText2.startsWith("autotag(\"") && elemText2.endsWith("\")")) {
                    Check.trap();
                    textStart = elemText.indexOf("autotag(\"") + 9;
                    textEnd = elemText.lastIndexOf("\")");
                }
                else if (elemText2.startsWith("autotag(")  && elemText2.endsWith(")")) {
                    textStart = elemText.indexOf("autotag(") + 8;
                    textEnd = elemText.lastIndexOf(")");
                }
            }

            int pos = 0;
            while (true) {
                // Each candidate tag runs from a '<' to the next '>', both included. Scanning
                // resumes after that '>', or just after the '<' when no tag was found.
                pos = elemText.indexOf('<', pos);
                int endPos = elemText.indexOf('>', pos + 1);
                if (pos == -1 || endPos == -1)
                    break;

                String xmlText = elemText.substring(pos, endPos + 1).trim();
                StringBuffer sb = new StringBuffer(xmlText);
                // Word processors may turn quotes into curly ones and escape angle brackets. Both
                // are undone before parsing.
                for (int pos2 = 0; pos2 < sb.length(); pos2++) {
                    switch (sb.charAt(pos2)) {
                        // if "smart quotes" change to regular quotes
                        case 0x2018: // curly open single quote
                        case 0x2019: // curly close single quote
                        case 0x0092: // close single quote
                            sb.setCharAt(pos2, '\'');
                            break;
                        case 0x201C: // curly open double quote
                        case 0x201D: // curly close double quote
                        case 0x0094: // close double quote
                            sb.setCharAt(pos2, '"');
                            break;

                            // this is really returned as ampersand escapes &lt; or &gt;
                        case '&':
                            // At least 4 characters must remain for &lt; or &gt;. After a
                            // replacement the buffer is 3 shorter and the loop goes on after the
                            // new character.
                            if (pos2 > sb.length() - 4)
                                break;
                            if (sb.substring(pos2, pos2 + 4).equals("&lt;")) {
                                sb.delete(pos2, pos2 + 4);
                                sb.insert(pos2, '<');
                            } else if (sb.substring(pos2, pos2 + 4).equals("&gt;")) {
                                sb.delete(pos2, pos2 + 4);
                                sb.insert(pos2, '>');
                            }
                            break;
                    }
                }
                xmlText = sb.toString();
                boolean keepUntil = true;
                try {

                    BaseTag tag;
                    try {
                        tag = BaseTag.factory(xmlText, level, false, legacy);
                        // A null result means the text is not a tag and stays in the buffer as
                        // ordinary text. A <wr: prefix that does not parse is an error instead.
                        if (tag == null) {
                            if (xmlText.startsWith("<wr:"))
                                throw new TagException(13, "not a evsavo tag", xmlText);
                            keepUntil = false; // do not replace - is not a complete evsavo tag
                            continue;
                        }
                    } catch (NoSuchElementException e) {
                        throw new TagException(10, "NoSuchElementException " + e.getMessage(), xmlText);
                    } finally {
                        // emit the text before the tag and skip the tag text
                        if (keepUntil)
                            emitUntil(pos, endPos);
                        pos = keepUntil ? endPos + 1 : pos + 1;
                    }

                    processTag(tag);
                } catch (TagException e) {
                    e.setMessage(xmlText);
                    log.warn("Text: " + elemText, e);

                    // Unless append is set, the first bad tag stops the scan.
                    if (append) {
                        sink.add(new ElementText("Error: " + e.getMessage()));
                        continue;
                    }
                    throw e;
                }
            }

            resetText();

        } catch (TagException e) {
            e.setParaText(paragraphText.toString());
            throw e;
        }
    }

    /**
     * Process a Evsavo tag.
     *
     * @param tag The tag.
     * @throws TagException If the tag fails validation.
     */
    private void processTag(BaseTag tag) throws TagException {
        try {

            switch (tag.getXmlType()) {
                // These are end tags. Each must close the tag opened at the current level: 8 with
                // 3, 6 with 2, 10 with 4, 24 with 25 and 21 with 22. The end tag takes its
                // opener's level before the level drops.
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    tag.setLevel(level);
                    BaseTag tag2 = (BaseTag) openTags.get(new Integer(level));
                    int errCode = (tag instanceof EndIfTag) ? 23 :
                            ((tag instanceof EndLinkTag) ? 24 :
                                    ((tag instanceof EndForEachTag) ? 22 : 26));
                    if (tag2 == null)
                        throw new TagException(errCode, level + 1, tag.toText());

                    switch (tag2.getXmlType()) {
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
                        case 24:
                            if (tag.getXmlType() != 25)
                                throw new TagException(errCode, "Expected end-drillDown", tag.toText());
                            break;
                        case 21:
                            if (tag.getXmlType() != 22)
                                throw new TagException(errCode, "Expected end-switch", tag.toText());
                            break;
                    }
                    openTags.remove(new Integer(level));
                    level--;

                    // transfer the enabled status from the start tag to the end tag
                    if (tag2.containsAttribute("enabled"))
                        tag.getAttributes().put("enabled", tag2.getAttribute("enabled"));
                    break;

                case 6:
                case 8:
                case 10:
                case 21:
                case 24:
                    // save the opening tag until we have the end tag
                    level++;   // nested
                    tag.setLevel(level);
                    openTags.put(new Integer(level), tag);
                    break;
                case 23:
                    // Type 23 must sit directly inside an open 21, and type 1 directly inside an
                    // open 8. Neither changes the level.
                    tag.setLevel(level);
                    tag2 = (BaseTag) openTags.get(new Integer(level));
                    if (tag2 == null || tag2.getXmlType() != 21)
                        throw new TagException(27, "", tag.toText());
                    // transfer the enabled status from the enclosing tag
                    if (tag2.containsAttribute("enabled"))
                        tag.getAttributes().put("enabled", tag2.getAttribute("enabled"));
                    break;
                case 1:
                    tag.setLevel(level);
                    tag2 = (BaseTag) openTags.get(new Integer(level));
                    if (tag2 == null || tag2.getXmlType() != 8)
                        throw new TagException(2, "", tag.toText());
                    // transfer the enabled status from the enclosing tag
                    if (tag2.containsAttribute("enabled"))
                        tag.getAttributes().put("enabled", tag2.getAttribute("enabled"));
                    break;
                case 15:
                    if (!chartingLoaded)
                        throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
                    break;
            }

            // see if enabled attribute is set
            if (isDisabled(tag)) {
                if (log.isDebugEnabled())
                    log.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());

                return;
            }

            if (log.isDebugEnabled())
                log.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());

            sink.add(tag);
        } catch (TagException e) {
            e.setParaText(paragraphText.toString());
            throw e;
        }
    }

     /**
     * Check whether command is disabled. A disabled command is ignored.
     *
     * @param tag The tag.
     * @throws TagException If does not support attribute.
     * @return True if disabled, false if not.
     */
    private static boolean isDisabled(BaseTag tag) throws TagException {
        // see if enabled attribute is set
        if (!tag.containsAttribute("enabled"))
            return false;

        final String enabledVal = tag.getAttribute("enabled");
        // "off" always disables. "engine-only" disables when the license limit is 2, and
        // "autotag-only" disables when it is not. Any other value leaves the tag enabled.
        if (enabledVal.equals("off") || (enabledVal.equals("engine-only") && ProcessReport.getLicenseLimit() == 2)
                || (enabledVal.equals("autotag-only") && ProcessReport.getLicenseLimit() != 2)) {
            // do nothing and skip to next tag; current tag is disabled

            if (log.isDebugEnabled())
                log.debug("Skipping disabled tag " + tag.toText());

            return true;
        }

        return false;
    }

    /**
     * Emit the saved character elements and text from textStart up to start, then skip past end.
     *
     * @param start The position to emit up to (exclusive).
     * @param end   The last position to skip (inclusive).
     */
    private void emitUntil(int start, int end) {
        // Emits character elements and text in buffer order. For example, with "ab" collected, a
        // character at offset 1, textStart 0 and start 2, the output is "a", then the character,
        // then "b".
        do {
            int endStart = start;

            // find end of character elements
            if (charPositions.size() > 0) {
                CharPos charPos = (CharPos) charPositions.getFirst();
                if (charPos.offset <= textStart) {
                    sink.add(charPos.element);
                    charPositions.removeFirst();
                    continue;
                }

                // stop at the next character element
                endStart = Math.min(charPos.offset, endStart);
            } 

            if (textStart >= endStart)
                break;

            sink.add(new ElementText(textBuffer.substring(textStart, endStart)));
            textStart = endStart;
        } while (true);

        // toss anything else
        textStart = end + 1;
        while (charPositions.size() > 0 && (((CharPos) charPositions.getFirst()).offset < textStart))
            charPositions.removeFirst();
    }

    /**
     * Clear the StringBuffer (textBuffer) and all parallel arrays.
     */
    private void resetText() {
        // Emits what is left, from textStart to textEnd, before the buffer and offsets are
        // cleared.
        emitUntil(textEnd, textEnd);
        textBuffer.delete(0, textBuffer.length());
        charPositions.clear();

        textEnd = 0;
        textStart = 0;
    }


    /** 
     * Call this method after all of the DocumentVisitor.visitElement calls have been done. 
     */
    public void finish() throws TagException {
        try {
            // Flushes text that follows the last element.
            processText(null);

            if (level != 0) {
                String log2 = "Missing " + level + " end(s) for if/forEach/switch";
                log.warn(log2);
                if (append)
                    sink.add(new ElementText(log2));
                else {
                    // The error reported is for the innermost tag still open.
                    BaseTag tag = (BaseTag) openTags.get(new Integer(level));
                    if (tag == null) {
                        Check.trap();
                        throw new TagException(19, level, null);
                    }

                    int err = (tag instanceof IfTag) ? 20 :
                            ((tag instanceof LinkTag) ? 21 :
                                    ((tag instanceof ForEachTag) ? 19 : 25));
                    throw new TagException(err, level, null);
                }
            }
        } catch (TagException e) {
            // Errors raised here get a fixed context, since no paragraph is current.
            e.setParaText("{end of document}");
            throw e;
        }
    }


    /** 
     * Keep a copy of what is processed - this is used to return help for an exception.  
     *
     * @param text The text to add.
     */
    private void recordText(String text) {
        final int MAXPARA = 2000;
        if (MAXPARA > 0) {
            // Drops the oldest characters to stay within MAXPARA. For example, 1990 kept plus 20
            // new gives an extra of 10, so 10 are removed. A single text longer than MAXPARA is
            // still appended whole.
            int extra = paragraphText.length() + text.length() - MAXPARA;
            if (extra > 0)
                paragraphText.delete(0, Math.min(extra, paragraphText.length()));
        }
        paragraphText.append(text);
    }


    /**
     * Convert a template document into a new document with the tags extracted.
     *
     * @param report The report being processed, may be null.
     * @param source The template document.
     * @param append True if we should display errors in output.
     * @return The new document.
     */
    public static ReportDocument convert(ProcessReport report, ReportDocument source, boolean append)
            throws TagException, DataSourceException, IOException, BeanProviderException {
        ReportDocument target = new ReportDocument(source.getProperties());
        TemplateConverter converter = new TemplateConverter(report, source, target, append);
        // Each element's accept returns the cursor to use for the next step.
        for (ElementCursor cursor = new ElementCursor(source); cursor.hasNext(); cursor = ((Element) cursor.next())
                .accept(converter, cursor, 0)) {}
        // Must run after the last element, or trailing text and unclosed-tag errors are lost.
        converter.finish();
        return target;
    }


    /** A single character (element) during text processing. We record a character and its offset into the text string buffer.*/
    private class CharPos {
        int offset;
        ElementChar element;

        public CharPos(ElementChar ec) {
            // The offset is where text appended after this character begins in textBuffer.
            offset = textBuffer.length();
            element = ec;
        }
    }

}
