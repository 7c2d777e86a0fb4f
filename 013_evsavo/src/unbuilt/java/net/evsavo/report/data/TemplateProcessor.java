/*
 * Merges a template Document with data. transform validates the template, builds a destination
 * from the template's header, and walks every template element. Elements that carry a tag found by
 * ReportUtils.findTag go to the tag handler; all others go to the plain handler for text and
 * tables. The same object is the context those handlers call back into: it holds the scope stack,
 * the node stack of data sources, the current cell, for-each, mark and section, the stacks of
 * expansion and pending logic handlers, per-table cell mergers and per-row iterators. After
 * traversal, finish either commits the output by removing tracked elements, compacting and
 * revalidating, or aborts. On every path it then pops scopes and, unless the node stack belongs to
 * a calling processor, closes the node stack.
 */
package net.evsavo.report.data;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.report.data.exception.TableForEachExpansionHandlerException;
import net.evsavo.report.data.foreach.ExpansionSearch;
import net.evsavo.report.data.foreach.ForEachGroup;
import net.evsavo.report.data.foreach.ForEachGroupManager;
import net.evsavo.report.data.logic.LogicBlock;
import net.evsavo.report.data.logic.LogicTagProcessor;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.DelayRow;
import net.evsavo.util.StringUtils;
import net.evsavo.util.text.TextMode;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;

/**
 * Process the template document and call the correct handlers for each tag.
 * The main entry method is transform.
 */
public class TemplateProcessor implements ReportContext, ProcessingContext {

    private static final net.evsavo.env.Log LOG = net.evsavo.env.Log.getLogger(TemplateProcessor.class);

    /**
     * The report parameters and settings.
     */
    private final ProcessReport report;

    /**
     * The providers.
     */
    private final Map<String, DataSourceProvider> dataProviders;


    /**
     * The destination document.
     */
    private final Document document;

    /**
     * DocBody wrapper around document.
     */
    private final DocBody body;

    /**
     * The locale to use for the template.
     */
    private final Locale locale;

    /**
     * The handler for normal text, tables, etc (not tags).
     */
    private final ReportDataHandler plainTagHandler;

    /**
     * The handler for tags.
     */
    private final ReportDataHandler tagHandler;


    /**
     * Used in processing tags. Returned by isSkipped when there is no pending handler.
     */
    private boolean skipFlag;

    /**
     * Used in processing tags. This is a stack of the current scopes in the template.
     */
    private final Deque<TagScope> scopes;

    /**
     * Used in processing tags. The stack of source data nodes.
     */
    private final net.evsavo.xmlreport.stylemerge.NodeStack nodeStack;

    /**
     * Used in processing tags. The current position in the document.
     */
    private final DocumentPosition position;

    /**
     * Created disabled by createNodeStackState and handed out through getScopeStackState. Nothing
     * in this class enables it.
     */
    private final net.evsavo.xmlreport.stylemerge.NodeStackState nodeStackState;

    /**
     * Tracks elements to remove from the document.
     */
    private final ElementRemovalPass elementTracker;

    /**
     * Set by processElement to the tag found on the element being processed, or null for a plain
     * element, and read through getCurrentTag.
     */
    private BaseTag currentTag;
    
    /**
     * Starts at the destination header's first section and changes only through setSection.
     */
    private ElementSection currentSection;
    /**
     * A non-null cell or for-each tag makes isSkipped return true whatever the skip flag or
     * pending handlers say.
     */
    private ElementCell currentCell;
    private ForEachTag currentForEach;
    private ElementMark currentMark;

    /**
     * True when the node stack belongs to a calling processor and must be left open here.
     */
    private boolean sharedNodeStack;





