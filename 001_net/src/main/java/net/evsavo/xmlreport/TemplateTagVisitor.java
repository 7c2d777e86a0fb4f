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
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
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
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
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
 * Walks the template document and builds a copy of it in which the tag text is parsed into tag elements.
 */
public class TemplateTagVisitor implements ElementHandler {

    /**
     * Nesting depth of the open forEach/if/link/switch/drillDown tags.
     */
    private int depth = 0;

    /**
     * The guid to give the next tag.
     */
    private long nextGuid = 0;

    /**
     * Indicates the template version is below 10 - which requires different logic.
     */
    private boolean legacyVersion;

    private ProcessReport report;
    private Document source;
    private Document result;
    private ElementStackWalker table;
    private EvsavoDocument debugDocument;
    private DebugCommand debugCommand;
    private BaseTag currentTag;
    private String[] arguments;

    private ElementSection currentSection;

    /**
     * The open block tags - a map of the level to the tag.
     */
    private Map tagStack;

    /**
     * The tag text of the field tag being visited. It is added to the buffer when the field's content or
     * end is reached.
     */
    private String pendingTag;

    private boolean inFieldTag;
    private Element currentField;

    /**
     * True if chart tags can be used (a chart engine is loaded, or there is no report).
     */
    private boolean chartsEnabled;

    /**
     * Map of the reference id to the first ElementCell of a vertical merge.
     */
    private Map verticalMerges;

    /**
     * A formula cell's formula that contains autotag(...) calls, as "=formula". It is added to the buffer
     * when the next element is visited. Otherwise this is null.
     */
    private String pendingFormula;

    /**
     * Buffers text and characters until a tag or the end of a container is reached.
     */
    private CombinedContent buffer = new CombinedContent();

    // alternate contents are within parts of textboxes (i.e. charts) or at the end of paragraphs.
    // We track entering & leaving them and know which are referenced or not. In case a textbox makes
    // reference to an alternate content outside of itself, we track that too.
    private LinkedList openAltConts = new LinkedList();
    private LinkedList allAltConts = new LinkedList();
    private Map textboxes = new HashMap();
    private TextboxLocation currentTextbox;

    /**
     * Logger for this class.
     */
    private static Logger logger = Logger
            .getLogger(TemplateTagVisitor.class);

    static {
        String autotagWorkaround = EvsavoReports.getProperty("convert.function.tags", "true").toLowerCase();
        if (autotagWorkaround != null && autotagWorkaround.equals("false")) {
            if (logger.isInfoEnabled()) logger.info("convert.function.tags set to false");
        }
    }

    /**
     * Constructor.
     *
     * @param report       the Report we are running.
     * @param source       The template.
     * @param result       the file we are building.
     * @param inHeaderFoot not used.
     */
    public TemplateTagVisitor(ProcessReport report, Document source, Document result, boolean inHeaderFoot) {
        this.report = report;
        this.source = source;
        this.result = result;
        verticalMerges = new HashMap();
        // Version 0 counts as not legacy; only versions 1 to 9 use the legacy parse.
        legacyVersion = (report != null && report.getTemplateVersion() != 0 && report.getTemplateVersion() < 10);

        ChartProvider cb = ProcessReport.getChartProvider();
        if (cb == null) {
            Checks.check();
            logger.warn("ChartProvider is not loaded. Check for mismatched assembly versions.");
        }

        // Without a report, chart tags are always allowed.
        this.chartsEnabled = (report == null || cb != null);

        table = new ElementStackWalker(result);
        tagStack = new HashMap();

        // start with the section of the result document.
        currentSection = result.getHeader().getSection();
    }

