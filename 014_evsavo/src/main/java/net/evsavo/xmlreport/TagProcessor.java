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

/**
 * Holds the state of the report being processed and the logic to walk thru it, processing the tags
 */
public class TagProcessor implements ExpandContext {
    /**
     * log.
     */
    private static final Logger log = Logger.getLogger(TagProcessor.class);

    private static boolean enabled = false;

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

	private boolean atEndOfForEach;

	private boolean ifSkipping = false;

	private boolean caseSkipping = false;

	private int depth = 0;

	private ErrorHandler errorHandler = new ErrorHandler();

	private BaseTag lastTag;

	private int pendingIndex;

	private int aCount;

    private net.evsavo.util.api.ApiCache cache;

    /**
     * the given defaults, read from the report properties
     */
    private boolean defaultUseParentFormat;
    private int defaultDpi = 96;

    private static boolean classicSelect = SystemProperties.Props.getBoolean("select.test-classic");

	private List<DataSourceIterator> openIterators = new ArrayList<>();

	private final net.evsavo.xmlreport.xsnv.CellCopier cellCopier = new net.evsavo.xmlreport.xsnv.CellCopier();

	public int count = 0;

	/** Registry of the open datasource nodes. */
	public DataSourceRegistry dataSources;

	/**
	 * The datasources we must apply to this document.
	 */
	private Map<String, DataSourceProvider> dataSourceProviders;

	private ProcessReport report;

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
	 * When this is non-null, visit passes tags in the default type group through instead of
	 * processing them.
	 */
	UdtUpdate[] udtUpdates;

	private boolean collectingGuids = false;

	private ArrayList<String> guids;

	/**
	 * The debugging command passed in from the debug handler.
	 */
	public DebugCommand debugCommand;

	private BaseTag debugTag;

	/**
	 * The EvsavoDocument used for communication with the debugger.
	 */
	public EvsavoDocument debugDocument;

	public RemoveMode removeMode;

	private int tocDepth = 0;

	private int indexDepth = 0;

	private BaseTag currentTag;

	/** the section element we are currently running in */
	public ElementSection currentSection;

	private ElementWorksheet worksheet;

	private ElementMarkEnd markEnd;

	/** keeps track of the last form called */
	private IElementForm currentForm;

	/** These keep track of where we are in the document. */
	private DocumentPosition mainPosition = new DocumentPosition(), endPos = new DocumentPosition(), position = mainPosition;

	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	private boolean pendingFlag = false;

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
	 * This counts down to the next timeout check in visit.
	 */
	private int checkCountdown = TagProcessor.TIMEOUT_CHECK_INTERVAL;

	public ElementBuildState xsnvState = new ElementBuildState();

	private boolean finished;

	/** The valid/supported document formats for importing docs. */
	private static final String[] DOC_EXTENSIONS = {"docx", "docm", "htm", "html", "rtf", "xlsx", "xlsm", "xml"};

	/** The valid/supported image formats for importing docs. */
	private static final String[] IMAGE_EXTENSIONS = {"bmp", "dib", "gif", "jpeg", "jpg", "png", "tif", "tiff"};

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

		// The datasource names are handed to the error handler only for the top-level document.
		if (caller == null && errorHandler.isVerifyOn())
			errorHandler.setDataSources(dataProviders.keySet());

		if (log.isInfoEnabled() && dataProviders != null) {
			// For providers {a=X, b=Y} this logs "Applying datasources [a=X;b=Y]". The final ';'
			// is overwritten by ']'.
			StringBuilder buf = new StringBuilder("Applying datasources [");
			for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
				buf.append(entry.getKey()).append('=').append(entry.getValue().getClass().getSimpleName()).append(';');
			buf.setCharAt(buf.length() - 1, ']');
			log.info(buf.toString());
		}

        AssertDocBody.verify(src);

		// The output document starts with the header of the source.
		Document dest = new Document(src.getHeader());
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
			// The batch entity is pushed before the body is processed. It stays in the registry
			// until the batch parameters below are resolved.
			if (batchIterator != null) {
				// this usually just moves to the next entity in the datasource
				batchNode = (DataSourceNode) batchIterator.next();

                // add it to the node registry.
                xsnv.dataSources.push(batchNode, batchIterator.getTag().getDatasource());
            }

