package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chart.ChartDataWriter;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.Property;
import net.evsavo.util.Props;
import net.evsavo.util.StringUtil;
import net.evsavo.util.TextUtil;
import net.evsavo.util.EvsavoProperties;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.util.SystemSettings;
import net.evsavo.util.XmlNameUtil;
import net.evsavo.util.macro.IMacroState;
import java.util.ListIterator;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.HexCodec;
import net.evsavo.env.EvsavoException;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.util.ExpandOutMode;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.Issue;
import org.apache.commons.io.IOUtils;
import java.util.Date;
import java.util.Iterator;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartSeries;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.WrapType;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.ChartDocument;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.ChartXmlBuilder;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.ValueFormatter;
import net.evsavo.xmlreport.xsnv.ListIndexMapper;
import net.evsavo.xmlreport.xsnv.XsnvState;
import net.evsavo.xmlreport.xsnv.formatting.FormatProcessor;
import org.apache.commons.lang.StringUtils;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.env.LocaleSymbols;
import net.evsavo.env.SystemWrapper;
import java.io.File;
import java.io.FileNotFoundException;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.util.FileNames;
import net.evsavo.xmlreport.xsnv.TagStack;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.xsnv.cells.CellCopyState;
import net.evsavo.xmlreport.xsnv.cells.CellIterator;
import net.evsavo.xmlreport.xsnv.cells.CellTable;
import net.evsavo.xmlreport.xsnv.cells.JaggedCellIterator;
import net.evsavo.document.ListWrapper;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.xmlreport.layout.BreakSplitter;
import net.evsavo.xmlreport.xsnv.cells.CellInfo;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementTab;
import net.evsavo.util.LocaleNames;
import net.evsavo.xmlreport.xsnv.cells.ForEachPair;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;
import java.util.Hashtable;
import net.evsavo.util.Settings;

/**
 * The class that ties it all together - does all the work of replacing the insert tags with their actual tables, pics,
 * etc. extracted from the data sources.<br>
 * <br>
 * <b>This is an internal class and should never be accessed by users of the
 * product.</b><br>
 */
public class ReportTagProcessor implements ElementIterator {
    private BaseTag currentTag2; // current tag being processed at this moment.

    private int counter = 0;

    private boolean hasSlideBreaks = false;

    private List<BaseAccessProvider> accessProviders=null;

    public enum LinkState {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY;

    	/**
    	 * Returns a copy, so changing the array does not affect the enum's own values.
    	 */
    	public static LinkState[] copyValues() {
            return (LinkState[])values().clone();
        }
    	/**
    	 * Translate from the name of a LinkState to the value...
    	 * @param name name of state
    	 * @return matching state
    	 */
        public static LinkState fromName(String name) {
            // An unknown name throws IllegalArgumentException.
            return Enum.valueOf(LinkState.class, name);
        }
    }

    private int indexDepth=0;

    public Document document;

    private DocHeader header;

    private DocBody body;

    public int depth = 0;

    public DataSourceRegistry dataSourceManager;

    /**
     * The locale this object is running in.
     */
    private Locale locale;

    /**
     * contains the current form this process is processing or null if we are not currently in a form.
     */
    private IElementForm currentForm;

    /**
     * the current position of ourself.
     */
    private DocumentPosition mainPosition = new DocumentPosition();

    /**
     * List of all import tags that were input, so they can be processed after this document is done.
     */
    public List<ImportInfo> importInfos;

    /**
     * stack of all import tags that together brought in this document.
     */
    public List<List<ImportInfo>> importStacks=new ArrayList<>();

    private ElementMark bookmarkMark = null;

    private int counter2 = defaultLimit;

	/** if the template specifies a limit value to be used unless overridden  */
	private static int defaultLimit = 1000;

    public NestedTagState defaults = new NestedTagState();


    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    /**
     * Simple class to return start and end index of a table.
     */
    private static class TableRange {
        private int startIndex=-1;
        private int endIndex=-1;

        /**
         * Both indexes stay -1 when the body has no current table. Otherwise they bound the table
         * at the current nesting level.
         */
        public TableRange(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (table != null) {
                int level = table.getNestingLevel();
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

    private static class VertMergeState  {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            this.cell = firstVertParent;
            this.rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        /**
         * A vertical merge that ended up covering fewer than two cells is undone before the state
         * is dropped.
         */
        public void release() {
            if (cell!=null && cell.getMergeCount() < 2 ) {
                cell.clearMerge();
            }
            cell = null;
        }
    }

    private static Logger log = Logger.getLogger(ReportTagProcessor.class);
    /**
     * These settings are read once, when the class loads. Later property changes do not affect
     * them.
     */
    private static net.evsavo.util.ExpandOutMode defaultSettings = (net.evsavo.util.ExpandOutMode) EvsavoProperties.getExpandOutText().getValue();
    public static boolean debugOn = ((Boolean) EvsavoProperties.getIgnoreImportHeader().getValue()).booleanValue();
    private static boolean compatMode = ((Boolean) EvsavoProperties.getSelectTestClassic().getValue()).booleanValue();
    private static boolean strictMode = ((Boolean) EvsavoProperties.getUseParentFormat().getValue()).booleanValue();

    private ChartDataWriter chartRenderer = new ChartDataWriter();
    private boolean useOldChartRendering = ((Boolean) Props.get(Property.USE_OLD_CHART_RENDERING)).booleanValue();
    private boolean batchMode;

    private boolean closed = false;

    /**
     * The level of the list we are currently in.
     */
    public int currentLevel = 0;

    /**
     * Object for accumulating errors during document verification prior to report run.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    public RemoveMode removeMode;

    public static enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * Array of UDTs to be updated.
     */
    UdtUpdate[] udtUpdates;

    public DebugCommand debugCommand;

    /**
     * currently executing tag, if any.
     */
    private BaseTag currentTag;

    public EvsavoDocument debugDocument;

    public static Document applyDataSources(Map<String,DataSourceProvider> dataProviders, Document src, ProcessReportAPI proc, DataSourceIterator batchIterator, Map<String,String> batchParameters, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        if (errorHandler.isVerifyOn()) {
            errorHandler.setDataSources(dataProviders.keySet());
        }
        if (log.isInfoEnabled()) {
            StringBuilder buf = new StringBuilder("Applying datasources [");
            for (Map.Entry<String,DataSourceProvider> entry : dataProviders.entrySet()) {
                buf.append(entry.getKey()).append('=')
                .append(entry.getValue().getClass().getSimpleName()).append(';');
            }
            buf.setCharAt(buf.length() - 1, ']');
            log.info(buf);
        }

        AssertDocBody.check(src);
        // The new document shares the template's header, and elements are appended to it as the
        // template is walked.
        Document dest = new Document(src.getHeader());
        ReportTagProcessor xsnv = new ReportTagProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);

        IDebugHandler debugHandler = ((ProcessReport)proc).getDebugHandler();
        DataSourceNode batchNode = null;
        // With a batch, only the iterator's first node is used, and it stays pushed for the whole
        // document.
        if (batchIterator != null) {
            batchNode = (DataSourceNode) batchIterator.next();
            xsnv.dataSourceManager.pushNode(batchNode, batchIterator.getTag().getDatasource());
        }
        if (debugHandler != null) {
            xsnv.debugDocument = new EvsavoDocument(src);
            // A debug session takes the first provider in map order, so it needs at least one
            // provider. An empty map throws NoSuchElementException here.
            DataSourceProvider firstProvider = dataProviders.values().iterator().next();
            xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable.factory(proc.getParameters())), null, xsnv.debugDocument, null);
            // An execute value of 0 from the debugger ends the run with a DebugException.
            if (xsnv.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }
        try {
            DocIterator li = new DocIterator(src);
            while (li.hasNext()) {
                Element elem = li.nextElement();
                if (errorHandler.isVerifyOn()) {
                    errorHandler.verify(elem);
                }
                // accept returns a new iterator when the position must change, and null to keep
                // going with the current one.
                DocIterator di = elem.accept(xsnv, li, 0);
                if (di != null) {
                    li = di;
                }
            }
        } catch(TagException te) {
            // mainPosition still holds the tag stack from the failing tag, because nextIterator
            // does not pop it on an exception.
            te.setDocPos(xsnv.mainPosition);
            if (debugHandler != null) {
                debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.currentTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
            }
            throw te;
        } catch(DataSourceException dse) {
            dse.setDocPos(xsnv.mainPosition);
            if (debugHandler != null) {
                debugHandler.exceptionHit(dse, new EvsavoDocument.Tag(xsnv.currentTag), xsnv.debugDocument, new EvsavoDocument(xsnv.document));
            }
            throw dse;
        }

        if (xsnv.importInfos != null) {
            ((ProcessReport) proc).addImportInfo(xsnv.importInfos);
        }

        if (batchNode != null) {
            // replace each ${...} in the batch parameters with its value in the batch node
            if (batchParameters != null) {
                for (Map.Entry<String,String> entry : batchParameters.entrySet()) {
                    String value = entry.getValue();
                    if (StringUtil.isNullOrEmpty(value))
                        continue;
                    StringBuilder buf = new StringBuilder(value);
                    // Each ${...} placeholder, including the braces, becomes the select of a
                    // wr:out tag evaluated against the batch node. When a value is found, index
                    // stays where it is, so the search goes on over the replaced text. When there
                    // is no value, the placeholder is kept and the search moves past its '}'.
                    // Example: "r_${id}.pdf" with id 42 gives "r_42.pdf". A "${" with no later '}'
                    // ends the scan.
                    for (int index=0; ;) {
                        int start = buf.indexOf("${", index);
                        if (start == -1) break;
                        int end = buf.indexOf("}", start);
                        if (end == -1) break;
                        String query = StringEscapeUtils.escapeXml("'" + buf.substring(start, end + 1));
                        OutTag outTag = (OutTag) BaseTag.factory("<wr:out select='" + query + "'/>", 0, false);
                        Object result = batchNode.getOut(outTag, xsnv.dataSourceManager.getNodes(), xsnv.locale, xsnv.obtainMacroState());
                        if (result != null) {
                            buf.replace(start, end + 1, result.toString());
                        } else {
                            index = end + 1;
                        }
                    }
                    entry.setValue(buf.toString());
                }
            }
            // Popped only after the parameter substitution, because the substitution reads the
            // node stack that includes the batch node.
            xsnv.dataSourceManager.popNode();
            batchNode.close();
        }
        // finish() closes the datasources and may replace the document, so the result has to be
        // fetched after it.
        xsnv.finish();
        dest = xsnv.getDocument();
        dest.complete();
        AssertDocBody.check(dest);

        return dest;
    }

    /**
     * Apply the UDT updates to the given document.
     *
     * @param proc The report being processed.
     * @param src The base document.
     * @param udts The UDTs to update.
     * @throws DataSourceException if there is a problem with the datasource.
     */
    public static Document processUdts(ProcessReportAPI proc, Document src, UdtUpdate[] udts) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        Document dest = new Document(src.getHeader());
        ReportTagProcessor xsnv = new ReportTagProcessor(proc, dest, udts);
        for (DocIterator li = new DocIterator(src); li.hasNext();) {
            Element elem = li.nextElement();
            DocIterator di = elem.accept(xsnv, li, 0);
            if (di != null) {
                li = di;
            }
        }
        xsnv.finish();
        return dest;
    }

    /**
     * Apply the specified POD to the given document.
     *
     * @param processReport The report being processed.
     * @param src The base document.
     * @param podDocument the POD to import.
     * @param useChildStyles true to use the styles of the imported document.
     * @throws DataSourceException if there is a problem with the datasource.
     */
    public static Document importPod(ProcessReport processReport, Document src, InputStream podDocument, boolean useChildStyles) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        Document dest = new Document(src.getHeader());
        ReportTagProcessor xsnv = new ReportTagProcessor(processReport, dest, null);
        DocumentImporter importer = new DocumentImporter(xsnv);
        // The whole POD is imported with StripMode.FULL.
        Document podDoc = importer.importDocument(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
        return podDoc;
    }

    /**
     * An explicit attribute decides: only the exact, case-sensitive value "false" turns child
     * styles off. An empty or missing attribute falls back to the import.use.child.styles
     * property, which is lower-cased before the comparison. The default is true.
     */
    public static boolean useChildStyles(BaseTag tag) {
        boolean childStyles = true; // default value
        String attribute = "";
        if (tag != null) {
            attribute = tag.getAttribute("use-child-styles");
        }
        if (attribute.length() > 0) {
            if (attribute.equals("false")) {
                childStyles = false;
            }
        } else {
            String str = EvsavoReports.getProperty("import.use.child.styles", "true").toLowerCase();
            if (str.equals("false")) {
                childStyles = false;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("import.use.child.styles set to " + childStyles);
        }
        return childStyles;
    }

    private Map<String,DataSourceProvider> dataProviders;

    private ProcessReport processReport;

    private ProcessReport.PhoneHomeStats phoneHomeStats;

    /**
     * Process the tag in this element.
     *
     * @param elem The element to process - this is a link to the tag, so although it is not promised, if it can have a tag,
     * it will.
     * @param li The iterator, positioned just after this element.
     * @return an iterator if the iterator needs to be reset, null if not.
     * @throws DataSourceException if there is a problem with a datasource.
     */
    @Override
    public DocIterator nextIterator(Element elem, DocIterator li, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // Counts down, so checkTimeout runs once every defaultLimit + 1 elements rather than on
        // each one. With defaultLimit 3, calls see 3, 2, 1, 0 and the check runs on the fourth.
        if (counter2-- <= 0) {
            processReport.checkTimeout();
            counter2 = defaultLimit;
        }
        // track whether we are inside a TOC or index field
        if (elem instanceof ElementFieldTOC) {
            counter++;
        } else if (elem instanceof ElementFieldIndex) {
            indexDepth++;
        } else if (elem instanceof ElementFieldEnd) {
            ElementField fieldStart = ((ElementFieldEnd)elem).getFieldStart();
            if (fieldStart instanceof ElementFieldTOC) {
                counter--;
            } else if (fieldStart instanceof ElementFieldIndex) {
                indexDepth--;
            }
        }
        // The tag carried by an IElementWithTag takes precedence over the element itself.
        BaseTag xmlTag = (elem instanceof BaseTag ? (BaseTag) elem : null);
        if (elem instanceof IElementWithTag) {
            xmlTag = ((IElementWithTag)elem).getTag();
        }

        if (xmlTag == null) {
            return processElement(elem, li);
        }

        // Inside any TOC or index field, a tag is written out as its text and is never evaluated.
        if ((counter > 0) || (indexDepth > 0)) {
            // inside a TOC or index field the tag is output as plain text
            elem = new ElementText(xmlTag.safeToText());
            return processElement(elem, li);
        }

        // From here every return must pop the tag stack again, as the returns below do. If
        // processTag2 throws, the stack is left as it is, so mainPosition still points at the
        // failing tag when applyDataSources calls setDocPos.
        this.phoneHomeStats.numTags++;
        this.currentTag2 = xmlTag;
        mainPosition.pushTagStack(xmlTag);

        xmlTag = normalizeTag(xmlTag);

        // False when no providers were given, as in a UDT run.
        boolean presentDatasource = (dataProviders==null ? false : dataProviders.keySet().contains(xmlTag.getDatasource()));

        // set the level of the list we are currently in.
        switch(xmlTag.getXmlType()) {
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
        }

        switch(xmlTag.getXmlType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 25:
            {
                // While the top of defaults is skipping, tags of this group are copied verbatim.
                // Each type other than 1 and 23 pops one entry, which balances the entries pushed
                // below for types 6, 8, 10, 21 and 24.
                if (defaults.top().isSkipping()) {
                    if (xmlTag.getXmlType() != 1 && xmlTag.getXmlType() != 23) {
                        defaults.pop();
                    }
                    mainPosition.popTagStack();
                    return appendElement(li, elem, true);
                }
            }
            break;

            default:
                // A tag of any other type is processed only when there are no UDT updates and its
                // datasource is a known provider. Otherwise it is copied unchanged. For the types
                // listed below a skipping entry is also pushed, so the tags that follow are copied
                // until a tag of the group above pops it.
                if (udtUpdates == null && presentDatasource)
                    break;
                switch(xmlTag.getXmlType()) {
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 24:
                        defaults.push(xmlTag, true);
                }
                mainPosition.popTagStack();
                return appendElement(li, elem, true);
        }

        // Validation happens once per tag object. Because the flag stays on the tag, a tag met
        // again is not validated or checked again.
        if (!xmlTag.isValidated()) {
            // first time through for this tag: validate it.
            this.getDataSource(xmlTag.getDatasource()).validateTag(xmlTag);
            this.getDataSource(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
            xmlTag.setValidated(true);
        }
        if (log.isDebugEnabled())
            log.debug("Applying tag " + TextUtil.forLog(xmlTag.toText()));

        if (processReport.getDebugHandler() != null) {
            currentTag = currentTag2;
            Diagnostics.check(processReport.getDebugHandler().isPaused());
            // An execute value of 1, or a paused handler, stops at every tag. A value of 2 stops
            // only at tags whose GUID is in the breakpoint list.
            boolean breakpoint = debugCommand.getExecute()==1 || processReport.getDebugHandler().isPaused();
            if (!breakpoint && debugCommand.getBreakpointGuids() != null && debugCommand.getExecute() == 2) {
                for (int ind=0; ind<debugCommand.getBreakpointGuids().length; ind++) {
                    if (debugCommand.getBreakpointGuids()[ind] == currentTag2.getGuid()) {
                        breakpoint = true;
                        break;
                    }
                }
            }
            if ( breakpoint ) {
                Diagnostics.check(importStacks.size() != 0);
                String[] importStack = getImportStack(importStacks.size()==0);
                debugCommand = processReport.getDebugHandler().datasourceBreakpointHit(dataSourceManager.lookup(xmlTag.getDatasource()).getDatasourceState(dataSourceManager.getNodes()), importStack, new EvsavoDocument.Tag(currentTag2), debugDocument, new EvsavoDocument(document));
                if ( debugCommand.getExecute() == 0 )
                    throw new DebugException( 0 );
            }
        }

        // let the event handler replace the tag's attributes
        if (processReport.getEventHandler() != null) {
            Map map = processReport.getEventHandler().processTag(xmlTag.getXmlType(),xmlTag.getAttributes());
            if (map != null) {
                // Copied first because the handler may return the attributes map itself, and
                // clearing it before copying would then leave the tag with no attributes.
                Map tmp =new HashMap();
                tmp.putAll(map);
                xmlTag.getAttributes().clear();
                xmlTag.getAttributes().putAll(tmp);
            }
        }

        DocIterator di;
        try {
            di = processTag2(elem, li, level,xmlTag);
        } catch (TagException e) {
            e.setFullTag(xmlTag.safeToText());
            throw e;
        } catch (DataSourceException e) {
            e.setFullTag(xmlTag.safeToText());
            throw e;
        } catch (TemplateParseException e) {
            e.setFullTag(xmlTag.safeToText());
            throw e;
        } catch (OutputLimitationException e) {
            e.setFullTag(xmlTag.safeToText());
            throw e;
        } catch (TinyException e) {
            // A TinyException is passed on as a DataSourceException, and unlike the others it does
            // not carry the full tag text.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        mainPosition.popTagStack();
        // The current form does not carry over from one tag to the next.
        currentForm = null;
        return di;
    }

    /**
     * Call this method after all original elements have been read. Closes the datasources and, if the document
     * has slide breaks, rebuilds it.
     *
     * @throws TagException          if there is an error proccessing the tags in the document.
     * @throws DataSourceException   if there is a problem with a datasource.
     */
    @Override
    public void finish() throws TagException, DataSourceException{
        // A bookmark still open when input ends is closed here, so the output has a matching
        // ElementMarkEnd.
        if (bookmarkMark != null) {
            appendElement(null, new ElementMarkEnd(bookmarkMark), true);
            bookmarkMark = null;
        }

        defaults.clear();
        // Datasources are closed in reverse order of registration.
        for (int ind = dataSourceManager.size() - 1; ind >= 0; ind--) {
            dataSourceManager.getAt(ind).close();
        }

        // Slide-break rebuild. The finished document is copied into a new one, one element at a
        // time. For each section with getSlideBreakCount() n > 0, list 0 collects the elements
        // every slide shares. Lists 1..n collect the textboxes and tables whose getSlideBreak() is
        // that number. Example: n = 2 gives three lists; the slide is written once, then replayed
        // twice, once with each broken-off group.
        if (hasSlideBreaks) {
            // need to rebuild the document
            Document newDestDoc=new Document(document.getHeader());
            body = new DocBody(newDestDoc);

            boolean inSlideBreakSlide = false;
            Integer slideBreakOn = null;
            List<List<Element>> brokeOffSlides = new ArrayList<>();
            boolean inSB0 = false;

            DocIterator it = new DocIterator(document);
            while(it.hasNext()) {
                Element e= it.nextElement();
                if (e instanceof ElementSection) {
                    if (inSlideBreakSlide) {
                        // close out a slide break set.
                        hashCode();

                        // Replays the shared elements once for each broken-off group, in order. A
                        // slide-break-0 container start is replaced by the whole of group sbi, and
                        // all other elements are duplicated again so that each replayed slide gets
                        // its own instances.
                        for (int sbi=1; sbi < brokeOffSlides.size(); sbi++) {
                            // send in the break objects, in the right place.
                            for (Element e1 : brokeOffSlides.get(0)) {
                                if (e1 instanceof ElementTextbox) {
                                    if (((ElementTextbox)e1).getSlideBreak() == 0) {
                                        for (Element eBrokeOff : brokeOffSlides.get(sbi)) {
                                            body.append(eBrokeOff);
                                        }
                                    } else {
                                        Element eCopy=e1.duplicate(1,0);
                                        body.append(eCopy);
                                    }
                                } else if (e1 instanceof ElementTable) {
                                    if (((ElementTable)e1).getSlideBreak() == 0) {
                                        for (Element eBrokeOff : brokeOffSlides.get(sbi)) {
                                            body.append(eBrokeOff);
                                        }
                                    } else {
                                        Element eCopy=e1.duplicate(1,0);
                                        body.append(eCopy);
                                    }
                                } else {
                                    Element eCopy=e1.duplicate(1,0);
                                    // A section with slide index 0 is given index 1 in a replayed
                                    // copy, so the replay is not indexed like the first slide.
                                    if (eCopy instanceof ElementSection && ((ElementSection)eCopy).getSlideIndex()==0)
                                        ((ElementSection)eCopy).setSlideIndex(1);
                                    body.append(eCopy);
                                }
                            }
                        }
                    }
                    if (((ElementSection)e).getSlideBreakCount() > 0) {
                        // new slide break set
                        inSlideBreakSlide = true;
                        slideBreakOn = 0;
                        brokeOffSlides.clear();
                        for (int sbi=0; sbi < ((ElementSection)e).getSlideBreakCount()+1; sbi++) {
                            brokeOffSlides.add(new ArrayList<Element>());
                        }
                    } else {
                        inSlideBreakSlide = false;
                        slideBreakOn = null;
                        brokeOffSlides.clear();
                    }
                }
                if (inSlideBreakSlide) {
                    if (e instanceof ElementTextbox) {
                        // A broken-off textbox is not appended to the body on this pass. It and
                        // every element through its ElementTextboxEnd go only into its group, so
                        // the first copy of the slide leaves it out.
                        if (((ElementTextbox)e).getSlideBreak() > 0) {
                            int slideBreakNumber=((ElementTextbox)e).getSlideBreak();
                            // this is broken off, so add it to the appropriate Slide Break Group
                            brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));

                            while(!(e instanceof ElementTextboxEnd) && it.hasNext()) {
                                // we already have this element, but add inner elements.
                                e= it.nextElement();
                                brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            }
                        } else {
                            // this is for everyone, since slide break 0
                            e=e.duplicate(1, 0);
                            body.append(e);

                            brokeOffSlides.get(0).add(e);
                            if (((ElementTextbox)e).getSlideBreak()==0)
                                inSB0=true;
                      }
                    } else if (e instanceof ElementTable) {
                        if (((ElementTable)e).getSlideBreak() > 0) {
                            int slideBreakNumber=((ElementTable)e).getSlideBreak();
                            // this is broken off, so add it to the appropriate Slide Break Group
                            brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));

                            while(!(e instanceof ElementTableEnd) && it.hasNext()) {
                                // we already have this element, but add inner elements.
                                e= it.nextElement();
                                brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            }
                        } else {
                            // this is for everyone, since slide break 0
                            e=e.duplicate(1, 0);
                            body.append(e);

                            brokeOffSlides.get(0).add(e);
                            if (((ElementTable)e).getSlideBreak()==0)
                                inSB0=true;
                      }
                    } else {
                            e=e.duplicate(1, 0);
                            body.append(e);

                            // Inside a slide-break-0 textbox or table, the container's start is
                            // already in list 0 and the inner elements are not added. In list 0
                            // that start element therefore acts as a placeholder, and the replay
                            // below swaps in the broken-off group at that spot.
                            if (inSB0) {
                                if (e instanceof ElementTextboxEnd || e instanceof ElementTableEnd) {
                                    // we already stored it, but if we close out a slide break box/group, stop storing it
                                    inSB0=false;
                                }
                            } else {
                                // this is an element that will show in each slide, so add it now.
                                brokeOffSlides.get(0).add(e);
                            }
                    }

                } else {
                    e=e.duplicate(1,0);
                    body.append(e);

                    if (brokeOffSlides.size() > 0)
                        brokeOffSlides.get(0).add(e);
                }
            }

            // The last slide-break set has no following section to close it, so it is replayed
            // here.
            if (inSlideBreakSlide) {
                for (int sbi=1; sbi < brokeOffSlides.size(); sbi++) {
                    // send in the break objects, in the right place.
                    for (Element e1 : brokeOffSlides.get(0)) {
                        if (e1 instanceof ElementTextbox) {
                            if (((ElementTextbox)e1).getSlideBreak() == 0) {
                                for (Element eBrokeOff : brokeOffSlides.get(sbi)) {
                                    body.append(eBrokeOff);
                                }
                            } else {
                                Element eCopy=e1.duplicate(1,0);
                                body.append(eCopy);
                            }
                        } else if (e1 instanceof ElementTable) {
                            if (((ElementTable)e1).getSlideBreak() == 0) {
                                for (Element eBrokeOff : brokeOffSlides.get(sbi)) {
                                    body.append(eBrokeOff);
                                }
                            } else {
                                Element eCopy=e1.duplicate(1,0);
                                body.append(eCopy);
                            }
                        } else {
                            Element eCopy=e1.duplicate(1,0);
                            if (eCopy instanceof ElementSection && ((ElementSection)eCopy).getSlideIndex()==0)
                                ((ElementSection)eCopy).setSlideIndex(1);
                            body.append(eCopy);
                        }
                    }
                }
            }
            // From here on the field refers to the rebuilt document, and body already appends to
            // it. This is why applyDataSources calls finish() before getDocument().
            document=newDestDoc;
        }