    /**
     * merges a Document with the data providers.
     *
     * @param caller          current processing context, or null.
     * @param dataProviders   The datasources for the report.
     * @param src             The template document to merge with data.
     * @param report          The report settings.
     * @param batchIterator   Not used.
     * @param batchParameters Not used.
     * @param phoneHomeStats  Not used.
     * @param errorHandler    The error handler.
     * @return The new document that holds the merged template.
     * @throws DataSourceException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TagException
     * @throws TemplateParseException
     * @throws InvalidImportException
     */
    public static Document transform(ProcessingContext caller, Map<String, DataSourceProvider> dataProviders, Document src, ProcessReport report, DataSourceIterator batchIterator,
                                     Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        if (LOG.isInfoEnabled())
            LOG.info(String.format("Data processor: %s", report.getDataProcessorVersion()));

        // The template is checked before any processor or output exists, so an invalid template
        // fails early.
        AssertDocBody.validate(src);
        // The destination is built from the template's header and returned after traversal.
        Document dest = new Document(src.getHeader());
        TemplateProcessor processor = TemplateProcessor.create(caller, dataProviders, dest, report, phoneHomeStats, errorHandler);
        // The flag stays false if traverse throws, so finish aborts instead of committing, while
        // the finally block still closes scopes and data sources.
        boolean traversalSucceeded = false;
        try {
            processor.traverse(src);
            traversalSucceeded = true;
        } finally {
            processor.finish(traversalSucceeded);
        }
        return dest;
    }

    /**
     * With a caller, the given dataProviders and phoneHomeStats are not used, and the nested
     * processor takes the caller's node stack and providers.
     */
    static TemplateProcessor create(ProcessingContext caller, Map<String, DataSourceProvider> dataProviders, Document dest, ProcessReport report,
                                    ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {
        if (caller != null)
            return new TemplateProcessor(caller, dest, report, errorHandler);
        return new TemplateProcessor(dataProviders, dest, report, phoneHomeStats, errorHandler);
    }


    void traverse(Document src) throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, InvalidImportException, TableForEachExpansionHandlerException {
        DocIterator iterator = new DocIterator(src);
        // timeCheck is passed to ProcessReport.checkTimeoutThrottled and replaced by its return
        // value on each pass, so the throttle state carries across elements.
        int timeCheck = 1000;

        // process everything in the template
        for (Element elem; iterator != null && iterator.hasNext(); ) {
            timeCheck = ProcessReport.checkTimeoutThrottled(report, timeCheck);

            elem = iterator.nextElement();

            // Each element dispatches back to visitElement through accept, and the iterator
            // returned replaces the current one. A handler can therefore move the walk, or end it
            // by returning null.
            iterator = elem.accept(this, iterator, 0);
        }
    }

    void finish(boolean traversalSucceeded) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        try {
            if (traversalSucceeded) {
                commitOutput();
            } else {
                abortOutput();
            }
        } finally {
            // Runs even when committing throws, so data iterators and the node stack are released
            // on every path.
            closeScopes();
        }
    }

    /**
     * Marked elements are removed first, so compaction and validation work on the final set of
     * elements.
     */
    private void commitOutput() {
        // remove the elements marked for removal
        clearElementTracker();

        document.compact();

        AssertDocBody.validate(document);
    }

    private void abortOutput() {
    }




    /**
     * The innermost table for-each expansion is on top. popExpansionHandler and popPendingHandler
     * clear groupState when a pop leaves both stacks empty.
     */
    private final Stack<ForEachGroupManager> expansionHandlers = new Stack<ForEachGroupManager>();
    private final Stack<LogicTagProcessor> pendingHandlers = new Stack<LogicTagProcessor>();

    /**
     * Maps a table row index to the iterator saved for that row. A second put for the same index
     * replaces the first.
     */
    private final Map<Integer, DocIterator> rowIterators = new HashMap<Integer, DocIterator>();
    private ForEachGroup endRowGroup;
    private boolean endCol;
    /**
     * Replaced as a whole by setRowDelay and reset. The starting pair is no delay at row -1.
     */
    private DelayRow<Boolean, Integer> rowDelay = new DelayRow<Boolean, Integer>(false, -1);

    /**
     * cell merger for each table
     */
    private final Map<ElementTable, CellMerger> tableMergers = new HashMap<ElementTable, CellMerger>();

