/*
 * Builds a finished report by walking a template document and copying each element into a new
 * output Document, applying tags on the way against a stack of named data-source nodes. The static
 * entry points apply and applyUpdates build an applier, drive an ElementCursor whose elements call
 * back into visit through accept, and end with finish. visit counts fields, filters and validates
 * each tag and hands it to applyTag, while plain elements reach the output through an
 * ElementStack. Tag handlers share the data-source stacks, the TagStack frames and the document
 * positions. Each returns the cursor the walk continues from, which is how bodies get skipped,
 * replayed or replaced.
 */
package net.evsavo.xmlreport;

import app.tag.DataSourceStack;
import app.tag.TagStack;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.debug.DebugException;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementStack;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.XmlElementBuilder;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AttributeParser;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.ChoiceFormField;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementPara;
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
import app.tag.TagFrame;
import java.util.Iterator;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ChartSeries;
import net.evsavo.chart.GaugeSpec;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.document.ElementList;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartPackage;
import net.evsavo.format.ChartXmlWriter;
import net.evsavo.tags.EndForEachTag;
import java.util.Date;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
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
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.UrlUtil;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FileUtils;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.PointInt;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.util.AssertException;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StreamUtils;
import app.tag.DocumentUtils;
import java.util.Collection;
import java.util.LinkedList;
import java.util.StringTokenizer;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementImportEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementParaCopy;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.FormFieldMarker;
import net.evsavo.util.macro.IMacroState;

/**
 * Applies a tagged document and <code>DataSourceProvider</code>, or updates to a tagged document, to
 * produce the finished document.
 */
public class DataSourceApplier implements TagVisitor
{

    /**
     * how text written out by tags is expanded.
     */
    private enum TextModeSetting
    {
        /**
         * IGNORE inserts the text as one ElementText even when it holds newlines or tabs. The
         * other two modes split at each tab into an ElementTab. At each newline, LINEBREAK adds an
         * ElementEoln, while PARAGRAPH ends the current paragraph and opens a copy of it with its
         * character properties (see appendText).
         */
        TEXT_MODE_IGNORE,
        TEXT_MODE_LINEBREAK,
        TEXT_MODE_PARAGRAPH
    }

    /**
     * what to remove around tags.
     */
    private enum RemoveParaSetting
    {
        /**
         * REMOVE_NADA is the neutral state that both constructors set and that handleElement
         * restores at every paragraph. applyDisplay moves displayState to REMOVE_NO when a tag's
         * output is shown and to REMOVE_YES when it is hidden, but it never moves it from NO back
         * to YES, so one shown tag keeps the paragraph. handleElement drops a trailing
         * paragraph-and-character pair only when removeParaSetting is REMOVE_YES.
         */
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    /**
     * Stack of data-source nodes paired with variable names. The constructor pushes each
     * provider's root node. Loops push one node per row and pop it after the row, so the row node
     * sits above the roots while a loop body runs. finish closes whatever remains, top of stack
     * first.
     */
    private DataSourceStack dataSources;  // print data sources

    /**
     * The ProcessReportAPI passed to the constructor, cast to ProcessReport. It supplies timeout
     * checks, the debug and event handlers, debug mode and drill-down settings. The cast fails
     * with ClassCastException for any other implementation.
     */
    private ProcessReport report;

    /**
     * Taken from the API when one is given, otherwise from the Latin language of the template
     * header's character properties. The update constructor always uses the header.
     */
    private Locale locale;

    /**
     * Parallel by index to dataSourceNames: entry i is the provider whose variable name is
     * dataSourceNames[i], which is how the constructor and getDataSourceProvider pair them.
     */
    ArrayList dataSourceProviders = new ArrayList();

    // the optional name of the variable that points to this source.
    private ArrayList dataSourceNames = new ArrayList();

    private Document outputDocument;

    private DocHeader header;

    /**
     * Receives every element written to the output. Its depth, current list, table, row and cell
     * tell the handlers where they are in the output tree.
     */
    private ElementStack elementStack;

    /**
     * Set by visit from each tag's level. It is one below the tag's level for the tag types that
     * processTag treats as end tags, and the tag's own level for types 6, 8, 10, 21 and 24.
     * skipToLevelEnd also lowers it when it reaches an end at the skipped level.
     */
    private int bodyLevel = 0;

    /**
     * Non-null only when built through applyUpdates. While it is set, visit skips every tag type
     * outside the first group of its second switch, since no data source is loaded in that mode.
     */
    UdtUpdate[] updates;

    /**
     * Last command from the debug handler. An execute value of 0 aborts with DebugException, 1
     * stops at every tag, and 2 stops only at tags whose GUID is in the breakpoint list. It is
     * replaced after every breakpoint hit.
     */
    private DebugCommand debugCommand;

    private BaseTag debugTag;

    private EvsavoDocument debugDocument;

    private RemoveParaSetting paraRemoval;

    /**
     * Nesting counters for table-of-contents and index fields. Each is raised at the field start
     * and lowered at its matching ElementFieldEnd; while either is positive, visit writes tags out
     * as their text instead of applying them.
     */
    private int tocDepth = 0;

    private int indexDepth = 0;

    /**
     * Read once by the static block from expand.out.text; controls how appendText splits text.
     */
    private static TextModeSetting textMode;

    private static boolean ignoreImportHeader;

    /**
     * Set from select.test-classic. When true, prepareTag ignores value, evaluate and test
     * attributes and moves select attributes into the node instead.
     */
    private static boolean pictureMode;

    /**
     * This flag and the two after it follow the same pattern as the others in the static block: a
     * default is set first, and only the exact property value that differs from it flips it.
     */
    private static boolean useChildStyles;

    private static boolean checkForOleImages;

    private static boolean useParentFormat;

    private BaseTag lastTag;

    /**
     * Starts at 96 and is replaced by the integer in default.image.dpi when that property is set.
     * A non-numeric value makes Integer.parseInt throw NumberFormatException from the constructor.
     */
    private int imageDpi = 96;

    private static Logger log;

    private ElementSection section;

    private ElementWorksheet worksheet;

    private Map valueMap;

    /**
     * Shared by all appliers; emit uses it to give each copied _Toc bookmark a fresh numeric
     * suffix.
     */
    private static Random random;

    /**
     * Holds the end mark built for the last renamed _Toc bookmark, so the template's matching end
     * can be swapped for one that carries the new name.
     */
    private ElementMarkEnd pendingMarkEnd;

    /**
     * Cleared by visit after each applied tag.
     */
    private NamedElement pendingNamed;

    private DocumentPosition documentPosition = new DocumentPosition();

    private DocumentPosition alternatePosition = new DocumentPosition();

    /**
     * Points at documentPosition. visit pushes and pops the tag on it, and apply stamps it onto
     * TagException and DataSourceException so errors report where in the template they arose.
     */
    private DocumentPosition currentPosition = documentPosition;

    /**
     * Formats Date results in psuedoOut as year-month-day, a literal T, then hours, minutes,
     * seconds and milliseconds. Because it is an instance field, each applier has its own
     * formatter.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * The first RecorderDataSource among the providers, or null. processImport reads imports
     * directly when it is null, reads them through the recorder while it records, and takes them
     * from the recorder alone when it replays.
     */
    private RecorderDataSource recorder;

    private boolean handled = false;

    /**
     * Created only when the API tracks imports or a debug handler is present. Every use checks for
     * null, and apply hands the list to the report at the end.
     */
    private List importInfos;

    private List importStack = new ArrayList();

    /**
     * A bookmark opened but not yet closed; finish closes it with a matching ElementMarkEnd so the
     * output stays balanced.
     */
    private ElementMark pendingMark = null;

    /**
     * XML builders for the data file, created only when the data mode is non-zero: the writer's
     * root first, then one child per data source.
     */
    private ElementDeque builders;

    /**
     * Number of visits between timeout checks; see visit for the exact count.
     */
    private static int checkInterval;

    /**
     * Counts down in visit; it starts from checkInterval when the instance is created.
     */
    private int checkCounter = checkInterval;

    /**
     * Frames of open tags. Both constructors push one frame and finish pops it. Header blocks push
     * their own frame in handleElement, so tags opened in a header stay apart from the body.
     */
    private TagStack tagStack = new TagStack();

    private static String[] defaultNames;

    private static String[] defaultValues;

    /**
     * Runs once when the class loads. Each setting gets its default first, and a property then
     * overrides it. Every property value is lower-cased before it is compared, so TRUE and true
     * match alike.
     */
    static
    {
        textMode = TextModeSetting.TEXT_MODE_PARAGRAPH;
        ignoreImportHeader = true;
        pictureMode = false;
        useChildStyles = true;
        checkForOleImages = true;
        useParentFormat = false;
        log = Logger.getLogger(DataSourceApplier.class);
        random = new Random();
        checkInterval = 1000;

        // Only newline and ignore change the mode. paragraph, true and an empty value keep
        // TEXT_MODE_PARAGRAPH, and any other word also leaves the paragraph default set above. For
        // example, expand.out.text=NewLine lower-cases to newline and selects TEXT_MODE_LINEBREAK.
        final String mode = EvsavoReports.getProperty("expand.out.text", "paragraph").toLowerCase();
        if (mode != null && mode.length() != 0 && !mode.equals("paragraph") && !mode.equals("true"))
        {
            if (mode.equals("newline"))
            {
                textMode = TextModeSetting.TEXT_MODE_LINEBREAK;
                if (log.isInfoEnabled()) log.info("expand.out.text set to newline");
            }
            else if (mode.equals("ignore"))
            {
                textMode = TextModeSetting.TEXT_MODE_IGNORE;
                if (log.isInfoEnabled()) log.info("expand.out.text set to ignore");
            }
        }
        else
            textMode = TextModeSetting.TEXT_MODE_PARAGRAPH;

        // Only the value false, in any case, turns this off; any other value keeps the default
        // true. The same shape repeats for the properties below, each flipped only by the value
        // opposite to its default.
        final String importHeader = EvsavoReports.getProperty("ignore.import.header", "true").toLowerCase();
        if (importHeader != null && importHeader.equals("false"))
        {
            ignoreImportHeader = false;
            if (log.isInfoEnabled()) log.info("ignore.import.header set to false");
        }

        // select.test-classic switches on pictureMode, which changes how prepareTag reads tag
        // attributes.
        final String testClassic = EvsavoReports.getProperty("select.test-classic", "false").toLowerCase();
        if (testClassic != null && testClassic.equals("true"))
        {
            pictureMode = true;
            if (log.isInfoEnabled()) log.info("select.test-classic set to true");
        }

        final String childStyles = EvsavoReports.getProperty("import.use.child.styles", "true").toLowerCase();
        if (childStyles != null && childStyles.equals("false"))
        {
            useChildStyles = false;
            if (log.isInfoEnabled()) log.info("import.use.child.styles set to false");
        }

        final String oleImages = EvsavoReports.getProperty("check.for.ole.images", "true").toLowerCase();
        if (oleImages != null && oleImages.equals("false"))
        {
            checkForOleImages = false;
            if (log.isInfoEnabled()) log.info("check.for.ole.images set to false");
        }

        final String parentFormat = EvsavoReports.getProperty("use.parent.format", "false").toLowerCase();
        if (parentFormat != null && parentFormat.equals("true"))
        {
            useParentFormat = true;
            if (log.isInfoEnabled()) log.info("use.parent.format set to true");
        }

        defaultNames = new String[]{"", "", "", "", "", "", "", ""};
        defaultValues = new String[]{"", "", "", "", "", ""};
    }

    /**
     * constructor for this class
     *
     * @param providers   datasources to apply.
     * @param output      report being built.
     * @param names       list of datasource variable names.
     * @param api         interface to get to the Java API
     * @throws DataSourceException thrown on any error that will require the generation of output to stop.
     */
    public DataSourceApplier(final ArrayList providers, final Document output, final ArrayList names, final ProcessReportAPI api) throws DataSourceException
    {
        // Sets up the output side first: header, element stack and report. Then it sets up the
        // data side: the locale, one root node per provider, image DPI, import tracking, the first
        // tag frame, the recorder and, in data mode, the XML builders.
        this.valueMap = new HashMap();
        this.paraRemoval = RemoveParaSetting.REMOVE_NADA;
        this.outputDocument = output;

        this.header = outputDocument.getHeader();
        this.elementStack = new ElementStack(outputDocument);

        // The API is cast here and again below; the report methods used throughout come from
        // ProcessReport.
        this.report = (ProcessReport) api;
        this.dataSourceProviders = providers;
        this.dataSourceNames = names;

        // The API's locale wins; without an API the Latin language of the header's character
        // properties is used.
        if (api != null)
            this.locale = api.getLocale();
        else
            this.locale = header.getCharProps().getLang().getLatin().getValue();
        this.dataSources = new DataSourceStack();
        // Pairs provider i with name i. The names list must be at least as long as the providers
        // list, or get throws IndexOutOfBoundsException. The last provider's root ends on top of
        // the stack.
        for (int ii = 0; ii < this.dataSourceProviders.size(); ii++)
            this.dataSources.pushNode(((DataSourceProvider) dataSourceProviders.get(ii)).getRootNode(), (String) this.dataSourceNames.get(ii));

        // The property overrides the default of 96 for this applier.
        final String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0) imageDpi = Integer.parseInt(dpi);

        // Import details are gathered only when something will read them: an import-tracking API
        // or a debugger.
        if (api.isTrackImports() || (report.getDebugHandler() != null)) importInfos = new ArrayList();

        // start with an empty frame on the tag stack.
        tagStack.pushFrame(false);

        // the section of the output document.
        section = output.getHeader().getSection();

        // find a recorder in the set of datasource providers
        for (int ii = 0; ii < this.dataSourceProviders.size(); ii++)
        {
            // The break keeps the first recorder found; later recorders among the providers are
            // not used.
            if (this.dataSourceProviders.get(ii) instanceof RecorderDataSource)
            {
                recorder = (RecorderDataSource) this.dataSourceProviders.get(ii);
                break;
            }
        }

        // A non-zero data mode means a data file is written alongside the report. The deque starts
        // with the root builder and then gets one child per data-source name, so tag output lands
        // under its source's element.
        if (api.getDataMode() != 0)
        {
            builders = new ElementDeque();
            builders.add(((ProcessReport) api).getDataWriter().getRoot());
            for (int ii = 0; ii < dataSourceNames.size(); ii++)
            {
                // A name that is empty after StringUtil.nonNull becomes datasource. For names ["",
                // "orders"] the children are datasource and orders.
                String nm = StringUtil.nonNull((String) names.get(ii));
                if (nm.length() == 0) nm = "datasource";
                final XmlElementBuilder bl = ((ProcessReport) api).getDataWriter().getRoot().createChild(nm);
                builders.add(bl);
            }
        }
    }

    /**
     * constructor for this class - done if applying updates, not if applying a datasource.
     *
     * @param api     interface to get to the Java API
     * @param output  updated report from running the datasource.
     * @param updates list of updates to apply.
     */
    private DataSourceApplier(final ProcessReportAPI api, final Document output, final UdtUpdate[] updates)
    {
        // Used only by applyUpdates. It sets no providers and no names, so dataSources stays empty
        // and visit finds no tag whose data source is known. The locale always comes from the
        // header, and no recorder, import list or data builders are set up.
        this.updates = updates;
        this.valueMap = new HashMap();
        this.paraRemoval = RemoveParaSetting.REMOVE_NADA;
        this.outputDocument = output;

        this.header = outputDocument.getHeader();
        this.elementStack = new ElementStack(outputDocument);

        this.report = (ProcessReport) api;

        this.locale = header.getCharProps().getLang().getLatin().getValue();
        // Stays empty: updates are applied without any data source.
        this.dataSources = new DataSourceStack();

        final String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0) imageDpi = Integer.parseInt(dpi);

        // start with an empty frame on the tag stack.
        tagStack.pushFrame(false);

