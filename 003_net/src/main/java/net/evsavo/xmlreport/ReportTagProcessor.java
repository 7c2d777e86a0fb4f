package net.evsavo.xmlreport;

import app.template.DataSourceStack;
import app.template.TagStack;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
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
import net.evsavo.document.TagElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementRef;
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

/*
 * Applies datasources to a template document, producing the report document.
 */
public class ReportTagProcessor implements ElementHandler
{
    private static enum RemoveParaSetting {REMOVE_NADA, REMOVE_NO, REMOVE_YES}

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

    UdtUpdate[] updates;

    private DebugCommand debugCommand;
    private BaseTag currentTag;
    private EvsavoDocument debugDocument;

    private ReportTagProcessor.RemoveParaSetting removeParaSetting;

    /*
     * Depth of nested table-of-contents and index
     */
    private int tocDepth = 0;
    private int indexDepth = 0;

    private boolean performLayout;

    /**
     * Set from the expand.out.text property.
     */
    private static ReportTagProcessor.TextModeSetting textMode = ReportTagProcessor.TextModeSetting.TEXT_MODE_PARAGRAPH;

    /**
     * Set from the ignore.import.header property.
     */
    private static boolean ignoreImportHeader = true;

    /**
     * Set from the select.test-classic property.
     */
    private static boolean testClassic = false;

    /**
     * Set from the import.use.child.styles property.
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

    private BaseTag lastTag;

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

    private static Random random = new Random();

    private ElementMarkEnd lastMarkEnd;
    private ElementRef pendingElement;

    /*
     * This is used to report the current location to the caller in case of errors.
     */
    private DocumentPosition startPosition = new DocumentPosition();
    private DocumentPosition scratchPosition = new DocumentPosition();
    private DocumentPosition docPosition = startPosition;

    DateFormat dateFormat = new SimpleDateFormat("");

    private RecorderDataSource recorder;

    private boolean hasAttributes = false;

    /**
     * If not null, this collects info on all the imports applied.
     */
    private List importInfos;

    private List formatStack = new ArrayList<>();

    private ElementMark pendingMark = null;

    private LinkedList elementWriters;

    // Number of visited elements between timeout checks.
    private static int timeoutInterval = 1000;
    private int timeoutCounter = ReportTagProcessor.timeoutInterval;

    private TagStack tagStack = new TagStack();

    private static String[] blankNames;
    private static String[] blankLabels;
    private static Stack globalStack;

