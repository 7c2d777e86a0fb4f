package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagStack;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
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
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementAbsPosition;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AttributeIterator;
import net.evsavo.util.TextUtil;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.Logger;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.TextFormField;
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
import app.template.TagState;
import java.util.Iterator;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.ChartSeriesSource;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.ElementList;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.ChartMLDocument;
import net.evsavo.format.IChartPart;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.tags.EndForEachTag;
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
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import app.template.TagFrame;
import java.util.Date;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.util.AssertException;
import chart2.TableGrid;
import net.evsavo.document.DequeList;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementTableEnd;
import chart2.CellRange;
import chart2.CellIterator;
import chart2.CellLocation;
import chart2.FullCellIterator;
import chart2.GridCell;
import chart2.IteratorSpan;
import chart2.RangeCellIterator;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.util.FileUtil;
import net.evsavo.util.ImageInfo;
import app.template.HeaderMerger;
import java.util.StringTokenizer;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TaggedElement;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.FormFieldMarker;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.Property;

/*
 * Applies datasources to a template document, producing the report document.
 */
public class ReportTagProcessor implements ElementHandler
{
    /**
     * States for dropping an empty paragraph. applyDisplay sets REMOVE_NO when a display test
     * passes and REMOVE_YES when one fails, unless REMOVE_NO is already set. processElement then
     * removes a trailing empty paragraph when it reaches the next paragraph and resets the state
     * to REMOVE_NADA.
     */
    private static enum RemoveParaSetting {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

    /**
     * How addText treats control characters in output text. IGNORE writes the whole string as one
     * text element, tabs and newlines included. LINEBREAK turns each '\n' into an ElementEoln.
     * PARAGRAPH ends the current paragraph at each '\n' and opens a copy of it. In the last two
     * modes each '\t' becomes an ElementTab.
     */
    private static enum TextModeSetting {TEXT_MODE_IGNORE, TEXT_MODE_LINEBREAK, TEXT_MODE_PARAGRAPH}
    ;

    /**
     * The current stack of data sources.
     */
    private DataSourceStack dataSourceStack;

    /**
     * The datasources that we will be applying.
     */
    private ArrayList datasourceList;
    /**
     * The names of the datasources that we will be applying.
     */
    private ArrayList datasourceNames;

    /**
     * The working report.
     */
    private ProcessReport report;

    /**
     * Locale used to format out values, evaluate macros, parse numbers and build charts. It comes
     * from api.getLocale() when an API is given, else from the Latin language of the template
     * header's char properties.
     */
    private Locale locale;

    /**
     * The working document.
     */
    private Document document;

    /**
     * The working document header.
     */
    private DocHeader header;

    /**
     * The object that walks the document.
     */
    private ElementStackWalker elementStackWalker;

    /**
     * The current nest level, set from the level of the last nesting tag.
     */
    private int nestLevel = 0;

    /**
     * Non-null only in a processor built for applyUpdates. While it is set, visit passes every tag
     * through unapplied, and processElement looks for marks and content controls whose guid
     * matches one of these updates and replaces their content.
     */
    UdtUpdate[] updates;

    /**
     * Last command returned by the debug handler. getExecute() of 0 aborts with a DebugException,
     * 1 stops at every applied tag, and 2 stops only at tags whose guid is in
     * getBreakpointGuids().
     */
    private DebugCommand debugCommand;
    /**
     * Assigned from lastTag only while a debug handler is attached. obtainMacroState copies its
     * type and attributes into macro states, and processRtfInclude and applyDatasource report it
     * with errors.
     */
    private BaseTag currentTag;
    /**
     * Debugger view of the template. It is built from the source document when debugging starts,
     * and processRtfInclude appends each imported body to it.
     */
    private EvsavoDocument debugDocument;

    private ReportTagProcessor.RemoveParaSetting removeParaSetting;

    /*
     * Depth of nested table-of-contents and index
     */
    private int tocDepth = 0;
    /**
     * Counted alongside tocDepth in visit. While either depth is above zero, tags are written out
     * as their own raw text instead of being applied, so fields such as a table of contents keep
     * their template tags.
     */
    private int indexDepth = 0;

    private boolean performLayout;

    /**
     * Set from the expand.out.text property.
     */
    private static ReportTagProcessor.TextModeSetting textMode = ReportTagProcessor.TextModeSetting.TEXT_MODE_PARAGRAPH;

    /**
     * Set from the ignore.import.header property. When on, the first imported section takes the
     * current section's headers.
     */
    private static boolean ignoreImportHeader = true;

    /**
     * Set from the select.test-classic property.
     */
    private static boolean testClassic = false;

    /**
     * Set from the import.use.child.styles property. When on, an import applies only its styles'
     * differences at priority 70; when off, the original style's props at priority 30.
     */
    private static boolean useChildStyles = true;

    /**
     * Set from the check.for.ole.images property.
     */
    private static boolean checkOleImages = true;

    /**
     * Set from the use.parent.format property.
     */
    private static boolean useParentFormat = false;

    /**
     * Most recent tag reached by visit, recorded before prepareTag rewrites it. The debugger
     * compares its guid with the breakpoint list and reports it as the tag being applied.
     */
    private BaseTag lastTag;

    /**
     * Dots per inch assumed when an image header reports -1, and passed to
     * ImageHandler.readBitmapHeader. For example, 192 pixels at the default 96 dpi gives 192 *
     * 1440 / 96 = 2880 twips. The default.image.dpi property overrides it in both constructors.
     */
    private int defaultImageDpi = 96;

    private static Logger log = Logger.getLogger(net.evsavo.xmlreport.ReportTagProcessor.class);

    /**
     * The current section.
     */
    private ElementSection section;

    /**
     * The current excel worksheet.
     */
    private ElementWorksheet worksheet;

    private Map assignMeta;

    /**
     * Shared source of the random numbers that give copied _Toc bookmarks fresh names, so repeated
     * template content does not produce duplicate bookmark names.
     */
    private static Random random = new Random();

    private ElementMarkEnd lastMarkEnd;
    private NamedElement pendingElement;

    /*
     * This is used to report the current location to the caller in case of errors.
     */
    private DocumentPosition startPosition = new DocumentPosition();
    private DocumentPosition scratchPosition = new DocumentPosition();
    /**
     * Position reported with TagException and DataSourceException. visit pushes each tag onto its
     * tag stack and pops it again on every normal exit from tag handling.
     */
    private DocumentPosition docPosition = startPosition;

    /**
     * Used by psuedoOut to render Date results as local date and time with milliseconds before the
     * out tag formats them.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * First RecorderDataSource in the data source list, or null. processImport reads through it:
     * while it is recording, imported data is read normally and then handed to it; otherwise the
     * imported data is replayed from it.
     */
    private RecorderDataSource recorder;

    private boolean hasAttributes = false;

    /**
     * If not null, this collects info on all the imports applied.
     */
    private List importInfos;

    /**
     * getImportNames reads the list at its top entry when it is asked for names below the first
     * import level, and visit passes whether this list is empty.
     */
    private List formatStack = new ArrayList<>();

    /**
     * Bookmark start added by processBookmark that is still open. The first later element that is
     * neither text nor a char closes it with an ElementMarkEnd, so the bookmark spans the text
     * runs that follow it; finish closes a bookmark that is still open at the end.
     */
    private ElementMark pendingMark = null;

    /**
     * Stack of data-XML writers, created only when the data mode is non-zero. The first entry is
     * the data writer's root, followed by one child per data source. createXmlElement adds
     * children under the last entry. if, forEach, switch and template imports push their element
     * while their body runs, and the closing code pops it but always leaves at least one entry.
     */
    private LinkedList elementWriters;

    // Number of visited elements between timeout checks.
    private static int timeoutInterval = 1000;
    /**
     * Countdown of visited elements until visit calls report.checkTimeout. Because the test is a
     * post-decrement against zero, the first check comes on the 1001st visit and each later check
     * 1001 visits after the one before.
     */
    private int timeoutCounter = ReportTagProcessor.timeoutInterval;

    /**
     * Open tags and per-scope state: the current paragraph, char, pending text and link type.
     * Header content and every import get a frame of their own, so tags opened inside them are
     * closed when that frame is popped.
     */
    private TagStack tagStack = new TagStack();

    private static String[] blankNames;
    private static String[] blankLabels;
    private static Stack globalStack;

    /**
     * Reads the processing options once, when the class is loaded. Every processor in the process
     * therefore shares these settings, and later changes to the properties have no effect.
     */
    static
    {
        // A value of "newline" selects line breaks and "ignore" selects raw text. Empty,
        // "paragraph", "true" and any unknown value leave paragraph mode in place.
        String expandOutText = EvsavoReports.getProperty("expand.out.text", "paragraph").toLowerCase();
        if (expandOutText != null && expandOutText.length() != 0 && !expandOutText.equals("paragraph") && !expandOutText.equals("true"))
        {
            if (expandOutText.equals("newline"))
            {
                textMode = ReportTagProcessor.TextModeSetting.TEXT_MODE_LINEBREAK;
                if (log.isInfoEnabled())
                    log.info("expand.out.text set to newline");
            }
            else if (expandOutText.equals("ignore"))
            {
                textMode = ReportTagProcessor.TextModeSetting.TEXT_MODE_IGNORE;
                if (log.isInfoEnabled())
                    log.info("expand.out.text set to ignore");
            }
        }
        else
            textMode = ReportTagProcessor.TextModeSetting.TEXT_MODE_PARAGRAPH;

        // Only the exact value "false", in any case, turns this off; anything else keeps imported
        // sections taking the current section's headers.
        String importHeader = EvsavoReports.getProperty("ignore.import.header", "true").toLowerCase();
        if (importHeader != null && importHeader.equals("false"))
        {
            ignoreImportHeader = false;
            if (log.isInfoEnabled())
                log.info("ignore.import.header set to false");
        }

        // Only "true" enables classic select handling in prepareTag, which then leaves literal and
        // expression rewriting alone and turns select or url into the tag node.
        String classic = EvsavoReports.getProperty("select.test-classic", "false").toLowerCase();
        if (classic != null && classic.equals("true"))
        {
            testClassic = true;
            if (log.isInfoEnabled())
                log.info("select.test-classic set to true");
        }

        // Only "false" switches processRtfInclude to apply the template's own style properties
        // instead of the imported style's differences.
        String childStyles = EvsavoReports.getProperty("import.use.child.styles", "true").toLowerCase();
        if (childStyles != null && childStyles.equals("false"))
        {
            useChildStyles = false;
            if (log.isInfoEnabled())
                log.info("import.use.child.styles set to false");
        }

        // Only "false" clears this flag.
        String oleImages = EvsavoReports.getProperty("check.for.ole.images", "true").toLowerCase();
        if (oleImages != null && oleImages.equals("false"))
        {
            checkOleImages = false;
            if (log.isInfoEnabled())
                log.info("check.for.ole.images set to false");
        }

        // Only "true" makes template inclusion merge the first imported paragraph with the
        // enclosing one by default. A tag's use-parent-format attribute still overrides this per
        // tag.
        String parentFormat = EvsavoReports.getProperty("use.parent.format", "false").toLowerCase();
        if (parentFormat != null && parentFormat.equals("true"))
        {
            useParentFormat = true;
            if (log.isInfoEnabled())
                log.info("use.parent.format set to true");
        }

        blankNames = new String[]{"", "", "", "", "", "", "", ""};
        blankLabels = new String[]{"", "", "", "", "", ""};
        globalStack = new Stack<>();
    }

    /**
     * Constructor for data source processing. Each data source is paired with the name at the same
     * index, and the root nodes of all of them are pushed before any tag is applied.
     */
    private ReportTagProcessor(ArrayList dataSources, ArrayList names, Document document, ProcessReportAPI api) throws DataSourceException
    {
        // The two lists are matched by index, so a size mismatch is rejected before anything is
        // pushed.
        if (dataSources.size() != names.size())
            throw new IllegalArgumentException("The number of items in data source (" + dataSources.size() + ") and name (" + names.size() + ") lists doesn't match.");

        this.datasourceList = dataSources;
        this.datasourceNames = names;

        // Three field names hold this one stack, and the table-expansion code uses CanHandle. Loop
        // iterations push and pop nodes on it, and finish closes every node still on it.
        this.dataSourceStack = this.dataSources = this.CanHandle = new DataSourceStack();
        for (int i = 0; i < this.datasourceList.size(); i++)
        {
            DataSourceProvider ds = (DataSourceProvider)datasourceList.get(i);
            // Roots are pushed in list order, so the stack starts with one node per data source,
            // each registered under its name.
            dataSourceStack.pushNode(ds.getRootNode(), (String)this.datasourceNames.get(i));
        }

        this.assignMeta = new HashMap();
        removeParaSetting = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;

        this.document = document;
        // header and docHeader name the same header object.
        this.header = this.docHeader = document.getHeader();
        // walker, elementStack, elementWalker and elementStackWalker all refer to this single
        // walker over the output document, so a change made through one name is seen through all
        // the others.
        this.elementStackWalker = this.elementStack = this.walker = this.elementWalker = new ElementStackWalker(document);

        // report and processReport refer to the same object. The cast requires the API to be a
        // ProcessReport.
        this.report = this.processReport = (ProcessReport)api;
        // The report's locale is preferred; without an API, the template header's Latin language
        // is used.
        if (api != null)
            locale = api.getLocale();
        else
            locale = header.getCharProps().getLang().getLatin().getValue();

        // Integer.parseInt throws NumberFormatException on a non-numeric property value; an empty
        // value keeps the default of 96.
        String dli = EvsavoReports.getProperty("default.image.dpi");
        if (dli != null && dli.length() > 0)
            defaultImageDpi =  Integer.parseInt(dli);

        // Import information is gathered only when the report tracks imports or a debugger is
        // attached. Otherwise the list stays null and import handlers skip recording.
        if (api.isTrackImports() || report.getDebugHandler() != null)
            importInfos = new ArrayList();

        // Base frame of the tag stack, popped by finish.
        tagStack.pushFrame(false);
        // Starting section. It is replaced whenever a section or worksheet is copied into the
        // output, and when a forEach break starts a new section.
        section = document.getHeader().getSection();

        performLayout = ((ProcessReport)api).performLayout();

            // Find the recorder.
        for (DataSourceProvider ds : (ArrayList<DataSourceProvider> )datasourceList)
            if (ds instanceof RecorderDataSource)
            {
                // The scan stops at the first recorder, so only one recorder is used even if
                // several are supplied.
                recorder = (RecorderDataSource)ds;
                break;
            }

        try
        {
            // With a non-zero data mode, one XML element is created under the root for each data
            // source, in list order, so writer index i + 1 belongs to data source i.
            if (api.getDataMode() != 0)
            {
                elementWriters = new LinkedList();
                elementWriters.add(((ProcessReport)api).getDataWriter().getRoot());
                for (int i = 0; i < datasourceNames.size(); i++)
                {
                    // Names are converted to valid XML names; a name that converts to nothing is
                    // written as "datasource".
                    String name = TextUtil.toXmlName((String)names.get(i));
                    if (name.length() == 0)
                        name = "datasource";
                    XmlElementWriter elem = ((ProcessReport)api).getDataWriter().getRoot().addChild(name);
                    elementWriters.add(elem);
                }
            }
        }
        catch (TinyException e)
        {
            // XML writer failures are rethrown as data source errors with code 0.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        return;
    }

    /**
     * Constructor used by applyUpdates. It has no data sources, so the data source stack is empty,
     * and since no tag's data source can match, visit passes every tag through.
     */
    private ReportTagProcessor(ProcessReportAPI api, Document document, UdtUpdate[] updates)
    {
        this.datasourceList = new ArrayList();
        this.datasourceNames = new ArrayList();
        this.updates = updates;

        this.assignMeta = new HashMap();
        removeParaSetting = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;

        this.document = document;
        this.header = this.docHeader = document.getHeader();
        this.elementStackWalker = this.elementStack = this.walker = this.elementWalker = new ElementStackWalker(document);

        this.report = this.processReport = (ProcessReport)api;
        locale = header.getCharProps().getLang().getLatin().getValue();
        // The same three-name aliasing of the data source stack as in the other constructor.
        this.dataSourceStack = this.dataSources = this.CanHandle = new DataSourceStack();

        String dli = EvsavoReports.getProperty("default.image.dpi");
        if (dli != null && dli.length() > 0)
            defaultImageDpi =  Integer.parseInt(dli);

        tagStack.pushFrame(false);
        section = document.getHeader().getSection();

        performLayout = ((ProcessReport)api).performLayout();
    }

    /**
     * This takes a document and applies the specified data source to it returning
     * a report document.
     *
     * @param dataSources  the data sources to use.
     * @param sourceDoc  the document to populate. This is never changed - ie: you can populate it multiple times.
     * @param names  the name(s) of the data sources.
     * @param api    the API for references to services in the package.
     * @return The populated document is returned. It is created fresh from the header of the original document.
     * @throws TagException if there is a tag problem.
     * @throws DataSourceException if there is a problem with one or more data source.
     * @throws IOException If there is a problem saving the new document.
     * @throws TemplateParseException if there is certain types of errors in the template.
     * @throws OutputLimitationException if the output is limited.
     */
    public static Document applyDatasource(ArrayList dataSources, Document sourceDoc, ArrayList names, ProcessReportAPI api)
                                throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
    {
        if (log.isInfoEnabled()) {
            log.info("Applying datasource '" + names
                    + "' to document '" + sourceDoc.getHeader().getTitle() + "'");
        }

        // The template is validated before any processing, and the output is validated again once
        // finish has run.
        DocumentValidator.validate(sourceDoc);

        // The output starts as an empty document built from the template's header; the template
        // itself is only read.
        Document doc = new Document(sourceDoc.getHeader());
        ReportTagProcessor rtp = new ReportTagProcessor(dataSources, names, doc, api);

        // With a debugger attached, it is told that processing is starting, using the first data
        // source's map as its variables; an execute value of 0 aborts at once. This path needs at
        // least one data source.
        if (((ProcessReport)api).getDebugHandler() != null)
        {
            rtp.debugDocument = new EvsavoDocument(sourceDoc);
            rtp.debugCommand = ((ProcessReport)api).getDebugHandler().datasourceStart((DataSourceProvider)dataSources.get(0),
                    new DebugDatasourceState(DebugDatasourceState.Variable.factory(((DataSourceProvider)dataSources.get(0)).getMap())),
                    null, rtp.debugDocument, null);
            if (rtp.debugCommand.getExecute() == 0)
                throw new DebugException(0);
        }

        try
        {
            // Main walk over the template. Handlers may consume elements from the iterator they
            // are given, so the loop only sees what they leave.
            DocumentElementIterator docEleIter = new DocumentElementIterator(sourceDoc);
            while(docEleIter.hasNext())
            {
                Element ele = docEleIter.next();
                // visit returns a replacement iterator when processing has to continue elsewhere,
                // or null to keep using the current one.
                DocumentElementIterator retIter = rtp.visit(ele, docEleIter, 0);
                if (retIter != null)
                    docEleIter = retIter;
            }
        }
        catch (TagException e)
        {
            // Errors get the current document position and are reported to the debugger, together
            // with the current tag and both documents, before being rethrown.
            e.setDocPos(rtp.docPosition);
            if (api != null && ((ProcessReport)api).getDebugHandler() != null)
                ((ProcessReport)api).getDebugHandler().exceptionHit(e, new EvsavoDocument.Tag(rtp.currentTag), rtp.debugDocument,
                        new EvsavoDocument(rtp.document));
            throw e;
        }
        catch (DataSourceException e)
        {
            e.setDocPos(rtp.docPosition);
            if (api != null && ((ProcessReport)api).getDebugHandler() != null)
                ((ProcessReport)api).getDebugHandler().exceptionHit(e, new EvsavoDocument.Tag(rtp.currentTag), rtp.debugDocument,
                        new EvsavoDocument(rtp.document));
            throw e;
        }

        // Collected import information is handed to the report before finish runs.
        if (rtp.importInfos != null)
            ((ProcessReport)api).addImportInfo(rtp.importInfos);

        // finish closes a pending bookmark and the data source nodes, so it must run after the
        // walk and before the output is validated.
        rtp.finish();

        DocumentValidator.validate(doc);

        return doc;
    }

    /**
     * This visits an element. It sends us back the next element to visit next.
     *
     * @param ele The element we are up to.
     * @param iter The iterator.
     * @param type Defined in ElementHandler.
     * @return The next element to use or null to keep the existing iterator position.
     * @throws TagException if there is a problem with a input tag
     * @throws DataSourceException if there is a problem with the data source or the interaction with it
     * @throws TemplateParseException if there is a problem with the template
     * @throws OutputLimitationException if the output is limited.
     */
    @Override
    public DocumentElementIterator visit(Element ele, DocumentElementIterator iter, int type) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
    {
        // Periodic timeout check, traced through timeoutCounter: the counter runs down from 1000
        // and checkTimeout fires when it has already reached zero.
        if (timeoutCounter-- <= 0)
        {
            report.checkTimeout();
            timeoutCounter = timeoutInterval;
        }

        // TOC and index fields nest, so their starts and ends adjust counters; an end is matched
        // by the type of the field it closes.
        if (ele instanceof ElementFieldTOC)
            tocDepth++;
        else if (ele instanceof ElementFieldIndex)
            indexDepth++;
        else if (ele instanceof ElementFieldEnd)
        {
            ElementField field = ((ElementFieldEnd)ele).getField();
            if (field instanceof ElementFieldTOC)
                tocDepth--;
            else if (field instanceof ElementFieldIndex)
                indexDepth--;
        }

        // A tag can be the element itself or be carried by a TagHolder such as a chart or picture;
        // anything else is an ordinary element.
        BaseTag tag = ele instanceof BaseTag ? (BaseTag)ele : null;
        if (ele instanceof TagHolder)
            tag = ((TagHolder)ele).getTag();

        // non-tags are pushed out unchanged.
        if (tag == null)
            return processElement(ele, iter);
        // Put the raw tags back for TOCs and Index fields.
        if (tocDepth > 0 || indexDepth > 0)
            return processElement(new ElementText(tag.safeToText()), iter);

        // The original tag is recorded for the debugger, and its position is pushed so errors
        // inside the handler report where it stands.
        lastTag = tag;
        this.docPosition.pushTagStack(tag);
        // prepareTag may move value, evaluate, test or select attributes into the tag's node
        // before the tag is validated.
        tag = prepareTag(tag);

        int xmlType = tag.getXmlType();
        // Only tags naming one of this processor's data sources are applied; in a processor built
        // for updates none can match.
        boolean hasDatasource = datasourceList != null && datasourceNames.contains(tag.getDatasource());

        // Set the nest level from the level of the tag.
        switch (xmlType) {
        // For the types that processTag sends to closeRelFile, the nest level becomes one less
        // than the tag's level.
        case 2:
        case 3:
        case 4:
        case 22:
        case 25:
            nestLevel = tag.getLevel() - 1;
            break;

        // For the types that processTag handles as forEach, if, link, switch and drill-down, the
        // nest level is the tag's own level.
        case 6:
        case 8:
        case 10:
        case 21:
        case 24:
            nestLevel = tag.getLevel();
            break;
        }

        switch (xmlType)
        {
        // Closing tags and the types that processTag sends to endTag and processCase.
        case 1:
        case 2:
        case 3:
        case 4:
        case 22:
        case 23:
        case 25:
                // Pass these through when the current tag state is empty.
                if (tagStack.currentTagState().isDupListIndex())
                {
                    // Every type in this group except the ones handled by endTag and processCase
                    // also removes the open tag, balancing the entry that was added when its
                    // opener was passed through.
                    if (xmlType != 1 && xmlType != 23)
                        tagStack.removeLastTag();
                    this.docPosition.popTagStack();
                    return processElement(iter, ele, true);
                }
            break;

        // Opening tags that are applied here leave the switch and continue below. Tags in update
        // mode, and tags for unknown data sources, are copied unchanged.
        default:
            // Tags that are not applied here are passed through.
            if (updates == null && hasDatasource)
                break;
            switch (xmlType)
            {
            // A passed-through opener is still pushed, so that its closer, also passed through,
            // has a matching entry to remove.
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                tagStack.addTag(tag, true);
                break;
            }
            this.docPosition.popTagStack();
            return processElement(iter, ele, true);
        }

        // Validation and the approve, deny or modify check run once per tag object, after
        // prepareTag, and the validated flag keeps repeated loop iterations from doing them again.
        if (!tag.isValidated())
        {
            getDataSource(tag.getDatasource()).validateTag(tag);
            getDataSource(tag.getDatasource()).approveDenyModifySelect(tag);
            tag.setValidated(true);
        }

        if (log.isDebugEnabled())
            log.debug("Applying tag " + AttributeIterator.unescape(tag.toText()));

        // Debugger stop test. The debugger stops when it is paused or the command says stop
        // everywhere; otherwise, with command 2, it stops only at tags whose guid is in the
        // breakpoint list.
        if (report.getDebugHandler() != null)
        {
            currentTag = lastTag;

            DebugTrace.traceIf(report.getDebugHandler().isPaused());

            // At a stop, the handler receives the data source state, the import file names and
            // both documents, and returns the next command; a command of 0 aborts.
            int runDebug = debugCommand.getExecute();
            boolean doit = runDebug == 1 || report.getDebugHandler().isPaused();
            if (!doit && debugCommand.getBreakpointGuids() != null && debugCommand.getExecute() == 2)
                for (int i = 0; i < debugCommand.getBreakpointGuids().length; i++)
                {
                    if (debugCommand.getBreakpointGuids()[i] == lastTag.getGuid())
                    {
                        doit = true;
                        break;
                    }
                }

            if (doit)
            {
                DebugTrace.traceIf(formatStack.size() != 0);
                String[] filenames = getImportNames(formatStack.size() == 0);
                debugCommand = report.getDebugHandler().datasourceBreakpointHit(
                        dataSourceStack.findNodeByName(tag.getDatasource()).getDatasourceState(dataSourceStack.getNodes()), filenames,
                        new EvsavoDocument.Tag(lastTag), debugDocument, new EvsavoDocument(document));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        // An event handler may return replacement attributes for the tag, or null to keep them as
        // they are.
        if (report.getEventHandler() != null)
        {
            Map attr = report.getEventHandler().processTag(tag.getXmlType(), tag.getAttributes());
            if (attr != null)
            {
                // The returned map is copied before the tag's attributes are cleared, so the
                // replacement survives even if the handler returned the tag's own map.
                Map newAttr = new HashMap();
                newAttr.putAll(attr);
                tag.getAttributes().clear();
                tag.getAttributes().putAll(newAttr);
            }
        }

        DocumentElementIterator retval;
        try
        {
            // Errors thrown by a handler get the full tag text attached before they reach
            // applyDatasource.
            retval = processTag(ele, iter, type, tag);
        }
        catch(TagException e)
        {
            e.setFullTag(tag.safeToText());
            throw e;
        }
        catch(DataSourceException e)
        {
            e.setFullTag(tag.safeToText());
            throw e;
        }
        catch(TemplateParseException e)
        {
            e.setFullTag(tag.safeToText());
            throw e;
        }
        catch(OutputLimitationException e)
        {
            e.setFullTag(tag.safeToText());
            throw e;
        }
        catch(TinyException e)
        {
            // Low-level XML writer errors surface as data source errors with code 0.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        this.docPosition.popTagStack();
        // The form control recorded by processElement applies only to the first tag applied after
        // it. Clearing it here means a later tag with the same nickname is handled as an ordinary
        // tag.
        activeElement = null;
        return retval;
    }


    /**
     * Do final tidying up of tagStack.
     * @throws TagException if there is a problem with a input tag
     * @throws DataSourceException if there is a problem with the data source
     */
    public void finish() throws TagException, DataSourceException
    {
        // A bookmark still open at the end of the document is closed here; the iterator argument
        // is null because nothing follows.
        if (pendingMark != null)
        {
            processElement(null, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        // Pops the base tag frame pushed by the constructor.
        tagStack.popFrame();


        // Nodes are closed from the top of the stack down, which includes the root nodes pushed by
        // the constructor.
        for (int i = dataSourceStack.getDepth() - 1; i >= 0; i --)
            dataSourceStack.getNode(i).close();

        if (log.isDebugEnabled()) {
            log.debug("Successfully completed applying datasource to document " + header.getTitle());
        }
    }

    /**
     * This applies the custom document field updates to a document.
     *
     * @param reportWriter the API for references to services in the package.
     * @param sourceDoc    the document to populate. This is never changed - ie: you can populate it multiple times.
     * @param updates      the updates to apply.
     * @return The populated document is returned. It is created fresh from the header of the original document.
     * @throws DataSourceException if there is a problem with the data source
     * @throws IOException If there is a problem saving the new document.
     * @throws TagException if there is a problem with a input tag
     * @throws TemplateParseException if there is certain types of errors in the template.
     * @throws OutputLimitationException if the output is limited.
     */
    public static Document applyUpdates(ProcessReportAPI reportWriter, Document sourceDoc, UdtUpdate[] updates)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException
    {
        // The output again starts as an empty document built from the source header. The processor
        // built here passes every tag through unchanged, and only update regions receive new
        // content.
        Document doc = new Document(sourceDoc.getHeader());

        ReportTagProcessor rtp = new ReportTagProcessor(reportWriter, doc, updates);

        DocumentElementIterator docEleIter = new DocumentElementIterator(sourceDoc);
            // Unlike applyDatasource, visit's return value replaces the iterator directly in this
            // loop.
            while(docEleIter.hasNext())
                docEleIter = rtp.visit(docEleIter.next(), docEleIter, 0);

        rtp.finish();

        return doc;
    }

    /**
     * Returns the file name of each recorded import, in order. For example, two recorded imports
     * give a two-element array of their names.
     */
    private String[] getImportNames(boolean firstLevel)
    {
        DebugTrace.traceIf(!firstLevel);

        // At the first level the names come from importInfos, which the constructor creates
        // whenever a debugger is attached; deeper levels read the top entry of formatStack.
        List infos = firstLevel ? importInfos : (List)formatStack.get(formatStack.size() - 1);
        String[] filenames = new String[infos.size()];
        for (int i = 0; i < infos.size(); i++)
        {
            ImportInfo ii = (ImportInfo)infos.get(i);
            filenames[i] = ii.getFilename();
        }

        return filenames;
    }

    /**
     * Normalizes the tags that processTag handles as if, import, link, out and set by moving one
     * attribute into the tag node. A literal gets a leading quote, an expression a leading '=',
     * and in classic mode a query select may get a leading '!'.
     */
    private BaseTag prepareTag(BaseTag tag) throws DataSourceException
    {
        switch (tag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14: {
                // A value attribute wins over evaluate and test. For example, value="abc" becomes
                // the node "'abc" and the attribute is removed. Classic mode skips this branch and
                // the next one.
                if (tag.containsAttribute("value") && !testClassic) {
                    // Move the value attribute into the node as a literal.
                    String val = tag.getAttribute("value");
                    if (!val.startsWith("'"))
                        val = "'" + val;
                    tag.getAttributes().remove("value");
                    tag.setNode(val);
                } else if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !testClassic) {
                    // evaluate is preferred over test. For example, test="x>1" becomes the node
                    // "=x>1"; a value that already starts with '=' is kept as it is.
                    String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String val = tag.getAttribute(key);
                    if (!val.startsWith("="))
                        val = "=" + val;
                    else
                        DebugTrace.trace();
                    tag.getAttributes().remove(key);
                    tag.setNode(val);
                } else if (tag.containsAttribute("select") || tag.containsAttribute("url")) {
                    String key = tag.containsAttribute("select") ? "select" : "url";
                    String val = tag.getAttribute(key);
                    // Only classic mode rewrites select or url, and only when the value is not
                    // already a literal or an expression. Outside classic mode the attribute stays
                    // on the tag.
                    if (val.startsWith("'") || val.startsWith("=") || !testClassic)
                        break;

                    // The data source's query mode decides whether the select gets the '!' prefix
                    // before it becomes the node.
                    if (getDataSource(tag.getDatasource()).getQueryMode(val, tag) != 0)
                        val = "!" + val;
                    tag.getAttributes().remove("select");
                    tag.setNode(val);
                }
                break;
            }
        }

        return tag;
    }

    /**
     * Positions kept by processElement: counts of paragraphs, tables, sections and imports.
     * currentPosition points at headerPosition between a header start and its end, and at
     * bodyPosition otherwise.
     */
    private DocumentPosition bodyPosition = new DocumentPosition();
    private DocumentPosition headerPosition = new DocumentPosition();
    private DocumentPosition currentPosition = bodyPosition;
    private ElementStackWalker elementStack;
    private ArrayList trueItems;
    private ArrayList falseItems;
    private BaseTag activeTag;
    private EvsavoDocument evsavoDocument;
    private static TextModeSetting textModeSetting;
    /**
     * Keeps track of the active control field in a form (if any).
     */
    private NamedElement activeElement;
    private ProcessReport processReport;
    private List pendingEnds;
    /**
     * Context passed to macro evaluation: the event handler plus the type and attributes of the
     * tag being applied. Instances are pooled by obtainMacroState and recycleMacroState, which
     * overwrite xmlType and attributes directly.
     */
    public static class EvsavoMacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With no tag, the state has type 0 and an empty attribute map.
         */
        public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.attributes = new HashMap();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
            }
        }

        @Override
        public EvsavoEventHandler getEventHandler() {
            return (this.eventHandler);
        }

        @Override
        public int getXmlType() {
            return (this.xmlType);
        }

        @Override
        public Map getAttributes() {
            return (this.attributes);
        }
    }
    /**
     * Empty object attached as the payload of each table the iterator enters.
     */
    private class TableData {}
    /**
     * Process an element, typically appending it.
     *
     * @param elementOld The element to process.
     * @param elements The elements being processed.
     * @return The remaining elements to be processed.
     */
    private DocumentElementIterator processElement(Element elementOld, DocumentElementIterator elements) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // Update splicing: a mark whose name starts with "_UDT", or a content control flagged as
        // an update frame, is matched against the update guids, ignoring case.
        if (updates != null) {
            byte[] udt = null;
            ElementMark pendingUdtMark = null;
            ElementContentControl pendingUdtStructMark = null;
            int type = 1;

            if ((elementOld instanceof ElementMark) && (((ElementMark) elementOld).getName().startsWith("_UDT"))) {
                String name = ((ElementMark) elementOld).getName();
                // The mark name ends with the 32-character guid written without dashes.
                StringBuffer guid = new StringBuffer(name.substring(name.length() - 32, name.length())); // the name ends with the guid without dashes
                // Dashes go in from the highest offset down, so the earlier offsets do not shift:
                // "aaaaaaaabbbbccccddddeeeeeeeeeeee" becomes
                // "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee".
                guid.insert(20, '-');
                guid.insert(16, '-');
                guid.insert(12, '-');
                guid.insert(8, '-');
                String guidString = guid.toString();
                for (int ii = 0; ii < updates.length; ii++) {
                    // The first update with a matching guid supplies the bytes to insert; a mark
                    // with no matching update is processed normally.
                    if (updates[ii].getGuid().compareToIgnoreCase(guidString) == 0) {
                        pendingUdtMark = (ElementMark) elementOld;
                        udt = ((UdtUpdate.Doclet) updates[ii]).getFile();
                        break;
                    }
                }
            } else if ((elementOld instanceof ElementContentControl) && (((ElementContentControl) elementOld).isUdtFrame())) {
                // Content controls carry their guid directly, so no reformatting is needed.
                String guid = ((ElementContentControl) elementOld).getUdtGuid();
                for (int ii = 0; ii < updates.length; ii++) {
                    if (updates[ii].getGuid().compareToIgnoreCase(guid) == 0) {
                        pendingUdtStructMark = (ElementContentControl) elementOld;
                        udt = ((UdtUpdate.Doclet) updates[ii]).getFile();
                        // The control's mode chooses the paragraph handling passed to
                        // processRtfInclude: mode 2 gives 1, so at most one leading empty
                        // paragraph is removed, and any other mode gives 0, which trims nothing.
                        type = (((ElementContentControl) elementOld).getMode() == 2) ? 1 : 0;
                        break;
                    }
                }
            }

            // The start element is written, then the supplied bytes are imported as a template,
            // then the source is skipped up to the matching end.
            if (udt != null) {
                // we found a UDT - insert it then eat up input until the end of it...
                // keep us from getting into an endless loop...
                UdtUpdate[] saved = updates;
                // Restored once the insertion is finished.
                updates = null;

                // add the start element to the output
                processElement(elements, elementOld, true);

                ByteArrayInputStream baos = new ByteArrayInputStream(udt);
                // The inserted content is read from memory, with the configured parent-format
                // merge and an empty data source name.
                processRtfInclude(elements, null, baos, type, null, null, ReportTagProcessor.useParentFormat, "");
                baos.close();

                // The skip loop stops with elementOld set to the matching end element, which then
                // goes through the rest of this method and is written once, closing the region.
                if (pendingUdtMark != null) {
                    while (elements.hasNext()) {
                        elementOld = elements.next();
                        if (!(elementOld instanceof ElementMarkEnd)) {
                            continue;
                        }
                        if (((ElementMarkEnd) elementOld).isMatch(pendingUdtMark)) {
                            break;
                        }
                    }
                } else if (pendingUdtStructMark != null) {
                    while (elements.hasNext()) {
                        elementOld = elements.next();
                        if (!(elementOld instanceof ElementContentControlEnd)) {
                            continue;
                        }
                        if (((ElementContentControlEnd) elementOld).isMatch(pendingUdtStructMark)) {
                            break;
                        }
                    }
                }

                // throw out any extra ends we might have left over
                while ((elements.activeDepth() > this.elementStack.size()) && elements.hasNext()) {
                    elements.next();
                }
                // Update matching resumes for the elements after the replaced region.
                updates = saved;
            }
        }

        // Text runs and chars stay inside a pending bookmark; the first element of any other kind
        // closes it before being added.
        if ((this.pendingMark != null) && (elementOld.getType() != Element.TYPE_CHAR) && (elementOld.getType() != Element.TYPE_TEXT)) {
            elements = processElement(elements, new ElementMarkEnd(this.pendingMark), true);
            this.pendingMark = null;
        }

        // Position bookkeeping used in error reports. Only hard page breaks and paragraphs advance
        // the paragraph number.
        switch (elementOld.getType()) {
            case Element.TYPE_BREAK:
                if (((ElementBreak) elementOld).getBreak() == ElementBreak.HARD_PAGE)
                    currentPosition.incrementParaNumber();
                break;

            // Cells, rows and tables push a new table level on the position when the iterator is
            // nested in more tables than the position tracks.
            case Element.TYPE_CELL:
                // if a table is nested in the actual table, add it to table stack
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }

                currentPosition.getTableOn().nextColumn();

                break;

            case Element.TYPE_PARA:
                currentPosition.incrementParaNumber();
                break;

            // The table number advances only for a table at the outermost level.
            case Element.TYPE_TABLE:
                if (elements.countTables() == 1)
                    currentPosition.incrementTableNumber();
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }
                elements.setPayload(new TableData());
                break;

            case Element.TYPE_ROW:
                if (currentPosition.getTableDepth() < elements.countTables()) {
                    currentPosition.pushTableStack();
                }
                currentPosition.getTableOn().nextRow();
                break;

            case Element.TYPE_TABLE_END:
                if (currentPosition.getTableDepth() >= elements.countTables()) {
                    currentPosition.popTableStack();
                }
                break;

            case Element.TYPE_SECTION:
                currentPosition.incrementSectionNumber();
                activeElement = null;
                break;

            // Header content is tracked on its own position and gets its own tag frame, so tags
            // opened in a header cannot stay open into the body.
            case Element.TYPE_HEADER:
                headerPosition.restartHeader();
                currentPosition = headerPosition;
                this.tagStack.pushFrame(false);
                activeElement = null;
                break;

            // Back to body tracking; popping the frame discards any tags still open in the header.
            case Element.TYPE_HEADER_END:
                currentPosition = bodyPosition;
                this.tagStack.popFrame();
                activeElement = null;
                break;

            case Element.TYPE_IMPORT_START:
                currentPosition.pushImportStack((ElementImportStart) elementOld);
                break;
            case Element.TYPE_IMPORT_END:
                currentPosition.popImportStack();
                break;

            default:
                break;
        }