    /**
     * Visit the element. This element may be added to the target document.
     *
     * @param element  The node to inspect.
     * @param iterator The iterator of body being used by the algorithm.
     * @param position the position of element in body.
     * @return The iterator passed in.
     */
    @Override
    public DocumentElementIterator visit(Element element, DocumentElementIterator iterator, int position) throws TagException, DataSourceException {

        switch (element.getType()) {
            case Element.TYPE_CHAR:
            case Element.TYPE_PARA:
                // do nothing
                break;

            default:
                // A formula held back from a cell is put in the buffer when any other element
                // arrives. That lets its autotags be parsed before the text is written.
                if (pendingFormula != null) {
                    buffer.add(pendingFormula);
                    pendingFormula = null;
                }
                break;
        }

        // While inside a tag field, only text, characters and the end of this field get through.
        // Anything else inside the field is dropped.
        if (inFieldTag &&
                !(element instanceof ElementText) &&
                !(element instanceof ElementChar) &&
                !(element instanceof ElementFieldEnd && ((ElementFieldEnd) element).getField() == currentField))
            // Note: Beginning entry (field start element) is handled by the field tag case below.
            return iterator;

        switch (element.getType()) {
            case Element.TYPE_CHAR:
                // character elements (used for Bidi & RTL files)
                CombinedContent.CharPos cp = buffer.lastCharPos();
                // A char element taken from a field body is already in the buffer. When that same
                // element is visited again, it is not added twice, except in PowerPoint templates.
                if (cp == null || source.getHeader().isPowerPointTemplate() || !cp.element.equals(element)) {
                    buffer.add((ElementChar) element);
                }
                break;

            case Element.TYPE_FIELD:
                // word fields split into three parts: beginning, content, end. We consider beginning & end
                // to be part of the field and use this field entry, to know what to do with the content
                // (which we just display normally if it is not a tag, or discard it entirely if it is a tag
                // - even if it is not enabled in this version)
                if (!(element instanceof ElementFieldTag)) {
                    processBuffer(iterator.currentContainer());
                    table.add(element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0));
                    return iterator;
                }
                ElementFieldTag ftag = (ElementFieldTag) element;

                processBuffer(iterator.containerAt(iterator.depth() - 2));

                inFieldTag = true;
                currentField = element;

                String altContent = null;
                net.evsavo.document.ElementList body = ftag.getElementBody();
                // normally there is only one element here: <ElementChar>
                if (body.size() > 0) {
                    Element element1 = body.getFirstElement();
                    if (element1 instanceof ElementChar)
                        buffer.add((ElementChar) element1);
                    // text in the field body becomes the tag's nickname.
                    else if (element1 instanceof ElementText)
                        altContent = ((ElementText) element1).getText();
                }

                // The tag text is held until the field's text or end is seen. The field's own
                // content is never copied.
                this.pendingTag = ftag.getTag();

                if (altContent != null) altContent = altContent.trim();
                if (altContent != null && altContent.length() > 0) {
                    try {
                        // only add the nickname if one is not already there
                        if (!pendingTag.contains("nickname=")) {
                            // Example: tag <wr:out select='x'/> with field text Total becomes
                            // <wr:out select='x' nickname='Total'/>. For a tag ending in > instead
                            // of />, the nickname goes before the final >.
                            altContent = " nickname='" + AttributeIterator.escape(altContent, false) + "'";

                            // the nickname goes before the end of the tag.
                            if (pendingTag.endsWith("/>"))
                                pendingTag = pendingTag.substring(0, pendingTag.length() - 2) +
                                        altContent + "/>";
                            else
                                pendingTag = pendingTag.substring(0, pendingTag.length() - 1) +
                                        altContent + ">";
                        }
                    } catch (Exception ex) {
                        Checks.check();
                        // should not happen, but if so we just don't add nickname.
                    }
                }
                // we can not add or delete the tag here - we don't know if there is a ElementFieldEnd
                // element yet
                break;

            case Element.TYPE_FIELD_END:
                // If the field's text never arrived, the held tag is parsed here. A field end for
                // a tag field is never copied; other field ends are.
                if (((ElementFieldEnd) element).getField() instanceof ElementFieldTag) {
                    inFieldTag = false;
                    currentField = null;
                    // whether valid or not, it goes away, so remove the pendingTag string
                    if (pendingTag != null) {
                        buffer.add(pendingTag);
                        pendingTag = null;

                        processBuffer(iterator.containerAt(iterator.depth() - 2));
                        // don't add anything (no fldEnd element) - it is part of the tag.
                    }
                } else {
                    processBuffer(iterator.containerAt(iterator.depth() - 2));
                    table.add(element);
                }
                break;

            case Element.TYPE_TEXT:
                ElementText text = (ElementText) element;
                // Text inside a tag field stands for the tag. The held tag text replaces it, and
                // the first such text only triggers this.
                if (iterator.currentContainer() != null && inFieldTag) {
                    // text is part of a entry entry. Only of interest if a tag. In that case, add the
                    // pendingTag instead of this text.
                    if (pendingTag != null) {
                        buffer.add(pendingTag);
                        pendingTag = null;
                        processBuffer(iterator.containerAt(iterator.depth() - 2));
                    }
                } else
                    buffer.add(text.getText());
                break;

            case Element.TYPE_PICT:
                ElementPict epict = (ElementPict) element;
                if (epict.getTag() == null) {
                    processBuffer(iterator.currentContainer());
                    table.add(element);
                } else {
                    if (isDisabled(epict.getTag()))
                        break;
                    processBuffer(iterator.currentContainer());
                    epict.getTag().setData(epict);
                    if (logger.isDebugEnabled()) logger.debug("Adding picture " + epict.getTag().toText());
                    table.add(epict.getTag());
                }
                break;

            case Element.TYPE_TABLE:
            case Element.TYPE_ROW:
                processBuffer(iterator.currentContainer());
                table.add(element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0));
                break;

