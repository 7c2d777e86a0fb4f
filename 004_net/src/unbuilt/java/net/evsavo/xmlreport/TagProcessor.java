/*
 * Copies a source document body into a new one, element by element, while collecting each
 * paragraph's text and turning the <...> tags in it into tag elements. process walks a DocIterator
 * over the source, passing this processor to each element's render, and process2 is the
 * per-element callback. process2 buffers text and character elements, copies structural elements,
 * and calls append at those points to parse the buffered text. append writes the text between tags
 * through emitText, pushes tags onto the ElementStack, and tracks open tag levels in openTags.
 * flushText resets the per-paragraph state, and finish must run last to flush the remaining text
 * and check that every level was closed.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBodyHolder;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementFieldEnd;
import net.evsavo.document.ElementFieldTOC;
import net.evsavo.document.ElementFieldTag;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementText;
import net.evsavo.env.DebugTrap;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

import org.apache.log4j.Logger;

public class TagProcessor implements ElementProcessor {
    /**
     * Nesting level of the open tags.
     */
    private int nestingLevel = 0;

    /**
     * When true, errors are converted to text and returned as part of the report.
     */
    private boolean errorsAsText = false;

    /**
     * The original document.
     */
    private DocumentBody body;

    /**
     * The final document we are generating.
     */
    private ElementStack stack;

    /**
     * The current section.
     */
    private ElementSection currentSection;

    /**
     * The tags that are opened that have not been closed yet, keyed by nesting level.
     */
    private Map openTags;

    /**
     * The tag of the most recent field tag start, until its text is appended.
     */
    private String pendingFieldTag;

    /**
     * False if there is a report but no charting provider.
     */
    private boolean chartsAvailable;

    /**
     * Copied cells that start a vertical merge, keyed by the identity hash of the original cell.
     */
    private Map mergedCells;

    /**
     * The autotag formula of a cell, to be appended to the text.
     */
    private String pendingFormula;

    /**
     * Current text for this paragraph.
     */
    private StringBuffer text = new StringBuffer();

    /**
     * The characters seen in the paragraph, with their offsets in text.
     */
    private LinkedList charPositions = new LinkedList();

    /**
     * The point in the text written to the output so far.
     */
    private int emittedUpTo = 0;

    /**
     * The offset in the text up to which the text is written when it is flushed.
     */
    private int tagEnd = 0;

    private static Logger log = Logger.getLogger(TagProcessor.class);

    /**
     * With no report, charts count as available. The output stack is built over the output
     * document's body and header section, which is also the first current section.
     */
    public TagProcessor(ProcessReport report, DocumentBody source, DocumentBody document, boolean errorsAsText) {
        mergedCells = new HashMap();
        this.body = source;
        // no report means charts are assumed available.
        chartsAvailable = (report == null) || ProcessReport.getChartProvider() != null;
        stack = new ElementStack(document.getBody(), document.getHeader().getSection());
        this.errorsAsText = errorsAsText;
        openTags = new HashMap();
        currentSection = document.getHeader().getSection();
    }

    /**
     * Write the specified Element to output. This is called in sequence on every Element in the body document.
     *
     * @param e     The element to process.
     * @param iter  The iterator positioned at the element.
     * @param index An independent index.
     * @return The iterator.
     */
    public DocIterator process2(Element e, DocIterator iter, int index) throws TagException {
        // A pending cell formula is moved into the text before any element except types 3 and 6. A
        // character element that follows a cell is therefore recorded at an offset before the
        // formula text.
        switch (e.getTypeCode()) {
            case 3:
            case 6:
                break;
            default:
                if (pendingFormula != null) {
                    text.append(pendingFormula);
                    pendingFormula = null;
                }
                break;
        }

        switch (e.getTypeCode()) {
            case 2: {
                // cell
                append(iter.getContainer());
                // The deep copy goes to the output, while the merge map is keyed by the identity
                // hash of the source element.
                ElementCell cell = (ElementCell)e.copy(true);
                // A child of a vertical merge is linked to the copied first cell found by the
                // identity hash of the parent the copy reports. The first cell must therefore come
                // earlier; otherwise the lookup misses and the parent is set to null.
                if (cell.isFirstVertMerged()) {
                    mergedCells.put(new Integer(System.identityHashCode(e)), cell);
                }
                if (cell.isChildVertMerged()) {
                    cell.setVertMergeParent((ElementCell)mergedCells.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
                }
                stack.addElement(cell);
                // an autotag formula becomes text of the paragraph
                if ((cell.getCellType() == 2) && cell.getFormula().startsWith("autotag(\"") && (cell.getFormula().endsWith("\")"))) {
                    // A formula such as autotag("x") is queued as the text =autotag("x"), which
                    // append later recognizes, and the cell becomes type 0 with no formula.
                    pendingFormula = ("=" + cell.getFormula());
                    cell.setCellType(0);
                    cell.setFormula(null);
                }
                break;
            }

            // A character equal to the last one recorded is skipped, because the field-start case
            // may already have added it.
            case 3:
                // character
                if ((charPositions.size() > 0) && (((CharPos)charPositions.get(charPositions.size() - 1)).element.equals(e)))
                    break;
                add(e);
                break;

            // Fields that are not tag fields are copied unchanged after the pending text is
            // flushed.
            case 5: {
                // field start
                if (!(e instanceof ElementFieldTag)) {
                    append(iter.getContainer());
                    stack.addElement(e.copy(true));
                    break;
                }

                // Text gathered so far is flushed against the container two levels above the
                // current one. The field's first character element is then recorded, unless it is
                // already the last one.
                append(iter.getContainerAt(iter.getDepth() - 2));
                LinkedList eb = ((ElementFieldTag)e).getElementBody();
                if (eb.size() > 0) {
                    Element f = (Element)eb.getFirst();
                    if ((f instanceof ElementChar) && ((charPositions.size() == 0) || !((CharPos)charPositions.get(charPositions.size() - 1)).element.equals(f)))
                        add(f);
                }
                // The field's tag string is held until the field's own text or its end element
                // arrives. It then replaces the field's displayed text in the buffer.
                pendingFieldTag = ((ElementFieldTag)e).getTag();
                break;
            }

            case 9:
                // text
                if (iter.getContainer() != null && iter.getContainer() instanceof ElementFieldTag) {
                    if (pendingFieldTag != null) {
                        text.append(pendingFieldTag);
                        pendingFieldTag = null;
                        append(iter.getContainerAt(iter.getDepth() - 2));
                    }
                } else {
                    text.append(((ElementText)e).getText());
                }
                break;

            case 15:
            case 16:
                append(iter.getContainer());
                stack.addElement(e.copy(true));
                break;

            case 20:
                // section
                append(iter.getContainer());
                // Later header elements are attached to the most recent section.
                currentSection = new ElementSection((ElementSection)e, false);
                stack.addElement(currentSection);
                break;

            case 21: {
                // header
                ElementHeader eh = (ElementHeader)e;
                // The header's contents are merged into the current section's header at the given
                // index, and the element is also added to the output.
                currentSection.getHeader(eh.getHeaderInd()).appendElements(eh.getHeader());
                append(iter.getContainer());
                stack.addElement(e);
                break;
            }

            case 25:
                // field end
                if (((ElementFieldEnd)e).getField() instanceof ElementFieldTag) {
                    if (pendingFieldTag != null) {
                        text.append(pendingFieldTag);
                        pendingFieldTag = null;
                        append(iter.getContainerAt(iter.getDepth() - 2));
                    }
                    break;
                }

                append(iter.getContainerAt(iter.getDepth() - 2));
                stack.addElement(e);
                break;

            case 29:
                append(iter.getContainer());
                stack.addElement(e.copy(true));
                break;

            case 30:
                append(iter.getContainerAt(iter.getDepth() - 2));
                stack.addElement(e);
                break;

            default:
                append(iter.getContainer());
                stack.addElement(e);
                break;
        }

        return iter;
    }

    /**
     * Records where in the text buffer a character element sits, so emitText can write it between
     * the correct text runs.
     */
    private class CharPos {
        /**
         * The length of the text when this character was seen.
         */
        int offset;
        ElementChar element;

        public CharPos(ElementChar e) {
            offset = text.length();
            element = e;
        }
    }

    /**
     * Offsets are kept strictly increasing. A character that arrives with no new text since the
     * previous one replaces it: two characters both at offset 5 leave only the second.
     */
    private void add(Element element) {
        CharPos p = new CharPos((ElementChar)element);
        if (charPositions.size() == 0) {
            charPositions.add(p);
            return;
        }

        CharPos cp = (CharPos)charPositions.get(charPositions.size() - 1);
        if (p.offset > cp.offset)
            charPositions.add(p);
        else
            // replace the last one
            charPositions.set(charPositions.size() - 1, p);
    }


    /**
     * Parse the tags in the collected paragraph text and write the result to the output, then clear the text.
     * The text is not parsed when the container is a field tag or a TOC field.
     *
     * @param y The container of the element being processed. May be null.
     */
    private void append(ElementBodyHolder y) throws TagException {
        // Inside a tag field or a TOC field the text is written out as is, with no tag parsing.
        if ((y instanceof ElementFieldTag) || (y instanceof ElementFieldTOC)) {
            flushText();
            return;
        }

        String pt = text.toString();
        // By default everything up to the end of the buffer is written when the text is flushed.
        tagEnd = text.length();

        // For a paragraph like =autotag("<tag/>"), emittedUpTo moves past the opening wrapper and
        // tagEnd is set at the closing quote and parenthesis. The wrapper itself is never written.
        // The quoted forms are tested before the bare autotag( form.
        if (body.getHeader().isAutotagEnabled()) {
            // a paragraph that is just an autotag(...) only keeps the part between the parentheses
            String temp = pt.trim();
            if (temp.startsWith("=autotag(\"") && temp.endsWith("\")")) {
                emittedUpTo = pt.indexOf("=autotag(\"") + "=autotag(\"".length();
                tagEnd = pt.lastIndexOf("\")");
            } else if (temp.startsWith("autotag(\"") && temp.endsWith("\")")) {
                DebugTrap.check();
                emittedUpTo = pt.indexOf("autotag(\"") + "autotag(\"".length();
                tagEnd = pt.lastIndexOf("\")");
            } else if (temp.startsWith("autotag(") && temp.endsWith(")")) {
                emittedUpTo = pt.indexOf("autotag(") + "autotag(".length();
                tagEnd = pt.lastIndexOf(")");
            }
        }

        // pull all the stuff between <>
        int start = 0;
        // Each pass finds the next '<' and the first '>' after it. Without both, the loop stops,
        // and the text after the last tag is written by flushText.
        while (true) {
            start = pt.indexOf('<', start);
            int end = pt.indexOf('>', start + 1);

            // not a valid tag.
            if ((start == -1) || (end == -1)) {
                break;
            }
            // The candidate runs from '<' to '>' inclusive and is trimmed before normalization.
            StringBuffer st = new StringBuffer(pt.substring(start, end + 1).trim());

            // replace the left/right quotes and &lt; &gt;
            for (int i = 0; i < st.length(); i++) {
                switch (st.charAt(i)) {
                    case '\u0092':
                    case '\u2018':
                    case '\u2019':
                        st.setCharAt(i, '\'');
                        break;

                    case '\u0094':
                    case '\u201c':
                    case '\u201d':
                        st.setCharAt(i, '\"');
                        break;

                    case '&':
                        // replace the &lt;/&gt; with its proper value
                        if (i > st.length() - 4)
                            break;
                        if (st.substring(i, i + 4).equals("&lt;")) {
                            st.delete(i, i + 4);
                            st.insert(i, '<');
                        } else if (st.substring(i, i + 4).equals("&gt;")) {
                            st.delete(i, i + 4);
                            st.insert(i, '>');
                        }
                        break;
                }
            }
            String tag = st.toString();

            try {
                BaseTag bt;
                boolean needsText = true;
                try {
                    // The factory is given the current nesting level. A null result means the text
                    // is not a recognized tag.
                    bt = BaseTag.factory(tag, nestingLevel, false);
                    if (bt == null) {
                        // An unrecognized tag with the "wr:" prefix is an error. Any other
                        // unrecognized candidate is left in place as ordinary text.
                        if (tag.startsWith("<wr:"))
                            throw new TagException(13, tag);

                        // not a tag of ours, so it stays as text.
                        needsText = false;
                        // On this path the finally block emits nothing, so the literal stays in
                        // the buffer and is written later with the text around it. The finally
                        // block still moves start past it.
                        continue;
                    }
                } catch (TagException te) {
                    te.setParaText(text.toString());
                    throw te;
                } catch (NoSuchElementException nse) {
                    throw new TagException(10, "NoSuchElementException " + nse.getMessage());
                } finally {
                    // For a recognized tag, and for a factory error, the text before the tag is
                    // written and emittedUpTo jumps past the tag. start always moves past the '>'.
                    if (needsText)
                        emitText(start, end);
                    start = end + 1;
                }

                // Type 1 must sit directly inside an open type 8. Types 2, 3 and 4 close 6, 8 and
                // 10 in that order, while 6, 8 and 10 open a new level.
                switch (bt.getXmlType()) {
                    case 1: {
                        // must be inside an open tag of type 8
                        BaseTag tb = (BaseTag)openTags.get(new Integer(nestingLevel));
                        // The middle tag inherits its opener's "enabled" value, so it is skipped
                        // together with the opener.
                        if ((tb != null) && (tb.getXmlType() == 8)) {
                            if (tb.containsAttribute("enabled"))
                                bt.getAttributes().put("enabled", tb.getAttribute("enabled"));
                            break;
                        }
                        throw new TagException(2);
                    }

                    case 2:
                    case 3:
                    case 4: {
                        // end tags close the open tag of this level
                        BaseTag tb = (BaseTag)openTags.get(new Integer(nestingLevel));
                        // An end tag with no open tag at this level is an error that reports the
                        // level.
                        if (tb == null)
                            throw new TagException(1, nestingLevel);

                        // An open tag of any type other than 6, 8 or 10 accepts any of the three
                        // end types.
                        switch (tb.getXmlType()) {
                            case 6:
                                if (bt.getXmlType() != 2)
                                    throw new TagException(1);
                                break;
                            case 8:
                                if (bt.getXmlType() != 3)
                                    throw new TagException(1);
                                break;
                            case 10:
                                if (bt.getXmlType() != 4)
                                    throw new TagException(1);
                                break;
                            default:
                                break;
                        }

                        // The level is closed before the enabled check below, so disabled blocks
                        // still keep the nesting balanced.
                        openTags.remove(new Integer(nestingLevel));
                        nestingLevel--;
                        if (tb.containsAttribute("enabled"))
                            bt.getAttributes().put("enabled", tb.getAttribute("enabled"));
                        break;
                    }

                    case 6:
                    case 8:
                    case 10:
                        // start tags open a new level
                        nestingLevel++;
                        // Levels start at 1: a top-level opener gets 1 and an opener nested inside
                        // it gets 2.
                        bt.setLevel(nestingLevel);
                        openTags.put(new Integer(nestingLevel), bt);
                        break;

                    case 15:
                        if (!chartsAvailable)
                            throw new IllegalArgumentException("There is no charting engine loaded - cannot use chart tags");
                        break;

                    default:
                        break;
                }

                // skip this tag if it is not enabled
                if (bt.containsAttribute("enabled")) {
                    // "off" always skips the tag. "engine-only" is skipped when the license flags
                    // equal 2, and "autotag-only" is skipped when they do not. The nesting changes
                    // made above still stand for a skipped tag.
                    String v = bt.getAttribute("enabled");
                    if (v.equals("off") || (v.equals("engine-only") && (ProcessReport.getLicenseFlags() == 2)) || (v.equals("autotag-only") && (ProcessReport.getLicenseFlags() != 2))) {
                        if (log.isDebugEnabled())
                            log.debug("Skipping disabled tag " + bt.toText());
                        continue;
                    }
                }

                stack.addElement(bt);
            } catch (TagException te) {
                // With errorsAsText, an error text element takes the tag's place and parsing moves
                // on to the next tag. Otherwise the first error ends processing.
                te.setMessage(tag);
                te.setParaText(pt);
                log.warn("Text: " + pt, te);
                if (errorsAsText) {
                    stack.addElement(new ElementText("Error: " + te.getMessage()));
                    continue;
                }

                throw te;
            }
        }

        // The text after the last tag, up to tagEnd, is written here and the buffer is reset.
        flushText();
    }

    /**
     * Writes text runs and character elements from emittedUpTo up to start, in offset order, then
     * moves emittedUpTo past end. For example, with "ab<x>c" and a character at offset 1, it
     * writes "a", the character and "b", and emittedUpTo becomes 5.
     */
    private void emitText(int start, int end) {
        // write out the chars and the text up to start
        int hardNow = start;
        for (; ;) {
            int limit = hardNow;

            // flush to the start or to the character - whatever comes first
            if (charPositions.size() > 0) {
                CharPos cp = (CharPos)charPositions.getFirst();
                // A character at or before the current position is written before any further
                // text.
                if (cp.offset <= emittedUpTo) {
                    stack.addElement(cp.element);
                    charPositions.removeFirst();
                    continue;
                }

                limit = Math.min(cp.offset, limit);
            }

            if (emittedUpTo < limit) {
                stack.addElement(new ElementText(text.substring(emittedUpTo, limit)));
                emittedUpTo = limit;
                continue;
            }

            // skip the tag
            emittedUpTo = end + 1;

            // lose the chars from before the mark.
            while ((charPositions.size() > 0) && (((CharPos)charPositions.getFirst()).offset < emittedUpTo)) {
                // Characters positioned inside the skipped tag are discarded.
                charPositions.removeFirst();
            }

            return;
        }
    }

    /**
     * Flush out any pending text.
     */
    private void flushText() {
        // Passing tagEnd as both bounds writes everything up to tagEnd. Characters and text past
        // tagEnd, such as a closing autotag wrapper, are dropped by the clear below.
        emitText(tagEnd, tagEnd);

        text.delete(0, text.length());
        charPositions.clear();
        tagEnd = 0;
        emittedUpTo = 0;
    }

    /**
     * Call after calling process on all the elements in the document.
     */
    public void finish() throws TagException {
        // A null container is neither a field tag nor a TOC field, so the last paragraph is fully
        // parsed.
        append(null);
        // A positive level means some openers were never closed. The error becomes text only when
        // errorsAsText is set.
        if (nestingLevel != 0) {
            String msg = "Missing " + nestingLevel + " end(s) for if/forEach";
            log.warn(msg);
            if (!errorsAsText)
                throw new TagException(3, nestingLevel);
            stack.addElement(new ElementText(msg));
        }
    }


    /**
     * Process the document, processing any tags in text and building a new document out of that processing.
     *
     * @param report       The ProcessReport process we are creating.
     * @param docBody      The document to process.
     * @param errorsAsText true to return errors as text embedded in the document, false to raise an exception on the first error.
     * @return The synthetized document.
     */
    public static DocumentBody process(ProcessReport report, DocumentBody docBody, boolean errorsAsText) throws TagException, DataSourceException, IOException, BeanProviderException {
        // header for outgoing doc will point to the header for doc we are processing as we do not change it.
        DocumentBody out = new DocumentBody(docBody.getHeader());
        // The output document reuses the source header, and the processor writes into out through
        // its ElementStack.
        TagProcessor tp = new TagProcessor(report, docBody, out, errorsAsText);

        for (DocIterator iter = new DocIterator(docBody.getBody(), docBody.getHeader().getSection()); iter.hasNext(); ) {
            Element e = (Element)iter.next();
            // The iterator returned by render replaces the loop iterator, so an element can move
            // the walk forward.
            iter = e.render(tp, iter, 0);
        }

        // finish must follow the loop, or the last paragraph's text is never written.
        tp.finish();
        return out;
    }
}