        // On each new paragraph, a trailing empty paragraph is removed when applyDisplay hid every
        // piece of its content.
        if (elementOld instanceof ElementPara) {
            // drop an empty paragraph left on top of the output when requested
            if ((this.removeParaState == ReportTagProcessor.RemoveParaSetting.REMOVE_YES) && (!(this.elementStack.topElements().isEmpty())) && (this.elementStack.topElements().getLastElement() instanceof ElementPara) && (((ElementPara) this.elementStack.topElements().getLastElement()).isEmpty())) {
                this.elementStack.topElements().removeLastElement();
                this.tagStack.currentScope().setParagraph((ElementPara) null);
            }
            // Every paragraph resets the decision, so a failed display test affects only the
            // paragraph it occurred in.
            this.removeParaState = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;
        }

        // The element is then added with pending text flushed first.
        return (processElement(elements, elementOld, true));
    }
    /**
     * Process a tag according to its type.
     *
     * @param elementOV The element holding the tag.
     * @param elements The elements being processed.
     * @param index The level passed on to end tags.
     * @param tagOn The tag to process.
     * @return The remaining elements to be processed.
     * @throws TagException
     * @throws TinyException
     */
    private DocumentElementIterator processTag(Element elementOV, DocumentElementIterator elements, int index, BaseTag tagOn) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // The end-like types go to endTag and closeRelFile, which close whatever tag is open on
        // the tag stack.
        switch (tagOn.getXmlType()) {
            case 1:
                return endTag(elements, tagOn);

            // closeRelFile returns null when the closing tag's level is at or below index; a loop
            // running over a copied iterator stops at that point.
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                return closeRelFile(elements, tagOn, index);

            case 20:
                return processGauge(elements, (GaugeTag) tagOn);

            case 15:
                return processChart(elements, (ChartTag) tagOn, (elementOV instanceof ElementChart) ? (ElementChart) elementOV : null);

            // A forEach whose nickname matches the list control just copied fills the control's
            // entries instead of repeating content.
            case 6:
                ForEachTag forEachOn = (ForEachTag) tagOn;
                // a forEach inside a list control fills in the list's entries
                if ((this.activeElement instanceof ListControl) && (((ListControl) this.activeElement).getName().equals(tagOn.getAttribute("nickname")))) {
                    // Each iteration runs the body's tags and collects the text they write into
                    // one entry.
                    ListControl listControl = (ListControl) this.activeElement;

                    // A hard page break pushed onto the output marks where each iteration's
                    // collected text begins.
                    this.elementStack.add(new ElementBreak(ElementBreak.HARD_PAGE));
                    List options = new ArrayList();
                    // The iterator is created against the current node stack, so it sees nodes
                    // pushed by enclosing loops.
                    DataSourceIterator iter = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).iterator(forEachOn, this.dataSourceStack.getNodes());
                    this.tagStack.addForEachTag(forEachOn, false, false);
                    // Passed as the level to visit, so the copied body stops when closeRelFile
                    // returns null at this loop's closing tag.
                    int endLevel = forEachOn.getLevel();
                    while (iter.hasNext()) {

                        DataSourceNode node = (DataSourceNode) iter.next();
                        this.dataSourceStack.pushNode(node, tagOn.getDatasource());

                        // Recurse all elements via visitors.
                        DocumentElementIterator iter2 = elements.copy();
                        // Only tags are visited in the copy; plain template content inside a list
                        // entry is ignored.
                        while (iter2 != null && iter2.hasNext()) {
                            Element e = iter2.next();
                            if (e instanceof BaseTag) {
                                iter2 = visit(e, iter2, endLevel);
                            }
                        }
                        // Each node is popped and closed before the next one is pushed.
                        dataSourceStack.popNode();
                        node.close();

                        StringBuffer optionName = new StringBuffer();
                        DebugTrace.trace();

                        // pull out what we added to the stack
                        while (this.elementStack.topElements().size() > 0) {
                            // Elements are taken off the output back to the page break marker,
                            // with text prepended so that the entry keeps its original order.
                            Element element = this.elementStack.topElement();
                            if (element instanceof ElementBreak) break;
                            else if (element instanceof ElementText)
                                optionName.insert(0, ((ElementText) element).getText());
                            this.elementStack.lastElement();
                        }

                        // Iterations that write no text add no entry.
                        if (optionName.length() > 0) options.add(optionName.toString());
                    }
                    // Pairs with addForEachTag above.
                    this.tagStack.removeLastTag();
                    iter.close();

                    // delete the break we added
                    this.elementStack.lastElement();
                    // The marker itself is removed, so nothing from the loop stays in the output
                    // except the control's entries.
                    listControl.setListEntries((String[]) options.toArray(new String[options.size()]));

                    // scan for the end of the forEach and stop processing the loop
                    while (elements.hasNext()) {
                        // The real iterator is advanced to the end of the loop at the same level,
                        // so the body is not processed a second time.
                        Element elementOn = elements.next();
                        BaseTag tagOn2 = (elementOn instanceof BaseTag) ? (BaseTag) elementOn : null;
                        if (elementOn instanceof TagHolder)
                            tagOn2 = ((TagHolder) elementOn).getTag();
                        if ((tagOn2 != null) && (tagOn2.getXmlType() == 2)
                                && (tagOn2.getLevel() == endLevel)) {
                            // An empty paragraph left open before the next element is removed.
                            tryConvertNext(elements);
                            iter.close();
                            return elements;
                        }
                    }
                    DebugTrace.trace();
                    return elements;
                }
                else
                    return processForEach(elements, forEachOn);

            case 21:
                return processSwitch(elements, (SwitchTag) tagOn);

            case 23:
                return processCase(elements, (CaseTag) tagOn);

            case 10:
                return processLink(elements, (LinkTag) tagOn);

            case 24:
                return processDrillDown(elements, (DrillDownTag) tagOn);

            case 26:
                return processBookmark(elements, (BookmarkTag) tagOn);

            // An if tag inside a check box form field sets the box instead of choosing content.
            case 8:
            {
                // check box condition...
                if ((this.activeElement instanceof CheckableElement) && (((CheckableElement) this.activeElement).getName().equals(
                        tagOn.getAttribute("nickname")))) {
                    // The condition is evaluated once, the body is skipped, and the result becomes
                    // the box's checked state.
                    CheckableElement checkBox = (CheckableElement) this.activeElement;
                    DebugTrace.trace();
                    EvsavoMacroState evsavoMacroState = obtainMacroState();
                    boolean isIf = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).isIf((IfTag) tagOn, this.dataSourceStack.getNodes(), evsavoMacroState);
                    recycleMacroState(evsavoMacroState);
                    // The body is skipped whatever the result, so the check box decides what is
                    // shown and the body adds nothing.
                    DocumentElementIterator iter = scanToTagEnd(tagOn, elements, false);
                    checkBox.setChecked(isIf);
                    return iter;
                }

