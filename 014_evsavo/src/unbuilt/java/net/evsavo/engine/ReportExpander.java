package net.evsavo.engine;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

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
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.text.TextMode;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.RemoveMode;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;

/**
 * Expands a template document into the output document, one element at a time.
 */
public class ReportExpander implements ProcessContext, ExpandContext {
    private static final Logger log = Logger.getLogger(ReportExpander.class);

    private final ProcessReport report;
    private final Map<String, DataSourceProvider> dataProviders;
    private final Document destDoc;
    private final DocBody destBody;
    private final Locale locale;

    private final BaseVisitor defaultHandler;
    private final BaseVisitor tagHandler;

    private boolean skipFlag;
    private final Deque<LoopState> scopes;
    private final DataSourceRegistry nodeStack;
    /** Index of the first node on the node stack that belongs to this expansion. */
    private int nodeBase;
    private final DocumentPosition position;
    private final ElementBuildState stats;

    /** Elements registered for pruning when the output is finished. */
    private final ElementPruner elementTracker;

    private BaseTag currentTag;
    private ElementSection currentSection;
    private ElementCell currentCell;
    private ElementMark currentMark;

    /**
     * Expands src into a new document; with a caller, the nested expansion reuses the caller's
     * node stack and data providers.
     */
    public static Document process(ExpandContext caller, Map<String, DataSourceProvider> dataProviders,
                                   Document src, ProcessReport report, DataSourceIterator batchIterator,
                                   Map<String,String> batchParameters,
                                   ProcessReport.PhoneHomeStats phoneHomeStats,
                                   ErrorHandler errorHandler)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException { // NOSONAR throws
        if (log.isInfoEnabled()) {
            log.info(String.format("Data processor: %s", report.getDataProcessorVersion()));
        }
        // The source is validated before expansion and the result after it.
        AssertDocBody.validate(src);

        // The destination shares the source header, which also supplies the fallback locale.
        Document dest = new Document(src.getHeader());
        ReportExpander expander;
        if (caller != null) {
            expander = new ReportExpander(caller, dest, report);
        } else {
            expander = new ReportExpander(dataProviders, dest, report, phoneHomeStats, errorHandler);
        }

        try {
            DocIterator iterator = new DocIterator(src);
            // Each element returns the iterator to continue with; null ends the walk.
            while(iterator != null && iterator.hasNext()) {
                Element elem = iterator.nextElement();
                iterator = elem.accept(expander, iterator, 0);
            }

            // Registered elements are pruned before the document is completed and validated.
            expander.finishOutput();
            dest.complete();
            AssertDocBody.validate(dest);
        } finally {
            // Nodes and open loop iterators are closed even when expansion throws.
            expander.finish();
        }

        return dest;
    }

    private final MergeTracker mergeTracker = new MergeTracker();
    private final CellMergeHelper scopeHelper;

    private ReportExpander(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReport report,
            ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler)
            throws DataSourceException {
        this(destDoc, new DataSourceRegistry(dataProviders), report, dataProviders);
        // In verification mode the error handler is given the data source names.
        if (errorHandler.isVerifyOn()) {
            errorHandler.setDataSources(dataProviders.keySet());
        }
    }

    private ReportExpander(ExpandContext caller, Document destDoc, ProcessReport report) {
        // The caller must be a ReportExpander; any other ExpandContext fails this cast.
        this(destDoc, ((ReportExpander)caller).nodeStack, report, ((ReportExpander)caller).dataProviders);
        // Nodes already open belong to the caller and are left for it to close.
        this.nodeBase = this.nodeStack.getNodeCount();
    }