            case Element.TYPE_PARA:
            case Element.TYPE_CHOICE:
            case Element.TYPE_FALLBACK:
            case Element.TYPE_FOOTNOTE:
                // just copy
                element = element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0);
                processBuffer(iterator.currentContainer());
                table.add(element);
                break;

            case Element.TYPE_CELL:
                processBuffer(iterator.currentContainer());
                ElementCell ecell = (ElementCell) element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0);
                // Child cells of a vertical merge are re-pointed at the copy of their first cell,
                // found by the source reference id. The first cell therefore has to be visited
                // before its children.
                if (ecell.isFirstVertMerged())
                    verticalMerges.put(element.getReferenceId(), ecell);
                if (ecell.isChildVertMerged())
                    ecell.setVertMergeParent(
                            (ElementCell) verticalMerges.get(ecell.getVertMergeParent().
                            getReferenceId()));

                table.add(ecell);

                // A formula with autotag("...") calls becomes a string cell. The formula text,
                // with a leading =, is held for the buffer so the tags in it can be parsed.
                if (ecell.getCellType() == ElementCell.CELL_TYPE_FORMULA) {
                    int ii = ecell.getFormula().indexOf("autotag(\"");
                    if (ii != -1 && ecell.getFormula().indexOf("\")", ii) != -1) {
                        // we have a formula that includes autotags - do not put it in until we parse the autotags.
                        pendingFormula = "=" + ecell.getFormula();
                        // just re-write this as string type (0)
                        ecell.setCellType(ElementCell.CELL_TYPE_BODY);
                        ecell.setFormula(null);
                    }
                }
                break;

            case Element.TYPE_WORKSHEET:
                processBuffer(iterator.currentContainer());
                // Later header elements are applied to this copy, so it replaces the current
                // section.
                currentSection = new ElementWorksheet((ElementWorksheet) element, false);
                table.add(currentSection);
                break;

            case Element.TYPE_SECTION:
                processBuffer(iterator.currentContainer());
                currentSection = new ElementSection((ElementSection) element, false);
                table.add(currentSection);
                break;

            case Element.TYPE_HEADER:
                ElementHeader header = (ElementHeader) element;
                // Header metadata goes to the section being built, before the buffer is flushed.
                currentSection.getHeader(header.getHeaderInd()).assignMeta(header.getHeader());
                processBuffer(iterator.currentContainer());
                table.add(element);
                break;

            case Element.TYPE_ALTERNATE_CONTENT:
                ElementAlternateContent altCont = (ElementAlternateContent) element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0);
                processBuffer(iterator.currentContainer());
                // Every alternate content is recorded both as open and in the full list. finish()
                // swaps referenced ones for their fallback.
                openAltConts.add(new AltContLocation(altCont, table.topElements()));
                allAltConts.add(openAltConts.getLast());
                table.add(altCont);
                break;

            // Leaving an alternate content closes the innermost open one.
            case Element.TYPE_ALTERNATE_CONTENT_END:
                // leaving the open part of the alternate content. The fallback content is put in at finish()
                // if it is needed.
                openAltConts.removeLast();
                processBuffer(iterator.currentContainer());
                table.add(element);
                break;

            case Element.TYPE_TEXTBOX:
                processBuffer(iterator.currentContainer());
                ElementTextbox textbox = (ElementTextbox) element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0);
                // Textboxes are recorded by id so that finish() can follow links from one textbox
                // to the next.
                currentTextbox = new TextboxLocation(textbox);
                textboxes.put(textbox.getId().getValue(), currentTextbox);
                table.add(textbox);
                break;

            case Element.TYPE_CONTENT_CONTROL:
                processBuffer(iterator.containerAt(iterator.depth() - 2));
                table.add(element.duplicate(Element.COPY_MODE_SHALLOW_ASSIGN, 0));
                break;

            case Element.TYPE_TEXTBOX_END:
                processBuffer(iterator.containerAt(iterator.depth() - 2));
                table.add(element);

                currentTextbox = null;
                break;

            case Element.TYPE_CONTENT_CONTROL_END:
                processBuffer(iterator.containerAt(iterator.depth() - 2));
                table.add(element);
                break;

            case Element.TYPE_CONTENT_CONTROL_TAG:
                // note that alternate content (Choice/Fallback) could be between this teag and it's end tag
                // element.
                processBuffer(iterator.currentContainer());

                BaseTag tag = ((ElementContentControlTag) element).getTag();
                processTag(tag);
                break;

            default:
                processBuffer(iterator.currentContainer());
                table.add(element);
        }
        return iterator;
    }

    /**
     * Parse the tags in the buffer and write the buffer's content to the table.
     * @param container the container being entered or left. May be null.
     * @throws TagException For bad tags in buffer.
     */
    private void processBuffer(ElementContainer container) throws TagException {
        // if this is the beginning or end of a entry (field tag) container, then just copy out the buffer
        // as it is done. Shouldn't be anything there unless this is a bug. In that case copy out as text.

        if (buffer.textLength() == 0) {
            if (container instanceof ElementFieldTag || container instanceof ElementFieldTOC) {
                flushBuffer();
                return;
            }

            if (container instanceof ElementContentControl && !((ElementContentControl) container).isUdtFrame()) {
                // we are a control over some tables, rows or cells. This means we should not bridge any
                // text.
                flushBuffer();
                return;
            }
        }

        // In Excel templates every autotag("...") call in the buffer is replaced by the text
        // inside its string, so the tags it holds can be parsed below. For the pending formula
        // =autotag("<wr:out select='x'/>") the call starts at index 1 and runs to the last
        // character, so the leading = is also dropped and the buffer becomes <wr:out select='x'/>.
        // Text before and after the call is kept as it is.
        if (source.getHeader().isExcelTemplate())
            // replace the autotag("...") calls in the buffer with their content.
            while (true) {
                int ii = buffer.indexOfString("autotag(\"");
                if (ii == -1)
                    break;

                CombinedContent newContent = new CombinedContent();
                // original content before this is as-is.
                for (int dest = 0; dest < ii; dest++) {
                    CombinedContent.CharPos cp2 = buffer.charPosAt(dest);
                    if (cp2 != null)
                        newContent.add(cp2.element);
                    newContent.appendChar(buffer.charAtIndex(dest));
                }

                CombinedContent.CharPos startPos = buffer.charPosAt(ii);
                if (startPos != null)
                    newContent.add(startPos.element);

                // copy the content of the autotag
                boolean inTagString = false;
                boolean foundAmpersand = false;
                int ampStartTag = 0;
                int endString = -1;
                // The scan starts 8 characters past the match, which is the opening quote of the
                // string argument. It stops at the first ) outside a string that comes right after
                // a closing quote.
                for (int ii2 = ii + 8; ii2 < buffer.textLength() && endString == -1; ii2++) {
                    CombinedContent.CharPos cp2 = buffer.charPosAt(ii2);
                    char ch = buffer.charAtIndex(ii2);

                    // this portion of the formula replaces autotag("..")'s with ..
                    // to make this easier, we ignore everything in the autotag string otherwise clipping
                    // will be painfully complicated
                    switch (ch) {
                        // Quotes are not copied; they only toggle in-string state. The position
                        // after each closing quote is remembered, so an & found between two
                        // strings can be cut out when the next string opens. Example:
                        // autotag("<a/>" & "<b/>") becomes <a/><b/>.
                        case '"':
                            // if we run into a & right before the begin string tag, just remove it.
                            if (foundAmpersand && !inTagString) {
                                newContent.delete(ampStartTag, newContent.textLength());
                                foundAmpersand = false;
                            }
                            // save position of this quote - may be the final ending quote
                            if (inTagString) {
                                ampStartTag = newContent.textLength();
                            }
                            inTagString = !inTagString;

                            break;

                        // A ) inside the string is ordinary text. Outside a string, it ends the
                        // call only when the character just before it is a quote.
                        case ')':
                            if (inTagString) {
                                // unexpected, but handle it anyway
                                if (cp2 != null)
                                    newContent.add(cp2.element);
                                newContent.appendChar(ch);
                            } else {
                                Checks.check(buffer.charAtIndex(ii2 - 1) != '"');
                                if (buffer.charAtIndex(ii2 - 1) == '"')
                                    endString = ii2;    // we are finished
                            }
                            break;

                        case '&':
                            if (inTagString) {
                                if (cp2 != null)
                                    newContent.add(cp2.element);
                                newContent.appendChar(ch);
                            } else
                                foundAmpersand = true;
                            break;

                        default:
                            if (cp2 != null)
                                newContent.add(cp2.element);
                            newContent.appendChar(ch);
                            break;
                    }
                }

                // fix up the end characters of the tag
                if (endString == -1) {
                    // With no closing quote-parenthesis the rewrite stops here, and the buffer
                    // keeps its current text for the tag search below.
                    Checks.check();
                    break;
                } else {
                    // if the entire string is the tag and it starts with a =, remove the =
                    if (ii == 1 && newContent.charAtIndex(0) == '=' && endString == buffer.textLength() - 1) {
                        newContent.delete(0, 1);
                    }
                }

                // copy anything left at end as-is.
                for (int ii2 = endString + 1; ii2 < buffer.textLength(); ii2++) {
                    CombinedContent.CharPos cp2 = buffer.charPosAt(ii2);
                    if (cp2 != null)
                        newContent.add(cp2.element);
                    newContent.appendChar(buffer.charAtIndex(ii2));
                }

                // Char elements were re-added at their new offsets while copying, so the rebuilt
                // content keeps them aligned. The loop repeats until no autotag(" is left.
                buffer = newContent;
            }

        // process each tag in buffer. Note buffer can contain non-tag stuff & partial entry entries. These
        // just get copied out as text.
        int start = 0;
        while (true) {
            // locate a tag
            int end;
            start = buffer.indexOfChar('<', start);
            end = buffer.indexOfChar('>', start + 1);
            if (start == -1 || end == -1) {
                flushBuffer();
                return;
            }

            // is tag just &lt;..&gt;?
            buffer.saveState();
            for (int ii = start; ii < end; ii++) {
                char ch = buffer.charAtIndex(ii);
                switch (ch) {
                    // Quote-like characters become plain ASCII quotes so the tag parser sees
                    // normal attribute delimiters.
                    case '\u201c': // 147
                    case '\u201d': // 148
                    case 0x0094:
                        buffer.setCharAt(ii, '"');
                        break;

                    case 0x0092:
                    case '\u2018':
                    case '\u2019':
                        buffer.setCharAt(ii, '\'');
                        break;

                    case '&':
                        // only check for &lt; and &gt; if there is room for them.
                        if (ii > buffer.textLength() - 4)
                            break;
                        // Four characters are swapped for one, so end moves back by 3 to keep
                        // pointing at the same >. The length check above keeps substring(ii, ii +
                        // 4) inside the buffer.
                        if (buffer.substring(ii, ii + 4).equals("&lt;")) {
                            buffer.delete(ii, ii + 4);
                            buffer.insertChar(ii, '<');
                            end -= 3;
                            break;
                        }
                        if (buffer.substring(ii, ii + 4).equals("&gt;")) {
                            buffer.delete(ii, ii + 4);
                            buffer.insertChar(ii, '>');
                            end -= 3;
                            break;
                        }
                        break;
                }
            }

            String tagString = buffer.substring(start, end + 1);

            try {
                BaseTag tag = null;

                try {
                    // A null result means the text is not a tag. Text starting with <wr: is always
                    // treated as a tag, so it is reported as an error rather than copied.
                    tag = BaseTag.factory(tagString, depth, false, legacyVersion);
                    if (tag == null)
                        if (tagString.startsWith("<wr:"))
                            throw new TagException(TagException.UNKNOWN_TAG, "not a evsavo tag: " + tagString, null);
                        else {
                            // Not a tag: the original text stays in the buffer, to be written out
                            // later as plain text, and the search goes on just after its < (the
                            // finally block below adds the one).
                            buffer.restoreState();
                            end = start;
                            continue;
                        }

                    // each tag is given a unique id.
                    tag.setGuid(nextGuid++);

                    // copy buffer up to this tag.
                    emitText(start, end);
                    start = end + 1;
                } catch (NoSuchElementException ex) {
                    throw new TagException(10,
                            "NoSuchElementException " + ex.getMessage() + ", tag = " + tagString, null);
                } finally {
                    start = end + 1;
                    end = start;
                }

                // The tag is processed after the text before it has been written, so the tag lands
                // in the table after that text.
                processTag(tag);
            } catch (TagException ex) {
                // The error is re-raised carrying the tag text, and the whole buffer text is
                // logged.
                ex = new TagException(ex, tagString);
                logger.warn("Text: " + buffer.textBuffer, ex);
                throw ex;
            }
        }
    }

    /**
     * Process this tag.
     *
     * @param tag the tag to process
     * @throws TagException if error
     */
    private void processTag(BaseTag tag) throws TagException {

        // A tag inside any open alternate content marks it as referenced, so its fallback is used
        // at finish().
        for (Iterator iter = openAltConts.iterator(); iter.hasNext(); ) {
            AltContLocation location = (AltContLocation) iter.next();
            location.referenced = true;
        }

        // mark the textbox the tag is in.
        if (currentTextbox != null)
            currentTextbox.open = true;

        if (report != null && report.getDebugHandler() != null) {
            currentTag = (BaseTag) tag;
            Checks.check(report.getDebugHandler().isPaused());
            // The debugger is asked to stop when stepping (execute value 1) or when it is paused.
            // A reply with execute value 0 aborts the run.
            if (debugCommand.getExecute() == 1 || report.getDebugHandler().isPaused()) {
                debugCommand = report.getDebugHandler().breakoutBreakpointHit(arguments,
                        new EvsavoDocument.Tag(tag), debugDocument, new EvsavoDocument(result));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        switch (tag.getXmlType()) {
            case BaseTag.ELSE:
                tag.setLevel(depth);
                // must be inside an if
                BaseTag pair = (BaseTag) tagStack.get(depth);

                // This tag must sit directly under an open if tag at the same depth. It copies
                // that tag's enabled value, so it is disabled together with it.
                if (pair == null || pair.getXmlType() != BaseTag.IF)
                    throw new TagException(TagException.UNEXPECTED_ELSE, "", tag);

                if (pair.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", pair.getAttribute("enabled"));
                break;

            case BaseTag.END_FOREACH:
            case BaseTag.END_IF:
            case BaseTag.END_LINK:
            case BaseTag.END_SWITCH:
            case BaseTag.END_DRILL_DOWN:
                tag.setLevel(depth);
                // match start and end tags.
                BaseTag startTag = (BaseTag) tagStack.get(depth);

                // An end tag with nothing open at this depth is an error. The error type is chosen
                // by the kind of end tag.
                if (startTag == null) {
                    int excType = (tag instanceof EndIfTag ? TagException.UNEXPECTED_END_IF :
                            tag instanceof EndLinkTag ? TagException.UNEXPECTED_END_LINK :
                                    tag instanceof EndForEachTag ? TagException.UNEXPECTED_END_FOREACH :
                                            26);
                    throw new TagException(excType, depth + 1, tag);
                }

                // Start and end must pair by type: forEach 6/2, if 8/3, link 10/4, switch 21/22,
                // drillDown 24/25.
                switch (startTag.getXmlType()) {
                    case BaseTag.FOREACH:
                        if (tag.getXmlType() != BaseTag.END_FOREACH)
                            throw new TagException(TagException.UNEXPECTED_END_FOREACH, "Expected end-forEach", startTag);
                        break;
                    case BaseTag.IF:
                        if (tag.getXmlType() != BaseTag.END_IF)
                            throw new TagException(TagException.UNEXPECTED_END_IF, "Expected end-if", startTag);
                        break;
                    case BaseTag.LINK:
                        if (tag.getXmlType() != BaseTag.END_LINK)
                            throw new TagException(TagException.UNEXPECTED_END_LINK, "Expected end-link", startTag);
                        break;
                    case BaseTag.SWITCH:
                        if (tag.getXmlType() != BaseTag.END_SWITCH)
                            throw new TagException(TagException.UNEXPECTED_END_SWITCH, "Expected end-switch", startTag);
                        break;
                    case BaseTag.DRILL_DOWN:
                        if (tag.getXmlType() != BaseTag.END_DRILL_DOWN)
                            throw new TagException(24, "Expected end-drillDown", startTag);
                        break;
                    default:
                        break;
                }
                // The start tag is popped and depth drops. Example: forEach opens 1, if opens 2,
                // end-if closes 2, end-forEach closes 1.
                tagStack.remove(Integer.valueOf(depth));
                depth--;
                // The end tag takes the start tag's enabled value, so both are kept or both are
                // removed.
                if (startTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", startTag.getAttribute("enabled"));
                break;

            case BaseTag.FOREACH:
            case BaseTag.IF:
            case BaseTag.LINK:
            case BaseTag.SWITCH:
            case BaseTag.DRILL_DOWN:
                // Depth goes up before the level is set, so a block tag and its end share the same
                // level and stack key.
                depth++;
                tag.setLevel(depth);
                tagStack.put(depth, tag);
                break;

            case BaseTag.CHART:
                // Chart tags fail at once when no chart engine is loaded and a report is running.
                if (!chartsEnabled)
                    throw new IllegalArgumentException(
                            "There is no charting engine loaded - cannot use chart tags");
                break;

            case BaseTag.CASE:
                tag.setLevel(depth);
                // must be inside a switch
                BaseTag switchTag = (BaseTag) tagStack.get(depth);

                // This tag must sit directly under an open switch tag (type 21) at the same depth.
                if (switchTag == null || switchTag.getXmlType() != BaseTag.SWITCH)
                    throw new TagException(27, "", tag);

                if (switchTag.containsAttribute("enabled"))
                    tag.getAttributes().put("enabled", switchTag.getAttribute("enabled"));
                break;

            default:
                // do nothing
                break;
        }

        // remove tags that are not enabled for this run.
        if (isDisabled(tag)) {
            if (logger.isDebugEnabled())
                logger.debug("tag [" + tag.getLevel() + "] is DISABLED - " + tag.toText());
        } else {
            if (logger.isDebugEnabled())
                logger.debug("Adding tag [" + tag.getLevel() + "] " + tag.toText());
            table.add(tag);
        }
    }

    /**
     * Returns true if the tag's enabled attribute turns it off for this run.
     *
     * @param tag The tag to check.
     * @return 'true' if disabled, otherwise 'false'.
     * @throws TagException If the attribute cannot be read.
     */
    private static boolean isDisabled(BaseTag tag) throws TagException {
        if (!tag.containsAttribute("enabled"))
            return (false);

        String str = tag.getAttribute("enabled");

        // "off" always disables a tag. "engine-only" disables it when the license value is 2, and
        // "autotag-only" when the license value is not 2. Any other value leaves the tag enabled.
        if (!str.equals("off") && !(str.equals("engine-only") && ProcessReport.getLicenseFlag() == 2)
                && !(str.equals("autotag-only") && ProcessReport.getLicenseFlag() != 2))
            return (false);

        if (logger.isDebugEnabled()) logger.debug("Skipping disabled tag " + tag.toText());
        return (true);
    }

    /**
     * Write the buffered text and characters up to clipStart to the table, then move the cursor past clipEnd.
     *
     * @param clipStart Where the output stops.
     * @param clipEnd   The cursor is moved to after this position.
     */
    private void emitText(int clipStart, int clipEnd) {
        // Char elements and text are interleaved by offset. A char element whose offset is at or
        // before the cursor is written first. Text is then written up to the next char element or
        // clipStart, whichever comes first. Example: for "ab<wr:x/>cd" with the tag at 2..8, "ab"
        // is written and the cursor moves to 9.
        while (true) {
            int end;
            CombinedContent.CharPos cp = buffer.firstCharPos();
            if (cp != null) {
                if (cp.offset <= buffer.length()) {
                    table.add(cp.element);
                    buffer.removeFirstCharPos();
                    continue;
                }
                // there may already be text between this charNode and the last one.
                end = Math.min(cp.offset, clipStart);
            } else
                end = clipStart;

            // Once everything before clipStart is written, the cursor jumps past the tag. Char
            // elements that fell inside the tag text are dropped.
            if (buffer.length() >= end) {
                buffer.setCursor(clipEnd + 1);
                buffer.dropCharPosBefore(buffer.length());
                return;
            }

            String text = buffer.substring(buffer.length(), end);
            // In Excel templates a newline becomes a paragraph end. "a\n\nb" is written as text
            // "a", two line ends, then text "b".
            if (source.getHeader().isExcelTemplate() && text.indexOf('\n') != -1) {
                // Excel puts multi-lines in accells as such, it should be par's, so convert to that.
                while (text.length() > 0) {
                    int ind = text.indexOf('\n');
                    if (ind == -1) {
                        table.add(new ElementText(text));
                        break;
                    }
                    if (ind > 0)
                        table.add(new ElementText(text.substring(0, ind)));

                    for (text = text.substring(ind); text.length() > 0 && text.charAt(0) == '\n'; text =
                            text.substring(1))
                        table.add(new ElementEoln(ElementEoln.HARD));
                }
            } else
                table.add(new ElementText(text));
            buffer.setCursor(end);
        }
    }

    /**
     * End of a paragraph or character - copy out buffer.
     */
    private void flushBuffer() {
        // Writing up to the full text length empties the buffer, including trailing char elements.
        // clear() then resets offsets and the cursor to 0.
        emitText(buffer.textLength(), buffer.textLength());

        buffer.clear();
    }

    /**
     * Complete the body.
     *
     * @throws TagException If if/forEach tags were unbalanced.
     */
    @Override
    public void finish() throws TagException {
        // Leftover buffered text and tags are processed first, so their block tags count in the
        // balance check.
        processBuffer(null);

        // A non-zero depth means block tags are still open. The innermost one is named in the
        // error.
        if (depth != 0) {
            String errMsg = "Missing " + depth + " end(s) for if/forEach/switch";
            logger.warn(errMsg);
            BaseTag tag = (BaseTag) tagStack.get(depth);
            if (tag == null) {
                Checks.check();
                throw new TagException(19, depth, null);
            }
            int excType = (tag instanceof IfTag ? TagException.MISSING_END_IF :
                    tag instanceof LinkTag ? TagException.MISSING_END_LINK :
                            tag instanceof ForEachTag ? TagException.MISSING_END_FOREACH :
                                    25);
            throw new TagException(excType, depth, tag);
        }

        // if a textbox refers (direct or indirectly) to an alternate content, we need to mark that referenced.
        for (Iterator iter = textboxes.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            TextboxLocation tbLocation = (TextboxLocation) entry.getValue();

            // only textboxes that continue in another textbox and hold a tag matter.
            if (!tbLocation.textbox.getNextTextbox().isSet() || !tbLocation.open)
                continue;

            // A textbox that holds a tag and links on to another textbox marks the alternate
            // contents around that next textbox as referenced. A leading # on the link id is
            // removed.
            String id = tbLocation.textbox.getNextTextbox().getValue();
            if (id.startsWith("#")) id = id.substring(1);
            TextboxLocation nextLocation = (TextboxLocation) textboxes.get(id);
            if (nextLocation == null) {
                Checks.check();
                continue;
            }

            for (Iterator iter2 = nextLocation.altConts.iterator(); iter2.hasNext(); ) {
                AltContLocation altLocation = (AltContLocation) iter2.next();
                altLocation.referenced = true;
            }
        }

        // now add in all the AlternateContent fallbacks that are referenced.
        for (ListIterator iter = allAltConts.listIterator(allAltConts.size()); iter.hasPrevious(); ) {
            // This walks backwards, so replacing an entry does not shift the stored index of an
            // earlier entry in the same body.
            AltContLocation location = (AltContLocation) iter.previous();
            if (!location.referenced)
                continue;
            int ind = location.index;
            // The alternate content element is replaced, at the same index, by the elements of its
            // fallback body, in order.
            location.body.remove(ind);

            for (Iterator iter2 = location.content.getFallback().getElementBody().iterator(); iter2.hasNext
                    (); ) {
                Element element2 = (Element) iter2.next();
                location.body.add(ind, element2);
                ind++;
            }
        }
    }

    /**
     * Processes a template and return the result.
     *
     * @param report       the Report we are running.
     * @param source       The template to process.
     * @param inHeaderFoot passed to the constructor.
     * @param arguments    arguments passed to the debug handler.
     * @return the processed document.
     * @throws TagException          For any template error.
     * @throws DataSourceException   For any data source error.
     * @throws IOException           If I/O error.
     * @throws TemplateParseException For any error.
     */
    public static Document transform(ProcessReport report, Document source, boolean inHeaderFoot, String[] arguments)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // copy header, footer and section elements
        Document result = new Document(source.getHeader());
        TemplateTagVisitor visitor = new TemplateTagVisitor(report, source, result, inHeaderFoot);

        // The debugger is told before any element is visited. A reply with execute value 0 aborts
        // the run.
        if (report != null && report.getDebugHandler() != null) {
            visitor.debugDocument = new EvsavoDocument(source);
            visitor.arguments = arguments;
            // notify the debugger before the template is processed.
            visitor.debugCommand = report.getDebugHandler().breakoutNodesStart(arguments, visitor.debugDocument);
            if (visitor.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }

        try {
            // visit each element of the template.
            for (DocumentElementIterator iter = new DocumentElementIterator(source); iter.hasNext(); )
                iter = visitor.visit(iter.next(), iter, 0);
        } catch (TagException ex) {
            // The debugger sees the last tag and the partial result, and the exception is then
            // re-thrown unchanged.
            if (report != null && report.getDebugHandler() != null) {
                Checks.check();
                report.getDebugHandler().exceptionHit(ex, new EvsavoDocument.Tag(visitor.currentTag),
                        visitor.debugDocument, new EvsavoDocument(visitor.result));
            }
            throw ex;
        } catch (DataSourceException ex) {
            if (report != null && report.getDebugHandler() != null) {
                Checks.check();
                report.getDebugHandler().exceptionHit(ex, new EvsavoDocument.Tag(visitor.currentTag),
                        visitor.debugDocument, new EvsavoDocument(visitor.result));
            }
            throw ex;
        }

        // end of document - finish it off.
        visitor.finish();

        return (result);
    }

    private class TextboxLocation {
        private ElementTextbox textbox;
        private LinkedList altConts;
        private boolean open;

        /**
         * A textbox records the alternate contents open when it starts, meaning the ones it lies
         * inside.
         */
        private TextboxLocation(ElementTextbox textbox) {
            this.textbox = textbox;
            altConts = new LinkedList(openAltConts);
        }
    }

    private static class AltContLocation {
        private ElementAlternateContent content;
        private net.evsavo.document.ElementList body;
        private int index;
        private boolean referenced;

        private AltContLocation(ElementAlternateContent content, net.evsavo.document.ElementList body) {
            this.content = content;
            this.body = body;
            // The index is taken after the buffer is flushed and just before the alternate content
            // is added, so it is that element's slot in the body.
            this.index = body.size();
        }
    }

    /**
     * Holds cut up paragraphs. Bidi and RTL files can cut up single characters - which make it more difficult
     * to scan data for tags. This class holds "characters", ElementChar elements. Text is just passed along.
     * Single characters hold a position in the full text of the paragraph which gets fixed up as text is added
     * and deleted. The benefit is that the text can be read as a single unit.
     */
    private static class CombinedContent {
        private StringBuffer textBuffer = new StringBuffer();

        private static class CharPos {
            int offset;
            ElementChar element;

            public CharPos(int offset, ElementChar element) {
                this.offset = offset;
                this.element = element;
            }
        }

        /**
         * List of ElementChar's, in offset order.
         */
        private List charPositions = new ArrayList();

        /**
         * The position where the text goes.
         */
        private int cursor = 0;

        private int[] savedOffsets;

        private void appendChar(char ch) {
            // The cursor only moves when text is written out, so buffered text stays pending.
            textBuffer.append(ch);
            // we do not move the cursor - waiting until we delete the tag itself
        }

        private void add(String str) {
            textBuffer.append(str);
            // we do not move the cursor - waiting until we delete the tag itself
        }

        /**
         * Track the char element at the current end of the text.
         */
        private void add(ElementChar element) {
            // The offset is the text length now, so the char element sits before the next text
            // appended.
            charPositions.add(new CharPos(textBuffer.length(), element));
        }

        public char charAtIndex(int ii) {
            return this.textBuffer.charAt(ii);
        }

        /**
         * Set buffer empty and all variables to 0 and null.
         */
        private void clear() {
            textBuffer.delete(0, textBuffer.length());
            charPositions.clear();
            cursor = 0;
        }

        /**
         * Delete everything from 'from' to 'to-1'
         */
        public void delete(int from, int to) {
            // Positions up to from stay. Those inside the deleted range are removed, and later
            // ones shift back. Example: delete(2, 5) moves offset 7 to 4 and drops offset 3.
            for (int i = 0; i < charPositions.size(); ) {
                CharPos cp = (CharPos) charPositions.get(i);
                if (cp.offset <= from)
                    i++;
                else if (cp.offset < to)
                    charPositions.remove(i);
                else {
                    cp.offset -= (to - from);
                    i++;
                }
            }
            textBuffer.delete(from, to);
        }

        /**
         * Return the CharNode at offset, or null if there is not one there.
         */
        public CharPos charPosAt(int offset) {
            if (charPositions.size() == 0)
                return (null);

            // Positions are kept in ascending offset order, so the search stops at the first one
            // past the offset.
            for (Iterator iter = charPositions.iterator(); iter.hasNext(); ) {
                CharPos cp = (CharPos) iter.next();
                if (cp.offset == offset)
                    return (cp);
                if (cp.offset > offset)
                    return (null);
            }
            return (null);
        }

        /**
         * The cursor - text before it has been written out.
         */
        public int length() {
            return cursor;
        }

        public void setCursor(int offset) {
            cursor = offset;
        }

        public int indexOfString(String str) {
            return textBuffer.toString().indexOf(str);
        }

        public int indexOfChar(char ch, int start) {
            return textBuffer.toString().indexOf(ch, start);
        }

        /**
         * Insert character and adjust offsets of the input elements to match.
         */
        public void insertChar(int offset, char ch) {
            // A position at the insert point keeps its offset; only later ones move up by one.
            for (Iterator iter = charPositions.iterator(); iter.hasNext(); ) {
                CharPos cp = (CharPos) iter.next();
                if (cp.offset <= offset)
                    continue;
                cp.offset++;
            }
            textBuffer.insert(offset, ch);
        }

        /**
         * Length of the text content in buffer.
         */
        private int textLength() {
            return textBuffer.length();
        }

        /**
         * Retrieve the first CharPos in this string.
         */
        private CharPos firstCharPos() {
            if (charPositions.size() == 0)
                return (null);
            return ((CharPos) charPositions.get(0));
        }

        /**
         * Retrieve the last CharPos in this string.
         */
        private CharPos lastCharPos() {
            if (charPositions.size() == 0)
                return (null);
            return ((CharPos) charPositions.get(charPositions.size() - 1));
        }

        /**
         * Remove the first CharPos.
         */
        public void removeFirstCharPos() {
            charPositions.remove(0);
        }

        public void dropCharPosBefore(int end) {
            while (true) {
                CharPos cp = firstCharPos();
                if (cp == null || cp.offset >= end)
                    break;
                removeFirstCharPos();
            }
        }


        public void setCharAt(int offset, char ch) {
            textBuffer.setCharAt(offset, ch);
        }

        public String substring(int begin, int end) {
            return textBuffer.substring(begin, end);
        }

        private String savedText;

        public void saveState() {
            this.savedText = textBuffer.toString();
            this.savedOffsets = new int[charPositions.size()];
            for (int i = 0; i < charPositions.size(); i++) {
                CharPos cp = (CharPos) charPositions.get(i);
                savedOffsets[i] = cp.offset;
            }
        }

        public void restoreState() {
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(savedText);

            for (int i = 0; i < charPositions.size(); i++) {
                CharPos cp = (CharPos) charPositions.get(i);
                cp.offset = savedOffsets[i];
            }

            savedText = null;
            savedOffsets = null;
        }
    }
}