                // Anywhere else, the if tag chooses whether its body is output.
                return processIf(elements, (IfTag) tagOn);
            }

            case 14:
                return processSet(elements, (SetTag) tagOn);

            case 9:
                return processImport(elements, (ImportTag) tagOn);

            case 11:
                return processQuery(elements, (QueryTag) tagOn);

            // Handles out tags: one inside a matching text form field, the BITMAP type, plain
            // values, and templates.
            case 12: {
                // check out field condition...
                if ((this.activeElement instanceof TextFormField) && (((TextFormField) this.activeElement).getName().equals(tagOn.getAttribute("nickname")))) {
                    DebugTrace.trace();

                    // remember the text already there so only the added text becomes the default
                    String beg = "";
                    // Text already at the end of the output is remembered so that only the text
                    // the tag adds becomes the field's default text.
                    Element start = this.elementStack.topElements().getLastElement();
                    if (start instanceof ElementText)
                        beg = ((ElementText) start).getText();

                    // processOut writes the value; it may merge it into the existing text element.
                    elements = processOut(elements, (OutTag) tagOn);

                    Element obj = this.elementStack.topElements().getLastElement();
                    if (obj instanceof ElementText) {
                        ElementText textElement = (ElementText) obj;
                        // For example, with existing text "Name: " and an out value "Bob" merged
                        // into it, the field's default becomes "Bob" and the output text goes back
                        // to "Name: ".
                        if ((beg.length() > 0) && (textElement.getText().startsWith(beg))) {
                            ((TextFormField) this.activeElement).setDefaultText(textElement.getText().substring(beg.length()));
                            textElement.setText(textElement.getText().substring(0, beg.length()));
                        } else {
                            ((TextFormField) this.activeElement).setDefaultText(textElement.getText());
                            // the text went into the field, so remove it from the output
                            this.elementStack.topElements().removeLastElement();
                        }
                    } else {
                        DebugTrace.trace();
                    }
                    return elements;
                }

                // BITMAP outs are written as pictures.
                if (tagOn.getAttribute("type").equals("BITMAP"))
                    return processBitmap(elements, (OutTag) tagOn);
                // Every type other than TEMPLATE and the document types in debugNames is written
                // as formatted text.
                if (!tagOn.getAttribute("type").equals("TEMPLATE") && !isDebugName(tagOn.getAttribute("type")))
                    return processOut(elements, (OutTag) tagOn);

                DebugTrace.traceIf(!tagOn.getAttribute("type").equals("TEMPLATE"));
                // The remaining types read a stream from the node and include it as a template.
                EvsavoMacroState evsavoMacroState = obtainMacroState();
                InputDataContainer outStream = this.dataSourceStack.findNodeByName(tagOn.getDatasource()).getOutStream((OutTag) tagOn, this.dataSourceStack.getNodes(), evsavoMacroState);
                recycleMacroState(evsavoMacroState);
                InputStream inputStream = outStream.getInputStream();
                String encoding = outStream.getEncoding();
                // A non-null marker meaning the stream has bytes available; applyDisplay only
                // tests it for null and emptiness.
                String hasData = ((inputStream != null) && (inputStream.available() != 0)) ? "fake" : null;
                // Without a display attribute, an empty stream is tested as "notEmpty", which
                // hides it, and a stream with data is tested as "", which always shows it.
                String display = tagOn.containsAttribute("display") ? tagOn.getAttribute("display") : (hasData == null ? "notEmpty" : "");
                // applyDisplay returns null when the content is to be shown.
                if (applyDisplay(display, hasData, elements, tagOn.getDatasource()) == null) {
                    createXmlElement(tagOn, null);
                    boolean parentFormat = tagOn.containsAttribute("use-parent-format") ? tagOn.getAttribute("use-parent-format").equals("true") : ReportTagProcessor.useParentFormat;
                    // The included template is inline, so processRtfInclude removes its leading
                    // and trailing empty paragraphs.
                    return processRtfInclude(elements, null, inputStream, 2, null, encoding, parentFormat, tagOn.getDatasource());
                }
                return elements;
            }
        }

        // Raised for any tag type without a handler above.
        throw new TagException(13, "tag type: " + tagOn.getXmlType(), tagOn);
    }

    /**
     * Process an element, and either add it, discard it or change it.
     *
     * @param before          After this point.
     * @param element         The element.
     * @param replacesPending If true, pending text is flushed first.
     * @return The cursor.
     */
    private DocumentElementIterator processElement(DocumentElementIterator before, Element element, boolean replacesPending) {
        /* if the current tag state is flagged and this is the table already on top of the walker,
         * push that table and skip the element.
         */
        if (tagStack.currentTagState() != null && tagStack.currentTagState().isActive()) {
            // The tag state flag is used only once: it is cleared for any element, and it only has
            // an effect when the element is the table already at the top of the output.
            tagStack.currentTagState().setActive(false);
            if (element.getType() == Element.TYPE_TABLE) {
                Element parent = walker.topElement();
                // When an iteration starts again at the same table, the existing table is reused
                // instead of adding a second copy.
                if (parent != null && parent instanceof ElementTable && element.equals(parent)) {
                    walker.pushTable((ElementTable) parent);
                    return before;
                }
            }
        }

        // Ensure any queued up text is written to the parent.
        if (replacesPending == true)
            flushText();

        switch (element.getType()) {
            // Cells are always copied through copyCell, which also keeps track of vertical merge
            // parents. The scope's pending text is cleared for the new cell.
            case Element.TYPE_CELL: {
                // in a worksheet, a cell that isn't at the row's end gets its width from the worksheet columns it spans.
                boolean addNum = false;
                // The width adjustment applies only inside a worksheet, to a cell that does not
                // close its row.
                if (worksheet != null)
                    addNum = (before.currentCellIndex() != walker.topRow().getNumCells());
                element = copyCell(element, addNum);
                if (addNum) {
                    ElementCell cell = (ElementCell) element;
                    // run up and calculate new width.
                    int x = walker.topRow().getColIndex(walker.topRow().getNumCells());
                    // The cell covers columns from x up to xEnd. For example, x=2 with a merge of
                    // 2 sums the widths of columns 2 and 3, say 1000 + 1500 = 2500.
                    int xEnd = x + cell.getNumHorzMerge();
                    // A span that reaches the last worksheet column keeps its template width.
                    if (xEnd < worksheet.getNumCols()) {
                        int totalWidth = 0;
                        for (; x < xEnd; x++) {
                            if (x >= worksheet.getNumCols()) {
                                DebugTrace.trace();
                                break;
                            }
                            ElementWorksheet.ColWidth col = worksheet.getCol(x);
                            totalWidth += col.getWidth();
                        }
                        cell.getProps().getWidth().getWidth().setValue(totalWidth);
                        cell.getProps().getWidth().setWidthTwips(totalWidth);
                    }
                }

                // Text buffered by processOut belongs to the cell before this one, so it is
                // discarded here.
                tagStack.currentScope().clearText();
                break;
            }
            // characters go together.
            case Element.TYPE_CHAR: {
                // Only the latest char element stays at the top of the output: an equal one is
                // dropped and a different one replaces the one before it.
                Element lastElement = walker.topElement();
                if ((lastElement instanceof ElementChar)) {
                    if (lastElement.equals(element)) {
                        // we have two spaces or two tabs in a row - useless. Dump the second completely.
                        return before;
                    }
                    // Removes the previous char so the new one takes its place.
                    walker.lastElement();
                }

                // A char with no open container and almost nothing on the output walker adds
                // nothing, so it is dropped.
                if (before.currentContainer() == null && (walker.size() < 2)) {
                    DebugTrace.trace();
                    return before; // this is just extra spaces or tabs at the beginning of a cell.
                }
                // Chars are copied only when duplicateChars is set and loop nodes are on the data
                // source stack.
                if ((duplicateChars) && (dataSourceStack.getDepth() > 1))
                    element = element.duplicate(1, 0);
                // Later out text and restored formatting use this char.
                tagStack.currentScope().setElementChar((ElementChar) element);
                break;
            }
            case Element.TYPE_FIELD:
            case Element.TYPE_ROW:
            case Element.TYPE_TEXTBOX:
            case Element.TYPE_CONTENT_CONTROL: {
                // These elements are always copied, so their template versions are never changed.
                element = element.duplicate(1, 0);
                if (element instanceof NamedElement) {
                    // A named control becomes the target for the next tag whose nickname matches
                    // it; an unnamed one clears the target.
                    activeElement = (NamedElement) element;
                    if (activeElement.getName() == null || activeElement.getName().length() == 0)
                        activeElement = null;
                }
                break;
            }
            case Element.TYPE_PARA: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + tagStack.currentScope().getDeleteText());
                    tagStack.currentScope().clearDeleteText();
                }
                // The copy becomes the scope's current paragraph and points at the output header.
                element = element.duplicate(1, 0);
                tagStack.currentScope().setParagraph((ElementPara) element);
                tagStack.currentScope().getParagraph().getProps().setHeader(docHeader);
                ElementList elements = walker.topElements();
                // Char elements left after the previous paragraph carry no text, so they are
                // trimmed, but the list keeps at least one element.
                while (elements.size() > 1 && elements.getLastElement().getType() == Element.TYPE_CHAR)
                    elements.removeLastElement();

                // Numbered list indexes may be remapped by the tag state so that each loop
                // iteration restarts its numbering.
                if (tagStack.currentScope().getParagraph().getListIndex().isSet()) {
                    // resolve list index for numbered lists.
                    TagState ts = tagStack.currentTagState();
                    ListIndexProperty libullet = tagStack.currentScope().getParagraph().getListIndex();
                    // The remap applies only when the state maps list indexes, the index is not
                    // off, and the list is numbered.
                    if (ts != null && ts.isMapListIndexes() && !libullet.isOff() && docHeader.getListByIndex(libullet.getValue()).isNumbered()) {
                        int newIndex = ts.resolveListIndex(docHeader, tagStack.currentScope().getParagraph().getListIndex().getValue());
                        tagStack.currentScope().getParagraph().getListIndex().setValue(newIndex);
                    }
                }
                break;
            }
            case Element.TYPE_TEXT: {
                if (log.isDebugEnabled())
                    tagStack.currentScope().appendDeleteText(((ElementText) element).getText());
                // Consecutive text is merged into one element, so this element itself is not
                // added.
                Element lastEl = walker.topElement();
                if ((lastEl instanceof ElementText)) {
                    // combine the two.
                    ((ElementText) lastEl).append(((ElementText) element).getText());
                    return before;
                }
                // if the parent is a templated cell that isn't just text, remove the template value.
                if (walker.topFlag()) {
                    // Writing text into a templated cell that holds more than plain text drops the
                    // cell's template value and type.
                    ElementCell cell = walker.topCell();
                    DebugTrace.trace();
                    if (!cell.isEmpty() && !cell.isJustText()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                element = element.duplicate(1, 0);
                break;
            }
            case Element.TYPE_TABLE:
                // Reset for each table and read when the table ends.
                deleteLastRow = false;
                // see if the last row is empty or consists of formatted cells followed by the end forEach tag. In that case, delete this row later.
                if (docHeader.isExcelTemplate() || docHeader.isPowerPointTemplate()) {
                    // Excel and PowerPoint templates mark a last row to delete when it has no
                    // cells, or when its first cell holds only a char followed by an
                    // EndForEachTag.
                    ElementTable tbl = (ElementTable) element;

                    if (tbl.getNumRows() > 0) {
                        ElementRow row = tbl.getLastRow();
                        if (row.getNumCells() == 0)
                            deleteLastRow = true;
                        else {
                            // The row is deleted at the table end only if every cell is then still
                            // blank.
                            ElementList lst = row.getCell(0).getBody();
                            // The row is marked when its first cell holds one paragraph of two
                            // elements (its char and an EndForEachTag).
                            if ((lst.size() == 1) && (lst.getFirstElement() instanceof ElementPara)
                                    && (((ElementPara) lst.getFirstElement()).getElementBody().size() == 2)
                                    && (((ElementPara) lst.getFirstElement()).getElementBody().get(1) instanceof EndForEachTag))
                                deleteLastRow = true;
                        }
                    }
                }
                element = element.duplicate(1, 0);
                break;
            case Element.TYPE_TABLE_END: {
                // assign column indexes and merges
                Map merged = new HashMap();
                // The walker's top table is the finished output table.
                ElementTable tbl = walker.topTable();
                for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                    ElementRow row = tbl.getRow(rowIdx);
                    for (int cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementCell cell = row.getCell(cellIdx);
                        // Every cell gets first and last flags from its position in its row.
                        cell.setFirstCell(cellIdx == 0);
                        cell.setLastCell(cellIdx == row.getNumCells() - 1);
                        // The map is keyed by the cell itself, so it records the merge parents
                        // seen so far in this table.
                        if (cell.isFirstVertMerged()) {
                            merged.put(cell, cell);
                        }
                        // A vertically merged child whose parent is not in this table is turned
                        // into a stand-alone cell. It takes the parent's horizontal merge and gets
                        // an empty paragraph and char as its body.
                        if (cell.isChildVertMerged() && (merged.get(cell.getVertMergeParent()) == null)) {
                            ElementCell parent = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(parent.getNumHorzMerge());
                            ElementPara temp = new ElementPara(docHeader);
                            cell.addBody(temp);
                            cell.addBody(new ElementChar(temp));
                        }
                    }
                }

                // In a worksheet, rows wider than the known columns copy each extra column's width
                // from the template column its cell came from.
                if (worksheet != null) {
                    for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                        ElementRow row = tbl.getRow(rowIdx);
                        if (row.getNumCells() > worksheet.getNumCols()) {
                            // Only the columns past the table's column count are set.
                            for (int cellIdx = tbl.getNumColumns(); cellIdx < row.getNumCells(); cellIdx++) {
                                ElementCell cell = row.getCell(cellIdx);
                                if (cell.getSourceCell().x >= worksheet.getNumCols())
                                    DebugTrace.trace();
                                else {
                                    ElementWorksheet.ColWidth sourceCol = worksheet.getCol(cell.getSourceCell().x);
                                    worksheet.setCol(cellIdx, sourceCol.getType(), sourceCol.getWidth());
                                }
                            }
                        }
                    }
                }

                // The marked last row is deleted only if every cell's body is empty or is one
                // paragraph holding just its char.
                if (deleteLastRow && (tbl.getNumRows() > 0)) {
                    ElementRow row = tbl.getLastRow();
                    int cellIdx;
                    // The first cell with any other content keeps the row.
                    for (cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementList lst = row.getCell(cellIdx).getBody();
                        // A cell counts as blank when its body is empty, or is one paragraph
                        // holding one element (its char). Any other cell keeps the row.
                        if ((lst.size() != 0) && ((lst.size() != 1) || !(lst.getFirstElement() instanceof ElementPara)
                                || (((ElementPara) lst.getFirstElement()).getElementBody().size() != 1))) {
                            deleteLastRow = false;
                            break;
                        }
                    }
                    // Deleting the row clears the mark, so it is done at most once per table.
                    if (deleteLastRow) {
                        tbl.deleteRows(tbl.getNumRows() - 1, 1);
                        deleteLastRow = false;
                    }
                }

                // The finished table is validated against the output header.
                DocumentValidator.validateTable(docHeader, tbl);
                break;
            }
            case Element.TYPE_CELL_END:
                // in Excel, a cell whose text starts with '=' becomes a formula.
                if (docHeader.isExcelTemplate()) {
                    // In Excel output, a cell holding only text that starts with '=' becomes a
                    // formula cell and its text element is removed.
                    ElementCell cell = walker.topCell();
                    if (cell.isJustText()) {
                        ElementText et = (ElementText) ((ElementPara) cell.getBody().getFirstElement()).getElementBody().getLastElement();
                        StringBuilder s = et.getBuffer();
                        // Only the first character is tested; for example "=SUM(A1:A3)" becomes a
                        // formula and "a=b" stays text.
                        if ((s.length() > 0) && (s.charAt(0) == '=')) {
                            cell.setFormula(et.getText());
                            cell.getBody().removeLastElement();
                        }
                    }
                }
                tagStack.currentScope().clearText();
                break;
            case Element.TYPE_SECTION:
                // The section is copied, and the copy becomes the current section that later
                // breaks and imports start from.
                element = new ElementSection((ElementSection) element, false);
                section = (ElementSection) element;
                break;
            case Element.TYPE_HEADER: {
                ElementHeader bodyHdrFtr = (ElementHeader) element;
                // The output section's header at the same index takes the template header's meta
                // data.
                section.getHeader(bodyHdrFtr.getHeaderInd()).assignMeta(bodyHdrFtr.getHeader());
                break;
            }
            case Element.TYPE_MARK: {
                element = element.duplicate(1, 0);
                ElementMark mark = (ElementMark) element;
                // _Toc bookmarks get a new random name. The matching end is built at once, so the
                // bookmark's start and end share that name.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName("_Toc" + Math.abs(random.nextInt())); // replace any existing sequence number with a random one.
                    // The next _Toc end replaces itself with this end element.
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;
            }
            case Element.TYPE_MARK_END:
                // Any other mark end is copied as is.
                if ((pendingMarkEnd != null) && ((ElementMarkEnd) element).getMark().getName().startsWith("_Toc")) {
                    element = pendingMarkEnd;
                    pendingMarkEnd = null;
                } else
                    element = element.duplicate(1, 0);
                break;
            case Element.TYPE_WORKSHEET:
                element = new ElementWorksheet((ElementWorksheet) element, false);
                // A worksheet is also the current section for later breaks.
                section = worksheet = (ElementWorksheet) element;
                break;
            case Element.TYPE_ALTERNATE_CONTENT:
            case Element.TYPE_CHOICE:
            case Element.TYPE_FALLBACK:
            case Element.TYPE_FOOTNOTE:
                element = element.duplicate(1, 0);
                break;
            case Element.TYPE_DRAWING: {
                element = element.duplicate(1, 0);
                break;
            }
            default:
                // if we are not pre-processing the data, then we need to ensure we don't
                // change the document we are getting the data from.
                if (dataSourceStack.getDepth() > 1)
                    element = element.duplicate(1, 0);
                break;
        }

        // The element is added to the output at the walker's current position.
        walker.add(element);
        switch (element.getType()) {
            // After a table end is added, the vertical merge counts are rebuilt from the finished
            // table.
            case Element.TYPE_TABLE_END: {
                // we track vertical merges and set their number.
                ElementTable tbl = (ElementTable) walker.topElement();
                Map merged = new HashMap();
                for (int rowIdx = 0; rowIdx < tbl.getNumRows(); rowIdx++) {
                    ElementRow row = tbl.getRow(rowIdx);
                    for (int cellIdx = 0; cellIdx < row.getNumCells(); cellIdx++) {
                        ElementCell cell = row.getCell(cellIdx);
                        // A merge parent starts at one row.
                        if (cell.isFirstVertMerged())
                            cell.setNumVertMerged(1);
                        else if (cell.isChildVertMerged()) {
                            // Each child adds one to its parent's count. The map, keyed by parent
                            // id, ends up holding the last child seen for each parent.
                            ElementCell parent = cell.getVertMergeParent();
                            parent.setNumVertMerged(parent.getNumVertMerged() + 1);
                            // For example, a parent with two children below it gets a count of 3,
                            // and the second child is the one kept for that parent.
                            merged.put(parent.getReferenceId(), cell);
                            cell.setLastVertMerged(false);
                        }
                    }
                }
                // set last flag on last cell, so we know where the merge ends so we can reset merge vars.
                for (Object oCell : merged.values()) {
                    // Only the last child of each merge is flagged, so its end can be found later.
                    ElementCell cell = (ElementCell) oCell;
                    cell.setLastVertMerged(true);
                }

                break;
            }
            default:
                break;
        }

        return before;
    }
    /**
     * Flush the text in the buffer to the parent element.
     */
    private void flushText() {
        StringBuilder buf = tagStack.currentScope().getText();
        if ((buf != null) && (buf.length() > 0)) {
            walker.add(new ElementText(buf.toString()));
            tagStack.currentScope().clearText();
        }
    }
    /**
     * Process a gauge tag.
     *
     * @param before The cursor before the tag.
     * @param gtag   The tag.
     * @return The cursor position after the tag.
     */
    private DocumentElementIterator processGauge(DocumentElementIterator before, GaugeTag gtag) throws TagException, IOException,
            DataSourceException {
        // Gauge tags always fail.
        log.error("processGauge: The gauge tag not supported.");
        throw new DataSourceException("The gauge tag is no longer supported.", 25);
    }
    /**
     * Process a chart tag.
     *
     * @param before The cursor before the tag.
     * @param tag    The tag.
     * @param ch     The chart markup (null if none).
     * @return The cursor position after the tag.
     */
    private DocumentElementIterator processChart(DocumentElementIterator before, ChartTag tag, ElementChart ch) throws TagException, IOException,
            DataSourceException, TemplateParseException, TinyException {
        // The chart data comes from the tag's node. The chart title and the three label-axis
        // attributes may contain ${...} selects.
        ChartDataSet provider = dataSourceStack.findNodeByName(tag.getDatasource()).getData(tag, dataSourceStack.getNodes(), locale);
        // The label-axis attribute names are indexed 0 to 2.
        provider.setTitles(getTagAttributeValue(tag, "chart-title"),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 0)),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 1)),
                getTagAttributeValue(tag, BaseTag.indexProperty("label-axis{0}", 2)));

        // The template's chart markup is applied to the data set before anything is rendered.
        if (ch != null) {
            provider.applyChartML(ch, docHeader);
        }

        getTagAttributeValue(tag, null);

        // The data set is closed on every exit path, including errors.
        try {
            if (ch != null) {
                // first check if we can do this as an Excel chart
                ch = ch.duplicate(1, 0);
                // A native chart is tried first, using a copy of the template chart so that the
                // template stays unchanged.
                boolean xlChart = true;
                try {
                    // Native charts are used only when the report is an open XML report set to
                    // output charts as charts.
                    if ((report instanceof ProcessOpenXmlAPI) && ((ProcessOpenXmlAPI) report).isChartsAsCharts()) {
                        if (provider.graphs().length > 0) {
                            // More than 255 graphs forces a picture.
                            if (provider.graphs().length > 255) {
                                DebugTrace.trace();
                                xlChart = false;
                            } else {
                                int sz = 0;
                                for (int graphInd = 0; graphInd < provider.graphs().length; graphInd++) {
                                    // max size for 2D is 32000, for 3D 4000, and the total cannot exceed 256000.
                                    boolean is3D = tag.is3D(graphInd);
                                    // Point totals are checked per graph and across all graphs.
                                    int graphSz = 0;
                                    for (Iterator serInd = provider.graphs()[graphInd].getSeries(); serInd.hasNext();)
                                        graphSz += ((ChartSeriesSource) serInd.next()).getPlotPoints().length;
                                    // A graph fails when it exceeds 4000 points in 3D or 32000 in
                                    // 2D; for example a 2D graph of 33000 points fails, and the
                                    // chart is drawn as a picture.
                                    if ((is3D && graphSz > 4000) || (!is3D && graphSz > 32000)) {
                                        xlChart = false;
                                        break;
                                    }
                                    // Two 2D graphs of 30000 points each pass the per-graph limit
                                    // and total 60000, which is under the 256000 overall limit.
                                    sz += graphSz;
                                    if (sz > 256000) {
                                        xlChart = false;
                                        break;
                                    }
                                }
                            }
                            // The chart part XML is rebuilt from the data only when every limit
                            // passed. With no graphs, the template XML is kept.
                            if (xlChart)
                                ch.setPartXml(ChartTagXmlConverter.buildChartXml(ch.getPartXml(), (ChartTag) ch.getTag(), provider, docHeader.getTemplateOfficeVersion()));
                        }

                        // The native chart replaces the tag, and the picture path below is
                        // skipped.
                        if (xlChart == true) {
                            ch.setDrawingXml(ChartTagXmlConverter.setDocPrDescription(ch.getDrawingXml(), null));
                            ch.setPopulated(true);
                            return processElement(before, ch, true);
                        }
                    }
                } catch (TinyException pge) {
                    // A failure while building the chart XML drops the part XML and falls back to
                    // rendering a picture.
                    DebugTrace.trace();
                    log.warn("processChart", pge);
                    ch.setPartXml(null);
                }
            }

            // If converting chart to picture, determine width/height for rendering.
            int cx = (tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0);
            int cy = (tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0);

            // With no positive width attribute, the width is taken from the surroundings. In Excel
            // it is half the row width; in another table, the cell width minus the table's left
            // and right padding; outside tables, the paragraph line width.
            if (cx <= 0) {
                if (walker.topFlag()) {
                    // we are in a table - figure out the immediate table parent's content space.
                    if (docHeader.isExcelTemplate())
                        cx = walker.topRow().getProps().getWidth().getWidthTwips() / 2;
                    else
                        cx = walker.topCell().getProps().getWidth().getWidthTwips() - walker.topTable().getProps().getPadding().getLeft() -
                                walker.topTable().getProps().getPadding().getRight();
                } else {
                    // The line width is measured for the header's section.
                    cx = tagStack.currentScope().getParagraph().getLineWidth(docHeader.getSection(), -1, null, null, null, true);
                }
                // at least 5760 twips wide.
                cx = Math.max(cx, 5760);
            }

            // A table cell gives the row height less the vertical padding, but never less than
            // three quarters of the width.
            if (cy <= 0) {
                if (walker.topFlag()) {
                    // we are in a table - figure out the immediate table parent's content space.
                    cy = Math.max(Math.abs(walker.topRow().getProps().getHeight().getValue()) - walker.topTable().getProps().getPadding().getTop() -
                            walker.topTable().getProps().getPadding().getBottom(), cx * 3 / 4);
                } else {
                    // For example, a width of 8000 twips gives a height of 6000.
                    cy = cx * 3 / 4;
                }
            }

            // The template's markup is used as is; a tag without a chart element gets markup built
            // from its attributes.
            ChartMLDocument chartMarkup = ch;
            if (ch == null) {
                try {
                    chartMarkup = ChartTagXmlConverter.createChartFromTag(tag, provider, docHeader.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagText = null;
                    try {
                        tagText = tag.toText();
                    } catch (TagException e1) {
                        // no op
                    }
                    // Failing to build markup for a tag without a chart element is raised as an
                    // unchecked error that includes the tag text when it can be obtained.
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
                }
            }
            // The renderer comes from ProcessReport; without it the chart cannot be drawn.
            ChartProvider cp = ProcessReport.getChartProvider();
            if (cp == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);

            // The rendered image becomes a picture. Since no tag is passed, createPicture sizes
            // the picture from the image's pixels and dots per inch.
            ElementPict pt = createPicture(cp.createChart((IChartPart) chartMarkup, provider, cx, cy, locale, docHeader.getTheme(), 1, docHeader).getStream(), null, 1, null, 600);

            // In Excel the picture gets the same wrap and z-index values that createPicture uses
            // for wrap="FRONT".
            if (docHeader.isExcelTemplate()) {
                pt.getWrap().setValue((byte) 110);
                pt.getzIndex().setValue(1);
            } else {
                // Elsewhere the picture keeps the template chart's z-index, or 0 without one.
                int z = (ch == null ? 0 : ch.getzIndex().getValue());
                pt.getzIndex().setValue(z);
                // The picture stands where the template's chart stood (a slide's chart is placed
                // apart from the text), as a picture tag's picture starts from its template's.
                if (ch != null)
                    pt.assign((ElementAbsPosition) ch);
            }

            return processElement(before, pt, true);
        } finally {
            // These resources need to be cleaned up.
            provider.close();
        }
    }
    /**
     * Return the value of the chart tag's attribute.
     *
     * @param tag       Tag whose attributes are to be checked for evaluation
     * @param attribute Attribute whose value is to be checked for evaluation.
     * @return String Evaluated value of named attribute.
     */
    private String getTagAttributeValue(ChartTag tag, String attribute) throws DataSourceException {
        // Returns null when the chart tag lacks the attribute.
        if (!tag.containsAttribute(attribute))
            return null;

        // A value with no "${" is returned trimmed, without evaluation.
        String chartDatum = tag.getAttribute(attribute).trim();
        // For example, "Sales" is returned as it is, while "Total ${Region}" is resolved against
        // the tag's data source.
        if (chartDatum.indexOf("${") == -1) {
            // hard-code strings
            return chartDatum;
        }

        // Resolve attributes for chart-title, label-axis attributes
        Object columnData = ChartDataImpl.convertSelect(dataSourceStack.findNodeByName(tag.getDatasource()), tag.getDatasource(), chartDatum, dataSourceStack.getNodes(), "", locale);
        // A select that produces null returns null, so that title is left unset.
        if (columnData != null) {
            return columnData.toString();
        }
        DebugTrace.trace();
        return null;
    }
    /**
     * Set when a table starts and consumed when the next table end is processed.
     */
    private boolean deleteLastRow = false;
    /**
     * The document walker for tracking state.
     */
    private ElementStackWalker walker;
    /**
     * If true, character elements are duplicated when the data source stack is nested.
     */
    private boolean duplicateChars;
    /**
     * The head element for the document.
     */
    private DocHeader docHeader;
    private Map metaMap;
    /**
     * End marker for a renamed _Toc mark; it replaces the next _Toc end marker.
     */
    private ElementMarkEnd pendingMarkEnd;
    /**
     * The last named char element with a non-empty name.
     */
    private NamedElement namedChar;
    private LinkedList pendingElements;

    /**
     * Same object as dataSourceStack.
     */
    private DataSourceStack dataSources;
    /**
     * Same object as walker.
     */
    private ElementStackWalker elementWalker;
    private int embedCount = 0;
    private int counter = 0;
    /**
     * Same logger as log.
     */
    private static Logger LOG = log;
    private ElementMarkEnd markEnd;
    private ElementMark anchor;
    /**
     * Initialized with the object held in currentPosition during field setup, which is
     * bodyPosition. It keeps that object when currentPosition later switches, and the import code
     * records file names and the import stack on it.
     */
    private DocumentPosition position = currentPosition;
    /**
     * The paragraph and character elements a tag started in.
     */
    private static class TagStart {
        /**
         * The tag start element. Are we in a paragraph.
         */
        ElementPara paragraph = null;
        /**
         * The char element we are currently in. Are we in a section of text.
         */
        ElementChar character = null;

        public TagStart() {
        }
    }
    /**
     * If a LinkTag starts, we need to track the element connected to it and the its end.
     */
    public static enum LinkType {
        /**
         * We are not inside a link.
         */
        LINK_NONE,
        /**
         * We are inside a link with one or more elements inside
         */
        LINK_GOOD,
        /**
         * We are inside a link with no elements inside.
         */
        LINK_EMPTY;
    }
    /**
     * Creates the data XML element with the proper name and attributes for the tag.
     *
     * @param tag  the tag the element is written for
     * @param text text of the out record (null if not an out)
     * @return the created element, or null when no data XML is written
     */
    private XmlElementWriter createXmlElement(BaseTag tag, String text) throws DataSourceException, TinyException {
        // Data mode 0 produces no data XML.
        if (processReport.getDataMode() == 0)
            return null;

        // Surrounding brackets are stripped, so "[Total]" becomes "Total".
        String name = tag.getAttribute("nickname");
        if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
            name = name.substring(1, name.length() - 1);
        name = TextUtil.toXmlName(name);
        if (name == null || name.length() == 0)
            name = tag.tagNodeName();

        // The data element is added under the innermost writer, so elements nest the way the
        // pushed if, forEach, switch and import writers nest.
        XmlElementWriter element = ((XmlElementWriter) elementWriters.getLast()).addChild(name);

        // Mode bit 4 writes all attributes, else bit 2 writes only the select. Bit 1 sets the text.
        if ((processReport.getDataMode() & 4) != 0) {
            // For example, with data mode 5 every attribute is written and the text is also set.
            for (Iterator it = tag.getAttributes().entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                element.addChildWithValue((String) entry.getKey(), (String) entry.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0)
            element.addChildWithValue("select", tag.getNode());
        // Text is written only for outs, because other callers pass null text.
        if ((processReport.getDataMode() & 1) != 0 && text != null)
            element.setText2(text);

        // Callers may add a value or count attribute, or push the element so the tag body nests
        // under it.
        return element;
    }
    /**
     * Process a query tag.
     *
     * @param tag the tag
     */
    private DocumentElementIterator processQuery(DocumentElementIterator c_, QueryTag tag)
            throws DataSourceException, TagException, TinyException {
        // Registers the query on the tag's data source node, so later tags in the same scope see
        // it.
        try {
            // The query is added against the whole node stack.
            dataSources.findNodeByName(tag.getDatasource()).addQuery(tag, dataSources.getNodes());
            // An empty paragraph left open before the next element is removed.
            tryConvertNext(c_);
            createXmlElement(tag, null);
            return c_;
        }
        catch (DataSourceException ex) {
            LOG.warn("processQuery", ex);
            throw ex;
        }
    }
    /**
     * Process a set tag.
     *
     * @param tag the tag
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processSet(DocumentElementIterator c_, SetTag tag) throws DataSourceException, TagException, TinyException {
        // The set is applied to the node with the current locale and a pooled macro state.
        try {
            EvsavoMacroState wms = obtainMacroState();
            // The macro state goes back to the pool right after the call.
            dataSources.findNodeByName(tag.getDatasource()).addSet(tag, dataSources.getNodes(), locale, wms);
            recycleMacroState(wms);
            createXmlElement(tag, null);
            // A query writes its data element before removing the empty paragraph; a set does both
            // in the opposite order.
            tryConvertNext(c_);

            return c_;
        }
        catch (DataSourceException ex) {
            LOG.warn("processSet", ex);
            throw ex;
        }
    }
    /**
     * Test an if tag. If false, its body is skipped.
     *
     * @param tag the tag
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processIf(DocumentElementIterator c_, IfTag tag) throws DataSourceException, TagException, TinyException {
       
        // The condition is evaluated first, then the current paragraph and char are captured for
        // rebuilding the text after a skipped body.
        boolean bRet;
        try {
            EvsavoMacroState wms = obtainMacroState();
            // The condition is evaluated against the whole node stack.
            bRet = dataSources.findNodeByName(tag.getDatasource()).isIf(tag, dataSources.getNodes(), wms);
            recycleMacroState(wms);
        }
        catch (DataSourceException ex) {
            LOG.warn("processIf", ex);
            throw ex;
        }
        // The paragraph is captured before tryConvertNext can remove an empty one.
        TagStart tagStart = findTagStart();

        // The result tells scanToTagEnd whether an empty paragraph was removed.
        boolean inParagraph = tryConvertNext(c_);
        // The data element records the result in a value attribute and stays pushed while the body
        // runs.
        XmlElementWriter xml = createXmlElement(tag, null);
        if (xml != null) {
            xml.setAttribute("value", (bRet ? "true" : "false"));
            elementWriters.add(xml);
        }

        // On true the tag is pushed so its end is handled by closeRelFile, and its body is output
        // as normal.
        if (bRet) {
            tagStack.addTag(tag, false);
            // did a new start to a non-existent paragraph - merge it .
            if ((elementWalker.topStartElement() instanceof ElementPara) && c_.currentElement() instanceof ElementPara)
                elementWalker.popAndMerge();
            return c_;
        }
        else {
            // The scope depth is compared after the skip. If the skip stopped at a same-level tag
            // of the type endTag handles, scanToTagEnd pushed that tag and the depth grew, so its
            // branch stays open and keeps the data element.
            int sc = tagStack.currentScope().getDepth();
            // The skipped body is fed to a copy of the walker only, so none of it reaches the
            // output.
            scanToTagEnd(tag, c_, inParagraph);
            // The writer is popped only when the skip stopped at a closing tag.
            if ((elementWriters != null) && (elementWriters.size() > 1) && (sc == tagStack.currentScope().getDepth()))
                elementWriters.removeLast();
            // The paragraph the tag stood in continues after the skipped body.
            appendBody(c_, tagStart);
        }

        net.evsavo.env.DebugTrace.traceIf((elementWalker.size() == 1) && (c_.currentElement() instanceof ElementText));
        return c_;
    }
    /**
     * Find the paragraph and character elements we are in.
     */
    private TagStart findTagStart() {
        // Walks the output to find the paragraph the tag stands in and that paragraph's first
        // char; either can stay null.
        TagStart ts = new TagStart();
        // at body level, enter the top element first
        if (elementWalker.size() < 2) {
            // At body level, the last output element is entered first so that its content can be
            // searched.
            elementWalker.enter(elementWalker.topElement());
            elementWalker.setSkipNext(false);
        }

        // Still at body level after entering, so there is nothing to search and both fields stay
        // null.
        if (elementWalker.size() < 2) {
            net.evsavo.env.DebugTrace.trace();
            net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
            return ts;
        }

        // The list one level below the top of the walker holds the open paragraph.
        net.evsavo.document.ElementList domEl = elementWalker.elementsAt(elementWalker.size()
                - 2);
        ListIterator liter = domEl.listIterator(domEl.size());
        // The search runs backward, so the nearest paragraph is found.
        while (liter.hasPrevious()) {
            Element element = ((Element) liter.previous());
            // The first char in that paragraph becomes the char.
            if (element instanceof ElementPara) {
                ts.paragraph = ((ElementPara) element);
                Iterator iter = ts.paragraph.getElementBody().iterator();
                while (iter.hasNext()) {
                    element = ((Element) iter.next());
                    if (element instanceof ElementChar) {
                        ts.character = ((ElementChar) element);
                        break;
                    }
                }
                net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
                return ts;
            }
            else if (element instanceof ElementTable) {
                // A table before any paragraph ends the search with both fields null.
                net.evsavo.env.DebugTrace.trace();
                break;
            }
        }

        net.evsavo.env.DebugTrace.traceIf((((ts.paragraph == null) || (ts.character == null))));
        return ts;
    }
    /**
     * We are in a paragraph with data after our ending element. Copy the paragraph and the character
     * from before to them.
     *
     * @param c_      the element iterator
     * @param tagStart the start paragraph and character...
     */
    private void appendBody(DocumentElementIterator c_, TagStart tagStart) {
        // After a body is skipped with no open paragraph, the tag's paragraph may be rebuilt at
        // the correct place.
        if ((tagStart.paragraph != null) && (elementWalker.topStartElement() == null)) {
            net.evsavo.document.ElementList domEl = elementWalker.topElements();
            // When the list holds only unknown elements and marks, the insert position is the end
            // of the list.
            int pos = domEl.size();
            ListIterator liter = domEl.listIterator();
            // A paragraph, content control or table in the list means the structure is already
            // complete, so nothing is inserted.
            while (liter.hasNext()) {
                Element element = (Element) liter.next();
                if (element instanceof ElementUnknown)
                    continue;
                if (element instanceof ElementMark)
                    continue;
                if (element instanceof ElementPara) {
                    pos = -1;
                    break;
                }
                else if (element instanceof ElementContentControlBase) {
                    pos = -1;
                    break;
                }
                else if (element instanceof ElementTable) {
                    pos = -1;
                    break;
                }
                else {
                    // Hmmm... this type of element is on a paragraph that should have just ended
                    net.evsavo.env.DebugTrace.trace();
                    // The insert position is just after the first element of any other kind.
                    pos = liter.nextIndex();
                    break;
                }
            }
            // A paragraph copy holding a copy of the char is inserted only when the next template
            // element is not itself a paragraph.
            if (pos >= 0) {
                net.evsavo.env.DebugTrace.trace();
                Element element = c_.currentElement();
                net.evsavo.env.DebugTrace.traceIf(element instanceof ElementPsuedoEnd);
                // The next template element is read without being consumed.
                if ((element != null) && !(element instanceof ElementPara)) {
                    net.evsavo.env.DebugTrace.trace();
                    domEl.insertElement(pos, tagStart.paragraph.duplicate(3, 0));
                    ((ElementPara) domEl.get(pos)).getElementBody().addLinked(tagStart.character.duplicate(3, 0));
                }
            }
        }
        // If there is still no open paragraph, the last container is entered, or else new copies
        // of the paragraph and char are added.
        if (elementWalker.topStartElement() == null) {
            // if we are adding to a top level paragraph item - we should just enter it.
            if (elementWalker.topElement() instanceof net.evsavo.document.ElementContainer) {
                elementWalker.enter(elementWalker.topElement());
                elementWalker.setSkipNext(false);
            }
            else {
                // This path needs both a paragraph and a char from findTagStart.
                elementWalker.add(tagStart.paragraph.duplicate(3, 0));
                elementWalker.add(tagStart.character.duplicate(3, 0));
            }
        }
    }
    /**
     * Skip the body of a tag and close it.
     *
     * @param baseTag the tag
     */
    private DocumentElementIterator endTag(DocumentElementIterator c_, BaseTag baseTag) {
        // Handles a tag reached while the branch before it is being output: this tag's own body is
        // skipped up to its end.
        TagStart tagStart = findTagStart();

        // The paragraph is captured before tryConvertNext can remove an empty one.
        boolean inParagraph = tryConvertNext(c_);

        // The skip stops at the closing tag at the same level.
        scanToTagEnd(baseTag, c_, inParagraph);

        // The branch tag that was output is removed.
        tagStack.removeLastTag();
        // drop the innermost value node, keeping the outermost one
        if ((elementWriters != null) && (elementWriters.size() > 1))
            elementWriters.removeLast();

        // The paragraph the tag stood in continues after the skipped body.
        appendBody(c_, tagStart);

        return c_;
    }
    /**
     * Process the end of the current tag. A link or drill down ends its link; other tags are
     * closed and the iterator continues unless the tag's level is at or below the given level.
     *
     * @param baseTag the tag
     * @param level the level to stop at
     * @return the element iterator, or null if the tag's level is at or below level
     */
    private DocumentElementIterator closeRelFile(DocumentElementIterator c_, BaseTag baseTag, int level) {
        // What happens depends on the innermost open tag, not on the closing tag itself. Links and
        // drill-downs end their link only if one was started.
        if ((tagStack.currentTagState().getTag().getXmlType() == 10) || (tagStack.currentTagState().getTag().getXmlType() == 24)) {
            if (tagStack.currentScope().getLinkType() == LinkType.LINK_GOOD) {
                processElement(c_, new ElementLinkEnd(), true);
            }

            tagStack.removeLastTag();
            tagStack.currentScope().setLinkType(LinkType.LINK_NONE);
            return c_;
        }

        // An open forEach, or being inside a table, leaves any empty paragraph in place.
        if ((tagStack.currentTagState().getTag().getXmlType() != 6) && (!elementWalker.hasTable()))
            tryConvertNext(c_);

        // For an open tag of the types handled as if, endTag or switch, the tag is removed and its
        // data element is popped.
        if ((tagStack.currentTagState().getTag().getXmlType() == 8) || (tagStack.currentTagState().getTag().getXmlType() == 1) || (tagStack.currentTagState().getTag().getXmlType() == 21)) {
            tagStack.removeLastTag();
            // drop the innermost value node, keeping the outermost one
            if ((elementWriters != null) && (elementWriters.size() > 1))
                elementWriters.removeLast();
        }

        // A closing tag at or below the caller's level returns null, which ends a loop running
        // over a copied iterator.
        if (baseTag.getLevel() <= level)
            return null;

        // The last paragraph is entered again when text follows the closing tag and no paragraph
        // is open.
        if ((elementWalker.topStartElement() == null) && !(c_.currentElement() instanceof net.evsavo.document.ElementContainer)
                && !(c_.currentElement() instanceof ElementTable) && (elementWalker.topElement() instanceof ElementPara)) {
            elementWalker.enter(elementWalker.topElement());
            elementWalker.setSkipNext(false);
        }

        return c_;
    }
    /**
     * Starts a hyperlink from the link tag's node. Links cannot nest: an open link makes this tag
     * fail with TagException code 9.
     */
    private DocumentElementIterator processLink(DocumentElementIterator c_, LinkTag link) throws TagException, DataSourceException, TinyException {
        String linkVal;
        try {
            // The target comes from the tag's node.
            linkVal = dataSources.findNodeByName(link.getDatasource()).getLink(link, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processLink", ex);
            throw ex;
        }
        XmlElementWriter xml = createXmlElement(link, null);
        if (xml != null)
            xml.setAttribute("value", linkVal);

        // The data element is written before the nesting check, so it is written even when the
        // check fails.
        if (tagStack.currentScope().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, link);

        // A null target is treated as empty.
        if (linkVal == null)
            linkVal = "";

        String type = link.getAttribute("type");
        boolean bookmark = ((type != null) && type.equals("bookmark"));
        // Bookmark targets get the same name cleaning that bookmarks themselves get, so the link
        // and its bookmark agree.
        if (bookmark) {
            linkVal = sanitizeName(linkVal);
        }

        // An empty target writes no link element, and closeRelFile then writes no link end.
        if (linkVal.length() == 0)
            tagStack.currentScope().setLinkType(LinkType.LINK_EMPTY);
        else {
            // The link element's type is 1 for a bookmark and 0 otherwise.
            c_ = processElement(c_, new ElementLink(linkVal, bookmark ? 1 : 0), true);
            tagStack.currentScope().setLinkType(LinkType.LINK_GOOD);
        }

        // The tag is pushed so that closeRelFile ends the link at its closing tag.
        tagStack.addTag(link, false);
        return c_;
    }
    /**
     * Start ElementLink for a drill down.
     *
     * @param link the tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processDrillDown(DocumentElementIterator c_, DrillDownTag link) throws TagException, DataSourceException {
        // Builds a drill-down link with the template path, the report's pipe and guid, and
        // selected variable values.
        String linkVal;
        try {
            linkVal = dataSources.findNodeByName(link.getDatasource()).getLink(link, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processLink", ex);
            throw ex;
        }
        // A missing node is an error, except in debug mode, where a note is written and the raw
        // node is used as the target.
        if (linkVal == null) {
            if (!processReport.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + link.toText(), 1);
            processElement(c_, new ElementText("Nonexistent node: " + link.toText()), true);
            linkVal = link.getNode();
        }

        // The drill-down template information must be set on the report.
        ProcessReport.DrillDownTemplate drillDownInfo = processReport.getDrillDownInfo();
        if (drillDownInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

        // A value without ':' is resolved against the template directory.
        if (linkVal.indexOf(':') == -1)
            linkVal = SystemWrapper.resourceName(drillDownInfo.getTemplateDir(), linkVal, 24);
        else
            net.evsavo.env.DebugTrace.traceIf(linkVal.indexOf("http") != -1);

        // The URL scheme of every drill-down link.
        final String wddp = "wddp:/";
        StringBuffer linkUrl = new StringBuffer(wddp);
        // A path that starts with '/' or '\' becomes a file URL.
        if ((linkVal.length() > 0) && ((linkVal.charAt(0) == '/') || (linkVal.charAt(0) == '\\')))
            linkVal = "file://" + linkVal;
        // The target is URL-encoded and followed by '?'.
        linkUrl.append(net.evsavo.env.UrlCodec.encode(linkVal)).append('?');
        // The pipe name is followed by '=' and the encoded guid.
        linkUrl.append(drillDownInfo.getPipeName()).append('=').append(net.evsavo.env.UrlCodec.encode(drillDownInfo.getGuid()));


        // For example, variables "a:sel1;b:sel2" append "&props=a:v1;b:v2;", where each value
        // comes from evaluating its select.
        String values = link.getAttribute("variables");
        if ((values != null) && (values.length() > 0)) {
            linkUrl.append("&props=");
            net.evsavo.util.TextUtil.EscapeStringTokenizer st = new net.evsavo.util.TextUtil.EscapeStringTokenizer(values, ";");
            // Semicolons can be escaped, so the tokenizer splits only on separator semicolons.
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                int index = s.indexOf(':');
                // A token without ':' is skipped.
                if (index == -1) {
                    net.evsavo.env.DebugTrace.trace();
                    continue;
                }
                linkUrl.append(net.evsavo.env.UrlCodec.encode(s.substring(0, index))).append(':');
                String val;
                try {
                    // Each value is evaluated as a literal or expression, then its '=', ':' and
                    // ';' are escaped before URL encoding.
                    val = psuedoOut(s.substring(index + 1), link.getDatasource(), false);
                    linkUrl.append(net.evsavo.env.UrlCodec.encode(net.evsavo.util.TextUtil.escapeChars(val, "=:;")));
                }
                catch (Exception ex) {
                    // A value that fails to evaluate is written as written, unencoded.
                    linkUrl.append(s.substring(index + 1));
                }
                linkUrl.append(';');
            }
        }

        // Drill-down links use link type 2, and the tag is pushed so that closeRelFile ends the
        // link.
        c_ = processElement(c_, new ElementLink(linkUrl.toString(), 2), true);
        tagStack.currentScope().setLinkType(LinkType.LINK_GOOD);
        tagStack.addTag(link, false);
        return c_;
    }
    /**
     * We have hit a TAG_BOOKMARK. Process it.
     *
     * @param bookmark the bookmark tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *
     */
    private DocumentElementIterator processBookmark(DocumentElementIterator c_, BookmarkTag bookmark) throws DataSourceException, TagException {
        // Starts a bookmark named by the tag's node; the next element that is neither text nor a
        // char closes it.
        String bmName;
        try {
            bmName = dataSources.findNodeByName(bookmark.getDatasource()).getLink(bookmark, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processBookmark", ex);
            throw ex;
        }
        // A missing node adds nothing, except a note in debug mode.
        if (bmName == null) {
            if (processReport.isDebugMode())
                c_ = processElement(c_, new ElementText("Nonexistent node: " + bookmark.toText()), true);
        }
        else {
            // The name is cleaned first; a name that cleans to nothing creates no bookmark.
            String bookmarkName = sanitizeName(bmName);
            if (bookmarkName.length() > 0) {
                // Stays pending so that processElement or finish can write its end.
                pendingMark = new ElementMark(bookmarkName);
                c_ = processElement(c_, pendingMark, true);
            }
        }
        return c_;
    }
    /**
     * Return a sanitized version of the given name for use as a Word bookmark name: only letters,
     * digits and underscores (for spaces), no leading digits, at most 40 characters.
     *
     * @param bmName The original name
     * @return the sanitized version
     */
    private String sanitizeName(String bmName) {
        // Trims the name, keeps letters and digits, turns spaces into underscores and drops every
        // other character.
        bmName = bmName.trim();
        StringBuffer sb = new StringBuffer();
        // For example, "9 Sales Total!" becomes "9_Sales_Total".
        for (int ii = 0; ii < bmName.length(); ++ii) {
            char ch = bmName.charAt(ii);
            if (Character.isLetterOrDigit(ch))
                sb.append(ch);
            else if (ch == ' ')
                sb.append('_');
        }
        // Leading digits are then removed, which gives "_Sales_Total"; the underscore stays.
        while ((sb.length() > 0) && Character.isDigit(sb.charAt(0)))
            sb.deleteCharAt(0);
        // The name is cut to its first 40 characters.
        String newName = (sb.length() > 40 ? sb.substring(0, 40) : sb.toString());

        // The comparison is with the trimmed input, so surrounding spaces alone cause no warning.
        if (!newName.equals(bmName))
            LOG.warn("The bookmark '" + bmName + "' was renamed '" + newName + "' due to Word naming requirements");
        return newName;
    }
    /**
     * We have hit a TAG_IMPORT. Process it.
     *
     * @param theTag the import tag
     * @param c_ the element iterator
     * @return the element iterator
     * @throws net.evsavo.env.DataSourceException
     *          on file open/read error
     * @throws TagException        if a TAG_IMPORT tag is invalid
     * @throws TemplateParseException
     * @throws net.evsavo.env.OutputLimitationException
     */
    private DocumentElementIterator processImport(DocumentElementIterator c_, ImportTag theTag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        // The value is the filename.
        String filename;
        // Reads the file named by the node and adds it as a template, PDF, text, or picture, based
        // on its type.
        try {
            filename = dataSources.findNodeByName(theTag.getDatasource()).getImport(theTag, dataSources.getNodes());
        }
        catch (DataSourceException ex) {
            LOG.warn("processImport", ex);
            throw ex;
        }
        // The name is recorded so that errors report which import failed.
        position.setImportFilename(filename);

        // A failing display test records the import with type 0 and skips it.
        DocumentElementIterator displayed = applyDisplay(theTag.getAttribute("display"), filename, c_, theTag.getDatasource());
        if (displayed != null) {
            net.evsavo.env.DebugTrace.traceIf(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, theTag.toText(), filename));
            return displayed;
        }

        // get filename and validate
        if (theTag.containsAttribute("default") && ((filename == null) || (filename.length() == 0))) {
            // The default attribute is used only when the node gives no name.
            filename = theTag.getAttribute("default");
            position.setImportFilename(filename);
        }

        // With no name at all, an entry is recorded without a file name and nothing is output,
        // except a note in debug mode.
        if ((filename == null) || (filename.length() == 0)) {
            net.evsavo.env.DebugTrace.traceIf(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, theTag.toText(), null)); // no filename
            if (processReport.isDebugMode())
                return processElement(c_, new ElementText("Nonexistent node: " + theTag.toText()), true);
            else
                return c_;
        }

        // Separators are normalized after trimming.
        filename = net.evsavo.util.FileUtil.normalizeSeparators(filename.trim());
        try {
            // A credentials value of the form "${name}" is replaced by that entry from the data
            // source map.
            if (theTag.containsAttribute("credentials")) {
                String pwd = theTag.getAttribute("credentials").trim();
                if (pwd.startsWith("${") && pwd.endsWith("}")) {
                    DataSourceProvider provider = getDataSource(theTag.getDatasource());
                    // For example, "${pwd}" looks up the map key "pwd".
                    Object res = provider.getMap().get(pwd.substring(2, pwd.length() - 1));
                    String newPwd = res.toString();
                    theTag.getAttributes().put("credentials", newPwd);
                }
            }
            LoadStream info;
            try {
                // Without a recorder, the importing provider reads the file relative to the
                // report's base directory.
                if (recorder == null)
                    info = ProcessReport.getImportingProvider().readImport(filename, theTag.getAttributes(), processReport.getBaseDirectory());
                else if (recorder.isRecording()) {
                    // While recording, the file is read normally and handed to the recorder node,
                    // which returns the stream to use.
                    LoadStream data = ProcessReport.getImportingProvider().readImport(filename, theTag.getAttributes(), processReport.getBaseDirectory());
                    RecorderDataSource.RecorderNode rn = (RecorderDataSource.RecorderNode) dataSources.findNodeByName(theTag.getDatasource());
                    info = rn.readImportedData(data);
                }
                else {
                    // On replay the recorder node supplies the data itself, given null.
                    RecorderDataSource.RecorderNode rn = (RecorderDataSource.RecorderNode) dataSources.findNodeByName(theTag.getDatasource());
                    info = rn.readImportedData(null);
                }
            }
            catch (IOException ex) {
                // A read failure becomes DataSourceException code 1 for the file name.
                throw new DataSourceException(filename, ex, 1);
            }

            // Nothing was read, so the failure is recorded with the resolved path and raised, or
            // noted in debug mode.
            if ((info == null) && ((recorder == null) || recorder.isRecording())) {
                filename = net.evsavo.util.FileUtil.resolvePath(processReport.getBaseDirectory(), filename);
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, theTag.toText(), filename));
                if (!processReport.isDebugMode())
                    throw new TagException(6, filename, theTag);
                return processElement(c_, new ElementText("File not found: " + filename), true);
            }

            // The data element carries the file name as its value.
            XmlElementWriter xml = createXmlElement(theTag, null);
            if (xml != null) {
                net.evsavo.env.DebugTrace.trace();
                xml.setAttribute("value", filename);
            }

            String filetype;
            // An explicit type attribute wins; otherwise the lowercase extension is used, so
            // "report.DOCX" gives "docx".
            if (theTag.containsAttribute("type"))
                filetype = theTag.getAttribute("type").toLowerCase();
            else {
                // A name without a '.' gets an empty type and falls through to the unsupported
                // case.
                int ii = filename.lastIndexOf('.');
                if (ii == -1)
                    filetype = "";
                else {
                    filetype = filename.substring(ii + 1).toLowerCase();
                }
            }

            String fileExt = filetype.toLowerCase();
            // The provider may report the real file name, which replaces the requested one.
            if ((info != null) && (info.getFilename() != null) && (info.getFilename().length() > 0)) {
                filename = info.getFilename();
                position.setImportFilename(filename);
            }

            // Document types and "template" are parsed and processed as templates, with the data
            // element pushed while their tags run.
            if (isDebugName(fileExt) || fileExt.equals("template")) {
                if (xml != null) {
                    net.evsavo.env.DebugTrace.trace();
                    elementWriters.add(xml);
                }
                if (importInfos != null)
                    importInfos.add(new ImportInfo(1, theTag.toText(), info.getFilename()));
                // inline="true" trims leading and trailing empty paragraphs; any other value trims
                // nothing. The break and use-parent-format attributes are passed on.
                c_ = processRtfInclude(c_, filename, info.getStream(), (theTag.getAttribute("inline").equals("true") ? 2 : 0), theTag.getAttribute("break"), null, (theTag.containsAttribute("use-parent-format") ? theTag.getAttribute("use-parent-format").equals("true") : useParentFormat), theTag.getDatasource());
                info.getStream().close();
                if (xml != null) {
                    net.evsavo.env.DebugTrace.trace();
                    elementWriters.removeLast();
                }
                return c_;
            }
            else if (fileExt.equals("pdf")) {
                // A PDF is placed into the output as one element, without going through
                // processElement.
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, theTag.toText(), info.getFilename()));
                // The element is built from the tag and the open stream before the stream is
                // closed.
                elementWalker.add(new ElementPdf(theTag, info.getStream()));
                info.getStream().close();
                return c_;
            }
            else if (fileExt.equals("txt")) {
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, theTag.toText(), info.getFilename()));
                // Text files are decoded with the platform's default charset.
                byte[] baseFont = readStream(info.getStream());
                info.getStream().close();
                // The text goes through addText, so tabs and newlines follow the text mode.
                return addText(c_, new String(baseFont));
            }
            else if (ImageHandler.CanHandle(fileExt) || fileExt.equals("bitmap")) {
                // Images take their picture type from the extension and use the tag's size and
                // placement attributes.
                if (importInfos != null) {
                    importInfos.add(new ImportInfo(2, theTag.toText(), info.getFilename()));
                }
                int dpi = 600;
                // The picture is added through processElement.
                c_ = processElement(c_, createPicture(info.getStream(), theTag, HtmlImage.stringToTypeNoError(fileExt), null, dpi), true);
                info.getStream().close();
                return c_;
            }
            else {
                net.evsavo.env.DebugTrace.traceIf(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, theTag.toText(), info.getFilename()));
                // Anything else fails: with code 16 when there is no file name, otherwise with
                // code 4 and the name.
                if (filename.length() == 0)
                    throw new TagException(16, "", theTag);
                throw new TagException(4, filename, theTag);
            }
        }
        catch (FileNotFoundException ex) {
            // A missing file is reported with an absolute path where that can be built.
            LOG.warn("processImport", ex);
            // if we have a relative file path, add our base directory
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if ((processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() > 0))
                        file = new File(processReport.getBaseDirectory(), filename);
                    filename = file.getAbsolutePath();
                }
            }

            // Outside debug mode a missing file raises TagException code 5.
            if (!processReport.isDebugMode())
                throw new TagException(5, filename, theTag);
            return processElement(c_, new ElementText("File not found: " + filename), true);
        }
        catch (IOException ex) {
            LOG.warn("processImport", ex);
            // The absolute path is appended in parentheses unless the name contains ';'.
            if ((filename != null) && (filename.indexOf(';') == -1)) {
                try {
                    File file = new File(filename);
                    if (!file.isAbsolute() && (processReport.getBaseDirectory() != null) && (processReport.getBaseDirectory().length() != 0))
                        file = new File(processReport.getBaseDirectory(), filename);
                    filename += " (" + file.getAbsolutePath() + ')';
                }
                catch (Exception ex2) {
                    net.evsavo.env.DebugTrace.trace();
                }
            }
            // In debug mode the I/O error becomes a note in the output; otherwise it raises
            // TagException code 6 with the cause attached.
            if ((processReport != null) && processReport.isDebugMode())
                return processElement(c_, new ElementText("File IO error: " + (ex.getMessage() == null ? filename : filename + ", " + ex.getMessage())), true);
            throw new TagException(6, ((ex.getMessage() == null) ? filename : filename + ", " + ex.getMessage()), theTag, ex);
        }
    }

    private boolean forEachFlag;
    private static boolean sharedFlag;
    private int dpi = 96;
    private ElementWorksheet currentWorksheet;
    private ListControl listControl;
    private DocumentPosition timeoutPosition = new DocumentPosition();
    private DocumentPosition clearPosition = new DocumentPosition();
    private boolean recorderActive = false;
    private List pendingFormats = new ArrayList<>();
    private static int lastInstanceId;
    private int instanceId = ReportTagProcessor.lastInstanceId;
    /**
     * Evaluates a value (or a select) against a datasource and returns the result as text.
     *
     * @param val the value or select to evaluate
     * @param datasource the datasource name
     * @param bSelect true if val is a select, false if it is a value
     * @return the formatted result
     * @throws DataSourceException
     */
    private String psuedoOut(String val, String datasource, boolean bSelect) throws DataSourceException {
        // Evaluates a value or select by building a temporary OutTag, and returns its formatted
        // text; an empty input returns "".
        if (val.length() == 0)
            return "";
        // The temporary tag's attributes: select or value, plus the data source when a name is
        // given.
        Map atts = new HashMap();
        if (bSelect)
            atts.put("select", val);
        else
            atts.put("value", val);
        // An empty data source name is not added.
        if (datasource.length() > 0)
            atts.put("datasource", datasource);
        try {
            // The node is read with the default locale, but the result is formatted with the
            // processor's locale.
            OutTag tag2 = new OutTag(atts, true, false);

            EvsavoMacroState st = obtainMacroState();
            // The result may be null, which the method then returns as null.
            Object o = dataSourceStack.findNodeByName(datasource).getOut(tag2, dataSourceStack.getNodes(), Locale.getDefault(), st);
            recycleMacroState(st);

            String tmp;
            // Date results are rendered through dateFormat before formatting; other values through
            // toString.
            if (o instanceof Date)
                tmp = dateFormat.format((Date) o);
            else
                tmp = o == null ? null : o.toString();

            if (tmp != null) {
                // The temporary tag's own formatting is applied to the text.
                tmp = tag2.formatText(tmp, null, locale, false, false).getText();
            }

            return tmp;
        } catch (TagException wte) {
            log.warn("psuedoOut", wte);
            // Tag errors are raised as data source errors with code 0.
            throw new DataSourceException(wte.getMessage(), wte, 0);
        }
    }
    /**
     * Get an input stream as a byte array.
     *
     * @param in The InputStream to be read.
     * @return The contents of an InputStream as a byte []
     * @throws IOException In case of any I/O error during reading.
     */
    private byte[] readStream(InputStream in) throws IOException {
        // Reads to the end of the stream, whatever available() reports at entry.
        return in.readAllBytes();
    }
    /**
     * called when do the bitmap tag (reads as "OUT BITMAP").
     *
     * @return the tag iterator
     * @throws DataSourceException
     * @throws TagException
     * @throws IOException
     * @throws TinyException
     */
    private DocumentElementIterator processBitmap(DocumentElementIterator tags, OutTag tag) throws DataSourceException, IOException, TagException, TinyException {
        // Writes a BITMAP out as a picture created from the node's stream.
        ElementPict epict;
        try {
            EvsavoMacroState st = obtainMacroState();
            // A null stream means the node does not exist.
            InputStream bitmapStream = dataSourceStack.findNodeByName(tag.getDatasource()).getBitmap(tag, dataSourceStack.getNodes(), st);
            recycleMacroState(st);

            String val = "";
            net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlElement(tag, null);
            // For the display test: null when there is no stream, "" when it is empty, and a
            // non-empty marker when it has data.
            if (bitmapStream == null)
                val = null;
            else if (bitmapStream.available() == 0)
                val = "";
            else
                val = "fake";
            // A failing display test writes nothing.
            if (applyDisplay(tag.getAttribute("display"), val, tags, tag.getDatasource()) != null)
                return tags;
            // A missing or empty image writes nothing, except a note in debug mode.
            if ((bitmapStream == null) || (bitmapStream.available() == 0)) { // then node does not exist
                if (processReport.isDebugMode())
                    return processElement(tags, new ElementText("Nonexistent node: " + tag.toText()), true);
                else
                    return tags;
            }

            // Picture type 0 is passed, with the tag supplying size and placement.
            epict = createPicture(bitmapStream, tag, 0, null, 600);
            bitmapStream.close();
            if (xmlWriter != null) {
                // Data mode bit 8 stores the picture's bytes, Base64-encoded, as the data
                // element's text.
                if ((processReport.getDataMode() & 8) != 0) {
                    DebugTrace.trace();
                    byte[] decoded = docHeader.getPicture(epict.getImageIndex()).getData();
                    String val2 = EvsavoWrapper.encodeUTF8(Base64Encoder.encode(decoded, true));
                    xmlWriter.setText2(val2);
                }
            }
        } catch (DataSourceException dse) {
            log.warn("processBitmap", dse);
            throw dse;
        }

        return processElement(tags, epict, true);
    }
    /** Output an out tag to the document. */
    private DocumentElementIterator processOut(DocumentElementIterator element, final OutTag outTag)
            throws DataSourceException, TagException, TinyException {
        // Evaluates the out tag, formats the value, and writes it as text or, in a table cell, as
        // a typed cell value.
        boolean useText = true;
        NumberFormatter.Display text = null;
        Object obj = null;
        // Number formats and typed values are handled differently for Excel templates.
        boolean isTemplate = docHeader.isExcelTemplate();
        // Index of the table frame around the current position, or -1 when not inside a table.
        int r = elementStackWalker.previousTableIndex();

        // find the format: format attribute, else pattern attribute, else the cell's format in a template
        String format = outTag.containsAttribute("format") ? outTag.getAttribute("format") : "";
        if ((format == null) || (format.length() == 0)) {
            format = outTag.containsAttribute("pattern") ? outTag.getAttribute("pattern") : "";
        }
        // In an Excel cell with no format attribute, the cell's own number format is used. Without
        // one, TIME outs use "hh:mm:ss a" and all others "General".
        if (((format == null) || (format.length() == 0)) && isTemplate && (r != -1)) {
            String cellFormat = docHeader.getWorkbook().findNumberFormat(
                    elementStackWalker.cellAt(r).getProps().getNumFormat().getValue());
            // if we could not find it, use format as designated by var type
            if (cellFormat.length() > 0)
                format = cellFormat;
            else if (outTag.containsAttribute("type") && outTag.getAttribute("type").equals("TIME"))
                format = "hh:mm:ss a";
            else
                format = "General";
        }

        try {
            // An empty node reads nothing, so the value stays null.
            if (outTag.getNode().length() > 0) {
                EvsavoMacroState state = obtainMacroState();
                // An equation attribute is evaluated as a macro; if that fails, the node is read
                // as usual.
                if ((outTag.getAttribute("equation") != null) && (outTag.getAttribute("equation").length() > 0)) {
                    try {
                        obj = MacroEvaluator.evaluate(state, outTag.getAttribute("equation"), null,
                                dataSourceStack.findNodeByName(outTag.getDatasource()),
                                dataSourceStack.getNodes(), locale);
                    } catch (Exception ex) {
                        // fall back to reading the node directly
                        logger.warn("processOut", ex);
                        DebugTrace.trace();
                        obj = dataSourceStack.findNodeByName(outTag.getDatasource()).
                                getOut(outTag, dataSourceStack.getNodes(), locale, state);
                    }
                } else {
                    obj = dataSourceStack.findNodeByName(outTag.getDatasource()).
                            getOut(outTag, dataSourceStack.getNodes(), locale, state);
                }
                recycleMacroState(state);

                // if data mode set, write the node data
                if (processReport.getDataMode() != 0) {
                    // The data element gets the formatted text.
                    createXmlElement(outTag, outTag.formatText(obj, null, locale, false, false).getText());
                }

            }
            // Boxed values are unwrapped before formatting.
            if (obj != null) {
                obj = EvsavoWrapper.unbox(obj);

                // Formatting uses its own copy of the format, so the original is kept for the cell
                // format code below.
                String formatx = format;
                // With a pattern attribute, a format of SHORT, MEDIUM, LONG or FULL is not passed
                // to formatText.
                if (outTag.containsAttribute("pattern") &&
                        ((format.equals("SHORT")) || (format.equals("MEDIUM")) || (format.equals("LONG")) || (format.equals("FULL"))))
                    formatx = null;
                text = outTag.formatText(obj, formatx, locale, false, false);
                if (logger.isDebugEnabled())
                    logger.debug("formatText(" + obj + ", " + formatx + ", " + locale + ")");
                // The format is converted for the cell format code below after the text has been
                // produced.
                if (format.length() > 0)
                    format = OutTag.convertFormat(format);

                // if in a cell, we need to handle cell contents - set as data if possible
                if (r != -1) {
                    // Index r is the innermost table's frame, so this is the cell the out stands
                    // in.
                    ElementCell cell = elementStackWalker.cellAt(r);
                    // A cell that already has content keeps its text and loses any typed value.
                    if (!cell.isEmpty()) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    } else {
                        // Starts from the cell's existing format id.
                        int numFormat = cell.getProps().getNumFormat().getValue();
                        if (isTemplate) {
                            // A new number format is added only when the cell's format id is not
                            // found, and the format is neither empty nor "General".
                            if ((docHeader.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0) &&
                                    (format.length() > 0) && (!format.equals("General")))
                                numFormat = docHeader.getWorkbook().addNumberFormat(format);
                            // A format containing '@' makes the cell a text cell.
                            boolean isText = ((format == null) || (format.indexOf('@') != -1));
                            if (isText)
                                cell.setCellType(0);
                            else if (obj instanceof String) {
                                // Text that parses as a number in the locale is stored as that
                                // number and formatted again; for example "1,234" in an English
                                // locale becomes 1234.
                                String strx = (String) obj;
                                Number numx = TextUtil.parseNumber(strx, locale);
                                if (numx != null) {
                                    obj = numx;
                                    text = outTag.formatText(obj, format, locale, false, false);
                                }
                            }
                        } else {
                            // Outside Excel, any non-empty format is added as a number format.
                            if (format.length() > 0)
                                numFormat = docHeader.getWorkbook().addNumberFormat(format);
                        }
                        // Without a format, fixed format ids are chosen from the type attribute,
                        // or else from whether the value is a Date or a Number.
                        boolean varHasTypeSet = ((outTag.getAttribute("type") != null) && (outTag.getAttribute("type").length() > 0));
                        // This choice applies only when the format is empty.
                        if (format.length() == 0) {
                            if (varHasTypeSet) {
                                if (outTag.getAttribute("type").equals("NUMBER"))
                                    numFormat = 3;
                                else if (outTag.getAttribute("type").equals("CURRENCY"))
                                    numFormat = docHeader.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                                else if (outTag.getAttribute("type").equals("PERCENT"))
                                    numFormat = 10;
                                else if (outTag.getAttribute("type").equals("BOTH"))
                                    numFormat = 22;
                                else if (outTag.getAttribute("type").equals("DATE"))
                                    numFormat = 14;
                                else if (outTag.getAttribute("type").equals("TIME"))
                                    numFormat = 21;
                            } else if (obj instanceof Date)
                                numFormat = 14;
                            else if (obj instanceof Number)
                                numFormat = 2;
                        }
                        // The cell gets its own copy of its properties before the format id
                        // changes.
                        if (numFormat != cell.getProps().getNumFormat().getValue()) {
                            cell.setProps(new ElementCellProps(cell.getProps()));
                            cell.getProps().getNumFormat().setValue(numFormat);
                        }
                        cell.setValue(null);
                        // Numbers and dates are stored as the cell value, with cell type 1 for a
                        // Number and 6 for a Date, unless the type is already 2.
                        if ((obj instanceof Number) || (obj instanceof Date)) {
                            cell.setValue(obj);
                            if (cell.getCellType() != 2) {
                                if (obj instanceof Number)
                                    cell.setCellType(1);
                                else
                                    cell.setCellType(6);
                            }
                            // In Excel a typed cell normally shows its value instead of text,
                            // unless a pattern is given or the format has no '@'.
                            useText = !(isTemplate && (cell.getCellType() != 0));
                            // With a type attribute, a pattern always shows text, and otherwise a
                            // non-empty format without '@' keeps the typed value.
                            if (!useText && varHasTypeSet) {
                                if ((outTag.getAttribute("pattern") != null) && (outTag.getAttribute("pattern").length() > 0))
                                    useText = true;
                                else
                                    useText = !((format != null) && (format.length() != 0) && (format.indexOf('@') == -1));
                            }
                            // When text is not written, the formatted text is still buffered in
                            // the scope, where flushText writes it with the next element.
                            if (!useText && !outTag.containsAttribute("condition")) {
                                tagStack.currentScope().clearText();
                                tagStack.currentScope().appendText(text.getText());
                            }
                        } else {
                            cell.setCellType(0);
                        }
                    }
                }
            }
        } catch (DataSourceException ex) {
            if (ex.getTag() == null) {
                ex.setProperties(outTag);
            }
            logger.warn("processOut", ex);
            throw ex;
        }

        // An out with no open paragraph gets temporary copies of the scope's paragraph and char,
        // so the text has a place to go.
        ElementPara para = tagStack.currentScope().getParagraph();
        ElementChar chr = tagStack.currentScope().getElementChar();
        ElementPara tempPara = null;
        ElementChar tempChr = null;
        // Only when no paragraph is open.
        if (elementStackWalker.topStartElement() == null) {
            tempPara = para.duplicate(0, 0);
            tempChr = chr.duplicate(3, 0);
            elementStackWalker.add(tempPara);
            elementStackWalker.add(tempChr);
            tagStack.currentScope().setParagraph(tempPara);
            tagStack.currentScope().setElementChar(tempChr);
        }
        // A failing display test returns the iterator and writes nothing.
        DocumentElementIterator avail = applyDisplay(outTag.getAttribute("display"), ((text == null) ? null : text.getText()),
                element, outTag.getDatasource());

        // The branches are checked in order: hidden, conditional formatting, a missing node in
        // debug mode, then plain text.
        if (avail != null)
            element = avail;
        else if (outTag.containsAttribute("condition"))
            element = applyConditionalFormatting(element, outTag,
                    ((text == null ? "" : text.getText())), obj);
        else if (text == null && processReport.isDebugMode())
            element = processElement(element, new ElementText("Nonexistent node: " + outTag.toText()), true);
        else if (useText && (text != null) && (text.getText().length() > 0)) {
            // A color chosen by the number formatter is written as a new char element ahead of the
            // text.
            if (text.getColor() != null) {
                // only put char on stack if we do not handle case from conditional formatting above
                ElementChar ec = tagStack.currentScope().getElementChar();
                // The new char copies the scope's char, or the paragraph's defaults when the scope
                // has no char.
                ElementChar oc = (ec != null) ? new ElementChar(ec) : new ElementChar(tagStack.currentScope().getParagraph());

                ElementChar color = oc;
                color.getForeColor().setValue(new net.evsavo.document.RgbColor(text.getColor().getRed(), text.getColor().getGreen(), text.getColor().getBlue()));
                processElement(element, color, false);
            }
            // Text goes through addText for tab, newline and font handling.
            element = addText(element, text.getText());
        }

        // The temporary paragraph is closed again once its text has been written.
        if (tempPara != null) {
            tagStack.currentScope().setParagraph(tempPara);
            tagStack.currentScope().setElementChar(tempChr);
            elementStackWalker.enter(new ElementParaEnd(tempPara));
        }

        return element;
    }

    /**
     * Format an out tag according to its condition attribute.
     * Change element if necessary and return modified version.
     *
     * @param element   element list which we wish to modify.
     * @param outTag    the out tag.
     * @param origValue formatted value of the out.
     * @param value     the object being output.
     * @return the element list after output.
     */
    private DocumentElementIterator applyConditionalFormatting(DocumentElementIterator element, final OutTag outTag,
                                                                       String origValue, final Object value) {
        // Writes the value with formatting chosen by a condition list. The syntax is
        // "cond::formats::stop", repeated with ";;", and the formats are "name!!value" entries
        // joined by "//". For example, "test::bold!!yes//fontsize!!12::true" makes the text bold
        // at size 12 and stops when the test is true.
        try {
            // If we have no condition, break out
            if (!outTag.containsAttribute("condition"))
                return element;
            // split into the conditions
            String[] outs = StringSplitter.split(outTag.getAttribute("condition").trim(), ";;");
            // An empty condition list returns without writing the value.
            if (outs.length == 0)
                return element;

            // Formats apply to a copy of the scope char, so the original can be restored after the
            // value.
            ElementChar chr = new ElementChar(tagStack.currentScope().getElementChar());
            ElementChar tempChr2 = null;
            ElementCell tableCell = null;
            boolean propsCopied = false;
            // we need to save the stuff on the stack
            if (elementStackWalker.hasTable()) {
                // In a table the out's cell is also formatted.
                tableCell = elementStackWalker.cellAt(elementStackWalker.previousTableIndex());
            }
            // The cell's properties are copied and its first char is the one formatted and
            // restored.
            if (tableCell != null) {
                tableCell.dupProps();

                // The search covers the cell's whole body and stops at the first char.
                for (DocumentElementIterator ee = new DocumentElementIterator(tableCell.getBody()); ee.hasNext(); ) {
                    Element el = ee.next();
                    if (el instanceof ElementChar) {
                        chr = (ElementChar) el.duplicate(3, 0);
                        tempChr2 = (ElementChar) el.duplicate(3, 0);
                        break;
                    }
                }
            } else {
                // Outside a table the scope char is the one restored.
                tempChr2 = new ElementChar(tagStack.currentScope().getElementChar());
            }

            // Every clause whose condition is true applies its formats, in order, until one whose
            // stop part is "true".
            for (int i = 0; i < outs.length; i++) {
                // condition::formats::stop
                String[] outs2 = StringSplitter.split(outs[i].trim(), "::");
                // A clause without exactly three parts returns without writing the value.
                if (outs2.length != 3) {
                    // a condition must have three parts separated by ::
                    return element;
                }
                String tempCon = outs2[0].trim();
                String tempForm = outs2[1].trim();
                String tempBreak = outs2[2].trim();

                // Each condition is evaluated as a boolean macro against the tag's node stack.
                EvsavoMacroState state = obtainMacroState();
                boolean result = MacroEvaluator.evaluateBoolean(tempCon, null,
                        dataSourceStack.findNodeByName(outTag.getDatasource()),
                        dataSourceStack.getNodes(), locale, state);
                recycleMacroState(state);

                // Only a true condition applies its formats.
                if (result) {
                    // split again based on double slash
                    String[] rests = StringSplitter.split(tempForm.trim(), "//");
                    // each is name!!value
                    for (int j = 0; j < rests.length; j++) {
                        String rest = rests[j].trim();
                        // format!! changes only the text written, for example a number format for
                        // this value.
                        if (rest.startsWith("format!!")) {
                            origValue = outTag.formatText(value, rest.substring("format".length() + "!!".length()), locale, false, false).getText();
                        } else if (rest.startsWith("italic!!")) {
                            String temp = rest.substring("italic".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getItalicByRegion(0).setValue(true);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getItalicByRegion(0).setValue(false);
                            }
                        } else if (rest.startsWith("bold!!")) {
                            String temp = rest.substring("bold".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getBoldByRegion(0).setValue(true);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getBoldByRegion(0).setValue(false);
                            }
                        } else if (rest.startsWith("underline!!")) {
                            String temp = rest.substring("underline".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getUnderline().getType().setValue(1);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getUnderline().getType().setValue(0);
                            } else if (temp.equalsIgnoreCase("double")) {
                                chr.getUnderline().getType().setValue(2);
                            }
                            chr.getUnderline().setValFromType();
                        } else if (rest.startsWith("forecolor!!")) {
                            String temp = rest.substring("forecolor".length() + "!!".length());
                            chr.getForeColor().setValue(temp);
                        } else if (rest.startsWith("backcolor!!")) {
                            String temp = rest.substring("backcolor".length() + "!!".length());
                            chr.getBackColor().setValue(temp);
                        } else if (rest.startsWith("strikethrough!!")) {
                            String temp = rest.substring("strikethrough".length() + "!!".length());
                            if (temp.equalsIgnoreCase("yes")) {
                                chr.getStrikeThrough().setValue(1);
                            } else if (temp.equalsIgnoreCase("no")) {
                                chr.getStrikeThrough().setValue(0);
                            } else if (temp.equalsIgnoreCase("double")) {
                                chr.getStrikeThrough().setValue(2);
                            }
                        } else if (rest.startsWith("fontsize!!")) {
                            String temp = rest.substring("fontsize".length() + "!!".length());
                            // The font size is doubled and truncated, so 10.5 gives 21.
                            double size = Double.parseDouble(temp);
                            chr.getFontSize().setValue((int) (2 * size));
                        } else if (rest.startsWith("fontname!!")) {
                            String temp = rest.substring("fontname".length() + "!!".length());
                            chr.getFont().setAllFonts(temp);
                            docHeader.addFont(new FontAttributes(temp));
                        } else if (rest.startsWith("cellcolor!!")) {
                            // Cell-level formats need a table cell and are ignored outside tables.
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("cellcolor".length() + "!!".length());
                                // A cell color starting with '=' is evaluated as a macro first.
                                if (temp.startsWith("=")) {
                                    EvsavoMacroState state1 = obtainMacroState();
                                    temp = MacroEvaluator.evaluate(state1, temp, null,
                                            dataSourceStack.findNodeByName(outTag.getDatasource()),
                                            dataSourceStack.getNodes(), locale).toString();
                                    recycleMacroState(state1);
                                }
                                tableCell.getProps().getBackground().getColorPattern().setValue(temp);
                                tableCell.getProps().getBackground().getColorBackground().setValue(temp);
                                // The background is set as a plain color at full shading.
                                tableCell.getProps().getBackground().setBackPattern(0);
                                tableCell.getProps().getBackground().setShadingPercent(10000);
                                tableCell.getProps().getBackground().setValFromType();
                            }
                        } else if (rest.toLowerCase().startsWith("border!!")) {
                            // From here on, key names are matched ignoring case.
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("border".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getTop().setConditional(type);
                                tableCell.getProps().getBorder().getBottom().setConditional(type);
                                tableCell.getProps().getBorder().getLeft().setConditional(type);
                                tableCell.getProps().getBorder().getRight().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("topborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("topborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getTop().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("bottomborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bottomborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getBottom().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("leftborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("leftborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getLeft().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("rightborder!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("rightborder".length() + "!!".length());
                                int type = parseBorderType(temp);
                                tableCell.getProps().getBorder().getRight().setConditional(type);
                            }
                        } else if (rest.toLowerCase().startsWith("bordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getTop().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getBottom().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getLeft().getColor().setValue(temp);
                                tableCell.getProps().getBorder().getRight().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("topbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("topbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getTop().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("bottombordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("bottombordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getBottom().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("leftbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("leftbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getLeft().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("rightbordercolor!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("rightbordercolor".length() + "!!".length());
                                tableCell.getProps().getBorder().getRight().getColor().setValue(temp);
                            }
                        } else if (rest.toLowerCase().startsWith("alignment!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("alignment".length() + "!!".length());
                                // Only the first character of the alignment value is used.
                                tableCell.getProps().getAlignment().setValue(temp.toCharArray()[0]);
                            }
                        } else if (rest.toLowerCase().startsWith("vertalignment!!")) {
                            if (tableCell != null) {
                                if (!propsCopied) {
                                    tableCell.setProps(new ElementCellProps(tableCell.getProps()));
                                    propsCopied = true;
                                }
                                String temp = rest.substring("vertalignment".length() + "!!".length());
                                tableCell.getProps().getVerticalAlignment().setValue(temp.toCharArray()[0]);
                            }
                        }
                    }
                    // A stop part of "true" ends the clause loop after this clause.
                    if (tempBreak.equalsIgnoreCase("true")) {
                        break;
                    }
                } // if evaluated true
            } // outs

            // The formatted char is written only if it differs from the one to restore.
            if (!chr.equals(tempChr2)) {
                element = processElement(element, chr, true);
            }
            // The value is written with the formatting applied.
            element = addText(element, origValue);
            // The saved char is written back so that later text keeps its original formatting.
            if (tempChr2 != null) {
                element = processElement(element, tempChr2, true);
            }
            return element;
        } catch (Exception e) {
            // Any failure still writes the value, without formatting.
            logger.warn("applyConditionalFormatting", e);
            // if any exception pops out just return the regular value
            return addText(element, origValue);
        }
    }

    /**
     * Given a border name return the border type value.
     *
     * @param temp border name.
     * @return border type, or -1 if not recognized.
     */
    private int parseBorderType(String temp) {
        // Matching ignores case; "nil" and "none" share one value and an unknown name gives -1.
        if (temp.equalsIgnoreCase("nil") || temp.equalsIgnoreCase("none"))
            return 12;
        else if (temp.equalsIgnoreCase("none"))
            return 0;
        else if (temp.equalsIgnoreCase("single"))
            return 1;
        else if (temp.equalsIgnoreCase("thick"))
            return 2;
        else if (temp.equalsIgnoreCase("double"))
            return 4;
        else if (temp.equalsIgnoreCase("thin"))
            return 5;
        else if (temp.equalsIgnoreCase("inset"))
            return 6;
        else if (temp.equalsIgnoreCase("outset"))
            return 7;
        else if (temp.equalsIgnoreCase("triple"))
            return 8;
        else if (temp.equalsIgnoreCase("dot"))
            return 9;
        else if (temp.equalsIgnoreCase("small_dash"))
            return 10;
        else if (temp.equalsIgnoreCase("dash"))
            return 11;
        else
            return -1;
    }

    /**
     * called when do the SWITCH tag.
     *
     * @return the tag iterator
     * @throws DataSourceException
     * @throws TagException
     * @throws TinyException
     */
    private DocumentElementIterator processSwitch(DocumentElementIterator tags, SwitchTag tag) throws DataSourceException, TagException, TinyException {
        // Chooses the case of the switch whose body is output. A case either matches the switch
        // value or, when the switch has no select, tests true.
        EvsavoMacroState st;
        TagStart start = findTagStart(); // text bookmark is the start of the body of the switch tag
        // The result tells the scans whether an empty paragraph was removed, and so whether the
        // paragraph must be rebuilt when a case passes.
        boolean watchTimeout = tryConvertNext(tags);

        // The switch stays pushed while a case body runs. An EndSwitchTag, processCase, or
        // closeRelFile removes it.
        tagStack.addTag(tag, false);

        Object out = null;
        // The switch value is read through a temporary out tag built on the switch's select.
        if (tag.hasNode()) {
            Map attsOut = new HashMap(); // create atts for out tag
            attsOut.put("select", tag.getNode());
            attsOut.put("datasource", tag.getDatasource());
            // The temporary tag is built with the factory, as type 12.
            OutTag tagOut = (OutTag) BaseTag.factory(12, attsOut, 0, false);
            try {
                st = obtainMacroState();
                out = dataSourceStack.findNodeByName(tag.getDatasource()).getOut(tagOut, dataSourceStack.getNodes(), locale, st);
                recycleMacroState(st);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
        }

        // The data element records the switch value, if there is one, in a value attribute.
        net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlElement(tag, null);
        if (xmlWriter != null) {
            if (out != null)
                xmlWriter.setAttribute("value", out.toString());
            // The writer stays in elementWriters after this method returns.
            elementWriters.add(xmlWriter);
        }

        // Stays false when the end of the switch is reached without a passing case.
        boolean passes = false;
        // Each scan skips a body and returns the next tag at the switch's level.
        for (BaseTag tmpTag = scanToBlockTag(tag, tags, watchTimeout); ; tmpTag = scanToBlockTag(tag, tags, watchTimeout)) {
            // Reaching the end pops the switch tag without any case body being output.
            if (tmpTag instanceof EndSwitchTag) {
                tagStack.removeLastTag();
                break;
            }
            // Other tags at the same level are skipped.
            if (!(tmpTag instanceof CaseTag))
                continue;

            // if this is not the default case block, see if it passes
            if ((tag.hasNode()) && (!tag.getDatasource().equals(tmpTag.getDatasource())))
                throw new TagException(10, "Case tag must have same datasource as switch tag", tmpTag);
            // A case flagged defaultCase passes unconditionally.
            String s = tmpTag.getAttribute("defaultCase");
            // The flag accepts "true", "on" or "yes", in any case.
            if ((s != null) && (!s.equals("")) && (s.toLowerCase().equals("true") || s.toLowerCase().equals("on") || s.toLowerCase().equals("yes"))) {
                passes = true;
                break;
            }

            // Each case value is read through its own temporary out tag.
            Map attsOut = new HashMap(); // create atts for out tag
            attsOut.put("select", tmpTag.getNode());
            attsOut.put("datasource", tmpTag.getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, attsOut, 0, false);
            Object tmpObj;
            try {
                st = obtainMacroState();
                // The case value is looked up through the case tag's own datasource node.
                tmpObj = dataSourceStack.findNodeByName(tmpTag.getDatasource()).getOut(tagOut, dataSourceStack.getNodes(), locale, st);
                recycleMacroState(st);
            } catch (DataSourceException dse) {
                log.warn("processSwitch", dse);
                throw dse;
            }
            // With a switch select, the values must be equal; two nulls count as equal.
            if (tag.hasNode()) {
                // A non-matching case continues the scan.
                if (out == null ? tmpObj != null : !out.equals(tmpObj))
                    continue;
                passes = true;
                break;
            } else {
                // Without a switch select, a null case value never passes.
                if (tmpObj == null)
                    continue;
                if (tmpObj instanceof Boolean && (Boolean) tmpObj) {
                    passes = true;
                    break;
                }
                // Numbers pass when their int value is non-zero.
                if (tmpObj instanceof Number && ((Number) tmpObj).intValue() != 0) {
                    passes = true;
                    break;
                }
                // For example, 0.5 has an int value of 0, but its text "0.5" is neither "false"
                // nor "0", so it passes.
                if ((tmpObj.toString().toLowerCase().equals("false")) || (tmpObj.toString().toLowerCase().equals("0")))
                    continue;
                passes = true;
                break;
            }
        }

        // On a pass, the iterator stands just after the case tag, so the case body is output next.
        if (passes) {
            // When an empty paragraph was removed, copies of the starting paragraph and char are
            // added again.
            if (watchTimeout) {
                elementStack.add(start.paragraph.duplicate(1, 0));
                elementStack.add(start.character.duplicate(1, 0));
            }
            DebugTrace.traceIf((elementStack.size() < 2));
            return tags;
        }

        // No case passed, so the paragraph the switch stood in continues after it.
        appendBody(tags, start);
        DebugTrace.traceIf((elementStack.size() < 2));
        return tags;
    }
    /**
     * Throws if the case tag is not inside a switch block.
     *
     * @throws TagException
     */
    private static void checkCaseContext(TagFrame tagFS,
                                         CaseTag tag) throws TagException {
        // The current frame must exist and have a SwitchTag at its top.
        if ((!tagFS.hasFrames()) || (!(tagFS.peekFrame().getTag() instanceof SwitchTag)))
            throw new TagException(26, "Case tag must be in a switch block", tag);
    }
    // skips everything up to and including the end of the switch block
    private DocumentElementIterator processCase(DocumentElementIterator tags, CaseTag tag) throws TagException {
        // Reached when a case follows a case whose body was output. Everything up to the end of
        // the switch is skipped.
        checkCaseContext(tagStack.currentScope(), tag);

        // The result tells the scans whether an empty paragraph was removed.
        boolean watchTimeout = tryConvertNext(tags);
        // The scan returns each same-level tag until the EndSwitchTag.
        BaseTag tmpTag = scanToBlockTag(tag, tags, watchTimeout);

        // wait until the end switch block, then ignore it
        while (!(tmpTag instanceof EndSwitchTag))
            tmpTag = scanToBlockTag(tag, tags, watchTimeout);
        // The switch tag pushed by processSwitch is removed here.
        tagStack.removeLastTag();

        DebugTrace.traceIf((elementStack.size() < 2));
        return tags;
    }
    /**
     * this is called when start a regular forEach block (the normal case).
     *
     * @return the tag iterator
     * @throws TagException
     * @throws DataSourceException
     * @throws IOException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws TinyException
     */
    private DocumentElementIterator processForEach(DocumentElementIterator tags, ForEachTag tag) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // Repeats the tag's body once per node from its iterator. In a table with row or column
        // order it expands through the grid instead.
        int extendTableStyleY = 0;
        int tableStyleX = 0;
        TableStyleProps TableStyleProps = null;

        // Finds the table style range that covers the current cell. The style columns are compared
        // with the 0-based cell index plus one, and the last matching range wins.
        if (elementStack.topTable() != null) {
            for (int i = 0; elementStack.topTable().getProps().getFromTblStylesPropsList(i) != null; i++) {
                TableStyleProps TSP = elementStack.topTable().getProps().getFromTblStylesPropsList(i);
                int y = elementStack.topRowIndex();
                int x = elementStack.topCellIndex();
                java.awt.Point startp = TSP.startp;
                java.awt.Point endp = TSP.endp;
                // For example, a range from column 1 to 3 covers cell indexes 0 to 2.
                if (startp.y <= y && endp.y >= y && startp.x <= x + 1 && TSP.endp.x >= x + 1)
                    TableStyleProps = TSP;

            }
        }

        // The matched range's end row is remembered so that it can follow the rows the loop adds.
        if (TableStyleProps != null) {
            extendTableStyleY = TableStyleProps.endp.y;
            tableStyleX = TableStyleProps.startp.x;
        }

        // Only forEach tags with order="row" or order="column", inside a table, that the grid
        // pairs with a closing tag are expanded through the grid.
        if (!isUnordered(tag) && elementStack.hasTable()) {
            TableGrid chartDoc = buildTableGrid(tags.currentTable());
            // The grid is built from the template table at the iterator's position.
            if (hasMatchingTag(tag, chartDoc.document)) {
                return processTableForEach(tag, tags, chartDoc);
            }
        }

        DataSourceIterator forEach;
        try {
            // The iterator sees every node pushed by enclosing loops.
            forEach = dataSourceStack.findNodeByName(tag.getDatasource()).iterator(tag, dataSourceStack.getNodes());
        } catch (DataSourceException dse) {
            log.warn("processForEach", dse);
            throw dse;
        }

        // The data element records the number of nodes.
        net.evsavo.util.xml.XmlElementWriter xmlWriter = createXmlElement(tag, null);
        if (xmlWriter != null)
            xmlWriter.setAttribute("count", Integer.toString(forEach.getCount()));
        // The result tells later steps whether an empty paragraph was removed.
        boolean watchTimeout = tryConvertNext(tags);

        // No nodes means the body is skipped entirely.
        if (!forEach.hasNext()) {
            forEach.close();
            scanToTagEnd(tag, tags, watchTimeout);
            return tags;
        }

        // The state at the loop start is saved so each iteration after the first can start from it
        // again.
        ElementPara currentPara = tagStack.currentScope().getParagraph();
        ElementChar currentChar = tagStack.currentScope().getElementChar();
        // finishElement compares the output with this copy at the end of each iteration.
        net.evsavo.document.ElementStackWalker stackCopy = elementStack.copy();
        // When the loop begins in an empty paragraph, later iterations reset their paragraph to
        // its properties.
        boolean isEmptyParagraph = (elementStack.topStartElement() instanceof ElementPara) && ((ElementPara) elementStack.topStartElement()).isEmpty();
        // An empty break attribute counts as no break.
        String szBreak = tag.getAttribute("break");
        if (szBreak != null && (szBreak.length() == 0))
            szBreak = null;
        // support restart= option
        String szRestart = (String) tag.getAttributes().get("restart");
        boolean bRestart = ((szRestart != null) && (szRestart.equals("true")));

        // The tag is pushed so that tags in the body can see it; restart="true" is passed on with
        // it.
        tagStack.addForEachTag(tag, false, bRestart);
        // Passed to visit, so each copied body stops at this loop's closing tag.
        int tagLevel = tag.getLevel();
        // reference to the current element, used when applying pending formats
        Element tmpStartRef = tags.currentElement();

        // Body data elements nest under this loop's element.
        if (xmlWriter != null)
            elementWriters.add(xmlWriter);

        // Each node is pushed for its iteration and popped and closed after it.
        while (forEach.hasNext()) {
            DataSourceNode curNode = (DataSourceNode) forEach.next();
            dataSourceStack.pushNode(curNode, tag.getDatasource());

            // A break attribute starts a new page, section or sheet before an iteration when
            // content already precedes it.
            if (szBreak != null) {
                // Breaks are refused inside nested tables.
                if (tags.countTables() > 1) {
                    DebugTrace.trace();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                // Whether the loop is in a table is decided once it is known that a break is
                // needed.
                boolean inTable = true;
                boolean isFirstElem = false;

                // In Excel every iteration after the first breaks.
                if (docHeader.isExcelTemplate()) {
                    if (forEach.getIndex() > 0)
                        isFirstElem = true;
                } else {
                    // Outside a table, or at a table's first cell, the top-level output after the
                    // last section is searched for content.
                    if (!elementStack.topFlag() || (elementStack.topFlag() && elementStack.topRowIndex() == 0 && elementStack.topCellIndex() == 0)) {
                        isFirstElem = false;
                        // see if this might be not be at start of page (dosn't catch everything, but good enough)
                        ListIterator elemIter = elementStack.elementsAt(0).listIterator(elementStack.elementsAt(0).size());
                        // The search runs backward from the end and stops at the last section.
                        while (elemIter.hasPrevious()) {
                            Element tmpEle = (Element) elemIter.previous();
                            if (tmpEle instanceof ElementSection)
                                break;
                            // Any element other than a paragraph or table counts as content, so a
                            // break is needed.
                            if (!(tmpEle instanceof ElementPara) && !(tmpEle instanceof ElementTable)) {
                                isFirstElem = true;
                                break;
                            }
                            // tables and empty paras are not a problem
                            if ((tmpEle instanceof ElementPara) && !((ElementPara) tmpEle).isEmpty()) {
                                // A non-empty paragraph also counts as content.
                                isFirstElem = true;
                                break;
                            }
                        }
                    } else {
                        // A table cell past the first is always preceded by content.
                        isFirstElem = true;
                    }
                }
                // The break itself, and closing the open tables before it.
                if (isFirstElem) {
                    // The loop is in a table when the iterator is more than one level deep.
                    if (tags.depth() > 1)
                        inTable = true;
                    else
                        inTable = false;
                    if (inTable) {
                        // In Excel only sheet breaks close the table.
                        if (docHeader.isExcelTemplate()) {
                            // in Excel, only a break="sheet" is handled as a table break
                            if (!szBreak.equals("sheet"))
                                inTable = false;
                        }
                    }
                    // Tables are closed down to the outermost level, or to none when the iterator
                    // counts no tables.
                    if (inTable)
                        trimTables(elementStack, tags.countTables() > 0 ? 0 : 1);
                    // A sheet break starts a worksheet named by the name attribute, or "Sheet1"
                    // when that is missing or empty.
                    if (szBreak.equals("sheet")) {
                        String sheetName = tag.getAttribute("name");
                        if (sheetName != null)
                            sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                        if (sheetName == null || sheetName.length() == 0)
                            sheetName = "Sheet1";
                        ElementWorksheet tmp;
                        // A new worksheet is copied from the current one when there is one;
                        // otherwise it is built from the current section.
                        if (currentWorksheet != null) {
                            tmp = new ElementWorksheet(currentWorksheet, true);
                            tmp.setName(sheetName);
                            currentWorksheet = tmp;
                        } else
                            tmp = new ElementWorksheet(section, sheetName);
                        tags = processElement(tags, tmp, true);
                    } else if (docHeader.isExcelTemplate()) {
                        // Excel page, even and odd breaks set a break after the current row, or
                        // after the last row of the nearest table.
                        if (szBreak.equals("page") || szBreak.equals("even") || szBreak.equals("odd")) {
                            ElementRow row = null;
                            if (elementStack.topFlag())
                                row = elementStack.topRow();
                            else {
                                ElementTable tmpTab = elementStack.findTable();
                                if ((tmpTab == null) || (tmpTab.getNumRows() <= 0)) {
                                    DebugTrace.trace();
                                } else
                                    row = tmpTab.getLastRow();
                            }
                            // Nothing is set when no row can be found.
                            if (row != null)
                                row.setBreakAfter(1);
                        }
                    } else {
                        // Word breaks start a new section copied from the current one. page, even
                        // and odd set page break 1, 2 and 3, and any other value fails.
                        ElementSection tmp;
                        if (szBreak.equals("page")) {
                            tmp = new ElementSection(section, true);
                            tmp.setPageBreak(1);
                        } else if (szBreak.equals("even")) {
                            tmp = new ElementSection(section, true);
                            tmp.setPageBreak(2);
                        } else if (szBreak.equals("odd")) {
                            tmp = new ElementSection(section, true);
                            tmp.setPageBreak(3);
                        } else {
                            DebugTrace.trace();
                            // An unknown break value raises TagException code 10.
                            throw new TagException(10, "Unknown value break='" + szBreak + "'", tag);
                        }
                        // None of the new section's eight headers is marked as the first.
                        for (int hdr = 0; hdr < 8; hdr++)
                            tmp.getHeader(hdr).setFirst(false);

                        // if we are in a table, close the current table first
                        if (inTable && (elementStack.topStartElement() != null)) {
                            // A paragraph open in the table is closed before the section is added.
                            elementStack.popAndMerge();
                        }

                        // The new section becomes the current section.
                        elementStack.add(tmp);
                        section = tmp;
                        // In a table, the paragraph and char are rebuilt before the rows are
                        // opened again.
                        if (inTable) {
                            tags = processElement(tags, tagStack.currentScope().getParagraph().duplicate(3, 0), true);
                            tags = processElement(tags, tagStack.currentScope().getElementChar().duplicate(3, 0), true);
                        }
                    }
                    // The table levels from the template iterator are opened again after the
                    // break.
                    if (inTable)
                        rebuildRows(elementStack, stackCopy, tags);
                } else {
                    // An iteration without a break only renames the current worksheet, if it has
                    // one.
                    if (szBreak.equals("sheet")) {
                        if (currentWorksheet != null) {
                            String sheetName = tag.getAttribute("name");
                            if (sheetName != null)
                                sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                            if (sheetName != null && sheetName.length() > 0)
                                currentWorksheet.setName(sheetName);
                        }
                    }
                }
            }
            // With a current worksheet, each iteration is recorded as a range that starts at the
            // current row and cell.
            ElementWorksheet.CellRange range = null;
            // The level of the nearest output table picks the row and cell.
            if (currentWorksheet != null) {
                int lvl = elementStack.findTable().getLevel();
                range = currentWorksheet.addForEach(elementStack.rowIndexAt(lvl), elementStack.cellIndexAt(lvl));
            }

            for (DocumentElementIterator bodyTags = tags.copy(); (bodyTags != null) && bodyTags.hasNext(); ) {
                // Each iteration walks a copy of the iterator, so every iteration starts from the
                // same body.
                Element xele = bodyTags.next();
                // visit returns null at this loop's closing tag, which ends the walk.
                bodyTags = visit(xele, bodyTags, tagLevel);
            }
            // Between iterations the output structure is brought back to match the loop's start.
            if (forEach.hasNext()) {
                finishElement(stackCopy, tags, currentPara, currentChar, convertElement(tags, tmpStartRef));
                // Lets the next iteration reuse the current table rather than copying the table
                // element again.
                tagStack.currentTagState().setActive(true);
                // An empty starting paragraph takes the properties of the saved one.
                if (isEmptyParagraph && (elementStack.topStartElement() instanceof ElementPara) && ((ElementPara) elementStack.topStartElement()).isEmpty()) {
                    if (stackCopy.topStartElement() instanceof ElementPara)
                        ((ElementPara) elementStack.topStartElement()).assign((ElementPara) stackCopy.topStartElement(), Property.MODE_ASSIGN);
                    else
                        AssertException._assert(false);
                }
            }

            // Each node is popped and closed before the next one is pushed.
            dataSourceStack.popNode();
            curNode.close();

            // The range's end is the last cell written.
            if (range != null) {
                ElementTable table = elementStack.findTable();
                boolean tableOnStack = false;
                // Outside a table, the last element is entered so that its table can be found.
                if (table == null) {
                    elementStack.enter(elementStack.topElement());
                    table = elementStack.findTable();
                    tableOnStack = true;
                }
                // The table's level picks the row and cell.
                int lvl = table.getLevel();
                int rowIndex = elementStack.rowIndexAt(lvl);
                int cell = elementStack.cellIndexAt(lvl);
                // Steps back one cell, or to the last cell of the previous row; for example, cell
                // 0 of row 4 gives the last cell of row 3.
                if (cell > 0)
                    cell--;
                else if (rowIndex > 0) {
                    rowIndex--;
                    cell = elementStack.findTable().getRow(rowIndex).getNumCells() - 1;
                }
                // The matched table style range grows to the last row written, and to the last
                // column when the loop went past the range's start column.
                if (TableStyleProps != null) {
                    TableStyleProps.endp.setLocation(TableStyleProps.endp.x, rowIndex);
                    if (tableStyleX < cell)
                        TableStyleProps.endp.setLocation(cell + 1, TableStyleProps.endp.y);
                }
                // The range is closed at the last cell written.
                range.setEnd(rowIndex, cell);
                if (tableOnStack) {
                    elementStack.popAndMerge();
                }
            }
        }

        // The loop's data element is popped after the last iteration.
        if (xmlWriter != null)
            if ((elementWriters != null) && (elementWriters.size() > 1))
                elementWriters.removeLast();

        // Table style ranges below the matched one move down by the number of rows the loop added.
        if (elementStack.topTable() != null) {
            for (int i = 0; elementStack.topTable().getProps().getFromTblStylesPropsList(i) != null; i++) {
                TableStyleProps TSP = elementStack.topTable().getProps().getFromTblStylesPropsList(i);

                java.awt.Point startp = TSP.startp;
                java.awt.Point endp = TSP.endp;

                // For example, a range that ended at row 3 and now ends at row 7 moves a range
                // starting at row 5 to row 9.
                if (startp.y >= extendTableStyleY && TableStyleProps != null && TSP != TableStyleProps) {
                    TSP.startp.setLocation(startp.x, startp.y + TableStyleProps.endp.y - extendTableStyleY);
                    TSP.endp.setLocation(endp.x, endp.y + TableStyleProps.endp.y - extendTableStyleY);
                }
            }
        }

        // The loop is done, so its tag is removed.
        tagStack.removeLastTag();

        // Ends the saved walker copy.
        stackCopy.notifyStart();

        BaseTag tmpTag = null;
        // The real iterator is moved past the body to the loop's closing tag.
        while (tags.hasNext()) {
            Element ele = tags.next();
            tmpTag = (ele instanceof BaseTag) ? (BaseTag) ele : null;
            if (ele instanceof TagHolder)
                tmpTag = ((TagHolder) ele).getTag();
            if (tmpTag == null)
                continue;
            // A closing tag of type 2 at the loop's own level ends the loop.
            if ((tmpTag.getXmlType() == 2) && tmpTag.getLevel() == tagLevel) {
                // When the closing tag is inside a table cell and the output is at table level,
                // the last row is opened again.
                if ((tags.depth() > elementStack.size()) && (elementStack.topElement() instanceof ElementTable))
                {
                    ElementTable table = (ElementTable) elementStack.topElement();
                    elementStack.enter(table);
                    // The span points at the last row and the template's cell index.
                    elementStack.setTopSpan(table.getNumRows() - 1, tags.currentCellIndex());
                    ElementRow row = table.getLastRow();
                    elementStack.add(row.duplicate(1, 0));
                    for (int r = 0; r < row.getNumCells(); r++) {
                        ElementCell cell = row.getCell(r).duplicate(1, 0);
                        elementStack.add(cell);
                    }
                    // The new cell gets copies of the loop's starting paragraph and char.
                    elementStack.add(currentPara.duplicate(1, 0));
                    elementStack.add(currentChar.duplicate(1, 0));
                    DebugTrace.traceIf(!(tags.depth() == elementStack.size()));
                }

                // An empty paragraph left open before the next element is removed.
                tryConvertNext(tags);
                forEach.close();
                return tags;
            }
        }
        // Reaching the end of the document without the closing tag is an assertion failure.
        forEach.close();
        AssertException._assert(false);

        return tags;
    }

    /**
     * Rebuilds the current output table from its template grid. The cells are visited in order,
     * and each ordered forEach repeats its range of cells by row or by column.
     */
    private DocumentElementIterator processTableForEach(ForEachTag tag, DocumentElementIterator docIter,
                                                    TableGrid grid)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // The output table was already copied when the table started.
        ElementTable newTable = walker.findTable();
        // The copied rows are deleted and rebuilt cell by cell.
        newTable.deleteRows(0, newTable.getNumRows());
        // The full iterator visits every template cell in row order.
        CellIterator cellIter = new FullCellIterator(grid.cells);
        IteratorSpan graphCell = new IteratorSpan(cellIter, null, -1, -1);
        // processGridCell may consume a whole foreach range, so the loop continues from the iterator it
        // returns rather than stepping once.
        for (; cellIter.hasNext(); cellIter = graphCell.iterator) {
            // A cell containing a forEach may consume the whole range; the span returned holds
            // both the iterator and the output position.
            graphCell = processGridCell(docIter, graphCell, grid);
        }

        // Pad every row out to the width of the first row.
        int trueNumCells = newTable.getRow(0).getTrueNumCells();
        // Rows from the second onward get copies of their own last cell until they have as many
        // cells as the first row.
        for (int row = 1; row < newTable.getNumRows(); row++) {
            // Each added cell starts with no pending text.
            while (newTable.getRow(row).getTrueNumCells() < trueNumCells) {
                walker.setSpanAt(row, -1);
                datasourceStart.currentScope().clearText();
                DebugTrace.trace();
                ElementCell cell = new ElementCell(newTable.getRow(row).getCell(newTable.getRow(row).getNumCells() - 1),
                        false, true);
                walker.add(cell);
            }
        }

        // An Excel table ends at this loop's closing tag rather than at the template table's end.
        if (header.isExcelTemplate()) {
            Element lastPara = null;
            Element lastChar = null;
            // Look for the closing tag on this foreach's level.
            while (docIter.hasNext()) {
                // The last paragraph and char seen are kept in case the output must be reopened
                // after the end tag.
                Element element = docIter.next();
                if (element instanceof ElementPara) {
                    lastPara = element;
                    continue;
                }
                if (element instanceof ElementChar) {
                    lastChar = element;
                    continue;
                }
                BaseTag endTag = element instanceof BaseTag ? (BaseTag) element : null;
                if (element instanceof TagHolder) {
                    endTag = ((TagHolder) element).getTag();
                }
                // Only a closing tag of type 2 at this loop's level ends the scan.
                if (endTag == null || endTag.getXmlType() != 2 || endTag.getLevel() != tag.getLevel()) {
                    continue;
                }
                // When the end tag is inside a cell and the output is shallower, the paragraph is
                // reopened or rebuilt.
                if (docIter.depth() > walker.size() && docIter.depth() > 1 && lastPara != null
                        && lastChar != null) {
                    if (walker.lastElement() instanceof ElementPara) {
                        walker.enter(walker.lastElement());
                    } else {
                        walker.add(lastPara.duplicate(1, 0));
                        walker.add(lastChar.duplicate(1, 0));
                    }
                }
                // The iterator is left just past the end tag.
                break;
            }
            return docIter;
        }

        // Outside Excel the table is closed, and the rest of the template table is skipped because
        // the grid already covered it.
        walker.add(new ElementTableEnd(newTable));
        // Template elements are skipped up to the table end.
        while (!docIter.isTableEnd()) {
            docIter.next();
        }
        // Leaves the table and continues after it.
        return docIter.exitTable();
    }
    /**
     * Outputs one template cell at the next output position. When the cell holds a forEach, the
     * rest is handed to processCellForEach.
     */
    private IteratorSpan processGridCell(DocumentElementIterator docIter,
                                             IteratorSpan graphCell, TableGrid grid)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // Row of the cell visited before, used to detect a new row.
        int oldRow = 0;
        if (graphCell.iterator.row != -1)
            oldRow = graphCell.iterator.current().rowIndex;
        // The next template cell.
        GridCell thisCell = (GridCell) graphCell.iterator.next();

        int thisRow = thisCell.rowIndex;
        int thisCol = thisCell.colIndex;
        ElementTable table = docIter.currentTable();
        ElementTable newTable = walker.findTable();
        GridCell[][] cells = grid.cells;
        Boolean[] rowFlags = grid.rowFlags;
        DequeList document = grid.document;
        CellIterator newIter = graphCell.iterator;

        // Deal with dynamically expanded area.
        if (graphCell.startRow == -1) {
            graphCell.startCol = 0;
            graphCell.startRow = 0;
        } else {
            // A new template row moves to the next output row at column 0; otherwise the next
            // column in the same row is used.
            if (oldRow != thisRow) {
                graphCell.startRow++;
                graphCell.startCol = 0;
            } else
                graphCell.startCol++;
        }

        // Rows marked for deletion are neither appended nor visited.
        if (!rowFlags[thisRow]) {
            // A row is added when the output table is short.
            if (graphCell.startRow >= newTable.getNumRows())
                adjustForImport(table, thisRow);
            // The template cell is copied into the output at the tracked position.
            append(cells, thisRow, thisCol, graphCell.startRow, graphCell.startCol, false, true);
        }
        // The grid holds a copied body for each cell.
        DocumentElementIterator cellIter = new DocumentElementIterator(cells[thisRow][thisCol].source);

        // The cell's elements are visited until a forEach is reached.
        for (; cellIter.hasNext(); ) {
            // Read before being consumed.
            Element element = cellIter.currentElement();
            if (element instanceof ForEachTag) {
                // From here processCellForEach handles the foreach; its returned span replaces graphCell so
                // the caller resumes past the range.
                graphCell = processCellForEach(docIter, cells, newIter, cellIter, document, cellIter, rowFlags);
                if (cellIter.hasNext())
                    cellIter.next();
                break;
            } else {
                cellIter.next();
                // Rows marked for deletion consume their elements without output.
                if (rowFlags[thisRow])
                    continue;

                // Tags in the cell may replace the iterator.
                cellIter = visit(element, cellIter, 0);
            }
        }

        // A visited cell is not output again during later expansion.
        thisCell.visited = true;
        return graphCell;
    }
    /**
     * Expands the forEach at cellIter, then visits the rest of the cell where it ended.
     */
    private IteratorSpan processCellForEach(DocumentElementIterator docIter,
                                           GridCell[][] cells, CellIterator newIter,
                                           DocumentElementIterator cellIter, DequeList document,
                                           DocumentElementIterator oldIter, Boolean[] rowFlags)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

        // expandForEach processes the foreach at cellIter. Elements after its end tag in the same cell
        // are handled next, and another foreach there recurses.
        IteratorSpan graphCell = expandForEach(docIter, cells, newIter, cellIter, document, rowFlags);
        // Continues from the iterator and cell body position that the expansion returned.
        newIter = graphCell.iterator;
        cellIter = graphCell.grid;

        // Visits what follows the loop's end tag in the same cell.
        DocumentElementIterator iter = cellIter.copy();
        for (; iter.hasNext(); ) {
            Element element = iter.currentElement();
            if (element instanceof ForEachTag) {
                graphCell = processCellForEach(docIter, cells, newIter, iter, document, cellIter, rowFlags);
                return graphCell;
            } else {
                iter.next();
                // Rows marked for deletion consume their elements without output.
                if (rowFlags[newIter.row])
                    continue;

                iter = visit(element, iter, 0);
            }
        }

        return graphCell;
    }
    /**
     * Expands one forEach across grid cells. For each node, it outputs copies of every template
     * cell from the loop's start to its end. In row order the copies start a new output row for
     * each node; in column order, a new column.
     */
    private IteratorSpan expandForEach(DocumentElementIterator docIter, GridCell[][] cells,
                                         CellIterator newIter, DocumentElementIterator cellIter,
                                         DequeList document, Boolean[] rowFlags)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // The element at cellIter is expected to be the forEach.
        ForEachTag forEachTag = (ForEachTag) cellIter.currentElement();

        // Every argument is required.
        if ((docIter == null) || (cells == null) || (newIter == null) || (cellIter == null) || (document == null))
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.",
                    0);

        if (!(cellIter.currentElement() instanceof ForEachTag))
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);

        // Where processing goes on once the matching </wr:foreach> has been handled.
        DocumentElementIterator resumeIter = null;
        CellIterator resumeCell = null;
        ElementTable table = docIter.currentTable();
        ElementTable newTable = walker.findTable();

        // Consumes the forEach tag.
        ForEachTag fet = (ForEachTag) cellIter.next();
        // order="column" repeats across columns; any other value repeats down rows.
        boolean byRow = true;
        if ((fet.getAttributes().get("order") != null) && (fet.getAttributes().get("order").equals("column")))
            byRow = false;

        // block="true" repeats a rectangular range and pads the rows around it.
        boolean block = false;
        if ((fet.getAttributes().get("block") != null) && (fet.getAttributes().get("block").equals("true")))
            block = true;

        CellLocation endForEach = null;
        // Find EndForEachTag.
        for (int cnt = 0; cnt < document.size(); cnt++) {
            // buildTableGrid paired each forEach with its closing location.
            CellRange dr = (CellRange) document.get(cnt);
            if (dr.start.tag.equals(fet)) {
                endForEach = dr.end;
                break;
            }
        }
        // An unpaired forEach fails with TagException code 13.
        if (endForEach == null)
            throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", fet);

        // New cells get copies of the scope's paragraph and char.
        ElementPara para = datasourceStart.currentScope().getParagraph();
        ElementChar chr = datasourceStart.currentScope().getElementChar();

        // Template position of the forEach's cell.
        int curRow = newIter.current().rowIndex;
        int curCol = newIter.current().colIndex;
        // The foreach's cell is the last one already written in the current output row (the
        // table frame is the top one, or the one under the cell's paragraph).
        int firstRow = walker.rowIndexAt(walker.previousTableIndex());
        // The output cell holding the forEach is the last cell written in the current output row.
        int firstCol = newTable.getRow(firstRow).getNumCells() - 1;
        // Output position of the current node's copies.
        int newRow = firstRow;
        int newCol = firstCol;

        // Nodes come from the tag's data source against the whole node stack.
        DataSourceIterator repeatIter = CanHandle.findNodeByName(fet.getDatasource()).iterator(fet, CanHandle.getNodes());
        // With no nodes the loop writes nothing. The span returned points at the end cell, just
        // past its EndForEachTag, and keeps the output position unchanged.
        if (!repeatIter.hasNext()) {
            repeatIter.close();
            CellIterator endCell = newIter.copy();
            endCell.row = endForEach.row;
            endCell.col = endForEach.column;
            DocumentElementIterator endIter = new DocumentElementIterator(cells[endForEach.row][endForEach.column].source);
            while (endIter.hasNext() && !(endIter.next() instanceof EndForEachTag)) {
            }
            // The template cells of the loop are skipped.
            return new IteratorSpan(endCell, endIter, newRow, newCol);
        }
        // The tag is pushed so that tags in its cells can see it.
        datasourceStart.addForEachTag(fet, false, false);

        boolean firstFlag = true;
        // The node iterator is closed however the expansion ends.
        try {
        while (repeatIter.hasNext()) {
            DataSourceNode node = (DataSourceNode) repeatIter.next();
            CanHandle.pushNode(node, fet.getDatasource());

            // A loop that starts and ends in one cell repeats its content inside that same output
            // cell.
            if ((curRow == endForEach.row) && (curCol == endForEach.column)) {
                DocumentElementIterator newCell = cellIter.copy();
                while (newCell.hasNext()) {
                    Element element = newCell.currentElement();
                    if (element instanceof ForEachTag)
                        newCell = expandForEach(docIter, cells, newIter, newCell, document, rowFlags).grid;
                    else if (element instanceof EndForEachTag) {
                        // After the end tag, processing resumes from this position.
                        newCell.next();
                        resumeIter = newCell.copy();
                        resumeCell = newIter;
                        break;
                    } else {
                        newCell.next();
                        if (rowFlags[newIter.row])
                            continue;

                        newCell = visit(element, newCell, 0);
                    }
                }
                // The node is popped and closed, and no cells are appended.
                CanHandle.popNode();
                node.close();
                continue;
            }

            // Pending text is written out before any cell is added.
            flushText();

            // The first node reuses the cell already written; each later node appends new copies.
            if (firstFlag)
                firstFlag = false;
            else {
                // For example, a loop over template row 1, cells 0 to 2, with three nodes fills
                // output rows r, r+1 and r+2, each with three cells.
                if (byRow) {
                    newCol = firstCol;
                    newRow++;
                    // A row is added when the output table is short.
                    if ((newRow >= newTable.getNumRows()) && (!rowFlags[newIter.row]))
                        adjustForImport(table, curRow);
                } else {
                    // In column order, each node moves one column to the right in the first row.
                    newRow = firstRow;
                    newCol++;
                }

                // Rows marked for deletion get no copies.
                if (!rowFlags[newIter.row]) {
                    append(cells, curRow, curCol, newRow, newCol, block, byRow);

                    // The appended cell gets the paragraph and char.
                    walker.add(para.duplicate(1, 0));
                    walker.add(chr.duplicate(3, 0));
                }
            }

            // Visits the rest of the start cell, after the forEach tag.
            DocumentElementIterator iter = cellIter.copy();
            for (; iter.hasNext(); ) {
                Element element = iter.currentElement();
                // A nested forEach is expanded recursively, and processing continues from the
                // position it returns.
                if (element instanceof ForEachTag)
                    iter = expandForEach(docIter, cells, newIter.copy(), iter.copy(), document, rowFlags).grid;
                else {
                    iter.next();
                    if (rowFlags[newIter.row])
                        continue;

                    iter = visit(element, iter, 0);
                }
            }
            // The start cell is done.
            cells[curRow][curCol].visited = true;

            // Each node walks the loop's cells from the start cell.
            CellIterator newIterator = newIter.copy();
            // A block loop walks only the rectangle from the start cell to the end cell.
            if (block) {
                newIterator = new RangeCellIterator(newIter.grid, newIter.row, newIter.col, endForEach.row, endForEach.column);
                newIterator.row = newIter.row;
                newIterator.col = newIter.col;
            }
            // The walk stops when the end tag is reached.
            boolean ok = true;
            // Each cell's output position follows its template position. Moving one template cell
            // right moves one output cell right.
            while (newIterator.hasNext() && ok) {
                int oldRow = newIterator.current().rowIndex;
                int oldCol = newIterator.current().colIndex;
                GridCell thisCell = (GridCell) newIterator.next();
                int thisRow = thisCell.rowIndex;
                int thisCol = thisCell.colIndex;
                thisCell.visited = true;
                if (!rowFlags[newIterator.row]) {
                    // Positions are offset by the template movement, except in rows marked for
                    // deletion.
                    newRow += thisRow - oldRow;
                    newCol += thisCol - oldCol;
                }
                // The cell with the closing tag.
                boolean lastCell = (thisRow == endForEach.row) && (thisCol == endForEach.column);
                // Its content is visited up to the EndForEachTag, and processing resumes after it.
                if (lastCell) {
                    if (!rowFlags[newIterator.row]) {
                        if (newRow >= newTable.getNumRows())
                            adjustForImport(table, thisRow);

                        append(cells, thisRow, thisCol, newRow, newCol, block, byRow);
                    }
                    // The grid body of the end cell.
                    DocumentElementIterator de = new DocumentElementIterator(cells[thisRow][thisCol].source);
                    for (; de.hasNext(); ) {
                        Element element = de.next();
                        if (element instanceof EndForEachTag) {
                            resumeIter = de.copy();
                            resumeCell = newIterator.copy();
                            ok = false;
                            break;
                        } else {
                            if (rowFlags[newIterator.row])
                                continue;

                            de = visit(element, de, 0);
                        }
                    }
                } else {
                    // A cell inside the loop may start its own forEach, which is expanded from a
                    // grid iterator placed on that cell.
                    IteratorSpan dc = new IteratorSpan(newIter, null, -1, -1);
                    if (!rowFlags[newIterator.row]) {
                        if (newRow >= newTable.getNumRows())
                            adjustForImport(table, thisRow);

                        append(cells, thisRow, thisCol, newRow, newCol, block, byRow);
                    }
                    DocumentElementIterator de = new DocumentElementIterator(cells[thisRow][thisCol].source);
                    while (de.hasNext()) {
                        // A nested forEach is expanded from a full iterator placed on this cell.
                        if (de.currentElement() instanceof ForEachTag) {
                            // Positions the iterator on this cell so the nested expandForEach starts
                            // here.
                            FullCellIterator fgci = new FullCellIterator(cells, thisRow, thisCol, -1, -1);
                            fgci.next();
                            dc = expandForEach(docIter, cells, fgci, de, document, rowFlags);
                            break;
                        }
                        Element element = de.next();
                        if (rowFlags[newIterator.row])
                            continue;

                        de = visit(element, de, 0);
                    }
                    // The nested span's iterator and grid body.
                    CellIterator dcIterator = dc.iterator;
                    DocumentElementIterator newGrid = dc.grid;
                    // After a nested expansion, the walk continues from the nested position. The
                    // remainder of its cell is visited up to this loop's EndForEachTag.
                    if (newGrid != null) {
                        newIterator = dcIterator;
                        newRow = dc.startRow;
                        newCol = dc.startCol;
                        DocumentElementIterator after = newGrid.copy();
                        while (after.hasNext()) {
                            Element element = after.next();
                            if (element instanceof EndForEachTag) {
                                resumeIter = after.copy();
                                resumeCell = newIterator.copy();
                                ok = false;
                                break;
                            } else {
                                if (rowFlags[newIterator.row])
                                    continue;

                                after = visit(element, after, 0);
                            }
                        }
                    }
                }
            }

            // Each node is popped and closed before the next one.
            CanHandle.popNode();
            node.close();
        }
        } finally {
            // Closed on every path.
            repeatIter.close();
        }
        // The loop is done, so its tag is removed.
        datasourceStart.removeLastTag();

        // A loop that never reached its EndForEachTag fails with TagException code 13.
        if ((resumeIter == null) || (resumeCell == null))
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", fet);

        // Block loops pad each output row from firstRow to the width of the first block row,
        // cycling through the block's template cells.
        if (block) {
            CellIterator src = new RangeCellIterator(newIter.grid, newIter.row, newIter.col, endForEach.row, endForEach.column);
            // The width of the first block row sets the target.
            int cellsInRow = newTable.getRow(firstRow).getNumCells();
            for (int crntRow = firstRow; crntRow < newTable.getNumRows(); crntRow++) {
                for (; newTable.getRow(crntRow).getNumCells() < cellsInRow; ) {
                    if (!src.hasNext())
                        src.reset();
                    src.next();

                    // The column offset keeps each copy under its template column relative to the
                    // block's start.
                    append(cells, src.row, src.col, crntRow, firstCol + src.col - src.firstCol, false, byRow);
                }
            }
        }

        // For a block, the rest of the end cell is visited, and then the template cells to the
        // right of the block are added to the output rows.
        if (block) {
            // The next element is skipped before the remainder is visited.
            walker.setSkipNext(true);
            DocumentElementIterator de = resumeIter;
            for (; de.hasNext(); ) {
                Element element = de.currentElement();
                de.next();
                if (rowFlags[newIter.row])
                    continue;

                de = visit(element, de, 0);
            }
            resumeIter = de;

            // The rectangle to the right of the block, from the loop's start row to its end row.
            int trackRowA = curRow;
            int trackColA = endForEach.column + 1;
            int trackRowB = endForEach.row;
            int trackColB = cells[endForEach.row].length - 1;

            // Only when the start row has cells to the right of the block.
            if (trackColA < cells[curRow].length) {
                int targetRow = firstRow;

                // Cells to the right go into the output rows starting at firstRow.
                CellIterator oop = new RangeCellIterator(cells, trackRowA, trackColA, trackRowB, trackColB);
                if (oop.hasNext()) {
                    GridCell thisCell = (GridCell) oop.next();
                    if (!thisCell.visited) {
                        append(cells, oop.row, oop.col, targetRow, newTable.getRow(targetRow).getNumCells(),
                                block, byRow);
                        de = new DocumentElementIterator(cells[oop.row][oop.col].source);
                        for (; de.hasNext(); ) {
                            Element element = de.currentElement();
                            if (element instanceof ForEachTag) {
                                IteratorSpan wot = expandForEach(docIter, cells, oop, de, document, rowFlags);
                                // A deeper nested expansion moves the output position forward.
                                if (wot.startRow > newRow) {
                                    newRow = wot.startRow;
                                    newCol = wot.startCol;
                                }
                                break;

                            } else {
                                de.next();
                                if (rowFlags[oop.row])
                                    continue;

                                de = visit(element, de, 0);
                            }
                        }
                    }
                    thisCell.visited = true;
                }

                for (; oop.hasNext(); ) {
                    // Each new template row moves to the next output row.
                    int oldRow = oop.current().rowIndex;
                    GridCell thisCell = (GridCell) oop.next();
                    // The target row advances with the template row.
                    if (oldRow != thisCell.rowIndex)
                        targetRow++;
                    if (!thisCell.visited) {
                        append(cells, oop.row, oop.col, targetRow, newTable.getRow(targetRow).getNumCells(),
                                true, byRow);
                        de = new DocumentElementIterator(cells[oop.row][oop.col].source);
                        for (; de.hasNext(); ) {
                            Element element = de.currentElement();
                            if (element instanceof ForEachTag) {
                                IteratorSpan wot = expandForEach(docIter, cells, oop, de, document, rowFlags);
                                if (wot.startRow > newRow) {
                                    newRow = wot.startRow;
                                    newCol = wot.startCol;
                                }
                                break;

                            } else {
                                de.next();
                                if (rowFlags[oop.row])
                                    continue;

                                de = visit(element, de, 0);
                            }
                        }
                    }
                    thisCell.visited = true;
                }

                // Rows from the second onward are padded to the width of the first row by cycling
                // through the right-hand cells.
                int cellsInRow = newTable.getRow(0).getNumCells();
                for (int crntRow = 1; crntRow < newTable.getNumRows(); crntRow++) {
                    for (; newTable.getRow(crntRow).getNumCells() < cellsInRow; ) {
                        if (!oop.hasNext())
                            oop.reset();
                        oop.next();

                        append(cells, oop.row, oop.col, crntRow, newTable.getRow(crntRow).getNumCells(),
                                false, byRow);
                    }
                }
            }

            // Processing resumes at the end row's last cell.
            newIter.row = trackRowB;
            newIter.col = trackColB;
            resumeCell = newIter;
        }

        // Returns where processing resumes and the output position reached.
        return new IteratorSpan(resumeCell, resumeIter, newRow, newCol);
    }
    /**
     * Adjust table to be able to hold another row (that we are importing).
     *
     * @param table element for table we need to adjust (in source document).
     * @param row   row in source document we are importing.
     */
    private void adjustForImport(ElementTable table, int row)
            throws IOException, DataSourceException, TagException {
        // Get row to be appended from source document (copy it).
        ElementRow r = new ElementRow(table.getRow(row), 3, 0);

        // The output is brought back to table level before the copied row is added.
        if (!walker.topFlag()) {
            walker.popAndMerge();
        }
        // Add row to document.
        walker.add(r);
    }
    /**
     * Add a cell at targetRow,targetCol copied from cells[curRow][curCol], first filling any missing cells above and
     * to the left of it.
     *
     * @param cells     cell grid for document.
     * @param curRow    current row position in table.
     * @param curCol    current col position in table.
     * @param targetRow target row we want cell added to.
     * @param targetCol target col we want cell added to.
     * @param mustAdd   true when expanding a block.
     * @param byRow     true if the repeat goes down the rows.
     * @return the appended cell.
     */
    private ElementCell append(GridCell[][] cells, int curRow, int curCol, int targetRow,
                               int targetCol, boolean mustAdd, boolean byRow)
            throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        // Adds a copy of a template cell at the target position. Missing cells above it and to its
        // left are added first, recursively, so the rows stay rectangular; for example, target
        // (0,3) in a row of two cells first appends (0,2).
        datasourceStart.currentScope().clearText();
        // Outside the first row, the cell above must exist.
        if (targetRow != 0) {
            int newRow = targetRow - 1;
            int newCol = targetCol;
            ElementRow row = walker.findTable().getRow(newRow);
            // The row above is too short to have a cell in the target column.
            if (newCol >= row.getTrueNumCells()) {
                ElementCell ecl;
                // In row order, the same template cell fills the gap above; in column order, the
                // template cell up and to the left does.
                if (byRow) {
                    ecl = append(cells, curRow, curCol, newRow, newCol, mustAdd, byRow);
                } else {
                    ecl = append(cells, curRow > 0 ? curRow - 1 : 0, curCol > 0 ? curCol - 1 : 0, newRow, newCol, mustAdd, byRow);
                }
                ElementCellProps ecp = ecl.getProps();
                ElementCellProps ecpOrigin = row.getCell(newCol - 1).getProps();

                // Give the new cell the background of its left neighbour.
                if (mustAdd) {
                    // A block copies the left neighbour's background into the new cell.
                    DebugTrace.trace();
                    ecp.getBackground().assign(ecpOrigin.getBackground(), Property.MODE_ASSIGN);
                }
            }
        }
        // Outside the first column, the cell to the left must exist.
        if (targetCol != 0) {
            int newRow = targetRow;
            int newCol = targetCol - 1;
            ElementRow row = walker.findTable().getRow(newRow);
            // The target row is too short to have a cell at the column to the left.
            if (newCol >= row.getNumCells()) {
                append(cells, curRow, curCol > 0 ? curCol - 1 : curCol, newRow, newCol, mustAdd, byRow);
                // In a block, a template cell not yet output has its content visited into the
                // filler cell. Other fillers get the paragraph and char.
                if (mustAdd && !cells[curRow][curCol > 0 ? curCol - 1 : curCol].visited) {
                    cells[curRow][curCol > 0 ? curCol - 1 : curCol].visited = true;
                    DocumentElementIterator iter = new DocumentElementIterator(cells[curRow][curCol > 0 ? curCol - 1 : curCol].source);
                    for (; iter.hasNext(); ) {
                        Element element = iter.next();
                        iter = visit(element, iter, 0);
                    }
                } else {
                    // Filler cells get copies of the scope's paragraph and char.
                    walker.add(datasourceStart.currentScope().getParagraph().duplicate(1, 0));
                    walker.add(datasourceStart.currentScope().getElementChar().duplicate(1, 0));
                }
            }
        }

        // The output is brought back to table level before the cell is added.
        if (!walker.topFlag()) {
            walker.popAndMerge();
        }
        // The span is set to the target row.
        walker.setSpanAt(targetRow, -1);
        // The cell is copied shallowly through copyCell, which also keeps vertical merges linked.
        ElementCell cell = copyCell(cells[curRow][curCol].element, true);
        // Add cell.
        walker.add(cell);
        return cell;
    }
    /**
     * Copy the cells of a template table into a grid and pair each foreach with its closing tag.
     */
    private TableGrid buildTableGrid(ElementTable table) throws TagException {
        // Copies each template cell's body into a grid of GridCells. It pairs each forEach with
        // its closing tag as a CellRange, and flags rows whose closing tag has deleteRow="true".
        int numRows = table.getNumRows();
        GridCell[][] cells = new GridCell[numRows][];
        DequeList document = new DequeList();
        // Every row starts unflagged.
        Boolean[] rowFlags = new Boolean[numRows];
        for (int row = 0; row < numRows; row++) {
            rowFlags[row] = Boolean.FALSE;
        }
        // Foreach tags still waiting for their closing tag.
        DequeList openTags = new DequeList();
        for (int row = 0; row < numRows; row++) {
            ElementRow elementRow = table.getRow(row);
            int numCells = elementRow.getNumCells();
            cells[row] = new GridCell[numCells];
            for (int col = 0; col < numCells; col++) {
                ElementCell cell = elementRow.getCell(col);
                // Each cell body is rebuilt in its own walker.
                ElementStackWalker body = new ElementStackWalker(new ElementList());
                boolean hasForEach = false;
                boolean hasEndForEach = false;
                DocumentElementIterator iter = new DocumentElementIterator(cell.getBody());
                while (iter.hasNext()) {
                    Element element = iter.next();
                    // Each forEach is kept open until a closing tag pairs with it.
                    if (element instanceof ForEachTag) {
                        openTags.add(new CellLocation(row, col, (ForEachTag) element));
                        hasForEach = true;
                    } else if (element instanceof EndForEachTag) {
                        hasEndForEach = true;
                        int level = ((EndForEachTag) element).getLevel();
                        // An end tag closes the newest open foreach. For tags where arraycopy
                        // holds, that is one starting at a column no greater than this one; for
                        // the rest, one at the same level. An end tag matching nothing pairs with
                        // nothing, and a foreach left open is never paired, so expandForEach rejects it
                        // later.
                        for (int ind = openTags.size() - 1; ind > -1; ind--) {
                            ForEachTag tag = (ForEachTag) ((CellLocation) openTags.get(ind)).tag;
                            if (isBlock(tag) && col >= ((CellLocation) openTags.get(ind)).column) {
                                CellLocation start = (CellLocation) openTags.get(ind);
                                document.add(new CellRange(start, new CellLocation(row, col, (EndForEachTag) element)));
                                openTags.remove(ind);
                                break;
                            }
                            if (!isBlock(tag) && ((CellLocation) openTags.get(ind)).tag.getLevel() == level) {
                                CellLocation start = (CellLocation) openTags.get(ind);
                                document.add(new CellRange(start, new CellLocation(row, col, (EndForEachTag) element)));
                                openTags.remove(ind);
                                break;
                            }
                        }
                        // deleteRow="true" on a closing tag flags that template row, so its copies
                        // are neither appended nor visited.
                        if (((EndForEachTag) element).getAttributes().get("deleteRow") != null
                                && ((EndForEachTag) element).getAttributes().get("deleteRow").equals("true")) {
                            rowFlags[row] = Boolean.TRUE;
                        }
                    }
                    // Every element is copied, so the grid never shares elements with the
                    // template.
                    body.add(element.duplicate(1, 0));
                }
                assert body.topElements().size() == cell.getBody().size() : "src:" + cell.getBody().size() + ", dst:"
                        + body.topElements().size();
                // The grid cell keeps the template cell, the copied body, its position and flags
                // for forEach and end tags.
                cells[row][col] = new GridCell(cell, body.topElements(), row, col, hasForEach, hasEndForEach);
                assert cells[row].length == elementRow.getNumCells() : "src:" + elementRow.getNumCells() + ", dst:" + cells[row].length;
            }
        }
        assert cells.length == table.getNumRows() : "src:" + table.getNumRows() + ", dst:" + cells.length;
        assert rowFlags.length == table.getNumRows() : "src:" + table.getNumRows() + ", dst:" + rowFlags.length;
        // The cells, the ranges and the row flags are returned together.
        return new TableGrid(cells, document, rowFlags);
    }
    private static boolean addNumberFormat = false;
    private static boolean trimImagePrefix = false;
    private static boolean adjustForImport = false;
    private static boolean addQuery = false;
    private static boolean addPicture = false;
    private Locale abs;
    /**
     * Same object as tagStack; the table-expansion code reaches the tag stack through this name.
     */
    private TagStack datasourceStart = tagStack;
    /**
     * Same object as dataSourceStack; the constructors assign it.
     */
    private DataSourceStack CanHandle;
    private ElementSection arraycopy;
    private BaseTag append;
    private DocumentPosition        endPosition = new DocumentPosition();
    /**
     * Starts null. applyDisplay sets it as described there; each paragraph reads and resets it.
     */
    private RemoveParaSetting removeParaState;
    private List pending;
    private boolean started = false;
    private List pendingScopes = new ArrayList();
    private ElementMark currentMark = null;
    /**
     * Check whether any entry on the stack starts with this tag.
     */
    private boolean hasMatchingTag(ForEachTag tag, net.evsavo.document.DequeList g)
    {
        // Tags are compared with equals against the start tag of each paired range.
        for (int loop = 0; loop < g.size(); loop++)
        {
            CellRange cell = (CellRange) g.get(loop);
            if (cell.start.tag.equals(tag))
                return true;
        }
        return false;
    }
    /**
     * True only for block="true".
     */
    private boolean isBlock(ForEachTag tag)
    {
        if ((tag.getAttributes().get("block") != null) && tag.getAttributes().get("block").equals("true"))
            return true;
        return false;
    }
    /**
     * A forEach is unordered unless its order attribute is "row" or "column"; only ordered loops
     * use the table grid.
     */
    private boolean isUnordered(ForEachTag tag)
    {
        if ((tag.getAttributes().get("order") != null)
                && (tag.getAttributes().get("order").equals("row") || tag.getAttributes().get("order").equals("column")))
            return false;
        return true;
    }
    /**
     * Types treated as templates: out tags with these types and imports with these extensions are
     * processed through processRtfInclude.
     */
    private static String[] debugNames = { "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml" };
    private static boolean isDebugName(String s)
    {
        // Null or empty names never match, and the comparison ignores case.
        if (null == s || 0 == s.length())
            return false;
        for (int i = 0; i < debugNames.length; i++)
            if (0 == s.compareToIgnoreCase(debugNames[i]))
                return true;
        return false;
    }
    /**
     * Copies a template cell and keeps vertical merges linked to the output copies.
     */
    private ElementCell copyCell(Element e, boolean shallow)
    {
        // The third argument chooses whether the copy is shallow.
        ElementCell elCopy = new ElementCell((ElementCell) e, false, shallow);

        // Merge parents are recorded under their template reference id.
        if (elCopy.isFirstVertMerged())
            verticalMergeCells.put(e.getReferenceId(), elCopy);
        // A merge child is linked to the copy recorded for its template parent, so the parent's
        // copy must come first.
        if (elCopy.isChildVertMerged())
            elCopy.setVertMergeParent((ElementCell) verticalMergeCells
                    .get(((ElementCell) e).getVertMergeParent().getReferenceId()));
        return elCopy;
    }
    /**
     * Returns null when the content is to be shown, or the iterator unchanged when it is to be
     * hidden, and records the result for paragraph removal.
     */
    private DocumentElementIterator applyDisplay(String _test, String nodeDescr,
            DocumentElementIterator c_, String nodeName) throws DataSourceException
    {
        // "always" and "" always show.
        if (_test.equals("always") || _test.length() == 0)
        {
            removeParaState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        // "notNull" shows any value that is not null, including an empty one.
        if (_test.equals("notNull"))
            if (nodeDescr != null)
            {
                removeParaState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else
            {
                if (removeParaState != RemoveParaSetting.REMOVE_NO)
                    removeParaState = RemoveParaSetting.REMOVE_YES;
                if (logger.isDebugEnabled())
                    logger.debug("tag ignored - display=notNull");
                return c_;
            }
        // "notEmpty" also hides "".
        if (_test.equals("notEmpty"))
            if (nodeDescr != null && nodeDescr.length() > 0)
            {
                removeParaState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else
            {
                if (removeParaState != RemoveParaSetting.REMOVE_NO)
                    removeParaState = RemoveParaSetting.REMOVE_YES;
                if (logger.isDebugEnabled())
                    logger.debug("tag ignored - display=notEmpty");
                return c_;
            }
        // Any other value is a condition evaluated by the node named nodeName.
        EvsavoMacroState evalState = obtainMacroState();
        if (dataSourceStack.findNodeByName(nodeName).evaluate(_test, dataSourceStack.getNodes(), evalState))
        {
            recycleMacroState(evalState);
            removeParaState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        recycleMacroState(evalState);
        // A failure asks for the paragraph to be removed, unless something earlier in the
        // paragraph was shown. For example, a shown out followed by a hidden one keeps the
        // paragraph.
        if (removeParaState != RemoveParaSetting.REMOVE_NO)
            removeParaState = RemoveParaSetting.REMOVE_YES;
        if (logger.isDebugEnabled())
            logger.debug("tag ignored - display=false()");
        return c_;
    }
    /**
     * add text - inserting new line characters or tabs as needed (based on textMode), with the
     * currently active segment style.
     *
     * @param c_
     *            iterator.
     * @param text
     */
    private DocumentElementIterator addText(DocumentElementIterator c_, String text)
    {
        // Writes text using the current char, turning tabs and newlines into elements according to
        // the text mode.
        Element curEl;
        ElementPara curPara;
        ElementChar txtChar = null;

        try
        {
            // Text that needs a different font charset gets it before being written.
            if (text.length() > 0)
            {
                // switch the charset if the text needs another font
                ElementChar charEl = tagStack.currentScope().getElementChar();
                if (charEl != null)
                {
                    // Picks the charset index suited to the text.
                    int loopMode2 = WordMLReader.findFontIndex(text, charEl);
                    // A change is made only when both the index and the font name differ.
                    if (loopMode2 != charEl.getCharset() && !charEl.getFont().getFont(loopMode2).equals(charEl.getFontNameByCharset()))
                    {
                        // A char at the top of the output is changed directly.
                        curEl = elementStackWalker.topElement();
                        if (curEl instanceof ElementChar)
                        {
                            DebugTrace.trace();
                            ((ElementChar) curEl).setCharset(loopMode2);
                        }
                        else
                        {
                            DebugTrace.trace();
                            // Otherwise a copy with the new charset is written, and the original
                            // is written back once the text is done.
                            txtChar = charEl;
                            ElementChar newChar = new ElementChar(charEl);
                            newChar.setCharset(loopMode2);
                            c_ = processElement(c_, newChar, false);
                        }
                    }
                }
            }

            // In ignore mode the whole string, tabs and newlines included, becomes one text
            // element.
            if (textMode == TextModeSetting.TEXT_MODE_IGNORE)
            {
                c_ = processElement(c_, new ElementText(text), true);
                return c_;
            }

            // add text with embedded tabs and newlines
            int loopMode = 0;
            // Splits at each '\n' and '\t'. For example, "a\tb\nc" in paragraph mode gives text a,
            // a tab, text b, a paragraph end, a new paragraph and char, then text c.
            while (loopMode < text.length())
            {
                int endPos = text.length();
                // Finds the next control character from loopMode.
                for (int loop = loopMode; loop < endPos; loop++)
                    if (text.charAt(loop) == '\n' || text.charAt(loop) == '\t')
                    {
                        endPos = loop;
                        break;
                    }

                // Text before it becomes one element.
                if (endPos > loopMode)
                {
                    c_ = processElement(c_, new ElementText(text.substring(loopMode, endPos)), true);
                    loopMode = endPos;
                }

                // Handles the control character itself.
                if (endPos < text.length())
                {
                    boolean bTab = (text.charAt(endPos) == '\t');
                    // Tabs always become tab elements.
                    if (bTab)
                        c_ = processElement(c_, new ElementTab(), true);
                    else if (textMode == TextModeSetting.TEXT_MODE_LINEBREAK)
                        c_ = processElement(c_, new ElementEoln(1), true);
                    else
                    {
                        // In paragraph mode the paragraph is ended and a copy of it, with the
                        // scope char, starts the next line.
                        c_ = processElement(c_, new ElementParaEnd(
                                tagStack.currentScope().getParagraph()), true);

                        curPara = tagStack.currentScope().getParagraph();
                        c_ = processElement(c_, curPara.duplicate(1, 0), true);
                        c_ = processElement(c_, tagStack.currentScope().getElementChar().duplicate(1, 0), true);
                    }
                    // Two newlines in a row give two paragraph breaks.
                    loopMode++;
                }
            }
            return c_;
        }
        finally
        {
            // The original char is restored in finally.
            if (txtChar != null)
            {
                c_ = processElement(c_, txtChar, false);
            }
        }
    }
    /**
     * find the end of the tag (process the contained tags and components) but don't store them.
     *
     * @param c_
     */
    private DocumentElementIterator scanToTagEnd(BaseTag tag, DocumentElementIterator c_,
            boolean inTable)
    {
        // Skips a body up to its closing tag at the same level. The skipped elements go to a copy
        // of the output walker, and the last paragraph and char seen are tracked so that
        // finishElement can restore the structure.
        int level = tag.getLevel();

        // Start from the scope's paragraph and char.
        ElementPara startPara = tagStack.currentScope().getParagraph();
        ElementChar startChar = tagStack.currentScope().getElementChar();
        // The copy receives the skipped elements.
        net.evsavo.document.ElementStackWalker z = elementStackWalker.copy();
        try
        {
            while (c_.hasNext())
            {
                Element el = c_.next();

                BaseTag tag2 = el instanceof BaseTag ? ((BaseTag) el) : null;
                if (el instanceof TagHolder)
                    tag2 = ((TagHolder) el).getTag();

                // Non-tag elements update the tracked paragraph and char and are added to the
                // copy.
                if (tag2 == null)
                {
                    switch (el.getType())
                    {
                        case Element.TYPE_CHAR:
                            startChar = (ElementChar) el;
                            break;
                        case Element.TYPE_PARA:
                            startPara = (ElementPara) el;
                            break;
                    }
                    // Cells are copied through copyCell so merges stay linked.
                    if (el instanceof ElementCell)
                        z.add(copyCell(el, true));
                    else
                        z.add(el.duplicate(1, 0));
                    continue;
                }

                // Nested tags at other levels are ignored.
                switch (tag2.getXmlType())
                {
                    // A same-level tag of the type endTag handles starts a new branch; it is
                    // pushed and its body is output.
                    case 1:
                        if (tag2.getLevel() != level)
                            continue;

                        // Pushed before finishing.
                        tagStack.addTag(tag2, false);
                        finishElement(z, c_, startPara, startChar, inTable);
                        return c_;

                    // A same-level closing tag ends the skip.
                    case 2:
                    case 3:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        // The nest level is updated as visit does for a closing tag.
                        nestLevel = tag2.getLevel() - 1;
                        return c_;
                }
            }
        }
        finally
        {
            // Ends the copy, on every path.
            z.notifyStart();
        }
        // Reaching the end without a closing tag is an assertion failure.
        AssertException._assert(false);
        return c_;
    }
    /**
     * find the end of the block (process the contained tags and components) but don't store them.
     *
     * @param c_
     */
    private BaseTag scanToBlockTag(BaseTag tag, DocumentElementIterator c_, boolean inTable)
    {
        // Skips a body in the same way, but stops at the next same-level tag of type 22 or 23, and
        // returns that tag.
        int level = tag.getLevel();

        ElementPara startPara = tagStack.currentScope().getParagraph();
        ElementChar startChar = tagStack.currentScope().getElementChar();
        net.evsavo.document.ElementStackWalker z = elementStackWalker.copy();
        try
        {
            while (c_.hasNext())
            {
                Element el = c_.next();

                BaseTag tag2 = el instanceof BaseTag ? ((BaseTag) el) : null;
                if (el instanceof TagHolder)
                    tag2 = ((TagHolder) el).getTag();

                if (tag2 == null)
                {
                    switch (el.getType())
                    {
                        case Element.TYPE_CHAR:
                            startChar = (ElementChar) el;
                            break;
                        case Element.TYPE_PARA:
                            startPara = (ElementPara) el;
                            break;
                    }
                    if (el instanceof ElementCell)
                        z.add(copyCell(el, true));
                    else
                        z.add(el.duplicate(1, 0));
                    continue;
                }

                // Any other tag is ignored.
                switch (tag2.getXmlType())
                {
                    // A same-level tag of type 22.
                    case 22:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        return tag2;

                    // A same-level tag of type 23.
                    case 23:
                        if (tag2.getLevel() != level)
                            continue;

                        finishElement(z, c_, startPara, startChar, inTable);
                        return tag2;
                }
            }
        }
        finally
        {
            z.notifyStart();
        }
        // Reaching the end without one is an assertion failure, and null is returned.
        AssertException._assert(false);
        return null;
    }
    /**
     * we have come to the end of an element (or group repeating element).
     */
    private void finishElement(net.evsavo.document.ElementStackWalker z,
            DocumentElementIterator c_, ElementPara startPara, ElementChar startChar,
            boolean inTable)
    {
        // Brings the output back to the state of the copied walker z once a body ends. It closes
        // or reopens tables and rebuilds the paragraph, char and cell properties for what follows.
        assert (z != null);
        // Ends the copy.
        z.notifyEnd();

        // re-enter the tables the copied stack is in
        closeTableRows(elementStackWalker, z, c_);

        // Nothing follows at the end of the document.
        if (!c_.hasNext())
            return;

        // Compares the top of the output with the next template element.
        Element curEl = elementStackWalker.topElement();
        Element newEl = c_.currentElement();

        // With nothing on the output, a following pseudo end is skipped.
        if (curEl == null)
        {
            if (newEl instanceof ElementPsuedoEnd)
            {
                elementStackWalker.setSkipNext(true);
            }
            return;
        }

        boolean bSkipNext = false;
        // A pseudo end stands for the container that owns the level above it.
        if (newEl instanceof ElementPsuedoEnd)
        {
            bSkipNext = true;
            // Uses the owner of that level.
            newEl = (Element) c_.levelAt(c_.depth() - 2).getOwner();
        }

        AssertException._assert(curEl.getType() != Element.TYPE_ROW);
        if (newEl == null)
            return;

        // Text that follows a table outside the table needs a new paragraph and char.
        if (curEl.getType() == Element.TYPE_TABLE && newEl.getType() != Element.TYPE_TABLE
                && newEl.getType() != Element.TYPE_CELL_END && newEl.getType() != Element.TYPE_PARA)
        {
            // the next element does not continue the table - duplicate the PARA/CHAR.
            processElement(c_, startPara.duplicate(3, 0), false);
            processElement(c_, startChar.duplicate(3, 0), false);
        }

        // An empty cell left holding only a char goes back to the cell itself, with its body
        // reset.
        if (!inTable && curEl.getType() == Element.TYPE_CHAR && elementStackWalker.frameFlagAt(elementStackWalker.size() - 2) && elementStackWalker.cellAt(elementStackWalker.size() - 2).isEmpty())
        {
            elementStackWalker.popAndMerge();
            elementStackWalker.topCell().resetBody();
            curEl = elementStackWalker.topCell();
            AssertException._assert(curEl.getType() == Element.TYPE_CELL);
        }

        // The current cell takes the properties of the template cell that z is in.
        if (curEl.getType() == Element.TYPE_CELL)
        {
            ElementCell mergeCell = (ElementCell) curEl;
            int index = z.tableIndex(z.countTables() - 1);
            // Outside Excel the properties are copied over.
            if (!docHeader.isExcelTemplate())
            {
                mergeCell.dupProps();
                mergeCell.assign(z.cellAt(index), false, true);
            }
            else
            {
                // In Excel the cell keeps its width while taking the template cell's other
                // properties.
                ElementCell templateCell = z.cellAt(index);
                // the pass fills the cell from the loop's start cell, so the cell's formulas and
                // the charts follow that cell, not the end-tag cell that opened it
                mergeCell.setSourceCell(templateCell.getSourceCell());
                // Only when the properties differ.
                if (!mergeCell.getProps().equals(templateCell.getProps()))
                {

                    mergeCell.dupProps();

                    // cell width, format
                    int width = mergeCell.getProps().getWidth().getWidth().getValue();
                    // Width type and twips are saved with the width.
                    char widthType = mergeCell.getProps().getWidth().getType().getValue();
                    int newTwips = mergeCell.getProps().getWidth().getWidthTwips();
                    // Copies the template cell's properties.
                    mergeCell.assign(templateCell, false, true);

                    // The saved width is put back.
                    mergeCell.getProps().getWidth().getWidth().setValue(width);
                    mergeCell.getProps().getWidth().getType().setValue(widthType);
                    mergeCell.getProps().getWidth().setWidthTwips(newTwips);
                }
            }

            // The first cell of a row also copies the template row, and the first row copies the
            // template table.
            ElementTable table = elementStackWalker.findTable();
            ElementRow row = table.getLastRow();
            // The first cell of a row.
            if (row.getNumCells() == 1)
            {
                row.assign(z.rowAt(index), false, false);
                // The first row.
                if (table.getNumRows() == 1)
                    table.assign(z.tableAt(index), false);
            }

            // A cell not followed by a paragraph gets new copies of the paragraph and char.
            if (newEl == null || newEl.getType() != Element.TYPE_PARA)
            {
                processElement(c_, startPara.duplicate(1, 0), false);
                processElement(c_, startChar.duplicate(1, 0), false);
                curEl = elementStackWalker.topElement();
            }

            // A merge parent records its output copy.
            if (mergeCell.isFirstVertMerged())
            {
                registerVerticalMerge(mergeCell, c_);
            }
        }

        // A different char at the top is replaced by the starting char.
        if (curEl instanceof ElementChar)
        {
            if (!curEl.equals(startChar))
                processElement(c_, startChar.duplicate(3, 0), false);
        }
        else if (curEl.getType() != Element.TYPE_PARA && curEl.getType() != Element.TYPE_TABLE)
        {
            // Any other open content gets the starting char when the scope char differs.
            if (!tagStack.currentScope().getElementChar().equals(startChar)
                    && elementStackWalker.topStartElement() instanceof ElementPara)
                processElement(c_, startChar.duplicate(3, 0), false);
        }

        // A pseudo end is skipped when no paragraph is open.
        if (bSkipNext && elementStackWalker.topStartElement() == null)
        {
            elementStackWalker.setSkipNext(true);
        }
    }
    /**
     * Maps a template cell's reference id to its output copy, so merged children can find their
     * copied parent.
     */
    private Map verticalMergeCells = new Hashtable();
    /**
     * Points the map entry for the template cell at the iterator's position to output cell c, so
     * later merged children link to it.
     */
    private void registerVerticalMerge(ElementCell c, DocumentElementIterator c_)
    {
        assert (c.isFirstVertMerged()) : c;

        // Position in the innermost table.
        int i = c_.tableLevelIndex(c_.countTables());
        assert (c_.countTables() > 0) : c_.countTables();
        int rowIndex = c_.rowIndexAt(i);
        int cellIndex = c_.cellIndexAt(i);
        ElementTable table = c_.tableAt(i);
        assert (table != null) : i;
        ElementRow row = table.getRow(rowIndex);
        assert (row != null) : rowIndex;
        ElementCell cell = row.getCell(cellIndex);
        assert (cell != null) : cellIndex;
        // Template cells are identified by reference id.
        int originalCellId = cell.getReferenceId();

        assert (verticalMergeCells.containsKey(originalCellId));
        // copyCell registered the entry first; this replaces it.
        verticalMergeCells.put(originalCellId, c);
    }
    /**
     * Brings walker z to walker z2's table depth. Extra tables are closed, tables z2 still has
     * open are reopened where possible, and rebuildRows adds the rest.
     */
    private void closeTableRows(net.evsavo.document.ElementStackWalker z,
            net.evsavo.document.ElementStackWalker z2, DocumentElementIterator c_)
    {
        // Closes any tables z has beyond z2's depth.
        trimTables(z, z2.countTables());

        // re-enter the rows of tables that are still open in z2
        for (;;)
        {
            // Stops once the depths match.
            if (z.countTables() >= z2.countTables())
                break;

            Element curEl = z.topElement();
            if (curEl == null)
            {
                DebugTrace.trace();
                break;
            }

            // A char after a table may sit in an empty paragraph, which is removed so that the
            // table can be entered again.
            if (curEl instanceof ElementChar)
            {
                net.evsavo.document.ElementList list = z.elementsAt(z.size() - 2);
                if (list.size() < 2)
                {
                    DebugTrace.trace();
                    break;
                }
                if (!(list.getLastElement() instanceof ElementPara))
                {
                    DebugTrace.trace();
                    break;
                }
                // The element before the paragraph.
                curEl = (Element) list.get(list.size() - 2);
                if (!(curEl instanceof ElementTable))
                    break;
                // Only an empty paragraph is removed.
                if (((ElementPara) list.getLastElement()).isEmpty())
                {
                    z.popAndMerge();
                    z.lastElement();
                }
                else
                    DebugTrace.trace();
            }

            if (curEl.getType() != Element.TYPE_TABLE)
                break;

            ElementTable table = (ElementTable) curEl;
            ElementRow row = table.getLastRow();

            DebugTrace.traceIf(z2.rowAt(z2.tableIndex(z.countTables())).getReferenceId() != z2.rowAt(z.size()).getReferenceId());
            // The table is reopened only when its last row is the row z2 is in.
            if (!z2.rowAt(z2.tableIndex(z.countTables())).equals(row))
                break;

            // Reopens the table on its last row, with a copy of the row and its first cell.
            z.pushTable(table);
            z.add(row.duplicate(3, 0));
            z.add(copyCell(row.getCell(0), true));
            DebugTrace.traceIf(z.topElement().getType() == Element.TYPE_TABLE);
        }

        // Any missing levels are added from the template.
        rebuildRows(z, z2, c_);
    }
    private void rebuildRows(net.evsavo.document.ElementStackWalker z,
            net.evsavo.document.ElementStackWalker z2, DocumentElementIterator c_)
    {
        // An open paragraph is closed before tables are added.
        if (z.countTables() < z2.countTables() && z.topStartElement() != null)
            z.popAndMerge();

        // Adds the missing table levels from the template iterator.
        while (z.countTables() < z2.countTables())
        {
            // Each level adds copies of the template table, row and cell.
            int index = c_.tableLevelIndex(z.countTables() + 1);
            z.add((Element) c_.tableAt(index).duplicate(3, 0));
            z.add(c_.rowAt(index).duplicate(3, 0));

            ElementCell cell = c_.cellAt(index);
            z.add(copyCell(cell, true));

            // The cell's last paragraph is found by walking backward.
            ListIterator iter = cell.getBody().listIterator(cell.getBody().size());
            boolean bIsPara = false;

            // walk back to the last para of the cell and add it with its last char
            while (iter.hasPrevious() && !bIsPara)
            {
                Element el = (Element) iter.previous();
                switch (el.getType())
                {
                    // The paragraph is added together with its last char, and the cell must
                    // contain one.
                    case Element.TYPE_PARA:
                        z.add(el.duplicate(3, 0));
                        ListIterator iter2 = ((ElementPara) el).getElementBody().listIterator(
                                ((ElementPara) el).getElementBody().size());
                        boolean bFound = false;
                        while (iter2.hasPrevious())
                        {
                            Element el2 = (Element) iter2.previous();
                            if (el2 instanceof ElementChar)
                            {
                                z.add(el2.duplicate(3, 0));
                                bFound = true;
                                break;
                            }
                        }
                        // A paragraph without a char is an assertion failure.
                        AssertException._assert(bFound);
                        bIsPara = true;
                        break;
                }
            }
        }
    }
    /**
     * Closes tables on z until it has desiredTableDepth of them. An empty last cell and an empty
     * last row are dropped, and the row's remaining space is recorded for multi-row tables.
     */
    private void trimTables(net.evsavo.document.ElementStackWalker z, int desiredTableDepth)
    {
        // An open paragraph is closed first.
        if (z.countTables() > desiredTableDepth && z.topStartElement() != null)
            z.popAndMerge();

        // One table closed per pass.
        while (z.countTables() > desiredTableDepth)
        {
            ElementTable table = z.topTable();
            if (table == null)
            {
                DebugTrace.trace();
                break;
            }
            ElementRow row = table.getLastRow();

            // An empty last cell is dropped.
            ElementCell lastCell = row.getLastCell();
            if (lastCell.isEmpty())
                row.deleteCells(row.getNumCells() - 1, 1);

            // A row left with no cells is dropped.
            if (row.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1)
            {
                DebugTrace.trace();
                // For multi-row tables the leftover width is recorded on the row.
                int width = 0;
                for (int col = 0; col < row.getNumCells(); col++)
                {
                    ElementCell cell = row.getCell(col);
                    width += cell.getProps().getWidth().getWidthTwips();
                }

                // For example, a 9000-twip table with 6000 twips of cells gives 3000 after, never
                // less than 0.
                int wAfter = table.getProps().getWidth().getWidthTwips() - width;

                row.getProps().setTwipsAfter(wAfter < 0 ? 0 : wAfter);

                // Counts the columns the cells fill; with columns of 3000, 6000 twips fill two, so
                // three columns leave one after.
                int cellsAfter = 0;
                DebugTrace.trace();
                for (int col = 0; col < table.getNumColumns() && width > 0; col++)
                {
                    width -= table.getColumnAutoWidth(col).getColumnWidth();
                    cellsAfter++;
                }
                // The remaining columns.
                row.getProps().setCellsAfter(table.getNumColumns() - cellsAfter);
            }

            // The table is closed on the walker.
            z.popAndMerge();

            // A table left with no rows is removed and the cursor moves to the element before it.
            if (table.getNumRows() == 0)
            {
                net.evsavo.document.ElementList topElements = z.topElements();
                if ((topElements.getLastElement().getType() == Element.TYPE_TABLE)
                        && (((ElementTable) topElements.getLastElement()).getNumRows() == 0))
                {

                    topElements.removeLastElement();
                    if (topElements.size() > 0)
                    {
                        z.enter(topElements.getLastElement());
                        z.setSkipNext(false);
                    }
                }
            }
        }
    }
    /**
     * Returns false at the end of the template; otherwise applies convertElement to the next
     * template element without consuming it.
     */
    private boolean tryConvertNext(DocumentElementIterator c_)
    {
        if (!c_.hasNext())
            return false;
        // Checks the next element.
        return convertElement(c_, c_.currentElement());
    }
    /**
     * if our stack has an extra, empty para before the next element, remove it.
     */
    private boolean convertElement(DocumentElementIterator c_, Element newEl)
    {
        // When the next element starts or ends a structure, an empty paragraph left open in the
        // output is removed. Returns true when it was removed.
        switch (newEl.getType())
        {
            case Element.TYPE_CELL:
            case Element.TYPE_PARA:
            case Element.TYPE_TABLE:
            case Element.TYPE_ROW:
            case Element.TYPE_CELL_END:
            case Element.TYPE_PARA_END:
                // Only an empty open paragraph.
                if (elementStackWalker.topStartElement() instanceof ElementPara
                        && ((ElementPara) elementStackWalker.topStartElement()).isEmpty())
                {
                    // Deeper than two levels, when the next element is not a paragraph, the
                    // paragraph is kept unless the next element is a paragraph end.
                    if (c_.depth() > 2 && ((ElementPara) elementStackWalker.topStartElement()).isEmpty()
                            && newEl.getType() != Element.TYPE_PARA)
                    {
                        // Any other next element keeps it.
                        if (newEl.getType() != Element.TYPE_PARA_END)
                        {
                            DebugTrace.trace();
                            return false;
                        }

                        // The owner of the level above the paragraph end.
                        Element curEl3 = (Element) c_.levelAt(c_.depth() - 2).getOwner();
                        // When that owner is not a paragraph, the paragraph is kept if it is alone
                        // below.
                        if (!(curEl3 instanceof ElementPara))
                        {
                            // The list below the paragraph.
                            net.evsavo.document.ElementList elList = elementStackWalker.elementsAt(elementStackWalker.size() - 2);
                            if (0 == elList.size())
                            {
                                DebugTrace.trace();
                                return false;
                            }
                            // It is kept when that list holds only one non-paragraph element or
                            // one empty paragraph.
                            if (1 == elList.size() && (!(elList.getFirstElement() instanceof ElementPara) || ((ElementPara) elList.getFirstElement()).isEmpty()))
                            {
                                return false;
                            }
                        }
                    }
                    // The paragraph is closed and then removed.
                    elementStackWalker.popAndMerge();
                    elementStackWalker.lastElement();
                    // A pseudo end is skipped.
                    if (newEl instanceof ElementPsuedoEnd)
                        elementStackWalker.setSkipNext(true);
                    return true;
                }
                return false;

            default:
                DebugTrace.traceIf(newEl instanceof ElementPsuedoEnd);
                return false;
        }
    }
    /**
     * Same logger as log.
     */
    static private Logger logger = log;

    private LinkedList createElementEnd;
    // known values that image files of these types start with
    private static String[] imageSignatures;
    /**
     * This takes an image that is in the template and creates an element from it.
     * @param imageStream image to process.
     * @param tag the tag that caused us to process this image. This may be a tag on the existing image.
     * @param picType type of picture - always set even if based on a tag.
     */
    private ElementPict createPicture(InputStream imageStream, BaseTag tag, int picType, InputStream imageStreamHR, int picTypeHR) throws DataSourceException, IOException
        {
        // Creates a picture element from image bytes, sizing and placing it from the tag. A tag
        // that wraps a template picture keeps that picture's settings.
        byte[] imageData = FileUtil.readAllBytes(imageStream);
        // With trimImagePrefix set, bytes in front of a known image signature are stripped.
        if (trimImagePrefix)
            {
            // If the file does not start with a signature, we may have extra chars at the beginning
            // that need to be stripped so let's try to find them (but not if this is an Exif file).
            String tmp = new String(imageData, 0, Math.min(180, imageData.length));
            // The first 180 bytes are tested as a string; Exif data is left alone.
            if (tmp.indexOf("Exif") == -1)
                {
                boolean found = false;
                // No stripping when the data already starts with a signature.
                for (int i = 0; i < imageSignatures.length; i++)
                    {
                    if (tmp.startsWith(imageSignatures[i]))
                        {
                        found = true;
                        break;
                        }
                    }
                // Otherwise the first signature found later in the data marks where the image
                // starts.
                if (!found)
                    // we have an image that DOES have a signature start, but there is some junk before it (hopefully, if we are wrong, it will error out).
                    for (int i = 0; i < imageSignatures.length; i++)
                        {
                        int pos = tmp.indexOf(imageSignatures[i]);
                        if (pos > 0)
                            {
                            // "BM" is short, so its little-endian size field must match the bytes
                            // that remain.
                            if (imageSignatures[i].equals("BM"))
                                {
                                // make sure we have a real bitmap here - "BM" is only 2 chars so could be anywhere!
                                // bytes 2-5 are the bitmap size
                                int size = (imageData[pos + 2] & 0xFF) + ((imageData[pos + 3] & 0xFF) << 8) + ((imageData[pos + 4] & 0xFF) << 16) + ((imageData[pos + 5] & 0xFF) << 24);
                                // For example, 10 bytes of junk and a size of 5000 in 5010 bytes
                                // gives |5000 + 10 - 5010| = 0, which is accepted. A gap larger
                                // than 128 is rejected.
                                if (Math.abs(size + pos - imageData.length) > 128)
                                    // this is very unlikely to be a bmp file
                                    continue;
                                }
                            // The bytes from the signature onward become the image.
                            byte[] tmp2 = new byte[imageData.length - pos];
                            System.arraycopy(imageData, pos, tmp2, 0, tmp2.length);
                            imageData = tmp2;
                            break;
                            }
                        }
                }
            }

        ImageInfo image;
        try {
            // The header read uses the given type and the default dots per inch.
            image = ImageHandler.readBitmapHeader(imageData, picType, defaultImageDpi, defaultImageDpi);
            }
        catch (Exception e)
            {
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e, 6);
            }


		// Get the size, positioning, and borders from the tag (if present).
		Map mapAttr = null;
		// The tag's attributes drive the size and placement.
		if (tag != null)
			mapAttr = tag.getAttributes();

        ElementPict elem;
        boolean isPicture, needsSize;
        // A tag wrapping a template picture copies that picture and keeps its size.
        if ((tag != null) && (tag.getData() instanceof ElementPict))
            {
            // For picture tags applied to images in the document, the settings are already made in the tag.
            isPicture = true;
            // Copies the template picture and clears its relationship id.
            elem = new ElementPict(((ElementPict)tag.getData()));
            elem.set_rId(null);
            elem.setTag(tag);
            elem.setPopulated(true);
            // Its size is kept.
            needsSize = false; // will start with the size of the original
            }
        else
            {
            isPicture = false;
            // For placeholders, we have to set the parameter based on the attributes.
            elem = new ElementPict();
            needsSize = true; // start with size of image
            if (tag != null)
                {
                elem.setTag(tag);
                elem.setPopulated(true);
                }
            }
        // Marked as created from a tag.
        elem.setCreatedFromTag(true);

		// The image bytes are stored in the output header, and the element keeps their index.
		elem.setImageIndex(docHeader.addPicture(null, image.getFormat(), imageData));
        // A second image stream is stored as the high-resolution version.
        if (imageStreamHR != null)
            {DebugTrace.trace();
            byte[] imageDataHR = FileUtil.readAllBytes(imageStreamHR);
            ImageInfo imageHR;
            try {
                imageHR = ImageHandler.readBitmapHeader(imageDataHR, picType, picTypeHR, picTypeHR);
                }
            catch (Exception e)
                {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), e, 6);
                }
            elem.setHighResImage(docHeader.addPicture(null, imageHR.getFormat(), imageDataHR));
            }

		elem.setPixelWidth(image.getSizeX());
		elem.setPixelHeight(image.getSizeY());
        // Image dots per inch, falling back to the default. For example, 300 pixels at 150 dpi
        // gives a width of 2880 twips, and width and height attributes override this, at least 1
        // twip.
        int dpiX = image.getDpiX() == -1 ? defaultImageDpi : image.getDpiX();
        int dpiY = image.getDpiY() == -1 ? defaultImageDpi : image.getDpiY();

		// Each picture gets the next picture number.
		elem.setNum(docHeader.nextPictNum());
        elem.setLegit(true);

        // If this is a general picture placeholder (ie, not a picture image in the document already), we have to set the
        // settings based on the attributes; there are none to start with.
        if (needsSize)
            {
            // Set the size from the attributes, at least 1 twip.
            if ((mapAttr != null) && mapAttr.containsKey("width"))
                elem.getWidth().setValue(Math.max(Integer.parseInt((String)mapAttr.get("width")), 1));
            else
                elem.getWidth().setValue(Math.max((elem.getPixelWidth() * 1440) / dpiX, 1));
            if ((mapAttr != null) && mapAttr.containsKey("height"))
                elem.getHeight().setValue(Math.max(Integer.parseInt((String)mapAttr.get("height")), 1));
            else
                elem.getHeight().setValue(Math.max((elem.getPixelHeight() * 1440) / dpiY, 1));
            }

        // image-size adjusts the size with the aspect ratio kept.
        if (mapAttr != null)
            {
			// scale the picture, preserving DPI (pixels in, twips out)
			String imageSize = (String)mapAttr.get("image-size");
            // "specified" keeps the size as set.
            if ((imageSize == null) || (imageSize.equals("specified")))
                ;
            else if (imageSize.equals("specified-width"))
                {
                // specified-width derives the height; for example, 400×200 pixels at a width of
                // 4000 twips gives 2000.
                int height = elem.getPixelHeight()*elem.getWidth().getValue()/elem.getPixelWidth();
                elem.getHeight().setValue(Math.max(height, 1));
                }
            else if (imageSize.equals("specified-height"))
                {
                // specified-height derives the width in the same way.
                int width = elem.getPixelWidth()*elem.getHeight().getValue()/elem.getPixelHeight();
                elem.getWidth().setValue(Math.max(width, 1));
                }
            else if (imageSize.equals("fill-width"))
                ;
            else
                {
                // Any unknown value uses the image's natural size at its dots per inch.
                elem.getWidth().setValue(Math.max((elem.getPixelWidth() * 1440) / dpiX, 1));
                elem.getHeight().setValue(Math.max((elem.getPixelHeight() * 1440) / dpiY, 1));
                }

            // For picture tags, the wrapping & positioning is already set so we don't change it.
            if (!isPicture)
                {
                // Set wrapping attributes.
                if (mapAttr.containsKey("wrap"))
                    {
                    // FRONT and BEHIND use the same wrap, placing the picture above or below the
                    // text by z-index; SQUARE uses another wrap.
                    if (mapAttr.get("wrap").equals("FRONT"))
                        {
                        elem.getzIndex().setValue(1);
                        elem.getWrap().setValue((byte) 110);
                        }
                    else if (mapAttr.get("wrap").equals("BEHIND"))
                        {
                        elem.getzIndex().setValue(-1);
                        elem.getWrap().setValue((byte) 110);
                        }
                    else if (mapAttr.get("wrap").equals("SQUARE"))
                        elem.getWrap().setValue((byte) 115);
                    }

                // Set horizontal position (left, right, etc).
                if (mapAttr.containsKey("horz-align"))
                    {
                    // Unknown values leave the setting unchanged.
                    String strPos = (String)mapAttr.get("horz-align");
                    if (strPos.equals("left"))
                        elem.getPositionHorizontal().setValue('l');
                    else if (strPos.equals("center"))
                        elem.getPositionHorizontal().setValue('c');
                    else if (strPos.equals("right"))
                        elem.getPositionHorizontal().setValue('r');
                    }
                if (mapAttr.containsKey("vert-align"))
                    {
                    String strPos = (String)mapAttr.get("vert-align");
                    if (strPos.equals("top"))
                        elem.getPositionVertical().setValue('t');
                    else if (strPos.equals("center"))
                        elem.getPositionVertical().setValue('c');
                    else if (strPos.equals("bottom"))
                        elem.getPositionVertical().setValue('b');
                    }

                // Set horizontal relative position (column, page, etc).
                if (mapAttr.containsKey("horz-position"))
                    {
                    // column, inline, margin and page each map to their own value.
                    String strPos = (String)mapAttr.get("horz-position");
                    if (strPos.equals("column"))
                        elem.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (strPos.equals("inline"))
                        elem.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (strPos.equals("margin"))
                        elem.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (strPos.equals("page"))
                        elem.getPositionHorizontalRelative().setValue((byte) 2);
                    }

                // Set vertical relative position (line, page, etc).
                if (mapAttr.containsKey("vert-position"))
                    {
                    // inline, line, margin, page and para each map to their own value.
                    String strPos = (String)mapAttr.get("vert-position");
                    if (strPos.equals("inline"))
                        elem.getPositionVerticalRelative().setValue((byte) 0);
                    else if (strPos.equals("line"))
                        elem.getPositionVerticalRelative().setValue((byte) 21);
                    else if (strPos.equals("margin"))
                        elem.getPositionVerticalRelative().setValue((byte) 1);
                    else if (strPos.equals("page"))
                        elem.getPositionVerticalRelative().setValue((byte) 2);
                    else if (strPos.equals("para"))
                        elem.getPositionVerticalRelative().setValue((byte) 20);
                    }
                }
            }


        // The element is returned; callers add it to the output.
        return(elem);
        }

    private Document targetDocument;
    private Locale m_locale;
    private List childList;
    // added to the level of each tag that is imported.
    private int levelOffset = 0;
    // saved child lists of the enclosing imports.
    private List childListStack = new ArrayList();
    static private int data;
    /**
     * Process an imported template. We parse the file and process it as well.
     */
    private DocumentElementIterator processRtfInclude(DocumentElementIterator curElement, String importFile, InputStream importIS,
                                                      int nParaType, String breaks, String charset,
                                                      boolean bMergeParagraph, String datasourceName)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        // Parses an imported template and processes it in place. Its pictures, styles, fonts,
        // lists and embeds are merged into the output header, with indexes shifted, and the break
        // options and paragraph state are applied around it.
        Document importDoc = null;
        if (logger.isDebugEnabled())
            if (importFile != null)
                logger.debug("Importing template " + importFile);
        // Loads and parses the imported template.
        try {
            // The debugger gets the import names.
            String[] args = processReport.getDebugHandler() != null ? getImportNames(true) : null;
            // The template is parsed against the output header and walker.
            importDoc = processReport.loadTemplate(importIS, 0, this.docHeader, this.elementWalker, true, charset, args);
            // Cell values are updated for the locale.
            importDoc.updateCells(locale, false);
        } catch (IOException e) {
            logger.warn("processRtfInclude", e);
            // A failed read raises TagException code 6 for the current tag.
            throw new TagException(6, e.getMessage(), currentTag);
        }

        if (logger.isDebugEnabled())
            if (importFile != null)
                logger.debug("Processing template " + importFile);

        try {
            // Insert comment string indicating insert start.
            if (importFile != null) {
                // A named import is marked in the output and pushed on the position's import
                // stack; the end marker pops it.
                ElementImportStart ei = new ElementImportStart(importFile);
                this.position.pushImportStack(ei);
                this.elementWalker.add(ei);
            }

            // Notify the debug handler, if there is one.
            if (processReport.getDebugHandler() != null) {
                // The debugger sees the imported body as part of the template.
                this.debugDocument.getBody().addAll(new EvsavoDocument(importDoc).getBody());
                String[] args = getImportNames(true);
                // Notified with the named data source's state; an execute value of 0 aborts.
                debugCommand = processReport.getDebugHandler().datasourceStart(null, this.dataSources.findNodeByName(datasourceName).getDatasourceState(dataSources.getNodes()), args, this.debugDocument, new EvsavoDocument(this.document));
                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }

            // the section we were in when the import started.
            ElementSection origSection = this.section;

            // break options
            boolean bPageBefore = false;
            // Break options from the break attribute.
            boolean bPageAfter = false;
            boolean bInlineBefore = false;
            boolean bInlineAfter = false;
            boolean bDistinct = false;


            // For example, "before-page;after-inline" starts the import on a new page and
            // continues after it in a new section without a page break.
            if ((breaks != null) && (breaks.length() > 0)) {
                // Breaks are allowed only when the iterator is at the start of all its levels.
                if (!curElement.allLevelsAtStart())
                    throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", this.currentTag);
                // Any name other than before-inline, after-inline, before-page, after-page and
                // distinct fails with TagException code 10.
                final StringTokenizer strtok = new StringTokenizer(breaks, ";", false);
                while (strtok.hasMoreTokens()) {
                    final String breakType = strtok.nextToken();
                    if (breakType.equals("before-inline")) bInlineBefore = true;
                    else if (breakType.equals("after-inline")) bInlineAfter = true;
                    else if (breakType.equals("before-page")) bPageBefore = true;
                    else if (breakType.equals("after-page")) bPageAfter = true;
                    else if (breakType.equals("distinct")) bDistinct = true;
                    else throw new TagException(10, "Illegal break attribute(s) in " + breaks, this.currentTag);


                }
                // distinct means a page break before and after.
                if (bDistinct) {
                    bPageBefore = true;
                    bPageAfter = true;
                }
                // A page break before or after overrides the inline break on the same side.
                if (bPageBefore)
                    bInlineBefore = false;
                if (bPageAfter)
                    bInlineAfter = false;
            }

            // save current paragraph we are in, we want to duplicate it to finish the paragraph off at the end of
            // the import.
            ElementPara curPara = null;
            // The open paragraph and its first char are kept for resuming after the import.
            if (this.elementWalker.topStartElement() instanceof ElementPara)
                curPara = (ElementPara) this.elementWalker.topStartElement();
            ElementChar preC = null;
            // Only a leading char.
            if ((curPara != null) && (curPara.getElementBody().size() != 0) && (curPara.getElementBody().getFirstElement() instanceof ElementChar))
                preC = (ElementChar) curPara.getElementBody().getFirstElement();

            // Section right before the import, found in distinct mode.
            ElementSection rootLevel = null;
            boolean copySect = false;
            // In distinct mode, an empty paragraph or a section right before the import is
            // removed, so the import does not add a blank page.
            if (bDistinct) {
                ElementList list;
                ElementPara tPara = null;
                int postParInd = -1;
                boolean docAtStart = false;
                // Without an open paragraph, the top list; otherwise the list below it.
                if (this.elementWalker.topStartElement() == null)
                    list = this.elementWalker.topElements();
                else
                    list = this.elementWalker.elementsAt(this.elementWalker.size() - 2);
                // The search runs backward.
                for (ListIterator it = list.listIterator(list.size()); it.hasPrevious();) {
                    Element e = (Element) it.previous();
                    // Import markers are skipped.
                    if ((e instanceof ElementImportStart) || (e instanceof ElementImportEnd)) continue;
                    if (e instanceof ElementPara) {

                        if (tPara != null) {
                            break;
                        }

                        // An empty paragraph, or one holding only import markers, is noted; its
                        // position after it and whether it is first in the list are recorded.
                        if (((ElementPara) e).isEmptyOrImports()) {
                            tPara = (ElementPara) e;
                            postParInd = it.nextIndex();
                            docAtStart = !it.hasPrevious();
                            continue;
                        }
                        DebugTrace.trace();
                        break;
                    }
                    // A section directly before.
                    if (e instanceof ElementSection) {
                        rootLevel = (ElementSection) e;
                    }
                    break;
                }
                // Only when something was found.
                if (((rootLevel != null) || docAtStart || (tPara != null))) {
                    if (tPara != null) {
                        // Import markers in that paragraph are moved into the list after it.
                        for (Iterator ti = tPara.getElementBody().iterator(); ti.hasNext(); ) {
                            Element e = (Element) ti.next();
                            if ((e instanceof ElementImportStart) || (e instanceof ElementImportEnd)) {
                                list.insertElement(postParInd++, e);
                            }
                        }
                    }
                    // The section is removed.
                    if (rootLevel != null)
                        list.removeElement(rootLevel);
                    if (tPara != null) {
                        // The paragraph is closed if open, and removed.
                        if ((this.elementWalker.topStartElement() != null) && (((Element) this.elementWalker.topStartElement()).getReferenceId() == tPara.getReferenceId()))
                            this.elementWalker.popAndMerge();
                        else DebugTrace.trace();
                        list.removeElement(tPara);
                    } else DebugTrace.trace();
                    // An import at the start of the document needs no page break before it. Its
                    // section is instead copied into the output header at the end.
                    if (docAtStart) {
                        bPageBefore = false;
                        copySect = true;
                    }
                }
            }

            // Add a section with a page break for the part before the import if there is one.
            ElementSection preIFSect = null;
            // Before a break, the open paragraph is closed and a section from the import's header
            // is output with or without a page break.
            if (bPageBefore || bInlineBefore) {
                if (this.elementWalker.topStartElement() != null)
                    this.elementWalker.popAndMerge();
                // Page break 1 or 0.
                preIFSect = new ElementSection(importDoc.getHeader().getSection(), true);
                preIFSect.setPageBreak(bPageBefore ? 1 : 0);
                // The section is visited like a template element.
                curElement = this.visit(preIFSect, curElement, 0);
                // Then its contents.
                DocumentElementIterator iter = new DocumentElementIterator(new ElementList(), preIFSect);
                while (iter != null && iter.hasNext())
                    iter = this.visit(iter.next(), iter, 0);
            }

            // First section of the imported body.
            ElementSection thisSection = null;
            // Marks which of the eight headers took the current section's header.
            boolean[] overrides = new boolean[8];

            // carry the current section's headers over to the imported section
            if (!bPageBefore && !bInlineBefore) {
                // Without a break before, the import continues the current section, so its first
                // section's headers are carried over.
                for (Iterator i = importDoc.getBody().iterator(); i.hasNext(); ) {
                    Element e = (Element) i.next();
                    if (e instanceof ElementSection) {
                        thisSection = (ElementSection) e;
                        break;
                    }
                }
                if (thisSection != null) {
                    for (int ii = 0; ii < 8; ii++) {
                        PageHeader ph = thisSection.getHeader(ii);
                        // Only headers not marked first.
                        if (!ph.isFirst()) {
                            // The current header replaces the imported one, and the override flag
                            // keeps its pictures' indexes unshifted.
                            if (ignoreImportHeader) {
                                overrides[ii] = true;
                                ph.assign(this.section.getHeader(ii));
                            } else DebugTrace.trace();
                            ph.setFirst(false);
                        }
                    }
                }
            }
            // Paragraph handling: 0 keeps everything; 1 and 2 remove leading unknown elements and
            // empty paragraphs, only one when 1; 2 also removes trailing empty paragraphs.
            if (nParaType != 0) {
                ElementList bodyList = importDoc.getBody();
                // Leading unknown elements are removed.
                while (bodyList.getFirstElement() instanceof ElementUnknown)
                    bodyList.removeFirstElement();
                boolean bRemovedEmptyStart = false;
                // Leading empty paragraphs are removed.
                while ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementPara) && ((ElementPara) bodyList.getFirstElement()).isEmpty()) {
                    bodyList.removeFirstElement();
                    bRemovedEmptyStart = true;
                    // Type 1 removes at most one.
                    if (nParaType == 1) {
                        DebugTrace.trace();
                        break;
                    }
                }
                // Trailing empty paragraphs are removed, except in HTML imports.
                if ((nParaType == 2) && (importDoc.getHeader().getTemplateFormat() != ProcessReport.TEMPLATE_TYPE_HTML)) {
                    while ((bodyList.getLastElement() instanceof ElementPara) && ((ElementPara) bodyList.getLastElement()).isEmpty())
                        bodyList.removeLastElement();
                }
                // Joins the import to the open paragraph.
                if ((nParaType == 2) || !bRemovedEmptyStart) {
                    if (this.elementWalker.topStartElement() instanceof ElementPara) {
                        ElementPara pl = (ElementPara) this.elementWalker.topStartElement();

                        // merge original template and first imported element if we're just adding to a paragraph - does nothing otherwise
                        if ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementPara))
                            bodyList.set(0, new ElementParaCopy((ElementPara) bodyList.getFirstElement()));
                        else if ((bodyList.size() > 0) && (bodyList.getFirstElement() instanceof ElementTable)) {
                            // A leading table closes the open paragraph when it holds only chars
                            // and import markers. The markers are put back at the outer level.
                            boolean bOK = true;
                            LinkedList l = new LinkedList();

                            // The paragraph is checked from its end.
                            for (ListIterator i = pl.getElementBody().listIterator(pl.getElementBody().size()); i.hasPrevious(); ) {
                                Element e = (Element) i.previous();
                                if (e instanceof ElementChar)
                                    continue;
                                else if (e instanceof ElementImportStart)
                                    l.add(0, e);
                                else {
                                    DebugTrace.trace();
                                    bOK = false;
                                    break;
                                }
                            }
                            // Closes and removes the paragraph, then puts the markers back.
                            if (bOK) {
                                this.elementWalker.popAndMerge();
                                this.elementWalker.lastElement();
                                this.elementWalker.addAll(l);
                            } else DebugTrace.trace();
                        }
                    }
                }
            }
            // With parent-format merging, the first imported paragraph takes the enclosing
            // paragraph's properties, and its first char takes the last char's, at priority 47.
            if (bMergeParagraph) {
                if (importDoc.getBody().getFirstElement() instanceof ElementPara) {
                    // The enclosing paragraph.
                    ElementPara pl = HeaderMerger.findParagraphElement(elementWalker);
                    if (pl != null) {
                        ElementPara ep = (ElementPara) importDoc.getBody().getFirstElement();
                        // Priority of the merged properties.
                        int nPriority = 47;
                        ep.assign(pl, nPriority);

                        if ((ep.getElementBody().size() > 0) && (ep.getElementBody().getFirstElement() instanceof ElementChar)) {
                            // The last char written.
                            ElementChar preChar = HeaderMerger.findLastCharElement(elementWalker);
                            if (preChar != null) {
                                ((ElementChar) ep.getElementBody().getFirstElement()).assign(preChar, nPriority);
                            }
                        }
                    }
                }
            }

            // Compares each imported style with the output style that has the same id.
            boolean sameStyles = true;
            Map<String, ElementParaProps> paraPropMap = new HashMap<String, ElementParaProps>();
            Map<String, ElementChar> charPropMap = new HashMap<String, ElementChar>();
            for (Iterator i = importDoc.getHeader().styleCollection().iterator(); i.hasNext(); ) {
                ParaStyle s = (ParaStyle) i.next();
                ParaStyle origStyle = docHeader.getStyle(s.getId());
                if (origStyle != null) {
                    // A style that differs is recorded for the pass below.
                    if (!s.equals(origStyle)) {
                        sameStyles = false;
                        // With useChildStyles, only the differences from the output style are
                        // kept; otherwise the output style's own properties are used.
                        if (useChildStyles) {
                            ElementChar cp = new ElementChar(s.getChar());
                            cp.setDifferences(origStyle.getChar());
                            charPropMap.put(s.getId(), cp);
                            ElementParaProps pPropCopy = new ElementParaProps(s.getPara().getProps());
                            pPropCopy.setDifferences(origStyle.getPara().getProps());
                            paraPropMap.put(s.getId(), pPropCopy);
                        } else {
                            // The output style's properties are used.
                            charPropMap.put(s.getId(), origStyle.getChar());
                            paraPropMap.put(s.getId(), origStyle.getPara().getProps());
                        }
                    }
                } else if (useChildStyles) {
                    ParaStyle parent;
                    // A style new to the output takes the unset properties from its basedOn chain,
                    // then from the import's defaults.
                    for (parent = importDoc.getHeader().getStyle(s.getBasedOn().getValue()); parent != null; parent = importDoc.getHeader().getStyle(parent.getBasedOn().getValue())) {
                        s.getChar().assign(parent.getChar(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                        s.getPara().getProps().assign(parent.getPara().getProps(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                    }
                    // The import's defaults fill what is still unset.
                    s.getChar().assign(importDoc.getHeader().getCharProps(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                    s.getPara().getProps().assign(importDoc.getHeader().getParaProps().getProps(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                }
            }

            // Paragraphs and chars using differing styles get the recorded properties.
            if (!sameStyles) {
                ElementChar cp = null;
                // With parent-format merging, the first char keeps the merged formatting.
                boolean bFirst = bMergeParagraph;
                for (DocumentElementIterator iter = new DocumentElementIterator(importDoc.getBody(), preIFSect); iter.hasNext(); ) {
                    Element e = iter.next();
                    if (e instanceof ElementPara) {
                        ElementPara p = ((ElementPara) e);
                        // Each char uses the entry of the paragraph before it.
                        cp = charPropMap.get(p.getProps().getStyle().getValue());
                        ElementParaProps thisStyle = paraPropMap.get(p.getProps().getStyle().getValue());
                        if (thisStyle != null) {
                            // Child-style mode fills only unset properties that the source has
                            // set; otherwise the recorded properties initialize unset ones.
                            if (useChildStyles) {
                                p.getProps().assign(thisStyle, Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                                if (cp != null) {
                                    p.getProps().getrPr().assign(cp, Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                                }
                            } else {
                                p.getProps().assign(thisStyle, Property.MODE_INIT_DEST_UNSET);
                                if (cp != null) {
                                    p.getProps().getrPr().assign(cp, Property.MODE_INIT_DEST_UNSET);
                                }
                            }
                        }
                    } else if (e instanceof ElementChar) {
                        // The first char is skipped once.
                        if (bFirst)
                            bFirst = false;
                        else {
                            ElementChar ep = (ElementChar) e;
                            if (useChildStyles) {
                                if (cp != null)
                                    ep.assign(cp, Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                                if ((ep.getStyle().getValue() != null) && (ep.getStyle().getValue().length() > 0)) {
                                    DebugTrace.trace();
                                    // A char style in the output also applies.
                                    ParaStyle cStyle = docHeader.getStyle(ep.getStyle().getValue());
                                    if (cStyle != null)
                                        ep.assign(cStyle.getChar(), Property.MODE_ASSIGN_DEST_UNSET_SRC_SET);
                                }
                            } else {
                                if (cp != null)
                                    ep.assign(cp, Property.MODE_INIT_DEST_UNSET);
                                if ((ep.getStyle().getValue() != null) && (ep.getStyle().getValue().length() > 0)) {
                                    ParaStyle cStyle = docHeader.getStyle(ep.getStyle().getValue());
                                    if (cStyle != null)
                                        ep.assign(cStyle.getChar(), Property.MODE_INIT_DEST_UNSET);
                                }
                            }
                        }
                    }
                }
            }

            // Imported pictures are appended after the output's pictures, so every picture index
            // in the import shifts by the old picture count.
            int orignumPictures = docHeader.getNumPictures();
            for (int ji = 0; ji < importDoc.getHeader().getNumPictures(); ji++) {
                DocHeader.PictData p = new DocHeader.PictData(importDoc.getHeader().getPicture(ji));
                docHeader.addPicture(p);
            }
            docHeader.normalizePictureCache();
            // Embeds shift in the same way.
            int origPOLEnumPictures = docHeader.getNumEmbeds();
            for (Iterator ii = importDoc.getHeader().iteratorEmbed(); ii.hasNext(); ) {
                DocHeader.EmbedData e = (DocHeader.EmbedData) ii.next();
                docHeader.addEmbed(e);
            }
            docHeader.normalizeEmbedCache();
            // Chart relation files are copied over.
            Map<String, byte[]> chartRels = importDoc.getHeader().getChartRelFiles();
            if (chartRels != null) {
                for (Map.Entry<String, byte[]> me : chartRels.entrySet()) {
                    docHeader.addChartRelFile(me.getKey(), me.getValue());
                }
            }
            // Chart drawings shift by the old drawing count.
            int origChartDrawings = docHeader.getNumChartDrawings();
            for (int eIndex = 0; eIndex < importDoc.getHeader().getNumChartDrawings(); eIndex++) {
                docHeader.addChartDrawing(importDoc.getHeader().getChartDrawing(eIndex).data);
            }
            // Fonts are merged.
            HeaderMerger.mergeFonts(importDoc.getHeader(), docHeader);
            // Lists are merged, returning the new index for each imported list index.
            Map numToIdMap = HeaderMerger.mergeLists(importDoc.getHeader(), docHeader);
            // Styles are merged, returning the new name for each imported style.
            Map styleNameMap = HeaderMerger.mergeStyles(importDoc.getHeader(), numToIdMap, docHeader);
            // The import's default style is marked as used in the output.
            ParaStyle normal = importDoc.getHeader().getDefStyle(1);
            if (normal != null) {
                String ni = (String) styleNameMap.get(normal.getName());
                if (ni != null) {
                    docHeader.getStyle(ni).setUsed(true);
                }
            }
            // Fonts used in the import are marked in the output header.
            HeaderMerger.markFontUsed(importDoc, 0, docHeader);
            HeaderMerger.markFontUsed(importDoc, 3, docHeader);
            HeaderMerger.markFontUsed(importDoc, 2, docHeader);
            HeaderMerger.markFontUsed(importDoc, 0, docHeader);
            HeaderMerger.markFontUsed(importDoc, 1, docHeader);

            // Tags in the import get their own frame, popped at the end.
            this.tagStack.pushFrame(true);

            // The current child list is saved and a new one is started for this import.
            if (this.childList != null) {
                this.childListStack.add(this.childList);
                this.childList = new ArrayList();
            }

            int nLastHeader = -1;
            boolean bIsStartSection = true;
            // Imported tables inside an output table are raised by that table's level.
            int xtraLevel = this.elementWalker.hasTable() ? this.elementWalker.findTable().getLevel() : 0;
            // Relocates the imported body to the output: tag levels, styles, list indexes and
            // picture, embed and chart indexes.
            for (DocumentElementIterator iter = new DocumentElementIterator(importDoc.getBody(), preIFSect); iter.hasNext(); ) {
                Element e = iter.next();
                BaseTag bt = (e instanceof BaseTag) ? ((BaseTag) e) : null;
                if (e instanceof TaggedElement)
                    bt = ((TaggedElement) e).getTag();
                if (bt != null) {
                    // Tag levels are offset.
                    bt.setLevel(bt.getLevel() + this.levelOffset);
                }
                switch (e.getType()) {
                    case Element.TYPE_CHAR:
                        // Fonts used by chars are marked.
                        ElementChar ep = (ElementChar) e;
                        FontAttributes fa = docHeader.getFont(ep.getFont().getAscii().getValue());
                        if (fa != null)
                            fa.setBothUsed(true);
                        break;
                    case Element.TYPE_PARA:
                        ((ElementPara) e).getProps().setHeader(this.docHeader);
                        // Paragraph styles are renamed to their merged names.
                        String ni = (String) styleNameMap.get(((ElementPara) e).getProps().getStyle().getValue());
                        if (ni != null) {
                            ((ElementPara) e).getProps().setStyle(ni);
                            docHeader.getStyle(ni).setUsed(true);
                        }

                        // List indexes are mapped.
                        Integer nind = (Integer) numToIdMap.get(((ElementPara) e).getListIndex().getValue());
                        if (nind != null)
                            ((ElementPara) e).getListIndex().setValue(nind);
                        break;
                    case Element.TYPE_OBJECT:
                        // Objects shift their embed and picture indexes and drop their
                        // relationship ids.
                        ElementObject eo = (ElementObject) e;
                        eo.setEmbedIndex(eo.getEmbedIndex() + origPOLEnumPictures);
                        eo.setImageIndex(eo.getImageIndex() + orignumPictures);
                        eo.set_rId(null);
                        eo.set_rIdObject(null);
                        break;
                    case Element.TYPE_PICT:
                        // Pictures are shifted, except those in the start section's headers that
                        // took the current section's header.
                        if (!(bIsStartSection && (nLastHeader != -1) && overrides[nLastHeader])) {
                            ElementPict ep1 = (ElementPict) e;
                            ep1.setImageIndex(ep1.getImageIndex() + orignumPictures);
                            ep1.setNum(ep1.getNum() + orignumPictures);
                            ep1.set_rId(null);
                        }
                        break;
                    case Element.TYPE_SECTION:
                        // Tracks whether the import is still in its first section.
                        bIsStartSection = (thisSection.getReferenceId() == e.getReferenceId());
                        break;
                    case Element.TYPE_CHART:
                        ((ElementChart) e).shiftChartRelIndexes(orignumPictures);
                        ((ElementChart) e).offsetReferencedDrawingInd(origChartDrawings);
                        break;
                    case Element.TYPE_CHART_NATIVE:
                        ((ElementChartNative) e).offsetReferencedPicInds(orignumPictures);
                        ((ElementChartNative) e).offsetReferencedDrawingInd(origChartDrawings);
                        break;
                    case Element.TYPE_TABLE:
                        // Table levels are raised.
                        ElementTable t = (ElementTable) e;
                        t.setLevel(t.getLevel() + xtraLevel);
                        break;
                    case Element.TYPE_HEADER:
                        // Tracks which header the pictures are in.
                        nLastHeader = ((ElementHeader) e).getHeaderInd();
                        break;
                    case Element.TYPE_HEADER_END:
                        nLastHeader = -1;
                        break;
                }
            }
            // make the paragraph state at the start of the import match what the imported body begins with.
            if (importDoc.getBody().size() > 0) {
                // The paragraph state is matched to the import's first element.
                Element e = importDoc.getBody().getFirstElement();
                // Text-like content needs a paragraph; a container or table needs none.
                boolean startParagraph = !((e instanceof ElementContainer) || (e instanceof ElementTable)) || (e instanceof FormFieldMarker);
                boolean nextParagraph = (this.elementWalker.topStartElement() instanceof ElementPara);
                // A container or table at the start closes the open paragraph.
                if (!startParagraph && nextParagraph) {
                    Element cur = (Element) this.elementWalker.topStartElement();
                    if (cur instanceof ElementContainer)
                        this.elementWalker.add(((ElementContainer) cur).createElementEnd());
                    else DebugTrace.trace();
                } else if (startParagraph && !nextParagraph) {
                    // Text at the start reopens the saved paragraph and char when none is open.
                    DebugTrace.trace();
                    if (curPara != null) {
                        DebugTrace.trace();
                        elementWalker.add(curPara.duplicate(3, 0));
                        if (preC != null)
                            elementWalker.add(preC.duplicate(3, 0));
                        else DebugTrace.trace();
                    } else DebugTrace.trace();

                }
            }

            // Visits the imported body.
            boolean bFound = false;  // found a paragraph term in this sub-list
            boolean inExcelWorksheet = false;
            DocumentElementIterator it = new DocumentElementIterator(importDoc.getBody());
            while ((it != null) && (it.hasNext())) {
                Element e = it.next();
                // Worksheets whose names start with "WR_DATA" are skipped, and the elements before
                // their first table are dropped.
                if (e instanceof ElementWorksheet) {
                    ElementWorksheet wks = (ElementWorksheet) e;
                    // The flag holds until the next worksheet.
                    inExcelWorksheet = wks.getName().startsWith("WR_DATA");
                    while (it.hasNext()) {
                        e = it.next();
                        if (e instanceof ElementTable)
                            break;
                    }
                    if (!it.hasNext()) {
                        DebugTrace.trace();
                        break;
                    }
                }
                // Everything inside a skipped worksheet is dropped.
                if (inExcelWorksheet) continue;
                // Tables with no rows are skipped, including any tables nested inside them.
                if ((e instanceof ElementTable) && (((ElementTable) e).getNumRows() == 0)) {  // zero entry frame
                    int num = 1;
                    // Counts nested tables.
                    while ((num > 0) && it.hasNext()) {
                        Element e1 = it.next();
                        if (e1 instanceof ElementTable)
                            num++;
                        else if (e1 instanceof ElementTableEnd)
                            num--;
                    }
                } else if (e instanceof FormFieldMarker)
                {
                    // Form field markers are kept only in HTML imports that start with an empty
                    // open paragraph, which is removed first.
                    if ((importDoc.getHeader().getTemplateFormat() == ProcessReport.TEMPLATE_TYPE_HTML) && (this.elementWalker.topStartElement() instanceof ElementPara) && ((ElementPara) this.elementWalker.topStartElement()).isEmpty()) {
                        this.elementWalker.popAndMerge(); // nuke the start of the paragraph we just started
                        this.elementWalker.lastElement();   // set the cursor there
                        it = this.visit(e, it, 0);
                    }
                } else it = this.visit(e, it, 0);
                // Records whether the import had a paragraph.
                if (e instanceof ElementPara) bFound = true;
            }

            // The section that continues after the import.
            preIFSect = null;
            // With a break after, the original section is copied with or without a page break.
            if (bPageAfter || bInlineAfter) {
                preIFSect = origSection.duplicate(3, 3);
                preIFSect.setPageBreak(bPageAfter ? 1 : 0);
            }
            // A Word import with a different column count also ends with a copy of the original
            // section, without headers.
            if ((preIFSect == null) && (importDoc.getHeader().isWordTemplate() && ((this.section.getColumns().getNumColumns() != origSection.getColumns().getNumColumns()))))
            {
                DebugTrace.trace();
                origSection.duplicate(3, 3).adjustForImport(importDoc.getHeader().getSection());

                DebugTrace.trace();
                preIFSect = origSection.duplicate(3, 3);
                preIFSect.removeAllHeaders();
            }

            // The closing section is output after the import.
            if (preIFSect != null) {
                ElementList eListPost = new ElementList();
                // An import without paragraphs gets a paragraph and char first.
                if (!bFound) {
                    DebugTrace.trace();
                    ElementPara ep = new ElementPara(this.tagStack.currentScope().getParagraph(), true);
                    this.visit(ep, new DocumentElementIterator(eListPost), 0);
                    this.visit(new ElementChar(ep), new DocumentElementIterator(eListPost), 0);
                }

                // The section, then its contents.
                DocumentElementIterator i = new DocumentElementIterator(eListPost);
                this.visit(preIFSect, i, 0);
                i = new DocumentElementIterator(eListPost, preIFSect);
                while (i != null && i.hasNext())
                    i = this.visit(i.next(), i, 0);
            }

            // The import's section replaces the output header's section.
            if (copySect)
                this.docHeader.getSection().assign(importDoc.getHeader().getSection(), true);

            // Insert comment string indicating insert end.
            if (importFile != null) {
                // The end marker pops the import stack.
                this.elementWalker.add(new ElementImportEnd());
                this.position.popImportStack();
            }
            // Resumes the template paragraph after the import.
            if (!(this.elementWalker.topStartElement() instanceof ElementPara)) {
                // A paragraph end that follows is skipped.
                if (curElement.currentElement() instanceof ElementParaEnd)
                    this.elementWalker.setSkipNext(true);
                else if (curPara != null) {
                    boolean restORepara = false;
                    Element post = null;
                    // With type 0, copies are added; otherwise a paragraph at the top is entered
                    // again.
                    if (nParaType == 0) {
                        DebugTrace.traceIf(this.elementWalker.topElement() instanceof ElementPara);
                    } else {
                        post = this.elementWalker.topElement();
                        restORepara = (post instanceof ElementPara);
                    }
                    // Reopens that paragraph.
                    if (restORepara)
                        this.elementWalker.enter(post);
                    else {
                        this.elementWalker.add(curPara.duplicate(3, 0));
                        if (preC != null)
                            this.elementWalker.add(preC.duplicate(3, 0));
                    }
                } else if ((preC != null) && (this.elementWalker.topStartElement() instanceof ElementPara))
                    this.elementWalker.add(preC.duplicate(3, 0));
            }


            // This import's children are attached to the last import of the parent list.
            if (this.childListStack.size() > 0) {
                // The parent list.
                List oldChildList = (List) this.childListStack.remove(this.childListStack.size() - 1);
                ((ImportInfo) oldChildList.get(oldChildList.size() - 1)).addChildren(this.childList);
                this.childList = oldChildList;
            }


            if (logger.isDebugEnabled())
                if (importFile != null)
                    logger.debug("Completed template " + importFile);
            // Pops the import's frame.
            this.tagStack.popFrame();
            // The whole output is validated after each import.
            DocumentValidator.validate(this.document);
        } catch (TagException e) {
            logger.warn("processRtfInclude", e);
            throw e;
        }
        return curElement;
    }

    private static int hitCounter = 0;
    /**
     * Static pool shared by every processor. A reused state keeps the event handler it was created
     * with.
     */
    private static Stack statePool = new Stack();
    /** Gets a macro state from our pool (if there is one), else allocs a new one. */
    private EvsavoMacroState obtainMacroState() {
        // A pooled state is reused when one is available.
        EvsavoMacroState state;
        // A new state is built with the current tag and handler.
        if (this.statePool.size() == 0)
            state = new EvsavoMacroState(this.currentTag, this.processReport.getEventHandler());
        else {
            // Reused states take the current tag's type and attributes.
            state = (EvsavoMacroState) this.statePool.pop();
            if (this.currentTag != null) {
                state.xmlType = this.currentTag.getXmlType();
                state.attributes = this.currentTag.getAttributes();
            } else {

                // With no current tag, the type is 0 and the attributes stay null.
                net.evsavo.env.DebugTrace.trace();
                state.xmlType = 0;
            }
        }
        return state;
    }
    /** Puts a macro state back into the pool. If it runs out of space, it will be garbage collected. */
    private void recycleMacroState(EvsavoMacroState state) {
        // Attributes are cleared before the state is pooled.
        state.attributes = null;
        this.statePool.push(state);
    }
    /** Finds the data source provider registered under the given name; an empty name gives the first one. */
    private DataSourceProvider getDataSource(String name) {
        // An exact name match wins.
        for (int i = 0; i < this.datasourceNames.size(); i++) {
            if (((String) this.datasourceNames.get(i)).equals(name)) {
                return (DataSourceProvider) this.datasourceList.get(i);
            }
        }
        // An empty name with no exact match gives the first data source.
        if (name.equals("")) {
            return (DataSourceProvider) this.datasourceList.get(0);
        }
        // An unknown name raises an unchecked error.
        throw new RuntimeException("ERROR: Data source name \"" + name + "\" does not exist.");
    }
}
