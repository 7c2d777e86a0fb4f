/*
 * Fills a template document with data and builds a new output document from it. The static process
 * method makes a TagProcessor for one document, calls each template element's accept with it as
 * the ExpandContext, and ends with finish, postProcess and cleanup. visit, this class's
 * ExpandContext callback, sends plain elements to processElement, which copies them into the
 * output DocBody, and hands tags that pass its skip checks to processTag; processTag2 routes each
 * tag type to a handler for loops, ifs, switches, outs, imports, links, charts, bitmaps and
 * barcodes. The handlers share the datasource registry (whose node stack gives every query its
 * context), the ElementBuildState tag stack, the DocumentPosition used in error reports and the
 * data-writer XML stack. Loops and skipped sections call accept again on sub-iterators, so visit
 * is re-entered recursively and the iterator it returns tells the caller where to continue.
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
import net.evsavo.engine.ExpandContext;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.StringUtils;
import net.evsavo.util.TextFormatter;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.ElementBuildState;
import net.evsavo.xmlreport.xsnv.ListTrackingState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.commons.lang3.StringEscapeUtils;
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
import java.util.Iterator;
import java.util.ListIterator;
import net.evsavo.chart.chartml.ChartBuilder;
import net.evsavo.chart.datasource.IChartDataSet;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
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
import com.itextpdf.text.BadElementException;
import java.util.Date;
import net.evsavo.chart.ChartMLBuilder;
import net.evsavo.chart.ChartMLImpl;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.ChartMLDefinition;
import net.evsavo.chart.datasource.IGraphDataSet;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.DrawingSize;
import net.evsavo.document.element.drawing.PictAnchor;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.util.Pair;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.TextFormat;
import net.evsavo.util.datetime.EvsavoDateTime;
import net.evsavo.util.number.NumberParser;
import net.evsavo.xmlreport.xsnv.FormatState;
import net.evsavo.xmlreport.xsnv.format.FormatProcessor;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.UrlEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.PathUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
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
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.xmlreport.xsnv.SwitchEntry;
import java.util.ArrayDeque;
import java.util.Deque;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementPsuedoEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImportErrorLog;
import net.evsavo.xmlreport.xsnv.cells.TableGrid;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.tags.ElseTag;
import net.evsavo.tags.EndIfTag;
import net.evsavo.xmlreport.pagebreak.PageBreakSplitter;
import net.evsavo.xmlreport.xsnv.cells.CellData;
import net.evsavo.xmlreport.xsnv.cells.CellRangeIterator;
import net.evsavo.xmlreport.xsnv.cells.CellWriteState;
import net.evsavo.util.ForEachChecker;
import net.evsavo.xmlreport.xsnv.CellCopier;
import net.evsavo.xmlreport.xsnv.cells.BoundedCellIterator;
import net.evsavo.xmlreport.xsnv.cells.TagPosition;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.util.CharRegions;
import net.evsavo.util.text.TextExpandMode;
import java.util.Hashtable;

/**
 * Holds the state of the report being processed and the logic to walk thru it, processing the tags
 */
public class TagProcessor implements ExpandContext {
    /**
     * log.
     */
    private static final Logger log = Logger.getLogger(TagProcessor.class);

    /**
     * Default for the inline flag given to importDocument when an out or import tag that brings in
     * a document has no inline attribute.
     */
    private static boolean defaultInline = false;

    /**
     * Filled lazily by findAccessProvider from AccessProviderFactory.providers() on first use,
     * then reused for every later connection-string lookup made by this processor.
     */
    private List<BaseAccessProvider> accessProviders = null;

	/**
	 * common API to process report. Can be null.
	 */
	private ProcessReportAPI processApi;

	/**
	 * base values for report.
	 */
	private final ReportProperties properties;

	/**
	 * Chart builder.
	 */
	private net.evsavo.chart.chartml.ChartBuilder chartBuilder = new net.evsavo.chart.chartml.ChartBuilder();

	/**
	 * Set by processEndTag (through isDeleteRowScope) and by markDeleteRow when a delete-row end
	 * or a skipped delete-row if happens inside a table. While true, the next row element added
	 * marks the previous last row of the inner table for removal if it is empty, and the flag is
	 * cleared again.
	 */
	private boolean atEndOfForEach;

	/**
	 * True while processTableRow is skipping template cells after an if that evaluated false
	 * inside a table grid. Cleared at the matching end-if or else, and reset from the enclosing
	 * list state by processEndTag. While set, cells are neither copied nor processed and the
	 * destination position does not move.
	 */
	private boolean ifSkipping = false;

	/**
	 * True in processTableRow from a case tag until the next end-switch tag; while set, template
	 * cells are not copied and their content is not processed.
	 */
	private boolean caseSkipping = false;

	/**
	 * Slide markup counter for presentation slide breaks in processForEach: raised each time an
	 * iteration starts a new slide section and lowered again when the table left behind turned out
	 * empty.
	 */
	private int depth = 0;

	/**
	 * Decides whether a failing tag is ignored or rethrown and collects verify warnings and
	 * issues. The public constructor replaces it with the handler passed in when that is non-null,
	 * and a nested processor uses its caller's handler.
	 */
	private ErrorHandler errorHandler = new ErrorHandler();

	/**
	 * The if tag whose false section processBodyUntilEnd is skipping; set there and cleared at the
	 * matching end or by applySkippedCellFormat. While non-null, expandTableForEach neither moves
	 * the destination position nor copies or processes cells, except for handling end-if tags of
	 * the same level.
	 */
	private BaseTag lastTag;

	/**
	 * Destination column of the cell where skipped output began inside a table for-each, or -1
	 * when none; paired with aCount as the row. applySkippedCellFormat uses the pair and resets
	 * both.
	 */
	private int pendingIndex;

	/**
	 * Destination row paired with pendingIndex. applySkippedCellFormat applies the format only
	 * when it equals the current destination row, then sets it to -1.
	 */
	private int aCount;

    /**
     * Mode to insert text (ignore newlines, trim whitespace, line break, or new paragraph).
     */
    private TextExpandMode textMode;

    /**
     * the given defaults, read from the report properties
     */
    private boolean defaultUseParentFormat;
    /**
     * Pixels per inch used when rendering barcodes. Starts at 96, but every constructor overwrites
     * it from the default.image.dpi report property.
     */
    private int defaultDpi = 96;

    /**
     * Read once from the system properties. When true, toNodeExpression leaves value, evaluate and
     * test attributes alone and moves select expressions into the tag node instead, prefixed with
     * '!' for non-node queries.
     */
    private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");

	/**
	 * Every iterator opened through openIterator; closeIterator removes it again. closeIterators
	 * drains whatever a failure or an early return left here so datasource resources get released.
	 */
	private List<DataSourceIterator> openIterators = new ArrayList<>();

	/**
	 * Copies template cell content and merge state into destination cells during table for-each
	 * expansion. It is reset after a cell that holds both the for-each and its end, and told of
	 * each new row in row order.
	 */
	private final net.evsavo.xmlreport.xsnv.CellCopier cellCopier = new net.evsavo.xmlreport.xsnv.CellCopier();

	/**
	 * Nesting counter raised by onBegin and lowered by onEnd. While it is above zero,
	 * processForEach calls mergeElementDiff after each processed template element so differing
	 * properties on the written element are marked explicit.
	 */
	public int count = 0;

	/** Registry of the open datasource nodes. */
	public DataSourceRegistry dataSources;

	/** Index of the first node in the registry that belongs to this processor. */
	private int nodeBase;

	/**
	 * The datasources we must apply to this document.
	 */
	private Map<String, DataSourceProvider> dataSourceProviders;

	/**
	 * The running report, cast from the ProcessReportAPI given to the constructors. It supplies
	 * parameters, debug and event handlers, timeout checks, data mode, base directory and chart
	 * settings.
	 */
	private ProcessReport report;

	/**
	 * Usage counters (tags, datasources, charts, template imports) raised as processing goes on. A
	 * nested processor shares its caller's instance, so counts add up across imported documents.
	 */
	private ProcessReport.PhoneHomeStats phoneHomeStats;

	/**
	 * The locale used for this report.
	 */
	private Locale locale;

	/**
	 * The document being built.
	 */
	private Document document;

	/**
	 * The header of the document (also get to from document, but convenient to keep here as well).
	 */
	private DocHeader docHeader;

	/**
	 * The body of the document.
	 */
	private DocBody body;

	/**
	 * Level of the tag being processed.
	 */
	public int currentLevel = 0;

	/**
	 * Replacement doclets matched by guid. Only the UDT constructor sets it. While non-null,
	 * processElement routes each element through insertUdtDoclet and visit passes every datasource
	 * tag through without running it.
	 */
	UdtUpdate[] udtUpdates;

	/**
	 * When true, insertUdtDoclet adds the guid of each UDT bookmark and UDT content control it
	 * meets to guids.
	 */
	private boolean collectingGuids = false;

	/**
	 * Guids gathered for getUdtGuids, in the order they are met. Bookmark guids are the raw mark
	 * names, recorded before they are turned into hyphenated form.
	 */
	private ArrayList<String> guids;

	/**
	 * The debugging command passed in from the debug handler.
	 */
	public DebugCommand debugCommand;

	/**
	 * Tag reported to the debug handler when an exception is hit. visit sets it to the current tag
	 * only while a debug handler is attached.
	 */
	private BaseTag debugTag;

	/**
	 * The EvsavoDocument used for communication with the debugger.
	 */
	public EvsavoDocument debugDocument;

	/**
	 * Set by evaluateDisplay: REMOVE_NO once a display check passes, REMOVE_YES when a check fails
	 * and no pass came before it. At the next paragraph start, processElement drops a trailing
	 * empty paragraph when the mode is REMOVE_YES and then resets the mode to REMOVE_NADA.
	 */
	public RemoveMode removeMode;

	/**
	 * Nesting count of open TOC fields. While this or indexDepth is above zero, visit writes tags
	 * out as their own text instead of running them.
	 */
	private int tocDepth = 0;

	/**
	 * Nesting count of open index fields, kept the same way as tocDepth: raised at the field start
	 * and lowered at the matching field end.
	 */
	private int indexDepth = 0;

	/**
	 * The tag being processed, set in visit. acquireMacroState copies its type and attributes into
	 * pooled macro states, and getDataSource attaches it to a missing-datasource error.
	 */
	private BaseTag currentTag;

	/** the section element we are currently running in */
	public ElementSection currentSection;

	/**
	 * The worksheet being written, or null outside spreadsheets. When non-null, shifted cells get
	 * worksheet column widths, processForEach records cell ranges, and addText does not break text
	 * at tabs and newlines.
	 */
	private ElementWorksheet worksheet;

	/**
	 * End element for a _Toc bookmark that was renamed and had no end of its own. processElement
	 * puts it in place of the next _Toc bookmark end it copies, so the end matches the new name,
	 * and then clears it.
	 */
	private ElementMarkEnd markEnd;

	/** keeps track of the last form called */
	private IElementForm currentForm;

	/** These keep track of where we are in the document. */
	private DocumentPosition mainPosition = new DocumentPosition(), endPos = new DocumentPosition(), position = mainPosition;

	/**
	 * Renders Date values in evaluateText before tag formatting, e.g. 2009-03-04T05:06:07.089
	 * style. A SimpleDateFormat instance keeps parse state, so this one is used only by this
	 * processor.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * set at a table start when its last row may hold only an end-for-each; that row is removed at the table end if empty.
     */
    private boolean dropLastRowIfEmpty = false;

	/**
	 * Import info collected when tracking imports or debugging.
	 */
	public List<ImportInfo> importInfos;

	/**
	 * Stack of import info lists for nested imports.
	 */
	public List<List<ImportInfo>> importStacks = new ArrayList<>();

	/** Open bookmark that is closed when processing finishes. */
	private ElementMark bookmarkMark = null;

	/** XML elements of the data writer: the root, then one per datasource. */
	private LinkedList<XmlElement> dataXmlStack;

	/** Number of elements processed between timeout checks. */
	private static int TIMEOUT_CHECK_INTERVAL = 1000;
	/**
	 * Counts visited elements down from TIMEOUT_CHECK_INTERVAL. visit asks the report to check its
	 * timeout when the count is at or below zero and then restarts it, so with the interval at
	 * 1000 the check runs on every 1001st element.
	 */
	private int checkCountdown = TagProcessor.TIMEOUT_CHECK_INTERVAL;

	/**
	 * Stack of open tags, loops and blocks, plus the current paragraph and character state.
	 * Start-tag handlers push onto it, and processEndTag, the loop handlers and the switch
	 * handlers pop from it.
	 */
	public ElementBuildState xsnvState = new ElementBuildState();

	/**
	 * Set when markRowForRemoval marks a row. It tells removeMarkedRows there is a sweep to do,
	 * and removeMarkedRows clears it after sweeping a table.
	 */
	private boolean finished;

	/** The valid/supported document formats for importing docs. */
	private static final String[] DOC_EXTENSIONS = {"docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};

	/** The valid/supported image formats for importing docs. */
	private static final String[] IMAGE_EXTENSIONS = {"bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};

	/**
	 * Pool of reusable MacroState objects: acquireMacroState takes one or builds a new one,
	 * releaseMacroState clears its attributes and pushes it back.
	 */
	private ConcurrentLinkedDeque<MacroState> macroPool = new ConcurrentLinkedDeque<>();

	/**
	 * Updates the datasources in the given document.
	 *
	 * @param caller        the context we are called from, or null if this is the top level document.
	 * @param dataProviders the sources of data to populate the document.
	 * @param src           documents to fill.
	 * @param proc          how we process some stuff (like reading in images).
	 * @return the completed document.
	 */
	public static Document process(ExpandContext caller,
		Map<String, DataSourceProvider> dataProviders, Document src, ProcessReport proc,
		DataSourceIterator batchIterator, Map<String, String> batchParameters,
		ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler)
		throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException,
		TinyException, InvalidImportException {
		if (log.isInfoEnabled())
			log.info(String.format("Data processor: %s", proc.getDataProcessorVersion()));

		// Only the top-level call gives the verifier the datasource names; nested calls have a
		// caller and reuse the handler they are given.
		if (caller == null && errorHandler.isVerifyOn())
			errorHandler.setDataSources(dataProviders.keySet());

		// Builds, for example, "Applying datasources [a=X;b=Y]": every entry ends with ';', and
		// the last character is then overwritten with ']'.
		if (log.isInfoEnabled() && dataProviders != null) {
			StringBuilder buf = new StringBuilder("Applying datasources [");
			for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
				buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
			buf.setCharAt(buf.length() - 1, ']');
			log.info(buf.toString());
		}

        // The template body is verified before processing and the result body after
        // post-processing, at the same checkpoint.
        AssertDocBody.verify(src);

		Document dest = new Document(src.getHeader());
		// A nested call shares the caller's registry, providers and stats; a top-level call builds
		// its own from the provider map and error handler.
		TagProcessor xsnv;
		// if we are already building a document, share the caller's state.
		if (caller != null)
			xsnv = new TagProcessor(caller, dest, proc);
		else
			xsnv = new TagProcessor(dataProviders, dest, proc, phoneHomeStats, errorHandler);

		try {
			IDebugHandler debugHandler = proc.getDebugHandler();

            // update our datasources
			DataSourceNode batchNode = null;
			// In batch mode each call takes one entity from the batch iterator and pushes it as
			// the innermost node under the batch tag's datasource name, so the whole template sees
			// that entity as context. It is popped and closed after the walk.
			if (batchIterator != null) {
				// this usually just moves to the next entity in the datasource
				batchNode = (DataSourceNode) batchIterator.next();

                // add it to the node registry.
                xsnv.dataSources.push(batchNode, batchIterator.getTag().getDatasource());
            }

			// With a debugger attached, the walk starts only after the handler replies to the
			// datasource start, using the first provider in map order; an execute value of 0
			// aborts with DebugException.
			if (debugHandler != null) {
				xsnv.debugDocument = new EvsavoDocument(src);

				// this uses only the first datasource.
				DataSourceProvider firstProvider = (DataSourceProvider) dataProviders.values().iterator().next();

				xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable
					.factory(proc.getParameters())), null, xsnv.debugDocument, null);
				if (xsnv.debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			try {
				// Main walk. The iterator returned from accept can differ from li, e.g. one
				// positioned at the end of a loop already expanded, and the walk continues from
				// that one.
				DocIterator li = new DocIterator(src);
				while (li.hasNext()) {
					Element elem = li.nextElement();
					if (errorHandler.isVerifyOn())
						errorHandler.verify(elem);
					DocIterator di = elem.accept(xsnv, li, 0);
					if (di != null)
						li = di;
				}
			} catch (TagException | DataSourceException te) {
				// The failure gets the document position of the tag being processed, the debugger
				// is told, and every node and iterator this processor opened is closed before the
				// exception is rethrown.
				te.setDocPos(xsnv.position);
				if (debugHandler != null)
					debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.debugTag), xsnv.debugDocument,
						new EvsavoDocument(xsnv.document));
				// close the datasourcenodes. This needs to be done to release resources (such as jdbc connections)
				xsnv.closeOnError();
				throw te;
			}

			// Import records collected while tracking imports or debugging are handed to the
			// report.
			if (xsnv.importInfos != null)
				proc.addImportInfo(xsnv.importInfos);

			// Batch parameter values may contain ${...} expressions; each is evaluated as an out
			// select against the batch entity and replaced by its result.
			if (batchNode != null) {
				// update any ${...} expressions that are in the batch parameters
				if (batchParameters != null) {
					for (Map.Entry<String, String> entry : batchParameters.entrySet()) {
						String value = entry.getValue();
						if (StringUtils.isNullOrEmpty(value))
							continue;
						StringBuilder buf = new StringBuilder(value);
						// A resolved expression is replaced and the scan restarts from the same
						// index, so text produced by a substitution is scanned again. An
						// unresolved one stays in place and is skipped by moving index past its
						// '}'. Without a closing '}' scanning stops. E.g. "Dear ${name}" with name
						// Ann becomes "Dear Ann".
						int index = 0;
						while (true) {
							int start = buf.indexOf("${", index);
							if (start == -1)
								break;
							int end = buf.indexOf("}", start);
							if (end == -1)
								break;
							// The expression is prefixed with a quote and XML-escaped so it fits
							// inside the single-quoted select attribute of the out tag built on
							// the next line.
							String query = StringEscapeUtils.escapeXml("\'" + buf.substring(start, end + 1));
							OutTag outTag = (OutTag) BaseTag.factory("<wr:out select='" + query + "'/>", 0, false);
							// get value of input entity
							Object result = batchNode.getOut(outTag, xsnv.dataSources.getNodes(), xsnv.locale, xsnv.acquireMacroState());
							if (result != null)
								buf.replace(start, end + 1, result.toString());
							else
								index = end + 1;
						}
						entry.setValue(buf.toString());
					}
				}
				// back at xml without datasource; remove the batch node from the registry
				xsnv.dataSources.pop();
				// The node is popped from the registry before it is closed, so the registry never
				// holds a closed batch node.
				batchNode.close();
			}
			// finish closes any open bookmark, ends the open tag states and closes the nodes and
			// iterators this processor owns.
			xsnv.finish();

            dest = xsnv.getDocument();
			// The finished document is post-processed and cleaned up before its body is verified
			// and returned.
			dest.postProcess();
			dest.cleanup();

            AssertDocBody.verify(dest);

			return dest;
		} catch (TimeoutException e) {
			// A timeout still releases datasource resources before it propagates.
			xsnv.closeOnError();
			throw e;
		}
	}

	/**
	 * Imports podDocument as a whole document (full stripping) into a new output built on src's
	 * header. The processor has no datasource providers, so any tags it meets are passed through,
	 * not run.
	 */
	public static Document importPod(ProcessReport processReport, Document src, InputStream podDocument,
		boolean useChildStyles) throws IOException, DataSourceException, TagException, TemplateParseException,
		OutputLimitationException, TinyException, InvalidImportException {
		Document dest = new Document(src.getHeader());
		// This constructor sets udtUpdates from its third argument, so null here means no UDT
		// replacement runs.
		TagProcessor xsnv = new TagProcessor(processReport, dest, null);
		DocumentImporter importer = new DocumentImporter(xsnv);

		return importer.importDocument(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
	}

	/**
	 * Entry point for every visited element. It counts down to timeout checks, tracks TOC and
	 * index field nesting, sends plain elements to processElement, and takes tags through the skip
	 * checks, one-time validation, debugger and event-handler hooks to processTag. It returns the
	 * iterator to continue with, which may differ from li.
	 */
	@Override
	public DocIterator visit(Element elem, DocIterator li, int level) throws TagException, DataSourceException,
		IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
		if (checkCountdown-- <= 0) {
			report.checkTimeout();
			checkCountdown = TIMEOUT_CHECK_INTERVAL;
		}

		// Field nesting is updated before the tag test, so a tag inside a TOC or index field
		// already sees the raised depth; a field end looks up its start to know which counter to
		// lower.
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

		// A tag is either the element itself or is carried by an element that implements
		// IElementWithTag.
		BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag) elem : null;
		if (elem instanceof IElementWithTag)
			xmlTag = ((IElementWithTag) elem).getTag();
		if (xmlTag == null)
			return processElement(elem, li);

		if (tocDepth <= 0 && indexDepth <= 0) {
			// Counted only for tags that run, not for tags written as text inside fields.
			phoneHomeStats.numTags++;
			currentTag = xmlTag;

			// save where this error is so if anything throws, we can add it to the exception
			position.pushTagStack(xmlTag);

			// Moves value, evaluate, test or (in classic mode) select into the tag node before the
			// tag's datasource is checked.
			xmlTag = toNodeExpression(xmlTag);
			// True when the tag names a datasource this processor has a provider for.
			boolean presentDatasource = (dataSourceProviders != null) && dataSourceProviders.containsKey(xmlTag.getDatasource());

			// Tags routed to processEndTag (types 2, 3, 4, 22, 25) set the level one below their
			// own; start tags of types 6, 8, 10, 21 and 24 set it to their own. E.g. an end tag at
			// level 3 leaves currentLevel at 2.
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

			// first see if we are in things we can skip.
			switch (xmlTag.getXmlType()) {
				// Type 3 only takes the list-skip check below when currentLevel is 0; at deeper
				// levels it runs normally.
				case 3:
					if (currentLevel > 0)
						break;
					// else fall thru
				case 1:
				case 2:
				case 4:
				case 22:
				case 23:
				case 25: {
					// While the list state is skipping (and the header is not in strict mode),
					// these tags are passed through; every type except 1 and 23 also moves the
					// list state past one item.
					ListTrackingState ts = xsnvState.getListState();
					if (ts != null && ts.isSkipping() && !docHeader.isStrictMode()) {
						if (xmlTag.getXmlType() != 1 && xmlTag.getXmlType() != 23)
							xsnvState.skipListItem();
						position.popTagStack();
						return passThrough(li, elem, true);
					}
					break;
				}
				default:
					// Tags whose datasource has no provider, and every tag while UDT updates run,
					// are copied through unprocessed. Start tags of the loop, if, link, switch and
					// drill-down kinds are still added to the build state so their end tags find
					// an open entry.
					if (udtUpdates == null && presentDatasource)
						break;
					switch (xmlTag.getXmlType()) {
						case 6:
						case 8:
						case 10:
						case 21:
						case 24:
							xsnvState.addTag(xmlTag, true);
							break;
						default:
							break;
					}
					position.popTagStack();
					return passThrough(li, elem, true);
			}

			// Validation and select approval run once per tag object; the flag stops repeated
			// visits inside loops from redoing them.
			if (!xmlTag.isValidated()) {
				getProvider(xmlTag.getDatasource()).validateTag(xmlTag);
				getProvider(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
				xmlTag.setValidated(true);
			}

			if (log.isDebugEnabled())
				log.debug("Applying tag " + TextFormatter.forLog(xmlTag.safeToText()));
			docHeader.setHasTags(true);

			// A breakpoint fires when stepping (execute 1), when the handler is paused, or in run
			// mode (execute 2) when the tag's id attribute is one of the breakpoint guids. The
			// handler's reply replaces debugCommand, and an execute value of 0 aborts.
			if (report.getDebugHandler() != null) {
				debugTag = currentTag;
				Assertions.check(report.getDebugHandler().isPaused());
				boolean breakpoint = debugCommand.getExecute() == 1 || report.getDebugHandler().isPaused();
				if (!breakpoint && debugCommand.getBreakpointGuids() != null && debugCommand.getExecute() == 2) {
					for (int ind = 0; ind < debugCommand.getBreakpointGuids().length; ind++) {
						if (debugCommand.getBreakpointGuids()[ind].equals(currentTag.getAttribute("id"))) {
							breakpoint = true;
							break;
						}
					}
				}
				if (breakpoint) {
					Assertions.check(importStacks.size() != 0);
					String[] importStack = buildImportStack(importStacks.size() == 0);
					debugCommand = report.getDebugHandler()
						.datasourceBreakpointHit(dataSources.getNode(xmlTag.getDatasource()).getDatasourceState(dataSources.getNodes()),
						importStack, new EvsavoDocument.Tag(currentTag), debugDocument, new EvsavoDocument(document));
					if (debugCommand.getExecute() == 0)
						throw new DebugException(0);
				}
			}

			// An event handler may replace the tag's attributes wholesale. The returned map is
			// copied first so clearing the tag's attribute map cannot also empty the returned map
			// if both are the same object.
			if (report.getEventHandler() != null) {
				Map map = report.getEventHandler().processTag(xmlTag.getXmlType(), xmlTag.getAttributes());
				if (map != null) {
					Map tmp = new HashMap<>();
					tmp.putAll(map);
					xmlTag.getAttributes().clear();
					xmlTag.getAttributes().putAll(tmp);
				}
			}

			DocIterator di;
			// Failures get the full tag text attached; TinyException becomes a DataSourceException
			// and IllegalArgumentException a TemplateParseException.
			try {
				di = processTag(elem, li, level, xmlTag);
			} catch (TagException | DataSourceException | TemplateParseException | OutputLimitationException e) {
				e.setFullTag(xmlTag.safeToText());
				throw e;
			} catch (TinyException e) {
				throw new DataSourceException(e.getMessage(), e, 0);
			} catch (IllegalArgumentException ex) {
				throw new TemplateParseException(ex.getMessage(), ex, 5);
			}

			position.popTagStack();
			// A form element pairs only with the tag that directly follows it, so the remembered
			// form is dropped after any tag.
			currentForm = null;
			return di;
		}

		// inside a TOC or index field the tag is output as plain text.
		elem = new ElementText(xmlTag.getFullTag());
		// Inside a TOC or index field the tag goes out as plain text through the normal element
		// path.
		return processElement(elem, li);
	}

	/**
	 * Closes any open bookmark, then closes the open datasource nodes and iterators.
	 *
	 * @throws DataSourceException passed on from called methods
	 * @throws TagException        passed on from called methods
	 * @throws IOException         passed on from called methods
	 */
	@Override
	public void finish() throws TagException, DataSourceException, OutputLimitationException,
		IOException, TemplateParseException, InvalidImportException {
		// A bookmark that processBookmark opened and no later element closed is ended here.
		if (bookmarkMark != null) {
			passThrough(null, new ElementMarkEnd(bookmarkMark), true);
			bookmarkMark = null;
		}

		// Ends every tag, loop and block state still open.
		xsnvState.finishAll();

		closeAll();

		if (log.isDebugEnabled())
			log.debug("Successfully completed applying datasource to document " + docHeader.getDocName());
	}