        if (log.isDebugEnabled()) {
            log.debug("Successfully completed applying datasource to document " + header.getTitle());
        }
    }

    private ConcurrentLinkedDeque<MacroState> macroContexts = new ConcurrentLinkedDeque<MacroState>();
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;

        private int xmlType;
        private Map attributes;

        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap();

            if (null != tag) {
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
    public MacroState obtainMacroState() {
        // States are reused last-in first-out. A reused state keeps the event handler it was first
        // created with, and only type and attributes are refreshed.
        if (macroContexts.size() == 0) {
            return new MacroState(currentTag, processReport.getEventHandler());
        }
        else {
            MacroState wms =  macroContexts.pop();
            if (null != currentTag) {
                wms.xmlType = currentTag.getXmlType();
                wms.attributes = currentTag.getAttributes();
            }
            else {
                // With no current tag, a reused state keeps the null attributes set by
                // releaseMacroState.
                Diagnostics.fail();
                wms.xmlType = 0;
            }
            return wms;
        }
    }
    /**
     * Makes macro state context available for reuse.
     */
    public void releaseMacroState(MacroState macroState) {
        // Clearing attributes keeps the pooled state from holding the previous tag's map.
        macroState.attributes = null;
        macroContexts.push(macroState);
    }
    protected ReportTagProcessor() {
    }
    protected ReportTagProcessor(Map<String, DataSourceProvider> dataProviders,
                                 Document destDoc, ProcessReportAPI proc, ProcessReport.PhoneHomeStats phoneHomeStats,
                                 ErrorHandler errorHandler) throws DataSourceException {
        this.dataProviders = dataProviders;
        this.phoneHomeStats = phoneHomeStats;
        // Every provider adds its name and a ';' to the statistics, so providers "A" and "B"
        // append "A;B;".
        this.phoneHomeStats.numDatasources += dataProviders.size();
        for (DataSourceProvider provider : dataProviders.values()) {
            this.phoneHomeStats.datasourceTypes += provider.getDatasourceName() + ';';
        }

        this.dataSourceManager = new DataSourceRegistry();

        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            dataSourceManager.addDataSource(entry.getValue().getRootNode(), entry.getKey());
        }


        removeMode = RemoveMode.REMOVE_NADA;
        document = destDoc;
        header = destDoc.getHeader();
        body = new DocBody(destDoc);

        processReport = (ProcessReport) proc;
        initLocale(proc, destDoc);

        if (proc.isTrackImports() || processReport.getDebugHandler() != null) {
            importInfos = new ArrayList<ImportInfo>();
        }

        // The base defaults entry; header start and end push and pop above it, so it stays at the
        // bottom.
        defaults.push(false);
        section = destDoc.getHeader().getSection();

        try {
            if (proc.getDataMode() != 0) {
				// The list holds the writer root first, then one tag per datasource in map
				// iteration order. A key with no usable XML name gets the tag "datasource".
				dataXmlElements = new LinkedList<net.evsavo.util.xml.XmlWriter>();
				dataXmlElements.add(((ProcessReport)proc).getDataWriter().getRoot());

                // add each datasource to the XML file as a Tag
                for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                    String name = XmlNameUtil.toXmlName(entry.getKey());
                    if (name.length() == 0)
                        name = "datasource";
					net.evsavo.util.xml.XmlWriter elemDatasource = ((ProcessReport)proc).getDataWriter().getRoot().startTag(name);
					dataXmlElements.add(elemDatasource);
				}

            }
        } catch (TinyException e) {
            //Just rethrow this as a DataSourceException
            throw new DataSourceException(e.getMessage(), e, 0);
        }
        // A null handler keeps the default ErrorHandler created with the field.
        if (null != errorHandler) {
            this.errorHandler = errorHandler;
        }
    }
    private ReportTagProcessor(ProcessReportAPI proc, Document destDoc, UdtUpdate[] udts) {
        dataProviders = new HashMap<String, DataSourceProvider>();
        phoneHomeStats = new ProcessReport.PhoneHomeStats();

        udtUpdates = udts;
        removeMode = RemoveMode.REMOVE_NADA;
        document = destDoc;
        header = destDoc.getHeader();
        body = new DocBody(destDoc);

        processReport = (ProcessReport) proc;
        initLocale(proc, destDoc);

        this.dataSourceManager = new DataSourceRegistry();

        defaults.push(false);
        section = destDoc.getHeader().getSection();
    }
    private boolean collectingGuids = false;
    private ArrayList<String> guids;
    private BaseTag previousTag;
    /**
     * The current section we are in.  Starts as the section of the document header.
     */
    public ElementSection section;
    private ElementWorksheet worksheet;
    private ElementMarkEnd pendingMarkEnd;
    private DocumentPosition headerPosition = new DocumentPosition();
    /**
     * Switches to the header position at header start and back at header end.
     */
    private DocumentPosition activePosition = mainPosition;
    /**
     * SimpleDateFormat is not thread-safe, so this instance must not be shared across threads.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private boolean inForEachRow = false;
	/** The data writer elements: the root followed by one per datasource. */
	private LinkedList<net.evsavo.util.xml.XmlWriter> dataXmlElements;
    /**
     * Copied at construction, so a later change to defaultLimit does not affect existing
     * processors.
     */
    private int limit = defaultLimit;
    private boolean hasPendingImports;
    private static String[] strings;
    private void initLocale(ProcessReportAPI proc, Document doc) {
        // A non-null report decides the locale even if it returns null, and then the JVM default
        // is used without consulting the document.
        if (proc != null) {
            locale = proc.getLocale();
        }
        else if (doc != null) {
            locale = doc.getHeader().getChrProps().getLanguage().toLocale();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (log.isDebugEnabled())
            log.debug("Using locale " + locale);
    }
    public Document getDocument() {
        return document;
    }
    public DocHeader getHeader() {
        return header;
    }
    public DocBody getBody() {
        return body;
    }
    protected void setHeader(DocHeader header) {
        this.header = header;
    }
   /**
     * Runs the template through the processor and collects GUIDs from content controls and marks for updating UDTs.
     */
    public static List<String> collectUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException,
            TagException, TemplateParseException, OutputLimitationException, TinyException {
        Document dest = new Document(src.getHeader());
        // A null update list skips expandUdtElement entirely, so no GUIDs would be collected. The
        // empty array makes it run while matching nothing, so no doclet is imported.
        ReportTagProcessor xsnv = new ReportTagProcessor(proc, dest, new UdtUpdate[0]);   // UdtUpdate[0] because null does something else
        xsnv.collectingGuids = true;
        xsnv.guids = new ArrayList<String>();

        for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
            // accept returns the iterator to continue with. The output document is discarded, and
            // only the collected GUIDs are returned.
            DocIterator di = li.nextElement().accept(xsnv, li, 0);
            if (di != null) {
                li = di;
            }
        }
        xsnv.finish();

        return xsnv.guids;
    }
	/**
	 * Returns the file names of the imports on the import stack.
	 * @param useMainList if true, uses the imports of the main document, otherwise the innermost nested import stack.
	*/
    public String[] getImportStack(boolean useMainList) {
        Diagnostics.check(!useMainList);
        // With useMainList false, at least one nested import stack must exist, or get(-1) throws.
        List listImports = useMainList ? importInfos : importStacks.get(importStacks.size() - 1);
        String[] importStack = new String[listImports.size()];
        for (int ind = 0; ind < listImports.size(); ind++) {
            importStack[ind] = ((ImportInfo) listImports.get(ind)).getFilename();
        }
        return importStack;
    }
    public DocumentPosition getActivePosition() {
        return activePosition;
    }
    public ProcessReport getReport() {
        return processReport;
    }
    protected void setReport(ProcessReport proc) {
        processReport = proc;
    }
    protected void setCurrentTag(BaseTag tag) {
        currentTag = tag;
    }
    public Locale getLocale() {
        return locale;
    }
    protected void setLocale(Locale locale) {
        this.locale = locale;
    }
    public BaseTag getCurrentTag() {
        return currentTag;
    }
    private BaseTag normalizeTag(BaseTag xmlTag) throws DataSourceException{
        switch (xmlTag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                // Outside compatibility mode, "value" takes precedence over "evaluate"/"test". It
                // becomes the node prefixed with a quote, so value="abc" gives "'abc".
                if (xmlTag.containsAttribute("value") && !compatMode) {
                    String select = xmlTag.getAttribute("value");
                    if (!select.startsWith("'"))
                        select = "'" + select;
                    xmlTag.getAttributes().remove("value");
                    xmlTag.setNode(select);
                }
                else if ((xmlTag.containsAttribute("evaluate") || xmlTag.containsAttribute("test")) && !compatMode) {
                    String key = (xmlTag.containsAttribute("evaluate") ? "evaluate" : "test");
                    String select = xmlTag.getAttribute(key);
                    // A test of "x>1" becomes the node "=x>1". An existing "=" prefix is kept but
                    // reported.
                    if (!select.startsWith("="))
                        select = "=" + select;
                    else
                        Diagnostics.fail(); // an "=" prefix is not expected here
                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                }
                else if (xmlTag.containsAttribute("select") || xmlTag.containsAttribute("url")) {
                    String key = (xmlTag.containsAttribute("select") ? "select" : "url");
                    String select = xmlTag.getAttribute(key);
                    // Outside compatibility mode, select and url values are left as attributes. In
                    // compatibility mode a nonzero query mode adds a "!" prefix, so "a/b" becomes
                    // "!a/b".
                    if (!select.startsWith("'") && !select.startsWith("=")) {
                        if (compatMode) {
                            if (getDataSource(xmlTag.getDatasource()).getQueryMode(select, xmlTag) != 0)
                                select = "!" + select;
                            xmlTag.getAttributes().remove("select");
                            xmlTag.setNode(select);
                        }

                    }
                }
                break;
        }
        return xmlTag;
    }
    /**
     * Returns the state object attached to the iterator, attaching a new one if there is none.
     */
    private static FormState getOrAttachFormState(DocIterator iterator) {
        // Any user object that is not a FormState is replaced, not kept.
        Object obj = iterator.getUserObject();
        if (obj instanceof FormState)
            return (FormState)obj;
        FormState vmi = new FormState();
        iterator.setUserObject(vmi);
        return vmi;
    }
    private DocIterator processElement(Element elem, DocIterator li) throws
            TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        //Apply the UDT updates
        if (udtUpdates != null) {
            elem = expandUdtElement(elem, li);
        }

        // write the end of a pending mark
        if (bookmarkMark != null && elem.getType() != 3 && elem.getType() != 9) {
            li = addElement(li, new ElementMarkEnd(bookmarkMark), true);
            bookmarkMark = null;
        }

        switch (elem.getType()) {
            case 1:
                if (((ElementBreak) elem).getBreakType() == 1)
                    activePosition.incrementParaNumber();
                break;
            case 2:
                if (activePosition.getTableDepth() < li.getTableDepth())
                    activePosition.pushTableStack();
                activePosition.getTableOn().nextCell();
                break;
            case 6:
                activePosition.incrementParaNumber();
                break;
            case 15:
                if (li.getTableDepth() == 1)
                    activePosition.incrementTableNumber();
                if (activePosition.getTableDepth() < li.getTableDepth())
                    activePosition.pushTableStack();
                // A fresh form state is attached here, replacing whatever user object the iterator
                // held.
                li.setUserObject(new FormState());
                break;
            case 16:
                if (activePosition.getTableDepth() < li.getTableDepth())
                    activePosition.pushTableStack();
                activePosition.getTableOn().nextRow();
                break;
            case 17:
                // The table stack is popped only when the position is at least as deep as the
                // iterator.
                if (activePosition.getTableDepth() >= li.getTableDepth())
                    activePosition.popTableStack();
                getOrAttachFormState(li).setEnd(body.currentPosition());
                break;
            case 18:
                getOrAttachFormState(li).active = false;
                break;
            case 20:
                activePosition.incrementSectionNumber();
                currentForm = null;
                break;
            // Header content counts positions from a restarted header position while the main
            // position keeps its counters. The defaults push here is matched by the pop on the
            // next case.
            case 21:
                headerPosition.restartHeader();
                activePosition = headerPosition;
                defaults.push(false);
                currentForm = null;
                break;
            case 22:
                activePosition = mainPosition;
                defaults.pop();
                currentForm = null;
                break;
            case 36:
                activePosition.pushImportStack((ElementImportStart)elem);
                break;
            case 37:
                activePosition.popImportStack();
                break;
            default:
                break;
        }

        if (elem instanceof ElementPara) {
            // Only in REMOVE_YES mode, an empty paragraph last in the body is dropped when the
            // next paragraph arrives, and the top default paragraph is cleared with it. The mode
            // is reset after every paragraph, so this applies to at most one.
            if (removeMode == RemoveMode.REMOVE_YES && !body.getElements().isEmpty() && body.getElements().getLast() instanceof ElementPara) {
                ElementPara lastPara = (ElementPara) body.getElements().getLast();
                if (lastPara.isEmpty()) {
                    body.getElements().removeLast();
                    defaults.top().setPara((ElementPara) null);
                }
            }
            removeMode = RemoveMode.REMOVE_NADA;
        }

        return addElement(li, elem, true);
    }
    private Element expandUdtElement(Element elem, DocIterator li) throws DataSourceException,
            IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;

        if (elem instanceof ElementMark && ((ElementMark) elem).getName().startsWith("_UDT")) {
            String guid = ((ElementMark) elem).getName();
            if (collectingGuids) {
                guids.add(guid);
            }
            // the last 32 characters are the GUID without dashes
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates) {
                // GUIDs are matched case-insensitively, and the first match wins. A matching
                // update must be a UdtUpdate.Doclet, or the cast throws.
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        }
        else if (elem instanceof ElementContentControl && ((ElementContentControl) elem).isUdt()) {
            String guid = ((ElementContentControl) elem).getUdtGuid();
            if (collectingGuids) {
                guids.add(guid);
            }
            for (UdtUpdate udt : udtUpdates) {
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    insertInline = ctrl.getShowing() == 2;
                    break;
                }
            }
        }

        //If one of our registered UDTs is found, process the file as an import
        if (doclet != null) {
            // make sure we don't update an UDT with the very same UDT file
            UdtUpdate[] saveUdts = udtUpdates;
            // The update list is cleared while the doclet is imported, so marks or controls inside
            // the doclet are not expanded again; it is restored after the skip below.
            udtUpdates = null;
            //add this element
            addElement(li, elem, true);

            //Process the input stream
            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Marks always strip a single leading paragraph. Content controls with showing value 2
            // are overridden to FULL below, and any other showing value strips nothing.
            ImportTag.StripMode stripMode = insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;

           if (elem instanceof ElementContentControl) {
                ElementContentControl contentControl = (ElementContentControl)elem;
                if (contentControl.getShowing() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }

            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importChildDocument(li, file, null, stripMode, null, null, true, false);
            file.close();

            //Scan till we hit the matching ElementMarkEnd or ElementContentControlEnd of the current UDT, or the end of the document
            if (mark != null) {
                // The source content between the start and its matching end is skipped so the old
                // UDT body is not copied. The returned element is that end (or the last element
                // read), and the caller then adds it.
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if (elem instanceof ElementMarkEnd && ((ElementMarkEnd) elem).matches(mark)) {
                        break;
                    }
                }
            }
            else if (ctrl != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if (elem instanceof ElementContentControlEnd && ((ElementContentControlEnd) elem).matches(ctrl)) {
                        break;
                    }
                }
            }
            //Fast forward back into the source document
            while (li.getLevel() > body.getLevel() && li.hasNext()) {
                li.nextElement();
            }

            //Reset the UDT pointer
            udtUpdates = saveUdts;
        }
        return elem;
    }

    /**
     * These settings are read once when the class loads and are shared by all instances.
     */
    private static ExpandOutMode expandOutMode = (ExpandOutMode) EvsavoProperties.getExpandOutMode().getValue();
    private static boolean useParentFormatDefault = (Boolean) EvsavoProperties.getUseParentFormat().getValue();
    private ChartDataWriter chartDataWriter = new ChartDataWriter();
    public int count = 0;
    private BaseTag lastTag;
    public List<List<ImportInfo>> importStack = new ArrayList<>();
    /**
     * The row and column of the current cell in the innermost table of a body.
     */
    private static class CellIndex {
        private int row = -1;
        private int column = -1;

        /**
         * Both indexes stay -1 when the body has no table. Otherwise they come from the innermost
         * table's nesting level.
         */
        public CellIndex(DocBody body) {
            ElementTable table = body.findTable();
            if (table != null) {
                int level = table.getNestingLevel();
                row = body.getRowIndex(level);
                column = body.getColumnIndex(level);
            }
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }
    }
    /**
     * process an xml tag.
     *
     * @param elem the element holding the tag
     * @param li   the iterator holding the current element
     * @param level the nesting level of the current tag.
     * @param xmlTag the xml tag
     * @return the position in the document
     * @throws TagException if there is an error processing the tag
     */
    private DocIterator processTag2(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        try {
            DocIterator iterator;
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processEndTag(li, xmlTag);
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return closeTagLevel(li, xmlTag, level);
                case 6: {
                    ForEachTag forTag = (ForEachTag) xmlTag;
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown)currentForm;
                        if (formList.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            // add a paragraph for each item to the drop down and output a name to the body
                            body.add(new ElementBreak(1));
                            List<String> items = new ArrayList<>();
                            DataSourceIterator itNode = dataSourceManager.getProvider(xmlTag.getDatasource()).iterator(forTag, dataSourceManager.getNodeStack());
                            defaults.push(forTag, false, false);
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                dataSourceManager.push(node, xmlTag.getDatasource());
                                DocIterator liSub = li.childIterator();
                                while (liSub != null && liSub.hasNext()) {
                                    Element newElem = liSub.nextElement();
                                    if (newElem instanceof BaseTag) {
                                        // Only tags inside the foreach are run. Plain template
                                        // elements are skipped, so an item's name is only the text
                                        // its tags wrote.
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                    }
                                }
                                // The node is popped and closed before the text is read, so the
                                // next item starts from the parent node stack.
                                dataSourceManager.pop();
                                node.close();
                                StringBuffer buf = new StringBuffer();
                                // collect the text written back to the break added above as the item's name
                                Diagnostics.checkpoint();
                                // Walk back from the end of the body to the break. Text is
                                // prepended so the pieces keep their written order, and every
                                // element after the break is removed. The break stays as the
                                // boundary for the next item. An iteration that wrote no text adds
                                // no item.
                                while (body.getCurrentList().size() > 0) {
                                    Element elemOn = body.getLastElement();
                                    if (elemOn instanceof ElementBreak) {
                                        break;
                                    }
                                    if (elemOn instanceof ElementText) {
                                        buf.insert(0, ((ElementText)elemOn).getText());
                                    }
                                    body.removeLastElement();
                                }
                                if (buf.length() > 0) {
                                    items.add(buf.toString());
                                }
                            }
                            defaults.pop();
                            itNode.close();
                            // Removes the break added before the loop, so the drop-down tag leaves
                            // nothing in the body.
                            body.removeLastElement();
                            // set the items in the dropDown, which will add an item for each
                            formList.setItems(items.toArray(new String[items.size()]));

                            // find the /foreach and return the tag after it.
                            while (li.hasNext()) {
                                Element tst = li.nextElement();
                                xmlTag = tst instanceof BaseTag ? (BaseTag)tst : null;
                                if (tst instanceof IElementWithTag) {
                                    xmlTag = ((IElementWithTag)tst).getTag();
                                }
                                // An end tag (type 2) at the foreach's own level is the matching
                                // /foreach. The iterator is moved past it. If none is found, the
                                // position is left at the end.
                                if (xmlTag != null && xmlTag.getXmlType() == 2 && xmlTag.getLevel() == levelWhile) {
                                    tryAdvance(li);
                                    itNode.close();
                                    return li;
                                }
                            }
                            Diagnostics.checkpoint();
                            return li;
                        }
                    }
                    return processForEach(li, forTag);
                }
                case 8:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            Diagnostics.checkpoint();
                            MacroState wms = obtainMacroState();
                            boolean check = dataSourceManager.getProvider(xmlTag.getDatasource()).isIf((IfTag) xmlTag, dataSourceManager.getNodeStack(), wms);
                            restoreMacroState(wms);
                            // The if body is skipped; the condition only sets the check box.
                            li = skipTagBody(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            return li;
                        }
                    }
                    return processIf(li, (IfTag) xmlTag);
                case 9:
                    return processImport(li, (ImportTag) xmlTag);
                case 10:
                    return processLink(li, (LinkTag) xmlTag);
                case 11:
                    return processQuery(li, (QueryTag) xmlTag);
                case 12: {
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            // the text written by the tag becomes the default text of the form field
                            Diagnostics.checkpoint();
                            // Text already in the last element before the tag runs. Output text
                            // can end up merged into that element, so the prefix is split off
                            // afterwards. For example, "Name: " followed by output "Name: Bob"
                            // gives the field the default "Bob" and leaves "Name: " in the body.
                            String finalText = "";
                            Element endElem = body.getCurrentList().last();
                            if (endElem instanceof ElementText) {
                                finalText = ((ElementText) endElem).getText();
                            }
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getCurrentList().last();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                    ((IElementFormText) currentForm).setDefaultText(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                    return li;
                                }
                                ((IElementFormText) currentForm).setDefaultText(endText.getText());
                                // Without a prefix, the whole last text element counts as the
                                // tag's output. It becomes the field's default text and is removed
                                // from the body. If the last element is not text, the field keeps
                                // its default.
                                body.getCurrentList().dropLast();
                                return li;
                            }
                            Diagnostics.checkpoint();
                            return li;
                        }
                    }
                    if (xmlTag.getAttribute("type").equals("BITMAP")) {
                        return processOutBitmap(li, (OutTag) xmlTag);
                    }
                    boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE")
                            || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")
                            || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                    if (!isTemplate && !isImportType(xmlTag.getAttribute("type"))) {
                        return processOut(li, (OutTag) xmlTag);
                    }
                    try {
                        MacroState wms = obtainMacroState();
                        InputDataContainer dataContainer = dataSourceManager.getProvider(xmlTag.getDatasource())
                                .getOutStream((OutTag) xmlTag, dataSourceManager.getNodeStack(), wms);
                        restoreMacroState(wms);
                        InputStream data = dataContainer.getInputStream();
                        String encoding = dataContainer.getEncoding();
                        if (xmlTag instanceof OutTag && data != null) {
                            // The encoded templates are read fully into memory and decoded before
                            // import. A hex decoding failure is reported as a
                            // TemplateParseException.
                            if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                byte[] encoded = IOUtils.toByteArray(data);
                                byte[] template = Base64Encoder.decode(encoded);
                                data = new ByteArrayInputStream(template);
                            } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                try {
                                    byte[] encoded = IOUtils.toByteArray(data);
                                    byte[] template = HexCodec.decode(encoded);
                                    data = new ByteArrayInputStream(template);
                                } catch (EvsavoException e) {
                                    throw new TemplateParseException("Error decoding HEX_TEMPLATE", e);
                                }
                            }
                        }
                        // Non-null exactly when the stream has bytes available now. It decides the
                        // default display: "notEmpty" for an empty or missing stream, ""
                        // otherwise.
                        String fakeVal = data != null && data.available() != 0 ? "fake" : null;
                        String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display")
                                : fakeVal == null ? "notEmpty" : "";
                        // Only a null result leads to the import. Any other result returns the
                        // position unchanged and nothing is imported.
                        if (checkDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                            setOutValue(xmlTag, (String) null);
                            // The attribute overrides the property default, and only the exact
                            // value "true" enables it.
                            boolean usepf = xmlTag.containsAttribute("use-parent-format")
                                    ? xmlTag.getAttribute("use-parent-format").equals("true") : useParentFormatDefault;
                            // A condition attribute writes an empty text first and always imports
                            // with the parent format.
                            if (xmlTag.containsAttribute("condition")) {
                                li = outputText(li, (OutTag) xmlTag, "", null, true);
                                usepf = true;
                            }
                            iterator = importStream(li, null, data, ImportTag.StripMode.FULL, null, encoding, getImportBase(xmlTag), usepf);
                            break;
                        }
                        return li;
                    } catch (DataSourceException e) {
                        if (!errorHandler.ignore(xmlTag, e)) {
                            throw e;
                        }
                        return li;
                    }
                }
                case 14:
                    return processSet(li, (SetTag) xmlTag);
                case 15:
                    return processChart(li, (ChartTag) xmlTag, elem instanceof ElementChart ? (ElementChart)elem : null);
                case 21:
                    return processSwitch(li, (SwitchTag) xmlTag);
                case 23:
                    return processCase(li, (CaseTag) xmlTag);
                case 24:
                    return processDrillDown(li, (DrillDownTag) xmlTag);
                case 26:
                    return processBookmark(li, (BookmarkTag) xmlTag);
                default:
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
            return iterator;
        } catch (DataSourceException ex) {
            // In verify mode, a data source error of sub-type 2 becomes a warning and processing
            // continues at the same position. All other errors are rethrown.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        }
    }
    /**
     * process an element.
     *
     * @param li   the position in the document
     * @param elem the element to process
     * @param handleCR  true to output any pending text before the current element (flush)
     * @return the position in the document
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean handleCR) {
        // The pending flag is cleared on the first element after it is set, whatever that element
        // is. If that element is the table already last in the output, writing resumes inside it
        // instead of adding a copy.
        if (defaults.getTableStyle() != null && defaults.getTableStyle().isPending()) {
            defaults.getTableStyle().setPending(false);
            // the table is already in the output - just switch to writing into it
            if (elem.getType() == 15) {
                Element elemLast = body.getLastElement();
                if (elemLast != null && elemLast instanceof ElementTable && elem.equals(elemLast)) {
                    body.reopenTable((ElementTable)elemLast);
                    return li;
                }
            }
        }
        if (handleCR) {
            flushPendingText();
        }
        switch (elem.getType()) {
            case 2: {
                boolean shiftedCell = false;
                if (worksheet != null) {
                    // In a worksheet, a cell is shifted when its source index differs from the
                    // number of cells already written to the current output row.
                    shiftedCell = li.getCellIndex() != body.getCurrentRow().getCellCount();
                }
                ReferenceState vmInfo = getOrAttachFormState(li);
                vmInfo.trackCell((ElementCell)elem);
                ElementCell srcCell = (ElementCell) elem;
                elem = copyCell(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell)elem;
                // The source cell starts the vertical merge state, and the copy itself starts with
                // no vertical merge.
                if (vmInfo.inVertMerge && srcCell.isVertMergeFirst()) {
                    vmInfo.startVertMerge(srcCell);
                    dupCell.clearVertMerge();
                }
                // Merged copies are recorded under the reference id of the source cell's merge
                // parent.
                if(dupCell.isMerged()){//is part of merged cell
                    int srcMergeParentRefId = srcCell.getMergeParent().getReferenceId();
                    vmInfo.addMergedCell(srcMergeParentRefId, dupCell);
                }
                if (shiftedCell) {
                    // the cell moved to another column, so its width is the sum of the columns it now spans
                    int colIndex = body.getCurrentRow().getColumnOfCell(body.getCurrentRow().getCellCount());
                    int endColumn = colIndex + dupCell.getColumnSpan();
                    if (endColumn < worksheet.getColWidthCount()) {
                        int value = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= worksheet.getColWidthCount()) {
                                Diagnostics.checkpoint();
                                break;
                            }
                            value += (worksheet.getColWidth(ind).getTwips());
                        }
                        dupCell.getProperties().setWidth(null, Integer.valueOf(value));
                        dupCell.getProperties().setPreferredWidth(value);
                    }
                }
                defaults.getParagraphTracker().endCell();
                break;
            }
            case 3: {
                IElementBody bodyOn = body.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getChildren();
                    boolean lookup = true;
                    // Scan back over the paragraph's children, skipping other chars and type 26,
                    // so the same char node is never added twice. Any other element ends the scan.
                    ListIterator<Element> it = list.listIterator(list.size());
                    while (lookup && it.hasPrevious()) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem)) {
                                    return li; // can't add same character node twice
                                }
                                break;
                            case 26:
                                break;
                            default:
                                lookup = false;
                                break;
                        }
                    }
                }

                // A different char directly before this one is replaced, so only the last char of
                // a run is kept.
                Element lastChar = body.getLastElement();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem)) {  // don't add same node twice
                        return li;
                    } else {
                        body.removeLastElement();
                    }
                }

                // A char with no current paragraph at body depth below 2 is dropped.
                if (li.getCurrentParagraph() == null && body.getDepth() < 2) {
                    Diagnostics.checkpoint();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                defaults.getParagraphTracker().addChar((ElementChar)elem);
                break;
            }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    // A form with a null or empty nickname is not tracked, because tags are
                    // matched to forms by nickname.
                    if (currentForm.getNickname() == null || currentForm.getNickname().length() == 0) {
                        currentForm = null;
                    }
                }
                break;
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + defaults.getParagraphTracker().getParagraphText());
                    defaults.getParagraphTracker().resetParagraph();
                }
                elem = elem.duplicate(1, 0);
                defaults.getParagraphTracker().startParagraph((ElementPara)elem);
                // trim trailing characters from the current list
                ListBody body = this.body.getCurrentList();
                // The size check keeps at least one element in the list.
                while (body.size() > 1 && body.last().getType() == 3) {
                    body.dropLast();
                }
                break;
            }
            case 7:
            case 32:
            case 38:
            case 45:
                elem = elem.duplicate(1, 0);
                break;
            case 9: {
                if (log.isDebugEnabled()) {
                    defaults.getParagraphTracker().addText(((ElementText)elem).getText());
                }
                Element prevText = body.getLastElement();
                // Consecutive text is merged into the previous text element, and the new text is
                // not added as an element of its own.
                if (prevText instanceof ElementText) {
                    ((ElementText)prevText).appendText(((ElementText)elem).getText());
                    return li;
                } else if (body.isInCell()) {
                    ElementCell cell = body.getCurrentCell();
                    Diagnostics.checkpoint();
                    // A cell with no value and no formula has its value and content type reset
                    // before its first text goes in.
                    if (cell.hasValue(true) || cell.isFormulaCell()) {
                        ; // do nothing
                    } else {
                        cell.setValue((Object)null);  // start clean, nothing has been added previously
                        cell.setContentType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case 15:
                inForEachRow = false;
                if (header.isExcelFormat() || header.isPowerPointFormat()) {
                    ElementTable table = (ElementTable)elem;
                    // Marks a trailing foreach row in Excel or PowerPoint output. The last row has
                    // no cells, its first cell holds three elements ending in /foreach, or in
                    // PowerPoint its first paragraph has two children ending in /foreach. The flag
                    // is used when the table ends.
                    if (table.getRowCount() > 0) {
                        ElementRow row = table.getLastRow();
                        if (row.getCellCount() == 0) {
                            inForEachRow = true;
                        } else {
                            ListBody cellBody = row.getCell(0).getContents();
                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag) {
                                inForEachRow = true; // cell is /foreach and foreach
                            } else if (header.isPowerPointFormat() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara p = (ElementPara)cellBody.get(0);
                                if (p.getChildren().size() == 2 && p.getChildren().get(1) instanceof EndForEachTag) {
                                    inForEachRow = true; // powerpoint, cell has para with text and /foreach
                                }
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 17: {
                if (li.getSourceTable() != null && body.findTable() != null) {
                    // When both a source table and an output table exist, levels are popped until
                    // a table is on top.
                    while (body.getTableAtTop() == null) {
                        body.popLevel();
                    }
                }
                ElementTable table = body.getTableAtTop();
                // drop the trailing foreach row if it ended up empty
                if (inForEachRow && table.getRowCount() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int cellOn = 0; cellOn < row.getCellCount(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getContents();
                        // A cell counts as empty when it holds nothing, or exactly two elements
                        // starting with a paragraph. One non-empty cell keeps the row.
                        if (cellBody.size() != 0 && (cellBody.size() != 2 || !(cellBody.first() instanceof ElementPara))) {
                            inForEachRow = false;
                            break;
                        }
                    }
                    if (inForEachRow) {
                        table.removeRows(table.getRowCount() - 1, 1);
                        inForEachRow = false;
                    }
                }
                break;
            }
            case 19:
                if (header.isExcelFormat()) {
                    // a cell whose text starts with '=' keeps it as a formula and shows the evaluated result
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.isFormulaCell() && cellDest.hasSingleTextPara()) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getContents().first()).getChildren().last();
                        StringBuilder text = elemText.getTextBuilder();
                        // The length check keeps a lone "=" as text. For example, "=1+2" is kept
                        // as the formula and the text shows the evaluated result. If evaluation
                        // fails, the cell's last content element is dropped.
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getContents().dropLast();
                            }
                        }
                    }
                }
                defaults.getParagraphTracker().endCell();
                break;
            case 20:
                elem = new ElementSection((ElementSection)elem, false);
                section = (ElementSection)elem;
                break;
            case 21: {
                ElementHeader elemHdr = (ElementHeader)elem;
                section.getHeader(elemHdr.getHeaderType()).setContent(elemHdr.getContent());
                break;
            }
            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark)elem;
                // Bookmarks named "_Toc..." get a freshly generated name. The matching end is
                // built now from the renamed mark and held until the next "_Toc" end mark.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.generateTocName());
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            }
            case 24:
                // Only one end is pending at a time, and it is used once. Other end marks are
                // copied as they are.
                if (pendingMarkEnd != null && ((ElementMarkEnd) elem).getMark().getName().startsWith("_Toc")) {
                    elem = pendingMarkEnd;
                    pendingMarkEnd = null;
                    break;
                }
                elem = elem.duplicate(1, 0);
                break;
            case 28:
                elem = new ElementWorksheet((ElementWorksheet)elem, false);
                // A worksheet is also the current section.
                section = worksheet = (ElementWorksheet)elem;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            default:
                // Other element types are added without copying unless the data source depth is
                // above 1.
                if (dataSourceManager.getDepth() > 1) {
                    elem = elem.duplicate(1, 0);
                }
                break;
        }
        // Blocks inside a table record the current column and row at the table's depth.
        if (body.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = body.getTableDepth();
            ((ElementBlock)elem).setCellPosition(new PointInt(body.getColumnIndex(tableDepth), body.getRowIndex(tableDepth)));
        }
        body.add(elem);
        switch (elem.getType()) {
            case 6:
                syncListIndex();
                break;
            case 17: {
                ElementTable table = (ElementTable)body.getLastElement();
                // Marked rows are removed first. A table left with no rows is taken out of the
                // output, and columns are rebuilt only when a row's cell count changed.
                removeMarkedRows(table);
                if (table.getRowCount() == 0) {
                    body.removeLastElement();
                } else {
                    if (table.columnsChanged) {
                        table.rebuildColumns();
                    }
                }
                break;
            }
            case 18: {
                if (batchMode) {
                    finishRow(body.findTable().getLastRow());
                    batchMode = false;
                }
                ElementRow srcRow = li.getSourceRow();
                ElementRow dstRow = body.findTable().getLastRow();
                // A row copied with a different cell count than its source flags the table's
                // columns for rebuilding. A row ending right after a /foreach in a worksheet
                // clears the flag.
                if (srcRow != null && dstRow != null && srcRow.getCellCount() != dstRow.getCellCount()) {
                    body.findTable().columnsChanged = true;
                }
                if (lastTag instanceof EndForEachTag && worksheet != null) {
                    body.findTable().columnsChanged = false;
                }
                break;
            }
            default:
                break;
        }
        return li;
    }

    /**
     * Marks the row for removal if it can be removed.
     */
    private void finishRow(ElementRow row) {
		// Rows that cannot be removed are left alone. The flag tells removeMarkedRows there is
		// work to do.
		if (row != null && row.canRemove(true)) {
            row.markForRemoval();
            hasPendingImports = true;
		}
    }
    /**
     * Removes the rows marked for removal from the table.
     */
    private void removeMarkedRows(ElementTable table) {
		// Returns at once when no row was marked. Otherwise it walks every row of the table.
		if (!hasPendingImports) return; // nothing to do
		
		Iterator rit = table.rowIterator();
		while (rit.hasNext()) {
		    ElementRow row = (ElementRow)rit.next();
            if (row.isMarkedForRemoval())
                rit.remove();
		}

		// The flag is reset so the next table starts with no pending rows.
		hasPendingImports = false;
    }
    /**
     * Adds the pending cell text to the body and clears it.
     */
    private void flushCellText() {
        // Empty or null pending text adds nothing to the body.
        StringBuilder prevCellText = defaults.getCurrent().getCellText();
        if (prevCellText != null && prevCellText.length() > 0) {
            body.add(new ElementText(prevCellText));
            defaults.getCurrent().clearCellText();
        }
    }
    /**
     * Remaps the list index of the current paragraph when its list needs remapping.
     */
    private void syncListIndex() {
		ListIndexMapper ts = defaults.getListIndexMapper();
		if (ts == null || !ts.isActive()) return; 	// nothing to do
	
		ListIndexProperty li = defaults.getCurrent().getPara().getParaProps().getListIndex();
		// Remapping happens only when a mapper is active, the paragraph has a non-empty list
		// index, and that list needs remapping.
		if (li == null || li.isEmpty() || !header.getListByIndex(li.getIndex()).needsRemap()) return;
	
		int i = ts.remapListIndex(header, li.getIndex());
		defaults.getCurrent().getPara().getParaProps().setListIndex(new ListIndexProperty(i));
    }
    /**
     * Fills a chart from its data source, either as populated chart XML or as a rendered picture.
     */
    private DocIterator processChart(DocIterator di, ChartTag tag, ElementChart chart) throws TagException, IOException,
    										DataSourceException, TemplateParseException, TinyException {
        // The count goes up before any work, so charts that later fail are counted too.
        phoneHomeStats.numCharts++;
        ChartDataSet data = dataSourceManager.getDataSource(tag.getDatasource()).getData(tag, dataSourceManager.getVariables(), locale);
        data.setTitles(getChartAttribute(tag, "chart-title"),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 0)),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 1)),
                       getChartAttribute(tag, BaseTag.indexProperty("label-axis{0}", 2)));
        // Null text means the data XML element gets no closing text.
        createNamedElement(tag, (String)null);

        if (chart != null) {
	        chart.setChartData(data);

	        // only use the part XML directly when the output is the same OpenXML format
	        if (!useOldChartRendering && chart.hasPartXml() && processReport.isSameOpenXml()) {
    	        chart = chart.copy(1, 0);
    	        chart.setChartData(data);
        		chartRenderer.populateChart(chart);
    			return processElement(di, chart, true);
	        }
	        Diagnostics.recordFlag(useOldChartRendering);
        }

        // A width or height attribute that is not numeric throws NumberFormatException.
        int width = (tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0);
        int height = (tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0);
        if (width <= 0) {
            if (body.isTopLevel())
                if (header.isExcelFormat())
                    width = body.getBounds().getSize().x() / 2;
                else
                    width = body.getPage().getPageSize().x() - body.getCurrentSection().getProps().getMargins().getLeft() - body.getCurrentSection().getProps().getMargins().getRight();
            else
                width = defaults.getCurrent().getPara().getWidth(header.getSection(), -1, null, null, null, true);
            // A computed width is never below 5760.
            width = Math.max(width, 5760);
        }
        if (height <= 0) {
            if (body.isTopLevel())
                // approximate
                height = Math.abs(body.getBounds().getSize().getHeight()) - body.getCurrentSection().getProps().getMargins().getTop() - body.getCurrentSection().getProps().getMargins().getBottom();
            else
                height = width * 3 / 4;
            // A computed height is at least three quarters of the width. For example, a width of
            // 8000 gives a height of at least 6000.
            height = Math.max(height, width * 3 / 4);
        }
        ChartMLDocument chartml;
        try {
            chartml = net.evsavo.format.ChartXmlBuilder.createChart(tag, data, header.getOfficeVersion());
            if (chartml instanceof net.evsavo.format.ChartDocument) {
                ((ChartDocument)chartml).setHeight(height);
                ((ChartDocument)chartml).setWidth(width);
            }
            data.applyChartML(chartml, header);
        } catch (TinyException ex) {
        	// The tag text can still be null in the message if toText itself fails.
        	String tagText = null;
        	
        	try {
        		tagText = tag.toText();
            } catch (TagException e) {}
            
        	throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
        }
        
        try {
            String xml;
            if (chart != null) {
            	chart = chart.copy(1, 0);
                try {
                	boolean okToDoChart = true;
                	// Charts with more than 255 graphs, more than 4000 points in one 3D graph,
                	// more than 32000 in one 2D graph, or more than 256000 points in total skip
                	// the populated chart XML and fall through to a rendered picture. For example,
                	// nine 2D graphs of 30000 points each pass the per-graph test but total
                	// 270000, so a picture is drawn. With no graphs at all, the part XML is left
                	// as it is and the drawing XML is still used.
                	if (data.graphs().length > 0) {
	                    if (data.graphs().length <= 255) {
	                    	int totalPoints = 0;
		                	for (int ind = 0; ind < data.graphs().length; ind++) {
		                		// check if 3d
		                		boolean is3D = tag.is3D(ind);

	                    		int numPoints = 0;
	                    		for(Iterator it = data.graphs()[ind].getSeries(); it.hasNext(); ) {
	                    			ChartSeries series = (ChartSeries)it.next();
		                    		numPoints += series.getValues().length;
	                    		}

	                    		if ((is3D && (numPoints > 4000)) || ((!is3D) && (numPoints > 32000))) {
	    	                    	okToDoChart = false;
		                    		break;
	                    		}
		                    	
	                    		totalPoints += numPoints;
	                    		if (totalPoints > 256000) {
	    	                    	okToDoChart = false;
		                    		break;
	                    		}
		                	}
	                    }
	                    else {
	                    	Diagnostics.checkpoint();
                    		okToDoChart = false;
	                    }
	                    
	                    if (okToDoChart) {
	                    	String xmlPopulated = net.evsavo.format.ChartXmlBuilder.buildChartXml(chart.getPartXml(), (ChartTag)chart.getTag(), data, header.getOfficeVersion());
	                        chart.setPartXml(xmlPopulated);
	                    }
	                }
                	
                	if (okToDoChart) {
		                xml = net.evsavo.format.ChartXmlBuilder.replaceDrawingDescription(chart.getDrawingXml(), null);
		                chart.setDrawingXml(xml);
		                chart.setPopulated(true);
		                chart.setChartData(data);
		    			return processElement(di, chart, true);
                	}
                }
                catch(TinyException e) { // on a problem, fall back to rendering a picture
                	Diagnostics.checkpoint();
                    log.warn("processChart", e);
                    chart.setPartXml(null);
                }
            }
            
            Diagnostics.checkpoint();

            ChartProvider chartProvider = processReport.getChartProvider();

            // Without a chart provider no picture can be drawn, so the tag fails with error 28.
            if (chartProvider == null)
            	throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

            int imageFormat = processReport.getChartRenderType();

            Diagnostics.checkpoint();
            ElementPict pict = new ElementPict(header, chartProvider.render(chartml, data, width, height, locale, header.getTheme(), imageFormat, header).getData(), tag, imageFormat);
            Diagnostics.checkpoint();
            pict.setSize(new DrawingSize(width, height));
            if (header.isExcelFormat()) {
                pict.wrapType = new WrapType((byte) 110);
                pict.setPosition(1L);
            }
            else
            	pict.setPosition(chart == null ? 0L : chart.getPosition());

            return processElement(di, pict, true);
        } finally {
            data.close();
        }

    }
    /**
     * Returns null when the attribute is absent or its substitution evaluates to null. Values
     * without "${" are returned trimmed and unevaluated.
     */
    private String getChartAttribute(ChartTag tag, String key) throws DataSourceException {
        if(!tag.containsAttribute(key))
            return null;

        String val = tag.getAttribute(key).trim();
        if(val.indexOf("${") == -1) //no substitutions
            return val;

        Object value = ChartDataImpl.convertSelect(dataSourceManager.getDataSource(tag.getDatasource()), tag.getDatasource(), val, dataSourceManager.getVariables(), "", locale);
        if(value != null)
            return value.toString();

        Diagnostics.checkpoint();
        return null;
    }
    /**
     * Place evaluated value result in the document. Determines formatting based on
     * combination of format attribute, and cell formatting.
     * @param di pointer to current position in the document body 
     * @param tag out tag to evaluate
     * @return updated pointer
     */
    private DocIterator processOut(DocIterator di, OutTag tag) throws DataSourceException, TagException, TinyException {
        boolean addAsText = true;
        ValueFormatter.FormattedText result = null;
        Object rawValue = null;
        boolean isExcelTemplate = header.isExcelFormat();
        int tableDepth = body.getTableDepth();
        
        String format = tag.getFormat();
        // In an Excel template inside a table with no format attribute, the cell's own Excel
        // format is used. Failing that, TIME gets "hh:mm:ss a" and every other type gets
        // "General".
        if (format.isEmpty() && isExcelTemplate && tableDepth != -1) {
        	// may already have time type specified, otherwise assume current cell format

        	// First check if there is an Excel format at the tableDepth.
        	 String fmt = header.getWorkbook().getFormatString(body.getCell(tableDepth).getProps().getFormatNumber());
        	 if(fmt != null && fmt.length() > 0)
        		 format = fmt;
        	 else{
				if(tag.getAttribute("type").equals("TIME")){
					format = "hh:mm:ss a";
				}else{
					format = "General";
				}
        	 }
        	
        }
        
        try { // support ignore-errors
        	
        	// An empty node evaluates nothing, so the result stays null.
        	if (tag.getNode().length() > 0) {
        		MacroState wms = obtainMacroState();
        		
        		// If evaluating the equation throws, the value falls back to the plain node lookup
        		// instead of failing the tag.
        		if(tag.getAttribute("equation")!= null && tag.getAttribute("equation").length() > 0){
        			
        			try {
        				String e = tag.getAttribute("equation");
	                	rawValue = MacroEvaluator.evaluate(wms, e, null, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables(), locale);
	            	} catch(Exception ex) {
	                    log.warn("processOut", ex);
		            	Diagnostics.checkpoint();
	                	rawValue = dataSourceManager.getDataSource(tag.getDatasource()).getOut(tag, dataSourceManager.getVariables(), locale, wms); 
	            	}
        		}else{
        			rawValue = dataSourceManager.getDataSource(tag.getDatasource()).getOut(tag, dataSourceManager.getVariables(), locale, wms);
            	}
        		// The macro state is released only after a value was obtained.
        		releaseMacroState(wms);
        		
                errorHandler.check(tag, rawValue, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables());

                // In any data mode other than 0, the data XML element receives the value formatted
                // with no format.
                if (processReport.getDataMode() != 0)
                	createNamedElement(tag, tag.formatText(rawValue, null, locale, false, false).getText());

                
                if (rawValue != null) {
                	
                	rawValue = EvsavoWrapper.unbox(rawValue);

                    String formatForText = format;
                    // When a pattern attribute is present with one of the style names SHORT,
                    // MEDIUM, LONG or FULL, no format is passed, so the pattern decides the text.
                    if((tag.containsAttribute("pattern")) 
                       && (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL")))
                        formatForText = null;
                    
                    result = tag.formatText(rawValue, formatForText, locale, false, false);
                    if(log.isDebugEnabled())
                        log.debug("formatText(" + rawValue + ", " + formatForText + ", " + locale + ")");
                    // The format is converted only after the text is formatted. The converted form
                    // is used below for the cell format index.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (tableDepth != -1) {
                        ElementCell cell = body.getCell(tableDepth);
                        int cellFormatNumber;

                        // A cell that cannot hold a value is left with no value and data type 0.
                        if (!cell.canHoldValue(true)) {
                            cell.setValue((Object) null);
                            cell.setDataType((byte) 0);
                        } else {  // force date and decimal values into the cell properly
                        	cellFormatNumber = cell.getProps().getFormatNumber();
                            if (isExcelTemplate) {
                            	String existingFormat = header.getWorkbook().getFormatString(cell.getProps().getFormatNumber());

                            	// The Excel format index is taken only when the cell has no format
                            	// of its own and the format is neither empty nor "General".
                            	if (existingFormat.length() == 0 && format.length() > 0 && !format.equals("General"))
                                    cellFormatNumber = header.getWorkbook().getFormatIndex(format);

	                            // An '@' in the format marks the cell as text, so the value is not
	                            // converted and the data type is cleared.
	                            boolean okToConvert = format != null && format.indexOf('@') == -1;
	
	                            if(!okToConvert)
	                            	cell.setDataType((byte) 0);
	                            else if (rawValue instanceof String) {
	                                // A string value is tried first as a number and then as a
	                                // date. When either succeeds, the display text is formatted
	                                // again from the converted value.
	                                Number num = StringUtil.parseNumber((String)rawValue, locale);
	                                if (num != null) {
	                                	rawValue = num;
                                        result = tag.formatText(rawValue, format, locale, false, false);
	                                } else {
	                                    Object date = StringTagFormatter.dataToRaw((String)rawValue, tag.getAttribute("type"), format, locale);
	                                    if (date instanceof Date) {
	                                    	rawValue = date;
	                                        result = tag.formatText(rawValue, format, locale, false, false);
	                                    }
	                                }
	                            }
                            } else {
                                if (format.length() > 0)
                                    cellFormatNumber = header.getWorkbook().getFormatIndex(format);
                            }

                            boolean hasType = tag.getAttribute("type")!= null && tag.getAttribute("type").length() > 0;
                            // With no format, the cell format number comes from the type
                            // attribute. Without a type, it comes from the value being a Date or a
                            // Number. Any other value keeps the cell's current number.
                            if (format.length() == 0) { //don't have a current format, create one
                                if (hasType) {
                                    if (tag.getAttribute("type").equals("NUMBER"))
                                        cellFormatNumber = 3;
                                    else if (tag.getAttribute("type").equals("CURRENCY"))
                                        cellFormatNumber = header.getWorkbook().getFormatIndex("\"$\"#,##0.00");
                                    else if (tag.getAttribute("type").equals("PERCENT"))
                                        cellFormatNumber = 10;
                                    else if (tag.getAttribute("type").equals("BOTH"))
                                        cellFormatNumber = 22;
                                    else if (tag.getAttribute("type").equals("DATE"))
                                        cellFormatNumber = 14;
                                    else if (tag.getAttribute("type").equals("TIME"))
                                        cellFormatNumber = 21;
                                } else if (rawValue instanceof Date) {
                                    cellFormatNumber = 14;
                                }
                                else if(rawValue instanceof Number){
                                	cellFormatNumber = 2;
                                }
                            }

                            // The cell gets its own new props object before the format number
                            // changes, so the props object it held before is not modified.
                            if (cellFormatNumber != cell.getProps().getFormatNumber()) {
                                cell.setProps(new ElementCellProps(cell, cell.getProps()));
                                cell.getProps().setFormatNumber(cellFormatNumber);
                            }

                            // Only Number and Date values are stored in the cell. Any other value
                            // leaves it empty with data type 0.
                            cell.setValue((Object) null);
                            if ((rawValue instanceof Number) || (rawValue instanceof Date)) {
                                cell.setValue(rawValue);
                                // A data type of 2 already on the cell is kept. Otherwise a Number
                                // becomes type 1 and a Date type 6.
                                if (cell.getDataType() != 2) {
                                	if (rawValue instanceof Number)
                                        cell.setDataType((byte) 1);
                                	// then we must be a date
                                	else
                                		cell.setDataType((byte) 6);
                                }

                                // we set the text unless the user just gave us a successful date/number with no format
                                addAsText = !isExcelTemplate || cell.getDataType() == 0;
                                // In an Excel template the cell value normally stands alone
                                // without text. A type attribute brings the text back when there
                                // is a pattern attribute, or when the format is empty or contains
                                // '@'.
                                if(!addAsText && hasType) {

	                                if((tag.getAttribute("pattern") != null) && (tag.getAttribute("pattern").length() > 0)) {
	                                    //we have a specific pattern so use it
		                                addAsText = true;
	                                }
	                                else if((format == null) || (format.length() == 0) || (format.indexOf('@') != -1))
	                                {
		                                addAsText = true;
	                                }
                                }

                                // The text is held as pending cell text, and flushCellText adds it
                                // to the body later. A condition attribute inserts its own text,
                                // so nothing is held then.
                                if (!addAsText && !tag.containsAttribute("condition"))
                                    defaults.getCurrent().setCellText(result.getText());
                            } else
                                cell.setDataType((byte) 0);
                        }
                    }
                }
            }
        } catch(DataSourceException e) {
            // When the error handler ignores the error, the iterator is returned unchanged and
            // nothing is written for the tag.
            if (!errorHandler.ignore(tag, e)) {
                // The tag is attached to the exception only if it does not already carry one.
                if (e.getTag() == null)
                    e.setProperties(tag);
                log.warn("processOut", e);
                throw e;
            } else
                return di;
        } catch(NumberFormatException e) {
            if (!errorHandler.ignore(tag, e)) {
                log.warn("processOut", e);
                throw e;
            } else
                return di;
        }

        ElementPara prevPara = defaults.getCurrent().getPara();
        ElementChar prevChar = defaults.getCurrent().getChar();
        ElementPara newPara = null;
        ElementChar newChar = null;
        // With no open paragraph, copies of the current paragraph and character are added so the
        // value has somewhere to go. Line 649 closes that paragraph after the value.
        if (body.getCurrentPara() == null) {
            newPara = prevPara.copy(0, 0);
            newChar = prevChar.copy(3, 0);
            body.add(newPara);
            body.add(newChar);
            defaults.getCurrent().setPara(newPara);
            defaults.getCurrent().setChar(newChar);
        }

        // Only one output runs, in this order: display attribute, then condition, then the debug
        // message for a missing node, then plain text.
        DocIterator rtn = applyDisplay(tag.getAttribute("display"), result == null ? null : result.getText(), di, tag.getDatasource());
        if (rtn != null) {
            // A display result replaces the value, so the pending cell text and the cell value are
            // cleared.
            defaults.getCurrent().clearCellText();
            if (tableDepth != -1) {
                ElementCell cell = body.getCell(tableDepth);
                cell.setValue((Object) null);
                cell.setDataType((byte) 0);
            }
            di = rtn;
        } else if(tag.containsAttribute("condition"))
            di = applyConditionalFormatting2(di, tag, result == null ? "" : result.getText(), rawValue, false);
        else if (result == null && processReport.isDebugMode())
            di = processElement(di, new ElementText("Nonexistent node: " + tag.toText()), true);
        else if (addAsText && result != null && result.getText().length() > 0) {
	        //apply the color of the format
	        if (result.getColor() != null) {
	            ElementChar ch = defaults.getCurrent().getChar();
	            ElementChar chrColor = ch != null ? new ElementChar(ch) : new ElementChar();
	            chrColor.setColor(new ColorProperty(result.getColor()));
	            // The returned iterator is ignored here. The colored character takes effect
	            // through the insertText call that follows.
	            processElement(di, chrColor, false);
	        }
	        di = insertText(di, result.getText());
		}
        
        if (newPara != null) {
            defaults.getCurrent().setPara(newPara);
            defaults.getCurrent().setChar(newChar);
            body.insert(new ElementParaEnd(newPara));
        }
        
        // This runs after every path that reaches the end, so an index entry right after the tag
        // picks up the inserted text.
        addIndexEntry(body, di);
        return di;
    }
    /**
     * Adds a copy of the index entry at the source position, carrying the text of the last
     * element of the body, when that element is text.
     */
    private void addIndexEntry(DocBody dest, DocIterator src) {
        // The index entry is consumed only when it is next in the source and the body ends in
        // text. Otherwise the iterator is left untouched.
        if (!(src.peek() instanceof ElementFieldIndexEntry))
        	return;
        if (!(dest.getLastElement() instanceof ElementText))
        	return;

        ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.next();
        xe = new ElementFieldIndexEntry(xe, 3);
        ElementText text = (ElementText)dest.getLastElement();
        xe.setText(text.getText());
        dest.add(xe);
	}
    /**
     * Creates the data XML element with the proper name and attributes for the Tag.
     * @param tag        Tag we are formatting Xml for
     * @param text        text of the Out record, (null if not an out).
     * @return Created XmlWriter
     */
    private XmlWriter createNamedElement(BaseTag tag, String text) throws DataSourceException, TinyException {
        // Data mode 0 produces no data XML, and this returns null.
        if(processReport.getDataMode() == 0)
            return null;

        //set the output type
        String name = tag.getAttribute("nickname");
        // Surrounding brackets are stripped, so "[Total]" becomes "Total". "[]" becomes empty and
        // falls back to the tag node name.
        if(name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() -1) ==  ']')
            name = name.substring(1, name.length() -1);
        name = StringUtil.toValidXmlName(name);
        if(name == null || name.length() == 0)
            name = tag.tagNodeName();

        // The new element is created under the last open data element.
        XmlWriter element = dataXmlElements.getLast().startTag(name);

        // Mode bit 4 writes all attributes. Otherwise bit 2 writes only the select. Bit 1 closes
        // the element with the text, but only when text is given.
        if((processReport.getDataMode() & 4) != 0) {
            Iterator it = tag.getAttributes().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                element.elementWithText((String)entry.getKey(), (String)entry.getValue());
            }
        }
        else if((processReport.getDataMode() & 2) != 0) {
        	Diagnostics.checkpoint();
            element.elementWithText("select", tag.getNode());
        }
        if((processReport.getDataMode() & 1) != 0 && text != null)
            element.endTag(text);

        return element;
    }
    /**
     * Evaluates the conditions of the tag's condition attribute, applies the formatting of
     * the ones that are true and inserts the text.
     *
     * @param li             position in the document body
     * @param tag            tag we are processing.
     * @param formattedText  formatted text of the value.
     * @param rawValue       value before formatting.
     * @param isTemplate     if true, the character properties are not restored after the text.
     * @return Modified value of li
     */
    private DocIterator applyConditionalFormatting2(DocIterator li, OutTag tag, String formattedText, Object rawValue, boolean isTemplate) {
    	String property = null;
    	
    	try
    	{
			if(!tag.containsAttribute("condition"))
				return li;

			property = tag.getAttribute("condition");
			
			// split into condition/formatting sets
			String sets[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(property.trim(), ";;");
			// This is reached only when the trimmed condition is empty.
			if(sets.length == 0)
				return insertText(li, formattedText);
			
			// Both start as copies of the current character. Only preChar is changed by the
			// formatting below, and it is inserted only if it differs from postChar. postChar then
			// restores the original properties after the text, unless isTemplate is set.
			ElementChar preChar = new ElementChar(defaults.getCurrent().getChar());
			ElementChar postChar = new ElementChar(defaults.getCurrent().getChar());

			ElementCell cell = null;
			if (body.isInTable()) {
		        cell = body.getCell(body.getTableDepth());
		        // A cell of data type 7 is reset to type 0 before the formats are applied.
		        if (cell.getDataType() == 7)
		            cell.setDataType((byte) 0);
			}

			for(int i=0; i < sets.length; i++)
			{
				// Each set has the form condition::formatting[::stopIfTrue], and sets are
				// separated by ";;". For example, "=a::f1//f2;;=b::f3" gives two sets, the first
				// with two format settings. Sets with fewer than two parts are skipped.
				String conditionSet[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(sets[i].trim(), "::");
				if(conditionSet.length < 2)
					continue;
				
				String condition = conditionSet[0].trim();
				String formatting = conditionSet[1].trim();
				String stopIfTrue = conditionSet.length >= 3 ? conditionSet[2].trim() : "false";
				// A condition without a leading '=' is still evaluated, with the '=' added.
				if(!condition.startsWith("=")){
					log.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
					condition = "=" + condition;
				}
                MacroState wms = obtainMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(condition, null, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getVariables(), locale, wms);
                releaseMacroState(wms);

				if(result)
				{
					String formatSettings[] = StringUtils.splitByWholeSeparatorPreserveAllTokens(formatting.trim(), "//");
					for(int j=0; j < formatSettings.length; j++)
					{
						String format = formatSettings[j].trim();

						FormatProcessor formatProccesor = new FormatProcessor();

			            XsnvState xsnvState = createXsnvState(preChar, cell);

						formatProccesor.apply(format, tag, xsnvState, rawValue);
						// A format replaces the text only when it produces non-empty text.
						if(!StringUtils.isEmpty(xsnvState.formattedText))
							formattedText = xsnvState.formattedText;
					}

					// Any case of "true" stops evaluation of the remaining sets.
					if(stopIfTrue.equalsIgnoreCase("true"))
						break;
				}
			}

        	if(!preChar.equals(postChar))
        		li = processElement(li, preChar, true);

        	li = insertText(li, formattedText);

        	if(postChar != null && !isTemplate)
        		li = processElement(li, postChar, true);
        	
        	return li;
    	}
    	catch(Exception e) {
            log.warn("applyConditionalFormatting(" + property + ")", e);
            li = insertText(li, formattedText);
            return li;
    	}
    }
    private XsnvState createXsnvState(ElementChar preChar, ElementCell cell) {
        XsnvState state = new XsnvState();
        
        state.character = preChar;
        state.cell = cell;
        state.locale = locale;
        state.setProcessor(this);
        state.header = header;
        
        return state;
    }

    private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TagException, TinyException {
        try {
            boolean resultExists = dataSourceManager.getDataSource(tag.getDatasource()).addQuery(tag, dataSourceManager.getContext());
            // A missing result is passed to the check as null, and an existing one as true.
            errorHandler.check(tag, resultExists ? true : null,
                    dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());
            tryAdvance(li);
            createNamedElement((BaseTag) tag, null);
            return li;
        } catch (DataSourceException dse) {
            // An ignored error returns li unadvanced, and no named element is created.
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processQuery", dse);
                throw dse;
            }
            return li;
        }
    }
    private DocIterator processSet(DocIterator li, SetTag tag) throws DataSourceException, TagException, TinyException {
        try {
            MacroState wms = obtainMacroState();
            dataSourceManager.getDataSource(tag.getDatasource()).addSet(tag, dataSourceManager.getContext(), locale, wms);
            applyMacroState(wms);
            Object rawValue = processReport.getParameters().get(tag.getAttribute("var"));
            errorHandler.check(tag, rawValue, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());

            createNamedElement((BaseTag) tag, null);
            tryAdvance(li);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processSet", dse);
                throw dse;
            }
        }
        return li;
    }
    private DocIterator processIf(DocIterator li, IfTag tag) throws DataSourceException, TagException, TinyException {
        boolean exists;
        try {
            MacroState wms = obtainMacroState();
            exists = dataSourceManager.getDataSource(tag.getDatasource()).isIf(tag, dataSourceManager.getContext(), wms);
            applyMacroState(wms);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processIf", dse);
                throw dse;
            }
            // An ignored error treats the condition as false. Removal starts with false because
            // the tag has not been consumed yet.
            removeUntilEnd(tag, li, false);
            return li;
        }
        errorHandler.check(tag, exists ? true : null,
                dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());
        // The start paragraph and character are captured before the tag is consumed and the false
        // branch is removed, so insertStartElements can rebuild a container from them afterwards.
        ParaCharPair start = findStartPoint();
        boolean removed = tryAdvance(li);
        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);
        if (elemDataXml != null) {
            elemDataXml.addAttribute("value", (exists ? "true" : "false"));
            dataXmlElements.add(elemDataXml);
        }

        // A true condition keeps the content and pushes the tag. An open paragraph is closed when
        // the source continues with a new paragraph.
        if (exists) {
            defaults.push(tag, false);
            if ((body.currentContainer() instanceof ElementPara) && (li.peek() instanceof ElementPara))
                body.closeLevel();
            return li;
        }

        // Stack depth is recorded before removal so the check below can tell whether removal
        // changed it.
        int stackSize = defaults.current().stackSize();

        removeUntilEnd(tag, li, removed);

        // The data element for this if is dropped only when removeUntilEnd left the current
        // state's stack depth as it was before the removal. The first entry in dataXmlElements is
        // never removed.
        if ((dataXmlElements != null) && (dataXmlElements.size() > 1) && (stackSize == defaults.current().stackSize()))
            dataXmlElements.removeLast();

        insertStartElements(li, start);

        // Drop the empty paragraph left behind; inside a table only when more content follows in the cell.
        if ((li.peek() instanceof ElementParaEnd) && (body.currentContainer() instanceof ElementPara) && (body.lastElement() instanceof ElementChar) && (body.currentList().size() == 1)) {
            boolean doRemove = true;
            if (body.inTable()) {
                doRemove = false;
                // The scan uses a copy so li itself is not advanced.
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
                body.closeLevel();
                body.removeLast();
                body.setChanged(true);
            }
        }
        if ((body.currentContainer() instanceof ElementPara) && (li.peek() instanceof ElementPara) && (body.depth() > li.depth()))
            body.closeLevel();
        // Bare text at the top level is trapped because text is expected inside a paragraph here.
        Diagnostics.trapIf((body.depth() == 1) && (li.peek() instanceof ElementText));
        return li;
    }
    // Find the element to be used to add char (& para, if needed).
    private ParaCharPair findStartPoint() {
        ParaCharPair start = new ParaCharPair();

        // Below depth 2 there is no parent list to search, so the last element is opened.
        // setChanged(false) keeps that opening from marking the body as changed.
        if (body.depth() < 2) {
            body.openLevel(body.lastElement());
            body.setChanged(false);
        }

        if (body.depth() >= 2) {
            ListBody bodyParent = body.listAt(body.depth() - 2);
            // Walk the parent list backwards to the nearest paragraph and take its first character
            // element. A table met first stops the search, leaving both fields null.
            for (ListIterator<Element> it = bodyParent.listIterator(bodyParent.size()); it.hasPrevious(); ) {
                Element elem = it.previous();
                if (elem instanceof ElementPara) {
                    start.para = (ElementPara) elem;
                    for (Iterator iterator = start.para.getContent().iterator(); iterator.hasNext(); ) {
                        Element elem2 = (Element) iterator.next();
                        if (elem2 instanceof ElementChar) {
                            start.character = (ElementChar) elem2;
                            break;
                        }
                    }
                    break;
                } else if (elem instanceof ElementTable) {
                    Diagnostics.trap();
                    break;
                }
            }
        } else
            Diagnostics.trap();

        Diagnostics.trapIf((start.para == null) || (start.character == null));
        return start;
    }
    private void insertStartElements(DocIterator li, ParaCharPair start) {
        if ((start.para != null) && (body.currentContainer() == null)) {
            // Add a copy of the start para and char unless a para, content control or table ends the list.
            ListBody body = this.body.currentList();
            // With markers skipped, the last element decides the insert point. A para, content
            // control or table means no insert. Anything else gives its own index, so the copies
            // go in front of it. For [text, mark] the copies go in at 0, and an empty list also
            // gives 0.
            int insertTopAt = body.size();
            for (ListIterator frlt = body.listIterator(body.size()); frlt.hasPrevious(); ) {
                Element elemCurr = (Element) frlt.previous();
                if (elemCurr instanceof ElementMark)
                    continue;            // skip markers
                else if (elemCurr instanceof ElementPara)
                    insertTopAt = -1;
                else if (elemCurr instanceof ElementContentControlBase)
                    insertTopAt = -1;
                else if (elemCurr instanceof ElementTable)
                    insertTopAt = -1;
                else
                    insertTopAt = frlt.nextIndex();
                break;
            }
            if (insertTopAt >= 0) {
                Element elemNext = li.peek();
                // Nothing is inserted when the source has no next element or the next element is
                // itself a paragraph.
                if ((elemNext == null) || (elemNext instanceof ElementPara)) {
                } else {
                    body.insert(insertTopAt, start.para.copy(3, 0));
                    ((ElementPara) body.get(insertTopAt)).getContent().append(start.character.copy(3, 0));
                }
            }
        }
        // If no container is open yet, reopen the last element when it has a body. Otherwise
        // append copies of the start para and char so later content has a container.
        if (this.body.currentContainer() == null) {
            if (this.body.lastElement() instanceof IElementBody) {
                this.body.openLevel(this.body.lastElement());
                this.body.setChanged(false);
            } else {
                this.body.add(start.para.copy(3, 0));
                this.body.add(start.character.copy(3, 0));
            }
        }
    }
    private DocIterator processEndTag(DocIterator li, BaseTag elem) {
        ParaCharPair start = findStartPoint();
        boolean removed = tryAdvance(li);

        removeUntilEnd(elem, li, removed);
        defaults.pop();

        // The first data element is never removed.
        if ((dataXmlElements != null) && (dataXmlElements.size() > 1))
            dataXmlElements.removeLast();

        insertStartElements(li, start);
        // a blank paragraph before a paragraph end with no cell text is closed out
        if ((body.depth() > 1) && (body.elementAt(body.depth() - 2) instanceof ElementPara)) {
            ElementPara lastPara = (ElementPara) body.elementAt(body.depth() - 2);
            if (lastPara.isBlank() && (li.peek() instanceof ElementParaEnd)) {
                StringBuilder cellText = defaults.current().getCellText();
                if ((cellText == null) || (cellText.length() == 0)) {
                    body.openLevel(lastPara.getLastChild());
                    body.truncate(body.depth() - 1);
                    body.setChanged(true);
                }
            }
        }
        return li;
    }
    // close out (remove) the tags to the level provided.
    private DocIterator closeTagLevel(DocIterator li, BaseTag elem, int level) {
        // For these types, a link end is written only when a link element was actually emitted.
        // LINK_EMPTY pushed the tag without one. Resetting to LINK_NONE lets the next link tag
        // pass the nesting check in processLink.
        if ((defaults.top().getTag().getXmlType() == 10) || (defaults.top().getTag().getXmlType() == 24)) {
            if (defaults.current().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            defaults.pop();
            defaults.current().setLinkState(LinkState.LINK_NONE);
            return li;
        }
        // Apart from type 6, the end tag is consumed under the same rule as in processIf: inside a
        // table, only when non-paragraph content follows before the cell end.
        if (defaults.top().getTag().getXmlType() != 6) {
            boolean doRemove = true;
            if (body.inTable()) {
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
                tryAdvance(li);
        }
        if ((defaults.top().getTag().getXmlType() == 8) ||
                (defaults.top().getTag().getXmlType() == 1) ||
                (defaults.top().getTag().getXmlType() == 21)) {
            defaults.pop();
            if ((dataXmlElements != null) && (dataXmlElements.size() > 1))
                dataXmlElements.removeLast();
        }
        // Returns null once elem's level is at or below the requested level, and li otherwise.
        if (elem.getLevel() <= level)
            return null;
        // Reopen the last paragraph so following inline content lands in it, unless the next
        // element opens its own body or table.
        if ((body.currentContainer() == null) && (!(li.peek() instanceof IElementBody) && (!(li.peek() instanceof ElementTable))) &&
                (body.lastElement() instanceof ElementPara)) {
            body.openLevel(body.lastElement());
            body.setChanged(false);
        }
        return li;
    }
    private DocIterator processLink(DocIterator li, LinkTag tag) throws TagException, DataSourceException, TinyException {
        String val = null;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.addAttribute("value", val);

        // Only one link can be open per state. The data element above is still created before this
        // throws.
        if (defaults.current().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);

        if (val == null)
            val = "";

        String typ = tag.getAttribute("type");
        boolean isBookmark = ((typ != null) && (typ.equals("bookmark")));
        if (isBookmark)
            val = toBookmarkName(val);

        // An empty target writes no link element, but the tag is still pushed so its end tag has a
        // state to pop.
        if (val.length() == 0) {
            defaults.current().setLinkState(LinkState.LINK_EMPTY);
            defaults.push(tag, false);
            return li;
        }

        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        defaults.current().setLinkState(LinkState.LINK_GOOD);
        defaults.push(tag, false);
        return li;
    }
    private DocIterator processDrillDown(DocIterator li, DrillDownTag tag) throws TagException, DataSourceException {
        String val;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processLink", dse);
                throw dse;
            }
            return li;
        }
        // A missing node is an error outside debug mode. In debug mode the message is written as
        // text and the tag's node becomes the target.
        if (val == null) {
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            else {
                processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                val = tag.getNode();
            }
        }
        ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        // A value without a colon is resolved against the template directory. A value with a colon
        // is used as given.
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            Diagnostics.trapIf(val.indexOf("http") != -1);
        // Result has the form wddp:/<encoded target>?<pipe name>=<encoded guid>, optionally
        // followed by &props=name:value;...
        StringBuffer buf = new StringBuffer("wddp:/");
        if ((val.length() > 0) && ((val.charAt(0) == '/') || (val.charAt(0) == '\\')))
            val = "file://" + val;
        buf.append(LocaleSymbols.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(LocaleSymbols.encode(ddInfo.getGuid()));
        String variables = tag.getAttribute("variables");
        if ((variables != null) && (variables.length() > 0)) {
            buf.append("&props=");
            // For "a:x;b:y", each pair is split at its first colon. The value is evaluated, its =
            // : ; are escaped, and it is then encoded. If evaluation throws, the raw value text is
            // appended unencoded. A pair without a colon is skipped.
            StringUtil.EscapedTokenizer tok = new StringUtil.EscapedTokenizer(variables, ";");
            while (tok.hasMore()) {
                String pair = tok.nextToken();
                int pos = pair.indexOf(':');
                if (pos == -1) {
                    Diagnostics.trap();
                    continue;
                }
                buf.append(LocaleSymbols.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateOut(pair.substring(pos + 1), tag.getDatasource(), false);
                    propVal = StringUtil.escapeChars(propVal, "=:;");
                    buf.append(LocaleSymbols.encode(propVal));
                } catch (Exception ex) {
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        defaults.current().setLinkState(LinkState.LINK_GOOD);
        defaults.push(tag, false);
        return li;
    }
    private DocIterator processBookmark(DocIterator li, BookmarkTag tag) throws DataSourceException, TagException {
        String val;
        try {
            val = dataSourceManager.getDataSource(tag.getDatasource()).getLink(tag, dataSourceManager.getContext());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        errorHandler.check(tag, val, dataSourceManager.getDataSource(tag.getDatasource()), dataSourceManager.getContext());

        // A null value writes nothing outside debug mode. A name that is empty after cleanup
        // writes no mark.
        if (val == null) {
            if (processReport.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
        } else {
            val = toBookmarkName(val);
            if (val.length() > 0) {
                bookmarkMark = new ElementMark(val);
                return processElement(li, bookmarkMark, true);
            }
        }
        return li;
    }
    // make acceptable bookmark name;
    private String toBookmarkName(String val) {
        // Example: "12 Sales-Q1 total" becomes "12_SalesQ1_total" and then "_SalesQ1_total". Only
        // leading digits are stripped, and the result is cut to 40 chars.
        val = val.trim();
        // letters and digits only, spaces become underscores
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ind++) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }

        // removing leading digits
        while ((buf.length() > 0) && (Character.isDigit(buf.charAt(0))))
            buf.deleteCharAt(0);

        // make sure it is not longer than 40 chars.
        String rtn = (buf.length() > 40) ? buf.substring(0, 40) : buf.toString();
        if (!rtn.equals(val))
            log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }

    /**
     * The current position in the report.
     */
    private DocumentPosition        position = mainPosition;
    private DocIterator processImport(DocIterator li, ImportTag tag) throws TagException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException {
        String filename = null;
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = obtainMacroState();
            datasourceNode = dataSourceManager.getNode(tag.getDatasource());
            filename = datasourceNode.getImport(tag, dataSourceManager.getContext(), locale, macroState);
            releaseMacroState(macroState);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.warn("processImport", dse);
                throw dse;
            }
            return li;
        }
        // The value is checked against the tag's error rules before any display or file handling.
        errorHandler.check(tag, filename, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getContext());
        position.setImportFilename(filename);

        // A non-null result means the display attribute has already decided the output. The import
        // is recorded and nothing is loaded.
        DocIterator rtn = applyDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        if (rtn != null) {
            Diagnostics.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            return rtn;
        }

        // The default attribute only applies when the select produced null or an empty name. A
        // read failure is handled separately below.
        if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
            filename = tag.getAttribute("default");
            if (filename != null && filename.length() > 0)
                position.setImportFilename(filename);
        }

        if (filename != null && filename.length() != 0) {
            filename = FileNames.normalize(filename.trim());
            try {
                if (tag.containsAttribute("connection-string")) {
                    String val = tag.getAttribute("connection-string").trim();
                    // if string is of format ${XXX}, then we are looking for the value of XXX
                    if (val.startsWith("${") && val.endsWith("}")) {
                        Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
                        if (connStr == null)
                            throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                        else
                            tag.getAttributes().put("connection-string", connStr.toString());
                    }
                }

                LoadStream data = null;
                try {
                    String url = buildConnectionUrl(tag, filename, processReport.getBaseDirectory());

                    BaseAccessProvider provider = findAccessProvider(url, processReport.getBaseDirectory());
                    if (provider == null)
                        throw new DataSourceException("Import tag uses unsupported connection string " + url, 12);
                    data = provider.readImport(url, processReport.getBaseDirectory());
                    if (log.isDebugEnabled())
                        log.debug("read import tag file. connection string = " + StringUtil.maskPasswords(url));
                } catch (Exception ex) {
                    // A failed read is retried once with the default attribute. If there is no
                    // default, or it is empty, the original exception is rethrown.
                    try {
                        if (tag.containsAttribute("default")) {
                            filename = tag.getAttribute("default");
                            if (filename != null && filename.length() > 0) {
                                // The default here is expected to be a full connection string
                                // (containing ';'), and the tag is expected to have a
                                // connection-string.
                                Diagnostics.assertTrue(filename.contains(";"));
                                Diagnostics.assertTrue(tag.containsAttribute("connection-string"));
                                position.setImportFilename(filename);
                                String url = buildConnectionUrl(tag, filename, processReport.getBaseDirectory());
                                BaseAccessProvider provider = findAccessProvider(url, processReport.getBaseDirectory());
                                if (provider == null) {
                                    Diagnostics.trap();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + url,
                                            12);
                                }
                                data = provider.readImport(url, processReport.getBaseDirectory());
                                if (log.isDebugEnabled())
                                    log.debug("read import tag default file. connection string = " + StringUtil.maskPasswords(url));
                            }
                        }
                        if (data == null)
                            throw ex;
                    } catch (Exception e) {
                        // Exceptions other than DataSourceException are wrapped with code 1 and
                        // filled in by the node's provider. Every exception leaving here carries
                        // the tag text and properties.
                        DataSourceException dse;
                        if (e instanceof DataSourceException)
                            dse = (DataSourceException) e;
                        else {
                            dse = new DataSourceException("Could not load file: " + filename, e, 1);
                            DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                            provider.populateDatasourceException(dse, tag, dataSourceManager.getContext());
                        }
                        dse.setFullTag(tag.safeToText());
                        dse.setProperties(tag);
                        throw dse;
                    }
                }
                // Reaching here with no data means no provider returned a stream. The import is
                // recorded with its full path and fails with code 6.
                if (data == null) {
                    filename = FileNames.getFullPath(processReport.getBaseDirectory(), filename);

                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), filename));
                    throw new TagException(6, filename, tag);
                }

                XmlWriter elemDataXml = createNamedElement(tag, null);
                if (elemDataXml != null) {
                    Diagnostics.trap();
                    elemDataXml.elementWithText("value", filename);
                }

                String ext;
                // The type attribute overrides the extension. Otherwise the text after the last
                // '.' is used, so "a/b.DOCX" gives "docx" and a name with no dot gives "".
                if (tag.containsAttribute("type"))
                    ext = tag.getAttribute("type").toLowerCase();
                else {
                    int ind = filename.lastIndexOf('.');
                    if (ind == -1)
                        ext = "";
                    else
                        ext = filename.substring(ind + 1).toLowerCase();
                }
                ext = ext.toLowerCase();
                // If the datasource set a file name, use that - it could be a URL etc.
                if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
                    filename = data.getFilename();
                    position.setImportFilename(filename);
                }

                // The named data-XML element stays on dataXmlElements while the nested document is
                // imported and is removed afterwards, so output from the imported template nests
                // inside it.
                if (isImportExtension(ext) || ext.equals("template")) {
                    if (elemDataXml != null) {
                        Diagnostics.trap();
                        dataXmlElements.add(elemDataXml);
                    }

                    if (importInfos != null)
                        importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
                    // use-parent-format is true only for the exact text "true". When the attribute
                    // is absent, strictMode is used.
                    li = importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null,
                            ignoreImportHeader(tag), tag.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true")
                                    : strictMode);
                    data.close();

                    if (elemDataXml != null) {
                        Diagnostics.trap();
                        dataXmlElements.removeLast();
                    }
                    return li;

                } else if (ext.equals("pdf")) {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
                    body.add(new ElementPdf(tag, data.getStream()));
                    data.close();
                    return li;

                } else if (ext.equals("txt")) {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
                    byte[] buf = IOUtils.toByteArray(data.getStream());
                    data.close();
                    // The bytes are decoded with the platform default charset.
                    return insertText(li, new String(buf));
                } else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                    try {
                        if (importInfos != null)
                            importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
                        ElementBlock block = new ElementPict(header, data.getStream(), tag, HtmlImage.stringToTypeNoError(ext));
                        ((ElementPict) block).setGenerated(true);
                        li = processElement(li, block, true);
                        data.close();
                        return li;
                    } catch (DataSourceException e) {
                        // Unreadable images are only recorded as an issue when the tag's error
                        // handling ignores type errors.
                        if (!tag.getErrorHandling().ignoreType()) {
                            log.warn("processBitmap", e);
                            throw e;
                        }
                        String msg = "invalid bitmap";
                        errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                        return li;
                    }
                } else {
                    Diagnostics.assertTrue(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
                    // An empty name after a failed type match is reported with code 16. Any other
                    // unsupported extension is reported with code 4.
                    if (filename.length() == 0)
                        throw new TagException(16, "", tag);
                    throw new TagException(4, filename, tag);
                }
            } catch (FileNotFoundException fnfe) {
                log.warn("processImport", fnfe);
                // a relative filename is reported with its full path
                if (filename.indexOf(':') < 2) {
                    File file = new File(filename);
                    if (!file.isAbsolute()) {
                        if (processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() > 0) {
                            file = new File(processReport.getBaseDirectory(), filename);
                        }
                        filename = file.getAbsolutePath();
                    }
                }
                // In debug mode, a missing file becomes visible text in the report instead of an
                // exception.
                if (!processReport.isDebugMode())
                    throw new TagException(5, filename, tag);

                return processElement(li, new ElementText("File not found: " + filename), true);
            } catch (IOException ioe) {
                log.warn("processImport", ioe);
                // Connection strings (containing ';') are reported as given. Plain file names also
                // get their absolute path in parentheses.
                if (filename != null && filename.indexOf(';') == -1) {
                    try {
                        File fullFilename = new File(filename);
                        if (!fullFilename.isAbsolute() && !(processReport.getBaseDirectory() == null || processReport.getBaseDirectory().length() == 0))
                            fullFilename = new File(processReport.getBaseDirectory(), filename);
                        filename += " (" + fullFilename.getAbsolutePath() + ')';
                    } catch (Exception ex) {
                        Diagnostics.trap();
                    }
                }
                String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
                if (processReport != null && processReport.isDebugMode())
                    return processElement(li, new ElementText("File IO error: " + msg), true);

                throw new TagException(6, msg, tag, ioe);
            }
        } else {
            // The select gave no file and there was no usable default. This is silent except in
            // debug mode.
            Diagnostics.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (processReport.isDebugMode()) {
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return li;
        }
    }
    private String buildConnectionUrl(ImportTag tag, String filename, String baseDirectory) {

        String url;
        // A filename containing ';' is used as a complete connection string. Any other filename is
        // wrapped as a single Url property.
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled())
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtil.maskPasswords(filename));
        } else {
            url = "Url=" + filename;
        }

        if (tag.containsAttribute("connection-string")) {
            final String connStr = tag.getAttribute("connection-string");

            // The provider is chosen from the tag's connection-string first, and from the built
            // URL only if that finds none.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Diagnostics.trap();
                // With no provider able to parse either string, the tag's connection string is
                // appended as raw text after the URL.
                url += ';' + tag.getAttribute("connection-string");
            } else {
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // The URL's properties are copied over the tag's connection-string properties, so
                // a key present in both takes the URL's value.
                mapConnStr.putAll(mapUrl);
                url = provider.createConnectionString(mapConnStr);
            }
        }

        String protocol = StringUtil.getConnectionProperty(url, "AccessProvider");
        if (protocol == null || protocol.length() == 0)
            url += ";AccessProvider=" + (FileNames.isUrl(filename) ? "AllHttp" : "FileSystem;");
        return url;
    }
    private BaseAccessProvider findAccessProvider(String connectionString, String baseDir) {
        // Providers are loaded on the first lookup and reused for every later import.
        if (accessProviders == null) {
            accessProviders = AccessProviderFactory.providers();
        }

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }
    /**
     * Process a tag we've already done the initial processing of.
     * @param li the current location in the document.
     * @param tag the tag to process.
     * @return the new current location in the document.
     * @throws DataSourceException if one is thrown by the datasource processing the bitmap.
     * @throws IOException if one is thrown by the Base64 encoding the bitmap or reading an image.
     * @throws TagException if one is thrown processing the picture.
     * @throws TinyException if one is thrown writing the XML results.
     */
    private DocIterator processOutBitmap(DocIterator li, OutTag tag) throws DataSourceException, IOException, TagException, TinyException {
        InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = obtainMacroState();
            stream = dataSourceManager.getNode(tag.getDatasource()).getBitmap(tag, dataSourceManager.getContext(), wms);
            releaseMacroState(wms);

        XmlWriter elemDataXml = createNamedElement((BaseTag) tag, null);

        // applyDisplay gets null when there is no stream, an empty string when the stream has no
        // bytes available, and a non-empty string otherwise. This lets the display attribute react
        // to missing or empty bitmaps without reading the image.
        String fakeVal = stream == null ? null : stream.available() == 0 ? "" : "fake";
        if (applyDisplay(tag.getAttribute("display"), fakeVal,
                li, tag.getDatasource()) != null)
            return li;

            // A null or empty bitmap stream produces no picture. Only debug mode shows a marker.
            if (stream == null || stream.available() == 0) {
                if (processReport.isDebugMode()) {
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return li;
            }
            block = new ElementPict(header, stream, tag, 0);
            ((ElementPict) block).setGenerated(true);
            stream.close();
            // encode up the element if the data XML is good too
            if (elemDataXml != null && (processReport.getDataMode() & 8) != 0) {
                Diagnostics.trap();
                byte[] data = Base64Encoder.encode(header.getPicture(block.isInline()).getData(), true);
                elemDataXml.endTag(EvsavoWrapper.encodeUTF8(data));
            }
        } catch (DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.warn("processBitmap", dse);
                throw dse;
            }
            String msg = "invalid bitmap";
            if (stream != null) {
                String result = IOUtils.toString(stream);
                // Only the first 27 characters of the bad data go into the issue. For example, a
                // 40-character value is reported as its first 27 characters followed by " ...".
                msg = String.format("invalid bitmap '%s'", result.length() > 27 ? result.substring(0, 27) + " ..." : result);
            }
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }
        return processElement(li, block, true);
    }
    /**
     * Process a switch tag we've already done the initial processing of. Skips ahead through the case tags until the matching case (or the end of
     * the switch) is found.
     * @param li the current location in the document.
     * @param tag the tag to process.
     * @return the new current location in the document.
     * @throws TinyException if one is thrown writing the XML results.
     */
    private DocIterator processSwitch(DocIterator li, SwitchTag tag) throws DataSourceException, TagException, TinyException {
        ParaCharPair start = findStartPoint();

        final boolean removed = tryAdvance(li);

        // The switch is pushed here and popped either at its EndSwitchTag or by processCase when
        // the matching case's content ends.
        defaults.push(tag, false);
        Object switchResult = null;
        // get the result of the switch node (if it has one) so we can compare it to the case nodes.
        if (tag.hasNode()) {
            HashMap<String, String> switchMap = new HashMap<String, String>();
            switchMap.put("select", tag.getNode());
            switchMap.put("datasource", tag.getDatasource());
            OutTag outTag = (OutTag) BaseTag.factory(12, switchMap, 0, false);
            try {
                MacroState wms = obtainMacroState();
                dataSourceManager.getNode(tag.getDatasource()).addSwitch(tag, dataSourceManager.getContext());
                switchResult = dataSourceManager.getNode(tag.getDatasource()).getOut(outTag, dataSourceManager.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                if (!errorHandler.ignore(tag, dse)) {
                    log.warn("processSwitch", dse);
                    throw dse;
                }
                return li;
            }
        }
        errorHandler.check(tag, switchResult, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getContext());

        XmlWriter elemDataXml = createNamedElement(tag, null);
        if (elemDataXml != null) {
            if (switchResult != null)
                elemDataXml.elementWithText("value", switchResult.toString());
            dataXmlElements.add(elemDataXml);
        }

        // Tags between the switch and its end are skipped until a case matches. Tags that are not
        // cases are passed over.
        boolean equals = false;
        while (true) {
            BaseTag tmp = skipUntilTag(tag, li, removed);
            if (tmp instanceof EndSwitchTag) {
                defaults.pop();
                break;
            }
            if (!(tmp instanceof CaseTag)) {
                continue;
            }
            final CaseTag curTag = (CaseTag) tmp;
            if (tag.hasNode()) {
                // When the switch has a select, every case must use the same datasource. The case
                // is evaluated with the switch's node.
                if (!tag.getDatasource().equals(curTag.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", curTag);
            }
            String isDefault = tmp.getAttribute("defaultCase");
            if ((isDefault == null) || (isDefault.equals("")))
                isDefault = "false";

            // A case whose defaultCase is "true", "on" or "yes" (any letter case) matches at once,
            // whatever its position among the cases.
            if ((isDefault.toLowerCase().equals("true")) || (isDefault.toLowerCase().equals("on")) || (isDefault.toLowerCase().equals("yes"))) {
                equals = true;
                break;
            }
            HashMap<String, String> caseMap = new HashMap<String, String>();
            caseMap.put("select", curTag.getNode());
            caseMap.put("datasource", curTag.getDatasource());
            OutTag outTag = (OutTag) BaseTag.factory(12, caseMap, 0, false);

            Object caseResult = null;
            try {
                MacroState wms = obtainMacroState();
                caseResult = dataSourceManager.getNode(curTag.getDatasource()).getOut(outTag, dataSourceManager.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
            // if there is a node in the switch, then we are looking for a case result == top result.
            if (tag.hasNode() && switchResult != null) {
                if (switchResult.equals(caseResult)) {
                    equals = true;
                    break;
                }
            } else if (caseResult == null)
                continue;
            // NOT equal, so we keep looking for the next case node

            // any number besides 0, or true, counts as success
            else if (caseResult instanceof Boolean && (Boolean) caseResult) {
                equals = true;
                break;
            } else if (caseResult instanceof Number && ((Number) caseResult).intValue() != 0) {
                equals = true;
                break;
            }
            // otherwise, it is just something like a person's name, so we know it is true.
            else if (!caseResult.toString().toLowerCase().equals("false") && !caseResult.toString().toLowerCase().equals("0")) {
                equals = true;
                break;
            }

        }

        // we found an equals case node, so we can leave body pointing to that position
        if (equals) {
            // On a match the body stays at the case, so the case content follows. If the start
            // paragraph was removed and the body has none open, copies of the start paragraph and
            // character are added.
            if (removed) {
                // restore the start paragraph and character if the body has no paragraph
                if (body.getCurrentPara() == null) {
                    body.add(start.para.duplicate(1, 0));
                    body.add(start.character.duplicate(1, 0));
                }
            }

            Diagnostics.assertTrue(body.getDepth() < 2);
            return li;
        }

        // No case matched, so the start point's paragraph and character are put back.
        insertStartElements(li, start);

        Diagnostics.assertTrue(body.getDepth() < 2);
        return li;
    }
    private static void validateCaseTag (TagStack sr, CaseTag tag) throws TagException {
        // A case is valid only when the innermost open block is a switch.
        if (sr.isNotEmpty() && sr.peek().getTag() instanceof SwitchTag)
            return;
        throw new TagException(26, "Case tag must be in a switch block", tag);            
    }
    /**
     * Processing to do when we hit a case node. Skips to the end of the enclosing switch block.
     * @param di the current location in the document.
     * @param tag the case tag.
     * @return the current location in the document.
     */
    private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException {
        // This is reached after a matched case's content. The remaining cases are skipped through
        // to the EndSwitchTag, and then the switch pushed by processSwitch is popped.
        validateCaseTag(defaults.getStack(), tag);
        BaseTag tmp;

        final boolean removed = tryAdvance(di);

        do {
            tmp = skipUntilTag(tag, di, removed);
        } while (!(tmp instanceof EndSwitchTag));

        defaults.pop();

        return di;
    }

	/**
	 * Process a ForEachTag tag.
	 * 
	 * @param li the doc iterator we're currently working on
	 * @param tag the ForEachTag tag
	 * @return the next element to process
	 * @throws TagException
	 */
	private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
		// find the table style of the current table (if any) that contains the current cell
		int originRow = 0;
		int originCell = 0;
		TableStyleProps currentTableStyleOn = null;
		ElementTable currentTable = body.getTable();
		int indexCurrentTableStyle = -1;

		if (currentTable != null) {
			// Styles are read until getStyle returns null. There is no break, so when several
			// styles cover the cell, the last one wins. Rows are compared directly, but columns
			// are compared against the cell index plus one.
			for(int i=0; currentTable.getTableStyles().getStyle(i) != null; i++) {
				TableStyleProps tbs = currentTable.getTableStyles().getStyle(i);
				int row = body.getRowIndex();
				int cell = body.getCellIndex();
				net.evsavo.document.PointInt startp=tbs.getStart();
				net.evsavo.document.PointInt endp=tbs.getEnd();
				if( (startp.getY() <= row) && (endp.getY() >= row) ) {
					if( (startp.getX() <= cell + 1) && (tbs.getEnd().getX() >= cell + 1)) {
						currentTableStyleOn = tbs;
						indexCurrentTableStyle = i;
					}
				}
			}
		}
		if (currentTableStyleOn != null){
			originRow = currentTableStyleOn.getEnd().getY();
			originCell = currentTableStyleOn.getStart().getX();
		}
		// order="data" processing inside a cell bypasses the normal expansion when the table holds the tag pair.
		if (!isDefaultOrder(tag) && body.isInCell()) {
			CellTable tableData = buildCellData(li.getTable());
			if (hasPairFor(tag, tableData.tagPairs)) {
				li = processTableData(tag, li, tableData);
				return li;
			}
		}

		DataSourceIterator itNode = null;
		try {
			String ds = tag.getDatasource();
			DataSourceNode[] nodes = dataSourceManager.getNodes();
			DataSourceNode topNode = dataSourceManager.getNode(ds);
			itNode = topNode.iterator(tag, nodes);
		} catch (DataSourceException dse) {
			// if the error handler ignores this error, the contents of this tag are removed and processing continues.
			if (!errorHandler.ignore(tag, dse)) {
				log.warn("processForEach", dse);
				throw dse;
			}
			// An ignored error leaves itNode null. The tag's contents are then removed, with
			// removed passed as false.
			return finishForEach(itNode, tag, li, false);
		}

		errorHandler.check(tag, itNode, dataSourceManager.getNode(tag.getDatasource()), dataSourceManager.getNodes());
		// If the user wants, show us in the xml datasource.
		XmlWriter elemDataXml = createNamedElement(tag, null);
		// A null iterator is recorded with a count of 0.
		if (elemDataXml != null) {
			// We add a count attribute to the element.
			elemDataXml.setAttribute("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");
		}

		// If the iterator has no entries, the contents of the forEach are removed.
		boolean removed = tryAdvance(li);
		if (itNode != null && itNode.hasNext()) {
			//Save the current para and character state.
			ElementPara beginPara = defaults.getBase().getPara();
			ElementChar beginChar = defaults.getBase().getChar();

			//Save a copy of the body and contents.
			DocBody beginDoc = body.copy();
			// This is true only when the tag sits on an empty paragraph. Later iterations then
			// copy that paragraph's formatting.
			boolean atParaStart = body.getCurrentElement() instanceof ElementPara && ((ElementPara)body.getCurrentElement()).isEmpty();

			String brk = tag.getAttribute("break");
			// An empty break attribute is treated as no break.
			if (brk != null && brk.length() == 0)
				brk = null;

			String restart = (String) tag.getAttributes().get("restart");
			// Restart only happens for the exact, case-sensitive string "true".
			defaults.push(tag, false, restart != null && restart.equals("true"));

			int levelWhile = tag.getLevel();

			// This is peeked once before the loop and reused every iteration as the element after
			// the body.
			Element nextElem = li.peek();

			if (elemDataXml != null) {
				dataXmlElements.add(elemDataXml);
			}

			TableRange startPosition = new TableRange(body);

			// loop that does the work
			int fei = 0; // counter used in slide breaks
			Integer slideBreak = null;	// number of iterations per slide
			// A numeric break only applies to PowerPoint. A parsed value takes over from brk, so
			// no page or sheet break is also done. A value that starts with a digit but does not
			// parse stays in brk and goes through the normal break path.
			if (!StringUtil.isNullOrEmpty(brk) && document.getHeader().isPowerPointFormat() && Character.isDigit(brk.charAt(0))) {
				try {
					slideBreak = Integer.valueOf(brk);
					brk = null;
				} catch (NumberFormatException nfe) {
				}
			}
			boolean doSlideBreak = false; // flag to do a slide break
			int numSlideBreak = 0; // counter used in slide breaks
			int rowIndTableSB = 0;
			while (itNode.hasNext()) {
				DataSourceNode node = (DataSourceNode) itNode.next();
				dataSourceManager.setNode(node, tag.getDatasource());

				// Example with break="3": fei runs 1, 2, 3 over the first three rows. On the
				// fourth it reaches 4, which is over 3, so it resets to 1 and numSlideBreak
				// becomes 1. Each slide therefore holds three iterations.
				if (slideBreak != null) {
					// if we're doing slide breaks and we just started...
					if (fei == 0) {
						if (body.getElementAt(1) instanceof ElementTextbox) {
							ElementTextbox tbOn = (ElementTextbox)body.getElementAt(1);
							tbOn.setSlideBreak(0);
						}
						else {
							if (body.isTableAt(1)) {
								// we are in a table
								body.getTableAt(1).setSlideBreak(0);
								// Rows 0 up to, but not including, this row are reprinted as
								// heading rows at the top of every new slide's table.
								rowIndTableSB = body.getRowAt(1); // remember our row
							}
						}
					}
					fei++;	// add one to the count of slides
					if (fei > slideBreak) {
						this.hasSlideBreaks = true;
						fei = 1; // start back over at 1
						doSlideBreak = true;
						numSlideBreak++;

						// set the new numSlideBreak on the section
						section.setSlideBreak(numSlideBreak);
					} // do the slidebreak

					if (doSlideBreak) {
						if (body.getElementAt(1) instanceof ElementTextbox) {
							// we are in a textbox -- create a new textbox within the new slide
							ElementTextbox tbOn = (ElementTextbox)body.getElementAt(1);

							// pop all levels down to the top level
							while (body.getDepth() > 1)
								body.pop();

							ElementTextbox newTb = tbOn.copy(1, 0);
							newTb.setSlideBreak(numSlideBreak);
							body.push(newTb); // add it into our structure
							// This assumes the textbox's first child is a paragraph and that
							// paragraph's first child is a character run. Otherwise the casts
							// throw.
							ElementPara paraOn = (ElementPara)tbOn.getChildren().get(0);
							ElementPara newPara = paraOn.copy(1, 0);
							body.push(newPara);
							ElementChar charOn = (ElementChar)paraOn.getChildren().get(0);
							ElementChar newChar = charOn.copy(1, 0);
							body.push(newChar);
						} // if in textbox
						else if (body.getTableAt(1) instanceof ElementTable) {
							// Table, row, cell and paragraph must be captured before the pops
							// below, because popping loses the position they are read from.
							ElementTable tableOn = body.getTableAt(1);	// get the element we're in on the parent level
							ElementRow rowOn = body.getRowElementAt(1);
							ElementCell cellOn = body.getCellAt(1);
							ElementPara paraOn = (ElementPara)body.getCurrentElement();

							// pop all levels down to the top level
							while (body.getDepth() > 1)
								body.pop();

							ElementTable newTable = tableOn.copy(1, 0);
							newTable.setSlideBreak(numSlideBreak);
							body.push((Element) newTable); // add it into our structure
							// reprint the heading rows: rows 0 thru rowIndTableSB
							for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
								ElementRow hdrRowOn = tableOn.getRow(rsb);
								ElementRow newHdrRow = hdrRowOn.copy(1, 0);
								body.push(newHdrRow);
								for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
									ElementCell hdrCellOn = hdrRowOn.getCell(ci);
									ElementCell newHdrCell = copyCell(li, hdrCellOn, false);
									body.push(newHdrCell);
									DocIterator hdrCellBody = new DocIterator(hdrCellOn.getContents());
									while (hdrCellBody.hasNext()) {
										Element e1 = hdrCellBody.nextElement();
										body.push(e1.duplicate(1, 0));
									}
								}
							}
							ElementRow newRow = rowOn.copy(1, 0);
							body.push(newRow);
							// do the 1st cell
							ElementCell newCell = copyCell(li, cellOn, false);
							body.push(newCell);
							ElementPara newPara = paraOn.copy(1, 0);
							body.push(newPara);
						} // else if in table
						else {
							Diagnostics.debugBreak();
							log.error("Invalid state in slide-breaking ForEachTag.");
						}
						doSlideBreak = false; // all done doing the slide break stuff now...
					}	// do the slide break -- new section/slide
				}
				if (brk != null) {
					// break= is rejected inside a nested table and throws error 18.
					if (li.getTableDepth() > 1) {
						Diagnostics.debugBreak();
						throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
					}
					boolean insBreak = true;
					// don't break when nothing has been written since the start or the last section
					if (header.isExcelFormat())
						insBreak = itNode.getIndex() > 0;	// for Excel, just must not be first
					else if (!body.isInRow() || (body.isInRow() && body.getRowIndex() == 0 && body.getCellIndex() == 0)) {
						insBreak = false;
						ListIterator liChk = body.getElements(0).listIterator(body.getElements(0).size());
						while (liChk.hasPrevious()) {
							Element elem = (Element)liChk.previous();
							if (elem instanceof ElementSection) {
								// start of the section -- stop
								break;
							}
							if (elem instanceof ElementPara) {
								// an empty paragraph needs no break, keep looking
								if (((ElementPara)elem).isEmpty())
									continue;
								insBreak = true;
								break;
							}
							if (elem instanceof ElementTable)
								// skip tables
								continue;
							// found element
							insBreak = true;
							break;
						}
					}
					if (insBreak)
					{
						// Only a doc iterator deeper than the top level needs trimming. In Excel
						// this applies only to sheet breaks.
						boolean adjustTable = li.getDepth() > 1;
						if (adjustTable && header.isExcelFormat() && !brk.equals("sheet"))
							adjustTable = false;

						if (adjustTable)
							trimToDepth(body, li.getTableDepth() > 0 ? 0 : 1);

						// Break on new sheet in Excel
						if (header.isExcelFormat() && brk.equals("sheet")) {
							String name = tag.getAttribute("name");
							if (name != null)
								name = evaluateOut(name, tag.getDatasource(), false);
							// The name is evaluated as a value, not a select. An empty or missing
							// result falls back to "Sheet1".
							if (name == null || name.length() == 0)
								name = "Sheet1";
							ElementWorksheet wrksheet;
							if (worksheet != null) {
								wrksheet = new ElementWorksheet(worksheet, true);
								wrksheet.setName(name);
								worksheet = wrksheet; // set as current sheet
							} else
								wrksheet = new ElementWorksheet(section, name);
							li = processElement(li, wrksheet, true);
						} //for Excel -- new sheet
						else if (header.isExcelFormat()) {
							// In Excel, page, even and odd all become a plain page break on the
							// current row, or on the table's last row. With no row, nothing is
							// marked.
							if (brk.equals("page") || brk.equals("even") || brk.equals("odd")) {
								ElementRow row;
								if (body.isInRow())
									row = body.getCurrentRow();
								else {
									ElementTable table = body.getTable();
									if (table != null && table.getRowCount() > 0)
										row = table.getLastRow();
									else {
										Diagnostics.debugBreak();
										row = null;
									}
								}

								if (row != null)
									row.setPageBreak(1);	// page break on Excel row
							}
						} // for Excel - page break.
						else if (header.isWordDocument()) {
							ElementSection sect;
							// Word maps page, even and odd to break types 1, 2 and 3. Any other
							// value throws error 10. Formats other than Excel and Word insert no
							// break here.
							if (brk.equals("page")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(1); // page break
							} else if (brk.equals("even")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(2); // even page section break
							} else if (brk.equals("odd")) {
								sect = new ElementSection(section, true);// copy section
								sect.setBreakType(3); // odd page section break
							} else {
								Diagnostics.debugBreak();
								throw new TagException(10, "Unknown value break='" + brk + "'", tag);
							}
							// turn off the borders for the new section copy.
							for (int ind = 0; ind < 8; ind++)
								sect.getBorder(ind).setVisible(false);
							if (adjustTable) {
								// close anything
								if (body.getCurrentElement() != null)
									body.pop();
							}
							body.push(sect);
							section = sect;

							if (adjustTable) {
								// reset the default para/char back to what it was when we started
								li = processElement(li, defaults.getBase().getPara().copy(3, 0), true);
								li = processElement(li, defaults.getBase().getChar().copy(3, 0), true);
							}
						} // else if (header.isWordDocument()) {
						if (body.getLastAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd)
							// killing paragraph means also killing it's end
							body.removeLastAt(0);

						if (adjustTable) {
							// adjust back to where it was before if an inside-<tr>
							extendToDepth(body, beginDoc, li);
						}
					}
					else if (brk.equals("sheet")) {
						if (worksheet != null) {
							String name = tag.getAttribute("name");
							if (name != null)
								name = evaluateOut(name, tag.getDatasource(), false);
							if (name != null && name.length() > 0)
								worksheet.setName(name);
						}
					}	// For Excel, change name if we're on 1st line.
				} // if we are doing a break.

				// we use this to keep track of the area of the output document that corresponds to a row.
				ElementWorksheet.CellRange cellRange = null;
				if (worksheet != null) {
					// This assumes the body is inside a table whenever a worksheet is active.
					int level = body.getTable().getLevel();
					cellRange = new ElementWorksheet.CellRange(body.getRowAt(level), body.getColumnAt(level));
				}
				//Call accept on all the elements contained in the while loop.
				DocIterator liSub = li.getSubIterator();
				while (liSub != null && liSub.hasNext()) {
					Element newElem = liSub.nextElement();
					liSub = newElem.accept(this, liSub, levelWhile);
					// Both theme arguments are the same object, so only the explicit-difference
					// part applies here.
					applyExplicitDiff(newElem, body, getHeader().getTheme(), getHeader().getTheme());
				}

				// The state is reset only between iterations. After the last one, the end-tag
				// search below handles the closing.
				if (itNode.hasNext()) {
					removed = handleNextElement(li, nextElem);

					fixupAfterSkip(beginDoc, li, beginPara, beginChar, removed);

					// mark the current state as changed so the next iteration does not reuse the same defaults.
					defaults.getCurrent().setChanged(true);

					// if we started on a new paragraph, the paragraph after each iteration takes the format of
					// the paragraph we started on
					if (atParaStart && body.getCurrentElement() instanceof ElementPara && ((ElementPara)body.getCurrentElement()).isEmpty()) {
						if (beginDoc.getCurrentElement() instanceof ElementPara)
							((ElementPara)body.getCurrentElement()).copyFormatting((ElementPara)beginDoc.getCurrentElement(), 47);
						else
							AssertException._assert(false);
					}
				}

				// Each node is released after its iteration before the next node is set.
				dataSourceManager.reset();
				node.close();

				// Example: the iteration ends at row 5, column 0. The end then steps back to row
				// 4, last cell, which is the last cell actually written. If the end equals the
				// start, nothing was written and the range is not recorded.
				if (cellRange != null) {
					// if our last row ended up at the same position as we started on,
					// don't add it to the list of cell ranges.
					ElementTable table = body.getTable();
					boolean pop = false;
					if (table == null) {
						// we're not in the table yet; put the last element in temporarily.
						body.attach(body.getLastAdded());
						table = body.getTable();
						pop = true;
					}

					int level = table.getLevel();
					int row = body.getRowAt(level);
					int col = body.getColumnAt(level);

					boolean addCellRange;
					if (cellRange.getStart().getX() == col && cellRange.getStart().getY() == row)
						addCellRange = false;
					else
						addCellRange = true;
					if (col > 0)
						col--;
					else if (row > 0) {
						row--;
						col = body.getTable().getRow(row).getCellCount() - 1;
					}

					// The current table style is stretched to cover the rows or columns this
					// iteration produced. Its end X uses col + 1, matching the one-based column
					// test used when the style was found.
					if (currentTableStyleOn != null) {
						net.evsavo.document.PointInt pt;
						if (originCell < col)
							pt = new net.evsavo.document.PointInt(col + 1, currentTableStyleOn.getEnd().getY());
						else
							pt = new net.evsavo.document.PointInt(currentTableStyleOn.getEnd().getX(), row);
						currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
						Diagnostics.debugBreak();
						currentTable.getTableStyles().setStyle(indexCurrentTableStyle,currentTableStyleOn);
					}

					if (addCellRange) {
						cellRange.setEnd(row, col);
						worksheet.addCellRange(cellRange);
					}

					if (pop)	// if we added it to be part of the table as a temp thing, remove it
						body.pop();
				}
			} // of while hasNext()

			TableRange endPosition = new TableRange(body);
			// merged cell spans are left as they are
			if (startPosition.getStartIndex() == endPosition.getStartIndex()
					&& startPosition.getEndIndex() < endPosition.getEndIndex()) {
			}

			// The bottom entry of the stack is never removed here.
			if (elemDataXml != null && dataXmlElements != null && dataXmlElements.size() > 1) {
				// Element finished. Pop it off.
				dataXmlElements.removeLast();
			}

			// shift the table styles that start at or below the original row
			if (body.getOuterTable() != null){
				for (int i=0;body.getOuterTable().getTableStyles().getStyle(i) != null;i++) {
					TableStyleProps s = body.getOuterTable().getTableStyles().getStyle(i);
					net.evsavo.document.PointInt startp=s.getStart();
					net.evsavo.document.PointInt endp=s.getEnd();
					if ((startp.getY() >= originRow) && (currentTableStyleOn != null)) {
						s=s.withRange(new net.evsavo.document.PointInt(startp.getX(), startp.getY()+currentTableStyleOn.getEnd().getY()-originRow), new net.evsavo.document.PointInt(endp.getX(), endp.getY()+currentTableStyleOn.getEnd().getY()-originRow));
						body.getOuterTable().getTableStyles().setStyle(i, s);
					}
				}
			}


			//Reset the beginning state of the para and character, so that any nested for-each's don't change our
			//beginning defaults.
			defaults.pop();

			// Finally, we must find our own endTag and handle at that level.
			beginDoc.release();
			beginDoc = null;
			while (li.hasNext()) {
				Element tst = li.nextElement();

				handleElementStart(tst, li);

				BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag)tst : null;
				if (tst instanceof IElementWithTag)
					xmlTag = ((IElementWithTag) tst).getTag();

				// The matching end tag is an xml type 2 tag at the same level as this forEach.
				if (xmlTag != null && xmlTag.getXmlType() == 2 && xmlTag.getLevel() == levelWhile) {
					// Output ended midway through a table. The last row is rebuilt with copies of
					// its cells and the starting paragraph and run, so body depth again matches
					// the iterator depth.
					if (li.getDepth() > body.getDepth() && body.getLastAdded() instanceof ElementTable) {
						// we ended midway through a table - add in a row + cell + copy of last paragraphs
						ElementTable lastTable = (ElementTable)body.getLastAdded();

						body.attach(lastTable);
						body.setPosition(lastTable.getRowCount() - 1, li.getPosition());
						ElementRow lastRow = lastTable.getLastRow();
						body.push(lastRow.copy(1, 0));	// last TR
						for (int i = 0; i < lastRow.getCellCount(); i++) {
							ElementCell cell = lastRow.getCell(i).copy(1, 0);	// copy of TD
							body.push(cell);
						}

						body.push(beginPara.copy(1, 0));
						body.push(beginChar.copy(1, 0));
						Diagnostics.debugBreakIf(li.getDepth() != body.getDepth());
					}

					tryAdvance(li);	// should be just past the endTag

					itNode.close();
					// If the contents were removed on entry and nothing is open inside the
					// container, the starting paragraph and run are pushed back.
					if (removed && li.getDepth() > body.getDepth() && li.getContainer() != null && body.getCurrentElement() == null) {
						if (beginPara != null && beginChar != null) {
							// we ended mid-paragraph - because we removed all material out on entry, need to add back same paragraph element on exit
							body.push(beginPara.copy(1, 0));
							body.push(beginChar.copy(1, 0));
						}
					}

					return li;
				} // endTag processing.
			} // of while loop.

			// Reaching here means no end tag was found.
			itNode.close();
			AssertException._assert(false);
			return li;
		}

		// handle any bad states / missing datasource
		return finishForEach(itNode, tag, li, removed);
	} // end processForEach
	/**
	 * If the element just inserted into destBody is of the same class as existingElem, set the
	 * differences of existingElem on it as explicit properties, including theme differences.
	 * 
	 * @param existingElem - The element, as inserted into destBody
	 */
	public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
		if (existingElem instanceof ElementPsuedoEnd)
			return;
		Element insertedElement = destBody.getLastAdded();
		// This applies only when the classes are exactly equal; a subclass does not match.
		if (insertedElement == null || existingElem.getClass() != insertedElement.getClass())
			return;
		insertedElement.setDiffAsExplicit(existingElem);
		// now if theme change, start with target theme, then theme properties, again explicit
		if (masterTheme != childTheme)
			insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
		return;
	}
	/**
	 * Close the source if non-null, remove the tag's range and handle a few special cases where
	 * we are within a sub-unit (table, etc.) and the selected source didn't have data.
	 *
	 * @param dsi the iterator we're handling
	 * @param tag the tag that started this -- usually forEach or if
	 * @param it the DocIterator we're working on
	 * @param removed true if just removed range out between start and finish
	 * @return the next tag to process
	 * @throws DataSourceException
	 */
	private DocIterator finishForEach(DataSourceIterator dsi, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException {
		if (dsi != null)
			dsi.close();

		ElementTable table = body.getTable();

		removeUntilEnd(tag, it, removed);
		// if we are no longer in a cell and the table was created automatically, discard it
		if (!body.isInCell() && table != null && table.autoCreated) {
			table.discard();
		}

		// If nothing is open and the next element has type 35, an empty paragraph is added.
		if (body.getCurrentElement() == null && it.peek().getType() == 35)
			// the removed range did not have a para before/after it, so add one.
			body.addEmptyPara(true);

		return it;
	}
	/**
	 * Merge cell span, if applicable.
	 * 
	 * @param body the doc body we're operating on
	 * @param start the start position
	 * @param end the end position
	 */
	private void mergeCellSpan(DocBody body, TableRange start, TableRange end) {

		// Preconditions: same row, and the end column is after the start column.
		assert(start.getStartIndex() == end.getStartIndex());
		assert(start.getEndIndex() < end.getEndIndex());

		if (start.getStartIndex() < 1)	// no previous row
			return 	;

		ElementTable table  = body.getTable(); // This gets you the table from the body position
		assert(table != null);
		ElementRow curRow = table.getRow(start.getStartIndex());
		ElementRow prevRow = table.getRow(start.getStartIndex()-1);

		// The previous row is widened only if it has fewer cells and at least one spanning cell.
		// Example: start column 2 and end column 5 add 2 to the last cell's span.
		if (prevRow.getCellCount() < curRow.getCellCount() ) {
			boolean doMerge = false;
			for (int c=0;c<prevRow.getCellCount(); c++) {
				if (prevRow.getCell(c).getColSpan() > 1) {
					doMerge = true;
					break;
				}
			}
			if (doMerge) {
				// widen the last cell of the previous row
				ElementCell cell =  prevRow.getLastCell();
				cell.setColSpan(cell.getColSpan() + (end.getEndIndex() - start.getEndIndex() - 1));
			}
			return;
		}
	}
	/**
	 * Get the value of an <out> or similar without a tag structure. If a date, it will be output as
	 * specified by dateFormat.
	 *
	 * @param select the select or value to process
	 * @param datasource the data source to process it against
	 * @param isSelect true if select, false if value
	 * @return the out value
	 * @throws DataSourceException
	 */
	private String evaluateOut(String select, String datasource, boolean isSelect) throws DataSourceException {
		// An empty select short-circuits to "" without touching the data source.
		if (select.length() == 0)
			// can return "" without doing all the work
			return "";

		Map<String, String> map = new HashMap<String, String>();
		if (isSelect)
			map.put("select", select);
		else
			map.put("value", select);
		// An empty datasource adds no datasource key, but is still passed to getNode.
		if (datasource.length() > 0)
			map.put("datasource", datasource);

		try {
			OutTag tag = new OutTag(map, true, false);
			MacroState wms = obtainMacroState();
			Object value = dataSourceManager.getNode(datasource).getOut(tag, dataSourceManager.getNodes(), this.locale, wms);
			restoreMacroState(wms);
			String val;
			// Dates are written with dateFormat, so they do not follow the locale.
			if (value instanceof java.util.Date)
				val = dateFormat.format(((java.util.Date)value));
			else
				val = value == null ? null : value.toString();
			if (val != null)
				val = tag.formatText(val, null, locale, false, false).getText();
			return val;
		}
		catch (TagException te) {
			log.warn("psuedoOut", te);
			// Tag errors are rethrown as data source errors with code 0.
			throw new DataSourceException(te.getMessage(), te, 0);
		}
	}
	/**
	 * Process a ForEach tag against a cell table where we have one or more row/col ranges (including single cells) that contain one more more pairs of beginning/ending tags.
	 *
	 * @param startTag the ForEachTag tag
	 * @param li the iterator
	 * @param tableData the computed table range
	 * @return the next element to process
	 * @throws TagException on some errors.
	 * @throws DataSourceException on some errors
	 * @throws IOException on some errors
	 * @throws TemplateParseException on some errors
	 * @throws OutputLimitationException on some errors
	 */
	private DocIterator processTableData(ForEachTag startTag, DocIterator li, CellTable tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
		ElementTable destTable = body.getTable();
		// All rows are removed first. The loop below rebuilds the table from the cell data.
		destTable.removeRows(0, destTable.getRowCount());

		// keep continuing down the rows until we don't process any more
		CellIterator tableIter = new JaggedCellIterator(tableData.cells);
		CellCopyState continueData = new CellCopyState(tableIter, null, -1, -1);
		// Each call emits one row of cells and returns the iterator for the remaining cells. The
		// loop stops when those cells are exhausted.
		while (tableIter.hasNext()) {
			continueData = processCellRow(li, continueData, tableData, startTag.getLevel());
			tableIter = continueData.endForEachCells;
		}
		// The cell iterator is jagged, so short rows are padded to a common width.
		padShortRows(destTable);

		if (header.isPowerPointFormat())
			splitTableBySlides(startTag, destTable);

		if (body.getCurrentElement() instanceof ElementPara)
			// close up, incase end tag is in text in table, not in a cell
			body.attach(new ElementParaEnd((ElementPara)body.getCurrentElement()));
		body.push(new ElementTableEnd(destTable));

		// and advance to our endTag
		while (!li.isAtEndTag())
			li.nextElement();
		li = li.getParent();
		return li;
	}

    /**
     * Pads every row that has fewer columns than the first row.
     */
    private void padShortRows(ElementTable table) {
        // An open paragraph inside a cell is closed first, so the padding cells are appended to
        // the row and not into that paragraph. It is resumed on the last cell at the end.
        boolean inCellPara = false;
        if (body.isInTable() && body.getCurrentChar() == null && body.getCurrentElement() instanceof ElementPara) {
            inCellPara = true;
            body.closeElement();
        }
        // Row 0 sets the target width. Each later row is padded until it matches, one cell per
        // pass. For example, a 4-column first row and a 2-column row 2 take two passes.
        int colsPerRow0 = table.getRow(0).getColumnCount();
        for (int i = 1; i < table.getRowCount(); ++i) {
            int colsPerRow;
            while ((colsPerRow = table.getRow(i).getColumnCount()) < colsPerRow0) {
                body.moveToRow(i, -1);
                defaults.getCurrent().resetCellState();
                // The new cell takes its horizontal merge from the row above at this row's last
                // column, so the merged layout follows the previous row.
                int lastColIdx = colsPerRow - 1;
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastColIdx)
                        .getHorizontalMerge();
                ElementCell srcCell = table.getRow(i).getCell(
                        table.getRow(i).getCellCount() - 1);
                // The new cell is built from the short row's last cell, so it keeps that cell's
                // formatting.
                ElementCell cell = new ElementCell(srcCell, false, true);
                cell.setHorizontalMerge(numHorzMerge);
                ElementPara para = null;
                if (srcCell.getChildren().size() > 0
                        && srcCell.getChildren().getFirst() instanceof ElementPara)
                    para = ((ElementPara) srcCell.getChildren().getFirst())
                            .copy(1, 0);
                if (para == null) // empty row? still want to create a cell.
                    para = defaults.getCurrent().getDefaultPara().copy(1, 0);
                ElementChar chr = null;
                if (para.getChildren().size() > 0
                        && para.getChildren().getFirst() instanceof ElementChar)
                    chr = ((ElementChar) para.getChildren().getFirst()).copy(1,
                            0);
                if (chr == null) // empty row? still want to create a cell.
                    chr = defaults.getCurrent().getDefaultChar().copy(1, 0);
                para.getChildren().append(chr);
                cell.getChildren().append(para);
                body.append(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara) lastRow.getLastCell().getChildren().getLast();
            body.resumePara(lastPara);
        }
    }
    /**
     * Looks for and parses a break attribute from a forEach tag.
     *
     * @param tag The forEach tag that may be configured with a break attribute.
     * @return null if break attribute not found or was not a valid
     * integer, otherwise the value of break as an Integer.
     */
    public Integer parseBreakAttribute(ForEachTag tag) {
        // A missing, empty or non-integer value gives null. Zero and negative values parse and are
        // returned as they are.
        String breakProp = tag.getAttribute("break");

        Integer slideBreak = null;
        if (breakProp == null || breakProp.length() == 0)
            return null;

        try {
            slideBreak = new Integer(breakProp);
        } catch (NumberFormatException ex) {
            return null;
        }

        return slideBreak;
    }
    /**
     * Takes a destination table and subdivides it by cutting the table on
     * specified numbers of rows in order to split them onto new slides.
     *
     * @param startTag  forEach tag that may hold the break attribute.
     * @param destTable dest table to subdivide on a fixed number of rows.
     */
    private void splitTableBySlides(ForEachTag startTag,
                                    ElementTable destTable) {
        /**
         * The break counts data rows only, so header rows are added to it.
         */
        Integer slideBreakEveryRow = parseBreakAttribute(startTag);
        // Splitting happens only with a valid break value and while the body is in a top-level
        // table.
        if (slideBreakEveryRow == null || !body.isInTableLevel(1))
            return;

        int slideBreakCount = 0;
        body.getTableState(1).setPosition(0);

        // The rows of the destination table that come before the table start in the body are
        // counted as header rows.
        int headerRowCount = destTable.getRowCount() - body.getTableStart(1);
        // mark each header row
        for (int i = 0; i < headerRowCount; ++i) {
            ElementRow row = destTable.getRow(i);
            row.getProperties().setHeader(true);
        }
        destTable.refreshLayout();

        // Example: break="10" with 2 header rows gives 12 rows per slide table.
        slideBreakEveryRow = new Integer(slideBreakEveryRow.intValue()
                + headerRowCount);

        // each pass cuts the rows past the break into a new table, which is then split again
        ElementTable newTable;
        // Each pass leaves slideBreakEveryRow rows in destTable and carries the rest into
        // newTable. The loop ends once a table fits.
        for (; destTable.getRowCount() > slideBreakEveryRow.intValue(); destTable = newTable) {
            // This is set once any table is split and is never cleared in this class.
            hasSlideBreaks = true;
            ++slideBreakCount;

            // The section's slide count is raised before each split, so it always equals the
            // number of tables cut off so far.
            section.setSlideCount(slideBreakCount);
            body.closeElement();

            newTable = BreakSplitter.split(
                    destTable, slideBreakEveryRow.intValue());

            BreakSplitter.normalize(newTable);

            newTable.setSlideNumber(slideBreakCount);

            // A paragraph with one character is placed between the old table and the new one.
            body.append(new ElementPara());
            body.append(new ElementChar());

            // The paragraph is closed before the new table is appended, so the table follows it
            // and does not sit inside it.
            body.closeElement();
            body.append((Element) newTable);
        }
    }
    private CellCopyState processCellRow(DocIterator li, CellCopyState continueData, CellTable tableData, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        int oldRow = 0;
        // A rowIndex of -1 means no cell has been taken yet, so there is no previous row to
        // compare.
        if (continueData.endForEachCells.rowIndex != -1) {
            oldRow = continueData.endForEachCells.current().row;
        }
        CellInfo currentCellData = (CellInfo) continueData.endForEachCells.next();
        int row = currentCellData.row;
        int column = currentCellData.column;

        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        ListWrapper tagPairs = tableData.tagPairs;
        CellIterator tableIter = continueData.endForEachCells;
        Boolean[] ignoredRows = tableData.ignoredRows;
        CellInfo[][] cellData = tableData.cells;

        // A destRow of -1 marks the first cell. Output then starts at row 0, column 0.
        if (continueData.destRow == -1) {
            continueData.destColumn = 0;
            continueData.destRow = 0;
        } else {
            // A new source row moves output to the next destination row at column 0. Staying on
            // the same row moves one column right.
            if (oldRow != row) {
                ++continueData.destRow;
                continueData.destColumn = 0;
            } else {
                ++continueData.destColumn;
            }
        }
        // Ignored rows get no destination cell, and their content is skipped below as well.
        if (!ignoredRows[row]) {
            if (continueData.destRow >= destTable.getRowCount()) {
                appendRow(srcTable, row);
            }
            copyCell(cellData, row, column, continueData.destRow, continueData.destColumn, false, true, false);
        }

        int processCount = 0; //if 0 or 1 real field then clear entire cell
        DocIterator cellDocIter = new DocIterator(
                cellData[row][column].body);
        while (cellDocIter.hasNext()) {
            Element elem = cellDocIter.peek();
            // A forEach takes over the rest of this cell through processForEachRegion, so this
            // loop stops after it.
            if (elem instanceof ForEachTag && !closed) {
                ++processCount;
                continueData = processForEachRegion(li, cellData, tableIter, cellDocIter, tagPairs, ignoredRows);
                if (cellDocIter.hasNext())
                    cellDocIter.advance();
                break;
            } else if (elem instanceof IfTag && ((IfTag) elem).getLevel() <= level) {
                boolean process = false;

                MacroState wms = obtainMacroState();
                boolean result = dataSourceManager.getDataSource(((IfTag) elem).getDatasource()).isIf(
                        (IfTag) elem, dataSourceManager.getContext(), wms);
                // A false condition sets closed, so the elements that follow are skipped until the
                // matching else or end-if.
                if (!result) {
                    closed = true;
                    defaults.setIfState((IfTag) elem, false);
                    cellDocIter.advance();
                    continue;
                } else {
                    // only process the if here if its end is in this cell before any forEach
                    DocIterator check = new DocIterator(cellData[row][column].body);
                    while (check.hasNext()) {
                        Element e = check.peek();
                        if (e instanceof ForEachTag)
                            break;
                        else if (e instanceof EndIfTag) {
                            process = true;
                            break;
                        }
                        check.advance();
                    }
                }
                cellDocIter.advance();
                if (!process || ignoredRows[row])
                    continue;
                cellDocIter = elem.accept(this, cellDocIter, 0);
                ++processCount;

            } else if ((elem instanceof EndIfTag || elem instanceof ElseTag) && closed) {
                // end of the skipped if; the tag itself is handled on the next pass
                closed = false;
            } else {
                cellDocIter.advance();
                if (closed || ignoredRows[row])
                    continue;
                ++processCount;
                DocIterator nextIter = elem.accept(this, cellDocIter, 0);
                if (nextIter != null)
                    cellDocIter = nextIter;
            }
        }
        // When at most two items were processed, an empty, unmerged last cell is dropped. This is
        // not done for Excel output. If the row is left with no cells, the row is removed too, and
        // the counters step back so the next cell reuses the position.
        if (processCount <= 2 && !header.isExcelFormat()) {
            if (destTable.getRowCount() > 0) {
                ElementCell lastCell = destTable.getLastRow().getLastCell();
                if (lastCell.isEmpty(true) && !lastCell.isMerged()) {
                    destTable.getLastRow().removeCell(destTable.getLastRow().getLastCell().getIndex());
                    --continueData.destColumn;
                    if (destTable.getLastRow().getCellCount() == 0) {
                        destTable.removeLastRow();
                        --continueData.destRow;
                    }
                }
            } else {
                // With no rows the counters still step back. A destRow of -1 makes the next call
                // restart at row 0, column 0.
                --continueData.destRow;
                --continueData.destColumn;
            }
        }

        currentCellData.processed = true;
        return continueData;
    }
    private CellCopyState processForEachRegion(DocIterator li, CellInfo[][] cellData, CellIterator tableIter, DocIterator startOfForEachIter, ListWrapper tagPairs, Boolean[] ignoredRows) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        CellCopyState continueData = expandTableForEach(li, cellData, tableIter, startOfForEachIter, tagPairs, ignoredRows);
        tableIter = continueData.endForEachCells;
        DocIterator endOfForEachIter = continueData.docIterator;

        // The rest of the cell after the forEach is walked with a copy of the end iterator.
        DocIterator remainderOfCellIter = endOfForEachIter.duplicate();
        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.peek();
            // A further forEach in the same cell recurses, and its state replaces the result of
            // this one.
            if (cellElem instanceof ForEachTag) {
                continueData = processForEachRegion(li, cellData, tableIter, remainderOfCellIter, tagPairs, ignoredRows);
                break;
            }
            remainderOfCellIter.advance();
            // Whether a row is ignored is read at the current position of the table iterator,
            // which the expansion may have moved.
            if (!ignoredRows[tableIter.rowIndex])
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0);
        }
        return continueData;

    }

    /**
     * Builds a CellTable from srcTable: a copy of every cell's elements, the ForEach/EndForEach
     * pairs found across cells, and a per-row ignore flag. Rows are scanned top to bottom and
     * cells left to right, so a start tag is always seen before any end tag in a later cell.
     */
    private CellTable buildCellData(ElementTable srcTable) throws TagException {

        int numRows = srcTable.getRowCount();
        CellInfo[][] cellData = new CellInfo[numRows][];
        ListWrapper tagPairs = new ListWrapper();
        // A new Boolean array holds nulls, so every row is set to FALSE first. Only a matching
        // deleteRow end tag turns one TRUE.
        Boolean[] ignoredRows = new Boolean[numRows];
        for (int i = 0; i < numRows; i++) {
            ignoredRows[i] = Boolean.FALSE;
        }

        // temporary list of TagPositions to keep track of starting forEach tags while laying through the cells
        ListWrapper forEachIterPos = new ListWrapper();
        // for each row
        for (int rowOn = 0; rowOn < numRows; rowOn++) {
            ElementRow row = srcTable.getRow(rowOn);
            int numCells = row.getCellCount();
            // Rows may differ in cell count, so each row gets its own array.
            cellData[rowOn] = new CellInfo[numCells];
            // for each cell
            for (int colOn = 0; colOn < numCells; colOn++) {
                ElementCell cell = row.getCell(colOn);
                DocBody bodyOn = new DocBody(new ListBody());
                boolean containsForEach = false;
                boolean containsEndForEach = false;

                // copy the cell's elements
                DocIterator it = new DocIterator(cell.getContent());
                while (it.hasNext()) {
                    Element elem = it.nextElement();
                    // Working on duplicates keeps the returned CellTable from sharing elements
                    // with srcTable.
                    elem = elem.duplicate(1, 0);

                    if (elem instanceof ForEachTag) {
                        // save the ForEach tag position while processing
                        forEachIterPos.add (new TagPosition (rowOn, colOn, (ForEachTag) elem));
                        containsForEach = true;
                    } else if (elem instanceof EndForEachTag) {
                        containsEndForEach = true;

                        // match ForEach tag and EndForEach based on attributes and nesting level
                        // find corresponding ForEach tag
                        int endLevel = ((EndForEachTag)elem).getLevel();

                        // start at end of list to find latest matching open tag
                        for (int i = forEachIterPos.size()-1; i > -1; i--)  {
                            ForEachTag tag = (ForEachTag) (((TagPosition) forEachIterPos.get(i)).tag);
                            // if block, it's a match if it starts in this column or further left
                            if (isBlock(tag) && colOn >= ((TagPosition) forEachIterPos.get(i)).col) {
                                 TagPosition matchingForEachIterPos = (TagPosition) forEachIterPos.get(i);
                                    tagPairs.add(new ForEachPair(
                                         matchingForEachIterPos, new TagPosition(rowOn, colOn, (EndForEachTag) elem)));
                                forEachIterPos.remove(i);
                                break;
                            } else if (!isBlock(tag)) {
                                int startLevel = ((TagPosition) forEachIterPos.get(i)).tag.getLevel();
                                if (startLevel == endLevel) {
                                    TagPosition matchingForEachIterPos = (TagPosition) forEachIterPos.get(i);
                                    tagPairs.add(new ForEachPair(
                                            matchingForEachIterPos, new TagPosition(rowOn, colOn, (EndForEachTag) elem)));
                                    forEachIterPos.remove(i);
                                    break;
                                }
                            }
                        }
                        // Only the exact value "true" counts. The row holding the end tag, not the
                        // row of its ForEach, is marked ignored.
                        if (((EndForEachTag)elem).getAttributes().get("deleteRow") != null &&
                            ((EndForEachTag)elem).getAttributes().get("deleteRow").equals("true")) {
                            ignoredRows[rowOn] = Boolean.TRUE;
                        }
                    }
                    bodyOn.add(elem);
                }
                // Test that it is the same number as in source
                assert(bodyOn.getElementList().size() == cell.getContent().size()) :
                    "src:" + cell.getContent().size() + ", dst:" + bodyOn.getElementList().size();

                // return resulting CellInfo in cell data array
                cellData[rowOn][colOn] = new CellInfo(cell, bodyOn.getElementList(), rowOn, colOn, containsForEach, containsEndForEach);
                assert (cellData[rowOn].length == row.getCellCount()) : "src:" + row.getCellCount() + ", dst:" + cellData[rowOn].length;;
            }
        }
        assert (cellData.length == srcTable.getRowCount()): "src:" + srcTable.getRowCount() + ", dst:" + cellData.length;;
        assert (ignoredRows.length == srcTable.getRowCount()): "src:" + srcTable.getRowCount() + ", dst:" + ignoredRows.length;;
        return new CellTable(cellData, tagPairs, ignoredRows);
    }
    /**
     * Compares each pair's start tag with equals; the cost grows with the number of pairs.
     */
    private boolean hasPairFor (ForEachTag tag, ListWrapper tagPairs) {
        for (int i=0; i < tagPairs.size(); i++) {
            ForEachPair pair = (ForEachPair) tagPairs.get(i);
            if (pair.feTag.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only the exact value "true" counts. An absent or other value means not block.
     */
    private boolean isBlock (ForEachTag tag) {
        if ( tag.getAttributes().get("block") != null &&
             tag.getAttributes().get("block").equals("true")) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Default unless order is exactly "row" or "column". An absent or unknown value counts as
     * default.
     */
    private boolean isDefaultOrder (ForEachTag tag) {
        if ( tag.getAttributes().get("order") != null &&
                (tag.getAttributes().get("order").equals("row")    ||
                tag.getAttributes().get("order").equals("column") )) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Copy a cell element, but record the new reference number.
     */
    private ElementCell copyCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell( (ElementCell)elem, false, forceNewProps);

        ReferenceState vmInfo = getOrAttachFormState(docIterator);

        // First cells of a vertical merge are registered by source reference id. Later cells of
        // the merge look up their parent there, so they link to the copy, not the source. A first
        // cell must therefore be copied before its followers.
        if (destCell.isVertMergeFirst()) {
            vmInfo.cellsByRefId.put(elem.getReferenceId(), destCell);
        }
        if (destCell.isVertMergeNext()) {
            ElementCell parent = (ElementCell)vmInfo.cellsByRefId.get(((ElementCell)elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }
    /**
     * Decides whether a tagged value is shown. It returns null when shown (removeMode becomes
     * REMOVE_NO) and li when skipped. An empty display counts as "always". "notNull" and
     * "notEmpty" test val; any other string is evaluated by the provider registered for dataName.
     */
    private DocIterator applyDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        if (display.equals("always") || display.length() == 0) {
            removeMode = RemoveMode.REMOVE_NO;
            return null; // We are supposed to display this, even if null.
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // We are supposed to display this, it is not null.
            }

            if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
                removeMode = RemoveMode.REMOVE_YES;
            }
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");

            return li; // We aren't supposed to display this, it is null.
        }

        if (display.equals("notEmpty")) {
            if (val != null && val.length() > 0) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // We are supposed to display this, it is not empty.
            }

            if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
                removeMode = RemoveMode.REMOVE_YES;
            }
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li; // We aren't supposed to display this, it is null or empty.
        }

        // It is a display string - check it.
        MacroState wms = obtainMacroState();
        if (dataSourceManager.getProvider(dataName).evaluate(display, dataSourceManager.getVariables(), wms)) {
            restoreMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null; // We are supposed to display this.
        }
        restoreMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO) { // Don't switch anything once a tag was displayed.
            removeMode = RemoveMode.REMOVE_YES;
        }
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li; // We aren't supposed to display this.
    }
    private DocIterator insertText(DocIterator li, String buf) {
        // Empty input emits nothing and leaves the position unchanged.
        if (buf.length() == 0)
            return li;

        // TRIM trims the whole string once, not each line.
        if (defaultSettings == ExpandOutMode.TRIM)
            buf = buf.trim();

        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = defaults.getCurrent().getChar();
            boolean foundStartChar = (charOn != null );
            if (charOn == null) {
                // With no current char formatting, a fresh char built from the header is the base.
                // foundStartChar stays false, so nothing is restored afterwards.
                Diagnostics.checkpoint();
                charOn = new ElementChar(getHeader());
            }
            int start = 0; // start of next block to process
            int region = charOn.getRegion();
            // Regions 1 and 0 are treated as one run, so only a change to or from another region
            // splits the text. Region 2 is written right-to-left.
            if (region == 1) region = 0;

            // Break up the text by character region.
            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                int regionChar = LocaleNames.classifyChar(ch, charOn.getFont().getFontName(), region != 2, charOn.getLanguage().getLanguageCode());
                if (regionChar == 1) regionChar = 0;
                // This can only happen at index 0. The first character gets its own char element
                // and text run, so the new region starts exactly at the insert point; start then
                // moves past it.
                if ((regionChar != region) && ind == 0 && ind == start) {
                    // region changes at the first character of the new string.
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(regionChar);
                    charOn.leftToRight = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }
                // break this string up if this is a new region
                boolean breakForControlChars = defaultSettings != ExpandOutMode.IGNORE && defaultSettings != ExpandOutMode.TRIM && (ch == '\n' || ch == '\t');
                // Flushes the pending run [start, ind) before a control character or region
                // change. Example: "ab\ncd" in paragraph mode emits "ab" here, then a para end, a
                // new para and char copy, and "cd" after the loop.
                if ((ind > start) && (breakForControlChars || region != regionChar)) {
                    // A new char element is emitted only when the run's region differs from
                    // charOn. The first char replaced this way is kept in chrStartOfInsert so it
                    // can be restored.
                    if (region != charOn.getRegion()) {
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        charOn.setRegion(region);
                        charOn.leftToRight = region != 2;
                        li = processElement(li, charOn, false);
                    }
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    start = ind;
                    region = regionChar;
                }
                if (breakForControlChars) {
                    // Tab
                    if (ch == '\t') {
                            li = processElement(li, new ElementTab(), true);
                    } else {
                        if (defaultSettings == ExpandOutMode.LINEBREAK) {
                            // Carriage return.
                            li = processElement(li, new ElementEoln(1), true);
                        } else {
                            // Paragraph end.
                            li = processElement(li, new ElementParaEnd(defaults.getCurrent().getPara()), true);
                            // start the new paragraph with the current paragraph attributes
                            li = processElement(li, defaults.getCurrent().getPara().copyPara(1, 0), true);
                            // and the current character formatting
                            li = processElement(li, defaults.getCurrent().getChar().copyChar(1, 0), true);
                        }
                    }
                    // The control character itself is never copied into a text run.
                    start = ind + 1;
                }
            }

            // Same region switch as in the loop, for the final run.
            if (region != charOn.getRegion()) {
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setRegion(region);
                charOn.leftToRight = region != 2;
                li = processElement(li, charOn, false);
            }

            // Output the current run of characters.
            li = processElement(li, new ElementText(buf.substring(start)), true);
            return li;
        } finally {
            // Runs even if processing throws. It re-emits the char formatting active before the
            // insert, so text after it does not stay in the inserted region. Nothing is restored
            // when no char was current at the start.
            if (chrStartOfInsert != null)
                processElement(li, chrStartOfInsert, false);
        }
    }
    /**
     * Traverse the elements until we hit the appropriate end (tracking any tables we hit along the way).
     * @param elem current XML element.
     * @param li current position in the input file.
     * @param removed if true, this is being removed.
     * @return position we should be at in the input.
     */
    private DocIterator removeUntilEnd(BaseTag elem, DocIterator li, boolean removed) {
        // Only an end tag at the same level as elem ends the skip. Tags at other levels are passed
        // over.
        int levelIf = elem.getLevel();
        ElementPara endPara = defaults.getCurrent().getPara();
        ElementChar endChar = defaults.getCurrent().getChar();

        // update last state
        if (body.hasOpenRecord()) {
            if (body.getElementList() == null) {
                body.removeLast();
                if (body.getCurrentElement() == null) {
                    body.add(endPara.copyPara(1, 0));
                    body.add(endChar.copyChar(1, 0));
                }
            }
        }

        // copy of the content being skipped
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();

                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag == null) {
                    // track the last char and paragraph formatting seen
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar)tst;
                            break;
                        case 6:
                            endPara = (ElementPara)tst;
                            break;
                        default:
                            break;
                    }

                    handleElementStart(tst, li);

                    // Cells go through copyCell so vertical-merge links point at copies. Cells
                    // needing tracking are registered, and the reference state is marked changed.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell)tst;
                        skipDoc.add(copyCell(li, tst, true));
                        if (cellDelete.needsTracking())
                            getOrAttachFormState(li).trackCell(cellDelete);

                        getOrAttachFormState(li).changed = true;
                    } else if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                        // para ends at the top level of a removed section are dropped
                    } else {
                        skipDoc.add(tst.duplicate(1,0));
                    }
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                    case 1:
                        // Defaults are synced to the end tag before fixup. An empty destination
                        // para then takes the para style last seen in the skipped content.
                        if (xmlTag.getLevel() == levelIf) {
                            defaults.applyTag(xmlTag, false);  // keep defaults in sync
                            fixupAfterSkip( skipDoc, li, endPara, endChar,  removed);

                            if ((body.getCurrentElement() != null) && (body.getCurrentElement() instanceof ElementPara) && (endPara != null)) {
                                ElementPara destPara = (ElementPara)body.getCurrentElement();
                                if (destPara.isEmptyPara() && !endPara.getParaStyle().equals(destPara.getParaStyle())) {
                                    destPara.getParaStyle().applyStyle(endPara.getParaStyle());
                                }
                            }
                            return li;  // at its end tag, so leave it as is
                        }
                        break;

                    case 2:
                    case 3:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar,  removed);
                            checkDeleteRow (elem);
                            currentLevel = xmlTag.getLevel() - 1;  // since we are ending a for each tag
                            // If a container is open but nothing is current, the upcoming para end
                            // is skipped; otherwise para and char copies are added so the
                            // following content has a record to join.
                            if ((li.getContainer() != null) && (body.getCurrentElement() == null)) {
                                // create any fake elements
                                if (li.peekNext() instanceof ElementParaEnd) {
                                    body.setSkipNext(true);
                                } else {
                                    body.add(endPara.copyPara(1, 0));
                                    body.add(endChar.copyChar(1, 0));
                                }
                            }
                            return li;  // at its end tag, so leave it as is
                        }
                        break;
                }
            }
        } finally {
            skipDoc.closeSkipBody();

            // On every exit, a table with no recorded end clears the changed flag of its reference
            // state at that depth.
            if (body.isInTable()) {
                int depth = body.getTableIndex(body.getTableCount());
                if (body.getTableEnd(depth) <= 0)
                    ((ReferenceState)li.getLevelState(depth)).changed = false;
            }
        }

        // Reached only when input runs out before the matching end tag.
        AssertException._assert(false);
        return li;  // meaningless since AssertException
    }
    /**
     * When a new element is starting, deal with any start of reference group stuff.
     */
    private void handleElementStart(Element element, DocIterator li) {
        // Type 15 opens a new ReferenceState level on li, and type 18 resets the changed flag of
        // the current one. getOrAttachFormState reads that level later.
        switch (element.getType()) {
            case 15:
                // build a new reference state.
                li.pushLevelState(new ReferenceState());
                break;
            case 18:
                getOrAttachFormState(li).changed = false;
                break;
            default:
                break;
        }
    }
    /**
     * Only an IfTag with deleteRow, met while inside a table, switches on batchMode.
     */
    private void checkDeleteRow(BaseTag startTag) {
        if (startTag instanceof IfTag && ((IfTag)startTag).isDeleteRow() && body.isInTable())
            batchMode = true;
    }
    /**
     * Skip until one of the tags we care about.
     * @param elem current XML element.
     * @param li current position in the input file.
     * @param removed if true, this section is being removed.
     * @return the tag found.
     */
    private BaseTag skipUntilTag(BaseTag elem, DocIterator li,  boolean removed) {
        // Returns the first type 22 or 23 tag at elem's level. Non-tag elements are copied into
        // skipDoc; tags at other levels are neither copied nor returned.
        int levelIf = elem.getLevel();
        ElementPara endPara = defaults.getCurrent().getPara();
        ElementChar endChar = defaults.getCurrent().getChar();

        // copy of the content being skipped
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();

                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();
                if (xmlTag == null) {
                    // note whether this is a line or cell end
                    switch (tst.getType()) {
                        case 3:
                            endChar = (ElementChar)tst;
                            break;
                        case 6:
                            endPara = (ElementPara)tst;
                            break;
                        default:
                            break;
                    }

                    if (tst instanceof ElementCell) {
                        skipDoc.add(copyCell(li, tst, true));
                    } else if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1) {
                        // para ends at the top level of a removed section are dropped
                    } else {
                        skipDoc.add(tst.duplicate(1,0));
                    }
                    continue;
                }

                // skip everything until we hit one of these tags at this level
                switch (xmlTag.getXmlType()) {
                    case 22:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar, removed);

                            return xmlTag;
                        }
                        break;
                    case 23:
                        if (xmlTag.getLevel() == levelIf) {
                            fixupAfterSkip( skipDoc, li, endPara, endChar, removed);

                            return xmlTag;
                        }
                        break;
                }
            }
        } finally {
            skipDoc.closeSkipBody();
        }

        // Reached only when input runs out before a matching tag.
        AssertException._assert(false);
        return null;
    }
    /**
     * Reconcile the destination body after a block of the source was skipped.
     *
     * @param skipDoc body of the stuff we skipped.
     * @param li   current position in destination document.
     * @param endPara last para end we saw
     * @param endChar last char element (its attributes) we saw
     * @param removed if true, the skipped section was removed
     */
    private void fixupAfterSkip(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed) {
        assert (skipDoc != null);

        skipDoc.finishSkip();

        synchronizeStart(body, skipDoc, li);

        // At the end of input only the start is synchronised; no trailing records are added.
        if (!li.hasNext()) {
            return;
        }

        Element endElem = body.getLastElement();
        Element nextElem = li.peekNext();

        if (endElem == null) {
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;           // nothing output yet
        }

        boolean setSkipNext = false;
        // A pseudo end stands in for the container's end, so the tag element one level up is used
        // as the next element. The skip flag is set later only if nothing is current by then.
        if (nextElem instanceof ElementPsuedoEnd) {
            nextElem = li.getLevelEntry(li.getLevelCount()-2).getTagElement();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);

        if (nextElem == null)
            return;

        if (endElem.getType() == 15) {
            ElementTable table = (ElementTable)endElem;

            // unwind its virtual merge state.
            for (int rowIndex=0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex=0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    // Rows left from this row down to the table's end. Example: in a 4-row table,
                    // a merge of 5 starting in row 1 is cut to 3. A first cell in the last row
                    // gives 1, so its merge is cleared.
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeFirst() && (cell.getVertMergeCount() >= numVertMerged)) {
                        if ((numVertMerged <= 1))
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeCount(numVertMerged);
                    }
                }
            }

            // After a table, a fake para and char record is added unless the next element is of
            // type 15, 19 or 6.
            if ((nextElem.getType() != 15) && (nextElem.getType() != 19) && (nextElem.getType() != 6)) {
                processElement(li, endPara.copyPara(3, 0), false); // create a fake record
                processElement(li, endChar.copyChar(3, 0), false); // create a fake record
            }
        }

        // A char left alone in an empty cell is removed when the skipped part was kept, so the
        // cell itself becomes the last element.
        if (!removed  &&  (endElem.getType() == 3)) {
            if (body.isCellAt(body.getDepth() - 2) && body.getCellAt(body.getDepth() - 2).isEmptyCell(true)) {
                body.removeLast();
                body.getLastCell().normalizeEnd();
                endElem = body.getLastCell();
                AssertException._assert(endElem.getType() == 2);
            }
        }

        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell)endElem;
            assert(skipDoc.getTableCount() > 0);
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableCount());
            boolean skipDocHasRows = skipDoc.getTableAt(skipTableIndex).hasRows();

            // Match the cell to the skipped source cell (for Excel only the properties, keeping the width).
            if (!header.isExcelFormat() && skipDocHasRows)
                endCell.copyCellFormat(li.getCellForTable(skipTableIndex), false, true);
            else if (skipDocHasRows) {
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                    // Excel keeps the destination width. Value, units and twips are saved, the
                    // source properties are assigned, then the width is put back.
                    int width = endCell.getCellProperties().getWidth().getValue();
                    char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                    int widthTwips = endCell.getCellProperties().getWidthTwips();
                    endCell.getCellProperties().assign(cellSrc.getCellProperties());
                    endCell.getCellProperties().setWidth(Character.valueOf(widthUnits), Integer.valueOf(width));
                    endCell.getCellProperties().setWidthTwips(widthTwips);
                }
            }

            // if the destination row holds just this cell, copy the row (and single-row table) formatting too.
            ElementTable destBodyTable = body.getCurrentTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            if (destBodyRow.getCellCount() == 1  &&  skipDocHasRows) {

                destBodyRow.copyRowFormat(skipDoc.getRowAt(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyTableFormat(skipDoc.getTableAt(skipTableIndex), false);
            }

            // unless a paragraph follows, restart a paragraph.
            if (nextElem == null || nextElem.getType() != 6){
                processElement(li, endPara.copyPara(1, 0), false);
                processElement(li, endChar.copyChar(1, 0), false);
                endElem = body.getLastElement();
            }

            if (endCell.isVertMergeFirst()) {
                // in the middle of a virtual merge series?
                registerMergedCell(endCell, li);
            }
        }

        if (endElem instanceof ElementChar) {
            // A trailing char that differs from the last char seen in the skipped part gets a fake
            // copy, so following text uses that formatting.
            if (!endElem.equals(endChar)) {
                processElement(li, endChar.copyChar(3, 0), false); // create a fake record
            }
        } else if (((endElem.getType() == 6) || (endElem.getType() == 15))) {
            ;
        } else if (!defaults.getCurrent().getChar().equals(endChar) && (body.getCurrentElement() instanceof ElementPara)) {
            processElement(li, endChar.copyChar(3, 0), false); // create a fake record - matching char field to paragraph
        }

        if (setSkipNext && (body.getCurrentElement() == null))
            body.setSkipNext(true);

        // force the next paragraph to be a record start.
        if ((li.getContainer() instanceof ElementPara) && (body.getCurrentElement() == null) && !(li.peekNext() instanceof ElementParaEnd)) {
            if (body.getLastElement() instanceof ElementPara) {
                body.setRecordStart(body.getLastElement());
                body.setSkipNext(false);
            }
        }
    }

	/** the number of conditionals currently in (0 if none) */
	public int conditionalCount = 0;
	/** list of the valid import extensions */
	private static String[] importExtensions = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml" };
	/** Row and cell index of the innermost table of a body. Both are -1 if not in a table. */
	private static class TableLocation {
		private int rowIndex = -1;
		private int cellIndex = -1;

		/**
		 * Uses the level of the innermost table; with no table both indexes stay -1.
		 */
		public TableLocation(DocBody body) {
			ElementTable table = body.getCurrentTable();
			if (table != null) {
				int level = table.getLevel();
				rowIndex = body.getRowIndex(level);
				cellIndex = body.getCellIndex(level);
			}
		}

		public int getRowIndex() {
			return rowIndex;
		}

		public int getCellIndex() {
			return cellIndex;
		}
	}
	/**
	 * Registers a copied cell under the reference id of the source cell the iterator is on.
	 */
	private void registerFormCell(ElementCell cell, DocIterator li) {
		assert cell.isVertMergeFirst() : cell;
		int tableIndex = li.getTableIndex(li.getTableDepth());
		int tableDepth = li.getTableDepth();
		assert tableDepth > 0 : tableDepth;
		int rowInd = li.getRowIndex(tableIndex);
		int cellInd = li.getCellIndex(tableIndex);
		ElementTable table = li.getTable(tableIndex);
		assert table != null : tableIndex;
		ElementRow row = table.getRow(rowInd);
		assert row != null : rowInd;
		ElementCell srcCell = row.getCell(cellInd);
		assert srcCell != null : cellInd;
		int refId = srcCell.getReferenceId();
		ReferenceState vmInfo = getOrAttachFormState(li);
		// Only replaces an entry that is already registered for the source cell's reference id.
		assert vmInfo.cellsByRefId.containsKey(refId);
		vmInfo.cellsByRefId.put(refId, cell);
	}
	/**
	 * Class manages the state of the cell reference ids for one level of processing.
	 */
	private static class ReferenceState {

		private Map<Integer, ElementCell> cellsByRefId = new Hashtable<>();
		private Map<Integer, ElementCell> pendingCells = new HashMap<>();
		private boolean changed;

		/** track when a cell with a referenceID we may care about is dropped */
		private void trackCell(ElementCell cell) {
			// Set for every dropped cell, including cells that are not vertically merged.
			changed = true;

			if (!cell.isVertMerged())
				// we don't care about these- only about cells that are part of a link
				return;

			if (cell.isVertMergeFirst())
				// start tracking
				pendingCells.put(cell.getReferenceId(), null);
			else {
				ElementCell destFirst = cellsByRefId.get(cell.getVertMergeFirst().getReferenceId());
				// A dropped continuation lowers its start's count; a start that is not registered
				// hits the trap.
				if (destFirst != null)
					destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
				else {
					Diagnostics.trap();
				}
			}
		}

		/** Add an outgoing link.
		 * @param srcReferenceId reference ID of source cell
		 * @param destCell destination cell
		 */
		private void linkCell(int srcReferenceId, ElementCell destCell) {
			// Only sources that trackCell marked as pending are linked; every later continuation
			// joins the cell that took the start role and adds one to its count.
			if (destCell.isVertMergeContinue() && pendingCells.containsKey(srcReferenceId)) {
				ElementCell first = pendingCells.get(srcReferenceId);
				if (first == null) {
					pendingCells.put(srcReferenceId, destCell);
					destCell.makeVertMergeFirst();
				} else {
					destCell.setVertMergeFirst(first);
					first.setVertMergeCount(first.getVertMergeCount() + 1);
				}
			}
		}

		/** Cell no longer valid (row deleted, link removed, etc). */
		private void unlinkCell(ElementCell cell) {
			// A cell that is no longer valid is no longer pending, so later continuations do not
			// link to it.
			if (pendingCells.containsKey(cell.getReferenceId())) {
				Diagnostics.trap();
				pendingCells.remove(cell.getReferenceId());
			}
		}

		/**
		 * compute all the vertical merge cells in this table.
		 *
		 * @param table top-level table to process
		 */
		private void computeVerticalMerges(ElementTable table) {
			if (table.getRowCount() == 0)
				return;

			// the last vertical merge state of each column so far.
			List<VertMergeState> listCellInfo = new ArrayList<>(table.getRow(0).getCellCount());

			for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
				ElementRow rowOn = table.getRow(indexRow);

				// index of column we are currently on
				int columnOn = rowOn.getProperties().getGridBefore();

				// loop the columns in this row
				for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
					ElementCell cellOn = rowOn.getCell(indexCell);

					// grow state array to cover this cell
					for (int index = listCellInfo.size(); index < columnOn + cellOn.getColumnSpan(); index++)
						listCellInfo.add(new VertMergeState(null, 0));

					VertMergeState vmci = listCellInfo.get(columnOn);

					if (cellOn.isVertMergeContinue()) {
						// A continuation links only to a start of the same column span; otherwise
						// the pending start is released and this cell becomes a new start.
						if (vmci.hasCell() && vmci.cell.getColumnSpan() == cellOn.getColumnSpan()) {
							// this is a link to an existing cell of the same width
							cellOn.setVertMergeFirst(vmci.cell);
							vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
						} else {
							// nope, no current linkable
							vmci.release();
							cellOn.makeVertMergeFirst(); // it is a start
							listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
						}
					} else if (cellOn.isVertMergeFirst()) {
						vmci.release();
						// A new start counts only itself; every continuation linked to it adds
						// one, so a count of 2 or more means a real vertical merge.
						cellOn.setVertMergeCount(1);
						listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
					} else {
						// not in vertical merges, just drop
						vmci.release();
					}

					// release the other columns this cell spans
					for (int index = 1; index < cellOn.getColumnSpan(); index++)
						listCellInfo.get(columnOn + index).release();

					columnOn += cellOn.getColumnSpan(); // update index into original grid
				}
			}

			// now release everything that is left hanging
			for (VertMergeState vmci : listCellInfo)
				vmci.release();
		}

	}
	/**
	 * Brings start to the table depth of match, copying the tables, rows and cells it needs.
	 */
	private void synchronizeStart(DocBody start, DocBody match, DocIterator li) {
		trimToDepth(start, match.getTableDepth());
		while (start.getTableDepth() < match.getTableDepth()) {
			Element elem = start.getLastElement();
			if (elem == null) {
				Diagnostics.trap();
				break;
			}

			if (elem instanceof ElementChar) {
				// we may be at the start of a cell, go back one more
				// and see if we have an empty paragraph as well
				ListBody body = start.getList(start.getListDepth() - 2);
				// There must be at least two elements, a table followed by the paragraph that
				// comes after it.
				if (body.size() < 2)
					break;
				if (!(body.lastElement() instanceof ElementPara)) {
					Diagnostics.trap();
					break;
				}
				elem = (Element) body.get(body.size() - 2);
				if (!(elem instanceof ElementTable))
					break;
				if (!(((ElementPara) body.lastElement()).isEmpty())) {
					Diagnostics.trap(start.getPosition());
					break;
				}
				// Steps back out of the empty paragraph so the table before it becomes the current
				// element.
				start.pop();
				start.popList();
			}

			// Only type 15 goes on, because the element is cast to ElementTable next; any other
			// type stops the loop.
			if (elem.getType() != 15)
				break; // not a table, so failed
			ElementTable table = (ElementTable) elem;
			if (!table.isOpen())
				break;

			ElementRow row = table.getLastRow(); // row we start in

			// get matching table and row in original document body
			int depth = start.getTableDepth();
			// At depth 0 the index falls back to the innermost table of match.
			int index = (depth > 0) ? match.getTableIndex(depth) : match.getTableIndex(match.getTableDepth());
			// Stops when the matching table is closed or its row differs from the row start ends
			// in.
			if (!(match.getTable(index)).isOpen()
					|| !match.getRow(index).equals(row))
				break; // not in the matching table, bail!

			// make copy of start of cell (copy row and cell at base level)
			start.push(table);
			ElementRow startRow = li.getRow(index);
			start.push(startRow.copy(3, 0));
			ElementCell cell = startRow.getCell(0);
			ElementCell newCell = copyCell(li, cell, true);
			start.push(newCell);
			Diagnostics.trap(start.getLastElement().getType() == 15);
		}

		// Any levels the loop did not build, including those left after a break, are built here
		// from the iterator.
		extendToDepth(start, match, li);
	}
	/** extend the adjustee body until it has all the tables of the desired body.
	 *
	 * @param adjustee body of copy document we need to adjust
	 * @param desired body of original document we need to match
	 */
	private void extendToDepth( DocBody adjustee, DocBody desired, DocIterator li) {

		while (adjustee.getTableDepth() < desired.getTableDepth()) {
			// end existing paragraph
			if (adjustee.getCurrentElement() != null)
				adjustee.pop();

			// build next level. get matching cell and row in original document body
			int depth = li.getTableIndex(adjustee.getTableDepth()+1);

			// copy table and row
			ElementTable table = li.getTable(depth);
			adjustee.push( (Element) table.copy(3, 0) );
			ElementRow rowSrc = li.getRow(depth);

			adjustee.push( rowSrc.copy(3, 0) );

			// copy the table cell
			ElementCell cell = li.getCell(depth);
			adjustee.push( copyCell(li, cell, true) );

			// need to find the last paragraph and the last character in it
			boolean addedPara = false;
			// Walks the cell's children backwards so the last paragraph (type 6, cast to
			// ElementPara) is copied together with its last character.
			ListIterator liCell = cell.getChildren().listIterator(cell.getChildren().size());
			while (liCell.hasPrevious() && !addedPara) {
				Element elem = (Element) liCell.previous();
				switch (elem.getType()) {
					case 6:
						adjustee.push( elem.duplicate(3, 0) );

						// go back until a character
						ListIterator liBody = ((ElementPara)elem).getContents().listIterator(((ElementPara)elem).getContents().size());
						boolean foundChar = false;
						while (liBody.hasPrevious()) {
							Element elemBody = (Element) liBody.previous();
							if (elemBody instanceof ElementChar) {
								adjustee.push( elemBody.duplicate(3, 0) );
								foundChar = true;
								break;
							}
						}
						// The copied paragraph must end up holding a character, so the body has a
						// current character inside the new cell.
						AssertException._assert(foundChar);                                 // paragraph doesn't have character to find!

						addedPara = true;
						break;
				}
			}
		}
	}
	/** drop tables from the body until it is at the desired table depth
	 *
	 * @param adjustee the DocBody we are trimming.
	 * @param desiredDepth the number of tables we should have.
	 */
	private void trimToDepth(DocBody adjustee, int desiredDepth) {
		// Closes the open element once before any table level is dropped.
		if (adjustee.getTableDepth() > desiredDepth && adjustee.getCurrentElement() != null)
			adjustee.pop();

		while (adjustee.getTableDepth() > desiredDepth) {
			ElementTable table = adjustee.getLastTable();
			if (table == null) {
				Diagnostics.trap();
				return;
			}

			// drop the last cell if it is empty
			ElementRow row = table.getLastRow();
			// A trailing cell is removed only when it is empty; if that leaves the row with no
			// cells, the row goes too.
			if (row.getLastCell().isEmpty(true))
				row.removeCells(row.getCellCount() - 1, 1);
			// drop the row if it has no cells left
			if (row.getCellCount() == 0)
				table.removeRows(table.getRowCount() - 1, 1);
			else if (table.getRowCount() > 1) {
				// Example: a table 9000 twips wide with cells totalling 6000 gets 3000 twips after
				// the row; a negative remainder is clamped to 0.
				int cellWidth = 0;
				for (int ind = 0; ind < row.getCellCount(); ind++)
					cellWidth += row.getCell(ind).getWidth().getTwips();

				// fill the rest of the table width after the cells
				int twipsAfter = table.getWidth().getTwips() - cellWidth;
				row.getProperties().setTwipsAfter(twipsAfter < 0 ? 0 : twipsAfter);

				// number of grid columns the cells cover
				int numCells = 0;
				// Subtracts grid column widths until the cell width is used up, so a column only
				// partly covered still counts. Cells of 5000 twips over 2000-twip columns cover 3
				// columns.
				for (int ind = 0; ind < table.getGridColumnCount()
						&& cellWidth > 0; ind++) {
					cellWidth -= table.getGridColumn(ind).getWidth();
					numCells++;
				}
				row.getProperties().setGridAfter(table.getGridColumnCount() - numCells);
			}

			// drop back a level
			adjustee.pop();

			// remove a table left with no rows
			if (table.getRowCount() == 0) {
				ListBody body = adjustee.getCurrentList();

				// The table is removed only if it is still the last element of the enclosing list
				// and has no rows.
				if (body.lastElement().getType() == 15
						&& ((ElementTable)body.lastElement()).getRowCount() == 0) {
					body.removeLastElement();
					if (body.size() > 0) {
						// Re-enters the element that is now last, not at its end, so output
						// continues inside it.
						adjustee.pushExisting(body.lastElement());
						adjustee.setAtEnd(false);
					}
				}
			}
		}
	}
	/**
	 * Handles the next element of the iterator.
	 *
	 * @param li the doc we are working on
	 * @return true if the body was moved past an empty paragraph, false otherwise.
	 */
	private boolean tryAdvance(DocIterator li) {

		if (!li.hasNext())
			return false;

		return handleNextElement(li, li.nextElement());
	}
	/**
	 * handle the next element in the stream.
	 *
	 * @return true if the body was moved past an empty paragraph, false otherwise.
	 */
	private boolean handleNextElement(DocIterator li, Element nextElem) {

		switch (nextElem.getType()) {

			case 2:
			case 6:
			case 15:
			case 16:
			case 19:
			case 35:
				// Only an empty current paragraph may be dropped; otherwise the body is left
				// unchanged.
				if (!(body.getCurrentElement() instanceof ElementPara)
						|| !((ElementPara)body.getCurrentElement()).isEmpty())
					return false;

				// Deeper than two levels, when the next element is not type 6, only type 35 may go
				// on.
				if (li.getDepth() > 2 && (((ElementPara)body.getCurrentElement()).isEmpty() && nextElem.getType() != 6)) {
					if (nextElem.getType() != 35) {
						Diagnostics.trap();
						return false;
					}

					// If the next element one level up is not a paragraph, the empty paragraph is
					// kept when the parent list is empty or holds only one non-paragraph or empty
					// paragraph.
					Element elemNextUpOne = li.getLevel(li.getDepth() - 2).peekNext();
					if (!(elemNextUpOne instanceof ElementPara)) {
						ListBody bodyUpOne = body.getList(body.getListDepth() - 2);
						if (bodyUpOne.size() == 0) {
							Diagnostics.trap();
							return false;
						}
						if ( bodyUpOne.size() == 1
								&& (!(bodyUpOne.firstElement() instanceof ElementPara)
									|| ((ElementPara) bodyUpOne.firstElement()).isEmpty())) {
							return false;
						}
					}
				}

				// drop the empty paragraph and indicate success
				body.pop();
				body.popList();
				// A pseudo end means the body has reached the end of its content.
				if (nextElem instanceof ElementPsuedoEnd) {
					body.setAtEnd(true);
				}
				return true;

			default:
				Diagnostics.trap( nextElem instanceof ElementPsuedoEnd );
				return false;
		}
	}
	/**
	 * Returns if this is an import extension.
	 *
	 * @param ext   the extension type to look for
	 * @return true iff the extension is a valid import one we support.
	 */
	private static boolean isImportExtension(String ext) {
		// Null or empty extensions are never import extensions.
		if (ext == null || ext.length() == 0)
			return false;

		for (int ind = 0; ind < importExtensions.length; ind++) {
			// Case-insensitive, so "DOCX" matches "docx".
			if (ext.compareToIgnoreCase(importExtensions[ind]) == 0)
				return true;
		}

		return false;
	}
	/**
	 * Imports a document into the one being processed.
	 */
	private DocIterator importDocument( DocIterator li, String filename, InputStream data, ImportTag.StripMode stripMode,
	                                    String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat)
			throws DataSourceException, IOException, TagException, TemplateParseException,
					OutputLimitationException, TinyException {

		// Counted before the import runs, so an import that throws is still counted.
		phoneHomeStats.numTemplateImports++;

		DocumentImporter importer = new DocumentImporter(this);
		return importer.importDocument(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat);
	}
	static {
		// Logs the configuration values once, when the class is loaded.
		if (log.isInfoEnabled()) {
			log.info(EvsavoProperties.getExpandOutText().getName() + " set to " + defaultSettings.toString().toLowerCase());
			log.info(EvsavoProperties.getIgnoreImportHeader().getName() + " set to " + debugOn);
			log.info(EvsavoProperties.getSelectTestClassic().getName() + " set to " + compatMode);
			log.info(EvsavoProperties.getUseParentFormat().getName() + " set to " + strictMode);
		}
	}
	/** gets the data source with that name, or throws exception .
	 * @param name   if length = 0, then gets the first one in the list.
	 */
	private DataSourceProvider getDataSource(String name)
			throws DataSourceException {
		// The exact name is looked up first, so a provider stored under an empty name wins over
		// the fallback.
		DataSourceProvider provider = dataProviders.get(name);
		if (provider != null)
			return provider;

		if (name.length() == 0) {
			// An empty name gives the first provider in the map's iteration order; with no
			// providers registered, next() throws NoSuchElementException rather than
			// DataSourceException.
			provider = dataProviders.values().iterator().next();
			return provider;
		}

		String message = String.format("Data source name '%s' does not exist.", name);
		int subType = 0;
		DataSourceException exception = new DataSourceException(message, subType);
		exception.setProperties(getCurrentTag());
		throw exception;
	}
}
