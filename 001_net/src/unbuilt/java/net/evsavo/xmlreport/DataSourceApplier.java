package net.evsavo.xmlreport;

import engine.DataSourceTree;
import engine.ElementBuilder;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.QueryModes;
import net.evsavo.util.TextUtils;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.Logger;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementCheckBox;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementListBox;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementTextBox;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.util.macro.IMacroState;
import engine.BuildState;
import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartSeries;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.Body;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.ChartFormatter;
import net.evsavo.format.DrawingReferences;
import net.evsavo.tags.EndForEachTag;
import java.util.Date;
import java.util.Set;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.TableBuilder;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.macro.MacroEvaluator;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ListIterator;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlEncoding;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import engine.TagContext;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.Base64Encoder;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.util.AssertException;
import table.TableContext;
import engine.DataSourceRegistry;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementWriter;
import table.CellIterator;
import table.CellRange;
import table.ColumnMajorCellIterator;
import table.IterationBinding;
import table.RowMajorCellIterator;
import table.TableCell;
import table.TagAnchor;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StreamUtils;
import support.ImportMerger;
import java.util.Collection;
import java.util.StringTokenizer;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementStandalone;

/**
 * Parse a (pre-processed) report template and apply the data source. The preprocessor has to have been run on the
 * document prior to calling this class.
 */
public class DataSourceApplier implements TagVisitor {
    private DataSourceTree dataSourceTree;
    /**
     * map between names (key) and the datasource it goes to (value).
     */
    private Map datasourceMap;
    /**
     * process report we are working for.
     */
    private ProcessReport processReport;
    /**
     * Location for the report.
     */
    private Locale locale;
    /**
     * The document we are building.
     */
    private Document output;
    /**
     * The header data for the document we are building.
     */
    private DocHeader header;
    /**
     * Adds elements to the output document.
     */
    private ElementTable2 outputTable;
    /**
     * Table level of the current tag.
     */
    private int tableLevel = 0;
    /**
     * List of user defined udt/update to apply.
     */
    UdtUpdate[] updates;
    /**
     * The what to do command returned by the debugger.
     */
    private DebugCommand debugCommand;
    /**
     * The tag we are currently processing.
     */
    private BaseTag currentTag;
    /**
     * Track all the imports done.
     */
    private List trackedImports;
    /**
     * Builds the element starts and ends around tags.
     */
    private ElementBuilder elementBuilder = new ElementBuilder();
    private Map cache;
    /**
     * What mode we should do text is, vanilla styles or text expand.
     */
    private enum TextModeSetting {
        TEXT_MODE_IGNORE, TEXT_MODE_LINEBREAK, TEXT_MODE_PARAGRAPH
    }

    ;
    /**
     * What mode we should do text is, set from the expand.out.text property.
     */
    private static TextModeSetting textMode = TextModeSetting.TEXT_MODE_PARAGRAPH;
    /*
        Cleared when the ignore.import.header property is false.
     */
    private static boolean importHeaderFonts = true;
    /**
     * New (default) select logic or old (optional).
     */
    private static boolean classicSelect = false;
    /**
     * Use the child styles on an import.
     */
    private static boolean useChildStyles = true;
    /**
     * Check for images in OLE objects.
     */
    private static boolean checkOleImages = true;
    /*
       Use the parent format.
    */
    private static boolean useParentFormat = false;
    /**
     * The template document as passed to the debugger.
     */
    private EvsavoDocument debugBody;
    /**
     * Paragraph removal setting.
     */
    private RemoveParaSetting chartDrawingRemoval;
    /**
     * Nesting depth of table of contents fields; tags inside them are copied as text.
     */
    private int tocDepth = 0;
    /**
     * Nesting depth of index fields; tags inside them are copied as text.
     */
    private int indexDepth = 0;
    /**
     * If true, layout is performed for the report.
     */
    private boolean performLayout;
    /**
     * Default DPI for images, set from the default.image.dpi property.
     */
    private int defaultImageDpi = 96;
    /**
     * Stack of datasource frames.
     */
    private Stack datasourceStack = new Stack();
    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(DataSourceApplier.class);
    /**
     * The last tag we got, before it is resolved.
     */
    private BaseTag lastTag;
    /**
     * The active section.
     */
    private ElementSection section;
    /**
     * If true, we are applying a chartML APPLY call.
     */
    private boolean applyChartML = false;
    /**
     * The worksheet for this report.
     */
    private ElementWorksheet worksheet;
    /**
     * Provide a random generator.
     */
    private static Random random = new Random();
    /**
     * Current datasource source; cleared after each tag.
     */
    private ElementSource currentSource;
    /**
     * The initial position.
     */
    private DocumentPosition initialPosition = new DocumentPosition();
    /**
     * The position for charts.
     */
    private DocumentPosition chartPosition = new DocumentPosition();
    /**
     * The position currently used.
     */
    private DocumentPosition position = initialPosition;
    /**
     * A pending mark end.
     */
    private ElementMarkEnd pendingMarkEnd;
    DateFormat timeFormat = new SimpleDateFormat("");
    /**
     * A proxy to the active data source that is recording data for later playback.
     */
    private RecorderDataSource recorder;
    /**
     * Has the recorder been closed?
     */
    private boolean closed = false;
    /**
     * The tags pending; used to get the datasource names when a breakpoint is hit.
     */
    private List pendingTags = new ArrayList();
    /**
     * An open mark; it is closed when the report is closed.
     */
    private ElementMark openMark = null;
    /**
     * Writers for the data log: the root element first, then one element per datasource.
     */
    private LinkedList dataWriters;
    /**
     * Number of elements visited between timeout checks.
     */
    private static int timeoutInterval = 1000;
    private int timeoutCounter = timeoutInterval;
    private static String[] dataNames = new String[]{
            "", "", "", "", "", "", "", ""
    };
    private static String[] breakpointNames = new String[]{
            "", "", "", "", "", ""
    };

    static {
        String mode = EvsavoReports.getProperty("expand.out.text", "paragraph").toLowerCase();
        if ((mode != null) && (mode.length() != 0) && !mode.equals("paragraph") && !mode.equals("true")) {
            if (mode.equals("newline")) {
                textMode = TextModeSetting.TEXT_MODE_LINEBREAK;
                if (logger.isInfoEnabled())
                    logger.info("expand.out.text set to newline");
            } else if (mode.equals("ignore")) {
                textMode = TextModeSetting.TEXT_MODE_IGNORE;
                if (logger.isInfoEnabled())
                    logger.info("expand.out.text set to ignore");
            }
        } else
            textMode = TextModeSetting.TEXT_MODE_PARAGRAPH;

        String ignoreHeader = EvsavoReports.getProperty("ignore.import.header", "true").toLowerCase();
        if ((ignoreHeader != null) && ignoreHeader.equals("false")) {
            importHeaderFonts = false;
            if (logger.isInfoEnabled())
                logger.info("ignore.import.header set to false");
        }

        String classic = EvsavoReports.getProperty("select.test-classic", "false").toLowerCase();
        if ((classic != null) && classic.equals("true")) {
            classicSelect = true;
            if (logger.isInfoEnabled())
                logger.info("select.test-classic set to true");
        }

        String childStyles = EvsavoReports.getProperty("import.use.child.styles", "true").toLowerCase();
        if ((childStyles != null) && childStyles.equals("false")) {
            useChildStyles = false;
            if (logger.isInfoEnabled())
                logger.info("import.use.child.styles set to false");
        }

        String oleImages = EvsavoReports.getProperty("check.for.ole.images", "true").toLowerCase();
        if ((oleImages != null) && oleImages.equals("false")) {
            checkOleImages = false;
            if (logger.isInfoEnabled())
                logger.info("check.for.ole.images set to false");
        }

        String parentFormat = EvsavoReports.getProperty("use.parent.format", "false").toLowerCase();
        if ((parentFormat != null) && parentFormat.equals("true")) {
            useParentFormat = true;
            if (logger.isInfoEnabled())
                logger.info("use.parent.format set to true");
        }
    }

    /**
     * Constructor.
     *
     * @param map       map between names (key) and the datasource it goes to (value).
     * @param output    The document we are building.
     * @param processor process report.
     * @throws DataSourceException if there is a problem with a datasource.
     */
    private DataSourceApplier(Map map, Document output, ProcessReportAPI processor) throws DataSourceException {
        this.datasourceMap = map;
        dataSourceTree = new DataSourceTree();
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            dataSourceTree.add(((DataSourceProvider) entry.getValue()).getRootNode(), (String) entry.getKey());
        }
        this.cache = new HashMap();
        chartDrawingRemoval = RemoveParaSetting.REMOVE_NADA;
        this.output = output;
        this.header = output.getHeader();
        this.outputTable = new ElementTable2(output);
        this.processReport = (ProcessReport) processor;
        if (processor != null)
            locale = processor.getLocale();
        else
            locale = header.getCharProps().getLang().getLatin().getValue();

        String val = EvsavoReports.getProperty("default.image.dpi");
        if ((val != null) && (val.length() > 0))
            defaultImageDpi = Integer.parseInt(val);

        if ((processor.isTrackImports()) || (processReport.getDebugHandler() != null))
            trackedImports = new ArrayList();

        elementBuilder.setEnabled(false);

        section = output.getHeader().getSection();
        performLayout = ((ProcessReport) processor).performLayout();

