package net.evsavo.xmlreport;

import java.io.IOException;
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
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSectionEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.TextUtils;
import net.evsavo.util.data.DataElement;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.output.OutputStack;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.tagstate.DataSourceStack;
import net.evsavo.xmlreport.tagstate.TagStack;

/**
 * Implements <code>ReportEventSink</code>. The object that processes the report. It holds the interim state of
 * the processing so it does not have to be passed back and forth on the stack.
 */

public class ReportProcessor implements ReportEventSink {

    private static final Logger log = Logger.getLogger(ReportProcessor.class);

    /**
     * The report API this processor works for.
     */
    private ProcessReportAPI reportApi;


     /** The report properties. Never null. */
    private final ReportProperties properties;

    private ChartDataSheetWriter chartWriter = new ChartDataSheetWriter();

    /** Handles errors raised while processing. */
    private ErrorHandler errorHandler = new ErrorHandler();

     /**
      * The output stack.
      */
    private OutputStack outputStack;

    /**
     * Whether classic mode is on.
     */
    private boolean classicMode;

    /***
     * default DPI.
     */
    private int dpi = 96;

    /***
     * Set by the select.test-classic system property.
     */
    private static boolean selectTestClassic;

    static {
        // Set once, when the class loads; later changes to the property have no effect.
        if (SystemProperties.Props.getBoolean("select.test-classic"))
            selectTestClassic = true;
    }

    /**
     * Open data source iterators.
     */
    private List<DataSourceIterator> iteratorStack = new ArrayList<DataSourceIterator>();


    /**
     * Nested versions of merge data source top nodes.
     */
    public DataSourceStack nodeStack;

    /***
     * The current depth we should be processing at.
     */
    public int depth = 0;

    /**
     * All the data providers, by name.
     */
    private Map<String, DataSourceProvider> dataProviders;

    /**
     * Our view of ProgressReport.
     */
    private ProcessReport processReport;


    /**
     * Usage statistics for this report.
     */
    private ProcessReport.PhoneHomeStats phoneHomeStats;

    /**
     * The locale to use for this report.
     */
    private Locale locale;

    /**
     * The document being processed.
     */
    private Document document;

    /**
     * The document header of the document being processed.
     */
    private DocHeader docHeader;


    /**
     * The document being built.
     */
    private DocBody body;

    /** The UDT updates to apply. */
    UdtUpdate[] udtUpdates;

    private boolean collectMode = false;
    private ArrayList<String> collectedGuids;

    /**
     * Row removal state.
     */
    public RemoveMode removeMode;
    /**
     * The last BaseTag
     */
    private BaseTag currentTag;
    /**
     * The current section element
     */
    public ElementSection section;

    private boolean slideBreakEnabled = false;

    /**
     * The current worksheet, null if none.
     */
    private ElementWorksheet worksheet;

    /***
     * The current position.
     */
    private DocumentPosition position = mainPosition;

    /**
     * track import files for debug reporting
     */
    public List<ImportInfo> importInfos;

    /**
     * In the case of an import, stack of list of import tags up to this point
     */
    public List<List<ImportInfo>> importStack = new ArrayList<List<ImportInfo>>();


    /**
     * A mark whose end element is still to be written.
     */
    private ElementMark pendingMark = null;


    /**
     * a stack of DataElements for the data mode.
     */
    private LinkedList<DataElement> dataElementStack;


    public TagStack linkTracker = new TagStack();

    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(final ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return cell != null;
        }

