package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.TextUtils;
import net.evsavo.util.dataxml.DataElement;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.EvalContext;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.tagstate.rules.FormatApplier;
import org.apache.commons.lang3.StringUtils;

public class TemplateProcessor implements ReportEventSink {
    private static final Logger log = Logger.getLogger(TemplateProcessor.class);
    private static boolean debugEnabled = false;

    // Data Sources - Stack of data sources and individual sources available to macros, queries, etc.
    public DataSourceStack nodeStack;
    private ProcessReportAPI reportApi;

    /**
     * All the properties for the template and report.
     */
    private final ReportProperties properties;

    private ErrorHandler errorHandler = new ErrorHandler();


    // depth and top determine how deep the body.getTop() is.
    public int depth = 0;

    private ProcessReport processReport;

    private java.util.Locale locale;

    private DocHeader docHeader;
    private DocBody body;

    UdtUpdate[] udtUpdates;

    // dataElementStack - Stack of data elements we are writing to.
    private LinkedList<DataElement> dataElementStack;

    // Stack of tags being processed, with the state of each.
    public TagStack linkTracker = new TagStack();

    private static class VertMergeState {
        // the first cell vertically merged (the top cell in the vertical group).
        ElementCell cell;
        // the row where we first vert merged.
        int rowIndex;

        public VertMergeState(
                ElementCell firstVertParent,
                int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A top cell whose vertical span stayed below 2 never merged with another row, so its
         * merge flag is cleared. The state is then reset either way.
         */
        public void release() {
            if (cell != null && cell.getVertSpan() < 2)
                cell.clearVertMerge();
            cell = null;
        }
    }


    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;

        private int xmlType;
        private Map attributes;

        /**
         * A null tag gives xmlType 0 and an empty attribute map.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler ehandler) {
            eventHandler = ehandler;
            attributes = new HashMap();
            if (tag != null) {
                xmlType = tag.getXmlType();
                attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override
        public int getXmlType() {
            return xmlType;
        }

        @Override
        public Map getAttributes() {
            return attributes;
        }
    }


    private static class TableBounds {
        // Start and end of the last table in body. -1 if there is none.
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both bounds stay -1 when the body has no table.
         */
        public TableBounds(DocBody body) {
            ElementTable table = body.getLastTable();
            if (table != null) {
                int level = table.getLevel();
                startIndex = body.getTableStart(level);
                endIndex = body.getTableEnd(level);
            }
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }



    /**
     * Used by startBlock and endBlock to track the last paragraph and character in the text.
     */
    private static class ParaCharPair
    {
        ElementPara paragraph = null;
        ElementChar charElem = null;
    }

    /**
     * State of current link (if any).
     */
    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        /**
         * Return a copy of the values.
         */
        public static LinkState[] copyValues() {
            // Each caller gets its own array, so changes to it never reach the enum.
            return (LinkState[])(values().clone());
        }

        /**
         * Return the enum that has this name.
         */
        public static LinkState fromName(String name) {
            // Unknown names throw IllegalArgumentException; a null name throws
            // NullPointerException.
            return Enum.valueOf(LinkState.class, name);
        }
    }

    /**
     * Adds an index entry to the destination at the location defined by the source. Only
     * will work if src points to a ElementFieldIndexEntry (xe field) and target is a ElementText.
     * @param dest Body of destination to make our text change in.
     * @param src Location in the template.
     */
    private void addIndexEntry(DocBody dest, DocIterator src) {
        // Acts only when the next template element is an xe field and the output just ended with
        // text. The field is consumed from src and given that text, and src is left untouched
        // otherwise.
        if ((src.peek() instanceof ElementFieldIndexEntry) && (dest.getLastElement() instanceof ElementText)) {
            ElementFieldIndexEntry xe = (ElementFieldIndexEntry) src.nextElement();
            xe = new ElementFieldIndexEntry(xe, 3);
            ElementText text = (ElementText) dest.getLastElement();
            xe.setText(text.getText());
            dest.add(xe);
        }
    }