        // the section of the output document.
        section = output.getHeader().getSection();
    }

    /**
     * apply a datasource to a produce a document.
     *
     * @param providers  list of data source providers to use.
     * @param source     the source code of the XML document
     * @param names      list of datasource variable names.
     * @param api        Java API used.
     * @return the processed document
     * @throws TagException        if the tag tags or input datasource are incorrect.
     * @throws DataSourceException thrown on any error that will require the generation of output to stop.
     * @throws IOException         thrown on any error reading or writing the file.
     */
    public static Document apply(final ArrayList providers, final Document source, final ArrayList names, final ProcessReportAPI api) throws
            TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
    {
        // Validates the template, builds the output from the template header, runs every element
        // through visit, records the imports and closes up with finish, then validates the output.
        // Errors are stamped with the current template position and shown to a debugger before
        // being rethrown.
        if (log.isInfoEnabled()) log.info("Applying datasource '" + names + "' to document '" + source.getHeader().getTitle() + "'");

        // A malformed template is rejected before any output is built; the same validator runs on
        // the output at the end.
        DocumentValidator.validate(source);
        final Document output = new Document(source.getHeader());

        final DataSourceApplier builder = new DataSourceApplier(providers, output, names, api);

        // Debugger stuff
        if (((ProcessReport) api).getDebugHandler() != null)
        {
            // The debugger receives a copy of the template and the first provider's variable map.
            // A command whose execute value is 0 stops the run before the first element is
            // applied.
            builder.debugDocument = new EvsavoDocument(source);
            builder.debugCommand = ((ProcessReport) api).getDebugHandler().datasourceStart((DataSourceProvider) providers.get(0),
                    new DebugDatasourceState(DebugDatasourceState.Variable.factory(((DataSourceProvider) providers.get(0)).getMap())),
                    null, builder.debugDocument, null);
            if (builder.debugCommand.getExecute() == 0)
            {
                throw new DebugException(0);
            }
        }

        try
        {

            // Add each element to the empty document:
            for (ElementCursor cursor = new ElementCursor(source); cursor.hasNext(); )
            {
                final Element element = cursor.next();
                // accept dispatches to this applier's visit. A handler that consumed a whole tag
                // body returns a cursor positioned after it, so the loop continues from there
                // rather than from the next raw element.
                final ElementCursor newCursor = element.accept(builder, cursor, 0);
                // A null return keeps the current cursor.
                if (newCursor != null) cursor = newCursor;
            }
        }

        catch (final TagException te)
        {
            // Both catch blocks do the same work. They stamp the template position, let the
            // debugger show the tag, the template and the partial output, and rethrow so the
            // caller still sees the failure.
            te.setDocPos(builder.currentPosition);
            if (api != null)
            {
                if (((ProcessReport) api).getDebugHandler() != null)
                {
                    ((ProcessReport) api).getDebugHandler().exceptionHit(te,
                            new EvsavoDocument.Tag(builder.debugTag),
                            builder.debugDocument,
                            new EvsavoDocument(builder.outputDocument));
                }
            }
            throw te;
        }
        catch (final DataSourceException te)
        {
            te.setDocPos(builder.currentPosition);
            if (api != null)
            {
                if (((ProcessReport) api).getDebugHandler() != null)
                {
                    ((ProcessReport) api).getDebugHandler().exceptionHit(te,
                            new EvsavoDocument.Tag(builder.debugTag),
                            builder.debugDocument,
                            new EvsavoDocument(builder.outputDocument));
                }
            }
            throw te;
        }

        // save the list of imports included in this report.
        if (builder.importInfos != null) ((ProcessReport) api).addImportInfo(builder.importInfos);

        // finish runs only after the loop completes without an exception. It closes a pending
        // bookmark, the first tag frame and all data-source nodes.
        builder.finish();
        DocumentValidator.validate(output);
        return output;

    }

    /**
     * called whenever the builder comes across an element.
     */
    @Override
    public ElementCursor visit(final Element el, final ElementCursor ec, final int mode) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException
    {
        // This is a post-decrement, so the check fires when the counter was already 0 before this
        // call. From the initial 1000, visits 1 to 1000 count it down, and visit 1001 calls
        // checkTimeout and resets it. A check therefore runs once every 1001 elements.
        if (checkCounter-- <= 0)
        {
            report.checkTimeout();
            checkCounter = checkInterval;
        }

        // Nested fields each add one, so a TOC inside a TOC leaves tocDepth at 2 until both ends
        // are seen.
        if (el instanceof ElementFieldTOC)
        {
            tocDepth++;
        }
        else if (el instanceof ElementFieldIndex)
        {
            indexDepth++;
        }
        else if (el instanceof ElementFieldEnd)
        {
            // An end element knows its field, which decides whether the TOC counter or the index
            // counter drops.
            ElementField f = ((ElementFieldEnd) el).getField();
            if (f instanceof ElementFieldTOC)
            {
                tocDepth--;
            }
            else if (f instanceof ElementFieldIndex)
            {
                indexDepth--;
            }
        }
        // For a Tagged element, its getTag() replaces the BaseTag cast, so an element that is both
        // uses getTag(). Elements with no tag are copied straight through.
        BaseTag tag = (el instanceof BaseTag ? (BaseTag) el : null);
        if (el instanceof Tagged) tag = ((Tagged) el).getTag();
        if (tag == null) return passThrough(el, ec);

        // tags inside a TOC or index field are written out as text.
        if (tocDepth > 0 || indexDepth > 0) return passThrough(new ElementText(tag.safeToText()), ec);

        // Each return below pops this push again, keeping the position's tag stack in step with
        // the tags being applied.
        lastTag = tag;
        currentPosition.pushTagStack(tag);

        // prepareTag may move value, evaluate, test or select attributes into the tag's node, so
        // everything after this works on the rewritten tag.
        final BaseTag tagInfo = prepareTag(tag);
        // True when the tag names one of this applier's data sources; tags naming any other source
        // are skipped further down.
        final boolean isSource = (dataSourceProviders != null && dataSourceNames.contains(tagInfo.getDatasource()));

        // Get the current body level:
        switch (tagInfo.getXmlType())
        {
            // These five types, which processTag treats as end tags, leave the body one level
            // below the tag; the group-opening types below keep the body at the tag's level. A
            // level-3 end tag sets bodyLevel to 2, and a level-3 for-each sets it to 3.
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                bodyLevel = tagInfo.getLevel() - 1;
                break;
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                bodyLevel = tagInfo.getLevel();
                break;
        }

        // Types 1, 23 and the end types always proceed unless the enclosing tag is skipping its
        // body. Every other type proceeds only when it has a known data source and no updates are
        // being applied.
        switch (tagInfo.getXmlType())
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 25:
                // don't even get started if the enclosing tag is skipping its contents
                if (tagStack.currentTag().isSkipping())
                {
                    // End types close the enclosing skipped frame here, because that frame was
                    // begun with skipping set. Types 1 and 23 are skipped without ending a tag.
                    if (tagInfo.getXmlType() != 1 && tagInfo.getXmlType() != 23) tagStack.endTag();
                    currentPosition.popTagStack();
                    return skipElement(ec, el, true);
                }
                break;
            default:
                // the tag is applied only when a data source exists for it and no updates are applied.
                if (updates == null && isSource)
                    break;
                // a skipped tag that opens a group still needs its begin to balance the end.
                switch (tagInfo.getXmlType())
                {
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 24:
                        // A skipped group opener still begins a frame marked as skipping. The
                        // elements up to its end are then skipped by the branch above, and the end
                        // tag that arrives there ends this frame. Without this begin, that end
                        // would close the enclosing frame instead.
                        tagStack.beginTag(tagInfo, true);
                        break;
                }
                currentPosition.popTagStack();
                return skipElement(ec, el, true);
        }

        // Validation and the data source's approve/deny/modify pass run once per tag object; the
        // flag stops loop replays from repeating them.
        if (!tagInfo.isValidated())
        {
            dataSourceFor(tagInfo.getDatasource()).validateTag(tagInfo);
            dataSourceFor(tagInfo.getDatasource()).approveDenyModifySelect(tagInfo);
            tagInfo.setValidated(true);
        }

        if (log.isDebugEnabled()) log.debug("Applying tag " + AttributeParser.decodeEntities(tagInfo.toText()));

        // Debugger stuff
        if (report.getDebugHandler() != null)
        {
            // With a debug handler, each applied tag becomes the tag shown on a stop; apply also
            // reports this tag when an exception escapes.
            debugTag = lastTag;
            Checks.check(report.getDebugHandler().isPaused());
            // An execute value of 1, or a paused handler, stops at every tag. A value of 2 stops
            // only when the tag's GUID is in the breakpoint list, compared with == in the loop
            // below.
            boolean execute = (debugCommand.getExecute() == 1) || report.getDebugHandler().isPaused();

            // with no instruction to stop, stop anyway when this tag has a breakpoint
            if (!execute &&
                    (debugCommand.getBreakpointGuids() != null) &&
                    (debugCommand.getExecute() == 2))
            {
                for (int ii = 0; ii < debugCommand.getBreakpointGuids().length; ii++)
                {
                    if (debugCommand.getBreakpointGuids()[ii] == lastTag.getGuid())
                    {
                        execute = true;
                        break;
                    }
                }
            }

            if (execute)
            {
                Checks.check(importStack.size() != 0);
                // importNames gets true only when no import is open. When one is open, it lists
                // the file names held at the innermost entry of importStack.
                final String[] importNames = importNames(importStack.size() == 0);

                debugCommand = report.getDebugHandler().datasourceBreakpointHit(
                        dataSources.findNode(tagInfo.getDatasource()).getDatasourceState(dataSources.toArray()),
                        importNames,
                        new EvsavoDocument.Tag(lastTag),
                        debugDocument,
                        new EvsavoDocument(outputDocument));
                // The reply replaces debugCommand, so the next tag sees the new execute mode; a
                // value of 0 ends the run.
                if (debugCommand.getExecute() == 0)
                {
                    throw new DebugException(0);
                }
            }
        }

        // if the application tries to access the tags, let'm have'm
        if (report.getEventHandler() != null)
        {
            // An event handler may replace a tag's attributes by returning a new map; null leaves
            // them unchanged.
            final Map newAttr = report.getEventHandler().processTag(tagInfo.getXmlType(), tagInfo.getAttributes());
            if (newAttr != null)
            {
                // Copying first matters when the handler returns the tag's own attribute map:
                // clearing that map before copying would also empty the source of the copy.
                final Map newOne = new HashMap();
                newOne.putAll(newAttr);
                tagInfo.getAttributes().clear();
                tagInfo.getAttributes().putAll(newOne);
            }
        }

        // applyTag does the real work and returns the cursor to continue from. The position pop
        // comes after it, so tags applied inside it see this tag on the position stack.
        final ElementCursor newEc = applyTag(el, ec, mode, tagInfo);
        currentPosition.popTagStack();

        // reset so that the next named object is not confused with the pending one.
        pendingNamed = null;
        return newEc;

    }

    /**
     * finish up the building of the document back at the end.
     *
     * @throws net.evsavo.tags.TagException         if the tag tags or input datasource are incorrect.
     * @throws net.evsavo.env.DataSourceException if the input datasource was invalid.
     */
    public void finish() throws TagException, DataSourceException
    {
        // Handle trailing tags:
        if (pendingMark != null)
        {
            // A bookmark still open at the end of the template gets its end mark here, through
            // skipElement, before the frames and nodes are torn down.
            skipElement(null, new ElementMarkEnd((pendingMark)), true);
            pendingMark = null;
        }

        // Matches the frame pushed in the constructor.
        tagStack.popFrame();
        // finish a data source.
        for (int i = dataSources.size() - 1; i >= 0; i--)
        {
            // Closes nodes from the top down, so inner nodes close before the roots beneath them.
            dataSources.getNode(i).close();
        }

        if (log.isDebugEnabled()) log.debug("Successfully completed applying datasource to document " + header.getTitle());
    }

    /**
     * apply update to a document.
     *
     * @param api         Java API to access classes if needed.
     * @param rpt         document to update.
     * @param updates     list of updates to apply.
     * @return updated document.
     * @throws DataSourceException thrown on any error that will require the generation of output to stop.
     * @throws IOException         thrown on any error reading or writing the file.
     * @throws TagException        if the tag tags or input datasource are incorrect.
     */
    public static Document applyUpdates(final ProcessReportAPI api, final Document rpt,
                                        final UdtUpdate[] updates) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException
    {
        // Runs an already produced report through a second applier that has the updates but no
        // data sources, so tags with a data source are skipped. Unlike apply, it does no
        // validation, no debugger handling and no position stamping on errors.
        final Document updated = new Document(rpt.getHeader());
        // Get a builder to parse the doc we will be constructing as we process the template doc:

        final DataSourceApplier builder = new DataSourceApplier(api, updated, updates);

        // Add each element to the empty document:
        for (ElementCursor cursor = new ElementCursor(rpt); cursor.hasNext(); )
        {
            final Element element = cursor.next();
            // The returned cursor replaces the current one directly, without the null check that
            // apply makes.
            cursor = element.accept(builder, cursor, 0);
        }

        builder.finish();

        return updated;
    }

    /**
     * create an array of all the file names in the import info. Used by the debugger.
     *
     * @param isMain If true, then it is just the main document and no subtags.
     * @return an array of all the file names in the import info.
     */
    private String[] importNames(final boolean isMain)
    {
        // Reads the file name of each ImportInfo in the chosen list: the top-level importInfos
        // when isMain is true, otherwise the innermost list on importStack.
        Checks.check(!isMain);
        final List impInfos = (isMain ? importInfos : (List) importStack.get(importStack.size() - 1));
        final String[] names = new String[impInfos.size()];
        for (int ii = 0; ii < impInfos.size(); ii++)
            names[ii] = ((ImportInfo) impInfos.get(ii)).getFilename();
        return names;
    }

    /**
     * Some tag types need their value, evaluate/test or select attribute turned into the tag's node
     * before they can be applied.
     */
    private BaseTag prepareTag(final BaseTag tagInfo) throws DataSourceException
    {

        // Only types 8, 9, 10, 12 and 14, which processTag casts to If, Import, Link, Out and Set
        // tags, are rewritten. For them the value, evaluate/test and select/url attributes are
        // tried in that order, and the first one present wins. The attribute that was read is then
        // removed from the map.
        String val;
        switch (tagInfo.getXmlType())
        {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                if (tagInfo.containsAttribute("value") && !pictureMode)
                {
                    val = tagInfo.getAttribute("value");
                    // A value is a literal, marked by a leading quote that is added only when
                    // missing. value=Total becomes node 'Total, and value='Total is kept as it is.
                    if (!val.startsWith("'")) val = "'" + val;
                    tagInfo.getAttributes().remove("value");
                    tagInfo.setNode(val);
                }
                else if ((tagInfo.containsAttribute("evaluate") || tagInfo.containsAttribute("test")) && !pictureMode)
                {
                    // evaluate wins over test when both are present. The expression gets a leading
                    // =, so evaluate=a+b becomes node =a+b.
                    final String atName = tagInfo.containsAttribute("evaluate") ? "evaluate" : "test";
                    final String sel = tagInfo.getAttribute(atName);
                    if (!sel.startsWith("=")) val = "=" + sel;
                    else
                    {
                        val = sel;
                        Checks.trap();
                    }
                    tagInfo.getAttributes().remove(atName);
                    tagInfo.setNode(val);
                }
                else if (tagInfo.containsAttribute("select") || tagInfo.containsAttribute("url"))
                {
                    // Outside pictureMode, a select or url that does not begin with a quote or =
                    // stays as an attribute, and the node is left alone.
                    final String atName = tagInfo.containsAttribute("select") ? "select" : "url";
                    final String sel = tagInfo.getAttribute(atName);
                    if (!sel.startsWith("'") && !sel.startsWith("="))
                    {
                        val = sel;
                        // In pictureMode the select moves into the node, prefixed with ! when the
                        // data source reports a non-zero query mode for it. The select attribute
                        // is removed even when the url attribute was the one read.
                        if(pictureMode)
                        {
                            if(dataSourceFor(tagInfo.getDatasource()).getQueryMode(sel, tagInfo) != 0)
                                val = "!" + val;
                            tagInfo.getAttributes().remove("select");
                            tagInfo.setNode(val);
                        }
                    }
                }
                break;
        }
        return tagInfo;
    }


    private DocHeader document;
    /**
     * The form field being filled, if any. processTag routes a for-each into a ChoiceFormField's
     * list, an if into a CheckableElement's checked state and an out into a TextFormField's
     * default text, each only when the tag's nickname matches the field name. handleElement clears
     * it at sections and header boundaries.
     */
    private NamedElement currentNamed;
    private List formulaList;
    ArrayList pending = new ArrayList<>();
    /**
     * A bookmark opened for a select; handleElement closes it before the first element that is
     * neither type 3 nor type 9.
     */
    private ElementMark selectMark = null;
    /**
     * Body positions are kept in mainPosition and header positions in clearPosition.
     * activePosition points at one of them, and handleElement switches it at header begin and end.
     */
    private DocumentPosition mainPosition = new DocumentPosition();
    private DocumentPosition clearPosition = new DocumentPosition();
    /** Where we are currently in the template. */
    private DocumentPosition activePosition = mainPosition;
    private ElementMarkEnd lastMarkEnd;
    private Map metaMap;
    /** UDT template updates. null if there are none. */
    UdtUpdate[] udtUpdates;
    private ArrayList absList = new ArrayList<>();
    /**
     * Passed as applyFirstParaStyle to processRtfInclude for every include, in addition to each
     * tag's use-parent-format attribute.
     */
    private static boolean adjustForImport;
    /**
     * Empty marker pushed onto the cursor at each table begin in handleElement.
     */
    private class TableData {}
      /**
       * Handles one non-tag element. It first replaces a bookmark or content control whose GUID
       * has a UDT update with that update's document, then closes a pending select mark. Next it
       * updates the active position for breaks, cells, rows, tables, sections, headers and imports
       * and drops a hidden paragraph pair, and finally it outputs the element.
       */
      private ElementCursor handleElement(Element element, ElementCursor c_) throws
              TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {

          // a bookmark or content control with a matching UDT update is replaced by the update's file
          if(udtUpdates != null){
              byte[] file = null;
              int parentElementMode = 1;

              ElementMark em = null;
              ElementContentControl ecc = null;

              // Bookmark names carry the GUID as their last 32 characters, without hyphens; a name
              // shorter than 32 characters makes substring throw.
              if(element instanceof ElementMark && ((ElementMark)element).getName().startsWith("_UDT")) {
                  String udtGuid = ((ElementMark) element).getName();
                  // Hyphens go in from the highest offset down, so earlier inserts do not shift
                  // later positions. The suffix aaaaaaaabbbbccccddddeeeeeeeeeeee becomes
                  // aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee, which is then compared with each
                  // update's GUID, ignoring case.
                  StringBuffer guid = new StringBuffer(udtGuid.substring(udtGuid.length() - 32, udtGuid.length()));
                  guid.insert(20, '-');
                  guid.insert(16, '-');
                  guid.insert(12, '-');
                  guid.insert(8, '-');
                  String swapGuid = guid.toString();

                  // if udt update list has bookmark update it
                  for(int i = 0; i < udtUpdates.length; i++)
                      if(udtUpdates[i].getGuid().compareToIgnoreCase(swapGuid) == 0){
                          // The first matching update wins; its Doclet bytes replace the
                          // bookmark's content.
                          em = (ElementMark) element;
                          file = ((UdtUpdate.Doclet)udtUpdates[i]).getFile();
                          break;
                      }
              } else if(element instanceof ElementContentControl && ((ElementContentControl)element).isUdtFrame()){
                  // Content controls expose their GUID directly. Mode 2 imports with trim mode 1
                  // and any other mode with trim mode 0, while bookmarks keep the default of 1.
                  String udtGuid = ((ElementContentControl)element).getUdtGuid();

                  // if udt update list has content control update it
                  for(int i = 0; i < udtUpdates.length; i++)
                      if(udtUpdates[i].getGuid().compareToIgnoreCase(udtGuid) == 0){
                          ecc = (ElementContentControl)element;
                          file = ((UdtUpdate.Doclet)udtUpdates[i]).getFile();
                          parentElementMode = ecc.getMode() == 2 ? 1 : 0;
                          break;
                      }
              }

              // udtUpdates is cleared while the replacement runs, so content inside the inserted
              // document cannot trigger another replacement; it is restored afterwards.
              if(file != null) {
                  UdtUpdate[] saveUdtUpdates = udtUpdates;
                  udtUpdates = null;
                  // The bookmark start or content-control start is written first, so the inserted
                  // document lands inside it.
                  outputElement(c_, element, true);
                  {
                      InputStream is = new ByteArrayInputStream(file);
                      // The update's bytes are imported like a template but with no name, so no
                      // import markers are added around them.
                      processRtfInclude(c_, null, is, parentElementMode, null, null, adjustForImport, "");
                      is.close();

                      // skip the bookmark or content control and its content
                      if(em != null)
                          do{
                              // Skips the old content up to the matching end, stopping if the
                              // input runs out. element is left on that end, and the outputElement
                              // call at the bottom writes it, closing the marker pair around the
                              // new content.
                              if(!c_.hasNext())
                                  break;
                              element = c_.next();
                          } while (!(element instanceof ElementMarkEnd) || !((ElementMarkEnd)element).isMatch(em));
                      else if(ecc != null)
                          do{
                              if(!c_.hasNext())
                                  break;
                              element = c_.next();
                          } while (!(element instanceof ElementContentControlEnd) || !((ElementContentControlEnd)element).isMatch(ecc));

                      // skip all the actual data we replaced
                      while(c_.visibleDepth() > elementStack.depth()) {
                          // Any remaining elements deeper than the output stack belong to the
                          // replaced content and are consumed without output.
                          if(!c_.hasNext())
                              break;
                          c_.next();
                      }
                  }
                  udtUpdates = saveUdtUpdates;
              }
          }

          // close the pending select mark
          if(selectMark != null && element.getType() != 3 && element.getType() != 9) {
              // The end mark goes out through outputElement, and its returned cursor continues the
              // walk.
              c_ = outputElement(c_, new ElementMarkEnd(selectMark), true);

              selectMark = null;
          }


          // Tracks where in the template this element sits, for error positions. Paragraph and
          // table numbers count on the active position, and header content uses a separate
          // position.
          switch (element.getType()) {
              case 1: // break
                  if(((ElementBreak) element).getBreak() == 1)
                      activePosition.incrementParaNumber();
                  break;
              case 2:
                  // A cell entered while the position has fewer open tables than the cursor first
                  // opens a table level on the position, then moves to the next cell.
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  activePosition.getTableOn().nextCell();
                  break;
              case 6: // paragraph
                  activePosition.incrementParaNumber();
                  break;
              case 9: // text
                  activePosition.addParaTextOn(((ElementText) element).getText());
                  break;
              case 15: // table begin
                  // on the main document, new tables increment position
                  if(c_.countTables() == 1)
                      activePosition.incrementTableNumber();
                  // Only top-level tables advance the table number; nested tables get a new level
                  // on the position stack instead.
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  // TableData marks the table on the cursor's stack.
                  c_.addToTop(new TableData());
                  break;
              case 16:
                  if(activePosition.getTableDepth() < c_.countTables())
                      activePosition.pushTableStack();
                  activePosition.getTableOn().nextRow();
                  break;
              case 17: // table end
                  // A table end closes the position's table level only when the position is at
                  // least as deep as the cursor.
                  if(activePosition.getTableDepth() >= c_.countTables())
                      activePosition.popTableStack();
                  break;
              case 20: // section
                  activePosition.incrementSectionNumber();
                  currentNamed = null;
                  break;
              case 21: // header begin
                  // Header content gets a restarted position and its own tag frame. The header end
                  // swaps back to the body position and pops that frame, so tags cannot span a
                  // header boundary.
                  clearPosition.restartHeader();
                  activePosition = clearPosition;
                  tagStack.pushFrame(false);
                  currentNamed = null;
                  break;
              case 22: // header end
                  activePosition = mainPosition;
                  tagStack.popFrame();
                  currentNamed = null;
                  break;
              case 36: // import start
                  // Imports push and pop on the active position, so errors name the imported file.
                  activePosition.pushImportStack((ElementImportStart) element);
                  break;
              case 37: // import end
                  activePosition.popImportStack();
                  break;
              default:
                  break;
          }

          // Each paragraph uses up the pending removal request. With REMOVE_YES and a list ending
          // in a paragraph followed by a character element, both are popped and the frame forgets
          // its paragraph; the flag then returns to REMOVE_NADA whatever happened.
          if(element instanceof ElementPara){
              // drop a trailing paragraph followed by a single character
              if(removeParaSetting == RemoveParaSetting.REMOVE_YES && elementStack.currentList().size() >= 2 && elementStack.currentList().peekLast() instanceof ElementChar &&
                      elementStack.currentList().get(elementStack.currentList().size() - 2) instanceof ElementPara) {
                  elementStack.currentList().popLast();
                  elementStack.currentList().popLast();
                  tagStack.currentFrame().setPara((ElementPara)null);
              }
              removeParaSetting = RemoveParaSetting.REMOVE_NADA;
          }

        // Every element that reaches here, including a UDT end marker, goes through outputElement,
        // and the caller continues from the cursor it returns.
        return outputElement(c_, element, true);
    }
  /**
   * Dispatches an applied tag to its handler by XML type; a type without a case raises
   * TagException 13. Types 6, 8 and 12 first check whether a form field being filled matches the
   * tag's nickname.
   */
  private ElementCursor processTag(Element element, ElementCursor c_, int frameDepth, BaseTag op) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
      switch(op.getXmlType()) {
          case 1:
              return processBaseTag(c_, op);
          case 2:
          case 3:
          case 4:
          case 22:
          case 25:
              return processEndTag(c_, op, frameDepth);

          case 6: {
              // A for-each whose nickname matches the ChoiceFormField being filled writes no rows
              // into the document. Instead it collects one list entry per row and stores them on
              // the field.
              ForEachTag fet = (ForEachTag) op;
              // if we are processing a choice form field, the loop fills its list entries
              if(currentNamed instanceof ChoiceFormField) {
                  ChoiceFormField field = (ChoiceFormField) currentNamed;
                  // make sure this 'for' tag matches current form field
                  if(field.getName().equals(op.getAttribute("nickname"))) {
                      // add a break that marks where the loop output starts
                      elementStack.addElement(new ElementBreak(1));
                      String[] list;
                      {
                          List list1 = new ArrayList<>();
                          // The iterator walks the rows. Each row node is pushed under the tag's
                          // data-source name while the body is re-run, then popped and closed.
                          DataSourceIterator anIter = dataSources.findNode(op.getDatasource()).iterator(fet, dataSources.toArray());
                          tagStack.beginForEachTag(fet, false, false);
                          int fno = fet.getLevel();
                          while(anIter.hasNext()) {
                              // get record in iterator, push to dataset
                              DataSourceNode dataSource2 = (DataSourceNode) anIter.next();
                              dataSources.pushNode(dataSource2, op.getDatasource());
                              // recurse...
                              {
                                  // Each row walks a fresh copy of the cursor, so the original
                                  // stays at the loop start for the next row and for the skip at
                                  // the end. Only BaseTag elements are applied; plain elements of
                                  // the body are passed over.
                                  ElementCursor dIter = c_.copy();
                                  while((dIter != null) && dIter.hasNext()) {
                                      Element el2 = (Element) dIter.next();
                                      if(el2 instanceof BaseTag)
                                          dIter = el2.accept(this, dIter, fno);
                                  }
                              }
                              // pop context
                              dataSources.popNode();
                              dataSource2.close();
                              // concatenate the text written for this row, back to the break, into one list entry
                              StringBuffer dataString = new StringBuffer();
                              // Collects the row's text back to the break element. Each step reads
                              // the current element, prepends its text and calls currentParent. If
                              // a row wrote ElementText "New " and then "York", the entry reads
                              // "New York".
                              while(elementStack.currentList().size() > 0) {
                                  Element mote = (Element) elementStack.currentElement();
                                  if(mote instanceof ElementBreak) {
                                      break;
                                  } else if(mote instanceof ElementText) {
                                      dataString.insert(0,((ElementText)mote).getText());
                                  }
                                  elementStack.currentParent();
                              }
                              // Rows that produce no text add no entry.
                              if(dataString.length() > 0)
                                  list1.add(dataString.toString());
                          }
                          // The loop's frame ends after the last row.
                          tagStack.endTag();
                          anIter.close();
                          // remove the break
                          elementStack.currentParent();
                          // The collected entries are handed to the field as an array.
                          list = (String[]) list1.toArray(new String[list1.size()]);

                          // transfer list to ChoiceFormField
                          field.setListEntries(list);
                          // skip to the tag that ends the loop
                          while(c_.hasNext()) {
                              // Moves the real cursor to this loop's end tag (type 2 at the loop's
                              // level), consumes it and returns there, so the outer walk does not
                              // apply the body a second time.
                              Element ce = (Element) c_.next();
                              BaseTag ct = ce instanceof BaseTag ? (BaseTag) ce : null;
                              if(ce instanceof Tagged)
                                  ct = ((Tagged) ce).getTag();
                              if((ct != null) && (ct.getXmlType() == 2) && (ct.getLevel() == fno)) {
                                  consumeEndTag(c_);
                                  anIter.close();
                                  return c_;
                              }
                          }
                      }
                      // Reached only when the input runs out before the end tag is found.
                      Checks.fail();
                      return c_;
                  }
              }
              return processForEach(c_, fet);
          }
          case 8: {
              // if we are processing a form, only add them if this group TAG matches this form tag
              if(currentNamed instanceof CheckableElement) {
                  // A matching if tag sets the checkbox's checked state from its condition and
                  // skips its body instead of writing it.
                  CheckableElement field = (CheckableElement) currentNamed;
                  // make sure this 'if' tag matches current form field
                  if(field.getName().equals(op.getAttribute("nickname"))) {
                      boolean ret = dataSources.findNode(op.getDatasource()).isIf((IfTag) op, dataSources.toArray(), getMacroState());
                      ElementCursor c_2 = skipTagContent(op, c_, false);
                      field.setChecked(ret);
                      return c_2;
                  }
              }
              return processIf(c_, (IfTag) op);  // process normally
          }

          case 9:
              return processImport(c_, (ImportTag) op);

          case 10:
              return processLink(c_, (LinkTag) op);

          case 11:
              return processQuery(c_, (QueryTag) op);

          case 12:{
              // An out tag whose nickname matches the TextFormField being filled writes its value
              // as the field's default text rather than as document text.
              TextFormField textFormField = null;
              if(currentNamed instanceof TextFormField) {
                      textFormField = (TextFormField) currentNamed;
              }
              // if we are processing a form, only set this field if this out tag matches this form tag
              if(textFormField != null && textFormField.getName().equals(op.getAttribute("nickname"))) {
                  // save template setting for default text entry
                  String defaultText = "";
                  // Whatever text element ends the current list before the tag runs is the
                  // template's own default text.
                  Object templateEntry = elementStack.currentList().peekLast();
                  if(templateEntry instanceof ElementText)
                      defaultText = ((ElementText)templateEntry).getText();
                  // process field normally
                  ElementCursor saveDP = processOut(c_, (OutTag) op);
                  Element elementText = elementStack.currentList().peekLast();
                  if(elementText instanceof ElementText) {
                      ElementText out = (ElementText) elementText;
                      // if was a template option text show just the change here
                      if(defaultText.length() > 0 && out.getText().startsWith(defaultText)) {
                          // When the new text extends the template text, the field gets only the
                          // added part and the element is cut back: template "Name: " and output
                          // "Name: Ann" give default text "Ann" and leave "Name: " in the element.
                          // Otherwise the whole output becomes the default and the element is
                          // removed.
                          textFormField.setDefaultText(out.getText().substring(defaultText.length()));
                          out.setText(out.getText().substring(0, defaultText.length()));
                      } else {
                          textFormField.setDefaultText(out.getText());
                          elementStack.currentList().popLast();
                      }
                  } else
                      Checks.fail();
                  return saveDP;
              } else {
                  // Out tags of type BITMAP become pictures; TEMPLATE and include types import a
                  // document.
                  if(op.getAttribute("type").equals("BITMAP")) {
                      return processBitmap(c_, (OutTag) op);
                  } else if(op.getAttribute("type").equals("TEMPLATE") || isIncludeType(op.getAttribute("type"))) {
                      Checks.verify(!op.getAttribute("type").equals("TEMPLATE"));
                      // The data source returns the stream and an encoding, which is passed on as
                      // the load options of processRtfInclude.
                      InputDataContainer rdata = dataSources.findNode(op.getDatasource()).getOutStream((OutTag) op, dataSources.toArray(), getMacroState());
                      InputStream stm = rdata.getInputStream();
                      String dirName = rdata.getEncoding();

                      String temp = null;
                      // temp is non-null only when the stream has bytes available. Without a
                      // display attribute, an empty result uses notEmpty and hides the tag, while
                      // a result with data uses an empty display, which always shows.
                      if(stm != null && stm.available() != 0)
                          temp = "fake";

                      // A null from applyDisplay means show: addTagOutput records the tag, then
                      // the stream is imported.
                      if(applyDisplay(op.containsAttribute("display") ? op.getAttribute("display") : temp == null ? "notEmpty" : "", temp, c_, op.getDatasource()) == null) {
                          addTagOutput(op, null);
                          // The include uses trim mode 2 (leading empty paragraphs and, for
                          // non-DOCX templates, trailing ones) and no break attributes.
                          return processRtfInclude(c_, null, stm, 2, null, dirName,
                                  op.getAttribute("use-parent-format").equals("true") || adjustForImport, op.getDatasource());
                      }
                      return c_;
                  }
                  return processOut(c_, (OutTag) op);
              }
          }

          case 14:
              return processSet(c_, (SetTag) op);

          case 15: {
              return processChart(c_, (ChartTag) op, element instanceof ElementChart ? (ElementChart) element : null);
          }

          case 20:
              return processGauge(c_, (GaugeTag) op);

          case 21:
              return processSwitch(c_, (SwitchTag) op);

          case 23:
              return processCase(c_, (CaseTag) op);

          case 24:
              return processDrillDown(c_, (DrillDownTag) op);

          case 26:
              return processBookmark(c_, (BookmarkTag) op);

          default:
              // Any XML type not listed is an error.
              throw new TagException(13, "tag type: " + op.getXmlType(), op);
      }
  }
    /**
     * Checked and reset by handleElement at each paragraph.
     */
    private RemoveParaSetting removeParaSetting;
    private BaseTag childTag;
    /**
     * When non-zero, cell copies made by wrapCell are marked fake.
     */
    private int bodyDepth = 0;
    private int importInfoDepth = 0;

    private ArrayList pendingElements = new ArrayList();
    /**
     * The data-source stack that most tag handlers query. It is a separate field from dataSources,
     * which the switch and loop handlers use.
     */
    private DataSourceStack dataSourceStack;
    private ProcessReport processReport;
    /**
     * emit replaces this with each copied section and each copied worksheet, so headers and page
     * breaks apply to the latest one written.
     */
    private ElementSection currentSection;
    private ElementWorksheet currentWorksheet;
    private int count = 0;
    private static Logger logger;
    private NamedElement namedElement;
    /**
     * Set at a table begin when the last template row is a for-each leftover, and used at the
     * table end to delete that row.
     */
    private boolean lastRowIsMarker = false;
    private List pendingFormats = new ArrayList();
    /**
     * Moves the text buffered on the current frame into one ElementText and clears the buffer, so
     * it is written once.
     */
    private void flushText() {
        String text = tagStack.currentFrame().getText();
        if (text != null && text.length() > 0) {
            tagStack.currentFrame().clearText();
            elementStack.addElement(new ElementText(text));
        }
    }
    /**
     * Writes one element into the output, first flushing buffered text when asked. Most element
     * types are duplicated before being added, so the cached template elements keep their state
     * for later loop passes. Some types also update table, section, list or bookmark state on the
     * way.
     */
    private ElementCursor emit(ElementCursor cursor, Element e, boolean bFlushText) {
        // After a frame reset, a table begin equal to the table just written continues that table
        // instead of starting a new one.
        if (tagStack.currentTag() != null && tagStack.currentTag().getNeedsReset()) {
            tagStack.currentTag().setNeedsReset(false);

            if (e.getType() == 15) {
                Element element = elementStack.currentElement();
                if (element != null && element instanceof ElementTable && e.equals(element)) {
                    // the current table again -- continue it.
                    elementStack.addTable((ElementTable) element);
                    return cursor;
                }
            }
        }
        if (bFlushText)
            flushText();
        switch (e.getType()) {
            case 2:
                // In a worksheet, a cell whose template column differs from the next free column
                // of the output row gets its width recomputed from the columns it spans.
                boolean bSetWidth = false;
                if (currentWorksheet != null) {
                    // the cell is not at the row's next column, so its width is set from the columns it spans.
                    bSetWidth = cursor.topColumn() != elementStack.currentRow().getNumCells();
                }
                e = copyCell(e, bSetWidth);

                if (bSetWidth) {
                    ElementCell cell = (ElementCell) e;
                    // the width of the cell is the sum of the columns it spans -- so set it to that.
                    int col = elementStack.currentRow().getColIndex(elementStack.currentRow().getNumCells());
                    int colEnd = col + cell.getNumHorzMerge();

                    // The width is summed only when the span ends inside the sheet. For column
                    // widths [50, 100, 200, 300, 400], column 2 and a merge of 2 give colEnd 4 and
                    // a width of 200 + 300 = 500, set both as the width value and in twips.
                    if (colEnd < currentWorksheet.getNumCols()) {
                        int i, width = 0;
                        for (i = col; i < colEnd; i++) {
                            if (i >= currentWorksheet.getNumCols()) {
                                Checks.flag();
                                break;
                            }
                            ElementWorksheet.ColWidth c = currentWorksheet.getCol(i);
                            width += c.getWidth();
                        }
                        cell.getProps().getWidth().getWidth().setValue(width);
                        cell.getProps().getWidth().setWidthTwips(width);
                    }
                }
                // Starting a cell clears any text buffered on the frame, so it does not leak into
                // the new cell.
                tagStack.currentFrame().clearText();
                break;

            case 3:
                // Character elements are deduplicated: one equal to the current one is dropped,
                // and a different one replaces the current one.
                Element current = elementStack.currentElement();

                if (current instanceof ElementChar) {
                    if (current.equals(e))
                        return cursor;
                    elementStack.currentParent();
                }

                // With no open container on the cursor and the output near the top level, a
                // character element has nothing to apply to and is dropped.
                if (cursor.topFrameObject() == null && elementStack.depth() < 2) {
                    Checks.flag();
                    return cursor;
                }
                // The frame keeps the current character properties for the text that follows.
                tagStack.currentFrame().appendChar((ElementChar) e);

                break;

            case 9:
                // The frame's copy of the text is kept only when debug logging is on.
                if (logger.isDebugEnabled())
                    tagStack.currentFrame().appendText(((ElementText) e).getText());
                current = elementStack.currentElement();
                // Consecutive text is merged into the current text element, so nothing new is
                // added.
                if (current instanceof ElementText) {
                    ((ElementText) current).append(((ElementText) e).getText());
                    return cursor;
                }

                // a cell holding more than just its text loses its typed value.
                if (elementStack.isCurrentBoundary()) {
                    // A cell whose body grows past paragraph, character and text no longer holds a
                    // single value. More than three elements, or a third that is not text, clears
                    // the cell value and sets cell type 0.
                    ElementCell cell = elementStack.currentCell();
                    if (cell.getBody().size() > 3 || (cell.getBody().size() == 3 && ((Element) cell.getBody().get(2)).getType() != 9)) {
                        cell.setValue(null);
                        cell.setCellType(0);
                    }
                }
                e = e.dup(false);
                break;

            case 6: {
                // Paragraph index bookkeeping happens only when debug logging is on.
                if (logger.isDebugEnabled()) {
                    logger.debug("Completed paragraph " + tagStack.currentFrame().getParagraphIndex());
                    tagStack.currentFrame().resetParagraph();
                }

                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);

                // The copy becomes the frame's current paragraph and points at the output header.
                tagStack.currentFrame().setParagraph((ElementPara) e);
                tagStack.currentFrame().getParagraph().getProps().setHeader(header);

                // drop trailing ElementChars that do not directly follow a paragraph.
                ElementList body = elementStack.currentList();
                // Removes trailing character elements that do not directly follow a paragraph.
                // [Para, Char, Char] loses its last Char, then the loop stops at [Para, Char]
                // because the second-to-last element is the paragraph.
                while (body.size() > 0 && body.getTail().getType() == 3 && (body.size() <= 1 || ((Element) body.get(body.size() - 2)).getType() != 6)) {
                    body.removeTail();
                }

                // renumber numbered list paragraphs for the current tag.
                if (tagStack.currentFrame().getParagraph().getListIndex().isSet()) {
                    // When the current tag frame's int value is set and the paragraph has a
                    // numbered list index that is not off, the index is replaced by what
                    // lookupDupListIndex returns for it.
                    TagFrame depthFrame = tagStack.currentTag();
                    ListIndexProperty listIndex = tagStack.currentFrame().getParagraph().getListIndex();
                    if (depthFrame != null && depthFrame.getIntValue() && !listIndex.isOff()
                            && header.getListByIndex(listIndex.getValue()).isNumbered()) {
                        int val = depthFrame.lookupDupListIndex(header, tagStack.currentFrame().getParagraph().getListIndex().getValue());
                        tagStack.currentFrame().getParagraph().getListIndex().setValue(val);
                    }
                }
                break;
            }

            case 8:
            case 12:
                // These types are copied only when more than one node is on the data-source stack.
                if (dataSourceStack.size() > 1) {
                    // we need to make a copy to leave the original Elements around for a while.
                    e = e.dup(false);
                }
                break;

            case 5:
            case 16:
            case 29:
            case 31:
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                // A named element with a non-empty name is remembered; an empty or missing name
                // clears the remembered one.
                if (e instanceof NamedElement) {
                    namedElement = (NamedElement) e;
                    if (namedElement.getName() == null || namedElement.getName().length() == 0)
                        namedElement = null;
                }
                break;

            case 23:
                // a table of contents mark gets a new unique name and a matching end mark.
                e = e.dup(false);
                ElementMark mark = (ElementMark) e;
                // The end mark built here carries the new name and replaces the template's end in
                // the next case.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName("_Toc" + Math.abs(random.nextInt()));
                    pendingMarkEnd = new ElementMarkEnd(mark);
                }
                break;

            case 24:
                // Only a _Toc end that arrives while a renamed start is pending takes the prepared
                // end; any other end is duplicated.
                if (pendingMarkEnd != null && ((ElementMarkEnd) e).getMark().getName().startsWith("_Toc")) {
                    e = pendingMarkEnd;
                    pendingMarkEnd = null;
                } else
                    e = e.dup(false);
                break;

            // Section copies become currentSection, which later header elements and page breaks
            // are applied to.
            case 20:
                // we need to make a copy to leave the original Elements around for a while.
                currentSection = new ElementSection((ElementSection) e, false);
                e = currentSection;
                break;

            case 28:
                // A worksheet becomes both the current section and the current worksheet, which
                // turns on the column-width logic for cells.
                e = new ElementWorksheet((ElementWorksheet) e, false);
                currentSection = currentWorksheet = (ElementWorksheet) e;
                break;

            case 21:
                // copy the header into the current section.
                ElementHeader header2 = (ElementHeader) e;
                // Header elements are not added as new sections: their content is assigned into
                // the matching header slot of the current section.
                ElementSection xs = currentSection;
                xs.getHeader(header2.getHeaderInd()).assignMeta(header2.getHeader());
                break;

            case 15:
                // For spreadsheet and presentation templates, a last template row that is empty,
                // or whose first cell holds exactly three elements with an EndForEachTag third, is
                // a for-each leftover to drop at the table end.
                lastRowIsMarker = false;
                if (header.isExcelTemplate() || header.isPowerPointTemplate()) {
                    ElementTable eTable = (ElementTable) e;
                    if (eTable.getNumRows() > 0) {
                        ElementRow row = eTable.getLastRow();
                        if (row.getNumCells() == 0) {
                            // an empty last row left by the FOREACH is dropped at the end of the table.
                            lastRowIsMarker = true;
                        } else {
                            ElementList b = row.getCell(0).getBody();
                            if (b.size() == 3 && b.get(2) instanceof EndForEachTag)
                                lastRowIsMarker = true;
                        }
                    }
                }
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                break;
            case 46:
                // we need to make a copy to leave the original Elements around for a while.
                e = e.dup(false);
                break;

            case 17:
                // At the table end, cells get first/last flags, and vertical merges whose parent
                // cell was never seen as a merge start become plain cells.
                ElementTable table = elementStack.currentTable();
                // clear up the vertical merges...
                Map roots = new HashMap();
                for (int i = 0; i < table.getNumRows(); i++) {
                    ElementRow row = table.getRow(i);
                    for (int j = 0; j < row.getNumCells(); j++) {
                        ElementCell cell = row.getCell(j);
                        cell.setFirstCell(j == 0);
                        cell.setLastCell(j == row.getNumCells() - 1);

                        if (cell.isFirstVertMerged()) {
                            roots.put(cell, cell);
                        }
                        // An orphaned child merge takes its parent's horizontal span and gets a
                        // fresh empty paragraph and character element as its body.
                        if (cell.isChildVertMerged() && roots.get(cell.getVertMergeParent()) == null) {
                            // unassociated vertical merge -- drop it!
                            ElementCell cellVert = cell.getVertMergeParent();
                            cell.setVertMergeParent(null);
                            cell.setNumHorzMerge(cellVert.getNumHorzMerge());
                            ElementPara elementPara = new ElementPara(header);
                            cell.addBody(elementPara);
                            cell.addBody(new ElementChar(elementPara));
                        }
                    }
                }
                // Rows with more cells than the sheet has columns get widths for the extra
                // columns, copied from the column their source cell came from.
                if (currentWorksheet != null) {
                    // check for more cells in this row than we have columns -- we can now add them.
                    for (int i = 0; i < table.getNumRows(); i++) {
                        ElementRow row = table.getRow(i);
                        if (row.getNumCells() > currentWorksheet.getNumCols()) {
                            int numCols = table.getNumColumns();
                            for (int j = numCols; j < row.getNumCells(); j++) {
                                ElementCell cell = row.getCell(j);
                                if (cell.getSourceCell().x < currentWorksheet.getNumCols()) {
                                    ElementWorksheet.ColWidth scol = currentWorksheet.getCol(cell.getSourceCell().x);
                                    currentWorksheet.setCol(j, scol.getType(), scol.getWidth());
                                }
                            }
                        }
                    }
                }

                // Since we always leave a partial line with the foreach -- we just need to drop it at the end.
                if (lastRowIsMarker && table.getNumRows() > 0) {
                    // The leftover row is deleted only if every cell is empty or holds just a
                    // paragraph plus one element; any other content keeps it.
                    ElementRow row = table.getLastRow();
                    for (int i = 0; i < row.getNumCells(); i++) {
                        ElementList body = row.getCell(i).getBody();
                        if (body.size() == 0)
                            continue;
                        if (body.size() == 2 && (body.getHead() instanceof ElementPara))
                            continue;
                        lastRowIsMarker = false;
                        break;
                    }
                    if (lastRowIsMarker) {
                        // a table row should have at least two elements in it, the para and char element for the row.
                        table.deleteRows(table.getNumRows() - 1, 1);
                        lastRowIsMarker = false;
                    }
                }

                // The finished table is validated against the header.
                DocumentValidator.validateTable(header, table);
                break;

            case 19:
                // In spreadsheet templates, a cell whose only text starts with = becomes a formula
                // cell and the text is removed.
                if (header.isExcelTemplate()) {
                    ElementCell cell = null;
                    try {
                        cell = elementStack.currentCell();
                    } catch (Exception e2) {
                        Checks.flag();
                    }
                    if (cell.isJustText()) {
                        String val = ((ElementText) ((ElementPara) cell.getBody().getHead()).getElementBody().getTail()).getText();

                        if (val.length() > 0 && val.charAt(0) == '=') {
                            // a text starting with '=' is a formula -- keep it on the cell and drop the text.
                            Checks.flag();
                            cell.setFormula(val);
                            cell.getBody().removeTail();
                        }
                    }
                }
                tagStack.currentFrame().clearText();
                break;

            case 39:
            case 41:
            case 43:
            case 48:
                // These types are duplicated with dup(true) instead of dup(false).
                e = e.dup(true);
                break;
        }

        elementStack.addElement(e);
        switch (e.getType()) {
            case 17:
                // After the table end is added, the vertical-merge counts are rebuilt: each merge
                // start counts 1 and each child adds 1 to its parent. The last child seen for each
                // parent is marked as the last merged cell, so a parent with children in the next
                // two rows ends with count 3 and the lower child marked last.
                ElementTable table = (ElementTable) elementStack.currentElement();

                // clear up the vertical merges -- set the num of cells in the edge cells.
                Map facesOfFirst = new HashMap();  // temp, created to help us track things...
                for (int i = 0; i < table.getNumRows(); i++) {
                    ElementRow row = table.getRow(i);
                    for (int j = 0; j < row.getNumCells(); j++) {
                        ElementCell cell = row.getCell(j);
                        if (cell.isFirstVertMerged()) {
                            cell.setNumVertMerged(1);
                        } else if (cell.isChildVertMerged()) {
                            ElementCell cellVert = cell.getVertMergeParent();
                            cellVert.setNumVertMerged(cellVert.getNumVertMerged() + 1);

                            // identityHashCode is so that we do not use equals or hashCode on the cells.
                            facesOfFirst.put(new Integer(System.identityHashCode(cellVert)), cell);
                            cell.setLastVertMerged(false);
                        }
                    }
                }

                Iterator iter = facesOfFirst.values().iterator();
                while (iter.hasNext()) {
                    ElementCell cell = (ElementCell) iter.next();
                    cell.setLastVertMerged(true);
                }

                break;
        }

        return cursor;
    }
    /**
     * generate a gauge directly into the output document.
     *
     * @param cursor the DS cursor,
     * @param tag    the Tag that generates the graph
     */
    private ElementCursor addGauge(ElementCursor cursor, GaugeTag tag) throws TagException, IOException, DataSourceException {
        // Sizes and renders a gauge picture. A missing or non-positive width falls back to the
        // space available. A missing height uses three quarters of the width, or the row height
        // less padding when that is larger.
        int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
        int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;
        if (width <= 0) {
            int w = 0;
            // Inside a table, spreadsheet templates take half the row width in twips and others
            // take the cell width less the table's left and right padding. Outside tables the
            // paragraph's line width is used.
            if (elementStack.isCurrentBoundary()) {
                if (header.isExcelTemplate()) {
                    w = elementStack.currentRow().getProps().getWidth().getWidthTwips();
                    w /= 2;
                } else {
                    w = elementStack.currentCell().getProps().getWidth().getWidthTwips();
                    w -= elementStack.currentTable().getProps().getPadding().getLeft().getValue() + elementStack.currentTable().getProps().getPadding().getRight().getValue();
                }
            } else {
                w = tagStack.currentFrame().getParagraph().getLineWidth(header.getSection(), -1, null, null, null, true);
            }
            // Widths under 200 twips are raised to 200.
            Checks.flagIf(w < 200);
            w = Math.max(w, 200);
            width = w;
        }
        if (height <= 0) {
            if (elementStack.isCurrentBoundary()) {
                // In a cell the height is the absolute row height less top and bottom padding, but
                // never less than width × 3/4: width 4000 and a 2400 row with 100 padding on each
                // side give max(2200, 3000) = 3000.
                int h = Math.abs(elementStack.currentRow().getProps().getHeight().getValue());

                int h2 = h - elementStack.currentTable().getProps().getPadding().getTop().getValue() - elementStack.currentTable().getProps().getPadding().getBottom().getValue();
                int h1 = Math.max(h2, width * 3 / 4);
                height = h1;
            } else {
                // Outside tables the height is simply width × 3/4.
                height = width * 3 / 4;
            }
        }
        GaugeSpec spec = new GaugeSpec(tag, dataSourceStack.toArray());
        ChartRenderer provider = ProcessReport.getChartProvider();
        // A chart provider that is not loaded is reported as TagException 28.
        if (provider == null)
            throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
        InputStream img = provider.renderGauge(spec, tag, width, height, true, locale);

        // createPict turns the rendered stream into a picture element.
        ElementPict pict = createPict(img, null, 1, null, 600);

        if (header.isExcelTemplate()) {
            // Spreadsheet output floats the picture with wrap value 110 and z-index 1, the same
            // pair loadPicture uses for wrap=FRONT.
            pict.getWrap().setValue((byte) 110);
            pict.getzIndex().setValue(1);
        }

        // The tag body is processed before the picture is emitted.
        processTagBody(tag, null);
        return emit(cursor, pict, true);
    }
    /**
     * convert the given dataseries into a chart and store it into the output document.
     *
     * @param cursor the current cursor position and stack of objects attached to the entries in the stack
     * @param tag    the chart tag that controls the current processing and output
     * @param eChart an ElementChart if we are processing a new style chart (ChartML); null if this is an older
     *               declarative chart
     */
    private ElementCursor processChart(ElementCursor cursor, ChartTag tag, ElementChart eChart) throws TagException, IOException, DataSourceException, TemplateParseException {
        // Charts fetch their data set from the tag's data source, resolve titles and, for ChartML
        // charts, apply the stored settings. They then emit either the filled native chart or a
        // rendered picture, and the finally block closes the data set on every path.
        ChartDataSet data = dataSourceStack.findNode(tag.getDatasource()).getData(tag, dataSourceStack.toArray(), locale);
        // The chart title and the three axis labels may hold ${...} selects, which
        // resolveAttribute evaluates.
        data.setTitles(resolveAttribute(tag, "chart-title"), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 0)), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 1)), resolveAttribute(tag, BaseTag.indexProperty("label-axis{0}", 2)));

        // apply the settings stored in the ChartML
        if (eChart != null)
            data.applyChartML(eChart, header);

        processTagBody(tag, null);

        try {
            if (eChart != null) {
                // dup it so the cached template element is left unchanged
                eChart = (ElementChart) eChart.dup(false);
                try {
                    boolean bChartExcel = true;
                    // A native chart is kept only when the report writes charts as charts and the
                    // data fits. The limits are at most 255 graphs, at most 4000 points per 3D
                    // graph or 32000 per 2D graph, and at most 256000 points in all.
                    if (processReport instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI) processReport).isChartsAsCharts()) {
                        // check if it SHOULD be OOXML
                        if (data.graphs().length > 0) {
                            if (data.graphs().length > 255) {
                                Checks.flag();
                                bChartExcel = false;
                            } else {
                                int numPoints = 0;
                                for (int i = 0; i < data.graphs().length; i++) {
                                    boolean b3D = tag.is3D(i);
                                    int points = 0;
                                    Iterator addSeries = data.graphs()[i].getSeries();
                                    while (addSeries.hasNext()) {
                                        final ChartSeries chartSeries = (ChartSeries) addSeries.next();
                                        points += chartSeries.getPoints().length;
                                    }
                                    // Two 2D graphs of 30000 points each pass, since each is under
                                    // 32000 and the total is 60000. A 3D graph of 5000 points
                                    // sends the whole chart to the picture path.
                                    if ((b3D && points > 4000) || (!b3D && points > 32000)) {
                                        bChartExcel = false;
                                        break;
                                    }
                                    numPoints += points;
                                    if (numPoints > 64000 * 4) {
                                        bChartExcel = false;
                                        break;
                                    }
                                }
                            }
                            // With at least one graph, the chart XML is filled with the data; with
                            // none, the drawing is still filled and the chart is emitted as
                            // native.
                            if (bChartExcel)
                                eChart.setChartXmlString(ChartXmlWriter.fillChartXml(eChart.getChartXmlString(), (ChartTag) eChart.getTag(), data, header.getTemplateOfficeVersion()));
                        }
                        if (bChartExcel) {
                            // if new <drawing> return it
                            eChart.setDocxDrawingElement(ChartXmlWriter.fillDrawing(eChart.getDocxDrawingElement(), null));
                            eChart.setPopulated(true);
                            return emit(cursor, eChart, true);
                        }
                    }
                } catch (TinyException e) {
                    // A ChartML failure clears the chart XML and falls through to rendering a
                    // picture.
                    Checks.flag();
                    logger.warn("processChart", e);
                    eChart.setChartXmlString(null);
                }
            }

            // Picture size follows the gauge rules, except that the fallback width is at least
            // 5760 twips.
            int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
            int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;

            if (width <= 0) {
                int w = 0;
                if (elementStack.isCurrentBoundary()) {
                    if (header.isExcelTemplate()) {
                        w = elementStack.currentRow().getProps().getWidth().getWidthTwips();
                        w /= 2;
                    } else {
                        w = elementStack.currentCell().getProps().getWidth().getWidthTwips();
                        w -= elementStack.currentTable().getProps().getPadding().getLeft().getValue() + elementStack.currentTable().getProps().getPadding().getRight().getValue();
                    }
                } else {
                    w = tagStack.currentFrame().getParagraph().getLineWidth(header.getSection(), -1, null, null, null, true);
                }
                w = Math.max(w, 5760);
                width = w;
            }

            if (height <= 0) {
                if (elementStack.isCurrentBoundary()) {
                    int h = Math.abs(elementStack.currentRow().getProps().getHeight().getValue());

                    int h2 = h - elementStack.currentTable().getProps().getPadding().getTop().getValue() - elementStack.currentTable().getProps().getPadding().getBottom().getValue();
                    int h1 = Math.max(h2, width * 3 / 4);
                    height = h1;
                } else {
                    height = width * 3 / 4;
                }
            }

            // Classic chart tags without ChartML get a chart built from the tag; a failure there
            // becomes a RuntimeException carrying the tag text.
            ChartPackage chart = eChart;
            if (chart == null) {
                try {
                    chart = ChartXmlWriter.buildChart(tag, data, header.getTemplateOfficeVersion());
                } catch (TinyException e) {
                    String tagText = null;
                    try {
                        tagText = tag.toText();
                    } catch (TagException e2) {
                    }
                    throw new RuntimeException("Error processing ChartML for classic ChartTag: " + tagText);
                }
            }
            ChartRenderer provider = ProcessReport.getChartProvider();
            if (provider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            InputStream img = provider.renderChart(chart, data, width, height, locale, header.getTheme(), header);

            ElementPict pict = createPict(img, null, 1, null, 600);

            if (header.isExcelTemplate()) {
                pict.getWrap().setValue((byte) 110);
                pict.getzIndex().setValue(1);
            } else {
                // Outside spreadsheet output, the picture keeps the ChartML element's z-index, or
                // 0 for classic charts.
                int zi = (eChart == null ? 0 : eChart.getzIndex().getValue());
                pict.getzIndex().setValue(zi);    // add the saved z-index, in case it is one of many
            }

            return emit(cursor, pict, true);
        } finally {
            // The data set is closed on every exit path: native emit, picture emit or exception.
            data.close();
        }
    }
    /**
     * if the attribute value holds a ${...} select, evaluate it and return the resulting string.
     *
     * @param tag  the tag the attribute is associated with
     * @param name the name of the attribute
     * @return the resulting attribute.
     */
    private String resolveAttribute(ChartTag tag, String name) throws DataSourceException {
        // Absent attributes give null, and plain values are returned trimmed. Only values
        // containing ${ are evaluated against the tag's data source, and an evaluation that yields
        // null gives null.
        if (!tag.containsAttribute(name))
            return null;
        String value = tag.getAttribute(name).trim();
        if (value.indexOf("${") == -1)
            return value;
        Object select = ChartDataImpl.convertSelect(dataSourceStack.findNode(tag.getDatasource()), tag.getDatasource(), value, dataSourceStack.toArray(), "", locale);
        if (select != null)
            return select.toString();
        Checks.flag();
        return null;
    }

    private ElementDeque elementQueue;
    private ArrayList elementList = new ArrayList();
    private DocHeader docHeader;
    private int bodyIndex = 0;
    UdtUpdate[] chartDrawings;
    /**
     * Applies an out tag. It finds the format, gets the value (through an equation when one is
     * given), writes it to the data file and formats it for display. Inside a cell it may also set
     * the cell's number format, typed value and cell type, in which case spreadsheet output can
     * show the value without the display text. Display, condition and debug handling then decide
     * what text, if any, is appended.
     */
    private ElementCursor processOut(ElementCursor cursor, final OutTag tag) throws DataSourceException, TagException {

        // false when the value was written to the cell and the display text is not added as text
        boolean useDisplay = true;

        Object text = null;
        String format = "";
        NumberFormatter.Display display = null; // what is displayed

        final boolean isExcelTemplate = docHeader.isExcelTemplate();
        // -1 when the output is not inside a table cell; otherwise the index of the cell level the
        // value belongs to.
        final int cellParent = elementStack.findMergeIndex();

        // format wins over pattern; an empty format falls back to pattern.
        if (tag.containsAttribute("format"))
            format = tag.getAttribute("format");
        if (format == null || format.length() == 0)
            format = tag.containsAttribute("pattern") ? tag.getAttribute("pattern") : "";

        // In spreadsheet output inside a cell, a tag with no format uses the cell's own workbook
        // number format. Failing that, TIME tags get hh:mm:ss a and all others get General.
        if ((format == null || format.length() == 0) && isExcelTemplate && cellParent != -1) {
            final String cellFormat = docHeader.getWorkbook().findNumberFormat(elementStack.cellAt(cellParent).getProps().getNumFormat().getValue());
            if (cellFormat.length() > 0)
                format = cellFormat;
            else {
                if (tag.containsAttribute("type") && tag.getAttribute("type").equals("TIME"))
                    format = "hh:mm:ss a";
                else
                    format = "General";
            }
        }

        try {
            if (tag.getNode().length() > 0) {
                // A non-empty equation is evaluated with the macro evaluator; if that throws, the
                // error is logged and the plain out value is used instead.
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        final String eq = tag.getAttribute("equation");
                        text = MacroEvaluator.evaluate(currentMacroState(), eq, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray()
                                , locale);
                    } catch (Exception e) {
                        log.warn("processOut", e);
                        Checks.verify();
                        text = dataSourceStack.findNode(tag.getDatasource()).getOut(tag, dataSourceStack.toArray(), locale, currentMacroState());
                    }
                } else {
                    text = dataSourceStack.findNode(tag.getDatasource()).getOut(tag, dataSourceStack.toArray(), locale, currentMacroState());
                }

                // The data file gets the text formatted with no format, even when the value is
                // null.
                addDataElement(tag, tag.formatText(text, null, locale, false).getText());
                if (text != null) {
                    // Wrapped values are unwrapped before formatting and typing.
                    text = EvsavoWrapper.unbox(text);

                    // When a pattern is present, a format of SHORT, MEDIUM, LONG or FULL is
                    // dropped and the value is formatted with no format.
                    String tagFormat = format;
                    if (tag.containsAttribute("pattern"))
                        if (format.equals("SHORT") || format.equals("MEDIUM") || format.equals("LONG") || format.equals("FULL"))
                            tagFormat = null;
                    display = tag.formatText(text, tagFormat, locale, false);
                    if (log.isDebugEnabled())
                        log.debug("formatText(" + text + ", " + tagFormat + ", " + locale + ")");
                    // From here on, format holds the converted form used for workbook number
                    // formats.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);

                    if (cellParent != -1) {
                        ElementCell cell = elementStack.cellAt(cellParent);
                        // Only an empty cell, or one holding a single empty paragraph, takes a
                        // typed value; a cell with other content is set to text type with no
                        // value.
                        if (cell.getBody().size() <= 1 && (cell.getBody().size() != 1 || (cell.getBody().first() instanceof ElementPara && ((ElementPara) cell.getBody().first()).isEmpty()))) {
                            int styleNum = cell.getProps().getNumFormat().getValue();
                            // In spreadsheet output, a new workbook format is added only when the
                            // cell has none and the format is neither empty nor General. A missing
                            // format, or one containing @, makes the cell text. String values that
                            // parse as numbers in the locale become numbers and are formatted
                            // again.
                            if (isExcelTemplate) {
                                if (docHeader.getWorkbook().findNumberFormat(cell.getProps().getNumFormat().getValue()).length() == 0
                                        && format.length() > 0 && !format.equals("General"))
                                    styleNum = docHeader.getWorkbook().addNumberFormat(format);

                                if (format == null || format.indexOf('@') != -1)
                                    cell.setCellType(0);
                                else {
                                    if (text instanceof String) {
                                        Number number = StringUtil.parseNumber((String) text, locale);
                                        if (number != null) {
                                            // convert it to a number and format it again
                                            text = number;
                                            display = tag.formatText(text, format, locale, false);
                                        }
                                    }
                                }
                            } else {
                                // Other templates add any non-empty format to the workbook.
                                if (format.length() > 0)
                                    styleNum = docHeader.getWorkbook().addNumberFormat(format);
                            }

                            final boolean hasType = (tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0);
                            // With no format, the type attribute picks a format index: NUMBER 3,
                            // PERCENT 10, BOTH 22, DATE 14, TIME 21, and CURRENCY an added custom
                            // format. Without a type, Date values get 14 and Numbers get 2.
                            if (format.length() == 0) {
                                if (hasType) {
                                    if (tag.getAttribute("type").equals("NUMBER"))
                                        styleNum = 3;
                                    else if (tag.getAttribute("type").equals("CURRENCY"))
                                        styleNum = docHeader.getWorkbook().addNumberFormat("\"$\"#,##0.00");
                                    else if (tag.getAttribute("type").equals("PERCENT"))
                                        styleNum = 10;
                                    else if (tag.getAttribute("type").equals("BOTH"))
                                        styleNum = 22;
                                    else if (tag.getAttribute("type").equals("DATE"))
                                        styleNum = 14;
                                    else if (tag.getAttribute("type").equals("TIME"))
                                        styleNum = 21;
                                } else {
                                    if (text instanceof Date)
                                        styleNum = 14;
                                    else if (text instanceof Number)
                                        styleNum = 2;
                                }
                            }
                            // The props are copied before the format changes, so cells sharing the
                            // template's props keep theirs.
                            if (styleNum != cell.getProps().getNumFormat().getValue()) {
                                // dup only when needed
                                cell.setProps(new ElementCellProps(cell.getProps()));
                                cell.getProps().getNumFormat().setValue(styleNum);
                            }

                            // Only Number and Date values are stored on the cell; other values
                            // make it a text cell. Stored values set type 1 for numbers and 6 for
                            // dates, unless the cell is already type 2.
                            cell.setValue(null);
                            if (!(text instanceof Number) && !(text instanceof Date))
                                cell.setCellType(0);
                            else {
                                Checks.verify();
                                cell.setValue(text);
                                if (cell.getCellType() != 2)
                                    if (text instanceof Number)
                                        cell.setCellType(1);
                                    else
                                        cell.setCellType(6);

                                // Spreadsheet cells with a non-zero type show the stored value and
                                // skip the display text. The exception is a tag with a type and
                                // either a pattern or a format that is empty or contains @. A
                                // Number with type NUMBER, no pattern and a non-empty format
                                // without @ keeps useDisplay false.
                                useDisplay = !(isExcelTemplate && cell.getCellType() != 0);
                                // if a type is set, a pattern or a text format also puts in the display version
                                if (!useDisplay)
                                    if (hasType) {
                                        if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                            useDisplay = true;
                                        else
                                            useDisplay = !(format != null && format.length() != 0 && format.indexOf('@') == -1);
                                    }

                                // When the text is not appended, the frame still receives the
                                // display text, except for tags with a condition attribute.
                                if (!useDisplay && !tag.containsAttribute("condition")) {
                                    // condition tags write their own text
                                    tagStack.currentFrame().setDisplay(display.getText());
                                }
                            }
                        } else {
                            cell.setValue(null);
                            cell.setCellType(0);
                        }
                    }

                }
            }
        } catch (DataSourceException e) {
            // DataSource errors get this tag attached if they carry none, then are logged and
            // rethrown.
            if (e.getTag() == null)
                e.setProperties(tag);
            log.warn("processOut", e);
            throw e;
        }

        // A non-null cursor from the display attribute check ends the tag here.
        ElementCursor cur = applyDisplayAttribute(tag.getAttribute("display"), display == null ? null : display.getText(), cursor, tag.getDatasource());
        if (cur != null)
            return cur;

        // Conditional formatting writes the text itself, with any format a condition chooses.
        if (tag.containsAttribute("condition"))
            return applyConditionalFormatting(cursor, tag, display == null ? "" : display.getText(), text);

        // In debug mode a missing value shows a Nonexistent node message instead of nothing.
        if (display == null && processReport.isDebugMode())
            return appendElement(cursor, new ElementText("Nonexistent node: " + tag.toText()), true);

        if (display != null && display.getText().length() != 0) {
            if (useDisplay) {
                if (display.getColor() != null) {
                    ElementChar tc = tagStack.currentFrame().getCharProps();
                    if (tc != null)
                        tc = new ElementChar(tc);
                    else {
                        tc = new ElementChar(tagStack.currentFrame().getDefaultCharProps());
                    }
                    tc.getForeColor().setValue(display.getColor());

                    appendElement(cursor, tc, false);
                }

                cursor = appendText(cursor, display.getText());
            }
        }
        return cursor;
    }
    /**
     * Add the text to the data file.
     *
     * @param tag  The tag creating this entry. Used to find tag properties to add.
     * @param text The content or null for no content.
     * @return The element that was added, or null when no data is written.
     * @throws net.evsavo.env.DataSourceException
     */
    private XmlElementBuilder addDataElement(final BaseTag tag, final String text) throws DataSourceException {
        String workTag;
        String newTag;
        XmlElementBuilder novel;
        if (processReport.getDataMode() == 0)
            return null;

        workTag = tag.getAttribute("nickname");
        if (workTag.length() > 1 && workTag.charAt(0) == '[' && workTag.charAt(workTag.length() - 1) == ']')
            workTag = workTag.substring(1, workTag.length() - 1);
        newTag = StringUtil.cleanName(workTag);
        if (newTag == null || newTag.length() == 0)
            newTag = tag.tagNodeName();

        novel = ((XmlElementBuilder) elementQueue.peekLast()).addChild(newTag);
        if ((processReport.getDataMode() & 4) != 0) {
            for (Object o : tag.getAttributes().entrySet()) {
                Map.Entry meta = (Map.Entry) o;
                novel.setAttribute((String) meta.getKey(), (String) meta.getValue());
            }
        } else if ((processReport.getDataMode() & 2) != 0) {
            Checks.verify();
            novel.setAttribute("select", tag.getNode());
        }

        if ((processReport.getDataMode() & 1) != 0) {
            if (text != null)
                novel.setText(text);
        }

        return novel;
    }
    /**
     * Scan the conditional formatting in the out tag, apply any formatting and add the text, which can be
     * different from the passed in text if a format is set by a condition.
     *
     * @param tag    The tag object
     * @param text   The formatted text (so far ie. prior to applying conditional). This can be the same (no format) or
     *               different (some format) from the data.
     * @param result The result from running the tag (before format).
     * @return The cursor after the added text.
     */
    private ElementCursor applyConditionalFormatting(ElementCursor cursor, final OutTag tag, String text, final Object result) {
        // "condition" holds conditions separated by ";;". Each is formula::changes::stop where the changes are
        // separated by "//" and each change is name!!value. A stop of "true" ends processing if the formula is true.

        try {
            if (!tag.containsAttribute("condition"))
                return cursor;

            final String cond = tag.getAttribute("condition").trim();
            final String[] conds = StringSplitter.split(cond, ";;");
            if (conds.length == 0)
                return cursor;

            ElementChar newProps = new ElementChar(tagStack.currentFrame().getCharProps()); // so we don't mess original up
            ElementChar origProps = null;
            ElementCell cell = null;
            boolean didCellProps = false;
            if (elementStack.hasTable())
                cell = elementStack.cellAt(elementStack.countTables());
            if (cell != null) {
                cell.dupProps();
                for (int j = 0; j < cell.getBody().size(); j++)
                    if (cell.getBody().get(j) instanceof ElementChar) {
                        newProps = new ElementChar((ElementChar) cell.getBody().get(j));
                        origProps = new ElementChar((ElementChar) cell.getBody().get(j));
                    }
            } else
                origProps = new ElementChar(tagStack.currentFrame().getCharProps());

            for (int i = 0; i < conds.length; i++) {
                final String[] parts = StringSplitter.split(conds[i].trim(), "::");
                if (parts.length != 3)
                    return cursor;
                final String expr = parts[0].trim(); // cond
                final String ref = parts[1].trim(); // formatting
                final String cont = parts[2].trim(); // stop after this one if true

                if (MacroEvaluator.evaluateBoolean(expr, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray(), locale, currentMacroState())) {
                    final String[] changes = StringSplitter.split(ref.trim(), "//");
                    for (int j = 0; j < changes.length; j++) {
                        final String change = changes[j].trim();
                        if (change.startsWith("format!!")) {
                            text = tag.formatText(result, change.substring("format".length() + "!!".length()), locale, false).getText();
                        } else if (change.startsWith("italic!!")) {
                            final String sVal = change.substring("italic".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getItalicByRegion(0).setValue(true);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getItalicByRegion(0).setValue(false);
                        } else if (change.startsWith("bold!!")) {
                            final String sVal = change.substring("bold".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getBoldByRegion(0).setValue(true);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getBoldByRegion(0).setValue(false);
                        } else if (change.startsWith("underline!!")) {
                            final String sVal = change.substring("underline".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getUnderline().getType().setValue(1);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getUnderline().getType().setValue(0);
                            else if (sVal.equalsIgnoreCase("double"))
                                newProps.getUnderline().getType().setValue(2);
                        } else if (change.startsWith("forecolor!!")) {
                            final String sVal = change.substring("forecolor".length() + "!!".length());
                            newProps.getForeColor().setValue(sVal);
                        } else if (change.startsWith("backcolor!!")) {
                            final String sVal = change.substring("backcolor".length() + "!!".length());
                            Checks.verify();
                            newProps.getBackColor().setValue(sVal);
                        } else if (change.startsWith("strikethrough!!")) {
                            final String sVal = change.substring("strikethrough".length() + "!!".length());
                            if (sVal.equalsIgnoreCase("yes"))
                                newProps.getStrikeThrough().setValue(1);
                            else if (sVal.equalsIgnoreCase("no"))
                                newProps.getStrikeThrough().setValue(0);
                            else if (sVal.equalsIgnoreCase("double"))
                                newProps.getStrikeThrough().setValue(2);
                        } else if (change.startsWith("fontsize!!")) {
                            final double dSize = Double.parseDouble(change.substring("fontsize".length() + "!!".length()));

                            newProps.getFontSize().setValue((int) (dSize * 2)); // in 1/2 points
                        } else if (change.startsWith("fontname!!")) {
                            final String sName = change.substring("fontname".length() + "!!".length());

                            newProps.getFont().setAllFonts(sName);
                            docHeader.addFont(new FontAttributes(sName));
                        } else if (change.startsWith("cellcolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                String sVal = change.substring("cellcolor".length() + "!!".length());
                                if (sVal.startsWith("=")) {
                                    final Object obj = MacroEvaluator.evaluate(currentMacroState(), sVal, null, dataSourceStack.findNode(tag.getDatasource()), dataSourceStack.toArray(), locale);
                                    sVal = obj.toString();
                                }
                                cell.getProps().getBackground().getColorBackground().getRgbProperty().setValue(sVal);
                                cell.getProps().getBackground().getColorBackground().getRgbColor().setValue(new RgbColor("#" + sVal));
                                cell.getProps().getBackground().setBackPattern(0);
                            }
                        } else if (change.toLowerCase().startsWith("border!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("border".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getTop().setType(borderStyle);
                                cell.getProps().getBorder().getBottom().setType(borderStyle);
                                cell.getProps().getBorder().getLeft().setType(borderStyle);
                                cell.getProps().getBorder().getRight().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("topborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("topborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getTop().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("bottomborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bottomborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getBottom().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("leftborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("leftborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getLeft().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("rightborder!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("rightborder".length() + "!!".length());
                                final int borderStyle = borderStyleCode(sVal);

                                cell.getProps().getBorder().getRight().setType(borderStyle);
                            }
                        } else if (change.toLowerCase().startsWith("bordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getTop().getColor().setValue(sVal);
                                cell.getProps().getBorder().getBottom().getColor().setValue(sVal);
                                cell.getProps().getBorder().getLeft().getColor().setValue(sVal);
                                cell.getProps().getBorder().getRight().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("topbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("topbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getTop().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("bottombordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("bottombordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getBottom().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("leftbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("leftbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getLeft().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("rightbordercolor!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("rightbordercolor".length() + "!!".length());
                                Checks.verify();
                                cell.getProps().getBorder().getRight().getColor().setValue(sVal);
                            }
                        } else if (change.toLowerCase().startsWith("alignment!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("alignment".length() + "!!".length());
                                cell.getProps().getAlignment().setValue(sVal.toCharArray()[0]);
                            }
                        } else if (change.toLowerCase().startsWith("vertalignment!!")) {
                            if (cell != null) {
                                if (!didCellProps) {
                                    // copy properties - so old entries don't get modified
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    didCellProps = true;
                                }
                                final String sVal = change.substring("vertalignment".length() + "!!".length());
                                cell.getProps().getVerticalAlignment().setValue(sVal.toCharArray()[0]);
                            }
                        }
                    }
                    if (cont.equalsIgnoreCase("true"))
                        break;
                }
            }

            // add the changed properties, then the text, then restore the original properties
            if (!newProps.equals(origProps))
                cursor = appendElement(cursor, newProps, true);
            cursor = appendText(cursor, text);
            if (origProps != null)
                cursor = appendElement(cursor, origProps, true);
            return cursor;
        } catch (Exception ex) {
            log.warn("applyConditionalFormatting", ex);
            return appendText(cursor, text);
        }
    }
    private int borderStyleCode(final String sVal) {
        int borderStyle;
        if (sVal.equalsIgnoreCase("nil") || sVal.equalsIgnoreCase("none"))
            borderStyle = 12;
        else if (sVal.equalsIgnoreCase("none"))
            borderStyle = 0;
        else if (sVal.equalsIgnoreCase("single"))
            borderStyle = 1;
        else if (sVal.equalsIgnoreCase("thick"))
            borderStyle = 2;
        else if (sVal.equalsIgnoreCase("double"))
            borderStyle = 4;
        else if (sVal.equalsIgnoreCase("thin"))
            borderStyle = 5;
        else if (sVal.equalsIgnoreCase("inset"))
            borderStyle = 6;
        else if (sVal.equalsIgnoreCase("outset"))
            borderStyle = 7;
        else if (sVal.equalsIgnoreCase("triple"))
            borderStyle = 8;
        else if (sVal.equalsIgnoreCase("dot"))
            borderStyle = 9;
        else if (sVal.equalsIgnoreCase("small_dash"))
            borderStyle = 10;
        else if (sVal.equalsIgnoreCase("dash"))
            borderStyle = 11;
        else
            borderStyle = -1;
        return borderStyle;
    }
    private ElementCursor processQuery(final ElementCursor cursor, final QueryTag tag) throws DataSourceException, TagException {
        try {
            dataSourceStack.findNode(tag.getDatasource()).addQuery(tag, dataSourceStack.toArray());
            checkCursor(cursor);
            addDataElement(tag, null);
            return cursor;
        } catch (DataSourceException e) {
            log.warn("processQuery", e);
            throw e;
        }
    }

    private ElementDeque elementDeque;
    private int forEachDepth = 0;
    private ElementMark lastMark = null;
    private CheckableElement checkableElement;
    private DebugCommand docDebugCommand;
    private BaseTag rootTag;
    private List formats = new ArrayList<>();
    private DocumentPosition position = initialPosition;
    private ElementCursor processSet(ElementCursor elements, SetTag tag) throws DataSourceException, TagException {
        try {
            dataSourceStack.findNode(tag.getDatasource()).addSet(tag, dataSourceStack.toArray(), getMacroState());
            createMacroBody(tag, null);
            assignElement(elements);

            return elements;
        } catch (DataSourceException de) {
            logger.warn("processSet", de);
            throw de;
        }
    }
    public enum LinkType {LINK_NONE, LINK_GOOD, LINK_EMPTY};
    private ElementCursor processIf(final ElementCursor elements, IfTag tag) throws DataSourceException, TagException {
        boolean value;
        try {
            value = dataSourceStack.findNode(tag.getDatasource()).isIf(tag,
                    dataSourceStack.toArray(), getMacroState());
        } catch (DataSourceException de) {
            logger.warn("processIf", de);
            throw de;
        }
        //this part of the code replicates the ${if} tag that was introduce within a paragraph
        //iterate through the elements
        ElementPara if_ep = null;
        ElementChar if_ec = null;
        ElementList elementList = elementStack.listAt(elementStack.depth() - 2);
        for (Element element : (Iterable<Element>) elementList) {
            if (element instanceof ElementPara) {
                if_ep = (ElementPara) element;
                ElementList elebody = if_ep.getElementBody();
                Iterator it = elebody.iterator();
                //only interested in the first element of ElementPara
                if (it.hasNext()) {
                    Element ele = (Element) it.next();
                    if (ele instanceof ElementChar) {
                        if_ec = (ElementChar) ele;
                    }
                }
                break;
            }
            if (element instanceof ElementTable) {
                //break out as this is a new table
                break;
            }
        }
        boolean assigned = assignElement(elements);

        XmlElementBuilder macroBody = createMacroBody(tag, null);
        if (macroBody != null) {
            macroBody.addAttribute("value", value ? "true" : "false");
            elementDeque.add(macroBody);
        }
        if (value) {
            tagStack.beginTag(tag, false);
        } else {
            int counter = tagStack.currentFrame().getCount();
            skipBody(tag, elements, assigned);

            if (elementDeque != null && elementDeque.size() > 1 && counter == tagStack.currentFrame().getCount()) {
                elementDeque.popLast();
            }

            //find where to insert an ElementPara when a ${if} macro is introduced within a paragraph
            if (if_ep != null) {
                ElementList elementList2 = elementStack.currentList();
                int idx = elementList2.size();
                ListIterator listIT = elementList2.listIterator();
                //look for the element that is not an ElementMark and ElementUnknown
                while (listIT.hasNext()) {
                    Element element = (Element) listIT.next();
                    if (element instanceof ElementUnknown || element instanceof ElementMark) {
                        continue;
                    }
                    //a paragraph, content control or table means no insertion
                    if (element instanceof ElementPara) {
                        idx = -1;
                    } else if (element instanceof ElementContentControlBase) {
                        idx = -1;
                    } else if (element instanceof ElementTable) {
                        idx = -1;
                    } else {
                        idx = listIT.nextIndex();
                    }
                    break;
                }//end while loop

                // get top element
                if (idx >= 0) {
                    Element top = elements.peek();
                    //only continue if the cursor doesn't have a ElementPara at the top
                    if (top != null && !(top instanceof ElementPara)) {
                        //replicate the if ${if} paragraph for the body of ${if}
                        Element new_ep = if_ep.dup(true);
                        elementList2.insertElement(idx, new_ep);
                        if (elementList2.size() >= idx + 2) {
                            if (elementList2.get(idx + 1) instanceof ElementChar) {
                                return elements;
                            }
                        }
                        Element new_ec = if_ec.dup(true);
                        elementList2.insertElement(idx + 1, new_ec);
                        return elements;
                    }
                }
            }
        }
        return elements;
    }
    private ElementCursor endBreakOut(final ElementCursor elements, BaseTag tag) {
        skipBody(tag, elements, assignElement(elements));
        tagStack.endTag();
    if(elementDeque!=null&& elementDeque.size()>1){
        elementDeque.popLast();}

        return elements;
    }
    private ElementCursor closeChildren(final ElementCursor elements, BaseTag tag, int depth) {
        if (tagStack.currentTag().getTag().getXmlType() == 10 || tagStack.currentTag().getTag().getXmlType() == 24) {
            if (tagStack.currentFrame().getLinkType() == LinkType.LINK_GOOD)
                appendElement(elements, new ElementLinkEnd(), true);
            tagStack.endTag();
            tagStack.currentFrame().setLinkType(LinkType.LINK_NONE);
            return elements;
        }

        if (tagStack.currentTag().getTag().getXmlType() != 6)
            assignElement(elements);

        if (tagStack.currentTag().getTag().getXmlType() == 8 || tagStack.currentTag().getTag().getXmlType() == 1 ||
                tagStack.currentTag().getTag().getXmlType() == 21) {
            tagStack.endTag();
            if(elementDeque!=null&& elementDeque.size()>1){
                elementDeque.popLast();}
        }

        if (tag.getLevel() <= depth)
            return null;

        return elements;
    }//closeChildren()
    private ElementCursor processLink(final ElementCursor elements, LinkTag tag) throws TagException, DataSourceException {
        String link;
        try {
            link = dataSourceStack.findNode(tag.getDatasource()).getLink(tag,
                    dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processLink", de);
            throw de;
        }

        XmlElementBuilder macroBody = createMacroBody(tag, null);
        if (macroBody != null)
            macroBody.addAttribute("value", link);

        if (tagStack.currentFrame().getLinkType() != LinkType.LINK_NONE)
            throw new TagException(9, null, tag);

        if (link == null)
            link = "";
        String strLinkType = tag.getAttribute("type");
        boolean isBookmark = (strLinkType != null) && strLinkType.equals("bookmark");
        if (isBookmark) {
            link = toBookmarkName(link);
        }
        if (link.length() == 0) {
            tagStack.currentFrame().setLinkType(LinkType.LINK_EMPTY);
            tagStack.beginTag(tag, false);
            return elements;
        }

        ElementLink elem = new ElementLink(link, isBookmark ? 1 : 0);
        ElementCursor rtn = appendElement(elements, elem, true);
        tagStack.currentFrame().setLinkType(LinkType.LINK_GOOD);
        tagStack.beginTag(tag, false);

        return rtn;
    }//processLink()
    private ElementCursor processDrillDown(final ElementCursor elements, DrillDownTag tag)
            throws TagException, DataSourceException {
        String link;
        try {
            link = dataSourceStack.findNode(tag.getDatasource()).getLink(tag, dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processLink", de);
            throw de;
        }

        if (link == null) {
            if (!report.isDebugMode()) {
                throw new DataSourceException("Nonexistent node: " + tag.toText(), 1);
            }
            appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            link = tag.getNode() ;
        }

        ProcessReport.DrillDownTemplate drillInfo = report.getDrillDownInfo();
        if (drillInfo == null) {
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);
        }
        String templateName = link;
        if (templateName.indexOf(':') == -1) {
            templateName = SystemWrapper.resourceName(drillInfo.getTemplateDir(), templateName, 24);
        } else
            Checks.assertTrue(templateName.indexOf("http") != -1);

        StringBuffer linkStr = new StringBuffer("wddp:/");
        // a path starting at the root gets a file:// prefix
        if (templateName.length() > 0 && (templateName.charAt(0) == '/' || templateName.charAt(0) == '\\'))
            templateName = "file://" + templateName;
        linkStr.append(UrlUtil.encode(templateName)).append('?');
        linkStr.append(drillInfo.getPipeName()).append('=').append(UrlUtil.encode(drillInfo.getGuid()));

        String vars = tag.getAttribute("variables");
        if (vars != null && vars.length() > 0) {
            linkStr.append("&props=");
            StringUtil.EscapeStringTokenizer dsn = new StringUtil.EscapeStringTokenizer(vars, ";");
            while (dsn.hasMoreTokens()) {
                String var = dsn.nextToken();
                int pos = var.indexOf(':');
                if (pos == -1) {
                    Checks.trap();
                    continue;
                }
                linkStr.append(UrlUtil.encode(var.substring(0, pos))).append(':');
                try {
                    String o = psuedoOut(var.substring(pos + 1), tag.getDatasource(), false);
                    linkStr.append(UrlUtil.encode(StringUtil.escape(o, "=:;")));
                } catch (Exception ee) {
                    linkStr.append(var.substring(pos + 1));
                }
                linkStr.append(';');
            }
        }
        String linkStr1 = linkStr.toString();

        ElementLink elem = new ElementLink(linkStr1, 2);
        ElementCursor rtn = appendElement(elements, elem, true);
        tagStack.currentFrame().setLinkType(LinkType.LINK_GOOD);
        tagStack.beginTag(tag, false);

        return rtn;
    }//processDrillDown()
    private ElementCursor processBookmark(final ElementCursor elements, BookmarkTag tag) throws DataSourceException, TagException {
        String name;          // the interior of the tag
        try {
            name = dataSourceStack.findNode(tag.getDatasource()).getLink(tag, dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processBookmark", de);
            throw de;
        }
        if (name == null) {
            if (report.isDebugMode()) {
                return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return elements;
        }
        name = toBookmarkName(name);
        if (name.length() > 0) {
            lastMark = new ElementMark(name);
            return appendElement(elements, lastMark, true);
        }

        return elements;
    }
    private String toBookmarkName(String name) {
        name = name.trim();
        StringBuffer newName = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c))
                newName.append(c);
            else if (c == ' ')
                newName.append('_');
        }

        while (newName.length() > 0 && Character.isDigit(newName.charAt(0)))
            newName.deleteCharAt(0);
        String newNameStr = (newName.length() > 40 ? newName.substring(0, 40) : newName.toString());
        if (!newNameStr.equals(name)) {
            logger.warn("The bookmark '" + name + "' was renamed '" + newNameStr + "' due to Word naming requirements");
        }
        return newNameStr;
    }
    private ElementCursor processImport(ElementCursor elements, ImportTag tag) throws TagException,
            DataSourceException, TemplateParseException, OutputLimitationException {
        String name;          // the interior of the <import> tag
        try {
            name = dataSourceStack.findNode(tag.getDatasource()).getImport(tag,
                    dataSourceStack.toArray());
        } catch (DataSourceException de) {
            logger.warn("processImport", de);
            throw de;
        }
        position.setImportFilename(name);
        
        ElementCursor rtn = handleDisplay(tag.getAttribute("display"), name, elements, tag.getDatasource());
        if (rtn != null) {
            Checks.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), name));
            return rtn;
        }

        if (tag.containsAttribute("default") && (name == null || name.length() == 0)) {
            name = tag.getAttribute("default");
            position.setImportFilename(name);
        }
        
        if ((name == null) || (name.length() == 0)) {
            Checks.assertTrue(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (report.isDebugMode()) {
                return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
            return elements;
        }

        String fileL = name.trim();

        try {
            if (tag.containsAttribute("credentials")) {
                String credentials = tag.getAttribute("credentials").trim();
                if (credentials.startsWith("${") && credentials.endsWith("}")) {
                    DataSourceProvider ds = getDataSourceProvider(tag.getDatasource());
                    String credential = ds.getMap().get(credentials.substring(2, credentials.length() - 1)).toString();
                    Map attributes = tag.getAttributes();
                    attributes.put("credentials", credential);
                }
            }

            LoadStream xs = null;
            try {
                if (null == recorder) {
                    xs = ProcessReport.getImportingProvider().readImport(fileL, tag.getAttributes(), report.getBaseDirectory());
                } else if (recorder.isRecording()) {
                    LoadStream instantStream = ProcessReport.getImportingProvider().readImport(fileL, tag.getAttributes(), report.getBaseDirectory());
                    xs = ((RecorderDataSource.RecorderNode) dataSourceStack.findNode(tag.getDatasource())).readImportedData(instantStream);
                } else {
                    xs = ((RecorderDataSource.RecorderNode) dataSourceStack.findNode(tag.getDatasource())).readImportedData(null);
                }
            } catch (IOException ioe) {
                throw new DataSourceException(fileL, ioe, 1);
            }


            if ((null == xs) && (null == recorder || recorder.isRecording())) {
                String fileL2 = FileUtils.resolvePath(report.getBaseDirectory(), fileL);
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), fileL2));
                if (!report.isDebugMode())
                    throw new TagException(6, fileL2, tag);
                return appendElement(elements, new ElementText("File not found: " + fileL2), true);
            }

            XmlElementBuilder macroBody = createMacroBody(tag, null);
            if (macroBody != null) {
                Checks.trap();
                macroBody.addAttribute("value", fileL);
            }

            String extension;
            if (tag.containsAttribute("type"))
                extension = tag.getAttribute("type").toLowerCase();
            else {
                int pos = fileL.lastIndexOf('.');
                if (pos == -1)
                    extension = "";
                else
                    extension = fileL.substring(pos + 1).toLowerCase();
            }
            extension = extension.toLowerCase();
            if ((null != xs) && (null != xs.getFilename()) && (xs.getFilename().length() > 0)) {
                fileL = xs.getFilename();
                position.setImportFilename(fileL);
            }

            if (isDocumentExtension(extension) || extension.equals("template")) {
                if (macroBody != null) {
                    Checks.trap();
                    elementDeque.add(macroBody);
                }
                if (importInfos != null)
                    importInfos.add(new ImportInfo(1, tag.toText(), xs.getFilename()));
                elements = processRtfInclude(elements, fileL, xs.getStream(),
                        (tag.getAttribute("inline").equals("true")) ? 2 : 0, tag.getAttribute("break"), null,
                        (tag.getAttribute("use-parent-format").equals("true")) || adjustForImport, tag.getDatasource());
                xs.getStream().close();
                if (macroBody != null) {
                    Checks.trap();
                    elementDeque.popLast();
                }
            } else if (extension.equals("pdf")) {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, tag.toText(), xs.getFilename()));
                elementStack.addElement(new ElementPdf(tag, xs.getStream()));
                xs.getStream().close();
            } else if (extension.equals("txt")) {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, tag.toText(), xs.getFilename()));
                byte[] buf = readFully(xs.getStream());
                xs.getStream().close();
                return addText(elements, new String(buf));
            } else if (ImageHandler.CanHandle(extension) || extension.equals("bitmap")) {
                if (importInfos != null)
                    importInfos.add(new ImportInfo(2, tag.toText(), xs.getFilename()));
                ElementPict b = createPicture(xs.getStream(), tag,
                    HtmlImage.stringToTypeNoError(extension), null, 600);
                elements = appendElement(elements, b, true);
                xs.getStream().close();
            } else {
                Checks.assertTrue(importInfos != null);
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), xs.getFilename()));
                if (!report.isDebugMode()) {
                    if (fileL.length() == 0)
                        throw new TagException(16, "", tag);
                    throw new TagException(4, fileL, tag);
                }
                xs.getStream().close();
                return appendElement(elements, new ElementText("Illegal extension: " + fileL), true);
            }
        } catch (FileNotFoundException nfe) {
            logger.warn("processImport", nfe);
            if ((fileL.indexOf(':') < 2)) {
                File fl = new File(fileL);
                if (!fl.isAbsolute()) {
                    if ((report.getBaseDirectory() != null) && (report.getBaseDirectory().length() > 0))
                        fl = new File(report.getBaseDirectory(), fileL);
                    fileL = fl.getAbsolutePath();
                }
            }

            if (!report.isDebugMode())
                throw new TagException(5, fileL, tag);
            return appendElement(elements, new ElementText("File not found: " + fileL), true);
        } catch (IOException ee) {
            logger.warn("processImport", ee);
            if ((fileL != null) && (fileL.indexOf(';') == -1))
                try {
                    File fl = new File(fileL);
                    if (!fl.isAbsolute()) {
                        if ((null != report.getBaseDirectory()) && (report.getBaseDirectory().length() != 0))
                            fl = new File(report.getBaseDirectory(), fileL);
                    }
                    fileL = fileL + " (" + fl.getAbsolutePath() + ')';
                } catch (Exception ee2) {
                    Checks.trap();
                }
            String s = fileL;
            if (ee.getMessage() != null)
                s = s + ", " + ee.getMessage();
            if ((report != null) && report.isDebugMode())
                return appendElement(elements, new ElementText("File IO error: " + s), true);
            throw new TagException(6, s, tag, ee);
        }

        return elements;
    }//processImport()
    private byte[] readFully(InputStream stream)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int val;
        while (-1 != (val = stream.read(buf, 0, buf.length))) {
            out.write(buf, 0, val);
        }
        return out.toByteArray();
    }
    private ElementCursor processBitmap(ElementCursor elements, OutTag tag)
            throws DataSourceException, IOException, TagException {
        ElementPict b;
        try {
            InputStream stream = dataSourceStack.findNode(tag.getDatasource()).getBitmap(tag,
                    dataSourceStack.toArray(), getMacroState());
            XmlElementBuilder macroBody = createMacroBody(tag, null);

            String type = (stream == null ? null : (stream.available() == 0 ? "" : "fake"));
            if (handleDisplay(tag.getAttribute("display"), type, elements, tag.getDatasource()) != null)
                return elements;

            if ((stream == null) || (stream.available() == 0)) {
                if (report.isDebugMode()) {
                    return appendElement(elements, new ElementText("Nonexistent node: " + tag.toText()), true);
                }
                return elements;
            }

            b = createPicture(stream, tag, 0, null, 600);
            stream.close();
            if ((macroBody != null) && ((report.getDataMode() & 8) != 0)) {
                Checks.trap();
                macroBody.setText(EvsavoWrapper.encodeUTF8(Base64Encoder.encode(
                        document.getPicture(b.getImageIndex()).getData(), true)));
            }
        } catch (DataSourceException de) {
            logger.warn("processBitmap", de);
            throw de;
        }

        return appendElement(elements, b, true);
    }//processBitmap()

    private ArrayList entries = new ArrayList<>();
    private ElementStack outputStack;
    private int elementCount = 0;
    private int tagCount = 0;
    private static boolean sharedFlag;
    private static boolean globalFlag;
    private static boolean staticFlag;
    private static boolean classFlag;
    private static boolean configFlag;
    private BaseTag baseTag;
    private int typeMask = 96;
    private ElementMarkEnd markEnd;
    private CheckableElement checkable;
    private boolean active = false;
    private ElementMark mark = null;
    private ElementDeque xmlElements;
    /**
     * Processes a switch tag: evaluates the case tags in order until one matches or the end of the switch is reached.
     *
     * @param cursor a pointer to the current element being processed.
     * @param tag tag we are processing.
     * @return pointer to next element to process.
     * @throws DataSourceException
     * @throws TagException
     */
    private ElementCursor processSwitch(ElementCursor cursor, SwitchTag tag)
            throws DataSourceException, TagException {
        ElementPara b = null;
        ElementChar ch = null;
        ElementList elements = this.outputStack.currentList();
        for (Element e : (Iterable<Element>) elements) {
            if (e instanceof ElementPara) {
                b = (ElementPara) e;
                if (ch != null)
                    break;
            }
            if (e instanceof ElementChar) {
                ch = (ElementChar) e;
                if (b != null)
                    break;
            }
            if (e instanceof ElementTable)
                break;
        }

        boolean containsValue = markCursor(cursor);
        tagStack.beginTag(tag, false);

        String sel = tag.getNode();
        Object arg = null;
        if (!sel.equals(""))    // with no node each case is tested for a true value
        {
            HashMap map = new HashMap();
            map.put("select", sel);
            map.put("datasource", tag.getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, map, 0, false);
            try {
                arg = dataSources.findNode(tag.getDatasource()).getOut(tagOut, dataSources.toArray(), locale, getMacroState());
            } catch (DataSourceException e) {
                logger.warn("processSwitch", e);
                throw e;
            }
        }

        // write out xml
        XmlElementBuilder row = createXmlElement(tag, null);
        if (row != null) {
            if (arg != null)
                row.setAttribute("value", arg.toString());
            xmlElements.add(row);
        }

        boolean processed = false;
        for (;;) // go until switch end
        {
            BaseTag tagp = nextTag(tag, cursor, containsValue);
            if (tagp instanceof EndSwitchTag) {
                tagStack.endTag();
                break;
            }
            if (!(tagp instanceof CaseTag))
                continue;

            // The datasource must agree only when the switch has a select.
            if ((!sel.equals("")) && (!tag.getDatasource().equals(((CaseTag) tagp).getDatasource())))
                throw new TagException(10, "Case tag must have same datasource as switch tag", tagp);
            String bTemp = ((CaseTag) tagp).getAttribute("defaultCase");
            if ((bTemp != null) && (!bTemp.equals("")) && (bTemp.toLowerCase().equals("true")
                || bTemp.toLowerCase().equals("on") || (bTemp.toLowerCase().equals("yes")))) {
                processed = true;
                break;
            }
            HashMap map = new HashMap();
            map.put("select", ((CaseTag) tagp).getNode());
            map.put("datasource", ((CaseTag) tagp).getDatasource());
            OutTag tagOut = (OutTag) BaseTag.factory(12, map, 0, false);

            Object arg2;
            try {
                arg2 = dataSources.findNode(((CaseTag) tagp).getDatasource()).getOut(tagOut, dataSources.toArray(), locale, getMacroState());
            } catch (DataSourceException e) {
                logger.warn("processSwitch", e);
                throw e;
            }
            if (!sel.equals("")) {
                if ((arg != null) && arg.equals(arg2)) {
                    processed = true;
                    break;
                }
                continue;
            }
            if (arg2 == null)
                continue;
            if ((arg2 instanceof Boolean) && (((Boolean) arg2).booleanValue())) {
                processed = true;
                break;
            }
            if ((arg2 instanceof Number) && (((Number) arg2).intValue() != 0)) {
                processed = true;
                break;
            }
            if ((arg2.toString().toLowerCase().equals("false")) || (arg2.toString().toLowerCase().equals("0")))
                continue;
            processed = true;
            break;
        }

        if (processed)
            return cursor;

        if (b != null) {
            ElementList cur = this.outputStack.currentList();
            int v = cur.size();
            ListIterator iter = cur.listIterator();
            while (iter.hasNext()) {
                Element e = (Element) iter.next();
                if (e instanceof ElementUnknown)
                    continue;
                if (e instanceof ElementPara)
                    v = -1;
                else if (e instanceof ElementTable) {
                    Checks.trap();
                    v = -1;
                } // ok, give up.
                else
                    v = iter.nextIndex();
                break;
            } // else it is mark, text, etc.
            if (v < 0) {
                return cursor;
            }
            Element e = cursor.peek();
            if ((e == null) || ((e instanceof ElementPara))) {
                return cursor;
            }

            cur.insertElement(v, b.dup(true));
            if ((cur.size() < v + 2) || (!(cur.get(v + 1) instanceof ElementChar)))
                cur.insertElement(v + 1, ch.dup(true));
        }

        return cursor;
    }
    private ElementCursor processCase(ElementCursor cursor, CaseTag tagCase)
            throws TagException {
        if ((!this.tagStack.currentFrame().hasTag())
            || (!(this.tagStack.currentFrame().top().getTag() instanceof SwitchTag)))
            throw new TagException(26, "Case tag must be in a switch block", tagCase);
        boolean containsValue = markCursor(cursor);
        this.tagStack.endTag();
        for (;;) // go until switch end
        {
            BaseTag tagp = nextTag(tagCase, cursor, containsValue);
            if (tagp instanceof EndSwitchTag)
                break;
        }
        return cursor;
    }
    /**
     * Process an iterator. It moves into a new scope, and on each iteration applies the transform for the new
     * scope. When done, we move back to the prior scope again.
     *
     * @param cursor a pointer to the current element being processed.
     * @param tag the forEach tag we are processing.
     * @return a pointer to next element to process.
     * @throws DataSourceException
     * @throws TagException
     * @throws IOException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private ElementCursor processForEach(ElementCursor cursor, ForEachTag tag)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        int lastRowCount = 0;
        int lastRow0 = 0;
        TableStyleProps fmt = null;
        if (this.outputStack.currentTable() != null) {
            for (int tblI = 0; this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI) != null; tblI++) {
                TableStyleProps tmpFmt = this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI);
                int tmpY = this.outputStack.currentRowIndex();
                int tmpX = this.outputStack.currentCellIndex();
                PointInt p0 = tmpFmt.startp;
                PointInt p1 = tmpFmt.endp;
                if ((p0.y <= tmpY) && (p1.y >= tmpY) && (p0.x <= tmpX + 1) && (tmpFmt.endp.x >= tmpX + 1))
                    fmt = tmpFmt;
            }
        }
        if (fmt != null) {
            lastRowCount = fmt.endp.y;
            lastRow0 = fmt.startp.x;
        }

        if ((!isPlainForEach(tag)) && (this.outputStack.hasTable()))
        {
            TableGrid.Result res = buildTableGrid(cursor.findTable());
            if (useTableGrid(tag, res.stack))
                return buildGridTable(cursor, res);
        }

        DataSourceIterator iter;
        try {
            iter = this.dataSources.findNode(tag.getDatasource()).iterator(tag, this.dataSources.toArray());
        } catch (DataSourceException e) {
            logger.warn("processForEach", e);
            throw e;
        }

        XmlElementBuilder row = createXmlElement(tag, null);
        if (row != null)
            row.setAttribute("count", Integer.toString(iter.getCount()));

        boolean containsValue2 = markCursor(cursor);
        if (!iter.hasNext()) // no rows, skip the loop body
        {
            iter.close();
            skipToEnd(tag, cursor, containsValue2);
            return cursor;
        }
        ElementPara markerPara = this.tagStack.currentFrame().markerPara();
        ElementChar markerChar = this.tagStack.currentFrame().markerChar();
        ElementStack finalp = this.outputStack.copy();
        String breakAttr = tag.getAttribute("break");
        if ((breakAttr != null) && (breakAttr.length() == 0))
            breakAttr = null;
        String restartAttr = (String) tag.getAttributes().get("restart");
        this.tagStack.beginForEachTag(tag, false, ((restartAttr != null) && (restartAttr.equals("true"))));
        int loopnum = tag.getLevel(); // what level we will be processing loop at (stop when get to next at that level)
        Element e = cursor.peek();

        if (row != null) // write out xml
            this.xmlElements.add(row);

        while (iter.hasNext()) // one pass of the loop body per row
        {
            DataSourceNode data = (DataSourceNode) iter.next();
            this.dataSources.pushNode(data, tag.getDatasource());

            if (breakAttr != null) {
                if (cursor.countTables() > 1) {
                    Checks.trap();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                boolean needBreak = true;
                if (this.docHeader.isExcelTemplate()) {
                    needBreak = iter.getIndex() > 0;
                } else if ((!this.outputStack.isCurrentBoundary())
                    || ((this.outputStack.isCurrentBoundary()) && (this.outputStack.currentRowIndex() == 0) && (this.outputStack.currentCellIndex() == 0))) {
                    needBreak = false; // only break if there is content before this point
                    ListIterator iter2 = this.outputStack.listAt(0).listIterator(this.outputStack.listAt(0).size());
                    while (iter2.hasPrevious()) {
                        Element e2 = (Element) iter2.previous();
                        if ((e2 instanceof ElementSection))
                            break;
                        if (((e2 instanceof ElementPara)) && (!((ElementPara) e2).isEmpty())) {
                            needBreak = true;
                            break;
                        }
                        if ((e2 instanceof ElementTable))
                        {
                            Checks.trap();
                            needBreak = true;
                            break;
                        }
                    }
                }
                if (needBreak) // if we need a break before this one (ie only if not first)
                {

                    boolean splitTable = cursor.depth() >= 2;
                    if ((splitTable) && (this.docHeader.isExcelTemplate()) && (!breakAttr.equals("sheet")))
                        splitTable = false; // in Excel a split table only valid in sheet
                    if (splitTable) {
                        closeTables(this.outputStack, 1);
                    }
                    if (breakAttr.equals("sheet")) {
                        String sheetName = tag.getAttribute("name");
                        if (sheetName != null)
                            sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                        if ((sheetName == null) || (sheetName.length() == 0))
                            sheetName = "Sheet1";
                        ElementWorksheet ws;
                        if (this.currentWorksheet != null) {
                            ws = new ElementWorksheet(this.currentWorksheet, true);
                            ws.setName(sheetName);
                            this.currentWorksheet = ws;
                        } else {
                            ws = new ElementWorksheet(this.currentSection, sheetName);
                        }
                        cursor = emitElement(cursor, ws, true);
                    } else if (this.docHeader.isExcelTemplate()) {
                        if ((breakAttr.equals("page")) || (breakAttr.equals("even")) || (breakAttr.equals("odd"))) {
                            ElementRow prevRow;
                            if (this.outputStack.isCurrentBoundary())
                                prevRow = this.outputStack.currentRow();
                            else {
                                ElementTable tbl = this.outputStack.nearestTable();
                                if ((tbl != null) && (tbl.getNumRows() > 0))
                                    prevRow = tbl.getLastRow(); // break after the last row
                                else {
                                    Checks.trap();
                                    prevRow = null;
                                }
                            }
                            if (prevRow != null) {
                                prevRow.setBreakAfter(1);
                            }
                        }
                    } else {
                        ElementSection sect;
                        if (breakAttr.equals("page")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(1);
                        } else if (breakAttr.equals("even")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(2);
                        } else if (breakAttr.equals("odd")) {
                            (sect = new ElementSection(this.currentSection, true)).setPageBreak(3);
                        } else {
                            Checks.trap();
                            throw new TagException(10, "Unknown value break='" + breakAttr + "'", tag);
                        }
                        for (int ii = 0; ii < 8; ii++)
                            sect.getHeader(ii).setFirst(false);
                        if ((splitTable) && (this.outputStack.currentContainer() != null)) {
                            ElementContainer prevP = this.outputStack.currentContainer();
                            if ((prevP instanceof ElementPara)) {
                                if (((ElementPara) prevP).isEmpty())
                                    this.outputStack.mergeTables();
                                else {
                                    Checks.trap();
                                    this.outputStack.addElement(prevP.createElementEnd());
                                }
                            } else {
                                Checks.trap();
                                this.outputStack.addElement(prevP.createElementEnd());
                            }
                        }
                        this.outputStack.addElement(sect);
                        this.currentSection = sect;

                        if (splitTable) {
                            cursor = emitElement(cursor, this.tagStack.currentFrame().markerPara().duplicate(0, 0), true);
                            cursor = emitElement(cursor, this.tagStack.currentFrame().markerChar().duplicate(0, 0), true);
                        }
                    }

                    if (splitTable) {
                        restoreStack(this.outputStack, finalp, cursor);
                    }
                } else if ((breakAttr.equals("sheet")) && (this.currentWorksheet != null)) // first row: just change the sheet name
                {
                    String sheetName = tag.getAttribute("name");
                    if (sheetName != null)
                        sheetName = psuedoOut(sheetName, tag.getDatasource(), false);
                    if ((sheetName != null) && (sheetName.length() > 0)) {
                        this.currentWorksheet.setName(sheetName); // change name of current sheet
                    }
                }
            }

            ElementWorksheet.CellRange range = null;
            if (this.currentWorksheet != null) {
                int tableLevel = this.outputStack.nearestTable().getLevel();
                range = this.currentWorksheet.addForEach(this.outputStack.rowIndexAt(tableLevel), this.outputStack.cellIndexAt(tableLevel));
            }

            // walk a copy of the cursor through the loop body
            ElementCursor cursorCopy = cursor.copy();
            while ((cursorCopy != null) && (cursorCopy.hasNext()))
                cursorCopy = cursorCopy.next().accept(this, cursorCopy, loopnum);
            if (iter.hasNext())  // only replay if more to do
            {
                replayIteration(finalp, cursor, markerPara, markerChar, isAtElement(cursor, e));
                this.tagStack.currentTag().setRestart(true);
            }
            this.dataSources.popNode();

            data.close();

            if (range != null) {
                int tableLevel = this.outputStack.nearestTable().getLevel();
                int x = this.outputStack.rowIndexAt(tableLevel);
                int y = this.outputStack.cellIndexAt(tableLevel);
                if (y > 0)
                    y--;
                else if (x > 0) {
                    x--;
                    y = this.outputStack.nearestTable().getRow(x).getNumCells() - 1;
                }
                if (fmt != null) {
                    PointInt p1 = fmt.endp;
                    fmt.endp.setLocation(p1.x, x);
                    if (lastRow0 < y) {
                        fmt.endp.setLocation(y + 1, p1.y);
                    }
                }
                range.setEnd(x, y);
            }
        }
        if ((row != null) && (this.xmlElements != null) && (this.xmlElements.size() > 1)) {
            this.xmlElements.popLast();
        }
        if (this.outputStack.currentTable() != null) {
            for (int tblI = 0; this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI) != null; tblI++) {
                TableStyleProps tmpFmt = this.outputStack.currentTable().getProps().getFromTblStylesPropsList(tblI);
                PointInt p0 = tmpFmt.startp;
                PointInt p1 = tmpFmt.endp;
                if ((p0.y >= lastRowCount)) {
                    if (fmt != null) {
                        tmpFmt.startp.setLocation(p0.x, p0.y + fmt.endp.y - lastRowCount);
                        tmpFmt.endp.setLocation(p1.x, p1.y + fmt.endp.y - lastRowCount);
                    }
                }
            }
        }


        this.tagStack.endTag();

        // find our end tag, return it - so walker can continue.
        while (cursor.hasNext()) {
            e = cursor.next();
            BaseTag tagEnd = (e instanceof BaseTag) ? (BaseTag) e : null;
            if ((e instanceof Tagged))
                tagEnd = ((Tagged) e).getTag();
            if ((tagEnd != null) && (tagEnd.getXmlType() == 2) && (tagEnd.getLevel() == loopnum)) {
                markCursor(cursor);
                iter.close();
                return cursor;
            }
        }
        iter.close();
        AssertException._assert(false);
        return cursor;
    }
    /**
     * Does an OUT string by looking up the data and converting it to a string. If isSelect is true then the text is a
     * select string; otherwise it is a literal value.
     *
     * @param select Text to process.
     * @param datasource Name of the datasource.
     * @param isSelect True if what to process is a select.
     * @return The resulting string.
     * @throws DataSourceException
     */
    private String psuedoOut(String select, String datasource, boolean isSelect) throws DataSourceException {
        if (select.length() == 0)
            return "";
        Map map = new HashMap();
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tagOut = new OutTag(map, true, false);
            Object obj = this.dataSources.findNode(datasource).getOut(tagOut, this.dataSources.toArray(), Locale.getDefault(), getMacroState());
            String data = obj instanceof Date ? dateFormat.format((Date) obj) : (obj == null ? null : obj.toString());
            if (data != null)
                data = tagOut.formatText(data, null, locale, false).getText();
            return data;
        } catch (TagException e) {
            logger.warn("psuedoOut", e);
            throw new DataSourceException(e.getMessage(), e, 0);
        }
    }
    /**
     * Rebuilds the current output table from the table grid: clears its rows, processes every cell of the grid, pads
     * short rows with copies of their last cell and closes the table.
     *
     * @param cursor a pointer to the current element being processed.
     * @param res the table grid.
     * @return pointer to next element to process.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private ElementCursor buildGridTable(ElementCursor cursor, TableGrid.Result res)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        // delete all the current rows from the output table
        final ElementTable tbl = this.outputStack.currentTable();
        tbl.deleteRows(0, tbl.getNumRows());

        TableGrid.Walker walker = new TableGrid.ArrayWalker(res.cells);
        TableGrid.Step step = new TableGrid.Step(walker, null, -1, -1);

        while (walker.hasNext()) {
            step = processGridCell(cursor, step, res);
            walker = step.walker;
        }

        int maxcol = tbl.getRow(0).getNumCells();
        for (int cx = 1; cx < tbl.getNumRows(); cx++) {
            while (tbl.getRow(cx).getNumCells() < maxcol) {
                outputStack.setCurrentSpan(cx, -1);
                this.tagStack.currentFrame().nextCell();
                ElementCell cell = new ElementCell(tbl.getRow(cx).getCell(tbl.getRow(cx).getNumCells() - 1), false, true);
                this.outputStack.addElement(cell);
            }
        }
        this.outputStack.addElement(new ElementTableEnd(tbl));
        return cursor.asCopy();
    }
    /**
     * Processes the next cell of the table grid: places it in the output table (unless its row is removed) and applies
     * its elements, handing a forEach in it to processNestedForEach.
     *
     * @param cursor a pointer to the current element being processed.
     * @param prev the step of the previous cell.
     * @param res the table grid.
     * @return the step for the next cell.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private TableGrid.Step processGridCell(ElementCursor cursor, TableGrid.Step prev, TableGrid.Result res)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        int oldCursor = 0;
        if (prev.walker.rowIndex != -1)
            oldCursor = prev.walker.current().row;

        TableGrid.Cell cur = (TableGrid.Cell) prev.walker.next();
        int cellIndex = cur.row;
        int tableIndex = cur.column;

        ElementTable inTable = cursor.topTable();
        ElementTable outTable = this.outputStack.currentTable();

        ElementDeque stack = res.stack;
        TableGrid.Walker walker = prev.walker;
        Boolean[] removeTags = res.removeTags;
        TableGrid.Cell[][] cells = res.cells;

        if (prev.row == -1) {
            prev.column = 0;
            prev.row = 0;
        } else if (oldCursor != cellIndex) {
            prev.row += 1;
            prev.column = 0;
        } else
            prev.column += 1;

        if (!removeTags[cellIndex]) {
            // at a new row, add the row to outTable
            if (prev.row >= outTable.getNumRows())
                addTableRow(inTable, cellIndex);

            addGridCell(cells, cellIndex, tableIndex, prev.row, prev.column, false, true);
        }

        ElementCursor saved2 = new ElementCursor(cells[cellIndex][tableIndex].elements);
        while (saved2.hasNext()) {
            Element e = saved2.peek();
            if (!(e instanceof ForEachTag)) {
                saved2.next();
                if (!removeTags[cellIndex])
                    saved2 = e.accept(this, saved2, 0);
                continue;
            }
            prev = processNestedForEach(cursor, cells, walker, saved2, stack, saved2, removeTags);

            if (saved2.hasNext())
                saved2.next();
            break;
        }
        cur.done = true;
        return prev;
    }
    /**
     * Iterates the forEach the cursor is at, then applies the elements that follow it, handing a further forEach to a
     * recursive call.
     *
     * @param cursor a pointer to the current element being processed.
     * @param cells the cells of the table grid.
     * @param walker the walker over the grid cells.
     * @param saved cursor at the forEach tag.
     * @param stack the grid's element deque.
     * @param saved2 cursor of the enclosing cell.
     * @param attributes per grid row, true if its tags are removed.
     * @return the step for the next cell.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private TableGrid.Step processNestedForEach(ElementCursor cursor, TableGrid.Cell[][] cells, TableGrid.Walker walker, ElementCursor saved, ElementDeque stack, ElementCursor saved2,
                                      Boolean[] attributes)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        TableGrid.Step step = iterateGridForEach(cursor, cells, walker, saved, stack, attributes);

        TableGrid.Walker walker2 = step.walker;
        ElementCursor after = step.cursor;
        ElementCursor afterCopy = after.copy();
        for (; afterCopy.hasNext(); ) {
            Element e = afterCopy.peek();
            if (e instanceof ForEachTag) {
                step = processNestedForEach(cursor, cells, walker2, afterCopy, stack, after, attributes);
                break;
            }
            afterCopy.next();
            if (!attributes[walker2.rowIndex])
                afterCopy = e.accept(this, afterCopy, 0);
        }
        return step;
    }

    private static boolean queryEnabled;
    private static boolean setEnabled;
    private static boolean adjustEnabled;
    private RemoveParaSetting displayState;
    private java.util.Map mergeParents;
    private BaseTag appendTag;
    private int chartMLValue = 96;
    private TableExpansion.Result expandForEach(ElementCursor parent, TableExpansion.CellEntry[][] cells, TableExpansion.Cursor forEachCell, ElementCursor forEach, ElementDeque pairs, Boolean[] deletes)
        throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ForEachTag forEachTag = (ForEachTag) forEach.peek();

        if (parent == null || cells == null || forEachCell == null || forEach == null || pairs == null)
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.",
                    0);

        ElementCursor pair;
        ElementCursor body = null;
        TableExpansion.Cursor last = null;
        if (!(forEach.peek() instanceof ForEachTag))                                                             
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", forEachTag);

        ElementTable expandTable = parent.topTable();
        ElementTable curTable = elementStack.currentTable();
        forEachTag = (ForEachTag) forEach.next();
        TableExpansion.Result forEachPair;

        boolean rowOrderTag = true;
        if (forEachTag.getAttributes().get("order") != null) {
        	if (forEachTag.getAttributes().get("order").equals("column"))
        		rowOrderTag = false;
        }

        boolean blockTag = false;
        if (forEachTag.getAttributes().get("block") != null) {
        	if (forEachTag.getAttributes().get("block").equals("true"))
            		blockTag = true;
        }
                
        TableExpansion.ForEachPos endPos = null;
        for (int i = 0; i < pairs.size(); i++) {
        	TableExpansion.Pair tempPair = (TableExpansion.Pair) pairs.get(i);
        	if (tempPair.begin.tag.equals(forEachTag)) {
        		endPos = tempPair.end;
        		break;
        	}
        }
        if (endPos == null)
        	throw new TagException(13, "Expected </wr:foreach> for table expansion not found.", forEachTag);

        ElementPara startTrPara = tagStack.currentFrame().currentPara();
        ElementChar startTrElementChar = tagStack.currentFrame().currentChar();
        
        int startRow = forEachCell.position().row;
        int startCol = forEachCell.position().col;        
        int curRow = elementStack.currentRowIndex();
        int curCol = curTable.getRow(curRow).getNumCells() - 1;
        int saveRow = curRow;
        int saveCol = curCol;

        DataSourceIterator dataIter = dataSourceStack.findNode(forEachTag.getDatasource()).iterator(forEachTag, dataSourceStack.toArray());
        if (!dataIter.hasNext()) {
            // we are going to pretend the <foreach> body doesn't exist
            dataIter.close();
            TableExpansion.Cursor newForEachCell = forEachCell.copy();
            newForEachCell.row = endPos.row;
            newForEachCell.col = endPos.col;            
           
            // find the corresponding next endforeach
            ElementCursor nextForEach = new ElementCursor(cells[endPos.row][endPos.col].elements);
            while (nextForEach.hasNext()) {
				Element n = nextForEach.next();
				if (n instanceof EndForEachTag) {
					break;
				}
			}

            return new TableExpansion.Result(newForEachCell, nextForEach, saveRow, saveCol);
        }
                
        tagStack.beginForEachTag(forEachTag, false, false);
        boolean noAdd = true;
        try {
        while (dataIter.hasNext()) {
            DataSourceNode node = (DataSourceNode) dataIter.next();
            dataSourceStack.pushNode(node, forEachTag.getDatasource());

            // the <foreach> and its </foreach> are in the same cell
            if ((startRow == endPos.row) && (startCol == endPos.col)) {            	
            	pair = forEach.copy();
                while (pair.hasNext()) {
                    Element elem = pair.peek();
                    if (elem instanceof ForEachTag) {                        
                        forEachPair = expandForEach(parent, cells, forEachCell, pair, pairs, deletes);
                        pair = forEachPair.body;               
                    } else if (elem instanceof EndForEachTag) {
                        pair.next();
                        
                        // body is now the cursor over the items after </wr:foreach>
                        body = pair.copy();
                        last = forEachCell;                        
                        break;
                    } else {
                        pair.next();
                        // we need to process the element only if it's not in a deleted row
                        if (!deletes[forEachCell.row]) {
                            pair = elem.accept(this, pair, 0);                        
                        }
                    }
                }
                
                dataSourceStack.popNode();
                node.close();
                continue;
            }
            
            accept();
            if (noAdd) {
            	noAdd = false;
            } else {
            	if (rowOrderTag) {
            		curCol = saveCol;
            		curRow++;
            		// don't create a new row if we're going to delete the existing one
            		if ((curRow >= curTable.getNumRows()) && !deletes[forEachCell.row])
            			addRow(expandTable, startRow);
            	}
            	else {
            		curRow = saveRow;
            		curCol++;
            	}
            	// don't add a cell if we're going to delete the existing one
            	if (!deletes[forEachCell.row]) {
            		addCellAt(cells, startRow, startCol, curRow, curCol, blockTag, rowOrderTag);
                	elementStack.addElement(new ElementPara(startTrPara, true));
                	elementStack.addElement(startTrElementChar.dup(false));
            	}
            }
            
            pair = forEach.copy();            
            while (pair.hasNext()) {
                Element elem = pair.peek();
                if (elem instanceof ForEachTag) {         
                    forEachPair = expandForEach(parent, cells, forEachCell, pair.copy(), pairs, deletes);                    
                    pair = forEachPair.body;
                } else {
                    pair.next();
                    // we need to process the element only if it's not in a deleted row
                    if (!deletes[forEachCell.row]) {
                        pair = elem.accept(this, pair, 0);
                    }
                }
            }            
                        
            cells[startRow][startCol].visited = true;
                        
            TableExpansion.Cursor forEach2Cell = forEachCell.copy();
            
            // create a range to walk through for blocktags
            if (blockTag) {
            	forEach2Cell = new TableExpansion.RangeCursor(forEachCell.grid, forEachCell.row, forEachCell.col, endPos.row, endPos.col);
            	forEach2Cell.row = forEachCell.row;
            	forEach2Cell.col = forEachCell.col;
            }
            
            // loop thru marks
            boolean finishFlag = false;                     
            
            while (forEach2Cell.hasNext() && !finishFlag) {
                int oldRow = forEach2Cell.position().row;
				int oldCol = forEach2Cell.position().col;
				
                TableExpansion.CellEntry entry2 = (TableExpansion.CellEntry) forEach2Cell.next();
                int startRow2 = entry2.row;
                int startCol2 = entry2.col;
                entry2.visited = true;            	

                // adjust position
                if (!deletes[forEach2Cell.row]) {
                	curRow += (startRow2 - oldRow);
                	curCol += (startCol2 - oldCol);
                }
                
                
                // the cell holding the </foreach>
                if (startRow2 == endPos.row && startCol2 == endPos.col) {                	           		                		                	                		            	
                	if (!deletes[forEach2Cell.row]) {
                		if (curRow >= curTable.getNumRows())
                			addRow(expandTable, startRow2);
                		addCellAt(cells, startRow2, startCol2, curRow, curCol, blockTag, rowOrderTag);
                	}
                	
                	// find the corresponding next endforeach
                	ElementCursor nextForEach = new ElementCursor(cells[entry2.row][entry2.col].elements);
                	while (nextForEach.hasNext()) {
                		Element n = nextForEach.next();
                        if (n instanceof EndForEachTag) {
                        	body = nextForEach.copy();
                        	last = forEach2Cell.copy();
                        	finishFlag = true;
                        	break;
                        }
                        else if (!deletes[forEach2Cell.row])
                        	nextForEach = n.accept(this, nextForEach, 0);
                	}      
                } else {
                	TableExpansion.Result expandFor = new TableExpansion.Result(forEachCell, null, -1, -1);	
                	
                	if (!deletes[forEach2Cell.row]) {
                		if (curRow >= curTable.getNumRows())
                			addRow(expandTable, startRow2);
                		addCellAt(cells, startRow2, startCol2, curRow, curCol, blockTag, rowOrderTag);
                	}
                	
                	// loop thru elements to find a for
                	ElementCursor checkForEach = new ElementCursor(cells[startRow2][startCol2].elements);
                    while (checkForEach.hasNext()) {
                        Element elem = checkForEach.peek();
                        if (elem instanceof ForEachTag) {
                        	TableExpansion.SingleCellCursor cursor = new TableExpansion.SingleCellCursor(cells, startRow2, startCol2, -1, -1);
                        	cursor.next();
                            expandFor = expandForEach(parent, cells, cursor, checkForEach, pairs, deletes);
                            break;
                        } else {
                        	elem =  checkForEach.next();                            
                            // we need to process the element only if it's not in a deleted row
                            if (!deletes[forEach2Cell.row]) {
                                checkForEach = elem.accept(this, checkForEach, 0);
                            }
                        }               
                    }
                    
                    TableExpansion.Cursor nextEntry = expandFor.cursor;
                    ElementCursor nextForEach = expandFor.body;
                    
                    if (nextForEach != null) {
                    	forEach2Cell = nextEntry;
                    	curRow = expandFor.row;
                    	curCol = expandFor.col;
                    	
                    	// loop thru elements to find the end
                    	ElementCursor checkEnd = nextForEach.copy();
                        while (checkEnd.hasNext()) {
                        	Element n = checkEnd.next();
                            if (n instanceof EndForEachTag) {
                            	body = checkEnd.copy();
                            	last = forEach2Cell.copy();
                            	finishFlag = true;
                            	break;
                            }
                            // we need to process the element only if it's not in a deleted row
                            else if (!deletes[forEach2Cell.row])
                            	checkEnd = n.accept(this, checkEnd, 0);
                        }      
                    }
                }
            }
            dataSourceStack.popNode();
            node.close();
        }
        } finally {
            dataIter.close();
        }
	
        tagStack.endTag();
        
        if (body == null || last == null)
        	throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", forEachTag);        
        
        // fill out the rows used by a block so each has as many cells as the first one
        if (blockTag) {
        	TableExpansion.Cursor blockWalk = new TableExpansion.RangeCursor(forEachCell.grid, forEachCell.row, forEachCell.col, endPos.row, endPos.col);
        	int oldPos = curTable.getRow(saveRow).getNumCells();
        	for (int i = saveRow; i < curTable.getNumRows(); i++) {
        		while (curTable.getRow(i).getNumCells() < oldPos) {
        			if (!blockWalk.hasNext())
        				blockWalk.restart();
        			blockWalk.next();
        			addCellAt(cells, blockWalk.row, blockWalk.col, i, saveCol + blockWalk.col - blockWalk.startCol, false, rowOrderTag);
    				
        			// re-add the paragraphs and chars in the cell
                    for (int k =0; k < cells[blockWalk.row][blockWalk.col].elements.size(); k++) {
                        Element elem = (Element) cells[blockWalk.row][blockWalk.col].elements.get(k);
                        if (elem instanceof ElementPara || elem instanceof ElementChar) {
                        	elementStack.addElement(elem);
                        }
                    }
        		}
        	}
        }
        
        if (blockTag) {
        	// process what follows the </foreach>
            while (body.hasNext()) {
                Element elem = body.peek();
                body.next();
                // we need to process the element only if it's not in a deleted row
                if (!deletes[forEachCell.row]) {
                    body = elem.accept(this, body, 0);
                }
            }
                        
            int startRow2 = startRow;
            int startCol2 = endPos.col + 1;
            int endRow2 = endPos.row;
            int endCol2 = cells[endPos.row].length - 1;                
            
            if (startCol2 < cells[startRow].length) {
            	int markRow = saveRow;
                TableExpansion.Cursor toEnd = new TableExpansion.RangeCursor(cells, startRow2, startCol2, endRow2, endCol2);
                if (toEnd.hasNext()) {
                    TableExpansion.CellEntry entry = (TableExpansion.CellEntry) toEnd.next();
                    if (!entry.visited) {
                        addCellAt(cells, toEnd.row, toEnd.col, markRow, curTable.getRow(markRow).getNumCells(), blockTag, rowOrderTag);
                        // loop thru elements to find a for
                        ElementCursor checkForEach = new ElementCursor(cells[toEnd.row][toEnd.col].elements);
                        while (checkForEach.hasNext()) {
                            Element elem = checkForEach.peek();
                            if (elem instanceof ForEachTag) {
                                TableExpansion.Result expandFor = expandForEach(parent, cells, toEnd, checkForEach, pairs, deletes);
                                if (expandFor.row > curRow) {
                                	curRow = expandFor.row;
                                	curCol = expandFor.col;
                                }
                                break;
                            } else {
                                checkForEach.next();
                                // we need to process the element only if it's not in a deleted row
                                if (!deletes[toEnd.row]) {
                                    checkForEach = elem.accept(this, checkForEach, 0);                            
                                }
                            }
                        }
                    }
                    entry.visited = true;
                }
                
                while (toEnd.hasNext()) {
                    int oldRow = toEnd.position().row;
                    TableExpansion.CellEntry entry = (TableExpansion.CellEntry) toEnd.next();
                    if (oldRow != entry.row)
                    	markRow++;
                    if (!entry.visited) {
                        addCellAt(cells, toEnd.row, toEnd.col, markRow, curTable.getRow(markRow).getNumCells(), true, rowOrderTag);
                        // loop thru elements to find a for
                        ElementCursor checkForEach = new ElementCursor(cells[toEnd.row][toEnd.col].elements);
                        while (checkForEach.hasNext()) {
                            Element elem = checkForEach.peek();
                            if (elem instanceof ForEachTag) {
                                TableExpansion.Result expandFor = expandForEach(parent, cells, toEnd, checkForEach, pairs, deletes);
                                if (expandFor.row > curRow) {                        
                                	curRow = expandFor.row;
                                	curCol = expandFor.col;
                                }
                                break;
                            } else {
                                checkForEach.next();
                                // we need to process the element only if it's not in a deleted row
                                if (!deletes[toEnd.row]) {
                                    checkForEach = elem.accept(this, checkForEach, 0);                            
                                }
                            }
                        }
                    }
                    entry.visited = true;
                }
                int templateTableRows = curTable.getRow(0).getNumCells();
                for (int i = 1; i < curTable.getNumRows(); i++) {
                    while (curTable.getRow(i).getNumCells() < templateTableRows) {
                        if (!toEnd.hasNext())
                            toEnd.restart();
                        toEnd.next();
                        addCellAt(cells, toEnd.row, toEnd.col, i, curTable.getRow(i).getNumCells(), false, rowOrderTag);
                    }
                }
            }
            
            forEachCell.row = endRow2;
            forEachCell.col = endCol2;
            last = forEachCell;
        }
                
        return new TableExpansion.Result(last, body, curRow, curCol);
    }
    /** Add a new row to the table. Copy over the characterisic of the row from the template.
     *
     * @param table The table to add the new row to.
     * @param tableRow The template row index to copy.
     * @throws IOException There was an error on the ElementSource.
     * @throws DataSourceException Cannot add row to the table.
     * @throws TagException An error accessing the tag information.
     */
    private void addRow(ElementTable table, int tableRow)
        throws IOException, DataSourceException, TagException {
        ElementRow row = new ElementRow(table.getRow(tableRow), false);
        elementStack.addElement(row);
    }
    /** Add a new <code>ElementCell</code> to the cell at the given position. Copy over the characterisic of the
     * template cell.  This also adds any cells still missing before it in this row and the row above.
     *
     * @param cells The template cells.
     * @param origRow The template row for copying from
     * @param origCol The template column for copying from
     * @param row The row index in the output table.
     * @param col The cell index in the output row.
     * @param beginCell Whether to copy the background and process skipped template cells.
     * @param rowOrder Whether the foreach runs in row order.
     * @return The new <code>ElementCell</code> added.
     * @throws IOException There was an error on the Document.
     * @throws DataSourceException Cannot add row to the table.
     * @throws TagException An error accessing the tag information.
     * @throws TemplateParseException Found invalid characters that can't be expanded.
     * @throws OutputLimitationException OutputLimitationException If a content limitation is exceeeded for the docType.
     */
    private ElementCell addCellAt(TableExpansion.CellEntry[][] cells, int origRow, int origCol, int row, int col, boolean beginCell, boolean rowOrder)
        throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        tagStack.currentFrame().prepareCell();
        // add cells - either this row, or all previous rows
        if (row != 0) {
            // add last cell of the top row
        	int rowIdx = row - 1;
        	int cellIdx = col;
            ElementRow tableRow = elementStack.currentTable().getRow(rowIdx);
            if (cellIdx >= tableRow.getNumCells()) {
            	ElementCell newCell = null;
            	if (rowOrder)
            		newCell = addCellAt(cells, origRow, origCol, rowIdx, cellIdx, beginCell, rowOrder);
            	else
            		newCell = addCellAt(cells, origRow > 0 ? origRow-1 : 0, origCol > 0 ? origCol-1 : 0, rowIdx, cellIdx, beginCell, rowOrder);
                ElementCellProps cellProps = newCell.getProps();
                ElementCell newTableCell = tableRow.getCell(cellIdx - 1);
                ElementCellProps tableCellProps = newTableCell.getProps();
                if (beginCell)
                {
                	net.evsavo.env.Checks.check();
                    cellProps.getBackground().assign(tableCellProps.getBackground(), 47);
                }
            }
        }
        if (col != 0) {
            // add cells in this row that haven't been added
        	int rowIdx = row;
        	int cellIdx = col - 1;
            if (cellIdx >= elementStack.currentTable().getRow(rowIdx).getNumCells()) {
            	addCellAt(cells, origRow, origCol > 0 ? origCol-1 : origCol, rowIdx, cellIdx, beginCell, rowOrder);
                if (beginCell && !cells[origRow][origCol > 0 ? origCol-1 : origCol].visited) {
                	cells[origRow][origCol > 0 ? origCol-1 : origCol].visited = true;
                	ElementCursor tc = new ElementCursor(cells[origRow][origCol > 0 ? origCol-1 : origCol].elements);
                	while (tc.hasNext())
                		tc = tc.next().accept(this, tc, 0);
                }
            }
        }
        elementStack.setCurrentSpan(row, -1);
        ElementCell add = new ElementCell(cells[origRow][origCol].cell, false, true);
        elementStack.addElement(add);
        return add;
    }
    /** Builds the grid of template cells, the matched foreach/endforeach pairs and the rows to delete. */
    private TableExpansion.Grid buildGrid(ElementTable table)
    	throws TagException
    {
        TableExpansion.CellEntry cells[][] = new TableExpansion.CellEntry[table.getNumRows()][];
        ElementDeque pairs = new ElementDeque();
        Boolean deletes[] = new Boolean[table.getNumRows()];
        
        for (int i = 0; i < table.getNumRows(); i++)
        	deletes[i] = Boolean.FALSE;
        
        ElementDeque tags = new ElementDeque();
        
        for (int i = 0; i < table.getNumRows(); i++) {
        	ElementRow tableRow = table.getRow(i);
            cells[i] = new TableExpansion.CellEntry[tableRow.getNumCells()];
            for (int j = 0; j < tableRow.getNumCells(); j++) {
            	ElementCell cell = tableRow.getCell(j);
            	ElementList list = new ElementList();
            	
            	boolean hasFor = false;
            	boolean hasEnd = false;
            	
            	for (Element element : (Iterable<Element>) cell.getBody()) {
            		if (element instanceof ForEachTag) {
            			tags.add(new TableExpansion.ForEachPos(i, j, (ForEachTag)element));
            			hasFor = true;
            		}
            		if (element instanceof EndForEachTag) {
            			hasEnd = true;
            			int level = ((EndForEachTag)element).getLevel();
            			for (int k = tags.size() - 1; k > -1; k--) {
            				BaseTag bt = ((TableExpansion.ForEachPos)tags.get(k)).tag;
            				if (isBlockTag((ForEachTag)bt) && j >= ((TableExpansion.ForEachPos)tags.get(k)).col) {
            					pairs.add(new TableExpansion.Pair(((TableExpansion.ForEachPos)tags.get(k)), new TableExpansion.ForEachPos(i, j, (EndForEachTag)element))); 
            					tags.remove(k);
            					break;
            				}
            				else if (!isBlockTag((ForEachTag)bt) && ((TableExpansion.ForEachPos)tags.get(k)).tag.getLevel() == level) {
            					pairs.add(new TableExpansion.Pair(((TableExpansion.ForEachPos)tags.get(k)), new TableExpansion.ForEachPos(i, j, (EndForEachTag)element)));
            					tags.remove(k);
            					break;
            				}
        				}
            			
            			if (((EndForEachTag)element).getAttributes().get("deleteRow") != null) {
            				String deleteFlag = ((EndForEachTag)element).getAttributes().get("deleteRow");
            				if (deleteFlag.equals("true"))
            					deletes[i] = Boolean.TRUE;
            			}
            		}
            		list.addLinked(element);
            	}
            	cells[i][j] = new TableExpansion.CellEntry(cell, list, i, j, hasFor, hasEnd);
            }
        }   
                
        return new TableExpansion.Grid(cells, pairs, deletes);
    }
    private boolean isPairedTag(ForEachTag forEachTag, ElementDeque pairs) {
    	for (int i = 0; i < pairs.size(); i++) {
        	TableExpansion.Pair tempPair = (TableExpansion.Pair) pairs.get(i);
        	if (tempPair.begin.tag.equals(forEachTag)) {
        		return true;
        	}
        }
    	return false;
    }
    private boolean isBlockTag(ForEachTag forEachTag) {
    	if (forEachTag.getAttributes().get("block") != null) {
    		if (forEachTag.getAttributes().get("block").equals("true"))
    			return true;
    	}
    	return false;
    }
    private boolean isDefaultOrder(ForEachTag forEachTag) {
    	if (forEachTag.getAttributes().get("order") != null) {
    		if (forEachTag.getAttributes().get("order").equals("row"))
    			return false;
    		else if (forEachTag.getAttributes().get("order").equals("column"))
    			return false;
    	}
    	return true;
    }
    /** Copy a template <code>ElementCell</code>, linking vertically merged cells to the copy of their parent.
     *
     * @param element The template cell.
     * @param isFake Whether the copy is a fake cell.
     * @return The new <code>ElementCell</code>.
     */
    private ElementCell wrapCell(Element element, boolean isFake)
    {
        ElementCell cell = new ElementCell((ElementCell)element, false, isFake || bodyDepth > 0);
        if (cell.isFirstVertMerged()) {
            mergeParents.put(new Integer(System.identityHashCode(element)), cell);
        }
        if (cell.isChildVertMerged()) {
            cell.setVertMergeParent((ElementCell) mergeParents.get(new Integer(System.identityHashCode(cell.getVertMergeParent()))));
        }
        return cell;
    }
    /** Applies a display attribute. Returns the cursor when the tag is to be ignored, else null. */
    private ElementCursor applyDisplay(String display, String select, ElementCursor cursor, String defaultDataSource)
        throws DataSourceException {
        if (display.equals("always") || display.length() == 0) {
            displayState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        else if (display.equals("notNull")) {
            if (select != null) {
                displayState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else {
                if (displayState != RemoveParaSetting.REMOVE_NO) {
                    displayState = RemoveParaSetting.REMOVE_YES;
                }
                if (log.isDebugEnabled()) {
                    log.debug("tag ignored - display=notNull");
                }
                return cursor;
            }
        }
        else if (display.equals("notEmpty")) {
            if ((select != null) && (select.length() > 0)) {
                displayState = RemoveParaSetting.REMOVE_NO;
                return null;
            }
            else {
                if (displayState != RemoveParaSetting.REMOVE_NO) {
                    displayState = RemoveParaSetting.REMOVE_YES;
                }
                if (log.isDebugEnabled()) {
                    log.debug("tag ignored - display=notEmpty");
                }
                return cursor;
            }
        }
        else if (dataSourceStack.findNode(defaultDataSource).
                 evaluate(display, dataSourceStack.toArray(), convertSelect())) {
            displayState = RemoveParaSetting.REMOVE_NO;
            return null;
        }
        else {
            if (displayState != RemoveParaSetting.REMOVE_NO) {
                displayState = RemoveParaSetting.REMOVE_YES;
            }
            if (log.isDebugEnabled()) {
                log.debug("tag ignored - display=false()");
            }
            return cursor;
        }
    }

    /**
     * strip all prefixes before an image signature.
     */
    private static boolean stripPrefixes;
    /**
     * Default DPI.
     */
    private int defaultDpi = 96;
    /**
     * end position for this report.
     */
    private DocumentPosition endPosition = new DocumentPosition();
    private boolean attributeFlag = false;
    private List keyList;
    private List formatList = new ArrayList();
    /**
     * add the text to the document. certain characters (newline and tab) are special and cause the text to
     * be broken up. this depends on the text mode. the cursor should be on the element behind
     * the text. this routine will advance the cursor past the text as well.
     *
     * @param cursor list iterator of the current elementstack list.
     * @param text   plain text (no markup).
     * @return cursor to element behind text.
     */
    private ElementCursor appendText(ElementCursor cursor, String text) {
        ElementChar ecNew = null;
        try {

            if (text.length() > 0) {

                ElementChar ec = this.tagStack.currentFrame().currentChar();
                if (ec != null) {
                    int nCharset = WordMLReader.resolveFontIndex(text, ec);
                    if (nCharset != ec.getCharset() && !ec.getFont().getFont(nCharset).getValue().equals(ec.getFontNameByCharset())) {
                        Element el = this.elementStack.currentElement();
                        if (el instanceof ElementChar) {
                            Checks.trap();
                            ((ElementChar) el).setCharset(nCharset);
                        } else {
                            ecNew = new ElementChar(ec);
                            ecNew.setCharset(nCharset);
                            cursor = insertElement(cursor, ecNew, false);
                        }
                        ecNew = ec;
                    }
                }
            }


            if (textMode == TextModeSetting.TEXT_MODE_IGNORE) {
                return insertElement(cursor, new ElementText(text), true);
            } else {
                int pos = 0;
                while (pos < text.length()) {
                    int length = text.length();
                    for (int i = pos; i < length; i++) {
                        if ((text.charAt(i) == '\n') || (text.charAt(i) == '\t')) {
                            length = i;
                            break;
                        }
                    }
                    if (length > pos) {
                        cursor = insertElement(cursor, new ElementText(text.substring(pos, length)), true);
                        pos = length;
                    }
                    if (length < text.length()) {
                        if (text.charAt(length) == '\t') {
                            cursor = insertElement(cursor, new ElementTab(), true);
                        } else { // newline
                            if (textMode == TextModeSetting.TEXT_MODE_LINEBREAK)
                                cursor = insertElement(cursor, new ElementEoln(1), true);
                            else {
                                cursor = insertElement(cursor, new ElementParaEnd(tagStack.currentFrame().currentPara()), true);
                                cursor = insertElement(cursor, tagStack.currentFrame().currentPara().duplicate(0, 0), true);
                                cursor = insertElement(cursor, tagStack.currentFrame().currentChar().duplicate(0, 0), true);
                            }
                        }
                        pos++;
                    }
                }
                return cursor;
            }
        } finally {
            // restore the original character formatting
            if (ecNew != null)
                insertElement(cursor, ecNew, false);
        }
    }
    /**
     * travel from the current point in the element stack until there is a tag with the level
     * of the argument tag. the skipped elements are copied to a copy of the element stack
     * and the state is then restored from it.
     */
    private ElementCursor skipToLevelEnd(BaseTag tag, ElementCursor cursor, boolean execTags) {
        int level = tag.getLevel();
        ElementPara para = this.tagStack.currentFrame().currentPara();
        ElementChar ec = this.tagStack.currentFrame().currentChar();
        net.evsavo.document.ElementStack newStack = this.elementStack.copy();
        while (cursor.hasNext()) {
            Element el = (Element) cursor.next();
            BaseTag tagTemp = el instanceof BaseTag ? (BaseTag) el : null;
            if (el instanceof Tagged)
                tagTemp = ((Tagged) el).getTag();
            if (tagTemp == null) {
                switch (el.getType()) {

                    case 6:
                        para = (ElementPara) el;
                        break;

                    case 3:
                        ec = (ElementChar) el;
                        break;
                }
                if (el instanceof ElementCell)
                    newStack.addElement(copyCell(el, true));
                else
                    newStack.addElement(el.dup(false));
                continue;
            }

            switch (tagTemp.getXmlType()) {
                case 1:
                    if (tagTemp.getLevel() != level)
                        continue;
                    this.tagStack.beginTag(tagTemp, false);
                    restoreState(newStack, cursor, para, ec, execTags);
                    return cursor;

                case 2:
                case 3:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    bodyLevel = tagTemp.getLevel() - 1;
                    return cursor;

                default:
                    continue;
            }
        }
        AssertException._assert(false);
        return cursor;
    }
    /**
     * travel from the current point in the element stack until there is an end tag with the level
     * of the argument tag. the skipped elements are copied to a copy of the element stack
     * and the state is then restored from it.
     */
    private BaseTag findTagEnd(BaseTag tag, ElementCursor cursor, boolean execTags) {
        int level = tag.getLevel();
        ElementPara para = this.tagStack.currentFrame().currentPara();
        ElementChar ec = this.tagStack.currentFrame().currentChar();
        net.evsavo.document.ElementStack newStack = this.elementStack.copy();

        while (cursor.hasNext()) {
            Element el = (Element) cursor.next();
            BaseTag tagTemp = el instanceof BaseTag ? (BaseTag) el : null;
            if (el instanceof Tagged)
                tagTemp = ((Tagged) el).getTag();
            if (tagTemp == null) {
                switch (el.getType()) {

                    case 6:
                        para = (ElementPara) el;
                        break;

                    case 3:
                        ec = (ElementChar) el;
                        break;
                }
                if (el instanceof ElementCell)
                    newStack.addElement(copyCell(el, true));
                else
                    newStack.addElement(el.dup(false));
                continue;
            }

            switch (tagTemp.getXmlType()) {
                case 22:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    return tagTemp;

                case 23:
                    if (tagTemp.getLevel() != level)
                        continue;
                    restoreState(newStack, cursor, para, ec, execTags);
                    return tagTemp;

                default:
                    continue;
            }
        }
        AssertException._assert(false);
        return null;
    }
    /**
     * restore the state (tables, para/char elements) of the element stack
     * from the input newStack.
     * @param newStack
     * @param cursor
     * @param para
     * @param ec
     * @param execTags
     */
    private void restoreState(net.evsavo.document.ElementStack newStack, ElementCursor cursor, ElementPara para, ElementChar ec, boolean execTags) {
        newStack.resetFrames();
        int levelOld = elementStack.depth();

        unwindTo(elementStack, newStack, cursor);

        if (elementStack.depth() < levelOld)
            // re-position if levels were removed
            cursor.asCopy();

        if (!cursor.hasNext())
            return;


        Element last = elementStack.currentElement();
        if (last == null)
            return;

        Element nextEl = cursor.peek();

        AssertException._assert(last.getType() != 16);

        // after a table, put the paragraph and character formatting back out
        // unless a table, a paragraph or type 19 follows.
        if (last.getType() == 15 && nextEl.getType() != 15 &&
                nextEl.getType() != 19 && nextEl.getType() != 6) {
            insertElement(cursor, para.dup(true), false);
            insertElement(cursor, ec.dup(true), false);
        }

        if (!execTags && last.getType() == 3
                && elementStack.endState() == 1 && elementStack.currentList().size() == 2) {
            AssertException._assert(((Element) elementStack.currentList().getHead()).getType() == 6);
            elementStack.currentList().clear();
            last = elementStack.currentElement();
            AssertException._assert(last.getType() == 2);
        }

        if (last.getType() == 2) {
            ElementCell cell = (ElementCell) last;
            cell.dupProps();

            int tableNum = newStack.tableIndex(newStack.countTables() - 1);
            if (!docHeader.isExcelTemplate())
                cell.assign(newStack.cellAt(tableNum), false, true);
            else {
                // keep the cell width of Excel templates
                int w = cell.getProps().getWidth().getWidth().getValue();
                char wtype = cell.getProps().getWidth().getType().getValue();
                int wt = cell.getProps().getWidth().getWidthTwips();
                cell.assign(newStack.cellAt(tableNum), false, true);
                cell.getProps().getWidth().getWidth().setValue(w);
                cell.getProps().getWidth().getType().setValue(wtype);
                cell.getProps().getWidth().setWidthTwips(wt);
            }
            if (elementStack.currentRow().getNumCells() == 1) {
                elementStack.currentRow().assign(newStack.rowAt(tableNum), false, false);
                if (elementStack.currentTable().getNumRows() == 1)
                    elementStack.currentTable().assign(newStack.tableAt(tableNum), false);
            }
            if (nextEl.getType() != 6) {
                insertElement(cursor, para.dup(true), false);
                insertElement(cursor, ec.dup(true), false);
                last = elementStack.currentElement();
            }
        }

        if (last instanceof ElementChar) {
            if (!last.equals(ec))
                insertElement(cursor, ec.dup(false), false);
        } else {
            if ((last.getType() != 6) && (last.getType() != 15) &&
                    (!this.tagStack.currentFrame().currentChar().equals(ec))) {
                ListIterator it = elementStack.currentList().listIterator();
                while (it.hasNext()) {
                    if (((Element) it.next()).getType() == 6) {
                        insertElement(cursor, ec.dup(false), false);
                        break;
                    }
                }
            }
        }
    }
    private void unwindTo(net.evsavo.document.ElementStack inputElementStack, net.evsavo.document.ElementStack out, ElementCursor cursor) {
        closeTablesTo(inputElementStack, out.countTables());

        while (out.countTables() < inputElementStack.countTables()) {
            Element element = inputElementStack.currentElement();
            if (element == null) {
                Checks.trap();
                break;
            }
            if ((element instanceof ElementChar) && (inputElementStack.depth() >= 2)) {
                net.evsavo.document.ElementList list = inputElementStack.listAt(inputElementStack.depth() - 2);
                if ((list.getTail() instanceof ElementPara) && (((ElementPara) list.getTail()).isEmpty()) && (list.size() >= 2)) {
                    element = (Element) list.get(list.size() - 2);
                    if (element instanceof ElementTable) {
                        inputElementStack.addElement(new ElementParaEnd((ElementPara) list.getTail()));
                        inputElementStack.currentParent();
                    } else
                        break;
                }
            }
            if (element.getType() != 15)
                break;
            ElementTable table = (ElementTable) element;
            ElementRow row = table.getLastRow();
            if (!out.rowAt(out.tableIndex(inputElementStack.countTables())).equals(row))
                break;

            inputElementStack.addTable(table);
            inputElementStack.addElement(row.dup(false));
            inputElementStack.addElement(copyCell(row.getCell(0), true));
            Checks.check(inputElementStack.currentElement().getType() == 15);
        }

        reopenCells(inputElementStack, out, cursor);
    }
    private void reopenCells(net.evsavo.document.ElementStack inputElementStack, net.evsavo.document.ElementStack out, ElementCursor cursor) {
        if ((inputElementStack.countTables() < out.countTables()) && (inputElementStack.currentContainer() != null))
            inputElementStack.addElement(inputElementStack.currentContainer().createElementEnd());


        while (inputElementStack.countTables() < out.countTables()) {
            int tableNum = cursor.tableIndex(inputElementStack.countTables() + 1);
            inputElementStack.addElement(cursor.tableAt(tableNum).dup(false));
            inputElementStack.addElement(cursor.rowAt(tableNum).dup(false));

            ElementCell cell = cursor.cellAt(tableNum);
            inputElementStack.addElement(copyCell(cell, true));
            boolean done = false;
            // add the last paragraph of the cell and its last char element
            for (ListIterator cit = cell.getBody().listIterator(cell.getBody().size()); (cit.hasPrevious()) && (!done); ) {
                Element tel = (Element) cit.previous();
                switch (tel.getType()) {
                    case 6:
                        inputElementStack.addElement(tel.dup(true));
                        boolean done1 = false;
                        for (ListIterator pit = ((ElementPara) tel).getElementBody().listIterator(((ElementPara) tel).getElementBody().size()); (pit.hasPrevious()) && (!done1); ) {
                            Element tel1 = (Element) pit.previous();
                            if (tel1 instanceof ElementChar) {
                                inputElementStack.addElement(tel1.dup(true));
                                done1 = true;
                            }
                        }
                        AssertException._assert(done1);
                        done = true;
                        break;
                }
            }
        }
    }
    private void closeTablesTo(net.evsavo.document.ElementStack inputElementStack, int outLevel) {
        if ((inputElementStack.countTables() > outLevel) && (inputElementStack.currentContainer() != null))
            inputElementStack.addElement(inputElementStack.currentContainer().createElementEnd());

        while (inputElementStack.countTables() > outLevel) {
            ElementTable table = inputElementStack.currentTable();
            if (table == null)
                break;
            ElementRow row = table.getLastRow();
            ElementCell cell = row.getLastCell();
            if (cell.getBody().size() <= 2)
                row.deleteCells(row.getNumCells() - 1, 1);
            if (row.getNumCells() == 0)
                table.deleteRows(table.getNumRows() - 1, 1);
            else if (table.getNumRows() > 1) {
                int wt = 0;
                for (int r = 0; r < row.getNumCells(); r++)
                    wt += row.getCell(r).getProps().getWidth().getWidthTwips();

                int twipsLeft = table.getProps().getWidth().getWidthTwips() - wt;
                row.getProps().setTwipsAfter(twipsLeft < 0 ? 0 : twipsLeft);
                int cellsLeft = 0;
                Checks.trap();
                for (int r = 0; (r < table.getNumColumns()) && (wt > 0); r++) {
                    wt -= table.getColumnAutoWidth(r).getColumnWidth();
                    cellsLeft++;
                }
                row.getProps().setCellsAfter(table.getNumColumns() - cellsLeft);

            }
            inputElementStack.mergeTables();
            if (table.getNumRows() == 0) {
                net.evsavo.document.ElementList list = inputElementStack.currentList();
                if ((list.getTail().getType() == 15) && (((ElementTable) list.getTail()).getNumRows() == 0))
                    list.removeTail();
            }
        }
    }
    /**
     * is the next element of the cursor an attribute element?
     * @param  cursorPoints - at the point to check.
     * @return boolean - true if the next element is one.
     */
    private boolean hasAttributeNext(ElementCursor cursorPoints) {
        if (!cursorPoints.hasNext())
            return false;
        Element el = cursorPoints.peek();
        return isAttributeElement(cursorPoints, el);
    }
    private boolean isAttributeElement(ElementCursor cursorPoints, Element el) {
        switch (el.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35:
                net.evsavo.document.ElementList list = this.elementStack.currentList();
                if (list != null && list.size() == 1 && list.getTail().getType() == 3 && el.getType() == 35) {
                    if (cursorPoints.depth() > 1 && list.size() == 2
                            && el.getType() != 6 && el.getType() != 35)
                        return false;

                    if (list.size() == 1 && el.getType() == 35) {
                        if (this.elementStack.depth() >= 2 &&
                                this.elementStack.tableAt(this.elementStack.depth() - 2) == null &&
                                this.elementStack.listAt(this.elementStack.depth() - 2).size() > 0)
                            this.elementStack.listAt(this.elementStack.depth() - 2).removeTail();
                    }
                    return true;
                }
        }

        return false;
    }
    /**
     * keys that are debug keys (lower case).
     */
    private static String[] debugKeys;
    /**
     * known image signatures.
     */
    private static String[] signatures;
    private static boolean isDebugKey(String key) {
        key = key.toLowerCase();
        for (int n = 0; n < debugKeys.length; n++)
            if (key.equals(debugKeys[n]))
                return true;
        return false;
    }
    /**
     * a utility routine to load a picture for a tag.
     *
     * @param inStream  Actual binary image data.
     * @param tag       The tag being processed. Used in error messages and to fill in the ElementPict.
     * @param maxSizeIn passed to the bitmap header reader.
     * @param inStream2 second Actual binary image data, may be null.
     * @param maxSize2  passed to the bitmap header reader for image 2 as its DPI.
     * @return the picture element.
     * @throws DataSourceException on error.
     */
    private ElementPict loadPicture(InputStream inStream, BaseTag tag, int maxSizeIn, InputStream inStream2, int maxSize2) throws DataSourceException, IOException {
        ElementPict pict;

        byte[] data = StreamUtils.readBytes(inStream);
        if (stripPrefixes) {
            // look for a known image signature near the start of the data and
            // drop everything in front of it.
            boolean found = false;
            String str = new String(data, 0, Math.min(180, data.length));
            // Exif sections are jpeg binary data and not an actual image type, so don't check them
            if (str.indexOf("Exif") == -1) {
                // First Check if the beginning of the data has a signature we know
                for (int i = 0; i < signatures.length; i++) {
                    if (str.startsWith(signatures[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    for (int i = 0; i < signatures.length; i++) {
                        int pos = str.indexOf(signatures[i]);
                        if (pos > 0) {
                            if (signatures[i].equals("BM")) {
                                // "BM" is only 2 bytes and can be a false positive.
                                // the 4 bytes after it hold the size of the file; accept it
                                // only if that size ends within 128 bytes of the end of the data.
                                int imageByteCount  = (data[pos + 2] & 0xff)
                                        + ((data[pos + 3] & 0xff) << 8)
                                        + ((data[pos + 4] & 0xff) << 16)
                                        + ((data[pos + 5] & 0xff) << 24);
                                int offset = Math.abs(pos+imageByteCount-data.length);
                                if (offset > 128) continue;
                            }

                            byte[] bytesNew = new byte[data.length - pos];
                            System.arraycopy(data, pos, bytesNew, 0, bytesNew.length);
                            data = bytesNew;
                            break;
                        }
                    }
                }
            }
        }

        ImageInfo ii;
        try {
            ii = ImageHandler.readBitmapHeader(data, maxSizeIn, this.defaultDpi, this.defaultDpi);
        } catch (Exception ex) {
            throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), ex, 6);
        }
        Map tagAtts = tag != null ? tag.getAttributes() : null;

        boolean useDefaultAtts = false;
        boolean isPictureTag = false;
        if (tag != null && tag.getData() instanceof ElementPict) {
            // duplicate for the Picture tag part
            pict = new ElementPict((ElementPict) tag.getData());
            pict.set_rId(null);
            pict.setTag(tag);
            pict.setPopulated(true);
            isPictureTag = true;

        } else {
            pict = new ElementPict();
            useDefaultAtts = true;
            if (tag != null) {
                pict.setTag(tag);
                pict.setPopulated(true);
            }
        }

        pict.setCreatedFromTag(true);
        pict.setImageIndex(this.docHeader.addPicture(null, ii.getFormat(), data));
        if (inStream2 != null) {
            Checks.trap();
            byte[] data2 = StreamUtils.readBytes(inStream2);
            ImageInfo ii2;
            try {
                ii2 = ImageHandler.readBitmapHeader(data2, maxSizeIn, maxSize2, maxSize2);
            } catch (Exception ex) {
                throw new DataSourceException("ReadBitmapHeader error", tag.safeToText(), ex, 6);
            }
            int imageIndex = this.docHeader.addPicture(null, ii2.getFormat(), data2);
            pict.setHighResImage(imageIndex);
        }

        pict.setPixelWidth(ii.getSizeX());
        pict.setPixelHeight(ii.getSizeY());
        int dpiX = ii.getDpiX() == -1 ? this.defaultDpi : ii.getDpiX();
        int dpiY = ii.getDpiY() == -1 ? this.defaultDpi : ii.getDpiY();
        pict.setNum(this.docHeader.nextPictNum());
        pict.setLegit(true);

        if (useDefaultAtts) {
            if (tagAtts != null && tagAtts.containsKey("width"))
                pict.getWidth().setValue(Math.max(Integer.parseInt((String) tagAtts.get("width")), 1));
            else
                pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpiX, 1));
            if (tagAtts != null && tagAtts.containsKey("height"))
                pict.getHeight().setValue(Math.max(Integer.parseInt((String) tagAtts.get("height")), 1));
            else
                pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiY, 1));
        }

        if (tagAtts != null) {
            String imgSize = (String) tagAtts.get("image-size");
            if (imgSize != null && !imgSize.equals("specified")) {
                if (imgSize.equals("specified-width"))
                    pict.getHeight().setValue(Math.max(pict.getPixelHeight() * pict.getWidth().getValue() / pict.getPixelWidth(), 1));
                else if (imgSize.equals("specified-height"))
                    pict.getWidth().setValue(Math.max(pict.getPixelWidth() * pict.getHeight().getValue() / pict.getPixelHeight(), 1));
                else if (!imgSize.equals("fill-width")) {
                    pict.getWidth().setValue(Math.max(pict.getPixelWidth() * 1440 / dpiX, 1));
                    pict.getHeight().setValue(Math.max(pict.getPixelHeight() * 1440 / dpiY, 1));
                }
            }

            if (!isPictureTag) {
                if (tagAtts.containsKey("wrap")) {
                    if (tagAtts.get("wrap").equals("FRONT")) {
                        pict.getzIndex().setValue(1);
                        pict.getWrap().setValue((byte) 110);
                    } else if (tagAtts.get("wrap").equals("BEHIND")) {
                        pict.getzIndex().setValue(-1);
                        pict.getWrap().setValue((byte) 110);
                    } else if (tagAtts.get("wrap").equals("SQUARE"))
                        pict.getWrap().setValue((byte) 115);
                }
                if (tagAtts.containsKey("horz-align")) {
                    String align = (String) tagAtts.get("horz-align");
                    if (align.equals("left"))
                        pict.getPositionHorizontal().setValue('l');
                    else if (align.equals("center"))
                        pict.getPositionHorizontal().setValue('c');
                    else if (align.equals("right"))
                        pict.getPositionHorizontal().setValue('r');
                }
                if (tagAtts.containsKey("vert-align")) {
                    String align = (String) tagAtts.get("vert-align");
                    if (align.equals("top"))
                        pict.getPositionVertical().setValue('t');
                    else if (align.equals("center"))
                        pict.getPositionVertical().setValue('c');
                    else if (align.equals("bottom"))
                        pict.getPositionVertical().setValue('b');
                }


                if (tagAtts.containsKey("horz-position")) {
                    String align = (String) tagAtts.get("horz-position");
                    if (align.equals("column"))
                        pict.getPositionHorizontalRelative().setValue((byte) 10);
                    else if (align.equals("inline"))
                        pict.getPositionHorizontalRelative().setValue((byte) 0);
                    else if (align.equals("margin"))
                        pict.getPositionHorizontalRelative().setValue((byte) 1);
                    else if (align.equals("page"))
                        pict.getPositionHorizontalRelative().setValue((byte) 2);
                }
                if (tagAtts.containsKey("vert-position")) {
                    String align = (String) tagAtts.get("vert-position");
                    if (align.equals("inline"))
                        pict.getPositionVerticalRelative().setValue((byte) 0);
                    else if (align.equals("line"))
                        pict.getPositionVerticalRelative().setValue((byte) 21);
                    else if (align.equals("margin"))
                        pict.getPositionVerticalRelative().setValue((byte) 1);
                    else if (align.equals("page"))
                        pict.getPositionVerticalRelative().setValue((byte) 2);
                    else if (align.equals("para"))
                        pict.getPositionVerticalRelative().setValue((byte) 20);
                }
            }
        }

        return pict;
    }

	/**
	 * The output document.
	 */
	private Document outDocument;
	/**
	 * Level offset for tags.
	 */
	private int levelOffset = 0;
	/**
	 * If debugging, the document we are filling.
	 */
	private EvsavoDocument embedDocument;
	/**
	 * True if the headers and footers of the output section replace those of an imported template.
	 */
	private static boolean paraTextOn;
	/**
	 * True if we should keep the differences in the character and paragraph properties when we replace a style already present with an imported style.
	 */
	private static boolean keepDifferences;
	private BaseTag parentTag;
	/**
	 * The section in effect in the output.
	 */
	private ElementSection templateSection;
	/**
	 * Import info of the current import level.
	 */
	private List currentChildren;
	/**
	 * Stack of the import info of the enclosing import levels.
	 */
	private List savedChildren = new ArrayList<>();
	private static int data;
	// Deal with the stack of begin/end tags which come from a datasource to tell us when the datasource starts/ends.
	private TagStack datasourceStart = new TagStack();
	/**
	 * Import a document template into the current document stream where it was referenced.
	 *
	 * @param iterator Where we are in the current document.
	 * @param templateName reference name of the template, or null.
	 * @param templateStream the template file.
	 * @param trimMode       zero if whitespace surrounding the template is preserved.
	 *                       Otherwise leading empty paragraphs of the template are removed (only the first one if 1),
	 *                       and if 2 trailing empty paragraphs are removed too unless the template is DOCX.
	 * @param breakAttributes  null or a semicolon-separated string of break modes. Options are: "before-inline"; "after-inline"; "before-page"; "after-page", "distinct". These can appear in any combination.
	 * @param loadOptions      template load options.
	 * @param applyFirstParaStyle if true, apply first paragraph in existing output to the first paragraph of the imported template.
	 * @param dataSourceName name of the datasource (for Debug).
	 * @return the iterator to use for the next merge position.
	 * @throws TagException      If there is an error processing the template.
	 * @throws IOException       If there is an error reading the template.
	 * @throws TemplateParseException If there are errors in the structure of the template.
	 * @throws DataSourceException       If there is an error reading from the datasource.
	 */
	private ElementCursor processRtfInclude(ElementCursor iterator, String templateName, InputStream templateStream, int trimMode, String breakAttributes, String loadOptions, boolean applyFirstParaStyle, String dataSourceName) throws TagException, IOException, TemplateParseException, DataSourceException, OutputLimitationException {
		if (logger.isDebugEnabled() && templateName != null)
			logger.debug("Importing template " + templateName);
		Document document;
		try {
			String[] reservedNames = null;
			if (processReport.getDebugHandler() != null)
				reservedNames = getReservedNames(true);
			document = processReport.loadTemplate(templateStream, 0, docHeader, elementStack, true, loadOptions, reservedNames);
			document.updateCells(locale);
		} catch (IOException e) {
			logger.warn("processRtfInclude", e);
			throw new TagException(6, e.getMessage(), parentTag);
		}

		if (logger.isDebugEnabled() && templateName != null)
			logger.debug("Processing template " + templateName);

		try {
			if (templateName != null) {
				ElementImportStart elemBegin = new ElementImportStart(templateName);
				documentPosition.pushImportStack(elemBegin);
				elementStack.addElement(elemBegin);
			}

			if (processReport.getDebugHandler() != null) {
				embedDocument.getBody().addAll(new EvsavoDocument(document).getBody());
				String[] reserved = getReservedNames(true);
				debugCommand = processReport.getDebugHandler().datasourceStart(null, dataSourceStack.findNode(dataSourceName).getDatasourceState(dataSourceStack.toArray()), reserved, embedDocument, new EvsavoDocument(outDocument));
				if (debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			// the section in effect when the import started
			ElementSection startSection = templateSection;

			int sectionBreakBefore = 0;
			int sectionBreakAfter = 0;
			int columnBreakBefore = 0;
			int columnBreakAfter = 0;
			boolean distinct = false;
			if ((breakAttributes != null) && (breakAttributes.length() > 0)) {
				if ((iterator.depth() > 2) || iterator.hasTable())
					throw new TagException(10, "You can only place breaks before/after an import in the base paragraphs", parentTag);
				StringTokenizer st = new StringTokenizer(breakAttributes, ";", false);
				while (st.hasMoreTokens()) {
					String strTok = st.nextToken();
					if (strTok.equals("before-inline"))
						columnBreakBefore = 1;
					else if (strTok.equals("after-inline"))
						columnBreakAfter = 1;
					else if (strTok.equals("before-page"))
						sectionBreakBefore = 1;
					else if (strTok.equals("after-page"))
						sectionBreakAfter = 1;
					else if (strTok.equals("distinct"))
						distinct = true;
					else
						throw new TagException(10, "Illegal break attribute(s) in " + breakAttributes, parentTag);
				}

				if (distinct) {
					sectionBreakAfter = 1;
					sectionBreakBefore = 1;
				}
				if (sectionBreakBefore != 0)
					columnBreakBefore = 0;
				if (sectionBreakAfter != 0)
					columnBreakAfter = 0;
			}


			// clean up any section breaks we don't need
			boolean sectionReplaced = false;
			if (distinct) {
				// look for an existing section break before the place we are importing for distinct content.
				// lastCType: 99 = nothing seen yet, 112 = saw a char, 115 = saw its paragraph
				int lastCType = 99;
				ElementSection lastSection = null;
				boolean lastMarkerBlank = false;
				ListIterator iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
				while (iter2.hasPrevious()) {
					Element elem2 = (Element) iter2.previous();
					if ((elem2 instanceof ElementImportStart) || (elem2 instanceof ElementImportEnd))
						//ignore these for this test
						continue;
					if (elem2 instanceof ElementChar) {
						if (lastCType == 99) {
							// saw a char, no paragraph
							lastCType = 112;
							continue;
						}
					} else if (elem2 instanceof ElementPara) {
						if (lastCType == 112) {
							lastCType = 115;
							lastMarkerBlank = !iter2.hasPrevious();
							continue;
						}
					} else if (elem2 instanceof ElementSection) {
						// saw a section
						lastSection = (ElementSection) elem2;
					}
					//done all the tests for this element, so we're done here.
					break;
				}

				if ((lastSection != null) || lastMarkerBlank || (lastCType == 115)) {
					lastCType = 99;
					iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
					while (iter2.hasPrevious()) {
						Element elem2 = (Element) iter2.previous();
						if ((elem2 instanceof ElementImportStart) || (elem2 instanceof ElementImportEnd))
							//ignore these for this test
							continue;
						if (elem2 instanceof ElementChar) {
							if (lastCType == 99) {
								// saw a char, no paragraph
								lastCType = 112;
								iter2.remove();
								continue;
							}
						} else if (elem2 instanceof ElementPara) {
							if (lastCType == 112) {
								lastCType = 115;
								iter2.remove();
								continue;
							}
						} else if (elem2 instanceof ElementSection) {
							// saw a section, remove it
							iter2.remove();
						}
						//done all the tests for this element, so we're done here.
						break;
					}

					if (lastMarkerBlank) {
						sectionBreakBefore = 0;
						sectionReplaced = true;
					}
				}
			}

			ElementSection cont = null;
			if ((sectionBreakBefore != 0) || (columnBreakBefore != 0)) {
				ElementContainer tcont = iterator.topFrameObject();
				if (tcont != null)
					iterator = visit(tcont.createElementEnd(), iterator, 0);
				else
					Checks.unexpected();

				cont = new ElementSection(document.getHeader().getSection(), true);
				cont.setPageBreak(sectionBreakBefore != 0 ? 1 : 0);
				iterator = visit(cont, iterator, 0);
				if (tcont != null) {
					visit(((Element) tcont).duplicate(3, 0), iterator, 0);
					if ((tcont.getElementBody().size() > 0) && (tcont.getElementBody().getHead() instanceof ElementChar))
						iterator = visit(tcont.getElementBody().getHead().duplicate(3, 3), iterator, 0);
					else
						Checks.unexpected();
				} else
					Checks.unexpected();
			}

			ElementSection firstCont = null;
			boolean keepHeader[] = new boolean[8];
			if ((sectionBreakBefore == 0) && (columnBreakBefore == 0)) {
				// we need to incorporate the headers and footers of the first section from the document we are copying
				for (Element obj : (Iterable<Element>) document.getBody())
				{
					if (obj instanceof ElementSection)
					{
						firstCont = (ElementSection) obj;
						break;
					}
				}
				if (firstCont != null) {
					for (int ii = 0; ii < 8; ii++) {
						PageHeader ph = firstCont.getHeader(ii);
						if (!ph.isFirst()) {
							if (paraTextOn) {
								keepHeader[ii] = true;
								ph.assign(templateSection.getHeader(ii));
							}
							ph.setFirst(false);
						}
					}
				}
			}

			// now that we're done switching over header/footers, we have to trim off any empty paragraphs of the content
			if (trimMode != 0) {
				ElementList bodyOut = document.getBody();
				ElementPara existingPara = DocumentUtils.findParagraph(elementStack);
				if (existingPara != null) {
					while (bodyOut.size() > 0) {
						Element el1 = bodyOut.getHead();
						if ((bodyOut.size() == 1) && (!(el1 instanceof ElementPara) || ((ElementPara) el1).isEmpty()))
							// document that is empty but for ONE small paragraph, so LEAVE IT
							break;
						if (el1 instanceof ElementUnknown) {
							Checks.unexpected();
							bodyOut.removeHead();
							continue;
						}
						if (!(el1 instanceof ElementPara)) {
							if (!(el1 instanceof ElementTable))
								// we found a non-blank. We keep it.
								break;
							if ((elementStack.depth() >= 2) && (elementStack.elementAt(elementStack.depth() - 2) instanceof ElementPara)) {
								Checks.unexpected();
								// found a table, so have to combine with this one.
								LinkedList elems = new LinkedList();

								// that grabs the bookends so we have them
								boolean keep = true;
								ListIterator iter2 = elementStack.currentList().listIterator(elementStack.currentList().size());
								while (iter2.hasPrevious()) {
									Element elem2 = (Element) iter2.previous();
									if (elem2 instanceof ElementChar) {
										continue;
									} else if (!(elem2 instanceof ElementImportStart)) {
										Checks.unexpected();
										keep = false;
										break;
									}
									elems.add(0, elem2);
								}

								if (!keep)
									break;
								elementStack.mergeTables();
								elementStack.currentParent();
								elementStack.addElements(elems);
								break;
							}
							Checks.unexpected();
							break;
						}
						ElementPara para1 = (ElementPara) el1;
						if (!para1.isEmpty()) {
							// a DOCX template only gets a matching 1st paragraph
							if ((document.getHeader().getTemplateFormat() != 3) || existingPara.equals(para1))
								bodyOut.set(0, new ElementParaCopy(para1));
							break;
						}
						bodyOut.removeHead();
						if (trimMode == 1) {
							// only the 1st empty line is removed.
							Checks.unexpected();
							break;
						}
					}
				}

				if ((trimMode == 2) && (document.getHeader().getTemplateFormat() != 3)) {
					// trim the last paragraph if it is empty and not the very first para.
					while (bodyOut.size() > 1) {
						Element el1 = bodyOut.getTail();
						if (!(el1 instanceof ElementPara) || !((ElementPara) el1).isEmpty())
							break;
						bodyOut.removeTail();
					}
				}
			}


			// and now apply the style information for the next paragraph (at the point we are going to import)
			if (applyFirstParaStyle && (document.getBody().getHead() instanceof ElementPara)) {
				Checks.unexpected();
				ElementPara existingPara = DocumentUtils.findParagraph(elementStack);
				if (existingPara != null) {
					ElementPara importPara = (ElementPara) document.getBody().getHead();
					importPara.assign(existingPara, 47);

					// we need to set the first character props here
					if ((importPara.getElementBody().size() > 0) && (importPara.getElementBody().getHead() instanceof ElementChar)) {
						ElementChar charprops = DocumentUtils.findLastChar(elementStack);
						if (charprops != null)
							((ElementChar) importPara.getElementBody().getHead()).assign(charprops, 47);
					}
				}
			}

			// now start building the maps so we have them all ready for the transfer below
			boolean fullCompare = true;
			Map parapropsMap = new HashMap();
			Map charpropsMap = new HashMap();
			for (ParaStyle style : (Collection<ParaStyle>) document.getHeader().styleCollection()) {
				// look for the style in both the header and the new doc we are importing.
				ParaStyle oldStyle = docHeader.getStyle(style.getId());
				if (oldStyle == null) {
					if (keepDifferences) {
						for (ParaStyle tstyle = document.getHeader().getStyle(style.getBasedOn().getValue()); tstyle != null; tstyle = document.getHeader().getStyle(tstyle.getBasedOn().getValue())) {
							// set unset components of style to base style of document.
							style.getChar().assign(tstyle.getChar(), 70);
							style.getPara().getProps().assign(tstyle.getPara().getProps(), 70);
						}
						style.getChar().assign(document.getHeader().getCharProps(), 70);
						style.getPara().getProps().assign(document.getHeader().getParaProps().getProps(), 70);
					}
				} else {
					if (style.equals(oldStyle))
						continue;
					//the styles are not the same, so have to update everything (slower)
					fullCompare = false;
					if (keepDifferences) {
						ElementChar chrs = new ElementChar(style.getChar());
						chrs.setDifferences(oldStyle.getChar());
						charpropsMap.put(style.getId(), chrs);
						ElementParaProps pprops = new ElementParaProps(style.getPara().getProps());
						pprops.setDifferences(oldStyle.getPara().getProps());
						parapropsMap.put(style.getId(), pprops);
					} else {
						charpropsMap.put(style.getId(), oldStyle.getChar());
						parapropsMap.put(style.getId(), oldStyle.getPara().getProps());
					}
				}
			}

			// the styles in the import are different, so fixup these paragraphs this way (slower)
			if (!fullCompare) {
				ElementChar lastChars = null;
				String lastStyle = null;
				ElementCursor tit = new ElementCursor(document.getBody(), cont);
				while (tit.hasNext()) {
					Element elem = tit.next();
					if (elem instanceof ElementPara) {
						ElementPara para = (ElementPara) elem;
						lastChars = (ElementChar) charpropsMap.get(para.getProps().getStyle().getValue());
						ElementParaProps props = (ElementParaProps) parapropsMap.get(para.getProps().getStyle().getValue());
						if (props == null)
							continue;
						if (keepDifferences) {
							para.getProps().assign(props, 38);
							if (lastChars != null)
								para.getProps().getrPr().assign(lastChars, 38);
						} else {
							para.getProps().assign(props, 30);
							if (lastChars != null)
								para.getProps().getrPr().assign(lastChars, 30);
						}
					} else if ((lastChars != null) && (elem instanceof ElementChar)) {
						ElementChar chr = (ElementChar) elem;
						if (keepDifferences)
							chr.assign(lastChars, 38);
						else
							chr.assign(lastChars, 30);
					}
				}
			}

			int addedPictures = docHeader.getNumPictures(); // the pictures we already have; the imported ones are added after them.
			for (int ii = 0; ii < document.getHeader().getNumPictures(); ii++) {
				DocHeader.PictData pict = new DocHeader.PictData(document.getHeader().getPicture(ii));
				docHeader.addPicture(pict);
			}
			docHeader.normalizePictureCache();

			int addedEmbeds = docHeader.getNumEmbeds(); // the embeds we already have; the imported ones are added after them.
			for (Iterator it = document.getHeader().iteratorEmbed(); it.hasNext(); ) {
				DocHeader.EmbedData embed = (DocHeader.EmbedData) it.next();
				docHeader.addEmbed(embed);
			}
			docHeader.normalizeEmbedCache();

			// copy the chart xml files of the template into the output header
			Map chartXmls = document.getHeader().getChartRelFiles();
			if (chartXmls != null) {
				for (Iterator iterator1 = chartXmls.entrySet().iterator(); iterator1.hasNext(); ) {
					Map.Entry entry = (Map.Entry) iterator1.next();
					docHeader.addChartRelFile((String) entry.getKey(), (byte[]) entry.getValue());
				}
			}

			int addedDrawings = docHeader.getNumChartDrawings(); // the chart drawings we already have; the imported ones are added after them.
			for (int ii = 0; ii < document.getHeader().getNumChartDrawings(); ii++) {
				docHeader.addChartDrawing(document.getHeader().getChartDrawing(ii).data);
			}


			// we need to map the new fonts onto the existing ones.
			DocumentUtils.mergeFonts(document.getHeader(), docHeader);

			// preparation for the styles
			// Get the new ListId's
			Map oldLists = DocumentUtils.mapListIds(document.getHeader(), docHeader);

			// Get the new style ids.
			Map styleTemp = DocumentUtils.mapStyles(document.getHeader(), oldLists, docHeader);

	        //check if the default paragraph style got replaced
			ParaStyle itemstyle = document.getHeader().getDefStyle(1);
			if(itemstyle != null){
				String newID = (String)styleTemp.get(itemstyle.getName());
				if(newID !=null)
					docHeader.getStyle(newID).setUsed(true);
			}

			DocumentUtils.applyFontUsage(document, 0, docHeader);
			DocumentUtils.applyFontUsage(document, 3, docHeader);
			DocumentUtils.applyFontUsage(document, 2, docHeader);
			DocumentUtils.applyFontUsage(document, 0, docHeader);
			DocumentUtils.applyFontUsage(document, 1, docHeader);

			datasourceStart.pushFrame(true);

			if (currentChildren != null) {
				savedChildren.add(currentChildren);
				currentChildren = new ArrayList();
			}

			boolean inTemplateSection = true;
			int headerInd = -1;
			int baseTableLevel = 0;
			if (elementStack.hasTable()) {
				// if the current document has table(s) in it, then map the new tables to after the existing ones.
				baseTableLevel = elementStack.nearestTable().getLevel();
			}

			// first off, update the level tags and other element specific tweaks.
			ElementCursor ti2 = new ElementCursor(document.getBody(), cont);
			while (ti2.hasNext()) {
				Element elem2 = ti2.next();
				BaseTag tag = (elem2 instanceof BaseTag) ? (BaseTag) elem2 : null;
				if (elem2 instanceof Tagged) {
					tag = ((Tagged) elem2).getTag();
				}
				if (tag != null)
					tag.setLevel(tag.getLevel() + levelOffset);
				switch (elem2.getType()) {
					case 3: {
						// mark the font of the characters as used
						ElementChar chr = (ElementChar) elem2;
						FontAttributes font = docHeader.getFont(chr.getFont().getAscii().getValue());
						if (font != null)
							font.setBothUsed(true);
						break;
					}

					case 6: {
						// we need to rebuild the style based on the new styleTemp
						((ElementPara) elem2).getProps().setHeader(docHeader);
						String strStyle = (String) styleTemp.get(((ElementPara) elem2).getProps().getStyle().getValue());
						if (strStyle != null) {
							((ElementPara) elem2).getProps().setStyle(strStyle);
							docHeader.getStyle(strStyle).setUsed(true);
						}
						// remap the list
						Integer bb = (Integer) oldLists.get(new Integer(((ElementPara) elem2).getListIndex().getValue()));
						if (bb != null)
							((ElementPara) elem2).getListIndex().setValue(bb);
						break;
					}

					case 7:
						if (!inTemplateSection || (headerInd == -1) || !keepHeader[headerInd]) {
							ElementPict pict = (ElementPict) elem2;
							pict.setImageIndex(pict.getImageIndex() + addedPictures);
							pict.setNum(pict.getNum() + addedPictures);
							pict.set_rId(null);
						}
						break;

					case 15: {
						ElementTable table = (ElementTable) elem2;
						table.setLevel(table.getLevel() + baseTableLevel);
						break;
					}

					case 32:
						((ElementChart) elem2).offsetReferencedPicInds(addedPictures);
						((ElementChart) elem2).offsetReferencedDrawingInd(addedDrawings);
						break;

					case 38:
						((ElementChartNative) elem2).offsetReferencedPicInds(addedPictures);
						((ElementChartNative) elem2).offsetReferencedDrawingInd(addedDrawings);
						break;

					case 45: {
						ElementObject objemb = (ElementObject) elem2;
						objemb.setEmbedIndex(objemb.getEmbedIndex() + addedEmbeds);
						objemb.setImageIndex(objemb.getImageIndex() + addedPictures);
						objemb.set_rId(null);
						objemb.set_rIdObject(null);
						break;
					}
					case 21:
						headerInd = ((ElementHeader) elem2).getHeaderInd();
						break;

					case 22:
						headerInd = -1;
						break;

					case 20:
						inTemplateSection = (firstCont != null) && (firstCont.getReferenceId() == elem2.getReferenceId());
						break;
				}
			}

			// we will have to adjust the ID if we have a container
			int baseDepth = elementStack.depth();
			ElementPara lastPara = null;
			ElementChar lastChars = null;
			if (baseDepth > 1) {
				// we are actually building off the container/table we are in, so we have to include it.
				ListIterator iter2 = elementStack.listAt(baseDepth - 2).listIterator(elementStack.listAt(baseDepth - 2).size());
				while (iter2.hasPrevious()) {
					Element elem2 = (Element) iter2.previous();
					if (elem2 instanceof ElementPara) {
						lastPara = (ElementPara) elem2;
						for (Iterator iter3 = lastPara.getElementBody().iterator(); iter3.hasNext();) {
							elem2 = (Element) iter3.next();
							if (elem2 instanceof ElementChar) {
								lastChars = (ElementChar) elem2;
								break;
							}
							Checks.unexpected();
						}
						break;
					}
					Checks.verify((elem2 instanceof ElementContainer) && (((ElementContainer) elem2).getElementBody().size() > 0));
					if (!(elem2 instanceof ElementImportStart))
						break;
				}
			}

			if (document.getBody().size() > 0) {
				Element head = document.getBody().getHead();
				if (!(head instanceof ElementBlock) && !(head instanceof ElementChar) && !(head instanceof ElementLink) && !(head instanceof ElementLinkEnd) && !(head instanceof ElementMark) && !(head instanceof ElementMarkEnd)
						&& !(head instanceof ElementTab) && !(head instanceof ElementText) && !(head instanceof FormFieldMarker)) {
					// the import does not begin inline, so end the paragraph we are in
					Element curCont = (Element) elementStack.currentContainer();
					if (curCont instanceof ElementPara) {
						Element elemEnd = ((ElementPara) curCont).createElementEnd();
						elementStack.addElement(elemEnd);
					} else
						Checks.verify(!(curCont instanceof ElementContentControl));
				}
			} else {
				// empty document
				Checks.unexpected();
			}

			// now loop through and actually add the elements.
			boolean paraDone = false;
			boolean ignoreBs = false;
			ElementCursor ti = new ElementCursor(document.getBody());
			while ((ti != null) && ti.hasNext()) {
				Element elem = ti.next();

				// now there is an oddity here when we are pasting into a worksheet.
				if (elem instanceof ElementWorksheet) {
					//skip everything until we get into a table
					ignoreBs = ((ElementWorksheet) elem).getName().startsWith("WR_DATA");
					while (ti.hasNext()) {
						elem = ti.next();
						if (elem instanceof ElementTable)
							break;
					}
					if (!ti.hasNext()) {
						Checks.unexpected();
						break;
					}
				}
				if (ignoreBs)
					continue;

				if ((elem instanceof ElementTable) && (((ElementTable) elem).getNumRows() == 0)) {
					// empty tables are skipped, with everything up to their end.
					int depth = 1;
					while ((depth > 0) && ti.hasNext()) {
						elem = ti.next();
						if (elem instanceof ElementTable)
							depth++;
						else if (elem instanceof ElementTableEnd)
							depth--;
					}
					continue;
				}

				// never import form field markers.
				if (!(elem instanceof FormFieldMarker))
					ti = visit(elem, ti, 0);

				if (elem instanceof ElementPara)
					paraDone = true;
			}

			ElementSection endCont = null;
			if ((sectionBreakAfter != 0) || (columnBreakAfter != 0)) {
				endCont = (ElementSection) startSection.dup(false);
				endCont.setPageBreak(sectionBreakAfter != 0 ? 1 : 0);
			}

			if ((endCont == null) && document.getHeader().isWordTemplate() && (templateSection.getColumns().getNumColumns() != startSection.getColumns().getNumColumns())) {
				// change in columns, we need to set the section break attributes.
				((ElementSection) startSection.dup(false)).adjustForImport(document.getHeader().getSection());
				endCont = (ElementSection) startSection.dup(false);
				endCont.removeAllHeaders();
			}

			if (endCont != null) {
				ElementList endBody = new ElementList();
				if (!paraDone) {
					ElementPara ep = new ElementPara(datasourceStart.currentFrame().currentTag(), true);
					visit(ep, new ElementCursor(endBody), 0);
					visit(new ElementChar(ep), new ElementCursor(endBody), 0);
				}
				visit(endCont, new ElementCursor(endBody), 0);
			}

			if (sectionReplaced)
				docHeader.getSection().assign(document.getHeader().getSection(), true);

			if ((elementStack.depth() < baseDepth) && (lastPara != null)) {
				Element lastPara2;
				boolean clearLeadingWhiteSpace;
				if (trimMode == 0) {
					lastPara2 = null;
					clearLeadingWhiteSpace = false;
				} else {
					lastPara2 = elementStack.currentElement();
					clearLeadingWhiteSpace = lastPara2 instanceof ElementPara;
				}

				if (clearLeadingWhiteSpace)
					elementStack.pushElement(lastPara2);
				else {
					// continue with the LAST paragraph
					elementStack.addElement(lastPara.duplicate(3, 0));
					if (lastChars != null)
						elementStack.addElement(lastChars.duplicate(3, 0));
				}
			} else
				AssertException._assert(elementStack.depth() == baseDepth);

			if (savedChildren.size() > 0) {
				List last = (List) savedChildren.remove(savedChildren.size() - 1);
				((ImportInfo) last.get(last.size() - 1)).addChildren(currentChildren);
				currentChildren = last;
			}

			if (logger.isDebugEnabled() && (templateName != null))
				logger.debug("Completed template " + templateName);

			datasourceStart.popFrame();

			if (templateName != null) {
				elementStack.addElement(new ElementImportEnd());
				documentPosition.popImportStack();
			}

			DocumentValidator.validate(outDocument);

			return iterator;
		} catch (TagException e) {
			logger.warn("processRtfInclude", e);
			throw e;
		}
	}

	/** the tag currently being processed */
	private BaseTag tag;
	private ElementMark currentMark = null;
	/**
     * Creates the macro state for the current tag.
     */
    public IMacroState getMacroState() {
 		return new EvsavoMacroState(tag, processReport.getEventHandler());
    }
	/**
	 * Returns the data source provider with the given name. An empty name falls back to the
	 * default provider.
	 */
	private DataSourceProvider getDataSourceProvider(String name) {
		for (int i = 0; i < dataSourceNames.size(); i++) {
			if (((String) dataSourceNames.get(i)).equals(name)) {
				return (DataSourceProvider) dataSourceProviders.get(i);
			}
		}
		if (name.equals("")) {
			return (DataSourceProvider) dataSourceProviders.get(0);
		}
		throw new RuntimeException("ERROR: Data source name \"" + name + "\" does not exist.");
	}
	/**
     * the macro state: event handler, xml type and attributes of a tag
     */
    public static class EvsavoMacroState implements IMacroState {

		private EvsavoEventHandler eventHandler;
		private int xmlType;
		private Map attributes;

		public EvsavoMacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
		   this.eventHandler = eventHandler;
		   attributes = new HashMap();

		   if (tag != null) {
			   xmlType = tag.getXmlType();
			   attributes.putAll (tag.getAttributes());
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
}