        public void release() {
            if (cell != null) {
                // A merge that covers a single cell is undone. The cell is cleared either way, so
                // a second release does nothing.
                if (cell.getMergeCount() < 2) // don't leave a merge that covers a single cell
                    cell.unmerge();
            }
            cell = null;
        }
    }

    /**
     * Pool of reusable macro states.
     */
     private ConcurrentLinkedDeque<MacroState> macroStatePool = new ConcurrentLinkedDeque<MacroState>();

    public static class MacroState implements IMacroState {
        private EvsavoEventHandler eventHandler;
        private int xmlType;
        private Map attributes;

        public MacroState(final BaseTag tag, final EvsavoEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            attributes = new HashMap<>();
            if (tag != null) {
                this.xmlType = tag.getXmlType();
                this.attributes = tag.getAttributes();
            }
        }

        @Override public EvsavoEventHandler getEventHandler() {
            return eventHandler;
        }

        @Override public int getXmlType() {
            return xmlType;
        }

		@Override
		public Map getAttributes() {
			return attributes;
		}
    }

	private static class TableBounds {
		/**
		 * Both stay -1 when the body has no current table.
		 */
		private int startIndex = -1;
		private int endIndex   = -1;

		public TableBounds(DocBody body) {
			ElementTable table = body.getCurrentTable();
			if (null != table) {
				int level = table.getLevel();
				startIndex = body.getTableStartIndex(level);
				endIndex = body.getTableEndIndex(level);
			}
		}

		public int getStartIndex() {
			return startIndex;
		}

		public int getEndIndex() {
			return endIndex;
		}
	}

	private static class ParaCharPair {
		ElementPara paragraph = null;
		ElementChar charElem  = null;
	}

    public enum LinkState {
        LINK_NONE, // no link open
        LINK_GOOD, // link open and at least one merge field in the link gave data
        LINK_EMPTY; // link open but no merge fields yet

        public static LinkState[] copyValues() {
            return (LinkState[])values().clone();
        }
        public static LinkState fromName(String name) {
            return Enum.valueOf(LinkState.class, name);
        }
    }
    public enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES;

        public static RemoveMode[] copyValues() {
            return (RemoveMode[])values().clone();
        }
        public static RemoveMode fromName(String name) {
            return Enum.valueOf(RemoveMode.class, name);
        }
    }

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
        // The pending mark is closed before the link tracker pop and closeAll, so its end element
        // is written while the data sources are still open.
        if (null != pendingMark) {
            processElement(null, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        // Balances the push(false) done by every constructor that sets up a link tracker.
        linkTracker.pop();
        closeAll();

        if(slideBreakEnabled){
            Document newDestDoc=new Document(document.getHeader());
            body = new DocBody(newDestDoc);

            // This block rebuilds the document into a new one that shares the old header. Each
            // slide whose section has a slide break count above 0 is written once as it stands,
            // then once more for each broken-off slide. List 0 of brokeOffSlides holds that base
            // slide's elements. Lists 1 to count hold the textboxes and tables whose index names
            // that broken-off slide.
            boolean inSlideBreakSlide = false;
            List<List<Element>> brokeOffSlides=new ArrayList<List<Element>>();
            boolean inSB0 = false; //Means we are in Slide Break slide 0 that may contain a nested table.
            for (DocIterator it = new DocIterator(document); it.hasNext(); ) {
                Element e = it.nextElement();
                // Section end elements are never copied into the rebuilt body.
                if(e instanceof ElementSectionEnd)
                    continue;
                // A new section closes the slide before it. Its broken-off copies must be written
                // here, before the lists are cleared below, or they are lost.
                if(e instanceof ElementSection)  {
                    if(inSlideBreakSlide) {
                        // Each broken-off slide replays the base slide's elements from list 0. A
                        // textbox or table with index 0 is the slot that takes the broken-off
                        // content. Every other element is copied again. For example, a slide break
                        // count of 2 gives the base slide plus two copies.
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
                                        // Sections copied for broken-off slides never keep copy
                                        // number 0. Only the base slide's own section can.
                                        if(((ElementSection) eCopy).getCopyNumber()==0){
                                            ((ElementSection) eCopy).setCopyNumber(1);
                                        }
                                    }
                                    body.add(eCopy);
                                }
                            }
                        }
                    }
                    if(((ElementSection) e).getSlideBreakCount()>0){ //this is a slide break slide
                        inSlideBreakSlide=true;
                        brokeOffSlides.clear();
                        // Count plus one lists: slot 0 for the base slide, then one per broken-off
                        // slide. For example, a count of 2 gives lists 0, 1 and 2.
                        for(int sbi=0; sbi<((ElementSection) e).getSlideBreakCount()+1; sbi++){
                            brokeOffSlides.add(new ArrayList<Element>());
                        }
                    }
                    else{
                        inSlideBreakSlide=false;
                        brokeOffSlides.clear();
                    }
                }
                if(inSlideBreakSlide){
                    if(e instanceof ElementTextbox){
                        if (((ElementTextbox)e).getIndex() > 0){ //Adjust SB textboxes
                            int slideBreakNumber = ((ElementTextbox)e).getIndex();
                            brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            // The whole textbox, up to and including its end element, goes only
                            // into that slide's list and never into the body. An index larger than
                            // the slide break count would fail on the list lookup.
                            while (!(e instanceof ElementTextboxEnd) && it.hasNext()) {
                                e = it.nextElement();
                                brokeOffSlides.get(slideBreakNumber).add(e.duplicate(1, 0));
                            }
                        }
                        else{ //Place SB0 textboxes
                            // Index-0 textboxes go into the body and list 0. While inSB0 is set,
                            // their inner elements reach the body only, so a replay swaps the
                            // whole box for the broken-off content.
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
                            // Same as for textboxes: the table through its end element belongs
                            // only to the broken-off slide it names.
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
                        // Inside an index-0 textbox or table, elements are left out of list 0. The
                        // matching end element clears inSB0, and that end element is not added
                        // either.
                        if(!inSB0)
                            brokeOffSlides.get(0).add(e);
                        else if(e instanceof ElementTextboxEnd || e instanceof ElementTableEnd){
                            inSB0=false;
                        }
                    }
                }
                else{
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
            // From here on, document and body both refer to the rebuilt document.
            document=newDestDoc;
        }

        if (log.isDebugEnabled())
		    log.debug("Successfully completed applying datasource to document " + docHeader.getName());
    }

    /***
     * Close any opened data sources, logging instead of throwing any error.
     */
    private void finishSafely() {
        // Any failure is logged rather than thrown, so cleanup cannot mask an earlier error.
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
        closeTopNodes();
        closeIterators();
    }

    /**
     * Close all our top nodes.
     *
     * @throws DataSourceException Data source exception.
     */
    private void closeTopNodes() throws DataSourceException {
        // Closes from the top of the stack down to the bottom.
        for (int i = nodeStack.size() - 1; i >= 0; i--) {
            nodeStack.get(i).close();
        }
    }

    /**
     * Close any open iterators.
     * @throws DataSourceException Data source exception.
     */
    private void closeIterators() throws DataSourceException {
        // closeIterator removes each iterator, so this ends once the list is empty. If a close
        // throws, the loop stops with that iterator still listed.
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
        DataSourceIterator iterator = topNode.iterator(forEachTag, nodeStack
                .toArray());
        // Registered so that closeAll closes it even if the caller never closes it.
        iteratorStack.add(iterator);
        return iterator;
    }

    /**
     * A pooled state is refilled from the current tag. Without a current tag it keeps the null
     * attributes left by releaseMacroState, and xmlType is 0. A new state made without a tag has
     * an empty map instead.
     */
    public MacroState acquireMacroState() {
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
        // Drops the tag's attribute map, so an idle pooled state holds no reference to it.
        macroState.attributes = null;
        macroStatePool.push(macroState);
    }

    /**
     * Creates a processor with default properties and an empty document.
     */
    protected ReportProcessor() {
        properties = new ReportProperties();
        document = new Document();
        docHeader = document.getHeader();
        body = new DocBody(document);
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        // Replaces the 96 default with the configured image DPI. The other constructors do the
        // same.
        dpi = properties.getInt("default.image.dpi");
    }

    protected ReportProcessor(Map<String, DataSourceProvider> dataProviders, Document destDoc, ProcessReportAPI proc, ProcessReport.PhoneHomeStats phoneHomeStats, ErrorHandler errorHandler) throws DataSourceException {
        this.reportApi = proc;
        this.properties = proc.getProperties();
        this.dataProviders = dataProviders;
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");
        this.phoneHomeStats = phoneHomeStats;
        // Statistics add up across processors. Each provider's name is followed by ';', so
        // providers "a" and "b" add "a;b;".
        phoneHomeStats.numDatasources += dataProviders.size();
        for (DataSourceProvider provider : dataProviders.values())
            phoneHomeStats.datasourceTypes += provider.getDatasourceName()+';';
        nodeStack = new DataSourceStack();
        // Each provider's root node is pushed under its map key, in the map's iteration order.
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            nodeStack.add(entry.getValue().getRootNode(), entry.getKey());

        removeMode = RemoveMode.REMOVE_NADA;

        document = destDoc;
        docHeader = destDoc.getHeader();
        body = new DocBody(destDoc);
        // proc must actually be a ProcessReport, or this cast throws ClassCastException.
        processReport = (ProcessReport)proc;
        initLocale(proc, destDoc);
        if (proc.isTrackImports() || processReport.getDebugHandler() != null)
            importInfos = new ArrayList<ImportInfo>();

        linkTracker.push(false);

        section = destDoc.getHeader().getSection();

        try {
            // In data mode the data writer's root comes first on dataElementStack, followed by one
            // child per data source. A name that converts to empty XML becomes "datasource".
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
            // TinyException is wrapped, so callers only see DataSourceException.
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        // A null handler keeps the default one created in the field.
        if (errorHandler != null)
            this.errorHandler = errorHandler;
    }

    /** Creates a processor for destDoc that shares the data sources of src. */
    private ReportProcessor(ReportProcessor src, Document destDoc, ProcessReportAPI proc) {
        this.reportApi = proc;
        this.properties = proc.getProperties();
        document = destDoc;
        outputStack = createOutputStack();
        classicMode = readClassicMode();
        dpi = properties.getInt("default.image.dpi");
        docHeader = destDoc.getHeader();
        body = new DocBody(destDoc);
        processReport = (ProcessReport)proc;
        // Providers, statistics and nodeStack are the same objects as in src, not copies. Closing
        // top nodes here closes them for src too. Iterators, data elements and removal state are
        // this processor's own.
        dataProviders = src.dataProviders;
        phoneHomeStats = src.phoneHomeStats;
        nodeStack = src.nodeStack;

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
        // reportApi is not set here. With no providers and an empty nodeStack, closeAll has
        // nothing to close.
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
        // When proc is given, its locale is used even if null; the document language is used only
        // when proc is null. The JVM default is the last resort.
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
        Document dest = new Document(src.getHeader());
        ReportProcessor processor = new ReportProcessor(proc, dest, new UdtUpdate[0]);
        processor.collectMode = true;
        processor.collectedGuids = new ArrayList<String>();
        // accept returns the iterator to continue with, which may not be li.
        for (DocIterator li = new DocIterator(src); li.hasNext(); ) {
            Element currentNode = li.nextElement();
            li = currentNode.accept(processor, li, 0);
        }
        // complete closes the pending mark, pops the link tracker and closes data sources. The
        // result is an empty list if nothing was collected.
        processor.complete();
        return processor.collectedGuids;
    }

    public String[] getImportStack(boolean useMainList) {
        // Only the innermost import list is supported. importStack must not be empty.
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
        // Read once, at class load, from the select.test-classic property.
        boolean testSelectToo = selectTestClassic;
        // Only XML types 8, 9, 10, 12 and 14 are rewritten; any other tag is returned unchanged.
        // The checks run in a fixed order: value, then evaluate, then test, then select, then url.
        // The first attribute present wins.
        switch (xmlTag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
                // A value becomes a quoted literal, so value="abc" sets the node to "'abc". A
                // value that already starts with a quote is kept as is. This branch and the next
                // are skipped when select.test-classic is set.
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
                    // evaluate="1+2" or test="1+2" both set the node to "=1+2".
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
}