    /**
     * Create a new child object of the current data element in the dataElementStack.
     * @param tag The tag we are doing the data element for.
     * @param text Text content we are recording (iff TEXT enabled in dataOutput). null if we do not have
     * text with this data element.
     * @return The new data element or null if DataMode is NONE.
     * @throws DataSourceException If there is an error in the query.
     * @throws TinyException If there is an error in the XML.
     */
    private DataElement createDataElement(BaseTag tag, String text) throws DataSourceException, TinyException {
        // Data mode is a bit set. 0 means no data output, so callers must accept a null return.
        // Bit 4 copies every tag attribute, bit 2 only sets "select", and bit 1 records text.
        if (processReport.getDataMode() == 0)
            return null;

        String name = tag.getAttribute("nickname");
        // Strip one pair of square brackets: "[Total]" becomes "Total", and "[]" becomes an empty
        // string before conversion. A lone "[" is left as is.
        if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
            name = name.substring(1, name.length() - 1);
        name = TextUtils.toXmlName(name);
        if (name == null || name.length() == 0)
            name = tag.tagNodeName();

        // The new element is a child of the innermost entry, so dataElementStack must not be empty
        // here.
        DataElement element = dataElementStack.getLast().addChild(name);

        // Bit 4 takes precedence; with both 4 and 2 set, only the full attribute copy happens.
        if ((processReport.getDataMode() & 4) != 0)
            for (Object o : tag.getAttributes().entrySet()) {
                // Attribute keys and values must be Strings or the casts fail.
                Map.Entry entry = (Map.Entry) o;
                element.setAttribute((String) entry.getKey(), (String) entry.getValue());
            }
        else if ((processReport.getDataMode() & 2) != 0) {
            Assertions.trap();
            element.setAttribute("select", tag.getNode());
        }

        // The query, set, if and link tags here all pass null, so they never record text.
        if ((processReport.getDataMode() & 1) != 0 && text != null)
           element.addText(text);

        return element;
    }

    /**
     * Apply the conditional formatting to the current text.
     * @param li Previous paragraph we are on.
     * @param tag the out tag we are for.
     * @param formattedText the text to format.
     * @param rawValue the raw value from the data source.
     * @param isTemplate true to not restore the character formatting after the text.
     * @return Paragraph we are on (we may have split the char).
     */
    private DocIterator applyConditionalFormatting2(DocIterator li, OutTag tag, String formattedText, Object rawValue, boolean isTemplate) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException {
        // Declared outside the try so the catch can log the condition text.
        String property = null;
        try {
            if (!tag.containsAttribute("condition"))
                return li;

            property = tag.getAttribute("condition");
            // Grammar is "cond::formats[::stopIfTrue]" sets joined by ";;", with formats joined by
            // "//". For example "=X>5::f1//f2::true;;X<0::f3" gives two sets; the second is
            // evaluated as "=X<0". Empty tokens are kept, so ";;;;" yields empty sets that are
            // skipped.
            String[] sets = StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), ";;");
            // A blank or all-whitespace condition splits to an empty array, and the text is
            // written with no conditional formatting.
            if (sets.length == 0)
                return addText(li, formattedText);

            // preChar and postChar start as equal copies of the current character. Formats only
            // change preChar, and postChar restores the original look after the text. If no format
            // changed preChar, no character element is emitted at all.
            ElementChar preChar = new ElementChar(linkTracker.current().getChar());
            ElementChar postChar = new ElementChar(linkTracker.current().getChar());
            ElementCell cell = null;

            if (body.isInTable()) {
                cell = body.getCell(body.getCellLevel());

                // a cell with alignment 7 is reset to alignment 0
                if (cell.getAlignment() == 7)
                    cell.setAlignment((byte) 0);
            }

