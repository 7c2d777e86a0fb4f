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

}
