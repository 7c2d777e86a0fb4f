package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.chart.chartml.ChartDataSheetWriter;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.XmlAttributeIterator;
import net.evsavo.util.data.DataElement;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.output.OutputStack;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Applies datasources to the given template document to create a new generated report.
 */
public class ReportProcessor implements ReportEventSink {

    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    private static boolean debugEnabled = false;

    private List<BaseAccessProvider> accessProviders = null;

    private ProcessReportAPI reportApi;

    private final ReportProperties properties;

    private ChartDataSheetWriter chartContext = new ChartDataSheetWriter();

    private boolean deleteRowPending;

    private boolean skipContent = false;

    private boolean chartsDisabled = false;

    private int nestingDepth = 0;

    private ErrorHandler errorHandler = new ErrorHandler();

    private BaseTag currentTag2;

    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            // The merge is removed only when fewer than two cells share it.
            if ((cell != null) && (cell.getVertMergeCount() < 2))
                cell.removeVertMerge();
            cell = null;
        }
    }

    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            // Without a tag the attributes stay an empty map and xmlType stays 0; with a tag they
            // are the tag's own map and type.
            attributes = new HashMap<>();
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

    private static class TablePosition {
        /**
         * Both indexes stay -1 when the body has no current table.
         */
        private int rowIndex = -1;
        private int columnIndex = -1;

        public TablePosition(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
                rowIndex = body.getRowIndex(level);
                columnIndex = body.getColumnIndex(level);
            }
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getColumnIndex() {
            return columnIndex;
        }
    }

    private static class ParaAndChar {
        ElementPara para = null;
        ElementChar charElement = null;
    }

    public enum LinkStatus {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }

    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    private OutputStack outputStack;

    private boolean classicMode;
    private int dpi = 96;

    /**
     * Read once when the class loads.
     */
    private static boolean selectTestClassic = SystemProperties.Props.getBoolean("select.test-classic");

    private List<DataSourceIterator> iteratorStack = new ArrayList<DataSourceIterator>();

    public DataSourceStack nodeStack;

    public int depth = 0;

    /**
     * map from datasource name to provider.
     */
    private Map<String, DataSourceProvider> dataProviders;

    private ProcessReport processReport;

    /**
     * The API events, measurements we gather about the report.
     */
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    private Locale locale;


    /**
     * The root of the document being processed.
     */
    private Document document;

    /**
     * The header of the document being processed.
     */
    private DocHeader docHeader;

    /**
     * The main body of the document being processed.
     */
    private DocBody body;

    /**
     * Outline level of the current tag.
     */
    public int currentLevel = 0;

    /**
     * list of updates to be performed to User Defined Types.
     */
    UdtUpdate[] udtUpdates;

    private boolean collectMode = false;

    private ArrayList<String> collectedGuids;

    /**
     * How to proceed in debug mode (null if not in debug mode).
     */
    public DebugCommand debugCommand;

    /**
     * The tag to debug.
     */
    private BaseTag debugTag;

    /**
     * The template document, sent to the debugger on a breakpoint or an exception.
     */
    public EvsavoDocument debugDocument;

    public RemoveMode removeMode;

    /**
     * The TOC field depth so we don't do anything inside these fields.
     */
    private int tocDepth = 0;

    /**
     * The index field depth so we don't do anything inside these fields.
     */
    private int indexDepth = 0;

    /**
     * The tag currently being processed.
     */
    private BaseTag currentTag;

    public ElementSection section;

    private boolean repeatHasField = false;

    private ElementWorksheet worksheet;

    private ElementMarkEnd markEnd;

    /**
     * The currently open form field.
     */
    private IElementForm currentForm;

    private DocumentPosition mainPosition = new DocumentPosition();

    private DocumentPosition endPosition = new DocumentPosition();

    /**
     * The current position we are processing.
     */
    private DocumentPosition position = mainPosition;

    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private boolean pendingBreak = false;


    /**
     * Import information handed to the report when processing is done.
     */
    public List<ImportInfo> importInfos;
    public List<List<ImportInfo>> importStack = new ArrayList<List<ImportInfo>>();

    private ElementMark pendingMark = null;
    private LinkedList<DataElement> dataElementStack;

    private static int checkInterval = 1000;

    /**
     * Countdown to the next timeout check.
     */
    private int checkCountdown = ReportProcessor.checkInterval;

    public TagStack linkTracker = new TagStack();

    private boolean hasOutput;

    private static final String[] supportedExtensions = new String[]{
            "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};

    private static final String[] imageExtensions = new String[]{"bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};

    /**
     * A concurrent deque, so macro states can be taken and returned from more than one thread.
     */
    private ConcurrentLinkedDeque<MacroState> macroStatePool = new ConcurrentLinkedDeque<MacroState>();

    /**
     * Applies the datasources to the template document and returns the generated document.
     *
     * @param caller          the processor this is called from, null for a top level document.
     * @param dataProviders   All the data providers for the document.
     * @param src             document to apply data sources to. Not changed.
     * @param proc            the report being processed.
     * @param batchIterator   the batch iterator, null if not a batch.
     * @param batchParameters batch parameters whose expressions are evaluated.
     * @param phoneHomeStats  statistics gathered about the report.
     * @param errorHandler    the error handler.
     * @return the generated document.
     */
    public static Document applyDataSources(ReportProcessor caller, Map<String, DataSourceProvider> dataProviders, Document src, ProcessReportAPI proc, DataSourceIterator batchIterator,
                                            Map<String, String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // Only a top-level run (no caller) hands the datasource names to the verifier; nested
        // documents reuse the caller's setup.
        if (caller == null && errorHandler.isVerifyOn())
            errorHandler.setDataSources(dataProviders.keySet());
        if (log.isDebugEnabled() && (dataProviders != null)) {
            StringBuilder buf = new StringBuilder("Applying datasources [");
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
            }
            // Turns the trailing ';' into the closing bracket, e.g. "Applying datasources
            // [a=XmlProvider;b=SqlProvider]".
            buf.setCharAt(buf.length() - 1, ']');
            log.debug(buf.toString());
        }

        // sanity check.
        AssertDocBody.check(src);

        // The output starts as an empty document in the template's format; the template itself is
        // only read.
        Document dest = new Document(src.getFormat());
        ReportProcessor xsnv;
        // A non-null caller means a nested document, built from the calling processor; a top-level
        // run gets the providers, stats and error handler directly.
        if (caller != null)
            xsnv = new ReportProcessor(caller, dest, proc);
        else
            xsnv = new ReportProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);

        try {
            // proc must be a ProcessReport instance here and at the later casts, or a
            // ClassCastException is thrown.
            IDebugHandler debugHandler = ((ProcessReport) proc).getDebugHandler();
            DataSourceNode batchNode = null;
            if (batchIterator != null) {
                // The batch node is pushed under the batch tag's datasource so template tags and
                // the batch parameter expressions below resolve against it; it is popped and
                // closed only after those expressions are evaluated.
                batchNode = (DataSourceNode) batchIterator.next();
                xsnv.nodeStack.add(batchNode, batchIterator.getTag().getDatasource());
            }

            if (debugHandler != null) {
                xsnv.debugDocument = new EvsavoDocument(src);
                // Uses whichever provider the map yields first; with a debugger attached the map
                // must hold at least one provider.
                DataSourceProvider firstProvider = (DataSourceProvider) dataProviders.values().iterator().next();
                xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable.factory(proc.getParameters())), null,
                        xsnv.debugDocument, null);
                // An execute value of 0 from the debugger ends processing with a DebugException.
                if (xsnv.debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }

            try {
                DocIterator li = new DocIterator(src);
                while (li.hasNext()) {
                    Element elem = li.nextElement();
                    if (errorHandler.isVerifyOn())
                        errorHandler.verify(elem);
                    // An element may consume following elements itself and return a new iterator,
                    // so the loop continues from where that iterator stands.
                    DocIterator di = elem.accept(xsnv, li, 0);
                    if (di != null) {
                        li = di;
                    }
                }
            } catch (TagException te) {                // send out the document if the debugger wants it.
                // The position is attached before finishSafely runs, so the exception reports
                // where processing stopped.
                te.setDocPos(xsnv.position);
                if (debugHandler != null)
                    debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.debugTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
                xsnv.finishSafely();            // let the caller get the exception and decide if anything else to do
                throw te;
            } catch (DataSourceException dse) {
                dse.setDocPos(xsnv.position);
                if (debugHandler != null)
                    debugHandler.exceptionHit(dse, new EvsavoDocument.Tag(xsnv.debugTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
                xsnv.finishSafely();            // let the caller get the exception and decide if anything else to do
                throw dse;
            }

            if (xsnv.importInfos != null)
                ((ProcessReport) proc).addImportInfo(xsnv.importInfos);

            if (batchNode != null) {
                if (batchParameters != null) {
                    // Evaluate the ${...} expressions in the batch parameters.
                    for (Map.Entry<String, String> entry : batchParameters.entrySet()) {
                        String value = entry.getValue();

                        // If no expression, nothing to do.
                        if (TextUtils.isNullOrEmpty(value)) {
                            continue;
                        }

                        // Look for an expression, there may be more than one so look at each individually.
                        StringBuilder buf = new StringBuilder(value);
                        // index is where the next search for "${" begins. It only moves past
                        // expressions that stayed unresolved, so "a${x}b${y}" becomes "a1b${y}"
                        // and then has ${y} resolved in turn.
                        int index = 0;
                        while (true) {
                            int start = buf.indexOf("${", index);
                            if (start != -1) {
                                // Without a closing brace the loop stops and the remaining text is
                                // kept as is.
                                int end = buf.indexOf("}", start);
                                if (end != -1) {
                                    // The expression text, prefixed with an apostrophe, is
                                    // XML-escaped so it can sit inside the single-quoted select
                                    // attribute of the built out tag.
                                    String query = StringEscapeUtils.escapeXml("'" + buf.substring(start, end + 1));
                                    OutTag outTag = (OutTag) BaseTag.factory("<wr:out select='" + query + "'/>", 0, false);
                                    Object result = batchNode.getOut(outTag, xsnv.nodeStack.toArray(), xsnv.locale, xsnv.acquireMacroState());
                                    if (result != null) {
                                        buf.replace(start, end + 1, result.toString());
                                    } else {
                                        // leave an unresolved expression and look past it
                                        index = end + 1;
                                    }
                                    continue;
                                }
                            }
                            // The result is written back into the caller's batchParameters map,
                            // which is changed in place.
                            entry.setValue(buf.toString());
                            break;
                        }
                    }
                }
                // The batch node must leave the stack before complete() so it is not part of the
                // finished state.
                xsnv.nodeStack.removeLast();
                batchNode.close();
            }
            xsnv.complete();

            dest = xsnv.getDocument();
            dest.removeMergeStartCells();
            dest.optimizeStyles();
            // sanity check.
            AssertDocBody.check(dest);

            return dest;
        } catch (TimeoutException e) {
            xsnv.finishSafely();
            throw e;
        }
    }

    /**
     * Import the specified document into src.
     *
     * @param processReport  the report being processed.
     * @param src            the document to import into.
     * @param podDocument    the document to import. Not closed.
     * @param useChildStyles true to use the styles of the imported document.
     * @return the resulting document.
     */
    public static Document importPod(ProcessReport processReport, Document src, InputStream podDocument, boolean useChildStyles)
            throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        Document dest = new Document(src.getFormat());

        // No ProcessReportAPI is given, so this processor serves the importer only and never runs
        // applyDataSources.
        ReportProcessor xsnv = new ReportProcessor(processReport, dest, null);
        DocumentImporter importer = new DocumentImporter(xsnv);

        return importer.importChildInto(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
    }

    public boolean resolveChildStyles(BaseTag tag) {
        // The property gives the default; a tag can only switch child styles off, and only with
        // the exact value "false".
        boolean childStyles = properties.getBoolean("import.use.child.styles");
        if (tag != null) {
            String attr = tag.getAttribute("use-child-styles");
            //  only child overrides
            if (!TextUtils.isNullOrEmpty(attr) && attr.equals("false")) {
                childStyles = false;
            }
        }
        if (log.isDebugEnabled())
            log.debug("import.use.child.styles set to " + childStyles);
        return childStyles;
    }

    @Override
    public DocIterator visit(Element elem, DocIterator li, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // check the timeout only every checkInterval elements
        if (checkCountdown-- <= 0) {
            processReport.checkTimeout();
            checkCountdown = checkInterval;
        }

        // TOC and index fields can nest; each field end lowers the count that matches the type of
        // its own start.
        if (elem instanceof ElementFieldTOC)
            tocDepth++;
        else if (elem instanceof ElementFieldIndex)
            indexDepth++;
        else if (elem instanceof ElementFieldEnd) {
            ElementField fieldStart = ((ElementFieldEnd) elem).getFieldStart();
            if (fieldStart instanceof ElementFieldTOC)
                tocDepth--;
            else if (fieldStart instanceof ElementFieldIndex)
                indexDepth--;
        }


        // A tag can be the element itself or be carried by a wrapping element; the carried tag
        // takes precedence.
        BaseTag xmlTag = (elem instanceof BaseTag) ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).getTag();
        if (xmlTag == null) {
            //	not in a tag (not surrounding anything).
            return processElement(elem, li);
        }

        // inside a TOC or index field the tag is plain text.
        if ((tocDepth > 0) || (indexDepth > 0))
            return processElement(new ElementText(xmlTag.getFullTag()), li);

        phoneHomeStats.numTags++;

        // currentTag keeps the tag as found, before attribute conversion; the debugger reports
        // this instance.
        currentTag = xmlTag;

        // Every normal return below pops this entry, either before copyElement or after
        // processTag2.
        position.pushTagStack(xmlTag);

        xmlTag = convertTagAttributes(xmlTag);

        boolean presentDatasource = false;
        if ((dataProviders != null) && dataProviders.containsKey(xmlTag.getDatasource()))
            presentDatasource = true;

        // Tags in the first group record the level one above their own; tags in the second group
        // record their own level.
        switch (xmlTag.getXmlType()) {
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                currentLevel = xmlTag.getLevel() - 1;
                break;
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                currentLevel = xmlTag.getLevel();
                break;
            default:
                break;
        }

        // Tags in the first group are copied unprocessed while the link tracker reports being
        // inside a link; all but types 1 and 23 also pop the tracker.
        switch (xmlTag.getXmlType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 25:
                if (linkTracker.currentTag().isInLink()) {
                    if ((xmlTag.getXmlType() != 1) && (xmlTag.getXmlType() != 23)) {
                        linkTracker.popTag();
                    }
                    position.popTagStack();
                    return copyElement(li, elem, true);
                }
                break;
            default:
                // Any other tag is processed only when there are no UDT updates and its datasource
                // is known; otherwise it is copied, and the second group of types is pushed as
                // in-link so later tags get copied through as well.
                if ((udtUpdates == null) && presentDatasource)
                    break;
                switch (xmlTag.getXmlType()) {
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 24:
                        linkTracker.pushTag(xmlTag, true);
                        break;
                    default:
                        break;
                }
                position.popTagStack();
                return copyElement(li, elem, true);
        }

        // Validation and select approval happen once per tag object; the flag stops repeated
        // visits from repeating them.
        if (!xmlTag.isValidated()) {
            getProvider(xmlTag.getDatasource()).validateTag(xmlTag);
            getProvider(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
            xmlTag.setValidated(true);
        }

        if (log.isTraceEnabled())
            log.trace("Applying tag " + XmlAttributeIterator.unescape(xmlTag.safeToText()));

        docHeader.setModified(true);

        // This block will Pause and interact with the user if in debug mode.
        if (processReport.getDebugHandler() != null) {
            debugTag = currentTag;

            Assertions.isTrue(processReport.getDebugHandler().isPaused());
            // stop at next tag!
            boolean breakpoint = ((debugCommand.getExecute() == 1) || processReport.getDebugHandler().isPaused());
            // we hit a breakpoint tag!
            if (!breakpoint && (debugCommand.getBreakpointGuids() != null) && (debugCommand.getExecute() == 2))
                for (int ind = 0; ind < debugCommand.getBreakpointGuids().length; ind++)
                    if (debugCommand.getBreakpointGuids()[ind].equals(currentTag.getAttribute("id"))) {
                        breakpoint = true;
                        break;
                    }

            if (breakpoint) {
                Assertions.isTrue(importStack.size() != 0);

                String[] importStackNames = getImportStack(importStack.size() == 0);

                debugCommand = processReport.getDebugHandler().datasourceBreakpointHit(nodeStack.findByName(xmlTag.getDatasource()).getDatasourceState(nodeStack.toArray()), importStackNames, new EvsavoDocument.Tag(currentTag),
                        debugDocument, new EvsavoDocument(document));

                // As at the start, an execute value of 0 aborts the report.
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        if (processReport.getEventHandler() != null) {
            // Change the map values by processing that tag in the event handler
            Map map = processReport.getEventHandler().processTag(xmlTag.getXmlType(), xmlTag.getAttributes());

            // If any attributes were changed, put them back into the tag
            if (map != null) {
                // The returned map may be the tag's own attribute map, so it is copied before
                // clear() would empty it.
                Map tmp = new HashMap();
                tmp.putAll(map);

                // Remove all of the attributes before putting back the
                // changes to make sure we get everything
                xmlTag.getAttributes().clear();
                xmlTag.getAttributes().putAll(tmp);
            }
        }

        // Each exception carries the full tag text for the error report; TinyException and
        // IllegalArgumentException are rethrown as datasource and template parse errors.
        DocIterator di;
        try {
            di = processTag2(elem, li, level, xmlTag);
        } catch (TagException te) {
            te.setFullTag(xmlTag.safeToText());
            throw te;
        } catch (DataSourceException dse) {
            dse.setFullTag(xmlTag.safeToText());
            throw dse;
        } catch (TemplateParseException tpe) {
            tpe.setFullTag(xmlTag.safeToText());
            throw tpe;
        } catch (OutputLimitationException ole) {
            ole.setFullTag(xmlTag.safeToText());
            throw ole;
        } catch (TinyException e) {
            throw new DataSourceException(e.getMessage(), e, 0);
        } catch (IllegalArgumentException ex) {
            throw new TemplateParseException(ex.getMessage(), ex, 5);
        }
        // The tag stack is popped only on success; an exception leaves this tag's entry in place.
        position.popTagStack();
        // the form field ends with the tag.
        currentForm = null;
        return di;
    }
}