			if (debugHandler != null) {
				xsnv.debugDocument = new EvsavoDocument(src);

				// this uses only the first datasource.
				DataSourceProvider firstProvider = (DataSourceProvider) dataProviders.values().iterator().next();

				xsnv.debugCommand = debugHandler.datasourceStart(firstProvider, new DebugDatasourceState(DebugDatasourceState.Variable
					.factory(proc.getParameters())), null, xsnv.debugDocument, null);
				// Execute 0 from the debugger stops processing.
				if (xsnv.debugCommand.getExecute() == 0)
					throw new DebugException(0);
			}

			try {
				DocIterator li = new DocIterator(src);
				// accept may return a different iterator, and processing continues with that one.
				while (li.hasNext()) {
					Element elem = li.nextElement();
					if (errorHandler.isVerifyOn())
						errorHandler.verify(elem);
					DocIterator di = elem.accept(xsnv, li, 0);
					if (di != null)
						li = di;
				}
			} catch (TagException | DataSourceException te) {
				// The exception gets the tag stack of the failing tag. Nodes and iterators are
				// closed before it is rethrown.
				te.setDocPos(xsnv.position);
				if (debugHandler != null)
					debugHandler.exceptionHit(te, new EvsavoDocument.Tag(xsnv.debugTag), xsnv.debugDocument,
						new EvsavoDocument(xsnv.document));
				// close the datasourcenodes. This needs to be done to release resources (such as jdbc connections)
				xsnv.closeOnError();
				throw te;
			}

			if (xsnv.importInfos != null)
				proc.addImportInfo(xsnv.importInfos);

			if (batchNode != null) {
				// update any ${...} expressions that are in the batch parameters
				if (batchParameters != null) {
					// This expands each ${...} in a batch parameter against the batch node. For
					// example, "Dear ${name}" with a result of "Ann" becomes "Dear Ann". A null
					// result leaves the text as it is, and the search resumes after its "}". After
					// a replacement the search index stays put, so a "${" in the inserted text is
					// expanded too. A "${" with no closing "}" ends the loop.
					for (Map.Entry<String, String> entry : batchParameters.entrySet()) {
						String value = entry.getValue();
						if (StringUtils.isNullOrEmpty(value))
							continue;
						StringBuilder buf = new StringBuilder(value);
						int index = 0;
						while (true) {
							int start = buf.indexOf("${", index);
							if (start == -1)
								break;
							int end = buf.indexOf("}", start);
							if (end == -1)
								break;
							// The expression is XML-escaped so that quotes in it cannot end the
							// single-quoted select attribute.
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
				batchNode.close();
			}
			// finish must run before the document is fetched and post-processed, because it closes
			// the open bookmark and finishes list state.
			xsnv.finish();

            dest = xsnv.getDocument();
			dest.postProcess();
			dest.cleanup();

            AssertDocBody.verify(dest);

			return dest;
		} catch (TimeoutException e) {
			xsnv.closeOnError();
			throw e;
		}
	}

	/**
	 * This processor is built with no datasource providers and no UDT updates.
	 */
	public static Document importPod(ProcessReport processReport, Document src, InputStream podDocument,
		boolean useChildStyles) throws IOException, DataSourceException, TagException, TemplateParseException,
		OutputLimitationException, TinyException, InvalidImportException {
		Document dest = new Document(src.getHeader());
		TagProcessor xsnv = new TagProcessor(processReport, dest, null);
		DocumentImporter importer = new DocumentImporter(xsnv);

		return importer.importDocument(src, podDocument, ImportTag.StripMode.FULL, useChildStyles, false);
	}

	@Override
	public DocIterator visit(Element elem, DocIterator li, int level) throws TagException, DataSourceException,
		IOException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
		// The countdown is tested before it is decremented, so with an interval of 1000 the first
		// timeout check comes on the 1001st visited element, and then on every 1001st after the
		// reset.
		if (checkCountdown-- <= 0) {
			report.checkTimeout();
			checkCountdown = TIMEOUT_CHECK_INTERVAL;
		}

		// These counters follow nesting of TOC and index fields. A field end decrements the
		// counter that matches the type of its start field, so nested or mixed fields balance.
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

		// An element that carries a tag supplies it through IElementWithTag, even when the element
		// is itself a BaseTag.
		BaseTag xmlTag = elem instanceof BaseTag ? (BaseTag) elem : null;
		if (elem instanceof IElementWithTag)
			xmlTag = ((IElementWithTag) elem).getTag();
		if (xmlTag == null)
			return processElement(elem, li);

		// Tags inside a TOC or index field are not run; below they are written out as their
		// literal text.
		if (tocDepth <= 0 && indexDepth <= 0) {
			phoneHomeStats.numTags++;
			currentTag = xmlTag;

			// save where this error is so if anything throws, we can add it to the exception
			position.pushTagStack(xmlTag);

			xmlTag = toNodeExpression(xmlTag);
			// This is false when the processor has no provider map at all.
			boolean presentDatasource = (dataSourceProviders != null) && dataSourceProviders.containsKey(xmlTag.getDatasource());

			// The first group of types sets the current level one below the tag's level, and the
			// second group sets it to the tag's level itself. Other types leave the level
			// unchanged.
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
				// Type 3 joins the list-skip check only at level 0. At a higher level it breaks
				// out and is processed like any tag whose datasource is present.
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
					ListTrackingState ts = xsnvState.getListState();
					// While a list is skipping, matching tags are passed through without being
					// processed unless the document is in strict mode. Types 1 and 23 do not
					// advance the skipped item count.
					if (ts != null && ts.isSkipping() && !docHeader.isStrictMode()) {
						if (xmlTag.getXmlType() != 1 && xmlTag.getXmlType() != 23)
							xsnvState.skipListItem();
						position.popTagStack();
						return passThrough(li, elem, true);
					}
					break;
				}
				// A tag is processed only when its datasource was supplied and there are no UDT
				// updates. Otherwise it is passed through unchanged, and tags of the second level
				// group are also recorded in the build state.
				default:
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

			// Validation and select approval run once per tag object. The flag stops them
			// repeating when the same tag is visited again.
			if (!xmlTag.isValidated()) {
				getProvider(xmlTag.getDatasource()).validateTag(xmlTag);
				getProvider(xmlTag.getDatasource()).approveDenyModifySelect(xmlTag);
				xmlTag.setValidated(true);
			}

			if (log.isDebugEnabled())
				log.debug("Applying tag " + TextFormatter.forLog(xmlTag.safeToText()));
			docHeader.setHasTags(true);

			// A breakpoint is hit when the command is execute 1, when the handler is paused, or
			// when the command is execute 2 and the tag's id is one of the breakpoint GUIDs.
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

			// The event handler may return new attributes for the tag. They are copied into a new
			// map before the tag's own map is cleared, because the returned map may be that same
			// object and clearing it first would lose the values.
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
			// The form reference only lasts for the tag that set it.
			currentForm = null;
			return di;
		}

