/*
 * Walks the elements of a template document and builds a filled-in copy: plain elements are copied
 * onto an ElementStack, while tags of the datasource named by bodyDatasource are evaluated against
 * a chain of datasource nodes (innermost last) and replaced by text, pictures, links or repeated
 * content. applyDatasource creates the processor, passes it with the iterator to each element's
 * render, and then calls finish to check that every block was closed and to close the nodes. Open
 * forEach, if, else and link blocks are held as TagStates on the current StackRun in runs, which
 * also carries the paragraph and char in effect; importState carries display= outcomes forward to
 * the next paragraph. Matrix tags expand a template table by iterating its ColumnTags and RowTags,
 * and import and template out tags merge another template's fonts, styles, lists and images into
 * this document.
 */
package net.evsavo.xmlreport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.BeanResult;
import net.evsavo.bean.StatelessBeanProviderImpl;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.GaugeDefinition;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.NamedStream;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.DocumentModel;
import net.evsavo.document.Element;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Style;
import net.evsavo.document.Validator;
import net.evsavo.document.Worksheet;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.CellReferences;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.ColumnTag;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.HtmlTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.MatrixTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.RowTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Applies a datasource to a template document. The tags of the datasource are evaluated
 * (text tags as well as the flow tags forEach/if/else and their end tags) and the resulting
 * document is built up on an element stack.
 */