    static
    {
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

        String importHeader = EvsavoReports.getProperty("ignore.import.header", "true").toLowerCase();
        if (importHeader != null && importHeader.equals("false"))
        {
            ignoreImportHeader = false;
            if (log.isInfoEnabled())
                log.info("ignore.import.header set to false");
        }

        String classic = EvsavoReports.getProperty("select.test-classic", "false").toLowerCase();
        if (classic != null && classic.equals("true"))
        {
            testClassic = true;
            if (log.isInfoEnabled())
                log.info("select.test-classic set to true");
        }

        String childStyles = EvsavoReports.getProperty("import.use.child.styles", "true").toLowerCase();
        if (childStyles != null && childStyles.equals("false"))
        {
            useChildStyles = false;
            if (log.isInfoEnabled())
                log.info("import.use.child.styles set to false");
        }

        String oleImages = EvsavoReports.getProperty("check.for.ole.images", "true").toLowerCase();
        if (oleImages != null && oleImages.equals("false"))
        {
            checkOleImages = false;
            if (log.isInfoEnabled())
                log.info("check.for.ole.images set to false");
        }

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

    private ReportTagProcessor(ArrayList dataSources, ArrayList names, Document document, ProcessReportAPI api) throws DataSourceException
    {
        if (dataSources.size() != names.size())
            throw new IllegalArgumentException("The number of items in data source (" + dataSources.size() + ") and name (" + names.size() + ") lists doesn't match.");

        this.datasourceList = dataSources;
        this.datasourceNames = names;

        this.dataSourceStack = new DataSourceStack();
        for (int i = 0; i < this.datasourceList.size(); i++)
        {
            DataSourceProvider ds = (DataSourceProvider)datasourceList.get(i);
            dataSourceStack.pushNode(ds.getRootNode(), (String)this.datasourceNames.get(i));
        }

        this.assignMeta = new HashMap();
        removeParaSetting = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;

        this.document = document;
        this.header = document.getHeader();
        this.elementStackWalker = new ElementStackWalker(document);

        this.report = (ProcessReport)api;
        if (api != null)
            locale = api.getLocale();
        else
            locale = header.getCharProps().getLang().getLatin().getValue();

        String dli = EvsavoReports.getProperty("default.image.dpi");
        if (dli != null && dli.length() > 0)
            defaultImageDpi =  Integer.parseInt(dli);

        if (api.isTrackImports() || report.getDebugHandler() != null)
            importInfos = new ArrayList();

        tagStack.pushScope(false);
        section = document.getHeader().getSection();

        performLayout = ((ProcessReport)api).performLayout();

            // Find the recorder.
        for (DataSourceProvider ds : (ArrayList<DataSourceProvider> )datasourceList)
            if (ds instanceof RecorderDataSource)
            {
                recorder = (RecorderDataSource)ds;
                break;
            }

        try
        {
            if (api.getDataMode() != 0)
            {
                elementWriters = new LinkedList();
                elementWriters.add(((ProcessReport)api).getDataWriter().getRootElement());
                for (int i = 0; i < datasourceNames.size(); i++)
                {
                    String name = TextUtil.toXmlName((String)names.get(i));
                    if (name.length() == 0)
                        name = "datasource";
                    XmlElementWriter elem = ((ProcessReport)api).getDataWriter().getRootElement().addChild(name);
                    elementWriters.add(elem);
                }
            }
        }
        catch (TinyException e)
        {
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        return;
    }

    private ReportTagProcessor(ProcessReportAPI api, Document document, UdtUpdate[] updates)
    {
        this.datasourceList = new ArrayList();
        this.datasourceNames = new ArrayList();
        this.updates = updates;

        this.assignMeta = new HashMap();
        removeParaSetting = ReportTagProcessor.RemoveParaSetting.REMOVE_NADA;

        this.document = document;
        this.header = document.getHeader();
        this.elementStackWalker = new ElementStackWalker(document);

        this.report = (ProcessReport)api;
        locale = header.getCharProps().getLang().getLatin().getValue();
        this.dataSourceStack = new DataSourceStack();

        String dli = EvsavoReports.getProperty("default.image.dpi");
        if (dli != null && dli.length() > 0)
            defaultImageDpi =  Integer.parseInt(dli);

        tagStack.pushScope(false);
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

        DocumentValidator.validate(sourceDoc);

        Document doc = new Document(sourceDoc.getHeader());
        ReportTagProcessor rtp = new ReportTagProcessor(dataSources, names, doc, api);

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
            DocumentElementIterator docEleIter = new DocumentElementIterator(sourceDoc);
            while(docEleIter.hasNext())
            {
                Element ele = docEleIter.next();
                DocumentElementIterator retIter = ele.accept(rtp, docEleIter, 0);
                if (retIter != null)
                    docEleIter = retIter;
            }
        }
        catch (TagException e)
        {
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

        if (rtp.importInfos != null)
            ((ProcessReport)api).addImportInfo(rtp.importInfos);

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
        if (timeoutCounter-- <= 0)
        {
            report.checkTimeout();
            timeoutCounter = timeoutInterval;
        }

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

        BaseTag tag = ele instanceof BaseTag ? (BaseTag)ele : null;
        if (ele instanceof TagElement)
            tag = ((TagElement)ele).getTag();

        // non-tags are pushed out unchanged.
        if (tag == null)
            return handleNonTag(ele, iter);
        // Put the raw tags back for TOCs and Index fields.
        if (tocDepth > 0 || indexDepth > 0)
            return handleNonTag(new ElementText(tag.safeToText()), iter);

        lastTag = tag;
        this.docPosition.pushTagStack(tag);
        tag = prepareTag(tag);

        int xmlType = tag.getXmlType();
        boolean hasDatasource = datasourceList != null && datasourceNames.contains(tag.getDatasource());

        // Set the nest level from the level of the tag.
        switch (xmlType) {
        case 2:
        case 3:
        case 4:
        case 22:
        case 25:
            nestLevel = tag.getLevel() - 1;
            break;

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
        case 1:
        case 2:
        case 3:
        case 4:
        case 22:
        case 23:
        case 25:
                // Pass these through when the current tag state is empty.
                if (tagStack.currentTagState().isEmpty())
                {
                    if (xmlType != 1 && xmlType != 23)
                        tagStack.removeLastTag();
                    this.docPosition.popTagStack();
                    return handleElement(iter, ele, true);
                }
            break;

        default:
            // Tags that are not applied here are passed through.
            if (updates == null && hasDatasource)
                break;
            switch (xmlType)
            {
            case 6:
            case 8:
            case 10:
            case 21:
            case 24:
                tagStack.addTag(tag, true);
                break;
            }
            this.docPosition.popTagStack();
            return handleElement(iter, ele, true);
        }

        if (!tag.isValidated())
        {
            getDataSourceProvider(tag.getDatasource()).validateTag(tag);
            getDataSourceProvider(tag.getDatasource()).approveDenyModifySelect(tag);
            tag.setValidated(true);
        }

        if (log.isDebugEnabled())
            log.debug("Applying tag " + AttributeIterator.decodeEntities(tag.toText()));

        if (report.getDebugHandler() != null)
        {
            currentTag = lastTag;

            DebugTrace.traceIf(report.getDebugHandler().isPaused());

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

        if (report.getEventHandler() != null)
        {
            Map attr = report.getEventHandler().processTag(tag.getXmlType(), tag.getAttributes());
            if (attr != null)
            {
                Map newAttr = new HashMap();
                newAttr.putAll(attr);
                tag.getAttributes().clear();
                tag.getAttributes().putAll(newAttr);
            }
        }

        DocumentElementIterator retval;
        try
        {
            retval = handleTag(ele, iter, type, tag);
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
            throw new DataSourceException(e.getMessage(), e, 0);
        }

        this.docPosition.popTagStack();
        pendingElement = null;
        return retval;
    }


    /**
     * Do final tidying up of tagStack.
     * @throws TagException if there is a problem with a input tag
     * @throws DataSourceException if there is a problem with the data source
     */
    public void finish() throws TagException, DataSourceException
    {
        if (pendingMark != null)
        {
            handleElement(null, new ElementMarkEnd(pendingMark), true);
            pendingMark = null;
        }

        tagStack.popScope();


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
        Document doc = new Document(sourceDoc.getHeader());

        ReportTagProcessor rtp = new ReportTagProcessor(reportWriter, doc, updates);

        DocumentElementIterator docEleIter = new DocumentElementIterator(sourceDoc);
            while(docEleIter.hasNext())
                docEleIter = docEleIter.next().accept(rtp, docEleIter, 0);

        rtp.finish();

        return doc;
    }

    private String[] getImportNames(boolean firstLevel)
    {
        DebugTrace.traceIf(!firstLevel);

        List infos = firstLevel ? importInfos : (List)formatStack.get(formatStack.size() - 1);
        String[] filenames = new String[infos.size()];
        for (int i = 0; i < infos.size(); i++)
        {
            ImportInfo ii = (ImportInfo)infos.get(i);
            filenames[i] = ii.getFilename();
        }

        return filenames;
    }

    private BaseTag prepareTag(BaseTag tag) throws DataSourceException
    {
        switch (tag.getXmlType()) {
            case 8:
            case 9:
            case 10:
            case 12:
            case 14: {
                if (tag.containsAttribute("value") && !testClassic) {
                    // Move the value attribute into the node as a literal.
                    String val = tag.getAttribute("value");
                    if (!val.startsWith("'"))
                        val = "'" + val;
                    tag.getAttributes().remove("value");
                    tag.setNode(val);
                } else if ((tag.containsAttribute("evaluate") || tag.containsAttribute("test")) && !testClassic) {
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
                    if (val.startsWith("'") || val.startsWith("=") || !testClassic)
                        break;

                    if (getDataSourceProvider(tag.getDatasource()).getQueryMode(val, tag) != 0)
                        val = "!" + val;
                    tag.getAttributes().remove("select");
                    tag.setNode(val);
                }
                break;
            }
        }

        return tag;
    }
}
