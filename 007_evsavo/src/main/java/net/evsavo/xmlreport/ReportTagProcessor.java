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
        LINK_EMPTY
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
    private DocumentPosition mainPosition = startPosition;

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

    private static int defaultLimit;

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
            li = elem.accept(xsnv, li, 0);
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
}