           for (String set1 : sets) {
                String set = set1;
                String[] conditionSet = StringUtils.splitByWholeSeparatorPreserveAllTokens(set.trim(), "::");
                if (conditionSet.length < 2) {
                    // invalid condition set - skip it
                    continue;
                }

                String condition = conditionSet[0].trim();
                String formatting = conditionSet[1].trim();
                // Only a third field equal to "true" (any case) stops evaluation. Otherwise later
                // matching sets keep adding formats to the same preChar.
                String stopIfTrue = "false";
                if (conditionSet.length >= 3)
                    stopIfTrue = conditionSet[2].trim();

                if (!condition.startsWith("=")) {
                    log.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
                    condition = "=" + condition;
                }

                MacroState wms = acquireMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null,
                        nodeStack.findByName(tag.getDatasource()), nodeStack.toArray(), locale, wms, properties);
                releaseMacroState(wms);

                if (result) {
                    String[] formatSettings = StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), "//");
                    for (String formatSetting : formatSettings) {
                        String format = formatSetting.trim();

                        FormatApplier formatProccesor = new FormatApplier();
                        // Each format gets a new context, but all share preChar and cell, so their
                        // effects accumulate.
                        EvalContext xsnvState = createXsnvState(preChar, cell);
                        formatProccesor.apply(format, tag, xsnvState, rawValue);

                        // See if applying the format gave us back a string to use
                        if (!StringUtils.isEmpty(xsnvState.pendingLiteral)) {
                            formattedText = xsnvState.pendingLiteral;
                        }
                    }

                    if (stopIfTrue.equalsIgnoreCase("true"))
                        break;
                }
            }

            if (!preChar.equals(postChar))
                li = processElement(li, preChar, true);
            li = addText(li, formattedText);
            // With isTemplate the conditional character formatting is left active after the text
            // instead of being restored.
            if (postChar != null && !isTemplate)
                li = processElement(li, postChar, true);
        } catch (Exception e) {
            log.error("applyConditionalFormatting(" + property + ")", e);
            li = addText(li, formattedText);
        }
        return li;
    }

    /**
     * Create an XSNV state.
     * @param chr Current character object.
     */
    private EvalContext createXsnvState(ElementChar chr, ElementCell cell) {
        EvalContext state = new EvalContext();
        state.currentChar = chr;
        state.currentCell = cell;
        state.locale = locale;
        state.setOwner(this);
        state.destHeader = docHeader;
        return state;
    }

    /**
     * Process a query tag.
     * @param li The current paragraph we are on.
     */
    private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TinyException {
        try {
            // addQuery reports whether a result exists. check receives TRUE or null, so null marks
            // an empty result.
            boolean resultExists = nodeStack.findByName(tag.getDatasource()).addQuery(tag, nodeStack.toArray());
            errorHandler.check(tag, resultExists ? (Boolean) true : null,
                               nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
            // remove the last " "
            removeLastSpace(li);
            createDataElement((BaseTag) tag, (String) null);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processQuery", dse);
                throw dse;
            }
        }

        return li;
    }

    /**
     * Process a "set" tag.
     * @param li The current paragraph we are on.
     */
    private DocIterator processSet(DocIterator li, SetTag tag) throws DataSourceException, TinyException{
        try {
            MacroState wms = acquireMacroState();
            nodeStack.findByName(tag.getDatasource()).addSet(tag, nodeStack.toArray(), locale, wms);
            releaseMacroState(wms);
            // After addSet, the value is read back from the report parameters under the "var" name
            // so the error handler can check it.
            Object rawValue = processReport.getParameters().get(tag.getAttribute("var"));
            errorHandler.check(tag, rawValue, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
            createDataElement((BaseTag) tag, (String) null);
            removeLastSpace(li);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processSet", dse);
                throw dse;
            }
        }

        return li;
    }

    /**
     * Process an "if" tag.
     * @param li The current paragraph we are on.
     */
    private DocIterator processIf(DocIterator li, IfTag tag) throws DataSourceException, TagException,
            TinyException, OutputLimitationException, IOException, TemplateParseException {
        // get the if info
        boolean exists;
        try {
            MacroState wms = acquireMacroState();
            exists = nodeStack.findByName(tag.getDatasource()).isIf(tag, nodeStack.toArray(), wms);
            releaseMacroState(wms);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processIf", dse);
                throw dse;
            }
            // An ignored evaluation error still consumes the block through expandBlock but creates
            // no data element and pushes nothing.
            expandBlock(tag, li, false);
            return li;
        }
        errorHandler.check(tag, exists ? (Boolean) true : null,
                                nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

        // Captured before the trailing space is removed, so the saved paragraph and character
        // reflect the body at the tag.
        ParaCharPair start = captureBlockStart();

        // come up with the element to add if we do DataXml
        DataElement elemDataXml;
        boolean removed = removeLastSpace(li);
        elemDataXml = createDataElement((BaseTag) tag, (String) null);
        if (elemDataXml != null) {
            // The result is recorded as "true"/"false" and the element is pushed so elements
            // created inside the block nest under it.
            elemDataXml.setAttribute("value", exists ? "true" : "false");     // placed on the stack
            dataElementStack.add(elemDataXml);
        }

        // For a true condition the tag stays on linkTracker and the block is processed normally
        // until its end tag. When both body top and next template element are paragraphs, the body
        // paragraph is closed so the template one does not open inside it.
        if (exists) {
            linkTracker.push(tag, false);
            if (body.getTop() instanceof ElementPara && li.peek() instanceof ElementPara)
                body.pop();
            return li;
        }

        // Record the tag stack size before the skipped block is expanded. The data element added
        // above is dropped only if nothing new was pushed meanwhile, and never the root (size must
        // stay above 1).
        final int nodeIndex = linkTracker.current().getStackSize();
        expandBlock(tag, li, removed);
        // only remove the data element we added if we have not since added an element
        if (dataElementStack != null && dataElementStack.size() > 1 && nodeIndex == linkTracker.current().getStackSize())
            dataElementStack.removeLast();

        // restore the paragraph and character from before the block if needed.
        finishBlockStart(li, start);

        // After a skipped block, drop the paragraph left holding only a character run when the
        // template is about to end a paragraph.
        if (li.peek() instanceof ElementParaEnd && body.getTop() instanceof ElementPara
                && body.getLastElement() instanceof ElementChar && body.getCurrentList().size() == 1) {
            // outside a table always remove; inside one only if something other than paragraph
            // ends follows before the end of the cell.
            boolean doRemove = true;
            if (body.isInTable()) {
                doRemove = false;
                DocIterator di = li.copy();
                while (di.hasNext()) {
                    Element next = di.nextElement();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (next instanceof ElementParaEnd)
                        continue;
                    doRemove = true;
                    break;
                }
            }

            if (doRemove) {
                body.pop();
                body.removeLast();
                body.setEmpty(true);
            }
        }

        if (body.getTop() instanceof ElementPara && li.peek() instanceof ElementPara && body.getDepth() > li.getDepth())
            body.pop();

        Assertions.check(body.getDepth() == 1 && li.peek() instanceof ElementText);

        return li;
    }

    /**
     * Capture the paragraph and character that may need to be re-inserted when the
     * block ends.
     * @return The paragraph and the first character in that paragraph (either may be null).
     */
    private ParaCharPair captureBlockStart() {
        ParaCharPair start = new ParaCharPair();

        // if body is not deep enough, make the last element the top
        if (body.getDepth() < 2) {
            body.setTop(body.getLastElement());
            body.setEmpty(false);
        }

        if (body.getDepth() >= 2) {
            // Search the list one level above the top for the nearest paragraph. If a table comes
            // first, the search stops with both fields null.
            ListBody bodyParent = body.getListAt(body.getDepth() - 2);
            for (ListIterator<Element> it = bodyParent.listIterator(bodyParent.size()); it.hasPrevious(); ) {
                Element elem = it.previous();
                if (elem instanceof ElementPara) {
                    // save the paragraph and the first run in that paragraph.
                    start.paragraph = (ElementPara) elem;
                    // Only the first character run of that paragraph is saved.
                    for (Iterator iterator = start.paragraph.getContents().iterator(); iterator.hasNext(); ) {
                        Element elem2 = (Element) iterator.next();
                        if (elem2 instanceof ElementChar) {
                            start.charElem = (ElementChar) elem2;
                            break;
                        }
                    }
                    Assertions.check(start.paragraph == null || start.charElem == null);
                    return start;
                } else if (elem instanceof ElementTable) {
                    // a table comes first - leave all null.
                    Assertions.trap();
                   break;
                }
            }
        } else
           Assertions.trap();
        Assertions.check(start.paragraph == null || start.charElem == null);
        return start;
    }

    /**
     * Finish the block by adding back in the paragraph and character that
     * were there originally.
     * @param li Position to start (end of block).
     * @param start Paragraph and character to add if necessary.
     */
    private void finishBlockStart(DocIterator li, ParaCharPair start) {
        // Re-adding is needed only when the block left the body with no open top.
        if (start.paragraph != null && body.getTop() == null) {
            ListBody bodyItems = body.getCurrentList();
            int insertTopAt = bodyItems.size();
            // scan back past marks to see if we need to add the paragraph.
            for (ListIterator it = bodyItems.listIterator(bodyItems.size()); it.hasPrevious(); ) {
                Element elem = (Element) it.previous();
                if (elem instanceof ElementMark)
                    continue;
                if (elem instanceof ElementPara) {
                    insertTopAt = -1;
                } else if (elem instanceof ElementContentControlBase) {
                	// if inside of content control, don't add another paragraph
                	insertTopAt = -1;
                } else if (elem instanceof ElementTable) {
                    insertTopAt = -1;
                } else {
                    insertTopAt = it.nextIndex() + 1;
                }
                break;
            }

            if (insertTopAt >= 0) {
                Element elemNext = li.peek();
                // The paragraph is added only when the template does not continue with its own
                // paragraph. It receives a copy of the saved character run.
                if (elemNext != null && !(elemNext instanceof ElementPara)) {
                    bodyItems.insert(insertTopAt, start.paragraph.copy(3, 0));
                    ((ElementPara) bodyItems.get(insertTopAt)).getContents().append(start.charElem.copy(3, 0));
                }
            }
        }

        // Still no top: an open body element becomes the top, otherwise copies of the saved
        // paragraph and character are appended.
        if (body.getTop() == null) {
            if (body.getLastElement() instanceof IElementBody) {
                body.setTop(body.getLastElement());
                body.setEmpty(false);
            } else {
                body.add(start.paragraph.copy(3, 0));
                body.add(start.charElem.copy(3, 0));
            }
        }
    }

    /**
     * Process the block of a tag up to its end.
     * @param li The current paragraph we are on.
     * @param elem Element that started the block.
     */
    private DocIterator endBlock(DocIterator li, BaseTag elem) throws DataSourceException, TagException,
            OutputLimitationException, IOException, TemplateParseException {
        // save the beginning paragraph and character so we can add them back in if needed.
        ParaCharPair start = captureBlockStart();

        boolean removed = removeLastSpace(li);
        expandBlock(elem, li, removed);           // process the block

        // endBlock always pops the tag and one data element, but keeps the root data element.
        linkTracker.pop();
        if (dataElementStack != null && dataElementStack.size() > 1)
            dataElementStack.removeLast();

        // restore the paragraph and character from before the block if needed.
        finishBlockStart(li, start);

        // if the paragraph before is empty and the cell has no text, remove it.
        if (body.getDepth() > 1 && body.getElementAt(body.getDepth() - 2) instanceof ElementPara) {
            ElementPara lastPara = (ElementPara) body.getElementAt(body.getDepth() - 2);
            if (lastPara.isEmpty() && li.peek() instanceof ElementParaEnd) {
                StringBuilder cellText = linkTracker.current().getCellText();
                if (cellText == null || cellText.length() == 0) {
                    // Moving the top up to the paragraph's parent and reducing depth closes the
                    // empty paragraph.
                    body.setTop(lastPara.getParent());
                    body.setDepth(body.getDepth() - 1);
                    body.setEmpty(true);
                }
            }
        }

        return li;
    }

    /**
     * We have reached an end tag. It could be one we are ending now or a child tag.
     * @param li Element in the template we are processing.
     * @return Element we are now processing or null if the end tag for the level passed in was hit.
     */
    private DocIterator handleEndOfTag(DocIterator li, BaseTag elem, int level) throws DataSourceException, TagException,
            OutputLimitationException, IOException, TemplateParseException {
        // Types 10 and 24 are closed as links. A link end is emitted only for LINK_GOOD, so an
        // empty link closes without one. The state returns to LINK_NONE so a later link tag does
        // not hit the nested-link error in processLink.
        if (linkTracker.peekEntry().getTag().getXmlType() == 10
                || linkTracker.peekEntry().getTag().getXmlType() == 24) {
            if (linkTracker.current().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            linkTracker.pop();
            linkTracker.current().setLinkState(LinkState.LINK_NONE);
            return li;
        }

        // Type 6 keeps its trailing space. In a table the scan stops at the cell end and skips
        // paragraph ends, so a cell holding only empty paragraphs after the tag keeps the space.
        if (linkTracker.peekEntry().getTag().getXmlType() != 6) {
            // remove the appended space; in a table only if something other than paragraph
            // ends follows before the end of the cell.
            boolean doRemove = true;
            if (body.isInTable()) {
                doRemove = false;
                DocIterator di = li.copy();
                while (di.hasNext()) {
                    Element next = di.nextElement();
                    if (next instanceof ElementCellEnd)
                        break;
                    if (next instanceof ElementParaEnd)
                        continue;
                    doRemove = true;
                    break;
                }
            }

            if (doRemove)
                removeLastSpace(li);
        }

        // Only types 8, 1 and 21 are popped at this point, each with its data element (the root is
        // kept).
        if (linkTracker.peekEntry().getTag().getXmlType() == 8 ||
                linkTracker.peekEntry().getTag().getXmlType() == 1 ||
                linkTracker.peekEntry().getTag().getXmlType() == 21) {
            linkTracker.pop();
            if (dataElementStack != null && dataElementStack.size() > 1)
                dataElementStack.removeLast();
        }

        checkEndForEach(elem);

        // A null return tells the caller the end tag for its level was hit.
        if (elem.getLevel() <= level)
            return null;

        // if body is no longer correct, clean it up.
        if (body.getTop() == null && !(li.peek() instanceof IElementBody) && !(li.peek() instanceof ElementTable)
                && body.getLastElement() instanceof ElementPara) {
            body.setTop(body.getLastElement());
            body.setEmpty(false);
        }

        return li;
    }

    /**
     * Process a "link" tag.
     * @param li The current paragraph we are on.
     */
    private DocIterator processLink(DocIterator li, LinkTag tag) throws TagException, DataSourceException,
            TinyException, OutputLimitationException, IOException, TemplateParseException {
        // get the info on the link
        String val;
        try {
            val = nodeStack.findByName(tag.getDatasource()).getLink(tag, nodeStack.toArray());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processLink", dse);
                throw dse;
            }
            return li;
        }

        // come up with the element to add
        DataElement elemDataXml = createDataElement((BaseTag)tag, (String)null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("value", val);     // but the value is not put on stack

        // Links cannot nest; opening one while another is in progress raises TagException 9.
        if (linkTracker.current().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        // A null or empty value, including an empty bookmark name, gives LINK_EMPTY. The tag is
        // pushed but no link element is written.
        if (val == null)
            val = "";
        String typ = tag.getAttribute("type");
        // Only the exact type "bookmark" is treated as a bookmark.
        boolean isBookmark = (typ != null && typ.equals("bookmark"));
        if (isBookmark)
            val = toBookmarkName(val);

        if (val.length() == 0) {
            linkTracker.current().setLinkState(LinkState.LINK_EMPTY);
            linkTracker.push(tag, false);
            return li;
        }

        // The second argument is 1 for bookmarks and 0 for other links.
        ElementLink link = new ElementLink(val,
                (isBookmark ? 1 : 0));
        li = processElement(li, link, true);
        linkTracker.current().setLinkState(LinkState.LINK_GOOD);
        linkTracker.push(tag, false);
        return li;
    }


}
