/*
 * Merges datasource values into a template document. The template is walked element by element,
 * each element calls back into visit, and the report is built in a separate destination Document
 * through body. Plain elements go to processElement, which copies them and keeps position, table
 * and vertical-merge bookkeeping. Tags are converted, validated, optionally paused on by the
 * debugger, and dispatched by XML type to the out, if, import, foreach, switch, case, chart, link,
 * drill-down and bookmark handlers. These handlers share nodeStack, linkTracker, removeMode and
 * pendingMark. applyDataSources is the entry point and ends with complete, which closes nodes and
 * may rebuild slide-broken documents.
 */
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
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.tags.ForEachTag;
import java.io.ByteArrayInputStream;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.env.Base64Encoder;
import net.evsavo.tags.BookmarkTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.xmlreport.errorhandling.Issue;
import org.apache.commons.io.IOUtils;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ListIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PointInt;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.drawingml.DrawingMLGraphics;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.util.macro.MacroEvaluator;
import java.util.Date;
import java.util.Iterator;
import net.evsavo.chart.ChartBase;
import net.evsavo.chart.ChartBuilder;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartMLDocument;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.DrawingElement;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.pdf.output.PdfOutputException;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.TextFormatter;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtils;
import net.evsavo.xmlreport.tagstate.TagState;
import java.io.File;
import java.io.FileNotFoundException;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.drawing.ShapeBounds;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlCodec;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.UrlUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.xmlreport.tagstate.ParseState;
import java.util.ArrayDeque;
import java.util.Deque;
import net.evsavo.document.TableStyleProps;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.tagstate.table.TableData;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.xmlreport.tableops.TableUtils;
import net.evsavo.xmlreport.tagstate.table.CellData;
import net.evsavo.xmlreport.xsnv.table.ContinueData;
import net.evsavo.xmlreport.xsnv.table.TableIterator;
import net.evsavo.xmlreport.tagstate.table.BlockCellIterator;
import net.evsavo.xmlreport.tagstate.table.CellIterator;
import net.evsavo.xmlreport.tagstate.table.CellPosition;
import net.evsavo.xmlreport.tagstate.table.ExpansionResult;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ToggleProp;
import java.util.Hashtable;

/**
 * Applies datasources to the given template document to create a new generated report.
 */
public class ReportProcessor implements ReportEventSink {

    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    /**
     * Default for a tag's inline attribute when the tag has none, used for out tags of template
     * type and for imported templates; it starts false and nothing in this class assigns it.
     */
    private static boolean debugEnabled = false;

    /**
     * Filled from AccessProviderFactory.providers() on the first findAccessProvider call, then
     * reused for every later lookup made by this processor.
     */
    private List<BaseAccessProvider> accessProviders = null;

    /**
     * The API object handed to a constructor; processElement reads the embedded-object processing
     * mode from it when an embedded object element is copied.
     */
    private ProcessReportAPI reportApi;

    /**
     * Merge settings, taken from the report's properties in every constructor except the bare one,
     * which makes a fresh ReportProperties. Read here for the image dpi, expand.out.text,
     * import.use.child.styles and use.parent.format.
     */
    private final ReportProperties properties;

    /**
     * Holds chart data sheets; renderSameOpenXmlChart hands each copied native chart to it after
     * attaching that chart's data.
     */
    private ChartDataSheetWriter chartContext = new ChartDataSheetWriter();

    /**
     * Set by checkIfDeleteRow and checkEndForEach when a finished if or end-foreach inside a table
     * asks for its row to be deleted. The next row end copied by processElement, or the next table
     * slide break in processForEach, collapses that row and clears the flag.
     */
    private boolean deleteRowPending;

    /**
     * Row-expansion switch used by processRow. An if tag in a cell whose test fails turns it on,
     * and the else or end-if at the same level turns it off. While it is on, the row and column
     * counters stay put, no cells are filled and cell elements are passed over.
     */
    private boolean skipContent = false;

    /**
     * Set in processRow when a CaseTag is met in a table cell and cleared at the EndSwitchTag.
     * While it is set, the cell's other elements are passed over and a nested foreach is not
     * expanded.
     */
    private boolean chartsDisabled = false;

    /**
     * Count of extra slides made by foreach slide breaks. Each new slide raises it, the section's
     * slide count is set from it, and the copied textbox or table takes it as its index. It drops
     * by one when an emptied table is removed during a break.
     */
    private int nestingDepth = 0;

    /**
     * Replaced by the caller's handler in the constructors that receive one, so nested and
     * top-level processors report into the same issue list.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * Block tag whose content expandTable must pass over. expandBlock sets it when the block it
     * skips belongs to an if tag (type 8). It is cleared when expandBlock reaches that block's
     * end, or when expandTable meets an EndIfTag at the same level.
     */
    private BaseTag currentTag2;

    /**
     * Per-column record used by IteratorState.initVertMerges: the cell that currently starts a
     * vertical merge in that grid column, and the row it sits in.
     */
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