	/**
	 * Cleanup on the failure path: errors from closing are only logged, so the exception that
	 * caused the cleanup is the one that propagates.
	 */
	private void closeOnError() {
		// datasources can throw exceptions on close -- only log them at this point.
		try {
			closeAll();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Nodes are closed before iterators.
	 */
	private void closeAll() throws DataSourceException {
		closeNodes();
		closeIterators();
	}

	/**
	 * Closes registry entries from the top down to nodeBase. A nested processor sets nodeBase to
	 * the registry size when it is built, so the caller's nodes stay open for the caller; the
	 * top-level processor has nodeBase 0 and closes everything, root nodes included.
	 */
	private void closeNodes() throws DataSourceException {
		// start with the last one, down to the first one of this processor.
		for (int i = dataSources.size() - 1; i >= nodeBase; i--) {
			dataSources.get(i).close();
		}
	}

	/**
	 * Always closes the first open iterator; closeIterator removes it, so each pass shortens the
	 * list by one.
	 */
	private void closeIterators() throws DataSourceException {
		while (openIterators.size() > 0)
			closeIterator(openIterators.get(0));
	}

	/**
	 * Close runs before removal, so an iterator whose close throws stays in openIterators.
	 */
	private void closeIterator(DataSourceIterator iterator) throws DataSourceException {
		iterator.close();
		openIterators.remove(iterator);
	}

	/**
	 * Opens an iterator for the for-each over topNode with the whole node stack as context, and
	 * records it so closeAll can release it if processing fails.
	 */
	private DataSourceIterator openIterator(ForEachTag forEachTag, DataSourceNode topNode,
		DataSourceRegistry nodeStack) throws DataSourceException {
		DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack.getNodes());
		openIterators.add(iterator);
		return iterator;
	}

	/**
	 * Callers must hand the state back with releaseMacroState.
	 */
	public MacroState acquireMacroState() {
		// With an empty pool a new state is built from the current tag and the report's event
		// handler.
		if (macroPool.size() == 0)
			return new MacroState(currentTag, report.getEventHandler());
		// we need to update this as we are mutable
		MacroState wms = macroPool.pop();
		// A pooled state may still hold another tag's type, so it gets the current tag's type and
		// attributes; with no current tag its type is set to 0.
		if (currentTag != null) {
			wms.setTagType(currentTag.getXmlType());
			wms.setAttributes(currentTag.getAttributes());
		} else {
			Assertions.fail();
			wms.setTagType(0);
		}
		return wms;
	}

	public void releaseMacroState(MacroState macroState) {
		// The attribute reference is cleared before pooling so an idle state does not keep a tag's
		// attribute map.
		macroState.setAttributes((Map) null);
		macroPool.push(macroState);
	}

	/**
	 * Bare processor with default properties and an empty document; it sets up no datasources,
	 * registry, report or locale.
	 */
	protected TagProcessor() {
		properties = new ReportProperties();
		document = new Document();
		docHeader = document.getHeader();
		body = new DocBody(document);
		cache = createCache();
		defaultUseParentFormat = readUseParentFormat();
		defaultDpi = properties.getInt("default.image.dpi");
	}

	/**
	 * Top-level processor. It registers each provider's root node in a new registry under its
	 * name, adds to the usage stats and, when the report has a data mode, starts the data XML
	 * stack with the writer's root and one child per datasource.
	 */
	protected TagProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReportAPI proc,
		ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {
		processApi = proc;
		properties = proc.getProperties();
		dataSourceProviders = dataProviders;
		cache = createCache();
		defaultUseParentFormat = readUseParentFormat();
		defaultDpi = properties.getInt("default.image.dpi");
		this.phoneHomeStats = phoneHomeStats;
		// Datasource names are appended with a ';' after each, e.g. "a;b;".
		phoneHomeStats.numDatasources += dataProviders.size();
		for (DataSourceProvider provider : dataProviders.values())
			phoneHomeStats.datasourceNames = phoneHomeStats.datasourceNames + provider.getDatasourceName() + ';';
		dataSources = new DataSourceRegistry();
		for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
			dataSources.push(entry.getValue().getRootNode(), entry.getKey());
		// Every constructor that takes a ProcessReportAPI starts removeMode at REMOVE_NADA.
		removeMode = RemoveMode.REMOVE_NADA;
		document = destDoc;
		docHeader = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport) proc;
		initLocale(proc, destDoc);
		// Import records are kept only when the report tracks imports or a debugger is attached;
		// elsewhere importInfos stays null.
		if (proc.isTrackImports() || report.getDebugHandler() != null)
			importInfos = new ArrayList<>();
		// The build state starts inactive and the current section is the destination's first
		// section.
		xsnvState.setActive(false);
		currentSection = destDoc.getHeader().getFirstSection();
		try {
			if (proc.getDataMode() != 0) {
				dataXmlStack = new LinkedList<>();
				dataXmlStack.add(((ProcessReport) proc).getDataWriter().getRootElement());
				for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
					// Datasource names become safe XML element names; one that ends up empty is
					// called "datasource". The last child added is the element that
					// createDataElement writes under.
					String name = StringUtils.makeSafeElementName(entry.getKey());
					if (name.length() == 0)
						name = "datasource";
					XmlElement elemDatasource = ((ProcessReport) proc).getDataWriter().getRootElement().addElement(name);
					dataXmlStack.add(elemDatasource);
				}
			}
		} catch (TinyException e) {
			throw new DataSourceException(e.getMessage(), e, 0);
		}
		// A null handler keeps the one built with the field.
		if (errorHandler != null)
			this.errorHandler = errorHandler;
	}

	/**
	 * Nested processor for documents handled inside another one, such as embedded objects. It
	 * shares the caller's providers, stats, registry and error handler but builds into its own
	 * destination document.
	 */
	private TagProcessor(ExpandContext caller, Document destDoc, ProcessReportAPI proc) {
		processApi = proc;
		properties = proc.getProperties();
		document = destDoc;
		cache = createCache();
		defaultUseParentFormat = readUseParentFormat();
		defaultDpi = properties.getInt("default.image.dpi");
		docHeader = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport) proc;
		TagProcessor src = (TagProcessor) caller;
		// The caller is cast to TagProcessor, so only a TagProcessor can be a caller.
		dataSourceProviders = src.dataSourceProviders;
		phoneHomeStats = src.phoneHomeStats;
		dataSources = src.dataSources;
		// Nodes already open belong to the caller and are left for it to close.
		nodeBase = dataSources.size();
		errorHandler = src.errorHandler;
		removeMode = RemoveMode.REMOVE_NADA;
		initLocale(proc, destDoc);
		if (proc.isTrackImports() || report.getDebugHandler() != null)
			importInfos = new ArrayList<>();
		xsnvState.setActive(false);
		currentSection = destDoc.getHeader().getFirstSection();
	}

	/**
	 * Processor for UDT updates and guid collection: an empty provider map and a fresh registry,
	 * so every datasource tag is passed through.
	 */
	private TagProcessor(ProcessReportAPI proc, Document destDoc, UdtUpdate[] udts) {
		properties = proc.getProperties();
		dataSourceProviders = new HashMap<>();
		phoneHomeStats = new ProcessReport.PhoneHomeStats();
		udtUpdates = udts;
		removeMode = RemoveMode.REMOVE_NADA;
		cache = createCache();
		defaultUseParentFormat = readUseParentFormat();
		defaultDpi = properties.getInt("default.image.dpi");
		document = destDoc;
		docHeader = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport) proc;
		initLocale(proc, destDoc);
		dataSources = new DataSourceRegistry();
		xsnvState.setActive(false);
		currentSection = destDoc.getHeader().getFirstSection();
	}

	/**
	 * Sets the locale from the process report, else from the document, else the default locale.
	 */
	private void initLocale(ProcessReportAPI proc, Document doc) {
		// Only a null proc falls back to the document's language; a report that returns no locale
		// goes straight to the JVM default.
		if (proc != null)
			locale = proc.getLocale();
		else if (doc != null)
			locale = doc.getHeader().getSettings().getLanguage().getLocale();
		if (locale == null)
			locale = Locale.getDefault();
		if (log.isDebugEnabled())
			log.debug("Using locale " + locale);
	}

	/**
	 * One grid-column slot in CellMergeTracker.trackTable: the cell whose vertical merge runs down
	 * that column and the row it started on.
	 */
	private static class VertCell {
		ElementCell cell;
		int rowIndex;

		/**
		 * constructor
		 *
		 * @param firstVertParent the cell
		 * @param firstVertRowIndex and it's rowindex
		 */
		public VertCell(ElementCell firstVertParent, int firstVertRowIndex) {
			cell = firstVertParent;
			rowIndex = firstVertRowIndex;
		}

		public boolean hasCell() {
			return cell != null;
		}

        /**
         * Empties the slot. A start cell whose merge count is still below 2 loses its merge state
         * first, since a merge of one cell joins nothing.
         */
        public void release() {
            if (cell != null && cell.getVertMergeCount() < 2) {
                //do not keep if there is nothing to link to.
                cell.clearVertMerge();
            }
            cell = null;
        }

	}

    /**
     * Start and end of the current table in the body.
     */
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        /**
         * Both indexes stay -1 when the body has no current table; otherwise they come from the
         * body for that table's nesting level.
         */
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
	 * Just a pair of objects to make the parameters and returns simpler.
	 */
	private static class ParaCharPair {
		/**
		 * Either field may be null when findStart finds no paragraph or the paragraph has no char
		 * run.
		 */
		ElementPara para = null;
		ElementChar ch = null;
	}

    /**
     * Link state of the current build-state entry: LINK_GOOD once an ElementLink was written, so
     * processEndTag closes it; LINK_EMPTY when the link value was empty and nothing was written;
     * LINK_NONE outside a link.
     */
    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY;

        /**
         * Returns the constants in declaration order as a fresh array.
         */
        public static LinkState[] copyValues() { return values().clone(); }

        /**
         * Throws IllegalArgumentException when name is not exactly the name of a constant.
         */
        public static LinkState fromName(String name) { return Enum.valueOf(LinkState.class, name); }
    }

    /**
     * Values kept in removeMode; see that field for when each is set and used.
     */
    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES;

        public static RemoveMode[] copyValues() { return values().clone(); }

        public static RemoveMode fromName(String name) { return Enum.valueOf(RemoveMode.class, name); }
    }


    protected void setHeader(DocHeader header)
    {
        docHeader = header;
    }
    /**
     * Walks the whole template with the UDT processor and an empty update list only to collect the
     * guids of UDT bookmarks and content controls. No update can match, so nothing is imported.
     */
    public static List<String> getUdtGuids(ProcessReportAPI proc, Document src) throws DataSourceException, IOException,
            TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        Document dest = new Document(src.getSettings());
        // An empty array, not null, keeps udtUpdates set so insertUdtDoclet is called for every
        // element and every datasource tag is passed through.
        TagProcessor xsnv = new TagProcessor(proc, dest, new UdtUpdate[0]);
        xsnv.collectingGuids = true;
        xsnv.guids = new ArrayList<>();
        // walk the whole template so every UDT guid is collected
        for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
            DocIterator di = li.nextElement().accept(xsnv, li, 0);
            if (di != null)
                li = di;
        }
        xsnv.finish();
        return xsnv.guids;
    }
    public ProcessReport getReport2() {return report;}
    protected void setReport(ProcessReport proc)
    {
        report = proc;
    }
    protected void setCurrentTag(BaseTag tag)
    {
        currentTag = tag;
    }
    protected void setLocale(Locale locale)
    {
        this.locale = locale;
    }
    /**
     * For tag types 8, 9, 10, 12 and 14, moves the expression into the tag's node: a value becomes
     * a quoted literal, evaluate or test an expression starting with '='. In classic-select mode
     * value, evaluate and test are left alone, and a select is moved only there, prefixed with '!'
     * when the provider reports a non-node query mode. The tag is changed in place, so a second
     * call finds the attribute gone.
     */
    private BaseTag toNodeExpression(BaseTag xmlTag) throws DataSourceException {
        boolean testSelectToo = classicSelect;
        switch (xmlTag.getXmlType())
        {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                // Example: value="Total" becomes node 'Total; a value already starting with a
                // quote is kept as it is.
                if (xmlTag.containsAttribute("value") && (!testSelectToo)) { // convert value to string literal
                    String select = xmlTag.getAttribute("value");
                    if (!select.startsWith("'"))
                        select = "'" + select;
                    xmlTag.getAttributes().remove("value");
                    xmlTag.setNode(select);
                    break;
                }
                // Example: test="a > 1" becomes node "=a > 1"; evaluate wins over test when both
                // are present.
                if ((xmlTag.containsAttribute("evaluate") || xmlTag.containsAttribute("test")) && (!testSelectToo)) {
                    String key = xmlTag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String select =  xmlTag.getAttribute(key);
                    if (!select.startsWith("="))
                        select = "=" + select;
                    else
                    {
                        Assertions.unexpected();
                    }

                    xmlTag.getAttributes().remove(key);
                    xmlTag.setNode(select);
                    break;
                }
                // A select or url that is already a literal or an expression is left as an
                // attribute; otherwise only classic mode moves it into the node.
                if (xmlTag.containsAttribute("select") || xmlTag.containsAttribute("url")) {
                    String key = xmlTag.containsAttribute("select") ? "select" : "url";
                    String select =  xmlTag.getAttribute(key);
                    if (select.startsWith("'") || select.startsWith("="))
                        break;
                    if (testSelectToo) {
                        // prefix queries that are not node queries
                        if (getDataSource(xmlTag.getDatasource()).getQueryMode(select, xmlTag) != 0)
                            select = "!" + select;
                        xmlTag.getAttributes().remove("select");
                        xmlTag.setNode(select);
                    }
                    break;
                }
        }
        return xmlTag;
    }
    /**
     * Returns the CellMergeTracker kept as the iterator's user data, creating and storing one on
     * first use so later calls at the same position share it.
     */
    private static CellMergeTracker stateOf(DocIterator iterator)
    {
        Object obj = iterator.getUserData();
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;

        CellMergeTracker vmi = new CellMergeTracker();
        iterator.setUserData(vmi);
        return vmi;
    }
    /**
     * Same as stateOf, but for the user data at the given iterator depth, so a skip can reach the
     * tracker of an outer table.
     */
    private static CellMergeTracker stateAt(DocIterator iterator, int depth) {
        Object obj = iterator.getUserDataAt(depth);
        if (obj instanceof CellMergeTracker)
            return (CellMergeTracker) obj;

        iterator.setUserDataAt(depth, new CellMergeTracker());
        return (CellMergeTracker) iterator.getUserDataAt(depth);
    }
    /**
     * Handles a non-tag element: runs UDT replacement while active, ends a pending bookmark,
     * updates the DocumentPosition counters used in error reports, settles removeMode at a
     * paragraph start and appends the element through appendElement.
     */
    private DocIterator processElement(Element elem, DocIterator li) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {

        if (udtUpdates != null)
            elem = insertUdtDoclet(elem, li);

        // A bookmark from processBookmark spans only the char runs and text right after it (types
        // 3 and 9); the first other element ends it.
        if ((bookmarkMark != null) && (elem.getType() != 3) && (elem.getType() != 9)) {
            li = appendElement(li, new ElementMarkEnd(bookmarkMark), true);
            bookmarkMark = null;
        }

        // Position bookkeeping by element type. Paragraphs (6) and type-1 breaks of break type 1
        // count paragraphs, tables (15) at table level 1 count tables, and cells (2) and type 16
        // step the innermost table position, pushing a table level first when the iterator is
        // deeper.
        switch (elem.getType()) {
            case 1:
                if (((ElementBreak) elem).getBreakType() == 1)
                    position.incrementParaNumber();
                break;

            case 6:
                position.incrementParaNumber();
                break;

            case 15:
                if (li.getTableLevel() == 1)
                    position.incrementTableNumber();
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();

                // Each table gets a fresh merge tracker on the iterator, shared by its cells
                // through stateOf.
                li.setUserData(new CellMergeTracker());
                break;

            case 2:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextCell();
                break;

            case 16:
                if (position.getTableDepth() < li.getTableLevel())
                    position.pushTableStack();
                position.getTableOn().nextRow();
                break;

            // At a table end the position leaves the table level; unless the innermost loop began
            // with a type 6 tag, the table's merge tracker is told to link its vertical merges.
            case 17:
                if (position.getTableDepth() >= li.getTableLevel())
                    position.popTableStack();
                if ((xsnvState.getCurrentLoop() == null) || (xsnvState.getCurrentLoop().getStartTag().getXmlType() != 6))
                    stateOf(li).trackTable(body.getElementCount());
                break;

            // A new row starts with no skipped-row change recorded.
            case 18:
                stateOf(li).changed = false;
                break;

            case 20:
                position.incrementSectionNumber();
                currentForm = null;
                break;

            // Header and footer content is counted on the separate endPos, restarted for each one;
            // type 22 switches back to mainPosition.
            case 21:
                endPos.restartHeader();
                position = endPos;
                xsnvState.enterHeader(false);
                currentForm = null;
                break;

            case 22:
                position = mainPosition;
                xsnvState.exitHeader();
                currentForm = null;
                break;

            // Import start and end elements bracket imported content in the position's import
            // stack.
            case 36:
                position.pushImportStack((ElementImportStart) elem);
                break;

            case 37:
                position.popImportStack();
                break;
        }

        if (elem instanceof ElementPara) {
            // A paragraph start settles removeMode: when a display check asked for removal and the
            // body ends with an empty paragraph, that paragraph is removed and the tracked
            // paragraph cleared. The mode then resets for the next tag.
            if ((this.removeMode == RemoveMode.REMOVE_YES) && (!body.getElements().isEmpty()) && (body.getElements().getLast() instanceof ElementPara) && ((ElementPara) body.getElements().getLast()).isEmptyPara()) {
                body.getElements().removeLast(); // drop ending para
                xsnvState.getParaTracker().setLastPara((ElementPara) null); // clear the tracked para
            }
            this.removeMode = RemoveMode.REMOVE_NADA;
        }

        return appendElement(li, elem, true);
    }
    /**
     * When a bookmark named _UDT... or a UDT content control matches an update's guid, writes the
     * element, imports the update's doclet after it and skips the template's own content up to the
     * matching end. Returns the element to continue with: the matching end after a replacement,
     * else elem unchanged.
     */
    private Element insertUdtDoclet(Element elem, DocIterator li) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        byte[] doclet = null;
        ElementMark mark = null;
        ElementContentControl ctrl = null;
        boolean insertInline = true;

        if ((elem instanceof ElementMark) && (((ElementMark) elem).getMarkName().startsWith("_UDT"))) {
            String guid = ((ElementMark) elem).getMarkName();
            if (this.collectingGuids)
                this.guids.add(guid);

            // The last 32 characters of the mark name are made into a hyphenated guid. Inserting
            // at 20, 16, 12 and 8 from the right first keeps earlier offsets valid, giving groups
            // of 8-4-4-4-12: 0123456789abcdef0123456789abcdef becomes
            // 01234567-89ab-cdef-0123-456789abcdef.
            StringBuffer buf = new StringBuffer(guid.substring(guid.length() - 32, guid.length()));
            buf.insert(20, '-');
            buf.insert(16, '-');
            buf.insert(12, '-');
            buf.insert(8, '-');
            guid = buf.toString();
            // Guids are compared without regard to case; the first matching update wins.
            for (UdtUpdate udt : udtUpdates)
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    mark = (ElementMark) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    break;
                }
        }
        else if ((elem instanceof ElementContentControl) && (((ElementContentControl) elem).isUdt())) {
            String guid = ((ElementContentControl) elem).getUdtGuid();
            if (this.collectingGuids)
                this.guids.add(guid);
            for (UdtUpdate udt : udtUpdates)
                if (udt.getGuid().compareToIgnoreCase(guid) == 0) {
                    ctrl = (ElementContentControl) elem;
                    doclet = ((UdtUpdate.Doclet) udt).getFile();
                    // Only content controls of type 2 get the inline strip mode; others keep their
                    // content's leading paragraph.
                    insertInline = ctrl.getControlType() == 2;
                    break;
                }
        }
        if (doclet != null) {
            UdtUpdate[] saveUdts = this.udtUpdates;
            this.udtUpdates = null; // don't search for updates on the update doclet itself
            // The start element is written first so the imported content lands inside it.
            appendElement(li, elem, true);
            ByteArrayInputStream file = new ByteArrayInputStream(doclet);
            // Inline insertion strips a single leading paragraph from the doclet, otherwise
            // nothing is stripped; a type-2 content control then switches to full stripping.
            ImportTag.StripMode stripMode = insertInline ? ImportTag.StripMode.SINGLE_LEADING_PARA : ImportTag.StripMode.NOTHING;
            // content controls of type 2 use the full strip mode
            if (elem instanceof ElementContentControl)
            {
                ElementContentControl c = (ElementContentControl) elem;
                if (c.getControlType() == 2)
                    stripMode = ImportTag.StripMode.FULL;
            }
               
            DocumentImporter podImporter = new DocumentImporter(this);
            podImporter.importTemplate(li, file, null, stripMode, null, null, true, false, false, false);
            file.close();
            // The template's old content is skipped up to the matching end, which is returned and
            // then handled by the caller like any other element, closing the bookmark or control.
            if (mark != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if ((elem instanceof ElementMarkEnd) && (((ElementMarkEnd) elem).matchesMark(mark)))
                        break;
                }
            }
            else if (ctrl != null) {
                while (li.hasNext()) {
                    elem = li.nextElement();
                    if ((elem instanceof ElementContentControlEnd) && (((ElementContentControlEnd) elem).matchesControl(ctrl)))
                        break;
                }
            }
            // Any nesting the iterator still has beyond the body's depth is stepped through as
            // well.
            while ((li.getDepth() > body.getNestingDepth()) && li.hasNext()) {
                li.nextElement();
            }
            // The saved updates come back only after the doclet is done, so content inside the
            // doclet is never searched for updates.
            this.udtUpdates = saveUdts;
        }
        return elem;
    }
    /**
     * Routes a tag by its xml type to its handler. Form fields get special handling when the form
     * remembered from the element just before has the tag's nickname: a drop-down is filled by a
     * for-each, a check box by an if, a text field by an out. A DataSourceException of subtype 2
     * becomes a verify warning while verification is on.
     */
    private DocIterator processTag2(Element elem, DocIterator li, int level, BaseTag xmlTag) throws TagException, InvalidImportException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, IllegalArgumentException {
        try {
            switch (xmlTag.getXmlType()) {
                case 1:
                    return processGenericTag(li, xmlTag);

                case 6:
                    ForEachTag forTag = (ForEachTag) xmlTag;
                    // Drop-down filling: for each node the loop body's tags run with their output
                    // collected at the end of the body, and each iteration's output becomes one
                    // list item.
                    if (currentForm instanceof IElementFormDropDown) {
                        IElementFormDropDown formList = (IElementFormDropDown) currentForm;
                        if (formList.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            // A break element marks where item output begins, so the backward scan
                            // below knows where to stop.
                            body.addElement(new ElementBreak(1));
                            List<String> items = new ArrayList<String>();

                            DataSourceIterator itNode = openIterator(forTag, dataSources.getProvider(xmlTag.getDataSourceName()), dataSources);
                            xsnvState.pushLoop(forTag, false, false);
                            int levelWhile = forTag.getLevel();
                            while (itNode.hasNext()) {
                                DataSourceNode node = (DataSourceNode) itNode.next();
                                // The node is bound under the tag's datasource name so the body's
                                // tags query it.
                                dataSources.pushNode(node, xmlTag.getDatasource());

                                DocIterator liSub = li.getSubIterator();
                                while ((liSub != null) && liSub.hasNext()) {
                                    Element newElem = liSub.nextElement();
                                    // Only tags in the loop body run; plain elements are not
                                    // copied, so only tag output reaches the body.
                                    if (newElem instanceof BaseTag)
                                        liSub = newElem.accept(this, liSub, levelWhile);
                                }
                                dataSources.popNode();

                                node.close();
                                StringBuffer buf = new StringBuffer();
                                Assertions.unexpected();
                                // Text is prepended as elements are removed from the end, so the
                                // item keeps output order: outputs "Red" then "dish" give
                                // "Reddish". Empty items are dropped.
                                while (body.getElements().size() > 0) {
                                    Element elemOn = body.getLastElement();
                                    if (elemOn instanceof ElementBreak)
                                        break;
                                    if (elemOn instanceof ElementText)
                                        buf.insert(0, ((ElementText) elemOn).getText());
                                    body.removeLastElement();
                                }
                                if (buf.length() > 0)
                                    items.add(buf.toString());
                            }
                            xsnvState.popLoop();
                            closeIterator(itNode);
                            // Removes the marker break left after the last item.
                            body.removeLastElement(); // drop the trailing element
                            // The template is then skipped to the loop's end tag (type 2 at the
                            // loop's level) and the body positioned there.
                            formList.setItems(items.toArray(new String[items.size()]));
                            // skip to the matching end tag
                            while (li.hasNext()) {
                                Element tst = li.nextElement();
                                xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                                if (tst instanceof IElementWithTag)
                                    xmlTag = ((IElementWithTag) tst).getTag();
                                if ((xmlTag != null) && (xmlTag.getXmlType() == 2) &&
                                        (xmlTag.getLevel() == levelWhile)) {
                                    body.setIterator(li);
                                    itNode.close();
                                    return li;
                                }
                            }
                            Assertions.unexpected();
                            return li;
                        }
                    }

                    return processForEach(li, forTag);

                case 8:
                    if (currentForm instanceof IElementFormCheckBox) {
                        IElementFormCheckBox formCheckBox = (IElementFormCheckBox) currentForm;
                        if (formCheckBox.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            MacroState wms = acquireMacroState();
                            // The check box takes the if condition's value; the if body is
                            // skipped, not written.
                            boolean check = dataSources.getProvider(xmlTag.getDatasource()).isIf ((IfTag) xmlTag, dataSources.getNodeStack(), wms);
                            releaseMacroState(wms);
                            // Go through until <end>
                            li = processBodyUntilEnd(xmlTag, li, false);
                            formCheckBox.setChecked(check);
                            return li;
                        }
                    }
                    return processIf(li, (IfTag) xmlTag);

                case 9:
                    return processImport2(li, (ImportTag) xmlTag);

                case 10:
                    return processLink(li, (LinkTag) xmlTag);

                case 11:
                    return processQuery(li, (QueryTag) xmlTag);

                case 12:
                    // Text form: the out value becomes the form's value. If processOut appended to
                    // existing trailing text, the new part is split off, e.g. "Name: " plus "Bob"
                    // gives value "Bob" and restores "Name: "; otherwise the whole new text
                    // element is the value and is removed from the body.
                    if (currentForm instanceof IElementFormText) {
                        IElementFormText formText = (IElementFormText) currentForm;
                        if (formText.getFormName().equals(xmlTag.getAttribute("nickname"))) {
                            Assertions.unexpected();
                            String finalText = "";
                            Element endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText)
                                finalText = ((ElementText) endElem).getText();
                            li = processOut(li, (OutTag) xmlTag);
                            endElem = body.getElements().getLast();
                            if (endElem instanceof ElementText) {
                                ElementText endText = (ElementText) endElem;
                                if ((finalText.length() > 0) && (endText.getText().startsWith(finalText))) {
                                    ((IElementFormText) currentForm).setValue(endText.getText().substring(finalText.length()));
                                    endText.setText(endText.getText().substring(0, finalText.length()));
                                } else {
                                    ((IElementFormText) currentForm).setValue(endText.getText());
                                    body.getElements().removeLast();
                                }
                            } else {
                                Assertions.unexpected();
                            }
                            return li;
                        }
                    }
                    // Out tags of type BITMAP and BARCODE produce pictures; TEMPLATE,
                    // BASE64_TEMPLATE, HEX_TEMPLATE and any document extension import the returned
                    // stream as a document.
                    if (xmlTag.getAttribute("type").equals("BITMAP")) {
                        return processBitmap(li, (OutTag) xmlTag);
                    } else if (xmlTag.getAttribute("type").equals("BARCODE")) {
                        return processBarcode(li, (OutTag) xmlTag);
                    } else if (((xmlTag.getAttribute("type").equals("TEMPLATE")) || (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) || (xmlTag.getAttribute("type").equals("HEX_TEMPLATE"))) ||
                            (isDocExtension(xmlTag.getAttribute("type")))) {
                        try {
                            MacroState wms = acquireMacroState();
                            InputDataContainer dataContainer = dataSources.getProvider(xmlTag.getDatasource()).getOutStream((OutTag) xmlTag, dataSources.getNodeStack(), wms);
                            releaseMacroState(wms);
                            InputStream data = dataContainer.getInputStream();
                            String encoding = dataContainer.getEncoding();

                            if ((xmlTag instanceof OutTag) && (data != null)) {
                                // Encoded templates are read fully and decoded to bytes before
                                // import; a decode failure becomes a TemplateParseException.
                                if (xmlTag.getAttribute("type").equals("BASE64_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = Base64Encoder.decode(encoded);
                                        data = new ByteArrayInputStream(template);
                                    }
                                    catch (Exception e) {
                                        throw new TemplateParseException("Error decoding BASE64_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e, 4);
                                    }
                                } else if (xmlTag.getAttribute("type").equals("HEX_TEMPLATE")) {
                                    try {
                                        byte[] encoded = IOUtils.toByteArray(data);
                                        byte[] template = net.evsavo.env.HexEncoder.decodeHex(encoded);
                                        data = new ByteArrayInputStream(template);
                                    }
                                    catch (Exception e) {
                                        throw new TemplateParseException("Error decoding HEX_TEMPLATE (tag=" + ((OutTag) elem).toTextNoGuid() + ")", e, 4);
                                    }
                                }
                            }
                            // Only emptiness matters for the display check, so a placeholder
                            // stands in for non-empty data.
                            String fakeVal = ((data == null) || (data.available() == 0)) ? null : "fake";

                            // Without a display attribute an empty stream defaults to notEmpty,
                            // which suppresses the import, and a non-empty one to "", which always
                            // imports.
                            String display = xmlTag.containsAttribute("display") ? xmlTag.getAttribute("display") : (fakeVal == null ? "notEmpty" : "");
                            if (evaluateDisplay(display, fakeVal, li, xmlTag.getDatasource()) == null) {
                                createDataElement(xmlTag, (String) null);
                                boolean usepf = xmlTag.containsAttribute("use-parent-format") ? xmlTag.getAttribute("use-parent-format").equals("true") : defaultUseParentFormat;
                                boolean inline = xmlTag.containsAttribute("inline") ? xmlTag.getAttribute("inline").equals("true") : defaultInline;
                                // A condition attribute is applied first with clearContents set,
                                // and then the import keeps the parent format.
                                if (xmlTag.containsAttribute("condition")) {
                                    li = applyConditionalFormatting2(li, (OutTag) xmlTag, "", null, true);
                                    usepf = true;
                                }
                                return importDocument(li, null, data, ImportTag.StripMode.FULL, null, encoding, BaseTag.useChildStyles(xmlTag, properties), usepf, true, inline);
                            }
                            return li;
                        }
                        catch (DataSourceException e) {
                            // The failing tag is attached, and an ignored failure returns without
                            // output.
                            e.setProperties(xmlTag);
                            if (errorHandler.ignore(xmlTag, e))
                                return li;
                            throw e;
                        }
                    }
                    return processOut(li, (OutTag) xmlTag);

                case 14:
                    return processSet(li, (SetTag) xmlTag);

                case 15:
                    return processChart(li, (ChartTag) xmlTag, (elem instanceof ElementChart) ? (ElementChart) elem : null);

                case 24:
                    return processDrillDown(li, (DrillDownTag) xmlTag);

                case 21:
                    return processSwitch(li, (SwitchTag) xmlTag);

                case 23:
                    return processCase(li, (net.evsavo.tags.CaseTag) xmlTag);


                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    return processEndTag(li, xmlTag, level);

                case 26:
                    return processBookmark(li, (BookmarkTag) xmlTag);

                default:
                    throw new TagException(13, "tag type: " + xmlTag.getXmlType(), xmlTag);
            }
        }
        catch (DataSourceException ex)
        {
            // In verify mode, subtype-2 datasource errors are recorded as warnings and the tag is
            // skipped instead of failing the run.
            if (errorHandler.isVerifyOn() && ex.getSubType() == 2) {
                errorHandler.getErrors().add(Issue.newWarning(Issue.Type.VERIFY, xmlTag, ex.getMessage()));
                return li;
            }
            throw ex;
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
    }

    /**
     * Copies an element of the template into the output body and returns the iterator to continue with.
     */
    private DocIterator processElement(DocIterator li, Element elem, boolean handlePrevText) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException {
        // After a list item that asked to join tables, the next table element, if it equals the
        // body's last table, is joined to it instead of starting a new one. The request is cleared
        // either way.
        if (xsnvState.getListTracking() != null && xsnvState.getListTracking().isJoinTable()) {
            xsnvState.getListTracking().setJoinTable(false);
            if (elem.getType() == 15) {
                Element endElem = body.getLastElement();
                if (endElem instanceof ElementTable && elem.equals(endElem)) {
                    ElementTable endTbl = (ElementTable) endElem;

                    body.joinTable(endTbl);

                    return li;
                }
            }
        }

        // Buffered cell text is written before the element so it keeps its place.
        if (handlePrevText)
            flushPendingText();

        switch (elem.getType()) {
            case 2: {
                boolean shiftedCell = false;
                // In a worksheet a cell is shifted when the template cell index differs from the
                // destination row's cell count.
                if (worksheet != null) {
                    shiftedCell = ((li.getCellIndex() != body.getCurrentRow().getNumCells()));
                }

                CellMergeTracker vmInfo = stateOf(li);
                // The source cell's pending entry is dropped before cloning. After skipped rows
                // (changed), a source that starts a vertical merge is re-registered and its copy
                // starts with no merge, and a continuing copy is linked to the first copy recorded
                // for its merge parent.
                vmInfo.forgetCell((ElementCell)elem);
                ElementCell srcCell = (ElementCell)elem;
                elem = cloneCell(li, elem, shiftedCell);

                ElementCell dupCell = (ElementCell) elem;
                if (vmInfo.changed && srcCell.isVertMergeStart()) {
                    vmInfo.registerCell(srcCell);
                    dupCell.clearVertMerge();
                }

                if (dupCell.isVertMergeContinue()) {
                    int srcMergeParentRefId = srcCell.getVertMergeParent().getReferenceId();
                    vmInfo.linkMergedCell(srcMergeParentRefId, dupCell);
                }

                // a shifted cell takes the width of the worksheet columns it now spans
                if (shiftedCell) {
                    // Shifted cells take the summed widths of the worksheet columns they now
                    // cover, e.g. colIndex 2 with colSpan 2 sums columns 2 and 3. Nothing is set
                    // unless endColumn is below the column count.
                    int colIndex = body.getCurrentRow().getColumnIndex(body.getCurrentRow().getNumCells());
                    int endColumn = colIndex + dupCell.getColSpan() ;

                    if (endColumn < worksheet.getNumColumns()) {
                        int twips = 0;
                        for (int ind = colIndex; ind < endColumn; ind++) {
                            if (ind >= worksheet.getNumColumns()) {
                                net.evsavo.env.Assertions.trap();
                                break;
                            }
                            twips += worksheet.getColumnWidth(ind);
                        }

                        dupCell.getProperties().setWidth(null, twips);
                        dupCell.getProperties().setPreferredWidth(twips);
                    }
                }

                // The cell starts with no buffered text.
                xsnvState.getCurrent().clearPendingText();
                break;
            }
            case 3: {
                // skip a char that is already at the end of the current paragraph
                IElementBody bodyOn = body.getCurrentBody();
                // A char run equal to one already at the tail of the current paragraph (type-26
                // elements in between are passed over) is not repeated.
                if (bodyOn instanceof ElementPara) {
                    ElementPara paraOn = (ElementPara) bodyOn;
                    ListBody list = paraOn.getChildren();
                    boolean lookup = true;
                    ListIterator<Element> it = list.listIterator(list.size());
                    while (lookup && it.hasPrevious()) {
                        Element el = it.previous();
                        switch (el.getType()) {
                            case 3:
                                if (el.equals(elem))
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
                // A run whose target was skipped is dropped.
                if (((ElementChar) elem).hasTarget() && isTargetSkipped(((ElementChar) elem).getTarget()))
                    return li;
                // A trailing run with no content after it is replaced by this one, or kept if it
                // is equal.
                Element lastChar = body.getLastElement();
                if (lastChar instanceof ElementChar) {
                    if (lastChar.equals(elem))
                        return li;
                    body.removeLastElement();
                }
                // Outside any container and at body depth below 2 there is nothing to hold a run,
                // so it is dropped.
                if (li.getContainer() == null && body.getDepth() < 2) {
                    net.evsavo.env.Assertions.trap();
                    return li;
                }
                elem = elem.duplicate(1, 0);
                // The copy becomes the current run that later outputs inherit.
                xsnvState.getCurrent().setChar((ElementChar) elem);
                break;
            }
            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.duplicate(1, 0);
                // Form fields remember themselves so the next tag with the same nickname can fill
                // them; a form without a name is not remembered.
                if (elem instanceof IElementForm) {
                    currentForm = (IElementForm)elem;
                    if (currentForm.getFormName() == null || currentForm.getFormName().length() == 0)
                        currentForm = null;
                }
                break;
            case 6: {
                if (log.isDebugEnabled()) {
                    log.debug("Completed paragraph "
                            + xsnvState.getCurrent().getDebugText());
                    xsnvState.getCurrent().clearDebugText();
                }
                elem = elem.duplicate(1, 0);
                xsnvState.getCurrent().setPara((ElementPara) elem);
                // A new paragraph first trims trailing char runs from the current list, keeping at
                // least one element.
                ListBody body = this.body.getCurrentList();
                while (body.size() > 1 && body.lastItem().getType() == 3)
                    body.removeLastItem();

                ElementPara para = (ElementPara) elem;

                // Paragraphs with list properties are registered with the document.
                if (para.getProperties().hasList())
                    document.addListParagraph(para);
                break;
            }
            case 7:
            case 32:
            case 38:
                elem = elem.duplicate(1, 0);
                break;
            case 9: {
                if (log.isDebugEnabled())
                    xsnvState.getCurrent().appendDebugText(((ElementText) elem).getText());
                Element prevText = body.getLastElement();
                // Text right after text is appended to it, so neighbouring outputs merge into one
                // run.
                if (prevText instanceof ElementText) {
                    ((ElementText) prevText).append(((ElementText) elem).getText());
                    return li;
                }
                if (body.isInCell()) {
                    ElementCell cell = body.getCurrentCell();
                    net.evsavo.env.Assertions.trap();
                    // In a cell that has no content and is not a formula, the stored value and
                    // type are cleared so the text is what shows.
                    if (!cell.hasContent(true) && !cell.isFormulaCell()) {
                        cell.setValue((Object) null);
                        cell.setValueType((byte) 0);
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            }
            case 15:
                dropLastRowIfEmpty = false;
                // For HTML or Excel output the table is flagged when its last row has no cells or
                // holds only an end-for-each (as the third body element of the first cell, or in
                // Excel as the second child of its first paragraph).
                if (docHeader.isHtml() || docHeader.isExcel()) {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() > 0) {
                        ElementRow row = table.getLastRow();

                        if (0 == row.getNumCells()) {
                            dropLastRowIfEmpty = true;
                        } else {
                            ListBody cellBody = row.getCell(0).getBody();
                            if (3 == cellBody.size() && cellBody.get(2) instanceof EndForEachTag)
                                dropLastRowIfEmpty = true;
                            else if (docHeader.isExcel() && cellBody.size() > 0 && cellBody.get(0) instanceof ElementPara) {
                                /*
                                * if generating Excel, check for a paragraph holding just the end-for-each
                                **/
                                ElementPara p = (ElementPara) cellBody.get(0);
                                if (p.getChildren().size() == 2 && p.getChildren().get(1) instanceof EndForEachTag)
                                    dropLastRowIfEmpty = true;
                            }
                        }
                    }
                }
                elem = elem.duplicate(1, 0);
                break;
            case 17: {
                ElementTable table;
                // When both the iterator and the body are in a table, the body is unwound until a
                // table is current.
                if (((li.getTable() != null) && (body.getInnerTable() != null))) {
                    while (body.getCurrentTable() == null)
                        body.popBody();
                }
                table = body.getCurrentTable();
                // The flagged last row is removed only if each cell is empty or holds exactly two
                // elements with a paragraph first.
                if (dropLastRowIfEmpty && table.getNumRows() > 0) {
                    ElementRow row = table.getLastRow();
                    for (int cellOn = 0; cellOn < row.getNumCells(); cellOn++) {
                        ListBody cellBody = row.getCell(cellOn).getBody();
                        if (0 == cellBody.size() || (2 == cellBody.size() && cellBody.firstItem() instanceof ElementPara)) {
                            continue;
                        }
                        dropLastRowIfEmpty = false;
                        break;
                    }
                    if (dropLastRowIfEmpty) {
                        table.removeRows(table.getNumRows()-1, 1);
                        dropLastRowIfEmpty = false;
                    }
                }
                break;
            }
            case 19:
                /*
                * evaluate a cell's formula text to its value
                */
                if (docHeader.isHtml()) {
                    // HTML formula cells: text starting with '=' is kept as the formula and
                    // replaced by its evaluated value, e.g. "=1+2" becomes "3". If evaluation
                    // fails, the cell body's last item is removed.
                    ElementCell cellDest = body.getCurrentCell();
                    if (cellDest.isFormulaCell() && cellDest.isHtmlFormula()) {
                        ElementText elemText = (ElementText) ((ElementPara) cellDest.getBody().firstItem()).getChildren().lastItem();

                        StringBuilder text = elemText.getTextBuilder();
                        if (text.length() > 1 && text.charAt(0) == '=') {
                            cellDest.setFormula(elemText.getText());

                            try {
                                elemText.setText(MacroEvaluator.evaluate(text.toString(), null, null, properties).toString());
                            }
                            catch (DataSourceException e) {
                                //wasn't value, leave it
                                cellDest.getBody().removeLastItem();
                            }
                        }
                    }
                }

                xsnvState.getCurrent().clearPendingText();
                break;
            // Sections and worksheets are copied as new elements and become the current section.
            case 20:
                elem = new ElementSection((ElementSection) elem, false);
                currentSection = (ElementSection) elem;
                break;
            case 21: {
                ElementHeader elemHdr = (ElementHeader) elem;
                // The header or footer of that kind in the current section takes this element's
                // body.
                currentSection.getHeaderFooter(elemHdr.getKind()).setBody(elemHdr.getBody());
                break;
            }
            case 23: {
                elem = elem.duplicate(1, 0);
                ElementMark mark = (ElementMark) elem;
                // _Toc bookmarks get new names so repeated TOC targets stay unique; a mark with no
                // end gets a fresh end that replaces the next _Toc bookmark end.
                if (mark.getName().startsWith("_Toc")) {
                    mark.setName(ElementMark.newName());
                    if (mark.getEnd() == null)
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
                currentSection = worksheet = (ElementWorksheet) elem;
                break;
            case 39:
            case 41:
            case 43:
            case 48:
            case 59:
            case 61:
                elem = elem.duplicate(1, 0);
                break;
            case 45:
                // Embedded objects: mode 0 adds the object unchanged, mode 1 copies its data into
                // the output header, other modes import Word objects in .docx output in place and
                // process other objects as reports.
                if (0 == processApi.getModeProcessEmbedded()) {
                    //do nothing
                    break;
                }
                else {
                    ElementObject elemObject = (ElementObject) elem;
                    if (1 == processApi.getModeProcessEmbedded()) {
                        //transfer to new document
                        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
                        // Without embed data the object is copied as it is.
                        if (embedData == null || embedData.getData() == null) {
                            net.evsavo.env.Assertions.trap();
                            elem = elem.duplicate(1, 0);
                            break;
                        }
                        int index = docHeader.addEmbedData(embedData.getName(), embedData.getData(), embedData.getContentType());
                        ElementObject createdObject = new ElementObject(elemObject);
                        createdObject.setEmbedIndex(index);
                        elem = createdObject;
                        break;
                    }

                    // an embedded Word document in a .docx template is imported in place
                    if (elemObject.isWord() && docHeader.isDocx()) {
                        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
                        byte[] data = embedData.getData();
                        boolean haveData = (data != null && data.length > 0);
                        // Only an object with no embedded bytes reads its linked file, and only
                        // when it has a name; otherwise it goes to processEmbeddedObject.
                        if (!haveData) {
                            LoadStream loadStream = null;
                            String filename = embedData.getName();
                            if (haveData || !StringUtils.isNullOrEmpty(embedData.getName())) {
                                if (!haveData) {
                                    // the data is not embedded, but is using a linked external file
                                    String connection;
                                    if (filename.startsWith("file://"))
                                        filename = filename.substring(8);
                                    connection = buildConnectionUrl(new ImportTag(new HashMap<String, String>(), true, true), filename, report.getBaseDirectory());

                                    if (log.isDebugEnabled())
                                        log.debug("read linked embedded file. connection string = " + StringUtils.scrubPassword(connection));
                                    // The access provider is picked from the connection string;
                                    // without one the file cannot be read.
                                    BaseAccessProvider accessProvider = findAccessProvider(connection, report.getBaseDirectory());
                                    // Can't read any remote paths without an accessProvider
                                    if (accessProvider == null) {
                                        throw new DataSourceException("Embedded file uses unsupported connection string " + StringUtils.scrubPassword(connection), 12);
                                    }
                                    loadStream = accessProvider.readImport(connection, report.getBaseDirectory());
                                    data = IOUtils.toByteArray(loadStream.getStream());
                                }
                                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                // The linked document is imported with nothing stripped and the
                                // object itself is not copied.
                                li = importDocument(li, filename, stream, ImportTag.StripMode.NOTHING ,null, null, BaseTag.useChildStyles(null, properties), false, false, false);
                                stream.close();
                                if (loadStream != null)
                                    loadStream.close();
                                return li;
                            }
                        }
                    }

                    elem = processEmbeddedObject(elemObject);
                    elem = elem.duplicate(1, 0);
                }
                break;
            case 46:
                elem = elem.duplicate(1, 0);
                break;
            case 47: {
                // Footnote ids are mapped through the header so references match the output's
                // footnote numbering.
                int id = docHeader.mapFootnoteId(((ElementFootnoteReference)elem).getFootnoteId());
                elem = elem.duplicate(1, 0);
                ((ElementFootnoteReference)elem).setFootnoteId(id);
                break;
            }
            // Type 63 elements are not copied.
            case 63:
                return li;
            default:
                // Other types are duplicated only when more than one datasource node is
                // registered; otherwise the template element itself is added.
                if (dataSources.getCount() > 1)
                    elem = elem.duplicate(1, 0);
        }

        // Blocks inside a table record their column and row in the innermost table.
        if (body.isInTable() && elem instanceof ElementBlock) {
            int tableDepth = body.getTableDepth();
            ((ElementBlock) elem).setTablePosition(new PointInt(body.getColumnIndex(tableDepth), body.getRowIndex(tableDepth)));
        }
        body.add(elem);

        // After adding: a paragraph updates list numbering; a table end sweeps marked rows, drops
        // a table left with no rows and renumbers columns if cells moved; a row notes when its
        // cell count departs from the template row or the table's column count.
        switch (elem.getType()) {
            case 6:
                updateListIndex();
                break;
            case 17:
                ElementTable table = (ElementTable) body.getLastElement();
                removeMarkedRows(table);

                /*
                * hit an end-for-each where loop created empty table - remove the table
                **/
                if (table.getNumRows() == 0) {
                    body.removeLastElement();
                    break;
                }
                if (table.cellsMoved) {
                    //if we had a cell move, walk through the remaining rows and reset column numbers
                    table.resetColumnNumbers();
                }
                break;
            case 18:
                // A row that follows a delete-row end marks the previous last row for removal if
                // it is empty.
                if (atEndOfForEach) {
                    markRowForRemoval(body.getInnerTable().getLastRow());
                    atEndOfForEach = false;
                }
                ElementRow srcRow = li.getRow();
                ElementTable dstInnerTable = body.getInnerTable();
                ElementRow dstRow = dstInnerTable.getLastRow();
                if (srcRow != null && dstRow != null) {
                    int srcNumCells = srcRow.getNumCells();
                    int dstNumCells = dstRow.getNumCells();
                    int dstTrueNumCells = dstRow.getTrueNumCells();
                    int dstNumCols = dstInnerTable.getNumColumns();

                    if (srcNumCells != dstNumCells || dstTrueNumCells != dstNumCols)
                        dstInnerTable.cellsMoved = true;
                }
                // In a worksheet, a row reached while an end-for-each is the current tag does not
                // count as moved cells.
                if (currentTag instanceof EndForEachTag && worksheet != null) {
                    dstInnerTable.cellsMoved = false;
                }
                break;
        }
        return li;
    }
    /**
     * Processes an embedded Office document as a report and returns the object holding the result.
     */
    private Element processEmbeddedObject(ElementObject elemObject) throws DataSourceException, TagException, InvalidImportException {
        // Processes an embedded workbook, presentation or Word document as a report, with this
        // processor as the caller, and stores the result as new embed data; unless mode is 4, a
        // PNG thumbnail of the first rendered page is stored as its image. Unknown kinds and
        // objects without data come back unchanged.
        DocHeader.EmbedData embedData = docHeader.getEmbedData(elemObject.getEmbedId());
        if (embedData == null || embedData.getData() == null)
            return elemObject;

        ProcessReport procEmbed;
        try {
            if (elemObject.isExcel()) {
                procEmbed = new ProcessXlsx(new ByteArrayInputStream(embedData.getData()));
            }
            else if (elemObject.isPowerPoint())
                procEmbed = new ProcessPptx(new ByteArrayInputStream(embedData.getData()));
            else if (elemObject.isWord())
                procEmbed = new ProcessDocx(new ByteArrayInputStream(embedData.getData()));
            else {
                if (log.isWarnEnabled())
                    log.warn("Don't know how to process embedded objects of type " + elemObject.getProgId());
                return elemObject;
            }
        }
        catch (SetupException e) {
            throw new DataSourceException("Error opening embedded object " + embedData.getName(), e, 0);
        }

        byte[] createdReport;
        int indexScreenShot = -1;
        try {
            // Setup prepares the embedded report's document token, which process then fills.
            procEmbed.processSetup(16384);
            Document doc = process(this, null, procEmbed.docToken, procEmbed, null, null, phoneHomeStats, errorHandler);
            // In modes 2 and 4 an unmodified result keeps the original embedded bytes; any other
            // case stores the newly generated report.
            if (doc.getHeader().isModified() || !(2 == processApi.getModeProcessEmbedded() || 4 == processApi.getModeProcessEmbedded())) {
                procEmbed.docToken = doc;
                procEmbed.processComplete();
                createdReport = ((ByteArrayOutputStream) procEmbed.getReport()).toByteArray();

                if (4 != processApi.getModeProcessEmbedded()) {
                    // generate a screenshot image and store it with embedding...
                    int dpi = DrawingMLGraphics.getDPI();
                    ProcessImage img = new ProcessImage(new ByteArrayInputStream(createdReport), 1, dpi);
                    img.setRenderPages("0");
                    // Renders only page 0 at the current drawing DPI for the thumbnail.
                    img.setRenderExtent(7);
                    img.processSetup();
                    img.processComplete();
                    BufferedImage imageThumbnail = ImageHandler.bitmapToImage((byte[]) img.getPages().get(0), 1);
                    byte[] png = net.evsavo.env.image.ImageHandler.imageToBitmap(imageThumbnail, dpi, 1);
                    indexScreenShot = docHeader.addImage(null, 1, png, false);
                }
            }
            else {
                //keep the original embedded data
                int index = docHeader.addEmbedData(embedData.getName(), embedData.getData(), embedData.getContentType());
                ElementObject createdObject = new ElementObject(elemObject);
                createdObject.setEmbedIndex(index);
                return createdObject;
            }
        }
        catch (AlreadyProcessedException | TemplateParseException | IOException | OutputLimitationException | SetupException e) {
            throw new DataSourceException("Error parsing embedded object " + embedData.getName(), e, 0);
        }

        // The new object refers to the added embed data and, when rendered, to the thumbnail
        // image.
        int index = docHeader.addEmbedData(embedData.getName(), createdReport, embedData.getContentType());
        ElementObject createdObject = new ElementObject(elemObject);
        createdObject.setEmbedIndex(index);
        if (indexScreenShot != -1)
            createdObject.setImageIndex(indexScreenShot);
        return createdObject;
    }
    /**
     * Update list index to reflect new list index if we are tracking list styles (ie maintaining list positions).
     */
    private void updateListIndex() {
        net.evsavo.xmlreport.xsnv.ListTrackingState ts = xsnvState.getListTracking();
        if (ts != null && ts.isTracking()) {
            ListIndexProperty li = xsnvState.getCurrent().getPara().getProperties().getListIndex();
            // Fixed indexes and lists that are not continuous keep their template value;
            // continuous lists take the next index for that list id.
            if (li != null && !li.isFixed()) {
                if (docHeader.getListDefinition(li.getListId()).isContinuous()) {
                    int i = ts.nextListIndex(docHeader, li.getListId());
                    xsnvState.getCurrent().getPara().getProperties().setListIndex(new ListIndexProperty(i));
                }
            }
        }
    }
    /**
     * Only rows that are empty are marked; finished then tells removeMarkedRows there is a sweep
     * to do.
     */
    private void markRowForRemoval(ElementRow row) {
        if (null != row && row.isEmpty(true)) {
            row.markForRemoval();
            this.finished = true;
        }
    }
    private void removeMarkedRows(ElementTable table) {
        // Returns at once when nothing was marked; otherwise removes marked rows through the
        // iterator, renumbers the rest and clears the flag.
        if (!this.finished) {
            return;
        }
        Iterator it = table.rowIterator();

        while(it.hasNext()) {
            ElementRow row = (ElementRow)it.next();
            if(row.isMarkedForRemoval())
                it.remove();
        }
        table.reindexRows();
        this.finished = false;
    }
    /**
     * Writes buffered cell text as one text element and clears the buffer; nothing happens when
     * the buffer is null or empty.
     */
    private void flushPendingText() {
        StringBuilder prevCellText = xsnvState.getCurrent().getPendingText();
        if (prevCellText != null && prevCellText.length() > 0) {
            body.add(new ElementText(prevCellText));
            xsnvState.getCurrent().clearPendingText();
        }
    }
    /**
     * process a ChartTag - reads the chart's data and writes the filled in chart.
     */
    private DocIterator processChart(DocIterator srcDocIterator, ChartTag chartTag, ElementChart elementChart) throws TagException, IOException, DataSourceException, TemplateParseException, TinyException, OutputLimitationException, IllegalArgumentException, InvalidImportException {
        // A chart tag must be attached to a chart element.
        if (elementChart == null)
            throw new IllegalArgumentException("Chart element cannot be null");

        createDataElement(chartTag, null);
        phoneHomeStats.countChart();

        // Same-OpenXML reports keep the template chart and fill it with data; others go through
        // ChartML and may be rendered as an image.
        IChartDataSet chartData = createChartData(chartTag);
        if (report.isSameOpenXml()) {
            return processChartWithData(elementChart, chartData, srcDocIterator);
        } else {
            return processChart(elementChart, chartTag, chartData, srcDocIterator);
        }
    }
    /**
     * Gets the data set from the tag's datasource with the registry variables, then attaches
     * titles evaluated against the same datasource.
     */
    private IChartDataSet createChartData(ChartTag chartTag) throws DataSourceException {
        IChartDataSet data = dataSources.getProvider(chartTag.getDatasource()).getData(chartTag, dataSources.getVariables(), locale);
        data.setTitles(new net.evsavo.chart.chartml.titles.ChartTitles(dataSources.getProvider(chartTag.getDatasource()), dataSources.getVariables(), chartTag, locale));
        return data;
    }
    /**
     * Copies the template chart, gives it the data, builds its content and adds it like any other
     * element.
     */
    private DocIterator processChartWithData(ElementChart elementChart, IChartDataSet data, DocIterator sourceDocIterator) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException {
        elementChart = elementChart.copy(1, 0);
        elementChart.setData(data);
        chartBuilder.build(elementChart);
        return processElement(sourceDocIterator, elementChart, true);
    }

	/**
	 * Outputs a chart. Charts over the image limits are kept as native chart XML, all others
	 * are rendered to a picture.
	 */
	private DocIterator processChart(ElementChart elementChart, ChartTag chartTag, IChartDataSet chartData,
			DocIterator sourceDocIterator) throws TagException, IOException, DataSourceException,
			TemplateParseException, OutputLimitationException, InvalidImportException {
		// The chart element's size is used both for the ChartML definition and for the rendered
		// picture.
		Pair<Integer, Integer> chartDimensions = getChartDimensions(elementChart);
		ChartMLDefinition chartml = createChartML(chartTag, chartData, chartDimensions.first.intValue(),
				chartDimensions.second.intValue());
		elementChart = elementChart.copy(1, 0);
		try {
			// Charts over the limits keep native chart XML filled with the data; a failure while
			// filling it falls through to the picture path.
			if (!canRenderAsImage(chartTag, chartData)) {
				String xmlPopulated = ChartMLBuilder.populate(elementChart.getTemplateXml(), (ChartTag) elementChart.getTag(), chartData,
						docHeader.getTheme());
				elementChart.setPopulatedXml(xmlPopulated);
				String xml = ChartMLBuilder.toChartXml(elementChart.getPopulatedXml(), null);
				elementChart.setChartXml(xml);
				elementChart.setDone(true);
				elementChart.setDataSet(chartData);
				return addElement(sourceDocIterator, elementChart, true);
			}
		} catch (TinyException | BadElementException e) {
			Assertions.trap();
			log.error("processChart", e);
			elementChart.setPopulatedXml(null);
		}
		try {
			// Picture path: the report's chart provider renders the chart in the report's chart
			// render format.
			ChartProvider chartProvider = report.getChartProvider();
			if (chartProvider == null)
				throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", null);
			int imageFormat = report.getChartRenderType();
			ElementPict pict = new ElementPict(docHeader,
					chartProvider.buildChart(chartml, chartData, chartDimensions.first.intValue(),
					chartDimensions.second.intValue(), locale, docHeader.getDefaultFont(), imageFormat, docHeader).getImageData(), chartTag, imageFormat);
			pict.setSize(new DrawingSize(chartDimensions.first, chartDimensions.second));
			// Excel templates anchor the picture with a fixed anchor and id 1; others keep the
			// chart element's id.
			if (docHeader.isExcelTemplate()) {
				pict.anchor = new PictAnchor((byte) 110);
				pict.setId(1L);
			} else
				pict.setId(elementChart == null ? 0L : elementChart.getId());
			pict.setDone(true);
			return addElement(sourceDocIterator, pict, true);
		} finally {
			// The data set is closed once the picture is built; on the native path it stays with
			// the chart element.
			chartData.close();
		}
	}
	/** Returns the width and height of the chart. */
	private Pair<Integer, Integer> getChartDimensions(ElementChart chart) {
		return new Pair<>(chart.getSize().getWidth(), chart.getSize().getHeight());
	}
	/**
	 * Builds ChartML from the tag and data with the document theme, sets the size and lets the
	 * data set apply it. Build failures become an unchecked RuntimeException naming the tag.
	 */
	private ChartMLDefinition createChartML(ChartTag chartTag, IChartDataSet chartData, int chartWidth, int chartHeight)
		throws IOException, DataSourceException {
		try {
			ChartMLDefinition chartml = ChartMLBuilder.build(chartTag, chartData, docHeader.getTheme());
			((ChartMLImpl) chartml).setWidth(chartWidth);
			((ChartMLImpl) chartml).setHeight(chartHeight);
			chartData.applyChartML(chartml, docHeader);
			return chartml;
		} catch (TinyException | BadElementException | TagException error) {
			throw new RuntimeException("Error processing ChartML for classic chart tag: " + chartTag.safeToText());
		}
	}
	/**
	 * Checks the number of graphs and plot points against the limits for rendering a chart as a picture.
	 */
	private boolean canRenderAsImage(ChartTag chartTag, IChartDataSet chartData) {
		boolean okToDoChart = true;
		// Limits: at most 255 graphs, per graph at most 4000 points when 3D or 32000 otherwise,
		// and 256000 in all. Two flat graphs of 30000 points pass; one 3D graph of 5000 fails.
		if (chartData.graphs().size() <= 255) {
			int totalPoints = 0;
			for (int i = 0; i < chartData.graphs().size(); i++) {
				boolean is3D = chartTag.is3D(i);
				int numPoints = 0;
				Iterator it = ((IGraphDataSet) chartData.graphs().get(i)).getSeries().iterator();
				while (it.hasNext()) {
					IChartSeries series = (IChartSeries) it.next();
					numPoints += series.getPlotPoints().length;
				}
				if (is3D && numPoints > 4000 || !is3D && numPoints > 32000) {
					okToDoChart = false;
					return okToDoChart;
				}
				totalPoints += numPoints;
				if (totalPoints > 256000) {
					okToDoChart = false;
					return okToDoChart;
				}
			}
			return okToDoChart;
		}
		Assertions.trap();
		okToDoChart = false;
		return okToDoChart;
	}
	/**
	 * If an &lt;out&gt; tag, insert the output based on the contents of the tag.
	 */
	private DocIterator processOut(DocIterator li, OutTag tag)
		throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
		Object oOut = null;
		TextFormat.FormattedText fct = null;
		boolean addAsText = true;
		DocIterator liRtn = null;
		// b: the output is an Excel template; iDepth: depth of the innermost table, -1 outside
		// tables.
		boolean b = docHeader.isExcelTemplate();
		int iDepth = this.body.getTableDepth();
		String fmt = tag.getFormat();

		String ofmt = fmt;
		// ofmt keeps the format as given before any change below.
		tag.scrubUnneededCharacterCodes();

		// in an Excel table cell with no format, use the cell's format.
		if (fmt.isEmpty() && b && iDepth != -1) {
			// E.g. a cell with number format "0.00" gives fmt "0.00"; an unformatted cell gets
			// "hh:mm:ss a" for TIME tags and "General" otherwise.
			String fm = docHeader.getNumberFormats().getFormat((body.getCell(iDepth).getProps().getNumberFormat()));
			if (fm != null && fm.length() > 0)
				fmt = fm;
			else if (tag.getAttribute("type").equals("TIME"))
				fmt = "hh:mm:ss a";
			else
				fmt = "General";
		}
		try {
			// maybe empty node.
			if (tag.getNode().length() > 0) {
				MacroState wms = acquireMacroState();
				// An equation attribute is evaluated as a macro; if that throws, the plain out
				// value is used instead.
				if (tag.getAttribute("equation") != null && tag.getAttribute("equation").length() > 0) {
					try {
						String equation = tag.getAttribute("equation");
						oOut = MacroEvaluator.evaluate(wms, equation, null, dataSources.get(tag.getDatasource()), dataSources.getParameters(), locale, properties);
					} catch (Exception error) {
						log.error("processOut", error);
						Assertions.trap();
						oOut = dataSources.get(tag.getDatasource()).getOut(tag, dataSources.getParameters(), locale, wms);
					}
				} else {
					oOut = dataSources.get(tag.getDatasource()).getOut(tag, dataSources.getParameters(), locale, wms);
				}
				releaseMacroState(wms);
				// The value is passed to the error handler's check before it is used.
				errorHandler.check(tag, oOut, dataSources.get(tag.getDatasource()), dataSources.getParameters());
				if (report.getDataMode() != 0)		// don't do if at all if none specified.
					createDataElement(tag, tag.formatText(oOut, null, locale, false, false).getText());

				if (oOut != null) {
					oOut = EvsavoWrapper.unbox(oOut);

					// PDF values are byte arrays embedded as a PDF element; nothing else is
					// written for the tag.
					if (tag.getAttribute("type").equals("PDF")) {
						this.body.add(new ElementPdf(tag, new ByteArrayInputStream((byte[]) oOut)));
						return li;
					}
					String fm = fmt;
					// With a pattern attribute, the named styles SHORT, MEDIUM, LONG and FULL give
					// way to the pattern, so no format is passed.
					if (tag.containsAttribute("pattern") && (fmt.equals("SHORT") || fmt.equals("MEDIUM") || fmt.equals("LONG") || fmt.equals("FULL")))
						fm = null;
					fct = tag.formatText(oOut, fm, locale, false, false);
					if (log.isDebugEnabled())
						log.debug("formatText(" + oOut + ", " + fm + ", " + locale+")");

					if (fmt.length() > 0)
						fmt = OutTag.convertFormat(fmt);

					// Inside a table the cell's stored value and number format are set as well as
					// its text.
					if (iDepth != -1) {
						ElementCell cell = body.getCell(iDepth);
						// A cell that cannot take a value has its value and type cleared.
						if (!cell.canSetValue(true)) {
							cell.setValue(null);
							cell.setValueType((byte) 0);
						} else {
							int nFmt = cell.getProps().getNumberFormat();
							if (b) {
								// Excel: a cell with no format takes the tag's format unless it is
								// General; a text format ('@') keeps the value as text; otherwise
								// strings that parse as numbers, or as dates, become typed values
								// and are formatted again.
								String fmt2 = docHeader.getNumberFormats().getFormat((cell.getProps().getNumberFormat()));
								if (fmt2.length() == 0 && fmt.length() > 0 && !fmt.contains("General"))
									nFmt = docHeader.getNumberFormats().findOrAdd(fmt);
	
								// a text format ('@') keeps the value as a string.
								boolean bNice = fmt != null && fmt.indexOf('@') == -1;
								if (!bNice)
									cell.setValueType((byte) 0);
								else {
									if (oOut instanceof String) {
										Number n = NumberParser.parse((String) oOut, locale);
										if (n != null) {
											oOut = n;
											fct = tag.formatText(oOut, fmt, locale, false, false);
										} else {
											Object o2 = StringTagFormatter.dataToRaw((String) oOut, tag.getAttribute("type"), fmt, locale, false);
											if (o2 instanceof Date) {
												oOut = o2;
												fct = tag.formatText(oOut, fmt, locale, false, false);
											}
										}
									}
								}
	
							} else if (fmt.length() > 0)
								nFmt = docHeader.getNumberFormats().findOrAdd(fmt);
							boolean bType = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;
							// With no format, the type attribute picks a built-in number format id
							// (NUMBER 3, PERCENT 10, BOTH 22, DATE 14, TIME 21, CURRENCY a
							// registered dollar format); an untyped Date gets 14 and a Number 2.
							if (fmt.length() == 0) {
								if (bType) {
									switch (tag.getAttribute("type")) {
									case "NUMBER":
										nFmt = 3;
										break;
									case "CURRENCY":
										nFmt = docHeader.getNumberFormats().findOrAdd("\"$\"#,##0.00");
										break;
									case "PERCENT":
										nFmt = 10;
										break;
									case "BOTH":
										nFmt = 22;
										break;
									case "DATE":
										nFmt = 14;
										break;
									case "TIME":
										nFmt = 21;
										break;
									}
								} else if (oOut instanceof Date)
									nFmt = 14;
								else if (oOut instanceof Number)
									nFmt = 2;
							}
							// A changed format gets a new props object built from the old one, and
							// the cell is flagged as modified.
							if (nFmt != cell.getProps().getNumberFormat()) {
								cell.setProps(new ElementCellProps(cell, cell.getProps()));
								cell.getProps().setNumberFormat(nFmt);
								cell.setModified(true);
							}
							cell.setValue(null);			// we do this to clear out any left over value in the cell.
							// Numbers and dates become the cell value, with type 1 for numbers and
							// 6 otherwise unless the type is already 2.
							if (oOut instanceof Number || oOut instanceof Date || oOut instanceof EvsavoDateTime) {
								Assertions.check(oOut instanceof Date);
								cell.setValue(oOut);
								if (cell.getValueType() != 2) {
									if (oOut instanceof Number)
										cell.setValueType((byte) 1);
									else
										cell.setValueType((byte) 6);
								}

								// In Excel templates a typed value is shown by the cell itself, so
								// text is added only when the cell is untyped, a pattern is given,
								// or the format is empty or text; otherwise the formatted value is
								// kept on the build state.
								addAsText = !b || cell.getValueType() == 0;
								if (!addAsText && bType) {
									if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
										addAsText = true;
									else
										addAsText = (fmt == null || fmt.length() == 0 || fmt.indexOf('@') != -1);
								}
								if (!addAsText && !tag.containsAttribute("condition") && (!b || !bType))
									xsnvState.current().setFormattedValue(fct);
							} else
								cell.setValueType((byte) 0);
						}
					}
				}
			}
		} catch (DataSourceException e) {
			// Ignored failures return with no output; others get the tag attached and are
			// rethrown. An IOException surfaces as a DataSourceException.
			if (!errorHandler.ignore(tag, e)) {
				if (e.getTag() == null)
					e.setProperties(tag);
				log.error("processOut", e);
				throw e;
			}
			return li;
		} catch (NumberFormatException ee) {
			if (!errorHandler.ignore(tag, ee)) {
				log.error("processOut", ee);
				throw ee;
			}
			return li;
		} catch (IOException e) {
			if (!errorHandler.ignore(tag, e)) {
				log.error("processOut", e);
				throw new DataSourceException("Error processing PDF read from tag " + "select", e, 1);
			}
			return li;
		}

		// If the body has no open element, a paragraph and run copied from the tracked ones (or
		// new ones) are opened around the output and closed after it.
		ElementPara paraOld = xsnvState.current().getPara();
		ElementChar charOld = xsnvState.current().getChar();
		ElementPara paraNew = null;
		ElementChar charNew = null;
		if (this.body.getCurrent() == null) {
			// nothing open in the body, so start a paragraph and character run.
			if (paraOld != null)
				paraNew = paraOld.copy(0, 0);
			else
				paraNew = new ElementPara();
			if (charOld != null)
				charNew = charOld.copy(3, 0);
			else
				charNew = new ElementChar();
			this.body.add(paraNew);
			this.body.add(charNew);
			xsnvState.current().setPara(paraNew);
			xsnvState.current().setChar(charNew);
		}

		// The display check runs on the formatted text; a suppressed value clears the build state
		// and any cell value written above.
		liRtn = processDisplay(tag.getAttribute("display"), fct == null ? null : fct.getText(), li, tag.getDatasource());
		if (liRtn != null) {
			li = liRtn;
			xsnvState.current().clear();
			if (iDepth != -1) {
				ElementCell cell = body.getCell(iDepth);
				cell.setValue(null);
				cell.setValueType((byte) 0);
			}
		} else if (tag.containsAttribute("condition"))
			li = applyConditionalFormatting2(li, tag, fct == null ? "" : fct.getText(), oOut, false);
		else if (fct == null && report.isDebugMode())
			li = addElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
		else if (addAsText && fct != null && fct.getText().length() > 0) {
			// A formatted color goes on a copied run inserted before the text, leaving the tracked
			// run as it was.
			if (fct.getColor() != null) {
				ElementChar chr = xsnvState.current().getChar();
				ElementChar chrColor = (chr != null ? new ElementChar(chr) : new ElementChar());
				chrColor.setColor(new ColorProperty(fct.getColor()));

				addElement(li, chrColor, false);
			}

			li = addText(li, fct.getText());
		}
		if (paraNew != null) {
			xsnvState.current().setPara(paraNew);
			xsnvState.current().setChar(charNew);
			this.body.addEnd(new ElementParaEnd(paraNew));
		}

		// If the template continues with an index entry, it is copied holding the text just
		// written.
		addIndexEntry(this.body, li);

		return li;
	}
	/**
	 * If the source is at an index entry and the body ends with text, adds a copy of the entry holding that text.
	 */
	private void addIndexEntry(DocBody dest, DocIterator src) {
		// Needs both an index entry next in the source and text as the body's last element.
		if (!(src.peek() instanceof ElementFieldIndexEntry) || !(dest.getLast() instanceof ElementText))
			return;

		ElementFieldIndexEntry xe = (ElementFieldIndexEntry)src.get();
		xe = new ElementFieldIndexEntry(xe, 3);

		ElementText text = (ElementText)dest.getLast();
		xe.setText(text.getText());
		dest.add(xe);
	}
	/**
	 * Even if there is no data to output, we want to output a full 'node' to the data section.
	 *
	 * @param tag			tag being processed - we use BaseTag.class to generalize for all tags.
	 * @param strVal		any text associated with the tag.
	 * @return the created data element, or null if no data mode is set.
	 * @throws DataSourceException
	 * @throws TinyException
	 */
	private XmlElement createDataElement(BaseTag tag, String strVal)
		throws DataSourceException, TinyException
	{
		if (this.report.getDataMode() == 0)
			return null;

		String name = tag.getAttribute("nickname");
		// A nickname such as "[Total]" loses its brackets; an empty result falls back to the tag's
		// node name.
		if (name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
			name = name.substring(1, name.length() - 1);
		name = StringUtils.makeSafeElementName(name);

		if (name == null || name.length() == 0) {
			name = tag.tagNodeName();
		}
		// Added under the innermost open element: the last datasource element, or an if, for-each,
		// switch or import element pushed on the stack.
		XmlElement doc = this.dataXmlStack.getLast().addChild(name);

		// Data mode bits: 4 writes all tag attributes, else 2 writes the select node; bit 1 adds
		// the value text.
		if ((this.report.getDataMode() & 4) != 0) {
			for (Map.Entry<String, String> eAtt : tag.getAttributes().entrySet()) {
				doc.setAttribute(eAtt.getKey(), eAtt.getValue());
			}
		} else if ((this.report.getDataMode() & 2) != 0) {
			Assertions.trap();
			doc.setAttribute("select", tag.getNode());
		}

		if ((this.report.getDataMode() & 1) != 0 && strVal != null)
			doc.setText(strVal);

		return doc;
	}
	/**
	 * Applies the formatting of each set in the condition attribute whose condition holds, then adds the text.
	 *
	 * @return the continued iterator.
	 * @throws DataSourceException
	 * @throws InvalidImportException
	 * @throws TagException
	 * @throws OutputLimitationException
	 * @throws TemplateParseException
	 * @throws IOException
	 */
	private DocIterator applyConditionalFormatting2(DocIterator li, OutTag tag, String str, Object data, boolean clearContents)
		throws DataSourceException, InvalidImportException, TagException, OutputLimitationException, TemplateParseException, IOException {
		String setsString = null;

		try {
			if (!tag.containsAttribute("condition"))
				return li;

			//we use ;; as set delimiters condition1::format1;;condition2::format2
			//we use // as format delimiter bold//color:red
			setsString = tag.getAttribute("condition");

			// E.g. "=x>10::bold//color:red::true;;=x<0::italic" gives two sets; when x>10 holds,
			// bold then red are applied and the third part, true, stops further sets.
			String[] aSets = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(setsString.trim(), ";;");

			if (aSets.length == 0)
				return addText(li, str);

			// chrPre collects the formatting; chrPost keeps the original run so it can be restored
			// after the text.
			ElementChar chrPre = new ElementChar(xsnvState.current().getChar());
			ElementChar chrPost = new ElementChar(xsnvState.current().getChar());
			ElementCell cell = null;
			if (this.body.isInTable()) {
				cell = this.body.getCell(this.body.getTableDepth());
				if (cell.getValueType() == 7)
					cell.setValueType((byte) 0);
			}

			for (String setIt : aSets) {
				String[] aConditionSet = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(setIt.trim(), "::");
				if (aConditionSet.length >= 2) {
					// A missing stop part counts as "false", so the next sets are still tested.
					String condition = aConditionSet[0].trim(), result = aConditionSet[1].trim(), 
							stop = aConditionSet.length >= 3 ? aConditionSet[2].trim() : "false";
					if (!condition.startsWith("=")) {
						log.warn(String.format("Condition [%s] doesn't start with [%s].  Fixing.", condition, "="));
						condition = "=" + condition;
					}
	
					MacroState wms = acquireMacroState();
					boolean eval = MacroEvaluator.evaluateBoolean(condition, null, dataSources.get(tag.getDatasource()), dataSources.getParameters(), locale, wms, properties);
					releaseMacroState(wms);
					if (eval) {
						// mark the cell contents as changed.
						if (cell != null)
							cell.setModified(true);

						String[] aResult = org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(result.trim(), "//");
						for (String aRe : aResult) {
							String format = aRe.trim();

							FormatProcessor xsnvProc = new FormatProcessor();
							FormatState formatState = createXsnvState(chrPre, cell);
							xsnvProc.apply(format, tag, formatState, data);
							// Did the processing generate new output data? If so let it wipe out the old data.
							if (!org.apache.commons.lang3.StringUtils.isEmpty(formatState.outputText))
								str = formatState.outputText;
						}
						if (stop.equalsIgnoreCase("true"))
							break;
					}
				}
			}

			// The formatted run is added only when some format changed it; the original run
			// follows the text unless clearContents is set.
			if (!chrPre.equals(chrPost))
				li = addElement(li, chrPre, true);

			li = addText(li, str);
			if (chrPost != null && !clearContents)
				li = addElement(li, chrPost, true);

		} catch (Exception error) {
			// Any failure still writes the text, unformatted.
			log.error("applyConditionalFormatting(" + setsString + ")", error);
			li = addText(li, str);		// at least return any initial data.
		}

		return li;
	}
	/**
	 * Create the XSNV formatting state.
	 * 
	 * @param preChar		the character state before any formatting applied.
	 * @param cell			the table cell being formatted, or null if not in a table.
	 * @return the new state.
	 */
	private FormatState createXsnvState(ElementChar preChar, ElementCell cell) {
		// The state gives the format processor the run, the cell, locale, header and this context.
		FormatState state = new FormatState();
		state.chr = preChar;
		state.cell = cell;
		state.locale = this.locale;
		state.setContext(this);
		state.header = this.docHeader;
		return state;
	}
	/**
	 * Runs the query of a query tag and records it in the data section.
	 */
	private DocIterator processQuery(DocIterator li, QueryTag tag) throws DataSourceException, TinyException
	{
		try {
			// false is reported to the check as null, so a query that added nothing counts as
			// missing.
			boolean b = dataSources.get(tag.getDatasource()).addQuery(tag, dataSources.getParameters());

			errorHandler.check(tag, b ? Boolean.valueOf(b) : null, dataSources.get(tag.getDatasource()), dataSources.getParameters());
			this.body.setPosition(li);
			createDataElement(tag, null);
		} catch (DataSourceException dse) {
			if (!errorHandler.ignore(tag, dse)) {
				log.error("processQuery", dse);
				throw dse;
			}
		}

		return li;
	}

    /**
     * process a SetTag tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     * @throws net.evsavo.env.DataSourceException
     */
    private DocIterator processSet(DocIterator li, final SetTag tag) throws DataSourceException, TinyException {
        try {
            MacroState wms = acquireMacroState();
            DataSourceNode top = dataSources.getDataSource(tag.getDatasource());
            top.addSet(tag, dataSources.getNodes(), locale, wms);
            releaseMacroState(wms);
            // The result is read back from the report parameters under the var name for the check.
            Object val = report.getParameters().get(tag.getAttribute("var"));

            errorHandler.check(tag, val, dataSources.getDataSource(tag.getDatasource()), dataSources.getNodes());

            createDataElement((BaseTag) tag, null);

            // A set tag writes nothing; its tag elements are removed from the body.
            body.removeTags(li);

        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processSet", dse);
                throw dse;
            }
        }
        return li;
    }
    /**
     * process a FORROW_IF tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     * @throws net.evsavo.env.DataSourceException
     */
    private DocIterator processIf(DocIterator li, final IfTag tag) throws DataSourceException, InvalidImportException, IOException, OutputLimitationException, TagException, TemplateParseException, TinyException {
        String ds = tag.getDatasource();
        DataSourceNode top = dataSources.getDataSource(ds);
        DataSourceNode[] nodes = dataSources.getNodes();
        boolean val;
        try {
            MacroState wms = acquireMacroState();
            // The condition is evaluated with the whole node stack as context.
            val = top.isIf(tag, nodes, wms);
            releaseMacroState(wms);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processIf", dse);
                throw dse;
            }
            // An ignored failure skips the whole if body.
            processBodyUntilEnd(tag, li, false);        // skip until end
            return li;
        }

        // false is reported to the check as null.
        errorHandler.check(tag, val ? true : null, top, nodes);

        // The last paragraph and run before the tag are remembered so they can be put back if
        // skipping leaves the body without a paragraph.
        ParaCharPair start = findStart();
        boolean removed = false;
        removed = body.removeTags(li);

        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null) {
            elemDataXml.setAttribute("value", val ? "true" : "false");
            // The if's data element is pushed so output inside the if nests under it.
            dataXmlStack.add(elemDataXml);
        }

        if (val) {
            // A true if writes nothing itself: it is pushed so its end matches later and its body
            // goes through the normal walk. A duplicate paragraph start is avoided when the body
            // and the next template element both begin one.
            xsnvState.pushTag(tag, false);
            if (body.getCurrentPara() instanceof ElementPara && li.peek() instanceof ElementPara)
                body.removePara();
            lastTag = null;
            pendingIndex = -1;
            textIndex = -1;
            return li;  // nothing to do with if or endif
        }

        // A false if skips its body; the data element is popped here only if skipping left the
        // state stack at the same size.
        int stackSize = xsnvState.getCurrent().getStackSize();
        processBodyUntilEnd(tag, li, removed);
        if (dataXmlStack != null && dataXmlStack.size() > 1 && stackSize == xsnvState.getCurrent().getStackSize())
            dataXmlStack.removeLast();
        insertStartElements(li, start);
        if (li.peek() instanceof ElementParaEnd && body.getCurrentPara() instanceof ElementPara && body.getLastElement() instanceof ElementChar && body.getCurrentList().size() == 1) {
            // for with just a linebreak and #IF_NOT #ENDIF, remove the paragraph leaving only 1 linebreak.
            // but not if table cell.
            boolean doRemove = true;
            if (body.isInTableCell()) {      // if in table cell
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
            if (doRemove) {
                body.removePara();       // remove para
                body.removeChar();  // remove char
                body.setModified(true);
            }
        }
        if (body.getCurrentPara() instanceof ElementPara && li.peek() instanceof ElementPara)
            if (body.getDepth() > li.getDepth())
                body.removePara();
        // The check only concerns the case of depth 1 with text next.
        Assertions.isTrue(body.getDepth() == 1 && li.peek() instanceof ElementText);
        return li;
    }
    /** return the last para and char in the body more or less.
     * It does not return the last char only because there may be markup in between and we really only want the last one.
     */
    private ParaCharPair findStart() {
        // Scans the list one level above the body's current position, from the end, for the last
        // paragraph and takes its first run; a table met first ends the search with nothing found.
        ParaCharPair start = new ParaCharPair();
        if (body.getDepth() < 2) {
            // can happen if only got a start element.
            body.moveTo(body.getLastElement());
            body.setModified(false);
        }
        if (body.getDepth() >= 2) {
            ListBody bodyParent = body.getList(body.getDepth() - 2);
          // stepping backwards, find last para and char
          for (ListIterator<Element> it = bodyParent.listIterator(bodyParent.size());it.hasPrevious(); ) {
              Element elem = it.previous();
              if (elem instanceof ElementPara) {
                  start.para = (ElementPara) elem;
                  for (Object elem2 : start.para.getChildren()) {
                      if (elem2 instanceof ElementChar) {
                          start.ch = (ElementChar) elem2;
                          break;
                      }
                  }
                  break;
              }
              if (elem instanceof ElementTable) {
                  Assertions.fail();
                  break;
              }
          }
        } else
            Assertions.fail();
        Assertions.isTrue(start.para == null || start.ch == null);

        return start;
    }
    /**
     * if the body was empty, we need to add a para and char.
     * only if start.para is not null of course.
     *
     * @param li  location in body to next processing at.
     * @param start last para and char to add back.
     */
    private void insertStartElements(DocIterator li, ParaCharPair start) {
        // Runs only when a start paragraph was found and no paragraph is open.
        if (start.para != null && body.getCurrentPara() == null) {
            ListBody listBody = body.getCurrentList();
            int insertTopAt = listBody.size();
            // Marks are skipped. If the last other element is a paragraph, content control or
            // table, nothing is inserted at the top; otherwise the copy goes just after that
            // element, last in the list. An empty list leaves the index at size, so the copy is
            // appended.
            for (ListIterator it = listBody.listIterator(listBody.size()); it.hasPrevious();) {
                Element elem = (Element) it.previous();
                if (elem instanceof ElementMark)
                    continue;
                if (elem instanceof ElementPara)
                    insertTopAt = -1;       // insert last para and char back in
                else if (elem instanceof ElementContentControlBase)
                    insertTopAt = -1;       // insert last para and char back in (in case this "if" inside some control tags).
                else if (elem instanceof ElementTable)
                    insertTopAt = -1;       // insert last para and char back in
                else
                  insertTopAt = it.nextIndex() + 1;
                break;
            }

            if (insertTopAt >= 0) {
                Element elemNext = (Element) li.peek();
                // No paragraph is added when the template continues with a paragraph or has
                // nothing more.
                if (elemNext == null || (elemNext instanceof ElementPara))
                    ;       // an empty para, nothing to add
                else {
                    listBody.insert(insertTopAt, start.para.duplicate(3, 0));
                    ((ElementPara) listBody.get(insertTopAt)).getChildren().addElement(start.ch.duplicate(3, 0));
                }
            }
        }
        // If still no paragraph is open, the last body element is reopened when it is a container;
        // otherwise copies of the start paragraph and its run are added, or a run built from the
        // paragraph's char properties.
        if (body.getCurrentPara() == null) {
            // need to add a para back.
            if (body.getLastElement() instanceof IElementBody) {
                // para already in body
                body.moveTo(body.getLastElement());
                body.setModified(false);
            } else {
                body.add(start.para.duplicate(3, 0));
                Element newChar = (start.ch != null ? start.ch.duplicate(3, 0) : new ElementChar(getHeader().lookupCharProperties(start.para.getParaProperties().getCharProperties())));
                body.add(newChar);
            }
        }
    }
    /**
     * process a tag not otherwise processed.
     *
     * @param li    location in body the tag is at.
     * @param elem  extended tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processBlockTag(DocIterator li, BaseTag elem) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // Same pattern as a false if: remember the start, remove the tag, skip to the matching
        // end, pop the data element, restore a paragraph.
        ParaCharPair start = findStart();
        boolean removed = false;
        removed = body.removeTags(li);
        processBodyUntilEnd((BaseTag) elem, li, removed);
        if (dataXmlStack != null && dataXmlStack.size() > 1)
            dataXmlStack.removeLast();
        insertStartElements(li, start);
        if (body.getDepth() > 1 && body.getElement(body.getDepth() - 2) instanceof ElementPara) {
            ElementPara lastPara = (ElementPara) body.getElement(body.getDepth() - 2);
            // A paragraph holding only a line break and followed by a paragraph end is not kept
            // when the block added no cell text.
            if (lastPara.isLineBreakOnly() && li.peek() instanceof ElementParaEnd) {
                // for #FOR with just a linebreak, remove the paragraph leaving only 1 linebreak.
              StringBuilder cellText = xsnvState.getCurrent().getCellText();
                if ((cellText == null) || (cellText.length() == 0)) {
                    // nothing added to the list.
                    body.moveTo(lastPara.getLast());
                    body.moveTo(body.getDepth() - 1);
                    body.setModified(true);
                }
            }
        }
        return li;
    }
    /**
     * process end of loop tag not otherwise processed.
     *
     * @param li      location in body the tag is at.
     * @param elem    extended tag to process.
     * @param rmLevel level of the tag being ended.
     * @return location in body to continue processing at, null if done with the tag.
     */
    private DocIterator processEndTag(DocIterator li, BaseTag elem, int rmLevel) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // Ending a link or drill-down (types 10 and 24) closes a written link, pops the state and
        // resets the link state; nothing else happens.
        if ((xsnvState.getListState().getTag().getXmlType() == 10) || (xsnvState.getListState().getTag().getXmlType() == 24)) {
            if (xsnvState.getCurrent().getLinkState() == LinkState.LINK_GOOD)
                processElement(li, new ElementLinkEnd(), true);
            xsnvState.pop();
            xsnvState.getCurrent().setLinkState(LinkState.LINK_NONE);
            return li;
        }

        // Ends of blocks other than for-each remove their tag elements from the body, except in a
        // cell when only paragraph ends come before the cell end, so the cell keeps a paragraph.
        if (xsnvState.getListState().getTag().getXmlType() != 6) {
            boolean doRemove = true;
            if (body.isInTableCell()) {      // if in table cell
                doRemove = false;
                for (DocIterator di = li.copy(); di.hasNext(); ) {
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
                body.removeTags(li);
        }

        int xmlType = xsnvState.getListState().getTag().getXmlType();
        // Ifs, generic blocks and switches (types 8, 1 and 21) are popped here with their data
        // elements. When a type-3 end closes an if, ifSkipping follows the enclosing state.
        if ((xmlType == 8) || (xmlType == 1) || (xmlType == 21)) {
            xsnvState.pop();
            ListTrackingState newTs = xsnvState.getListState();
            if (newTs != null && elem.getXmlType() == 3 && xmlType == 8)
                ifSkipping = newTs.isSkipping();
            if (dataXmlStack != null && dataXmlStack.size() > 1)
                dataXmlStack.removeLast();
        }

            // An end-for-each inside a delete-row scope arms atEndOfForEach for the next row.
            if (elem instanceof EndForEachTag)
                atEndOfForEach = isDeleteRowScope(elem);

            // Null tells the caller's loop that this end closes the level it is processing.
            if (elem.getLevel() <= rmLevel)
                li = null;      // we are done with tag, return null
        // When the end tag sits outside a paragraph or table and the body ends with a paragraph,
        // that paragraph is reopened.
        if (li != null && body.getCurrentPara() == null && !(li.peek() instanceof IElementBody) && !(li.peek() instanceof ElementTable) && body.getLastElement() instanceof ElementPara) {
            // this tag does not appear to be within a paragraph or table cell, so we need to add in one.
          {
                body.moveTo(body.getLastElement());
                body.setModified(false);
            }
        }
        return li;
    }
    /**
     * process link tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processLink(DocIterator li, final LinkTag tag) throws TagException, DataSourceException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processLink", dse);
                throw dse;
            }
            return li;
        }

        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("value", val);

        // Links cannot nest: an open link raises a TagException.
        if (xsnvState.getCurrent().getLinkState() != LinkState.LINK_NONE)
            throw new TagException(9, null, tag);    // nested links
        if (val == null)
            val = "";
        String typ = tag.getAttribute("type");
        boolean isBookmark = (typ != null && typ.equals("bookmark"));
        // Bookmark links turn their value into a bookmark name.
        if (isBookmark)
            val = toBookmarkName(val);

        // An empty value writes no link but still pushes the tag, so its end has a match.
        if (val.length() == 0) {
            xsnvState.getCurrent().setLinkState(LinkState.LINK_EMPTY);
            xsnvState.pushTag(tag, false);
            return li;
        }
        // 1 marks a bookmark link and 0 any other target.
        ElementLink link = new ElementLink(val, isBookmark ? 1 : 0);
        li = processElement(li, link, true);
        xsnvState.getCurrent().setLinkState(LinkState.LINK_GOOD);
        xsnvState.pushTag(tag, false);

        return li;
    }
    /**
     * process drill-down link.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processDrillDown(DocIterator li, final DrillDownTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processLink", dse);
                throw dse;
            }
            return li;
        }

        // With no link value, debug mode writes a marker and falls back to the tag's node
        // expression as the target.
        if (val == null) {
            // nonexistent nodes are an error, but for debugging an error message reports their location.
            if (!report.isDebugMode())
                throw new DataSourceException("Nonexistent node: " + tag.safeToText(), 1);
            else {
                // let the error get added
                processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                val = tag.getNode();
            }
        }

        // Drill-down needs the report's template directory, pipe name and guid.
        ProcessReport.DrillDownTemplate ddInfo = report.getDrillDownInfo();
        if (ddInfo == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

        // if no colons, we need to add the template dir in front. If http: it is a server
        if (val.indexOf(':') == -1)
            val = SystemWrapper.resourceName(ddInfo.getTemplateDir(), val, 24);
        else
            Assertions.isTrue(val.contains("http"));
        // Builds wddp:/<encoded target>?<pipe>=<encoded guid>, then &props= with name:value; pairs
        // when variables are given.
        StringBuffer buf = new StringBuffer("wddp:/");
        if (val.length() > 0 && (val.charAt(0)=='/' || val.charAt(0)=='\\'))
          // if local resource, since it starts with '/', need another '/'.
          val = "file://" + val;
        buf.append(UrlEncoder.encode(val)).append('?');
        buf.append(ddInfo.getPipeName()).append('=').append(UrlEncoder.encode(ddInfo.getGuid()));
        String variables = tag.getAttribute("variables");
        if (variables != null && variables.length() > 0) {
            buf.append("&props=");
            // variables are name:value pairs separated by ';'.
            for(StringUtils.Tokenizer tok = new StringUtils.Tokenizer(variables, ";"); tok.hasMoreTokens(); ) {
                String pair = (String) tok.nextToken();
                // Each variables pair name:value has its value evaluated as text, escaped for '=',
                // ':' and ';' and URL-encoded; a value that fails is written raw, and a pair
                // without ':' is skipped.
                int pos = pair.indexOf(':');
                if (pos == -1) {
                    Assertions.fail();
                    continue;
                }
                buf.append(UrlEncoder.encode(pair.substring(0, pos))).append(':');
                try {
                    String propVal = evaluateText(pair.substring(pos + 1), tag.getDatasource(), false);
                    propVal = StringUtils.escapeString(propVal, "=:;");
                    buf.append(UrlEncoder.encode(propVal));
                } catch (Exception ex) {
                    buf.append(pair.substring(pos + 1));
                }
                buf.append(';');
            }
        }
        // 2 marks a drill-down link; its end tag closes it like any link.
        ElementLink link = new ElementLink(buf.toString(), 2);
        li = processElement(li, link, true);
        xsnvState.getCurrent().setLinkState(LinkState.LINK_GOOD);
        xsnvState.pushTag(tag, false);

        return li;
    }
    /**
     * process bookmark tag.
     *
     * @param li  location in body the tag is at.
     * @param tag     tag to process.
     * @return location in body to continue processing at.
     */
    private DocIterator processBookmark(DocIterator li, final BookmarkTag tag) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        String val;
        try {
            val = dataSources.getDataSource(tag.getDatasource()).getLink(tag, dataSources.getNodes());
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processBookmark", dse);
                throw dse;
            }
            return li;
        }

        // The link value goes to the error handler's check before use.
        errorHandler.check(tag, val, dataSources.getDataSource(tag.getDatasource()), dataSources.getNodes());

        if (val == null) {
            // nonexistent nodes are normally just skipped, but for debugging an error message reports their location.
            if (report.isDebugMode()) {
                // let the error get added
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            }
        } else {
            val = toBookmarkName(val);
            if (val.length() > 0) {
                // The mark stays in bookmarkMark so processElement can end it after the runs and
                // text that follow.
                bookmarkMark = new ElementMark(val);
                return processElement(li, bookmarkMark, true);
            }
        }

        return li;
    }
    /** trim and convert string to a valid bookmark name. */
    private String toBookmarkName(String val) {
        // E.g. " 12 Sales Report! " becomes "12_Sales_Report", then loses its leading digits to
        // "_Sales_Report"; names are cut to 40 characters.
        val = val.trim();
        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < val.length(); ++ind) {
            char ch = val.charAt(ind);
            if (Character.isLetterOrDigit(ch))
                buf.append(ch);
            else if (ch == ' ')
                buf.append('_');
        }
        while (buf.length() > 0 && Character.isDigit(buf.charAt(0)))
            buf.deleteCharAt(0);
        String rtn = buf.length() > 40 ? buf.substring(0, 40) : buf.toString();
        // The warning compares with the trimmed input, so trimming alone does not warn.
        if (!rtn.equals(val))
            log.warn("The bookmark '" + val + "' was renamed '" + rtn + "' due to Word naming requirements");
        return rtn;
    }

    /**
     * Process an import tag (imports more from the datasource or the default file).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws TagException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    private DocIterator processImport2(DocIterator li, net.evsavo.tags.ImportTag tag) throws TagException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, IOException, InvalidImportException {
        String select = tag.getAttribute("select");

        String cachedResourceExtension = "";

        String filename;
        DataSourceNode datasourceNode;
        try {
            MacroState macroState = acquireMacroState();
            datasourceNode = dataSources.getDataSource(tag.getDatasource());
            if (select.contains("file://resources/")) {
                String cachePath = ProcessReport.cacheHandler.getCachDir();
                String tmpFileName = select.substring("file://resources/".length(), select.length()) + ".resourceCache";
                cachedResourceExtension = ProcessReport.cacheHandler.getFileExtension(tmpFileName);
                Path cacheRoot = Paths.get(cachePath).toAbsolutePath().normalize();
                Path cacheFile = Paths.get(cachePath, tmpFileName).toAbsolutePath().normalize();
                if (!cacheFile.startsWith(cacheRoot)) {
                    throw new DataSourceException("Import tag references a resource outside the cache folder: " + select, 12);
                }
                filename = Paths.get(cachePath, tmpFileName).toString();
                log.info("processImport() - CACHE PATH: " + filename);

            } else {
                filename = datasourceNode.getImport(tag, dataSources.getContext(), locale, macroState);
            }
            releaseMacroState(macroState);
        } catch (net.evsavo.env.DataSourceException dse) {
            if (errorHandler.ignore(tag, dse)) {
                return li;
            }
            log.error("processImport", dse);
            throw dse;
        }
        errorHandler.check(tag, filename, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext());
        // The filename is recorded in the position so later errors name it.
        position.setImportFilename(filename);
        // A display check that suppresses the import records it and returns.
        DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), filename, li, tag.getDatasource());
        if (rtn != null) {
            Assertions.check(importInfos != null); //todo remove this
            // the display value wants to suppress the import, so we're done
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            return rtn;
        }

        //if no data file and have default, use it
        if (tag.containsAttribute("default") && (filename == null || filename.length() == 0)) {
            // An empty filename falls back to the default attribute.
            filename = tag.getAttribute("default");
            if (filename != null && filename.length() > 0)
                position.setImportFilename(filename);
        }

        //if no data source then just quit
        if (filename == null || filename.length() == 0) {
            Assertions.check(importInfos != null); //todo remove this
            // With no filename at all, the import records a miss and writes nothing, or a marker
            // in debug mode.
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), null));
            if (report.isDebugMode())
                return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
            return li;
        }

        filename = PathUtils.normalizeFilename(filename.trim());
        try {
            if (tag.containsAttribute("connection-string")) {
                String val = tag.getAttribute("connection-string").trim();
                // A connection string of the form ${name} is replaced from the report parameters;
                // an undefined name fails.
                if (val.startsWith("${") && val.endsWith("}")) {
                    Object connStr = this.report.getParameters().get(val.substring(2, val.length() - 1));
                    if (connStr == null) {
                        throw new DataSourceException("Import tag has undefined connection string " + val, 12);
                    } else {
                        tag.getAttributes().put("connection-string", connStr.toString());
                    }
                }
            }


            LoadStream data = null;
            String url = filename;
            try {
                String baseDirectory = this.report.getProperties().getString("base.directory");
                try {
                    // The filename and connection-string attribute are combined into a connection
                    // URL, and an access provider reads it.
                    url = buildConnectionUrl(tag, filename, baseDirectory);

                    if (log.isDebugEnabled())
                        log.debug("read import tag file. connection string = " + StringUtils.scrubPassword(url));
                    BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                    if (provider == null) {
                        throw new DataSourceException("Import tag uses unsupported connection string " + StringUtils.scrubPassword(url), 12);
                    }

                    data = provider.readImport(url, baseDirectory);

                } catch (Exception ex) {

                    // If the main read fails, the default file is tried; if that gives nothing,
                    // the first failure is rethrown, wrapped with code 27 when it is not a
                    // DataSourceException.
                    try {
                        if (tag.containsAttribute("default")) {
                            filename = tag.getAttribute("default");
                            if (filename != null && filename.length() > 0) {
                                Assertions.check(filename.contains(";"));
                                Assertions.check(tag.containsAttribute("connection-string"));
                                position.setImportFilename(filename);
                                url = buildConnectionUrl(tag, filename, baseDirectory);

                                if (log.isDebugEnabled())
                                    log.debug("read import tag default file. connection string = " + StringUtils.scrubPassword(url));
                                BaseAccessProvider provider = findAccessProvider(url, baseDirectory);
                                if (provider == null) {
                                    Assertions.trap();
                                    throw new DataSourceException("Import tag uses unsupported connection string " + StringUtils.scrubPassword(url), 12);
                                }
                                data = provider.readImport(url, baseDirectory);
                            }
                        }

                        if (data == null)
                            throw ex;

                    } catch (Exception e) {
                        DataSourceException dse;
                        if (e instanceof DataSourceException) {
                            dse = (DataSourceException) e;
                        } else {
                            dse = new DataSourceException("Could not load file: " + StringUtils.scrubPassword(url), e, 27);
                        }
                        throw dse;
                    }
                }
            } catch (DataSourceException e) {
                // The datasource's provider adds its details to the error before it is logged and
                // rethrown.
                DataSourceProvider provider = datasourceNode.getDataSourceProvider();
                provider.populateDatasourceException(e, tag, dataSources.getContext());
                e.setFullTag(tag.safeToText());
                e.setProperties(tag);
                log.error(e.getMessage(), e);
                throw e;
            }

            // A null read is reported with the full path under the base directory.
            if (data == null) {
                //todo: throw one error if url==filename and another error if url doesn't match filename
                filename = PathUtils.getFullPath(report.getBaseDirectory(), filename);
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(0, tag.toText(), filename));
                throw new TagException(6, filename, tag);
            }

            XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
            if (elemDataXml != null) {
                Assertions.trap();
                elemDataXml.setAttribute("value", filename);
            }

            String importFileName = filename;
            // A provider-reported filename replaces the requested one for the extension test and
            // later messages.
            if (data != null && data.getFilename() != null && data.getFilename().length() > 0) {
                filename = data.getFilename();
                position.setImportFilename(filename);
            }

            int ind;
            String ext;

            // E.g. "Report.DOCX" gives "docx"; no dot gives "".
            ind = filename.lastIndexOf('.');
            if (ind == -1)
                ext = "";
            else
                ext = filename.substring(ind + 1).toLowerCase();

            // set the type based on the type attribute of the import tag
            if (tag.containsAttribute("type")) {
                // A type attribute overrides the extension, except type bitmap on an svg file,
                // which keeps "svg".
                String type = tag.getAttribute("type").toLowerCase();
                // if the document extension is svg, but the import type is BITMAP, treat it as bitmap.
                if (!(type.equals("bitmap") && ext.equals("svg"))) {
                    ext = type;
                }
            }

            ext = ext.toLowerCase();

            // attach cached resources to their real extensions here
            if (ext.equals("resourcecache") && (cachedResourceExtension != null && !cachedResourceExtension.isEmpty())) {
                // Cached resources use the extension recorded for them in the cache.
                ext = cachedResourceExtension;
            }

            // Documents and templates are imported; the data element, if any, is pushed so the
            // imported content's data nests under it.
            if (isDocExtension(ext) || ext.equals("template")) {
                // if the import file is a document or template, then process file
                if (elemDataXml != null) {
                    Assertions.trap();
                    dataXmlStack.add(elemDataXml);
                }
                if (importInfos != null) //todo remove this
                    importInfos.add(new ImportInfo(1, tag.toText(), data.getFilename()));
                li = importDocument(li, filename, data.getStream(), tag.getInlineMode(), tag.getAttribute("break"), null, BaseTag.useChildStyles(tag, this.properties),
                        tag.containsAttribute("use-parent-format") ? tag.getAttribute("use-parent-format").equals("true") : defaultUseParentFormat,
                        false, tag.containsAttribute("inline") ? tag.getAttribute("inline").equals("true") : defaultInline);
                data.close();
                if (elemDataXml != null) {
                    Assertions.trap();
                    dataXmlStack.removeLast();
                }

                return li;
            }

            else if (ext.equals("pdf")) {
                // have pdf file--just embed in output
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(3, tag.toText(), data.getFilename()));
                body.addElement(new ElementPdf(tag, data.getStream()));
                data.close();
                return li;
            }

            // text

            else if (ext.equals("txt")) {
                // read TEXT in and add as paragraph
                Assertions.check(importInfos != null); //todo remove this
                if (importInfos != null)
                    importInfos.add(new ImportInfo(4, tag.toText(), data.getFilename()));
                // Text files are read fully and added through addText, decoded with the platform
                // default charset.
                byte[] buf = IOUtils.toByteArray(data.getStream());
                data.close();
                return addText(li, new String(buf));
            }

            // bitmap
            else if (ImageHandler.CanHandle(ext) || ext.equals("bitmap")) {
                // bitmap--add as image
                // create the picture element
                boolean isLinked = false;
                // A linked image keeps a link to the imported file name; svg files and tags with
                // another type are never linked.
                if (tag.containsAttribute("image-source") && "linked".equals(tag.getAttribute("image-source"))) {
                    // linked bitmaps are not supported for SVG
                    if (!ext.equals("svg")) {
                        if ("BITMAP".equals(tag.getAttribute("type")) || !tag.containsAttribute("type")) {
                            isLinked = true;
                        }
                    }
                }
                try {
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(2, tag.toText(), data.getFilename()));
                    ElementPict block = createPicture(tag, data.getStream(), ext);
                    if (isLinked) {
                        DocHeader.PictData pd = docHeader.getPictData(block.getPictIndex());
                        pd.setLinkedFilename(importFileName);
                    }
                    li = processElement(li, block, true);
                    data.close();
                    return li;
                } catch (DataSourceException e) {
                    // Bitmap failures are rethrown unless the tag's error handling ignores them,
                    // in which case an issue is recorded.
                    if (!tag.getErrorHandling().ignoreType()) {
                        log.error("processBitmap", e);
                        throw e;
                    }

                    // just not output
                    String msg = "invalid bitmap";
                    errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
                    return li;
                }
            }

            Assertions.check(importInfos != null); //todo remove this
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), data.getFilename()));
            // Any other extension is an unsupported import type.
            if (filename.length() == 0)
                throw new TagException(16, "", tag);
            throw new TagException(4, filename, tag);
        } catch (FileNotFoundException fnfe) {
            log.error("processImport", fnfe);
            // A relative name is resolved against the base directory for the message; outside
            // debug mode this is a TagException.
            if (filename.indexOf(':') < 2) {
                File file = new File(filename);
                if (!file.isAbsolute()) {
                    if (report.getBaseDirectory() != null && report.getBaseDirectory().length() > 0)
                        file = new File(report.getBaseDirectory(), filename);
                    filename = file.getAbsolutePath();
                }
            }

            if (!report.isDebugMode())
                throw new TagException(5, filename, tag);

            return processElement(li, new ElementText("File not found: " + filename), true);

        } catch (IOException ioe) {
            log.error("processImport", ioe);
            // For names that are not connection strings, the absolute path is added to the
            // message.
            if (filename != null && filename.indexOf(';') == -1) {
                try {
                    File fullFilename = new File(filename);
                    if (!fullFilename.isAbsolute() && (report.getBaseDirectory() != null && report.getBaseDirectory().length() != 0)) {
                        fullFilename = new File(report.getBaseDirectory(), filename);
                    }
                    filename += " (" + fullFilename.getAbsolutePath() + ')';
                } catch (Exception ex) {
                    //don't care--use existing filename
                    Assertions.trap();
                }
            }

            String msg = ioe.getMessage() == null ? filename : filename + ", " + ioe.getMessage();
            if (report == null || !report.isDebugMode())
                throw new TagException(6, msg, tag, ioe);

            return processElement(li, new ElementText("File IO error: " + msg), true);
        }
    }
    private ElementPict createPicture(net.evsavo.tags.BaseTag tag, InputStream stream, String ext) throws net.evsavo.env.DataSourceException, IOException {
        ElementPict pict;
        // A tag carrying a template picture uses it as the base; otherwise the picture is
        // stretched and the tag gets image-size=bitmap.
        if (tag.getData() instanceof ElementPict) {
            pict = new ElementPict(docHeader, stream, (ElementPict) tag.getData(), HtmlImage.stringToTypeNoError(ext));

        } else {
            log.warn("The tag " + tag.safeToText() + " should have type='BITMAP' set");
            pict = new ElementPict(docHeader, stream, tag, HtmlImage.stringToTypeNoError(ext));
            pict.setStretch(new ElementPict.ElementStretch(new net.evsavo.document.element.drawing.StretchSize()));
            if (!tag.containsAttribute("image-size"))
                tag.setAttribute("image-size", "bitmap");
        }
        pict.setGenerated(true);
        return pict;
    }
    private boolean useParentFormat() {
        return properties.getBoolean("use.parent.format");
    }
    // Builds a connection string for tag given a file name
    private String buildConnectionUrl(net.evsavo.tags.BaseTag tag, String filename, String baseDirectory) {
        String url;
        // A filename containing ';' is already a connection string; a plain name becomes
        // "Url=<name>".
        if (filename.contains(";")) {
            url = filename;
            if (log.isDebugEnabled()) {
                log.debug("\"url\" returned by import tag select is a connection string. connStr = " + StringUtils.scrubPassword(filename));
            }
        } else {
            url = "Url=" + filename;
        }

        if (tag.containsAttribute("connection-string")) {
            String connStr = tag.getAttribute("connection-string");
            BaseAccessProvider provider = findAccessProvider(connStr, baseDirectory);
            // The provider for the attribute's string is tried first, then the one for the url.
            if (provider == null)
                provider = findAccessProvider(url, baseDirectory);

            if (provider == null) {
                Assertions.trap();
                // The parsed properties are merged with the url's values overriding the
                // attribute's, and a new connection string is built.
                url += ';' + tag.getAttribute("connection-string");
            } else {
                // When combining the connection strings, the 'url' data takes priority.
                // So we parse both strings, put them into a single dictionary and build
                // a new connection string that has all the attribute.

                // parse the 'url' connection string
                Map mapUrl = provider.getConnectionStringProperties(url);
                // parse the user specified connection string
                Map mapConnStr = provider.getConnectionStringProperties(connStr);
                // overwrite the user specified attributes with the 'url' specified ones.
                mapConnStr.putAll(mapUrl);
                // build and assign the new connection string
                url = provider.createConnectionString(mapConnStr);
            }
        }

        String protocol = StringUtils.getConnectionStringProperty(url, "AccessProvider");
        // With no AccessProvider property, http URLs get AllHttp and anything else FileSystem;
        // e.g. "Url=report.docx" becomes "Url=report.docx;AccessProvider=FileSystem;".
        if (protocol == null || protocol.length() == 0)
            url += ";AccessProvider=" + (PathUtils.isHttpUrl(filename) ? "AllHttp" : "FileSystem;");

        return url;
    }
    private BaseAccessProvider findAccessProvider(String connectionString, String baseDir) {
        // The provider list is built once and kept for this processor.
        if (accessProviders == null)
            accessProviders = AccessProviderFactory.providers();

        return AccessProviderFactory.getAccessProvider(accessProviders, connectionString, baseDir);
    }
    /**
     * Process a bitmap tag (gets an image from the datasource).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     */
    private DocIterator processBitmap(DocIterator li, net.evsavo.tags.OutTag tag) throws net.evsavo.env.DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException {
        InputStream stream = null;
        ElementPict block;
        try {
            MacroState wms = acquireMacroState();
            stream = dataSources.getDataSource(tag.getDatasource()).getBitmap(tag, dataSources.getContext(), wms);
            releaseMacroState(wms);
            XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
            // fakeVal is null with no stream, "" for an empty one and a placeholder otherwise, so
            // notNull and notEmpty checks can tell them apart.
            String fakeVal = (stream == null) ? null : ((stream.available() == 0) ? "" : "fake");
            DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), fakeVal, li, tag.getDatasource());
            if (rtn != null) {
                // the display value wants to suppress the output, so we're done
                return li;
            }
            // No picture for a missing or empty stream; debug mode writes a marker instead.
            if (stream == null || stream.available() == 0) {
                if (report.isDebugMode())
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                return li;
            }

            // create the picture element
            block = createPicture(tag, stream, "");

            stream.close();

            // save it in the datafile
            if ((elemDataXml != null) && (report.getDataMode() & 8) != 0) {
                Assertions.trap();
                // Data mode bit 8 stores the picture bytes base64-encoded in the data element.
                byte[] data = Base64Encoder.encode(docHeader.getPictData(block.getPictIndex()).getData(), true);
                elemDataXml.setText(EvsavoWrapper.encodeUTF8(data));
            }
        } catch (net.evsavo.env.DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.error("processBitmap", dse);
                throw dse;
            }

            // just not output
            String msg = "invalid bitmap";
            if (stream != null) {
                String result = IOUtils.toString(stream);
                // The message quotes at most 27 characters of the stream, followed by " ..." when
                // longer.
                msg = String.format("invalid bitmap '%s'", result.length() > 27 ? (result.substring(0, 27) + " ...") : result);
            }
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }
        return processElement(li, block, true);
    }
    /**
     * Process a barcode tag (gets the value from the datasource and encodes it into a bitmap).
     *
     * @param li  iterator pointing to this paragraph.
     * @return the iterator.
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     */
    private DocIterator processBarcode(DocIterator li, net.evsavo.tags.OutTag tag) throws net.evsavo.env.DataSourceException, IOException, TagException, TinyException, TemplateParseException, OutputLimitationException, InvalidImportException {
        String value = null;
        ElementPict block = null;

        try {
            Object rawValue;
            MacroState wms = acquireMacroState();
            // Without an equation the out value is used; a failing equation falls back to it as
            // well.
            if (null == tag.getAttribute("equation") || tag.getAttribute("equation").length() <= 0) {
                rawValue = dataSources.getDataSource(tag.getDatasource()).getOut(tag, dataSources.getContext(), locale, wms);
            } else {
                try {
                    String equation = tag.getAttribute("equation");
                    rawValue = MacroEvaluator.evaluate(wms, equation, null, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext(), locale, properties);
                } catch (Exception e) {
                    log.error("processOut", e);
                    Assertions.trap();
                    rawValue = dataSources.getDataSource(tag.getDatasource()).getOut(tag, dataSources.getContext(), locale, wms);
                }
            }
            releaseMacroState(wms);

            // A null value is encoded as "" in the data file and display check.
            value = rawValue == null ? "" : rawValue.toString();

            // save in the dataXml file
            createDataElement(tag, value);
            DocIterator rtn = evaluateDisplay(tag.getAttribute("display"), value, li, tag.getDatasource());
            if (rtn != null) {
                // the display value wants to suppress the output, so we're done
                return li;
            }
            if (rawValue == null) {
                if (report.isDebugMode())
                    return processElement(li, new ElementText("Nonexistent node: " + tag.toText()), true);
                return li;
            }

            // Default size is 1440 by 720 twips, one inch by half an inch; a template thumbnail
            // supplies its own size, otherwise width and height attributes override.
            int widthTwips = 1440;
            int heightTwips = 720;
            if (tag.getData() instanceof ElementPict) {
                // imported a thumbnail for the style, so use that as the base data
                ElementPict thumbnail = (ElementPict) tag.getData();
                ByteArrayInputStream stream = new ByteArrayInputStream(docHeader.getPictData(thumbnail.getPictIndex()).getData());
                block = new ElementPict(docHeader, stream, tag, 0);
                widthTwips = block.getSize().getWidth();
                heightTwips = block.getSize().getHeight();
            } else {
                if (tag.containsAttribute("width"))
                    widthTwips = Integer.valueOf(tag.getAttribute("width"));
                if (tag.containsAttribute("height"))
                    heightTwips = Integer.valueOf(tag.getAttribute("height"));
            }

            // create the picture element
            try {
                // Any encoding failure becomes a DataSourceException carrying the value, so the
                // tag's error handling decides whether to skip it.
                byte[] data = encodeBarcode(defaultDpi, tag.getAttribute("barcode-format"), value, widthTwips, heightTwips);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                block = new ElementPict(docHeader, stream, tag, 0);
                stream.close();
                block.setGenerated(true);
                block.setValue(value);
            }
            catch (Exception e) {
                if (e instanceof DataSourceException) {
                    DataSourceException sourceException = (net.evsavo.env.DataSourceException) e;
                }
                DataSourceException dse = new DataSourceException("Barcode generation exception", value, e, 1);
                dse.setProperties(tag);
                throw dse;
            }
        } catch (net.evsavo.env.DataSourceException dse) {
            if (!tag.getErrorHandling().ignoreType()) {
                log.error("processBarcode", dse);
                throw dse;
            }

            // just not output
            String msg = "invalid barcode";
            // An ignored failure records an issue naming the value.
            if (value != null)
                msg = String.format("invalid barcode '%s'", value);
            errorHandler.getErrors().add(Issue.newInstance(Issue.Type.TYPE, tag, msg));
            return li;
        }

        return processElement(li, block, true);
    }

    /**
     * Create a bitmap from a barcode string using Google Zxing.
     *
     * @param dpi           number of pixels per inch to generate barcode.
     * @param barcodeFormat the barcode format.
     * @param value         text to encode in the barcode.
     * @param widthTwips    the width of the bitmap required (in twips).
     * @param heightTwips   the height of the bitmap required (in twips).
     * @return the byte array of the bitmap.
     * @throws com.google.zxing.WriterException
     *          for various barcode encoding issues (e.g. invalid chars).
     * @throws IOException      problem saving the image.
     * @throws DataSourceException if creating the bitmap fails.
     */
    public static byte[] encodeBarcode(int dpi, String barcodeFormat, String value, int widthTwips, int heightTwips) throws WriterException, IOException, DataSourceException {
        BarcodeFormat bf;
        Writer barwriter;
        // Format names are matched exactly; any other name is an IllegalArgumentException.
        switch (barcodeFormat) {
            case "Aztec":
                barwriter = new AztecWriter();
                bf = BarcodeFormat.AZTEC;
                break;
            case "Codabar":
                barwriter = new CodaBarWriter();
                bf = BarcodeFormat.CODABAR;
                break;
            case "Code-39":
                barwriter = new Code39Writer();
                bf = BarcodeFormat.CODE_39;
                break;
            case "Code-93":
                barwriter = new Code93Writer();
                bf = BarcodeFormat.CODE_93;
                break;
            case "Code-128":
                barwriter = new Code128Writer();
                bf = BarcodeFormat.CODE_128;
                break;
            case "Data-Matrix":
                barwriter = new DataMatrixWriter();
                bf = BarcodeFormat.DATA_MATRIX;
                break;
            case "EAN-8":
                barwriter = new EAN8Writer();
                bf = BarcodeFormat.EAN_8;
                break;
            case "EAN-13":
                barwriter = new EAN13Writer();
                bf = BarcodeFormat.EAN_13;
                break;
            case "ITF-14":
                barwriter = new ITFWriter();
                bf = BarcodeFormat.ITF;
                break;
            case "PDF-417":
                barwriter = new PDF417Writer();
                bf = BarcodeFormat.PDF_417;
                break;
            case "QR-Code":
                barwriter = new QRCodeWriter();
                bf = BarcodeFormat.QR_CODE;
                break;
            case "UPC-A":
                barwriter = new UPCAWriter();
                bf = BarcodeFormat.UPC_A;
                break;
            case "UPC-E":
                barwriter = new UPCEWriter();
                bf = BarcodeFormat.UPC_E;
                break;
            default:
                throw new IllegalArgumentException("Unknown barcode format " + barcodeFormat);
        }

        BitMatrix bar;
        // Twips become pixels: 1440 by 720 twips at 96 dpi gives a 96 by 48 matrix; integer
        // division drops fractions.
        bar = barwriter.encode(value, bf, widthTwips * dpi / 1440, heightTwips * dpi / 1440, new HashMap<>());

        BufferedImage image = MatrixToImageWriter.toBufferedImage(bar);
        return ImageHandler.imageToBitmap(image, dpi, 1);
    }
    /**
     * Process a Switch tag.
     *
     * @param li  The current iterator pointed at the tag.
     * @param tag The tag.
     * @return the new iterator pointed at the tag.
     * @throws net.evsavo.env.DataSourceException if the data source fails to evaluate the switch or a case.
     * @throws net.evsavo.tags.TagException       if a case tag has a different datasource than the switch tag.
     * @throws net.evsavo.env.xml.TinyException
     * @throws OutputLimitationException
     * @throws java.io.IOException
     * @throws net.evsavo.format.TemplateParseException
     * @throws net.evsavo.env.InvalidImportException
     */
    private DocIterator processSwitch(DocIterator li, SwitchTag tag) throws DataSourceException, TagException, TinyException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // The start paragraph is remembered and the switch tag element removed before cases are
        // searched.
        ParaCharPair start = findStart();
        boolean removed = body.removeTagElement(li);
        xsnvState.pushBlock(tag, false);
        Object switchResult = null;
        // A switch with a node evaluates it once as an out value and each case is compared to that
        // result with equals. Without a node each case stands alone.
        if (tag.hasNode()) {
            HashMap<String, String> switchMap = new HashMap<>();
            switchMap.put("select", tag.getNode());
            switchMap.put("datasource", tag.getDatasource());
            OutTag outTag = (OutTag) BaseTag.factory(12, switchMap, 0, false);
            try {
                MacroState wms = acquireMacroState();
                dataSources.getDataSource(tag.getDatasource()).addSwitch(tag, dataSources.getContext());
                switchResult = dataSources.getDataSource(tag.getDatasource()).getOut(outTag, dataSources.getContext(), locale, wms);
                releaseMacroState(wms);
            } catch (DataSourceException dse) {
                if (!errorHandler.ignore(tag, dse)) {
                    log.error("processSwitch", dse);
                    throw dse;
                }
                return li;
            }
        }
        errorHandler.check(tag, switchResult, dataSources.getDataSource(tag.getDatasource()), dataSources.getContext());
        // The switch's data element is pushed so case output nests under it.
        XmlElement elemDataXml = createDataElement(tag, null);
        if (elemDataXml != null) {
            if (switchResult != null)
                elemDataXml.setAttribute("value", switchResult.toString());
            dataXmlStack.add(elemDataXml);
        }
        boolean processSwitch = false;
        for (;;) {
            // Each call skips content up to the next case or end-switch at the switch's level;
            // skipped content is not written.
            BaseTag searchedTag = findMatchingEndTag(tag, li, removed);
            if (searchedTag instanceof EndSwitchTag) {
                xsnvState.popBlock();
                break;
            }
            if (searchedTag instanceof CaseTag) {
                // With a switch node, each case must use the switch's datasource.
                if (tag.hasNode() && !tag.getDatasource().equals(searchedTag.getDatasource()))
                    throw new TagException(10, "Case tag must have same datasource as switch tag", searchedTag);
                String isDefault = searchedTag.getAttribute("defaultCase");
                // A case with defaultCase true, on or yes (any letter case) matches at once.
                if (isDefault != null && !isDefault.equals("") && (isDefault.toLowerCase().equals("true") || isDefault.toLowerCase().equals("on") || isDefault.toLowerCase().equals("yes"))) {
                    processSwitch = true;
                    break;
                }
                Object caseResult;
                try {
                    MacroState wms = acquireMacroState();
                    caseResult = dataSources.getDataSource(searchedTag.getDatasource()).getCase((CaseTag) searchedTag, dataSources.getContext(), locale, wms);
                    releaseMacroState(wms);
                } catch (DataSourceException dse) {
                    log.error("processSwitch", dse);
                    throw dse;
                }
                // Without a switch node a case matches when its value is Boolean true, a non-zero
                // number or any text other than false or 0: "yes" matches, "FALSE" does not, and
                // null never does.
                if (tag.hasNode() && switchResult != null) {
                    if (switchResult.equals(caseResult)) {
                        processSwitch = true;
                        break;
                    }
                } else if (caseResult == null) {
                    // a null case never matches.
                } else if ((caseResult instanceof Boolean && (Boolean) caseResult) ||
                        (caseResult instanceof Number && ((Number) caseResult).intValue() != 0) ||
                        ((!caseResult.toString().toLowerCase().equals("false")) && (!caseResult.toString().toLowerCase().equals("0")))) {
                    processSwitch = true;
                    break;
                }
            }
        }

        // On a match the walk continues with the case's content; a removed tag leaves a copied
        // paragraph and run when the body is not empty.
        if (processSwitch) {
            if (removed && !body.isEmpty()) {
                body.add(start.para.copy(1, 0));
                body.add(start.ch.copy(1, 0));
            }
            Assertions.check(body.getDepth() < 2);
            return li;
        }

        // With no match the paragraph around the switch is restored.
        insertStartElements(li, start);

        Assertions.check(body.getDepth() < 2);
        return li;
    }
    /**
     * Make sure the case tag is in a switch tag.
     *
     * @param sr  where the case tag should be.
     * @param tag the CaseTag.
     * @throws TagException if the tag is not in a switch tag.
     */
    private static void validateCaseTag(SwitchEntry sr, CaseTag tag) throws TagException {
        if (!sr.hasBlock() || !(sr.getBlock().getTag() instanceof SwitchTag))
            throw new TagException(26, "Case tag must be in a switch block", tag);
    }
    /**
     * Process a Case tag.
     *
     * @param di  The current iterator pointed at the tag.
     * @param tag The tag.
     * @return the new iterator pointed at the tag.
     * @throws TagException           if the tag is not inside a switch block.
     * @throws net.evsavo.env.DataSourceException
     * @throws OutputLimitationException
     * @throws java.io.IOException
     * @throws net.evsavo.format.TemplateParseException
     * @throws net.evsavo.env.InvalidImportException
     */
    private DocIterator processCase(DocIterator di, CaseTag tag) throws TagException, DataSourceException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // Reached when the walk meets another case after a matched case's content: the rest of the
        // switch is skipped to the end-switch and the block popped.
        SwitchEntry sr = xsnvState.getCurrent();
        validateCaseTag(sr, tag);
        boolean removed = body.removeTagElement(di);

        BaseTag tmp;
        // skip forward to the end of the switch block.
        for (;;) {
            tmp = findMatchingEndTag(tag, di, removed);
            if (tmp instanceof EndSwitchTag) {
                xsnvState.popBlock();
                break;
            }
        }

        return di;
    }

    /**
     * Process all of the document elements that are in a for-each loop structure. Cycles through all
     * of the records in the specified DataSource and generates a block of elements in the document.
     *
     * @param li Iterator pointing at the starting for-each element.
     * @param tag the for-each element that starts this loop block.
     * @return the iterator positioned at the end of this repeated block.
     */
    private DocIterator processForEach(DocIterator li, ForEachTag tag)
            throws TagException, DataSourceException, IOException, TemplateParseException,
            OutputLimitationException, TinyException, InvalidImportException {

        // See if we're inside a table style
        ElementTable currentTable = body.getCurrentTable();
        TableStyleProps currentTableStyleOn = null;
        int indexCurrentTableStyle = -1;
        if (currentTable != null) {
            currentTable.addForEachTag(tag);

            // Finds the table style whose range holds the current row and cell (columns compared
            // one-based); the last match wins.
            for (int i = 0; currentTable.getStyles().get(i) != null; i++) {
                TableStyleProps tbs = currentTable.getStyles().get(i);
                int row = body.getCurrentRow();
                int cell = body.getCurrentCell();
                PointInt startp = tbs.getStart();
                PointInt endp = tbs.getEnd();
                if (startp.getY() <= row && endp.getY() >= row) {
                    if (startp.getX() <= (cell + 1) && tbs.getEnd().getX() >= (cell + 1)) {
                        currentTableStyleOn = tbs;
                        indexCurrentTableStyle = i;
                    }
                }
            }
        }
        int originRow = 0;
        int originCell = 0;
        // originRow and originCell come from the style's end row and start column, to shift and
        // extend styles after the loop.
        if (currentTableStyleOn != null) {
            originRow = currentTableStyleOn.getEnd().getY();
            originCell = currentTableStyleOn.getStart().getX();
        }

        // A non-legacy for-each inside a started table whose end is in the same table is expanded
        // cell by cell by processForEachTable.
        if (!tag.isLegacy() && body.isTableStarted()) {
            closeTagsBetweenForEach(li);
            ElementTable table = li.getTable();
            if (table != null) {
                TableGrid tableData = new TableGrid(table, tag);
                if (containsTagPair(tag, tableData.forEachPairs)) {
                    li = processForEachTable(tag, li, tableData, !docHeader.isSpreadsheet());
                    return li;
                }
            }
        }

        // get the data source iterator that we will be cycling through.
        DataSourceIterator itNode = null;
        try {
            itNode = openIterator(tag, dataSources.getProvider(tag.getDataSourceName()), dataSources);
        } catch (DataSourceException dse) {
            if (!errorHandler.ignore(tag, dse)) {
                log.error("processForEach", dse);
                throw(dse);
            }
            return finishEmptyForEach(itNode, tag, li, false);
        }

        // The iterator goes to the error handler's check before use.
        errorHandler.check(tag, itNode, dataSources.getProvider(tag.getDatasource()), dataSources.getProviders());

        XmlElement elemDataXml = createDataElement((BaseTag) tag, null);
        if (elemDataXml != null)
            elemDataXml.setAttribute("count", itNode != null ? Integer.toString(itNode.getCount()) : "0");

        // remove the forEach tag.
        boolean removed = body.syncTo(li);

        // A missing or empty iterator skips the loop body to its end.
        if (itNode == null || !itNode.hasNext())
            return finishEmptyForEach(itNode, tag, li, removed);

        ElementPara beginPara = xsnvState.getCurrent().getPara();
        ElementChar beginChar = xsnvState.getCurrent().getChar();

        // Snapshot of the body at loop start; later iterations rebuild rows from it and restore
        // the starting paragraph and run.
        DocBody beginDoc = body.copyState();

        boolean atParaStart = ((body.getCurrentElement() instanceof ElementPara) && ((ElementPara) body.getCurrentElement()).isAtStart());

        // An empty break attribute means no break.
        String brk = tag.getAttribute("break");
        if ((brk != null) && (brk.length() == 0))
            brk = null;
        // restart="true" is passed on when the loop's state is pushed.
        String restart = (String)tag.getAttributes().get("restart");
        xsnvState.pushTag(tag,false, restart != null && restart.equals("true"));

        int levelWhile = tag.getLevel();

        // remember next thing in this doc iterator
        Element nextElem = li.peek();

        if (elemDataXml != null)
            dataXmlStack.add(elemDataXml);

        // a numeric break in a presentation is a slide break after that many items
        int elementsOnSlide = 0;
        Integer slideBreak = null;
        if (!StringUtils.isNullOrEmpty(brk) && document.getFormat().isPresentation() && Character.isDigit(brk.charAt(0))) {
            try {
                slideBreak = Integer.valueOf(brk);
                brk = null;
            }
            catch (NumberFormatException ignored) {
            } // not a number, keep it as a break type
        }
        boolean doSlideBreak = false;
        int rowIndTableSB = 0;

        // the deferred vertical merges, applied once all the rows are written.
        Deque<ImportErrorLog<CellMergeTracker, ElementTable>> deferredVertMergeInfo = new ArrayDeque<ImportErrorLog<CellMergeTracker, ElementTable>>();

        // until we run out of nodes
        while (itNode.hasNext()) {

            // get the next node
            DataSourceNode node = (DataSourceNode) itNode.next();
            // Each node is pushed under the tag's datasource name so the body's queries use it.
            dataSources.push(node, tag.getDatasource());

            // if doing slide breaks, count the number of elements on the slide and insert a section if needed
            if (slideBreak != null) {
                // first element - set the markup on the textbox or table we are in
                if (elementsOnSlide == 0) {
                    if (body.getElementAt(1) instanceof ElementTextbox) {
                        ElementTextbox tbOn = (ElementTextbox) body.getElementAt(1);
                        tbOn.setSlideMarkup(0);

                    }
                    else if (body.hasTableAt(1)) {
                        body.getTableAt(1).setSlideMarkup(depth);
                        rowIndTableSB = body.getRowIndex(1);

                    }
                }
                // E.g. with a slide break of 3, the 4th node starts a new slide section and the
                // count restarts at 1.
                elementsOnSlide++;

                // see if we should do a slide break
                if (elementsOnSlide > slideBreak) {
                    // reset element count and do slide (section) break
                    elementsOnSlide = 1;
                    doSlideBreak = true;
                    currentSection.setSlideMarkup(++depth);
                }

                if (doSlideBreak) {
                    if (body.getElementAt(1) instanceof ElementTextbox) {
                        ElementTextbox tbOn = (ElementTextbox) body.getElementAt(1);

                        // insert break (new section) just before us
                        while (body.getDepth() > 1)
                            body.pop();
                        // A new section with break type 1 is added at top level, and the textbox,
                        // its first paragraph and run are copied into it.
                        currentSection = new ElementSection(currentSection, true);
                        currentSection.setBreakType(1);
                        body.add(currentSection);

                        // now copy the textbox, its first paragraph and character into the new section
                        ElementTextbox newTb = tbOn.copy(1, 0);
                        newTb.setSlideMarkup(depth);
                        body.add(newTb);

                        ElementPara paraOn = (ElementPara) tbOn.getChildren().get(0);
                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);

                        ElementChar charOn = (ElementChar) paraOn.getChildren().get(0);
                        ElementChar newChar = charOn.copy(1, 0);
                        body.add(newChar);

                    }
                    else if (body.getTableAt(1) instanceof ElementTable) {
                        // have a table
                        ElementTable tableOn = body.getTableAt(1);
                        ElementRow rowOn = body.getRowAt(1);
                        ElementCell cellOn = body.getCellAt(1);
                        ElementPara paraOn = (ElementPara) body.getCurrentElement();

                        // insert break (new section) just before table
                        while (body.getDepth() > 1)
                            body.pop();
                        // The table case adds a section, sweeps marked rows, copies the table with
                        // its header rows (those before the loop's first row) and a new row, cell
                        // and paragraph.
                        currentSection = new ElementSection(currentSection, true);
                        currentSection.setBreakType(1);
                        body.add(currentSection);

                        if (atEndOfForEach) {
                            markRowForRemoval(rowOn);
                            atEndOfForEach = false;
                        }

                        removeMarkedRows(tableOn);

                        // table is now empty - remove the section we just added and undo the count
                        if (tableOn.getRowCount() == 0) {
                            // If the table emptied, the section just added is removed and the
                            // slide count lowered.
                            body.removeLast();
                            currentSection.setSlideMarkup(--depth);
                        }

                        // now copy the table into the new section
                        ElementTable newTable = tableOn.copy(1, 0);
                        newTable.setSlideMarkup(depth);
                        body.add((Element) newTable);

                        // copy the header rows of the table
                        for (int rsb = 0; rsb < rowIndTableSB; rsb++) {
                            ElementRow hdrRowOn = tableOn.getRow(rsb);
                            ElementRow newHdrRow = hdrRowOn.copy(1, 0);
                            body.add(newHdrRow);

                            for (int ci = 0; ci < hdrRowOn.getCellCount(); ci++) {
                                ElementCell hdrCellOn = hdrRowOn.getCell(ci);
                                ElementCell newHdrCell = cloneCell(li, hdrCellOn, false);
                                body.add(newHdrCell);

                                // and the contents of the cell
                                DocIterator hdrCellBody = new DocIterator(hdrCellOn.getElements());
                                while (hdrCellBody.hasNext()) {
                                    Element hdrElem = hdrCellBody.nextElement();
                                    body.add(hdrElem.duplicate(1, 0));
                                }
                            }
                        }

                        ElementRow newRow = rowOn.copy(1, 0);
                        body.add(newRow);

                        ElementCell newCell = cloneCell(li, cellOn, false);
                        body.add(newCell);

                        ElementPara newPara = paraOn.copy(1, 0);
                        body.add(newPara);
                    }
                    else {
                        //internal error
                        Assertions.trap();
                        log.warn("Invalid state in slide-breaking ForEachTag.");
                    }
                    doSlideBreak = false;
                }
            }

            // if need to insert a section for each forEach
            if (brk != null) {

                // break only works on top level table
                if (li.getTableDepth() > 1) {
                    // Breaks are refused inside nested tables.
                    Assertions.trap();
                    throw new TagException(18, "Can not place break= in a forEach tag in a nested table", tag);
                }

                // no break if we are at the top of a section. Scan backwards: an earlier paragraph or
                // other content means we need the break, reaching a section or the start means we do not.
                boolean insBreak = true;
                // Outside a table, or at its first cell, no break is inserted unless content comes
                // before it in the current section.
                if (!docHeader.isSpreadsheet() && (!body.isInTable() || (body.isInTable() && body.getCurrentRow() == 0 && body.getCurrentCell() == 0))) {
                    insBreak = false;
                    ListIterator<Element> liChk = body.getElements(0).listIterator(body.getElements(0).size());
                    while (liChk.hasPrevious()) {
                        Element elem = liChk.previous();

                        if (elem instanceof ElementSection)
                            break;
                        else if (!(elem instanceof ElementPara) && !(elem instanceof ElementTable)) {
                            insBreak = true;
                            break;
                        }
                        else if (elem instanceof ElementPara) {
                            insBreak = true;
                            break;
                        }
                    }
                }

                if (insBreak) {
                    // if current iterator is outside top level table we don't save/restore it
                    boolean adjustTable = li.getDepth() > 1;
                    // In a spreadsheet only sheet breaks adjust tables.
                    if (adjustTable && docHeader.isSpreadsheet() && !brk.equals("sheet"))
                        adjustTable = false;

                    // end this section
                    if (adjustTable) {
                        trimTablesToDepth(body, li.getTableDepth() > 0 ? 0 : 1);
                    }

                    // In a spreadsheet a sheet break adds a worksheet named by the evaluated name
                    // attribute or Sheet1; any other break puts a page break on the row before the
                    // current last row from the second node on.
                    if (docHeader.isSpreadsheet()) {
                        // for xlsx it just adds a worksheet (name is arg): sheet
                        if (brk.equals("sheet")) {
                            String name = tag.getAttribute("name");
                            if (StringUtils.isNullOrEmpty(name))
                                name = "Sheet1";
                            else
                                name = evaluateText(name, tag.getDatasource(), false);
                            if (worksheet != null) {
                                // A previous blank worksheet is removed unless the report keeps
                                // blank sheets.
                                if (!report.getKeepBlankSheets() && (document.getLastSection() instanceof ElementWorksheet))
                                    document.removeLastSection(); // made a blank one
                                worksheet = new ElementWorksheet(worksheet, true);
                                worksheet.setName(name);
                            }
                            else
                                worksheet = new ElementWorksheet(currentSection, name);

                            li = insertElement(li, worksheet, true);
                        }
                        else {
                            if (!itNode.isFirst()) {
                                // on the second or later cycles, put a page break on the row before the current last row
                                ElementTable table = body.getCurrentTable();
                                if (table.getRowCount() > 1) {
                                    ElementRow row = table.getRow(table.getRowCount() - 2);
                                    row.setPageBreak(1);        // page break
                                }
                            }
                        }
                    }
                    else if (docHeader.isWordProcessing()) {
                        ElementSection sect;

                        // page, even and odd give section break types 1, 2 and 3; any other value
                        // is an error.
                        switch (brk) {
                            case "page":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(1);
                                break;
                            case "even":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(2);
                                break;
                            case "odd":
                                sect = new ElementSection(currentSection, true);
                                sect.setBreakType(3);
                                break;
                            default:
                                Assertions.trap();
                                throw new TagException(10, "Unknown value break='" + brk + "'", tag);
                        }
                        // the headers and footers of the new section are its own
                        for (int ind = 0; ind < 8; ind++)
                            sect.getHeaderFooter(ind).setInherited(false);

                        // if we are in a table we have to end it
                        if (adjustTable && body.getCurrentElement() != null)
                            body.pop();

                        // The new section becomes current and, when the loop is inside a table,
                        // the paragraph and run are restarted after it.
                        body.add(sect);
                        currentSection = sect;

                        // restart the paragraph and character after the break
                        if (adjustTable) {
                              li = insertElement(li, xsnvState.getCurrent().getPara().copy(3, 0), true);
                              li = insertElement(li, xsnvState.getCurrent().getChar().copy(3, 0), true);
                        }
                    }

                    // This here removes empty paragraphs we sometimes get when section breaks are added to a doc
                    if (body.getLastElement(0) instanceof ElementPara && nextElem instanceof ElementParaEnd) {
                        // An empty paragraph right before a section break is dropped when the
                        // template's next element ends a paragraph.
                        body.removeLastElement(0);
                    }

                    // sync up the stack as well, but only if still in a table
                    if (adjustTable)
                        rebuildRowsToDepth(body, beginDoc, li);
                }
                else if (brk.equals("sheet") && worksheet != null) {
                    // no new worksheet, but the current one still takes the name
                    String name = tag.getAttribute("name");
                    // A sheet break that inserted nothing still renames the current worksheet from
                    // the name attribute.
                    if (name != null)
                        name = evaluateText(name, tag.getDatasource(), false);
                    if (name != null && name.length() > 0)
                        worksheet.setName(name);
                }
            }

            // In a worksheet, the iteration's first cell starts a cell range.
            ElementWorksheet.CellRange cellRange = createCellRange(worksheet, body);

            // now we do the loop on the remaining data
            DocIterator liSub = li.createSubIterator();

            // process the list of elements.
            while (liSub != null && liSub.hasNext()) {
                // retrieve the next element in the template document
                Element newElem = liSub.nextElement();

                // and process it normally.
                liSub = newElem.accept(this, liSub, levelWhile);

                // a non-legacy for-each tag that ended in the same table ends this loop
                if (!docHeader.isSpreadsheet() &&
                        newElem instanceof ForEachTag && !((ForEachTag) newElem).isLegacy() &&
                        li.getTable() != null && li.getTable() == liSub.getTable()) {
                    // A nested non-legacy for-each in the same table takes over the rest of the
                    // loop, so this one closes its node and state and returns the nested one's
                    // position.
                    dataSources.pop();
                    node.close();
                    xsnvState.popTag();
                    return liSub;
                }

                // remember the vertical merge info of the table to set it at the end
                if (newElem.getType() == 17 &&
                        body.getLastAdded() instanceof ElementTable) {
                    // The tracker of each table ended in the body is kept once per table and
                    // applied after the last row, so merges can span iterations.
                    Object mergeInfo = liSub.getState();
                    Assertions.trapIf(!(mergeInfo instanceof CellMergeTracker));

                    CellMergeTracker vmi = (CellMergeTracker) mergeInfo;
                    ElementTable table = (ElementTable) body.getLastAdded();
                    if (deferredVertMergeInfo.size() == 0 || deferredVertMergeInfo.peek().second != table)
                        deferredVertMergeInfo.push(new ImportErrorLog<CellMergeTracker, ElementTable>(vmi, table));
                }


                // While onBegin nesting is active, the element just written gets the template
                // element's differing properties made explicit; empty runs are skipped.
                if (count > 0 &&
                        (!(newElem instanceof ElementChar) ||
                                !((ElementChar) newElem).isEmpty())) {
                    mergeElementDiff(newElem, body, getHeader().getTheme(), getHeader().getTheme());
                }

            }

            // prepare for next iteration things
            if (itNode.hasNext()) {
                // Before the next node the body is synced back to the loop start and the starting
                // paragraph and run restored.
                removed = body.syncTo(li);
                finishSkipSection(beginDoc, li, beginPara, beginChar, removed);

                xsnvState.peekTag().setRepeated(true);
                // A loop starting at a paragraph start gives each new paragraph the starting
                // paragraph's attributes.
                if (atParaStart && (body.getCurrentElement() instanceof ElementPara) && ((ElementPara) body.getCurrentElement()).isAtStart()) {
                    if (beginDoc.getCurrentElement() instanceof ElementPara)
                        ((ElementPara) body.getCurrentElement()).copyAttributes((ElementPara) beginDoc.getCurrentElement(), 47);
                    else
                        AssertException._assert(false);
                }
            }
            // close and restore the old data source
            dataSources.pop();
            node.close();

            // In a worksheet, the iteration's cells become a range ending at the cell before the
            // current one (or the last cell of the previous row); it is recorded only if the
            // position moved.
            if (cellRange != null) {
                ElementTable table = body.getCurrentTable();
                boolean pop = false;
                if (table == null) {
                    body.push(body.getLastAdded());
                    table = body.getCurrentTable();
                    pop = true;
                }
                int level = table.getNestingLevel();
                int row = body.getRowIndex(level);
                int effectiveRow = body.getRowCount(level) - 1;
                int col = body.getCellIndex(level);

                boolean addCellRange = false;
                if ((cellRange.getStart().getX() != col) || (cellRange.getStart().getY() != effectiveRow)) {
                    // we moved the cell
                    addCellRange = true;
                }
                if (col > 0) {
                    col--;
                }
                else if (row > 0) {
                    effectiveRow--;
                    col = body.getCurrentTable().getRow(effectiveRow).getCellCount() - 1;
                }

                if (currentTableStyleOn != null) {
                    PointInt pt;
                    // A matching table style is stretched to cover the rows or columns the
                    // iteration added.
                    if (originCell < col) {
                        pt = new PointInt(col + 1, currentTableStyleOn.getEnd().getY());
                    }
                    else {
                        pt = new PointInt(currentTableStyleOn.getEnd().getX(), effectiveRow);
                    }
                    currentTableStyleOn = currentTableStyleOn.withRange(null, pt);
                    Assertions.trap();
                    currentTable.getStyles().set(indexCurrentTableStyle, currentTableStyleOn);
                }
                if (addCellRange) {
                    cellRange.setEnd(effectiveRow, col);
                    worksheet.addCellRange(cellRange);
                }

                if (pop) {
                    body.pop();
                }
            }
        }

        // set the deferred vertical merges
        while (deferredVertMergeInfo.size() > 0) {
            // Deferred vertical merges are applied, most recent table first.
            ImportErrorLog<CellMergeTracker, ElementTable> vmip = deferredVertMergeInfo.pop();
            vmip.first.apply(vmip.second);
        }

        // remove the data record from the stack.
        if (elemDataXml != null && dataXmlStack != null && dataXmlStack.size() > 1)
            dataXmlStack.removeLast();

        // Table style ranges starting at or below the original row are shifted down by how far the
        // stretched style now ends past originRow.
        if (body.getOuterTable() != null) {
            for (int i = 0; body.getOuterTable().getStyles().get(i) != null; i++) {
                TableStyleProps styleProps = body.getOuterTable().getStyles().get(i);
                PointInt startp = styleProps.getStart();
                PointInt endp = styleProps.getEnd();
                if (startp.getY() >= originRow) {
                    if (currentTableStyleOn != null) {
                        styleProps = styleProps.withRange(new PointInt(startp.getX(), startp.getY() + currentTableStyleOn.getEnd().getY() - originRow), new PointInt(endp.getX(), endp.getY() + currentTableStyleOn.getEnd().getY() - originRow));
                        body.getOuterTable().getStyles().set(i, styleProps);
                    }
                }
            }
        }
        // The loop state is popped and the body snapshot released before scanning to the end tag.
        xsnvState.popTag();
        beginDoc.release();

        // now scan to the end for-each and return that position, also processing items along the way.
        while (li.hasNext()) {
            // retrieve the next element from the doc
            Element tst = li.nextElement();

            // process it performing the appropriate action for that element
            handleElementType(tst, li);

            // get the BaseTag if the element is one, or has one attached.
            BaseTag xmlTag = (tst instanceof BaseTag) ? (BaseTag) tst : null;
            if (tst instanceof IElementWithTag)
                xmlTag = ((IElementWithTag) tst).e();

            // if the element is the end tag of this loop, return.
            if ((xmlTag != null) &&
                    (xmlTag.getXmlType() == 2) &&
                    (xmlTag.getLevel() == levelWhile)) {
                // we are deeper than the body and it ended in a table - redo the last row of that table
                if (li.getDepth() > body.getDepth() && (body.getLastAdded() instanceof ElementTable)) {
                    // When the template is deeper than the body and the loop ended in a table, the
                    // last row is restored with a copy and cells, and the starting paragraph and
                    // run are added.
                    ElementTable lastTable = (ElementTable) body.getLastAdded();
                    body.push(lastTable);

                    body.restoreRow(lastTable.getRowCount() - 1, li.getPosition());

                    ElementRow lastRow = lastTable.getLastRow();
                    body.add(lastRow.copy(1, 0));

                    // now a cell for the top level
                    for (int i = 0; i < lastRow.getCellCount(); i++) {
                        ElementCell cell = lastRow.getCell(i).copy(1, 0);
                        body.add(cell);
                    }

                    // duplicate the starting para and char and add them to the stream.
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));

                    Assertions.trapIf(li.getDepth() != body.getDepth());
                }

                // The body is synced to the end-tag position before the iterator is closed.
                body.syncTo(li);

                // close the data source and return the iterator.
                closeIterator(itNode);

                // put the starting paragraph back if the tag was removed and nothing is open
                if (removed && li.getDepth() > body.getDepth() && li.getParent() != null && body.getCurrentElement() == null &&
                        beginPara != null && beginChar != null) {
                    // Restores the starting paragraph when the tag was removed and nothing is
                    // open.
                    body.add(beginPara.copy(1, 0));
                    body.add(beginChar.copy(1, 0));
                }

                return li;
            }
        }

        // Reaching the template's end without the loop's end tag is an error condition.
        closeIterator(itNode);
        AssertException._assert(false);

        // should not be possible to get here.
        return li;
    }
    /**
     * Stops at a for-each, an empty stack or a tag whose enclosing table differs from the
     * iterator's table.
     */
    private void closeTagsBetweenForEach(DocIterator li) {
        // If a legacy forEach tag is among the open tags, close the open tags above it that are in the
        // current table, stopping at the first forEach tag.
        ArrayList<ListTrackingState> tsList = xsnvState.getCurrent().getTagStates();

        boolean betweenForEach = false;
        for (ListTrackingState ts : tsList) {
            BaseTag tag = ts.getTag();
            if (tag.getXmlType() == 6) {
                ForEachTag feTag = (ForEachTag) tag;
                if (feTag.isLegacy()) {
                    betweenForEach = true;
                    break;
                }
            }
        }

        if (betweenForEach) {
            while (true) { 
                ListTrackingState ts = xsnvState.peekTag();
                if (ts == null) {
                    // no more tags to close out.
                    break;
                }

                BaseTag tag = ts.getTag();
                if (tag.getXmlType() == 6) {
                    break;
                }

                ElementTable table = (ElementTable) tag.getParentOfType(15);
                if (table == null || table != li.getTable()) {
                    break;
                }

                // close the tag
                xsnvState.popTag();
            }
        }
    }
    /**
     * Starts a worksheet cell range at the current cell of the current table's last row; null
     * outside worksheets.
     */
    private ElementWorksheet.CellRange createCellRange(ElementWorksheet wks, DocBody dest) {
        if (wks != null) {
            int level = dest.getCurrentTable().getNestingLevel();
            int rowIndex = dest.getRowCount(level)-1;
            int cellIndex = dest.getCellIndex(level);

            ElementWorksheet.CellRange cellRange = new ElementWorksheet.CellRange(rowIndex, cellIndex);
            return cellRange;
        }

        return null;
    }
    /**
     * Compares the element just written to the destination with the existing element and marks
     * the properties where they differ as explicit on the written element.
     *
     * @param existingElem the element now existing.
     * @param destBody    our destination doc.
     * @param masterTheme the theme of the master.
     * @param childTheme  the theme of the child.
     */
    public static void mergeElementDiff(Element existingElem, DocBody destBody, Theme masterTheme, Theme childTheme) {
        // Pseudo ends carry no properties to compare.
        if (existingElem instanceof ElementPsuedoEnd)
            return;

        // the element just added.
        Element insertedElement = destBody.getLastAdded();

        // Only an element of exactly the same class is compared.
        if (insertedElement == null ||
                existingElem.getClass() != insertedElement.getClass())
            return;

        insertedElement.setDiffAsExplicit(existingElem);
        // Theme differences are marked only when the themes are different objects.
        if (masterTheme != childTheme)
            insertedElement.setThemeDiffAsExplicit(childTheme, masterTheme);
    }
    /**
     * Closes the iterator, skips the template to the matching end, ends a table left unclosed, and
     * asks for a paragraph when nothing is open and the next element is type 35.
     */
    private DocIterator finishEmptyForEach(DataSourceIterator itNode, BaseTag tag, DocIterator it, boolean removed) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException {
        // close the iterator if we have one
        if (itNode != null)
            closeIterator(itNode);

        ElementTable table = body.getCurrentTable();
        findMatchingEndTag(tag, it, removed);

        // the table is not ended on the stack, so end it here
        if (!body.isTableStarted() && table != null)
            if (table.unclosed) {
                table.endTable();
            }

        if (body.getCurrentElement() == null && it.peek().getType() == 35)
            body.setNeedsParagraph(true);

        return it;
    }

    /**
     * Evaluates a text or select expression through an out tag and returns its formatted text: ""
     * for an empty expression, null for a missing value, and Dates in the processor's date format
     * first.
     */
    private String evaluateText(String select, String datasource, boolean isSelect) throws DataSourceException  {
        if (select.length() == 0)
            return "";
        Map<String, String> map = new HashMap<String, String>();
        if (isSelect)
            map.put("select", select);
        else
            map.put("value", select);
        // An empty datasource name is left out so the default provider is used.
        if (datasource.length() > 0)
            map.put("datasource", datasource);
        try {
            OutTag tag = new OutTag(map, true, false);
            MacroState wms = acquireMacroState();
            Object value = dataSources.getProvider(datasource).getOut(tag, dataSources.getVariables(), locale, wms);
            releaseMacroState(wms);
            String val;
            if (value instanceof Date)
                 val = dateFormat.format((Date)value);
            else
                 val = value == null ? null : value.toString();
            if (val != null)
                val = tag.formatText(val, null, locale, false, false).getText();
            return val;
        }
        catch (TagException te) {
            log.error("psuedoOut", te);
            throw new DataSourceException(te.getMessage(), te, 0);
        }
    }
    /**
     * Rewrites the current output table from the template grid. With wholeTable all rows are
     * rebuilt from the first template row; otherwise only the last row is replaced, starting at
     * the loop's scope row. Each processTableRow call handles one template cell; afterwards marked
     * rows are swept, short rows padded, presentations split into slides, the table closed (and
     * dropped if empty) and the template iterator moved past the table.
     */
    private DocIterator processForEachTable(ForEachTag startTag, DocIterator li, TableGrid tableData, boolean wholeTable) throws TagException,
                                                        DataSourceException, IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        ElementTable destTable;

        CellRangeIterator tableIter;
        CellWriteState continueData;
        if (wholeTable) {
            destTable = body.getCurrentTable();
            destTable.removeRows(0, destTable.getRowCount());
            tableIter = new CellRangeIterator(tableData.cells);
            continueData = new CellWriteState(tableIter, null, -1, -1);
        }
        else {
            destTable = body.getCurrentTable();
            destTable.removeRows(destTable.getRowCount() - 1, 1);
            // The partial range runs from the scope row to the last cell of the last template row.
            tableIter = new CellRangeIterator(tableData.cells, tableData.scopeStartRow, 0, tableData.cells.length-1, tableData.cells[tableData.cells.length-1].length-1);
            continueData = new CellWriteState(tableIter, null, destTable.getRowCount(), -1);
        }

        int row = tableIter.currentRow;
        while (tableIter.hasNext()) {
            continueData = processTableRow(li, continueData, tableData, startTag.getLevel());
            tableIter = continueData.rangeIterator;
            // When the iterator changes rows, rows marked by a delete-row end are swept from the
            // parent table.
            if (row > -1 && row != tableIter.currentRow) {
                if (atEndOfForEach) {
                    removeMarkedRows((body.getCurrentTable()).getParentTable());
                    atEndOfForEach = false;
                }
            }
            row = tableIter.currentRow;
        }

        removeMarkedRows(destTable);
        // Short rows are padded except in spreadsheets.
        if (!docHeader.isSpreadsheet() && destTable.getRowCount() > 0)
            padShortRows(destTable);
        if (docHeader.isPresentation())
            breakIntoSlides(startTag, destTable);

        if (body.getCurrentElement() instanceof ElementPara)
            body.push(new ElementParaEnd((ElementPara)body.getCurrentElement()));

        if (body.isInTable())
            body.add(new ElementTableEnd(destTable));
        assert (body.getLastTable() == destTable);
        if (net.evsavo.xmlreport.xsnv.TableUtil.isEmpty(destTable))
            body.removeLast();

        // The template iterator moves to the table's end and out to one level below the body's
        // table depth.
        while (!li.isAtTableEnd())
            li.advance();
        int dstTableDepth = body.getTableDepth();
        while (li.getTableDepth() > dstTableDepth + 1)
            li.exitTable();
        return li.afterTable();
    }
    private void padShortRows(ElementTable table) {
        boolean inCellPara = false;
        // An open paragraph with no run in a cell is ended first and reopened at the last cell
        // afterwards.
        if (body.isInTable() && body.getCurrentChar() == null && body.getCurrentElement() instanceof ElementPara) {
            inCellPara = true;
            body.endPara();
        }
        int colsPerRow0 = table.getRow(0).getColumnCount();
        for (int i = 1; i < table.getRowCount(); i++) {
            int colsPerRow;
            // Rows shorter than row 0 get cells added one at a time until they match, e.g. row 0
            // with 4 columns and row 2 with 3 gets one cell; the count is read again after each
            // add.
            while ((colsPerRow = table.getRow(i).getColumnCount()) < colsPerRow0) { // we must reget each time as addCellFrom() will change it
                body.addCellFrom(i, -1); // cell is added to end of row
                xsnvState.getCurrent().refresh();  // FORCE update of xsnvBuildState

                int lastColIdx = colsPerRow - 1; // index of last cell

                // Next line is tricky - we could get bad results here if it is merged.
                int numHorzMerge = table.getRow(i - 1).getCellAtColumn(lastColIdx).getHorizontalMerge();

                int currentIdx = table.getRow(i).getCellCount() - 1;
                ElementCell srcCell = table.getRow(i).getCell(currentIdx);
                ElementCell cell = new ElementCell(srcCell, false, true);
                // A copied merge child is linked to the cell one column right of its parent's
                // position.
                if (srcCell.isMergeChild()) {
                    ElementCell mergeParent = srcCell.getMergeParent();
                    ElementRow parentRow = mergeParent.getRow();
                    ElementCell newParent = parentRow.getCell(currentIdx + 1);
                    cell.setMergeParent(newParent);
                }

                cell.setHorizontalMerge(numHorzMerge);

                // now we add an empty paragraph and character with same properites (as the first paragraph and character corresponding to the source
                ElementPara para = null;
                // The new cell holds a paragraph and run copied from the source cell's first ones,
                // or from the current state.
                if (srcCell.getContents().size() > 0 && srcCell.getContents().first() instanceof ElementPara)
                    para = ((ElementPara)srcCell.getContents().first()).copy(1, 0);
                if (para == null)
                    para = xsnvState.getCurrent().getPara().copy(1, 0);

                ElementChar ch = null;
                if (para.getChildren().size() > 0 && para.getChildren().first() instanceof ElementChar)
                    ch = ((ElementChar)para.getChildren().first()).copy(1, 0);
                if (ch == null)
                    ch = xsnvState.getCurrent().getChar().copy(1, 0);

                para.getChildren().append(ch);
                cell.getContents().append(para);

                // copy the last cell of the row which is too short.
                body.add(cell);
            }
        }
        if (inCellPara) {
            ElementRow lastRow = table.getRow(table.getRowCount() - 1);
            ElementPara lastPara = (ElementPara)lastRow.getLastCell().getContents().last();
            body.push(lastPara);
        }
    }
    private void breakIntoSlides(ForEachTag startTag, ElementTable destTable) {
        // Splits the table every N rows from a numeric break attribute plus the header rows,
        // repeats headers on each part and numbers the slide breaks; with break=5 and one header
        // row, each part holds at most 6 rows.
        Integer slideBreakEveryRow = getSlideBreakRows(startTag); // Start new slide every X rows
        if (slideBreakEveryRow == null || !body.hasTable(1))
            return;

        int slideBreakCount = 0;
        body.getTable(1).setSlideBreak(0); // ensure first table starts on new slide

        // Mark header rows so they repeat on subsequent tables.

        int headerRowCount = destTable.getRowCount() - body.getStartIndex(1);
        for (int i = 0; i < headerRowCount; i++)
            destTable.getRow(i).getRowProperties().setRepeatHeader(true);

        // start the table splitting
        destTable.startSplit();
        slideBreakEveryRow = slideBreakEveryRow + headerRowCount;

        while (destTable.getRowCount() > slideBreakEveryRow) {
            slideBreakCount++;
            currentSection.setSlideBreakCount(slideBreakCount);
            body.endPara(); // end current para
            ElementTable newTable = PageBreakSplitter.splitTableAtRow(destTable, slideBreakEveryRow);
            PageBreakSplitter.repeatHeaderRows(newTable);
            newTable.setSlideBreak(slideBreakCount);
            body.add(new ElementPara());
            body.add(new ElementChar());
            body.endPara(); // end current para
            body.add((Element) newTable);
            destTable = newTable;
        }
    }
    public Integer getSlideBreakRows(ForEachTag tag) {
        String breakProp = tag.getAttribute("break");
        Integer slideBreak = null;
        // null when the attribute is missing, empty or not an integer.
        if (breakProp != null && breakProp.length() != 0)
        {
            try {
                slideBreak = new Integer(breakProp);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return slideBreak;
    }
    /**
     * Handles one template cell of a table for-each. It moves the destination (a new template row
     * starts a new row at column 0), copies the cell unless its row is deleted or an if or case is
     * skipping, then walks its content: a for-each goes to processNestedForEach, a false if sets
     * ifSkipping until its end-if or else, a case sets caseSkipping until end-switch, and other
     * elements are processed unless skipped or ignored.
     */
    private CellWriteState processTableRow(DocIterator li, CellWriteState continueData, TableGrid tableData,
            int level) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException,
                                                                                            TinyException, InvalidImportException {
        CellRangeIterator tableIter = continueData.rangeIterator;
        int oldRow = -1;
        if (!(tableIter.currentRow == -1)) oldRow = tableIter.currentCell().row;
        CellData currentCellData = tableIter.nextCell();
        int row = currentCellData.row;
        int column = currentCellData.column;

		ElementTable srcTable = li.getTable();
		ElementTable destTable = body.getCurrentTable();
        // The first call starts at destination row 0, column 0.
        if (continueData.destRow == -1) {
            continueData.destColumn = 0;
            continueData.destRow = 0;
        }
        else if (!ifSkipping && !caseSkipping && !(oldRow == -1)) {
            if (oldRow != row) {
                continueData.destRow ++;
                continueData.destColumn = 0;
            }
            else
                continueData.destColumn ++;
        }

        // copy from the pre-processed 'table'
        if (!(tableData.isRowDeleted(row)) && !ifSkipping && !caseSkipping) {
            // A template row is added when the destination runs past the table's rows.
            if (continueData.destRow >= destTable.getRowCount())
                addRowFrom(srcTable, row);
            if (!tableData.isCellIgnored(row, column))
                copyCell(tableData.cells, row, column, continueData.destRow, continueData.destColumn, false, true, false, false);
        }

        DocIterator cellDocIter = new DocIterator(tableData.cells[row][column].body);
        while (cellDocIter.hasNext()) {
            Element elem = cellDocIter.current();

            if (elem instanceof ForEachTag && !ifSkipping && !caseSkipping) {
                continueData = processNestedForEach(li, tableIter, cellDocIter, tableData);
                if (cellDocIter.hasNext())
                    cellDocIter.advance(); // note that we will still process whatever that EndForEach element is
                break;
            }
            else if (elem instanceof IfTag  && (docHeader.isSpreadsheet() || ((IfTag)elem).getLevel() <= level)) {
                boolean process = false;
                MacroState wms = acquireMacroState();
                // A false if marks delete rows and is tracked as skipping.
                boolean result = dataSources.getProvider(((IfTag)elem).getDatasource()).isIf((IfTag)elem, dataSources.getVariables(), wms);
                if (!result) {
                    ifSkipping = true;
                    IfTag tag = (IfTag)elem;
                    markDeleteRow(tag);
                    xsnvState.trackIf(tag, true);
                    cellDocIter.advance(); // move past if elem
                }
                else {
                    // A true if is run here only if its end-if is in the same cell before any
                    // for-each; otherwise it is tracked as open unless already on the stack.
                    DocIterator check = new DocIterator(tableData.cells[row][column].body);
                    while (check.hasNext()) {
                        Element e1 = check.current();
                        if ((e1 instanceof ForEachTag)) {
                            break;
                        }
                        else if (e1 instanceof EndIfTag) {
                            process = true;
                            break;
                        }
                        else
                            check.advance();
                    }
                    cellDocIter.advance(); // move past if elem
                    if (process) {
                        if (!tableData.isRowDeleted(row))
                            cellDocIter = elem.accept(this, cellDocIter,0); // process the if
                    }
                    else {
                        ArrayList<ListTrackingState> tsList = xsnvState.getCurrent().getTagStates();
                        boolean stillInScope = false;
                        for (ListTrackingState ts : tsList) {
                            BaseTag tag = ts.getTag();
                            if (tag.equals(elem)) {
                                stillInScope = true;
                                break;
                            }
                        }
                        if (!stillInScope)
                            xsnvState.trackIf((IfTag)elem, false);
                    }
                }
            }
            else if (elem instanceof CaseTag) {
                caseSkipping = true;
                cellDocIter.advance(); // move past case elem
            }
            else if ((elem instanceof EndIfTag || elem instanceof ElseTag) && ifSkipping && (docHeader.isSpreadsheet() || ((BaseTag)elem).getLevel() == level)) {
                if (ifSkipping) {
                    BaseTag tag = xsnvState.getLastState().getTag();
                    markDeleteRow(tag);
                }
                ifSkipping = false;
                if (elem instanceof EndIfTag)
                    cellDocIter = elem.accept(this, cellDocIter, 0); // process border code
                cellDocIter.advance(); // move past if elem
            }
            else if ((elem instanceof EndSwitchTag) && caseSkipping) {
                caseSkipping = false;
            }
            else {
                cellDocIter.advance(); // move past expand text, etc

                if (!caseSkipping && !ifSkipping && !tableData.isRowOrCellIgnored(row, column))
                    cellDocIter = elem.accept(this, cellDocIter,0); // process all other elements
            }
        }
        // Marks the template cell as handled.
        currentCellData.processed = true;
        return continueData;
    }
    private CellWriteState processNestedForEach(DocIterator li, CellRangeIterator tableIter, DocIterator startOfForEachIter,
            TableGrid tableData) throws TagException, DataSourceException, IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        // Expands the for-each, then processes the rest of the cell after its end, recursing for
        // further for-eachs in that cell.
        CellWriteState continueData = expandTableForEach(li, tableIter, startOfForEachIter, tableData, false);
        tableIter = continueData.rangeIterator;
        DocIterator endOfForEachIter = continueData.cellDocIterator;

        // First, finish this nested iteration
        DocIterator remainderOfCellIter = endOfForEachIter.copy();
        while (remainderOfCellIter.hasNext()) {
            Element cellElem = remainderOfCellIter.current();
            if (cellElem instanceof ForEachTag) {
                continueData = processNestedForEach(li, tableIter, remainderOfCellIter, tableData);
                break;
            }
            remainderOfCellIter.advance(); // move past this
            if (!tableData.isRowOrCellIgnored(tableIter.currentRow, tableIter.currentColumn))
                remainderOfCellIter = cellElem.accept(this, remainderOfCellIter, 0); // process the element
        }
        return continueData;
    }
    /**
     * Returns true if the cell contains no paragraphs which are not empty except for deleted EndForEach paras.
     */
    private boolean isCellBlank(CellData cellData) {
        for (int i = 0; i < cellData.body.size(); i++) {
            Element elem = (Element) cellData.body.get(i);
            if (!(elem instanceof ElementPara)) // other element types are never empty
                return false;
            ElementPara para = (ElementPara)elem;
            // A paragraph counts as blank when its only children are runs and delete-row
            // end-for-each tags.
            if (para.isEmpty()) // valid empty para
                continue;
            int ct = 0;
            for (int j = 0; j < para.getChildren().size(); j++)
                if (!(para.getChildren().get(j) instanceof ElementChar) && (!(para.getChildren().get(j) instanceof EndForEachTag) || !((EndForEachTag)para.getChildren().get(j)).isDeleteRow()))
                    ct++;
            if (ct > 0) // this para contains stuff
                return false;
        }
        return true;
    }
    /**
     * Merges the column's cells from the last non-empty cell (or the one after a merge end) down
     * to endRow, or endRow-1 when the last cell is not blank. Rows 2 to 5 with only row 2 filled
     * and a blank last cell give row 2 a vertical merge of 3, rows 3 to 5 as children and row 5 as
     * merge end.
     */
    private void mergeVerticalCells(ElementTable destTable, int startRow, int column, int endRow, CellData cellData) {
        int startMerge = 0;
        int endMerge = isCellBlank(cellData) ? endRow: endRow - 1;

        // Find first nonmerged block
        for (int i = endRow; i >= startRow; i--) {
            if (destTable.getRow(i).getCell(column).isMergeEnd()) {
                startMerge = i + 1;
                break;
            }
            else if (!(destTable.getRow(i).getCell(column).isEmpty(true))) {
                startMerge = i;
                break;
            }
        }
        if (startMerge >= endMerge)
            return;
        ElementCell vertMergeParent = destTable.getRow(startMerge).getCell(column);
        vertMergeParent.clearMerge();
        vertMergeParent.setVerticalMerge(endMerge - startMerge);
        for (int i = startMerge + 1; i <= endMerge; i++) {
            ElementCell cell = destTable.getRow(i).getCell(column);
            cell.setMergeParent(vertMergeParent);
            cell.setVerticalMerge(0);
            cell.getContents().clear();
        }
        destTable.getRow(endMerge).getCell(column).setMergeEnd(true);
    }

    /**
     * Expands a forEach that is inside a table.
     *
     * @param docIter the iterator over the template table.
     * @param tableIter the cell iterator positioned at the cell of the forEach start tag.
     * @param xsnvTableIter the iterator positioned at the forEach start tag.
     * @param tableData the cells of the source table.
     * @param startOnExistingCell true to stay on the current destination column when moving to a new row.
     * @return where the expansion ended in the source and the destination table.
     * @throws DataSourceException if a data error was encountered.
     * @throws TagException if the forEach or its end tag is not found.
     */
    private CellWriteState expandTableForEach(DocIterator docIter, CellRangeIterator tableIter, DocIterator xsnvTableIter, TableGrid tableData,
                                              boolean startOnExistingCell) throws TagException, DataSourceException,
            java.io.IOException, TemplateParseException, OutputLimitationException, InvalidImportException {
        // A pairing the checker reports as broken stops the expansion.
        if (ForEachChecker.isBroken(docIter, tableData.cells, tableIter, xsnvTableIter, tableData.tagPairs))
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> has failed. Apologies.", 0); //$NON-NLS-1$

        if (!(xsnvTableIter.peekElement() instanceof ForEachTag)) {
            BaseTag tag = (xsnvTableIter.peekElement() instanceof BaseTag) ? (BaseTag)xsnvTableIter.peekElement() : null;
            throw new TagException(13, "Expected <foreach> for table expansion not found.", tag); //$NON-NLS-1$
        }
        ForEachTag tag = (ForEachTag)xsnvTableIter.nextElement();
        DocIterator endOfForEachDocIterator = null;
        CellRangeIterator endOfForEachCellDataIterator = null;

        ElementTable srcTable = docIter.getTable();
        ElementTable destTable = body.getCurrentTable();
        boolean isRowOrder = tag.isRowOrder();
        boolean isBlock = tag.isBlock();
        // blockDepth counts nested block loops so only the outermost pads rows at the end.
        if (isBlock)
            tableData.blockDepth ++;

        // get the position of the end foreach relative to this table
        TagPosition endTagIterPos = null;
        // The end tag position comes from the grid's tag pairs; without it the table has no
        // matching end.
        for (int i = 0; i < tableData.tagPairs.size(); i ++) {
            ImportErrorLog<TagPosition, TagPosition> pair = tableData.tagPairs.get(i);
            if (pair.first.tag == tag) {
                endTagIterPos = pair.second;
                break;
            }
        }
        if (endTagIterPos == null)
            throw new TagException(19, 1, "The table contains at least one [ForEach] tag with order other than 'legacy'. In this case, ensure that each [ForEach] tag defined within the Word table has its ending tag ([EndForEach]) inside the same table.", tag, null); //$NON-NLS-1$

        ElementPara beginPara = xsnvState.current().getPara();
        ElementChar beginChar = xsnvState.current().getChar();

        int srcForEachRow = tableIter.current().row;
        int srcForEachColumn = tableIter.current().column;
        // Destination row and column start at the body's current row and its last cell.
        int destForEachRow = body.rowOf(body.getPosition());
        int destForEachColumn = destTable.getRow(destForEachRow).getCellCount() - 1;
        int destCurrentRow = destForEachRow;
        int destCurrentColumn = destForEachColumn;

        // extract the data and process the cell.
        DataSourceIterator itNode = openIterator(tag, dataSources.get(tag.getDataSourceName()), dataSources);
        // Opened iterators are recorded so failures close them.
        xsnvState.push(tag, false);
        // No nodes: the loop cell is removed if empty, the state popped at the end tag, and for
        // block loops the rest of the end cell and the cells right of the block are still copied
        // and processed.
        if (!itNode.hasNext()) {
            // No entries so get rid of forEach cells
            closeIterator(itNode);
            if (destCurrentColumn != endTagIterPos.column && destForEachRow != endTagIterPos.row) {
                ElementCell currentCell = destTable.getRow(destForEachRow).getCell(destCurrentColumn);
                if (currentCell.isEmpty(true))
                    destTable.getRow(destForEachRow).removeCells(destCurrentColumn, 1);
            }
            // Extract endForEach iterator from the list
            CellRangeIterator endForEachCellDataIterator = tableIter.copy();
            endForEachCellDataIterator.row = endTagIterPos.row;
            endForEachCellDataIterator.column = endTagIterPos.column;

            // Extract body and end foreach tag doc iterator from the cell that contain end foreach tag
            DocIterator cellDocIterator = new DocIterator(tableData.cells[endTagIterPos.row][endTagIterPos.column].elements);
            while (cellDocIterator.hasNext()) {
                Element next = cellDocIterator.nextElement();
                if (next instanceof EndForEachTag) {
                    // leave the forEach state
                    xsnvState.pop();
                    break;
                }
            }

            // For no entries in block then walk visible cells on the template and copy everything except forEach and EndForEach
            // since no more iterating is allowed to happen
            if (isBlock ) {
                tableIter.row = endTagIterPos.row;
                tableIter.column = endTagIterPos.column;
                // we need to continue walking to get to all the nested and other go back tables
                while (cellDocIterator.hasNext()) {
                    Element elem = cellDocIterator.nextElement();
                    if (elem instanceof ElementPara && body.hasOpenPara())
                        body.closePara();

                    // in ignored cells only end-if tags are processed
                        if ((!(elem instanceof EndIfTag)) && (tableData.isIgnored(tableIter.row, tableIter.column)))
                        continue;
                    cellDocIterator = elem.accept(this, cellDocIterator, 0);
                }

                // now we process the cells that are to the extreme right of the contents.
                int srcPostBlockStartRow = srcForEachRow;
                // Cells right of the block, from the loop's row to the end tag's row, are copied
                // after the destination row's last cell.
                int srcPostBlockStartColumn = endTagIterPos.column + 1;
                int srcPostBlockEndRow = endTagIterPos.row;
                int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;
                if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                    int destPostBlockCurrentRow = destForEachRow;
                    // first post block row
                    CellRangeIterator postBlockCellDataIterator = new BoundedCellIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                    if (postBlockCellDataIterator.hasNext()) {
                        CellData postBlockCellData = postBlockCellDataIterator.advance();
                        this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                                isBlock, isRowOrder, false, true);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peekElement();

                            // check for nested forEach
                            if (nextElem instanceof ForEachTag) {
                                CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                        liSub, tableData, true);
                                if (continueData.row > destCurrentRow) {
                                    destCurrentRow = continueData.row;
                                    destCurrentColumn = continueData.column;
                                }
                                break;
                            }
                            else {
                                liSub.nextElement();
                                if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                    liSub = nextElem.accept(this, liSub, 0);
                            }
                        }
                        postBlockCellData.done = true;
                    }
                    while (postBlockCellDataIterator.hasNext()) {
                        int oldRow = postBlockCellDataIterator.current().row;
                        CellData postBlockCellData = postBlockCellDataIterator.advance();
                        int currentRow = postBlockCellData.row;
                        if (oldRow != currentRow) {
                            // Copying stops at the destination's last row.
                            if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                                break;
                            else
                                destPostBlockCurrentRow++;
                        }
                        if (!postBlockCellData.done || srcPostBlockStartRow != destPostBlockCurrentRow) {
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
                                    isRowOrder, false, false);
                            DocIterator liSub =
                                    new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                            while (liSub.hasNext()) {
                                Element nextElem = liSub.peekElement();

                                // check for nested forEach
                                if (nextElem instanceof ForEachTag) {
                                    CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                            liSub, tableData, true);
                                    if (continueData.row > destCurrentRow) {
                                        destCurrentRow = continueData.row;
                                        destCurrentColumn = continueData.column;
                                    }
                                    break;
                                }
                                else {
                                    liSub.nextElement();
                                    if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column) &&
                                            !((tag instanceof ForEachTag) && nextElem instanceof EndForEachTag))
                                        liSub = nextElem.accept(this, liSub, 0);
                                }
                            }
                        }
                        postBlockCellData.done = true;
                    }

                    // if any row is less than the max number of columns, copy unused cell data to it.
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    // Rows shorter than row 0 are filled by cycling through the post-block cells.
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow ++) {
                        while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {
                            if (!postBlockCellDataIterator.hasNext())
                                postBlockCellDataIterator.reset();
                            postBlockCellDataIterator.advance();
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    numRow, destTable.getRow(numRow).getCellCount(), false, isRowOrder, false, false);
                        }
                    }
                }
                tableIter.row = srcPostBlockEndRow;
                tableIter.column = srcPostBlockEndColumn;
                endForEachCellDataIterator = tableIter;

                tableData.blockDepth --;
            }
            return new CellWriteState(endForEachCellDataIterator, cellDocIterator, destCurrentRow, destCurrentColumn);
        }

        // copy column entries
        if (tag.isColumnOrder()) {
            // Column-order loops first copy the cells left of the loop into the loop's destination
            // cell.
            for (int i = 0; i < srcForEachColumn; i ++) {
                this.cellCopier.copy(tableData.cells[srcForEachRow][i].cell,
                        destTable.getRow(destCurrentRow).getCell(destForEachColumn), true);
            }
        }
        boolean isFirstPass = true;
        int nodeCount = 0;
        ElementChar forEachPrevChar = null;
        ElementPara forEachPrevPara = null;
        while (itNode.hasNext()) {
            DataSourceNode node = (DataSourceNode)itNode.next();
            nodeCount ++;
            // Each node is bound under the tag's datasource while its cells are written.
            dataSources.bindNode(node, tag.getDatasource());

            // copy the forEach's source cell to the destination cell
            this.cellCopier.copy(tableData.cells[srcForEachRow][srcForEachColumn].cell,
                    destTable.getRow(destCurrentRow).getCell(destCurrentColumn), isFirstPass);

            // restore the format, rather than using what the last item left behind
            if (!isFirstPass && !isRowOrder && forEachPrevChar != null && forEachPrevPara != null) {
                // In column order each later pass restores the format saved on the first pass
                // rather than what the last item left.
                xsnvState.current().restoreChar(forEachPrevChar);
                xsnvState.current().restorePara(forEachPrevPara);
            }

            // A loop whose start and end share one cell processes that cell's content for each
            // node and goes on to the next.
            boolean  containEndForEach = srcForEachRow == endTagIterPos.row &&  srcForEachColumn == endTagIterPos.column;
            if (containEndForEach) {
                // now we process the current cell
                DocIterator firstCellIter = xsnvTableIter.copy();
                while (firstCellIter.hasNext()) {
                    Element elem = firstCellIter.peekElement();
                    if (elem instanceof ForEachTag) {
                        if (areDistinctTables(docIter.getTable(), firstCellIter.getTable())) {
                            // yes, forEach not in this table then we need to go back through iterating.
                            TableGrid innerTableData = new TableGrid(firstCellIter.getTable());
                            firstCellIter = processForEachTable((ForEachTag)elem, firstCellIter, innerTableData, true).getEndIterator();
                            continue;
                        }

                        CellWriteState cellWriteState = expandTableForEach(docIter, tableIter, firstCellIter, tableData, false);
                        firstCellIter = cellWriteState.docIterator;
                        continue;
                    }
                    if (elem instanceof EndForEachTag) {
                        firstCellIter.nextElement();
                        endOfForEachDocIterator = firstCellIter.copy();
                        endOfForEachCellDataIterator = tableIter;
                        break;
                    }
                    firstCellIter.nextElement();
                    if (!tableData.isIgnored(tableIter.row, tableIter.column))
                        firstCellIter = elem.accept(this, firstCellIter, 0);
                }
                dataSources.releaseNode();
                node.close();
                this.cellCopier.reset();
                continue;
            }

            flushPendingText();

            // move to the next cell in the dest table.
            if (isFirstPass) {
                // The first pass reuses the cell already in place; later passes move on: row order
                // finishes the row (non-block), starts a new row at the loop's column and adds a
                // template row if needed; column order appends to the loop's row.
                isFirstPass = false;
                if (!isRowOrder) {
                    forEachPrevChar = xsnvState.current().getChar();
                    forEachPrevPara = xsnvState.current().getPara();
                }
            }
            else {
                if (isRowOrder) {
                    // finish this row (if it is part of the foreach)
                    if (!isBlock)
                        while (++destCurrentColumn <= tableIter.endColumn)
                            this.copyCell(tableData.cells, tableIter.startRow, destCurrentColumn,
                                    destCurrentRow, destCurrentColumn, false, true, false, false);

                    // start a new row (first cell in this row is a normal cell)
                    destCurrentColumn = destForEachColumn;
                    destCurrentRow ++;
                    if (destCurrentRow >= destTable.getRowCount() && !(tableData.isRowExcluded(tableIter.row))) {
                        // we are adding cloned rows. Only add rows for forEach and EndForEach row.
                        addRowFrom(srcTable, srcForEachRow);
                    }
                }
                else {
                    destCurrentColumn = destTable.getRow(destCurrentRow = destForEachRow).getCellCount();
                }
                if (!tableData.isIgnored(tableIter.row, tableIter.column)) {
                    this.copyCell(tableData.cells, srcForEachRow, srcForEachColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, false);
                    // A copied cell gets the starting paragraph and run.
                    this.body.add(beginPara.duplicate(1, 0));
                    this.body.add(beginChar.duplicate(3, 0));
                }
            }
            boolean endIteration = false;
            CellWriteState cellWriteState = null;

            // now we process the current cell
            DocIterator firstCellIter = xsnvTableIter.copy();
            while (firstCellIter.hasNext()) {
                Element elem = firstCellIter.peekElement();
                if (elem instanceof ForEachTag) {
                    if (areDistinctTables(docIter.getTable(), firstCellIter.getTable())) {
                        // yes, forEach not in this table then we need to go back through iterating.
                        TableGrid innerTableData = new TableGrid(firstCellIter.getTable());
                        firstCellIter = processForEachTable((ForEachTag)elem, firstCellIter, innerTableData, true).getEndIterator();
                        continue;
                    }

                    cellWriteState = expandTableForEach(docIter, tableIter.copy(), firstCellIter.copy(), tableData, false);
                    firstCellIter = cellWriteState.docIterator;
                    continue;
                }
                else if (elem instanceof EndForEachTag) {
                    firstCellIter.nextElement();
                    // The end position comes from the nested expansion when one ran in this cell.
                    endOfForEachCellDataIterator = cellWriteState.cellIterator;
                    endOfForEachDocIterator = firstCellIter.copy();
                    endIteration = true;
                    break;
                }

                firstCellIter.nextElement();
                int endForEachRowIndex = cellWriteState != null ? cellWriteState.cellIterator.row : tableIter.row;
                int endForEachCellIndex = cellWriteState != null ? cellWriteState.cellIterator.column : tableIter.column;

                // Elements are processed only when the cell is not ignored and no if is being
                // skipped.
                if (!tableData.isIgnored(endForEachRowIndex, endForEachCellIndex) && (lastTag == null)) {
                        firstCellIter = elem.accept(this, firstCellIter, 0);
                }
            }

            tableData.cells[srcForEachRow][srcForEachColumn].done = true;
            CellRangeIterator cellIter = tableIter.copy();
            // Block loops walk the rectangle from the loop cell to the end cell; others walk on
            // from the loop cell.
            if (isBlock) {
                cellIter = new BoundedCellIterator(tableIter.cells, tableIter.row,
                        tableIter.column, endTagIterPos.row, endTagIterPos.column);
                // restart at the position of the forEach
                cellIter.row = tableIter.row;
                cellIter.column = tableIter.column;
            }

            while (cellIter.hasNext() && !endIteration) {
                int oldRow = cellIter.current().row;
                int oldColumn = cellIter.current().column;
                CellData currentCellData = cellIter.advance();
                int currentRow = currentCellData.row;
                int currentColumn = currentCellData.column;

                // Column-order blocks step over columns left of the loop column on rows the table
                // already has.
                if (isBlock && !isRowOrder && (destTable.getRowCount() > currentRow) && (currentColumn < tableIter.column)) {
                    while (cellIter.current().column != tableIter.column)
                        currentCellData = cellIter.advance();
                    currentRow = currentCellData.row;
                    currentColumn = currentCellData.column;
                }

                currentCellData.done = true;

                // move to location in dest table to copy current cell to.
                if (!tableData.isIgnored(cellIter.row, cellIter.column) && (lastTag == null)) {
                    // The destination moves by the template's row and column offsets; a row change
                    // resets the column to the template column unless startOnExistingCell.
                    int rowOffset = currentRow - oldRow;
                    destCurrentRow += rowOffset;
                    int columnOffset = currentColumn - oldColumn;
                    destCurrentColumn += columnOffset;

                    if ((rowOffset > 0) && (!startOnExistingCell)) {
                        destCurrentColumn = currentColumn;
                    }
                }

                // If we do not have enough columns in the destination table then we need to add a column.
                if (!isRowOrder && (destTable.getRowCount() > destCurrentRow) && (destTable.getRow(destCurrentRow).getCellCount() <= destCurrentColumn) && (lastTag == null))
                    destCurrentColumn = destTable.getRow(destCurrentRow).getCellCount();

                // True on the cell holding the end tag.
                containEndForEach = currentRow == endTagIterPos.row && currentColumn == endTagIterPos.column;
                if (!(tableData.isRowExcluded(cellIter.row)) && (lastTag == null)) {
                    if (destCurrentRow >= destTable.getRowCount()) {
                        // we are adding cloned rows. Only add rows for forEach and EndForEach row.
                        addRowFrom(srcTable, currentRow);
                    }
                    if (!(tableData.isCellExcluded(cellIter.row, cellIter.column)))
                        this.copyCell(tableData.cells, currentRow, currentColumn, destCurrentRow, destCurrentColumn, isBlock, isRowOrder, false, true);
                }

                if (containEndForEach) {
                    DocIterator lastCellIter = new DocIterator(tableData.cells[currentCellData.row][currentCellData.column].elements);
                    while (lastCellIter.hasNext()) {
                        Element elem = lastCellIter.nextElement();
                        // While an if is skipped only matching end-ifs are handled, clearing the
                        // skip.
                        if ((lastTag != null) && ((pendingIndex > -1) || (elem.getType() != 6 && elem.getType() != 3))) {

                            if (elem instanceof EndIfTag) {
                                EndIfTag endIf = (EndIfTag)elem;
                                if (lastTag.getLevel() == endIf.getLevel())
                                    clearSkippedIf(currentRow, currentColumn, destCurrentRow, tableData);
                            }
                            continue;
                        }
                        // Reaching the end tag ends the iteration; in row order a merged
                        // loop-column cell is merged down through the written rows.
                        if (elem instanceof EndForEachTag) {
                            endOfForEachDocIterator = lastCellIter.copy();
                            endOfForEachCellDataIterator = cellIter.copy();
                            endIteration = true;

                            if (tag.isRowOrder() && destTable.getRow(destCurrentRow).getCellCount() > srcForEachColumn &&
                                    destTable.getRow(destCurrentRow).getCell(srcForEachColumn).isMerged()) {
                                mergeVerticalCells(destTable, srcForEachRow, srcForEachColumn, destCurrentRow, currentCellData);
                            }
                            break;
                        }
                        boolean ignore = tableData.isIgnored(cellIter.row, cellIter.column);
                        // An end-if matching the open if is processed even in an ignored cell.
                        if (elem instanceof EndIfTag && xsnvState.current().getTagStack().top() instanceof IfTag) {
                            IfTag ifTag = (IfTag)xsnvState.current().getTagStack().top();
                            EndIfTag endIfTag = (EndIfTag)elem;
                            if (ifTag.getLevel() == endIfTag.getLevel())
                                ignore = false;
                        }
                        if (!ignore) {
                            lastCellIter = elem.accept(this, lastCellIter, 0);
                        }
                    }
                }
                // When foreach is not in the last cell of foreach in the row.
                else {
                    // Other cells are walked element by element; a for-each expands there and its
                    // end may move the destination to the nested loop's end position.
                    CellWriteState continueData = new CellWriteState(tableIter, null, -1, -1);
                    DocIterator liSub = new DocIterator(tableData.cells[currentRow][currentColumn].elements);
                    while (liSub.hasNext()) {
                        Element nextElem = liSub.peekElement();
                        if (lastTag != null) {
                            liSub.nextElement();
                            if (nextElem instanceof EndIfTag) {
                                EndIfTag endIf = (EndIfTag)nextElem;
                                if (lastTag.getLevel() == endIf.getLevel())
                                    clearSkippedIf(currentRow, currentColumn, destCurrentRow, tableData);
                            }
                        }
                        // check for nested forEach
                        else if (nextElem instanceof ForEachTag) {
                            CellRangeIterator itr = new CellRangeIterator(tableData.cells, currentRow, currentColumn, -1, -1);
                            itr.advance();
                            continueData = expandTableForEach(docIter, itr, liSub, tableData, false);
                            break;
                        }
                        else {
                            nextElem = liSub.nextElement();
                            if (!(tableData.isIgnored(cellIter.row, cellIter.column)))
                                liSub = nextElem.accept(this, liSub, 0);
                            // While an if is skipped, the current destination position is kept as
                            // the pending cell.
                            if (lastTag != null) {
                                pendingIndex = body.columnOf(body.getPosition());
                                aCount = body.rowOf(body.getPosition());
                            }
                        }
                    }

                    // As cell is not the last one. So we need to replace cell iterator with new one
                    CellRangeIterator newEndOfForEachCellDataIterator = continueData.cellIterator;
                    DocIterator endForEachIter = continueData.docIterator;

                    if (endForEachIter != null && (newEndOfForEachCellDataIterator.endRow != newEndOfForEachCellDataIterator.row)) {
                        // rebind the original iterator with the new one since it is to be used in caller
                        cellIter = newEndOfForEachCellDataIterator;
                        destCurrentRow = continueData.row;
                        destCurrentColumn = continueData.column;
                        DocIterator lastCellIter = endForEachIter.copy();
                        while (lastCellIter.hasNext()) {
                            Element elem = lastCellIter.nextElement();
                            if (elem instanceof EndForEachTag) {
                                endOfForEachDocIterator = lastCellIter.copy();
                                endOfForEachCellDataIterator = cellIter.copy();
                                endIteration = true;
                                break;
                            }
                            if (!tableData.isIgnored(cellIter.row, cellIter.column))
                                lastCellIter = elem.accept(this, lastCellIter, 0);
                        }
                    }
                }
            }
            dataSources.releaseNode();
            node.close();
            if (isRowOrder)
                this.cellCopier.nextRow();

            // After the last node, a column-order loop caps the row span of the last cell above at
            // the node count.
            if (!itNode.hasNext() && !isRowOrder && destCurrentRow > 0) {
                ElementRow rowAbove = destTable.getRow(destCurrentRow - 1);
                ElementCell cellAbove = rowAbove.getLastCell();
                if (cellAbove.getRowSpan() > nodeCount)
                    cellAbove.setRowSpan(nodeCount);
            }
        }

        xsnvState.pop();
        closeIterator(itNode);

        // finish out the tab walk to the end of the table

        if (endOfForEachDocIterator == null || endOfForEachCellDataIterator == null)
            throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.", tag); //$NON-NLS-1$

        // The outermost block pads rows below the start to the start row's length with cells
        // cycled from the block.
        if (isBlock && tableData.blockDepth == 1) {
            CellRangeIterator cellIter = new BoundedCellIterator(tableIter.cells, tableIter.row,
                tableIter.column, endTagIterPos.row, endTagIterPos.column);
            int startRowLength = destTable.getRow(destForEachRow).getCellCount();
            for (int numRow = destForEachRow; numRow < destTable.getRowCount(); numRow ++) {
                while (destTable.getRow(numRow).getCellCount() < startRowLength) {
                    if (!cellIter.hasNext())
                        cellIter.reset();
                    cellIter.advance();
                    this.copyCell(tableData.cells, cellIter.row, cellIter.column, numRow,
                            destForEachColumn + cellIter.column - cellIter.startColumn, false, isRowOrder, false, false);
                }
            }
        }

        if (isBlock) {
            // After the block, the walk continues the previous paragraph if the template ended on
            // one and the body has none open; otherwise a new paragraph starts.
            if ((endOfForEachDocIterator.previousElement() instanceof ElementPara) && !(body.getCurrentElement() instanceof  ElementPara) &&
                    (body.getPreviousElement() instanceof ElementPara)) {
                   body.moveTo(body.getPreviousElement());
                   body.setStartNewPara(false);
            }
            else
                body.setStartNewPara(true);

            // we need to continue walking to get to all the nested and other go back tables
            while (endOfForEachDocIterator.hasNext()) {
                Element elem = endOfForEachDocIterator.nextElement();
                if (elem instanceof ElementPara && body.hasOpenPara())
                    body.closePara();

                // in ignored cells only end-if tags are processed
                if ((!(elem instanceof EndIfTag)) && (tableData.isIgnored(tableIter.row, tableIter.column)))
                    continue;
                endOfForEachDocIterator = elem.accept(this, endOfForEachDocIterator, 0);
            }

            // now we process the cells that are to the extreme right of the contents.
            int srcPostBlockStartRow = srcForEachRow;
            int srcPostBlockStartColumn = endTagIterPos.column + 1;
            int srcPostBlockEndRow = endTagIterPos.row;
            int srcPostBlockEndColumn = tableData.cells[endTagIterPos.row].length - 1;
            // Cells right of the block are copied like in the empty case, and nested for-eachs
            // there can move the destination position.
            if (srcPostBlockStartColumn < tableData.cells[srcForEachRow].length) {
                int destPostBlockCurrentRow = destForEachRow;
                // first post block row
                CellRangeIterator postBlockCellDataIterator = new BoundedCellIterator(tableData.cells, srcPostBlockStartRow, srcPostBlockStartColumn, srcPostBlockEndRow, srcPostBlockEndColumn);
                if (postBlockCellDataIterator.hasNext()) {
                    CellData postBlockCellData = postBlockCellDataIterator.advance();
                    this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                            destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(),
                            isBlock, isRowOrder, false, false);
                    DocIterator liSub =
                            new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                    while (liSub.hasNext()) {
                        Element nextElem = liSub.peekElement();

                        // check for nested forEach
                        if (nextElem instanceof ForEachTag) {
                            CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                    liSub, tableData, false);
                            if (continueData.row > destCurrentRow) {
                                destCurrentRow = continueData.row;
                                destCurrentColumn = continueData.column;
                            }
                            break;
                        }
                        else {
                            liSub.nextElement();
                            if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column))
                                liSub = nextElem.accept(this, liSub, 0);
                        }
                    }
                    postBlockCellData.done = true;
                }
                while (postBlockCellDataIterator.hasNext()) {
                    int oldRow = postBlockCellDataIterator.current().row;
                    CellData postBlockCellData = postBlockCellDataIterator.advance();
                    int currentRow = postBlockCellData.row;
                    if (oldRow != currentRow) {
                        if (destPostBlockCurrentRow >= destTable.getRowCount() - 1)
                            break;
                        else
                            destPostBlockCurrentRow++;
                    }
                    if (! postBlockCellData.done || srcPostBlockStartRow != destPostBlockCurrentRow) {
                        this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                destPostBlockCurrentRow, destTable.getRow(destPostBlockCurrentRow).getCellCount(), true,
                                isRowOrder, false, false);
                        DocIterator liSub =
                                new DocIterator(tableData.cells[postBlockCellDataIterator.row][postBlockCellDataIterator.column].elements);
                        while (liSub.hasNext()) {
                            Element nextElem = liSub.peekElement();

                            // check for nested forEach
                            if (nextElem instanceof ForEachTag) {
                                CellWriteState continueData = expandTableForEach(docIter, postBlockCellDataIterator,
                                        liSub, tableData, false);
                                if (continueData.row > destCurrentRow) {
                                    destCurrentRow = continueData.row;
                                    destCurrentColumn = continueData.column;
                                }
                                break;
                            }
                            else {
                                liSub.nextElement();
                                if (!tableData.isIgnored(postBlockCellDataIterator.row, postBlockCellDataIterator.column) &&
                                        !((tag instanceof ForEachTag) && nextElem instanceof EndForEachTag))
                                    liSub = nextElem.accept(this, liSub, 0);
                            }
                        }
                    }
                    postBlockCellData.done = true;
                }

                // Row padding is skipped in spreadsheets.
                if (!document.getFormat().isSpreadsheet()) {
                    // if any row is less than the max number of columns, copy unused cell data to it.
                    int maxRowLength = destTable.getRow(0).getCellCount();
                    for (int numRow = 1; numRow < destTable.getRowCount(); numRow ++) {
                        while (destTable.getRow(numRow).getColumnCount() < maxRowLength) {
                            if (!postBlockCellDataIterator.hasNext())
                                postBlockCellDataIterator.reset();
                            postBlockCellDataIterator.advance();
                            this.copyCell(tableData.cells, postBlockCellDataIterator.row, postBlockCellDataIterator.column,
                                    numRow, destTable.getRow(numRow).getCellCount(), false, isRowOrder, false, false);
                        }
                    }
                }
            }
            tableIter.row = srcPostBlockEndRow;
            tableIter.column = srcPostBlockEndColumn;
            endOfForEachCellDataIterator = tableIter;
        }
        if (isBlock)
            tableData.blockDepth --;

        return new CellWriteState(endOfForEachCellDataIterator, endOfForEachDocIterator, destCurrentRow, destCurrentColumn);
    }

    private boolean areDistinctTables(ElementTable table1, ElementTable table2)
    {
        return table1 != null && table2 != null && table1 != table2;
    }
    /**
     * Appends a copy of the template row srcRow to the insertion table.
     */
    private void addRowFrom(ElementTable srcTabl, int srcRow)
    {
        // add a row to our table to match srcRow from template table
        ElementRow row;
        row = new ElementRow(srcTabl.getRow(srcRow), 3, 0);

        if (!body.isInsertReady())
            body.prepareInsert();
        body.add(row);
    }
    /**
     * Adds a cell copied from cellData[srcRow][srcCol] to destRow after its last cell, first
     * filling a missing cell above and one to the left by recursion so the grid has no holes. In
     * column mode a correction widens the row's last cell's horizontal merge instead when it
     * already spans more than one. A missing template column gives an empty cell.
     */
    private void copyCell(CellData[][] cellData, int srcRow, int srcCol, int destRow,
                  int destCellIndex, boolean inBlock, boolean isRow, boolean isCorrection, boolean useDestColumn) throws IOException, DataSourceException, TagException, TemplateParseException, OutputLimitationException, InvalidImportException
    {
        // The build state is reset so the copied cell starts clean.
        xsnvState.current().reset();

        if (destRow != 0) {
            // not top row - make sure the cell above exists
            int checkBlankRow = destRow - 1;
            int checkBlankColumn = destCellIndex;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount()) {
                if (isRow)
                    copyCell(cellData, srcRow, srcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, false);
                else
                    copyCell(cellData, srcRow > 0 ? srcRow - 1 : 0, checkBlankColumn, checkBlankRow, checkBlankColumn, inBlock, isRow, true, false);
            }
        }

        if (destCellIndex != 0) {
            // not first column - make sure the cell to the left exists
            int checkBlankRow = destRow;
            int checkBlankColumn = destCellIndex - 1;
            ElementRow row = body.getCurrentTable().getRow(checkBlankRow);
            if (checkBlankColumn >= row.getColumnCount()) {
                int innerSrcCol = srcCol > 0 ? srcCol - 1 : srcCol;
                if (useDestColumn && destCellIndex > 0)
                    innerSrcCol = destCellIndex - 1;
                copyCell(cellData, srcRow, innerSrcCol, checkBlankRow, checkBlankColumn, inBlock, isRow, false, useDestColumn);
                // In block loops the filled left cell's content is processed too; otherwise it
                // gets an empty paragraph and run.
                if (inBlock) {
                    cellData[srcRow][innerSrcCol].processed = true;

                    DocIterator cellContentsIter = new DocIterator(cellData[srcRow][innerSrcCol].body);
                    while (cellContentsIter.hasNext()) {
                        Element elem = cellContentsIter.nextElement();
                        cellContentsIter = elem.accept(this, cellContentsIter, 0);
                    }
                } else {
                    // just make this an empty para.
                    body.add(xsnvState.current().getPara().copy(1, 0));
                    body.add(xsnvState.current().getChar().copy(1, 0));
                }
            }
        }

        if (!body.isInsertReady())
            body.prepareInsert();

        // if last col in template is used up we need to combine the cells.
        if (!isRow && isCorrection) {
            ElementTable tablOurs = body.getInsertTable();
            ElementRow rowOurs = tablOurs.getRow(destRow);
            if (rowOurs.getCellCount() > 0) {
                ElementCell cellOurs = rowOurs.getLastCell();
                int hm = cellOurs.getHorizMerge();
                if (hm > 1) {
                    cellOurs.setHorizMerge(hm + 1);
                    return;
                }
            }
        }

        // go to the destination row; the new cell goes after its last cell.
        body.setPosition(destRow, -1);

        ElementCell cell;
        ElementCell srcCell;
        if (cellData[srcRow].length > srcCol) {
            // keep props
            cell = new ElementCell(cellData[srcRow][srcCol].cell, false, true);
            srcCell = cellData[srcRow][srcCol].cell;
        } else {
            // new empty cell
            cell = new ElementCell();
            srcCell = null;
        }

        // Merged copies get their merge state from the cell copier.
        if (cell.isMerged())
            cellCopier.copy(srcCell, cell, body.getInsertTable(), destRow, destCellIndex, isRow);

        body.add(cell);
    }
    /**
     * True when the second position of some pair holds a tag equal to tag.
     */
    private boolean containsTagPair(ForEachTag tag,
                                    List<ImportErrorLog<TagPosition, TagPosition>> tagPairs)
    {
        for (ImportErrorLog<TagPosition, TagPosition> pair : tagPairs) {
            if (pair.second.tag.equals(tag))
                return true;
        }
        return false;
    }
    /**
     * Copies a template cell and wires its vertical merge in the iterator's tracker: a start copy
     * is recorded under the template cell's reference id, and a continuing copy is linked to the
     * copy recorded for its template parent.
     */
    private ElementCell cloneCell(DocIterator docIterator, Element elem, boolean forceNewProps)
    {
        ElementCell destCell = new ElementCell((ElementCell) elem, false, forceNewProps);
        CellMergeTracker vmInfo = stateOf(docIterator);
        if (destCell.isVertMergeStart()) {
            vmInfo.firstCellsById.put(elem.getReferenceId(), destCell);
        }
        if (destCell.isVertMergeContinue()) {
            ElementCell parent = (ElementCell) vmInfo.firstCellsById.get(((ElementCell) elem).getVertMergeParent().getReferenceId());
            destCell.setVertMergeParent(parent);
        }

        return destCell;
    }
    /**
     * Returns null when the tag should be output, or li to suppress it. "always" or empty always
     * outputs, notNull needs a value, notEmpty a non-empty one, and anything else is evaluated as
     * an expression on the datasource. Each result also updates removeMode.
     */
    private DocIterator evaluateDisplay(String display, String val, DocIterator li, String dataName) throws DataSourceException
    {
        if ((display.equals("always")) || (display.length() == 0)) {
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }
        if (display.equals("notNull")) {
            if (val != null) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            // A failed check asks for removal only if no earlier check in this paragraph passed.
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notNull");
            return li;
        }
        if (display.equals("notEmpty")) {
            if ((val != null) && (val.length() > 0)) {
                removeMode = RemoveMode.REMOVE_NO;
                return null;
            }
            if (removeMode != RemoveMode.REMOVE_NO)
                removeMode = RemoveMode.REMOVE_YES;
            if (log.isDebugEnabled())
                log.debug("tag ignored - display=notEmpty");
            return li;
        }

        MacroState wms = acquireMacroState();
        // The macro state is released on both outcomes.
        if (dataSources.getDataSource(dataName).evaluate(display, dataSources.getContext(), wms)) {
            releaseMacroState(wms);
            removeMode = RemoveMode.REMOVE_NO;
            return null;
        }
        releaseMacroState(wms);
        if (removeMode != RemoveMode.REMOVE_NO)
            removeMode = RemoveMode.REMOVE_YES;
        if (log.isDebugEnabled())
            log.debug("tag ignored - display=false()");
        return li;
    }
    /**
     * Characters in the Arabic, Hebrew and Devanagari blocks count here.
     */
    private boolean isRtlChar(char ch)
    {
        return Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.ARABIC ||
                Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.HEBREW ||
                Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.DEVANAGARI;
    }
    /**
     * True once two runs are found among the paragraph's children.
     */
    private boolean hasMultipleChars(ElementPara para)
    {
        int charCt = 0;
        for (Iterator iterator = para.getChildren().iterator(); iterator.hasNext();) {
            Element element = (Element) iterator.next();
            if (element instanceof ElementChar)
                charCt++;
            if (charCt > 1)
                return true;
        }
        return false;
    }
    /**
     * Add a string of text to our document. Break at paragraphs, line breaks, tabs and lang.
     *
     * @param li  DocIterator that contains the tag that we want to place the text by.
     * @param buf string of text to add (could be as little as a single character).
     * @return li after the text is added.
     */
    private DocIterator addText(DocIterator li, String buf) throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException, InvalidImportException
    {
        // Empty text adds nothing; TRIM mode also trims it.
        if (buf.length() == 0)
            return li;

        if (textMode == TextExpandMode.TRIM)
            buf = buf.trim();

        // we have two jobs - (1) add it with correct language, and (2) add it with correct rtl/ltr.
        int start = 0;

        // record the start-of-insert elementChar in case we end up needing to update it during processing.
        ElementChar chrStartOfInsert = null;

        try {
            // Runs are split by language region; a new run is added when the region changes, and
            // the starting run is restored at the end.
            ElementChar charOn = xsnvState.current().getChar();
            boolean foundStartChar = charOn != null;
            if (charOn == null) {
                Assertions.check();
                charOn = new ElementChar(getHeader());
            }

            // region 1 is handled as region 0; region 2 is right to left.
            int region = charOn.getRegion();
            if (region == 1)
                region = 0;

            for (int ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                // Bold or italic runs also turn on complex bold or italic for right-to-left
                // characters.
                if (charOn.isBold() && isRtlChar(ch))
                    charOn.setComplexBold(new ToggleProp(true));
                if (charOn.isItalic() && isRtlChar(ch))
                    charOn.setComplexItalic(new ToggleProp(true));

                // a character right after a space is looked at as left to right
                boolean _ltr = region != 2;
                if (ch != ' ' && ind > 0 && buf.charAt(ind - 1) == ' ')
                    _ltr = true;

                int regionChar = CharRegions.regionOf(ch, charOn.getLanguageInfo().getLanguage(),
                        _ltr
                        , charOn.getDirectionInfo().isRightToLeft());
                if (regionChar == 1)
                    regionChar = 0;

                byte directionality = Character.getDirectionality(ch);

                // The first character opens a new run when its region differs from the run's and
                // it is a strong character; that one character is written at once.
                if (regionChar != region && ind == 0 && ind == start && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR) {
                    charOn = new ElementChar(charOn);

                    charOn.setRegion(regionChar);
                    // determine if this insert area is RTL or LTR
                    charOn.leftToRight = regionChar != 2;

                    li = processElement(li, charOn, false);
                    li = processElement(li, new ElementText(buf.substring(start, ind + 1)), true);
                    start++;
                    region = regionChar;
                }

                // Tabs and newlines break the text except in IGNORE and TRIM modes and in
                // worksheets.
                boolean breakForControlChars = textMode != TextExpandMode.IGNORE && textMode != TextExpandMode.TRIM && (ch == '\n' || ch == '\t') && worksheet == null;
                // Pending text is written at a control character or at a strong character whose
                // region differs.
                if (ind > start && (breakForControlChars
                        || region != regionChar && directionality != Character.DIRECTIONALITY_OTHER_NEUTRALS && directionality != Character.DIRECTIONALITY_WHITESPACE && directionality != Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR)) {
                    if (region != charOn.getRegion()) {
                        // language has changed, add a new char
                        // The first time we need to set the start of insert element char to be properly reset (if it needs to be)
                        if (foundStartChar && chrStartOfInsert == null)
                            chrStartOfInsert = charOn;

                        charOn = new ElementChar(charOn);

                        region = charOn.getRegion();

                        // determine if this insert area is RTL or LTR
                        charOn.leftToRight = region != 2;

                        li = processElement(li, charOn, false);
                    }
                    li = processElement(li, new ElementText(buf.substring(start, ind)), true);
                    start = ind;
                    region = regionChar;
                }

                // A tab becomes a tab element; a newline becomes a line break in LINEBREAK mode
                // and otherwise a paragraph end with copies of the paragraph and run. "a\nb" in
                // paragraph mode gives "a", paragraph end, paragraph, run, "b".
                if (breakForControlChars) {
                    if (ch == '\t')
                        li = processElement(li, new ElementTab(), true);
                    else if (textMode == TextExpandMode.LINEBREAK)
                        li = processElement(li, new ElementEoln(1), true);
                    else {
                        li = processElement(li, new ElementParaEnd(xsnvState.current().getPara()), true);
                        li = processElement(li, xsnvState.current().getPara().copy(1, 0), true);
                        li = processElement(li, xsnvState.current().getChar().copy(1, 0), true);
                    }
                    start = ind + 1;
                }
            }

            if (region != charOn.getRegion()) {
                // language has changed, add a new char
                // The first time we need to set the start of insert element char to be properly reset (if it needs to be)
                if (foundStartChar && chrStartOfInsert == null)
                    chrStartOfInsert = charOn;

                charOn = new ElementChar(charOn);
                charOn.setRegion(region);

                // determine if this insert area is RTL or LTR
                charOn.leftToRight = region != 2;

                li = processElement(li, charOn, false);
            }
            // The rest of the text goes in last, under a new run if the region changed.
            li = processElement(li, new ElementText(buf.substring(start)), true);
        } finally {
            // if we added a new char, go back to the char that was in use when the insert started
            if (chrStartOfInsert != null)
                processElement(li, chrStartOfInsert, false);
        }

        return li;
    }
    /**
     * Get how text is expanded.
     *
     * @return Expand text mode.
     */
    private TextExpandMode getExpandTextMode()
    {
        // newline, ignore and trim select those modes; any other value means PARAGRAPH.
        switch (properties.getString("expand.out.text")) {
            case "newline":
                return TextExpandMode.LINEBREAK;
            case "ignore":
                return TextExpandMode.IGNORE;
            case "trim":
                return TextExpandMode.TRIM;
            default:
                return TextExpandMode.PARAGRAPH;
        }
    }
    /**
     * Skip the template elements up to the tag that ends elem. The skipped elements are copied to a
     * temporary body that is passed to finishSkipSection.
     *
     * @param elem    tag that opened the section - stop at its matching end (same level).
     * @param li      current location in document we are inserting (from template).
     * @param removed If true then a paragraph end that would be the only element is not copied.
     * @return li at the position we stopped at (the matching end tag for elem).
     * @throws DataSourceException
     * @throws TagException
     * @throws OutputLimitationException
     */
    private DocIterator processBodyUntilEnd(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException
    {
        // A skipped if becomes lastTag for table expansion.
        if (elem.getXmlType() == 8)
            lastTag = elem;

        // copy till matching end (only need to count 'for each' tags)
        int levelIf = elem.getLevel(); // nesting level of if

        // we need a paragraph and character around it - this will usually be the most recent of each one; but in the case of an empty
        // <choose>, it needs to be the one just before the <choose> (as we don't know what is inside the when/otherwise (until we evaluate
        // things).
        ElementPara endPara = xsnvState.current().getPara();
        ElementChar endChar = xsnvState.current().getChar();
        // An insert point with no block gets a paragraph and run so skipped content has a
        // container.
        if (body.isInsertReady() && body.getCurrentBlock() == null) {
            body.prepareInsert();
            if (body.getCurrentPara() == null) {
                body.add(endPara.copy(1, 0));
                body.add(endChar.copy(1, 0));
            }
        }

        // to support deleteRow we need to copy to a temp and only add if not to be deleted.
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).e();

                if (xmlTag == null) {
                    // remember the most recent char and para
                    switch (tst.getType()) {
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                    }
                    handleElementType(tst, li);
                    // Skipped cells are cloned into the skip body and counted as a change for
                    // merge tracking; merged ones are registered for later linking.
                    if (tst instanceof ElementCell) {
                        ElementCell cellDelete = (ElementCell) tst;
                        skipDoc.add(cloneCell(li, tst, true));
                        if (cellDelete.isMerged()) {
                            stateOf(li).registerCell(cellDelete);
                        }
                        stateOf(li).changed = true;
                        continue;
                    }

                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        // ignore last paragraph if delete and no if
                        continue;
                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                // A type-1 tag at this level ends a generic block; a type-2 or 3 tag ends a loop
                // or if, which also marks delete rows, lowers the level and reopens a paragraph if
                // more content follows.
                switch (xmlTag.getXmlType()) {
                    case 1:
                        if (xmlTag.getLevel() != levelIf)
                            break;
                        lastTag = null;
                        pendingIndex = -1;
                        pendingOffset = -1;

                        xsnvState.update(xmlTag, false);

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);

                        if (body.getCurrentPara() != null && body.getCurrentPara() instanceof ElementPara && endPara != null) {
                            // an empty para takes on the text props of endPara.
                            ElementPara destPara = (ElementPara) body.getCurrentPara();
                            // An empty destination paragraph takes on the text properties of the
                            // last skipped paragraph.
                            if (destPara.isEmpty() && !endPara.getTextProps().equals(destPara.getTextProps())) {
                                destPara.getTextProps().merge(endPara.getTextProps());
                            }
                        }

                        return li;
                    case 2:
                    case 3:
                        if (xmlTag.getLevel() != levelIf)
                            break;
                        if (xmlTag.getXmlType() == 3) {
                            lastTag = null;
                            pendingIndex = -1;
                            pendingOffset = -1;
                            ListTrackingState ts = getStats().peekList();
                            if (ts != null && ts.getTag().getLevel() == levelIf)
                                getStats().popList();
                        }

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);
                        markDeleteRow(elem);
                        currentLevel = xmlTag.getLevel() - 1;
                        if (li.peekNext() != null) {
                            // if more body stuff and we did not add a para, then add one
                            if (body.getCurrentPara() == null) {
                                // first, if a paraEnd is what precedes us then we are good
                                if (li.getPrevious() instanceof ElementParaEnd)
                                    body.markParagraphEnd(true);
                                else {
                                    body.add(endPara.copy(1, 0));
                                    body.add(endChar.copy(1, 0));
                                }
                            }
                        }
                        if (li.getDepth() > body.getDepth() && li.getPrevious() instanceof ElementPsuedoEnd)
                            body.markParagraphEnd(true);

                        return li;
                }
            }
        } finally {
            skipDoc.close();
            // When skipping removed all rows of the inner table, its tracker stops counting the
            // change.
            if (body.isInTable()) {
                // take us off changed list (if no more in table) if we eliminate all rows!
                int depth = body.getLevelOf(body.getInnerTable());
                if (body.getRowCount(depth) <= 0 && li.getDepth() > depth) {
                    stateAt(li, depth).changed = false;
                }
            }
        }
        AssertException._assert(false);
        return li;
    }
    /**
     * Keeps merge-tracker bookkeeping while skipping: a table (15) pushes a fresh tracker and a
     * row (18) clears the changed flag.
     */
    private void handleElementType(Element element, DocIterator li)
    {
        switch (element.getType()) {
            case 15:
                li.pushState(new CellMergeTracker());
                break;
            case 18:
                stateOf(li).changed = false;
                break;
        }
    }
    /**
     * Check whether tag ends a for each with deleteRow=true inside a table while a for each that is not
     * legacy is in scope.
     *
     * @param tag the current tag
     * @return true if so; otherwise whether a skipped if tag asked to delete its row.
     */
    private boolean isDeleteRowScope(BaseTag tag)
    {
        // Only type-2 ends are candidates.
        if (tag.getXmlType() != 2)
            return false;

        EndForEachTag endForEachTag = (EndForEachTag) tag;
        if (endForEachTag.isDeleteRow() && body.isInTable()) {
            for (DocumentPosition.TagInfo tagPosition : getPosition().getTagStack()) {
                BaseTag tagInScope = tagPosition.getTag();
                if (tagInScope.getXmlType() == 6) {
                    ForEachTag forEachTagInScope = (ForEachTag) tagInScope;
                    if (!forEachTagInScope.isLegacy()) {
                        return true;
                    }
                }
            }
        }
        // With no delete-row loop in scope, the current flag is kept.
        return atEndOfForEach;
    }
    /**
     * Mark that a skipped if tag with deleteRow=true was inside a table.
     *
     * @param startTag Starting tag that opened the skipped section.
     */
    private void markDeleteRow(BaseTag startTag)
    {
        // Only an if tag with delete-row set inside a table arms the flag.
        if ((startTag instanceof IfTag) && ((IfTag) startTag).isDeleteRow() && body.isInTable())
            atEndOfForEach = true;
    }
    /**
     * Copies skipped elements into a temporary body until a tag of type 22 or 23 at elem's level,
     * finishes the skip section and returns that tag.
     */
    private BaseTag findMatchingEndTag(BaseTag elem, DocIterator li, boolean removed) throws DataSourceException, TagException, OutputLimitationException, TemplateParseException, IOException, InvalidImportException
    {
        // copy till matching end (only need to count 'for each' tags)
        int levelIf = elem.getLevel(); // nesting level of if

        // we need a paragraph and character around it - this will usually be the most recent of each one; but in the case of an empty
        // <choose>, it needs to be the one just before the <choose> (as we don't know what is inside the when/otherwise (until we evaluate
        // things).
        ElementPara endPara = xsnvState.current().getPara();
        ElementChar endChar = xsnvState.current().getChar();

        // to support deleteRow we need to copy to a temp and only add if not to be deleted.
        DocBody skipDoc = body.createSkipBody();

        try {
            while (li.hasNext()) {
                Element tst = li.nextElement();
                BaseTag xmlTag = tst instanceof BaseTag ? (BaseTag) tst : null;
                if (tst instanceof IElementWithTag)
                    xmlTag = ((IElementWithTag) tst).e();

                if (xmlTag == null) {
                    // remember the most recent char and para
                    switch (tst.getType()) {
                        case 6:
                            endPara = (ElementPara) tst;
                            break;
                        case 3:
                            endChar = (ElementChar) tst;
                            break;
                    }
                    if (tst instanceof ElementCell) {
                        skipDoc.add(cloneCell(li, tst, true));
                        continue;
                    }

                    // With the tag removed, a paragraph end at the top of the skip body is not
                    // copied.
                    if (tst instanceof ElementParaEnd && removed && skipDoc.getDepth() == 1)
                        // ignore last paragraph if delete and no if
                        continue;
                    skipDoc.add(tst.duplicate(1, 0));
                    continue;
                }

                switch (xmlTag.getXmlType()) {
                    case 22:
                    case 23:
                        if (xmlTag.getLevel() != levelIf)
                            break;

                        finishSkipSection(skipDoc, li, endPara, endChar, removed);

                        return xmlTag;
                }
            }
        } finally {
            skipDoc.close();
        }
        AssertException._assert(false);
        return null;
    }

    /**
     * Brings the output body in line with the structure of the skipped content: matches table
     * rows, then, depending on the body's last element and the template's next one, settles
     * vertical merges, cell formats and paragraphs so later output has a container.
     */
    void finishSkipSection(DocBody skipDoc, DocIterator li, ElementPara endPara, ElementChar endChar, boolean removed)
            throws DataSourceException, TagException, OutputLimitationException, IOException, TemplateParseException,
            InvalidImportException {
        assert (skipDoc != null);
        // The skip body is finished before its structure is compared.
        skipDoc.finish();

        matchTableRows(body, skipDoc, li);
        if (!li.hasNext())
            return;

        Element endElem = body.getLastElement(), nextElem = li.nextElement();

        //if we don't have an end element, see if we can skip the pseudo end.
        if (endElem == null) {
            // With an empty body, a following pseudo end is skipped.
            if (nextElem instanceof ElementPsuedoEnd)
                body.setSkipNext(true);
            return;
        }

        boolean setSkipNext = false;
        if (nextElem instanceof ElementPsuedoEnd) { // the skip level has moved the level behind the end tag
            nextElem = li.getLevel(li.getLevelCount() - 2).getNextElement(); // 2 - one to go to the skip tag and another to make it the next tag
            setSkipNext = true;
        }

        AssertException._assert(endElem.getType() != 16);
        if (nextElem == null) // nothing follows, abort now to prevent NPE
            return;

        // vertical merges in the ending table cannot run past its last row
        if (endElem.getType() == 15) {
            ElementTable table = (ElementTable)endElem;
            for (int ii = 0; ii < table.getRowCount(); ii++) {
                for (int jj = 0; jj < table.getRow(ii).getCellCount(); jj++) {
                    ElementCell c = table.getRow(ii).getCell(jj);

                    // Merges in the ended table cannot run past its last row: with 3 rows, a start
                    // at row 1 with count 4 gets count 2, and one at row 2 is cleared.
                    int numVertMerged = table.getRowCount() - ii;
                    if (c.isVertMergeStart() && c.getVertMergeCount() >= numVertMerged) {
                        if (numVertMerged <= 1)
                            c.clearVertMerge();
                        else
                            c.setVertMergeCount(numVertMerged);
                    }
                }
            }

            // A paragraph and run are added after the table unless a table, formula cell or
            // paragraph follows.
            if (nextElem.getType() != 15 && nextElem.getType() != 19 && nextElem.getType() != 6) {
                processElement(li, endPara.copy(3, 0), false);
                processElement(li, endChar.copy(3, 0), false);
            }
        }

        //merge cell with a at the end
        if (!removed && endElem.getType() == 3
                && body.hasCellAt(body.getStackSize() - 2)
                && body.getCellAt(body.getStackSize() - 2).isEmpty(true)) {
            // An empty open cell is reopened so the skipped cell merges into it.
            body.closeLast();
            body.getOpenCell().reopen();
            endElem = body.getOpenCell();
            AssertException._assert(endElem.getType() == 2);
        }

        //merge the end of the body cell with the beginning of the skip cell.
        if (endElem.getType() == 2) {
            ElementCell endCell = (ElementCell) endElem;
            assert skipDoc.getTableDepth() > 0;
            int skipTableIndex = skipDoc.getTableIndex(skipDoc.getTableDepth());
            boolean skipDocHasRows = skipDoc.getTable(skipTableIndex).hasOpenRow();
            // The cell takes the skipped cell's format; with keep-format the skipped cell's
            // properties are copied but the width is kept.
            if (!docHeader.isKeepFormat() && skipDocHasRows) {
                if (li.getLevelCount() > skipTableIndex && li.getTable(skipTableIndex) != null)
                    endCell.copyFormat(li.getCell(skipTableIndex), false, true);
                else
                    endCell.copyFormat(skipDoc.getCellAt(skipTableIndex), false, true);
            } else if (skipDocHasRows) {
                //take the properties from the cell on the skipDoc table, but keep the width of this cell.
                ElementCell cellSrc = skipDoc.getCellAt(skipTableIndex);
                if (!endCell.getCellProperties().equals(cellSrc.getCellProperties())) {
                    int width = endCell.getCellProperties().getWidth().getValue();
                    char widthUnits = endCell.getCellProperties().getWidth().getUnits();
                    int widthTwips = endCell.getCellProperties().getWidthTwips();
                    endCell.getCellProperties().copyFrom(cellSrc.getCellProperties());
                    endCell.getCellProperties().setWidth(widthUnits, width);
                    endCell.getCellProperties().setWidthTwips(widthTwips);
                    endCell.copyState(cellSrc); // get the linkState etc
                }
            }

            ElementTable destBodyTable = body.getCurrentTable(); // this is the table we are merging the skipDoc with
            ElementRow destBodyRow = destBodyTable.getLastRow();
            // copy the row in skipDoc to the bodyRow if the row holds only this cell
            if (destBodyRow.getCellCount() == 1 && skipDocHasRows) {
                // A row holding just this cell also takes the skipped row's format, and a one-row
                // table the skipped table's format.
                destBodyRow.copyFormat(skipDoc.getRow(skipTableIndex), false, false);

                //if there is only one row, then we would not have added a <table>.
                if (destBodyTable.getRowCount() == 1)
                    destBodyTable.copyFormat(skipDoc.getTable(skipTableIndex), false);
            }

            if (nextElem == null || nextElem.getType() != 6) {
                processElement(li, endPara.copy(1, 0), false);
                processElement(li, endChar.copy(1, 0), false);
                endElem = body.getLastElement();
            }
            // A merge start becomes the cell later merges attach to.
            if (endCell.isVertMergeStart())
                recordMergedCell(endCell, li);
        }

        // The ending run is restored if the body's last run differs.
        if (endElem instanceof ElementChar)
            {
            if (!endElem.equals(endChar))
                processElement(li, endChar.copy(3, 0), false);
        } else if (endElem.getType() != 6 && endElem.getType() != 15 &&
                !xsnvState.getCurrent().getEndChar().equals(endChar) && body.getOpenPara() instanceof ElementPara ){ //not at the end of para, so add a close tag to body
            processElement(li, endChar.copy(3, 0), false);
        }

        if (setSkipNext && body.getOpenPara() == null)
            body.setSkipNext(true); //need to re-mark where we were nested
        // When the template continues inside a paragraph and the body has none open, the last
        // paragraph is reopened or a new one added.
        if (li.getCurrent() instanceof ElementPara && (!(nextElem instanceof ElementParaEnd)) && body.getOpenPara() == null) {
            if (body.getLastElement() instanceof ElementPara) { //put the para we have back in so we can include plain text
                body.setCurrent(body.getLastElement());
                body.setSkipNext(false);
            } else if (!(body.getLastElement() instanceof ElementTable) && !li.isInTable() && !(nextElem instanceof ElementPara)) {
                //add/close a para so we can stick in our text.
                int propsMode = 3;
                int bodyMode = 0;
                body.add(endPara.copy(propsMode, bodyMode));
                body.add(endChar.copy(propsMode, bodyMode));
                body.setSkipNext(false);
            }
        }
    }
    /**
     * Makes endCell the cell that later vertical merges of the matching source cell are attached to.
     * @param endCell Body cell that starts a vertical merge.
     * @param li iterator positioned in the source table.
     */
    private void recordMergedCell(ElementCell endCell, DocIterator li) {
        assert endCell.isVertMergeStart() : endCell;

        // Looks up the template cell at the iterator's position and points its reference id at
        // endCell in that table's tracker.
        int tableDepth = li.getTableDepth();
        assert tableDepth > 0 : tableDepth; //cannot merge a cell not in a table
        int tableIndex = li.getTableIndex(tableDepth);
        int rowInd = li.getRowIndex(tableIndex);
        int cellInd = li.getCellIndex(tableIndex);
        ElementTable table = li.getTable(tableIndex);
        assert table != null : tableIndex;
        ElementRow row = table.getRow(rowInd);
        assert row != null : rowInd;
        ElementCell cell = row.getCell(cellInd);
        assert cell != null : cellInd;

        int refId = cell.getReferenceId();
        CellMergeTracker vmInfo = stateAt(li, tableIndex);

        assert vmInfo.firstCellsById.containsKey(refId);
        vmInfo.firstCellsById.put(refId, endCell); //from this point on the next merge is matched with this (ending) cell.
    }
    /**
     * For every row on the end of start, see if the row on the end of match is the same row.
     *
     * @param start data source we start from
     * @param match data source we have to match rows to.
     * @param li doc iterator for match (and current position for global iterator).
     */
    private void matchTableRows(DocBody start, DocBody match, DocIterator li) {
        //trim off start tables we are deeper than match on
        trimTablesToDepth(start, match.getTableDepth());

        //now build the rows from the match back up to where start is (at same depth).
        while (start.getTableDepth() < match.getTableDepth()) {
            // Rebuilds tables and rows at the end of start until its table depth matches match,
            // but only while they equal match's open rows.
            Element last = start.getLastElement();
            if (last == null) {
                Assertions.fail();
                break;
            }
            if (last instanceof ElementChar) {
                ListBody lb = start.getListBody(start.getStackSize() - 2);
                if (lb.size() < 2)
                    break;
                if (!(lb.getLast() instanceof ElementPara)) { // Make sure the last element is a paragraph
                    Assertions.fail();
                    break;
                }
                last = (Element) lb.get(lb.size() - 2);
                if (!(last instanceof ElementTable)) // the second from the last element must be an ElementTable
                    break;
                // A run is allowed only in an otherwise blank paragraph after a table; it is
                // closed and discarded.
                if (!((ElementPara) (lb.getLast())).isBlank()) {
                    Assertions.fail(start.describe());
                    break;
                }
                start.closeLast();
                start.discardLast(); //no need for the text in it.
            }
            if (last.getType() != 15) //must end with a table
                break;
            ElementTable table = (ElementTable) last;
            if (!table.hasOpenRow()) //the row must not be done yet
                break;
            ElementRow row = table.getLastRow(); //what row are we currently building?

            int depth = match.getTableDepth(); //which depth are we looking at in the match objects?
            int index = match.getTableIndex(depth); //which table are we working on?
            // Stops when match's row is finished or differs.
            if (!match.getTable(index).hasOpenRow() || !match.getRow(index).equals(row)) //is the latest row incomplete or not equal? if it is finished and equal, we're ok so far.
                break;
            //we've matched 1 table and 1 row up the chain, now add identical cells to our latest row
            start.add(table);
            // The table gets the iterator's current row copy and a clone of its first cell.
            ElementRow startRow = li.getRow(li.getTableDepth());
            start.add(startRow.copy(3, 0));
            ElementCell cell = startRow.getCell(0);
            ElementCell newCell = cloneCell(li, cell, true);

            start.add(newCell);
            Assertions.check(start.getLastElement().getType() == 15);
        }
        //build rows up to match/match row

        rebuildRowsToDepth(start, match, li);
    }
    /**
     * Recreate the rows until the adjustee matches their depth.
     *
     * @param adjustee doc we are matching (so we need rows added).
     * @param desired doc that adjustee has to match to.
     * @param li where to get the rows
     */
    private void rebuildRowsToDepth(DocBody adjustee, DocBody desired, DocIterator li) {

        // Each pass adds the iterator's table, row and cell one level deeper, with copies of the
        // cell's last paragraph and its last run.
        while (adjustee.getTableDepth() < desired.getTableDepth()){
            // Close paragraph if last is an open one.
            if(adjustee.getOpenPara() != null)
                adjustee.closeLast();

            // a cell holding only an empty paragraph is cleared so it is not duplicated.
            Element mostRecentElem = body.getListBody().getMostRecent();
            // A cell holding only a blank paragraph is cleared so the paragraph is not doubled.
            if(mostRecentElem != null && mostRecentElem instanceof ElementPara) {
                ElementPara para = (ElementPara) mostRecentElem;
                if (para.getParent() instanceof ElementCell) {
                    if (((ElementCell) para.getParent()).getBody().size() == 1) {
                        ElementCell cell = (ElementCell) para.getParent();
                        if(cell.getBody().getFirst() instanceof ElementPara) {
                            if (para.isBlank()) {
                                cell.getBody().clear();
                            }
                        }
                    }
                }
            }
            // index of desired rows
            int depth = li.getTableIndex(adjustee.getTableDepth() + 1);
            // here we get the table
            adjustee.add((Element) li.getTable(depth).copy(3, 0));
            //here we get the row
            adjustee.add(li.getRow(depth).copy(3, 0));

            ElementCell cell = li.getCell(depth);
            adjustee.add(cloneCell(li, cell, true));

            //the cell needs an actual para and char to get created, so add copies of its last ones.
            ListIterator liCell = cell.getBody().listIterator(cell.getBody().size());
            boolean usedFirst = false;

            while (liCell.hasPrevious() && !usedFirst) {
                Element elemCell  = (Element) liCell.previous();
                switch (elemCell.getType()) {
                    case 6: {
                        adjustee.add(elemCell.duplicate(3, 0));
                        //we also need the last char in the para to create the text location for the paragraph.
                        ListIterator liBody = ((ElementPara)elemCell).getBody().listIterator(((ElementPara)elemCell).getBody().size());
                        boolean usedOnetoCreatePara = false;
                        while (liBody.hasPrevious() && !usedOnetoCreatePara) {
                            Element elemBody = (Element) liBody.previous();
                            if (elemBody instanceof ElementChar) {
                                adjustee.add(elemBody.duplicate(3, 0));
                                usedOnetoCreatePara = true;
                            }
                        }
                        AssertException._assert(usedOnetoCreatePara);
                        usedFirst = true;
                        break;
                    }
                }
            }
        }
    }
    //closes the tables of adjustee that are deeper than desiredDepth, fixing up the last row of each.
    private static void trimTablesToDepth(DocBody adjustee, int desiredDepth) {
        // An open paragraph is closed before tables are ended.
        if (adjustee.getTableDepth() > desiredDepth && adjustee.getOpenPara() != null)
            adjustee.closeLast(); //lose the para to make sure state good
        while (adjustee.getTableDepth() > desiredDepth) {
            ElementTable table = (ElementTable) adjustee.getOpenTable();
            if (table == null) {
                Assertions.fail();
                return;
            }
            ElementRow row = (ElementRow) table.getLastRow();

            //but the last cell won't be merged, so fix if necessary
            if (row.getLastCell().isEmpty(true)) {
                // A trailing empty cell is dropped; an emptied row is removed.
                row.removeCells(row.getCellCount() - 1, 1);
            }

            if (row.getCellCount() == 0) {
                table.removeRows(table.getRowCount() - 1, 1);
            } else if (table.getRowCount() > 1) {
                // For a shortened row, twipsAfter is the table width minus the row's cell widths
                // (at least 0) and cellsAfter the columns not covered: table 9000, cells 6000 and
                // three 3000-twip columns give 3000 and 1.
                int cellWidth = 0;
                for (int ii=0; ii < row.getCellCount(); ii++)
                    cellWidth += (int) row.getCell(ii).getCellProperties().getWidthTwips();
                int twipsAfter = table.getFormat().getWidthTwips() - cellWidth;
                row.getFormat().setTwipsAfter(Math.max(twipsAfter, 0));
                int numCells = 0;
                for (int ii=0; ii < table.getColumnCount() && cellWidth > 0; ii++) {
                    cellWidth -= table.getColumn(ii).getWidth();
                    numCells++;
                }
                row.getFormat().setCellsAfter(table.getColumnCount() - numCells);
            }

            adjustee.closeLast();
            // A table left with no rows is removed and, at the desired depth, the element before
            // it becomes current.
            if (table.getRowCount() == 0) {
                ListBody lb = adjustee.getListBody();
                if ((lb.getLast()).getType() == 15) {
                    if (((ElementTable) lb.getLast()).getRowCount() == 0) {
                        lb.dropLast(); // Remove the ElementTable
                        if (lb.size() > 0) {
                            if(adjustee.getTableDepth() == desiredDepth) {
                                adjustee.setCurrent(lb.getLast());
                                adjustee.setSkipNext(false);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Case-insensitive match against DOC_EXTENSIONS; null or empty is false.
     */
    private static boolean isDocExtension(String ext) {
        if (ext == null || ext.length() == 0)
            return false;
        for (String extDoc : DOC_EXTENSIONS)
            if (ext.compareToIgnoreCase(extDoc) == 0)
                return true;
        return false;
    }
    /**
     * Case-insensitive match against IMAGE_EXTENSIONS; null or empty is false.
     */
    private static boolean isImageExtension(String ext) {
        if (ext == null || ext.length() == 0)
            return false;
        for (String extDoc : IMAGE_EXTENSIONS)
            if (ext.compareToIgnoreCase(extDoc) == 0)
                return true;
        return false;
    }
    private DocIterator importDocument(DocIterator li, String filename, final InputStream data, ImportTag.StripMode stripMode, String sectionWhere, String encoding, boolean useChildStyles, boolean useParentFormat,
                            boolean fromTag, boolean inline)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException,
            TinyException, InvalidImportException {
        // Counts the import, then hands it to a DocumentImporter bound to this processor.
        phoneHomeStats.numTemplateImports++;
        return new DocumentImporter(this).importDocument(li, data, encoding, stripMode, sectionWhere, filename, useChildStyles, useParentFormat, fromTag, inline);
    }
    private DataSourceProvider getDataSource(String name) throws DataSourceException {
        DataSourceProvider provider = dataSourceProviders.get(name);
        if (provider != null)
            return provider;
        // An empty name picks the first provider in the map's iteration order; any other unknown
        // name throws, naming the current tag.
        if (name.length() == 0) {
            provider = dataSourceProviders.values().iterator().next();
            return provider;
        }
        DataSourceException ex = new DataSourceException(String.format("Data source name '%s' does not exist.", name), 0);
        ex.setProperties(getCurrentTag());
        throw ex;
    }
    public ReportProperties getProperties() {
        return properties;
    }
    @Override
    public DocBody getBody() {
        return body;
    }
    @Override
    public Document getDocument() {
        return document;
    }
    @Override
    public DocHeader getHeader() {
        return docHeader;
    }
    @Override
    public ProcessReport getReport() {
        return getReport2();
    }
    @Override
    public Locale getLocale() {
        return locale;
    }
    @Override
    public void onBegin() {
        count ++;
    }
    @Override
    public void onEnd() {
        count --;
    }
    @Override
    public DocumentPosition getPosition() {

        return position;
    }
    @Override
    public BaseTag getCurrentTag() {
        return currentTag;
    }
    @Override
    public String[] getNames(boolean useMainList) {
        // useMainList takes importInfos, else the innermost import stack; the result lists each
        // entry's filename.
        List<ImportInfo> listImports = useMainList ? importInfos : importStacks.get(importStacks.size() - 1);
        String[] importStack = new String[listImports.size()];
        for (int ii=0; ii < listImports.size(); ii++)
            importStack[ii] = listImports.get(ii).getFilename();
        return importStack;
    }
    @Override
    public int getBlockLevel() {
        return currentLevel;
    }
    @Override
    public ElementBuildState getStats() {
        return xsnvState;
    }
    @Override
    public void setValue(RemoveMode value) {
        removeMode = value;
    }
    // if the pending skipped start cell is on the destination row and empty, give it the format of the current cell.
    private void applySkippedCellFormat(int currentRow, int currentColumn, int destCurrentRow, TableGrid tableData) {
        // Clears the skipped if, then formats a still-empty pending cell on this row from the
        // current template cell.
        lastTag = null;
        if (pendingIndex >= 0 && aCount >= 0 && destCurrentRow == aCount) {
            ElementCell skippedStartCell = body.getCurrentTable().getRow(aCount).getCell(pendingIndex);
            if (skippedStartCell.isEmpty(true)) {
                ElementCell currentCell = tableData.cells[currentRow][currentColumn].cell;
                skippedStartCell.getCellProperties().copyFrom(currentCell.getCellProperties());
                skippedStartCell.copyState(currentCell);
            }
        }
        pendingIndex = -1;
        aCount = -1;
    }
    /**
     * Vertical merge bookkeeping for one table. firstCellsById maps template reference ids to the
     * output cell that starts their merge; pendingCellsById holds starts re-registered after
     * skipped rows until a continuation restarts them; changed notes that rows were skipped.
     */
    private static class CellMergeTracker {
        private Map<Integer, ElementCell> firstCellsById = new Hashtable<Integer, ElementCell>();
        private Map<Integer, ElementCell> pendingCellsById = new HashMap<Integer, ElementCell>();
        private boolean changed;

        /**
         * Marks a change; a start becomes pending, and a continuation lowers its first cell's
         * count since its row was skipped.
         */
        private void registerCell(ElementCell cell) {
            changed = true;
            if (!cell.isVertMerged())
                return;
            if (cell.isVertMergeStart()) {
                pendingCellsById.put(cell.getReferenceId(), null);
            } else {
                ElementCell destFirst = firstCellsById.get(cell.getVertMergeStart().getReferenceId());
                if (destFirst != null)
                    destFirst.setVertMergeCount(destFirst.getVertMergeCount() - 1);
                else
                    Assertions.fail();
            }
        }

        /**
         * If this cell matches by ref id and this cell continues a merge, then it becomes the first cell of the merge
         * or is linked to the first cell already recorded.
         * @param srcReferenceId reference id of source cell wanting to be merged.
         * @param destCell cell to check for this.
         */
        private void linkMergedCell(int srcReferenceId, ElementCell destCell) {
            // A continuation of a pending start becomes the new first cell, or links to the first
            // one already chosen and raises its count.
            if (!destCell.isVertMergeContinue() || !pendingCellsById.containsKey(srcReferenceId))
                return;
            ElementCell first = pendingCellsById.get(srcReferenceId);
            if (first == null) {
                pendingCellsById.put(srcReferenceId, destCell);
                destCell.startVertMerge();
            } else {
                destCell.linkVertMerge(first);
                first.setVertMergeCount(first.getVertMergeCount() + 1);
            }
        }

        /**
         * Drops the cell's pending entry before it is copied again.
         */
        private void forgetCell(ElementCell cell) {
            pendingCellsById.remove(cell.getReferenceId());
        }

        /**
         * Walks the rows left to right, keeping per grid column the cell whose merge runs there; a
         * continuation with the same column span links to it and raises its count, otherwise
         * starts its own merge. A start in row 0 with continuations in rows 1 and 2 ends with
         * count 3.
         */
        private void trackTable(ElementTable table) {
            if (table.getRowCount() == 0)
                return;
            List<VertCell> listCellInfo = new ArrayList<VertCell>(table.getRow(0).getCellCount());
            for (int indexRow = 0; indexRow < table.getRowCount(); indexRow++) {
                ElementRow rowOn = table.getRow(indexRow);
                int columnOn = rowOn.getFormat().getCellsBefore(); //index into vmci

                for (int indexCell = 0; indexCell < rowOn.getCellCount(); indexCell++) {
                    ElementCell cellOn = rowOn.getCell(indexCell);
                    //grow array as we need
                    for (int index = listCellInfo.size(); index < columnOn + cellOn.getColSpan(); index++) {
                        listCellInfo.add(new VertCell(null, 0));
                    }
                    VertCell vmci = listCellInfo.get(columnOn);

                    //if this cell continues a merge, link it to the cell above, else make it the vertical starting point.
                    //a merge start resets the starting point, any other cell releases it.
                    if (cellOn.isVertMergeContinue()) {
                        if (vmci.hasCell() && vmci.cell.getColSpan() == cellOn.getColSpan()) {
                            cellOn.linkVertMerge(vmci.cell);
                            vmci.cell.setVertMergeCount(vmci.cell.getVertMergeCount() + 1);
                        } else {
                            //cannot link with cell above
                            vmci.release();
                            //and become vertical start
                            cellOn.startVertMerge();
                            listCellInfo.set(columnOn, new VertCell(cellOn, indexRow));
                        }
                    } else if (cellOn.isVertMergeStart()) {
                        vmci.release();
                        //become vertical start
                        cellOn.setVertMergeCount(1);
                        listCellInfo.set(columnOn, new VertCell(cellOn, indexRow));
                    } else {
                        //cell never vertically linked, so release for next row.
                        vmci.release();
                    }

                    //release entries for next row cells that do not line up
                    for (int index = 1; index < cellOn.getColSpan(); index++)
                        listCellInfo.get(columnOn + index).release();

                    // The column pointer moves by the cell's span, so spanned columns are released
                    // for the next row.
                    columnOn += cellOn.getColSpan();
                }
            }
            // The last release clears merges that never got a second cell.
            for (VertCell vmci : listCellInfo) {
                vmci.release();
            }
        }
    }
}
