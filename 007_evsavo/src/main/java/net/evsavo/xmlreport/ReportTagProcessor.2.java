package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.DebugCommand;
import net.evsavo.debug.EvsavoDocument;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementImportStart;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlEnd;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.SystemSettings;
import net.evsavo.util.XmlNameUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;
import net.evsavo.xmlreport.xsnv.NestedTagState;
import net.evsavo.xmlreport.xsnv.processor.DocumentImporter;
import org.apache.log4j.Logger;

public class ReportTagProcessor implements ElementIterator {
    private static Logger log = Logger.getLogger(ReportTagProcessor.class);
    private static boolean compatMode = (Boolean)SystemSettings.compatibilityMode().get();
    private ErrorHandler errorHandler = new ErrorHandler();

    public DataSourceRegistry dataSourceManager;
    private Map<String, DataSourceProvider> dataProviders;
    private ProcessReport processReport;
    private ProcessReport.PhoneHomeStats phoneHomeStats;
    private Locale locale;
    public Document document;
    private DocHeader header;
    private DocBody body;


    private static class ParaCharPair {
        ElementPara para = null;
        ElementChar character = null;
    }

    private static class TableRange {
        /**
         * Both indices stay -1 when the body has no current table.
         */
        private int startIndex = -1;
        private int endIndex = -1;

        public TableRange(DocBody body) {
            ElementTable table = body.getCurrentTable();
            if (null != table) {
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

    /**
     * Holds the cell and row index at which a vertical merge starts.
     * */
    private static class VertMergeState {
        ElementCell cell;
        int rowIndex;

        public VertMergeState(ElementCell firstVertParent, int firstVertRowIndex) {
            cell = firstVertParent;
            rowIndex = firstVertRowIndex;
        }

        public boolean hasCell() {
            return null != this.cell;
        }

        /**
         * Safely dispose cell.
         */
        public void release() {
            // The cell is disposed only when fewer than two references remain, but this state
            // always drops its own reference.
            if (cell != null && cell.getReferenceCount() < 2) {
                cell.dispose();
            }
            cell = null;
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

    public int currentLevel = 0;
    UdtUpdate[] udtUpdates;
    private boolean collectingGuids = false;
    private ArrayList<String> guids;

    public DebugCommand debugCommand;
    private BaseTag previousTag;

    public EvsavoDocument debugDocument;

    public RemoveMode removeMode;

    public static enum RemoveMode {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES,
    }

    private int counter;
    private int indexDepth;

    /**
     * The tag currently being processed.
     */
    private BaseTag currentTag;

    /**
     * The current section we are in.  Starts as the section of the document header.
     */
    public ElementSection section;

    public enum LinkState {
        LINK_NONE, LINK_GOOD, LINK_EMPTY
    }

    private boolean hasSlideBreaks = false;
    private ElementWorksheet worksheet;
    private ElementMarkEnd pendingMarkEnd;
    /**
     * Reset to null at section and header boundaries.
     */
    private IElementForm currentForm;

    private DocumentPosition mainPosition = new DocumentPosition();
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

    /**
     * Imports of the base document.  Only tracked when imports are tracked or a debugger is attached.
     */
    public List<ImportInfo> importInfos;

    /**
     * Import stacks of the nested documents; the last one is the current one.
     */
    public List<List<ImportInfo>> importStacks = new ArrayList<List<ImportInfo>>();

    /**
     * If non-null, a mark whose end is still to be written.
     */
    private ElementMark bookmarkMark = null;

	/** The data writer elements: the root followed by one per datasource. */
	private LinkedList<net.evsavo.util.xml.XmlWriter> dataXmlElements;

    private static int defaultLimit;
    /**
     * Copied at construction, so a later change to defaultLimit does not affect existing
     * processors.
     */
    private int limit = defaultLimit;

    public NestedTagState defaults = new NestedTagState();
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
            li = li.nextElement().accept(xsnv, li, 0);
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

}