    private ReportExpander(Document destDoc, DataSourceRegistry nodeStack, ProcessReport report,
                    Map<String, DataSourceProvider> dataProviders) {
        // Receives this before the other fields are assigned, so it must not read them while being
        // built.
        this.scopeHelper = new CellMergeHelper(this);
        this.report = report;
        this.dataProviders = dataProviders != null ? dataProviders : new HashMap<>();
        this.destDoc = destDoc;
        this.destBody = new DocBody(destDoc);
        // Must follow the report and destDoc assignments, since resolveLocale reads both.
        this.locale = resolveLocale();

        this.defaultHandler = new ForEachTableVisitor(this);
        // Uses the parameter because the nodeStack field is only assigned on the next line.
        this.tagHandler = new TagVisitor(this, nodeStack);
        this.nodeStack = nodeStack;

        this.scopes = new ArrayDeque<>();
        // The base scope is never removed: popScope and removeScope assert one remains and
        // closeScopes stops at it.
        this.scopes.push(new LoopState());
        this.position = new DocumentPosition();
        this.stats = new ElementBuildState();
        stats.setEnabled(false);
        this.elementTracker = new ElementPruner();
        this.currentSection = destDoc.getHeader().getFirstSection();
    }

    private Locale resolveLocale() {
        Locale loc = report.getLocale();
        if (loc == null) {
            loc = this.destDoc.getHeader().getSettings().getDefaultLanguage().getLocale();
        }
        if (loc == null)
            loc = Locale.getDefault();
        if (log.isDebugEnabled()) {
            log.debug("Using locale " + loc);
        }
        return loc;
    }

    private void closeAll() throws DataSourceException {
        closeNodes();
        closeScopes();
    }

    private void closeNodes() throws DataSourceException {
        // Nodes are closed from the highest index down to the first one of this expansion.
        for (int i = nodeStack.getNodeCount() - 1; i >= nodeBase; i--) {
            nodeStack.getNodeAt(i).close();
        }
    }

    private void closeScopes() throws DataSourceException {
        // Pops everything above the base scope, closing any data iterator a loop still holds.
        while (scopes.size() > 1) {
            LoopState scope = popScope();
            if (scope.dataIterator != null) {
                scope.dataIterator.close();
            }
        }
    }

    private void finishOutput() {
        elementTracker.pruneAll();
    }