        // if ANY active datasource is using the recorder, it holds the active recording; store it
        for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getValue() instanceof RecorderDataSource) {
                recorder = (RecorderDataSource) entry.getValue();
                break;
            }
        }

        try {
            if (processor.getDataMode() != 0) {
                dataWriters = new LinkedList();

                dataWriters.add(((ProcessReport) processor).getDataWriter().getRoot());
                for (Iterator i = map.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    String name = QueryModes.toElementName((String) entry.getKey());
                    if (name.length() == 0)
                        name = "datasource";
                    XmlElementWriter edw = ((ProcessReport) processor).getDataWriter().getRoot().addElement(name);
                    dataWriters.add(edw);
                }
            }
        } catch (TinyException e) {
            throw new DataSourceException(e.getMessage(), e, 0);
        }
    }

    /**
     * Constructor.
     *
     * @param processor process report.
     * @param output    The document we are building.
     * @param updates   the udt/update to apply.
     */
    private DataSourceApplier(ProcessReportAPI processor, Document output, UdtUpdate[] updates) {
        datasourceMap = new HashMap();
        this.updates = updates;
        this.cache = new HashMap();
        chartDrawingRemoval = RemoveParaSetting.REMOVE_NADA;
        this.output = output;
        this.header = output.getHeader();
        this.outputTable = new ElementTable2(output);
        this.processReport = (ProcessReport) processor;
        locale = header.getCharProps().getLang().getLatin().getValue();
        dataSourceTree = new DataSourceTree();

        String val = EvsavoReports.getProperty("default.image.dpi");
        if ((val != null) && (val.length() > 0))
            defaultImageDpi = Integer.parseInt(val);

        elementBuilder.setEnabled(false);

        section = output.getHeader().getSection();
        performLayout = ((ProcessReport) processor).performLayout();
    }

    /**
     * Apply the datasources to the template and return the generated report document.
     *
     * @param datasourceMap   a map of datasources.
     * @param inputDocument   the input document template.
     * @param processReport   the process report.
     * @return a document that is the output of running the report.
     * @throws TagException              if there is an error in the report.
     * @throws DataSourceException       if there is a problem with accessing data from a datasource.
     * @throws IOException               if there is a problem accessing files.
     * @throws TemplateParseException    if the template file is malformed.
     * @throws OutputLimitationException if the output exceeds a limit.
     */
    public static Document applyDatasources(Map datasourceMap, Document inputDocument,
                                            ProcessReportAPI processReport)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException {
        if (logger.isInfoEnabled())
            logger.info("Applying datasources " + Arrays.toString(datasourceMap.keySet().toArray()) + " to document '"
                    + inputDocument.getHeader().getTitle() + "'");

        DocumentValidator.validate(inputDocument);

        Document output = new Document(inputDocument.getHeader());

        DataSourceApplier applier = new DataSourceApplier(datasourceMap, output, processReport);

        if (((ProcessReport) processReport).getDebugHandler() != null) {
            applier.debugBody = new EvsavoDocument(inputDocument);
            DataSourceProvider dsp = (DataSourceProvider) datasourceMap.values().iterator().next();
            applier.debugCommand = ((ProcessReport) processReport).getDebugHandler().datasourceStart(dsp,
                    new DebugDatasourceState(DebugDatasourceState.Variable.factory(dsp.getMap())), null,
                    applier.debugBody, null);
            if (applier.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }

        try {
            BodyIterator iter = new BodyIterator(inputDocument);
            while (iter.hasNext()) {
                Element element = iter.next();

                BodyIterator ret = element.accept(applier, iter, 0);
                if (ret != null)
                    iter = ret;
            }
        } catch (TagException ex) {
            ex.setDocPos(applier.position);

            if ((processReport != null) && (((ProcessReport) processReport).getDebugHandler() != null))
                ((ProcessReport) processReport).getDebugHandler().exceptionHit(ex,
                        new EvsavoDocument.Tag(applier.currentTag),
                        applier.debugBody, new EvsavoDocument(applier.output));
            throw ex;
        } catch (DataSourceException ex) {
            ex.setDocPos(applier.position);

            if ((processReport != null) && (((ProcessReport) processReport).getDebugHandler() != null))
                ((ProcessReport) processReport).getDebugHandler().exceptionHit(ex,
                        new EvsavoDocument.Tag(applier.currentTag),
                        applier.debugBody, new EvsavoDocument(applier.output));
            throw ex;
        }

        if (applier.trackedImports != null)
            ((ProcessReport) processReport).addImportInfo(applier.trackedImports);

        applier.close();

        Document ret = applier.getDocument();
        DocumentValidator.validate(ret);

        return ret;
    }

    /**
     * Called for each element of the template.
     *
     * @param element  The element we are on.
     * @param iterator The iterator we got this element from.
     * @param type     Passed on to the tag handler.
     * @return the iterator to continue with (null to keep the current one).
     * @throws TagException              if there is an error in the report.
     * @throws DataSourceException       if there is a problem with accessing data from a datasource.
     * @throws IOException               if there is a problem accessing files.
     * @throws TemplateParseException    if the template file is malformed.
     * @throws OutputLimitationException if the output exceeds a limit.
     */
    @Override
    public BodyIterator visit(Element element, BodyIterator iterator, int type) throws TagException,
            DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        if (timeoutCounter-- <= 0) {
            processReport.checkTimeout();
            timeoutCounter = timeoutInterval;
        }

        // track nesting of TOC and index fields; tags inside them are copied as text
        if (element instanceof ElementFieldTOC)
            tocDepth++;
        else if (element instanceof ElementFieldIndex)
            indexDepth++;
        else if (element instanceof ElementFieldEnd) {
            ElementField ef = ((ElementFieldEnd) element).getField();
            if (ef instanceof ElementFieldTOC)
                tocDepth--;
            else if (ef instanceof ElementFieldIndex)
                indexDepth--;
        }

        BaseTag tag = (element instanceof BaseTag ? (BaseTag) element : null);
        if (element instanceof TagHolder)
            tag = ((TagHolder) element).getTag();
        if (tag == null)
            return passThrough(element, iterator);

        if ((tocDepth > 0) || (indexDepth > 0)) {
            Element el = new ElementText(tag.safeToText());
            return passThrough(el, iterator);
        }

        lastTag = tag;
        position.pushTagStack(tag);
        tag = resolveTag(tag);

        boolean hasSource = ((datasourceMap != null) && (datasourceMap.keySet().contains(tag.getDatasource())));

        // table level for the tag
        switch (tag.getXmlType()) {
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                tableLevel = tag.getLevel() - 1;
                break;
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                tableLevel = tag.getLevel();
                break;
            default:
                break;
        }

        switch (tag.getXmlType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 25:
                if ((elementBuilder.current()).isActive()) {
                    if ((tag.getXmlType() != 1) && (tag.getXmlType() != 23))
                        elementBuilder.pop();
                    position.popTagStack();
                    return skip(iterator, element, true);
                }
                break;
            default:
                if ((updates == null) && hasSource)
                    break;
                switch (tag.getXmlType()) {
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 24:
                        elementBuilder.push(tag, true);
                        break;
                    default:
                        break;
                }
                position.popTagStack();
                return skip(iterator, element, true);
        }

        if (!tag.isValidated()) {
            datasourceFor(tag.getDatasource()).validateTag(tag);
            datasourceFor(tag.getDatasource()).approveDenyModifySelect(tag);
            tag.setValidated(true);
        }

        if (logger.isDebugEnabled())
            logger.debug("Applying tag " + TextUtils.forLog(tag.toText()));

        if (processReport.getDebugHandler() != null) {
            currentTag = lastTag;
            Checks.verify(processReport.getDebugHandler().isPaused());

            boolean pause = (debugCommand.getExecute() == 1)
                    || processReport.getDebugHandler().isPaused();
            if ((!pause) && (debugCommand.getBreakpointGuids() != null)
                    && (debugCommand.getExecute() == 2))
                for (int i = 0; i < debugCommand.getBreakpointGuids().length; i++) {
                    if (debugCommand.getBreakpointGuids()[i] == lastTag.getGuid()) {
                        pause = true;
                        break;
                    }
                }

            if (pause) {
                Checks.verify(pendingTags.size() != 0);
                String[] names = datasourceNames(pendingTags.size() == 0);
                debugCommand = processReport.getDebugHandler().datasourceBreakpointHit(
                        dataSourceTree.find(tag.getDatasource()).getDatasourceState(dataSourceTree.getNodes()), names,
                        new EvsavoDocument.Tag(lastTag), debugBody, new EvsavoDocument(output));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        if (processReport.getEventHandler() != null) {
            Map attribs = processReport.getEventHandler().processTag(tag.getXmlType(), tag.getAttributes());
            // no changes?
            if (attribs != null) {
                // copy the attributes returned by the event handler ...
                Map copy = new HashMap();
                copy.putAll(attribs);
                // ... and replace the tag's attributes with them
                tag.getAttributes().clear();
                tag.getAttributes().putAll(copy);
            }
        }

        BodyIterator ret;
        try {
            ret = applyTag(element, iterator, type, tag);
        } catch (TagException ex) {
            ex.setFullTag(tag.safeToText());
            throw ex;
        } catch (DataSourceException ex) {
            ex.setFullTag(tag.safeToText());
            throw ex;
        } catch (TemplateParseException ex) {
            ex.setFullTag(tag.safeToText());
            throw ex;
        } catch (OutputLimitationException ex) {
            ex.setFullTag(tag.safeToText());
            throw ex;
        } catch (TinyException ex) {
            throw new DataSourceException(ex.getMessage(), ex, 0);
        }
        position.popTagStack();

        currentSource = null;

        return ret;
    }

    /**
     * Close all datasources and finish the output document.
     *
     * @throws TagException        if there is an error in the report.
     * @throws DataSourceException if there is a problem with accessing data from a datasource.
     */
    @Override
    public void close() throws TagException, DataSourceException {
        if (openMark != null) {
            skip(null, new ElementMarkEnd(openMark), true);
            openMark = null;
        }

        elementBuilder.finish();

        // close the datasource nodes in reverse order
        for (int i = dataSourceTree.size() - 1; i >= 0; i--) {
            dataSourceTree.getNode(i).close();
        }

        if (applyChartML) {
            Document newdoc = new Document(output.getHeader());

            outputTable = new ElementTable2(newdoc);
            boolean inSection = false;
            ElementTextbox eb;
            ElementTable tab;
            Integer num = 0;
            List<List<Element>> slides = new ArrayList<List<Element>>();      // for each slide, the elements

            boolean inTb = false;

            BodyIterator iter = new BodyIterator(output);
            while (iter.hasNext()) {
                Element el = iter.next();
                if (el instanceof ElementSection) {
                    // add the original slide for each slide break
                    if (inSection) {
                        num = 0;
                        for (int jj = 1; jj < slides.size(); jj++) {
                            Element el2;
                            List<Element> elr = slides.get(0);
                            for (Iterator<Element> i = elr.iterator(); i.hasNext(); ) {
                                el2 = i.next();
                                if (el2 instanceof ElementTextbox) {
                                    eb = (ElementTextbox) el2;
                                    if (eb.getSlideBreakNumber() == 0) {
                                        elr = slides.get(jj);
                                        for (Iterator i1 = elr.iterator(); i1.hasNext(); ) {
                                            Element el3 = (Element) i1.next();
                                            outputTable.add(el3);
                                        }
                                    } else {
                                        el2 = el2.duplicate(1, 0);
                                        outputTable.add(el2);
                                    }
                                } else if (el2 instanceof ElementTable) {
                                    tab = (ElementTable) el2;
                                    if (tab.getSlideBreakNumber() == 0) {
                                        elr = slides.get(jj);
                                        for (Iterator i1 = elr.iterator(); i1.hasNext(); ) {
                                            Element el3 = (Element) i1.next();
                                            outputTable.add(el3);
                                        }
                                    } else {
                                        el2 = el2.duplicate(1, 0);
                                        outputTable.add(el2);
                                    }
                                } else {
                                    el2 = el2.duplicate(1, 0);
                                    outputTable.add(el2);
                                }
                            }
                        }
                    }

                    if (((ElementSection) el).getNumSlideBreak() > 0) {
                        inSection = true;
                        num = 0;
                        slides.clear();
                        for (int jj = 0; jj < ((ElementSection) el).getNumSlideBreak() + 1; jj++)
                            slides.add(new ArrayList<Element>());
                    } else {
                        inSection = false;
                        slides.clear();
                    }
                }
                if (!inSection) {
                    el = el.duplicate(1, 0);
                    outputTable.add(el);
                    if (slides.size() > 0)
                        slides.get(0).add(el);
                    continue;
                }

                if (el instanceof ElementTextbox) {
                    eb = (ElementTextbox) el;
                    if (eb.getSlideBreakNumber() > 0) {
                        num = eb.getSlideBreakNumber();
                        slides.get(num).add(el.duplicate(1, 0));
                        while (!(el instanceof ElementTextboxEnd) && iter.hasNext()) {
                            el = iter.next();
                            slides.get(num).add(el.duplicate(1, 0));
                        }
                    } else {
                        el = el.duplicate(1, 0);
                        outputTable.add(el);
                        slides.get(0).add(el);
                        if (((ElementTextbox) el).getSlideBreakNumber() == 0)
                            inTb = true;
                    }
                } else if (el instanceof ElementTable) {
                    tab = (ElementTable) el;
                    if (tab.getSlideBreakNumber() > 0) {
                        num = tab.getSlideBreakNumber();
                        slides.get(num).add(el.duplicate(1, 0));
                        while (!(el instanceof ElementTableEnd) && iter.hasNext()) {
                            el = iter.next();
                            slides.get(num).add(el.duplicate(1, 0));
                        }
                    } else {
                        el = el.duplicate(1, 0);
                        outputTable.add(el);
                        slides.get(0).add(el);
                        if (((ElementTable) el).getSlideBreakNumber() == 0)
                            inTb = true;
                    }
                } else if (!inTb) {
                    el = el.duplicate(1, 0);
                    outputTable.add(el);
                    slides.get(0).add(el);
                } else {
                    el = el.duplicate(1, 0);
                    outputTable.add(el);
                    if ((el instanceof ElementTextboxEnd) || (el instanceof ElementTableEnd))
                        inTb = false;
                }
            }

            // add the original slide for each slide break
            if (inSection) {
                for (int jj = 1; jj < slides.size(); jj++) {
                    Element el2;
                    List<Element> elr = slides.get(0);
                    for (Iterator<Element> i = elr.iterator(); i.hasNext(); ) {
                        el2 = i.next();
                        if (el2 instanceof ElementTextbox) {
                            eb = (ElementTextbox) el2;
                            if (eb.getSlideBreakNumber() == 0) {
                                elr = slides.get(jj);
                                for (Iterator i1 = elr.iterator(); i1.hasNext(); ) {
                                    Element el3 = (Element) i1.next();
                                    outputTable.add(el3);
                                }
                            } else {
                                el2 = el2.duplicate(1, 0);
                                outputTable.add(el2);
                            }
                        } else if (el2 instanceof ElementTable) {
                            tab = (ElementTable) el2;
                            if (tab.getSlideBreakNumber() == 0) {
                                elr = slides.get(jj);
                                for (Iterator i1 = elr.iterator(); i1.hasNext(); ) {
                                    Element el3 = (Element) i1.next();
                                    outputTable.add(el3);
                                }
                            } else {
                                el2 = el2.duplicate(1, 0);
                                outputTable.add(el2);
                            }
                        } else {
                            el2 = el2.duplicate(1, 0);
                            outputTable.add(el2);
                        }
                    }
                }
            }

            output = newdoc;
        }

        if (logger.isDebugEnabled())
            logger.debug("Successfully completed applying datasource to document " + header.getTitle());
    }

    /**
     * Get the output document.
     *
     * @return the output document - the report output.
     */
    private Document getDocument() {
        return output;
    }

    /**
     * Setting for removing paragraphs.
     */
    private static enum RemoveParaSetting {REMOVE_NADA, REMOVE_NO, REMOVE_YES}


  /** macro state handed to the data providers. **/
  public static class EvsavoMacroState implements IMacroState
  {
    private EvsavoEventHandler eventHandler;
    private int xmlType;
    private Map attributes;

    public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler)
    {
      this.eventHandler = eventHandler;
      attributes = new HashMap<>();
      // With a null tag, xmlType stays 0 and the attributes are an empty map.
      if (tag != null)
      {
        xmlType = tag.getXmlType();
        attributes = tag.getAttributes();
      }
    }

    @Override
    public EvsavoEventHandler getEventHandler()
    {
      return eventHandler;
    }

    @Override
    public int getXmlType()
    {
      return xmlType;
    }

    @Override
    public Map getAttributes()
    {
      return attributes;
    }
  }
  /** per-table data attached to the iterator at a table start. **/
  private class TableData
  {
  }
  private Map valueMap;
  /** the report being run. **/
  private ProcessReport report;
  /** our output document. **/
  private Document outputDocument;
  /** the element table where we are adding content. **/
  private ElementTable2 elementTable;
  /** any udts updates to add in. **/
  UdtUpdate[] udtUpdates;
  /** whether we should remove an empty paragraph prior to the next one. **/
  private RemoveParaSetting paraRemoval;
  private int chartRelCount = 0;
  private int childCount = 0;
  private static boolean inForEach = false;
  /** default for use-parent-format when including content. **/
  private static boolean usePictureFormat = false;
  private ElementMarkEnd markEnd;
  /** the active form field element, if any. **/
  private ElementSource availableElement;
  private DocumentPosition rootPosition = new DocumentPosition();
  /** the position currently being tracked (body or chart). **/
  private DocumentPosition currentPosition = rootPosition;
  /** the import elements we are about to add (in order). **/
  private List pendingImports;
  /** stack of import lists, one per file being processed. **/
  private List importStack = new ArrayList();
  /** a bookmark whose end mark is still to be added. **/
  private ElementMark udtMark = null;
  private LinkedList queue;
  private int mode = DataSourceApplier.defaultMode;
  private static String[] stringTable;
  /**
   * Runs the document through a new applier with the given UDT updates.
   * 
   * @param api the report being run.
   * @param document the source document.
   * @param updates the udt updates to apply.
   * @return Returns the output document.
   */
  public static Document applyUdtUpdates(ProcessReportAPI api, Document document, UdtUpdate[] updates) throws DataSourceException,
      IOException, TagException, TemplateParseException, OutputLimitationException
  {
    Document output = new Document(document.getHeader());
    DataSourceApplier applier = new DataSourceApplier(api, output, updates);
    // Each element's accept returns the iterator to continue from, so a tag can consume elements
    // up to its end.
    for (BodyIterator it = new BodyIterator(document); it.hasNext(); )
    {
      BodyIterator ret = it.next().accept(applier, it, 0);
      if (ret != null)
        it = ret;
    }
    applier.close();
    return output;
  }
  /**
   * return just the filenames for the imports.
   * 
   * @param prev if true, the pending imports; otherwise the imports of the current file.
   * @return Returns a list of the file names to import.
   */
  private String[] importFilenames(boolean prev)
  {
    Checks.assertTrue(!prev);
    // The current file's imports are the top of importStack. An empty stack makes get throw.
    List it = prev ? pendingImports : (List) importStack.get(importStack.size() - 1);
    String[] files = new String[it.size()];
    for (int ix = 0; ix < it.size(); ix++)
      files[ix] = ((ImportInfo) it.get(ix)).getFilename();

    return files;
  }
  /**
   * Moves an inline value, evaluate/test or select/url attribute of the tag into its node.
   * 
   * @param tag the tag to clean up
   * @return Returns the cleaned tag.
   */
  private BaseTag normalizeTag(BaseTag tag) throws DataSourceException
  {
    // Precedence is value, then evaluate/test, then select/url. Only one of them is moved into the
    // node.
    switch (tag.getXmlType())
    {
      case 8:
      case 9:
      case 10:
      case 12:
      case 14:
        if (tag.containsAttribute("value") && !inForEach)
        {
          String node = tag.getAttribute("value");
          // A value node always starts with a quote. The quote is added only when missing.
          if (!node.startsWith("'"))
            node = "'" + node;
          tag.getAttributes().remove("value");
          tag.setNode(node);
          break;
        }
        if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !inForEach)
        {
          String key = (tag.containsAttribute("evaluate") ? "evaluate" : "test");
          String node = tag.getAttribute(key);
          // An evaluate/test node always starts with "=". A leading "=" already present is left as
          // it is.
          if (node.startsWith("="))
            Checks.trap();
          else
            node = "=" + node;
          tag.getAttributes().remove(key);
          tag.setNode(node);
          break;
        }
        if (!tag.containsAttribute("select") && !tag.containsAttribute("url"))
          break;

        String key = (tag.containsAttribute("select") ? "select" : "url");
        String node = tag.getAttribute(key);
        // Nodes already starting with a quote or "=" are left as they are.
        if (node.startsWith("'") || node.startsWith("="))
          break;

        // Outside a for-each a select/url attribute stays an attribute.
        if (inForEach)
        {
          // A non-zero query mode marks the node with a leading "!".
          if (provider(tag.getDatasource()).getQueryMode(node, tag) != 0)
            node = "!" + node;
          tag.getAttributes().remove("select");
          tag.setNode(node);
        }
        break;
    }

    return tag;
  }
  /** handle a non-tag element: apply UDT updates, track the position and add it to the output. */
  private BodyIterator processElement(Element element, BodyIterator it) throws TagException, DataSourceException, IOException,
      TemplateParseException, OutputLimitationException
  {
    if (udtUpdates != null)
    {
      byte[] file = null;
      ElementMark eleMark = null;
      ElementContentControl eleCC = null;
      boolean mustReplace = true;
      if (element instanceof ElementMark && ((ElementMark) element).getName().startsWith("_UDT"))
      {
        // the last 32 characters of the bookmark name are the GUID without dashes
        String udt = ((ElementMark) element).getName();
        // The name must hold at least 32 characters, or substring throws. A name that is exactly
        // "_UDT" plus 28 characters is too short.
        StringBuffer guid = new StringBuffer(udt.substring(udt.length() - 32, udt.length()));
        // Dashes go in from the highest index down, so each insert leaves the earlier positions
        // unchanged. 32 hex digits become the 8-4-4-4-12 form of 36 characters.
        guid.insert(20, '-');
        guid.insert(16, '-');
        guid.insert(12, '-');
        guid.insert(8, '-');
        String guidString = guid.toString();
        for (UdtUpdate udtUpdate : udtUpdates)
        {
          if (udtUpdate.getGuid().compareToIgnoreCase(guidString) == 0)
          {
            eleMark = (ElementMark) element;
            file = ((UdtUpdate.Doclet) udtUpdate).getFile();
            break;
          }
        }
      }
      else if (element instanceof ElementContentControl && ((ElementContentControl) element).isUdtFrame())
      {
        String udt = ((ElementContentControl) element).getUdtGuid();
        for (UdtUpdate udtUpdate : udtUpdates)
        {
          if (udtUpdate.getGuid().compareToIgnoreCase(udt) == 0)
          {
            eleCC = (ElementContentControl) element;
            file = ((UdtUpdate.Doclet) udtUpdate).getFile();
            mustReplace = (eleCC.getMode() == 2);
            break;
          }
        }
      }

      if (file != null)
      {
        // Updates are switched off while the doclet is processed so its elements are not matched
        // against the updates again. They are put back at the end of this block.
        UdtUpdate[] father = udtUpdates;
        udtUpdates = null;
        addElement(it, element, true);
        ByteArrayInputStream doclet = new ByteArrayInputStream(file);
        // Bookmark UDTs always pass 1 here. Content-control UDTs pass 1 only when their mode is 2.
        processRtfInclude(it, null, doclet, mustReplace ? 1 : 0, null, null, usePictureFormat, "");
        doclet.close();

        // make sure we get to the end of the UDT
        if (eleMark != null)
        {
          // Skips the original UDT content up to its matching end mark, so only the doclet's
          // content reaches the output. Without a match the iterator runs to the end of the body.
          while (it.hasNext())
          {
            element = it.next();
            if (element instanceof ElementMarkEnd && ((ElementMarkEnd) element).isMatch(eleMark))
              break;
          }
        }
        else if (eleCC != null)
        {
          while (it.hasNext())
          {
            element = it.next();
            if (element instanceof ElementContentControlEnd && ((ElementContentControlEnd) element).isMatch(eleCC))
              break;
          }
        }

        // skip what is left until we are back at the element table's level
        while (it.getNestingLevel() > elementTable.getNestingLevel() && it.hasNext())
          it.next();

        udtUpdates = father;
      }
    }

    // close a pending bookmark before the next element that is not of type 3 or 9
    if (udtMark != null && element.getType() != 3 && element.getType() != 9)
    {
      it = addElement(it, new ElementMarkEnd(udtMark), true);
      udtMark = null;
    }

    switch (element.getType())
    {
      case 20:
        currentPosition.incrementSectionNumber();
        availableElement = null;
        break;

      case 1:
        if (((ElementBreak) element).getBreak() == 1)
          currentPosition.incrementParaNumber();
        break;

      case 6:
        currentPosition.incrementParaNumber();
        break;

      case 2:
        // A stack entry is pushed only when the iterator is deeper than the tracked position.
        // Further rows at the same depth reuse the top entry.
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();
        currentPosition.getTableOn().startRow();
        break;

      case 16:
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();
        currentPosition.getTableOn().endRow();
        break;

      case 15:
        // Only outermost tables (depth 1) advance the table number.
        if (it.getTableDepth() == 1)
          currentPosition.incrementTableNumber();
        if (currentPosition.getTableDepth() < it.getTableDepth())
          currentPosition.pushTableStack();

        // Each table start gets a new TableData, so no data carries over between tables.
        it.setTableData(new TableData());

        break;

      case 17:
        // Pops once the tracked depth is no longer below the iterator's depth.
        if (currentPosition.getTableDepth() >= it.getTableDepth())
          currentPosition.popTableStack();
        break;

      case 36:
        currentPosition.pushImportStack((ElementImportStart) element);
        break;

      case 37:
        currentPosition.popImportStack();
        break;

      case 21:
        // restart paragraphs for chart
        chartPosition.restartHeader();
        // Positions are tracked on chartPosition until type 22 switches back to rootPosition.
        currentPosition = chartPosition;

        elementBuilder.startChart(false);

        availableElement = null;
        break;
      case 22:
        currentPosition = rootPosition;

        elementBuilder.endChart();

        availableElement = null;
        break;
    }

    // if requested, drop an empty trailing paragraph before a new one.
    if (element instanceof ElementPara)
    {
      // A REMOVE_YES request drops the last element only when it is an empty paragraph. The
      // setting is reset after every paragraph, so a request applies to one paragraph only.
      if ((paraRemoval == RemoveParaSetting.REMOVE_YES) && (!elementTable.getCurrentList().isEmpty())
          && (elementTable.getCurrentList().getLast() instanceof ElementPara)
          && ((ElementPara) elementTable.getCurrentList().getLast()).isEmpty())
      {
        elementTable.getCurrentList().removeLast();
        elementBuilder.getCurrent().setLastPara((ElementPara) null);
      }

      paraRemoval = RemoveParaSetting.REMOVE_NADA;
    }

    return addElement(it, element, true);
  }
  /**
   * process a command.
   * 
   * @param element the current element to add.
   * @param c_ the current place in the element array
   * @param rowLevel the level of the row the tag is in or 0
   * @param tag the command
   * @return Returns the new position in the element array.
   * @throws DataSourceException on data source related problems.
   */
  private BodyIterator processTag(Element element, BodyIterator c_, int rowLevel, BaseTag tag) throws TagException, DataSourceException,
      IOException, TemplateParseException, OutputLimitationException, TinyException
  {
    switch (tag.getXmlType())
    {
      case 1:
        return processChartTag(c_, tag);

      case 2:
      case 3:
      case 4:
      case 22:
      case 25:
        return processChartPart(c_, tag, rowLevel);

      case 20:
        return processGauge(c_, (GaugeTag) tag);

      case 6:
        {
          ForEachTag feTag = (ForEachTag) tag;
          // filling a form list box: collect the entries instead of running the for-each
          if ((availableElement instanceof ElementListBox)
              && (((ElementListBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
          {
            ElementListBox frxList = (ElementListBox) availableElement;
            // This break marks where the loop's output starts in the element table.
            elementTable.add(new ElementBreak(1));
            List<String> listEntries = new ArrayList<String>();
            DataSourceIterator loop = dataSourceTree.getProvider(tag.getDatasource()).iterator(feTag, dataSourceTree.getNodeStack());
            elementBuilder.startForEach(feTag, false, false);
            int level = feTag.getLevel();
            while (loop.hasNext())
            {
              DataSourceNode sourceCurrent = (DataSourceNode) loop.next();
              dataSourceTree.pushNode(sourceCurrent, tag.getDatasource());
              BodyIterator it1 = c_.childIterator();
              while (it1 != null && it1.hasNext())
              {
                Element element1 = it1.next();
                if (element1 instanceof BaseTag)
                {
                  // Only tags in the loop body are visited. Other elements are not added.
                  it1 = element1.accept(this, it1, level);
                }
              }

              dataSourceTree.popNode();
              sourceCurrent.close();

              // now pull off the element table and get the value
              StringBuffer result = new StringBuffer();
              Checks.trap();
              // Walks back to the break added before the loop and gathers this row's text.
              // insert(0) keeps the original order, e.g. "A" then "B" read backwards still gives
              // "AB".
              while (elementTable.getCurrentList().size() > 0)
              {
                Element ele2 = elementTable.getLastElement();
                if (ele2 instanceof ElementBreak)
                  break;
                if (ele2 instanceof ElementText)
                  result.insert(0, ((ElementText) ele2).getText());
                elementTable.removeLastElement();
              }
              // Rows that produced no text add no list entry.
              if (result.length() > 0)
                listEntries.add(result.toString());
            }
            elementBuilder.endForEach();
            loop.close();
            // Removes the break marker added before the loop.
            elementTable.removeLastElement();
            // now send back the entries
            frxList.setListEntries((String[]) listEntries.toArray(new String[listEntries.size()]));

            // search for end of 'for each'
            while (c_.hasNext())
            {
              Element element1 = c_.next();
              BaseTag tag1 = (element1 instanceof BaseTag ? (BaseTag) element1 : null);
              if (element1 instanceof TagHolder)
                tag1 = ((TagHolder) element1).getTag();
              // The loop ends at a tag of xmlType 2 at the same level as the for-each. Nested
              // loops at other levels are passed over.
              if ((tag1 != null) && (tag1.getXmlType() == 2) && (tag1.getLevel() == level))
              {
                skipPastTag(c_);
                loop.close();
                return c_;
              }
            }
            Checks.trap();
            return c_;
          }
          return processForEach(c_, feTag);
        }

      case 8:
        // filling a form check box: set it from the condition
        if ((availableElement instanceof ElementCheckBox)
            && (((ElementCheckBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
        {
          ElementCheckBox frxCC = (ElementCheckBox) availableElement;
          Checks.trap();

          // The macro state is acquired only for the provider call and released right after it.
          EvsavoMacroState state = acquireMacroState();
          boolean res = dataSourceTree.getProvider(tag.getDatasource()).isIf((IfTag) tag, dataSourceTree.getNodeStack(), state);
          releaseMacroState(state);

          BodyIterator it1 = skipToEnd(tag, c_, false);
          // now add the Element
          frxCC.setChecked(res);
          return it1;
        }
        return processIf(c_, (IfTag) tag);

      case 21:
        return processSwitch(c_, (SwitchTag) tag);

      case 23:
        return processCase(c_, (CaseTag) tag);

      case 12:
        // filling a form text box: the output becomes its default text
        if ((availableElement instanceof ElementTextBox)
            && (((ElementTextBox) availableElement).getName().equals(tag.getAttribute("nickname"))))
        {
          ElementTextBox frxText = (ElementTextBox) availableElement;
          Checks.trap();

          // first, mark current place in text
          String origText = "";
          // Records the text already there so the text added by processOut can be split off from
          // it.
          Element eleText = elementTable.getCurrentList().getLast();
          if (eleText instanceof ElementText)
            origText = ((ElementText) eleText).getText();

          BodyIterator it1 = processOut(c_, (OutTag) tag);

          // now extract the new text
          eleText = elementTable.getCurrentList().getLast();
          if (eleText instanceof ElementText)
          {
            ElementText ele = (ElementText) eleText;
            // text that was there before stays; what was added becomes the default text.
            if ((origText.length() > 0) && (ele.getText().startsWith(origText)))
            {
              frxText.setDefaultText(ele.getText().substring(origText.length()));
              ele.setText(ele.getText().substring(0, origText.length()));
            }
            else
            {
              frxText.setDefaultText(ele.getText());
              elementTable.getCurrentList().removeLast();
            }
          }
          else
            Checks.trap();

          return it1;
        }

        if (tag.getAttribute("type").equals("BITMAP"))
          return processBitmap(c_, (OutTag) tag);

        if (!tag.getAttribute("type").equals("TEMPLATE") && !isIncludeType(tag.getAttribute("type")))
          // let standard code handle it
          return processOut(c_, (OutTag) tag);

        Checks.assertTrue(!tag.getAttribute("type").equals("TEMPLATE"));

        EvsavoMacroState state = acquireMacroState();
        InputDataContainer nextFile = dataSourceTree.getProvider(tag.getDatasource()).getOutStream((OutTag) tag, dataSourceTree.getNodeStack(), state);
        releaseMacroState(state);
        InputStream rtfStream = nextFile.getInputStream();
        String fileEncoding = nextFile.getEncoding();
        // a non-empty stream is flagged for the display test
        String fakeStream = null;
        // fakeStream is non-null only for a non-null stream with bytes available. Without a
        // display attribute, an empty stream is tested with "notEmpty" and a non-empty one with
        // "".
        if ((rtfStream != null) && (rtfStream.available() != 0))
          fakeStream = "fake";
        String display = (tag.containsAttribute("display") ? tag.getAttribute("display") : (fakeStream == null ? "notEmpty" : ""));
        // A non-null result from checkDisplay returns without including the stream.
        if (checkDisplay(display, fakeStream, c_, tag.getDatasource()) != null)
          return c_;

        addTagInfo(tag, null);
        // process the file
        return processRtfInclude(c_, null, rtfStream, 2, null, fileEncoding, tag.containsAttribute("use-parent-format") ? tag
            .getAttribute("use-parent-format").equals("true") : usePictureFormat, tag.getDatasource());

      case 11:
        return processQuery(c_, (QueryTag) tag);

      case 14:
        return processSet(c_, (SetTag) tag);

      case 15:
        return processChart(c_, (ChartTag) tag, element instanceof ElementChart ? (ElementChart) element : null);

      case 9:
        return processImport(c_, (ImportTag) tag);

      case 10:
        return processLink(c_, (LinkTag) tag);

      case 24:
        return processDrillDown(c_, (DrillDownTag) tag);

      case 26:
        return processBookmark(c_, (BookmarkTag) tag);

      default:
        // Any xmlType not handled above is rejected.
        throw new TagException(13, "tag type: " + tag.getXmlType(), tag);
    }
  }

    /* The header for the document being "built". */
    private DocHeader docHeader;
    /** Stack of the elements being built; the top is the current container. */
    private ElementTable2 elementTable2;
    /** If true, char elements are duplicated when the data source tree is nested. */
    private boolean duplicateChars;
    /**
     * true if when we encountered end foreach of last row, so we may pop it off (if all cells were empty).
     */
    private boolean dropLastRow = false;
    /** The end mark matching the last renamed table-of-contents bookmark. */
    private ElementMarkEnd tocMarkEnd;
    private Document document;
    /** The last named graphic, equation or object element. */
    private ElementSource namedSource;
    private static int counter;
    /**
     * Process a paragraph, table or chart - called by corresponding visit* methods.
     *
     * @param iter when to start reading the data source from.
     * @param elementSource Element source being applied against.
     * @param flush if true then accumulated text is added before this element.
     * @return the passed iterator.
     */
    private BodyIterator processElement(BodyIterator iter, Element elementSource, boolean flush){
        // A pending merge is cleared by the next element whatever it is, so it applies only to the
        // element directly after it.
        if (this.elementBuilder.getBuildState()!= null && this.elementBuilder.getBuildState().isMergePending()) {
            this.elementBuilder.getBuildState().setMergePending(false);

            if (elementSource.getType() == 15) {
                /* we are merging into the same table. */
                Element element1 = this.elementTable2.peek();
                if (element1 != null && element1 instanceof ElementTable && elementSource.equals(element1)) {
                    ElementTable elementTable = (ElementTable) element1;
                    // On a merge the incoming table is not added, and the table already on top of
                    // the stack carries on instead.
                    this.elementTable2.mergeTable(elementTable);
                    return iter;
                }
            }
        }

        /* if text is waiting to be attached, add it now so it is not merged with what follows. */
        if (flush)
            flushText();

        switch (elementSource.getType()) {
            case 2: {
                boolean adjustWidth = false;
                if (worksheet != null)
                    adjustWidth = iter.getCellIndex() != elementTable2.getCurrentRow().getNumCells();
                elementSource = this.assignCell(elementSource, adjustWidth);

                /* the spreadsheet cell's width might not match source cell width - if not take width of spreadsheet cell. */
                if (adjustWidth) {
                    ElementCell cell = (ElementCell) elementSource;
                    int spreadNum = elementTable2.getCurrentRow().getColIndex(elementTable2.getCurrentRow().getNumCells());
                    // The new width is the sum of the worksheet columns the cell spans. For
                    // example, a cell starting at column 3 with a horizontal merge of 2 takes the
                    // widths of columns 3 and 4.
                    int last = spreadNum + cell.getNumHorzMerge();
                    // When the span reaches past the last worksheet column, the cell keeps its
                    // source width.
                    if (last < worksheet.getNumCols()) {
                        int len = 0;
                        for (int col = spreadNum; col < last; col++) {
                            if (col >= worksheet.getNumCols()) {
                                Checks.trap();
                                break;
                            }
                            len += worksheet.getCol(col).getWidth();
                        }
                        cell.getProps().getWidth().getWidth().setValue(len);
                        cell.getProps().getWidth().setWidthTwips(len);
                    }
                }
                this.elementBuilder.getCurrent().clearBuffer(); /* no longer need the buffer after this point */
                break;
            }

            case 3:
                /* an identical char already on top is not added again */
                Element element0 = this.elementTable2.peek();
                // An equal char already on top is skipped and a different one is replaced, so only
                // one char is ever kept at the top of the stack.
                if (element0 instanceof ElementChar){
                    if (element0.equals(elementSource))
                        return iter;

                    this.elementTable2.pop(); /* clear TOS */
                }

                /* we do not add in char after the table or elsewhere that it is undefined */
                if (iter.getParent() == null && this.elementTable2.getDepth() < 2) {
                    Checks.trap();
                    return iter;
                }

                /* if the data source tree is nested, we duplicate it. */
                if (duplicateChars && this.dataSourceTree.getLevel() > 1)
                    elementSource = elementSource.duplicate(1, 0);
                this.elementBuilder.getCurrent().setChar((ElementChar) elementSource);
                break;

            case 15:
                // The flag is reset for every table so that a flag left by an earlier table cannot
                // delete a row here.
                dropLastRow = false;
                if (docHeader.isExcelTemplate() || docHeader.isPowerPointTemplate()) {
                    ElementTable table = (ElementTable) elementSource;
                    /* a last row that holds only an end foreach tag may be removed once the table is complete. */
                    if (table.getNumRows() > 0 ) {
                        ElementRow row = table.getLastRow();
                        if (row.getNumCells() == 0)
                            dropLastRow = true;
                        else {
                            Body body = row.getCell(0).getBody();
                            // The row also qualifies when its first cell body has exactly three
                            // elements with an end foreach tag last. In PowerPoint it qualifies
                            // when the first cell starts with a paragraph of two elements whose
                            // second is an end foreach tag.
                            if (body.size() == 3 && body.get(2) instanceof EndForEachTag)
                                dropLastRow = true;
                            else {
                                if (docHeader.isPowerPointTemplate() && body.size() > 0 && body.get(0) instanceof ElementPara) {
                                    ElementPara para = (ElementPara) body.get(0);
                                    if (para.getElementBody().size() == 2 && para.getElementBody().get(1) instanceof EndForEachTag)
                                        dropLastRow = true;
                                }
                            }
                        }
                    }
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 5:
            case 16:
            case 29:
            case 31:
                elementSource = elementSource.duplicate(1, 0);
                if (elementSource instanceof ElementSource) {
                    namedSource = (ElementSource) elementSource;
                    /* if graphic without name, we can ignore it - it's not bound anyway. */
                    if (namedSource.getName()==null || namedSource.getName().length()==0)
                        namedSource=null;
                }
                break;

            case 6:
                if (logger.isDebugEnabled())
                    logger.debug("Completed paragraph " + elementBuilder.getCurrent().getDebugText());

                if (logger.isDebugEnabled())
                    elementBuilder.getCurrent().clearDebugText();

                /* the new paragraph takes the header of the document we are building */
                elementSource = elementSource.duplicate(1, 0);
                this.elementBuilder.getCurrent().setPara((ElementPara) elementSource);
                this.elementBuilder.getCurrent().getPara().getProps().setHeader(docHeader);

                /* drop trailing char elements from the current body */
                Body body = this.elementTable2.getCurrentBody();
                // At least one element is always left in the body, even if it is a char.
                while (body.size() > 1 && body.getLast().getType() == 3)
                    body.removeLast();

                /* renumber the list index when numbering is active. */
                if (this.elementBuilder.getCurrent().getPara().getListIndex().isSet()){
                    BuildState numberer = this.elementBuilder.getBuildState();
                    ListIndexProperty index = this.elementBuilder.getCurrent().getPara().getListIndex();

                    // Renumbering needs a build state in renumbering mode, a list index that is
                    // not off, and a numbered list in the document header.
                    if (numberer != null && numberer.isRenumbering() && !index.isOff()
                        && this.docHeader.getListByIndex(index.getValue()).isNumbered()) {
                        int newIndex = numberer.renumber(this.docHeader, this.elementBuilder.getCurrent().getPara().getListIndex().getValue());
                        this.elementBuilder.getCurrent().getPara().getListIndex().setValue(newIndex);
                    }
                }
                break;

            case 9:
                if (logger.isDebugEnabled())
                    this.elementBuilder.getCurrent().appendDebugText(((ElementText) elementSource).getText());
                Element element = this.elementTable2.peek();
                // Consecutive text is appended to the text on top of the stack instead of adding a
                // second element.
                if (element instanceof ElementText){
                    /* if TOS is ElementText, just append this to that. */
                    ((ElementText)element).append(((ElementText)elementSource).getText());
                    return iter;
                }
                if (this.elementTable2.isInCell()){ /* when it is a cell, clear a non-text value before assigning */
                    ElementCell cell = this.elementTable2.getCurrentCell();
                    Checks.trap();
                    if (!cell.isEmpty() && !cell.isJustText()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 17: {
                /* set the first/last cell flags and fix vertical merges whose parent is not in this table. */
                Map<ElementCell, ElementCell> firstMerged = new HashMap<>();
                ElementTable table = this.elementTable2.getCurrentTable();
                for (int row = 0; row < table.getNumRows(); row++) {
                    ElementRow elementRow = table.getRow(row);
                    for (int col = 0; col < elementRow.getNumCells(); col++) {
                        ElementCell cell = elementRow.getCell(col);
                        cell.setFirstCell(col == 0);
                        cell.setLastCell(col == elementRow.getNumCells() - 1);
                        if (cell.isFirstVertMerged()) {
                            firstMerged.put(cell, cell);
                        }
                        // Parents are recorded only as the scan reaches them. A child whose parent
                        // was not seen earlier in this table is detached: it takes the parent's
                        // horizontal span and is given a paragraph followed by a char.
                        if (cell.isChildVertMerged() && firstMerged.get(cell.getVertMergeParent()) == null) {
                            ElementCell vertMergeParent = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(vertMergeParent.getNumHorzMerge());
                            ElementPara para = new ElementPara(docHeader);
                            cell.addBody(para);
                            cell.addBody(new ElementChar(para));
                        }
                    }
                }
                /* columns added past the worksheet's columns take the width of their source column. */
                if (worksheet != null) {
                    for (int row = 0; row < table.getNumRows(); row++) {
                        ElementRow elementRow = table.getRow(row);
                        if (elementRow.getNumCells() > worksheet.getNumCols()) {
                            // Only the columns from the table's column count up to the row's cell
                            // count are set.
                            for (int col = table.getNumColumns(); col < elementRow.getNumCells(); col++) {
                                ElementCell cell = elementRow.getCell(col);
                                // A source column past the worksheet's columns has no width to
                                // copy, so that column is left unchanged.
                                if (cell.getSourceCell().x >= worksheet.getNumCols()) {
                                    Checks.trap();
                                } else {
                                    ElementWorksheet.ColWidth colWidth = worksheet.getCol(cell.getSourceCell().x);
                                    worksheet.setCol(col, colWidth.getType(), colWidth.getWidth());
                                }
                            }
                        }
                    }
                }
                /* remove the trailing end foreach row if all its cells are empty. */
                if (dropLastRow && table.getNumRows() > 0) {
                    ElementRow lastRow = table.getLastRow();
                    for (int i = 0; i < lastRow.getNumCells(); i++) {
                        Body cellBody = lastRow.getCell(i).getBody();
                        // A cell blocks the removal unless its body is empty or has exactly two
                        // elements starting with a paragraph.
                        if (cellBody.size() != 0 && (cellBody.size() != 2 || !(cellBody.getFirst() instanceof ElementPara))) {
                            dropLastRow = false;
                            break;
                        }
                    }
                    if (dropLastRow) {
                        table.deleteRows(table.getNumRows() - 1, 1);
                        // The flag is cleared after use so the next table starts with no pending
                        // removal.
                        dropLastRow = false;
                    }
                }
                DocumentValidator.checkTable(docHeader, table);
                break;
            }

            case 19:
                if (docHeader.isExcelTemplate()) {
                    ElementCell cell = this.elementTable2.getCurrentCell();
                    if (cell.isJustText()) {
                        ElementText text = (ElementText) ((ElementPara) cell.getBody().getFirst()).getElementBody().getLast();
                        StringBuilder sb = text.getBuffer();
                        // In an Excel template, a cell holding only text that starts with '='
                        // becomes a formula, and the last element of its body is removed.
                        if (sb.length() > 0 && sb.charAt(0) == '=') {
                            cell.setFormula(text.getText());
                            cell.getBody().removeLast();     	/* remove template */
                        }
                    }
                }
                this.elementBuilder.getCurrent().clearBuffer(); /* no longer need the buffer after this point */
                break;

            case 20:
                elementSource = new ElementSection((ElementSection) elementSource, false);
                // This is kept so that later header elements can update the headers of the section
                // being built.
                section = (ElementSection) elementSource;
                break;
            case 28:
                elementSource = new ElementWorksheet((ElementWorksheet) elementSource, false);
                worksheet = (ElementWorksheet) elementSource;
                section = worksheet;
                break;
            case 21:
                ElementHeader header = (ElementHeader) elementSource;
                section.getHeader(header.getHeaderInd()).assignMeta(header.getHeader());
                break;

            case 23:
                elementSource = elementSource.duplicate(1, 0);
                ElementMark mark = (ElementMark) elementSource;
                /* TOC values need to be unique */
                if (mark.getName().startsWith("_Toc")){
                    // Each renamed start mark gets a new random suffix. Its matching end is built
                    // now from the renamed mark so the pair keeps the same name.
                    mark.setName("_Toc" + Math.abs(random.nextInt()));
                    tocMarkEnd = new ElementMarkEnd(mark);
                }
                break;

            case 24:
                if (tocMarkEnd!=null && ((ElementMarkEnd) elementSource).getMark().getName().startsWith("_Toc")){
                    // The first _Toc end mark after a renamed start is replaced by the saved end,
                    // and the saved end is then cleared. All other end marks are duplicated.
                    elementSource = tocMarkEnd;
                    tocMarkEnd = null;
                    break;
                }
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 39:
            case 41:
            case 43:
            case 48:
                elementSource = elementSource.duplicate(1, 0);
                break;

            case 46:
                elementSource = elementSource.duplicate(1, 0);
                break;

            default:
                /* It might be the same as the original, so we only duplicate it for a nested DataSourceTree. */
                if (this.dataSourceTree.getLevel() > 1)
                    elementSource = elementSource.duplicate(1, 0);
                break;
        }
        // The type is checked again after the add because the element added may differ from the
        // one passed in.
        this.elementTable2.add(elementSource);

        switch (elementSource.getType()) {
            case 17:
                /* we need to do these here, as they are only fully known after being built. */
                Element element1 = this.elementTable2.peek();
                ElementTable table = (ElementTable) element1;
                // The map is keyed by the parent's reference id, and each later child overwrites
                // the earlier one, so only the last child of each parent remains.
                Map<Object, ElementCell> maps = new HashMap<Object, ElementCell>();
                for (int row = 0; row < table.getNumRows(); row++) {
                    ElementRow elementRow = table.getRow(row);
                    for (int cell = 0; cell < elementRow.getNumCells(); cell++) {
                        ElementCell elementCell = elementRow.getCell(cell);
                        if (elementCell.isFirstVertMerged()){
                            // For example, a parent with two children below it ends with a count
                            // of 3: one for itself and one for each child.
                            elementCell.setNumVertMerged(1);
                        } else if (elementCell.isChildVertMerged()){
                            ElementCell cell2 = elementCell.getVertMergeParent();
                            cell2.setNumVertMerged(cell2.getNumVertMerged()+1);  /* one more than last one was */
                            maps.put(cell2.getReferenceId(), elementCell);
                            // Every child is first marked as not last, and the loop below sets the
                            // flag on the last one only.
                            elementCell.setLastVertMerged(false);
                        }
                    }
                }
                /* the last child found for each parent is the last merged cell. */
                for (ElementCell cell : maps.values())
                    cell.setLastVertMerged(true);
                break;

            default:
                break;
        }

        return iter;
    }
    /**
     * Add any accumulated text to the current element and clear the buffer.
     */
    private void flushText(){
        StringBuilder buffer = this.elementBuilder.getCurrent().getBuffer();
        // A null or empty buffer adds nothing, so no empty text element is created.
        if (buffer != null && buffer.length() > 0){
            this.elementTable2.add(new ElementText(buffer));
            this.elementBuilder.getCurrent().clearBuffer(); /* clear the buffer */
        }
    }
    /**
     * Gauge tags are not supported; always throws.
     * @param iter when to start reading the data source from.
     * @param element the head (start) gauge tag.
     */
    private BodyIterator processGauge(BodyIterator iter, GaugeTag element)
            throws TagException, IOException, DataSourceException {
        logger.error("processGauge: The gauge tag not supported.");
        throw new DataSourceException("The gauge tag is no longer supported.", 25);
    }
    /**
     * Process the chart at the current location.
     * @param iter when to start reading the data source from.
     * @param element the head (start) chart tag.
     * @param elementChart the ChartML version (if any). Note: this can be null!
     */
    private BodyIterator processChart(BodyIterator iter, ChartTag element, ElementChart elementChart)
            throws TagException, IOException, DataSourceException, TemplateParseException, TinyException {
        ChartDataSet data = this.dataSourceTree.getDataSource(element.getDatasource()).getData(element, this.dataSourceTree.getContext(), locale);
        // Each title resolves separately, so any of them can be literal text, a select result, or
        // null when the attribute is absent.
        data.setTitles(attributeValue(element, "chart-title"),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 0)),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 1)),
            attributeValue(element, BaseTag.indexProperty("label-axis{0}", 2)));

        // apply the template's ChartML to the data set.
        if (elementChart != null) {
            data.applyChartML(elementChart, docHeader);
        }

        this.applyTag(element, null);
        // From here on the data set is closed whenever the method leaves, by either return or
        // exception.
        try {
            // with charts as charts, use the actual openxml chart if it is not too big
            if (elementChart != null) {
                elementChart = elementChart.duplicate(1, 0);

                try {
                    boolean processDocxChart = true;
                    if (processReport instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI)processReport).isChartsAsCharts()) {
                        int cnt = 0;
                        // 3D max points is 4000; 2D max points is 32000; max total points is 256000; max graph count is 255.
                        if (data.graphs().length > 0) {
                            if (data.graphs().length <= 255) {
                                for (int num = 0; num < data.graphs().length; num++) {
                                    boolean is3d = element.is3D(num);
                                    int points = 0;

                                    Iterator<ChartSeries> it = data.graphs()[num].getSeries();
                                    while (it.hasNext()) {
                                        points += it.next().getPlotPoints().length;
                                    }

                                    // A 3D graph may have at most 4000 points and a 2D graph at
                                    // most 32000. One graph over its limit turns off the ChartML
                                    // path for the whole chart.
                                    if ((is3d && points > 4000) || (!is3d && points > 32000)) {
                                        processDocxChart = false;
                                        break;
                                    }
                                    cnt += points;
                                    // Points are also summed over all graphs. For example, nine 2D
                                    // graphs of 30000 points each pass the per-graph limit but
                                    // total 270000, which is over 256000, so the classic chart is
                                    // built instead.
                                    if (cnt > 256000) {
                                        processDocxChart = false;
                                        break;
                                    }
                                }
                            }
                            else {
                                // More than 255 graphs also falls back to the classic chart.
                                processDocxChart = false;
                                Checks.trap();
                            }

                            // With no graphs at all the flag stays true, so the template ChartML
                            // is used without being formatted against the data.
                            if (processDocxChart) {
                                // bad ChartML throws here and the classic chart is used.
                                elementChart.setChartXmlString(ChartFormatter.format(elementChart.getChartXmlString(), (ChartTag) elementChart.getTag(), data, docHeader.getTemplateOfficeVersion()));
                            }
                        }
                    }
                    else {
                        // Any report that is not a ProcessOpenXmlAPI with charts-as-charts set
                        // always uses the classic chart.
                        processDocxChart = false;
                    }

                    if (processDocxChart) {
                        elementChart.setDocxDrawingElement(ChartFormatter.formatDrawing(elementChart.getDocxDrawingElement(), null));
                        elementChart.setPopulated(true);
                        return processElement(iter, elementChart, true);
                    }
                }
                catch (TinyException e) {
                    // on an exception, log it and use the classic tags to generate the chart.
                    Checks.trap();
                    logger.warn("processChart", e);
                    // Clearing the XML still leaves the duplicated chart as the ChartML passed to
                    // the chart builder below, so the classic chart keeps taking its settings from
                    // it.
                    elementChart.setChartXmlString(null);
                }
            }

            // An explicit width or height above zero is used as given. Zero, a negative value or a
            // missing attribute means the size is computed below.
            int width = element.containsAttribute("width") ? Integer.parseInt(element.getAttribute("width")) : 0;
            int height = element.containsAttribute("height") ? Integer.parseInt(element.getAttribute("height")) : 0;

            if (width <= 0) {
                int iLineWidth;
                if (this.elementTable2.isInCell())
                    if (docHeader.isExcelTemplate())
                        iLineWidth = (int) (this.elementTable2.getCurrentRow().getProps().getWidth().getWidthTwips()/2);
                    else
                        // set width to line width of cell - width of padding.
                        iLineWidth = this.elementTable2.getCurrentCell().getProps().getWidth().getWidthTwips() - this.elementTable2.getCurrentTable().getProps().getPadding().getLeft().getValue() - this.elementTable2.getCurrentTable().getProps().getPadding().getRight().getValue();
                else
                    // set width to line width of paragraph
                    iLineWidth = this.elementBuilder.getCurrent().getPara().getLineWidth(this.docHeader.getSection(), -1, null, null, null, true);
                // no less than 4 inches (in twips)
                width = Math.max(iLineWidth, 4 * 1440);
            }
            if (height <= 0) {
                // no less than 3/4 of width
                if (this.elementTable2.isInCell())
                // set height to depth of cell - height of padding.
                    height = Math.max(Math.abs(this.elementTable2.getCurrentRow().getProps().getHeight().getValue()) - this.elementTable2.getCurrentTable().getProps().getPadding().getTop().getValue() - this.elementTable2.getCurrentTable().getProps().getPadding().getBottom().getValue(), width * 3 / 4);
                else
                    height = width * 3 / 4;
            }

            DrawingReferences chartML = elementChart;
            if (chartML == null) {
                try {
                    chartML = ChartFormatter.convertToChartML(element, data, docHeader.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagTxt = null;
                    try {
                        tagTxt = element.toText();
                    } catch (TagException te) {
                        // ignore
                    }
                    // A failed conversion of a classic tag has no fallback, so it is rethrown
                    // unchecked with the tag text. That text stays null if the tag cannot be
                    // written out.
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagTxt);
                }
            }

            ChartBuilder cb = ProcessReport.getChartProvider();
            // Without a chart provider no chart can be drawn, so this is reported as a tag error.
            if (cb == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            ElementPict pict = this.createPict(cb.buildChart(chartML, data, width, height, this.locale, docHeader.getTheme(), docHeader), null, 1, null, 600);
            if (docHeader.isExcelTemplate()){
                pict.getWrap().setValue((byte) 110);
                pict.getzIndex().setValue(1);
            } else {
                // use the z-index of the template chart, if any.
                int zIndex = (elementChart == null ? 0 : elementChart.getzIndex().getValue());
                pict.getzIndex().setValue(zIndex);
            }
            return processElement(iter, pict, true);
        } finally {
            data.close();
        }
    }
    /** Get specified attribute or null. */
    private String attributeValue(ChartTag tag, String name) throws DataSourceException {
        if (!tag.containsAttribute(name))
            return null;
        String val = tag.getAttribute(name).trim();
        // A value without "${" is returned trimmed as a literal. Otherwise the whole value is
        // resolved as a select against the tag's data source.
        if (val.indexOf("${") == -1)
            return val;

        // ok, there is a ${ so it is a select
        Object obj = ChartDataImpl.convertSelect(this.dataSourceTree.getDataSource(tag.getDatasource()), tag.getDatasource(), val, this.dataSourceTree.getContext(), "", this.locale);

        if (obj != null)
            return obj.toString();

        Checks.trap(); /* this means that the select returned nothing */
        return null;
    }

  private int conversion = defaultConversion;
  private net.evsavo.document.element.ElementSource source;
  private TableBuilder table;
  private LinkedList writers;
  /**
   * Adds an element for the tag to the data XML being built, if a data mode is set.
   * @param tag Output field.
   * @param value Some kind of value, or null if not available.
   * @return the new element, or null if no data mode is set.
   * @throws TinyException If there is an error processing the DOM.
   */
  private net.evsavo.util.xml.XmlElementWriter add(BaseTag tag, String value)
    throws DataSourceException, TinyException
  {
    if (processReport.getDataMode() == 0)
      return null;

    String str = tag.getAttribute("nickname");
    // Surrounding square brackets are stripped, so "[Total]" becomes "Total". The length must
    // exceed 1, so a lone "[" is kept.
    if ((str.length() > 1) && (str.charAt(0) == '[') && (str.charAt(str.length() - 1) == ']'))
      str = str.substring(1, str.length() - 1);
    str = QueryModes.friendlyName(str);   // get friendly name
    // Falls back to the tag's node name, so the element always gets a name.
    if ((str == null) || (str.length() == 0))
      str = tag.tagNodeName();
    // The new element goes under the last writer in dataWriters, which must not be empty.
    net.evsavo.util.xml.XmlElementWriter newElement = ((net.evsavo.util.xml.XmlElementWriter)dataWriters.getLast()).addElement(str);
    // Bit 4 copies every tag attribute and takes precedence over bit 2, which records only the
    // node as "select".
    if ((processReport.getDataMode() & 4) != 0) {
      for (Map.Entry entry : (Set<Map.Entry>)tag.getAttributes().entrySet())
        newElement.addAttribute((String)entry.getKey(), (String)entry.getValue());
    }
    else if ((processReport.getDataMode() & 2) != 0) {
      Checks.verify();
      newElement.addAttribute("select", tag.getNode());
    }

    // Bit 1 adds the value as text. A null value leaves the element empty, but it is still
    // returned.
    if (((processReport.getDataMode() & 1) != 0) && (value != null))
      newElement.setText(value);
    return newElement;
  }
  private ElementMarkEnd assignMark;
  /**
   * Write the selected output of an Out! tag.
   * @param body Body we are working on.
   * @param tag OutTag.
   * @return The new body.
   * @throws DataSourceException If there is a problem with getting the result or a specific
   * data source is required but cannot be found.
   * @throws TagException If there is a problem with the query or a tag related problem.
   */
  private BodyIterator processOut(BodyIterator body, OutTag tag)
    throws DataSourceException, TagException, TinyException
  {
    Object obj = null;
    NumberFormatter.Display display = null;

    boolean makeStatic = true;
    boolean excelTemplate = header.isExcelTemplate();
    int cellPos = table.getCellPos();

    String pattern = "";
    if (tag.containsAttribute("format"))
      pattern = tag.getAttribute("format");
    if ((pattern == null) || (pattern.length() == 0))
      pattern = tag.containsAttribute("pattern") ? tag.getAttribute("pattern") : "";

    // This applies only in an Excel template inside a cell with no pattern given. The pattern
    // comes from the cell's number format; if that has no format string, a TIME tag gets "hh:mm:ss
    // a" and everything else "General".
    if (((pattern == null) || (pattern.length() == 0)) && (excelTemplate) && (cellPos != -1)) {
      pattern = header.getWorkbook().findNumberFormat(table.getCell(cellPos).getProps().getNumFormat().getValue());
      if (pattern.length() > 0)
        ;
      else if ((tag.containsAttribute("type")) && (tag.getAttribute("type").equals("TIME")))
        pattern = "hh:mm:ss a";
      else
        pattern = "General";
    }

    // Process the tag. If we catch a DataSourceException, we rethrow it but set the tag first (if not set).
    try {
      // An empty node selects nothing. obj and display stay null, and only the paragraph handling
      // and meta, condition or debug output below run.
      if (tag.getNode().length() > 0) {
        EvsavoMacroState state = acquireMacroState();
        if ((tag.getAttribute("equation") != null) && (tag.getAttribute("equation").length() > 0)) {
          // If the equation fails, the warning is logged and the value is read from the data
          // source as if no equation were given.
          try {
            obj = MacroEvaluator.evaluate(state, tag.getAttribute("equation"), null,
              dataSourceTree.getDataSource(tag.getDatasource()), dataSourceTree.getParameters(), locale);
          }
          catch (Exception ex) {
            logger.warn("processOut", ex);
            Checks.verify();
            obj = dataSourceTree.getDataSource(tag.getDatasource()).getOut(tag, dataSourceTree.getParameters(), locale, state);
          }
        }
        else
          obj = dataSourceTree.getDataSource(tag.getDatasource()).getOut(tag, dataSourceTree.getParameters(), locale, state);
        releaseMacroState(state);

        // The data XML gets the raw value formatted with no pattern, before unboxing or number
        // conversion.
        if (processReport.getDataMode() != 0)
          add(tag, tag.formatText(obj, null, locale, false, false).getText());

        if (obj != null) {
          obj = EvsavoWrapper.unbox(obj);
          String pattern2 = pattern;
          // When the tag has a pattern attribute and the pattern is SHORT, MEDIUM, LONG or FULL,
          // formatText gets null. The pattern itself keeps that name for the cell number format
          // below.
          if ((tag.containsAttribute("pattern")) && ((pattern.equals("SHORT")) || (pattern.equals("MEDIUM")) ||
            (pattern.equals("LONG")) || (pattern.equals("FULL"))))
            pattern2 = null;
          display = tag.formatText(obj, pattern2, locale, false, false);
          if (logger.isDebugEnabled())
            logger.debug("formatText(" + obj + ", " + pattern2 + ", " + locale + ")");

          // The conversion runs after display is built. The shown text uses the tag's own pattern,
          // and the cell's number format uses the converted one.
          if (pattern.length() > 0)
            pattern = OutTag.convertFormat(pattern);

          if (cellPos != -1) {
            ElementCell cell = table.getCell(cellPos);
            // A cell that already has content gets no typed value: it is cleared and set to type
            // 0. makeStatic stays true, so the output is inserted as text.
            if (!cell.isEmpty()) {
              cell.setValue(null);
              cell.setCellType(0);
            }
            else {
              int fmt = cell.getProps().getNumFormat().getValue();
              if (excelTemplate) {
                // A new number format is added only when the workbook has no format string for the
                // cell's current format and the pattern is not empty or "General".
                if ((header.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0) &&
                  (pattern.length() > 0) && (!pattern.equals("General")))
                  fmt = header.getWorkbook().addNumberFormat(pattern);
                // A pattern containing '@' is a text format, so the cell type becomes 0. Otherwise
                // a String value is parsed as a number in the locale and reformatted with the
                // pattern, so the cell can hold a number.
                boolean numpattern = pattern != null && pattern.indexOf('@') == -1;
                if (!numpattern)           // text format
                  cell.setCellType(0);
                else if (!(obj instanceof String))  // nothing to convert
                  ;
                else {  // see if we can convert to number
                  Number num = QueryModes.parseNumber((String)obj, locale);
                  if (num != null) {
                    obj = num;
                    display = tag.formatText(obj, pattern, locale, false, false);
                  }
                }
              }
              else {
                if (pattern.length() > 0)
                  fmt = header.getWorkbook().addNumberFormat(pattern);
              }

              boolean typed = (tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0);
              // With no pattern, the type attribute picks the format, and CURRENCY adds a dollar
              // pattern to the workbook. Untyped Dates and Numbers get default formats, and
              // anything else keeps the cell's current format.
              if (pattern.length() == 0) {
                if (typed) {
                  if (tag.getAttribute("type").equals("NUMBER"))
                    fmt = 3;
                  else if (tag.getAttribute("type").equals("CURRENCY"))
                    fmt = header.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                  else if (tag.getAttribute("type").equals("PERCENT"))
                    fmt = 10;
                  else if (tag.getAttribute("type").equals("BOTH"))
                    fmt = 22;
                  else if (tag.getAttribute("type").equals("DATE"))
                    fmt = 14;
                  else if (tag.getAttribute("type").equals("TIME"))
                    fmt = 21;
                }
                else {
                  if (obj instanceof Date)
                    fmt = 14;
                  else if (obj instanceof Number)
                    fmt = 2;
                }
              }

              // The props are replaced with a copy before the format changes, so the previous
              // props object is not modified. Nothing is copied when the format is unchanged.
              if (fmt != cell.getProps().getNumFormat().getValue()) {
                cell.setProps(new ElementCellProps(cell.getProps()));
                cell.getProps().getNumFormat().setValue(fmt);
              }

              // Only Numbers and Dates are stored as cell values. Anything else leaves the value
              // null and the cell type 0.
              cell.setValue(null);
              if ((obj instanceof Number) || (obj instanceof Date)) {
                cell.setValue(obj);
                // A cell already of type 2 keeps its type.
                if (cell.getCellType() != 2) {
                  if (obj instanceof Number)
                    cell.setCellType(1);
                  else
                    cell.setCellType(6);
                }
                // In an Excel template a Number or Date stays only in the cell unless the cell
                // type is 0. A typed tag still writes text when the pattern attribute is set, or
                // the pattern is empty or contains '@'. Outside templates makeStatic stays true,
                // so the text is always written.
                makeStatic = (!excelTemplate) || (cell.getCellType() == 0);
                if ((!makeStatic) && (typed)) {
                    if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                        makeStatic = true;
                    else
                        makeStatic = pattern == null || pattern.length() == 0 || pattern.indexOf('@') != -1;
                }
              }
              else
                cell.setCellType(0);
              // When the value lives only in the cell, the builder state text is set instead of
              // inserting body text. Condition tags skip this because applyConditionalFormatting
              // writes their text.
              if ((!makeStatic) && (!tag.containsAttribute("condition")))
                elementBuilder.getState().setText(display.getText());
            }
          }
        }
      }
    }
    catch (DataSourceException ex) {
      // The tag is set on the exception only when none is set yet, so one recorded earlier is
      // kept.
      if (ex.getTag() == null)
        ex.setProperties(tag);
      logger.warn("processOut", ex);
      throw ex;
    }

    ElementPara para = elementBuilder.getState().getPara();
    ElementChar elchar = elementBuilder.getState().getChar();

    ElementPara para2 = null;
    ElementChar elchar2 = null;
    // When the table has no current paragraph, copies of the current paragraph and character
    // format are added and made current. A matching paragraph end is added after the output.
    if (table.getPara() == null) {
      para2 = para.duplicate(0, 0);
      elchar2 = elchar.duplicate(3, 0);
      table.add(para2);
      table.add(elchar2);
      elementBuilder.getState().set(para2);
      elementBuilder.getState().set(elchar2);
    }

    // See if this is a meta data tag.
    BodyIterator temp = processMetaTag(tag.getAttribute("display"), (display == null) ? null : display.getText(), body, tag.getDatasource());
    // Meta tags take precedence over condition formatting, which takes precedence over the debug
    // message and plain text.
    if (temp != null)
      body = temp;
    else if (tag.containsAttribute("condition"))
      body = applyConditionalFormatting(body, tag, ((display == null) ? "" : display.getText()), obj);
    else if ((display == null) && (processReport.isDebugMode()))
      body = insertElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
    else {
      // Text is written only when static and not empty. A color from the formatter first inserts a
      // copy of the current character format with that fore color.
      if ((makeStatic) && (display != null) && (display.getText().length() > 0)) {
        if (display.getColor() != null) {
          ElementChar elchar3 = elementBuilder.getState().getChar();
          if (elchar3 != null)
            elchar3 = new ElementChar(elchar3);
          else
            elchar3 = new ElementChar(elementBuilder.getState().getPara());
          elchar3.getForeColor().setValue(display.getColor());
          insertElement(body, elchar3, false);
        }
        body = insertText(body, display.getText());
      }
    }
    // The copies are made current again before the paragraph is closed.
    if (para2 != null) {
      elementBuilder.getState().set(para2);
      elementBuilder.getState().set(elchar2);
      table.insert(new ElementParaEnd(para2));
    }

    return body;
  }
  /**
   * Write the text using the formatting of the matching entries of the tag's "condition" attribute.
   * Entries are separated by ";;" and each is "condition::actions::stop", with actions separated by "//".
   * @param body Body we are working on.
   * @param tag OutTag.
   * @param text Formatted output.
   * @param value Value the text was formatted from.
   * @return The new body.
   */
  private BodyIterator applyConditionalFormatting(BodyIterator body, OutTag tag, String text, Object value)
  {
    // Any exception is logged and the plain text is written with no formatting. This covers a
    // fontsize that is not a number and an empty alignment argument.
    try {
      if (!tag.containsAttribute("condition"))
        return body;
      String[] conditions = StringSplitter.split(tag.getAttribute("condition").trim(), ";;");
      if (conditions.length == 0)
        return body;

      // format starts from the current character state. Inside a cell, format and original are
      // taken from the first character element in the cell body, if there is one.
      ElementChar format = new ElementChar(elementBuilder.getState().getChar());
      ElementChar original = null;
      ElementCell cell = null;
      boolean propsCopied = false;
      if (table.isInCell())
        cell = table.getCell(table.getCellPos());
      if (cell != null) {
        cell.dupProps();
        // use the first character format in the cell
        BodyIterator it = new BodyIterator(cell.getBody());
        while (it.hasNext()) {
          Element element = it.next();
          if (element instanceof ElementChar) {
            format = (ElementChar)element.duplicate(3, 0);
            original = (ElementChar)element.duplicate(3, 0);
            break;
          }
        }
      }
      else
        original = new ElementChar(elementBuilder.getState().getChar());

      for (int cnt = 0; cnt < conditions.length; cnt++) {
        String[] parts = StringSplitter.split(conditions[cnt].trim(), "::");
        // An entry that does not split into exactly three parts ends processing and returns the
        // body as it was. A well-formed entry looks like
        // "value>100::bold!!yes//forecolor!!red::true".
        if (parts.length != 3)
          return body;
        String test = parts[0].trim();
        String actions = parts[1].trim();
        String stop = parts[2].trim();
        EvsavoMacroState state = acquireMacroState();
        boolean matched = MacroEvaluator.evaluateBoolean(test, null, dataSourceTree.getDataSource(tag.getDatasource()),
          dataSourceTree.getParameters(), locale, state);
        releaseMacroState(state);
        // The actions of every matching entry apply in order, so later ones override earlier ones.
        // This goes on until a matching entry has a stop part of "true", in any case.
        if (matched) {
          String[] actionList = StringSplitter.split(actions.trim(), "//");
          for (int cnt2 = 0; cnt2 < actionList.length; cnt2++) {
            String action = actionList[cnt2].trim();
            // Each action is name!!argument, and the argument is everything after the "!!", so
            // "format!!0.00" gives "0.00". A format action changes only the text, not the
            // character format.
            if (action.startsWith("format!!")) {
              text = tag.formatText(value, action.substring("format".length() + "!!".length()), locale, false,
                false).getText();
            }
            else if (action.startsWith("italic!!")) {
              String arg = action.substring("italic".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getItalicByRegion(0).setValue(true);
              else if (arg.equalsIgnoreCase("no"))
                format.getItalicByRegion(0).setValue(false);
            }
            else if (action.startsWith("bold!!")) {
              String arg = action.substring("bold".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getBoldByRegion(0).setValue(true);
              else if (arg.equalsIgnoreCase("no"))
                format.getBoldByRegion(0).setValue(false);
            }
            else if (action.startsWith("underline!!")) {
              String arg = action.substring("underline".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getUnderline().getType().setValue(1);
              else if (arg.equalsIgnoreCase("no"))
                format.getUnderline().getType().setValue(0);
              else if (arg.equalsIgnoreCase("double"))
                format.getUnderline().getType().setValue(2);
              // This runs even when the argument is not yes, no or double.
              format.getUnderline().setValFromType();
            }
            else if (action.startsWith("forecolor!!")) {
              String arg = action.substring("forecolor".length() + "!!".length());
              format.getForeColor().setValue(arg);
            }
            else if (action.startsWith("backcolor!!")) {
              String arg = action.substring("backcolor".length() + "!!".length());
              format.getBackColor().setValue(arg);
            }
            else if (action.startsWith("strikethrough!!")) {
              String arg = action.substring("strikethrough".length() + "!!".length());
              if (arg.equalsIgnoreCase("yes"))
                format.getStrikeThrough().setValue(1);
              else if (arg.equalsIgnoreCase("no"))
                format.getStrikeThrough().setValue(0);
              else if (arg.equalsIgnoreCase("double"))
                format.getStrikeThrough().setValue(2);
            }
            else if (action.startsWith("fontsize!!")) {
              // For example "10.5" gives 21, and "10.7" also gives 21 because the cast truncates.
              double size = Double.parseDouble(action.substring("fontsize".length() + "!!".length()));
              // font size is stored in half points
              format.getFontSize().setValue((int)(2.0 * size));
            }
            else if (action.startsWith("fontname!!")) {
              String arg = action.substring("fontname".length() + "!!".length());
              format.getFont().setAllFonts(arg);
              header.addFont(new FontAttributes(arg));
            }
            else if (action.startsWith("cellcolor!!")) {
              // Cell actions are ignored outside a cell. The props are copied at most once per
              // call, and all later cell actions write into that same copy.
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("cellcolor".length() + "!!".length());
                // An argument starting with "=" is evaluated as a macro, and the string form of
                // its result is used as the color.
                if (arg.startsWith("=")) {
                  EvsavoMacroState state2 = acquireMacroState();
                  arg = MacroEvaluator.evaluate(state2, arg, null, dataSourceTree.getDataSource(tag.getDatasource()),
                    dataSourceTree.getParameters(), locale).toString();
                  releaseMacroState(state2);
                }
                cell.getProps().getBackground().getColorPattern().setValue(arg);
                cell.getProps().getBackground().getColorBackground().setValue(arg);
                cell.getProps().getBackground().setBackPattern(0);
                cell.getProps().getBackground().setShadingPercent(10000);
                cell.getProps().getBackground().setValFromType();
              }
            }
            else if (action.toLowerCase().startsWith("border!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("border".length() + "!!".length()));
                cell.getProps().getBorder().getTop().setConditional(border);
                cell.getProps().getBorder().getBottom().setConditional(border);
                cell.getProps().getBorder().getLeft().setConditional(border);
                cell.getProps().getBorder().getRight().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("topborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("topborder".length() + "!!".length()));
                cell.getProps().getBorder().getTop().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("bottomborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("bottomborder".length() + "!!".length()));
                cell.getProps().getBorder().getBottom().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("leftborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("leftborder".length() + "!!".length()));
                cell.getProps().getBorder().getLeft().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("rightborder!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                int border = parseBorderStyle(action.substring("rightborder".length() + "!!".length()));
                cell.getProps().getBorder().getRight().setConditional(border);
              }
            }
            else if (action.toLowerCase().startsWith("bordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("bordercolor".length() + "!!".length());
                cell.getProps().getBorder().getTop().getColor().setValue(arg);
                cell.getProps().getBorder().getBottom().getColor().setValue(arg);
                cell.getProps().getBorder().getLeft().getColor().setValue(arg);
                cell.getProps().getBorder().getRight().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("topbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("topbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getTop().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("bottombordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("bottombordercolor".length() + "!!".length());
                cell.getProps().getBorder().getBottom().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("leftbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("leftbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getLeft().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("rightbordercolor!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("rightbordercolor".length() + "!!".length());
                cell.getProps().getBorder().getRight().getColor().setValue(arg);
              }
            }
            else if (action.toLowerCase().startsWith("alignment!!")) {
              if (cell != null) {
                if (!propsCopied) {
                  cell.setProps(new ElementCellProps(cell.getProps()));
                  propsCopied = true;
                }
                String arg = action.substring("alignment".length() + "!!".length());
                // Only the first character of the argument is used. An empty argument throws and
                // falls through to the catch below.
                cell.getProps().getAlignment().setValue(arg.toCharArray()[0]);
              }
            }
            else if (action.toLowerCase().startsWith("vertalignment!!") && cell != null) {
              if (!propsCopied) {
                cell.setProps(new ElementCellProps(cell.getProps()));
                propsCopied = true;
              }
              String arg = action.substring("vertalignment".length() + "!!".length());
              cell.getProps().getVerticalAlignment().setValue(arg.toCharArray()[0]);
            }
          }
          if (stop.equalsIgnoreCase("true"))
            break;
        }
      }

      // The changed format goes in before the text only if it differs from the original. The
      // original follows the text to restore it, unless no character element was found in the
      // cell.
      if (!format.equals(original))
        body = insertElement(body, format, true);
      body = insertText(body, text);
      if (original != null)
        body = insertElement(body, original, true);
      return body;
    }
    catch (Exception ex) {
      logger.warn("applyConditionalFormatting", ex);
      return insertText(body, text);
    }
  }
  /**
   * Convert a border style name to its border type.
   * @param style border style name.
   * @return the border type, or -1 if the name is not known.
   */
  private int parseBorderStyle(String style)
  {
    // Names are compared ignoring case. "nil" and "none" both return 12, and any name not listed
    // returns -1.
    if (!style.equalsIgnoreCase("nil") && !style.equalsIgnoreCase("none")) {
      if (style.equalsIgnoreCase("none"))
        return 0;
      if (style.equalsIgnoreCase("single"))
        return 1;
      if (style.equalsIgnoreCase("thick"))
        return 2;
      if (style.equalsIgnoreCase("double"))
        return 4;
      if (style.equalsIgnoreCase("thin"))
        return 5;
      if (style.equalsIgnoreCase("inset"))
        return 6;
      if (style.equalsIgnoreCase("outset"))
        return 7;
      if (style.equalsIgnoreCase("triple"))
        return 8;
      if (style.equalsIgnoreCase("dot"))
        return 9;
      if (style.equalsIgnoreCase("small_dash"))
        return 10;
      if (style.equalsIgnoreCase("dash"))
        return 11;
      return -1;
    }
    return 12;
  }

    /**
     * If we are doing an attribute tag, this is the tag for it.
     */
    private BaseTag attributeTag;
    /**
     * The debug document we are creating if in debug mode, or null if not in debug mode.
     */
    private EvsavoDocument debugDocument;
    private RemoveParaSetting removeParaSetting;
    private int chartRelFile = 0;
    private boolean elementAdded;
    private static TextModeSetting textModeSetting;
    private static boolean usePicture;
    private net.evsavo.document.element.ElementSource elementSource;
    /**
     * Used to hold position information for debugging and error messages when processing the document.
     */
    private DocumentPosition documentPosition = new DocumentPosition();
    /**
     * The recording/playback data source, if any.
     */
    private RecorderDataSource recorderDataSource;
    /**
     * List with information about the imports.
     */
    private List importInfos;
    private List stateList = new ArrayList();
    /**
     * The last bookmark created.
     */
    private ElementMark bookmarkMark = null;
    private LinkedList writerStack;
    private static int selectDefault;
    private int selectMode = selectDefault;
    private static String[] dataKeys;
    private static class TagStart {
		ElementPara paragraph = null;
		ElementChar character = null;

        public TagStart() {
            paragraph = null;
            character = null;
        }
    }
    public enum LinkType {
        LINK_NONE,
        LINK_GOOD,
        LINK_EMPTY
    }
    /**
     * Finds the last paragraph in the body two levels up and the first character-format element
     * inside it, so restoreTagStart can recreate that formatting after a tag's contents are
     * skipped. The backward scan stops at a table. Fields left null mean nothing was found. If
     * depth is below 2, this first moves to the parent and clears the started flag, which changes
     * the element table even for a lookup.
     */
    private TagStart findTagStart() {
        ListIterator iterator;
        TagStart tagStart = new TagStart();

        // not deep enough to look at the enclosing body - step out to the parent first
        if (elementTable.getDepth() < 2) {
            elementTable.moveTo(elementTable.getParent());
            elementTable.setStarted(false);
        }
        if (elementTable.getDepth() >= 2) {
            net.evsavo.document.Body body = elementTable.getBody(elementTable.getDepth() - 2);
            for (iterator = body.listIterator(body.size()); iterator.hasPrevious(); ) {
                Element o = (Element) iterator.previous();

                if (o instanceof ElementPara) {
                    tagStart.paragraph = (ElementPara) o;
                    Iterator charIterator = tagStart.paragraph.getElementBody().iterator();
                    while (charIterator.hasNext()) {
                        o = (Element) charIterator.next();
                        if (o instanceof ElementChar) {
                            tagStart.character = (ElementChar) o;
                            break;
                        }
                    }
                    break;
                }

                if (o instanceof ElementTable) {
                    Checks.trap();
                    break;
                }
            }
        } else {
            Checks.trap();
        }

        Checks.verify((tagStart.paragraph == null) || (tagStart.character == null));
        return tagStart;
    }
    /**
     * Only acts when nothing was added since the tag (getAdded is null). Unknown and mark elements
     * are passed over because they do not begin content. A paragraph, content control or table at
     * the front means the body already opens with a block, so nothing is inserted there.
     * Afterwards it either steps out to a container parent or adds copies of the saved paragraph
     * and character at the current position.
     */
    private void restoreTagStart(BodyIterator bodyIterator, TagStart tagStart) {
        if (tagStart.paragraph != null && (elementTable.getAdded() == null)) {
            net.evsavo.document.Body body = elementTable.getCurrentBody();
            // find where the first real content of the body starts, -1 if it already starts with a block element
            int found = body.size();
            ListIterator<Element> iterator = body.listIterator();
            Element element;
            while (iterator.hasNext()) {
                element = iterator.next();
                if (element instanceof ElementUnknown)
                    continue;
                if (element instanceof ElementMark)
                    continue;
                if (element instanceof ElementPara) {
                    found = -1;
                    break;
                }
                if (element instanceof ElementContentControlBase) {
                    found = -1;
                    break;
                }
                if (element instanceof ElementTable) {
                    found = -1;
                    break;
                }
                Checks.trap();
                // nextIndex() after next() is one past the element just read, so the duplicated
                // paragraph and character go in after the first leading non-block element.
                found = iterator.nextIndex();
                break;
            }

            if (found >= 0) {
                Checks.trap();
                element = bodyIterator.current();
                Checks.verify(element instanceof ElementPsuedoEnd);
                if (element != null && !(element instanceof ElementPara)) {
                    Checks.trap();
                    body.add(found, tagStart.paragraph.duplicate(3, 0));
                    ((ElementPara) body.get(found)).getElementBody().add(tagStart.character.duplicate(3, 0));
                }
            }
        }

        if (elementTable.getAdded() == null) {
            if (elementTable.getParent() instanceof net.evsavo.document.ElementContainer) {
                elementTable.moveTo(elementTable.getParent());
                elementTable.setStarted(false);
            } else {
                elementTable.add(tagStart.paragraph.duplicate(3, 0));
                elementTable.add(tagStart.character.duplicate(3, 0));
            }
        }
    }
    /**
     * Skip the contents of a tag and restore the paragraph the tag started in.
     *
     * @param bodyIterator Iter at the tag.
     * @param tag          The tag we are processing.
     * @return The body iterator we should use after we are done.
     */
    private BodyIterator skipTag(BodyIterator bodyIterator, BaseTag tag) {
        // findTagStart must run before updateLevel and skipToEnd, because both move the element
        // table and the paragraph to restore is the one in force where the tag began.
        TagStart tagStart = findTagStart();
        boolean levelChanged = updateLevel(bodyIterator);
        skipToEnd(tag, bodyIterator, levelChanged);
        elementBuilder.pop();
        // Size greater than one keeps the bottom writer, so only nested debug nodes are ever
        // removed.
        if ((writerStack != null) && (writerStack.size() > 1))
            writerStack.removeLast();

        restoreTagStart(bodyIterator, tagStart);
        return bodyIterator;
    }
    /**
     * Process the end of the tag on top of the element builder.
     *
     * @param bodyIterator  Iter at the end tag.
     * @param tag           The tag we are processing.
     * @param iteratorLevel The level of the iterator.
     * @return The body iterator we should use after we are done (null if tag was at or below the iterator level).
     */
    private BodyIterator processEndTag(BodyIterator bodyIterator, BaseTag tag, int iteratorLevel) {
        // xml types 10 and 24 close a link
        if ((elementBuilder.peek().getTag().getXmlType() != 10) && (elementBuilder.peek().getTag().getXmlType() != 24)) {
            if (elementBuilder.peek().getTag().getXmlType() != 6)
                if (!elementTable.isSuspended())
                    updateLevel(bodyIterator);
            if ((elementBuilder.peek().getTag().getXmlType() == 8) || (elementBuilder.peek().getTag().getXmlType() == 1) || (elementBuilder.peek().getTag().getXmlType() == 21)) {
                elementBuilder.pop();
                if ((writerStack != null) && (writerStack.size() > 1))
                    writerStack.removeLast();
            }
            // Returning null tells the caller that this end tag is at or below the level it is
            // iterating, so that loop should stop.
            if (tag.getLevel() <= iteratorLevel)
                return null;

            // Nothing was added since the tag and the parent is a paragraph, so step out of it.
            // Otherwise the following content would land inside that paragraph.
            if ((elementTable.getAdded() == null) && !(bodyIterator.current() instanceof net.evsavo.document.ElementContainer) && !(bodyIterator.current() instanceof ElementTable) &&
                    (elementTable.getParent() instanceof ElementPara)) {
                elementTable.moveTo(elementTable.getParent());
                elementTable.setStarted(false);
            }
            return bodyIterator;
        }


        // Only LINK_GOOD inserted an ElementLink, so only it gets a matching ElementLinkEnd. An
        // empty link has nothing to close. The type is then reset to LINK_NONE, which processLink
        // requires before another link can open.
        if (elementBuilder.getState().getLinkType() == LinkType.LINK_GOOD) {
            insertElement(bodyIterator, new ElementLinkEnd(), true);
        }

        elementBuilder.pop();
        elementBuilder.getState().setLinkType(LinkType.LINK_NONE);

        return bodyIterator;
    }
    private BodyIterator processQuery(BodyIterator bodyIterator, QueryTag tag) throws DataSourceException, TagException, TinyException {
        try {
            dataSourceTree.getNode(tag.getDatasource()).addQuery(tag, dataSourceTree.getContext());
            updateLevel(bodyIterator);
            addDebugNode(tag, null);
        } catch (DataSourceException e) {
            logger.warn("processQuery", e);
            throw e;
        }


        return bodyIterator;
    }
    private BodyIterator processSet(BodyIterator bodyIterator, SetTag tag) throws DataSourceException, TagException,
            TinyException {
        try {
            EvsavoMacroState macroState = acquireMacroState();
            dataSourceTree.getNode(tag.getDatasource()).addSet(tag, dataSourceTree.getContext(), macroState);
            releaseMacroState(macroState);

            addDebugNode(tag, null);

            updateLevel(bodyIterator);
        } catch (DataSourceException e) {
            logger.warn("processSet", e);
            throw e;
        }

        return bodyIterator;
    }
    private BodyIterator processIf(BodyIterator bodyIterator, IfTag tag) throws DataSourceException, TagException,
            TinyException {
        boolean value;
        try {
            EvsavoMacroState macroState = acquireMacroState();
            value = dataSourceTree.getNode(tag.getDatasource()).isIf(tag, dataSourceTree.getContext(), macroState);
            releaseMacroState(macroState);
        } catch (DataSourceException e) {
            logger.warn("processIf", e);
            throw e;
        }

        TagStart tagStart = findTagStart();

        boolean levelChanged = updateLevel(bodyIterator);
        net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
        if (debugNode != null) {
            debugNode.addAttribute("value", value ? "true" : "false");
            writerStack.add(debugNode);
        }

        if (value) {
            elementBuilder.push(tag, false);
            // When the current element is itself a paragraph, drop the paragraph just added so it
            // is not doubled.
            if ((elementTable.getAdded() instanceof ElementPara) && (bodyIterator.current() instanceof ElementPara))       // remove paragraph we may have added
                elementTable.removeAdded();
            return bodyIterator;
        }

        // Record the builder level before skipping. The debug writer is popped only if skipToEnd
        // left the builder at the same level.
        int oldElementBuilderLevel = elementBuilder.getState().getLevel();
        skipToEnd(tag, bodyIterator, levelChanged);
        if ((writerStack != null) && (writerStack.size() > 1) && (oldElementBuilderLevel == elementBuilder.getState().getLevel()))
            writerStack.removeLast();

        restoreTagStart(bodyIterator, tagStart);
        Checks.verify((1 == elementTable.getDepth()) && (bodyIterator.current() instanceof ElementText));

        return bodyIterator;
    }
    /**
     * Start a link at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator of the object to link.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If already inside a link.
     * @throws DataSourceException If problem getting the link.
     */
    private BodyIterator processLink(BodyIterator bodyIterator, LinkTag tag) throws TagException, DataSourceException,
            TinyException {

        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processLink", e);
            throw e;
        }

        net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
        if (debugNode != null) {
            debugNode.addAttribute("value", url);
        }

        // The debug node is written before this check, so a nested link still appears in debug
        // output before the exception.
        if (elementBuilder.getState().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, tag);

        // A null url is treated as empty, which yields LINK_EMPTY rather than an error.
        if (url == null)
            url = "";
        String type = tag.getAttribute("type");
        boolean internal = ((type != null) && type.equals("bookmark"));
        if (internal)
            url = toBookmarkName(url);
        // The tag is still pushed so processEndTag can pop it, but no ElementLink is inserted.
        if (url.length() == 0) {
            elementBuilder.getState().setLinkType(LinkType.LINK_EMPTY);
            elementBuilder.push(tag, false);
            return bodyIterator;
        }

        bodyIterator = insertElement(bodyIterator, new ElementLink(url, (internal ? 1 : 0)), true);
        elementBuilder.getState().setLinkType(LinkType.LINK_GOOD);
        elementBuilder.push(tag, false);

        return bodyIterator;
    }
    /**
     * Start a drill-down link at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator of the object to link.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If problem processing the tag.
     * @throws DataSourceException If the node does not exist or no drill-down template is set.
     */
    private BodyIterator processDrillDown(BodyIterator bodyIterator, DrillDownTag tag) throws TagException, DataSourceException {
        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processLink", e);
            throw e;
        }

        // In debug mode a missing node inserts a visible message and falls back to the tag's node
        // name. Otherwise it throws.
        if (url == null) {
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
            url = tag.getNode();
        }

        ProcessReport.DrillDownTemplate info = processReport.getDrillDownInfo();
        if (info == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        // A url with no colon is taken as relative and resolved against the drill-down template
        // directory.
        if (url.indexOf(":") == -1) {
            // not a full url - resolve it against the drill-down template directory
            url = SystemWrapper.resourceName(info.getTemplateDir(), url, 24);
        } else {
            Checks.verify(url.indexOf("http") != -1);
        }

        // Builds "wddp:/" + encoded url + "?" + pipe name "=" + encoded guid, followed by
        // "&props=" when variables are given. Each "name:value" pair ends with ';', the last one
        // included, and a token without ':' is skipped.
        StringBuffer buf = new StringBuffer("wddp:/");
        if ((url.length() > 0) && ((url.charAt(0) == '/') || (url.charAt(0) == '\\')))
            url = "file://" + url;
        buf.append(UrlEncoding.encode(url)).append('?');
        buf.append(info.getPipeName()).append('=').append(UrlEncoding.encode(info.getGuid()));

        String nodes = tag.getAttribute("variables");
        if ((nodes != null) && (nodes.length() > 0)) {
            buf.append("&props=");
            QueryModes.EscapeStringTokenizer tokenizer = new QueryModes.EscapeStringTokenizer(nodes, ";");
            while (tokenizer.hasMoreTokens()) {
                String nvalue = tokenizer.nextToken();
                int split = nvalue.indexOf(':');
                if (split == -1) {
                    Checks.trap();
                    continue;
                }
                buf.append(UrlEncoding.encode(nvalue.substring(0, split))).append(':');
                // The value goes through psuedoOut, has "=", ":" and ";" escaped, and is then
                // url-encoded. On any failure the raw value is appended without encoding.
                try {
                    buf.append(UrlEncoding.encode(QueryModes.escape(psuedoOut(nvalue.substring(split + 1), tag.getDatasource(), false), "=:;")));
                } catch (Exception e) {
                    buf.append(nvalue.substring(split + 1));
                }
                buf.append(';');
            }
        }

        bodyIterator = insertElement(bodyIterator, new ElementLink(buf.toString(), 2), true);
        elementBuilder.getState().setLinkType(LinkType.LINK_GOOD);
        elementBuilder.push(tag, false);

        return bodyIterator;
    }
    /**
     * Insert a bookmark at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator to place the bookmark at.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If problem processing the tag.
     * @throws DataSourceException If problem getting the bookmark name.
     */
    private BodyIterator processBookmark(BodyIterator bodyIterator, BookmarkTag tag)
            throws DataSourceException, TagException {
        String name;
        try {
            name = dataSourceTree.getNode(tag.getDatasource()).getLink(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processBookmark", e);
            throw e;
        }

        // A null name inserts a message in debug mode. Otherwise nothing is inserted and the
        // iterator is returned unchanged.
        if (name == null) {
            if (processReport.isDebugMode())
                return insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        } else {

            // Word is more restricted on bookmark names so we have to fix this one
            name = toBookmarkName(name);
            // A name that reduces to empty is not inserted. bookmarkMark holds only the last
            // bookmark created.
            if (name.length() > 0) {
                bookmarkMark = new ElementMark(name);
                bodyIterator = insertElement(bodyIterator, bookmarkMark, true);
            }
        }

        return bodyIterator;
    }
    /**
     * Letters and digits are kept, spaces become underscores and everything else is dropped,
     * including existing underscores. Leading digits are then removed and the result is cut to 40
     * characters. Example: " 12 Sales-Q3 " trims to "12 Sales-Q3", maps to "12_SalesQ3", and ends
     * as "_SalesQ3". A warning is logged whenever the result differs from the trimmed input.
     */
    private String toBookmarkName(String name) {

        // Word naming restrictions:
        // 1. Name can not exceed 40 characters.
        // 2. Only letters, digits and underscores.
        // 3. Must not start with a digit.
        String trimmed = name.trim();
        StringBuffer str =  new StringBuffer();
        for (int i = 0; i < trimmed.length(); i++) {
            char c=trimmed.charAt(i);
            if (Character.isLetterOrDigit(c))
                str.append(c);
            else
                if (c==' ')
                    str.append('_');
        }
        while ((str.length()>0) && Character.isDigit(str.charAt(0)))
            str.deleteCharAt(0);

        if (str.length()>40)
            name=str.substring(0, 40);
        else
           name=str.toString();

        if (!name.equals(trimmed))
            logger.warn("The bookmark '"+trimmed+"' was renamed '"+name+"' due to Word naming requirements");

        return name;
    }
    /**
     * Import a file (template, pdf, text or image) at the element given by bodyIterator.
     *
     * @param bodyIterator The iterator to place the import at.
     * @param tag          The tag causing this
     * @return The body iterator we should use after we are done.
     * @throws TagException         If the file cannot be found or loaded.
     * @throws DataSourceException If problem getting the file.
     */
    private BodyIterator processImport(BodyIterator bodyIterator, ImportTag tag) throws TagException,
            DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        String url;
        try {
            url = dataSourceTree.getNode(tag.getDatasource()).getImport(tag, dataSourceTree.getContext());
        } catch (DataSourceException e) {
            logger.warn("processImport", e);
            throw e;
        }

        currentPosition.setImportFilename(url);

        // A non-null result means the display attribute fully handled the import, so it is
        // recorded and returned before any file is read.
        BodyIterator displayIterator = processImportDisplay(tag.getAttribute("display"), url, bodyIterator, tag.getDatasource());
        if (displayIterator != null) {
            Checks.verify(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), url));
            return displayIterator;
        }

        // The default is used only when the data source gives a null or empty url.
        if (tag.containsAttribute("default") && ((url == null) || (url.length() == 0))) {
            url = tag.getAttribute("default");
            currentPosition.setImportFilename(url);
        }

        if ((url != null) && (url.length() != 0)) {
            url = net.evsavo.util.PathUtils.normalize(url.trim());

            try {
                if (tag.containsAttribute("credentials")) {
                    String creds = tag.getAttribute("credentials").trim();
                    // A value of the form ${name} is looked up in the data source provider's map.
                    // It is written back into the tag attributes so readImport receives the
                    // resolved value.
                    if (creds.startsWith("${") && creds.endsWith("}")) {
                        // should be a parameter
                        creds = getDataSourceProvider(tag.getDatasource()).getMap().get(creds.substring(2, creds.length() - 1)).toString();

                        tag.getAttributes().put("credentials", creds);
                    }
                }


                // get data out of either the loaded file or the recorded data -- both can return null
                LoadStream stream;
                try {
                    // With no recorder, read directly. When recording, read and hand the stream to
                    // the recorder node to store. During playback, read only from the recorder.
                    // Any exception here is rethrown as a DataSourceException.
                    if (recorderDataSource == null) {
                        stream = ProcessReport.getImportingProvider().readImport(url, tag.getAttributes(),
                                processReport.getBaseDirectory());
                    } else if (recorderDataSource.isRecording()) {
                        LoadStream stream2 = ProcessReport.getImportingProvider().readImport(url, tag.getAttributes(),
                                processReport.getBaseDirectory());
                        stream = ((RecorderDataSource.RecorderNode) dataSourceTree.getNode(tag.getDatasource())).readImportedData(stream2);
                    } else {
                        stream = ((RecorderDataSource.RecorderNode) dataSourceTree.getNode(tag.getDatasource())).readImportedData(null);
                    }

                } catch (Exception e) {
                    throw new DataSourceException(url, e, 1);
                }

                // During playback a null stream is not treated as missing here. Otherwise the url
                // is resolved against the base directory so the error shows where the file was
                // looked for.
                if (stream == null && (recorderDataSource == null || recorderDataSource.isRecording())) {
                    url = net.evsavo.util.PathUtils.resolve(processReport.getBaseDirectory(), url);
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), url));
                    throw new TagException(6, url, tag);
                }

                net.evsavo.util.xml.XmlElementWriter debugNode = addDebugNode(tag, null);
                if (debugNode != null) {
                    Checks.trap();
                    debugNode.addAttribute("value", url);
                }

                String type;
                // The type attribute wins. Otherwise the extension after the last dot is used, so
                // "logo.PNG" gives "png". A name with no dot gives "", which matches no branch and
                // ends in the unknown-type error.
                if (tag.containsAttribute("type"))
                    type = tag.getAttribute("type").toLowerCase();
                else {
                    int split = url.lastIndexOf('.');
                    if (split == -1)
                        type = "";
                    else
                        type = url.substring(split + 1).toLowerCase();
                }
                String typeLow = type.toLowerCase();

                // if the stream has a filename, use it
                if ((stream != null) && (stream.getFilename() != null) && (stream.getFilename().length() > 0)) {
                    url = stream.getFilename();
                    currentPosition.setImportFilename(url);
                }

                // The debug node stays on the writer stack for the duration of the include, so
                // nodes from the included template nest under it. "use-parent-format" overrides
                // the static usePicture default.
                if (isIncludeType(typeLow) || typeLow.equals("template")) {
                    if (debugNode != null) {
                        Checks.trap();
                        writerStack.add(debugNode);
                    }
                    if (importInfos != null) {
                        importInfos.add(new ImportInfo(1, tag.toText(), stream.getFilename()));
                    }
                    bodyIterator = processRtfInclude(bodyIterator, url, stream.getStream(),
                            (tag.getAttribute("inline").equals("true")) ? 2 : 0, tag.getAttribute("break"),
                            null, tag.containsAttribute("use-parent-format") ?
                            tag.getAttribute("use-parent-format").equals("true") : usePicture, tag.getDatasource());
                    stream.getStream().close();
                    if (debugNode != null) {
                        Checks.trap();
                        writerStack.removeLast();
                    }
                    return bodyIterator;
                }

                if (typeLow.equals("pdf")) {
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(3, tag.toText(), stream.getFilename()));
                    ElementPdf elementPdf = new ElementPdf(tag, stream.getStream());
                    elementTable.add(elementPdf);
                    stream.getStream().close();
                    return bodyIterator;
                }

                if (typeLow.equals("txt")) {
                    Checks.verify(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(4, tag.toText(), stream.getFilename()));
                    // The whole stream is read and decoded with the platform default charset.
                    byte[] buff = readBytes(stream.getStream());
                    stream.getStream().close();
                    return insertText(bodyIterator, new String(buff));
                }

                if (ImageHandler.CanHandle(typeLow) || typeLow.equals("bitmap")) {
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(2, tag.toText(), stream.getFilename()));
                    bodyIterator = insertElement(bodyIterator, createPicture(stream.getStream(), tag, HtmlImage.stringToTypeNoError(typeLow), null, 600), true);
                    stream.getStream().close();
                    return bodyIterator;
                }

                // if here it is unknown, throw an error
                Checks.verify(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), stream.getFilename()));
                // An empty url reports a different error than an unrecognised type.
                if (url.length() == 0)
                    throw new TagException(16, "", tag);
                throw new TagException(4, url, tag);
            } catch (FileNotFoundException e) {
                logger.warn("processImport", e);
                // make sure message is the full filename so it shows where the file was looked for
                if (url.indexOf(':') < 2) {
                    File file = new File(url);
                    if (!file.isAbsolute()) {
                        if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() > 0))
                            file = new File(processReport.getBaseDirectory(), url);
                        url = file.getAbsolutePath();
                    }
                }
                if (!processReport.isDebugMode())
                    throw new TagException(5, url, tag);
                return insertElement(bodyIterator, new ElementText("File not found: " + url), true);
            } catch (IOException e) {
                logger.warn("processImport", e);
                // if no ; separator, this is a single filename -- add where it was looked for
                if ((url != null) && (url.indexOf(';') == -1)) {
                    try {
                        File file = new File(url);
                        if (!file.isAbsolute()) {
                            if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() != 0))
                                file = new File(processReport.getBaseDirectory(), url);
                        }
                        url = url + " (" + file.getAbsolutePath() + ')';
                    } catch (Exception e2) {
                        Checks.trap();
                    }
                }
                if (e.getMessage() != null)
                    url += ", " + e.getMessage();
                if ((processReport != null) && processReport.isDebugMode())
                    return insertElement(bodyIterator, new ElementText("File IO error: " + url), true);
                throw new TagException(6, url, tag, e);
            }
        }

        // Reached when both the data source value and any default are null or empty. The import is
        // recorded with no filename.
        Checks.verify(importInfos != null);
        if (importInfos != null)
            importInfos.add(new ImportInfo(0, tag.toText(), null));
        if (processReport.isDebugMode())
            return insertElement(bodyIterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        return bodyIterator;
    }

	/** the data sources */
	private DataSourceTree dataSources;
	private BaseTag pendingTag;
	/** the entire document */
	private EvsavoDocument evsavoDocument;
	private static boolean fontAdded;
	private static boolean forEachAdded;
	private static boolean importInfoAdded;
	/** our log file */
	private static Logger log;
	//
	private boolean slideBreakPending = false;
	private Map attributeMap;
	private DocumentPosition nextPosition = new DocumentPosition();
	private DocumentPosition startPosition = currentPosition;
	private List openRanges;
	private ElementMark currentMark = null;
	private LinkedList tagStack;
	private int macroIndex = macroCounter;
	private ElementBuilder builder = new ElementBuilder();
	private static int macroCounter;
	/**
	 * Reads to the end of the stream, whatever available() reports at entry.
	 */
	private byte[] readFully(InputStream bis)
			throws IOException
		{
		byte[] data = bis.readAllBytes();
		return data;
		}
	/**
	 * add a bitmap from the data source. If not found, and in debug mode, add an error text.
	 */
	private BodyIterator processBitmap(BodyIterator iter, OutTag tag)
			throws DataSourceException, IOException, TagException, TinyException
		{
		ElementPict bitmap;
		try
			{
			EvsavoMacroState state = createMacroState();
			InputStream stream = dataSources.getDataSource(tag.getDatasource()).getBitmap(tag, dataSources.getContext(), state);
			releaseMacroState(state);
			XmlElementWriter writer = createWriter(tag, (String)null);
			// The story text is only a three-way flag for applyDisplay: null for no stream, "" for
			// an empty stream, otherwise a non-empty placeholder that is never output.
			String story = stream == null ? null : stream.available() == 0 ? "" : "fake";
			// A non-null result means the display rule handled the tag, so nothing is added here.
			if (applyDisplay(tag.getAttribute("display"), story, iter, tag.getDatasource()) != null)
				return iter;
			// A missing or empty bitmap adds an error text only in debug mode; otherwise the tag
			// produces no output.
			if (stream == null || stream.available() == 0)
				{
				if (processReport.isDebugMode())
					return pushElement(iter, new ElementText("Nonexistent node: " + tag.toText()), true);
				return iter;
				}
			bitmap = createPicture(stream, tag, 0, null, 600);

			stream.close();
			// The picture data is written to the XML output as Base64 only when this data-mode bit
			// is set.
			if (writer != null && (processReport.getDataMode() & 8) != 0)
				{
				Checks.debugBreak();
				String base64 = Base64Encoder.encode(docHeader.getPicture(bitmap.getImageIndex()).getData(), true);
				writer.setText(EvsavoWrapper.encodeUTF8(base64));
				}
			}
		catch(DataSourceException exp)
			{
			log.warn("processBitmap", exp);
			throw exp;
			}
		return pushElement(iter, bitmap, true);
		}
	/**
	 * process an entire switch block
	 */
	private BodyIterator processSwitch(BodyIterator iter, SwitchTag tag)
			throws DataSourceException, TagException, TinyException
		{
		// set up to add stuff
		TagStart tagStart = createTagStart();
		// Computed once and passed to every nextTag call; it also decides whether the start
		// paragraph and character are re-added on a match.
		boolean f = containsTag(iter);
		builder.pushTag(tag, false);

		// get the value to test
		Object val = null;
		if (tag.hasNode())
			{
			Map map = new HashMap();
			map.put("select", tag.getNode());
			map.put("datasource", tag.getDatasource());
			OutTag outTag = (OutTag)BaseTag.factory(12, map, 0, false);
			try
				{
				EvsavoMacroState state = createMacroState();
				val = (Object)dataSources.getDataSource(tag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, state);
				releaseMacroState(state);
				}
			catch(DataSourceException exp)
				{
				log.warn("processSwitch", exp);
				throw exp;
				}
			}
		XmlElementWriter writer = createWriter(tag, (String)null);
		if (writer != null)
			{
			if (val != null)
				writer.addAttribute("value", val.toString());
			tagStack.add(writer);
			}

		// now find the matching case block
		boolean isFound = false;
		while (true)
			{
			BaseTag nextTag = nextTag(tag, iter, f);
			if (nextTag instanceof EndSwitchTag)
				{
				builder.popTag();
				break;
				}
			if (nextTag instanceof CaseTag)
				{
				// A switch with a node requires every case to name the switch's datasource.
				if (tag.hasNode() && !tag.getDatasource().equals(nextTag.getDatasource()))
					throw new TagException(10, "Case tag must have same datasource as switch tag", nextTag);
				String defCase = nextTag.getAttribute("defaultCase");
				// A default case accepts true, on or yes in any case and matches unconditionally,
				// so cases after it are never tested and it only acts as a fallback when placed
				// last.
				if (defCase != null && !defCase.equals("") && (defCase.toLowerCase().equals("true") || defCase.toLowerCase().equals("on") || defCase.toLowerCase().equals("yes")))
					{
					isFound = true;
					break;
					}
			
				Map map = new HashMap();
				map.put("select", nextTag.getNode());
				map.put("datasource", nextTag.getDatasource());
				OutTag outTag = (OutTag)BaseTag.factory(12, map, 0, false);
				Object eval;
				try
					{
					EvsavoMacroState state = createMacroState();
					eval = (Object)dataSources.getDataSource(nextTag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, state);
					releaseMacroState(state);
					}
				catch(DataSourceException exp)
					{
					log.warn("processSwitch", exp);
					throw exp;
					}
				// With a switch node the case matches only by val.equals(eval), which is type
				// sensitive: an Integer 1 never equals a Long 1, and a null switch value matches
				// no case.
				if (tag.hasNode())
					{
					// use equals
					if (val != null && val.equals(eval))
						{
						isFound = true;
						break;
						}
					}
				else
					{
					// use boolean
					if (eval == null)
						continue;
					if (eval instanceof Boolean && (Boolean)eval)
						{
						isFound = true;
						break;
						}
					else if (eval instanceof Number && ((Number)eval).intValue() != 0)
						{
						isFound = true;
						break;
						}
					else
						{
						if (eval.toString().toLowerCase().equals("false") || eval.toString().toLowerCase().equals("0"))
							continue;
						isFound = true;
						break;
						}
					}
				}
			}

		// if we got it, then add this block
		if (isFound)
			{
			// On a match the switch tag stays pushed for processCase, and the paragraph and
			// character from the switch start are copied back so the case body keeps that
			// formatting.
			if (f)
				{
				elementTable.add(tagStart.paragraph.duplicate(1, 0));
				elementTable.add(tagStart.character.duplicate(1, 0));
				}
			Checks.check(elementTable.getDepth() < 2);
			return iter;
			}
		// if no match, then skip over the block
		skipBody(iter, tagStart);

		Checks.check(elementTable.getDepth() < 2);
		return iter;
		}
	private static void checkInSwitch(TagContext context, CaseTag tag)
			throws TagException
		{
		// A case is valid only while the innermost builder context holds a SwitchTag; any other
		// enclosing tag throws.
		if (!context.hasTagHolder() || !(context.getTagHolder().getTag() instanceof SwitchTag))
			throw new TagException(26, "Case tag must be in a switch block", tag);
		}
	private BodyIterator processCase(BodyIterator iter, CaseTag tag)
			throws TagException
		{
		// Reached when a matched case body runs into the next case; the rest of the switch is
		// skipped up to the end switch tag, and the switch tag left pushed by processSwitch is
		// popped here.
		checkInSwitch(builder.peekTag(), tag);
		boolean f = containsTag(iter);
		while (true)
			{
			BaseTag nextTag = nextTag(tag, iter, f);
			if (nextTag instanceof EndSwitchTag)
				break;
			}
		builder.popTag();

		Checks.check(elementTable.getDepth() < 2);
		return iter;
		}
	/**
	 * process an entire foreach block. We have already found the foreach tag.
	 */
	private BodyIterator processForEach(BodyIterator iter, ForEachTag tag)
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException
		{
		int startY = 0;
		int startX = 0;
		TableStyleProps props = null;

		// check if we are supposed to repeat table rows/columns
		if (elementTable.getTopTable() != null)
			{
			int i = 0;
			TableStyleProps currentProps;
			while (elementTable.getTopTable().getProps().getFromTblStylesPropsList(i) != null)
				{
				currentProps = elementTable.getTopTable().getProps().getFromTblStylesPropsList(i);
				int y = elementTable.getRowIndex();
				int x = elementTable.getCellIndex();
				if (currentProps.startp.y <= y && currentProps.endp.y >= y &&
						currentProps.startp.x <= x + 1 && currentProps.endp.x >= x + 1)
					{
					props = currentProps;
					}
				i++;
				}
			}
		if (props != null)
			{
			startY = (int)props.endp.y;
			startX = (int)props.startp.x;
			}

		if (!noDirectImport(tag))
		 	{
			if (elementTable.isCellImport())
				{
				TableContext tc = getTableContext(iter.getTable());
				// If the elements specified can be imported directly, do so.
				if (canImport(tag, tc.query))
					return importForEach(tag, iter, tc);
				}
			}

		DataSourceIterator dsit;
		try
			{
			dsit = dataSources.getDataSource(tag.getDatasource()).iterator(tag, dataSources.getContext());
			}
		catch(DataSourceException exp)
			{
			log.warn("processForEach", exp);
			throw exp;
			}
		XmlElementWriter writer = createWriter(tag, (String)null);
		if (writer != null)
			writer.addAttribute("count", Integer.toString(dsit.getCount()));
		boolean f = containsTag(iter);
		// With no entries the iterator is closed and the body skipped; if nothing was output yet
		// and the template sits on a paragraph end, that paragraph end is flagged to be dropped.
		if (!dsit.hasNext())
			{
			dsit.close();
			skipForEach(tag, iter, f);
			if (elementTable.getLastElement() == null && iter.getCurrent() instanceof ElementParaEnd)
				{
				elementTable.setDropParaEnd(true);
				}
			return iter;
			}

		
		ElementPara curPara = builder.peekTag().getPara();
		ElementChar lastChar = builder.peekTag().getChar();
		// This snapshot is used for every separator between entries and is finished only after the
		// loop.
		ElementTable2 duplicateBefore = elementTable.snapshot();
		// True when output so far ends in an empty paragraph; between entries such a paragraph
		// takes its properties from the snapshot.
		boolean isAppendPara = elementTable.getLastElement() instanceof ElementPara && ((ElementPara)elementTable.getLastElement()).isEmpty();
		String breakRule = tag.getAttribute("break");

		// An empty break attribute counts as absent.
		if (breakRule != null && breakRule.length() == 0)
			breakRule = null;

		String restart = (String)tag.getAttributes().get("restart");
		boolean restartUdt = restart != null && restart.equals("true");

		builder.pushTag(tag, false, restartUdt);
		int tagLevel = tag.getLevel();
		Element lastPara = iter.getCurrent();

		/*
		 * If this ForEachTag has a slide break number then data must be
		 * flowed into the template multiple times.
		 */
		if (writer != null)
			{
			tagStack.add(writer);
			}
		int slideBreakCount = 0;
		boolean inSlideBreak = false;
		Integer slideBreakFrequency = null;
		int slideBreak = 0;
		int rowCount = 0;
		// A numeric break value sets the slide break frequency and clears breakRule, so no
		// section, sheet or row break is done; a non-numeric value stays a break rule.
		if (breakRule != null)
			{
			try
				{
				slideBreakFrequency = new Integer(breakRule);
				breakRule = null;
				}
			catch (NumberFormatException exp)
				{
				}
			}

		// repeat for each entry in the DataSource
		while (dsit.hasNext())
			{
			DataSourceNode dsn = (DataSourceNode)dsit.next();
			dataSources.pushNode(dsn, tag.getDatasource());
			// are we (possibly) slide breaking?
			if (slideBreakFrequency != null)
				{
				if (slideBreakCount == 0)
					{
					// On the first entry the container is numbered 0 and, for a table, its row
					// count is kept to know how many rows each later slide copies.
					if (elementTable.getContainer(1) instanceof ElementTextbox)
						((ElementTextbox)elementTable.getContainer(1)).setSlideBreakNumber(0);
					else if (elementTable.hasTable(1))
						{
						elementTable.getTableAt(1).setSlideBreakNumber(0);
						rowCount = elementTable.getRowNum(1);
						}
					}
				// Worked example with break="3": entries 1 to 3 count 1 to 3 on the original
				// container; entry 4 makes the count 4 > 3, so slideBreak becomes 1, the count
				// resets to 1 and the container is copied; entry 7 gives slideBreak 2.
				if (++slideBreakCount > slideBreakFrequency.intValue())
					{
					slideBreakPending = true;
					slideBreak = ++slideBreak;
					slideBreakCount = 1;
					inSlideBreak = true;
					section.setNumSlideBreak(slideBreak);
					}

				// duplicate the textbox (table) in the slideBreak position.
				if (inSlideBreak)
					{
					if (elementTable.getContainer(1) instanceof ElementTextbox)
						{
						ElementTextbox textbox = (ElementTextbox)elementTable.getContainer(1);
						// Two pops back out of the open container before its copy is added; the
						// original first paragraph and character are then re-added so text
						// continues with the same formatting. The textbox body must start with a
						// paragraph whose body starts with a character.
						elementTable.popElement();
						elementTable.popElement();
						ElementTextbox textboxDuplicate = (ElementTextbox)textbox.duplicate(1, 0);
						textboxDuplicate.setSlideBreakNumber(slideBreak);
						elementTable.add(textboxDuplicate);
						ElementPara para = (ElementPara)textbox.getElementBody().get(0);
						ElementPara paraDuplicate = (ElementPara)para.duplicate(1, 0);
						elementTable.add(paraDuplicate);

						ElementChar firstCharDuplicate = ((ElementChar)para.getElementBody().get(0)).duplicate(1, 0);
						elementTable.add(firstCharDuplicate);
						}
					else if (elementTable.getTableAt(1) instanceof ElementTable)
						{
						ElementTable tableSource = elementTable.getTableAt(1);
						ElementRow rowSource = elementTable.getRowAt(1);
						ElementCell cellSource = elementTable.getCellAt(1);
						ElementPara paraSource = (ElementPara)elementTable.getLastElement();
						elementTable.popElement();
						elementTable.popElement();
						ElementTable tableDuplicate = (ElementTable)tableSource.duplicate(1, 0);
						tableDuplicate.setSlideBreakNumber(slideBreak);
						elementTable.add(tableDuplicate);
						// Copies the rows counted on the first entry with their cell contents,
						// then reopens a row, cell and paragraph matching the current position.
						for (int r = 0; r < rowCount; r++)
							{
							ElementRow row = (ElementRow)tableSource.getRow(r);
							ElementRow rowDuplicate = (ElementRow)row.duplicate(1, 0);
							elementTable.add(rowDuplicate);
							for (int c = 0; c < row.getNumCells(); c++)
								{
								ElementCell cellDuplicate;
								ElementCell cell = (ElementCell)row.getCell(c);
								cellDuplicate = duplicateCell(cell, false);
								elementTable.add(cellDuplicate);
								BodyIterator i = new BodyIterator(cell.getBody());
								while (i.hasNext())
									{
									Element element = (Element)i.next();
									elementTable.add(element.duplicate(1, 0));
									}
								}
							}
						ElementRow rowDuplicate = (ElementRow)rowSource.duplicate(1, 0);
						elementTable.add(rowDuplicate);
						ElementCell cellDuplicate = duplicateCell(cellSource, false);
						elementTable.add(cellDuplicate);
						ElementPara paraDuplicate = (ElementPara)paraSource.duplicate(1, 0);
						elementTable.add(paraDuplicate);
						}
					else
						{
						Checks.debugBreak();
						log.error("Invalid state in slide-breaking ForEachTag.");
						}
					inSlideBreak = false;
					}
				}
			if (breakRule != null)
				{
				// break= is rejected inside a nested table.
				if (iter.getTableDepth() > 1)
					{
					Checks.debugBreak();
					throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
					}

				// for each entry, check if we need a break.

				// special case for excel - no break before the first entry
				boolean isBreak;
				// Excel breaks before every entry but the first. Other formats break only when
				// something was already output: a table position past its first cell, or, scanning
				// back to the last section, any element that is neither a paragraph nor a table,
				// or a non-empty paragraph.
				if (docHeader.isExcelTemplate())
					{
					isBreak = dsit.getIndex() > 0;
					}
				else
					{
					// we don't break if either empty (empty sheet, no outer table) or
					// nothing in the table.
					isBreak = false;
					if (elementTable.isInTable() && (elementTable.getRowIndex() != 0 || elementTable.getCellIndex() != 0))
						{
						isBreak = true;
						}
					else
						{
						ListIterator iter2 = (ListIterator)elementTable.getBody(0).listIterator(elementTable.getBody(0).size());
						while(iter2.hasPrevious())
							{
							Element element = (Element)iter2.previous();
							if (element instanceof ElementSection)
								break;
							if (!(element instanceof ElementPara) && !(element instanceof ElementTable))
								{
								isBreak = true;
								break;
								}
							if (element instanceof ElementPara && !((ElementPara)element).isEmpty())
								{
								isBreak = true;
								break;
								}
							}
						}
					}

				// if we break, do it
				if (isBreak)
					{
					// A nested break first flows the prior tag out; Excel does this only for sheet
					// breaks.
					boolean fakeBreak = iter.getDepth() > 1;
					// excel does everything in sections, so noop
					if (fakeBreak && docHeader.isExcelTemplate() && !breakRule.equals("sheet"))
						fakeBreak = false;

					// flow the prior tag into the document.
					if (fakeBreak)
						flowPriorTag(elementTable, iter.getTableDepth() > 0 ? 0 : 1);

					// special case for excel
					if (breakRule.equals("sheet"))
						{
						String sheetName = tag.getAttribute("name");
						if (sheetName != null)
							sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
						// A missing name or one that evaluates to empty falls back to "Sheet1".
						if (sheetName == null || sheetName.length() == 0)
							sheetName = "Sheet1";
						ElementWorksheet sheet;
						// The first sheet break builds a worksheet from the section; later ones
						// copy the previous worksheet and rename it.
						if (worksheet != null)
							{
							sheet = new ElementWorksheet(worksheet, true);
							sheet.setName(sheetName);
							worksheet = sheet;
							}
						else
							sheet = new ElementWorksheet(section, sheetName);
						iter = pushElement(iter, sheet, true);
						}
					else if (docHeader.isExcelTemplate())
						{
						ElementRow pageRow = null;
						ElementTable table;
						// Excel page, even and odd breaks mark the current row, or the last row of
						// the current table, to break after; any other value adds no break in
						// Excel.
						if (breakRule.equals("page") || breakRule.equals("even") || breakRule.equals("odd"))
							{
							if (elementTable.isInTable())
								{
								pageRow = elementTable.getCurrentRow();
								}
							else
								{
								table = elementTable.getCurrentTable();
								if (table == null || table.getNumRows() <= 0)
									Checks.debugBreak();
								else
									pageRow = table.getLastRow();
								}
							}
						if (pageRow != null)
							pageRow.setBreakAfter(1);
						}
					// do real section break
					else
						{
						// we add a new section to mark the break
						ElementSection newSection;
						if (breakRule.equals("page"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(1);
							}
						else if (breakRule.equals("even"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(2);
							}
						else if (breakRule.equals("odd"))
							{
							newSection = new ElementSection(section, true);
							newSection.setPageBreak(3);
							}
						else
							{
							Checks.debugBreak();
							throw new TagException(10, "Unknown value break='" + breakRule + "'", tag);
							}
						// All eight headers of the new section have their first flag cleared.
						for (int j = 0; j < 8; j++)
							newSection.getHeader(j).setFirst(false);

						// When faked, the last element is removed before the section is added, and
						// copies of the current paragraph and character are pushed after it.
						if (fakeBreak && elementTable.getLastElement() != null)
							elementTable.popElement();

						elementTable.add(newSection);
						section = newSection;

						// start the new section with copies of the current para and char.
						if (fakeBreak)
							{
							iter = pushElement(iter, builder.peekTag().getPara().duplicate(3, 0), true);
							iter = pushElement(iter, builder.peekTag().getChar().duplicate(3, 0), true);
							}
						}

					// need to flag empty table
					if (fakeBreak)
						markEmptyTable(elementTable, duplicateBefore, iter);
					}
				else if (breakRule.equals("sheet") && worksheet != null)
					{
					String sheetName = tag.getAttribute("name");
					if (sheetName != null)
						sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
					if (sheetName != null && sheetName.length() > 0)
						worksheet.setName(sheetName);
					}
				}

			// add the body, converting any internal elements to our format
			ElementWorksheet.CellRange sheetRange = null;
			if (worksheet != null)
				{
				// Each Excel entry opens a range at the current row and cell; its end is set after
				// the body is output.
				int tableLevel = elementTable.getCurrentTable().getLevel();
				sheetRange = worksheet.addForEach(elementTable.getRowNum(tableLevel), elementTable.getCellNum(tableLevel));
				}
			for(BodyIterator bi = iter.children(); bi != null && bi.hasNext(); )
				{
				Element element = bi.next();
				bi = element.accept(this, bi, tagLevel);
				}

			// if not at end, add what goes between entries
			if (dsit.hasNext())
				{
				addSeparator(duplicateBefore, iter, curPara, lastChar, findTrailing(iter, lastPara));
				builder.currentLoop().setRepeated(true);

				if (isAppendPara && elementTable.getLastElement() instanceof ElementPara &&
						((ElementPara)elementTable.getLastElement()).isEmpty())
					{
					if (duplicateBefore.getLastElement() instanceof ElementPara)
						((ElementPara)elementTable.getLastElement()).assign((ElementPara)duplicateBefore.getLastElement(), 47);
					else
						AssertException._assert(false);
					}
				}
			// The node is popped from the data sources before it is closed.
			dataSources.popNode();
			dsn.close();

			// if an excel sheet and were building a table, close off the table
			if (sheetRange != null)
				{
				// if no table at this level, use the last added table
				boolean isEmpty = false;
				ElementTable table = elementTable.getCurrentTable();
				if (table == null)
					{
					isEmpty = true;
					elementTable.open(elementTable.getLastAdded());
					table = elementTable.getCurrentTable();
					}
				int tableLevel = table.getLevel();

				int startRow = elementTable.getRowNum(tableLevel);
				int startCol = elementTable.getCellNum(tableLevel);
				// The range ends on the cell before the current position: row 4, cell 2 gives row
				// 4, cell 1; row 4, cell 0 gives row 3 and that row's last cell; row 0, cell 0
				// stays at 0, 0.
				if (startCol > 0)
					startCol--;
				else if (startRow > 0)			// startCol must be 0
					{
					startRow--;
					startCol = elementTable.getCurrentTable().getRow(startRow).getNumCells() - 1;
					}
				// A repeating range containing the loop is extended to the last output row, and
				// widened when the loop ran past its first column.
				if (props != null)		// if rows repeat on each page, extend it
					{
					props.endp.setLocation(props.endp.x, startRow);
					if (startX < startCol)
						props.endp.setLocation(startCol + 1, props.endp.y);
					}
				sheetRange.setEnd(startRow, startCol);
				if (isEmpty)
					elementTable.popElement();
				}
			}

		// close the tag in the output file
		if (writer != null && tagStack != null && tagStack.size() > 1)
			{
			tagStack.removeLast();
			}

		// if the table should repeat rows and we found rows to repeat, then we need to
		// update startp and endp PointInt in TableStyleProps List
		if (elementTable.getTopTable() != null)
			{
			int j = 0;
			TableStyleProps currentProps;
			while (elementTable.getTopTable().getProps().getFromTblStylesPropsList(j) != null)
				{
				currentProps = elementTable.getTopTable().getProps().getFromTblStylesPropsList(j);
				// Ranges starting at or below the repeating range shift down by the rows it grew;
				// startY 2 with props.endp.y now 7 moves each range down by 5.
				if (currentProps.startp.y >= startY && props != null)
					{
					currentProps.startp.setLocation(currentProps.startp.x, currentProps.startp.y + (int)props.endp.y - startY);
					currentProps.endp.setLocation(currentProps.endp.x, currentProps.endp.y + (int)props.endp.y - startY);
					}
				j++;
				}
			}

		builder.popTag();
		duplicateBefore.finish();

		// find the end of this forEach block
		Object lastForEach = null;
		// Scans for this loop's end tag, matched by xml type and same level; anything before it
		// was already output by the loop.
		while (iter.hasNext())
			{
			Element element = (Element)iter.next();
			BaseTag tag2 = element instanceof BaseTag ? (BaseTag)element : null;
			if (element instanceof TagHolder)
				{
				tag2 = ((TagHolder)element).getTag();
				}
			if (tag2 != null && tag2.getXmlType() == 2 && tag2.getLevel() == tagLevel)
				{
				// A table ended inside the loop body, so the last table is reopened with a copy of
				// its last row, empty cells, and the start paragraph and character, so output
				// after the end tag lands inside it.
				if (iter.getDepth() > elementTable.getDepth())
					{
					// we fake in a head para - probably a table end?
					if (elementTable.getLastAdded() instanceof ElementTable)
						{
						ElementTable table = (ElementTable)elementTable.getLastAdded();
						elementTable.open((Element)table);
						elementTable.setPosition(table.getNumRows() - 1, iter.getCellIndex());
						ElementRow row = table.getLastRow();
						ElementRow row2 = (ElementRow)row.duplicate(1, 0);
						elementTable.add(row2);
						for (int i = 0; i < row.getNumCells(); i++)
							{
							ElementCell cell = (ElementCell)row.getCell(i).duplicate(1, 0);

							elementTable.add(cell);
							}
						elementTable.add(curPara.duplicate(1, 0));
						elementTable.add(lastChar.duplicate(1, 0));
						Checks.check(iter.getDepth() != elementTable.getDepth());
						}
					}
				containsTag(iter);
				dsit.close();
				return iter;
				}
			}
		dsit.close();
		// Reaching the end of the body without the end tag is an assertion failure.
		AssertException._assert(false);		// un-closed tag somewhere

		return iter;
		}

	private DataSourceRegistry registry;
	private ElementWriter elements;
	private static boolean sharedFlag;
	private static boolean sharedOption;
	private static boolean sharedSwitch;
	private BaseTag activeTag;
	private int defaultSetting = 96;
	/**
	 * SimpleDateFormat is not thread-safe; each applier has its own instance.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	/**
	 * Do a out tag using the specified select or value.
	 *
	 * @param query - the the select or value to be executed.
	 * @param dsId - the datasource ID to run this on.
	 * @param isQuey - if true the parameter is a query, otherwise it is a string.
	 * @return the result of the query or parsing the string.
	 * @throws net.evsavo.env.DataSourceException
	 */
	private String psuedoOut(String query, String dsId, boolean isQuey) throws DataSourceException
	{
		// An empty query returns "" without touching any data source.
		if (query.length() == 0)
			return "";
		Map map = new HashMap();
		if (isQuey)
			map.put("select", query);
		else
			map.put("value", query);
		if (dsId.length() > 0)
			map.put("datasource", dsId);

		try {
			OutTag tag = new OutTag(map, true, false);
			EvsavoMacroState state = newMacroState();
			// The query runs with the default locale, while the result is formatted with this
			// applier's locale.
			Object val = registry.forDatasource(dsId).getOut(tag, registry.getContext(), Locale.getDefault(), state);
			releaseMacroState(state);
			String str;
			// Dates use the fixed pattern of dateFormat; any other value uses toString.
			if (val instanceof Date)
				str = dateFormat.format((Date) val);
			else
				str = (val == null) ? null : val.toString();

			if (str != null)
				str = tag.formatText(str, null, locale, false, false).getText();
			return str;
		} catch (TagException e) {
			logger.warn("psuedoOut", e);
			// Tag errors are logged and rethrown as a DataSourceException.
			throw new DataSourceException(e.getMessage(), e, 0);
		}
	}
	/**
	 * Expand a table holding foreach tags into the output table.
	 *
	 * @param forTag the foreach tag we are expanding.
	 * @param tbody the part of the body used for the table.
	 * @param tableContext the context of the table
	 * @return the portion of the document left to process.
	 */
	private BodyIterator expandTable(ForEachTag forTag, BodyIterator tbody, TableContext tableContext) throws TagException,
			DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{

		ElementTable table = elements.getTable();
		table.deleteRows(0, table.getNumRows()); // delete the entire body part - simplest way to clear.

		CellIterator tableIter = new RowMajorCellIterator(tableContext.grid);
		IterationBinding binding = new IterationBinding(tableIter, null, -1, -1);
		while (tableIter.hasNext())
		{
			// expandCell may run a whole foreach region and return an iterator already past it, so
			// the loop must continue from the returned iterator.
			binding = expandCell(tbody, binding, tableContext);
			tableIter = binding.iterator;
		}

		// now add extra cells to make sure all rows are same width
		int llen = table.getRow(0).getTrueNumCells();
		for (int lpy = 1; lpy < table.getNumRows(); lpy++)
			while (table.getRow(lpy).getTrueNumCells() < llen) {
				elements.startCell(lpy, -1);
				elementBuilder.state().reset();
				Checks.check();
				// Each padding cell copies the row's last cell, so the padding repeats its format.
				ElementCell cell = new ElementCell(table.getRow(lpy).getCell(table.getRow(lpy).getNumCells() - 1), false, true);
				elements.add(cell);
			}

		// Excel templates return right after the type-2 tag at the foreach's level, or at the end
		// of the body. No table end is written and the body is not finished.
		if (header.isExcelTemplate())
		{
			// look for the tag of type 2 at the same level as the foreach.
			Element paraElement = null, charElement = null;
			while (tbody.hasNext())
			{
				Element element = tbody.next();
				if (element instanceof ElementPara)
					paraElement = element;
				else if (element instanceof ElementChar)
					charElement = element;
				else
				{
					BaseTag tag = null;
					if (element instanceof BaseTag)
						tag = (BaseTag) element;
					if (element instanceof TagHolder)
						tag = ((TagHolder) element).getTag();

					if ((tag != null) && (tag.getXmlType() == 2) && (tag.getLevel() == forTag.getLevel()))
					{
						// The paragraph and character are re-emitted only when both were seen and
						// the output is behind the body position.
						if ((tbody.position() > elements.count()) && (tbody.element() != null) && (paraElement != null) && (charElement != null))
						{
							if (elements.last() instanceof ElementPara)
								elements.replaceLast(elements.last());
							else {
								elements.add(paraElement.duplicate(1, 0));
								elements.add(charElement.duplicate(1, 0));
							}
						}
						break;
					}
				}
			}
			return tbody;
		}

		// The trailing paragraph is closed before the table end is added.
		if (elements.lastElement() instanceof ElementPara)
			elements.replaceLast(new ElementParaEnd((ElementPara) elements.lastElement()));
		elements.add(new ElementTableEnd(table));

		// Whatever remains of the table body was consumed by the expansion and is skipped.
		while (!tbody.atEnd())
			tbody.next();
		return tbody.finish();
	}
	/**
	 * Copy the next cell of the table to the output and expand any foreach it holds.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param binding the current CellIterator bound with its output position.
	 * @param tableContext the context of the table
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandCell(BodyIterator tbody, IterationBinding binding, TableContext tableContext)
			throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{
		int lastRow = 0;
		// Before the first cell the iterator has no current cell, so lastRow stays 0.
		if (binding.iterator.row != -1)
			lastRow = binding.iterator.currentCell().row;
		TableCell nextPos = (TableCell) binding.iterator.next();
		int row = nextPos.row, col = nextPos.col;
		ElementTable table = tbody.nextTable();
		ElementTable table2 = elements.getTable();
		ElementList query = tableContext.query;
		CellIterator iter = binding.iterator;
		Boolean[] flags = tableContext.flags;
		TableCell[][] grid = tableContext.grid;
		
		// The binding's startIndex and endIndex act here as the output row and column. The first
		// cell gets (0,0). A change of template row moves to the next output row at column 0, and
		// another cell in the same row moves one column right. So template cells (0,0),(0,1),(1,0)
		// land at (0,0),(0,1),(1,0).
		if (binding.startIndex == -1) {
			binding.endIndex = 0;
			binding.startIndex = 0;
		} else if (lastRow != row) {
			binding.startIndex++;
			binding.endIndex = 0;
		} else
			binding.endIndex++;

		if (!flags[row])
		{
			if (binding.startIndex >= table2.getNumRows())
				addRow(table, row);
			copyCell(grid, row, col, binding.startIndex, binding.endIndex, false, true);
		}
		BodyIterator body = new BodyIterator(grid[row][col].dataset);
		while (body.hasNext())
		{
			Element element = body.current();
			if (element instanceof ForEachTag)
			{
				// The foreach consumes the rest of this cell and possibly later cells. The
				// returned binding replaces the caller's so iteration resumes where the region
				// ended.
				binding = expandForEachCell(tbody, grid, iter, body, query, body, flags);
				if (body.hasNext())
					body.next();
				break;
			}
			body.next();
			// accept returns the position to continue from, since a tag may consume following
			// elements.
			if (!flags[row])
				body = element.accept(this, body, 0);
		}
		// mark this cell as processed.
		grid[row][col].done = true;
		return binding;
	}
	/**
	 * Expand the foreach at body, then any further foreach that follows its end.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param grid the cells of the template table.
	 * @param iter the current CellIterator.
	 * @param body the position within body at the foreach.
	 * @param query the foreach regions of the table.
	 * @param startIter the position within body that corresponds to the current cell.
	 * @param flags per row, true if the row is not copied.
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandForEachCell(BodyIterator tbody, TableCell[][] grid, CellIterator iter, BodyIterator body,
										ElementList query, BodyIterator startIter, Boolean[] flags) throws
			TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
	{
		IterationBinding binding = expandForEach(tbody, grid, iter, body, query, flags);
		iter = binding.iterator;
		BodyIterator tbody2 = binding.document;
		BodyIterator body2 = tbody2.fork();
		// After one foreach ends, another foreach in the same cell chains recursively. Other
		// elements are output unless their row is flagged.
		while (body2.hasNext())
		{
			Element element = body2.current();
			if (element instanceof ForEachTag)
			{
				binding = expandForEachCell(tbody, grid, iter, body2, query, tbody2, flags);
				break;
			}
			body2.next();
			if (!flags[iter.row])
				body2 = element.accept(this, body2, 0);
		}
		return binding;
	}
	/**
	 * Expand the table once for each record in the cursor.
	 *
	 * @param tbody the part of the body used for the table.
	 * @param grid the cells of the template table.
	 * @param iter the current CellIterator.
	 * @param startIter the position within body at the foreach.
	 * @param query the foreach regions of the table.
	 * @param flags per row, true if the row is not copied.
	 * @return a IterationBinding containing the CellIterator, document, and cell size pointing to the current
	 * cell
	 */
	private IterationBinding expandForEach(BodyIterator tbody, TableCell[][] grid, CellIterator iter,
									  BodyIterator startIter, ElementList query, Boolean[] flags) throws TagException, DataSourceException,
			IOException, TemplateParseException, OutputLimitationException
	{
		ForEachTag forEachTag = (ForEachTag) startIter.current();
		if ((tbody == null) || (grid == null) || (iter == null) || (startIter == null) || (query == null))
		{
			throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.", 0);
		}
		if (!(startIter.current() instanceof ForEachTag))
			throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);
		BodyIterator endIter = null;
		CellIterator endCurrent = null;

		ElementTable table = tbody.nextTable();
		ElementTable table2 = elements.getTable();

		// Consumes the foreach, so startIter now points at its first body element; each fork
		// replays the body from there.
		ForEachTag tag = (ForEachTag) startIter.next();
		boolean isRow = true;
		// Only order="column" selects column order and only block="true" selects block mode; any
		// other value keeps the default.
		if ((tag.getAttributes().get("order") != null) && (tag.getAttributes().get("order").equals("column")))
			isRow = false;
		boolean isBlock = false;
		if ((tag.getAttributes().get("block") != null) && (tag.getAttributes().get("block").equals("true")))
			isBlock = true;
		TagAnchor endPos = null;
		// The region whose start tag is this tag gives the cell holding the matching closing tag.
		for (int lpc = 0; lpc < query.size(); lpc++)
		{
			CellRange region = (CellRange) query.get(lpc);
			if (region.start.tag.equals(tag))
			{
				endPos = region.end;
				break;
			}
		}
		if (endPos == null)
			throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", tag);

		ElementPara para = elementBuilder.state().paragraph();
		ElementChar charE = elementBuilder.state().character();
		int row = iter.currentCell().row, col = iter.currentCell().col;
		// remember initial row/col so we know where to start the first new row/col.
		int rowInit = elements.rowStart(elements.currentRow());
		int colInit = table2.getRow(rowInit).getNumCells() - 1;
		int rowTrack = rowInit, colTrack = colInit;// these will be set by the sub-table.
		DataSourceIterator it = registry.forDatasource(tag.getDatasource()).iterator(tag, registry.getContext());
		// With no records nothing is written. The result points at the cell holding the closing
		// tag, with its body positioned just past EndForEachTag, and rowTrack/colTrack unchanged.
		if (!it.hasNext())
		{
			it.close();
			CellIterator endIter2 = iter.snapshot();
			endIter2.row = endPos.row;
			endIter2.col = endPos.col;
			endIter = new BodyIterator(grid[endPos.row][endPos.col].dataset);
			while (endIter.hasNext())
			{
				Element field2 = (Element) endIter.next();
				if (field2 instanceof EndForEachTag)
					break;
			}
			return new IterationBinding(endIter2, endIter, rowTrack, colTrack);
		}

			
		// The first record writes into the cell the caller already started; only later records
		// copy a new cell.
		boolean first = true;// so doesn't add a row if it is first one
		// Paired with end() after the record loop.
		elementBuilder.start(tag, false, false);
		try
		{
		while (it.hasNext())
		{
			DataSourceNode node = (DataSourceNode) it.next();
			// Each record is attached for the loop's body and released, with its node closed,
			// before the next record.
			registry.attach(node, tag.getDatasource());
			// When the foreach opens and closes in the same cell, each record replays the body
			// inside that one cell. No new cell or row is started and onNextRecord is not called.
			// endIter ends up just after the closing tag.
			if ((row == endPos.row) && (col == endPos.col))
			{
				BodyIterator start2 = startIter.fork();
				while (start2.hasNext())
				{
					Element field2 = start2.current();
					if (field2 instanceof ForEachTag)
					{
						IterationBinding result = expandForEach(tbody, grid, iter, start2, query, flags);
						start2 = result.document;
						continue;
					} 
					if (field2 instanceof EndForEachTag)
					{
						start2.next();
						endIter = start2.fork();
						endCurrent = iter;
						break;
					}
					start2.next();
					if (!flags[iter.row])
						start2 = field2.accept(this, start2, 0);
				}
				registry.release();
				node.close();
				continue;
			}
			onNextRecord();

			if (first)
				first = false;
			else {
				// Row order starts each further record on a new output row back at colInit; column
				// order stays on rowInit and moves one column right. With rowInit 2, colInit 1 and
				// three records, row order fills (2,1),(3,1),(4,1) and column order fills
				// (2,1),(2,2),(2,3).
				if (isRow)
				{
					colTrack = colInit;
					rowTrack++;
					if ((rowTrack >= table2.getNumRows()) && (!flags[iter.row]))
						addRow(table, row);
				} else {
					rowTrack = rowInit;
					colTrack++;
				}
				if (!flags[iter.row])
				{
					copyCell(grid, row, col, rowTrack, colTrack, isBlock, isRow);
					elements.add(para.duplicate(1, 0));
					elements.add(charE.duplicate(3, 0));
				}
			}

			BodyIterator delegate = startIter.fork();
			while (delegate.hasNext())
			{
				Element field2 = delegate.current();
				if (field2 instanceof ForEachTag)
				{
					// The nested expansion gets a snapshot so it cannot move this record's
					// iterator.
					IterationBinding binding = expandForEach(tbody, grid, iter.snapshot(), delegate.fork(), query, flags);
					delegate = binding.document;
					continue;
				}
				delegate.next();
				if (!flags[iter.row])
					delegate = field2.accept(this, delegate, 0);
			}



			grid[row][col].done = true;

			// now handle the rest of the foreach region, by column if isBlock is true
			CellIterator iter2 = iter.snapshot();
			if (isBlock)
			{
				iter2 = new ColumnMajorCellIterator(iter.cells, iter.row, iter.col, endPos.row, endPos.col);
				iter2.row = iter.row;
				iter2.col = iter.col;
			}
			boolean stop = false; // stops the outer loop from the inner loops
			while (iter2.hasNext() && !stop)
			{
				int lpt = iter2.currentCell().row, ltu = iter2.currentCell().col;
				TableCell nextPos = (TableCell) iter2.next();
				int row2 = nextPos.row, col2 = nextPos.col;
				grid[nextPos.row][nextPos.col].done = true;
				if (!flags[iter2.row])
				{
					// The output position moves by the same step as the template position. A
					// row-major wrap from (3,4) to (4,0) adds 1 to rowTrack and -4 to colTrack.
					// Rows whose flag is set do not move it.
					rowTrack += row2 - lpt;
					colTrack += col2 - ltu;
				}
				// On the cell holding the closing tag, output stops at EndForEachTag. endIter
				// keeps the position after it for the caller.
				boolean hitLastCell = (row2 == endPos.row) && (col2 == endPos.col);
				if (hitLastCell)
				{
					if (!flags[iter2.row])
					{
						if (rowTrack >= table2.getNumRows())
							addRow(table, row2);
						copyCell(grid, row2, col2, rowTrack, colTrack, isBlock, isRow);
					}
					BodyIterator start2 = new BodyIterator(grid[nextPos.row][nextPos.col].dataset);
					while (start2.hasNext())
					{
						Element field2 = (Element) start2.next();
						if (field2 instanceof EndForEachTag)
						{
							endIter = start2.fork();
							endCurrent = iter2.snapshot();
							stop = true;
							break;
						}
						if (!flags[iter2.row])
							start2 = field2.accept(this, start2, 0);
					}
					continue;
				}
				// A null document marks that this cell held no nested foreach.
				IterationBinding binding = new IterationBinding(iter, null, -1, -1);
				if (!flags[iter2.row])
				{
					if (rowTrack >= table2.getNumRows())
						addRow(table, row2);
					copyCell(grid, row2, col2, rowTrack, colTrack, isBlock, isRow);
				}
				BodyIterator start2 = new BodyIterator(grid[row2][col2].dataset);
				while (start2.hasNext())
				{
					if (start2.current() instanceof ForEachTag)
					{
						// A foreach in a middle cell gets its own row-major iterator starting at
						// that cell.
						CellIterator internal = new RowMajorCellIterator(grid, row2, col2, -1, -1);
						internal.next();
						binding = expandForEach(tbody, grid, internal, start2, query, flags);
						break;
					}
					Element field2 = start2.next();
					if (!flags[iter2.row])
						start2 = field2.accept(this, start2, 0);
				}
				CellIterator nestedIter = binding.iterator;
				BodyIterator start3 = binding.document;
				if (start3 == null)
					continue;
				// The outer scan resumes from where the nested expansion stopped, at its output
				// position. The rest of that cell is output until the outer closing tag is met.
				iter2 = nestedIter;
				rowTrack = binding.startIndex;
				colTrack = binding.endIndex;
				start2 = start3.fork();
				while (start2.hasNext())
				{
					Element field2 = start2.next();
					if (field2 instanceof EndForEachTag)
					{
						endIter = start2.fork();
						endCurrent = iter2.snapshot();
						stop = true;
						break;
					}
					if (!flags[iter2.row])
						start2 = field2.accept(this, start2, 0);
				}
			}
			registry.release();
			node.close();
		}
		}
		finally
		{
			it.close();
		}
		elementBuilder.end();
		// if endPos == null never got here

		// if endIter == null never found the end of a nested table
		if ((endIter == null) || (endCurrent == null))
			throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag);

		// in block mode, fill the rows added by the expansion up to the width of its first row
		if (isBlock)
		{
			CellIterator iter2 = new ColumnMajorCellIterator(iter.cells, iter.row, iter.col, endPos.row, endPos.col);
			int cellCount = table2.getRow(rowInit).getNumCells();
			for (int lpr = rowInit; lpr < table2.getNumRows(); lpr++)
				while (table2.getRow(lpr).getNumCells() < cellCount)
				{
					// The region's cells are reused cyclically until each row matches the width of
					// rowInit.
					if (!iter2.hasNext())
						iter2.reset();
					iter2.next();
					adjustBlockCell(grid, iter2, lpr, colInit, isRow);
				}
		}

		// in block mode, finish the text after the foreach and process the cells to the right of its region
		if (isBlock)
		{
			if ((endIter.element() instanceof ElementPara) && !(elements.lastElement() instanceof ElementPara)
					&& (elements.last() instanceof ElementPara))
			{
				elements.replaceLast(elements.last());
				elements.setParagraphOpen(false);
			} else
				elements.setParagraphOpen(true);
			while (endIter.hasNext())
			{
				Element field2 = endIter.next();
				if (!flags[iter.row])
					endIter = field2.accept(this, endIter, 0);
			}
			// Cells to the right of the region, in the region's rows, are appended to the end of
			// output rows. The output row starts at rowInit and advances when the template row
			// changes. This runs only if such columns exist.
			col = endPos.col + 1;
			int endRow = endPos.row, endCol = grid[endPos.row].length - 1;
			if (col < grid[row].length)
			{
				int lpz = rowInit;
				CellIterator iter2 = new ColumnMajorCellIterator(grid, row, col, endRow, endCol);
				if (iter2.hasNext())
				{
					TableCell nextPos = (TableCell) iter2.next();
					if (!nextPos.done)
					{
						copyCell(grid, iter2.row, iter2.col, lpz, table2.getRow(lpz).getNumCells(), isBlock, isRow);
						BodyIterator start2 = new BodyIterator(grid[iter2.row][iter2.col].dataset);
						while (start2.hasNext())
						{
							Element field2 = start2.current();
							if (field2 instanceof ForEachTag)
							{
								IterationBinding binding = expandForEach(tbody, grid, iter2, start2, query, flags);
								// Keep the output position of whichever nested expansion reached
								// the lowest row.
								if (binding.startIndex > rowTrack)
								{
									rowTrack = binding.startIndex;
									colTrack = binding.endIndex;
								}
								break;
							}
							start2.next();
							if (!flags[iter2.row])
								start2 = field2.accept(this, start2, 0);
						}
					}
					nextPos.done = true;
				}
				int last = 0;
				while (iter2.hasNext())
				{
					last = iter2.currentCell().row;
					TableCell nextPos = (TableCell) iter2.next();
					if (last != nextPos.row)
						lpz++;
					if (!nextPos.done)
					{
						copyCell(grid, iter2.row, iter2.col, lpz, table2.getRow(lpz).getNumCells(), true, isRow);
						BodyIterator start2 = new BodyIterator(grid[iter2.row][iter2.col].dataset);
						while (start2.hasNext())
						{
							Element field2 = start2.current();
							if (field2 instanceof ForEachTag)
							{
								IterationBinding binding = expandForEach(tbody, grid, iter2, start2, query, flags);
								if (binding.startIndex > rowTrack)
								{
									rowTrack = binding.startIndex;
									colTrack = binding.endIndex;
								}
								break;
							}
							start2.next();
							if (!flags[iter2.row])
								start2 = field2.accept(this, start2, 0);
						}
					}
					nextPos.done = true;
				}
				// Pad every output row after the first to row 0's width, cycling through the cells
				// just iterated.
				int cellCount = table2.getRow(0).getNumCells();
				for (int lpr = 1; lpr < table2.getNumRows(); lpr++)
					while (table2.getRow(lpr).getNumCells() < cellCount)
					{
						if (!iter2.hasNext())
							iter2.reset();
						iter2.next();
						copyCell(grid, iter2.row, iter2.col, lpr, table2.getRow(lpr).getNumCells(), false, isRow);
					}
			}
			// Leave the iterator on the last cell of the region's rows so the caller resumes after
			// all of them.
			iter.row = endRow;
			iter.col = endCol;
			endCurrent = iter;
		}

		return new IterationBinding(endCurrent, endIter, rowTrack, colTrack);
	}
	/**
	 * Add a copy of a template row to the output table.
	 *
	 * @param table the current table.
	 * @param row the current row we working on.
	 */
	private void addRow(ElementTable table, int row) throws IOException, DataSourceException, TagException
	{
		// Copies template row `row` of the body's table and opens the writer first if needed.
		ElementRow row2 = new ElementRow(table.getRow(row), 3, 0);
		if (!elements.isOpen())
			elements.open();
		elements.add(row2);
	}
	/**
	 * Add a copy of a template cell at the given output position, first filling any missing cells above
	 * and to the left of it.
	 *
	 * @param grid the cells of the template table.
	 * @param row the current row we working on.
	 * @param col the current col we working on.
	 * @param rowTrack the row of the table we are moving body data over to.
	 * @param colTrack the col of the table we are moving body data over to.
	 * @param isBlock <I>true</I> if the expansion is happening in block fashion vs. row/col order
	 * @param isRow <I>true</I> if the expansion is happening in row major order vs. col major
	 * @return the cell added.
	 */
	private ElementCell copyCell(TableCell[][] grid, int row, int col, int rowTrack, int colTrack, boolean isBlock,
										boolean isRow) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException
	{
		elementBuilder.state().reset();

		// fill the row above if it is narrower than this cell's column
		if (rowTrack != 0)
		{
			// Before this cell is added, the row above is filled out to this column, recursing
			// until row 0. Row order repeats the same template cell; column order uses the
			// template cell one up and one left, clamped at 0.
			int rowTemp = rowTrack - 1, colTemp = colTrack;
			ElementRow row2 = elements.getTable().getRow(rowTemp);
			if (colTemp >= row2.getTrueNumCells())
			{
				ElementCell cell;
				if (isRow)
					cell = copyCell(grid, row, col, rowTemp, colTemp, isBlock, isRow);
				else
					cell = copyCell(grid, (row > 0) ? row - 1 : 0, (col > 0) ? col - 1 : 0, rowTemp, colTemp, isBlock,
							isRow);
				ElementCellProps cell2 = cell.getProps();
				ElementCellProps spec = row2.getCell(colTemp - 1).getProps();
				if (isBlock)
				{
					Checks.check();
					cell2.getBackground().assign(spec.getBackground(), 47);
				}
			}
		}

		// fill the missing cells to the left
		if (colTrack != 0)
		{
			int rowTemp = rowTrack;
			int colTemp = colTrack - 1;
			if (colTemp >= elements.getTable().getRow(rowTemp).getNumCells())
			{
				// do for old row, and chain until have row/col sizes correct
				copyCell(grid, row, (col > 0) ? col - 1 : col, rowTemp, colTemp, isBlock, isRow);
				// Block mode fills the gap from the template cell to the left and runs its content
				// once, marking it done so it is not output again. Otherwise the gap gets an empty
				// paragraph and character.
				if (isBlock && !grid[row][(col > 0) ? col - 1 : col].done)
				{
					grid[row][(col > 0) ? col - 1 : col].done = true;
					BodyIterator body2 = new BodyIterator(grid[row][(col > 0) ? col - 1 : col].dataset);
					while (body2.hasNext())
					{
						Element field2 = body2.next();
						body2 = field2.accept(this, body2, 0);
					}
				} else {
					elements.add(elementBuilder.state().paragraph().duplicate(1, 0));
					elements.add(elementBuilder.state().character().duplicate(1, 0));
				}
			}
		}

		// add a copy of the template cell to the currently empty cell of the table.
		if (!elements.isOpen())
			elements.open();
		elements.startCell(rowTrack, -1);
		ElementCell cell = new ElementCell(grid[row][col].cell, false, true);
		elements.add(cell);
		return cell;
	}
	/**
	 * Copy the cell at the iterator's position into a row of a block expansion, offset from colInit.
	 */
	private void adjustBlockCell(TableCell[][] grid, CellIterator iter2, int lpr, int colInit, boolean isRow)
			throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException
	{
		// The column is offset from colInit by the distance from the iterator's start column. With
		// colInit 1, startCol 2 and col 3, the cell goes to column 2.
		copyCell(grid, iter2.row, iter2.col, lpr, colInit + iter2.col - iter2.startCol, false, isRow);
	}

    // the default resolution (DPI) used for images.
    private int defaultDpi = 96;
    // keeps track of the element we are in, etc. Always called tableState, even when isn't a table.
    private ElementTable2 tableState;
    private List items;
    private List entries = new ArrayList();
    private ElementMark mark = null;
    /**
     * These statics are shared by all instances. knownTypes must be set before isKnownType is
     * called, and imageSignatures before buildPicture runs with trimming on.
     */
    private static boolean trimLeadingBytes;
    private static String[] knownTypes;
    private static String[] imageSignatures;
    /**
     * Trims extra rows and cells off the end of the tables above the given level.
     *
     * @param tagState   - the state of the tags prior to doing this trim.
     * @param tableLevel - the size of the tableState array before this started.
     */
    private void trimTrailingRows(ElementTable2 tagState, int tableLevel) {
        // Closes the open element first so the loop below starts at a table level.
        if (tagState.getDepth() > tableLevel && tagState.peek() != null)
            tagState.pop();

        // trim off the rows (and contents) of the tables above this level.
        while (tagState.getDepth() > tableLevel) {
            ElementTable table = tagState.getTable();
            // A missing table stops the trim with the depth still above tableLevel.
            if (table == null) {
                Checks.trap();
                return;
            }
            ElementRow lastRow = table.getLastRow();

            if (lastRow.getLastCell().isEmpty())
                lastRow.deleteCells(lastRow.getNumCells() - 1, 1);

            if (lastRow.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1) {
                // cells were removed, so their widths go into the space after the row.
                Checks.trap();
                int width = 0;
                for (int c = 0; c < lastRow.getNumCells(); c++) {
                    width += lastRow.getCell(c).getProps().getWidth().getWidthTwips();
                }
                int origTableW = table.getProps().getWidth().getWidthTwips();
                int newW = origTableW - width;
                // The row's trailing space is the table width minus the width of the cells still
                // in it, never below 0. For example, a 4320-wide table with 2880 of cells left
                // gives 1440.
                lastRow.getProps().setTwipsAfter((newW < 0) ? 0 : newW);
                int numCols = 0;
                Checks.trap();
                for (int c = 0; c < table.getNumColumns(); c++) {
                    if (width <= 0)
                        break;
                    width -= table.getColumnAutoWidth(c).getColumnWidth();
                    numCols++;
                }
                // Counts columns from the left until their auto widths cover the remaining cells'
                // width; the rest are skipped as cells after. For example, 3 columns of 1440 with
                // 2880 of remaining cells gives 2 covered and cellsAfter 1.
                lastRow.getProps().setCellsAfter(table.getNumColumns() - numCols);
            }

            // Each pass pops one level, so the loop ends once the depth is back at tableLevel.
            tagState.pop();

            // if last row deleted, remove the empty table left.
            if (table.getNumRows() == 0) {
                Body body = tagState.getBody();
                // The type check guards the cast below. Only an empty table at the very end of the
                // body is removed.
                if (body.getLast().getType() == 15 &&
                    ((ElementTable) body.getLast()).getNumRows() == 0) {
                    body.removeLast();
                    // After removal the new last element becomes the open one and is marked not
                    // ended, so later content continues there. On an empty body nothing is pushed.
                    if (body.size() > 0) {
                        tagState.push(body.getLast());
                        tagState.setEnded(false);
                    }
                }
            }
        }
    }
    /**
     * Processes the next element of the iterator.
     *
     * @param iterator - the iterator to use to find elements in sync with the tag processor.
     * @return true if an element was processed.
     */
    private boolean processNext(BodyIterator iterator) {
        if (!iterator.hasNext())
            return false;

        Element el = iterator.next();
        return processElement(iterator, el);
    }
    /**
     * Processes the given element. If the last element added is an empty para, it is closed and a new para added.
     *
     * @param iterator - the iterator to use to find elements in sync with the tag processor.
     * @param el       - the element to process.
     * @return true if an element was processed.
     */
    private boolean processElement(BodyIterator iterator, Element el) {
        switch (el.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35: {
                // Only acts when the open element is an empty para; otherwise the case falls
                // through to return false.
                if (tableState.peek() instanceof ElementPara && (((ElementPara) tableState.peek()).isEmpty())) {
                    // Type 6 skips these checks and always closes the empty para. Any other type
                    // besides 35 stops here when more than two entries have been read.
                    if (iterator.getIndex() > 2 && ((ElementPara) tableState.peek()).isEmpty() && el.getType() != 6) {
                        if (el.getType() != 35) {
                            Checks.trap();
                            return false;
                        }
                        // element before the previous one is not a para: look at the enclosing body.
                        if (!(iterator.getEntry(iterator.getIndex() - 2).getElement() instanceof ElementPara)) {
                            // This is the body one level out from the current one. If it holds
                            // nothing, or only a non-para or an empty para, nothing is processed.
                            Body body = tableState.getBodyAt(tableState.bodyCount() - 2);
                            if (body.size() == 0) {
                                Checks.trap();
                                return false;
                            }
                            if (body.size() == 1 && (!(body.getFirst() instanceof ElementPara) || ((ElementPara) body.getFirst()).isEmpty()))
                                return false;
                        }
                    }
                    tableState.pop();  // close the cell and the row
                    tableState.addPara();
                    if (el instanceof ElementPsuedoEnd) {
                        tableState.setEnded(true);
                    }
                    return true;
                }
            }
            return false;

            default: {
                // Any other element type is expected to be a pseudo-end; it is never processed.
                Checks.verify(el instanceof ElementPsuedoEnd);
            }
            return false;
        }
    }
    /**
     * Case-insensitive match; null or empty always gives false.
     */
    private static boolean isKnownType(String val) {
        if (val == null || val.length() == 0)
            return false;
        for (int i = 0; i < knownTypes.length; i++) {
            if (val.compareToIgnoreCase(knownTypes[i]) == 0)
                return true;
        }
        return false;
    }
    private ElementPict buildPicture(InputStream defaultIs, BaseTag tag, int defaultDpi, InputStream highResIs, int highResDpi) throws DataSourceException, IOException {
        byte[] myArray = StreamUtils.readBytes(defaultIs);
        if (trimLeadingBytes)
        {
            // some picture data has junk at start - remove it.
            String test = new String(myArray, 0, Math.min(180, myArray.length));
            // "Exif" anywhere in that prefix leaves the data untouched.
            if (test.indexOf("Exif") != -1)
                ;       // do nothing, Exif data skips the image-type tests.
            else {
                boolean found = false;
                for (int c = 0; c < imageSignatures.length; c++) {
                    if (test.startsWith(imageSignatures[c])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {       // not found at start - start looking
                    for (int c = 0; c < imageSignatures.length; c++) {
                        int index = test.indexOf(imageSignatures[c]);
                        // Index 0 was already covered by the startsWith test above; -1 means not
                        // present.
                        if (index <= 0)
                            continue;
                        if (imageSignatures[c].equals("BM")) {
                            // BM is the signature, the size follows right after it.
                            int size = (myArray[index + 2] & 0xFF) + ((myArray[index + 3] & 0xFF) << 8) + ((myArray[index + 4] & 0xFF) << 16) + ((myArray[index + 5] & 0xFF) << 24);
                            if (Math.abs(size + index - myArray.length) > 128)
                                continue;
                        }
                        byte[] change = new byte[myArray.length - index];
                        System.arraycopy(myArray, index, change, 0, change.length);
                        myArray = change;
                        break;
                    }
                }
            }
        }

        ImageInfo info;
        try {
            // The header is read before the picture is added, so unreadable data throws before
            // anything is stored in the document header.
            info = ImageHandler.readBitmapHeader(myArray, defaultDpi, this.defaultDpi, this.defaultDpi);
        } catch (Exception e2) {
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e2, 6);
        }

        Map attributes = (tag != null) ? tag.getAttributes() : null;
        ElementPict elPict;
        boolean isNewPict;
        boolean isExisting;
        if (tag != null && tag.getData() instanceof ElementPict) {    // template picture - starting point, but data can change.
            isExisting = true;
            isNewPict = false;
            elPict = new ElementPict((ElementPict) tag.getData());
            elPict.set_rId(null);
            elPict.setTag(tag);
            elPict.setPopulated(true);
        } else {
            isExisting = false;
            isNewPict = true;
            elPict = new ElementPict();
            if (tag != null) {
                elPict.setTag(tag);
                elPict.setPopulated(true);
            }
        }
        elPict.setCreatedFromTag(true);
        int picIndex = header.addPicture(null, info.getFormat(), myArray);
        elPict.setImageIndex(picIndex);

        if (highResIs != null) {
            Checks.trap();
            byte[] highResArray = StreamUtils.readBytes(highResIs);
            ImageInfo highResInfo;
            try {
                highResInfo = ImageHandler.readBitmapHeader(highResArray, defaultDpi, highResDpi, highResDpi);
            } catch (Exception e2) {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e2, 6);
            }
            // The high-resolution image is stored as a separate picture; the main image index set
            // above is kept.
            picIndex = header.addPicture(null, highResInfo.getFormat(), highResArray);
            elPict.setHighResImage(picIndex);
        }
        elPict.setPixelWidth(info.getSizeX());
        elPict.setPixelHeight(info.getSizeY());
        // A DPI of -1 from the header falls back to this object's default of 96.
        int dpiX = (info.getDpiX() != -1) ? info.getDpiX() : this.defaultDpi;
        int dpiY = (info.getDpiY() != -1) ? info.getDpiY() : this.defaultDpi;
        elPict.setNum(header.nextPictNum());
        elPict.setLegit(true);
        // Only new pictures get a size here; a template picture keeps its size unless image-size
        // below changes it.
        if (isNewPict) {
            if (attributes != null && attributes.containsKey("width")) {
                // A non-numeric attribute throws NumberFormatException out of this method.
                int value = Integer.parseInt((String) attributes.get("width"));
                elPict.getWidth().setValue(Math.max(value, 1));
            } else {
                // 1440 twips per inch. For example, 192 pixels at 96 DPI gives 2880 twips;
                // Math.max keeps the size at least 1.
                elPict.getWidth().setValue(Math.max(elPict.getPixelWidth() * 1440 / dpiX, 1));
            }
            if (attributes != null && attributes.containsKey("height")) {
                int value = Integer.parseInt((String) attributes.get("height"));
                elPict.getHeight().setValue(Math.max(value, 1));
            } else {
                elPict.getHeight().setValue(Math.max(elPict.getPixelHeight() * 1440 / dpiY, 1));
            }
        }
        if (attributes != null) {
            // do this even on image reuse
            String size = (String) attributes.get("image-size");
            if (size != null && !size.equals("specified")) {
                if (size.equals("specified-width")) {
                    // if specified-width, base height on ratio of real width:real height to specified-width
                    int height = elPict.getPixelHeight() * elPict.getWidth().getValue() / elPict.getPixelWidth();
                    elPict.getHeight().setValue(Math.max(height, 1));
                } else if (size.equals("specified-height")) {
                    // if specified-height, base width on ratio of real width:real height to specified-height
                    int width = elPict.getPixelWidth() * elPict.getHeight().getValue() / elPict.getPixelHeight();
                    elPict.getWidth().setValue(Math.max(width, 1));
                } else if (size.equals("fill-width"))
                    ; // size is left as is
                else { // any other value - use the actual size.
                    elPict.getWidth().setValue(Math.max(elPict.getPixelWidth() * 1440 / dpiX, 1));
                    elPict.getHeight().setValue(Math.max(elPict.getPixelHeight() * 1440 / dpiY, 1));
                }
            }

            // Wrap, alignment and position apply only to new pictures; a template picture keeps
            // its own layout.
            if (!isExisting) {      // these are not taken from the template.
                if (attributes.containsKey("wrap")) {
                    if (attributes.get("wrap").equals("FRONT")) {
                        elPict.getzIndex().setValue(1);
                        elPict.getWrap().setValue((byte) 110);
                    } else if (attributes.get("wrap").equals("BEHIND")) {
                        elPict.getzIndex().setValue(-1);
                        elPict.getWrap().setValue((byte) 110);
                    } else if (attributes.get("wrap").equals("SQUARE"))
                        elPict.getWrap().setValue((byte) 115);
                }
                if (attributes.containsKey(("horz-align"))) {
                    String align = (String) attributes.get(("horz-align"));
                    if (align.equals("left"))
                        elPict.getPositionHorizontal().setValue('l');
                    else if (align.equals("center"))
                        elPict.getPositionHorizontal().setValue('c');
                    else if (align.equals("right"))
                        elPict.getPositionHorizontal().setValue('r');
                }
                if (attributes.containsKey("vert-align")) {
                    String align = (String) attributes.get("vert-align");
                    if (align.equals("top"))
                        elPict.getPositionVertical().setValue('t');
                    else if (align.equals("center"))
                        elPict.getPositionVertical().setValue('c');
                    else if (align.equals("bottom"))
                        elPict.getPositionVertical().setValue('b');
                }

                if (attributes.containsKey("horz-position")) {
                    String position = (String) attributes.get("horz-position");
                    if (position.equals("column"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (position.equals("inline"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (position.equals("margin"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (position.equals("page"))
                        elPict.getPositionHorizontalRelative().setValue((byte) 2);
                }
                if (attributes.containsKey("vert-position")) {
                    String position = (String) attributes.get("vert-position");
                    if (position.equals("inline"))
                        elPict.getPositionVerticalRelative().setValue((byte) 0);
                    else if (position.equals("line"))
                        elPict.getPositionVerticalRelative().setValue((byte) 21);
                    else if (position.equals("margin"))
                        elPict.getPositionVerticalRelative().setValue((byte) 1);
                    else if (position.equals("page"))
                        elPict.getPositionVerticalRelative().setValue((byte) 2);
                    else if (position.equals("para"))
                        elPict.getPositionVerticalRelative().setValue((byte) 20);
                }
            }
        }
        return elPict;
    }

    private ProcessReport rpt;
    private Document sourceDocument;
	private int levelOffset = 0;
	private EvsavoDocument bodyDocument;
	private static boolean importInheritOurSection;
	private static boolean importInheritStyle;
	private BaseTag sourceTag;
	private ElementSection appendSection;
	private List currentImports;
	private static String[] data;
	/**
	 * Loads the template in is, merges its header tables (pictures, embeds, chart parts, lists,
	 * styles) into docHeader, and visits its body into elementTable2 at the caller's position.
	 * Returns the caller's iterator, which a break before the import may replace.
	 */
	private BodyIterator processRtfInclude(BodyIterator bit, String fname, InputStream is, int paraFlags,
	                                       String importattrs, String baseDirPath, boolean firstParaMatch,
	                                       String prevDataSourceName)
			throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException
	{
		if (log.isDebugEnabled() && (fname != null))
			log.debug("Importing template " + fname);
		Document doc;
		try {
			// Debug names are fetched only when a debug handler is present.
			String[] emptyNS = ((rpt.getDebugHandler() == null) ? null : getDebugNames(true));
			doc = rpt.loadTemplate(is, 0, docHeader, elementTable2, true, baseDirPath, emptyNS);
			doc.updateCells(locale, false);
		} catch (IOException e) {
			log.warn("processRtfInclude", e);
			throw new TagException(6, e.getMessage(), sourceTag);
		}

		if (log.isDebugEnabled() && (fname != null))
			log.debug("Processing template " + fname);

		try {
			if (fname != null) {
				ElementImportStart el1 = new ElementImportStart(fname);
				position.pushImportStack(el1);
				elementTable2.add(el1);
			}

			// Under a debugger, the import's body is appended to the debug document, and an
			// execute value of 0 aborts with a DebugException.
			if (rpt.getDebugHandler() != null) {
				bodyDocument.getBody().addAll(new EvsavoDocument(doc).getBody());
				String[] emptyNS = getDebugNames(true);
				debugCommand = rpt.getDebugHandler().datasourceStart(null,
						dataSourceTree.findDataSource(prevDataSourceName).getDatasourceState(dataSourceTree.getContext()),
						emptyNS, bodyDocument, new EvsavoDocument(sourceDocument));
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			ElementSection elSection1 = appendSection;
			boolean keepcurrent = false;
			boolean breakbefore = false;
			boolean breakafter = false;
			boolean before = false;
			boolean after = false;
			boolean firstdifferent = false;
			int pageType = 1;
			// Attributes are separated by semicolons, and any unknown token throws. For example,
			// "before-page;odd" gives a page break before with pageType 3.
			if ((importattrs != null) && (importattrs.length() > 0)) {
				// Break attributes are allowed only for an import placed in a base-level
				// paragraph.
				if (!bit.isBaseLevel())
					throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", sourceTag);
				StringTokenizer stok = new StringTokenizer(importattrs, ";", false);
				while (stok.hasMoreTokens()) {
					String attr = stok.nextToken();
					if (attr.equals("before-inline")) {
						before = true;
					} else if (attr.equals("after-inline")) {
						after = true;
					} else if (attr.equals("before-page")) {
						breakbefore = true;
					} else if (attr.equals("after-page")) {
						breakafter = true;
					} else if (attr.equals("distinct")) {
						firstdifferent = true;
					} else if (attr.equals("page")) {
						pageType = 1;
					} else if (attr.equals("odd")) {
						pageType = 3;
					} else if (attr.equals("even")) {
						pageType = 2;
					} else
						throw new TagException(10, "Illegal break attribute(s) in " + importattrs, sourceTag);
				}
				// "distinct" forces page breaks on both sides, and a page break on a side
				// overrides the inline break on that side.
				if (firstdifferent) {
					breakafter = breakbefore = true;
				}
				if (breakbefore)
					before = false;
				if (breakafter)
					after = false;
			}

			// Captured before the import changes the open paragraph. After the import, the
			// caller's paragraph and first run are reopened from these duplicates.
			ElementPara prevpara = (elementTable2.getOpenPara() instanceof ElementPara)
			        ? (ElementPara) elementTable2.getOpenPara() : null;
			// only use the first element in prevpara.
			ElementChar prevchar = ((prevpara == null) || (prevpara.getElementBody().size() == 0)
			        || !(prevpara.getElementBody().getFirstElement() instanceof ElementChar)) ? null
			        : (ElementChar) prevpara.getElementBody().getFirstElement();
			if (firstdifferent) { // if the paragraph we are on is empty, append import to it too
				// to do this, skip over elements with it to the nearest P. Skip everything part of elment import.
				Body body = (elementTable2.getOpenPara() == null) ? elementTable2.getCurrentBody()
				        : elementTable2.getBody(elementTable2.getDepth() - 2);
				ElementSection elSection = null;
				ElementPara elPara1 = null;
				Element el1;
				int importInd = -1;
				boolean start = false;
				// Walks backwards from the end of the body and skips import markers. It stops at
				// the first non-empty paragraph, at a second paragraph, or at any other element,
				// and remembers a preceding section.
				for (ListIterator iter = body.listIterator(body.size()); iter.hasPrevious();) {
					el1 = (Element) iter.previous();
					if ((el1 instanceof ElementImportStart) || (el1 instanceof ElementImportEnd))
						continue;
					if (el1 instanceof ElementPara) {
						if (elPara1 != null)
							break;
						if (!((ElementPara) el1).isEmptyOrImports()) {
							Checks.mark();
							break;
						}
						elPara1 = (ElementPara) el1;
						// After previous(), nextIndex() is the empty paragraph's own index. Import
						// markers inserted there land ahead of it in order, so they survive its
						// removal below.
						importInd = iter.nextIndex();
						start = (!iter.hasPrevious());

						continue;
					}
					if (el1 instanceof ElementSection) {
						elSection = (ElementSection) el1;
					}
					break;
				}
				if ((elSection != null) || start || (elPara1 != null)) {
					if (elPara1 != null) {
						for (Element el1a : (Iterable<Element>) elPara1.getElementBody()) {
							if ((el1a instanceof ElementImportStart) || (el1a instanceof ElementImportEnd))
								body.add(importInd++, el1a);
						}
					}
					if (elSection != null)
						body.removeElement(elSection);
					if (elPara1 != null) {
						if ((elementTable2.getOpenPara() == null) ||
								(((Element)elementTable2.getOpenPara()).getReferenceId() != elPara1.getReferenceId())) {
							Checks.mark();
						} else
							elementTable2.clearOpenPara();
						body.removeElement(elPara1);
					} else
						Checks.mark();
					// The empty paragraph was the very first element, so no page break is needed.
					// The import's own section is applied to our header afterwards (see
					// keepcurrent).
					if (start) {
						breakbefore = false;
						keepcurrent = true;
					}
				}
			}

			ElementSection elSection1a = null;
			if (breakbefore || before) {
				if (elementTable2.getOpenPara() != null)
					elementTable2.clearOpenPara();

				elSection1a = new ElementSection(doc.getHeader().getSection(), true);
				elSection1a.setPageBreak(breakbefore ? pageType : 0);
				bit = visit(elSection1a, bit, 0);
				for (BodyIterator bit2 = new BodyIterator(new Body(), elSection1a);
					 (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}
			}

			// One slot per header/footer index 0 to 7. A slot is set when that header of the
			// import's first section was replaced by ours.
			boolean[] copied = new boolean[8];

			// with no break before the import, copy our headers/footers into the first section of the import
			ElementSection firstSection = null;
			// Header/footer inheritance applies only when no section is inserted before the
			// import. Headers flagged first are left unchanged.
			if (!breakbefore && !before) {
				for (Element el : (Iterable<Element>) doc.getBody()) {
					if (el instanceof ElementSection) {
						firstSection = (ElementSection) el;
						break;
					}
				}
				if (firstSection != null) {
					for (int ctr = 0; ctr < 8; ctr++) {
						PageHeader head = firstSection.getHeader(ctr);
						if (!head.isFirst()) {
							if (importInheritOurSection) {
								copied[ctr] = true;
								head.assign(appendSection.getHeader(ctr));
							} else
								Checks.mark();
							head.setFirst(false);
						}
					}
				}
			}

			// paraFlags 1 strips one leading empty paragraph, 2 strips all leading and trailing
			// ones (trailing not for template format 3), and any other non-zero value strips all
			// leading ones.
			if (paraFlags != 0) {
				Body body = doc.getBody();

				// first skip all unknown elements
				while (body.getFirstElement() instanceof ElementUnknown)
					body.removeFirstElement();
				// skip empty paragraphs at start and, when stripping both, at end.
				boolean fromStart = false;
				while ((body.size() > 0) && (body.getFirstElement() instanceof ElementPara)
						&& ((ElementPara) body.getFirstElement()).isEmpty()) {
					body.removeFirstElement(); //skip it
					fromStart = true;
					if (paraFlags == 1) {
						Checks.mark();
						break;
					}
				}

				if ((paraFlags == 2) && (doc.getHeader().getTemplateFormat() != 3)) {
					while (( body.size() > 0) &&
							(body.getLastElement() instanceof ElementPara) &&
							((ElementPara) body.getLastElement()).isEmpty())
						body.removeLastElement();   // also skip
				}
				// When the import starts with a table, the caller's open paragraph is dropped, but
				// only if it holds nothing but runs and import starts. The import starts are
				// re-added in their original order.
				if (((paraFlags == 2) || !fromStart) && (elementTable2.getOpenPara() instanceof ElementPara)) {
					ElementPara prevPara = (ElementPara) elementTable2.getOpenPara();
					if (( body.size() > 0) &&
							(body.getFirstElement() instanceof ElementPara))
						body.set(0, new ElementParaCopy((ElementPara) body.getFirstElement())); //  keep the original paraprops
					else if (( body.size() > 0) &&
							(body.getFirstElement() instanceof ElementTable)) {
						LinkedList<Element> newVals = new LinkedList<Element>();
						boolean goodId = true;
						for (ListIterator iter = prevPara.getElementBody().listIterator(prevPara.getElementBody().size()); iter.hasPrevious();) {
							Element el1 = (Element) iter.previous();
							if (el1 instanceof ElementChar)
								continue;
							else if (el1 instanceof ElementImportStart)
								newVals.add(0, el1);
							else {
								goodId = false;
								Checks.mark();
								break;
							}
						}
						if (goodId) {
							elementTable2.clearOpenPara(); // replace lost para
							elementTable2.removeLast();
							elementTable2.addElements(newVals);
						} else
							Checks.mark();
					}
				}
			}

			// Gives the import's first paragraph and its first run the formatting of our last
			// paragraph and run.
			if (firstParaMatch && (doc.getBody().getFirstElement() instanceof ElementPara)) {
				ElementPara src2 = ImportMerger.findLastPara(elementTable2);
				if (src2 != null) {
					ElementPara dst = (ElementPara) doc.getBody().getFirstElement();
					dst.assign(src2, 47);
					if ((dst.getElementBody().size() > 0) &&
							(dst.getElementBody().getFirstElement() instanceof ElementChar)) {
						ElementChar src2Char = ImportMerger.findLastChar(elementTable2);
						if (src2Char != null) {
							((ElementChar) dst.getElementBody().getFirstElement()).assign(src2Char, 47);
						}
					}
				}
			}

			// Imported styles missing from our table are flattened into themselves (basedOn chain,
			// then document defaults) only when importInheritStyle is set. Any style that differs
			// from ours triggers the per-element pass below.
			boolean stylediff = false;
			for (ParaStyle styleim : (Collection<ParaStyle>) doc.getHeader().styleCollection()) {
				ParaStyle styleUs = docHeader.getStyle(styleim.getId());
				if (styleUs == null) {
					if (!importInheritStyle)
						continue;
					// add the actual info in (don't save anything to style table)
					ParaStyle styleTbl = doc.getHeader().getStyle(styleim.getBasedOn().getValue());
					while (styleTbl != null) {
						styleim.getChar().assign(styleTbl.getChar(), 70);
						styleim.getPara().getProps().assign(styleTbl.getPara().getProps(), 70);
						styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
					}

					styleim.getChar().assign(doc.getHeader().getCharProps(), 70);
					styleim.getPara().getProps().assign(doc.getHeader().getParaProps().getProps(), 70);
					continue;
				}

				// now see if they match.
				if (styleim.equals(styleUs))
					continue;

				stylediff = true;
			}
			// The assign masks differ by importInheritStyle: 70 when inheriting, 30 otherwise.
			if (stylediff) {
				int useThem = 30;
				if (importInheritStyle) {
					useThem = 70;
				}
				// In imported document, first apply the style hierarchy, then overlay the doc's defaults.
				Body body = doc.getBody();
				// Order is own style chain, then the parent paragraph's chain, then document
				// defaults.
				for (BodyIterator bit2 = new BodyIterator(body, elSection1a); bit2.hasNext();) {
					Element el1c = bit2.next();
					if (el1c instanceof ElementPara) {
						ElementPara para1 = (ElementPara) el1c;

						ParaStyle styleTbl = doc.getHeader().getStyle(para1.getProps().getStyle().getValue());
						// Need to add all styles in the hierarchy.
						while (styleTbl != null) {
							para1.getProps().assign(styleTbl.getPara().getProps(), useThem);
							para1.getProps().getrPr().assign(styleTbl.getChar(), useThem);
							styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
						}

						if (bit2.hasParentPara()) {
							styleTbl = doc.getHeader().getStyle(bit2.getParentPara().getProps().getStyle().getValue());
							// Need to add all styles in the hierarchy.
							while (styleTbl != null) {
								para1.getProps().assign(styleTbl.getPara().getProps(), useThem);
								para1.getProps().getrPr().assign(styleTbl.getChar(), useThem);
								styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
							}
						}

						// document defaults
						para1.getProps().assign(doc.getHeader().getParaProps().getProps(), useThem);
						para1.getProps().getrPr().assign(doc.getHeader().getCharProps(), useThem);
						continue;
					}
					if (el1c instanceof ElementChar) {
						ElementChar chel = (ElementChar) el1c;
						if (!chel.getStyle().isSet())
							continue; // no style for this run;
						ParaStyle styleTbl = doc.getHeader().getStyle(chel.getStyle().getValue());
						// Need to add all styles in the hierarchy.
						while (styleTbl != null) {
							chel.assign(styleTbl.getChar(), useThem);
							styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
						}

						if (bit2.hasParentPara()) {
							styleTbl = doc.getHeader().getStyle(bit2.getParentPara().getProps().getStyle().getValue());
							// Need to add all styles in the hierarchy.
							while (styleTbl != null) {
								chel.assign(styleTbl.getChar(), useThem);
								styleTbl = doc.getHeader().getStyle(styleTbl.getBasedOn().getValue());
							}
						}

						// document defaults
						chel.assign(doc.getHeader().getCharProps(), useThem);
					}
				}
			}

			// pictures of the import are appended to ours; their indexes are shifted by picOffset below
			int picOffset = docHeader.getNumPictures();
			for (int i = 0; i < doc.getHeader().getNumPictures(); i++) {
				DocHeader.PictData pdat = new DocHeader.PictData(doc.getHeader().getPicture(i));
				docHeader.addPicture(pdat);
			}
			docHeader.normalizePictureCache(); // in case we added duplicates - combine

			// embedded objects, same as pictures
			int embedOffset = docHeader.getNumEmbeds();
			for (Iterator<DocHeader.EmbedData> iter = doc.getHeader().iteratorEmbed(); iter.hasNext();) {
				DocHeader.EmbedData embed = iter.next();
				docHeader.addEmbed(embed);
			}
			docHeader.normalizeEmbedCache(); // in case we added duplicates - combine

			//finally need to add in all the chart relationships.
			Map<String, byte[]> relFiles = doc.getHeader().getChartRelFiles();
			if (relFiles != null) {
				for (Map.Entry<String,byte[]> rels : relFiles.entrySet()) {
					docHeader.addChartRelFile(rels.getKey(), rels.getValue());
				}
			}

			// Chart object modifications
			int chartDrawingLocalBaseInd = docHeader.getNumChartDrawings();
			int outData = doc.getHeader().getNumChartDrawings();
			for (int i = 0; i < outData; i++) {
				docHeader.addChartDrawing(doc.getHeader().getChartDrawing(i).data);
			}

			ImportMerger.mergeListOverrides(doc.getHeader(), docHeader);

			//Assign ids for lists
			Map<Integer, Integer> listIds = ImportMerger.mergeLists(doc.getHeader(), docHeader);

			//Now for styles
			Map<String, String> styleIds = ImportMerger.mergeStyles(doc.getHeader(), listIds, docHeader);

			// if there's a default paragraph style, i want to make sure that we keep it
			ParaStyle defStyle = doc.getHeader().getDefStyle(1);
			if (defStyle != null) {
				String useid = styleIds.get(defStyle.getName());
				if (useid != null) {
					ParaStyle oldStyle = docHeader.getStyle(useid);
					oldStyle.setUsed(true);
				}
			}

			ImportMerger.mergeIds(doc, 0, docHeader);
			ImportMerger.mergeIds(doc, 3, docHeader);
			ImportMerger.mergeIds(doc, 2, docHeader);
			ImportMerger.mergeIds(doc, 0, docHeader);
			ImportMerger.mergeIds(doc, 1, docHeader);

			elementBuilder.begin(true);

			// Nested imports: the caller's list is saved and a fresh one collects this import's
			// children. They are attached to the caller's last ImportInfo further below.
			if (currentImports != null) {
				importStack.add(currentImports);
				currentImports = new ArrayList<ImportInfo>();
			}

			boolean inMainSection = true;
			int curHeaderFooter = -1;
			int levelOffset2 = elementTable2.isInTable() ?
					elementTable2.getCurrentTable().getLevel() : 0;

			BodyIterator bitDoc = new BodyIterator(doc.getBody(), elSection1a);

			while (bitDoc.hasNext()) {
				Element el1b = bitDoc.next();
				BaseTag tag = (el1b instanceof BaseTag) ? (BaseTag) el1b : null;
				if (el1b instanceof TagHolder)
					tag = ((TagHolder) el1b).getTag();
				// Tags are nested one level deeper for each enclosing import.
				if (tag != null)
					tag.setLevel(tag.getLevel() + levelOffset); // increase level by 1 for each Import we are now in.

				switch (el1b.getType()) {
				case 3: {
					ElementChar chel = (ElementChar) el1b;
					FontAttributes attr = docHeader.getFont(chel.getFont().getAscii().getValue());
					if (attr != null)
						attr.setBothUsed(true);
					break;
				}
				case 6: {
					((ElementPara) el1b).getProps().setHeader(docHeader);
					// see if the styleID has to be changed.
					String id2 = styleIds.get(((ElementPara) el1b).getProps().getStyle().getValue());
					if (id2 != null) {
						((ElementPara) el1b).getProps().setStyle(id2);
						ParaStyle oldStyle = docHeader.getStyle(id2);
						oldStyle.setUsed(true);
					}
					// see if the listIndex has to be changed.
					Integer id4 = listIds.get(((ElementPara) el1b).getListIndex().getValue());
					if (id4 != null) {
						((ElementPara) el1b).getListIndex().setValue(id4);
					}
					break;
				}
				case 7:
					// Pictures in a header or footer of the first section that was overwritten
					// with ours keep their index, because they now refer to our pictures. Every
					// other picture is shifted past ours, and its rId is cleared.
					if (!inMainSection || (curHeaderFooter == -1) || !copied[curHeaderFooter]) {  // not header/footer we aren't using!
						ElementPict picel = (ElementPict) el1b;
						picel.setImageIndex(picel.getImageIndex() + picOffset); //adjust to next in list
						picel.setNum(picel.getNum() + picOffset); //adjust to next in list
						picel.set_rId(null);
					}
					break;
				case 15:
					((ElementTable) el1b).setLevel(((ElementTable) el1b).getLevel() + levelOffset2);
					break;
				case 20:
					// True only while inside the import's first section, the one whose headers may
					// have been copied.
					inMainSection = (firstSection != null) && (firstSection.getReferenceId() == el1b.getReferenceId());
					break;
				case 21:
					curHeaderFooter = ((ElementHeader) el1b).getHeaderInd();
					break;
				case 22:
					curHeaderFooter = -1;
					break;
				// Chart picture and drawing indexes are shifted by the counts taken before the
				// import's entries were appended.
				case 32:
					((ElementChart) el1b).offsetReferencedPicInds(picOffset);
					((ElementChart) el1b).offsetReferencedDrawingInd(chartDrawingLocalBaseInd);
					break;
				case 38:
					((ElementChartNative) el1b).offsetReferencedPicInds(picOffset);
					((ElementChartNative) el1b).offsetReferencedDrawingInd(chartDrawingLocalBaseInd);
					break;
				case 45:
					ElementObject obj = (ElementObject) el1b;
					// Both the embed index and its preview picture index are shifted, and the rIds
					// are cleared.
					obj.setEmbedIndex(obj.getEmbedIndex() + embedOffset); //adjust to next in list
					obj.setImageIndex(obj.getImageIndex() + picOffset); //adjust to next in list
					obj.set_rId(null);
					obj.set_rIdObject(null);
					break;
				}
			}

			// match the start of the import to whether we are currently in a para
			if (doc.getBody().size() > 0) {
				Element firstElement = doc.getBody().getFirstElement();
				boolean importStartsWithPara =
						!((firstElement instanceof ElementContainer) || (firstElement instanceof ElementTable)
								|| (firstElement instanceof ElementSection))
								|| (firstElement instanceof ElementStandalone);
				boolean documentEndsWithPara = (elementTable2.getOpenPara() instanceof ElementPara);

				if (!importStartsWithPara && documentEndsWithPara) {
					Element lastElement = (Element) elementTable2.getOpenPara();
					if (lastElement instanceof ElementContainer)
						elementTable2.add(((ElementContainer) lastElement).createElementEnd());
					else {
						Checks.mark();
					}
				} else if (importStartsWithPara && !documentEndsWithPara) {
					Checks.mark();
					if (prevpara != null) {
						Checks.mark();
						elementTable2.add(prevpara.duplicate(3, 0));
						if (prevchar != null)
							elementTable2.add(prevchar.duplicate(3, 0));
						else
							Checks.mark();
					} else
						Checks.mark();
				}
			}


			boolean filloutPara = false;
			boolean skipWSXLS = false;
			for (BodyIterator bit3 = new BodyIterator(doc.getBody());
					   (bit3 != null) && bit3.hasNext(); ) {
				Element el1 = bit3.next();
				if (el1 instanceof ElementWorksheet) {
					// A worksheet whose name starts with "WR_DATA" is dropped, and the flag stays
					// set until the next worksheet. Each worksheet is advanced to its first table,
					// so elements between them are not visited.
					skipWSXLS = ((ElementWorksheet) el1).getName().startsWith("WR_DATA");
					while (bit3.hasNext()) {
						el1 = bit3.next();
						if (el1 instanceof ElementTable)
							break;
					}
					if (!bit3.hasNext()) {
						Checks.mark();
						break;
					}
				}

				if (skipWSXLS)
					continue;

				// A table with no rows is skipped along with everything up to its matching end.
				// The counter tracks nesting, so for table, table, end, end the count goes 1, 2,
				// 1, 0 and inner tables are skipped too.
				if ((el1 instanceof ElementTable) && (((ElementTable) el1).getNumRows() == 0)) {// a table with 0 rows gets skipped
					int count = 1;
					while ((count > 0) && bit3.hasNext()) {
						Element el2 = bit3.next();
						if (el2 instanceof ElementTable)
							count++;
						else if (el2 instanceof ElementTableEnd)
							count--;
					}
					continue;
				}

				// Standalone elements are output only for template format 3 when the open
				// paragraph is empty. That empty paragraph is removed first, and in every other
				// case they are dropped.
				if (!(el1 instanceof ElementStandalone))
					bit3 = visit(el1, bit3, 0);
				else if ((doc.getHeader().getTemplateFormat() == 3) &&
						(elementTable2.getOpenPara() instanceof ElementPara) &&
						((ElementPara) elementTable2.getOpenPara()).isEmpty()) {
					elementTable2.clearOpenPara();
					elementTable2.removeLast();
					bit3 = visit(el1, bit3, 0);
				}

				if (el1 instanceof ElementPara)
					filloutPara = true;
			}

			ElementSection elSection3 = null;
			if (breakafter || after) {
				elSection3 = elSection1.duplicate(3, 3);
				elSection3.setPageBreak(breakafter ? pageType : 0);
			}
			// A Word template whose section column count differs from ours gets a trailing section
			// without headers, even with no break requested.
			if ((elSection3 == null) && doc.getHeader().isWordTemplate()  &&
				   (appendSection.getColumns().getNumColumns() != elSection1.getColumns().getNumColumns())) {
				Checks.mark();
				elSection1.duplicate(3, 3).adjustForImport(doc.getHeader().getSection());
				Checks.mark();
				elSection3 = elSection1.duplicate(3, 3);
				elSection3.removeAllHeaders();
			}
			// A section after the import is emitted only in the main body.
			if ((elSection3 != null) && bit.isMainBody()) {
				Body body2 = new Body();
				// If the import produced no paragraph, an empty paragraph and run are emitted
				// before the section.
				if (!filloutPara) {
					Checks.mark();
					ElementPara para1 = new ElementPara(elementBuilder.getCurrent().getPara(), true);
					visit(para1, new BodyIterator(body2), 0);
					ElementChar chel1 = new ElementChar(para1);
					visit(chel1, new BodyIterator(body2), 0);
				}
				visit(elSection3, new BodyIterator(body2), 0);
				for (BodyIterator bit2 = new BodyIterator(body2, elSection3); (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}
			}

			// The import's section is visited, then popped from the output and assigned as our
			// document section.
			if (keepcurrent) {
				ElementSection elSection2 = doc.getHeader().getSection();
				Body body2 = new Body();
				visit(elSection2, new BodyIterator(body2), 0);
				for (BodyIterator bit2 = new BodyIterator(body2, elSection2); (bit2 != null) && (bit2.hasNext()); ) {
					Element el1b = bit2.next();
					bit2 = visit(el1b, bit2, 0);
				}

				docHeader.getSection().assign((ElementSection) elementTable2.getLast(), true);
				elementTable2.removeLast(); // pop this 'import'
			}

			// Balances the import start pushed earlier, for both the element table and the
			// position.
			if (fname != null) {
				elementTable2.add(new ElementImportEnd());
				position.popImportStack();
			}

			// After the import, the caller's paragraph continues, either ended because the next
			// element is its end or reopened from the last element or the saved copies.
			if (!(elementTable2.getOpenPara() instanceof ElementPara)) {
				if (bit.peek() instanceof ElementParaEnd) {
					// if the next item is the end of our paragraph
					elementTable2.endPara(true);
				} else if (prevpara != null) {
					Element scur = null;
					boolean val2 = false;
					// With paraFlags 0, val2 stays false, so fresh duplicates of the caller's
					// paragraph are always added.
					if (paraFlags == 0) {
						Checks.verify((elementTable2.getLast() instanceof ElementPara));
					} else {
						scur = elementTable2.getLast();
						val2 = (scur instanceof ElementPara);
					}
					if (val2)
						elementTable2.reopenPara(scur);
					else {
						elementTable2.add(prevpara.duplicate(3, 0));
						if (prevchar != null) {
							elementTable2.add(prevchar.duplicate(3, 0));
						}
					}
				} else if (prevchar != null) {
					if (elementTable2.getOpenPara() instanceof ElementPara) {
						elementTable2.add(prevchar.duplicate(3, 0));
					}
				}
			}


			// Restores the caller's import list and attaches this import's list as children of its
			// last entry.
			if (importStack.size() > 0) {
				List importList = (List) importStack.remove(importStack.size() - 1);
				ImportInfo info = (ImportInfo) importList.get(importList.size() - 1);
				info.addChildren(currentImports);
				currentImports = importList;
			}
			if (log.isDebugEnabled() && (fname != null))
				log.debug("Completed template " + fname);

			elementBuilder.end();

			// Checks the source document after the import has been applied.
			DocumentValidator.validate(sourceDocument);
			return bit;
		} catch (TagException e) {
			log.warn("processRtfInclude", e);
			throw e;
		}
	}

	private int format = DataSourceApplier.convertFormat;
	private Stack statePool = new Stack<>();
	/**
	 * Takes a state from the pool and fills it from the current tag, or creates a new one when the pool is empty.
	 */
	private synchronized EvsavoMacroState obtainMacroState() {
		if (statePool.size() == 0)
			return new EvsavoMacroState(currentTag, report.getEventHandler());

		// A reused state keeps the event handler it was created with; only the XML type and
		// attributes are refreshed from the current tag.
		EvsavoMacroState state = (EvsavoMacroState) statePool.pop();
		if (currentTag != null) {
			state.xmlType = currentTag.getXmlType();
			state.attributes = currentTag.getAttributes();
		} else {
			Checks.trap();
			// The attributes stay null here, as left by releaseMacroState.
			state.xmlType = 0;
		}
		return state;
	}
	/**
	 * Returns a state to the pool for reuse.
	 */
	private synchronized void releaseMacroState(EvsavoMacroState state) {
		// Drops the tag's attribute map so a pooled state holds no reference to it until
		// obtainMacroState fills it again.
		state.attributes = null;
		statePool.push(state);
	}
	/**
	 * Looks up a data source by name; an empty name gives the first data source.
	 */
	private DataSourceProvider getDataSource(String s) {
		DataSourceProvider provider = (DataSourceProvider) dataSources.get(s);
		if (provider != null)
			return provider;
		// Only an unknown empty name falls back to the first value the map iterates. With no data
		// sources at all, next() throws NoSuchElementException.
		if (s.length() == 0)
			return (DataSourceProvider) dataSources.values().iterator().next();
		throw new RuntimeException("ERROR: Data source name \"" + s + "\" does not exist.");
	}
}