		// inside a TOC or index field the tag is output as plain text.
		elem = new ElementText(xmlTag.getFullTag());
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
		// The open bookmark is closed first, so its end mark goes into the body before the build
		// state is finished.
		if (bookmarkMark != null) {
			passThrough(null, new ElementMarkEnd(bookmarkMark), true);
			bookmarkMark = null;
		}

		xsnvState.finishAll();

		closeAll();

		if (log.isDebugEnabled())
			log.debug("Successfully completed applying datasource to document " + docHeader.getDocName());
	}

	/**
	 * Close failures are only logged here, so the original exception is not replaced.
	 */
	private void closeOnError() {
		// datasources can throw exceptions on close -- only log them at this point.
		try {
			closeAll();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private void closeAll() throws DataSourceException {
		closeNodes();
		closeIterators();
	}

	/**
	 * Nodes are closed in the reverse of the order they were pushed.
	 */
	private void closeNodes() throws DataSourceException {
		// start with the last one.
		for (int i = dataSources.size() - 1; i >= 0; i--) {
			dataSources.get(i).close();
		}
	}

	private void closeIterators() throws DataSourceException {
		// closeIterator removes each iterator from the list, so this loop ends when the list is
		// empty or when a close throws.
		while (openIterators.size() > 0)
			closeIterator(openIterators.get(0));
	}

	private void closeIterator(DataSourceIterator iterator) throws DataSourceException {
		iterator.close();
		openIterators.remove(iterator);
	}

	/**
	 * Every iterator opened here is registered so that closeAll can release it.
	 */
	private DataSourceIterator openIterator(ForEachTag forEachTag, DataSourceNode topNode,
		DataSourceRegistry nodeStack) throws DataSourceException {
		DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack.getNodes());
		openIterators.add(iterator);
		return iterator;
	}

	/**
	 * Reuses a pooled MacroState when there is one, otherwise creates a new one. A reused state is
	 * mutable, so it is refreshed with the current tag's type and attributes. With no current tag
	 * the assertion fails and the type is set to 0.
	 */
	public MacroState acquireMacroState() {
		if (macroPool.size() == 0)
			return new MacroState(currentTag, report.getEventHandler());
		// we need to update this as we are mutable
		MacroState wms = macroPool.pop();
		if (currentTag != null) {
			wms.setTagType(currentTag.getXmlType());
			wms.setAttributes(currentTag.getAttributes());
		} else {
			Assertions.fail();
			wms.setTagType(0);
		}
		return wms;
	}

	/**
	 * The attributes are cleared before the state goes back to the pool, so the pool keeps no
	 * tag's map.
	 */
	public void releaseMacroState(MacroState macroState) {
		macroState.setAttributes((Map) null);
		macroPool.push(macroState);
	}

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
	 * This is the top-level constructor. Each provider's root node is pushed under its key, and
	 * the datasource count and names are added to the stats.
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
		phoneHomeStats.numDatasources += dataProviders.size();
		for (DataSourceProvider provider : dataProviders.values())
			phoneHomeStats.datasourceNames = phoneHomeStats.datasourceNames + provider.getDatasourceName() + ';';
		dataSources = new DataSourceRegistry();
		for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
			dataSources.push(entry.getValue().getRootNode(), entry.getKey());
		removeMode = RemoveMode.REMOVE_NADA;
		document = destDoc;
		docHeader = destDoc.getHeader();
		body = new DocBody(destDoc);
		report = (ProcessReport) proc;
		initLocale(proc, destDoc);
		if (proc.isTrackImports() || report.getDebugHandler() != null)
			importInfos = new ArrayList<>();
		xsnvState.setActive(false);
		currentSection = destDoc.getHeader().getFirstSection();
		try {
			if (proc.getDataMode() != 0) {
				// The data writer stack holds the root element, then one child per datasource. A
				// key whose safe element name is empty is written as "datasource".
				dataXmlStack = new LinkedList<>();
				dataXmlStack.add(((ProcessReport) proc).getDataWriter().getRootElement());
				for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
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
		// A null error handler keeps the default one.
		if (errorHandler != null)
			this.errorHandler = errorHandler;
	}

	/**
	 * This constructor is for nested documents. The providers, node registry, stats and error
	 * handler are shared with the caller. The locale, import infos and section belong to this
	 * processor.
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
		dataSourceProviders = src.dataSourceProviders;
		phoneHomeStats = src.phoneHomeStats;
		dataSources = src.dataSources;
		errorHandler = src.errorHandler;
		removeMode = RemoveMode.REMOVE_NADA;
		initLocale(proc, destDoc);
		if (proc.isTrackImports() || report.getDebugHandler() != null)
			importInfos = new ArrayList<>();
		xsnvState.setActive(false);
		currentSection = destDoc.getHeader().getFirstSection();
	}

	/**
	 * This constructor is for UDT updates. It uses an empty provider map and fresh stats, so tags
	 * in the default group are passed through.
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
		// A non-null process report wins even when its locale is null. In that case the default
		// locale is used and the document's language is not consulted.
		if (proc != null)
			locale = proc.getLocale();
		else if (doc != null)
			locale = doc.getHeader().getSettings().getLanguage().getLocale();
		if (locale == null)
			locale = Locale.getDefault();
		if (log.isDebugEnabled())
			log.debug("Using locale " + locale);
	}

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
		 * release the cell, removing it when it spans fewer than two rows.
		 */
		public void release() {
			// A cell spanning fewer than two rows is removed. In every case the reference is
			// dropped.
			if (cell != null && cell.getRowSpan() < 2)
				cell.remove();
			cell = null;
		}

	}

    /**
     * Start and end of the current table in the body.
     */
    private static class TableBounds {
        private int startIndex = -1;
        private int endIndex = -1;

        public TableBounds(DocBody body) {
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

    /**
	 * Just a pair of objects to make the parameters and returns simpler.
	 */
	private static class ParaCharPair {
		ElementPara para = null;
		ElementChar ch = null;
	}

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY
    }

    public enum RemoveMode {
        REMOVE_NADA, REMOVE_NO, REMOVE_YES
    }

}