    @Override
    public DocIterator visit(Element elem, DocIterator iterator, int level) // NOSONAR visitor
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        // The level is not used; every element goes through processElement.
        return processElement(elem, iterator);
    }

    @Override
    public void finish() throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        closeAll();
    }

    @Override
    public Document getDocument() {
        return destDoc;
    }

    @Override
    public DocBody getBody() {
        return destBody;
    }

    @Override
    public DocHeader getHeader() {
        return destDoc.getHeader();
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
    public ElementSection getCurrentSection() {
        return this.currentSection;
    }

    @Override
    public void setCurrentSection(ElementSection section) {
        this.currentSection = section;
    }

    @Override
    public ElementMark getCurrentMark() {
        return this.currentMark;
    }

    @Override
    public void setCurrentMark(ElementMark mark) {
        this.currentMark = mark;
    }

    @Override
    public Map<String, DataSourceProvider> getDataProviders() {
        return this.dataProviders;
    }

    @Override
    public DocIterator processElement(Element elem, DocIterator iterator)
            throws DataSourceException, IOException, OutputLimitationException, TagException, TemplateParseException, InvalidImportException {
        final BaseTag tag = ProcessorUtils.getTag(elem);
        // Recorded before dispatch so handlers can read it through getCurrentTag.
        this.currentTag = tag;

        // Tagged elements go to the tag handler, all others to the default handler.
        final BaseVisitor visitor = tag != null ? this.tagHandler : this.defaultHandler;
        final DocIterator result = visitor.visit(elem, iterator);
        return result;
    }

    @Override
    public void setCurrentCell(ElementCell cell) {
        currentCell = cell;
    }

    @Override
    public ElementCell getCurrentCell() {
        return currentCell;
    }

    @Override
    public void setSkipFlag(boolean skip) {
        this.skipFlag = skip;
    }

    @Override
    public boolean isSkipping() {
        // A current cell also counts as skipping, whatever the flag says.
        return skipFlag || currentCell != null;
    }

    @Override
    public void pushScope() {
        assert scopes.size() > 0 : "at least single scope must exist";
        this.scopes.push(new LoopState(scopes.peek()));
    }

    @Override
    public LoopState peekScope() {
        return scopes.peek();
    }

    @Override
    public boolean isInColumn() {
        // Check whether any scope on the stack is in column mode.

        for (LoopState scope : scopes) {
            if (scope.mode == MergeMode.COLUMN)
                return true;
        }

        return false;
    }

    @Override
    public LoopState findForEachScope(EndForEachTag endTag, int blockLevel) {
        // Example: max loop level 3, block level 1 and end tag level 3 give 2 non-block levels and
        // target 1 - 1 + 1 + 2 = 3.
        final int nonBlockLevels = computeMaxForEachLevel() - blockLevel;
        final int targetForeachLevel = blockLevel - (endTag.getLevel() - nonBlockLevels) + 1 + nonBlockLevels;

        // Searches from the bottom of the stack up, so the outermost matching loop wins.
        Iterator<LoopState> it = scopes.descendingIterator();
        while (it.hasNext()) {
            LoopState scope = it.next();
            if (!(scope.tag instanceof ForEachTag))
                continue;
            if (scope.tag.getLevel() == targetForeachLevel)
                return scope;
        }

        return null;
    }

    /**
     * Finds the highest level among the ForEachTag scopes on the stack.
     * @return The maximum enclosing level over all loops.
     */
    public int computeMaxForEachLevel() {
        // Stays 0 when no ForEachTag scope is on the stack.
        int depth = 0;
        for (LoopState scope : scopes) {
            if (scope.tag instanceof ForEachTag) {
                depth = Math.max(depth, scope.tag.getLevel());
            }
        }
        return depth;
    }

    /**
     * Find a loop state in the stack of loops based on the instance of the loop tag.
     */
    @Override
    public LoopState findScopeFor(ForEachTag tag) {
        // Iterates from the top, so the innermost scope equal to the tag is returned.
        for (LoopState scope : scopes) {
            if (scope.tag != null && scope.tag.equals(tag))
                return scope;
        }

        return null;
    }

    @Override
    public LoopState currentScope() {
        return this.scopes.peek();
    }

    @Override
    public LoopState popScope() {
        assert this.scopes.size() > 1 : "at least single scope must remain";
        return this.scopes.pop();
    }

    @Override
    public boolean removeScope(LoopState scope) {
        assert this.scopes.size() > 1 : "at least single scope must remain";
        return this.scopes.remove(scope);
    }

    @Override
    public boolean isInsideForEach(LoopState scope) {
        boolean scopeHit = false;

        // Walk from the top of the stack down to the bottom.
        for (LoopState candidate : scopes) {
            // The scope itself is not counted; only ForEachTag scopes below it are.
            if (candidate.equals(scope)) {
                scopeHit = true;
                continue;
            }

            if (candidate.tag instanceof ForEachTag) {
                if (scopeHit)
                    return true;
            }
        }

        // Also false when the scope is not on the stack at all.
        return false;
    }

    @Override
    public void setCurrentElement(Element elem) {
        elementTracker.register(elem);
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public DocumentPosition getPosition() {
        return this.position;
    }

    @Override
    public BaseTag getCurrentTag() {
        return this.currentTag;
    }

    @Override
    public String[] getNames(boolean useMainList) {
        // A top-level expansion has no names, and its block level is likewise 0.
        return new String[0];
    }

    @Override
    public int getBlockLevel() {
        return 0;
    }

    @Override
    public ElementBuildState getStats() {
        return this.stats;
    }

    @Override
    public void setValue(RemoveMode value) {

    }

    public DataSourceRegistry getNodeStack() {
        return nodeStack;
    }

    @Override
    public TextMode getTextMode() {
        // Unknown values fall back to PARAGRAPH.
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
    public MergeTracker getMergeTracker() {
        return mergeTracker;
    }

    @Override
    public CellMergeHelper getScopeHelper() {
        return scopeHelper;
    }
}