public class DataSourceTagProcessor
        implements ElementProcessor {
    /**
     * Chain of datasource nodes, root first; the last entry is the context that tags are evaluated
     * in, and the whole array is handed to the node so outer items stay reachable. pushNode and
     * popNode replace the array with a new one, one entry longer or shorter, rather than changing
     * it in place.
     */
    private DataSourceNode[] nodes;
    /**
     * Source of the locale, debug mode, report type and base directory. In debug mode most failing
     * tags are written into the output as marker text instead of being thrown.
     */
    private ProcessReportAPI api;
    /**
     * Locale used to format values. It comes from api when one is given, otherwise from the
     * document's default character properties.
     */
    private Locale locale;
    /**
     * Provider we are fulfilling through.
     */
    DataSourceProvider provider;
    /**
     * Name of the datasource this processor handles. Tags of other datasources are passed through.
     */
    private String bodyDatasource = "";
    /**
     * Document we are working on.
     */
    private DocumentModel doc;
    /**
     * Stack that the output is built on.
     */
    private ElementStack stack;
    /**
     * Result of the last display= test. 0=not looking, 1=displayed, 2=not displayed.
     */
    private int importState;

    /**
     * Beans passed to the report, keyed by the bean= attribute of function, out, forEach and if
     * tags. When this is null, bean= attributes are not looked at.
     */
    private Map beanProviders = null;

    /**
     * Default dpi that images (imports/bitmaps) are assumed to have if it cannot be read from the image itself.
     */
    private int defaultDpi = 96;

    /**
     * Default dpi that charts are assumed to have.
     */
    private int defaultChartDpi = 300;

    /**
     * Logger to track errors/debugging.
     */
    private static Logger log = Logger.getLogger(DataSourceTagProcessor.class);
    /**
     * Stack of partial paragraph/char definitions.
     */
    private ArrayList runs = new ArrayList();
    /**
     * Current section (updated when we hit a section element).
     */
    private ElementSection currentSection;

    /**
     * Last Worksheet element emitted, or the one created by a sheet break. While it is set, widths
     * of added columns are copied into it and each forEach iteration records a cell range on it.
     */
    private Worksheet worksheet;
    /**
     * Copies of vertically merged first cells, keyed by the identity of the original cell, used
     * to point the copied child cells at their copied parent.
     */
    private Map cellMap = new HashMap();

    /**
     * Set only when the provider is a RecorderDataSource. Imports then go through the recorder
     * node: while recording the file is read and passed through it, on playback the node supplies
     * the data alone.
     */
    private RecorderDataSource recorder;
    /**
     * Used in place of an out tag's bean that cannot be found, so playback of a recording does not
     * fail on beans that are not present.
     */
    private BeanProvider defaultBean;

    /**
     * State of one level of output: current paragraph/char, pending text and the open tags.
     */
    static class StackRun {
        /**
         * Paragraph that we are adding text/properties to.
         */
        private ElementPara para = null;
        /**
         * Character that we are adding text/properties to.
         */
        private ElementChar ch = null;
        /**
         * Text of the current paragraph. Only used for debugging.
         */
        private StringBuffer pending = new StringBuffer();
        /**
         * Pending (not yet written) text.
         */
        private StringBuffer text = new StringBuffer();
        /**
         * Link state: 0=no link, 1=link open, -1=link with an empty target.
         */
        private int listLevel = 0;
        /**
         * Stack of tags. Used to see if we are in a block (for each, if, etc) and
         * to know what type it is (to know what to do when it is closed).
         */
        private ArrayList states = new ArrayList();

        /**
         * States are used as a stack: push adds at the end, and peek and pop work on the last one
         * added.
         */
        public void push(TagState ts) {
            states.add(ts);
        }

        public void pop() {
            // Removing from an empty list throws IndexOutOfBoundsException, so callers pop only a
            // state they pushed.
            states.remove(states.size() - 1);
        }

        public TagState peek() {
            return (TagState) states.get(states.size() - 1);
        }

        public boolean hasStates() {
            return (states.size() > 0);
        }

        public ElementPara getPara() {
            return para;
        }

        public void setPara(ElementPara newPara) {
            para = newPara;
        }

        public ElementChar getChar() {
            return ch;
        }

        public void setChar(ElementChar newChar) {
            ch = newChar;
        }

        /**
         * Returns the collected text without clearing it; clearPending has to be called
         * separately.
         */
        public String takePending() {
            return pending.toString();
        }

        public void appendPending(String str) {
            pending.append(str);
        }

        public void clearPending() {
            pending.delete(0, pending.length());
        }

        /**
         * Like takePending, this leaves the buffer as it is, so emit calls clearText right after
         * writing the text out.
         */
        public String takeText() {
            return text.toString();
        }

        public void appendText(String str) {
            text.append(str);
        }

        public void clearText() {
            text.delete(0, text.length());
        }

        public int getListLevel() {
            return listLevel;
        }

        public void setListLevel(int state) {
            listLevel = state;
        }
    }

    /**
     * When starting a new tag, push in a new StackRun.
     *
     * @param enclosing true if the new run starts with the paragraph and char of the current run.
     */
    private void pushRun(boolean enclosing) {
        // With enclosing false the new run has no paragraph or char until one is emitted.
        // importTemplate passes true so the imported content continues with the current paragraph
        // and character formatting.
        StackRun run = new StackRun();
        if (enclosing) {
            run.setPara(currentRun().getPara());
            run.setChar(currentRun().getChar());
        }
        runs.add(run);
    }

    /**
     * When finishing a tag, pop out the current StackRun.
     */
    private void popRun() throws TagException {
        // A state still open at this level means a forEach, if, else or link opened inside the run
        // never reached its end. Error 3 names the innermost open tag, the last one pushed.
        if (currentRun().hasStates())
            throw new TagException(3, "No matching end for tag " + currentRun().peek().getTag().toText());
        runs.remove(runs.size() - 1);
    }

    /**
     * @return the current StackRun.
     */
    private StackRun currentRun() {
        // The constructor pushes the bottom run and finish pops it; pushRun and popRun add and
        // remove levels in between.
        return (StackRun) runs.get(runs.size() - 1);
    }

    /**
     * One open block on a StackRun: the tag, whether its else and end tags pass through unchanged,
     * and the per-iteration state a forEach needs for reopening tables and restarting numbered
     * lists.
     */
    static class TagState {
        /**
         * Actual tag.
         */
        BaseTag tag;
        /**
         * True if the matching else/end tags are passed through unprocessed.
         */
        boolean flag;
        /**
         * Set between forEach iterations so a table continued by the next iteration is reopened.
         */
        boolean ended;
        /**
         * Set for a forEach with restart="true" - numbered lists get a new list per iteration.
         */
        boolean keyed;
        /**
         * Only for a keyed ForEachTag: key = Integer = index of original list, value = new index.
         */
        Map cache;

        /**
         * Used for if, else, link and flagged blocks; ended and keyed stay false and no cache is
         * made.
         */
        TagState(BaseTag tag, boolean flag) {
            this.tag = tag;
            this.flag = flag;
        }

        /**
         * keyed comes from restart="true" on the forEach; only a keyed state gets a cache, so
         * mapIndex may only be called when isKeyed is true.
         */
        TagState(ForEachTag tag, boolean flag, boolean keyed) {
            this.tag = tag;
            this.flag = flag;
            this.ended = false;
            this.keyed = keyed;
            if (keyed)
                cache = new HashMap();
        }

        public BaseTag getTag() {
            return tag;
        }

        public boolean isFlag() {
            return flag;
        }

        public boolean isEnded() {
            return ended;
        }

        public void setEnded(boolean ended) {
            // processForEach sets this to true between iterations and emit sets it back to false
            // on the first element of the next iteration.
            this.ended = ended;
            // clear out the cached lists.
            if (cache != null) cache.clear();
        }

        public boolean isKeyed() {
            return keyed;
        }

        public int mapIndex(DocumentModel doc, int index) {
            // The first paragraph of a numbered list met in an iteration duplicates the list in
            // the document and caches the new index; later paragraphs of that list in the same
            // iteration reuse it. Example: list 4 may map to a new list 9, and once setEnded
            // clears the cache the next iteration gets another duplicate.
            Integer newIndex = (Integer) cache.get(new Integer(index));
            if (newIndex != null)
                return newIndex.intValue();
            int duplicate = doc.duplicateList(index);
            cache.put(new Integer(index), new Integer(duplicate));
            return duplicate;
        }
    }

    /**
     * Push the tag and its result onto the stack so we can find our position.
     *
     * @param tag  tag being handled.
     * @param flag see flag.
     */
    private void pushTag(BaseTag tag, boolean flag) {
        // Tags of other datasources, the forEach that iterate builds, and forEach or if tags that
        // failed in debug mode are pushed with flag true; if, else and link blocks handled here
        // use false.
        currentRun().push(new TagState(tag, flag));
    }

    private void pushForEach(ForEachTag tag, boolean flag, boolean keyed) {
        currentRun().push(new TagState(tag, flag, keyed));
    }

    private void popTagState() {
        currentRun().pop();
    }

    /**
     * @return the current tag pushed on via one of the push methods above, null if none.
     */
    private TagState currentTagState() {
        if (!currentRun().hasStates())
            return null;
        return currentRun().peek();
    }

    /**
     * @return the current DataSourceNode.
     */
    private DataSourceNode currentNode() {
        // The innermost node. Each forEach item or matrix row/column item is pushed here while its
        // body runs, so expressions resolve against that item.
        return nodes[nodes.length - 1];
    }

    /**
     * @param provider       Datasource provider that we are fulfilling for.
     * @param newDoc         document the output is written to.
     * @param bodyDatasource name of the datasource handled by this processor.
     * @param api            if not null, parameters for running the template (e.g. debug mode).
     * @param beans          beans if any were passed to the report.
     * @throws DataSourceException
     */
    public DataSourceTagProcessor(DataSourceProvider provider, DocumentBody newDoc,
                                  String bodyDatasource, ProcessReportAPI api, Map beans)
            throws DataSourceException {
        this.beanProviders = beans;
        importState = 0;
        // The header model of the output document; fonts, styles, lists, images and hyperlinks
        // found while processing are added to it.
        doc = newDoc.getHeader();
        // Output is collected into the new body's element list, starting in the header's section.
        stack = new ElementStack(newDoc.getBody(), newDoc.getHeader().getSection());
        this.api = api;
        this.provider = provider;
        this.bodyDatasource = bodyDatasource;
        // With no api the locale falls back to the first locale of the document's character
        // properties.
        locale = (api != null ? api.getLocale() : doc.getCharProps().getLocale(0).getValue());
        // The node chain starts with only the provider's root node; finish closes every node left
        // in the chain.
        nodes = new DataSourceNode[1];
        nodes[0] = provider.getRootNode();

        // Property values replace the 96 and 300 dpi defaults; a value that is not an integer
        // makes the constructor throw NumberFormatException.
        String dpi = LocaleUtil.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
            defaultDpi = Integer.parseInt(dpi);
        dpi = LocaleUtil.getProperty("default.chart.dpi");
        if (dpi != null && dpi.length() > 0)
            defaultChartDpi = Integer.parseInt(dpi);

        // create the top level StackRun we will use for the doc body text.
        pushRun(false);
        currentSection = newDoc.getHeader().getSection();

        // Playing back or recording needs a bean that answers bean tags when no bean of the
        // requested name was passed.
        if (provider instanceof RecorderDataSource) {
            recorder = (RecorderDataSource) provider;
            defaultBean = new FakeBean();
        }
    }

    /**
     * How \n in out text is handled: 2=new paragraph (default), 1=line break, 0=ignore.
     */
    private static int expandMode = 2;

    /**
     * If true, imported templates use the headers of the current section.
     */
    private static boolean ignoreImportHeader = true;

    static {
        // Any value other than newline or ignore, including paragraph and true, leaves expandMode
        // at 2. Example: expand.out.text=NewLine is lowercased to newline and gives mode 1.
        String mode = LocaleUtil.getPropertyOrDefault("expand.out.text", "paragraph").toLowerCase();
        if (mode != null && mode.length() != 0 && !mode.equals("paragraph") && !mode.equals("true"))
            if (mode.equals("newline"))
                expandMode = 1;
            else if (mode.equals("ignore"))
                expandMode = 0;
        // Only the value false, compared after lowercasing, stops imported templates from taking
        // the current section's headers.
        String ignoreHeader = LocaleUtil.getPropertyOrDefault("ignore.import.header", "true").toLowerCase();
        if (ignoreHeader != null && ignoreHeader.equals("false"))
            ignoreImportHeader = false;
    }

    /**
     * Handles one element of the template and returns the iterator to go on with. Elements that
     * are not tags (type code other than 11) are copied through emit; tags are either passed
     * through unchanged, when they belong to another datasource or close a flagged block, or
     * dispatched by XML type. processEndTag can return null, which ends the loop of the caller
     * rendering that level.
     */
    public DocIterator process2(Element element, DocIterator iter, int depth)
            throws TagException, DataSourceException, IOException, BeanProviderException {
        if (element.getTypeCode() != 11) {
            switch (element.getTypeCode()) {
                // A new table gets a fresh TableData, so row and column tags inside it can tell
                // whether a matrix tag claimed the table.
                case 15:
                    iter.setData(new TableData());
                    break;
                // Codes 21 and 22 open and close a StackRun level around their content; popRun
                // throws if a block opened inside it is still open.
                case 21:
                    pushRun(false);
                    break;
                case 22:
                    popRun();
                    break;
            }
            // importState 2 means a display= test failed since the last paragraph and none passed.
            // The paragraph and char then at the end of the list held only the skipped tag and are
            // dropped. Every paragraph resets importState to 0 so the next paragraph starts a new
            // test.
            if (element instanceof ElementPara) {
                // remove the para/char left over from a tag that was not displayed.
                if ((importState == 2) && (stack.currentList().size() >= 2)
                                && (stack.currentList().getLast() instanceof ElementChar)
                                && (stack.currentList().get(stack.currentList().size() - 2) instanceof ElementPara)) {
                    stack.currentList().removeLast();
                    stack.currentList().removeLast();
                    currentRun().setPara(null);
                }
                importState = 0;
            }
            return emit(iter, element, true);
        }

        BaseTag tag = (BaseTag) element;
        switch (tag.getXmlType()) {
            // Else (1) and end tags (2 to 4) of a block opened with flag true are copied
            // unchanged. An end tag also closes that block, while an else keeps it open for the
            // end tag that follows.
            case 1:
            case 2:
            case 3:
            case 4:
                if (currentTagState().isFlag()) {
                    if (tag.getXmlType() != 1)
                        popTagState();
                    return emit(iter, element, true);
                }
                break;
            default:
                // Tags of this processor's datasource leave the switch and go on to validation and
                // dispatch below.
                if (tag.getDatasource().equals(bodyDatasource))
                    break;
                // a tag of another datasource is passed through - it is handled when that datasource is applied.
                switch (tag.getXmlType()) {
                    // forEach, if and link tags of another datasource open a flagged block, so
                    // their else and end tags are passed through as well.
                    case 6:
                    case 8:
                    case 10:
                        pushTag(tag, true);
                        break;
                    // A matrix tag of another datasource is still checked to sit in cell [0,0].
                    // Marking the table as a matrix lets row and column tags of this datasource
                    // inside the same table pass through instead of failing.
                    case 16:
                        if (!stack.hasCurrentFlag() || (stack.getCurrentIndex() != 0) || (stack.currentOffset() != 0))
                            throw new TagException(18, "Matrix tag must be in cell [0,0]");
                        ((TableData) iter.getData()).isMatrix = true;
                        break;
                }
                return emit(iter, element, true);
        }
        // Only tags of this processor's datasource reach the provider's validation.
        provider.validateTag(tag);

        if (log.isDebugEnabled()) log.debug("Applying tag " + tag.toText());

        switch (tag.getXmlType()) {
            case 1:
                return processElse(iter, tag);
            case 2:
            case 3:
            case 4:
                return processEndTag(iter, tag, depth);
            case 5:
                return processEscape(iter, (EscapeTag) tag);
            case 6:
                return processForEach(iter, (ForEachTag) tag);
            case 7:
                return processHtml(iter, (HtmlTag) tag);
            case 8:
                return processIf(iter, (IfTag) tag);
            case 9:
                return processImport(iter, (ImportTag) tag);
            case 10:
                return processLink(iter, (LinkTag) tag);
            case 11:
                return processQuery(iter, (QueryTag) tag);
            case 12: {
                // check to see if it is actually a tag for a merged bitmap or template.
                if (tag.getAttribute("type").equals("BITMAP"))
                    return processBitmap(iter, (OutTag) tag);
                // Types other than BITMAP, TEMPLATE and the report extensions are ordinary values
                // handled by processOut.
                if (!tag.getAttribute("type").equals("TEMPLATE") && !isReportExtension(tag.getAttribute("type")))
                    return processOut(iter, (OutTag) tag);
                DebugTrap.checkIf(!tag.getAttribute("type").equals("TEMPLATE"));
                // A TEMPLATE or report-extension type reads a named stream from the node; its
                // content is a template imported below.
                NamedStream ns = currentNode().getOutStream((OutTag) tag, nodes);
                InputStream stream = ns.getStream();
                String name = ns.getName();
                // text is non-null only when the stream has bytes available, so display tests
                // treat an empty or missing stream like a null value.
                String text = (stream != null && stream.available() != 0 ? "fake" : null);

                // handle display parameter to see if are to output.
                String display = (tag.containsAttribute("display") ? tag.getAttribute("display")
                                                : (text == null ? "notEmpty" : ""));
                // applyDisplay returns null when the tag is to be output; the template is then
                // imported inline, with its leading and trailing paragraphs stripped.
                if (applyDisplay(display, text, iter) == null)
                    return importTemplate(iter, stream, true, name);
                return iter;
            }
            case 13:
                return processFunction(iter, (FunctionTag) tag);
            case 14:
                return applySetTag(iter, (SetTag) tag);
            case 15:
                return processChart(iter, (ChartTag) tag);
            case 16:
                return processMatrix(iter, (MatrixTag) tag);
            case 17:
                // Row tags (and column tags below) are only accepted inside a table that a matrix
                // tag marked; there they are copied unchanged.
                if (((TableData) iter.getData()).isMatrix)
                    return emit(iter, element, true);
                throw new TagException(18, "Row tag must be within a matrix tag's table");
            case 18:
                if (((TableData) iter.getData()).isMatrix)
                    return emit(iter, element, true);
                throw new TagException(18, "Column tag must be within a matrix tag's table");
            case 20:
                return processGauge(iter, (GaugeTag) tag);
            // Any XML type not listed here is rejected with error 13.
            default:
                throw new TagException(13, "tag type: " + tag.getXmlType());
        }
    }

    /**
     * Add an element to the output stack.
     *
     * @param flushText true to first write out any pending text.
     */
    private DocIterator emit(DocIterator iter, Element element, boolean flushText) {
        // An ended state means resolveCell just wound the stack back after a forEach iteration.
        // The flag is cleared on the first element of the next iteration, whatever its type.
        if (currentTagState() != null && currentTagState().isEnded()) {
            currentTagState().setEnded(false);
            // the table continues from the previous iteration - reopen it.
            if (element.getTypeCode() == 15) {
                Element last = stack.peekElement();
                // If the next iteration starts with the same table that the stack ends with, the
                // stack re-enters that table instead of adding a second one, so the new rows
                // extend the existing table.
                if (last != null && last instanceof ElementTable && element.equals(last)) {
                    stack.pushTable((ElementTable) last);
                    return iter;
                }
            }
        }
        // resolveCell passes flushText false so the restored paragraph and char are placed without
        // writing pending text before them.
        if (flushText) {
            String text = currentRun().takeText();
            if (text != null && text.length() > 0) {
                currentRun().clearText();
                stack.addElement(new ElementText(text));
            }
        }
        switch (element.getTypeCode()) {
            case 2:
                // Cells go through copyCell so vertically merged children point at the copied
                // parent. Text still pending (only possible when flushText is false) is dropped
                // rather than carried into the new cell.
                element = copyCell(element);
                currentRun().clearText();
                break;
            case 3: {
                // A char equal to the one already on top is skipped; a different one replaces it,
                // so two chars are never left next to each other at the top of the list.
                Element last = stack.peekElement();
                if (last instanceof ElementChar) {
                    if (last.equals(element))
                        return iter;
                    stack.getLastElement();
                }
                // When the iterator has no section, a char is dropped if no text, paragraph or
                // table comes before it in the current list. Example: a list holding only a tab
                // gets no char.
                if (iter.getSection() == null) {
                    // skip the char if nothing has been written yet.
                    boolean hasContent = false;
                    ListIterator it = stack.currentList().listIterator(stack.currentList().size());
                    while (it.hasPrevious()) {
                        Element prev = (Element) it.previous();
                        if (prev instanceof ElementText || prev instanceof ElementPara
                                        || prev instanceof ElementTable) {
                            hasContent = true;
                            break;
                        }
                    }
                    if (!hasContent)
                        return iter;
                }
                // The run tracks this char so later text, tabs and new paragraphs copy its
                // formatting.
                currentRun().setChar((ElementChar) element);
                break;
            }
            case 5:
            case 16:
            case 29:
                element = element.copy(false);
                break;
            case 6: {
                // The pending text is collected by emitText only while debug logging is on, so it
                // is logged and cleared only in that case.
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + currentRun().takePending());
                    currentRun().clearPending();
                }
                element = element.copy(false);
                currentRun().setPara((ElementPara) element);
                currentRun().getPara().getProps().setHeader(doc);
                // remove chars at the end that do not follow a paragraph.
                LinkedList list = stack.currentList();
                // Chars are removed from the end until the last element is not a char or a char
                // directly follows a paragraph. Example: [para, char, char] loses one char and
                // stops at [para, char], while [text, char] loses its char.
                while (list.size() > 0 && ((Element) list.getLast()).getTypeCode() == 3
                                && (list.size() <= 1 || ((Element) list.get(list.size() - 2)).getTypeCode() != 6))
                    list.removeLast();
                // In a forEach with restart="true", every numbered list a paragraph uses is mapped
                // to a copy made for the current iteration, so its numbering starts again;
                // unnumbered lists keep their index.
                if (currentRun().getPara().getListIndex().isSet()) {
                    TagState state = currentTagState();
                    if (state != null && state.isKeyed()
                                    && doc.getList(currentRun().getPara().getListIndex().getValue()).isNumbered()) {
                        int index = state.mapIndex(doc, currentRun().getPara().getListIndex().getValue());
                        currentRun().getPara().getListIndex().setValue(index);
                    }
                }
                break;
            }
            case 9: {
                if (log.isDebugEnabled())
                    currentRun().appendPending(((ElementText) element).getText());
                // Consecutive text is merged into the ElementText already on top of the stack; the
                // incoming element is then not stored at all.
                Element last = stack.peekElement();
                if (last instanceof ElementText) {
                    ((ElementText) last).append(((ElementText) element).getText());
                    return iter;
                }
                element = element.copy(false);
                break;
            }
            case 15:
                // For template type 10 only, a table is flagged when its last row has no cells, or
                // when the first cell of that row holds exactly three elements with an
                // EndForEachTag third. The flag lets code 17 drop that row if it comes out empty.
                trailingEmpty = false;
                if (doc.getTemplateType() == 10) {
                    ElementTable table = (ElementTable) element;
                    if (table.getNumRows() > 0) {
                        ElementRow lastRow = table.getLastRow();
                        if (lastRow.getNumCells() == 0)
                            trailingEmpty = true;
                        else {
                            LinkedList body = lastRow.getCell(0).getBody();
                            if (body.size() == 3 && body.get(2) instanceof EndForEachTag)
                                trailingEmpty = true;
                        }
                    }
                }
                element = element.copy(false);
                break;
            case 17: {
                Map firstCells = new HashMap();
                ElementTable table = stack.currentTable();
                // Walks the table being finished on the stack in row-major order: first and last
                // flags are reset from the column position, and a vertically merged child whose
                // parent was not met earlier in this walk becomes a standalone cell with the
                // parent's horizontal merge and a new empty paragraph and char.
                for (int r = 0; r < table.getNumRows(); r++) {
                    ElementRow row = table.getRow(r);
                    for (int c = 0; c < row.getNumCells(); c++) {
                        ElementCell cell = row.getCell(c);
                        cell.setFirstCell(c == 0);
                        cell.setLastCell(c == row.getNumCells() - 1);
                        if (cell.isFirstVertMerged())
                            firstCells.put(cell, cell);
                        // the merge parent was not output - the cell stands on its own.
                        if (cell.isChildVertMerged() && firstCells.get(cell.getVertMergeParent()) == null) {
                            ElementCell parent = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(parent.getNumHorzMerge());
                            ElementPara para = new ElementPara(doc);
                            cell.addBody(para);
                            cell.addBody(new ElementChar(para));
                        }
                    }
                }
                // For worksheets, rows wider than the worksheet's known widths get widths for
                // their extra columns from the original column of each cell's source. Example: a
                // row of 5 cells in a table with 3 cell widths sets the widths of columns 3 and 4
                // from their source cells.
                if (worksheet != null) {
                    for (int r = 0; r < table.getNumRows(); r++) {
                        ElementRow row = table.getRow(r);
                        if (row.getNumCells() > worksheet.getNumColWidths()) {
                            for (int c = table.getProps().getCellWidths().length; c < row.getNumCells(); c++) {
                                ElementCell cell = row.getCell(c);
                                Worksheet.ColWidth width = worksheet.getColWidth(cell.getSourceCell().x);
                                worksheet.setColWidth(c, width.getType(), width.getWidth());
                            }
                        }
                    }
                }
                // drop a last row that only held the end of a forEach and came out empty.
                if (trailingEmpty && table.getNumRows() > 0) {
                    ElementRow lastRow = table.getLastRow();
                    for (int c = 0; c < lastRow.getNumCells(); c++) {
                        LinkedList body = lastRow.getCell(c).getBody();
                        // The row is kept if any cell holds something other than nothing or
                        // exactly a paragraph plus one more element; a row whose cells are all
                        // empty or [para, char] is deleted.
                        if (body.size() != 0 && (body.size() != 2 || !(body.getFirst() instanceof ElementPara))) {
                            trailingEmpty = false;
                            break;
                        }
                    }
                    if (trailingEmpty) {
                        table.deleteRows(table.getNumRows() - 1, 1);
                        trailingEmpty = false;
                    }
                }
                Validator.validateTable(doc, table);
                break;
            }
            case 19:
                currentRun().clearText();
                break;
            case 20:
                // A section is copied and becomes the current section, which later headers, page
                // breaks and imports start from.
                element = new ElementSection((ElementSection) element, false);
                currentSection = (ElementSection) element;
                break;
            case 21: {
                ElementHeader header = (ElementHeader) element;
                // Header content is also stored in the matching header slot of the current
                // section; the header element itself is still added to the output.
                currentSection.getHeader(header.getHeaderInd()).setContent(header.getHeader());
                break;
            }
            case 23:
            case 24:
                element = element.copy(false);
                break;
            case 28:
                // The worksheet element itself, not a copy, is tracked and added, so later
                // renaming and column widths change the element in the output.
                worksheet = (Worksheet) element;
                break;
        }
        stack.addElement(element);
        switch (element.getTypeCode()) {
            case 17: {
                // count the vertical merges and mark the last cell of each merge.
                ElementTable table = (ElementTable) stack.peekElement();
                Map lastChildren = new HashMap();
                // Each first cell of a merge restarts at 1 and each child adds 1 to its parent.
                // lastChildren keeps, per parent identity, the child met last in row-major order,
                // and that child is marked last. Example: a parent with two children below ends
                // with numVertMerged 3 and only the lower child marked last.
                for (int r = 0; r < table.getNumRows(); r++) {
                    ElementRow row = table.getRow(r);
                    for (int c = 0; c < row.getNumCells(); c++) {
                        ElementCell cell = row.getCell(c);
                        if (cell.isFirstVertMerged())
                            cell.setNumVertMerged(1);
                        else if (cell.isChildVertMerged()) {
                            ElementCell parent = cell.getVertMergeParent();
                            parent.setNumVertMerged(parent.getNumVertMerged() + 1);
                            lastChildren.put(new Integer(System.identityHashCode(parent)), cell);
                            cell.setLastVertMerged(false);
                        }
                    }
                }
                for (Iterator it = lastChildren.values().iterator(); it.hasNext(); )
                    ((ElementCell) it.next()).setLastVertMerged(true);
                break;
            }
        }
        return iter;
    }

    /**
     * Copy a cell, linking a vertically merged child to the copy of its parent.
     */
    private ElementCell copyCell(Element element) {
        // cellMap is keyed by the identity of the template cell, so a child met later looks up the
        // copy made for its template parent rather than the template parent itself.
        ElementCell cell = (ElementCell) element.copy(false);
        if (cell.isFirstVertMerged())
            cellMap.put(new Integer(System.identityHashCode(element)), cell);
        if (cell.isChildVertMerged())
            cell.setVertMergeParent((ElementCell) cellMap.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
        return cell;
    }

    /////////////// data for handling matrix tags.
    /**
     * Used to keep track of the current position while we are doing matrix calculations.
     */
    static private class IterPos {
        /**
         * Row of the tag.
         */
        int row;
        /**
         * Column of the tag.
         */
        int column;
        /**
         * The ColumnTag or RowTag at this position.
         */
        BaseTag tag;

        public IterPos(int row, int column, BaseTag tag) {
            this.row = row;
            this.column = column;
            this.tag = tag;
        }

        /**
         * Copies the fields so parentPos can change the column without touching the entry stored
         * in the columns list.
         */
        public IterPos(IterPos copy) {
            this.row = copy.row;
            this.column = copy.column;
            this.tag = copy.tag;
        }

        public ColumnTag getColumnTag() {
            return (ColumnTag) tag;
        }

        public RowTag getRowTag() {
            return (RowTag) tag;
        }

    }

    /**
     * A cell of the matrix table with its RowTag and/or ColumnTag and the rest of its body.
     */
    static class MatrixPos {
        ElementCell cell;
        RowTag rowTag;
        ColumnTag columnTag;
        /**
         * Any other Elements besides the RowTag and/or ColumnTag.
         */
        LinkedList body;

        public MatrixPos(ElementCell cell, RowTag rowTag, ColumnTag columnTag, LinkedList body) {
            this.cell = cell;
            this.rowTag = rowTag;
            this.columnTag = columnTag;
            this.body = body;
        }

    }

    /**
     * Builds a gauge picture sized by the tag's width and height or by the space it sits in, and
     * emits it at the current position.
     */
    private DocIterator processGauge(DocIterator iter, GaugeTag gaugeTag)
            throws IOException, DataSourceException {
        // A missing, zero or negative width or height is worked out below; a value that is not an
        // integer throws NumberFormatException.
        int w = (gaugeTag.containsAttribute("width") ? Integer.parseInt(gaugeTag.getAttribute("width")) : 0);
        int h = (gaugeTag.containsAttribute("height") ? Integer.parseInt(gaugeTag.getAttribute("height")) : 0);

        // Available width: half the row width in alt templates, the cell width less the table's
        // left and right padding inside a table, otherwise the paragraph's line width, never below
        // 200. Example: a 3000 wide cell with padding 108 on each side gives 2784.
        if (w <= 0) {
            int space;
            if (stack.hasCurrentFlag()) {
                if (doc.isAltTemplate())
                    space = stack.currentRow().getProps().getWidth() / 2;
                else {
                    space = stack.currentCell().getProps().getWidth() - stack.currentTable().getProps().getPadLeft().getValue()
                                    - stack.currentTable().getProps().getPadRight().getValue();
                }
            } else {
                space = currentRun().getPara().getLineWidth(doc.getSection(), -1, null, null, null, true);
            }
            DebugTrap.checkIf(space < 200);
            w = Math.max(space, 200);
        }
        // In a table the height is the larger of the row height (taken as an absolute value, less
        // top and bottom padding) and three quarters of the width; elsewhere it is three quarters
        // of the width. Example: width 2784 gives at least 2088.
        if (h <= 0) {
            if (stack.hasCurrentFlag()) {
                h = Math.max(Math.abs(stack.currentRow().getProps().getHeight().getValue())
                                                - stack.currentTable().getProps().getPadTop().getValue() - stack.currentTable().getProps().getPadBottom().getValue(), w * 3 / 4);
            } else {
                h = w * 3 / 4;
            }
        }

        GaugeDefinition gauge = new GaugeDefinition(gaugeTag, nodes);
        // The rendered image goes through buildPict without attributes, so its display size comes
        // from the image's pixels and dpi rather than from w and h.
        ElementPict pict = buildPict(ProcessReport.getChartProvider().buildGauge(gauge, gaugeTag, w, h, true, locale), null, 1);
        // In alt templates the picture gets wrap 3 and z-level 1, the same values buildPict uses
        // for wrap=FRONT.
        if (doc.isAltTemplate()) {
            pict.setWrap(3);
            pict.setZlevel(1);
        }
        return emit(iter, pict, true);
    }

    /**
     * Sizes the chart exactly as processGauge sizes a gauge, fetches its data set from the current
     * node, and emits the rendered picture.
     */
    private DocIterator processChart(DocIterator iter, ChartTag chartTag)
            throws IOException, DataSourceException {
        int w = (chartTag.containsAttribute("width") ? Integer.parseInt(chartTag.getAttribute("width")) : 0);
        int h = (chartTag.containsAttribute("height") ? Integer.parseInt(chartTag.getAttribute("height")) : 0);

        if (w <= 0) {
            int space;
            if (stack.hasCurrentFlag()) {
                if (doc.isAltTemplate())
                    space = stack.currentRow().getProps().getWidth() / 2;
                else {
                    space = stack.currentCell().getProps().getWidth() - stack.currentTable().getProps().getPadLeft().getValue()
                                    - stack.currentTable().getProps().getPadRight().getValue();
                }
            } else {
                space = currentRun().getPara().getLineWidth(doc.getSection(), -1, null, null, null, true);
            }
            DebugTrap.checkIf(space < 200);
            w = Math.max(space, 200);
        }
        if (h <= 0) {
            if (stack.hasCurrentFlag()) {
                h = Math.max(Math.abs(stack.currentRow().getProps().getHeight().getValue())
                                                - stack.currentTable().getProps().getPadTop().getValue() - stack.currentTable().getProps().getPadBottom().getValue(), w * 3 / 4);
            } else {
                h = w * 3 / 4;
            }
        }

        // The data set is closed once the image is built and before the picture is emitted.
        ChartDataSet ds = currentNode().getData(chartTag, nodes, locale);
        ElementPict pict = buildPict(ProcessReport.getChartProvider().buildChart(ds, chartTag, w, h, locale), null, 1);
        if (doc.isAltTemplate()) {
            pict.setWrap(3);
            pict.setZlevel(1);
        }
        ds.close();
        return emit(iter, pict, true);
    }

    private DocIterator processMatrix(DocIterator iter, MatrixTag matrixTag)
            throws TagException, IOException, DataSourceException, BeanProviderException {
        // make sure we are in cell 0,0.
        if (!stack.hasCurrentFlag() || (stack.getCurrentIndex() != 0) || stack.currentOffset() != 0)
            throw new TagException(18, "Matrix tag must be in cell [0,0]");

        // find all ColumnTags and RowTag locations.
        ArrayList columns = new ArrayList();
        ArrayList rows = new ArrayList();
        ElementTable tableMatrix = iter.getTable();
        MatrixPos[][] cells = collectMatrixPositions(tableMatrix, columns, rows);

        // Without column tags there is nothing to expand: the table is closed as it stands and
        // processing continues from the iterator returned by atEnd.
        if (columns.size() == 0) {
            // if no ColumnTags, just end the table.
            stack.addElement(new ElementTableEnd(stack.currentTable()));
            stack.getLastElement();
            return iter.atEnd();
        }

        // the original table is our template - empty the table we are building (in the stack, not iter).
        ElementTable table = stack.currentTable();
        // The output table keeps its properties but loses all its rows; every row is rebuilt from
        // the template table tableMatrix.
        table.deleteRows(0, table.getNumRows());

        IterPos firstPos = (IterPos) columns.get(0);
        // lastCells holds, for each row above the first column tag, the cell over that tag's
        // column; these cells are widened as iterations add columns. Example: a first column tag
        // in row 2 gives two header rows and two entries.
        ElementCell[] lastCells = new ElementCell[firstPos.row];
        // build the rows above the first column tag.
        int column = tableMatrix.getRow(firstPos.row).getTrueCol(firstPos.column);
        for (int j = 0; j < firstPos.row; j++) {
            // Header rows are copied from the template with all their cells, using the first
            // column tag as the parent position, and the cell over the tag's column is remembered.
            clearRow(tableMatrix, cells, j, firstPos, cells[j].length);
            lastCells[j] = stack.currentRow().getTrueCell(column);
        }

        buildMatrix(lastCells, columns, 0, rows, cells, tableMatrix);

        // Widths are recalculated from the current section's text width once all columns are
        // known, since the expanded table has a different column count than the template.
        table.calculateWidthTwips(currentSection.getTextWidth(), false, doc);
        table.calculateCellWidths(false);

        stack.addElement(new ElementTableEnd(table));
        return iter.atEnd();
    }


    private MatrixPos[][] collectMatrixPositions(ElementTable table, ArrayList columns, ArrayList rows)
            throws TagException {
        // build map and IterPos list for all rows and columns tags.
        MatrixPos[][] matrix;
        matrix = new MatrixPos[table.getNumRows()][];
        // currentRow stays -1 until the first RowTag is met; from then on a ColumnTag must sit in
        // that row. Other rules enforced with error 18: the matrix tag only in [0,0], at most one
        // ColumnTag per cell, RowTags only in column 0 and at most one per row. Columns and rows
        // are listed in row-major order.
        int currentRow = -1;
        for (int r = 0; r < table.getNumRows(); r++) {
            ElementRow row = (ElementRow) table.getRow(r);

            matrix[r] = new MatrixPos[row.getNumCells()];

            // only one RowTag per row.
            boolean isRowTag = false;
            for (int c = 0; c < row.getNumCells(); c++) {
                ElementCell cell = (ElementCell) row.getCell(c);
                ColumnTag colTag = null;
                RowTag rowTag = null;
                LinkedList list = new LinkedList();
                for (Iterator iterator = cell.getBody().iterator(); iterator.hasNext(); ) {
                    Element element = (Element) iterator.next();
                    if (element instanceof MatrixTag) {
                        if (r != 0 || c != 0)
                            throw new TagException(18,
                                            "cell[" + r + "," + c + "] " + ((MatrixTag) element).toText());
                        else
                            continue;
                    } else if (element instanceof ColumnTag) {
                        if ((colTag != null) || (currentRow != -1 && r != currentRow))
                            throw new TagException(18,
                                            "cell[" + r + "," + c + "] " + ((ColumnTag) element).toText());
                        colTag = (ColumnTag) element;
                        columns.add(new IterPos(r, c, colTag));
                    } else if (element instanceof RowTag) {
                        // a RowTag must be in the first column.
                        if ((rowTag != null) || (c != 0) || isRowTag)
                            throw new TagException(18,
                                            "cell[" + r + "," + c + "] " + ((RowTag) element).toText());
                        rowTag = (RowTag) element;
                        if (currentRow == -1)
                            currentRow = r;
                        rows.add(new IterPos(r, c, rowTag));
                        isRowTag = true;
                    } else {
                        list.add(element);
                    }
                }
                // The body keeps every element except the matrix, row and column tags, so fillCell
                // renders only the cell's real content.
                matrix[r][c] = new MatrixPos(cell, rowTag, colTag, list);
            }
        }

        return matrix;
    }


    /**
     * Expands column tag indexColumn recursively: for each datasource item it fills the tag's
     * columns in its rows, widens lastCells over the added columns, and recurses into the next
     * column tag with the cells it just made as that tag's lastCells. The last column tag also
     * builds the row-tag rows per item. After the items, the cells right of the column area are
     * copied in each of its rows.
     */
    private void buildMatrix(ElementCell[] lastCells, ArrayList columns, int indexColumn, ArrayList rows,
                             MatrixPos[][] matrixModel, ElementTable tableMatrix)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        IterPos curWorkingPosition = (IterPos) columns.get(indexColumn);
        IterPos parentPosition = parentPos(indexColumn, columns, curWorkingPosition);

        // table being built (tableMatrix is left unchanged as it is the template).
        ElementTable workingTable = stack.currentTable();

        // create rows up to the row of this column tag.
        while (workingTable.getNumRows() < curWorkingPosition.row) {
            DebugTrap.check();
            // Rows are added until the table reaches the tag's row; each copies the template row
            // at index count minus one with all its cells.
            int sourceRowNum = workingTable.getNumRows() - 1;
            clearRow(tableMatrix, matrixModel,
                            sourceRowNum, curWorkingPosition, matrixModel[sourceRowNum].length);
            DebugTrap.check();
        }

        // add the rows up to the next column or row tag.
        int nextRow = (indexColumn < columns.size() - 1
                ? ((IterPos) columns.get(indexColumn + 1)).row : tableMatrix.getNumRows() - 1);
        if (rows.size() > 0)
            nextRow = Math.min(nextRow, ((IterPos) rows.get(0)).row);
        int lastRow = Math.max(nextRow, curWorkingPosition.row);
        for (int r = curWorkingPosition.row; r < lastRow; r++) {
            // Area rows not yet present are added with cells only up to this tag's column; the
            // tag's own columns are filled per item below.
            while (workingTable.getNumRows() <= r) {
                clearRow(tableMatrix, matrixModel,
                                workingTable.getNumRows(), parentPosition, curWorkingPosition.column);
            }
        }

        // iterate pushes a flagged forEach state, which is popped after the item loop.
        DataSourceIterator iterCol = iterate(curWorkingPosition.tag);
        // if there is no data, fill with placeholder cells.
        if (!iterCol.hasNext()) {
            for (int r = curWorkingPosition.row; r < workingTable.getNumRows(); r++) {
                int currDataCol = 0;
                int c = 0;
                while (currDataCol < curWorkingPosition.getColumnTag().getNumColumnsPerIteration()) {
                    currDataCol += addPlaceholderCell(curWorkingPosition.row + c, curWorkingPosition.column + c, matrixModel, r);
                    c++;
                }
            }

            // With no items for the last column tag, rows of the first row tag that lie below the
            // table are still added, as placeholders, by finishRows.
            if (indexColumn == columns.size() - 1 && rows.size() > 0) {
                IterPos endPosition = (IterPos) rows.get(0);
                if (endPosition.row >= workingTable.getNumRows()) {
                    finishRows(endPosition.row, curWorkingPosition.column, curWorkingPosition, 0, matrixModel, tableMatrix,
                                    endPosition, workingTable);
                }
            }
        }

        int numDatasourceIts = 0;
        while (iterCol.hasNext()) {
            pushNode((DataSourceNode) iterCol.next());

            int horzMerges = 0;
            int gridSpan = 0;
            int width = 0;
            // the last cell of each row, passed on to the next column tag.
            ElementCell[] records = new ElementCell[lastRow - curWorkingPosition.row];

            // colOffset cycles through the column sets: item i uses set i % numColumnSets, each
            // numColumnsPerIteration wide. Example: 2 sets of 3 columns give offsets 0, 3, 0, 3
            // and so on.
            int colOffset = numDatasourceIts % curWorkingPosition.getColumnTag().getNumColumnSets()
                            * curWorkingPosition.getColumnTag().getNumColumnsPerIteration();

            for (int r = curWorkingPosition.row; r < lastRow; r++) {
                int currDataCol = 0;
                int g = 0;
                while (currDataCol < curWorkingPosition.getColumnTag().getNumColumnsPerIteration()) {
                    currDataCol += fillCell(matrixModel, r, curWorkingPosition.column + g + colOffset, r);
                    // From the second item on, the merges, grid span and width of the cells added
                    // in the tag's first row are summed so the header cells above can be widened
                    // by the same amount; the first item is not counted.
                    if (r == curWorkingPosition.row && numDatasourceIts > 0) {
                        horzMerges += stack.currentCell().getNumHorzMerge();
                        gridSpan += stack.currentCell().getProps().getGridSpan();
                        width += stack.currentCell().getProps().getWidth();
                    }
                    // records ends up holding the last cell added in each row; it becomes
                    // lastCells for the next column tag.
                    records[r - curWorkingPosition.row] = stack.currentCell();
                    g++;
                }
            }
            // widen the cells above to span the added columns.
            for (int k = 0; k < lastCells.length; k++) {
                lastCells[k].setNumHorzMerge(lastCells[k].getNumHorzMerge() + horzMerges);
                lastCells[k].getProps().setGridSpan(lastCells[k].getProps().getGridSpan() + gridSpan);
                lastCells[k].getProps().setWidth(lastCells[k].getProps().getWidth() + width);
            }

            // For the last column tag, each item builds the rows of the row tags under it;
            // finishOnly is true for the final item, which also copies the cells after the column
            // area in those rows.
            if (indexColumn == columns.size() - 1 && rows.size() > 0) {
                IterPos endPosition = (IterPos) rows.get(0);
                int col = curWorkingPosition.column +
                                numDatasourceIts * curWorkingPosition.getColumnTag().getNumColumnsPerIteration();
                buildRows(parentPosition, endPosition.row, col, curWorkingPosition, colOffset,
                                rows, 0, matrixModel, tableMatrix, !iterCol.hasNext());
            }

            if (indexColumn < columns.size() - 1) {
                buildMatrix(records, columns, indexColumn + 1, rows, matrixModel, tableMatrix);
            }
            // popNode matches the pushNode at the top of the loop, so nested column tags and row
            // tags run with this item as their context.
            popNode();
            numDatasourceIts++;
        }
        popTagState();
        iterCol.close();

        // fill the rest of the rows after the column tag area.
        for (int r = curWorkingPosition.row; r < lastRow; r++) {
            int column = curWorkingPosition.column;

            // Skips the grid columns of all column sets by subtracting each model cell's
            // horizontal merge, then copies the remaining template cells of the row. Example: 2
            // sets of 2 unmerged columns starting at column 1 skip cells 1 to 4 and copy from cell
            // 5.
            int empty = curWorkingPosition.getColumnTag().getNumColumnSets()
                            * curWorkingPosition.getColumnTag().getNumColumnsPerIteration();

            while (empty > 0)
                empty -= matrixModel[r][column++].cell.getNumHorzMerge();
            for (; column < matrixModel[r].length; column++)
                fillCell(matrixModel, r, column, r);
        }
    }

    private IterPos parentPos(int curIndex, ArrayList columns, IterPos curMatrixPos) {
        IterPos parentPosition;
        // The previous column tag is the parent; for the first tag a copy at column 0 is used, so
        // rows before it are filled from column 0 using that tag's set layout.
        if (curIndex > 0) {
            parentPosition = (IterPos) columns.get(curIndex - 1);
        } else {
            parentPosition = new IterPos(curMatrixPos);
            parentPosition.column = 0;
        }
        return parentPosition;
    }

    /**
     * Add a copy of the model cell holding only an empty paragraph.
     */
    private int addPlaceholderCell(int rowModel, int colModel, MatrixPos[][] matrixModel, int targetRow) {
        // The stack is positioned at targetRow before adding, so the copied cell, its paragraph
        // and its char land in that row. The returned horizontal merge lets callers count the grid
        // columns covered.
        stack.setCurrentPosition(targetRow, -1);
        ElementCell cell = new ElementCell(matrixModel[rowModel][colModel].cell, false, false);
        stack.addElement(cell);
        ElementPara para = new ElementPara(doc);
        stack.addElement(para);
        stack.addElement(new ElementChar(para));
        return cell.getNumHorzMerge();
    }

    /**
     * Expands row tag indexRows recursively for the current column item: each row item adds
     * numRowsPerIteration rows at nextRow, fills the column area from the row tag's template rows,
     * and builds nested row tags inside each item. Returns the index of the next free row, which
     * the caller continues from.
     */
    private int buildRows(IterPos parentPosition, int nextRow, int lastColumn, IterPos endPosRow, int colOffset,
                          ArrayList rows, int indexRows, MatrixPos[][] matrixModel, ElementTable tableMatrix, boolean finishOnly)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // The row tag currently being processed
        IterPos workingRow = (IterPos) rows.get(indexRows);
        ElementTable table = stack.currentTable();

        // With no row items the flagged state from iterate is popped and closed right away, and
        // finishRows adds one set of placeholder rows.
        DataSourceIterator iterRow = iterate(workingRow.tag);
        // if no rows to iterate, just fill up with placeholders.
        if (!iterRow.hasNext()) {
            popTagState();
            iterRow.close();
            return finishRows(nextRow, lastColumn, endPosRow, colOffset, matrixModel, tableMatrix, workingRow, table);
        }
        int numDatasourceIts = 0;
        while (iterRow.hasNext()) {
            pushNode((DataSourceNode) iterRow.next());

            // Rows cycle through row sets the same way columns do: offset = (i % numRowSets) *
            // numRowsPerIteration. Example: 2 sets of 1 row alternate between template rows r and
            // r+1.
            int offset = numDatasourceIts % workingRow.getRowTag().getNumRowSets()
                            * workingRow.getRowTag().getNumRowsPerIteration();

            for (int r = 0; r < workingRow.getRowTag().getNumRowsPerIteration(); r++) {
                // Rows are created on demand: while nextRow is past the end of the table, a row is
                // added from this item's template row with cells only up to lastColumn.
                while (table.getNumRows() <= nextRow)
                    clearRow(tableMatrix, matrixModel, workingRow.row + offset + r, parentPosition,
                                    lastColumn);

                int mergedColumnWidth = mergedWidth(endPosRow, matrixModel);
                int currDataCol = 0;
                int c = 0;
                // Cells are copied until their horizontal merges cover the merged width of the
                // column area for this item.
                while (currDataCol < mergedColumnWidth) {
                    currDataCol += fillCell(matrixModel, workingRow.row + offset + r, endPosRow.column + colOffset + c, nextRow);
                    c++;
                }
                if (finishOnly) {
                    for (int col = endPosRow.column + mergedColumnWidth * endPosRow.getColumnTag().getNumColumnSets()
                                    * endPosRow.getColumnTag().getNumColumnsPerIteration(); col < matrixModel[workingRow.row].length; )
                        col += fillCell(matrixModel, workingRow.row + offset + r, col, nextRow);
                }
                nextRow++;
            }

            // A nested row tag continues from the row this item reached and returns the row where
            // it stopped.
            if (indexRows < rows.size() - 1)
                nextRow = buildRows(parentPosition, nextRow, lastColumn, endPosRow, colOffset, rows, indexRows + 1, matrixModel, tableMatrix, finishOnly);
            popNode();
            numDatasourceIts++;
        }
        popTagState();
        iterRow.close();

        return nextRow;
    }

    /**
     * Determine how wide (number of columns) this column tag area is, taking
     * into account any merge values on the cells.
     */
    private int mergedWidth(IterPos endPosRow, MatrixPos[][] matrixModel) {
        // Example: a column tag with 2 columns per iteration whose model cells span 1 and 2 grid
        // columns gives 3.
        int mergedColumnWidth = 0;
        for (int i = 0; i < endPosRow.getColumnTag().getNumColumnsPerIteration(); i++)
            mergedColumnWidth += matrixModel[endPosRow.row][endPosRow.column + i].cell.getNumHorzMerge();
        return mergedColumnWidth;
    }

    /**
     * Fill the rows of a row tag that has no data with placeholder cells.
     */
    private int finishRows(int nextRow, int lastColumn, IterPos endPosRow, int colOffset,
                           MatrixPos[][] matrixModel, ElementTable tableMatrix,
                           IterPos workingRow, ElementTable table)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // Adds one set of rows for a row tag without items; the return value is nextRow plus the
        // rows per iteration, as if one empty item had been produced.
        for (int r = 0; r < workingRow.getRowTag().getNumRowsPerIteration(); r++) {
            while (table.getNumRows() <= nextRow) {
                DebugTrap.checkIf(table.getNumRows() <= nextRow - 1);
                clearRow(tableMatrix, matrixModel, workingRow.row + r, endPosRow, lastColumn);
            }

            int mergedColumnWidth = mergedWidth(endPosRow, matrixModel);
            int currDataCol = 0;
            int c = 0;
            while (currDataCol < mergedColumnWidth) {
                currDataCol += addPlaceholderCell(workingRow.row + c, endPosRow.column + colOffset + c, matrixModel, nextRow + r);
                c++;
            }
            for (int col = endPosRow.column + mergedColumnWidth * endPosRow.getColumnTag().getNumColumnSets()
                            * endPosRow.getColumnTag().getNumColumnsPerIteration(); col < matrixModel[workingRow.row].length; )
                col += fillCell(matrixModel, workingRow.row + r, col, nextRow);
        }
        return nextRow + workingRow.getRowTag().getNumRowsPerIteration();
    }

    /**
     * Get an iterator of datasource nodes for a ColumnTag or RowTag.
     */
    private DataSourceIterator iterate(BaseTag tag)
            throws DataSourceException {
        // build an artificial forEach tag that uses the select of the tag.
        Map map = new HashMap();
        // The select of the row or column tag becomes the select of a forEach built in memory,
        // with var and datasource carried over when present.
        map.put("select", tag.getNode());
        if (tag.containsAttribute("var"))
            map.put("var", tag.getAttribute("var"));
        if (tag.getDatasource().length() > 0)
            map.put("datasource", tag.getDatasource());
        ForEachTag cloneTag;
        try {
            // An error building the tag is rethrown as DataSourceException with code 1.
            cloneTag = new ForEachTag(map, false, nodes.length + 1, false);
        } catch (TagException e) {
            throw new DataSourceException(e.getMessage(), e, 1);
        }
        // The state is flagged; buildMatrix and buildRows pop it once they have finished
        // iterating.
        pushTag(cloneTag, true);
        return currentNode().iterator(cloneTag, nodes);
    }

    /**
     * Adds a copy of template row sourceRowNum and fills it starting at parentPosition.column,
     * cycling through the parent's column sets, until lastColumn grid columns are covered.
     * Example: parent at column 1 with 2 columns per set gives template columns 1, 2, 3, 4 with 2
     * sets and 1, 2, 1, 2 with 1 set.
     */
    private void clearRow(ElementTable table, MatrixPos[][] matrixModel,
                          int sourceRowNum, IterPos parentPosition, int lastColumn)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // Add row according to model, filling in its cells
        ElementRow row = new ElementRow(table.getRow(sourceRowNum), false);
        stack.addElement(row);
        int currDataCol = 0;
        while (currDataCol < lastColumn) {
            DebugTrap.checkIf(parentPosition.getColumnTag().getNumColumnsPerIteration() > 1
                            && parentPosition.getColumnTag().getNumColumnSets() > 1);
            DebugTrap.checkIf(parentPosition.getColumnTag().getNumColumnsPerIteration() > 1
                            && parentPosition.getColumnTag().getNumColumnSets() == 1);
            DebugTrap.checkIf(parentPosition.getColumnTag().getNumColumnsPerIteration() == 1
                            && parentPosition.getColumnTag().getNumColumnSets() > 1);
            currDataCol += fillCell(matrixModel, sourceRowNum, parentPosition.column
                            + parentPosition.getColumnTag().getNumColumnsPerIteration()
                            * ((currDataCol / parentPosition.getColumnTag().getNumColumnsPerIteration())
                            % parentPosition.getColumnTag().getNumColumnSets())
                            + currDataCol % parentPosition.getColumnTag().getNumColumnsPerIteration(),
                            stack.getCurrentIndex());
        }
    }

    /**
     * Copies the model cell into targetRow and renders its body, without row or column tags,
     * through this processor, so tags inside matrix cells are evaluated against the current item
     * nodes. Returns the copied cell's horizontal merge for counting grid columns.
     */
    private int fillCell(MatrixPos[][] cells, int rowModel, int colModel, int targetRow)
            throws IOException, DataSourceException, BeanProviderException, TagException {
        // set to the target row into which we are going to add the cell
        stack.setCurrentPosition(targetRow, -1);
        ElementCell cell = new ElementCell(cells[rowModel][colModel].cell, false, true);
        stack.addElement(cell);
        // process the body of the model cell into the new cell.
        DocIterator iter = new DocIterator(cells[rowModel][colModel].body, null);
        while (iter.hasNext()) {
            Element element = (Element) iter.next();
            iter = element.render(this, iter, 0);
        }
        return cell.getNumHorzMerge();
    }

    private DocIterator processFunction(DocIterator iter, FunctionTag tag)
            throws DataSourceException, BeanProviderException, TagException {
        // Unlike processOut, a bean name that cannot be found is always an error here.
        BeanProvider bean = null;
        if (beanProviders != null) {
            String bp = (String) tag.getAttributes().get("bean");
            if (bp != null) {
                bean = (BeanProvider) beanProviders.get(bp);
                if (bean == null)
                    throw new BeanProviderException("Cannot find bean " + bp);
            }
        }

        Object[] olist = new Object[0];
        try {
            // With a bean and no node the function is not evaluated, and the bean receives an
            // empty argument list.
            if ((bean == null) || (tag.getNode().length() > 0))
                olist = currentNode().getFunction(tag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + tag.toText()), true);
        }

        // The result is formatted with the report locale; null means there was no value, which
        // display tests treat differently from empty.
        String objText = (String) tag.formatText(olist, locale, true);

        // handle display parameter to see if are to output.
        DocIterator skipped = applyDisplay(tag.getAttribute("display"), objText, iter);
        if (skipped != null)
            return skipped;

        if (objText == null)
            objText = "";
        if (bean != null) {
            BeanResult result = bean.functionTag(tag, olist, objText, locale);
            storeBeanKey(result);
            return applyBeanResult(iter, result);
        } else if (objText.length() == 0) {
            if (api.isDebugMode())
                return emit(iter, new ElementText("Nonexistent node: " + tag.toText()), true);
            else
                return iter;
        }
        else
            return emitText(iter, objText);
    }

    /**
     * Emits a bean's value with its formatting: a char is built from the current one with the
     * bean's bold, italic, underline, size, font and color overrides. Font size is stored doubled,
     * so 10.5 becomes 21, and a font name is applied only if the document already has a font with
     * that display name.
     */
    private DocIterator applyBeanResult(DocIterator iter, BeanResult result) {
        ElementChar back = null;
        if ((result == null) || (result.value == null)) {
            if (log.isDebugEnabled()) log.debug("bean returned null");
            return iter;
        }
        if (log.isDebugEnabled()) log.debug("bean returned " + result.toString());
        ElementChar charTag = new ElementChar(currentRun().getChar());
        if (result.bold != null)
            charTag.getBold(0).setValue(result.bold.booleanValue());
        if (result.italic != null)
            charTag.getItalic(0).setValue(result.italic.booleanValue());
        if (result.underline != null)
            charTag.getUnderline().setValue(result.underline.booleanValue() ? 1 : 0);
        if (result.fontSize != null)
            charTag.getFontSize(0).setValue((int) (result.fontSize.floatValue() * 2));
        if (result.fontName != null) {
            for (Iterator i = doc.getSortedFonts().iterator(); i.hasNext(); ) {
                FontInfo fi = (FontInfo) i.next();
                if (fi.getDisplayName().equals(result.fontName)) {
                    charTag.getFont(3).setValue(fi.getDisplayName());
                    break;
                }
            }
        }
        if (result.fontColor != null)
            charTag.getForeColor().setValue(new RgbColor(result.fontColor));

        // The new char is emitted only if it differs from the current one; with resetBack the
        // original char is emitted again after the value, so the text that follows keeps the old
        // formatting.
        if (!charTag.equals(currentRun().getChar())) {
            if (result.resetBack)
                back = new ElementChar(currentRun().getChar());
            iter = emit(iter, charTag, true);
        }

        iter = emitText(iter, result.value.toString());

        if (back != null)
            iter = emit(iter, back, true);

        return iter;
    }

    private DocIterator processOut(DocIterator iter, OutTag outTag)
            throws DataSourceException, BeanProviderException, TagException {
        BeanProvider bean = null;
        if (beanProviders != null) {
            String bp = (String) outTag.getAttributes().get("bean");
            if (bp != null) {
                bean = (BeanProvider) beanProviders.get(bp);
                // A bean name that cannot be found falls back to defaultBean, which exists only
                // when a recorder is in use; otherwise it is an error.
                if (bean == null) {
                    if (defaultBean != null)
                        bean = defaultBean;
                    else
                        throw new BeanProviderException("Cannot find bean " + bp);
                }
            }
        }

        // outputText 0 suppresses the final emitText, for values that a typed cell holds itself.
        int outputText = 1;
        String objText = null;
        Object obj = null;
        String format = (outTag.containsAttribute("format") ? outTag.getAttribute("format") : "");
        if (format.length() > 0)
            format = OutTag.convertFormat(format);

        boolean altTemplate = doc.isAltTemplate();

        try {
            // With a bean and no node the value is not looked up, so the bean receives a null
            // object.
            if ((bean == null) || (outTag.getNode().length() > 0)) {
                obj = currentNode().getOut(outTag, nodes, locale);
                if (obj != null) {
                    objText = outTag.formatText(obj, locale, false);

                    // Inside a table the current cell is typed from the value. A cell body of more
                    // than two elements holds more than this value, so it is set to type 0 with no
                    // cached value.
                    if (stack.hasCurrentFlag()) {
                        ElementCell cell = stack.currentCell();
                        if (cell.getBody().size() > 2) {
                            cell.setValue(null);
                            cell.setCellType(0);
                        } else {
                            if (altTemplate) {
                                // a format on the cell takes precedence over the format of the tag.
                                String cellFormat = doc.getWorkbook().getNumberFormat(cell.getProps().getNumFormat().getValue());
                                // A number format already on the template cell takes over;
                                // otherwise the tag's format is registered in the workbook and
                                // assigned to the cell.
                                if (cellFormat.length() > 0)
                                    format = cellFormat;
                                else if (format.length() > 0) {
                                    int numberId = doc.getWorkbook().addNumberFormat(format);
                                    cell.getProps().getNumFormat().setValue(numberId);
                                }

                                // a text format ('@') keeps the value a string, else a number in a string is parsed.
                                boolean textFormat = !(format != null && format.indexOf('@') == -1);

                                if (textFormat)
                                    cell.setCellType(0);
                                else if (obj instanceof String) {
                                    Number number = StringUtil.parseNumber((String) obj, locale);
                                    if (number != null)
                                        obj = number;
                                }
                            } else {
                                if (format.length() > 0) {
                                    int numberId = doc.getWorkbook().addNumberFormat(format);
                                    cell.getProps().getNumFormat().setValue(numberId);
                                }
                            }

                            boolean outTagFormat = (outTag.getAttribute("type") != null && outTag.getAttribute("type").length() > 0);
                            // if no format yet, set one from the tag's type or the value.
                            if (format.length() == 0) {
                                // Each type attribute maps to a fixed number format id, with
                                // CURRENCY added to the workbook as a format string; without a
                                // type, a Date value gets the same id as DATE and a Number gets 2.
                                if (outTagFormat) {
                                    if (outTag.getAttribute("type").equals("NUMBER"))
                                        cell.getProps().getNumFormat().setValue(3);
                                    else if (outTag.getAttribute("type").equals("CURRENCY"))
                                        cell.getProps().getNumFormat().setValue(doc.getWorkbook().addNumberFormat("\"$\"#,##0.00"));
                                    else if (outTag.getAttribute("type").equals("PERCENT"))
                                        cell.getProps().getNumFormat().setValue(10);
                                    else if (outTag.getAttribute("type").equals("BOTH"))
                                        cell.getProps().getNumFormat().setValue(22);
                                    else if (outTag.getAttribute("type").equals("DATE"))
                                        cell.getProps().getNumFormat().setValue(14);
                                    else if (outTag.getAttribute("type").equals("TIME"))
                                        cell.getProps().getNumFormat().setValue(21);
                                } else if (obj instanceof Date) {
                                    DebugTrap.check();
                                    cell.getProps().getNumFormat().setValue(14);
                                } else if (obj instanceof Number)
                                    cell.getProps().getNumFormat().setValue(2);
                            }

                            // null out the cached value.
                            cell.setValue(null);
                            // Only Number and Date values are stored in the cell; a cell already
                            // of type 2 keeps its type.
                            if (!(obj instanceof Number || obj instanceof Date)) {
                                cell.setCellType(0);
                            } else {
                                cell.setValue(obj);
                                if (cell.getCellType() != 2)
                                    cell.setCellType(obj instanceof Number ? 1 : 6);
                                // for alt templates a typed cell holds the value, so the text is not output.
                                outputText = (altTemplate && cell.getCellType() != 0 ? 0 : 1);

                                // a tag type with a pattern or a text format outputs the text after all.
                                if (outputText == 0 && outTagFormat) {
                                    if (outTag.getAttribute("pattern") != null && outTag.getAttribute("pattern").length() > 0)
                                        outputText = 1;
                                    else
                                        outputText = (format != null && format.length() != 0 && format.indexOf('@') == -1) ? 0 : 1;
                                }

                                // The text goes into the run's pending text instead of being
                                // emitted; emit writes it out before the next element that
                                // flushes.
                                if (outputText == 0)
                                    currentRun().appendText(objText);
                            }
                        }
                    }
                }
            }
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + outTag.toText()), true);
        }

        // handle display parameter to see if are to output.
        DocIterator skipped = applyDisplay(outTag.getAttribute("display"), objText, iter);
        if (skipped != null)
            return skipped;

        if (bean != null) {
            if (log.isDebugEnabled()) log.debug("calling bean " + bean + " with tag " + outTag.toText());
            BeanResult result = bean.outTag(outTag, obj, locale);
            storeBeanKey(result);
            return applyBeanResult(iter, result);
        }
        if (objText == null) {
            if (api.isDebugMode())
                return emit(iter, new ElementText("Nonexistent node: " + outTag.toText()), true);
            else
                return iter;
        }
        if (objText.length() == 0)
            return iter;

        if (outputText != 0)
            return emitText(iter, objText);
        else
            return iter;
    }

    /**
     * If the bean result has a key, set it as a variable with the result's value.
     */
    private void storeBeanKey(BeanResult result)
            throws TagException, DataSourceException {
        // A non-empty key is stored as a variable through a set tag built in memory, so later tags
        // can read the bean's value by that name.
        if ((result.key != null) && (result.key.length() > 0)) {
            HashMap map = new HashMap();
            map.put("var", result.key);
            map.put("value", result.value);
            SetTag tag = (SetTag) BaseTag.factory(14, map, 0, false);
            currentNode().addSet(tag, nodes);
        }
    }

    /**
     * Evaluate the text passed, and return the results.
     *
     * @param text       text to evaluate.
     * @param datasource datasource to evaluate it in.
     * @param useSelect  true if text is to be passed as the 'select' parameter, false if to be
     *                   the 'value' parameter
     * @return the formatted result, null if there is none.
     */
    private String evaluateText(String text, String datasource, boolean useSelect)
            throws DataSourceException {
        // Empty text returns an empty string without evaluation; otherwise null is returned when
        // the expression has no value.
        if (text.length() == 0)
            return "";
        String result;
        Map map = new HashMap();
        if (useSelect) map.put("select", text);
        else map.put("value", text);
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tag = new OutTag(map, true, false);
            // The value is looked up with the platform default locale and then formatted with the
            // report locale.
            Object value = currentNode().getOut(tag, nodes, Locale.getDefault());
            result = (value == null ? null : value.toString());
            if (result != null) result = tag.formatText(result, locale, false);
        } catch (TagException e) {
            // Errors building the out tag are rethrown as DataSourceException with code 0.
            throw new DataSourceException(e.getMessage(), e, 0);
        }
        return result;
    }

    /**
     * Apply a display= attribute.
     *
     * @return null if the tag is to be output, else the iterator to return.
     */
    private DocIterator applyDisplay(String display, String objText, DocIterator iter)
            throws DataSourceException {
        // importState records the outcome for process2: any passing test sets 1, and a failing
        // test sets 2 only if no test has passed since the last paragraph. Example: a failed
        // notEmpty followed by a passed notNull in the same paragraph leaves 1, so the paragraph
        // is kept. Any value other than the keywords is an expression evaluated against the
        // current node.
        if (display.equals("always") || display.length() == 0) {
            importState = 1;
            return null;
        } else if (display.equals("notNull")) {
            if (objText != null) {
                importState = 1;
                return null;
            } else {
                if (importState != 1)
                    importState = 2;
                if (log.isDebugEnabled()) log.debug("tag ignored - display=notNull");
                return iter;
            }
        } else if (display.equals("notEmpty")) {
            if (objText != null && objText.length() > 0) {
                importState = 1;
                return null;
            } else {
                if (importState != 1)
                    importState = 2;
                if (log.isDebugEnabled()) log.debug("tag ignored - display=notEmpty");
                return iter;
            }
        } else if (currentNode().evaluate(display, nodes)) {
            importState = 1;
            return null;
        } else {
            if (importState != 1)
                importState = 2;
            if (log.isDebugEnabled()) log.debug("tag ignored - display=false()");
            return iter;
        }
    }

    private DocIterator processQuery(DocIterator iter, QueryTag queryTag)
            throws DataSourceException, TagException {
        try {
            // The query is registered on the current node and produces no output; consumeOpen may
            // then remove the paragraph and char the tag stood in.
            currentNode().addQuery(queryTag, nodes);
            consumeOpen(iter);
            return iter;
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + queryTag.toText()), true);
        }
    }

    private DocIterator applySetTag(DocIterator iter, SetTag setTag)
            throws DataSourceException, TagException {
        try {
            // The variable is stored on the current node and writes nothing, so consumeOpen may
            // remove the paragraph and char the tag stood in.
            currentNode().addSet(setTag, nodes);
            consumeOpen(iter);
            return iter;
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + setTag.toText()), true);
        }
    }

    private DocIterator emitText(DocIterator iter, String text) {
        if (text.length() > 0) {
            ElementChar ch = currentRun().getChar();
            // The char's charset is set from the text unless it is already 1 or 2, or detection
            // returns 3.
            if (ch != null && ch.getCharset().getValue() != 2 && ch.getCharset().getValue() != 1) {
                int charset = CellReferences.detectCharset(text, ch);
                if (charset != 3)
                    ch.getCharset().setValue(charset);
            }
        }

        // Mode 0 emits the text as one element, newlines and tabs included.
        if (expandMode == 0) {
            DebugTrap.check();
            return emit(iter, new ElementText(text), true);
        }
        // break the string up at each \n and \t.
        int lastPos = 0;
        // Splits at each newline or tab: text between them becomes ElementText, a tab an
        // ElementTab, and a newline either a line break (mode 1) or a new paragraph copied from
        // the current paragraph and char (mode 2). Example: "a\tb\nc" in mode 2 gives a, tab, b,
        // paragraph, char, c.
        while (lastPos < text.length()) {
            int pos = text.length();
            for (int i = lastPos; i < pos; i++) {
                if (text.charAt(i) == '\n' || text.charAt(i) == '\t') {
                    pos = i;
                    break;
                }
            }

            if (pos > lastPos) {
                iter = emit(iter, new ElementText(text.substring(lastPos, pos)), true);
                lastPos = pos;
            }
            if (pos < text.length()) {
                if (text.charAt(pos) == '\t')
                    iter = emit(iter, new ElementTab(currentRun().getPara()), true);
                else if (expandMode == 1) {
                    DebugTrap.check();
                    // convert newline to a line break.
                    iter = emit(iter, new ElementEoln(1), true);
                } else
                    // convert newline to a new paragraph by re-emitting the existing paragraph.
                    iter = emit(emit(iter, currentRun().getPara().copy(false), true), currentRun().getChar().copy(false), true);
                lastPos++;
            }
        }
        return iter;
    }

    /**
     * Runs the body between the forEach and its end tag once for each datasource item. Before
     * every later iteration resolveCell winds the stack back to the table level it had on entry
     * and restores the entry paragraph and char, and the state is marked ended so emit can reopen
     * a table the body continues. break= inserts a sheet, page, even or odd section before each
     * item where content was written, and restart=true renumbers lists per item. With a bean, a
     * forEachTag result other than 1 stops the loop.
     */
    private DocIterator processForEach(DocIterator iter, ForEachTag forEach)
            throws TagException, DataSourceException, IOException, BeanProviderException {
        BeanProvider bean = null;
        if (beanProviders != null) {
            String bp = (String) forEach.getAttributes().get("bean");
            if (bp != null) {
                bean = (BeanProvider) beanProviders.get(bp);
                if (bean == null)
                    throw new BeanProviderException("Cannot find bean " + bp);
            }
        }

        DataSourceIterator dsi;
        try {
            dsi = currentNode().iterator(forEach, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            // In debug mode a flagged state is pushed so the matching end tag passes through
            // unchanged.
            pushTag(forEach, true);
            return emit(iter, new ElementText("Illegal Tag: " + forEach.toText()), true);
        }

        boolean consumed = consumeOpen(iter);

        // if it is empty, skip to end tag
        if (!dsi.hasNext()) {
            dsi.close();
            collectUntilEnd(forEach, iter, consumed);
            return iter;
        }

        // keep the entry state to restore it between iterations.
        ElementPara entryPara = currentRun().getPara();
        ElementChar entryCharacters = currentRun().getChar();
        // prevStack is the stack as it was on entry; resolveCell and copyRange restore table
        // levels from it.
        ElementStack prevStack = stack.copy();
        String breakMode = forEach.getAttribute("break");
        if (breakMode != null && breakMode.length() == 0)
            breakMode = null;       // treat empty as null
        String breakClass = (String) forEach.getAttributes().get("restart");
        // The forEach state is unflagged, and keyed when restart is true.
        pushForEach(forEach, false, (breakClass != null && breakClass.equals("true")));
        int depth = forEach.getLevel();

        // firstTag, the element after the forEach, decides through canConsume whether the
        // paragraph and char before each later iteration are removed.
        Element firstTag = iter.nextElement();
        boolean noBean = (bean == null || bean.forEachTag(forEach) == 1);

        while (dsi.hasNext() && noBean) {
            DataSourceNode node = (DataSourceNode) dsi.next();
            pushNode(node);
            if (breakMode != null) {
                // break= is allowed only up to iterator depth 2, that is outside tables or in a
                // table that is not nested; deeper it is error 18.
                if (iter.getDepth() > 2) {
                    DebugTrap.check();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table");
                }
                boolean canBreak = true;
                // canBreak: in alt templates only past the first cell. In a table's first cell, or
                // outside tables, only if something besides paragraphs, chars and tables was
                // written to the top-level list since the last section; anything else in the table
                // allows the break.
                if (doc.isAltTemplate())
                    canBreak = (stack.getCurrentIndex() > 0 || stack.currentOffset() > 0);
                else if (!stack.hasCurrentFlag() || (stack.hasCurrentFlag() && stack.getCurrentIndex() == 0 && stack.currentOffset() == 0)) {
                    // only break if something besides paragraphs/chars/tables was written since the last section.
                    canBreak = false;
                    for (ListIterator iterator = stack.getListAt(0).listIterator(stack.getListAt(0).size()); iterator.hasPrevious(); ) {
                        Element el = (Element) iterator.previous();
                        if (el instanceof ElementSection) break;
                        if (!(el instanceof ElementPara || el instanceof ElementChar || el instanceof ElementTable)) {
                            canBreak = true;
                            break;
                        }
                    }
                }

                if (canBreak) {
                    // At depth 2, trimTo closes the table down to the top level, the break is
                    // emitted there, a copied paragraph and char follow, and copyRange reopens the
                    // table levels from prevStack afterwards.
                    boolean needPara = iter.getDepth() == 2;
                    // if under a table, the table must be completed before the break.
                    if (needPara)
                        trimTo(stack, 1);

                    if (breakMode.equals("sheet")) {
                        String name = forEach.getAttribute("name");
                        if (name != null)
                            name = evaluateText(name, forEach.getDatasource(), false);
                        // Sheet names default to "Sheet 1" when name= is missing or evaluates to
                        // nothing; the name is evaluated as a value expression.
                        if (name == null || name.length() == 0)
                            name = "Sheet 1";
                        Worksheet newSect;
                        // A new worksheet copies the current one and takes the new name; without a
                        // current one it is built from the current section.
                        if (worksheet != null) {
                            newSect = new Worksheet(worksheet);
                            newSect.setName(name);
                            worksheet = newSect;
                        } else
                            newSect = new Worksheet(currentSection, name);
                        iter = emit(iter, newSect, true);
                    } else if (breakMode.equals("page")) {
                        // page, even and odd create a copy of the current section with page break
                        // kinds 1, 2 and 3.
                        ElementSection newSect = new ElementSection(currentSection, true);
                        newSect.setPageBreak(1);
                        iter = emit(iter, newSect, true);
                        if (needPara)
                            iter = emit(emit(iter, currentRun().getPara().copy(false), true), currentRun().getChar().copy(false), true);
                    } else if (breakMode.equals("even")) {
                        ElementSection newSect = new ElementSection(currentSection, true);
                        newSect.setPageBreak(2);
                        iter = emit(iter, newSect, true);
                        if (needPara)
                            iter = emit(emit(iter, currentRun().getPara().copy(false), true), currentRun().getChar().copy(false), true);
                    } else if (breakMode.equals("odd")) {
                        ElementSection newSect = new ElementSection(currentSection, true);
                        newSect.setPageBreak(3);
                        iter = emit(iter, newSect, true);
                        if (needPara)
                            iter = emit(emit(iter, currentRun().getPara().copy(false), true), currentRun().getChar().copy(false), true);
                    } else {
                        DebugTrap.check();
                        throw new TagException(10, "Unknown value break='" + breakMode + "'");
                    }

                    // reopen the table levels we closed.
                    if (needPara)
                        copyRange(stack, prevStack, iter);
                } else {
                    // no break, but the current worksheet still takes the name.
                    if (breakMode.equals("sheet") && worksheet != null) {
                        String name = forEach.getAttribute("name");
                        if (name != null)
                            name = evaluateText(name, forEach.getDatasource(), false);
                        if (name != null && name.length() > 0)
                            worksheet.setName(name);
                    }
                }
            }

            Worksheet.CellRange range = null;
            // Each iteration records a cell range starting at the current row and offset; after
            // the body its end is set to the cell before the current position, or to the last cell
            // of the previous row when at offset 0. Example: row 4 at offset 0 ends the range at
            // row 3's last cell.
            if (worksheet != null)
                range = worksheet.addCellRange(stack.getCurrentIndex(), stack.currentOffset());

            // process the body.
            DocIterator body = iter.copy();
            while (body != null && body.hasNext()) {
                Element curr = (Element) body.next();
                body = curr.render(this, body, depth);
            }
            // The bean is asked again after every iteration, so it can end the loop early.
            noBean = (bean == null || bean.forEachTag(forEach) == 1);

            // Only when another item follows is the stack restored; after the last item the output
            // stays as the body left it.
            if (dsi.hasNext() && noBean) {
                // restore the entry state for the next iteration.
                resolveCell(prevStack, iter, entryPara, entryCharacters, canConsume(iter, firstTag));
                currentTagState().setEnded(true);
            }

            popNode();
            node.close();
            // update range if worksheet
            if (range != null) {
                int row = stack.getCurrentIndex();
                int col = stack.currentOffset();
                if (col > 0)
                    col--;
                else if (row > 0) {
                    row--;
                    col = stack.currentTable().getRow(row).getNumCells() - 1;
                }
                range.setEnd(row, col);
            }
        }

        // skip everything up to and including end tag.
        popTagState();
        // iter still points just past the forEach, so it is advanced to the EndForEachTag of the
        // same level and positioned after it; consumeOpen then removes the paragraph and char
        // before it if the next element starts a block.
        while (iter.hasNext()) {
            Element next = (Element) iter.next();
            if (next.getTypeCode() == 11 && ((BaseTag) next).getXmlType() == 2
                            && ((EndForEachTag) next).getLevel() == depth) {
                consumeOpen(iter);
                dsi.close();
                return iter;
            }
        }
        dsi.close();
        AssertException._assert(false);
        return iter;
    }

    private void pushNode(DataSourceNode node) {
        // Replaces nodes with a new array one entry longer, so an array handed out earlier keeps
        // its old contents.
        DataSourceNode[] nodes2 = new DataSourceNode[nodes.length + 1];
        System.arraycopy(nodes, 0, nodes2, 0, nodes.length);
        nodes2[nodes2.length - 1] = node;
        nodes = nodes2;
    }

    private void popNode() {
        // The last node is dropped from a new array; the caller closes the node itself when
        // needed.
        DataSourceNode[] nodes2 = new DataSourceNode[nodes.length - 1];
        System.arraycopy(nodes, 0, nodes2, 0, nodes2.length);
        nodes = nodes2;
    }

    /**
     * Evaluates an if tag, lets a bean override the result, and either opens the block or skips to
     * its else or end. When skipping, the first paragraph and char of the current list are put
     * back if the skipped content took away the list's leading paragraph.
     */
    private DocIterator processIf(DocIterator iter, IfTag ifTag)
            throws DataSourceException, BeanProviderException, TagException {
        boolean flag;
        try {
            flag = currentNode().isIf(ifTag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            pushTag(ifTag, true);
            return emit(iter, new ElementText("Illegal Tag: " + ifTag.toText()), true);
        }

        // keep the first para/char of the current list to put back if the if is false.
        ElementPara entryPara = null;
        ElementChar entryCharacters = null;
        LinkedList list = stack.currentList();
        // Scans the current list from the start for its first paragraph and first char, stopping
        // at a table.
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Element e = (Element) i.next();
            if (e instanceof ElementPara) {
                entryPara = (ElementPara) e;
                if (entryCharacters != null)
                    break;
            }
            if (e instanceof ElementChar) {
                entryCharacters = (ElementChar) e;
                if (entryPara != null)
                    break;
            }
            if (e instanceof ElementTable)
                break;
        }

        boolean consumed = consumeOpen(iter);

        if (beanProviders != null) {
            String bp = (String) ifTag.getAttributes().get("bean");
            if (bp != null) {
                BeanProvider bean = (BeanProvider) beanProviders.get(bp);
                if (bean == null)
                    throw new BeanProviderException("Cannot find bean " + bp);
                // A bean can override the evaluated result in either direction.
                flag = bean.ifTag(ifTag, flag);
            }
        }

        // A true test opens an unflagged block; a later else then skips the else part through
        // processElse.
        if (flag) {
            pushTag(ifTag, false);
            return iter;
        }
        collectUntilEnd(ifTag, iter, consumed);

        if (entryPara != null) {
            // add the para/char back if the list no longer starts with a paragraph.
            list = stack.currentList();
            int ix = list.size();
            // ix becomes the index just after the first element that is not an ElementUnknown, or
            // -1 when that element is a paragraph or table; an empty list leaves ix at its size.
            for (ListIterator i = list.listIterator(); i.hasNext(); ) {
                Element e = (Element) i.next();
                if (e instanceof ElementUnknown)
                    continue;
                if (e instanceof ElementPara)
                    ix = -1;
                else if (e instanceof ElementTable) {
                    DebugTrap.check();
                    ix = -1;
                } else
                    ix = i.nextIndex();
                break;
            }
            if (ix >= 0) {
                // The entry paragraph, and its char unless a char already follows it, is inserted
                // only when the next template element is not a paragraph itself.
                Element element = iter.nextElement();
                if (element != null && !(element instanceof ElementPara)) {
                    list.add(ix, entryPara);
                    if (list.size() >= ix + 2 && list.get(ix + 1) instanceof ElementChar)
                        return iter;
                    list.add(ix + 1, entryCharacters);
                    return iter;
                }
            }
            return iter;
        }
        return iter;
    }

    private DocIterator processElse(DocIterator iter, BaseTag elseTag) {
        // When the if part has run, the else part is skipped up to the end tag at the same level
        // and the if's state is closed.
        collectUntilEnd(elseTag, iter, consumeOpen(iter));
        popTagState();
        return iter;
    }

    private DocIterator processEndTag(DocIterator iter, BaseTag endTag, int depth) {
        // When the innermost state is a link, its end closes a link whose target was written
        // (level 1) with an ElementLinkEnd and resets the link level.
        if (currentTagState().getTag().getXmlType() == 10) {
            if (currentRun().getListLevel() == 1) {
                emit(iter, new ElementLinkEnd(), true);
                popTagState();
            }
            currentRun().setListLevel(0);
            return iter;
        }
        // A forEach end is not consumed here, since processForEach handles the pair after its
        // loop.
        if (currentTagState().getTag().getXmlType() != 6)
            consumeOpen(iter);
        // If and else states are popped here; forEach states are popped by processForEach.
        if ((currentTagState().getTag().getXmlType() == 8) ||
                        (currentTagState().getTag().getXmlType() == 1))
            popTagState();
        // Returning null stops the render loop of the forEach at this level or deeper, ending one
        // iteration.
        if (endTag.getLevel() <= depth) {
            return null;
        }
        return iter;
    }

    /**
     * Skip the elements up to the else or end tag of the passed tag, keeping the table structure.
     */
    private DocIterator collectUntilEnd(BaseTag startTag, DocIterator iter, boolean consumed) {
        // Skipped elements are still replayed into prevStack, a copy of the output stack, so it
        // follows the table, row and cell and the last paragraph and char where the skipped range
        // ends. resolveCell then brings the real stack to that level. Else and end tags of other
        // levels are ignored by comparing levels.
        int depth = startTag.getLevel();

        ElementPara entryPara = currentRun().getPara();
        ElementChar entryCharacters = currentRun().getChar();
        ElementStack prevStack = stack.copy();
        // walk through until we get to an 'else' or 'end' at our level.
        while (iter.hasNext()) {
            Element curr = (Element) iter.next();

            if (curr.getTypeCode() != 11) {
                switch (curr.getTypeCode()) {
                    case 3:
                        entryCharacters = (ElementChar) curr;
                        break;
                    case 6:
                        entryPara = (ElementPara) curr;
                        break;
                }
                if (curr instanceof ElementCell)
                    prevStack.addElement(copyCell(curr));
                else
                    prevStack.addElement(curr.copy(false));
                continue;
            }

            switch (((BaseTag) curr).getXmlType()) {
                case 1:
                    if (((ElseTag) curr).getLevel() == depth) {
                        pushTag((ElseTag) curr, false);
                        resolveCell(prevStack, iter, entryPara, entryCharacters, consumed);
                        return iter;
                    }
                    break;
                case 2:
                case 3:
                    if (((BaseTag) curr).getLevel() == depth) {
                        resolveCell(prevStack, iter, entryPara, entryCharacters, consumed);
                        return iter;
                    }
                    break;
            }
        }
        AssertException._assert(false);
        return iter;
    }

    /**
     * Bring the stack back to the table level of prevStack and restore the paragraph and
     * char properties that were in effect.
     *
     * @param prevStack       copy of the stack to restore the levels from.
     * @param entryPara       paragraph to restore.
     * @param entryCharacters char to restore.
     * @param consumed        set if the para/char before the tag were consumed.
     */
    private void resolveCell(ElementStack prevStack, DocIterator iter,
                             ElementPara entryPara, ElementChar entryCharacters, boolean consumed) {
        // normalizeRange brings the real stack to the depth of prevStack before paragraph and char
        // are restored.
        prevStack.reset();
        normalizeRange(stack, prevStack, iter);
        if (!iter.hasNext())
            return;
        Element curr = (Element) stack.peekElement();
        if (curr == null)
            return;
        Element currIterator = iter.nextElement();
        AssertException._assert(curr.getTypeCode() != 16);
        // If the stack ends with a table and the next element is not a table, code 19 or a
        // paragraph, the entry paragraph and char are added so the following content has a
        // paragraph.
        if (curr.getTypeCode() == 15 && currIterator.getTypeCode() != 15 && currIterator.getTypeCode() != 19
                        && currIterator.getTypeCode() != 6) {
            emit(iter, entryPara, false);
            emit(iter, entryCharacters, false);
        }
        // remove an empty para/char at the start of a cell.
        if (!consumed && curr.getTypeCode() == 3 && stack.numLevels() == 1 && stack.currentList().size() == 2) {
            AssertException._assert(((Element) stack.currentList().getFirst()).getTypeCode() == 6);
            stack.currentList().clear();
            curr = (Element) stack.peekElement();
            AssertException._assert(curr.getTypeCode() == 2);
        }

        // An empty restored cell takes the properties of the cell in prevStack; if it is the row's
        // only cell the row does too, and if that is the table's only row, the table.
        if (curr.getTypeCode() == 2) {
            ((ElementCell) curr).assign(prevStack.currentCell(), false, false);
            ((ElementCell) curr).setValue(null);
            if (stack.currentRow().getNumCells() == 1) {
                stack.currentRow().assign(prevStack.currentRow(), false, false);
                if (stack.currentTable().getNumRows() == 1) {
                    stack.currentTable().assign(prevStack.currentTable(), false);
                }
            }
            if (currIterator.getTypeCode() != 6) {
                emit(iter, entryPara, false);
                emit(iter, entryCharacters, false);
                curr = (Element) stack.peekElement();
            }
        }
        // The entry char is restored if the top char differs; otherwise it is restored only when
        // the current list contains a paragraph.
        if (curr instanceof ElementChar) {
            if (!curr.equals(entryCharacters))
                emit(iter, entryCharacters.copy(false), false);
        }
        else if (curr.getTypeCode() != 6 && curr.getTypeCode() != 15
                        && !currentRun().getChar().equals(entryCharacters)) {
            // only restore the char if the list has a paragraph.
            for (ListIterator it = stack.currentList().listIterator(); it.hasNext();) {
                Element el = (Element) it.next();
                if (el.getTypeCode() == 6) {
                    emit(iter, entryCharacters.copy(false), false);
                    break;
                }
            }
        }
    }

    /**
     * Bring stack x to the table depth of y, reopening the tables that match and copying
     * the rest from the iterator.
     *
     * @param x    stack to adjust.
     * @param y    stack whose depth x is brought to.
     * @param iter iterator that holds the tables/rows/cells of the deeper levels.
     */
    private void normalizeRange(ElementStack x, ElementStack y, DocIterator iter) {
        // First closes levels deeper than y. Then, while x is shallower, it reopens the last table
        // at x's top if its last row equals y's row at that depth, adding a copied row and first
        // cell; a table followed only by a paragraph and char counts, with those two removed.
        // Levels it cannot reopen are added fresh by copyRange.
        trimTo(x, y.depth());
        while (x.depth() < y.depth()) {
            Element curr = x.peekElement();
            if (curr.getTypeCode() != 15) {
                LinkedList list = x.currentList();
                // a table followed only by a para and char.
                if (curr.getTypeCode() == 3 && list.size() >= 3 && ((Element) list.get(list.size() - 2)).getTypeCode() == 6) {
                    curr = (Element) list.get(list.size() - 3);
                    if (curr.getTypeCode() != 15)
                        break;
                    x.getLastElement();
                    x.getLastElement();
                } else
                    break;
            }

            ElementTable tbl = (ElementTable) curr;
            ElementRow row = tbl.getLastRow();
            ElementRow row2 = y.rowAt(x.depth());

            if (!row2.equals(row))
                break;

            x.pushTable(tbl);
            x.addElement(row.copy(false));
            x.addElement(copyCell(row.getCell(0)));
            DebugTrap.checkIf(x.peekElement().getTypeCode() == 15);
        }

        copyRange(x, y, iter);
    }

    /**
     * Add the table/row/cell of each level that x is short of matchStack, taken from the iterator,
     * with the last paragraph and char of the cell.
     */
    private void copyRange(ElementStack x, ElementStack matchStack, DocIterator iter) {
        // For each missing level, copies of the iterator's table, row and cell at that level are
        // added, followed by the cell's last paragraph and the char after it. Example: a cell body
        // [para, char, text, para, char] adds the second paragraph and its char.
        while (x.depth() < matchStack.depth()) {
            int level = x.depth();
            x.addElement(iter.getTableAt(level).copy(false));
            x.addElement(iter.getRowAt(level).copy(false));

            ElementCell cell = iter.getCellAt(level);
            x.addElement(copyCell(cell));

            // add the last paragraph of the cell and the char after it.
            ListIterator iterator = cell.getBody().listIterator(cell.getBody().size());
            ElementChar prevChar = null;
            while (iterator.hasPrevious()) {
                Element element = (Element) iterator.previous();
                if (element.getTypeCode() == 3) {
                    prevChar = (ElementChar) element;
                    continue;
                }
                if (element.getTypeCode() != 6)
                    continue;
                x.addElement(element);
                AssertException._assert(prevChar != null);
                if (prevChar != null) x.addElement(prevChar);
                iterator = cell.getBody().listIterator();
            }
        }
    }

    /**
     * Close table levels of the stack down to the passed depth, removing unused cells/rows.
     */
    private void trimTo(ElementStack x, int targetDepth) {
        // Closes one table level per loop: a last cell with at most two elements is deleted, an
        // empty row is deleted, and a shortened row in a multi-row table gets twipsAfter and
        // cellsAfter for the space its missing cells leave. Example: table width 9000, cells 3000
        // and 3000, cellWidths [3000, 3000, 3000] give twipsAfter 3000 and cellsAfter 1.
        while (x.depth() > targetDepth) {
            ElementTable tbl = x.currentTable();
            ElementRow row = tbl.getLastRow();
            ElementCell cell = row.getLastCell();
            if (cell.getBody().size() <= 2)       // nothing added to the cell.
                row.deleteCells(row.getNumCells() - 1, 1);
            if (row.getNumCells() == 0)
                tbl.deleteRows(tbl.getNumRows() - 1, 1);
            else if (tbl.getNumRows() > 1) {
                // set the space after the cells of the shortened row.
                int widthUsed = 0;
                for (int i2 = 0; i2 < row.getNumCells(); i2++)
                    widthUsed += row.getCell(i2).getProps().getWidth();
                row.getProps().setTwipsAfter(tbl.getProps().getWidth() - widthUsed);
                int widthCur = 0;
                int[] cellWidths = tbl.getProps().getCellWidths();
                for (int j = 0; j < cellWidths.length && widthUsed > 0; j++) {
                    widthUsed -= cellWidths[j];
                    widthCur++;
                }
                row.getProps().setCellsAfter(cellWidths.length - widthCur);
            }
            x.popAndMerge();
            // remove the table if it has no rows left.
            if (tbl.getNumRows() == 0) {
                LinkedList list = x.currentList();
                if (((Element) list.getLast()).getTypeCode() == 15)
                    list.removeLast();
            }
        }
    }

    private boolean consumeOpen(DocIterator iter) {
        // With no following element nothing is removed.
        if (!iter.hasNext())
            return false;
        return canConsume(iter, iter.nextElement());
    }

    /**
     * Remove a para/char pair at the end of the current list if the element following the tag
     * starts a new block.
     *
     * @return true if the pair was removed.
     */
    private boolean canConsume(DocIterator iter, Element element) {
        // The pair is removed when the next element is a cell, paragraph, table, code 16 or code
        // 19 and the list ends with [para, char], so a tag standing alone in its paragraph leaves
        // no empty paragraph. Inside a table, a list that is only that pair is kept unless the
        // next element is a paragraph, so a cell keeps its paragraph.
        switch (element.getTypeCode()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
                LinkedList list = stack.currentList();
                if (list != null && list.size() >= 2 && ((Element) list.getLast()).getTypeCode() == 3
                                && ((Element) list.get(list.size() - 2)).getTypeCode() == 6) {
                    if (iter.getDepth() > 1 && list.size() == 2 && element.getTypeCode() != 6)
                        return false;
                    stack.getLastElement();
                    stack.getLastElement();
                    return true;
                }
                return false;
        }
        return false;
    }

    private DocIterator processLink(DocIterator iter, LinkTag linkTag)
            throws TagException, DataSourceException {
        String str;
        try {
            str = currentNode().getLink(linkTag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + linkTag.toText()), true);
        }
        // listLevel holds the link state of the run; a link while another is open or pending is
        // error 9.
        if (currentRun().getListLevel() != 0)
            throw new TagException(9, linkTag.toText());
        // In debug mode a missing target is reported in the text and the tag's node text is used
        // as the target.
        if (str == null) {
            if (api.isDebugMode()) {
                emit(iter, new ElementText("Nonexistent node: " + linkTag.toText()), true);
                str = linkTag.getNode();
            } else
                throw new DataSourceException("Nonexistent node: " + linkTag.toText(), 1);
        }
        // An empty target writes no link and pushes no state; only the level is set to -1.
        if (str.length() == 0) {
            currentRun().setListLevel(-1);
            return iter;
        }
        // The link is registered with the document and opened; the matching end tag writes the
        // ElementLinkEnd.
        ElementLink link = new ElementLink(str, 0);
        doc.addHyperlink(link);
        iter = emit(iter, link, true);
        currentRun().setListLevel(1);
        pushTag(linkTag, false);
        return iter;
    }

    private DocIterator processEscape(DocIterator iter, EscapeTag escapeTag)
            throws DataSourceException, TagException {
        // An escape of type HTM, RTF or TXT is dropped unless the report type is 3, 1 or 4
        // respectively; other types are always emitted.
        if (escapeTag.containsAttribute("type")) {
            if (escapeTag.getAttribute("type").equals("HTM")) {
                DebugTrap.check();
                if (api.getReportType() != 3)
                    return iter;
            }
            if (escapeTag.getAttribute("type").equals("RTF") && api.getReportType() != 1)
                return iter;
            if (escapeTag.getAttribute("type").equals("TXT")) {
                DebugTrap.check();
                if (api.getReportType() != 4)
                    return iter;
            }
        }
        String str;
        try {
            str = currentNode().getEscape(escapeTag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + escapeTag.toText()), true);
        }
        if (str == null) {
            if (api.isDebugMode())
                return emit(iter, new ElementText("Nonexistent node: " + escapeTag.toText()), true);
            else
                return iter;
        }
        return emit(iter, new ElementEscape(str), true);
    }

    /**
     * Converts a small HTML subset into elements: b, i, u, sub and sup toggle properties on a char
     * copied from the current one, font sets color, a known font and a doubled point size, br
     * gives a line break, p and newline a new paragraph, and CR and tab are dropped. Tag names
     * match case-insensitively, and unrecognised tags stay as literal text.
     */
    private DocIterator processHtml(DocIterator iter, HtmlTag htmlTag)
            throws DataSourceException, TagException {
        String text;
        try {
            text = currentNode().getHtml(htmlTag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + htmlTag.toText()), true);
        }

        // handle display parameter to see if are to output.
        DocIterator skipped = applyDisplay(htmlTag.getAttribute("display"), text, iter);
        if (skipped != null)
            return skipped;

        if (text == null) {
            if (api.isDebugMode())
                return emit(iter, new ElementText("Nonexistent node: " + htmlTag.toText()), true);
            else
                return iter;
        }
        // A changed char is emitted only before the next literal character, or at the end.
        // Example: "a<b>c</b>" gives text a, a bold char, text c, and finally a non-bold char
        // since writeChar is still set.
        int pos = 0;
        ElementChar charTag = new ElementChar(currentRun().getChar());
        boolean writeChar = false;
        boolean newLine = false;
        boolean newParagraph = false;
        StringBuffer buf = new StringBuffer();
        while (pos < text.length()) {
            if (text.regionMatches(true, pos, "<b>", 0, 3)) {
                writeChar = true;
                charTag.getBold(0).setValue(true);
                pos += 3;
            } else if (text.regionMatches(true, pos, "</b>", 0, 4)) {
                writeChar = true;
                charTag.getBold(0).setValue(false);
                pos += 4;
            } else if (text.regionMatches(true, pos, "<br>", 0, 4)) {
                newLine = true;
                pos += 4;
            } else if (text.regionMatches(true, pos, "<i>", 0, 3)) {
                writeChar = true;
                charTag.getItalic(0).setValue(true);
                pos += 3;
            } else if (text.regionMatches(true, pos, "</i>", 0, 4)) {
                writeChar = true;
                charTag.getItalic(0).setValue(false);
                pos += 4;
            } else if (text.regionMatches(true, pos, "<p>", 0, 3)) {
                newParagraph = true;
                pos += 3;
            } else if (text.regionMatches(true, pos, "<sub>", 0, 5)) {
                writeChar = true;
                charTag.getSubscript().setValue(true);
                pos += 5;
            } else if (text.regionMatches(true, pos, "</sub>", 0, 6)) {
                writeChar = true;
                charTag.getSubscript().setValue(false);
                pos += 6;
            } else if (text.regionMatches(true, pos, "<sup>", 0, 5)) {
                writeChar = true;
                charTag.getSuperscript().setValue(true);
                pos += 5;
            } else if (text.regionMatches(true, pos, "</sup>", 0, 6)) {
                writeChar = true;
                charTag.getSuperscript().setValue(false);
                pos += 6;
            } else if (text.regionMatches(true, pos, "<u>", 0, 3)) {
                writeChar = true;
                charTag.getUnderline().setValue(1);
                pos += 3;
            } else if (text.regionMatches(true, pos, "</u>", 0, 4)) {
                writeChar = true;
                charTag.getUnderline().setValue(0);
                pos += 4;
            } else if (text.charAt(pos) == '\n') {
                newParagraph = true;
                pos++;
            } else if (text.charAt(pos) == '\r') {
                pos++;
            } else if (text.charAt(pos) == '\t') {
                pos++;
            } else if (text.regionMatches(true, pos, "<font ", 0, 6)) {
                // Attributes are read until '>'; color is hex RRGGBB, so color='FF8000' gives 255,
                // 128, 0, and each position skip covers the name, the value and its two quotes. A
                // missing quote or bad number throws inside the try, so "<font " is then kept as
                // text and scanning resumes right after it.
                pos += 6;
                int startPos = pos;
                // set once an attribute was read; an unknown attribute makes the tag plain text.
                boolean good = false;
                try {
                    while (true) {
                        if (text.charAt(pos) == ' ') {
                            pos++;
                            continue;
                        }
                        if (text.charAt(pos) == '>') {
                            pos++;
                            break;
                        }
                        if (text.regionMatches(true, pos, "color=", 0, 6)) {
                            String color = quotedValue(text, pos + 6);
                            int icolor = Integer.parseInt(color, 16);
                            charTag.getForeColor().setValue(new RgbColor((icolor >> 16) & 0xFF, (icolor >> 8) & 0xFF, icolor & 0xFF));
                            pos += 8 + color.length();
                        } else if (text.regionMatches(true, pos, "face=", 0, 5)) {
                            String face = quotedValue(text, pos + 5);
                            for (Iterator i = doc.getSortedFonts().iterator(); i.hasNext(); ) {
                                FontInfo fi = (FontInfo) i.next();
                                if (fi.getDisplayName().compareToIgnoreCase(face) == 0) {
                                    charTag.getFont(3).setValue(fi.getDisplayName());
                                    break;
                                }
                            }
                            pos += 7 + face.length();
                        } else if (text.regionMatches(true, pos, "size=", 0, 5)) {
                            String size = quotedValue(text, pos + 5);
                            int points = Integer.parseInt(size, 10);
                            charTag.getFontSize(0).setValue(points * 2);
                            pos += 7 + size.length();
                        } else {
                            good = false;
                            break;
                        }
                        good = true;
                    }
                } catch (Exception e) {
                    good = false;
                }
                if (!good) {
                    buf.append("<font ");
                    pos = startPos;
                } else
                    writeChar = true;
            } else {
                if (writeChar) {
                    if (buf.length() > 0) {
                        iter = emit(iter, new ElementText(buf.toString()), true);
                        buf = new StringBuffer();
                    }
                    writeChar = false;
                    iter = emit(iter, new ElementChar(charTag), true);
                }
                buf.append(text.charAt(pos));
                pos++;
            }
            // Pending text is written before the paragraph or line break; a new paragraph copies
            // the current paragraph and uses the char being built.
            if (newParagraph || newLine) {
                if (buf.length() > 0) {
                    iter = emit(iter, new ElementText(buf.toString()), true);
                    buf = new StringBuffer();
                }
                if (newParagraph) {
                    newParagraph = false;
                    iter = emit(emit(iter, currentRun().getPara().copy(false), true), charTag.copy(false), true);
                }
                if (newLine) {
                    newLine = false;
                    iter = emit(iter, new ElementEoln(1), true);
                }
            }
        }
        if (buf.length() > 0)
            iter = emit(iter, new ElementText(buf.toString()), true);
        if (newParagraph)
            iter = emit(emit(iter, currentRun().getPara().copy(false), true), charTag.copy(false), true);
        if (newLine)
            iter = emit(iter, new ElementEoln(1), true);
        if (writeChar)
            iter = emit(iter, new ElementChar(charTag), true);

        return iter;
    }

    private String quotedValue(String str, int pos) {
        // Returns the text between matching single or double quotes that open at pos, or null if
        // there is no opening or closing quote. Example: at "'Arial'>" it returns Arial. A pos
        // past the end throws, which processHtml catches.
        char ch = str.charAt(pos);
        if ((ch != '\'') && (ch != '\"'))
            return null;
        int pos2 = str.indexOf(ch, pos + 1);
        if (pos2 == -1)
            return null;
        return str.substring(pos + 1, pos2);
    }

    private DocIterator processImport(DocIterator iter, ImportTag importTag)
            throws TagException, DataSourceException, BeanProviderException {
        String file;
        try {
            file = currentNode().getImport(importTag, nodes);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            else
                return emit(iter, new ElementText("Illegal Tag: " + importTag.toText()), true);
        }

        // handle display parameter to see if are to output.
        DocIterator skipped = applyDisplay(importTag.getAttribute("display"), file, iter);
        if (skipped != null)
            return skipped;

        // default= replaces a missing or empty file only after the display test, so the test still
        // sees the original value.
        if (importTag.containsAttribute("default") && (file == null || file.length() == 0))
            file = importTag.getAttribute("default");

        if (file == null) {
            if (api.isDebugMode())
                return emit(iter, new ElementText("Nonexistent node: " + importTag.toText()), true);
            else
                return iter;
        }
        file = file.trim();
        InputStream inData;
        try {
            // Without a recorder the importing provider reads the file; while recording the read
            // stream also passes through the recorder node; on playback the node supplies the
            // recorded data alone.
            if (recorder == null)
                inData = ProcessReport.getImportingProvider().readImport(file, importTag.getAttributes(), api.getBaseDirectory());
            else if (recorder.isRecording()) {
                InputStream inRecord = ProcessReport.getImportingProvider().readImport(file, importTag.getAttributes(), api.getBaseDirectory());
                inData = ((RecorderDataSource.RecorderNode) currentNode()).readImportedData(inRecord);
            } else
                inData = ((RecorderDataSource.RecorderNode) currentNode()).readImportedData(null);

            // A null stream is an error (error 6, or a message in debug mode) except during
            // playback.
            if (inData == null && (recorder == null || recorder.isRecording())) {
                if (!api.isDebugMode())
                    throw new TagException(6, file);
                else {
                    DebugTrap.check();
                    return emit(iter, new ElementText("File not found: " + file), true);
                }
            }

            String extension;
            // type= overrides the extension taken after the last dot of the file name, so
            // report.DOCX gives docx and a name without a dot gives an empty extension.
            if (importTag.containsAttribute("type"))
                extension = importTag.getAttribute("type").toLowerCase();
            else {
                int dot = file.lastIndexOf('.');
                if (dot == -1)
                    extension = "";
                else
                    extension = file.substring(dot + 1).toLowerCase();
            }
            extension = extension.toLowerCase();
            if (isReportExtension(extension) || extension.equals("template"))
                return importTemplate(iter, inData, importTag.getAttribute("inline").equals("true"), null);
            else if (extension.equals("pdf")) {
                stack.addElement(new ElementPdf(inData));
                return iter;
            } else if (extension.equals("txt")) {
                // Text files are decoded with the platform default charset and then split like out
                // text.
                byte[] bytes = readStream(inData);
                inData.close();
                return emitText(iter, new String(bytes));
            } else if (ImageHandler.CanHandle(extension) || extension.equals("bitmap"))
                return emit(iter, buildPict(inData, importTag.getAttributes(), HtmlImage.stringToTypeNoError(extension)), true);
            else if (!api.isDebugMode()) {
                if (file.length() == 0)
                    throw new TagException(16, importTag.toText());
                else
                    throw new TagException(4, file);
            } else
                return emit(iter, new ElementText("Illegal extension: " + file), true);
        } catch (FileNotFoundException e) {
            if (!api.isDebugMode())
                throw new TagException(5, file);
            else
                return emit(iter, new ElementText("File not found: " + file), true);
        } catch (IOException e) {
            // IO errors become error 6 carrying the file name and message, or a message in debug
            // mode.
            if ((api != null) && api.isDebugMode())
                return emit(iter, new ElementText("File IO error: " + file + ", " + e.getMessage()), true);
            else
                throw new TagException(6, file + ", " + e.getMessage());
        }
    }

    /**
     * Extensions treated as templates by out type= and by import.
     */
    private static String[] reportExtensions = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

    private static boolean isReportExtension(String ext) {
        // Matching ignores case, so DOCX and docx are both templates.
        String ext2 = ext.toLowerCase();
        for (int i = 0; i < reportExtensions.length; i++)
            if (ext2.equals(reportExtensions[i]))
                return true;
        return false;
    }


    /**
     * Read the stream to its end into a byte array.
     */
    private byte[] readStream(InputStream fileInputStream)
            throws IOException {
        // Reads to the end of the stream, whatever available() reports when called.
        return fileInputStream.readAllBytes();
    }

    /**
     * Returns the last char in the current list, or null; importTemplate compares it with an
     * inline template's leading chars.
     */
    private ElementChar currentCharset() {
        ElementChar ret = null;
        LinkedList list = stack.currentList();
        if (list == null) return null;
        for (int n = list.size() - 1; n >= 0; n--)
            if (list.get(n) instanceof ElementChar)
                return (ElementChar) list.get(n);
        return ret;
    }

    /**
     * Read a template and process its body into the current document.
     *
     * @param inline true to strip the leading and trailing paragraphs of the template.
     * @param name   name passed to the template loader, may be null.
     */
    private DocIterator importTemplate(DocIterator iter, InputStream stream, boolean inline, String name)
            throws DataSourceException, IOException, TagException, BeanProviderException {
        // The char in effect before the import, compared below with the template's leading chars.
        ElementChar lastChar = currentCharset();
        DocumentBody imported;
        try {
            // Requires api to be a ProcessReport, which supplies the template loader; parse errors
            // become error 6.
            imported = ((ProcessReport) api).loadTemplate(stream, 0, doc, stack.currentList(), name);
            imported.setLocale(locale);
        } catch (TemplateParseException e) {
            throw new TagException(6, e.getMessage());
        }

        // Headers of the template's first section: each header not marked first is unlinked and,
        // unless ignore.import.header is false, takes the current section's header, for header
        // slots 0 to 7.
        ElementSection section = null;
        for (Iterator it = imported.getBody().iterator(); it.hasNext(); ) {
            Element element = (Element) it.next();
            if (element instanceof ElementSection) {
                section = (ElementSection) element;
                break;
            }
        }
        if (section != null) {
            for (int i = 0; i < 8; i++) {
                HeaderInfo header = section.getHeader(i);
                if (!header.isFirst()) {
                    if (ignoreImportHeader)
                        header.copyFrom(currentSection.getHeader(i));
                    header.setLinked(false);
                }
            }
        }

        // Leading paragraphs and unknown elements are removed; a leading char is removed if it
        // equals lastChar or is followed by a char or paragraph; removal stops at other content.
        // Trailing chars and paragraphs are removed too, except for template type 3, and at least
        // one element always remains.
        if (inline) {
            // remove the leading paragraphs/chars.
            LinkedList list = imported.getBody();
            while (list.size() > 1) {
                Element first = (Element) list.getFirst();
                if (first instanceof ElementPara || first instanceof ElementUnknown) {
                    list.removeFirst();
                    continue;
                }
                if (!(first instanceof ElementChar))
                    break;
                if (first.equals(lastChar)) {
                    list.removeFirst();
                    continue;
                }
                Element second = (Element) list.get(1);
                if (!(second instanceof ElementChar) && !(second instanceof ElementPara))
                    break;
                DebugTrap.checkIf(second instanceof ElementChar);
                list.removeFirst();
            }
            // remove the trailing paragraphs/chars.
            while (list.size() > 1 && imported.getHeader().getTemplateType() != 3) {
                Element last = (Element) list.getLast();
                if (!(last instanceof ElementChar) && !(last instanceof ElementPara))
                    break;
                list.removeLast();
            }
        }

        // merge hyperlinks, images, fonts, lists and styles into this document.
        Iterator links = imported.getHeader().hyperlinkIterator();
        while (links.hasNext()) {
            Map.Entry entry = (Map.Entry) links.next();
            doc.addHyperlink(new ElementLink((String) entry.getKey(), 0));
        }
        // Imported images are appended, so picture indexes in the body shift by the previous image
        // count. Example: with 4 images already present, the template's image 0 becomes 4.
        int imageOffset = doc.getNumImages();
        for (int i = 0; i < imported.getHeader().getNumImages(); i++)
            doc.addImage(imported.getHeader().getImage(i));
        mergeFonts(imported.getHeader());
        // The list and style maps translate the template's list indexes and style names to those
        // used here; the list map is also applied to new styles' list indexes.
        Map listMap = mergeLists(imported.getHeader());
        Map styleMap = mergeStyles(imported.getHeader(), listMap);
        Style defaultStyle = imported.getHeader().getDefaultStyle(1);
        if (defaultStyle != null) {
            String styleName = (String) styleMap.get(defaultStyle.getId());
            if (styleName != null)
                doc.getStyle(styleName).setUsed(true);
        }
        // Fonts of the template's default character properties at indexes 0 to 4 are marked used.
        markFontUsed(imported, 0);
        markFontUsed(imported, 2);
        markFontUsed(imported, 1);
        markFontUsed(imported, 3);
        markFontUsed(imported, 4);

        // Imported elements run in a new StackRun that starts with the current paragraph and char;
        // popRun at the end throws if a block inside the template was left open.
        pushRun(true);

        // update the fonts, styles, lists and images referenced by the body.
        DocIterator it = new DocIterator(imported.getBody(), null);
        while (it.hasNext()) {
            Element element = (Element) it.next();
            switch (element.getTypeCode()) {
                case 3: {
                    FontInfo font = doc.findFont(((ElementChar) element).getFont(3).getValue());
                    if (font != null)
                        font.setUsed(true);
                    break;
                }
                case 6: {
                    ElementPara para = (ElementPara) element;
                    para.getProps().setHeader(doc);
                    String styleName = (String) styleMap.get(para.getProps().getStyle());
                    if (styleName != null) {
                        para.getProps().setStyle(styleName);
                        doc.getStyle(styleName).setUsed(true);
                    }
                    Integer index = (Integer) listMap.get(new Integer(para.getListIndex().getValue()));
                    if (index != null)
                        para.getListIndex().setValue(index.intValue());
                    break;
                }
                case 7:
                    ((ElementPict) element).setImageIndex(((ElementPict) element).getImageIndex() + imageOffset);
                    break;
            }
        }

        // if the column count differs, put the template in its own section.
        ElementSection restoreSection = null;
        // When the template's column count differs, a section built from the current one and
        // adjusted for the template is processed first, and a copy of the current section without
        // headers after it, so the template gets a section of its own.
        if (imported.getHeader().hasSection() && imported.getHeader().getSection().getNumColumns() != currentSection.getNumColumns()) {
            ElementSection newSection = (ElementSection) currentSection.copy(false);
            newSection.adjustForImport(imported.getHeader().getSection());
            restoreSection = (ElementSection) currentSection.copy(false);
            restoreSection.removeAllHeaders();
            process2(newSection, new DocIterator(imported.getBody(), null), 0);
        }

        DocIterator body = new DocIterator(imported.getBody(), null);
        while (body != null && body.hasNext()) {
            Element element = (Element) body.next();
            // Code 10 elements and worksheets of the template are not copied.
            if (element.getTypeCode() == 10 || element instanceof Worksheet)
                continue;
            // skip tables without rows, including nested ones.
            if (element instanceof ElementTable && ((ElementTable) element).getNumRows() == 0) {
                // nested counts open tables: an inner table raises it and each ElementTableEnd
                // lowers it until the empty table is closed.
                int nested = 1;
                while (nested > 0 && body.hasNext()) {
                    Element inner = (Element) body.next();
                    if (inner instanceof ElementTable) {
                        nested++;
                        continue;
                    }
                    if (inner instanceof ElementTableEnd)
                        nested--;
                }
                continue;
            }
            // Elements go through process2 directly, so tags of other datasources inside the
            // template pass through unchanged as in the main body.
            body = process2(element, body, 0);
        }
        if (restoreSection != null)
            process2(restoreSection, new DocIterator(imported.getBody(), null), 0);
        popRun();
        return iter;
    }

    private void markFontUsed(DocumentBody imported, int index) {
        // A null font name means the template sets none at that index; a name this document does
        // not know is ignored.
        String value = imported.getHeader().getCharProps().getFont(index).getValue();
        if (value == null)
            return;
        FontInfo font = doc.findFont(value);
        if (font == null)
            return;
        font.setUsed(true);
    }

    /**
     * Add the lists of the imported document.
     *
     * @return map of imported list index to index in this document.
     */
    private Map mergeLists(DocumentModel imported) {
        // Definitions are added first to learn their new ids; counters are then rewritten to the
        // new ids and added. The returned map takes a counter's old index to its new one.
        Map idMap = new HashMap();
        for (Iterator it = imported.getListDefinitions().iterator(); it.hasNext(); ) {
            ListDefinition definition = (ListDefinition) it.next();
            int oldId = definition.getId();
            int newId = doc.addListDefinition(definition);
            idMap.put(new Integer(oldId), new Integer(newId));
        }
        Map indexMap = new HashMap();
        for (Iterator it = imported.getListCounters().iterator(); it.hasNext(); ) {
            ListCounter counter = (ListCounter) it.next();
            Integer newId = (Integer) idMap.get(new Integer(counter.getListId()));
            if (newId != null)
                counter.setListId(newId.intValue());
            int index = counter.getIndex();
            int newIndex = doc.addListCounter(counter);
            indexMap.put(new Integer(index), new Integer(newIndex));
        }
        return indexMap;
    }

    /**
     * Add the styles of the imported document.
     *
     * @return map of imported style name to style name in this document.
     */
    private Map mergeStyles(DocumentModel imported, Map listMap) {
        // A style whose name already exists is not added; it is mapped only when its type differs,
        // and then to the same name. Names that are not mapped stay as they are, and a new style
        // gets its list index remapped and is mapped to the name addStyle returns.
        Map nameMap = new HashMap();
        for (Iterator it = imported.getStyles().iterator(); it.hasNext(); ) {
            Style style = (Style) it.next();
            boolean found = false;
            for (Iterator existingIt = doc.getStyles().iterator(); existingIt.hasNext(); ) {
                Style existing = (Style) existingIt.next();
                if (!existing.getName().equals(style.getName()))
                    continue;
                if (existing.getType() != style.getType())
                    nameMap.put(style.getName(), existing.getName());
                found = true;
                break;
            }
            if (!found) {
                Integer index = (Integer) listMap.get(new Integer(style.getParaProps().getListIndex().getValue()));
                if (index != null)
                    style.getParaProps().getListIndex().setValue(index.intValue());
                nameMap.put(style.getName(), doc.addStyle(style));
            }
        }
        return nameMap;
    }

    private void mergeFonts(DocumentModel imported) {
        // A font equal to an existing one is merged into it; any other font is added.
        for (Iterator it = imported.getSortedFonts().iterator(); it.hasNext(); ) {
            FontInfo font = (FontInfo) it.next();
            boolean found = false;
            for (Iterator existingIt = doc.getSortedFonts().iterator(); existingIt.hasNext(); ) {
                FontInfo existing = (FontInfo) existingIt.next();
                if (existing.equals(font)) {
                    existing.merge(font);
                    found = true;
                    break;
                }
            }
            if (!found)
                doc.addFont(font);
        }
    }

    private DocIterator processBitmap(DocIterator iter, OutTag outTag)
            throws DataSourceException, IOException, TagException {
        ElementPict pict;
        try {
            // Display tests see null for no stream, an empty string for a stream with nothing
            // available, and a non-empty value otherwise.
            InputStream bitmap = currentNode().getBitmap(outTag, nodes);
            String text = (bitmap == null ? null : (bitmap.available() == 0 ? "" : "fake"));
            if (applyDisplay(outTag.getAttribute("display"), text, iter) != null)
                return iter;
            if (bitmap == null) {
                if (api.isDebugMode())
                    return emit(iter, new ElementText("Nonexistent node: " + outTag.toText()), true);
                return iter;
            }
            pict = buildPict(bitmap, outTag.getAttributes(), 0);
        } catch (DataSourceException e) {
            if (!api.isDebugMode())
                throw e;
            return emit(iter, new ElementText("Illegal Tag: " + outTag.toText()), true);
        }
        return emit(iter, pict, true);
    }

    /**
     * Create a picture from the image in the stream.
     *
     * @param attributes tag attributes for size, wrap, alignment and position - may be null.
     * @param type       image type.
     */
    private ElementPict buildPict(InputStream stream, Map attributes, int type)
            throws DataSourceException, IOException {
        // Display size is pixels * 1440 / dpi, with defaultDpi when the image reports -1. Example:
        // 300 pixels at 96 dpi give 4500; width= and height= replace the computed sizes directly.
        byte[] data = FileUtil.readBytes(stream);
        ImageInfo info = ImageHandler.readBitmapHeader(data, type, defaultDpi, defaultDpi);
        ElementPict pict = new ElementPict();
        pict.setCreatedFromTag(true);
        pict.setImageIndex(doc.addImage(null, info.getFormat(), data));
        pict.setBitmapType(info.getFormat());
        pict.setPixelWidth(info.getSizeX());
        pict.setPixelHeight(info.getSizeY());
        int dpiX = (info.getDpiX() == -1 ? defaultDpi : info.getDpiX());
        int dpiY = (info.getDpiY() == -1 ? defaultDpi : info.getDpiY());
        pict.setDisplayWidth(pict.getPixelWidth() * 1440 / dpiX);
        pict.setDisplayHeight(pict.getPixelHeight() * 1440 / dpiY);
        pict.setNum(doc.nextPictureNumber());
        pict.setLegit();
        if (attributes != null) {
            if (attributes.containsKey("width"))
                pict.setDisplayWidth(Integer.parseInt((String) attributes.get("width")));
            if (attributes.containsKey("height"))
                pict.setDisplayHeight(Integer.parseInt((String) attributes.get("height")));
            // FRONT and BEHIND both use wrap 3, in front (z-level 1) or behind (z-level -1);
            // SQUARE uses wrap 2; any other value changes nothing.
            if (attributes.containsKey("wrap")) {
                if (attributes.get("wrap").equals("FRONT")) {
                    pict.setZlevel(1);
                    pict.setWrap(3);
                } else if (attributes.get("wrap").equals("BEHIND")) {
                    pict.setZlevel(-1);
                    pict.setWrap(3);
                } else if (attributes.get("wrap").equals("SQUARE"))
                    pict.setWrap(2);
            }
            // Alignment and position values that are not listed leave the picture's defaults in
            // place.
            if (attributes.containsKey("horz-align")) {
                String align = (String) attributes.get("horz-align");
                if (align.equals("left"))
                    pict.setAlignHorizontal('l');
                else if (align.equals("center"))
                    pict.setAlignHorizontal('c');
                else if (align.equals("right"))
                    pict.setAlignHorizontal('r');
            }
            if (attributes.containsKey("vert-align")) {
                String align = (String) attributes.get("vert-align");
                if (align.equals("top"))
                    pict.setAlignVertical('t');
                else if (align.equals("center"))
                    pict.setAlignVertical('c');
                else if (align.equals("bottom"))
                    pict.setAlignVertical('b');
            }
            if (attributes.containsKey("horz-position")) {
                String position = (String) attributes.get("horz-position");
                if (position.equals("column"))
                    pict.setPosFromX(2);
                else if (position.equals("inline"))
                    pict.setPosFromX(-1);
                else if (position.equals("margin"))
                    pict.setPosFromX(0);
                else if (position.equals("page"))
                    pict.setPosFromX(1);
            }
            if (attributes.containsKey("vert-position")) {
                String position = (String) attributes.get("vert-position");
                if (position.equals("inline"))
                    pict.setPosFromY(-1);
                else if (position.equals("line"))
                    pict.setPosFromY(5);
                else if (position.equals("margin"))
                    pict.setPosFromY(0);
                else if (position.equals("page"))
                    pict.setPosFromY(1);
                else if (position.equals("para"))
                    pict.setPosFromY(4);
            }
        }
        return pict;
    }

    /**
     * Finish processing: check all tags were closed and close the datasource nodes.
     */
    public void finish() throws TagException, DataSourceException {
        // popRun throws if a block at the top level was left open; nodes are then closed innermost
        // first, the root included.
        popRun();
        for (int i = nodes.length - 1; i >= 0; i--)
            nodes[i].close();
        if (log.isDebugEnabled())
            log.debug("Successfully completed applying datasource to document " + doc.getName());
    }

    /**
     * Apply a datasource to a document.
     *
     * @return the resulting document.
     */
    public static DocumentBody applyDatasource(DataSourceProvider provider, DocumentBody body, String datasource,
                                               ProcessReportAPI api, Map beans)
            throws TagException, DataSourceException, IOException, BeanProviderException {
        if (log.isDebugEnabled())
            log.debug("Applying datasource '" + datasource + "' to document '" + body.getHeader().getName() + "'");
        // The output body is created from the template's header, and the processor writes its
        // elements into it.
        DocumentBody result = new DocumentBody(body.getHeader());
        DataSourceTagProcessor processor = new DataSourceTagProcessor(provider, result, datasource, api, beans);
        DocIterator iter = new DocIterator(body.getBody(), body.getHeader().getSection());
        // Each element's render receives the processor and the iterator and returns the iterator
        // to continue from; finish then reports blocks left open.
        while (iter.hasNext())
            iter = ((Element) iter.next()).render(processor, iter, 0);
        processor.finish();
        return result;
    }

    /**
     * Bean used for bean tags when playing back a recorded datasource.
     */
    private class FakeBean
            extends StatelessBeanProviderImpl {
    }

    /**
     * Set for a table whose last row may come out empty (only the end of a forEach) and then is removed.
     */
    private boolean trailingEmpty = false;

    /**
     * Data attached to the iterator of a table.
     */
    private class TableData {
        /**
         * Set only when a matrix tag of another datasource sits in cell [0,0]; it lets row and
         * column tags of this datasource pass through in that table.
         */
        public boolean isMatrix = false;
    }

}