        /**
         * ends the merge; if the first cell merges no other cell, it is no longer a merge.
         */
        public void release() {
            if (cell != null && cell.getVertMergeCount() < 2)
                cell.clearVertMerge();
            // Clearing the reference makes hasCell false, so a second release does nothing.
            cell = null;
        }
    }

    /**
     * Context for macro and expression evaluation: the event handler plus the XML type and
     * attribute map of the tag being processed. Instances come from acquireMacroState and go back
     * through releaseMacroState, so one pooled object is reused from tag to tag.
     */
    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        /**
         * With a null tag the XML type stays 0 and the attributes are an empty map; with a tag,
         * the map returned by the tag's getAttributes is held.
         */
        public MacroState(BaseTag tag, EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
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

    /**
     * Start and end indexes, in the output body, of the table that is currently open, read at that
     * table's own nesting level; both stay -1 when no table is open.
     */
    private static class TableBounds {

        private int startIndex = -1;

        private int endIndex = -1;

        public TableBounds(DocBody body) {

            ElementTable table = body.getCurrentTable();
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
	 * Paragraph and character run captured at the start of a switch block, so processSwitch can
	 * put them back once it knows whether a case matched.
	 */
	private static class ParaCharPair {
		ElementPara paragraph = null;
		ElementChar charElem  = null;
	}

    public enum LinkState {
        LINK_NONE, // no link open
        LINK_GOOD, // link open and at least one merge field in the link gave data
        LINK_EMPTY; // link open but no merge fields yet

        /**
         * Returns a fresh copy of the constants array, so a caller may change it without affecting
         * other callers.
         */
        public static LinkState[] copyValues() {
            return (LinkState[])values().clone();
        }
        /**
         * Looks the constant up by its exact name; as with Enum.valueOf, an unknown name throws
         * IllegalArgumentException.
         */
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }

    /**
     * Decides whether a blank paragraph left behind by hidden tags is dropped. Each paragraph
     * start in processElement resets it to REMOVE_NADA. evaluateDisplay sets REMOVE_NO when a
     * tag's output is kept, and REMOVE_YES when output is hidden and nothing in the paragraph was
     * kept yet. Example: a hidden tag followed by a shown tag ends as REMOVE_NO and the paragraph
     * stays; two hidden tags end as REMOVE_YES and the paragraph is removed.
     */
    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        /**
         * Returns a fresh copy of the constants array.
         */
        public static RemoveMode[] copyValues() {
            return (RemoveMode[])values().clone();
        }
        /**
         * Exact-name lookup through Enum.valueOf, which rejects an unknown name with
         * IllegalArgumentException.
         */
        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }

    /**
     * How line feeds and tabs in output text become document elements; read by addText. TRIM trims
     * the text and, like IGNORE, leaves control characters inside the text. LINEBREAK turns a line
     * feed into a line break, and any other mode turns it into a new paragraph. Tabs become tab
     * elements except under TRIM and IGNORE.
     */
    private net.evsavo.util.ExpandText.Mode outputStack;

    /**
     * Default for use-parent-format when an out or import tag has no such attribute; every
     * constructor sets it through readClassicMode.
     */
    private boolean classicMode;
    /**
     * Resolution used to convert barcode sizes from twips to pixels; every constructor replaces
     * the 96 with the default.image.dpi property.
     */
    private int dpi = 96;

    /**
     * Read once, when the class loads, from the select.test-classic system property. When true,
     * convertTagAttributes leaves value, evaluate and test attributes alone. It instead moves a
     * plain select into the tag's node, with '!' in front when the provider reports a non-zero
     * query mode for it.
     */
    private static boolean selectTestClassic = SystemProperties.Props.getBoolean("select.test-classic");

    /**
     * Every iterator opened through openIterator, oldest first. closeIterator takes one out and
     * closeIterators drains the rest. Nested foreach handling hands the newest entry to the
     * enclosing tag's node.
     */
    private List<DataSourceIterator> iteratorStack = new ArrayList<DataSourceIterator>();

    /**
     * Open datasource nodes, searched by datasource name when tags are evaluated. A processor
     * created for an import shares its caller's stack object; the nodes present at that moment
     * stay the caller's to close, because closeTopNodes starts at nodeBase.
     */
    public DataSourceStack nodeStack;

    /** Index of the first node on the node stack that belongs to this processor. */
    private int nodeBase;

    /**
     * When above zero, processForEach copies the differences of each template element onto the
     * element just written, through applyExplicitDiff; this class never assigns it.
     */
    public int depth = 0;

    /**
     * map from datasource name to provider.
     */
    private Map<String, DataSourceProvider> dataProviders;

    /**
     * The same object as the API passed in, cast to ProcessReport, so that debug, timeout,
     * parameter and data-writer calls can be made on it.
     */
    private ProcessReport processReport;

    /**
     * The API events, measurements we gather about the report.
     */
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    /**
     * Locale used when values are read and formatted. initLocale takes the report's locale, then
     * the document's language, then the JVM default.
     */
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

    /**
     * Set only by collectNames. It makes applyUdtDoclet record the name of each UDT bookmark and
     * the guid of each linked content control it sees.
     */
    private boolean collectMode = false;

    /**
     * GUIDs gathered in collect mode, in template order. Bookmark names are stored whole, before
     * they are reshaped into dashed form for matching.
     */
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

    /**
     * Public state consulted at each paragraph start; see RemoveMode for how it moves between
     * values.
     */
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

    /**
     * Section that new output is attached to. It starts as the destination header's section, and a
     * foreach page, even or odd break replaces it with the section that break inserts. Slide
     * counts are recorded on it as well.
     */
    public ElementSection section;

    private boolean repeatHasField = false;

    /**
     * Worksheet created by the latest foreach with break='sheet'. The next sheet break chains a
     * new sheet onto it, and a sheet break with no content before it only renames it.
     */
    private ElementWorksheet worksheet;

    /**
     * End mark made when a _Toc bookmark start is copied without an end attached. The next _Toc
     * mark end that is copied is replaced by it, so the renamed start and its end keep the same
     * name.
     */
    private ElementMarkEnd markEnd;

    /**
     * The currently open form field.
     */
    private IElementForm currentForm;

    /**
     * Position in the main body; position points here except between a header start and the header
     * end.
     */
    private DocumentPosition mainPosition = new DocumentPosition();

    /**
     * Position used inside headers; a header start restarts its header counters and makes it the
     * current position.
     */
    private DocumentPosition endPosition = new DocumentPosition();

    /**
     * The current position we are processing.
     */
    private DocumentPosition position = mainPosition;

    /**
     * Formats Date values reached in formatOutput as local date, time and milliseconds with no
     * zone, before the out tag's own formatting is applied.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Set when a copied table's last row looks as if it holds only a foreach's tags: no cells, or
     * a first cell whose content ends in an EndForEachTag. At that table's end, the row is removed
     * if every cell in it is empty or a bare paragraph.
     */
    private boolean pendingBreak = false;


    /**
     * Import information handed to the report when processing is done.
     */
    public List<ImportInfo> importInfos;
    /**
     * Stack of import lists; getImportStack reads filenames from the last list when the debugger
     * stops. importInfos, above, exists only when imports are tracked or a debugger is attached,
     * so every add to it checks for null first.
     */
    public List<List<ImportInfo>> importStack = new ArrayList<List<ImportInfo>>();

    /**
     * Bookmark start whose end has not been written yet. processBookmark sets it. The first later
     * element that is neither a character run nor text gets an end mark written before it, so
     * following runs and text stay inside the bookmark. complete writes the end if the field is
     * still set.
     */
    private ElementMark pendingMark = null;
    /**
     * Output stack for the data writer, built only when the report's data mode is non-zero: the
     * writer's root, then one child per datasource. Foreach and switch tags push their own element
     * while their block runs.
     */
    private LinkedList<DataElement> dataElementStack;

    /**
     * Number of elements visit handles between timeout checks.
     */
    private static int checkInterval = 1000;

    /**
     * Countdown to the next timeout check.
     */
    private int checkCountdown = ReportProcessor.checkInterval;

    /**
     * Stack of open tag blocks, plus the current paragraph and run. Each constructor pushes a base
     * entry that complete pops, and header sections push and pop their own entry.
     */
    public TagStack linkTracker = new TagStack();

    /**
     * True once a row has been collapsed but not yet removed. removeCollapsedRows returns early
     * unless it is set, and clears it afterwards.
     */
    private boolean hasOutput;

    /**
     * Document extensions recognised by isDocumentExtension, compared without regard to case.
     */
    private static final String[] supportedExtensions = new String[]{
            "docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};

    /**
     * Picture extensions recognised by isImageExtension, compared without regard to case.
     */
    private static final String[] imageExtensions = new String[]{"bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};

    /**
     * MacroState objects returned through releaseMacroState and handed out again by
     * acquireMacroState; release pushes and acquire pops, so the most recently released state is
     * reused first.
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
        // Only the top-level call hands the datasource names to verification; nested calls reuse
        // the handler that already holds them.
        if (caller == null && errorHandler.isVerifyOn())
            errorHandler.setDataSources(dataProviders.keySet());
        // Builds a line such as 'Applying datasources [a=X;b=Y]'. Each name=class pair ends in
        // ';', and the last ';' is overwritten with ']'.
        if (log.isDebugEnabled() && (dataProviders != null)) {
            StringBuilder buf = new StringBuilder("Applying datasources [");
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
            }
            buf.setCharAt(buf.length() - 1, ']');
            log.debug(buf.toString());
        }

        // sanity check.
        AssertDocBody.check(src);

        // The output starts as an empty document in the template's format; the template itself is
        // only read.
        Document dest = new Document(src.getFormat());
        ReportProcessor xsnv;
        // A nested call shares the caller's node stack and error handler. A top-level call opens
        // every provider's root node on a new stack.
        if (caller != null)
            xsnv = new ReportProcessor(caller, dest, proc);
        else
            xsnv = new ReportProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);

        try {
            IDebugHandler debugHandler = ((ProcessReport) proc).getDebugHandler();
            DataSourceNode batchNode = null;
            // For a batch, the batch iterator's next record is pushed under the batch tag's
            // datasource name, so the template and the batch parameters below resolve against that
            // record. It is removed and closed after the walk.
            if (batchIterator != null) {
                batchNode = (DataSourceNode) batchIterator.next();
                xsnv.nodeStack.add(batchNode, batchIterator.getTag().getDatasource());
            }

            // With a debugger attached, the template is wrapped for it, and the session starts on
            // the first provider in map order with the report parameters as variables. A reply
            // whose execute value is 0 stops processing with a DebugException.
            if (debugHandler != null) {
                xsnv.debugDocument = new EvsavoDocument(src);
                DataSourceProvider firstProvider = (DataSourceProvider) dataProviders.values().iterator().next();
                xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable.factory(proc.getParameters())), null,
                        xsnv.debugDocument, null);
                if (xsnv.debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }

            try {
                // Main walk. accept calls back into visit, and a non-null iterator it returns
                // replaces li; this lets a handler consume a whole block and resume after its end
                // tag. When verification is on, it sees each template element first.
                DocIterator li = new DocIterator(src);
                while (li.hasNext()) {
                    Element elem = li.nextElement();
                    if (errorHandler.isVerifyOn())
                        errorHandler.verify(elem);
                    DocIterator di = elem.accept(xsnv, li, 0);
                    if (di != null) {
                        li = di;
                    }
                }
            } catch (TagException te) {                // send out the document if the debugger wants it.
                // Failures are stamped with the document position and shown to the debugger with
                // both documents. Open nodes and iterators are then closed before the rethrow;
                // closing errors are only logged, so they cannot replace this exception.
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

            // Import records gathered during the walk are passed up to the report once the walk
            // succeeds.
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
                        int index = 0;
                        // Scans for '${' ... '}' pairs. A resolved expression is replaced and the
                        // scan restarts from the same index, so the inserted result is scanned as
                        // well. An unresolved expression is kept, and the scan moves past its '}'.
                        // A '${' with no later '}' ends the scan. Example: 'id-${n}' with n
                        // resolving to 7 becomes 'id-7'.
                        while (true) {
                            int start = buf.indexOf("${", index);
                            if (start != -1) {
                                int end = buf.indexOf("}", start);
                                if (end != -1) {
                                    // The select is the expression with a leading quote, the same
                                    // marking convertTagAttributes gives to value attributes. It
                                    // is escaped for XML so that quotes and brackets survive
                                    // inside the generated tag text.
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
                            entry.setValue(buf.toString());
                            break;
                        }
                    }
                }
                // The batch record leaves the stack before complete runs, so complete's closeAll
                // does not close it again.
                xsnv.nodeStack.removeLast();
                batchNode.close();
            }
            // complete may swap in a rebuilt document for slide breaks, so the result must be read
            // with getDocument after it.
            xsnv.complete();

            dest = xsnv.getDocument();
            // Merge-start cells are removed and styles optimised before the final structural
            // check.
            dest.removeMergeStartCells();
            dest.optimizeStyles();
            // sanity check.
            AssertDocBody.check(dest);

            return dest;
        } catch (TimeoutException e) {
            // A timeout closes nodes and iterators the same way before the exception is passed on.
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
        // Builds a data-free processor over an empty document in the template's format, and lets
        // the importer merge podDocument into src with full stripping. With no providers present,
        // visit copies every tag in the pod without evaluating it.
        Document dest = new Document(src.getFormat());

        ReportProcessor xsnv = new ReportProcessor(processReport, dest, null);
        DocumentImporter importer = new DocumentImporter(xsnv);

        return importer.importChildInto(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
    }

    public boolean resolveChildStyles(BaseTag tag) {
        // Starts from the import.use.child.styles property. A tag can only turn it off, and only
        // with the exact value 'false'; 'true' or 'False' leave the property value in place.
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

    /**
     * Called for each template element, directly from the walks in this class and through accept,
     * and returns the iterator to continue with. Non-tag elements, and tags inside TOC or index
     * fields, are copied by processElement. Tags inside a link, or not bound to a present
     * datasource, are copied verbatim. The rest pass through conversion, validation, debugging and
     * the event handler before dispatchTag.
     */
    @Override
    public DocIterator visit(Element elem, DocIterator li, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        // check the timeout only every checkInterval elements
        if (checkCountdown-- <= 0) {
            // The countdown starts at checkInterval and is tested before it is decreased. With
            // 1000, the first check runs on the 1001st element, and then every 1001 elements.
            processReport.checkTimeout();
            checkCountdown = checkInterval;
        }

        // Field depth counters. A TOC or index field start raises its counter, and a field end
        // lowers the counter matching its start's kind, so other fields in between leave both
        // unchanged.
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


        // An element may be a tag itself or carry one through IElementWithTag; the carried tag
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

        // Counts every tag that reaches this point, including tags later copied verbatim.
        phoneHomeStats.numTags++;

        // Set before conversion, so macro states acquired during evaluation, and errors raised
        // from here, refer to this tag.
        currentTag = xmlTag;

        // Every normal return below pops this entry, either before copyElement or after
        // dispatchTag.
        position.pushTagStack(xmlTag);

        // Conversion edits the template tag in place: it removes value, evaluate or test and sets
        // the node. A tag met again, for example on the next foreach item, no longer has those
        // attributes and keeps the node it was given.
        xmlTag = convertTagAttributes(xmlTag);

        // True only when the tag names a datasource this processor holds. In the data-free and UDT
        // processors the provider map is empty, so it is false for every tag.
        boolean presentDatasource = false;
        if ((dataProviders != null) && dataProviders.containsKey(xmlTag.getDatasource()))
            presentDatasource = true;

        // Outline level for block tags: types 2, 3, 4, 22 and 25 sit one below their own level,
        // and types 6, 8, 10, 21 and 24 sit at it. Example: a type 2 tag at level 3 sets
        // currentLevel to 2; a type 6 tag at level 3 sets it to 3.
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

        // Types 1, 2, 3, 4, 22, 23 and 25 are copied unevaluated while the current tag state is in
        // a link, and all but 1 and 23 also pop that state. Other tags are evaluated only when no
        // UDT update runs and their datasource is present. Otherwise they are copied, and an
        // opening tag of type 6, 8, 10, 21 or 24 pushes an in-link state, so its closing tags are
        // copied as well.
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

        // Each tag object is validated, and passed through the provider's approve/deny/modify
        // step, once; the flag makes later visits of the same tag skip both.
        if (!xmlTag.isValidated()) {
            getProvider(xmlTag.getDatasource()).validateTag(xmlTag);
            getProvider(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
            xmlTag.setValidated(true);
        }

        if (log.isTraceEnabled())
            log.trace("Applying tag " + XmlAttributeIterator.unescape(xmlTag.safeToText()));

        // Any tag that reaches evaluation marks the output header as modified.
        docHeader.setModified(true);

        // This block will Pause and interact with the user if in debug mode.
        if (processReport.getDebugHandler() != null) {
            // The tag reported to the debugger if an exception is raised later.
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

            // A stop happens when execute is 1, when the handler reports paused, or when execute
            // is 2 and the tag's id attribute matches a breakpoint guid. The debugger then
            // receives the datasource state, the import file list and both documents, and a reply
            // whose execute is 0 aborts.
            if (breakpoint) {
                Assertions.isTrue(importStack.size() != 0);

                String[] importStackNames = getImportStack(importStack.size() == 0);

                debugCommand = processReport.getDebugHandler().datasourceBreakpointHit(nodeStack.findByName(xmlTag.getDatasource()).getDatasourceState(nodeStack.toArray()), importStackNames, new EvsavoDocument.Tag(currentTag),
                        debugDocument, new EvsavoDocument(document));

                if (debugCommand.getExecute() == 0)
                    throw new DebugException(0);
            }
        }

        // The event handler gets the tag's type and attributes and may return a replacement map.
        // The result is copied into a temporary map before the tag's map is cleared, so the values
        // survive even if the handler returned the tag's own map.
        if (processReport.getEventHandler() != null) {
            // Change the map values by processing that tag in the event handler
            Map map = processReport.getEventHandler().processTag(xmlTag.getXmlType(), xmlTag.getAttributes());

            // If any attributes were changed, put them back into the tag
            if (map != null) {
                Map tmp = new HashMap();
                tmp.putAll(map);

                // Remove all of the attributes before putting back the
                // changes to make sure we get everything
                xmlTag.getAttributes().clear();
                xmlTag.getAttributes().putAll(tmp);
            }
        }

        DocIterator di;
        // Failures from the handlers are stamped with the tag's text. TinyException becomes a
        // DataSourceException, and IllegalArgumentException, such as the null-chart check in
        // processChart, becomes a TemplateParseException.
        try {
            di = dispatchTag(elem, li, level, xmlTag);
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
        // The position entry is popped only after a successful dispatch, so on a failure the
        // position attached to the exception still contains this tag.
        position.popTagStack();
        // the form field ends with the tag.
        currentForm = null;
        return di;
    }

    /**
     * Set once a foreach slide break or a row split has produced a further slide; it tells
     * complete to rebuild the document with the broken-off parts.
     */
    private boolean slideBreakEnabled = false;
    /**
     * Finish processing: close the pending mark and all data sources, then lay out slide breaks.
     *
     * @throws TemplateParseException Template document or tag not understandable.
     * @throws DataSourceException  Error reading data from data store.
     * @throws OutputLimitationException User limits prevent the requested processing or output.
     */
    @Override
    public void complete() throws TagException, DataSourceException,
                                  OutputLimitationException, IOException, TemplateParseException {
        // A bookmark still waiting for its end when the document finishes is closed here.
        if (null != pendingMark) {
            processElement(null, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        // Pops the base entry pushed by the constructor, then closes this processor's nodes and
        // iterators.
        linkTracker.pop();
        closeAll();

        // Slide-break rebuild. Every element except section ends is duplicated into a new document
        // sharing the header. Inside a slide whose section has n breaks, n+1 lists are kept: list
        // 0 for the slide's own elements, and list k for the textbox or table content marked with
        // index k. At the next section, or at the end, the slide is emitted once more per k, with
        // its index-0 textbox or table replaced by list k. Example: 2 breaks give the slide plus
        // two copies.
        if(slideBreakEnabled){
            Document newDestDoc=new Document(document.getHeader());
            // From here on body writes into the new document.
            body = new DocBody(newDestDoc);

            boolean inSlideBreakSlide = false;
            List<List<Element>> brokeOffSlides=new ArrayList<List<Element>>();
            boolean inSB0 = false; //Means we are in Slide Break slide 0 that may contain a nested table.
            for (DocIterator it = new DocIterator(document); it.hasNext(); ) {
                Element e = it.nextElement();
                if(e instanceof ElementSectionEnd)
                    continue;
                if(e instanceof ElementSection)  {
                    // A new section first flushes the copies of the slide-break slide that has
                    // just ended.
                    if(inSlideBreakSlide) {
                        for (int sbi = 1; sbi < brokeOffSlides.size(); sbi++) {
                            for (Element e1 : brokeOffSlides.get(0)) {
                                if (e1 instanceof ElementTextbox) {
                                    if (((ElementTextbox)e1).getIndex() == 0) { //Place the text directly.
                                        for(Element eBrokeOff : brokeOffSlides.get(sbi))
                                            body.add(eBrokeOff);
                                    }
                                    else {
                                        Element eCopy = e1.duplicate(1,0);
                                        body.add(eCopy);
                                    }
                                }
                                else if (e1 instanceof ElementTable){
                                    if(((ElementTable) e1).getSlideBreakIndex()==0) {
                                        for(Element eBrokeOff : brokeOffSlides.get(sbi))
                                            body.add(eBrokeOff);
                                    }
                                    else{
                                        Element eCopy=e1.duplicate(1,0);
                                        body.add(eCopy);
                                    }
                                }
                                else {
                                    Element eCopy=e1.duplicate(1,0);
                                    if(eCopy instanceof ElementSection){
                                        if(((ElementSection) eCopy).getCopyNumber()==0){
                                            ((ElementSection) eCopy).setCopyNumber(1);
                                        }
                                    }
                                    body.add(eCopy);
                                }
                            }
                        }
                    }
                    // A section with slide breaks starts collection, with one list per break plus
                    // list 0 for the base slide; any other section stops collection.
                    if(((ElementSection) e).getSlideBreakCount()>0){ //this is a slide break slide
                        inSlideBreakSlide=true;
                        brokeOffSlides.clear();
                        for(int sbi=0; sbi<((ElementSection) e).getSlideBreakCount()+1; sbi++){
                            brokeOffSlides.add(new ArrayList<Element>());
                        }
                    }
                    else{
                        inSlideBreakSlide=false;
                        brokeOffSlides.clear();
                    }
                }
                // A textbox or table with a break index above 0 goes, with everything up to its
                // end, into that index's list and not into the body. At index 0 it goes into the
                // body and list 0, and inSB0 is set. Its content then reaches the body but stays
                // out of list 0 until its end, so the copies take list k's content in its place.
                if(inSlideBreakSlide){
                    if(e instanceof ElementTextbox){
                        if (((ElementTextbox)e).getIndex() > 0){ //Adjust SB textboxes
                            int slideBreakNumber = ((ElementTextbox)e).getIndex();
                            brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            while (!(e instanceof ElementTextboxEnd) && it.hasNext()) {
                                e = it.nextElement();
                                brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            }
                        }
                        else{ //Place SB0 textboxes
                            e=e.duplicate(1,0);
                            body.add(e);	//Put it in the current body
                            brokeOffSlides.get(0).add(e);
                            if(((ElementTextbox)e).getIndex()==0)
                                inSB0=true;
                        }
                    }
                    else if(e instanceof ElementTable){
                        if(((ElementTable) e).getSlideBreakIndex()>0){
                            int slideBreakNumber=((ElementTable) e).getSlideBreakIndex();
                            brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            while(!(e instanceof ElementTableEnd) && it.hasNext()){
                                e = it.nextElement();
                                brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1,0));
                            }
                        }
                        else{
                            e=e.duplicate(1,0);
                            body.add(e);	//Put it in the current body
                            brokeOffSlides.get(0).add(e);
                            if(((ElementTable)e).getSlideBreakIndex()==0)
                                inSB0=true;
                        }
                    }
                    else{//Place SB0 stuff
                        e=e.duplicate(1,0);
                        body.add(e);
                        if(!inSB0)
                            brokeOffSlides.get(0).add(e);
                        else if(e instanceof ElementTextboxEnd || e instanceof ElementTableEnd){
                            inSB0=false;
                        }
                    }
                }
                else{
                    // Outside a slide-break slide, elements are duplicated straight into the new
                    // body.
                    e = e.duplicate(1, 0);
                    body.add(e);
                    if(brokeOffSlides.size()>0)
                        brokeOffSlides.get(0).add(e);
                }
            }
            //Close Last slide break slide
            if(inSlideBreakSlide) {
                for (int sbi = 1; sbi < brokeOffSlides.size(); sbi++) {
                    for (Element e1 : brokeOffSlides.get(0)) {
                        if (e1 instanceof ElementTextbox) {
                            if (((ElementTextbox)e1).getIndex() == 0) { //Place the text directly.
                                for(Element eBrokeOff : brokeOffSlides.get(sbi))
                                    body.add(eBrokeOff);
                            }
                            else {
                                Element eCopy=e1.duplicate(1,0);
                                body.add(eCopy);
                            }
                        }
                        else if (e1 instanceof ElementTable){
                            if(((ElementTable) e1).getSlideBreakIndex()==0) {
                                for(Element eBrokeOff : brokeOffSlides.get(sbi))
                                    body.add(eBrokeOff);
                            }
                            else{
                                Element eCopy=e1.duplicate(1,0);
                                body.add(eCopy);
                            }
                        }
                        else {
                            Element eCopy=e1.duplicate(1,0);
                            if(eCopy instanceof ElementSection){
                                if(((ElementSection) eCopy).getCopyNumber()==0){
                                    ((ElementSection) eCopy).setCopyNumber(1);
                                }
                            }
                            body.add(eCopy);
                        }
                    }
                }
            }
            // The rebuilt document replaces the one getDocument returns.
            document=newDestDoc;
        }

        if (log.isDebugEnabled())
		    log.debug("Successfully completed applying datasource to document " + docHeader.getName());
    }
    /***
     * Close any opened data sources, logging instead of throwing any error.
     */
    private void finishSafely() {
        // Used on failure paths. Closing errors are logged, not thrown, so the caller sees the
        // exception that caused the failure.
        try {
            closeAll();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
    /**
     * Close all open data sources.
     *
     * @throws DataSourceException Data source exception.
     */
    private void closeAll() throws DataSourceException {
        // Nodes are closed before iterators.
        closeTopNodes();
        closeIterators();
    }
    /**
     * Close all our top nodes.
     *
     * @throws DataSourceException Data source exception.
     */
    private void closeTopNodes() throws DataSourceException {
        // Closes from the top of the stack down to the first node of this processor.
        for (int i = nodeStack.size() - 1; i >= nodeBase; i--) {
            // nodeBase is 0 for a top-level processor and the caller's stack size for a nested
            // one, so a nested processor leaves its caller's nodes open. Nodes are closed here but
            // stay on the stack.
            nodeStack.get(i).close();
        }
    }
    /**
     * Close any open iterators.
     * @throws DataSourceException Data source exception.
     */
    private void closeIterators() throws DataSourceException {
        // closeIterator removes the entry it closes, so the loop ends when the list is empty. A
        // close that throws leaves its iterator listed and ends the loop with that exception.
        while (iteratorStack.size() > 0) {
            closeIterator(iteratorStack.get(0));
        }
    }
    /**
     * Close an iterator.
     * @param iterator the iterator.
     * @throws DataSourceException Data source exception.
     */
    private void closeIterator(DataSourceIterator iterator)
            throws DataSourceException {
        // Closed first and removed second, so an iterator whose close fails is still listed.
        iterator.close();
        iteratorStack.remove(iterator);
    }
    /**
     * Open an iterator.
     * @param forEachTag the iterator.
     * @param topNode node to iterate.
     * @param nodeStack stack.
     * @throws DataSourceException Data source exception.
     */
    private DataSourceIterator openIterator(ForEachTag forEachTag,
            DataSourceNode topNode, DataSourceStack nodeStack)
            throws DataSourceException {
        // Registered straight away, so closeAll can reach it even if processing of the block
        // fails.
        DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack
                .toArray());
        iteratorStack.add(iterator);
        return iterator;
    }
    public MacroState acquireMacroState() {
        // An empty pool makes a new state from the current tag. Otherwise the most recently
        // released state is refreshed with the current tag's type and attributes and keeps the
        // event handler it was built with. With no current tag, a reused state gets type 0 and
        // keeps the null attributes set on release.
        if (macroStatePool.size() == 0)
            return new MacroState(currentTag, processReport.getEventHandler());
        MacroState wms = macroStatePool.pop();

        if (currentTag != null) {
            wms.xmlType = currentTag.getXmlType();
            wms.attributes = currentTag.getAttributes();
        }
        else {
            Assertions.fail();
            wms.xmlType = 0;
        }
        return wms;
    }
    public void releaseMacroState(MacroState macroState) {
        // The attribute reference is dropped before pooling, so the pool holds no tag's map; the
        // caller must not use the state after releasing it.
        macroState.attributes = null;
        macroStatePool.push(macroState);
    }
    /**
     * Creates a processor with default properties and an empty document.
     */
    protected ReportProcessor() {
        // Bare processor for subclasses: default properties and an empty document, with no
        // providers, node stack or report attached.
        properties = new ReportProperties();
        document = new Document();
        docHeader = document.getHeader();
        body = new DocBody(document);
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");
    }
    protected ReportProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReportAPI proc, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {
        // Top-level processor. It takes providers, statistics and the error handler from the
        // caller, and opens each provider's root node on a new node stack under its datasource
        // name, in map order. nodeBase keeps its default of 0, so every node on this stack is
        // closed by this processor.
        this.reportApi = proc;
        this.properties = proc.getProperties();
        this.dataProviders = dataProviders;
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");
        this.phoneHomeStats = phoneHomeStats;
        // Statistics add the provider count and append each provider's datasource name followed by
        // ';'.
        phoneHomeStats.numDatasources += dataProviders.size();
        for (DataSourceProvider provider : dataProviders.values())
            phoneHomeStats.datasourceTypes += provider.getDatasourceName()+';';
        nodeStack = new DataSourceStack();
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            nodeStack.add(entry.getValue().getRootNode(), entry.getKey());

        removeMode = RemoveMode.REMOVE_NADA;

        document = destDoc;
        docHeader = destDoc.getHeader();
        body = new DocBody(destDoc);
        processReport = (ProcessReport)proc;
        initLocale(proc, destDoc);
        // Import records are kept only when the report tracks imports or is being debugged;
        // otherwise importInfos stays null.
        if (proc.isTrackImports() || processReport.getDebugHandler() != null)
            importInfos = new ArrayList<ImportInfo>();

        // Base link-tracker entry, popped by complete.
        linkTracker.push(false);

        section = destDoc.getHeader().getSection();

        try {
            // In data mode, the writer's root and then one child element per datasource are
            // pushed, in map order. A name that turns empty as an XML name is written as
            // 'datasource'. The last child pushed is the top of the stack.
            if (proc.getDataMode() != 0)  {
                dataElementStack = new LinkedList<DataElement>();
                dataElementStack.add(((ProcessReport) proc).getDataWriter().getRoot());
                for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                    String name = TextUtils.toXmlName(entry.getKey());
                    if (name.length() == 0)
                        name="datasource";
                    DataElement elemDatasource = ((ProcessReport) proc).getDataWriter().getRoot().addChild(name);
                    dataElementStack.add(elemDatasource);
                }
            }
        }
        catch (TinyException e)  {
            // A TinyException from the data writer is reported as a DataSourceException.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        if (errorHandler != null)
            this.errorHandler = errorHandler;
    }
    /** Creates a processor for destDoc that shares the data sources of src. */
    private ReportProcessor(ReportProcessor src, Document destDoc, ProcessReportAPI proc) {
        // Nested processor for an import or an embedded document, writing into destDoc.
        this.reportApi = proc;
        this.properties = proc.getProperties();
        document = destDoc;
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");
        docHeader = destDoc.getHeader();
        body = new DocBody(destDoc);
        processReport = (ProcessReport)proc;
        // Providers, statistics and nodeStack are the same objects as in src, not copies. The
        // nodes already open belong to src and are left for it to close. Iterators, data elements
        // and removal state are this processor's own.
        dataProviders = src.dataProviders;
        phoneHomeStats = src.phoneHomeStats;
        nodeStack = src.nodeStack;
        // Nodes already on the shared stack belong to the caller, and closeTopNodes starts at this
        // index. Example: with three caller nodes nodeBase is 3, and only nodes pushed at index 3
        // or above are closed here.
        nodeBase = nodeStack.size();

        this.errorHandler = src.errorHandler;

        removeMode = RemoveMode.REMOVE_NADA;
        initLocale(proc, destDoc);
        if (proc.isTrackImports() || processReport.getDebugHandler() != null)
            importInfos = new ArrayList<ImportInfo>();

        linkTracker.push(false);

        section = destDoc.getHeader().getSection();
    }
    /**
     * This secondary constructor is used to set up processing that updates the UDT mappings, with no data providers.
	 * @param proc the ProcessReport controlling the merge.
	 * @param destDoc the destination document
	 * @param udts UDT updates to apply.
     */
    private ReportProcessor(ProcessReportAPI proc, Document destDoc, UdtUpdate[] udts)  {
        // Processor without datasources: an empty provider map, its own statistics and an empty
        // node stack. With the map empty no tag has a present datasource, so visit copies every
        // tag; only UDT doclets, when udts is not null, change the output.
        this.properties = proc.getProperties();

        dataProviders = new HashMap<String, DataSourceProvider>();
        phoneHomeStats = new ProcessReport.PhoneHomeStats();

        udtUpdates = udts;
        removeMode = RemoveMode.REMOVE_NADA;
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");

        document = destDoc;
        docHeader = destDoc.getHeader();
        body = new DocBody(destDoc);
        processReport = (ProcessReport)proc;

        initLocale(proc, destDoc);

        nodeStack = new DataSourceStack();
        linkTracker.push(false);

        section = destDoc.getHeader().getSection();
    }
    /***
     * Initialize the locale for what we will be outputting.
     */
    private void initLocale(ProcessReportAPI proc, Document doc) {
        // Order: the report's locale, else the document's language setting, else the JVM default.
        if (null != proc)
            locale = proc.getLocale();
        else if (null != doc) {
            locale = doc.getHeader().getSettings().getLanguage().toLocale();
        }
        if (null == locale)
            locale = Locale.getDefault();
        if (log.isDebugEnabled())
            log.debug("Using locale " + locale);
    }
    /***
     * Return the document.
     */
    public Document getDocument() {
        return document;
    }
    /***
     * Return the header of the document to be modified.
     */
    public DocHeader getHeader() {
        return docHeader;
    }
    /***
     * Return the body of the document to be modified.
     */
    public DocBody getBody() {
        return body;
    }
    /**
     * Set the document header.
     *
     * @param header the header.
     */
    protected void setHeader(final DocHeader header) {
        docHeader = header;
    }
    /**
     *
     * @param proc ProcessReportAPI.
     * @param src Document to collect names in.
     * @return List containing the collected names.
     */
    public static List<String> collectNames(ProcessReportAPI proc, Document src)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException,
            TinyException {
        // Runs the template through a collecting processor with an empty UDT array. applyUdtDoclet
        // records each UDT bookmark name and linked content-control guid, the empty array matches
        // nothing so no doclet is imported, and the generated document is discarded.
        Document dest = new Document(src.getHeader());
        ReportProcessor processor = new ReportProcessor(proc, dest, new UdtUpdate[0]);
        processor.collectMode = true;
        processor.collectedGuids = new ArrayList<String>();
        for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
            Element currentNode = li.nextElement();
            DocIterator di = currentNode.accept(processor, li, 0);
            if (di != null) {
                li = di;
            }
        }
        processor.complete();
        return processor.collectedGuids;
    }
    public String[] getImportStack(boolean useMainList) {
        // Reads the filenames in the last list on importStack, or in importInfos when useMainList
        // is true. With importStack empty and false, the list lookup fails with an index error.
        Assertions.check(!useMainList);
        List listImports = useMainList ? importInfos : importStack.get(importStack.size()-1);
        String[] importFilenames = new String[listImports.size()];
        for (int ind = 0; ind < listImports.size(); ind++)
            importFilenames[ind] = ((ImportInfo) listImports.get(ind)).getFilename();
        return importFilenames;
    }
    public DocumentPosition getPosition() {
        return position;
    }
    /**
     * return the ProcessReport in charge.
     * @return process report in charge.
     */
    public ProcessReport getProcessReport() {
        return processReport;
    }
    /**
     * Set the ProcessReport in charge.
     * @param proc process report.
     */
    protected void setProcessReport(final ProcessReport proc) {
        this.processReport = proc;
    }
    /**
     * Set the current tag.
     * @param tag current tag.
     */
    protected void setCurrentTag(final BaseTag tag)  {
        this.currentTag = tag;
    }
    /**
     * return the Locale this report is merging in.
     * @return locale this report is merging in.
     */
    public Locale getLocale() {
        return locale;
    }
    /**
     * Set the locale this report is merging in.
     * @param locale locale to merge in.
     */
    protected void setLocale(final Locale locale) {
        this.locale = locale;
    }
    /**
     * The current tag being processed.
	 * @return current tag being processed.
     */
    public BaseTag getCurrentTag() {
        return this.currentTag;
    }
   /**
     * Moves the value, evaluate/test or select attribute of the tag into its node.
    * @param xmlTag xml tag being processed.
    * @return base tag with attributes converted.
    */
    private BaseTag convertTagAttributes(BaseTag xmlTag) throws DataSourceException {
        // Only if, import, link, out and set tags (types 8, 9, 10, 12 and 14) are converted. Of
        // the attributes value, evaluate/test and select/url, the first one present is the one
        // used.
        boolean testSelectToo = selectTestClassic;
        switch (xmlTag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                // A value attribute becomes a literal node marked by a leading quote, and the
                // attribute is removed: value='abc' gives the node 'abc. A value that already
                // starts with a quote is kept as it is.
                if (xmlTag.containsAttribute("value") && !testSelectToo) {
                    String select = xmlTag.getAttribute("value");
                    if (!select.startsWith("\'"))
                        select = "'"+select;
                    xmlTag.getAttributes().remove("value");
                    xmlTag.setNode(select);
                }
                else if ((xmlTag.containsAttribute("evaluate") || xmlTag.containsAttribute("test")) && !testSelectToo)  {
                    String key = xmlTag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String select = xmlTag.getAttribute(key);
                    if (!select.startsWith("="))
                        select = "="+select;
                    else
                        Assertions.fail(); // just wondering if we ever get here
                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                }
                else if (xmlTag.containsAttribute("select") || xmlTag.containsAttribute("url")) {
                    String key = xmlTag.containsAttribute("select") ? "select" : "url";
                    String select = xmlTag.getAttribute(key);
                    // If expression starts with quote or '=' then keep as is.
                    if (!select.startsWith("'") && !select.startsWith("=")) {
                        if (!testSelectToo) {
                            break;
                        }
                        else {
                            DataSourceProvider dsProvider = getDataProvider(xmlTag.getDatasource());
                            if (dsProvider.getQueryMode(select, xmlTag) != 0)
                                select = "!"+select;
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
     * Copies a non-tag element. In order: UDT substitution, closing a pending bookmark, position
     * bookkeeping by element type, dropping a blank paragraph left by hidden tags, and finally
     * addElement.
     */
    private DocIterator processElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        if (udtUpdates != null)
            elem = applyUdtDoclet(elem, li);

        // A pending bookmark ends before the first element that is neither a character run (type
        // 3) nor text (type 9), so the runs and text following the bookmark start stay inside it.
        if ((pendingMark != null) && (elem.getType() != 3) && (elem.getType() != 9)) {
            li = addElement(li, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }
        // Position bookkeeping. Paragraphs and type-1 breaks raise the paragraph number. Cells,
        // tables and rows push a table level when the position is shallower than the iterator. A
        // level-1 table raises the table number, and every table start gives the iterator a fresh
        // IteratorState.
        switch (elem.getType()) {
            case 1: //ELEM_BREAK:
                if (1 != ((ElementBreak) elem).getBreakType())
                    break;
                position.incrementParaNumber();
                break;
            case 2:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextCell();
                break;
            case 6: //ELEM_PARA:
                position.incrementParaNumber();
                break;
            case 15:
                if (1 == li.getTableLevel())
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                li.setUserData(new IteratorState());
                break;
            case 16:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextRow();
                break;
            case 17: //ELEM_TABLEEND:
                // A table end pops the table level; outside a foreach it also stores the body's
                // current table level in the iterator state.
                if (position.getTableDepth() >= li.getTableLevel())
                    position.popTableStack();
                if ((linkTracker.currentBlock() != null) && (linkTracker.currentBlock().getTag().getXmlType() == 6))
                    break; //inside a 'foreach', nothing to do
                stateOf(li).setTableLevel(body.getTableLevel());
                break;
            case 18:
                // Type 18 marks the iterator's state inactive.
                stateOf(li).active = false;
                break;
            case 20:
                position.incrementSectionNumber();
                currentForm = null;
                break;
            case 21:    // header start
                // Headers are tracked on their own position with their own link-tracker entry, so
                // body counters and open blocks are left untouched; type 22 switches back.
                endPosition.restartHeader();
                position = endPosition;
                linkTracker.push(false);
                currentForm = null;
                break;
            case 22:

                // Back to the main body position; the header's tracker entry is popped.
                position = mainPosition;
                linkTracker.pop();
                currentForm = null;
                break;
            case 36: //IMPORT START
                position.pushImportStack((ElementImportStart) elem);
                break;
            case 37: //IMPORT END
                position.popImportStack();
                break;
            default:
                break;
        }
        // At each paragraph, a blank paragraph written just before is dropped when removeMode is
        // REMOVE_YES, that is, hidden tags emptied it and nothing was shown. The tracker forgets
        // that paragraph, and removeMode resets for the new paragraph either way.
        if (elem instanceof ElementPara) {
            if ((removeMode == RemoveMode.REMOVE_YES) && (!body.getElements().isEmpty()) && (body.getElements().last() instanceof ElementPara)
                    && (((ElementPara) body.getElements().last()).isBlank())) {
                body.getElements().removeLast();
                linkTracker.top().setParagraph((ElementPara) null);
            }
            removeMode = RemoveMode.REMOVE_NADA;
        }

        return addElement(li, elem, true);
    }
    /**
     * In UDT mode, a bookmark named _UDT... or a linked content control whose guid matches an
     * update is written out and followed by that update's doclet. The template's old content up to
     * the matching end is skipped. Returns the element processElement should continue with: the
     * matching end after a replacement, else the element passed in.
     */
    private Element applyUdtDoclet(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;
        if ((elem instanceof ElementMark) && (((ElementMark) elem).getName().startsWith("_UDT"))) {
            String guid = ((ElementMark) elem).getName();
            if (collectMode)
                collectedGuids.add(guid);
            // The last 32 characters of the name get dashes inserted at 20, 16, 12 and 8, right to
            // left so earlier inserts don't shift later positions:
            // aaaaaaaabbbbccccddddeeeeeeeeeeee becomes aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee. The
            // result is compared with each update's guid, ignoring case.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            for (UdtUpdate udt : udtUpdates) {
                if (0 == udt.getGuid().compareToIgnoreCase(guid)) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
            }
        } else if ((elem instanceof ElementContentControl)
                && (((ElementContentControl) elem).isLinked())) {
            String guid = ((ElementContentControl) elem).getGuid();
            if (collectMode)
                collectedGuids.add(guid);
            for (UdtUpdate udt : udtUpdates) {
                if (0 == udt.getGuid().compareToIgnoreCase(guid)) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    // Only a content control of type 2 counts as inline.
                    insertInline = (ctrl.getControlType() == 2);
                    break;
                }
            }
        }
        if (doclet != null) {
            // Updates are switched off during the import, so marks inside the doclet are not
            // replaced in turn, and switched back on afterwards.
            UdtUpdate[] saveUdts = udtUpdates;
            udtUpdates = null;
            addElement(li, elem, true);
            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Strip mode: bookmarks strip the doclet's single leading paragraph, type-2 controls
            // strip fully, and other controls strip nothing.
            ImportTag.StripMode stripMode = insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            if (elem instanceof ElementContentControl) {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getControlType() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }

            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importDocument(li, file, null, stripMode, null, null, true, false, false, false);

            file.close();

            //now move past the mark/content tags before and after the imported doc/pod
            if (mark != null) {
                while (li.hasNext() && (!(elem instanceof ElementMarkEnd) || !((ElementMarkEnd) elem).matches(mark)))
                    elem = li.nextElement();
            } else if (ctrl != null) {
                while (li.hasNext() && (!(elem instanceof ElementContentControlEnd) || !((ElementContentControlEnd) elem).matches(ctrl)))
                    elem = li.nextElement();
            }
            // step back out to the body's depth
            while (li.getDepth() > body.getDepth() && li.hasNext()) {
                li.nextElement();
            }
            udtUpdates = saveUdts;
        }
        return elem;
    }
    /**
     * Runs the handler for a converted tag by XML type; the casts give the tag classes (6 foreach,
     * 8 if, 9 import, 10 link, 11 query, 12 out, 14 set, 15 chart, 21 switch, 23 case, 24
     * drill-down, 26 bookmark). An unknown type raises TagException 13, and in verify mode
     * datasource errors of subtype 2 become warnings.
     */
    private DocIterator dispatchTag(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException,
            DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException,
            IllegalArgumentException {
        try {
            DocIterator iterator;
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processTag(li, xmlTag);
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return processEndTag(li, xmlTag, level);
                case 6:
                    {
                        ForEachTag forTag = (ForEachTag) xmlTag;
                        // a foreach bound to a drop-down form field fills the drop-down's items
                        if (currentForm instanceof IElementFormDropDown) {
                            IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                            if (formList.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                                // A break element fences off this tag's output. For each item,
                                // only the block's tag elements are evaluated. Afterwards the text
                                // written back to the fence is collected into one string, removed
                                // from the output and kept as one item. Items with no text are
                                // left out. Example: nodes giving A and B produce the list [A, B].
                                body.append(new ElementBreak(1));
                                List<String> items = new ArrayList<>();
                                DataSourceIterator itNode = openIterator(forTag, nodeStack.getProvider(xmlTag.getDatasource()), nodeStack);
                                linkTracker.pushTag(forTag, false, false);
                                int levelWhile = forTag.getLevel();
                                while (itNode.hasNext()) {
                                    DataSourceNode node = (DataSourceNode) itNode.next();
                                    nodeStack.push(node, xmlTag.getDatasource());
                                    DocIterator liSub = li.subIterator();
                                    while (liSub != null && liSub.hasNext()) {
                                        Element newElem = liSub.nextElement();
                                        if (newElem instanceof BaseTag) {
                                            liSub = newElem.accept(this, liSub, levelWhile);
                                        }
                                    }
                                    nodeStack.pop();
                                    node.close();
                                    // collect the text written back to the break as one item
                                    StringBuffer buf = new StringBuffer();
                                    net.evsavo.env.Checkpoint.reached();
                                    while (body.getElements().size() > 0) {
                                        Element elemOn = body.getLastElement();
                                        if (elemOn instanceof ElementBreak) {
                                            break;
                                        }
                                        if (elemOn instanceof ElementText) {
                                            // Text is prepended because the output is read
                                            // backwards from its end.
                                            buf.insert(0, ((ElementText) elemOn).getText());
                                        }
                                        body.removeLastElement();
                                    }
                                    if (buf.length() > 0) {
                                        items.add(buf.toString());
                                    }
                                }
                                linkTracker.popTag();
                                closeIterator(itNode);
                                // The fence break is removed once all items are collected.
                                body.removeLastElement();
                                formList.setItems(items.toArray(new String[items.size()]));
                                // skip to the matching end tag
                                do {
                                    if (!li.hasNext()) {
                                        net.evsavo.env.Checkpoint.reached();
                                        return li;
                                    }
                                    Element tst = li.nextElement();
                                    xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                                    if (tst instanceof IElementWithTag) {
                                        xmlTag = ((IElementWithTag) tst).getTag();
                                    }
                                } while (xmlTag == null || xmlTag.getXmlType() != 2 || xmlTag.getLevel() != levelWhile);
                                closeBlock(li);
                                itNode.close();
                                return li;
                            }
                        }
                        return processForEach(li, forTag);
                    }
                case 8:
                    // A checkbox form whose nickname matches the if tag takes the test result as
                    // its checked state; the if block is consumed instead of being expanded.
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                            MacroState wms = acquireMacroState();
                            boolean check = nodeStack.getProvider(xmlTag.getDatasource()).isIf((IfTag) xmlTag, nodeStack.getContext(), wms);
                            releaseMacroState(wms);
                            li = consumeTag(xmlTag, li, false);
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
                case 12:
                    {
                        if (currentForm instanceof IElementFormText) {
                            IElementFormText formText = (IElementFormText) currentForm;
                            if (formText.getNickname().equals(xmlTag.getAttribute("nickname"))) {
                                net.evsavo.env.Checkpoint.reached();
                                // For a text form with the same nickname, the out value moves into
                                // the form. Text joins a preceding text element, so when text came
                                // before the tag only the new suffix is taken: 'Name: ' becoming
                                // 'Name: Bob' sets the form to 'Bob' and restores 'Name: '.
                                // Otherwise the whole last text goes into the form and is removed
                                // from the output.
                                String finalText = "";
                                Element endElem = body.getElements().last();
                                if (endElem instanceof ElementText) {
                                    finalText = ((ElementText) endElem).getText();
                                }
                                li = processOut(li, (OutTag) xmlTag);
                                endElem = body.getElements().last();
                                // move the text just written into the form field
                                if (endElem instanceof ElementText) {
                                    ElementText endText = (ElementText) endElem;
                                    if (finalText.length() > 0 && endText.getText().startsWith(finalText)) {
                                        ((IElementFormText) currentForm).setText(endText.getText().substring(finalText.length()));
                                        endText.setText(endText.getText().substring(0, finalText.length()));
                                        return li;
                                    }
                                    ((IElementFormText) currentForm).setText(endText.getText());
                                    body.getElements().removeLast();
                                    return li;
                                }
                                net.evsavo.env.Checkpoint.reached();
                                return li;
                            }
                        }
                        // BITMAP and BARCODE outs go to their own handlers. TEMPLATE types and
                        // import types read a stream that is imported as a template, and other
                        // types are ordinary outs.
                        if (xmlTag.getAttribute("type").equals("BITMAP")) {
                            return processBitmap(li, (OutTag) xmlTag);
                        }
                        if (xmlTag.getAttribute("type").equals("BARCODE")) {
                            return processBarcode(li, (OutTag) xmlTag);
                        }
                        boolean isTemplate = xmlTag.getAttribute("type").equals("TEMPLATE")
                                || xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")
                                || xmlTag.getAttribute("type").equals("HEX_TEMPLATE");
                        if (!isTemplate && !isImportType(xmlTag.getAttribute("type"))) {
                            return processOut(li, (OutTag) xmlTag);
                        }
                        try {
                            MacroState wms = acquireMacroState();
                            InputDataContainer dataContainer = nodeStack.getProvider(xmlTag.getDatasource())
                                    .getOutStream((OutTag) xmlTag, nodeStack.getContext(), wms);
                            releaseMacroState(wms);
                            InputStream data = dataContainer.getInputStream();
                            String encoding = dataContainer.getEncoding();
                            if (xmlTag instanceof OutTag && data != null) {
                                // BASE64_TEMPLATE and HEX_TEMPLATE data are decoded into a byte
                                // stream before the import; a decode failure becomes
                                // TemplateParseException 4.
                                if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = Base64Encoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    } catch (Exception e1) {
                                        throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag="
                                                + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                    }
                                } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = net.evsavo.env.HexEncoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    } catch (Exception e1) {
                                        throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag="
                                                + ((OutTag) elem).toTextNoGuid() + ")", e1, 4);
                                    }
                                }
                            }
                            // For the display test, no data and an empty stream both count as
                            // absent. Without a display attribute, absent data uses notEmpty,
                            // which hides the tag, and present data uses the empty display, which
                            // keeps it.
                            String fakeVal = data != null && data.available() != 0 ? "fake" : null;
                            String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display")
                                    : fakeVal == null ? "notEmpty" : "";
                            // When checkDisplay returns null, the data is imported as a template
                            // with full stripping. A condition attribute first applies conditional
                            // formatting with empty text and forces use of the parent format.
                            if (checkDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                                recordOutput(xmlTag, (String) null);
                                boolean usepf = xmlTag.containsAttribute("use-parent-format")
                                        ? xmlTag.getAttribute("use-parent-format").equals("true") : classicMode;
                                boolean inline = xmlTag.containsAttribute("inline")
                                        ? xmlTag.getAttribute("inline").equals("true") : debugEnabled;
                                if (xmlTag.containsAttribute("condition")) {
                                    li = processOutValue(li, (OutTag) xmlTag, "", null, true);
                                    usepf = true;
                                }
                                iterator = importTemplate(li, null, data, ImportTag.StripMode.FULL, null, encoding, tagOptions(xmlTag), usepf,
                                        true, inline);
                                // Leaves the switch holding the import's iterator, which is
                                // returned after it.
                                break;
                            }
                            return li;
                        } catch (DataSourceException e1) {
                            e1.setProperties(xmlTag);
                            if (!errorHandler.ignore(xmlTag, e1)) {
                                throw e1;
                            }
                            return li;
                        }
                    }
                case 14:
                    return processSet(li, (SetTag) xmlTag);
                case 15:
                    return processChart(li, (ChartTag) xmlTag, elem instanceof ElementChart ? (ElementChart) elem : null);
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
            // In verify mode, datasource errors of subtype 2 are logged as warnings and processing
            // continues from the current position.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
    }
    private static IteratorState stateOf(DocIterator iterator) {
        // Returns the iterator's IteratorState, creating one when the user data holds nothing or
        // something else; a different object stored there is replaced.
        Object obj = iterator.getUserData();
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        IteratorState vmi = new IteratorState();
        iterator.setUserData(vmi);
        return vmi;
    }
    private static IteratorState stateAtDepth(DocIterator iterator, int depth) {
        // Same as stateOf, for the iterator level at the given depth.
        Object obj = iterator.getUserDataAt(depth);
        if (obj instanceof IteratorState)
            return (IteratorState) obj;
        iterator.setUserDataAt(depth, new IteratorState());
        return (IteratorState) iterator.getUserDataAt(depth);
    }

    /**
     * Process an Element and add it to the parsed body.
     *
     * @param li       list iterator
     * @param elem     element just parsed
     * @param isBefore true to flush the pending cell text first
     * @return updated list position
     * @throws DataSourceException
     *                             when actions cannot be performed due to dynamic errors within the data source.
     * @throws TagException
     *          When error with tag.
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean isBefore)
            throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException {
        // Table continuation. When the link tracker has a pending table join, the flag is cleared,
        // and a table start equal to the last output element is merged into it instead of opening
        // a second table.
        if (linkTracker.getTableJoin() != null && linkTracker.getTableJoin().isPending()) {
            linkTracker.getTableJoin().setPending(false);

            if (elem.getType() == 15) {
                Element endElem = parsedBody.getLastElement();
                if (endElem instanceof ElementTable && elem.equals(endElem)) {
                    parsedBody.mergeTable((ElementTable) endElem);
                    return li;
                }
            }
        }

        // Text held back for a cell by processOut is written before the new element, unless the
        // caller passes false as addText does for run changes.
        if (isBefore)
            flushCellText();

        switch (elem.getType()) {
            // Cell. In a worksheet the cell counts as shifted when its source index differs from
            // the number of output cells so far. The copy is tracked for vertical merges: a merge
            // start inside an active merge becomes the tracked parent and loses its own merge, and
            // merge children are recorded under their source parent's reference id.
            case 2: {
                boolean shiftedCell = false;
                if (parsedWorksheet != null)
                    shiftedCell = li.getCellIndex() != parsedBody.getCurrentRow().getNumCells();
                IteratorState vmInfo = stateOf(li);
                vmInfo.enterCell((ElementCell) elem);
                ElementCell srcCell = (ElementCell) elem;
                elem = createCell(li, elem, shiftedCell);
                ElementCell dupCell = (ElementCell) elem;
                if (vmInfo.inVertMerge && srcCell.isVertMergeParent()) {
                    vmInfo.setVertMergeParent(srcCell);
                    dupCell.clearVertMerge();
                }
                if (dupCell.isMergeChild()) {
                    int srcMergeParentRefId = srcCell.getMergeParent().getReferenceId();
                    vmInfo.addMergedCell(srcMergeParentRefId, dupCell);
                }
                // A shifted cell's width is recomputed from the worksheet's column widths over its
                // span. Starting at column 2 with span 2, it gets the twips of columns 2 and 3. A
                // span that reaches the last column keeps its width.
                if (shiftedCell) {
                    int colIndex = parsedBody.getCurrentRow().getColumnIndex(
                            parsedBody.getCurrentRow().getNumCells());
                    int endColumn = colIndex + dupCell.getColSpan();
                    if (endColumn < parsedWorksheet.getColumnCount()) {
                        int twips = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= parsedWorksheet.getColumnCount()) {
                                Assertions.trap();
                                break;
                            }
                            twips += parsedWorksheet.getColumnWidth(ind);
                        }
                        dupCell.getFormat().setWidth(null, twips);
                        dupCell.getFormat().setWidthTwips(twips);
                    }
                }
                linkTracker.getParaTracker().endCell();
                break;
            }

            // Character run. The current paragraph is searched backwards, past type-26 elements,
            // for a run equal to this one, and if one is found nothing is added. A different run
            // at the very end is replaced, so at most one run precedes the next text.
            case 3: {
                IElementBody bodyOn = parsedBody.getCurrentBody();
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getContents();
                    boolean lookup = true;
                    ListIterator<Element> it = list.listIterator(list.size());
                    for (; lookup && (it.hasPrevious()); ) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem))
                                    // only need one character, and it has already been added.
                                    return li;
                                break;

                            case 26:
                                break;

                            default:
                                lookup = false;
                                break;
                        }
                    }
                }

                Element lastChar = parsedBody.getLastElement();
                if (lastChar instanceof ElementChar) {
                    // only need one char per run and it has already been added
                    if (lastChar.equals(elem))
                        return li;

                    body.removeLast();
                }

                // Without a paragraph in the source and with fewer than two output levels there is
                // nowhere to place the run, so it is dropped.
                if (li.getCurrentPara() == null && parsedBody.getLevelCount() < 2) {
                    Assertions.trap();
                    return li;
                }

                elem = elem.duplicate(1, 0);
                linkTracker.getParaTracker().addChar((ElementChar) elem);
                break;
            }

            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                // A copied form field becomes parsedForm only when it has a field name.
                if (elem instanceof IElementForm) {
                    parsedForm = (IElementForm) elem;
                    if (parsedForm.getFieldName() == null || parsedForm.getFieldName().length() == 0)
                        parsedForm = null;
                }
                break;

            // Paragraph. Trailing character runs that never received text are trimmed from the
            // current list, keeping at least one element, before the new paragraph is added.
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph " + linkTracker.getParaTracker().getText());
                    linkTracker.getParaTracker().reset();
                }
                elem = elem.duplicate(1, 0);
                linkTracker.getParaTracker().startPara((ElementPara) elem);
                ListBody body = parsedBody.getCurrentList();
                while (body.size() > 1 && body.last().getType() == 3)
                    body.dropLast();
                break;
            }

            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;

            // Text. Consecutive text is merged into the previous text element rather than starting
            // a new one, which the text-form handling in dispatchTag relies on. Text in a cell
            // with no value and no text format clears the cell's value type.
            case 9: {
                if (log.isDebugEnabled())
                    linkTracker.getParaTracker().addText(((ElementText) elem).getText());
                Element prevText = parsedBody.getLastElement();
                if (prevText instanceof ElementText) {
                    // text was added to previous one
                    ((ElementText) prevText).append(((ElementText) elem).getText());
                    return li;
                }
                if (parsedBody.isInCell()) {
                    ElementCell cell = parsedBody.getCurrentCell();
                    Assertions.trap();
                    if (!cell.hasValue(true) && !cell.isTextFormat()) {
                        cell.setValue((Object) null);
                        cell.setValueType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }

            // Table start. In spreadsheets and word documents pendingBreak is set when the
            // template's last row has no cells, when its first cell's body is three elements
            // ending in an EndForEachTag, or (word) when its first paragraph holds two elements
            // ending in one.
            case 15:
                pendingBreak = false;
                if (parsedHeader.isSpreadsheet() || parsedHeader.isWordDocument()) {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getLastRow();
                        if (row.getNumCells() == 0)
                            pendingBreak = true;
                        else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag)
                                pendingBreak = true;
                            else if (parsedHeader.isWordDocument() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                ElementPara para = (ElementPara) cellBody.get(0);
                                if (para.getContents().size() == 2 && para.getContents().get(1) instanceof EndForEachTag)
                                    pendingBreak = true;
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;

            case 17: {
                // Table end. Levels are popped until a table is current. With pendingBreak, the
                // last output row is checked, and any cell that is neither empty nor two elements
                // starting with a paragraph keeps that row.
                if ((li.getCurrentTable() != null) && (parsedBody.getInnerTable() != null)) {
                    // drop levels until a table level is current
                    while (parsedBody.getTable() == null)
                        parsedBody.popLevel();
                }
                ElementTable table = parsedBody.getTable();     // the inner table should be the last parsed table
                if (pendingBreak && table.getNumRows() > 0) {
                    ElementRow row = table.getLastRow();
                    int cellOn = 0;
                    for (; cellOn < row.getNumCells(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getBody();
                        if (cellBody.size() == 0 || cellBody.size() == 2 && cellBody.first() instanceof ElementPara) {
                        } else {
                            pendingBreak = false;
                            break;
                        }
                    }
                    if (pendingBreak) {
                        // the last row holds only the foreach and endforeach - remove it
                        table.removeRows(table.getNumRows() - 1, 1);
                        pendingBreak = false;
                    }
                }
                break;
            }

            // Type 19 in a spreadsheet. A text-format cell holding a single text that starts with
            // '=' and is longer than one character keeps that text as its formula and shows the
            // evaluated value; if evaluation fails, the last element of the cell body is dropped.
            case 19:
                if (parsedHeader.isSpreadsheet()) {
                    ElementCell cellDest = parsedBody.getCurrentCell();
                    if (cellDest.isTextFormat() && cellDest.hasSingleText()) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().first()).getContents().last();
                        StringBuilder text = elemText.getTextBuilder();
                        // text starting with '=' is a formula - keep it and show its evaluated value
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());
                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, reportProperties).toString());
                            } catch (DataSourceException e1) {
                                cellDest.getBody().dropLast();
                            }
                        }
                    }
                }
                linkTracker.getParaTracker().endCell();
                break;

            // Section copies become parsedSection; worksheet copies also become parsedWorksheet,
            // which turns on the shifted-cell width logic.
            case 20:
                elem = new ElementSection((ElementSection) elem, false);
                parsedSection = (ElementSection) elem;
                break;

            // A header's format is copied onto the current section's header of the same type.
            case 21: {
                ElementHeader hdr = (ElementHeader) elem;
                parsedSection.getHeader(hdr.getHeaderType()).setFormat(hdr.getFormat());
                break;
            }

            // Bookmarks whose names start with _Toc get a new name from ElementMark.newTocName, so
            // repeated copies don't collide; see markEnd for their ends.
            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark) elem;
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.newTocName());
                    if (mark.getMarkEnd() == null)
                        markEnd = new ElementMarkEnd(mark);
                }
                break;
            }

            case 24:
                if (markEnd != null && ((ElementMarkEnd) elem).getMark().getName().startsWith("_Toc")) {
                    elem = markEnd;
                    markEnd = null;
                } else
                    elem = elem.duplicate(1, 0);
                break;

            case 28:
                elem = new ElementWorksheet((ElementWorksheet) elem, false);
                parsedSection = parsedWorksheet = (ElementWorksheet) elem;
                break;

            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;

            // Embedded object. Mode 0 adds the template element itself. Mode 1 re-registers its
            // data in the output header under a new index. Otherwise, a docx with no data but a
            // filename is loaded through an access provider and merged inline in the object's
            // place, and other objects go through processEmbeddedObject.
            case 45: {
                if (reportApi.getModeProcessEmbedded() == 0)
                    break;

                ElementObject elemObject = (ElementObject) elem;
                if (reportApi.getModeProcessEmbedded() == 1) {
                    DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
                    if (embedData == null || embedData.getData() == null) {
                        // should not get here
                        Assertions.trap();
                        elem = elem.duplicate(1, 0);
                    } else {
                        int index = parsedHeader.addEmbedData(embedData.getFilename(), embedData.getData(), embedData.getContentType());
                        ElementObject createdObject = new ElementObject(elemObject);
                        createdObject.setEmbedIndex(index);
                        elem = createdObject;
                    }
                    break;
                }
                if (elemObject.isDocx() && parsedHeader.canMergeEmbedded()) {
                    DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
                    byte[] data = embedData.getData();
                    boolean existsData = data != null && data.length > 0;
                    if (!existsData) {
                        LoadStream loadStream = null;
                        String fileOrConnect = embedData.getFilename();
                        if (existsData || (!TextUtils.isNullOrEmpty(embedData.getFilename()))) {
                            if (!existsData) {
                                if (fileOrConnect.startsWith("file:///")) {
                                    fileOrConnect = fileOrConnect.substring(8);
                                }
                                String url = resolveUrl(new ImportTag(new HashMap(), true, true), fileOrConnect, rootProcessor.getBaseDirectory());
                                if (log.isDebugEnabled())
                                    log.debug("read linked embedded file. connection string = " + TextUtils.maskPassword(url));
                                BaseAccessProvider provider = findAccessProvider(url, rootProcessor.getBaseDirectory());
                                if (provider == null)
                                    throw new DataSourceException("Embedded file uses unsupported connection string " + url, 12);
                                loadStream = provider.readImport(url, rootProcessor.getBaseDirectory());
                                data = IOUtils.toByteArray(loadStream.getStream());
                            }
                            ByteArrayInputStream stream = new ByteArrayInputStream(data);

                            //Do a sub merge of this embedded file
                            li = processImport(li, fileOrConnect, stream, ImportTag.StripMode.NOTHING, null, null, resolveChildStyles((BaseTag) null), false, false, false);

                            stream.close();
                            if (loadStream != null)
                                loadStream.close();
                            return li;
                        }
                    }
                }

                elem = processEmbeddedObject(elemObject);
                elem = elem.duplicate(1, 0);
                break;
            }

            case 46:
                elem = elem.duplicate(1, 0);
                break;

            // Footnote references are renumbered to the output header's id for the same note.
            case 47: {
                int id = parsedHeader.getFootnoteId(((ElementFootnoteReference) elem).getNoteId());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference) elem).setNoteId(id);
                break;
            }

            // Type 63 is dropped.
            case 63:
                return li;
            default:
                // Other elements are duplicated only when more than one node is on the stack;
                // otherwise the template object itself is added.
                if (nodeStack.size() > 1)
                    elem = elem.duplicate(1, 0);
                break;
        }

        // Blocks inside a table record the table's end and start indexes at the current depth.
        if (parsedBody.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = parsedBody.getTableDepth();
            ((ElementBlock) elem).setTablePosition(
                    new PointInt(parsedBody.getTableEnd(tableDepth), parsedBody.getTableStart(tableDepth)));
        }

        parsedBody.add(elem);
        // After adding: a paragraph may have its list index remapped. A table end removes
        // collapsed rows, removes the table if no rows remain, and rebuilds the columns when rows
        // changed shape.
        switch (elem.getType()) {
            case 6:
                syncListIndex();
                break;

            case 17: {
                ElementTable table = (ElementTable) parsedBody.getLastElement();

                removeCollapsedRows(table);

                if (table.getNumRows() == 0) {
                    // remove the now empty table
                    body.removeLast();
                } else if (table.columnsChanged) {
                    table.rebuildColumns();
                }
                break;
            }

            // Type 18. A pending delete collapses the last row. The table is marked as having
            // changed columns when the source and output rows differ in cell count, or when the
            // output row's true cell count differs from the table's column count. Rows ended
            // through an EndForEachTag in a worksheet clear the mark.
            case 18: {
                if (deleteRowPending) {
                    // collapse the row marked for deletion
                    collapseRow(parsedBody.getInnerTable().getLastRow());
                    deleteRowPending = false;
                }

                ElementRow srcRow = li.getCurrentRow();
                ElementTable dstInnerTable = parsedBody.getInnerTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getNumCells();
                    int dstNumCells = dstRow.getNumCells();
                    int dstTrueNumCells = dstRow.getTrueNumCells();
                    int dstNumCols = dstInnerTable.getNumColumns();
                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols)
                        dstInnerTable.columnsChanged = true;
                }

                if ((parsedTag instanceof EndForEachTag) && parsedWorksheet != null)
                    dstInnerTable.columnsChanged = false;
                break;
            }
        }

        return li;
    }
    /**
     * Take a single embedded object (ElementObject) and return the template result object.
     *
     * @param elemObject the object to process.
     * @return the resulting object to place in parsed structure.
     * @throws DataSourceException
     * @throws TagException
     *                             When error with tag.
     */
    private Element processEmbeddedObject(ElementObject elemObject) throws DataSourceException, TagException {
        // Runs an embedded xlsx, pptx or docx through its own report with this processor as
        // caller, so its tags see the same nodes. Returns a new object holding the created report,
        // or the original when it has no data or another type.
        DocHeader.EmbedData embedData = parsedHeader.getEmbedData(elemObject.getEmbedId());
        if (embedData == null || embedData.getData() == null)
            return elemObject;

        final ProcessReport procEmbed;
        try {
            if (elemObject.isXlsx())
                procEmbed = new ProcessXlsx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isPptx())
                procEmbed = new ProcessPptx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isDocx())
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
            else {
                if (log.isInfoEnabled())
                    log.info("Don't know how to process embedded objects of type " + elemObject.getProgId());
                return elemObject;
            }
        } catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getFilename(), e, 0);
        }
        // index of the rendered image of the created report
        int indexScreenShot = -1;
        final byte[] createdReport;
        try {
            // Setup and merge of the embedded report; any failure is reported as a
            // DataSourceException naming the embedded file.
            procEmbed.processSetup(16384);
            final Document doc = applyDataSources(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);

            // Modes 2 and 4 keep the original data when the embedded document has no tags.
            // Otherwise the merged document is completed and its bytes become the new data.
            if (doc.getHeader().hasTags() || (reportApi.getModeProcessEmbedded() != 2 &&
                    reportApi.getModeProcessEmbedded() != 4)) {
                procEmbed.docToken = doc;
                procEmbed.processComplete();

                createdReport = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();
            } else {
                int index = parsedHeader.addEmbedData(embedData.getFilename(), embedData.getData(), embedData.getContentType());
                ElementObject createdObject = new ElementObject(elemObject);
                createdObject.setEmbedIndex(index);
                return createdObject;
            }

            // Except in mode 4, the first page of the created report is rendered at the DrawingML
            // dpi and stored as the object's displayed image.
            if (reportApi.getModeProcessEmbedded() != 4) {
                int dpi = DrawingMLGraphics.getDPI();
                ProcessImage img = new ProcessImage(new ByteArrayInputStream(createdReport), 1, dpi);
                img.setRenderPages("0");
                img.setRenderExtent(7);
                img.processSetup();
                img.processComplete();
                final BufferedImage bufferedImage = ImageHandler.bitmapToImage((byte[]) img.getPages().get(0), 1);
                final byte[] bytes = ImageHandler.imageToBitmap(bufferedImage, dpi, 1);
                indexScreenShot = parsedHeader.addImage(null, 1, bytes, false);
            }
        } catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException | SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getFilename(), e, 0);
        }

        // create embedded object holding the created report
        int index = parsedHeader.addEmbedData(embedData.getFilename(), createdReport, embedData.getContentType());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        // the rendered screen shot is used as the image
        if (indexScreenShot != -1)
            createdObject.setImageIndex(indexScreenShot);
        return createdObject;
    }

    /**
     * Remaps the list index of the current paragraph through the current tag state when that state resets lists.
     */
    private void syncListIndex() {
        // The paragraph's list index is swapped for the one mapListIndex assigns only when all of
        // these hold: the current tag state resets lists, the paragraph has an unmapped list
        // index, and that list restarts numbering.
        TagState ts = this.linkTracker.currentTag();
        if (ts == null)
            return;
        if (!ts.getResetLists())
            return;
        ListIndexProperty li = this.linkTracker.top().getParagraph().getProperties().getListIndex();
        if (li == null)
            return;
        if (li.isMapped())
            return;
        if (!this.docHeader.getList(li.getIndex()).restartsNumbering())
            return;

        int i = ts.mapListIndex(this.docHeader, li.getIndex());
        li = new ListIndexProperty(i);
        this.linkTracker.top().getParagraph().getProperties().setListIndex(li);
    }
    private void collapseRow(ElementRow row) {
        // A row collapses only when it reports itself collapsible; hasOutput then tells
        // removeCollapsedRows there is work at the table's end.
        if ((row != null) && row.isCollapsible(true)) {
            row.collapse();
            hasOutput = true;
        }
    }
    /**
     * Removes the collapsed rows from the table.
     */
    private void removeCollapsedRows(ElementTable table) {
        // Returns early unless a row was collapsed since the last call. Removes the collapsed
        // rows, updates the table's row data and clears the flag.
        if (!hasOutput)
            return;
        for (Iterator it = table.rowIterator(); it.hasNext(); ) {
            ElementRow row = (ElementRow) it.next();
            if (row.isCollapsed()) {
                it.remove();
            }
        }
        table.updateRows();
        hasOutput = false;
    }
    private void flushCellText() {
        // Text held back by processOut for a cell whose value went into cell data is written as a
        // text element now, and the holder is cleared; nothing happens when nothing is held.
        StringBuilder prevCellText = this.linkTracker.top().getCellText();
        if ((prevCellText != null) && (prevCellText.length() > 0)) {
            this.body.add(new ElementText(prevCellText));
            this.linkTracker.top().clearCellText();
        }
    }
    private DocIterator processChart(DocIterator srcDocIterator, final ChartTag chartTag, final ElementChart elementChart) throws TagException, IOException, DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException {
        // A chart tag must come with its chart element. The tag's data element is created, charts
        // are counted and the data is built before rendering. Same-OpenXml reports keep the native
        // chart filled with the data; other reports render an image.
        if (elementChart == null) {
            throw new IllegalArgumentException("Chart element cannot be null");
        }
        createDataElement((BaseTag) chartTag, (String) null);
        phoneHomeStats.incrementCharts();
        IChartDataSet chartData = this.buildChartData(chartTag);

        if (this.processReport.isSameOpenXml()) {
            return renderSameOpenXmlChart(elementChart, chartData, srcDocIterator);
        } else {
            return renderChart(elementChart, chartTag, chartData, srcDocIterator);
        }
    }
    private IChartDataSet buildChartData(ChartTag chartTag) throws DataSourceException {
        // Data and titles both come from the node for the chart's datasource, evaluated against
        // the whole node stack.
        IChartDataSet data = nodeStack.findByName(chartTag.getDatasource()).getData(chartTag, nodeStack.toArray(), this.locale);

        data.setTitles(new net.evsavo.chart.chartml.titles.ChartTitleSource
                (this.nodeStack.findByName(chartTag.getDatasource()),
                        this.nodeStack.toArray(),
                        chartTag,
                        this.locale));
        return data;
    }
    private DocIterator renderSameOpenXmlChart(ElementChart elementChart, IChartDataSet data, DocIterator sourceDocIterator)
            throws IOException, DataSourceException, TagException,
            TemplateParseException, OutputLimitationException {
        // The template chart is copied, so the data is attached only to the output copy.
        elementChart = elementChart.copy(1, 0);
        elementChart.setData(data);
        chartContext.populateChartData(elementChart);
        return processElement(sourceDocIterator, elementChart, true);
    }
    private DocIterator renderChart(ElementChart elementChart, ChartTag chartTag, IChartDataSet chartData,
                                    DocIterator sourceDocIterator) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        // ChartML is built first, at the template chart's size.
        Pair<Integer, Integer> chartDimensions = getChartDimensions(elementChart);
        ChartMLDocument chartml = buildChartML(chartTag, chartData, chartDimensions.first, chartDimensions.second);

        elementChart = elementChart.copy(1, 0);
        /*deal with original chart*/
        try {
            // A chart over the point limits is not rendered: the native chart XML is filled with
            // the data and cleaned, and that chart is output. If filling fails, the raw XML is
            // dropped so the rendering below runs instead.
            if (!this.isChartWithinLimits(chartTag, chartData)) {
                String xmlPopulated = ChartBuilder.populateXml(elementChart.getRawXml(), (ChartTag) elementChart.getTag(), chartData, this.docHeader.getChartSettings());
                elementChart.setRawXml(xmlPopulated);
                String xml = ChartBuilder.cleanXml(elementChart.getXml(), null);
                elementChart.setXml(xml);
                elementChart.setProcessed(true);
                elementChart.setData(chartData);
                return processElement(sourceDocIterator, elementChart, true);
            }
        } catch (TinyException | PdfOutputException e) {
            Assertions.fail();
            log.error("processChart", e);
            //process using own rendering
            elementChart.setRawXml(null);//no raw chart - force rendering our own instead of using Word's
        }

        try {
            ChartProvider chartProvider = this.processReport.getChartProvider();
            // Without a chart provider the chart cannot be drawn, and TagException 28 is raised.
            if (chartProvider == null)
                throw new TagException(28,
                        "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
            int imageFormat = this.processReport.getChartRenderType();
            ElementPict pict = new ElementPict(this.docHeader,
                    chartProvider.buildChart(chartml,
                            chartData,
                            chartDimensions.first,
                            chartDimensions.second,
                            this.locale,
                            this.docHeader.getFonts(),
                            imageFormat, this.docHeader
                    ).getImage(),
                    chartTag,
                    imageFormat);
            pict.setSize(new DrawingSize(chartDimensions.first, chartDimensions.second));

            // Excel output gets a drawing element and shape id 1; other formats keep the template
            // chart's shape id.
            if (this.docHeader.isExcel()) {
                pict.drawing = new DrawingElement((byte) 110);
                pict.setShapeId(1L);
            } else {
                pict.setShapeId((elementChart == null) ? 0L : elementChart.getShapeId());
            }
            pict.setProcessed(true);
            return this.processElement(sourceDocIterator, pict, true);
        } finally {
            chartData.close();
        }

    }
    private Pair<Integer, Integer> getChartDimensions(ElementChart chart) {
        return new Pair<>(chart.getSize().getWidth(), chart.getSize().getHeight());
    }
    private ChartMLDocument buildChartML(ChartTag chartTag, IChartDataSet chartData, int chartWidth, int chartHeight)
            throws IOException, DataSourceException {
        // Overrides from the data are applied after the size is set; failures become a
        // RuntimeException carrying the tag text.
        try {
            ChartMLDocument chartml = ChartBuilder.buildChartML(chartTag, chartData, docHeader.getChartSettings());
            ((ChartBase) chartml).setWidth(chartWidth);
            ((ChartBase) chartml).setHeight(chartHeight);

            // Apply ChartML overrides from elements modifying chartml
            chartData.applyChartML(chartml, docHeader);

            return chartml;
        } catch (TinyException | PdfOutputException | TagException error) {
            throw new RuntimeException("Error processing ChartML for classic chart tag: " + chartTag.safeToText());
        }
    }
    private boolean isChartWithinLimits(ChartTag chartTag, IChartDataSet chartData) {
        // Limits: at most 255 graphs, 4000 points per 3D graph or 32000 per flat graph, and 256000
        // points in total. Example: nine flat graphs of 30000 points each pass the per-graph
        // check, but the ninth takes the total to 270000 and fails.
        boolean okToDoChart = true;
        int totalPoints;
        if (chartData.graphs().size() <= 255) {
            totalPoints = 0;
            for (int i = 0; i < chartData.graphs().size(); i++) {
                boolean is3D = chartTag.is3D(i);
                int numPoints = 0;
                //add all the points on a series to see if the overall total is too many
                for (Object aChartData : ((IGraphDataSet) chartData.graphs().get(i)).getSeries()) {
                    IChartSeries series = (IChartSeries) aChartData;
                    numPoints += series.getPlotPoints().length;
                }
                if ((is3D && numPoints > 4000) || (!is3D && numPoints > 32000)) {
                    okToDoChart = false;//too many points
                    break;
                }
                totalPoints += numPoints;
                if (totalPoints > 256000) {
                    okToDoChart = false;
                    break;
                }
            }
        } else {
            Assertions.fail();
            okToDoChart = false;//too many graphs
        }
        return okToDoChart;
    }
    /**
     * We are at an "out" - start processing starting with it.
     */
    private DocIterator processOut(DocIterator iterator, OutTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException {
        boolean addAsText = true;
        TextFormatter.Result result = null;
        Object rawValue = null;
        boolean isExcelTemplate = this.docHeader.isExcel();
        int tableDepth = this.body.getTableDepth();

        String format = tag.getFormat();
        // Excel template inside a cell, with no format on the tag: the cell's number format is
        // used. Failing that, TIME gets 'hh:mm:ss a' and other types get 'General'.
        if ((format.isEmpty()) && isExcelTemplate && (tableDepth != -1)) {
            String fmt = this.docHeader.getNumberFormats().getFormat(this.body.getCell(tableDepth).getProperties().getNumberFormat());
            if ((fmt != null) && (fmt.length() > 0))
                format = fmt;
            else if (tag.getAttribute("type").equals("TIME"))
                format = "hh:mm:ss a";
            else
                format = "General";
        }

        try {
            // An empty node reads no value, so result stays null and only the display test and
            // debug text apply.
            if (tag.getNode().length() > 0) {
                MacroState wms = this.acquireMacroState();
                // An equation attribute is evaluated as a macro; if that throws, the plain out
                // value is used instead.
                if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                    try {
                        String equation = tag.getAttribute("equation");
                        rawValue = MacroEvaluator.evaluate(wms, equation, null, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray(), this.locale, this.properties);
                    } catch (Exception e) {
                        log.error("processOut", e);
                        Assertions.fail();
                        rawValue = this.nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), this.locale, wms);
                    }
                } else {
                    rawValue = this.nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), this.locale, wms);
                }
                this.releaseMacroState(wms);

                errorHandler.check(tag, rawValue, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

                // Data mode records the formatted text as the tag's data element.
                if (this.processReport.getDataMode() != 0)
                    createDataElement(tag, tag.formatText(rawValue, null, this.locale, false, false).getText());

                if (rawValue != null) {
                    rawValue = EvsavoWrapper.unbox(rawValue);

                    // A PDF type inserts the value's bytes as a PDF element and ends the tag
                    // there.
                    if (tag.getAttribute("type").equals("PDF")) {
                        this.body.add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) rawValue)));
                        return iterator;
                    }

                    // When a pattern attribute is present, a SHORT, MEDIUM, LONG or FULL format is
                    // not passed on, so the pattern governs the text.
                    String _fmt2 = format;
                    //for date/time only format
                    if (tag.containsAttribute("pattern")
                            && (format.equals("SHORT") || format.equals("MEDIUM")
                            || format.equals("LONG") || format.equals("FULL")))
                        _fmt2 = null;
                    result = tag.formatText(rawValue, _fmt2, this.locale, false, false);

                    if (log.isDebugEnabled()) {
                        log.debug("formatText(" + rawValue + ", " + _fmt2 + ", " + this.locale + ")");
                    }
                    // The format is converted to a Java format string only after the display text
                    // has been made.
                    if (format.length() > 0)
                        format = OutTag.convertFormat(format);//converted to Java format string

                    if (tableDepth != -1) {//we are within a cell, so set the data
                        ElementCell cell = this.body.getCell(tableDepth);
                        // A cell that refuses data has its value and data type cleared; the text
                        // is still written below.
                        if (!cell.acceptsData(true)) {
                            cell.setValue((Object) null);
                            cell.setDataType((byte) 0);
                        } else {
                            int cellFormatNumber = cell.getProperties().getNumberFormat();
                            // Excel: a cell with no format takes the tag's format when that is not
                            // General. Unless the format contains '@', a string value is parsed as
                            // a locale number, or else as a date for the tag's type, and then
                            // reformatted.
                            if (isExcelTemplate) {
                                String _fmt = this.docHeader.getNumberFormats().getFormat(cell.getProperties().getNumberFormat());
                                //see if we can determine the format of the cell now
                                if ((_fmt.length() == 0) && (format.length() > 0) && (!format.contains("General"))) {
                                    cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat(format);
                                }

                                //an '@' (text) in the format keeps the value as text
                                boolean okToConvert = (format != null) && (format.indexOf('@') == -1);
                                if (!okToConvert)
                                    cell.setDataType((byte) 0);
                                else if (rawValue instanceof String) {
                                    Number num = NumberUtils.parse((String) rawValue, this.locale);
                                    if (num != null) {
                                        rawValue = num;
                                        result = tag.formatText(rawValue, format, this.locale, false, false);
                                    } else {
                                        Object date = StringTagFormatter.dataToRaw((String) rawValue, tag.getAttribute("type"), format, this.locale, false);
                                        if (date instanceof Date) {
                                            rawValue = date;
                                            result = tag.formatText(rawValue, format, this.locale, false, false);
                                        }
                                    }
                                }

                            } else if (format.length() > 0) {
                                cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat(format);
                            }

                            //Custom format isn't defined in <W:Out>. Set format according "type" attribute
                            boolean hasType = (tag.getAttribute("type") != null) && (tag.getAttribute("type").length() > 0);
                            // Without a format, the tag's type picks the cell's number format, and
                            // CURRENCY registers a dollar format string. Without a type, Date
                            // values and numbers each get a fixed format.
                            if (format.length() == 0)
                                if (hasType) {
                                    switch (tag.getAttribute("type")) {
                                        case "NUMBER":
                                            cellFormatNumber = 0x03;
                                            break;
                                        case "CURRENCY":
                                            cellFormatNumber = this.docHeader.getNumberFormats().getOrAddFormat("\"$\"#,##0.00");
                                            break;
                                        case "PERCENT":
                                            cellFormatNumber = 0x0a;
                                            break;
                                        case "BOTH":
                                            cellFormatNumber = 0x16;
                                            break;
                                        case "DATE":
                                            cellFormatNumber = 0x0e;
                                            break;
                                        case "TIME":
                                            cellFormatNumber = 0x15;
                                            break;
                                    }
                                } else {//type is not specified
                                    if (rawValue instanceof Date) {
                                        cellFormatNumber = 0x0e;
                                    } else if (rawValue instanceof Number)
                                        cellFormatNumber = 2;//set to simple Number format instead of using '@' (text) format from template
                                }

                            // A changed number format goes into a new properties object built from
                            // the old one.
                            if (cellFormatNumber != cell.getProperties().getNumberFormat()) {
                                cell.setProperties(new ElementCellProps(cell, cell.getProperties()));
                                cell.getProperties().setNumberFormat(cellFormatNumber);
                            }

                            // Numbers and dates are stored as the cell's value with a numeric or
                            // date data type, unless the type is already 2; any other value is
                            // marked as text.
                            cell.setValue((Object) null);
                            if (!(rawValue instanceof Number) && !(rawValue instanceof Date) && !(rawValue instanceof DateTimeValue)) {
                                cell.setDataType((byte) 0);
                            } else {
                                Assertions.check(rawValue instanceof Date);
                                cell.setValue(rawValue);
                                if (cell.getDataType() != 2)
                                    if (rawValue instanceof Number)
                                        cell.setDataType((byte) 1);
                                    else
                                        cell.setDataType((byte) 6);
                                // Text is added unless this is an Excel template with a data type.
                                // With a type attribute, it is still added when a pattern is set
                                // or the format is empty or contains '@'. When the value goes only
                                // into the cell, with no condition and no typed Excel output, the
                                // text is held as cell text for flushCellText.
                                addAsText = !isExcelTemplate || (cell.getDataType() == 0);
                                //if its a an excel template and no type attribute is specified then just write out the value and not the format
                                if (!addAsText && hasType) {
                                    //specifying the pattern on the tag requires processing the format string
                                    if ((tag.getAttribute("pattern") != null) && (tag.getAttribute("pattern").length() > 0))
                                        addAsText = true;
                                    else
                                        //types are specified so write out both the value and the format only if there exists an @
                                        //if the format string has an @ then we are forced to write out the format so we add the 'addAsText = true'
                                        addAsText = (format == null) || (format.length() == 0) || (format.indexOf('@') != -1);
                                }
                                if (!addAsText && !tag.containsAttribute("condition") && (!isExcelTemplate || !hasType))
                                    this.linkTracker.top().setCellText(result.getText());
                            }
                        }
                    }
                }
            }
        } catch (DataSourceException e) {
            // An ignorable error leaves the tag without output. Otherwise a DataSourceException
            // gets the tag if it has none and is rethrown, NumberFormatException is rethrown, and
            // IOException is rethrown as a DataSourceException of subtype 1.
            if (!this.errorHandler.ignore(tag, e)) {
                if (e.getTag() == null)
                    e.setProperties(tag);
                log.error("processOut", e);
                throw e;
            }
            return iterator;
        } catch (NumberFormatException e) {
            if (!this.errorHandler.ignore(tag, e)) {
                log.error("processOut", e);
                throw e;
            }
            return iterator;
        } catch (IOException e) {
            if (!this.errorHandler.ignore(tag, e)) {
                log.error("processOut", e);
                throw new DataSourceException("Error processing PDF read from tag select", e, 1);
            }
            return iterator;
        }

        ElementPara prevPara = this.linkTracker.top().getParagraph();
        ElementChar prevChar = this.linkTracker.top().getCharacter();
        ElementPara newPara = null;
        ElementChar newChar = null;
        //if have not created out paragraph for this tag yet, do so now.
        if (this.body.getCurrentParagraph() == null) {
            // The new paragraph and run copy the tracker's last ones, or are defaults, and are
            // closed with a paragraph end once the text is written.
            if (prevPara != null)
                newPara = prevPara.copy(0, 0);
            else
                newPara = new ElementPara();
            if (prevChar != null)
                newChar = prevChar.copy(3, 0);
            else
                newChar = new ElementChar();
            this.body.add(newPara);
            this.body.add(newChar);

            this.linkTracker.top().setParagraph(newPara);
            this.linkTracker.top().setCharacter(newChar);
        }

        // Display test on the formatted text. When hidden, held cell text and cell data are
        // cleared. When shown: a condition applies conditional formatting; a missing value writes
        // 'Nonexistent node' in debug mode; otherwise non-empty text is added, after a coloured
        // run when formatting produced a colour.
        DocIterator rtn = this.evaluateDisplay(tag.getAttribute("display"), (result == null) ? null : result.getText(), iterator, tag.getDatasource());
        if (rtn != null) {
            this.linkTracker.top().clearCellText();
            if (tableDepth != -1) {
                ElementCell cell = this.body.getCell(tableDepth);
                cell.setValue((Object) null);
                cell.setDataType((byte) 0);
            }
            iterator = rtn;
        } else if (tag.containsAttribute("condition"))
            iterator = this.applyConditionalFormatting2(iterator, tag, (result == null) ? "" : result.getText(), rawValue, false);
        else if ((result == null) && this.processReport.isDebugMode())
            iterator = this.processElement(iterator, new ElementText("Nonexistent node: " + tag.toText()), true);
        else if (addAsText && (result != null) && (result.getText().length() > 0)) {
            if (result.getColor() != null) {
                ElementChar ch = this.linkTracker.top().getCharacter();
                ElementChar chrColor = (ch != null) ? new ElementChar(ch) : new ElementChar();
                chrColor.setColor(new ColorProperty(result.getColor()));
                this.processElement(iterator, chrColor, false);
            }
            iterator = addText(iterator, result.getText());
        }

        if (newPara != null) {
            this.linkTracker.top().setParagraph(newPara);
            this.linkTracker.top().setCharacter(newChar);
            this.body.addLast(new ElementParaEnd(newPara));
        }
        // An index entry is added for the output just written.
        this.addIndexEntry(this.body, iterator);
        return iterator;
    }

	/**
	 * process a DrillDownTag - generates a drill-down hyperlink.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processDrillDown(DocIterator li, DrillDownTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException {
		// The link value comes from the datasource. A missing one is an error, except in debug
		// mode, where 'Nonexistent node' text is written and the tag's node is used instead.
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
		if (val == null) {
			if (!processReport.isDebugMode())
				throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
			processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
			val = tag.getNode();
		}

		ProcessReport.DrillDownTemplate ddInfo = processReport.getDrillDownInfo();
		if (ddInfo == null)
			throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

		// A value without ':' is resolved as a resource under the drill-down template directory; a
		// value with ':' is kept.
		if (val.indexOf(':') == -1) {
			val = net.evsavo.env.SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
		} else {
			Assertions.check(val.contains("http"));
		}
		StringBuffer buf = new StringBuffer("wddp:/");
		if (val.length() > 0 && (val.charAt(0) == '/' || val.charAt(0) == '\\'))
			val = "file://" + val; 
		buf.append(UrlCodec.encode(val)).append('?');
		buf.append(ddInfo.getPipeName()).append('=').append(UrlCodec.encode(ddInfo.getGuid()));
		String variables = tag.getAttribute("variables");
		if (variables != null && variables.length() > 0) {
			buf.append("&props=");
			TextUtils.Tokenizer tok = new TextUtils.Tokenizer(variables, ";");
			while (tok.hasMore()) {
				String pair = tok.next();
				int pos = pair.indexOf(':');
				if (pos == -1) {
					Assertions.fail();
					continue;
				}
				buf.append(UrlCodec.encode(pair.substring(0, pos))).append(':');
				try {
					String propVal = formatOutput(pair.substring(pos + 1), tag.getDatasource(), false);
					propVal = TextUtils.escapeChars(propVal, "=:;");
					buf.append(UrlCodec.encode(propVal));
				} catch (Exception ex) {
					buf.append(pair.substring(pos + 1));
				}
				buf.append(';');
			}
		}
		// The link is written, the link state is marked as having data, and the tag is pushed so
		// its end tag closes the link.
		ElementLink link = new ElementLink(buf.toString(), 2);
		li = processElement(li, link, true);
		linkTracker.top().setLinkState(LinkState.LINK_GOOD);
		linkTracker.pushTag(tag, false);
		return li;
	}
	/**
	 * process a BookmarkTag - generates a bookmark.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processBookmark(DocIterator li, BookmarkTag tag) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
		// A missing value writes debug text in debug mode and nothing otherwise. A usable name
		// becomes pendingMark, so its end is written before the next element that is not a run or
		// text.
		String val;
		try {
			val = nodeStack.findByName(tag.getDatasource()).getLink(tag, nodeStack.toArray());
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processBookmark", dse);
				throw dse;
			}
			return li;
		}
		errorHandler.check(tag, val, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
		if (val == null) {
			if (processReport.isDebugMode())
				return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
		} else {
			val = toBookmarkName(val);
			if (val.length() > 0) {
				pendingMark = new ElementMark(val);
				return processElement(li, pendingMark, true);
			}
		}
		return li;
	}
	/**
	 * convert a value to a legal bookmark for Word.
	 * 
	 * @param val value or link to a file
	 * @return bookmark name (will be empty string if invalid)
	 */
	private String toBookmarkName(String val) {
		// Keeps letters and digits, turns spaces into underscores, drops other characters, strips
		// leading digits and cuts the result to 40 characters. Example: '2nd Quarter-Sales'
		// becomes 'nd_QuarterSales'. A warning is logged when the result differs from the trimmed
		// input.
		val = val.trim();
		StringBuffer buf = new StringBuffer();
		for (int ind = 0; ind < val.length(); ind++) {
			char ch = val.charAt(ind);
			if (Character.isLetterOrDigit(ch))
				buf.append(ch);
			else if (ch == ' ')
				buf.append('_');
		}
		while (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
			buf.deleteCharAt(0);
		String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
		if (!rtn.equals(val))
			log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
		return rtn;
	}
	/**
	 * process an ImportTag - this could mean reading in a Text or Binary file and
	 * inserting its contents. A binary file may be another template file to be
	 * processed in its own right.
	 * 
	 * @param li   iterator pointing at nextElement (null if done with iteration)
	 */
	private DocIterator processImport(DocIterator li, ImportTag tag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, IOException {
		// Reads the import name from the datasource; an error the handler ignores skips the tag.
		String filename;
		DataSourceNode datasourceNode;

		try {
			MacroState macroState = acquireMacroState();
			datasourceNode = nodeStack.findByName(tag.getDatasource());
			filename = datasourceNode.getImport(tag, nodeStack.toArray(), locale, macroState);
			releaseMacroState(macroState);
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processImport", dse);
				throw dse;
			}
			return li;
		}
		errorHandler.check(tag, filename, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());
		position.setImportFilename(filename);

		// A hidden import is recorded with type 0 and writes nothing.
		DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
		if (rtn != null) {
			Assertions.check(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0, tag.toText(), filename));
			return rtn;
		}

		// An empty name falls back to the default attribute. If it is still empty, the import is
		// recorded, shown as debug text in debug mode, and skipped.
		if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
			filename = tag.getAttribute("default");
			if(filename != null && filename.length() > 0)
				position.setImportFilename(filename);
		}

		if (filename == null || filename.length() == 0) {
			Assertions.check(importInfos != null);
			if (importInfos != null)
				importInfos.add(new ImportInfo(0, tag.toText(), null));
			if (processReport.isDebugMode())
				return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
			return li;
		} else {
			filename = UrlUtil.normalize(filename.trim());
		}

		try {
			// A connection string written as ${name} is replaced by that report parameter; an
			// unknown parameter raises DataSourceException 12.
			if(tag.containsAttribute("connection-string")){
				String val = tag.getAttribute("connection-string").trim();
				if(val.startsWith("${") && val.endsWith("}")){
					Object connStr = processReport.getParameters().get(val.substring(2, val.length() - 1));
					if(connStr != null)
						tag.getAttributes().put("connection-string", connStr.toString());
					else
						throw new DataSourceException("Import tag has undefined connection string " + val, 12);
				}
			}
			LoadStream data = null;
			String url = filename;
			try {
				// Loading: the name is turned into a connection string and handed to a matching
				// access provider. On any failure the default attribute is tried the same way. If
				// that yields nothing, the first error is rethrown, wrapped as subtype 27 unless
				// it is already a DataSourceException.
				String baseDirectory = processReport.getProperties().getString("base.directory");
				try {
					url = resolveUrl(tag, filename, baseDirectory);
					if (log.isDebugEnabled())
						log.debug("read import tag file. connection string = " + TextUtils.maskPassword(url));
					BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
					if (provider == null)
						throw new DataSourceException("Import tag uses unsupported connection string " + TextUtils.maskPassword(url), 12);
					else
						data = provider.readImport(url, baseDirectory);
				} catch(Exception ex) {
					try {
						//	See if we can use the default filename if we have one
						if (tag.containsAttribute("default")) {
							filename = tag.getAttribute("default");
							if (filename != null && filename.length() > 0) {
								Assertions.check(filename.contains(";"));
								Assertions.check(tag.containsAttribute("connection-string"));
								position.setImportFilename(filename);
								
								url = resolveUrl(tag, filename, baseDirectory);
								if (log.isDebugEnabled())
									log.debug("read import tag default file. connection string = " + TextUtils.maskPassword(url));
								BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
								if (provider == null) {
									Assertions.fail();
									throw new DataSourceException("Import tag uses unsupported connection string " + TextUtils.maskPassword(url), 12);
								} else
									data = provider.readImport(url, baseDirectory);
							}
						}
						if (data == null)
							throw ex;
					} catch(Exception e) {
						DataSourceException dse;
						if (e instanceof DataSourceException)
							dse = (DataSourceException) e;
						else
							dse = new DataSourceException("Could not load file: " + TextUtils.maskPassword(url), e, 27);
						throw dse;
					}
				}
			} catch (DataSourceException e) {
				// Load errors are filled in by the provider with the tag and the stack, stamped
				// with the tag text, logged and rethrown.
				DataSourceProvider provider = datasourceNode.getDataSourceProvider();
				provider.populateDatasourceException(e, tag, nodeStack.toArray());
				e.setFullTag(tag.safeToText());
				e.setProperties(tag);
				log.error(e.getMessage(), e);
				throw e;
			}

			// A provider that returns no stream leads to TagException 6, naming the file resolved
			// against the base directory.
			if (data == null) {
				filename = UrlUtil.resolve(processReport.getBaseDirectory(), filename);
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0, tag.toText(), filename));
				throw new TagException(6, filename, tag);
			}
			DataElement elemDataXml = createDataElement((BaseTag)tag, (String) null);
			if (elemDataXml != null) {
				Assertions.fail();
				elemDataXml.setAttribute("value", filename);
			}

			// A filename reported by the loaded stream replaces the requested one.
			if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
				filename = data.getFilename();
				position.setImportFilename(filename);
			}

			// The type attribute gives the extension; otherwise it is the text after the last dot,
			// lower-cased. 'Report.DOCX' gives 'docx', and a name without a dot gives ''.
			String ext;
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

			// Templates are merged in place, with the break attribute as section placement,
			// use-parent-format defaulting to classicMode and inline defaulting to debugEnabled.
			if (isTemplateType(ext) || ext.equals("template")) {

				if (elemDataXml != null) {
					Assertions.fail();
					dataElementStack.add(elemDataXml);
				}

				if (importInfos != null)
					importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
				li = importTemplate(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, getImportOptions(tag), tag
						.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true") : classicMode, false, tag.containsAttribute("inline") ? tag.getAttribute(
						"inline").equals("true") : debugEnabled);
				data.close();

				if (elemDataXml != null) {
					Assertions.fail();
					dataElementStack.removeLast();
				}

				return li;
			} else if (ext.equals("pdf")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
				body.addElement(new ElementPdf(tag, data.getStream()));
				data.close();
				return li;
			} else if (ext.equals("txt")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
				byte[] buf = IOUtils.toByteArray(data.getStream());
				data.close();
				return addText(li, new String(buf));
			} else if (!ImageHandler.CanHandle(ext) && !ext.equals("bitmap")) {
				Assertions.check(importInfos != null);
				if (importInfos != null)
					importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
				if (filename.length() == 0)
					throw new TagException(16, "", tag);
				throw new TagException(4, filename, tag);
			}

			// image-source='linked', with type BITMAP or no type, makes the picture keep the
			// import name as its filename.
			boolean isLinked = false;
			if( tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source")) &&
					( "BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type") ))
				isLinked = true;

			try {
				if (importInfos != null)
					importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
				ElementPict block = createPict(tag, data.getStream(), ext);
				if(isLinked){
					DocHeader.PictData pd = docHeader.getPictData(block.getImageKey());
					pd.setFilename(filename);
				}
				li = processElement(li, block, true);
				data.close();
				return li;
			} catch (DataSourceException e) {
				if (!tag.getErrorHandling().ignoreType()) {
					log.error("processBitmap", e);
					throw e;
				}
				String msg = "invalid bitmap";
				errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
			}
		} catch (FileNotFoundException fnfe) {
			// File not found: a relative name is made absolute against the base directory for the
			// message, while a name with a colon at index 2 or later, such as http:..., is left
			// alone. Debug mode writes 'File not found' text instead of raising TagException 5.
			log.error("processImport", fnfe);

			if (filename.indexOf(':') < 2) {
				File file = new File(filename);
				if (!file.isAbsolute()) {
					if (processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() > 0) {
						file = new File(processReport.getBaseDirectory(), filename);
					}
					filename = file.getAbsolutePath();
				}
			}

			if (!processReport.isDebugMode())
				throw new TagException(5, filename, tag);
			return processElement(li, new ElementText("File not found: " + filename), true);

		} catch (IOException ioe) {
			// Other IO errors add the absolute path for names that are not connection strings.
			// With base directory /base, 'a.docx' becomes 'a.docx (/base/a.docx)'.
			log.error("processImport", ioe);
			if (filename != null && filename.indexOf(';') == -1) {
				try {
					File fullFilename = new File(filename);
					if (!fullFilename.isAbsolute() && processReport.getBaseDirectory() != null && processReport.getBaseDirectory().length() != 0) {
						fullFilename = new File(processReport.getBaseDirectory(), filename);
					}
					filename = filename + " (" + fullFilename.getAbsolutePath() + ')';
				} catch (Exception ex) {
					Assertions.fail();
				}
			}

			String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
			if (processReport != null && processReport.isDebugMode()) {
				return processElement(li, new ElementText("File IO error: " + msg), true);
			}
			throw new TagException(6, msg, tag, ioe);
		}
		return li;
	}
	private ElementPict createPict(BaseTag tag, InputStream stream, String ext) throws DataSourceException, IOException {
		// A picture element stored as the tag's data gives the layout for the new picture.
		// Otherwise a warning is logged, the picture is stretched to empty bounds, and image-size
		// defaults to 'bitmap' on the tag. Either way the picture is marked imported.
		ElementPict pict;
		if (tag.getData() instanceof ElementPict) {
			pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));
		} else {
			log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
			pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
			pict.setStretch(new ElementPict.ElementStretch(new ShapeBounds()));
			if (!tag.containsAttribute("image-size"))
				tag.setAttribute("image-size", "bitmap");
		}
		pict.setImported(true);
		return pict;
	}
	private boolean isUseParentFormat() {
		return properties.getBoolean("use.parent.format");
	}

    /* Returns the template filename/url or connection string that will be used to create an access provider
     * -- add the url prefix if this is not a connection string.  Also copy the remaining properties over.
     */
    private String resolveUrl(BaseTag tag, String filename, String baseDirectory) {
        String url;
        // A name containing ';' is taken as a connection string already; anything else gets 'Url='
        // in front.
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled())
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + TextUtils.maskPassword(filename));
        } else {
            url = "Url=" + filename;
        }

        // Add rest of the properties to the url
        if (tag.containsAttribute("connection-string")) {
            // find an access provider
            String connStr = tag.getAttribute("connection-string");
            // A provider is looked up for the connection-string attribute, or failing that for the
            // url, and the two property sets are merged, the url's values winning. Without a
            // provider the attribute is simply appended after ';'.
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            // fall back to the provider for the url
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Assertions.trap(); // How did we get here without finding at least FileSystem provider?
                url += ";" + tag.getAttribute("connection-string");
            } else {
                Map mapUrl = provider.getConnectionStringProperties(url);
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // Merge all properties.
                mapConnStr.putAll(mapUrl);
                // Create the connection string including the AccessProvider property
                url = provider.createConnectionString(mapConnStr);
            }
        }

        // Add AccessProvider property to the connection properties
        String ap = TextUtils.getProperty(url, "AccessProvider");
        // Adds an AccessProvider when none is named: AllHttp for http names, FileSystem otherwise.
        // Example: 'a.docx' with no attribute gives 'Url=a.docx;AccessProvider=FileSystem;'.
        if (ap == null || ap.length() == 0)
            url += ";AccessProvider=" + (UrlUtil.isHttpUrl(filename) ? "AllHttp" : "FileSystem;");

        return url;
    }
    /* Returns the access provider handling the url that was passed in.
     */
    private BaseAccessProvider findAccessProvider(final String connectionString, final String baseDir) {
        // The provider list is loaded once per processor.
        if (accessProviders == null)
            accessProviders = AccessProviderFactory.providers();

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }
    /**
     * Processes an image defined by the 'out' directive.
     */
    private DocIterator processBitmap(DocIterator body, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException {
        // Reads picture bytes from the datasource and writes them as a picture element.
        InputStream bitmap = null;
        DataElement elData;
        ElementPict out;
        try {
            MacroState macroState = acquireMacroState();

            bitmap = nodeStack.findByName(tag.getDatasource()).getBitmap(tag, nodeStack.toArray(), macroState);

            // release the macro state;
            releaseMacroState(macroState);

            elData = createDataElement(tag, null);

            // The display test gets null for no stream, '' for an empty stream, and a non-empty
            // string when bytes are available. So notNull passes an empty stream and notEmpty
            // hides it; an empty stream then writes nothing below anyway.
            String file;
            if (bitmap != null) {
                if (bitmap.available() == 0)
                    file = ""; // a zero length bitmap is NOT null - it exists, but has no data (we will catch the "no data later)
                else
                    file = "fake"; // non-zero length
            } else
                file = null;

            if (evaluateDisplay(tag.getAttribute("display"), file, body, tag.getDatasource()) != null)
                return body;

            // No bytes: debug mode writes 'Nonexistent node', otherwise nothing is written.
            if (bitmap == null || bitmap.available() == 0) {
                if (processReport.isDebugMode())
                    return processElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
                return body;
            }

            out = createPict(tag, bitmap, "");
            bitmap.close();

            // When the data mode has bit 8 set, the picture's bytes are also stored Base64-encoded
            // in the data element.
            if (elData != null && (processReport.getDataMode() & 8) != 0) {
                // Put the picture content, Base64 encoded, into the data element
                Assertions.trap();
                byte[] bm2 = Base64Encoder.encode(docHeader.getPicture(out.getPictureId()).getBytes(), true);

                elData.setText(EvsavoWrapper.encodeUTF8(bm2));
            }
        } catch (DataSourceException ex) {
            // With type errors ignored, an 'invalid bitmap' issue is recorded, quoting at most the
            // first 27 characters read from the stream followed by ' ...'.
            if (tag.getErrorHandling().ignoreType()) {
                String msg = "invalid bitmap";
                if (bitmap != null) {
                    String value = IOUtils.toString(bitmap);
                    msg = String.format("invalid bitmap '%s'", (value.length() > 27 ? (value.substring(0, 27) + " ...") : value));
                }
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return body;
            }
            log.error("processBitmap", ex);
            throw ex;
        }

        return processElement(body, out, true);
    }
    /**
     * Processes a block of data that needs to be translated into barcode and added into the document.
     */
    private DocIterator processBarcode(DocIterator body, OutTag tag) throws DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException {
        // Evaluates the value (equation first, falling back to a plain out), records it, applies
        // the display test, and draws the value as a barcode picture.
        String out = null;
        ElementPict pict = null;
        try {
            MacroState macroState = acquireMacroState();
            Object rawOut;
            if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
                try {
                    String exp = tag.getAttribute("equation");
                    rawOut = MacroEvaluator.evaluate(macroState, exp, null, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray(), locale, properties);
                } catch (Exception ex) {
                    log.error("processOut", ex);
                    // the equation failed, fall back to a plain "out"
                    Assertions.trap();
                    rawOut = nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), locale, macroState);
                }
            } else
                rawOut = nodeStack.findByName(tag.getDatasource()).getOut(tag, nodeStack.toArray(), locale, macroState);

            // release the macro state;
            releaseMacroState(macroState);

            out = rawOut == null ? "" : rawOut.toString();

            createDataElement(tag, out);

            if (evaluateDisplay(tag.getAttribute("display"), out, body, tag.getDatasource()) != null)
                return body;

            if (rawOut == null) {
                if (processReport.isDebugMode())
                    return processElement(body, new ElementText("Nonexistent node: " + tag.toText()), true);
                return body;
            }

            // Default size is 1440 by 720 twips; a template picture's size wins, and otherwise
            // width and height attributes apply.
            int width = 1440;
            int height = 720;

            if (tag.getData() instanceof ElementPict) {
                // The template may already hold a picture for the barcode - take its size.
                ElementPict template = (ElementPict) tag.getData();
                ByteArrayInputStream stream = new ByteArrayInputStream(docHeader.getPicture(template.getPictureId()).getBytes());
                pict = new ElementPict(docHeader, stream, tag, 0);
                width = pict.getSize().getWidth();
                height = pict.getSize().getHeight();
            } else {
                if (tag.containsAttribute("width"))
                    width = Integer.valueOf(tag.getAttribute("width"));
                if (tag.containsAttribute("height"))
                    height = Integer.valueOf(tag.getAttribute("height"));
            }

            // Any generation failure becomes a DataSourceException carrying the value, which the
            // outer catch may turn into an 'invalid barcode' issue.
            try {
                byte[] data = generateBarcode(dpi, tag.getAttribute("barcode-format"), out, width, height);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                pict = new ElementPict(docHeader, stream, tag, 0);
                stream.close();
                pict.setBarcode(true);
                pict.setBarcodeValue(out);
            } catch (Exception ex) {
                if (ex instanceof DataSourceException) {
                    DataSourceException cause = (DataSourceException) ex;
                }
                DataSourceException erex = new DataSourceException("Barcode generation exception", out, ex, 1);
                erex.setProperties(tag);
                throw erex;
            }
        } catch (DataSourceException ex) {
            if (tag.getErrorHandling().ignoreType()) {
                String msg = "invalid barcode";
                if (out != null) {
                    msg = String.format("invalid barcode '%s'", out);
                }
                errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                return body;
            }
            log.error("processBarcode", ex);
            throw ex;
        }

        return processElement(body, pict, true);
    }
    /**
     * Generates barcode image based on specified string, type and image specs.
     *
     * @param dpi Resolution for output image.
     * @param barcodeFormat Type of barcode to generate.
     * @param out String to translate.
     * @param width Width of output image in twips.
     * @param height Height of output image in twips.
     * @return barcode Bitmap of the barcode image.
     * @throws WriterException Error writing barcode
     * @throws IOException Read exception.
     * @throws DataSourceException Error with the datasource.
     */
    public static byte[] generateBarcode(final int dpi, final String barcodeFormat,
            final String out, final int width, final int height) throws WriterException, IOException, DataSourceException {
        // Maps a format name to a ZXing writer; unknown names raise IllegalArgumentException.
        final Writer writer;
        final BarcodeFormat barFmt;

        switch (barcodeFormat) {
            case "Aztec":
                writer = new AztecWriter();
                barFmt = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                writer = new CodaBarWriter();
                barFmt = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                writer = new Code39Writer();
                barFmt = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                writer = new Code93Writer();
                barFmt = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                writer = new Code128Writer();
                barFmt = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                writer = new DataMatrixWriter();
                barFmt = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                writer = new EAN8Writer();
                barFmt = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                writer = new EAN13Writer();
                barFmt = BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                writer = new ITFWriter();
                barFmt = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                writer = new PDF417Writer();
                barFmt = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                writer = new QRCodeWriter();
                barFmt = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                writer = new UPCAWriter();
                barFmt = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                writer = new UPCEWriter();
                barFmt = BarcodeFormat.UPC_E;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }
        // Twips become pixels as size × dpi / 1440, with integer division: 1440 by 720 twips at 96
        // dpi encodes a 96 by 48 pixel matrix.
        return ImageHandler.imageToBitmap(
                MatrixToImageWriter.toBufferedImage(
                        writer.encode(out, barFmt, width * dpi / 1440, height * dpi / 1440, new HashMap())), dpi, 1);
    }
    /**
     * Processes a block of data that contains switch information and jumps to the appropriate case.
     */
    private DocIterator processSwitch(DocIterator body, SwitchTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException {
        Object key = null;

        // Captures the paragraph and run at the block start, trims an empty block and pushes the
        // switch.
        ParaCharPair resets = captureBlockStart();

        boolean isEmpty = removeEmptyBlock(body);
        linkTracker.pushTag(tag, false);

        // With a node, the switch value is read through an out built from it, after addSwitch
        // tells the datasource about the switch.
        if (tag.hasNode()) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("select", tag.getNode());
            props.put("datasource", tag.getDatasource());
            OutTag out = (OutTag) BaseTag.factory(12, props, 0, false);
            // perform the "out" to eval the node
            try {
                MacroState macroState = acquireMacroState();
                //Provide name of the switch node to the data source implementation
                nodeStack.findByName(tag.getDatasource()).addSwitch(tag, nodeStack.toArray());
                key = nodeStack.findByName(tag.getDatasource()).getOut(out, nodeStack.toArray(), locale, macroState);
                // release the macro state;
                releaseMacroState(macroState);
            } catch (DataSourceException ex) {
                if (!errorHandler.ignore(tag, ex)) {
                    log.error("processSwitch", ex);
                    throw ex;
                }
                return body;
            }
        }

        // we need to run through the block to see if a case or the default matches.
        BaseTag tOut;
        boolean useDefault;

        errorHandler.check(tag, key, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

        DataElement elSwitch = createDataElement(tag, null);
        if (elSwitch != null) {
            if (key != null)
                elSwitch.setAttribute("value", key.toString());
            dataElementStack.add(elSwitch);
        }

        // Each findBlockEnd call copies up to the next case or the end switch. A default case
        // (true, on or yes) or a matching case stops the search, leaving the iterator just after
        // it so that case's content is merged. Reaching the end switch means no case matched.
        for (useDefault = false; ; ) {
            tOut = findBlockEnd(tag, body, isEmpty);
            if (tOut instanceof EndSwitchTag) {
                linkTracker.popTag();
                break;
            }
            if (tOut instanceof CaseTag) {
                if (tag.hasNode() && !tag.getDatasource().equals(tOut.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", tOut);

                Object val;
                String sval = tOut.getAttribute("defaultCase");
                if (sval != null && !sval.equals("") &&
                        (sval.toLowerCase().equals("true") || sval.toLowerCase().equals("on") || sval.toLowerCase().equals("yes"))) {
                    // it is the default case - we are to use the "default"
                    useDefault = true;
                    break;
                }
                // it is an actual case statement - process it
                HashMap<String, String> p = new HashMap<String, String>();
                p.put("select", tOut.getNode());
                p.put("datasource", tOut.getDatasource());
                OutTag o = (OutTag) BaseTag.factory(12, p, 0, false);
                // perform the "out" to eval the node
                try {
                    MacroState macroState = acquireMacroState();

                    // The case value is read through the case's own datasource node.
                    val = nodeStack.findByName(tOut.getDatasource()).getOut(o, nodeStack.toArray(), locale, macroState);

                    // release the macro state;
                    releaseMacroState(macroState);
                } catch (DataSourceException ex) {
                    log.error("processSwitch", ex);
                    throw ex;
                }
                // With a switch value, a case matches when equal to it. Without one (no node, or a
                // null value), a case matches when its value is true, a non-zero int, or text
                // other than 'false' and '0'. Example: 0.5 matches, because its text is '0.5' even
                // though its int value is 0.
                if (tag.hasNode() && key != null) {
                    // if we have a node and hit a match, we are done!
                    if (key.equals(val)) {
                        useDefault = true;
                        break;
                    }
                } else if (val != null) {
                    // no switch value - the case matches when its value is true
                    if ((val instanceof Boolean && (Boolean) val)
                            || (val instanceof Number && ((Number) val).intValue() != 0)
                            || !(val.toString().toLowerCase().equals("false") || val.toString().toLowerCase().equals("0"))) {
                        useDefault = true;
                        break;
                    }
                }
            }
        }
        // useDefault here means a case was chosen. An emptied block gets its captured paragraph
        // and run back when output already exists.
        if (useDefault) {
            // re-add the paragraph and character captured at the block start
            if (isEmpty && !this.body.isEmpty()) {
                this.body.add(resets.paragraph.duplicate(1, 0));
                this.body.add(resets.charElem.copy(1, 0));
            }

            Assertions.check(this.body.getDepth() < 2);

            // OK - will be pointing to right location.
            return body;
        }
        // didn't find it, do it again and it will go into default...
        restoreBlockStart(body, resets);

        Assertions.check(this.body.getDepth() < 2);

        return body;
    }
    /**
     * Checks that a case tag is inside a switch block.
     *
     * @param sr   The current parsing state.
     * @param tag The case tag.
     * @throws TagException 26:  if top of tag stack is not a switch statement - error in user's template.
     */
    private static void checkCaseBlock(ParseState sr, CaseTag tag) throws TagException {
        // we are NOT in a switch context, a <s:case> is NOT valid here...
        if (!sr.hasEntry() || !(sr.getTop().getTag() instanceof SwitchTag))
            throw new TagException(26,
                    "Case tag must be in a switch block", tag);
    }
    /**
     * Skips from a case tag to the end of its switch block.
     */
    private DocIterator processCase(DocIterator body, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException {
        BaseTag tOut;

        // sanity check - if top tag on queue not a switch carp
        checkCaseBlock(linkTracker.getState(), tag);

        // A case tag is reached when the chosen case's content ends. The remaining cases are
        // skipped up to the end switch, and the switch's tracker entry is popped.
        boolean isEmpty = removeEmptyBlock(body);
        do
            tOut = findBlockEnd(tag, body, isEmpty);
        while (!(tOut instanceof EndSwitchTag));

        linkTracker.popTag(); // Finished the switch block.
        return body;
    }

    /**
     * Used to process the ForEachTag.
     * @param li the current position in the iterator.
     * @param tag the forEachTag to process.
     * @return the new position in the iterator
     * @throws TagException if a bad argument was passed
     * @throws DataSourceException if there is an error on the data source
     * @throws IOException if there is an error reading the template
     * @throws TemplateParseException if there is a parsing error
     * @throws OutputLimitationException if the output limits are exceeded
     * @throws TinyException if an error reading the expression node
     */
    private DocIterator processForEach(DocIterator li, ForEachTag tag) throws TagException, DataSourceException, IOException,
            TemplateParseException, OutputLimitationException, TinyException {

        ElementTable currentTable = body.getTable();
        TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;


        if (currentTable != null) {
            currentTable.setTrackStyles(true);

            // find the table style that covers the cell about to be filled
            for (int i = 0; (currentTable.getTableStyles().getStyle(i) != null); i++) {
                TableStyleProps tbs = currentTable.getTableStyles().getStyle(i);
                int row = body.getCurrentRow();
                int cell = body.getCurrentCell();

                PointInt startp = tbs.getStart();
                PointInt endp = tbs.getEnd();
                if (startp.getY() <= row && endp.getY() >= row) {//if the cell is in the row range of the table style
                    if (startp.getX() <= cell + 1 && tbs.getEnd().getX() >= cell + 1) {
                        currentTableStyleOn = tbs;
                        indexCurrentTableStyle = i;
                    }
                }
            }
        }

        int originRow = 0;
        int originCell = 0;
        if (currentTableStyleOn != null) {
            originRow = currentTableStyleOn.getEnd().getY();
            originCell = currentTableStyleOn.getStart().getX();
        }

        // a forEach over whole table rows is processed separately
        if (!tag.isLegacy() && body.isInRow()) {
            TableData tableData = new TableData(li.getSource());
            if (containsForEachTag(tag, tableData.forEachTags)) {
                li = processForEachRows(tag, li, tableData);
                return li;
            }
        }

        DataSourceIterator itNode = null;

        DataElement elemDataXml = null;

        try {

            itNode = openIterator(tag, nodeStack.findForTag(tag, tag.getDatasource()), nodeStack);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processForEach", dse);
                throw (dse);
            }
            return processIterator(itNode, tag, li, false);
        }
        errorHandler.check(tag, itNode, nodeStack.findByName(tag.getDatasource()), nodeStack.toArray());

        elemDataXml = createDataElement((BaseTag) tag, (String) null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("count", (itNode != null ? Integer.toString(itNode.getCount()) : "0"));

        boolean removed = removeBlockTags(li);

        if (itNode == null || !itNode.hasNext()) {
            return processIterator(itNode, tag, li, removed);
        }

        ElementPara beginPara = linkTracker.top().getPara();
        ElementChar beginChar = linkTracker.top().getChar();

        DocBody beginDoc = body.snapshot();
        boolean atParaStart = false;
        if (body.getCurrent() instanceof ElementPara)
            atParaStart = ((ElementPara) body.getCurrent()).isEmpty();

        String brk = tag.getAttribute("break");
        if (brk != null && brk.length() == 0)
            brk = null;
        String restart = (String) tag.getAttributes().get("restart");
        linkTracker.pushForEach(tag, false, restart != null && restart.equals("true"));
        int levelWhile = tag.getLevel();

        Element nextElem = li.peek();
        if (elemDataXml != null)
            dataElementStack.add(elemDataXml);
        int fei = 0;
        Integer slideBreak = null;
        if (!TextUtils.isNullOrEmpty(brk) && document.getProperties().isPresentation() && Character.isDigit(brk.charAt(0))) {
            try {
                slideBreak = Integer.valueOf(brk);
                brk = null;
            } catch (NumberFormatException nfe) {
                // not a number: keep it as a break type
            }
        }
        boolean doSlideBreak = false;
        int rowIndTableSB = 0;   // rows in header for slide break purposes
        Deque<Pair<IteratorState, ElementTable>> deferredVertMergeInfo = new ArrayDeque<Pair<IteratorState, ElementTable>>();

        // loop for each node
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();
            nodeStack.push(node, tag.getDatasource());

            if (slideBreak != null) {
                if (fei == 0) {
                    if (body.getFrameAt(1) instanceof ElementTextbox) {
                        // we are in a text box
                        ElementTextbox tbOn = (ElementTextbox) body.getFrameAt(1);
                        tbOn.setIndex(0);
                    } else if (body.isTableAt(1)) {
                        // we are in a table
                        body.getTableAt(1).setIndex(nestingDepth);
                        rowIndTableSB = body.getRowIndex(1);
                    }
                }

                fei++;
                if (fei > slideBreak) {
                    slideBreakEnabled = true;
                    fei = 1;
                    doSlideBreak = true;

                    section.setSlideCount(++nestingDepth);
                }

                if (doSlideBreak) {
                    if (body.getFrameAt(1) instanceof ElementTextbox) {
                        // we are in a text box
                        ElementTextbox tbOn = (ElementTextbox) body.getFrameAt(1);
                        while (body.getLevelCount() > 1)
                            body.pop();

                        ElementTextbox newTb = tbOn.copyWithBody(1, 0);
                        newTb.setIndex(nestingDepth);
                        body.add(newTb);

                        ElementPara paraOn = (ElementPara) tbOn.getChildren().get(0);
                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);

                        ElementChar charOn = (ElementChar) paraOn.getChildren().get(0);
                        ElementChar newChar = charOn.copy(1, 0);
                        body.add(newChar);
                    } else if (body.getTableAt(1) instanceof ElementTable) {
                        // we are in a table
                        ElementTable tableOn = body.getTableAt(1);
                        ElementRow rowOn = body.getRowAt(1);
                        ElementCell cellOn = body.getCellAt(1);
                        ElementPara paraOn = (ElementPara) body.getCurrent();

                        while (body.getLevelCount() > 1)
                            body.pop();

                        if (deleteRowPending) {
                            collapseRow(rowOn);
                            deleteRowPending = false;
                        }
                        removeCollapsedRows(tableOn);

                        // no rows: drop the table and take back the slide
                        if (tableOn.getRowCount() == 0) {
                            body.removeLast();
                            section.setSlideCount(--nestingDepth);
                        }

                        ElementTable newTable = tableOn.copy(1, 0);
                        newTable.setIndex(nestingDepth);
                        body.add((Element) newTable);
                        for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
                            ElementRow hdrRowOn = tableOn.getRow(rsb);
                            ElementRow newHdrRow = hdrRowOn.copy(1, 0);
                            body.add(newHdrRow);
                            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                                ElementCell hdrCellOn = hdrRowOn.getCell(ci);

                                ElementCell newHdrCell = createCell(li, hdrCellOn, false);
                                body.add(newHdrCell);
                                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getContents());
                                while (hdrCellBody.hasNext()) {
                                    Element e1 = hdrCellBody.nextElement();
                                    body.add(e1.duplicate(1, 0));
                                }
                            }
                        }

                        ElementRow newRow = rowOn.copy(1, 0);
                        body.add(newRow);

                        ElementCell newCell = createCell(li, cellOn, false);
                        body.add(newCell);

                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);
                    } else {
                        Assertions.breakpoint();
                        log.warn("Invalid state in slide-breaking ForEachTag.");
                    }
                    doSlideBreak = false;
                }

            } else if (brk != null) {
                // if we are in a nested table and want a break, complain.
                if (li.getTableDepth() > 1) {
                    Assertions.breakpoint();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                // If does not have any text at all (other than tags) in the body before it, ignore it.
                boolean insBreak = true;
                if (!docHeader.isSpreadsheet() && (!body.isInTable() || (body.isInTable() && body.getCurrentRow() == 0 && body.getCurrentCell() == 0))) {
                    insBreak = false;
                    for (ListIterator liChk = body.getElements(0).listIterator(body.getElements(0).size()); liChk.hasPrevious(); ) {
                        Element elem = (Element) liChk.previous();
                        if (elem instanceof ElementSection)
                            break;
                        if (elem instanceof ElementPara || elem instanceof ElementTable) {
                            if (elem instanceof ElementPara) {
                                insBreak = true;
                                break;
                            }
                            continue;
                        }
                        insBreak = true;
                        break;
                    }
                }
                if (insBreak) {
                    // if we are in a table, move up one level.
                    boolean adjustTable = li.getLevelCount() > 1;
                    if (adjustTable && docHeader.isSpreadsheet() && !brk.equals("sheet"))
                        adjustTable = false;
                    if (adjustTable) {
                        adjustTableLevel(body, li.getTableDepth() > 0 ? 0 : 1);
                    }
                    if (docHeader.isSpreadsheet()) {
                        if (brk.equals("sheet")) {
                            String name = tag.getAttribute("name");
                            if (TextUtils.isNullOrEmpty(name))
                                name = "Sheet1";
                            else
                                name = formatOutput(name, tag.getDatasource(), false);

                            if (worksheet != null) {
                                // create a new worksheet attached to this prior one
                                worksheet = new ElementWorksheet(worksheet, true);
                                worksheet.setName(name);
                            } else {
                                // create first worksheet
                                worksheet = new ElementWorksheet(section, name);
                            }
                            li = processElement(li, worksheet, true);
                        } else if (!itNode.isFirst()) {
                            ElementTable table = body.getTable();
                            if (table.getRowCount() > 1) {
                                ElementRow row = table.getRow(table.getRowCount() - 2);
                                row.setBreak(1);
                            }
                        }
                    } else if (docHeader.isWordProcessing()) {
                        ElementSection sect;
                        switch (brk) {
                            case "page":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(1);
                                break;
                            case "even":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(2);
                                break;
                            case "odd":
                                sect = new ElementSection(section, true);
                                sect.setBreakType(3);
                                break;
                            default:
                                Assertions.breakpoint();
                                throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                        }
                        // inherit no depends
                        for (int ind = 0; ind < 8; ind++)
                            sect.getDependency(ind).setInherited(false);
                        if (adjustTable && body.getCurrent() != null)
                            body.pop();
                        body.add(sect);
                        section = sect;
                        if (adjustTable) {
                            // if we are in a table, re-create a run
                            li = processElement(li, linkTracker.top().getPara().copy(0x03, 0), true);
                            li = processElement(li, linkTracker.top().getChar().copy(0x03, 0), true);
                        }
                    }
                    // drop the leading paragraph when the break is at the start of the body
                    if (body.getElementAt(0) instanceof ElementPara && nextElem instanceof ElementParaEnd)
                        body.removeElementAt(0);
                    if (adjustTable)
                        restoreBody(body, beginDoc, li);
                } else if (brk.equals("sheet")) {   // if no body to break, but still have name use it
                    if (worksheet != null) {
                        String name = tag.getAttribute("name");
                        if (name != null)
                            name = formatOutput(name, tag.getDatasource(), false);
                        if (name != null && name.length() > 0)
                            worksheet.setName(name);
                    }
                }
            }

            ElementWorksheet.CellRange cellRange = createCellRange(worksheet, body);

            // process the body of the forEach for this node
            DocIterator liSub = li.subIterator();
            while (liSub != null && liSub.hasNext()) {
                Element newElem = liSub.nextElement();
                liSub = newElem.accept(this, liSub, levelWhile);
                if (newElem instanceof ForEachTag) {
                    if (!((ForEachTag) newElem).isLegacy() && (li.getSource() != null && li.getSource() == liSub.getSource())) {
                        nodeStack.removeLast();
                        node.close();
                        linkTracker.popTag();

                        return liSub;
                    }
                    DataSourceNode dsn = nodeStack.findForTag(tag, tag.getDatasource());
                    dsn.setIterator(iteratorStack.get(iteratorStack.size() - 1));
                }
                // defer vertical merges until all nodes are done
                if (newElem.getType() == 17 && body.getLastElement() instanceof ElementTable) {
                    Object o = liSub.getPendingState();
                    Assertions.check(!(o instanceof IteratorState));
                    IteratorState vmi = (IteratorState) o;
                    ElementTable table = (ElementTable) body.getLastElement();
                    if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                        deferredVertMergeInfo.push(new Pair<IteratorState, ElementTable>(vmi, table));
                }

                if (depth > 0)
                    applyExplicitDiff(newElem, body, getHeader().getDefaults(), getHeader().getDefaults());
            }

            // more nodes: roll back to the start for the next pass
            if (itNode.hasNext()) {
                removed = removeElement(li, nextElem);

                // Restore the start to the last run before the forEach.
                restoreStart(beginDoc, li, beginPara, beginChar, removed);
                linkTracker.currentTag().setRepeated(true);

                if (atParaStart && body.getCurrent() instanceof ElementPara) {
                    if (((ElementPara) body.getCurrent()).isEmpty()) {
                        if (beginDoc.getCurrent() instanceof ElementPara)
                            ((ElementPara) body.getCurrent()).copyFrom((ElementPara) beginDoc.getCurrent(), 47);
                        else
                            AssertException._assert(false);
                    }
                }
            }

            nodeStack.removeLast();
            node.close();

            // record the cell range covered by this node
            if (cellRange != null) {
                ElementTable table = body.getTable();
                boolean pop = false;
                if (table == null) {   // loop within a table cell
                    body.push(body.getLastElement());
                    table = body.getTable();
                    pop = true;
                }
                int level = table.getLevel();
                int row = body.getRowIndex(level);
                int effectiveRow = body.getRowCount(level) - 1;
                int col = body.getColumnIndex(level);
                boolean addCellRange = false;
                if (cellRange.getStart().getX() != col || cellRange.getStart().getY() != effectiveRow)
                    addCellRange = true;
                if (col > 0)
                    col--;
                else if (row > 0) {
                    effectiveRow--;
                    col = body.getTable().getRow(effectiveRow).getCellCount() - 1;
                }
                if (currentTableStyleOn != null) {
                    //use the ending table style from the previous iteration as the new starting point
                    PointInt pt;
                    if (originCell < col) { //horizontal table style
                        pt = new PointInt(col + 1, currentTableStyleOn.getEnd().getY());
                    } else {//vertical table style
                        pt = new PointInt(currentTableStyleOn.getEnd().getX(), effectiveRow);
                    }
                    currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
                    Assertions.breakpoint();
                    currentTable.getTableStyles().setStyle(indexCurrentTableStyle, currentTableStyleOn);
                }
                if (addCellRange) {
                    cellRange.setEnd(effectiveRow, col);
                    worksheet.addCellRange(cellRange);
                }
                if(pop)
                    body.pop();
            }
        }

        // Make any vertical merges final
        while (deferredVertMergeInfo.size() > 0) {
            Pair<IteratorState, ElementTable> vmip = deferredVertMergeInfo.pop();
            vmip.first.applyTo(vmip.second);
        }


        if (elemDataXml != null)
            if (dataElementStack != null)
                if (dataElementStack.size() > 1)
                    dataElementStack.removeLast();

        if (body.getTopTable() != null) {
            for (int i = 0; (body.getTopTable().getTableStyles().getStyle(i) != null); i++) {
                TableStyleProps s = body.getTopTable().getTableStyles().getStyle(i);
                PointInt startp = s.getStart();
                PointInt endp = s.getEnd();
                if (startp.getY() >= originRow && currentTableStyleOn != null) {
                    // shift the table styles below the forEach by the rows it added
                    s = s.withRange(new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEnd().getY() - originRow),
                            new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEnd().getY() - originRow));
                    body.getTopTable().getTableStyles().setStyle(i, s);
                }
            }
        }


        linkTracker.popTag();
        beginDoc.dispose();

        // move on to the end tag of this forEach
        while (li.hasNext()) {
            Element tst = li.nextElement();
            applyElementStart(tst, li);
            BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
            if (tst instanceof IElementWithTag)
                xmlTag = ((IElementWithTag) tst).getTag();
            if ((xmlTag != null) && (xmlTag.getXmlType() == 2) && (xmlTag.getLevel() == levelWhile)) {
                if (li.getLevelCount() > body.getLevelCount() && body.getLastElement() instanceof ElementTable) {
                    // we added a row, but now are not in a table for this row. Add that into the body.
                    ElementTable t = (ElementTable) body.getLastElement();
                    body.push(t);
                    body.setPosition(t.getRowCount() - 1, li.getPosition());
                    ElementRow r = t.getLastRow();
                    body.add(r.copy(1, 0));
                    // add this row, with all cells
                    for (int i = 0; i < r.getCellCount(); i++) {
                        ElementCell c = r.getCell(i).copy(1, 0);
                        body.add(c);
                    }
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));

                    Assertions.check(li.getLevelCount() != body.getLevelCount());
                }

                removeBlockTags(li);
                closeIterator(itNode);
                // if rows were removed and we are above the iterator's level, re-create the paragraph and run
                if (removed && li.getLevelCount() > body.getLevelCount() && li.getContainer() != null) {
                    if (body.getCurrent() == null) {
                        if (beginPara != null && beginChar != null) {
                            body.add(beginPara.copy(1, 0));
                            body.add(beginChar.copy(1, 0));
                        }
                    }
                }
                return li;
            }
        }

        closeIterator(itNode);

        // the end tag of the forEach must have been found
        AssertException._assert(false);
        return li;
    }

    private ElementWorksheet.CellRange getCellRange(ElementWorksheet wks, DocBody dest) {
        if (wks != null) {
            int level = dest.getCurrentTable().getLevel();
            int rowIndex = dest.getEndRow(level) - 1;
            int cellIndex = dest.getColumnIndex(level);
            return new ElementWorksheet.CellRange(rowIndex, cellIndex);
        }
        return null;
    }
    // copies the differences of an existing element onto the element last added to the body as explicit settings
    public static void applyExplicitDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        if (!(existingElem instanceof ElementPsuedoEnd)) {
            Element insertedElement = destBody.getLastElement();
            if (insertedElement != null && existingElem.getClass() == insertedElement.getClass()) {
                insertedElement.setDiffAsExplicit(existingElem);
                if (masterTheme != childTheme) {
                    insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
                }
            }
        }
    }
    /**
     * Formats the field through an out tag.
     * @param select the select or value of the field.
     * @param datasource the name of the datasource, may be empty.
     * @param isSelect true if the field goes in 'select', false if it goes in 'value'.
     * @return the formatted text, or an empty string if select is empty.
     * @throws DataSourceException if the out tag could not be evaluated.
     */
    private String formatOutput(String select, String datasource, boolean isSelect) throws DataSourceException {
        if (select.length() == 0)
            return "";
        Map<String,String> map = new HashMap<String,String>();
        if (isSelect) {
            map.put("select", select);
        } else {
            map.put("value", select);
        }
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tag = new OutTag(map, true, false);
            @SuppressWarnings("unchecked")
			MacroState wms = acquireMacroState();
            Object value = nodeStack.findByName(datasource).getOut(tag, nodeStack.toArray(), locale, wms);
            releaseMacroState(wms);
            String val = null;
            if (value instanceof Date) {
                val = dateFormat.format((Date)value);
            } else if (value != null) {
                val = value.toString();
            }
            if (val != null) {
                val = tag.formatText(val, null, locale, false, false).getText();
            }
            return val;
        } catch (TagException te) {
            log.error("psuedoOut", te);
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }
    private DocIterator processIterator(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        if (itNode != null)
            closeIterator(itNode);
        ElementTable table = body.getCurrentTable();
        expandBlock(tag, it, removed);
        if (!body.isInTable() && (table != null) && table.hasEmptyLastLine) {
            table.removeEmptyLastLine();
        }
        if ((body.getCurrentElement() == null) && (it.getCurrent().getType() == 35)) {
            body.setFinished(true);
        }
        return it;
    }
    private DocIterator processForEachRows(ForEachTag startTag, DocIterator li, TableData tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ElementTable destTable = body.getCurrentTable();
        // set beginning offset for table
        destTable.setStartOffset(0, destTable.getRowCount());

        TableIterator tableIter = new TableIterator(tableData.cells);
        ContinueData continueData = new ContinueData(tableIter, null, -1, -1);

        // populate dst table with copies of template rows
        while (tableIter.hasNext()) {
            continueData = processRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.iterator;
        }

        if (destTable.getRowCount() > 0)
            fillMissingCells(destTable);

        // split slides
        if (docHeader.isPresentation()) {
            splitSlides(startTag, destTable);
        }

        if (body.getCurrentElement() instanceof ElementPara)
            body.insert(new ElementParaEnd((ElementPara) body.getCurrentElement()));
        if (body.isInTable())
            body.add(new ElementTableEnd(destTable));

        if (destTable.getRowCount() == 0) {
            Assertions.check(body.getLastElement() != destTable);
            body.addPlaceholder();
        }

        // skip the remaining template elements
        while (!li.atEnd())
            li.advance();

        // pop li out to same current tab as dstTable
        int dstTableDepth = body.getTableDepth();
        while (li.getDepth() > dstTableDepth + 1)
            li.popLevel();

        return li.getContinuation();
    }
    private void fillMissingCells(ElementTable table) {
        // iterate from row 1 rather than 0, the cells of the first row are the ones replicated in subsequent rows
        boolean inCellPara = false;
        if (body.isInTable() && (body.getCurrentChar() == null) && (body.getCurrentElement() instanceof ElementPara)) {
            inCellPara = true;
            body.closeElement();
        }
        int colsPerRow0 = table.getRow(0).getGridColumnCount();
        for (int i = 1; i < table.getRowCount(); ++i) {

			int colsPerRow;
            while ((colsPerRow = table.getRow(i).getGridColumnCount()) < colsPerRow0) {
                body.setCellPosition(i, -1);
                linkTracker.peek().invalidate();

                // add copy of last cell in the row, with the horizontal merge of the previous row's cell
                int lastCellIdx = colsPerRow - 1;
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastCellIdx).getHorizontalMerge();
                ElementCell srcCell = table.getRow(i).getCell(table.getRow(i).getCellCount() - 1);
                ElementCell cell = new ElementCell(srcCell, false, true);
                cell.setHorizontalMerge(numHorzMerge);
                ElementPara para = null;
                if (srcCell.getElements().size() > 0 && srcCell.getElements().first() instanceof ElementPara)
                    para = ((ElementPara)srcCell.getElements().first()).copy(1, 0);
                if (para == null)
                    para = linkTracker.peek().getDefaultPara().copy(1, 0);
                ElementChar chr = null;
                if (para.getElements().size() > 0 && para.getElements().first() instanceof ElementChar)
                    chr = ((ElementChar)para.getElements().first()).copy(1, 0);
                if (chr == null)
                    chr = linkTracker.peek().getDefaultChar().copy(1, 0);
                para.getElements().append(chr);
                cell.getElements().append(para);
                body.add(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() -1);
            ElementPara lastPara = (ElementPara)lastRow.getLastCell().getElements().last();
            body.insert(lastPara);
        }
    }
    private void splitSlides(ForEachTag startTag, ElementTable destTable) {
        Integer slideBreakEveryRow = getSlideBreak(startTag);
        if (slideBreakEveryRow != null && body.hasTableAtLevel(1)) {
            int slideBreakCount = 0;
            body.getTableAtLevel(1).setSlideIndex(0);
            int headerRowCount = destTable.getRowCount() - body.getStartRow(1);
            for (int i1 = 0; i1 < headerRowCount; ++i1) {
                destTable.getRow(i1).getProperties().setHeader(true);
            }
            destTable.refreshHeaderRows();
            
            slideBreakEveryRow = slideBreakEveryRow + headerRowCount;
            while (destTable.getRowCount() > slideBreakEveryRow) {
                slideBreakEnabled = true;
                slideBreakCount++;

                section.setSlideBreakCount(slideBreakCount);
                
                //create a new table, then remove from original table, then add to body
                body.closeElement();
                ElementTable newTable = TableUtils.splitTable(destTable, slideBreakEveryRow);
                TableUtils.prepareTable(newTable);
                newTable.setSlideIndex(slideBreakCount);
                
                // blank paragraph with an empty char where the table was
                body.add(new ElementPara());
                body.add(new ElementChar());
                body.closeElement();

                body.add((Element) newTable);
                destTable = newTable;
            }
        }
    }
    public Integer getSlideBreak(ForEachTag startTag) {
        String propBreak = startTag.getAttribute("break");
        if (propBreak == null || propBreak.length() == 0)
            return null;
        Integer prop = null;
        try {
            prop = new Integer(propBreak);
        } catch (NumberFormatException e) {
            return null;
        }
        return prop;
    }
    private ContinueData processRow(DocIterator li, ContinueData continueData, TableData tableData, int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        int oldRow = 0;
        if (continueData.iterator.row != -1)
            oldRow = continueData.iterator.previousCell().row;
        CellData currentCellData = continueData.iterator.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;

        // changes with each iteration
        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        TableIterator tableIter = continueData.iterator;

        if (continueData.row == -1) {
            // first call for this table
            continueData.column = 0;
            continueData.row = 0;
        } else if (!skipContent) {
            if (oldRow != row) {
                // switched rows
                continueData.row++;
                continueData.column = 0;
            } else {
                ++continueData.column;
            }
        }

        if (!tableData.isRowProcessed(row) && !skipContent) {
            if (continueData.row >= destTable.getRowCount()) {
                appendRow(srcTable, row);
            }

            if (!tableData.isCellProcessed(row, column)) {
                // Immediately populate the destination cell from the template cell here. The elements
                // in the cell are then processed in the loop below.
                fillCell(tableData.cells, row, column, continueData.row, continueData.column, false, true, false);
            }
        }

        // after a <CASE> tag, see if this cell ends the switch
        if (chartsDisabled) {
            DocIterator it = new DocIterator(tableData.cells[row][column].elements);
            while (it.hasNext()) {
                Element e2 = it.getCurrent();
                if (e2 instanceof EndSwitchTag)  {
                    chartsDisabled = false;  // ended, clear flag
                    break;
                }
                it.advance();
            }
        }

        int processCount = 0;

        // now loop through cell, and add stuff for each line of the datasource
        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].elements);
        while (cellDocIter.hasNext()) {
            Element e1 = cellDocIter.getCurrent();

            if (e1 instanceof ForEachTag && !skipContent && !chartsDisabled) {
                ++processCount;
                // Process next loop nested within this cell
                continueData = processCell(li, tableIter, cellDocIter, tableData);
                if(cellDocIter.hasNext())
                    cellDocIter.advance();
                // the rest of this row has been processed
                break;
            }
            if (e1 instanceof IfTag && ((IfTag) e1).getLevel() <= level) {
                boolean process = false;
                @SuppressWarnings("unchecked")
				MacroState wms = acquireMacroState();
                boolean result = nodeStack.findByName(((IfTag) e1).getDatasource()).isIf((IfTag) e1, nodeStack.toArray(), wms);
                if (!result) {
                    skipContent = true;
                    linkTracker.pushTag((IfTag) e1, false);
                    cellDocIter.advance();
                    continue;
                }
                DocIterator check = new DocIterator(tableData.cells[row][column].elements);
                // if we don't run into an EndIf before the next ForEach tag, process this if
                while (check.hasNext()) {
                    Element e2 = check.getCurrent();
                    if (e2 instanceof ForEachTag) {
                        break;
                    }
                    if (e2 instanceof EndIfTag) {
                        process = true;
                        break;
                    }
                    check.advance();
                }
                cellDocIter.advance();
                if (process) {
                    if (!tableData.isRowProcessed(row)) {
                        cellDocIter = e1.accept(this, cellDocIter, 0);
                        ++processCount;
                    }
                } else {
                    linkTracker.pushTag((IfTag) e1, false);
                }
                continue;
            }
            if (e1 instanceof CaseTag) {
                chartsDisabled = true;
                cellDocIter.advance();
                continue;
            }
            // end of a skipped if, process what follows an else
            if ((e1 instanceof EndIfTag || e1 instanceof ElseTag) && ((BaseTag) e1).getLevel() == level && skipContent) {
                skipContent = false;
                if (e1 instanceof ElseTag)
                    cellDocIter.advance();
                continue;
            }
            if (e1 instanceof EndSwitchTag && chartsDisabled) {
                chartsDisabled = false;
                continue;
            }
            cellDocIter.advance();
            if (!chartsDisabled && !skipContent && !tableData.isCellSkipped(row, column)) {
                ++processCount;
                cellDocIter = e1.accept(this, cellDocIter, 0);
            }
        }

        // a cell that ends up empty is removed, and its row too once it has no cells left
        if (processCount <= 2 && !docHeader.keepEmptyRows()) {
            if (destTable.getRowCount() > 0) {
                ElementCell lastCell = destTable.getLastRow().getLastCell();
                if (lastCell.isEmpty(true) && !lastCell.isKeepEmpty()) {
                    // row populated with only null tags
                    destTable.getLastRow().removeCell(destTable.getLastRow().getLastCell().getIndex());
                    --continueData.column;

                    if (destTable.getLastRow().getCellCount() == 0) {
                        destTable.removeLastRow();
                        --continueData.row;
                    }
                }
            } else {
                --continueData.row;
                --continueData.column;
            }
        }

        // indicate we've gone into this cell
        currentCellData.visited = true;
        return continueData;
    }
    /**
     * Expands the block of a ForEach tag that is in a table cell, then processes the rest of the cell.
     *
     * @param li
     * @param tableIter
     * @param startOfForEachIter
     * @param tableData
     * @return new continue data
     * @throws DataSourceException
     * @throws IOException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws TagException
     * @throws TinyException
     */
    private ContinueData processCell(DocIterator li, TableIterator tableIter, DocIterator startOfForEachIter, TableData tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException {
        ContinueData continueData = expandTable(li, tableIter, startOfForEachIter, tableData);
        tableIter = continueData.iterator;
        DocIterator endOfForEachIter = continueData.docIterator;

        DocIterator remainderOfCellIter = endOfForEachIter.copy();
        while (remainderOfCellIter.hasNext()) {
            Element e = remainderOfCellIter.getCurrent();
            if (e instanceof ForEachTag) {
                // next level of loop nested within this
                continueData = processCell(li, tableIter, remainderOfCellIter, tableData);
                break;
            } else {
                // non loop tag, populate as normal
                remainderOfCellIter.advance();
                if (!tableData.isCellSkipped(tableIter.row, tableIter.column))
                    remainderOfCellIter = e.accept(this, remainderOfCellIter, 0);
            }
        }

        return continueData;
    }
    private boolean isCellBlank(CellData cellData) {
        for (int i = 0; i < cellData.elements.size(); ++i) {
            Element e = (Element)cellData.elements.get(i);
            if (!(e instanceof ElementPara)) {
                // anything but a paragraph is non-blank
                return false;
            }
            ElementPara para = (ElementPara)e;
            if (!para.isEmpty()) {
                // paragraph with content ...
                int ct = 0;
                for (int k = 0; k < para.getElements().size(); ++k) {
                    if (!(para.getElements().get(k) instanceof ElementChar) && !((para.getElements().get(k) instanceof EndForEachTag) && ((EndForEachTag)para.getElements().get(k)).isDeleteRow())) {
                        ++ct;
                    }
                }
                if (ct > 0)
                    return false;   // ...that isn't just chars and delete-row for-loop ends, so non-blank
            }
        }
        return true;
    }
    private void mergeVertically(ElementTable destTable, int startRow, int column, int endRow, CellData cellData) {
        int topCellRowIdx = 0;

        // If cell is blank, include its row in the merge, else stop one row above it.
        int bottomCellRowIdx = isCellBlank(cellData) ? endRow : (endRow - 1);
        // work upwards from the bottom to find the top of the merge
        for (int k = endRow; k >= startRow; --k) {
            if (destTable.getRow(k).getCell(column).isVerticalMergeEnd()) {
                // cell ends an earlier merge, so this merge starts one row below it
                topCellRowIdx = k + 1;
                break;
            } else if (!destTable.getRow(k).getCell(column).isEmpty(true)) {
                // first non-empty cell from the bottom starts the merge
                topCellRowIdx = k;
                break;
            }
        }
        if (topCellRowIdx >= bottomCellRowIdx)
            return;

        ElementCell vertMergeParent = destTable.getRow(topCellRowIdx).getCell(column);
        vertMergeParent.resetMerge();
        vertMergeParent.setVerticalSpan(bottomCellRowIdx - topCellRowIdx);
        for (int k = topCellRowIdx + 1; k <= bottomCellRowIdx; ++k) {
            // replace cells in other rows within merge
            ElementCell cell  = destTable.getRow(k).getCell(column);
            cell.setMergeParent(vertMergeParent);
            cell.setVerticalSpan(0);
            cell.getElements().clear();
        }
        // mark the last row in the merge
        destTable.getRow(bottomCellRowIdx).getCell(column).setVerticalMergeEnd(true);
    }

    /**
     * Expands a table defined by a recurrable segment which begins at startOfForEachIter
     *
     * @param       li                    iterator to row containing [forEach] of table to expand
     * @param       tableIter             cell iterator where context data begins (essentially <c>*li</c>, iterated to next)
     * @param       startOfForEachIter    iterator to beginning of [forEach] tag of table to expand
     * @param       tcd                   cellData of source table to expand
     */
    private ExpansionResult expandTable(DocIterator li, CellIterator tableIter, DocIterator startOfForEachIter, TableData tcd)
            throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException {
        ForEachTag tempTag = (ForEachTag) startOfForEachIter.peek();
        if (li == null || tcd.cells == null || tableIter == null || startOfForEachIter == null || tcd.forEachRanges == null)
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed terrribly.  Apologies.", 0);
        if (!(startOfForEachIter.peek() instanceof ForEachTag))
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.", tempTag);

        DocIterator endOfForEachDocIterator = null;
        CellIterator endOfForEachCellDataIterator = null;
        ElementTable srcTable = li.getTable();
        ElementTable destTable = body.getCurrentTable();
        ForEachTag tag = (ForEachTag) startOfForEachIter.advance();

        boolean isRowOrder = tag.isRowOrder();
        boolean isBlock = tag.isBlock();
        CellPosition endTagIterPos = null;
        for (int i = 0; i < tcd.forEachRanges.size(); i++) {
            Pair<CellPosition, CellPosition> cur = tcd.forEachRanges.get(i);
            if (cur.first.tag == tag) {
                endTagIterPos = cur.second;
                break;
            }
        }

        if (endTagIterPos == null)
            throw new TagException(19, 1, "The table contains at least one [ForEach] tag with order other than 'legacy'. " +
                    "In this case, ensure that each [ForEach] tag defined within the Word table has its ending " +
                    "tag ([EndForEach]) inside the same table.", tag, null);

        ElementPara beginPara = linkTracker.peek().getBeginPara();
        ElementChar beginChar = linkTracker.peek().getBeginChar();
        int srcForEachRow = tableIter.current().row;
        int srcForEachColumn = tableIter.current().column;
        int destForEachRow = body.getStartIndex(body.getTableLevel());
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;

        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        DataSourceIterator itNode = openIterator(tag, nodeStack.findForTag(tag, tag.getDatasource()), nodeStack);
        linkTracker.pushForEach(tag, false, false);
        if (!itNode.hasNext()) {
            closeIterator(itNode);
            // we know the starting point of the table, just need to find end point.
            CellIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.row = endTagIterPos.row;
            endForEachCellDataIterator.column = endTagIterPos.column;
            DocIterator cellDocIterator = new DocIterator(tcd.cells[endTagIterPos.row][endTagIterPos.column].content);
            while (cellDocIterator.hasNext()) {
                if (cellDocIterator.advance() instanceof EndForEachTag) {     // we are done
                    linkTracker.popTag();                                 // ...so pop this foreach off the link stack
                    break;
                }
            }
            return new ExpansionResult(endForEachCellDataIterator, cellDocIterator, destCurrentRow, destCurrentColumn);
        }

        boolean isFirstPass = true;
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode) itNode.next();           // current node in the foreach
            nodeStack.add(node, tag.getDatasource());                       // this node is now the current node

            // are we processing this as an inline table (ie, the foreach starts and ends in the same cell)
            if (srcForEachRow == endTagIterPos.row && srcForEachColumn == endTagIterPos.column) {
                // go through iterator, adding elements to pass in to expand, for wrifs and fordaches.  If fordaches, call this method - recursive
                DocIterator cellDocIterator = startOfForEachIter.copy();
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.peek();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(li.getTable(), cellDocIterator.getTable())) {
                            TableData tcd2 = new TableData(cellDocIterator.getTable());
                            cellDocIterator = processForEachRows((ForEachTag) elem, cellDocIterator, tcd2).getDocIterator();
                        } else {
                            ExpansionResult tcd2 = expandTable(li, tableIter, cellDocIterator, tcd);
                            cellDocIterator = tcd2.docIterator;
                        }

                    } else if (elem instanceof EndForEachTag) {
                        cellDocIterator.advance();
                        endOfForEachDocIterator = cellDocIterator.copy();          // the element after
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    } else {
                        cellDocIterator.advance();
                        if (!tcd.isInBand(tableIter.row, tableIter.column))
                            cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }
                nodeStack.removeLast();                                     // this node is now complete...is current node back to last node
                node.close();
            } else {
                flushCellText();
                if (isFirstPass) {
                    isFirstPass = false;
                } else {
                    if (isRowOrder) {
                        if (!isBlock) {
                            while (++destCurrentColumn <= tableIter.endColumn)
                                fillCell(tcd.cells, tableIter.startRow, destCurrentColumn, destCurrentRow, destCurrentColumn, false, true, false);
                        }
                        destCurrentColumn = destForEachColumn;
                        destCurrentRow++;                                                       // first destCurrentRow is equal to destForEachRow, so we only go down
                        if (destCurrentRow >= destTable.getRowCount() && !tcd.isRowSkipped(tableIter.row))
                            appendRow(srcTable, srcForEachRow);                                 // if at end of table, add row

                    } else {
                        destCurrentRow = destForEachRow;
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();    // next slot (already did the first slot)
                    }
                    if (!tcd.isInBand(tableIter.row, tableIter.column)) {
                        fillCell(tcd.cells, srcForEachRow, srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                        body.add(beginPara.duplicate(1, 0));
                        body.add(beginChar.duplicate(3, 0));
                    }
                }
                boolean endIteration = false;
                ExpansionResult tcd2 = null;
                // go through iterator, adding elements to pass in to expand, for wrifs and fordaches.  If fordaches, call this method - recursive
                DocIterator cellDocIterator = startOfForEachIter.copy();
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.peek();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(li.getTable(), cellDocIterator.getTable())) {
                            TableData tcd3 = new TableData(cellDocIterator.getTable());
                            cellDocIterator = processForEachRows((ForEachTag) elem, cellDocIterator, tcd3).getDocIterator();
                        } else {
                            tcd2 = expandTable(li, tableIter.copy(), cellDocIterator.copy(), tcd);
                            DataSourceNode dsn = nodeStack.findForTag(tag, tag.getDatasource());
                            dsn.setIterator(iteratorStack.get(iteratorStack.size() - 1));
                            cellDocIterator = tcd2.docIterator;
                        }
                    } else if (elem instanceof EndForEachTag) {
                        cellDocIterator.advance();
                        endOfForEachCellDataIterator = tcd2.cellIterator;
                        endOfForEachDocIterator = cellDocIterator.copy();            // end of this table
                        endIteration = true;
                        break;
                    } else {
                        cellDocIterator.advance();
                        int currentRow = tcd2 != null ? tcd2.cellIterator.row : tableIter.row;
                        int currentColumn = tcd2 != null ? tcd2.cellIterator.column : tableIter.column;
                        if (!tcd.isInBand(currentRow, currentColumn) && currentTag2 == null)
                            cellDocIterator = elem.accept(this, cellDocIterator, 0);
                    }
                }

                tcd.cells[srcForEachRow][srcForEachColumn].processed = true;               // processed

                // go through row, copying cells and finding inner foreach tags
                // at end of row, if at end table, make new row to end table and copy/paste values
                CellIterator cellIter = tableIter.copy();
                if (isBlock) {
                    cellIter = new BlockCellIterator(tableIter.cells, tableIter.row, tableIter.column, endTagIterPos.row, endTagIterPos.column);
                    cellIter.row = tableIter.row;
                    cellIter.column = tableIter.column;
                }
                // copy this row - even empty cell up to endforeach
                while (cellIter.hasNext() && !endIteration) {
                    int oldRow = cellIter.current().row;
                    int oldColumn = cellIter.current().column;
                    CellData currentCellData = cellIter.nextCell();
                    int currentRow = currentCellData.row;
                    int currentColumn = currentCellData.column;
                    if (isBlock && !isRowOrder && destTable.getRowCount() > currentRow && currentColumn < tableIter.column) {
                        while (cellIter.current().column != tableIter.column)                           // get up to start column
                            currentCellData = cellIter.nextCell();
                        currentRow = currentCellData.row;
                        currentColumn = currentCellData.column;
                    }
                    currentCellData.processed = true;
                    if (!tcd.isInBand(cellIter.row, cellIter.column)) {
                        int lastindex = currentRow - oldRow;
                        destCurrentRow += lastindex;

                        lastindex = currentColumn - oldColumn;
                        destCurrentColumn += lastindex;
                    }
                    if (!isRowOrder && destTable.getRowCount() > destCurrentRow && destTable.getRow(destCurrentRow).getCellCount() < destCurrentColumn)   // shrink rows (when col order, row could be shorter - is ok)
                        destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();                    // clamp to the row length

                    boolean containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos.column;
                    if (containEndForEach) {
                        if (!tcd.isRowSkipped(cellIter.row)) {
                            if (destCurrentRow >= destTable.getRowCount())
                                appendRow(srcTable, currentRow);                                   // if at end of table, add row

                            if (!tcd.isCellSkipped(cellIter.row, cellIter.column))
                                fillCell(tcd.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);

                        }
                        DocIterator liSub2 = new DocIterator(tcd.cells[currentCellData.row][currentCellData.column].content);
                        while (liSub2.hasNext()) {
                            // if we currently in a if that is inactive, wait for the endif before processing
                            Element elem = liSub2.advance();
                            if (currentTag2 != null && elem.getType() != 6 && elem.getType() != 3) {
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    if (currentTag2.getLevel() == endIf.getLevel())
                                        currentTag2 = null;
                                }
                                continue;
                            }
                            if (elem instanceof EndForEachTag) {                // if at the end of the foreach
                                endOfForEachDocIterator = liSub2.copy();         // after the "</foreach>"
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                if (tempTag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn && destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isGrouped())    // vertically merge cells that were grouped on params we are extending
                                    mergeVertically(destTable, srcForEachRow, srcForEachColumn, destCurrentRow, currentCellData);
                                break;
                            } else {
                                boolean ignore = tcd.isInBand(cellIter.row, cellIter.column);
                                if (elem instanceof EndIfTag && linkTracker.peek().getTagEntry().getTag() instanceof IfTag) {
                                    IfTag ifTag = (IfTag)linkTracker.peek().getTagEntry().getTag();
                                    EndIfTag endIfTag = (EndIfTag)elem;
                                    if (ifTag.getLevel() == endIfTag.getLevel())
                                        ignore = false;
                                }
                                if (!ignore) {
                                    liSub2 = elem.accept(this, liSub2, 0);
                                }
                            }
                        }

                    } else {
                        tcd2 = new ExpansionResult(tableIter, null, -1, -1);
                        if (!tcd.isRowSkipped(cellIter.row)) {
                            if (destCurrentRow >= destTable.getRowCount())
                                appendRow(srcTable, currentRow);                                   // if at end of table, add row
                            if (!tcd.isCellSkipped(cellIter.row, cellIter.column))
                                fillCell(tcd.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false);
                        }
                        DocIterator liSub2 = new DocIterator(tcd.cells[currentRow][currentColumn].content);
                        while (liSub2.hasNext()) {
                            // if we currently in a if that is inactive, wait for the endif before processing
                            Element elem = liSub2.peek();      // just grab element
                            if (currentTag2 != null) {
                                liSub2.advance();
                                if (elem instanceof EndIfTag) {
                                    EndIfTag endIf = (EndIfTag) elem;
                                    if (currentTag2.getLevel() == endIf.getLevel())
                                        currentTag2 = null;
                                }
                                continue;
                            } else if (elem instanceof ForEachTag) {
                                CellIterator tcIt = new CellIterator(tcd.cells, currentRow, currentColumn, -1, -1);
                                tcIt.nextCell();               // this is current cell
                                tcd2 = expandTable(li, tcIt, liSub2, tcd);
                                break;
                            } else {
                                elem = liSub2.advance();
                                if (!tcd.isInBand(cellIter.row, cellIter.column))            // if this current cell is not in band (which is handled at bottom)
                                    liSub2 = elem.accept(this, liSub2, 0);
                            }
                        }
                        CellIterator newEndOfForEachCellDataIterator = tcd2.cellIterator;
                        DocIterator endForEachIter = tcd2.docIterator;
                        if (endForEachIter != null) {
                            // at end of pass (after inner loop), need to pick up iteration again
                            cellIter = newEndOfForEachCellDataIterator;
                            destCurrentRow = tcd2.destRow;
                            destCurrentColumn = tcd2.destColumn;

                            // keep processing at same level until close foreach
                            DocIterator liSub = endForEachIter.copy();
                            while (liSub.hasNext()) {
                                Element elem = liSub.advance();
                                if (elem instanceof EndForEachTag) {                // if at the end of the foreach
                                    endOfForEachDocIterator = liSub.copy();          // after the "</foreach"
                                    endOfForEachCellDataIterator = cellIter.copy();    // where the inner expansion left us
                                    endIteration = true;
                                    break;
                                } else {
                                    if (!tcd.isInBand(cellIter.row, cellIter.column))            // if this current cell is not in band (which is handled at bottom)
                                        liSub = elem.accept(this, liSub, 0);
                                }
                            }
                        }

                        // else, if null do nothing so we go thru loop again through inner table
                    }
                }
                nodeStack.removeLast();                                     // this node is now complete...is current node back to last node
                node.close();
            }
        }
        linkTracker.popTag();                                         // pop this foreach off the link stack
        closeIterator(itNode);                                      // close out node
        if (endOfForEachDocIterator != null && endOfForEachCellDataIterator != null) {
            if (isBlock) {
                // need to process all the fillCell calls we skipped
                CellIterator cellIter = new BlockCellIterator(tableIter.cells, tableIter.row, tableIter.column, endTagIterPos.row, endTagIterPos.column);
                int startRowLength = destTable.getRow(destForEachRow).getCellCount();
                // go through and fill in cells that are missing
                for (int i = destForEachRow; i < destTable.getRowCount(); i++) {
                    while (destTable.getRow(i).getCellCount() < startRowLength) {
                        if (!cellIter.hasNext())
                            cellIter.reset();
                        cellIter.nextCell();
                        fillCell(tcd.cells, cellIter.row, cellIter.column, i, destForEachColumn + cellIter.column - cellIter.startColumn, false, isRowOrder, false);
                    }
                }
            }

            if (isBlock) {
                if (endOfForEachDocIterator.getCurrent() instanceof ElementPara && !(body.getLastElement() instanceof ElementPara) &&
                        body.getLastPara() instanceof ElementPara) {
                    body.remove(body.getLastPara());
                    body.setPendingPara(false);
                } else
                    body.setPendingPara(true);
                while (endOfForEachDocIterator.hasNext()) {
                    Element elem = endOfForEachDocIterator.advance();
                    if (elem instanceof ElementPara && body.hasPendingPara())
                        body.closePara();
                    if (!tcd.isInBand(tableIter.row, tableIter.column))
                        endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
                }

                // cells to the right of the block, from the foreach row down to the endforeach row
                int srcPostBlockStartRow = srcForEachRow;
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tcd.cells[endTagIterPos.row].length - 1;

                if (srcPostBlockStartColumn < tcd.cells[srcForEachRow].length) {

                    // first do the first one, then loop over the rest
                    int destPostBlockCurrentRow = destForEachRow;
                    // be sure to skip anything we merged in foreach
                    CellIterator postBlockCellDataIterator = new BlockCellIterator(tcd.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                    if (postBlockCellDataIterator.hasNext()) {
                        CellData cellData = postBlockCellDataIterator.nextCell();
                        if (!cellData.processed || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), isBlock, isRowOrder, false);
                            DocIterator liSub = new DocIterator(tcd.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].content);
                            while (liSub.hasNext()) {
                                Element elem2 = liSub.peek();
                                if (elem2 instanceof ForEachTag) {
                                    ExpansionResult tcd2 = expandTable(li, postBlockCellDataIterator, liSub, tcd);
                                    if (tcd2.destRow > destCurrentRow) { // will be last position of highest table in the block, everything good after that
                                        destCurrentRow = tcd2.destRow;
                                        destCurrentColumn = tcd2.destColumn;
                                    }
                                    break;
                                } else {
                                    liSub.advance();
                                    if (!tcd.isInBand(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                        liSub = elem2.accept(this, liSub, 0);
                                }
                            }
                        }
                        cellData.processed = true;
                    }
                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.current().row;
                        CellData cellData = postBlockCellDataIterator.nextCell();
                        int currentRow = cellData.row;
                        if (oldRow != currentRow) {
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                                break;        // we left the bottom row
                            destPostBlockCurrentRow++;
                        }
                        if (!cellData.processed || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            // merge in this cell (from elsewhere in table)
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true, isRowOrder, false);
                            DocIterator liSub = new DocIterator(tcd.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].content);
                            while (liSub.hasNext()) {
                                Element elem2 = liSub.peek();
                                if (elem2 instanceof ForEachTag) {
                                    ExpansionResult tcd2 = expandTable(li, postBlockCellDataIterator, liSub, tcd);
                                    if (tcd2.destRow > destCurrentRow) { // will be last position of highest table in the block, everything good after that
                                        destCurrentRow = tcd2.destRow;
                                        destCurrentColumn = tcd2.destColumn;
                                    }
                                    break;
                                } else {
                                    liSub.advance();
                                    if (!tcd.isInBand(postBlockCellDataIterator.row, postBlockCellDataIterator.column) && !(tag instanceof ForEachTag && elem2 instanceof EndForEachTag))
                                        liSub = elem2.accept(this, liSub, 0);
                                }
                            }
                        }
                        cellData.processed = true;
                    }
                    // go through and fill in cells that are missing
                    int max = destTable.getRow(0).getCellCount();
                    for (int i = 1; i < destTable.getRowCount(); i++) {
                        while (destTable.getRow(i).getCellCount() < max) {
                            if (!postBlockCellDataIterator.hasNext()) {
                                postBlockCellDataIterator.reset();
                            }
                            postBlockCellDataIterator.nextCell();
                            fillCell(tcd.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column, i, destTable.getRow(i).getCellCount(), false, isRowOrder, false);
                        }
                    }

                }
                tableIter.row = srcPostBlockEndRow;
                tableIter.column = srcPostBlockEndColumn;
                endOfForEachCellDataIterator = tableIter;           // update this to last cell in block
            }
        } else
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag);

        return (new ExpansionResult(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow, destCurrentColumn));
    }

    private boolean areDistinctTables(ElementTable t1, ElementTable t2) {
        return (t1 != null) && (t2 != null) && (t1 != t2);
    }
    private void appendRow(ElementTable srcTabl, int srcRow) {
        ElementRow row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);
        if (!body.isPrepared())
            body.prepare();
        body.add(row);
    }
    private void fillCell(
            net.evsavo.xmlreport.tagstate.TableBuilder.CellData[][] cellData,
            int srcRow,
            int srcCol,
            int destRow,
            int destCellIndex,
            boolean inBlock,
            boolean isRow,
            boolean isCorrection
    ) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException {
        linkTracker.top().refresh();

        // make sure in row before (row over if we need it)
        if (destRow != 0) {
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getCellCount()) {
                if (isRow)
                    fillCell(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn,
                            inBlock, isRow, false);
                else
                    fillCell(cellData, (srcRow > 0) ? (srcRow - 1) : 0, checkBlankColumn, checkBlankRow, checkBlankColumn,
                            inBlock, isRow, true);

            }
        }
        // and make sure in cell before (cell over if we need it)
        if (destCellIndex != 0) {
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getCellCount()) {
                fillCell(cellData, srcRow, (srcCol > 0) ? (srcCol - 1) : srcCol, checkBlankRow, checkBlankColumn,
                        inBlock, isRow, false);
                if (inBlock && (!cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].processed)) {
                    cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].processed = true;
                    Element elem;
                    for (DocIterator cellContentsIter = new DocIterator(cellData[srcRow][(srcCol > 0) ? (srcCol - 1) : srcCol].contents);
                         cellContentsIter.hasNext(); ) {
                        elem = cellContentsIter.nextElement();
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                } else {
                    body.add(linkTracker.top().getEndPara().copy(
                            1, 0));
                    body.add(linkTracker.top().getEndChar().copy(
                            1, 0));
                }
            }
        }
        if (!body.isPrepared())
            body.prepare(); // make sure have para/char in paragraph so can insert

        // and add our cell
        if (!isRow && isCorrection) {
            ElementRow row = body.getOutputTable().getRow(destRow);
            if (row.getElementCount() > 0) {
                ElementCell cell = row.getLastCell();
                int hm = cell.getHorzMerge();
                if (hm > 1) {
                    cell.setHorzMerge(hm + 1);
                    return;
                }
            }
        }
        body.moveToRow(destRow, -1);
        ElementCell cell;
        if (cellData[srcRow].length > srcCol)
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
        else
            cell = new ElementCell();
        if (cell.isVertMerged() && !cell.isVertMergeStart()) {
            int destColumn = body.getOutputTable().getRow(destRow).getColumnOfCell(destCellIndex);
            ElementRow rowAbove = body.getOutputTable().getRow(destRow - 1);
            int destAboveCellIndex = rowAbove.getCellIndexAtColumn(destColumn);
            ElementCell aboveCell = rowAbove.getCell(destAboveCellIndex);
            ElementCell vertMergedParentCell = aboveCell;
            if (!aboveCell.isVertMergeStart()) // need parent cell?
                vertMergedParentCell = aboveCell.getVertMergeParent();
            cell.setVertMergeParent(vertMergedParentCell);
        }
        body.add(cell);
    }
    /**
     * predicate to determine whether for-each belongs to tagPair
     *
     * @param tag      for-each
     * @param tagPairs list of tag pairs
     * @return true if tag belongs to a pair in tagPairs
     */
    private boolean containsForEachTag(
            ForEachTag tag,
            List<Pair<net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition, net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition>> tagPairs) {
        for (Pair<net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition, net.evsavo.xmlreport.tagstate.TableBuilder.TagPosition> pair : tagPairs) {
            if (pair.second.tag.equals(tag)) {
                return true;
            }
        }
        return false;
    }
    private ElementCell createCell(DocIterator docIterator, Element elem, boolean forceNewProps) {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        // keep track of cells (for vertical merges)
        IteratorState vmInfo = stateOf(docIterator);
        if (destCell.isVertMergeStart())
            vmInfo.firstCells.put(elem.getReferenceId(), destCell);
        if (destCell.isVertMergeContinue()) {
            ElementCell parent = (ElementCell) vmInfo.firstCells.get(((ElementCell) elem).getVertMergeParent()
                    .getReferenceId());
            destCell.setVertMergeParent(parent);
        }
        return destCell;
    }
    /**
     * decides from the display attribute whether the tag's output is kept.
     *
     * @return null if the output is kept, else the iterator to continue from
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException {
        // expand or not?
        if (display.equals("always") || (display.length() == 0)) {
            removeMode = RemoveMode.REMOVE_NO;
            return null; // normal, doesn't matter
        }

        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // have a node, so include
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }

        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = RemoveMode.REMOVE_NO;
                return null; // have a node, so include
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        MacroState wms = acquireMacroState();
        if (nodeStack.getProvider(dataName).evaluate(display, nodeStack
                .getCurrentNode(), wms)) {
            releaseMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null; // have a node, so include
        }
        releaseMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO)
            removeMode = RemoveMode.REMOVE_YES; // no match & no match ever - so throw out
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }
    private boolean isRtlChar(char t) {
        if ((Character.UnicodeBlock.of(t) == Character.UnicodeBlock.ARABIC)
                || (Character.UnicodeBlock.of(t) == Character.UnicodeBlock.HEBREW)
                || (Character.UnicodeBlock.of(t) == Character.UnicodeBlock.DEVANAGARI))
            return true;
        return false;
    }
    private DocIterator addText(DocIterator li, String buf)
            throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        if (buf.length() == 0) // if empty, skip completely
            return li;

        if (outputStack == net.evsavo.util.ExpandText.Mode.TRIM) // only do this once to save grief.
            buf = buf.trim();

        // keep track of possible empty insert
        ElementChar chrStartOfInsert = null;
        try {
            ElementChar charOn = linkTracker.top().getEndChar();
            boolean foundStartChar = charOn != null;
            // should not be null - add an empty one if it is
            if (charOn == null) {
                Assertions.check();
                charOn = new ElementChar(getHeader());
            }


            // go thru entire text looking for changes in LTR mixed text
            int start = 0;
            int i;
            int region = charOn.getRegion();
            if (region == 1)
                region = 0;
            for (i = 0; i < buf.length(); i++) {
                // if we see RTL then add the RTL props.
                char ch = buf.charAt(i);
                if (charOn.lacksRtl() && isRtlChar(ch))
                    charOn.setRtl(new ToggleProp(true));
                if (charOn.lacksComplexScript() && isRtlChar(ch))
                    charOn.setComplexScript(new ToggleProp(true));
                boolean _ltr = region != 2;
                // even if we are in RTL, a non-space after a space is LTR
                if ((ch != ' ') && (i > 0) && (buf.charAt(i - 1) == ' '))
                    _ltr = true;
                // region 1 is treated as region 0
                int regionChar = net.evsavo.util.TextDirection.getRegion(ch, charOn.getFont().getCharset(), _ltr, charOn.getLanguage().getCode());
                if (regionChar == 1)
                    regionChar = 0;
                byte directionality = Character.getDirectionality(ch);
                // first character and region changes at beginning - insert new char
                if (
                        ((regionChar != region) && (i == 0)) &&
                                (i == start) &&
                                (directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS) &&
                                (directionality != Character.DIRECTIONALITY_WHITESPACE) &&
                                (directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)
                        ) {
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(regionChar);
                    charOn.ltr = regionChar != 2;
                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, i + 1)), true);
                    start++;
                    region = regionChar;
                }


                // add in break/new paragraph chars. Note trim
                // has already done the trim above so don't need to do anything else here.
                boolean breakForControlChars = (outputStack != net.evsavo.util.ExpandText.Mode.IGNORE) &&
                        (outputStack != net.evsavo.util.ExpandText.Mode.TRIM) &&
                        ((ch == '\n') || (ch == '\t'));

                // if regions shift, break text (unless neutral, whitespace or paragraph separator)
                if ((i > start) && (breakForControlChars ||
                        ((region != regionChar) &&
                                (directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS) &&
                                (directionality != Character.DIRECTIONALITY_WHITESPACE) &&
                                (directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)))) {
                    // add text

                    if (region != charOn.getRegion()) {
                        if (foundStartChar && (chrStartOfInsert == null))
                            chrStartOfInsert = charOn;
                        charOn = new ElementChar(charOn);
                        region = charOn.getRegion();
                        charOn.ltr = region != 2;
                        li = processElement(li, charOn, false);
                    }
                    li = processElement(li, new ElementText(buf.substring(start, i)), true);
                    start = i;
                    region = regionChar;
                }

                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);

                    else if (outputStack == net.evsavo.util.ExpandText.Mode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);

                    else {
                        li = processElement(li, new ElementParaEnd(linkTracker.top().getEndPara()), true);
                        li = processElement(li, linkTracker.top().getEndPara().copy(1,
                                0), true);
                        li = processElement(li, linkTracker.top().getEndChar().copy(1,
                                0), true);
                    }
                    start = i + 1;
                }
            }

            // add last bunch of text - if any. Also change in char formatting
            if (region != charOn.getRegion()) {
                if (foundStartChar && (chrStartOfInsert == null))
                    chrStartOfInsert = charOn;
                charOn = new ElementChar(charOn);
                charOn.setRegion(region);
                charOn.ltr = region != 2;
                li = processElement(li, charOn, false);
            }
            li = processElement(li, new ElementText(buf.substring(start)), true);

            return li;
        } finally {
            if (chrStartOfInsert != null) // if inserted data in empty para, insert cleared prop
                processElement(li, chrStartOfInsert, false);
        }
    }
    /**
     * return the expand.out.text property as a net.evsavo.util.ExpandText.Mode so
     * it is easy to compare and fast to use.
     */
    private net.evsavo.util.ExpandText.Mode getExpandOutMode() {
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return net.evsavo.util.ExpandText.Mode.LINEBREAK;

            case "ignore":
                return net.evsavo.util.ExpandText.Mode.IGNORE;

            case "trim":
                return net.evsavo.util.ExpandText.Mode.TRIM;

            default:
                return net.evsavo.util.ExpandText.Mode.PARAGRAPH;
        }
    }
    /**
     * a helper function that processes tags inside blocks (finds the proper end and leaves the iterator there)
     *
     * @param elem      the tag to be processed
     * @param li        the iterator (the iterator to process)
     * @param skip      set to true if in removed area, else false
     * @return the iterator for the next item to be processed
     * @throws DataSourceException
     */
    private DocIterator expandBlock(BaseTag elem, DocIterator li, boolean skip) throws DataSourceException, TagException,
            OutputLimitationException, TemplateParseException, IOException {
        if (elem.getXmlType() == 8)
            currentTag2 = elem;

        int levelIf = elem.getLevel();

        ElementPara endPara = linkTracker.top().getEndPara();
        ElementChar endChar = linkTracker.top().getEndChar();
        // check for table getting in the middle of paragraph
        if (body.isPrepared() && (body.getOpenPara() == null)) {
            body.prepare(); // make sure have para/char in paragraph so can insert - and store pair
            if (body.getLastElement() == null) {
                body.add(endPara.copy(1, 0));
                body.add(endChar.copy(1, 0));
            }
        }
        // and set the bookmark for processing the copy
        DocBody skipDoc = body.createBookmark();

        try {
            // loop, processing till the end if found
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                // if just added straightforwardly - add to list whatever it is
                if (xmlTag == null) {
                    switch (tst.getType()) {
	                    case 3:
	                        endChar = (ElementChar) tst;
	                        break;
	
	                    case 6:
	                        endPara = (ElementPara) tst;
	                        break;
	
	                    default:
	                        break;
                    }

                    applyElementStart(tst, li);

                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        skipDoc.add(createCell(li, tst, true));

                        // if vertically merged - do not delete cell
                        if (cellDelete.isVertMerged()) {
                            stateOf(li).addMergedCell(cellDelete);
                        }
                        // mark as table handler processed
                        stateOf(li).handled = true;
                        continue;
                    }

                    // if they are deleting one and after END in doc - skip it
                    if (tst instanceof ElementParaEnd && skip && (skipDoc.getCount() == 1))
                        continue;

                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
	        		case 1:
	        		    if (xmlTag.getLevel() != levelIf)
	        		        continue;
	        		    currentTag2 = null;
	        		    linkTracker.closeTag(xmlTag, false);
	        		    // AND save the ending paragraph in case we need to do formatting
	        		    finishBlock(skipDoc, li, endPara, endChar, skip);
	        		    /**
	        		     * now, if the 'next' para is a para tag, and the current para has no para tag, we are
	        		     * at something like <p>This is text.^FOR</p> and it needs to look like
	        		     * <p>This is text.</p>^FOR. This puts the correct info in place.
	        		     */
	        		    if ((body.getLastElement() != null) && (body.getLastElement() instanceof ElementPara) && (endPara != null)) {
	        		        ElementPara destPara = (ElementPara) body.getLastElement();
	        		        if (destPara.hasDefaultProps() && !endPara.getProps().equals(destPara.getProps())) {
	        		            destPara.getProps().copyFrom(endPara.getProps());
	        		        }
	        		    }
	        		    return li;
	
	                case 2:
	                case 3:
	                    if (xmlTag.getLevel() != levelIf)
	                        continue;
	        		    if (xmlTag.getXmlType() == 3)
	        		        currentTag2 = null;
	        		    // AND save the ending paragraph in case we need to do formatting
	        		    finishBlock(skipDoc, li, endPara, endChar, skip);
	                    checkIfDeleteRow(elem);
	
	                    currentLevel = xmlTag.getLevel() - 1;
	                    if ((li.getParent() != null) && (body.getLastElement() == null)) {
	                        if (li.lastElement() instanceof ElementParaEnd) {
	                            body.setOverwriteEndProps(true); // means need overwrite the end para/char prop
	                            return li;
	                        }
	                        body.add(endPara.copy(1, 0));
	                        body.add(endChar.copy(1, 0));
	                    }
	                    return li;

	                default:
	                    continue;
                }
            }
        } finally {
            // so if delete tables (using end table), the numbers are correct.
            skipDoc.finishBookmark();
            // if deleted entire rows we can be left with an empty row.
            if (body.isInTable()) {
                int depth = body.getTableLevelAt(body.getCurrentIndex());
                if ((body.getTableEndIndex(depth) <= 0) && (li.getTableLevel() > depth))
                    stateAtDepth(li, depth).handled = false;
            }
        }
        AssertException._assert(false);
        return li;
    }
    private void applyElementStart(Element element, DocIterator li) {
        switch (element.getType()) {
            case 15:
                // start a new iterator state
                li.pushState(new IteratorState());
                return;

            case 18:
                // so we can see if we have inserted a row/cell or not.
                stateOf(li).handled = false;
                return;

            default:
                return;
        }
    }
    /**
     * just finished a ForEach end tag - if it is a delete-rows and we are in a table, then set to delete the row.
     *
     * @param tag tag just finished.
     */
    private void checkEndForEach(BaseTag tag) {
        if ((tag instanceof EndForEachTag) && ((EndForEachTag) tag).isDeleteRow() && body.isInTable())
            deleteRowPending = true;
    }
    /**
     * just finished an If tag - if it is a delete-rows and we are in a table, then set to delete the row.
     *
     * @param startTag tag just finished.
     */
    private void checkIfDeleteRow(BaseTag startTag) {
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.isInTable())
            deleteRowPending = true;
    }
    /**
     * run thru block till the end tag at the same level is found, copying the elements passed over.
     *
     * @param elem the tag to be processed (so we get the level)
     * @param li   the iterator (the iterator to process)
     * @param skip set to true if in removed area, else false
     * @return the end tag found
     * @throws DataSourceException
     */
    private BaseTag findBlockEnd(BaseTag elem, DocIterator li, boolean skip) throws DataSourceException, TagException,
            OutputLimitationException, TemplateParseException, IOException {
        int levelIf = elem.getLevel();

        ElementPara endPara = linkTracker.top().getEndPara();
        ElementChar endChar = linkTracker.top().getEndChar();

        // and set the bookmark for processing the copy
        DocBody skipDoc = body.createBookmark();

        try {
            // loop, processing till the end if found
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).getTag();

                // if just simply added - add end para stuff to list
                if (xmlTag == null) {
                    switch (tst.getType()) {
                    case 3:
                        endChar = (ElementChar) tst;
                        break;

                    case 6:
                        endPara = (ElementPara) tst;
                        break;

                    default:
                        break;
                    }

                    if (tst instanceof ElementCell) {
                        skipDoc.add(createCell(li, tst, true));
                        continue;
                    }

                    // if they are deleting one and after END in doc - skip it
                    if (tst instanceof ElementParaEnd && skip && (skipDoc.getCount() == 1))
                        continue;

                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                case 22:
                    if (xmlTag.getLevel() != levelIf)
                        continue;

                    // AND save the ending paragraph in case we need to do formatting
                    finishBlock(skipDoc, li, endPara, endChar, skip);
                    return xmlTag;

                case 23:
                    // don't worry about pair inside block.
                    if (xmlTag.getLevel() != levelIf)
                        continue;

                    finishBlock(skipDoc, li, endPara, endChar, skip);
                    return xmlTag;
                }
            }
        } finally {
            // so if delete tables (using end table), the numbers are correct
            skipDoc.finishBookmark();
        }

        AssertException._assert(false);
        return null;
    }

    void finishSkipDoc(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar,
             boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException {
        assert (skipDoc != null);

        skipDoc.removeTrailingMarkers();

        adjustToMatch(body, skipDoc, li);

        // if this is end of document (no more tags), just leave it here
        if (!li.hasNext())
            return;


        // get next node and see if the last node of the current doc matches up
        Element endElem = body.getLastElement();

        Element nextElem = li.peekNext();
        if (endElem == null) {
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;
        }

        boolean setSkipNext = false;
        if (nextElem instanceof ElementPsuedoEnd) {
            nextElem = li.getLevel(li.getDepth() - 2).peekNext();
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);
        if (nextElem == null)
            return;

        if (endElem.getType() == 15) {
            // a vertical merge can not span past the last row of the table
            ElementTable table = (ElementTable) endElem;
            for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
                ElementRow row = table.getRow(rowIndex);
                for (int cellIndex = 0; cellIndex < row.getCellCount(); cellIndex++) {
                    ElementCell cell = row.getCell(cellIndex);
                    int numVertMerged = table.getRowCount() - rowIndex;
                    if (cell.isVertMergeStart() && cell.getVertMergeCount() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            cell.clearVertMerge();
                        else
                            cell.setVertMergeCount(numVertMerged);
                    }
                }
            }

            if (nextElem.getType() != 15 && nextElem.getType() != 19 &&
                    nextElem.getType() != 6) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        // an empty cell one level up: close the open element and continue in that cell
        if (!removed && endElem.getType() == 3 &&
                body.isInCell(body.getLevelCount() - 2) && body.getCell(body.getLevelCount() - 2).isEmpty(true)) {
            body.pop();
            body.getOpenContainer().trimEnd();
            endElem = body.getOpenContainer();
            AssertException._assert(endElem.getType() == 2);
        }

        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell) endElem;
            assert (skipDoc.getTableDepth() > 0);
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableDepth());
            boolean skipDocHasRows = skipDoc.getTable(skipTableIndex).hasRows();
            if (!docHeader.isKeepCellWidths() && skipDocHasRows) {
                if (li.getDepth() > skipTableIndex && li.getTable(skipTableIndex) != null)
                    // assign based on current cell
                    endCell.copyProperties(li.getCell(skipTableIndex), false, true);
                else
                    // assign based on cell we got exported from
                    endCell.copyProperties(skipDoc.getCell(skipTableIndex), false, true);
            } else {
                // take the properties of the source cell, but keep the width
                if (skipDocHasRows) {
                    ElementCell cellSrc = skipDoc.getCell(skipTableIndex);
                    if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                        int width = endCell.getCellProperties().getWidth().getValue();
                        char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                        int widthTwips = endCell.getCellProperties().getWidthTwips();
                        endCell.getCellProperties().copyFrom(cellSrc.getCellProperties());
                        endCell.getCellProperties().setWidth(Character.valueOf(widthUnits), width);
                        endCell.getCellProperties().setWidthTwips(widthTwips);
                    }
                }
            }

            // propigate formatting
            ElementTable destBodyTable = body.getCurrentTable();
            ElementRow destBodyRow = destBodyTable.getLastRow();
            if (destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                destBodyRow.copyProperties(skipDoc.getRow(skipTableIndex), false, false);
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyProperties(skipDoc.getTable(skipTableIndex), false);
            }

            if (nextElem == null || nextElem.getType() != 6) {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.getLastElement();
            }

            if (endCell.isVertMergeStart())
                // cell spans rows --> the merge info now points at this cell
                extendVertMerge(endCell, li);
        }

        if (endElem instanceof ElementChar) {
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != 6 &&
                endElem.getType() != 15 &&
                !linkTracker.top().getLastChar().equals(endChar) &&
                (body.getOpenParagraph() instanceof ElementPara))
            processElement(li, endChar.copy(3, 0), false);

        if (setSkipNext && body.getOpenParagraph() == null)
            body.setSkipNext(true);

        if ((li.getParent() instanceof ElementPara) && !(nextElem instanceof ElementParaEnd) && body.getOpenParagraph() == null) {
            if (body.getLastElement() instanceof ElementPara) {
                body.reopen(body.getLastElement());
                body.setSkipNext(false);
            } else if (!(body.getLastElement() instanceof ElementTable) &&
                    !li.isLastInLevel() && !(nextElem instanceof ElementPara)) {
                body.add(endPara.copy(3, 0));
                body.add(endChar.copy(3, 0));
                body.setSkipNext(false);
            }
        }
    }
    /**
     * Update a vertically merged cell to reflect that it now spans another cell.
     *
     * @param cell the master cell that has just be found to have another row in its vertical merge
     * @param li   the iterator that is walking the document.
     */
    private void extendVertMerge(ElementCell cell, DocIterator li) {
        assert (cell.isVertMergeStart()) : cell;
        int tableDepth = li.getTableDepth();
        assert (tableDepth > 0) : tableDepth;
        int tableIndex = li.getTableIndex(tableDepth);
        int rowInd = li.getRowIndex(tableIndex);
        int cellInd = li.getCellIndex(tableIndex);
        ElementTable table = li.getTable(tableIndex);
        assert (table != null) : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert (row != null) : rowInd;
        ElementCell srcCell = row.getCell(cellInd);
        assert (srcCell != null) : cellInd;
        int refId = srcCell.getReferenceId();
        IteratorState vmInfo = getIteratorState(li, tableIndex);
        assert (vmInfo.firstCells.containsKey(refId));
        vmInfo.firstCells.put(refId, cell);
    }
    /**
     * Adjust <i>start</i> so its open tables/rows/cells match those of <i>match</i>.
     *
     * @param start The doc we want to reshape.
     * @param match The doc whose depth we want to reach
     * @param li    our spot in the source document
     */
    private void adjustToMatch(DocBody start, DocBody match, DocIterator li) {
        reduceDepth(start, match.getTableDepth());

        while (start.getTableDepth() < match.getTableDepth()) {
            Element elem = start.getLastElement();
            if (elem == null) {
                Assertions.fail();
                break;
            }

            if (elem instanceof ElementChar) {

                // a generated paragraph after a table - remove it so we continue in the table
                ListBody listBody = start.getBody(start.getLevelCount() - 2);
                if (listBody.size() < 2) {
                    break;
                }

                if (!(listBody.lastElement() instanceof ElementPara)) {
                    Assertions.fail();
                    break;
                }
                elem = (Element) listBody.get(listBody.size() - 2);
                if (!(elem instanceof ElementTable)) {
                    break;
                }
                if (!((ElementPara) listBody.lastElement()).isGenerated()) {
                    Assertions.check(start.isSkipNext());
                    break;
                }

                start.pop();
                start.removeLast();
            }
            if (elem.getType() != 15) {
                break;
            }
            ElementTable table = (ElementTable) elem;
            if (!table.hasRows()) {
                break;
            }
            ElementRow row = table.getLastRow();

            int depthValue = start.getTableDepth();
            int index;
            if (depthValue > 0) {
                index = match.getTableIndex(depthValue);
            } else {
                index = match.getTableIndex(match.getTableDepth());
            }

            if (!match.getTable(index).hasRows())
                break;

            if (!match.getRow(index).equals(row)) {
                break;
            }

            // this one matches, so move onto the next table/row/cell
            start.add(table);
            ElementRow startRow = li.getRow(index);
            start.add(startRow.copy(3, 0));
            ElementCell cell = startRow.getCell(0);
            ElementCell newCell = createCell(li, cell, true);
            start.add(newCell);

            Assertions.check(start.getLastElement().getType() == 15);
        }

        completeToMatch(start, match, li);
    }
    /**
     * Add the table/row/cell levels that <i>adjustee</i> is still missing, each with a copy of the last
     * paragraph and character of the source cell.
     *
     * @param adjustee the address being testing (fixed as necessary)
     * @param desired  the address it is being compared with
     * @param li       A doc whose depth numbers match <i>desired</i>.
     */
    private void completeToMatch(DocBody adjustee, DocBody desired, DocIterator li) {
        while (adjustee.getTableDepth() < desired.getTableDepth()) {
            // get rid of open paragraph/char items we are about to replace.
            if (adjustee.getOpenParagraph() != null)
                adjustee.pop();

            int depthValue = li.getTableIndex(adjustee.getTableDepth() + 1);
            adjustee.add((Element) li.getTable(depthValue).copy(3, 0));
            adjustee.add(li.getRow(depthValue).copy(3, 0));

            ElementCell cell = li.getCell(depthValue);
            adjustee.add(createCell(li, cell, true));

            // get our para/char from the last paragraph in the source cell
            boolean addedPara = false;
            ListIterator<Element> liCell = (ListIterator) cell.getChildren().listIterator(cell.getChildren().size());
            while (liCell.hasPrevious() && !addedPara) {
                Element elem = liCell.previous();
                switch (elem.getType()) {
                    case 6:
                        adjustee.add(elem.duplicate(3, 0));
                        ListIterator<Element> liBody = (ListIterator) ((ElementPara) elem).getChildren().listIterator(((ElementPara) elem).getChildren().size());
                        boolean foundChar = false;
                        while (liBody.hasPrevious()) {
                            Element elemBody = liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.add(elemBody.duplicate(3, 0));
                                foundChar = true;
                                break;
                            }
                        }
                        AssertException._assert(foundChar);

                        addedPara = true;
                        break;
                }
            }
        }
    }
    /**
     * adjust body depth to match depth. Depth must currently be more.
     *
     * @param adjustee     our BodyAddress to adjust
     * @param desiredDepth the depth we are changing <i>adjustee</i> to
     */
    private static void reduceDepth(DocBody adjustee, int desiredDepth) {
        if (adjustee.getTableDepth() > desiredDepth && adjustee.getOpenParagraph() != null)
            adjustee.pop();

        while (adjustee.getTableDepth() > desiredDepth) {
            ElementTable table = adjustee.getOpenTable();
            if (table == null) {
                Assertions.fail();
                return;
            }

            ElementRow row = table.getLastRow();
            // if last cell is empty, remove it
            if (row.getLastCell().isEmpty(true))
                row.removeCells(row.getCellCount() - 1, 1);

            // if row has no cells, remove it
            if (row.getCellCount() == 0)
                table.removeRows(table.getRowCount() - 1, 1);
            else if (table.getRowCount() > 1) {
                // set the space after the row to the full width less the cells it has
                int cellWidth = 0;
                for (int ind = 0; ind < row.getCellCount(); ind++)
                    cellWidth += row.getCell(ind).getCellProperties().getWidthTwips();
                int twipsAfter = table.getTableProperties().getWidthTwips() - cellWidth;
                row.getRowProperties().setTwipsAfter(Math.max(twipsAfter, 0));
                int numCells = 0;
                for (int ind = 0; ind < table.getColumnCount() && cellWidth > 0; ind++) {
                    cellWidth -= table.getColumn(ind).getWidth();
                    numCells++;
                }
                row.getRowProperties().setColumnsAfter(table.getColumnCount() - numCells);
            }

            adjustee.pop();
            if (table.getRowCount() == 0) {
                // no rows, so we can clean it up
                ListBody listBody = adjustee.getCurrentBody();
                if (listBody.lastElement().getType() == 15 && ((ElementTable) listBody.lastElement()).getRowCount() == 0) {
                    listBody.removeLastElement();
                    if (listBody.size() > 0 && adjustee.getTableDepth() == desiredDepth) {
                        adjustee.reopen(listBody.lastElement());
                        adjustee.setSkipNext(false);
                    }
                }
            }
        }
    }
    /**
     * Pop a generated paragraph at the end of the body if the next element requires it.
     *
     * @param li the global iterator
     * @return true if the paragraph was popped.
     */
    private boolean popGeneratedPara(DocIterator li) {
        if (!li.hasNext())
            return false;

        return popGeneratedParaBefore(li, li.peekNext());
    }
    private boolean popGeneratedParaBefore(DocIterator li, Element nextElem) {
        switch (nextElem.getType()) {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            case 35:
                if (body.getOpenParagraph() instanceof ElementPara && ((ElementPara) body.getOpenParagraph()).isGenerated()) {
                    if (li.getDepth() > 2 && ((ElementPara) body.getOpenParagraph()).isGenerated() && nextElem.getType() != 6) {
                        if (nextElem.getType() != 35) {
                            Assertions.fail();
                            return false;
                        }
                        Element elemNextUpOne = li.getLevel(li.getDepth() - 2).peekNext();
                        if (!(elemNextUpOne instanceof ElementPara)) {
                            ListBody bodyUpOne = body.getBody(body.getLevelCount() - 2);
                            if (bodyUpOne.size() == 0) {
                                Assertions.fail();
                                return false;
                            }
                            // if it is the only item, keep it
                            if (bodyUpOne.size() == 1) {
                                if (!(bodyUpOne.firstElement() instanceof ElementPara) ||
                                        ((ElementPara) bodyUpOne.firstElement()).isGenerated())
                                    return false;
                            }
                        }
                    }

                    body.pop();
                    body.removeLast();
                    if (nextElem instanceof ElementPsuedoEnd)
                        body.setSkipNext(true);
                    return true;
                }

                return false;

            default:
                Assertions.check(nextElem instanceof ElementPsuedoEnd);
                return false;
        }
    }
    private static boolean isDocumentExtension(final String extension) {
        if (null == extension || extension.length() == 0) {
            return false;
        }

        for (String extDoc : supportedExtensions) {
            if (extension.compareToIgnoreCase(extDoc) == 0) {
                return true;
            }
        }
        return false;
    }
    private static boolean isImageExtension(final String extension) {
        if (null == extension || extension.length() == 0) {
            return false;
        }

        for (String extDoc : imageExtensions) {
            if (extension.compareToIgnoreCase(extDoc) == 0) {
                return true;
            }
        }
        return false;
    }
    private DocIterator importTemplate(DocIterator li, String filename, InputStream data, ImportTag.StripMode stripMode,
                            String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat, boolean fromTag,
                            boolean inline) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        phoneHomeStats.numTemplateImports++;
        DocumentImporter importer = new DocumentImporter(this);
        return importer.importTemplate(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline);
    }
    /**
     * get the requested data source.
     *
     * @param name the data source name (from the query tag) or blank if omitted (which is the one and only datasource)
     * @return the requested DataSource
     * @throws net.evsavo.env.DataSourceException if do not have the requested data source
     */
    private DataSourceProvider getDataSource(String name) throws DataSourceException {
        DataSourceProvider provider = this.dataProviders.get(name);
        if (provider != null) {
            return provider;
        }

        if (name.length() == 0) {
            provider = this.dataProviders.values().iterator().next();
            return provider;
        }

        String message = String.format("Data source name '%s' does not exist.", name);
        int subType = 0;
        DataSourceException exception = new DataSourceException(message, subType);
        exception.setProperties(this.getCurrentTag());
        throw exception;
    }
    public ReportProperties getProperties() {
        return properties;
    }
    /**
     * holds state info used when merging vertical cells given an iterator.
     */
    private static class IteratorState {
        /**
         * current first cell for the given vertical merge, by the reference id of the source cell.
         */
        private Map<Integer, ElementCell> firstCells = new Hashtable<Integer, ElementCell>();

        /**
         * vertical merges waiting for their first cell, by the reference id of the source cell.
         */
        private Map<Integer, ElementCell> pendingCells = new HashMap<Integer, ElementCell>();

        /**
         * set to true when a cell is removed.
         */
        private boolean changed;

        /**
         * if necessary, remove the cell from our state tracking list (if a start, the next cell in its merge group
         * becomes the start).
         *
         * @param cell the cell being removed.
         */
        private void removeCell(ElementCell cell) {
            changed = true;
            if (!cell.isVertMerged())
                return;
            if (cell.isVertMergeStart())
                pendingCells.put(cell.getReferenceId(), null);
            else {
                ElementCell destFirst = firstCells.get(cell.getVertMergeParent().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
                else
                    Assertions.fail();
            }
        }

        /**
         * add the cell to our state tracking list for merging vertical cells.
         *
         * @param srcReferenceId the reference id of the source cell.
         * @param destCell       the cell being added.
         */
        private void addCell(int srcReferenceId, ElementCell destCell) {
            if (destCell.isVertMergeContinue() && this.pendingCells.containsKey(srcReferenceId)) {
                ElementCell first = this.pendingCells.get(srcReferenceId);
                if (first == null) {
                    // first one we see, so it becomes the start of the merge
                    this.pendingCells.put(srcReferenceId, destCell);
                    destCell.makeVertMergeStart();
                } else {
                    // found the first, so get into its merge list.
                    destCell.setVertMergeParent(first);
                    first.setVertMergeCount(first.getVertMergeCount() + 1);
                }
            }
        }

        /**
         * stop tracking the pending merge of this cell.
         *
         * @param cell the cell whose merge is no longer pending.
         */
        private void clearPending(ElementCell cell) {
            this.pendingCells.remove(cell.getReferenceId());
        }

        /**
         * links the vertically merged cells of the table to the first cell of their merge.
         *
         * @param table the table to set up.
         */
        private void initVertMerges(ElementTable table) {
            if (table.getRowCount() == 0)
                return;

            List<VertMergeState> listCellInfo = new ArrayList<VertMergeState>(table.getRow(0).getCellCount());

            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                int columnOn = rowOn.getRowProperties().getColumnsBefore();
                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);

                    // extent cellInfo 'array' so we index the same column for multi-column cells.
                    for (int index = listCellInfo.size(); index < columnOn + cellOn.getColumnSpan(); index++)
                        listCellInfo.add(new VertMergeState(null, 0));

                    VertMergeState vmci = listCellInfo.get(columnOn);
                    if (cellOn.isVertMergeContinue()) {
                        if (vmci.hasCell() && vmci.cell.getColumnSpan() == cellOn.getColumnSpan()) {
                            // found another member of the merge list
                            cellOn.setVertMergeParent(vmci.cell);
                            vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
                        } else {
                            // no start above it, so it becomes the start
                            vmci.release();
                            cellOn.makeVertMergeStart();
                            listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
                        }
                    } else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        cellOn.setVertMergeCount(1);
                        listCellInfo.set(columnOn, new VertMergeState(cellOn, indexRow));
                    } else
                        vmci.release();

                    // end the merges in the other columns this cell covers.
                    for (int index = 1; index < cellOn.getColumnSpan(); index++) {
                        VertMergeState con = listCellInfo.get(columnOn + index);
                        con.release();
                    }

                    columnOn += cellOn.getColumnSpan();
                }
            }

            for (VertMergeState vmci : listCellInfo)
                vmci.release();
        }

    }
}