    /**
     * Created during field initialization with this processor, before the constructor body has
     * assigned report, document or handlers.
     */
    private final CellMergeCoordinator contextHelper = new CellMergeCoordinator(this);


    private final TagIdRegistry groupState = new TagIdRegistry();

    private boolean expandWithContent;

    private boolean allEmpty;

    /**
     * A set, so adding the same row index twice keeps one entry. reset and clearRowIndexes empty
     * it.
     */
    private Set<Integer> rowIndexes = new HashSet<Integer>();
    /**
     * A list, so a block delayed twice stays delayed until it has been undelayed twice (see
     * setBlockDelayed).
     */
    private List<LogicBlock> pendingBlocks = new ArrayList<LogicBlock>();








    /**
     * Top-level constructor: opens a new node stack over the providers. When verification is on,
     * the error handler receives the provider names, read from this.dataProviders, so a null
     * argument gives an empty set.
     */
    private TemplateProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc,
                              ProcessReport report, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler)
            throws DataSourceException {
        this(destDoc, new net.evsavo.xmlreport.stylemerge.NodeStack(dataProviders), report, dataProviders, errorHandler);
        if (errorHandler.isVerifyOn())
            errorHandler.setDataSources(this.dataProviders.keySet());
    }

    /**
     * caller must be a TemplateProcessor or the cast throws. The node stack object is shared, so
     * this processor's closeScopes leaves the entries on the caller's stack open.
     */
    private TemplateProcessor(ProcessingContext caller, Document destDoc, ProcessReport report, ErrorHandler errorHandler) throws DataSourceException {
        this(destDoc,
             ((TemplateProcessor) caller).nodeStack,
             report,
             ((TemplateProcessor) caller).dataProviders,
             errorHandler);
        // Set after delegation so that closeNodeStack leaves the caller's entries open.
        this.sharedNodeStack = true;
    }

    /**
     * Assignment order matters here. resolveLocale reads report and document, and createTagHandler
     * passes nodeStack, so all three must be set first. Field initializers such as rowIndexes and
     * pendingBlocks have already run by this point, so reset can clear them.
     */
    private TemplateProcessor(Document destDoc, net.evsavo.xmlreport.stylemerge.NodeStack nodeStack, ProcessReport report, Map<String, DataSourceProvider> dataProviders,
                              ErrorHandler errorHandler) throws DataSourceException {
        this.report = report;
        this.dataProviders = dataProviders != null ? dataProviders : new HashMap<String, DataSourceProvider>();
        this.document = destDoc;
        this.body = new DocBody(destDoc);
        this.locale = resolveLocale();
        this.nodeStack = nodeStack;
        this.plainTagHandler = createPlainTagHandler();
        this.tagHandler = createTagHandler(errorHandler);
        this.scopes = createScopes();
        this.reset();

        this.position = new DocumentPosition();
        this.nodeStackState = createNodeStackState();
        this.elementTracker = new ElementRemovalPass();
        this.currentSection = destDoc.getHeader().getFirstSection();
    }

    private ReportDataHandler createPlainTagHandler() {
        return new TableExpansionProcessor(this);
    }

    private ReportDataHandler createTagHandler(ErrorHandler errorHandler) throws DataSourceException {
        return new TagProcessor(this, nodeStack, errorHandler);
    }

    private Deque<TagScope> createScopes() {
        Deque<TagScope> scopes = new ArrayDeque<TagScope>();
        // The root scope is pushed here and stays: popScope and removeScope assert that at least
        // one scope remains, and popAllScopes stops at one.
        scopes.push(new TagScope());
        return scopes;
    }

    private net.evsavo.xmlreport.stylemerge.NodeStackState createNodeStackState() {
        net.evsavo.xmlreport.stylemerge.NodeStackState stack = new net.evsavo.xmlreport.stylemerge.NodeStackState();
        stack.setEnabled(false);
        return stack;
    }

    /**
     * Returns per-template state to its starting values. It does not touch scopes, handler stacks,
     * mergers, row iterators or the section.
     */
    private void reset() {
        this.skipFlag = false;
        this.currentCell = null;
        this.currentForEach = null;
        this.currentTag = null;
        this.endRowGroup = null;
        this.endCol = false;
        this.rowDelay = new DelayRow<Boolean, Integer>(false, -1);
        this.currentMark = null;
        this.expandWithContent = false;
        this.allEmpty = false;
        this.rowIndexes.clear();
        this.pendingBlocks.clear();
    }

    /**
     * Falls back from the report's locale to the document's locale settings, then to the JVM
     * default.
     */
    private Locale resolveLocale() {
        Locale loc = report.getLocale();
        if (loc == null)
            loc = document.getHeader().getSettings().getLocaleSettings().getLocale();
        if (loc == null)
            loc = Locale.getDefault();
        if (LOG.isDebugEnabled())
            LOG.debug("Using locale " + loc);
        return loc;
    }

    private void closeResources() throws DataSourceException {
        // The node stack is closed before scopes are popped. If closing it throws, no scope is
        // popped.
        closeNodeStack();
        popAllScopes();
    }

    private void closeNodeStack() throws DataSourceException {
        if (sharedNodeStack)
            return;
        // Entries are closed from the highest index down to 0.
        for (int i = nodeStack.size() - 1; i >= 0; i--)
            nodeStack.get(i).close();
    }

    private void popAllScopes() throws DataSourceException {
        // Every scope except the root is popped, and each popped scope that has a for-each group
        // has that group's data iterator closed.
        while (scopes.size() > 1) {
            TagScope scope = popScope();
            if (scope.foreachGroup != null)
                scope.foreachGroup.closeDataIterator();
        }
    }

    private void clearElementTracker() {
        elementTracker.removeMarkedElements();
    }

    @Override
    public DocIterator visitElement(Element elem, DocIterator iterator, int level)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException, TableForEachExpansionHandlerException {
        // Reached from Element.accept in traverse and forwards to processElement.
        return processElement(elem, iterator);
    }

    @Override
    public void closeScopes() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        closeResources();
    }

    @Override
    public Document getDocument() {
        return this.document;
    }

    @Override
    public DocBody getBody() {
        return this.body;
    }

    @Override
    public DocHeader getHeader() {
        return this.document.getHeader();
    }

    @Override
    public ProcessReport getReport() {
        return this.report;
    }

    @Override
    public Locale getLocale() {
        return this.locale;
    }

    @Override
    public ElementSection getSection() {
        return this.currentSection;
    }

    @Override
    public void setSection(ElementSection sect) {
        this.currentSection = sect;
    }

    @Override
    public ElementMark getMark() {
        return this.currentMark;
    }

    @Override
    public void setMark(ElementMark mark) {
        this.currentMark = mark;
    }

    @Override
    public Map<String, DataSourceProvider> getDataProviders() {
        return this.dataProviders;
    }

    @Override
    public DocIterator processElement(Element elem, DocIterator iterator) throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException, TableForEachExpansionHandlerException {
        BaseTag tag = ReportUtils.findTag(elem);
        this.currentTag = tag;
        // currentTag is updated before dispatch so that handlers can read it through
        // getCurrentTag. A found tag routes the element to TagProcessor, and a plain element goes
        // to TableExpansionProcessor.
        return (tag != null ? tagHandler : plainTagHandler).expand(elem, iterator);
    }

    @Override
    public void setCell(ElementCell cell) {
        this.currentCell = cell;
    }

    @Override
    public ElementCell getCell() {
        return currentCell;
    }

    @Override
    public void setForEachTag(ForEachTag foreachTag) {
        this.currentForEach = foreachTag;
    }

    @Override
    public ForEachTag getForEachTag() {
        return currentForEach;
    }

    @Override
    public void setSkip(boolean skipFlag) {
        this.skipFlag = skipFlag;
    }

    @Override
    public boolean isSkipped(Element elem) {
        // Decides in three steps. Inside a cell or a for-each, everything is skipped. With no
        // pending logic handler, the explicit skip flag decides. Otherwise the innermost pending
        // handler decides from whether elem lies in its active block.
        boolean isSkip = currentCell != null || currentForEach != null;
        if (isSkip)
            return true;
        if (peekPendingHandler() == null)
            return skipFlag;
        return peekPendingHandler().isInActiveBlock(elem);
    }

    @Override
    public boolean isInForEach() {
        return currentForEach != null;
    }

    @Override
    public void pushScope() {
        assert scopes.size() > 0 : "at least single scope must exist";
        // The new scope is built from the current top and then becomes the top.
        scopes.push(new TagScope(scopes.peek()));
    }

    @Override
    public TagScope currentScope() {
        return scopes.peek();
    }

    /**
     * Scans every scope and returns the highest getLevel among those started by a ForEachTag, or 0
     * if there are none. For example, with for-each scopes at levels 1 and 3 on the stack, the
     * result is 3.
     */
    public int maxForEachLevel() {
        int depth = 0;
        for (TagScope scope : scopes) {
            if (scope.startTag instanceof ForEachTag)
                depth = Math.max(depth, scope.startTag.getLevel());
        }
        return depth;
    }

    @Override
    public TagScope findExpansionScope(ForEachTag tag) {
        // ArrayDeque iterates from the most recently pushed scope, so the innermost matching
        // expansion scope is found first. Scopes in any other mode are passed over.
        for (TagScope scope : scopes) {
            if (scope.foreachGroup != null && scope.foreachGroup.getStartTag().equals(tag) && scope.mode == ScopeMode.EXPANSION)
                return scope;
        }
        return null;
    }

    @Override
    public TagScope findEndExpansionScope(EndForEachTag tag) {
        for (TagScope scope : scopes) {
            if (scope.foreachGroup != null && scope.foreachGroup.getEndTag().equals(tag) && scope.mode == ScopeMode.EXPANSION)
                return scope;
        }
        return null;
    }

    @Override
    public TagScope peekScope() {
        return scopes.peek();
    }

    @Override
    public TagScope popScope() {
        assert scopes.size() > 1 : "at least single scope must remain";
        return scopes.pop();
    }

    @Override
    public boolean removeScope(TagScope scope) {
        assert scopes.size() > 1 : "at least single scope must remain";
        // Removes the first occurrence of this scope and returns false if it is not on the stack.
        // The assertion counts scopes before the removal.
        return scopes.remove(scope);
    }

    @Override
    public void setScopesFlag(boolean value) {
        // The root scope is included.
        for (TagScope scope : scopes)
            scope.skipped = value;
    }

    @Override
    public void setBlockDelayed(LogicBlock block, boolean delay) {
        if (delay)
            pendingBlocks.add(block);
        else
            pendingBlocks.remove(block);
    }

    @Override
    public boolean isBlockDelayed(LogicBlock block) {
        return pendingBlocks.contains(block);
    }

    @Override
    public boolean isScopeFlagged(TagScope scope) {
        return scope.skipped;
    }

    @Override
    public TagScope findScopeForGroup(net.evsavo.report.data.logic.LogicGroup group) {
        for (TagScope scope : scopes) {
            // Matches by identity, not equals, and returns the innermost scope for the group.
            if (scope.logicGroup == group)
                return scope;
        }
        return null;
    }

    @Override
    public void trackElement(Element elem) {
        elementTracker.register(elem);
    }

    @Override
    public void untrackElement(Element elem) {
        elementTracker.unregister(elem);
    }

    @Override
    public void setAllEmpty(boolean allEmpty) {
        this.allEmpty = allEmpty;
    }

    @Override
    public boolean isAllEmpty() {
        return allEmpty;
    }

    @Override
    public void addRowIndex(int rowIndex) {
        this.rowIndexes.add(rowIndex);
    }

    @Override
    public Set<Integer> getRowIndexes() {
        return this.rowIndexes;
    }

    @Override
    public void clearRowIndexes() {
        this.rowIndexes.clear();
    }

    @Override
    public void beginRow() {
        // no op
    }

    @Override
    public void endRow() {
        // no op
    }

    @Override
    public DocumentPosition getPosition() {
        return this.position;
    }

    @Override
    public BaseTag getCurrentTag() {
        return currentTag;
    }

    @Override
    public String[] listParameters(boolean useMainList) {
        // Returns a new empty array for either flag.
        return new String[0];
    }

    @Override
    public int getDepthLevel() {
        return 0;
    }

    @Override
    public net.evsavo.xmlreport.stylemerge.NodeStackState getScopeStackState() {
        return nodeStackState;
    }

    @Override
    public void setState(net.evsavo.xmlreport.state.ReportState value) {
        // no op
    }

    public net.evsavo.xmlreport.stylemerge.NodeStack getNodeStack() {
        return nodeStack;
    }

    @Override
    public TextMode getTextMode() {
        // Maps the expand.out.text property: newline, ignore and trim select their modes, and any
        // other value gives PARAGRAPH.
        switch (report.getProperties().getString("expand.out.text")) {
            case "newline":
                return TextMode.LINEBREAK;
            case "ignore":
                return TextMode.IGNORE;
            case "trim":
                return TextMode.TRIM;
            default:
                return TextMode.PARAGRAPH;
        }
    }

    @Override
    public CellMerger createTableMerger(ElementTable table) {
        // Replaces any merger already registered for this table.
        tableMergers.put(table, new CellMerger());
        return tableMergers.get(table);
    }

    @Override
    public CellMerger getTableMerger(ElementTable table) {
        return tableMergers.get(table);
    }

    @Override
    public CellMerger removeTableMerger(ElementTable table) {
        return tableMergers.remove(table);
    }

    /**
     * SimpleDateFormat is not thread-safe, so the shared static instance is used only inside the
     * lock in formatIsoDate. The pattern has no zone, so the JVM default time zone applies.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private static String formatIsoDate(Date date) {
        synchronized (isoDateFormat) {
            return isoDateFormat.format(date);
        }
    }

    @Override
    public String formatValue(String value, String datasource) throws DataSourceException, TagException {
        // Null or empty input is returned as it is, without any evaluation.
        if (StringUtils.isNullOrEmpty(value))
            return value;

        // Builds a synthetic out tag whose value attribute holds the expression, with a datasource
        // attribute only when one is given, and evaluates it against the current node stack the
        // way a template out tag would be.
        Map<String, String> map = new HashMap<String, String>();
        map.put("value", value);
        if (!StringUtils.isNullOrEmpty(datasource))
            map.put("datasource", datasource);

        final OutTag outTag = new OutTag(map, true, false);
        final OutTagHandler handler = new OutTagHandler(outTag, nodeStack, this);
        Object result = handler.createState();
        if (result == null)
            return null;

        // A Date becomes text in the ISO-style pattern above, and any other result uses toString.
        // The tag then formats that text with this processor's locale.
        String val = result instanceof Date ? formatIsoDate((Date) result) : result.toString();
        return outTag.formatText(val, null, locale, false, false).toText();
    }

    @Override
    public void putTableMerger(ElementTable table, CellMerger merger) {
        // A null merger is not stored, so any existing entry for the table stays.
        if (merger != null)
            tableMergers.put(table, merger);
    }

    @Override
    public CellMergeCoordinator getContextHelper() {
        return this.contextHelper;
    }

    /**
     * Returns the stack itself, so pops made through it do not go through the groupState clearing
     * in popExpansionHandler.
     */
    @Override
    public Stack<ForEachGroupManager> getExpansionHandlers() {
        return expansionHandlers;
    }

    @Override
    public void pushExpansionHandler(ForEachGroupManager handler) {
        expansionHandlers.push(handler);
    }

    @Override
    public ForEachGroupManager peekExpansionHandler() {
        return !expansionHandlers.isEmpty() ? expansionHandlers.peek() : null;
    }

    public ForEachGroupManager popExpansionHandler() {
        // groupState is cleared before the pop when the expansion stack holds at most one handler
        // and no pending handler remains. An empty stack returns null, but the state may still
        // have been cleared.
        if (expansionHandlers.size() <= 1 && pendingHandlers.isEmpty())
            getGroupState().clear();
        if (expansionHandlers.isEmpty())
            return null;
        return expansionHandlers.pop();
    }

    @Override
    public Stack<LogicTagProcessor> getPendingHandlers() {
        return pendingHandlers;
    }

    @Override
    public void pushPendingHandler(LogicTagProcessor handler) {
        pendingHandlers.push(handler);
    }

    @Override
    public LogicTagProcessor peekPendingHandler() {
        return !pendingHandlers.isEmpty() ? pendingHandlers.peek() : null;
    }

    public LogicTagProcessor popPendingHandler() {
        // Mirrors popExpansionHandler: group state is cleared when the pending stack holds at most
        // one handler and no expansion handler remains, and then the top is popped, or null is
        // returned if the stack is empty.
        if (pendingHandlers.size() <= 1 && expansionHandlers.isEmpty())
            getGroupState().clear();
        if (pendingHandlers.isEmpty())
            return null;
        return pendingHandlers.pop();
    }

    @Override
    public void putRowIterator(DocIterator rowIt, int rowIndex) {
        rowIterators.put(rowIndex, rowIt);
    }

    @Override
    public DocIterator getRowIterator(int rowIndex) {
       return rowIterators.get(rowIndex);
    }

    @Override
    public void setEndRowGroup(ForEachGroup endRowGroup) {
        this.endRowGroup = endRowGroup;
    }

    @Override
    public boolean isEndCol() {
        return endCol;
    }

    @Override
    public void setEndCol(boolean endCol) {
        this.endCol = endCol;
    }

    @Override
    public ForEachGroup getEndRowGroup() {
        return endRowGroup;
    }

    @Override
    public void setRowDelay(boolean delay, int row) {
        this.rowDelay = new DelayRow<Boolean, Integer>(delay, row);
    }

    @Override
    public DelayRow<Boolean, Integer> getRowDelay() {
        return rowDelay;
    }

    @Override
    public ForEachGroup findEndRowGroup(int row, int col, ElementCell destCell) {
        // Only the innermost expansion handler is searched. With none, there is no group to find.
        ForEachGroupManager currExpansionHandler = peekExpansionHandler();
        if (currExpansionHandler == null) 
            return null;
        
        // Searches for a started group covering this row and column, finished groups included,
        // with destCell checked as the current cell. A match is passed through resolveGroup.
        ExpansionSearch searchCriteria = new ExpansionSearch.Builder()
                .setRowIndex(row)
                .setColIndex(col)
                .setIncludeNonStartedGroups(false)
                .setIncludeFinishedGroups(true)
                .setCheckCurrentCell(true)
                .setDestCell(destCell)
                .build();

        ForEachGroup currGroup = currExpansionHandler.searchGroups(searchCriteria);
        if (currGroup != null)
            return currExpansionHandler.resolveGroup(currGroup);
        return null;
    }

    @Override
    public void setExpandWithContent(boolean expandWithContent) {
        this.expandWithContent = expandWithContent;
    }

    @Override
    public boolean isExpandWithContent() {
        return expandWithContent;
    }

    @Override
    public void finishTable(ElementTable srcTable) {
        // Expects a merger registered for srcTable through createTableMerger or putTableMerger.
        // prepare runs before apply.
        CellMerger cellMerger = getTableMerger(srcTable);
        cellMerger.prepare();
        cellMerger.apply();

        // The merger is unregistered before the handler stacks are popped, and each pop may clear
        // groupState when it empties both stacks.
        removeTableMerger(srcTable);

        popExpansionHandler();
        popPendingHandler();

        // finishMerge runs only when srcTable has no ancestor of type code 15, so tables nested
        // inside such an element skip it.
        if (srcTable.getParentOfType(15) == null)
            cellMerger.finishMerge();
    }

    @Override
    public TagIdRegistry getGroupState() {
        return groupState;
    }
}
