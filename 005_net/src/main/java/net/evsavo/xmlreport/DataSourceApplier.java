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
        TEXT_MODE_IGNORE,
        TEXT_MODE_LINEBREAK,
        TEXT_MODE_PARAGRAPH
    }

    /**
     * what to remove around tags.
     */
    private enum RemoveParaSetting
    {
        REMOVE_NADA,
        REMOVE_NO,
        REMOVE_YES
    }

    private DataSourceStack dataSources;  // print data sources

    private ProcessReport report;

    private Locale locale;

    ArrayList dataSourceProviders = new ArrayList();

    // the optional name of the variable that points to this source.
    private ArrayList dataSourceNames = new ArrayList();

    private Document outputDocument;

    private DocHeader header;

    private ElementStack elementStack;

    private int bodyLevel = 0;

    UdtUpdate[] updates;

    private DebugCommand debugCommand;

    private BaseTag debugTag;

    private EvsavoDocument debugDocument;

    private RemoveParaSetting paraRemoval;

    private int tocDepth = 0;

    private int indexDepth = 0;

    private static TextModeSetting textMode;

    private static boolean ignoreImportHeader;

    private static boolean pictureMode;

    private static boolean useChildStyles;

    private static boolean checkForOleImages;

    private static boolean useParentFormat;

    private BaseTag lastTag;

    private int imageDpi = 96;

    private static Logger log;

    private ElementSection section;

    private ElementWorksheet worksheet;

    private Map valueMap;

    private static Random random;

    private ElementMarkEnd pendingMarkEnd;

    private NamedElement pendingNamed;

    private DocumentPosition documentPosition = new DocumentPosition();

    private DocumentPosition alternatePosition = new DocumentPosition();

    private DocumentPosition currentPosition = documentPosition;

    DateFormat dateFormat = new SimpleDateFormat("");

    private RecorderDataSource recorder;

    private boolean handled = false;

    private List importInfos;

    private List importStack = new ArrayList();

    private ElementMark pendingMark = null;

    private ElementDeque builders;

    private static int checkInterval;

    private int checkCounter = checkInterval;

    private TagStack tagStack = new TagStack();

    private static String[] defaultNames;

    private static String[] defaultValues;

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

        final String importHeader = EvsavoReports.getProperty("ignore.import.header", "true").toLowerCase();
        if (importHeader != null && importHeader.equals("false"))
        {
            ignoreImportHeader = false;
            if (log.isInfoEnabled()) log.info("ignore.import.header set to false");
        }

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
        this.valueMap = new HashMap();
        this.paraRemoval = RemoveParaSetting.REMOVE_NADA;
        this.outputDocument = output;

        this.header = outputDocument.getHeader();
        this.elementStack = new ElementStack(outputDocument);

        this.report = (ProcessReport) api;
        this.dataSourceProviders = providers;
        this.dataSourceNames = names;

        if (api != null)
            this.locale = api.getLocale();
        else
            this.locale = header.getCharProps().getLang().getLatin().getValue();
        this.dataSources = new DataSourceStack();
        for (int ii = 0; ii < this.dataSourceProviders.size(); ii++)
            this.dataSources.pushNode(((DataSourceProvider) dataSourceProviders.get(ii)).getRootNode(), (String) this.dataSourceNames.get(ii));

        final String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0) imageDpi = Integer.parseInt(dpi);

        if (api.isTrackImports() || (report.getDebugHandler() != null)) importInfos = new ArrayList();

        // start with an empty frame on the tag stack.
        tagStack.pushFrame(false);

        // the section of the output document.
        section = output.getHeader().getSection();

        // find a recorder in the set of datasource providers
        for (int ii = 0; ii < this.dataSourceProviders.size(); ii++)
        {
            if (this.dataSourceProviders.get(ii) instanceof RecorderDataSource)
            {
                recorder = (RecorderDataSource) this.dataSourceProviders.get(ii);
                break;
            }
        }

        if (api.getDataMode() != 0)
        {
            builders = new ElementDeque();
            builders.add(((ProcessReport) api).getDataWriter().getRoot());
            for (int ii = 0; ii < dataSourceNames.size(); ii++)
            {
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
        this.updates = updates;
        this.valueMap = new HashMap();
        this.paraRemoval = RemoveParaSetting.REMOVE_NADA;
        this.outputDocument = output;

        this.header = outputDocument.getHeader();
        this.elementStack = new ElementStack(outputDocument);

        this.report = (ProcessReport) api;

        this.locale = header.getCharProps().getLang().getLatin().getValue();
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
        if (log.isInfoEnabled()) log.info("Applying datasource '" + names + "' to document '" + source.getHeader().getTitle() + "'");

        DocumentValidator.validate(source);
        final Document output = new Document(source.getHeader());

        final DataSourceApplier builder = new DataSourceApplier(providers, output, names, api);

        // Debugger stuff
        if (((ProcessReport) api).getDebugHandler() != null)
        {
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
                final ElementCursor newCursor = element.accept(builder, cursor, 0);
                if (newCursor != null) cursor = newCursor;
            }
        }

        catch (final TagException te)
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
        if (checkCounter-- <= 0)
        {
            report.checkTimeout();
            checkCounter = checkInterval;
        }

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
        BaseTag tag = (el instanceof BaseTag ? (BaseTag) el : null);
        if (el instanceof Tagged) tag = ((Tagged) el).getTag();
        if (tag == null) return passThrough(el, ec);

        // tags inside a TOC or index field are written out as text.
        if (tocDepth > 0 || indexDepth > 0) return passThrough(new ElementText(tag.safeToText()), ec);

        lastTag = tag;
        currentPosition.pushTagStack(tag);

        final BaseTag tagInfo = prepareTag(tag);
        final boolean isSource = (dataSourceProviders != null && dataSourceNames.contains(tagInfo.getDatasource()));

        // Get the current body level:
        switch (tagInfo.getXmlType())
        {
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
                        tagStack.beginTag(tagInfo, true);
                        break;
                }
                currentPosition.popTagStack();
                return skipElement(ec, el, true);
        }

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
            debugTag = lastTag;
            Checks.check(report.getDebugHandler().isPaused());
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
                final String[] importNames = importNames(importStack.size() == 0);

                debugCommand = report.getDebugHandler().datasourceBreakpointHit(
                        dataSources.findNode(tagInfo.getDatasource()).getDatasourceState(dataSources.toArray()),
                        importNames,
                        new EvsavoDocument.Tag(lastTag),
                        debugDocument,
                        new EvsavoDocument(outputDocument));
                if (debugCommand.getExecute() == 0)
                {
                    throw new DebugException(0);
                }
            }
        }

        // if the application tries to access the tags, let'm have'm
        if (report.getEventHandler() != null)
        {
            final Map newAttr = report.getEventHandler().processTag(tagInfo.getXmlType(), tagInfo.getAttributes());
            if (newAttr != null)
            {
                final Map newOne = new HashMap();
                newOne.putAll(newAttr);
                tagInfo.getAttributes().clear();
                tagInfo.getAttributes().putAll(newOne);
            }
        }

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
            skipElement(null, new ElementMarkEnd((pendingMark)), true);
            pendingMark = null;
        }

        tagStack.popFrame();
        // finish a data source.
        for (int i = dataSources.size() - 1; i >= 0; i--)
        {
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
        final Document updated = new Document(rpt.getHeader());
        // Get a builder to parse the doc we will be constructing as we process the template doc:

        final DataSourceApplier builder = new DataSourceApplier(api, updated, updates);

        // Add each element to the empty document:
        for (ElementCursor cursor = new ElementCursor(rpt); cursor.hasNext(); )
        {
            final Element element = cursor.next();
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
                    if (!val.startsWith("'")) val = "'" + val;
                    tagInfo.getAttributes().remove("value");
                    tagInfo.setNode(val);
                }
                else if ((tagInfo.containsAttribute("evaluate") || tagInfo.containsAttribute("test")) && !pictureMode)
                {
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
                    final String atName = tagInfo.containsAttribute("select") ? "select" : "url";
                    final String sel = tagInfo.getAttribute(atName);
                    if (!sel.startsWith("'") && !sel.startsWith("="))
                    {
                        val = sel;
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

}
