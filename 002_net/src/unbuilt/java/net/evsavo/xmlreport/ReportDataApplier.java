/*
 * Walks a parsed template element by element and writes a populated copy into a new SubDocument.
 * It either fills in the tags of one named datasource, or, through applyUdtUpdates, replaces
 * marked regions with supplied doclets. DocIterator drives the walk by calling visit, which sends
 * plain elements to processPlainElement and tags to normalizeTag and then to a process method
 * chosen by XML type; nearly every branch ends in addElement, which copies, merges or drops the
 * element into the output ElementStack body. Shared state links the calls: nodes is the stack of
 * current datasource records, runs holds one StackRun per content stream with its open-tag stack,
 * and position tracks the source location for error reports. Loops, skipped blocks and imports
 * call visit again on copied iterators, and closeBody/syncRows realign the output tables
 * afterwards. finish must run last: it checks that every block was closed and closes the record
 * nodes.
 */
package net.evsavo.xmlreport;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.BeanResult;
import net.evsavo.bean.StatelessBeanProviderImpl;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRowSet;
import net.evsavo.chart.GaugeData;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementContentControl;
import net.evsavo.document.ElementContentControlBase;
import net.evsavo.document.ElementContentControlEnd;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementImportEnd;
import net.evsavo.document.ElementImportStart;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPdf;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementSheet;
import net.evsavo.document.ElementStack;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.ElementUnknown;
import net.evsavo.document.FontInfo;
import net.evsavo.document.HeaderFooter;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TaggedElement;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.TraceException;
import net.evsavo.env.UrlCodec;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartXmlConverter;
import net.evsavo.format.DocumentPosition;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.CharsetResolver;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.DrillDownTag;
import net.evsavo.tags.EndForEachTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.GaugeTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.NumberFormatter;
import net.evsavo.util.StreamReader;
import net.evsavo.util.TextEscaper;
import net.evsavo.util.TextUtils;
import net.evsavo.util.macro.MacroEvaluator;

import org.apache.log4j.Logger;

/**
 * Class to process a list of elements and add datasource
 * information.
 */
public class ReportDataApplier implements ElementVisitor
{
    // Stack of datasource nodes; the last one is the current node.
    private DataSourceNode[] nodes;

    /**
     * Report callbacks used throughout: debug mode, locale, import tracking, report type,
     * drill-down info and timeout checks. Several paths cast it to ProcessReport, so those paths
     * need that implementation behind it.
     */
    private ProcessReportAPI api;

    /**
     * Locale for formatting values; taken from api when there is one, otherwise from the first
     * character-locale slot of the document header.
     */
    private Locale locale;

    /**
     * Provider being applied. The UDT constructor leaves it null, and visit then treats every tag
     * as belonging to another datasource, so no datasource call is made.
     */
    DataSourceProvider dataSource;

    /**
     * Only tags whose datasource attribute equals this name are processed; tags of any other
     * datasource are copied through unchanged.
     */
    private String datasourceName = "";

    /**
     * Header of the destination document; pictures, fonts, lists, styles and hyperlinks met while
     * populating are registered here.
     */
    private DocumentSettings settings;

    /**
     * Output stack; addElement appends to its current list, and it follows the table nesting of
     * the output, not of the source.
     */
    private ElementStack body;

    /**
     * Net count of block tags that visit copied unchanged, opens minus closes. processRtfInclude
     * adds it to the level of each imported tag so those tags nest under the open pass-through
     * blocks; for example, inside one foreign foreach an imported tag of level 1 becomes level 2.
     */
    private int childDepth = 0;

    /** The UDT updates to apply, null if applying a datasource. */
    UdtUpdate[] updates;

    private List pendingOutput = new ArrayList();

    public int queryCount = 0;

    // 0 = nothing checked, 1 = a display= check passed, 2 = a tag was hidden by display=.
    private int displayState;

    // How line breaks in output text are handled: 0 = kept as is, 1 = line breaks, 2 = new paragraphs.
    private static int importMode = 2;
    /**
     * Stays true unless the ignore.import.header property is "false"; while true,
     * processRtfInclude copies the current section's headers into the imported document's first
     * section.
     */
    private static boolean appendHeaders = true;
    /**
     * True only when select.test-classic is "true". normalizeTag then ignores value=, evaluate=
     * and test=, and turns a plain select= into the tag node, prefixing it with ! when the
     * datasource reports a non-zero query mode.
     */
    private static boolean selectTestClassic = false;

    // The JavaBeans to use, null if none.
    private Map beans;

    /** The DPI to use if no "dpi" present. */
    private int defaultDpi = 96;

    private static Logger log = Logger.getLogger(ReportDataApplier.class);

    /**
     * Section that page breaks and imports copy from; replaced whenever addElement copies a
     * section or sheet, and when a foreach break adds a new section.
     */
    private ElementSection currentSection;
    /**
     * Last sheet copied into the output, or null when the document has no sheets. While it is set,
     * foreach loops record cell ranges on it and table ends widen its columns.
     */
    private ElementSheet currentSheet;
    /**
     * Maps the identity hash of each source cell that starts a vertical merge to its output copy,
     * so copyCell can point copied child cells at the copied parent instead of the template cell.
     */
    private Map vertMerged;

    // tracking the current position in the body and in headers/footers
    private DocumentPosition mainPosition = new DocumentPosition();
    /**
     * Used while inside a header or footer block; processPlainElement restarts it and switches to
     * it on the header element, and switches back to mainPosition at the block's end.
     */
    private DocumentPosition importPosition = new DocumentPosition();
    /**
     * Whichever of the two positions is active; exceptions leaving applyDatasource are stamped
     * with it.
     */
    private DocumentPosition position = mainPosition;

    // set when the datasource is a recorder
    private RecorderDataSource recorder;
    /**
     * Set only with a recorder datasource; processOut uses it when a bean= name is missing from
     * beans, instead of throwing.
     */
    private BeanProvider fallbackBean;

    /**
     * Set by addElement when a template-version-10 table opens with a last row that is empty or
     * holds just an end foreach; checked and cleared when that table ends.
     */
    private boolean deleteLastRow = false;

    /**
     * Non-null only when api tracks imports. processImport appends one ImportInfo per import, and
     * processRtfInclude nests the infos gathered inside an imported template under that template's
     * own entry.
     */
    private List importInfos;

    // Number of visited elements between timeout checks.
    private static int batchSize = 100000;
    /**
     * Counts down once per visit. After it has reached zero, the next visit checks the timeout and
     * reloads it, so checks fall every batchSize plus one visits, the first on visit 100001.
     */
    private int counter = ReportDataApplier.batchSize;

    /**
     * Stack of StackRun. Index 0 is the main body; a run is pushed for each header/footer block
     * and each imported template, so their paragraph state and open tags stay apart.
     */
    private ArrayList runs = new ArrayList();

    /**
     * Reads three properties once per class load; the results are static, so they apply to every
     * applier in the process.
     */
    static
    {
        // "paragraph", "true" or an empty value select mode 2, "newline" mode 1 and "ignore" mode
        // 0; any other value leaves the initial 2.
        String expandString = ReportLocale.getPropertyOrDefault("expand.out.text", "paragraph").toLowerCase();
        if (expandString == null
                || expandString.length() == 0
                || expandString.equals("paragraph")
                || expandString.equals("true"))
        {
            importMode = 2;
        }
        else if (expandString.equals("newline"))
        {
            importMode = 1;
        }
        else if (expandString.equals("ignore"))
        {
            importMode = 0;
        }

        // Only the exact value "false", in any case, turns header copying off.
        String tmp = ReportLocale.getPropertyOrDefault("ignore.import.header", "true").toLowerCase();
        if (tmp != null && tmp.equals("false"))
        {
            appendHeaders = false;
        }

        // Only the exact value "true", in any case, enables classic select handling.
        tmp = ReportLocale.getPropertyOrDefault("select.test-classic", "false").toLowerCase();
        if (tmp != null && tmp.equals("true"))
        {
            selectTestClassic = true;
        }
    }

    /**
     * Extensions that isFormat treats as documents to import as templates; they are compared after
     * lower-casing.
     */
    private static String[] formats = new String[]{"docx", "htm", "html", "rtf", "xlsx", "xml"};

    /**
     * Starts a new StackRun. With copyInherit it begins with the current run's paragraph and char
     * objects, as imports need; header blocks start with none. The old run keeps its own
     * references, so later setPara/setChar calls on the new run do not reach it.
     */
    private void pushRun(boolean copyInherit)
    {
        StackRun run = new StackRun();

        if (copyInherit)
        {
            run.setPara(currentRun().para());
            run.setChar(currentRun().getChar());
        }

        runs.add(run);
    }

    /**
     * Ends the current run, failing if any tag opened in it is still open. The error code follows
     * the innermost open tag: 20 for if, 21 for link, 19 for foreach and 25 for any other.
     */
    private void popRun() throws TagException
    {
        if (currentRun().hasStates())
        {
            TraceException.trace();

            BaseTag tag = currentRun().top().getTag();

            int error = tag instanceof IfTag ? 20 : tag instanceof LinkTag ? 21 : tag instanceof ForEachTag ? 19 : 25;

            throw new TagException(
                    error,
                    "No matching end for tag",
                    currentRun().top().getTag().toText());
        }

        // The run is only removed when its tag stack is empty, so a failed pop leaves runs
        // unchanged.
        runs.remove(runs.size() - 1);
    }

    /**
     * Never empty while processing, because both constructors push the base run and only finish
     * pops it.
     */
    private StackRun currentRun()
    {
        return (StackRun) runs.get(runs.size() - 1);
    }

    /**
     * Opens a block on the current run. passThrough true means the block's end tag is copied
     * without processing, as visit does for other datasources.
     */
    private void pushTag(BaseTag tag, boolean passThrough)
    {
        currentRun().push(new TagState(tag, passThrough));
    }

    /**
     * restart true gives the state a cache so numbered lists inside each loop iteration restart;
     * see TagState.resolveIndex.
     */
    private void pushForEach(ForEachTag tag, boolean passThrough, boolean restart)
    {
        currentRun().push(new TagState(tag, passThrough, restart));
    }

    private void popTag()
    {
        currentRun().pop();
    }

    /**
     * Innermost open block of the current run, or null when none is open.
     */
    private TagState currentState()
    {
        if (!currentRun().hasStates())
        {
            return null;
        }

        return currentRun().top();
    }

    /**
     * Builds an applier for one datasource. The output stack wraps h's body under its section, the
     * provider's root node becomes the only record, and a base run is pushed. A recorder provider
     * also enables the fallback bean and recorded imports.
     */
    public ReportDataApplier(
            DataSourceProvider provider,
            SubDocument h,
            String datasource,
            ProcessReportAPI api,
            Map beans)
            throws DataSourceException
    {
        vertMerged = new HashMap();
        this.beans = beans;
        displayState = 0;

        settings = h.getHeader();
        body = new ElementStack(h.getBody(), h.getHeader().getSection());

        this.api = api;
        dataSource = provider;
        this.datasourceName = datasource;

        // The api locale takes priority; without an api the first character-locale slot of the
        // header is used.
        if (api != null)
            locale = api.getLocale();
        else
            locale = settings.getCharProps().getLocale(0).getValue();

        // The stack starts with just the root node, so currentNode() is the root until a foreach
        // pushes a record.
        nodes = new DataSourceNode[1];
        nodes[0] = provider.getRootNode();

        String dpi = ReportLocale.getProperty("default.image.dpi");
        // A non-numeric property value throws NumberFormatException here.
        if (dpi != null && dpi.length() > 0)
            defaultDpi = Integer.parseInt(dpi);

        if (api.isTrackImports())
        {
            importInfos = new ArrayList();
        }

        pushRun(false); // Create the basic content run

        // The header's section is current until the body's own sections are copied.
        currentSection = h.getHeader().getSection();

        if (provider instanceof RecorderDataSource)
        {
            recorder = (RecorderDataSource) provider;
            fallbackBean = new FakeBean();
        }
    }

    /**
     * Builds an applier that only replaces UDT regions. No provider or node is set; visit copies
     * every tag through while updates is non-null or dataSource is null, so nothing here reaches a
     * datasource call.
     */
    private ReportDataApplier(ProcessReportAPI api, SubDocument h, UdtUpdate[] updates)
    {
        this.updates = updates;
        vertMerged = new HashMap();
        displayState = 0;

        settings = h.getHeader();
        body = new ElementStack(h.getBody(), h.getHeader().getSection());

        this.api = api;

        locale = settings.getCharProps().getLocale(0).getValue();

        // Empty node stack: currentNode() cannot be used in this mode, and finish has no nodes to
        // close.
        nodes = new DataSourceNode[0];

        String dpi = ReportLocale.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
            defaultDpi = Integer.parseInt(dpi);

        pushRun(false); // Create the basic content run

        currentSection = h.getHeader().getSection();
    }

    /**
     * Return a document with the datasource information applied to it.
     * @param provider DataSource provider.
     * @param h The document.
     * @param datasource The name of the datasource to apply.
     */
    public static SubDocument applyDatasource(
            DataSourceProvider provider,
            SubDocument h,
            String datasource,
            ProcessReportAPI api,
            Map beans)
            throws TagException, DataSourceException, IOException, BeanProviderException
    {
        if (log.isDebugEnabled())
        {
            log.debug("Applying datasource '" + datasource + "' to document '" + h.getHeader().getTitle() + "'");
        }

        // The destination is built around the source header; the applier appends the populated
        // body to it.
        SubDocument destHeader = new SubDocument(h.getHeader());
        ReportDataApplier applier = new ReportDataApplier(provider, destHeader, datasource, api, beans);

        try
        {
            // Each accept call returns the iterator to continue with; a process method may already
            // have advanced it past what it consumed, such as a skipped if block or a whole
            // foreach.
            for (DocIterator g = new DocIterator(h); g.hasNext(); )
            {
                g = ((Element) g.next()).accept(applier, g, 0);
            }
        }
        catch (TagException te)
        {
            // Errors are stamped with the position of the element being handled before they
            // propagate.
            te.setDocPos(applier.position);
            throw te;
        }
        catch (DataSourceException te)
        {
            te.setDocPos(applier.position);
            throw te;
        }

        // Import infos are handed over only once the whole document has been walked.
        if (api.isTrackImports())
        {
            ((ProcessReport) api).addImportInfo(applier.importInfos);
        }

        // finish throws if a block was never closed, and closes the datasource nodes.
        applier.finish();

        return destHeader;
    }

    /**
     * Entry point for every element. Elements without a tag go to processPlainElement; a bare tag,
     * or the tag carried by a TaggedElement, is normalized and then either copied through or
     * processed. The tag stays on position's tag stack while it is handled, so errors point at it.
     */
    public DocIterator visit(Element element, DocIterator g, int level)
            throws TagException, DataSourceException, IOException, BeanProviderException
    {
        if (log.isDebugEnabled())
        {
            log.debug("visit( elem = " + element);
        }

        // Periodically check whether the report has run too long.
        if (counter-- <= 0)
        {
            ((ProcessReport) api).checkTimeout();
            // Reloaded only after the check, so a timeout exception leaves the counter spent.
            counter = batchSize;
        }

        // A TaggedElement's tag decides what is applied, while the element itself is what gets
        // copied when the tag passes through.
        BaseTag tag = element instanceof BaseTag ? (BaseTag) element : null;
        if (element instanceof TaggedElement)
        {
            tag = ((TaggedElement) element).getTag();
        }

        if (tag == null)
        {
            return processPlainElement(element, g);
        }

        position.pushTagStack(tag);
        BaseTag normalized = normalizeTag(tag);

        // Tags for another datasource (and all tags when applying UDT updates) are copied unchanged; only their nesting is tracked.
        boolean ours = dataSource != null && normalized.getDatasource().equals(datasourceName);
        // Open/close bookkeeping for copied tags: types 2, 3, 4, 22 and 25, which processTag hands
        // to processAssign, lower childDepth; types 6, 8, 10, 21 and 24, which processTag treats
        // as foreach, if, link, switch and drill-down, raise it.
        if (updates != null || !ours)
        {
            switch (normalized.getXmlType())
            {
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    childDepth--;
                    break;
                case 6:
                case 8:
                case 10:
                case 21:
                case 24:
                    childDepth++;
                    break;
                default:
                    break;
            }
        }

        // End-like types are checked against the innermost open block first: if that block is
        // pass-through, the end is copied and, except for type 1, closes the block. Otherwise they
        // are processed. Any other tag from a foreign datasource, or in UDT mode, is copied, and
        // when it opens a block a pass-through state is pushed so its end is recognized.
        switch (normalized.getXmlType())
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 22:
            case 23:
            case 25:
                if (currentState().isPassThrough())
                {
                    if (normalized.getXmlType() != 1)
                    {
                        popTag();
                    }
                    position.popTagStack();
                    return addElement(g, element, true);
                }
                break;
            default:
                // Tags of this datasource leave the copy branch here and are processed below.
                if (updates == null && ours)
                {
                    break;
                }
                switch (normalized.getXmlType())
                {
                    case 6:
                    case 8:
                    case 10:
                    case 21:
                    case 24:
                        pushTag(normalized, true);
                        break;
                    default:
                        break;
                }
                position.popTagStack();
                return addElement(g, element, true);
        }

        // The provider may reject the tag before anything is output.
        dataSource.validateTag(normalized);

        if (log.isDebugEnabled())
        {
            log.debug("Applying tag " + TextEscaper.escape(normalized.toText()));
        }

        DocIterator result = processTag(element, g, level, normalized);
        position.popTagStack();
        return result;
    }

    // Moves value=, evaluate=/test= and (in classic mode) select= into the tag's node.
    private BaseTag normalizeTag(BaseTag tag) throws DataSourceException
    {
        // Only types 5, 8, 9, 10, 12 and 14 (escape, if, import, link, out and set by processTag's
        // casts) are rewritten; the tag is changed in place and returned.
        switch (tag.getXmlType())
        {
            case 5:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            {
                // value= becomes a node starting with a quote, e.g. value="Total" gives node
                // 'Total; a value that already starts with a quote is used as is.
                if (tag.containsAttribute("value") && !selectTestClassic)
                {
                    String attribute = tag.getAttribute("value");
                    if (!attribute.startsWith("'"))
                    {
                        attribute = "'" + attribute;
                    }
                    tag.getAttributes().remove("value");
                    tag.setNode(attribute);
                    return tag;
                }

                // With neither evaluate= nor test=, or in classic mode, the node comes from
                // select= or url=; outside classic mode the attribute is left in place for the
                // provider.
                if (!tag.containsAttribute("evaluate") && !tag.containsAttribute("test") || selectTestClassic)
                {
                    if (!tag.containsAttribute("select") && !tag.containsAttribute("url"))
                    {
                        return tag;
                    }
                    String attribute = tag.getAttribute(tag.containsAttribute("select") ? "select" : "url");
                    // Classic mode only: a select that starts with neither a quote nor = becomes
                    // the node, prefixed with ! when getQueryMode returns non-zero.
                    if (!attribute.startsWith("'") && !attribute.startsWith("=") && selectTestClassic)
                    {
                        if (dataSource.getQueryMode(attribute, tag) != 0)
                        {
                            attribute = "!" + attribute;
                        }
                        tag.getAttributes().remove("select");
                        tag.setNode(attribute);
                    }
                    return tag;
                }

                // evaluate= wins over test=; the expression becomes a node starting with =, e.g.
                // test="a>1" gives =a>1.
                String name = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                String attribute = tag.getAttribute(name);
                if (!attribute.startsWith("="))
                {
                    attribute = "=" + attribute;
                }
                else
                {
                    TraceException.trace();
                }
                tag.getAttributes().remove(name);
                tag.setNode(attribute);
                return tag;
            }
            default:
                return tag;
        }
    }

    /**
     * Handles an element that carries no tag. In UDT mode it first looks for a bookmark or
     * content-control frame whose GUID matches an update and replaces its content with the doclet.
     * It then updates the position counters for the element type and appends the element through
     * addElement.
     */
    private DocIterator processPlainElement(Element element, DocIterator g)
            throws TagException, DataSourceException, IOException, BeanProviderException
    {
        if (this.updates != null)
        {
            byte[] doclet = null;
            ElementMark mark = null;
            ElementContentControl control = null;
            int inlineMode = 1;

            // Only bookmarks whose names start with _UDT are candidates; the name must be at least
            // 32 characters long for the substring below.
            if (element instanceof ElementMark && ((ElementMark) element).getName().startsWith("_UDT"))
            {
                // The bookmark name ends with the GUID without its dashes.
                String name = ((ElementMark) element).getName();
                StringBuffer buffer = new StringBuffer(name.substring(name.length() - 32, name.length()));
                // Dashes go in from the highest index down, so the earlier positions are not
                // shifted: 32 characters become groups of 8-4-4-4-12.
                buffer.insert(20, '-');
                buffer.insert(16, '-');
                buffer.insert(12, '-');
                buffer.insert(8, '-');
                String guid = buffer.toString();
                // The compare ignores case; the first matching update wins and its doclet bytes
                // become the replacement.
                for (int i = 0; i < this.updates.length; i++)
                {
                    if (this.updates[i].getGuid().compareToIgnoreCase(guid) == 0)
                    {
                        mark = (ElementMark) element;
                        doclet = ((UdtUpdate.Doclet) this.updates[i]).getFile();
                        break;
                    }
                }
            }
            else if (element instanceof ElementContentControl && ((ElementContentControl) element).isUdtFrame())
            {
                String udtGuid = ((ElementContentControl) element).getUdtGuid();
                for (int i = 0; i < this.updates.length; i++)
                {
                    if (this.updates[i].getGuid().compareToIgnoreCase(udtGuid) == 0)
                    {
                        control = (ElementContentControl) element;
                        doclet = ((UdtUpdate.Doclet) this.updates[i]).getFile();
                        // Every bookmark, and a frame in mode 2, imports with leading blank lines
                        // trimmed (trimMode 1); other frames keep the doclet's content as is.
                        inlineMode = control.getMode() == 2 ? 1 : 0;
                        break;
                    }
                }
            }

            if (doclet != null)
            {
                // updates is cleared while the doclet is imported, so its own content is not
                // scanned for further UDT regions, and restored afterwards.
                UdtUpdate[] savedUpdates = this.updates;
                this.updates = null;
                // The bookmark or frame start stays in the output and the doclet follows it.
                addElement(g, element, true);
                ByteArrayInputStream stream = new ByteArrayInputStream(doclet);
                processRtfInclude(g, null, stream, inlineMode != 0 ? 1 : 0, null, null);
                stream.close();

                // Skip the old content up to the matching end.
                if (mark != null)
                {
                    // The old content is consumed without output. The loop leaves element set to
                    // the matching end, which the code below then tracks and appends like any
                    // plain element.
                    while (g.hasNext())
                    {
                        element = (Element) g.next();
                        if (element instanceof ElementMarkEnd && ((ElementMarkEnd) element).isMatch(mark))
                        {
                            break;
                        }
                    }
                }
                else if (control != null)
                {
                    while (g.hasNext())
                    {
                        element = (Element) g.next();
                        if (element instanceof ElementContentControlEnd
                                && ((ElementContentControlEnd) element).isMatch(control))
                        {
                            break;
                        }
                    }
                }

                // If the skipped content left the iterator inside a table deeper than the output,
                // the rest of that table is consumed too.
                while (g.depth() > body.depth() && g.hasNext())
                {
                    g.next();
                }
                TraceException.traceIf(g.depth() < body.depth());
                this.updates = savedUpdates;
            }
        }

        // Position counters for error reports: breaks of kind 1 and type 6 count paragraphs, cells
        // and rows move the table cursor, a top-level table bumps the table number, and each table
        // gives the iterator a fresh TableData.
        switch (element.getType())
        {
            case 1:
                if (((ElementBreak) element).getBreak() == 1)
                {
                    position.incrementParaNumber();
                }
                break;
            case 2:
                // The table stack is pushed lazily whenever the iterator is deeper than position,
                // so cells and rows reached without their table being seen still have a table to
                // count in.
                if (position.getTableDepth() < g.tableDepth())
                {
                    position.pushTableStack();
                }
                position.getTableOn().nextCell();
                break;
            case 6:
                position.incrementParaNumber();
                break;
            case 9:
                position.addParaTextOn(((ElementText) element).getText());
                break;
            case 15:
                if (g.tableDepth() == 1)
                {
                    position.incrementTableNumber();
                }
                if (position.getTableDepth() < g.tableDepth())
                {
                    position.pushTableStack();
                }
                g.setTableData(new TableData());
                break;
            case 16:
                if (position.getTableDepth() < g.tableDepth())
                {
                    position.pushTableStack();
                }
                position.getTableOn().nextRow();
                break;
            case 17:
                if (position.getTableDepth() >= g.tableDepth())
                {
                    position.popTableStack();
                }
                break;
            case 20:
                position.incrementSectionNumber();
                break;
            case 21:
                // Type 21 starts a header or footer block: position switches to importPosition and
                // a run is pushed, so paragraph state and open tags inside it stay apart from the
                // body. Type 22 undoes both, and popRun throws if a tag inside the block was left
                // open.
                importPosition.restartHeader();
                position = importPosition;
                pushRun(false);
                break;
            case 22:
                position = mainPosition;
                popRun();
                break;
            case 36:
                TraceException.trace();
                // The import start is recorded so positions inside the import name the file.
                position.pushImportStack((ElementImportStart) element);
                break;
            case 37:
                position.popImportStack();
                break;
            default:
                break;
        }

        if (element instanceof ElementPara)
        {
            // If display= hid everything in the last paragraph, drop that empty paragraph.
            LinkedList list = body.currentList();
            // Only the exact pattern of a para followed by a char at the end is removed, and the
            // run's paragraph is cleared with it.
            if (displayState == 2 && list.size() >= 2 && list.getLast() instanceof ElementChar
                    && list.get(list.size() - 2) instanceof ElementPara)
            {
                list.removeLast();
                list.removeLast();
                currentRun().setPara((ElementPara) null);
            }
            // The display state is per paragraph, so it resets whenever a paragraph element
            // arrives.
            displayState = 0;
        }

        return addElement(g, element, true);
    }

    /**
     * Dispatches a tag of this datasource by XML type to its process method; each returns the
     * iterator the caller continues with. An unknown type throws TagException 13.
     */
    private DocIterator processTag(Element element, DocIterator g, int level, BaseTag tag)
            throws TagException, DataSourceException, IOException, BeanProviderException
    {
        switch (tag.getXmlType())
        {
            case 1:
                return processCopy(g, tag);
            case 2:
            case 3:
            case 4:
            case 22:
            case 25:
                return processAssign(g, tag, level);
            case 5:
                return processEscape(g, (EscapeTag) tag);
            case 6:
                return processForEach(g, (ForEachTag) tag);
            case 8:
                return processIf(g, (IfTag) tag);
            case 9:
                return processImport(g, (ImportTag) tag);
            case 10:
                return processLink(g, (LinkTag) tag);
            case 11:
                return processQuery(g, (QueryTag) tag);
            case 12:
            {
                // For type 12 the type attribute picks the handler: BITMAP gives an image;
                // anything that is neither TEMPLATE nor a document format gives text; TEMPLATE and
                // format types import the out stream as a template.
                if (tag.getAttribute("type").equals("BITMAP"))
                {
                    return processBitmap(g, (OutTag) tag);
                }
                if (!tag.getAttribute("type").equals("TEMPLATE") && !isFormat(tag.getAttribute("type")))
                {
                    return processOut(g, (OutTag) tag);
                }

                TraceException.traceIf(!tag.getAttribute("type").equals("TEMPLATE"));
                InputDataContainer outStream = currentNode().getOutStream((OutTag) tag, nodes);
                InputStream inputStream = outStream.getInputStream();
                String encoding = outStream.getEncoding();
                // The stream is not read here; "fake" only marks that bytes are available so
                // display= can be tested. Without display=, an empty stream defaults to notEmpty
                // and is hidden, and a stream with data gets the empty type, which always shows.
                String value = inputStream != null && inputStream.available() != 0 ? "fake" : null;
                if (checkDisplay(tag.containsAttribute("display") ? tag.getAttribute("display")
                        : value == null ? "notEmpty" : "", value, g) == null)
                {
                    // The out stream is imported inline (trimMode 2) with the encoding it reports.
                    return processRtfInclude(g, null, inputStream, 2, null, encoding);
                }
                return g;
            }
            case 13:
                return processFunction(g, (FunctionTag) tag);
            case 14:
                return processSet(g, (SetTag) tag);
            case 15:
                return processChart(g, (ChartTag) tag, element instanceof ElementChart ? (ElementChart) element : null);
            case 20:
                return processGauge(g, (GaugeTag) tag);
            case 21:
                return processSwitch(g, (SwitchTag) tag);
            case 23:
                return processCase(g, (CaseTag) tag);
            case 24:
                return processDrillDown(g, (DrillDownTag) tag);
            default:
                throw new TagException(13, "tag type: " + tag.getXmlType(), tag.toText());
        }
    }

    /**
     * Pops the base run, which throws TagException if a block was left open, then closes every
     * record node from the innermost down to the root.
     */
    public void finish() throws TagException, DataSourceException
    {
        popRun();

        for (int i = nodes.length - 1; i >= 0; i--)
        {
            nodes[i].close();
        }

        if (log.isDebugEnabled())
        {
            log.debug("Successfully completed applying datasource to document " + settings.getTitle());
        }
    }

    /**
     * Apply UDT updates to this document.
     */
    public static SubDocument applyUdtUpdates(
            ProcessReportAPI api,
            SubDocument h,
            UdtUpdate[] updates
    )
            throws DataSourceException, IOException, TagException, BeanProviderException
    {
        // Unlike applyDatasource, errors here are not stamped with a position and no import infos
        // are passed on.
        SubDocument destDoc = new SubDocument(h.getHeader());

        ReportDataApplier applier = new ReportDataApplier(api, destDoc, updates);

        for (DocIterator g = new DocIterator(h); g.hasNext(); )
        {
            g = ((Element) g.next()).accept(applier, g, 0);
        }

        applier.finish();

        return destDoc;
    }

    /**
     * Appends one element to the output, first flushing text kept pending in the run when
     * handlePrevText is true. Most element kinds are duplicated so the template is not changed;
     * some are merged or dropped instead, as the cases show. Every path returns g unchanged, so
     * callers can chain the calls.
     */
    private DocIterator addElement(
            DocIterator g,
            Element elem,
            boolean handlePrevText
    )
    {
        if (log.isDebugEnabled())
        {
            log.debug("processElement( elem = " + elem);
        }

        // Set between loop iterations; a nested table that is already current is re-entered instead of added again.
        if (currentState() != null && currentState().getValue())
        {
            // The flag is cleared by whichever element comes first, so only the element directly
            // after a loop restart can re-enter a table.
            currentState().setValue(false);

            if (elem.getType() == 15)
            {
                Element last = body.currentElement();
                // The same table object as the last output element means the loop's next iteration
                // continues inside it, so the table is pushed instead of copied again.
                if (last != null && last instanceof ElementTable && elem.equals(last))
                {
                    body.pushTable((ElementTable) last);

                    if (log.isDebugEnabled())
                    {
                        log.debug("processElement- looping exit");
                    }

                    return g;
                }
            }
        }

        if (handlePrevText)
        {
            if (log.isDebugEnabled())
            {
                log.debug("processElement- handlePrevText");
            }

            // Pending text comes from processOut when a cell value was stored; it is written as
            // one text element ahead of the new element.
            String out = currentRun().textValue();
            if (out != null && out.length() > 0)
            {
                currentRun().clearText();
                body.addElement(new ElementText(out));
            }
        }

        if (log.isDebugEnabled())
        {
            log.debug("processElement- before switch");
        }

        switch (elem.getType())
        {
            case 2:
                // Cells go through copyCell so vertical merge links point at output copies.
                elem = copyCell(elem);
                currentRun().clearText();
                break;

            case 3:
            {
                // An equal char at the end is dropped as a duplicate, and a different trailing
                // char is replaced, since a char followed directly by another char formats
                // nothing.
                Element endOfBody = body.currentElement();
                if (endOfBody instanceof ElementChar)
                {
                    if (endOfBody.equals(elem))
                    {
                        // Do not add a duplicate char.
                        return g;
                    }

                    body.removeLastElement();
                }

                // Outside any table cell a char is kept only if text, a paragraph or a table was
                // already output in this list; otherwise it is dropped and the run's char stays as
                // it was.
                if (g.currentContainer() == null)
                {
                    boolean addChar = false;
                    ListIterator li = body.currentList().listIterator(body.currentList().size());
                    while (li.hasPrevious())
                    {
                        Element e2 = (Element) li.previous();
                        if (e2 instanceof ElementText || e2 instanceof ElementPara || e2 instanceof ElementTable)
                        {
                            addChar = true;
                            break;
                        }
                    }

                    if (!addChar)
                    {
                        return g;
                    }
                }

                currentRun().setChar((ElementChar) elem);
                break;
            }

            case 5:
            case 16:
            case 29:
            case 31:
                elem = elem.dup(false);
                break;

            case 6:
            {
                if (log.isDebugEnabled())
                {
                    // The collected text is cleared only when debug logging is on, matching
                    // addDeleted below, which also only runs then.
                    log.debug("Completed paragraph " + currentRun().pendingDeleted());
                    currentRun().clearDeleted();
                }

                elem = elem.dup(false);
                // The copy becomes the run's current paragraph and is tied to the destination
                // settings.
                currentRun().setPara((ElementPara) elem);
                currentRun().para().getProps().setHeader(settings);

                // Drop trailing chars that do not directly follow a paragraph.
                LinkedList elemList = body.currentList();
                // Trailing chars not directly preceded by a para are removed, e.g. a list ending
                // para, char, char loses the last char and then stops, since a para precedes the
                // one left.
                while (elemList.size() > 0
                        && ((Element) elemList.getLast()).getType() == 3
                        && (elemList.size() <= 1
                        || ((Element) elemList.get(elemList.size() - 2)).getType() != 6))
                {
                    elemList.removeLast();
                }

                // In a foreach with restart="true", a numbered-list paragraph gets a restarted
                // list index, reused for every paragraph of that list within the same iteration.
                if (currentRun().para().getListIndex().isSet())
                {
                    TagState currentTag = currentState();
                    if (currentTag != null && currentTag.isCached() && settings.getListForIndex(currentRun().para().getListIndex().getValue()).isNumbered())
                    {
                        int addNumber = currentTag.resolveIndex(settings, currentRun().para().getListIndex().getValue());
                        currentRun().para().getListIndex().setValue(addNumber);
                    }
                }

                break;
            }

            case 9:
            {
                if (log.isDebugEnabled())
                {
                    currentRun().addDeleted(((ElementText) elem).getText());
                }

                Element last = body.currentElement();
                if (last instanceof ElementText)
                {
                    // The last element is text as well, just add this text to it.
                    ((ElementText) last).append(((ElementText) elem).getText());
                    return g;
                }

                // Only the first piece of a text run is duplicated; later pieces are appended to
                // that copy, so the template text is untouched.
                elem = elem.dup(false);
                break;
            }

            case 15:
                // The flag is reset at each table start, so it describes the table being opened
                // now.
                deleteLastRow = false;

                // A last row holding only the end of a foreach is deleted when the table ends, if it stays empty.
                if (settings.getTemplateVersion() == 10)
                {
                    ElementTable table = (ElementTable) elem;
                    if (table.getNumRows() > 0)
                    {
                        ElementRow row = table.getLastRow();
                        if (row.getNumCells() == 0)
                        {
                            deleteLastRow = true;
                        }
                        else
                        {
                            // A last row whose first cell holds exactly three elements, the third
                            // an end foreach, is a candidate, e.g. para, char, end foreach.
                            LinkedList cellBody = row.getCell(0).getBody();

                            if (cellBody.size() == 3 && cellBody.get(2) instanceof EndForEachTag)
                            {
                                deleteLastRow = true;
                            }
                        }
                    }
                }

                elem = elem.dup(false);
                break;

            case 17:
            {
                // At the table end the output table is finalized: first/last cell flags are set
                // per row, child merged cells whose parent is not in this table become plain
                // cells, sheet columns are widened, an empty trailing row may be deleted, and the
                // table is validated.
                Map cells = new HashMap();
                ElementTable tab = body.currentTable();
                for (int row = 0; row < tab.getNumRows(); row++)
                {
                    ElementRow r = tab.getRow(row);

                    for (int cell = 0; cell < r.getNumCells(); cell++)
                    {
                        ElementCell c = r.getCell(cell);

                        c.setFirstCell(cell == 0);
                        c.setLastCell(cell == r.getNumCells() - 1);

                        // Parents are recorded as they are met; rows are walked top to bottom, so
                        // a parent is seen before its children.
                        if (c.isFirstVertMerged())
                            cells.put(c, c);

                        if (c.isChildVertMerged() && cells.get(c.getVertMergeParent()) == null)
                        {
                            // The parent of this merged cell was removed, so this cell becomes a regular cell.
                            ElementCell p = c.getVertMergeParent();

                            // An orphaned child takes its parent's horizontal span and gets a para
                            // and char so the cell has content.
                            c.setVertMergeParent(null);
                            c.setNumHorzMerge(p.getNumHorzMerge());

                            ElementPara p2 = new ElementPara(settings);
                            c.addBody(p2);
                            c.addBody(new ElementChar(p2));
                        }
                    }
                }

                // Rows may have grown past the sheet's columns.
                if (currentSheet != null)
                {
                    // Only rows with more cells than the sheet has columns; each cell from the
                    // template's column count onward gets the width of the sheet column its source
                    // cell came from.
                    for (int row = 0; row < tab.getNumRows(); row++)
                    {
                        ElementRow er = tab.getRow(row);
                        if (er.getNumCells() > currentSheet.getColCount())
                        {
                            for (int cell = tab.getProps().getCellWidths().length; cell < er.getNumCells(); cell++)
                            {
                                ElementCell c = er.getCell(cell);

                                ElementSheet.ColWidth cw = currentSheet.getColWidth(c.getSourceCell().x);
                                currentSheet.setColWidth(cell, cw.getType(), cw.getWidth());
                            }
                        }
                    }
                }

                if (deleteLastRow && tab.getNumRows() > 0)
                {
                    ElementRow er = tab.getLastRow();

                    // The row is deleted only if every cell is empty or holds exactly two elements
                    // starting with a para.
                    for (int i = 0; i < er.getNumCells(); i++)
                    {
                        LinkedList cb = er.getCell(i).getBody();
                        if (cb.size() != 0 && (cb.size() != 2 || !(cb.getFirst() instanceof ElementPara)))
                        {
                            deleteLastRow = false;
                            break;
                        }
                    }

                    if (deleteLastRow)
                    {
                        tab.deleteRows(tab.getNumRows() - 1, 1);
                        deleteLastRow = false;
                    }
                }

                DocumentValidator.validateTable(settings, tab);
                break;
            }

            case 19:
                currentRun().clearText();
                break;

            case 20:
                // Sections are copied and become currentSection, which later page breaks and
                // imports copy.
                elem = new ElementSection((ElementSection) elem, false);
                currentSection = (ElementSection) elem;
                break;

            case 21:
            {
                // A header element writes its content into the matching header slot of the current
                // output section; the element itself is still added below.
                ElementHeader se = (ElementHeader) elem;
                currentSection.getHeader(se.getHeaderInd()).setContent(se.getHeader());
                break;
            }

            case 23:
            case 24:
                elem = elem.dup(false);
                break;

            case 28:
                // A sheet is also a section, so currentSection and currentSheet both point at the
                // copy.
                elem = new ElementSheet((ElementSheet) elem, false);
                currentSection = currentSheet = (ElementSheet) elem;
                break;

            default:
                break;
        }

        if (log.isDebugEnabled())
        {
            log.debug("processElement- add to destBody");
        }

        body.addElement(elem);

        // Vertical merge counts are recomputed on the output table, since loops and deleted rows
        // change how many rows a merge spans: each first cell resets to 1 and each child adds 1 to
        // its parent. The last child seen per parent, keyed by the parent's identity hash, is
        // marked last; a parent with two children ends at 3 with only the lower child marked.
        switch (elem.getType())
        {
            case 17:
            {
                // recalc the number of vertical merges
                ElementTable newTab = (ElementTable) body.currentElement();
                Map cells2 = new HashMap();
                for (int row = 0; row < newTab.getNumRows(); row++)
                {
                    ElementRow r = newTab.getRow(row);
                    for (int cell = 0; cell < r.getNumCells(); cell++)
                    {
                        ElementCell c = r.getCell(cell);
                        if (c.isFirstVertMerged())
                            c.setNumVertMerged(1);
                        else if (c.isChildVertMerged())
                        {
                            ElementCell p = c.getVertMergeParent();
                            p.setNumVertMerged(p.getNumVertMerged() + 1);

                            cells2.put(new Integer(System.identityHashCode(p)), c);
                            c.setLastVertMerged(false);
                        }
                    }
                }

                for (ElementCell c : (Collection<ElementCell>) cells2.values())
                {
                    c.setLastVertMerged(true);
                }
                break;
            }
            default:
                break;
        }

        if (log.isDebugEnabled())
        {
            log.debug("processElement - return li");
        }

        return g;
    }

    /**
     * Draws a gauge image and adds it as a picture. Sizes are in twips: without width= the width
     * fills the current cell less padding (half the row width in alternate templates) or the
     * paragraph's line width, at least 200; without height= the height is three quarters of the
     * width or, in a cell, the row height less padding when larger.
     */
    private DocIterator processGauge(
            DocIterator destBody,
            GaugeTag tag
    )
        throws IOException, DataSourceException
    {
        // A missing, zero or negative width= or height= asks for the defaults below; a non-numeric
        // value throws NumberFormatException.
        int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
        int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;

        if (width <= 0)
        {
            int lineWidth;
            if (body.isCurrentFlagged())
            {
                if (settings.isAltTemplate())
                {
                    lineWidth = body.currentRow().getProps().getWidthTwips() / 2;
                }
                else
                {
                    lineWidth = body.currentCell().getProps().getWidthTwips() - body.currentTable().getProps().getPadLeft().getValue() - body.currentTable().getProps().getPadRight().getValue();
                }
            }
            else
            {
                lineWidth = currentRun().para().getLineWidth(settings.getSection(), -1, null, null, null, true);
            }

            TraceException.traceIf(lineWidth < 200);
            // Example: a line width of 9000 gives a width of 9000 and a default height of 6750.
            width = Math.max(lineWidth, 200);
        }

        if (height <= 0)
        {
            if (body.isCurrentFlagged())
            {
                height = Math.max(Math.abs(body.currentRow().getProps().getHeight().getValue()) - body.currentTable().getProps().getPadTop().getValue() - body.currentTable().getProps().getPadBottom().getValue(), width * 3 / 4);
            }
            else
            {
                height = width * 3 / 4;
            }
        }

        GaugeData data = new GaugeData(tag, nodes);

        // The rendered stream goes through buildPict with image type base 1 and no tag, so no tag
        // attributes affect its placement.
        ElementPict p = buildPict(ProcessReport.getChartProvider().buildGauge(data, tag, width, height, true, locale), null, 1);

        // Alternate templates float the image in front (z-level 1, wrap 3), the same values
        // buildPict uses for wrap="FRONT".
        if (settings.isAltTemplate())
        {
            p.setWrap(3);
            p.setZlevel(1);
        }

        return addElement(destBody, p, true);
    }

    /**
     * Builds a chart from the node's data set. When api is a ProcessOpenXmlAPI with
     * charts-as-charts on and the template has a chart element, the data is checked against native
     * chart limits and written into the chart XML; otherwise, or over a limit, or when the XML
     * fails, a picture is rendered instead. The data set is closed in the finally block on every
     * path.
     */
    private DocIterator processChart(
            DocIterator destBody,
            ChartTag tag,
            ElementChart chart
    )
        throws IOException, DataSourceException
    {
        ChartDataSet c = currentNode().getData(tag, nodes, locale);

        // Titles containing ${ are resolved against the current node; others are used as written,
        // trimmed.
        c.setTitles(
                resolveTitle(tag, "chart-title"),
                resolveTitle(tag, BaseTag.indexProperty("label-axis{0}", 0)),
                resolveTitle(tag, BaseTag.indexProperty("label-axis{0}", 1)),
                resolveTitle(tag, BaseTag.indexProperty("label-axis{0}", 2))
        );

        try
        {
            if (chart != null)
            {
                chart = (ElementChart) chart.dup(false);

                try
                {
                    boolean overLimit = false;

                    if (api instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI) api).isChartsAsCharts())
                    {
                        // See if the data is within the limits of a native chart.
                        if (c.graphs().length > 0)
                        {
                            if (c.graphs().length <= 255)
                            {
                                int numPoints = 0;

                                for (int i = 0; i < c.graphs().length; i++)
                                {
                                    // A graph counts as 3D when its graph{i}-type attribute
                                    // contains "3d" in any case.
                                    boolean is3D = tag.getAttribute(BaseTag.indexProperty("graph{0}-type", i)).toLowerCase().indexOf("3d") != -1;
                                    int numPointsInGraph = 0;

                                    for (Iterator it = c.graphs()[i].rowSets(); it.hasNext(); )
                                    {
                                        ChartRowSet r = (ChartRowSet) it.next();
                                        numPointsInGraph += r.getData().length;
                                    }

                                    if ((is3D && numPointsInGraph > 4000) || (!is3D && numPointsInGraph > 32000))
                                    {
                                        overLimit = true;
                                        break;
                                    }

                                    numPoints += numPointsInGraph;

                                    if (numPoints > 256000)
                                    {
                                        overLimit = true;
                                        break;
                                    }
                                }

                                // Counting walked the row sets, so the cache is rewound before the
                                // XML builder reads them again.
                                c.rewindCache();
                            }
                            else
                            {
                                TraceException.trace();
                                overLimit = true;
                            }

                            if (!overLimit)
                            {
                                chart.setChart(ChartXmlConverter.buildChartXml(chart.getChart(), (ChartTag) chart.getTag(), c));
                            }
                        }

                        // With no graphs at all the chart XML is left as it was, but the element
                        // is still marked populated and output.
                        if (!overLimit)
                        {
                            chart.setDocument(ChartXmlConverter.updateImageDescription(chart.getDocument(), null));
                            chart.setPopulated(true);

                            return addElement(destBody, chart, true);
                        }
                    }
                }
                catch (TinyException e)
                {
                    TraceException.trace();
                    log.warn("processChart", e);
                    // A chart XML failure clears the chart and falls through to the rendered
                    // picture.
                    chart.setChart(null);
                }
            }

            int width = tag.containsAttribute("width") ? Integer.parseInt(tag.getAttribute("width")) : 0;
            int height = tag.containsAttribute("height") ? Integer.parseInt(tag.getAttribute("height")) : 0;

            if (width <= 0)
            {
                int lineWidth;
                if (body.isCurrentFlagged())
                {
                    if (settings.isAltTemplate())
                    {
                        lineWidth = body.currentRow().getProps().getWidthTwips() / 2;
                    }
                    else
                    {
                        lineWidth = body.currentCell().getProps().getWidthTwips() - body.currentTable().getProps().getPadLeft().getValue() - body.currentTable().getProps().getPadRight().getValue();
                    }
                }
                else
                {
                    lineWidth = currentRun().para().getLineWidth(settings.getSection(), -1, null, null, null, true);
                }

                // Charts default to at least 5760 twips wide, e.g. a 4000-twip cell still gives
                // 5760 wide and, by default, 4320 high.
                width = Math.max(lineWidth, 5760);
            }

            if (height <= 0)
            {
                if (body.isCurrentFlagged())
                {
                    height = Math.max(Math.abs(body.currentRow().getProps().getHeight().getValue()) - body.currentTable().getProps().getPadTop().getValue() - body.currentTable().getProps().getPadBottom().getValue(), width * 3 / 4);
                }
                else
                {
                    height = width * 3 / 4;
                }
            }

            ElementPict p = buildPict(ProcessReport.getChartProvider().buildChart(c, tag, width, height, locale, settings.getThemeFile()), null, 1);

            if (settings.isAltTemplate())
            {
                p.setWrap(3);
                p.setZlevel(1);
            }
            else
            {
                // Outside alternate templates the picture keeps the template chart's z-level, or 0
                // when there is no chart element.
                p.setZlevel(chart == null ? 0 : chart.getZlevel());
            }

            return addElement(destBody, p, true);
        }
        finally
        {
            c.close();
        }
    }

    /**
     * Returns null when the attribute is absent or a ${ expression resolves to null; otherwise the
     * trimmed text or its resolved value.
     */
    private String resolveTitle(ChartTag tag, String arg) throws DataSourceException
    {
        if (!tag.containsAttribute(arg))
            return null;

        String title = tag.getAttribute(arg).trim();

        if (title.indexOf("${") == -1)
            return title;

        Object r = ChartDataImpl.convertSelect(currentNode(), tag.getDatasource(), title, nodes, "");
        if (r != null)
            return r.toString();

        TraceException.trace();
        return null;
    }

    /**
     * Evaluates a function tag and outputs the formatted result. With bean= and an empty node the
     * function is not evaluated and the bean gets an empty value array. Datasource errors
     * propagate, except in debug mode, which writes an "Illegal Tag" note instead.
     */
    private DocIterator processFunction(
            DocIterator destBody,
            FunctionTag tag)
            throws DataSourceException, BeanProviderException, TagException
    {
        BeanProvider bean = null;

        if (beans != null)
        {
            String beanID = (String) (tag.getAttributes().get("bean"));
            if (beanID != null)
            {
                bean = (BeanProvider) beans.get(beanID);
                // An unknown bean name is an error whenever a beans map was supplied; without a
                // map the attribute is ignored.
                if (bean == null)
                {
                    throw new BeanProviderException("Cannot find bean "
                            + beanID);
                }
            }
        }

        Object[] value = new Object[0];

        try
        {
            if (bean == null || tag.getNode().length() > 0)
                value = currentNode().getFunction(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processFunction", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(destBody, new ElementText("Illegal Tag: "
                    + tag.toText()), true);
        }

        String out = (String) tag.formatText(value, locale, true);
        // display= is tested on the formatted text, and a hidden tag returns here before any bean
        // call.
        DocIterator g = checkDisplay(tag.getAttribute("display"), out, destBody);
        if (g != null)
            return g;

        // A null result counts as empty for the bean and for the empty check below.
        if (out == null)
            out = "";

        if (bean != null)
        {
            BeanResult r = bean.functionTag(tag, value, out, locale);
            storeBeanResult(r);
            return applyBeanResult(destBody, r);
        }

        // Empty output writes nothing, or a "Nonexistent node" note in debug mode.
        if (out.length() == 0)
        {
            if (api.isDebugMode())
            {
                return addElement(destBody, new ElementText("Nonexistent node: "
                        + tag.toText()), true);
            }

            return destBody;
        }

        return outputText(destBody, out);
    }

    /**
     * Evaluates an out tag and writes its formatted value. Inside a flagged cell it also stores
     * the raw value, number format and cell type in the cell, and in alternate templates may hold
     * the text back. display=, bean=, condition= and a formatter colour then decide what is
     * written.
     */
    private DocIterator processOut(
            DocIterator g,
            OutTag tag
    )
        throws DataSourceException, BeanProviderException, TagException
    {
        BeanProvider bean = null;

        if (beans != null)
        {
            String beanID = (String) (tag.getAttributes().get("bean"));
            if (beanID != null)
            {
                bean = (BeanProvider) beans.get(beanID);
                if (bean == null)
                {
                    // Only a recorder datasource has a fallback bean; otherwise an unknown name
                    // throws.
                    if (fallbackBean == null)
                    {
                        throw new BeanProviderException("Cannot find bean "
                                + beanID);
                    }
                    bean = fallbackBean;
                }
            }
        }

        // When set, the value is stored in the cell and the text is kept pending instead of output.
        boolean supressOutput = false;

        NumberFormatter.Display out = null;
        Object value = null;

        boolean flagged = settings.isAltTemplate();

        String fmt;
        // Format precedence: format=, then pattern=, then, for alternate templates in a flagged
        // cell, the cell's own workbook format, "hh:mm:ss a" for type TIME, else "General".
        fmt = tag.containsAttribute("format") ? tag.getAttribute("format") : "";
        if (fmt == null || fmt.length() == 0)
            fmt = tag.containsAttribute("pattern") ? tag.getAttribute("pattern") : "";

        if ((fmt == null || fmt.length() == 0) && flagged && body.isCurrentFlagged())
        {
            String df3 = settings.getWorkbook().getFormatString(
                    body.currentCell().getProps().getNumFormat().getValue());

            if (df3.length() > 0)
                fmt = df3;
            else if ((tag.containsAttribute("type")) && (tag.getAttribute("type").equals("TIME")))
                fmt = "hh:mm:ss a";
            else
                fmt = "General";
        }

        try
        {
            // As with functions, a bean tag with an empty node is not evaluated here.
            if (bean == null || tag.getNode().length() > 0)
            {
                if ((tag.getAttribute("equation") != null) && (tag.getAttribute("equation").length() > 0))
                {
                    try
                    {
                        // Any failure of the equation falls back to the plain node lookup instead
                        // of failing the tag.
                        value = MacroEvaluator.evaluate(tag.getAttribute("equation"), null, currentNode(), nodes, locale);
                    }
                    catch (Exception ex)
                    {
                        log.warn("processOut", ex);
                        TraceException.trace();
                        value = currentNode().getOut(tag, nodes, locale);
                    }
                }
                else
                {
                    value = currentNode().getOut(tag, nodes, locale);
                }

                if (value != null)
                {
                    String gFmt = fmt;

                    // SHORT, MEDIUM, LONG and FULL given as a pattern are not passed on as a format.
                    if (tag.containsAttribute("pattern") && (
                            fmt.equals("SHORT") || fmt.equals("MEDIUM") || fmt.equals("LONG") || fmt.equals("FULL")
                    ))
                    {
                        // SHORT, MEDIUM, LONG or FULL given as pattern= are left to formatText's
                        // own handling by passing no format.
                        gFmt = null;
                    }

                    // Text is formatted before the format is converted, so formatText sees the
                    // template's format while the cell gets the converted one.
                    out = tag.formatText(value, gFmt, locale, false);

                    if (fmt.length() > 0)
                    {
                        fmt = OutTag.convertFormat(fmt);
                    }

                    if (body.isCurrentFlagged())
                    {
                        ElementCell n1 = body.currentCell();
                        // A cell holding more than a para and char has other content, so it
                        // becomes a text cell with no stored value.
                        if (n1.getBody().size() > 2)
                        {
                            n1.setValue(null);
                            n1.setCellType(0);
                        }
                        else
                        {
                            // The cell gets its own props copy before formats are set, so props
                            // shared with other cells are not changed.
                            n1.setProps(new ElementCellProps(n1.getProps()));
                            if (flagged)
                            {
                                // A format is added to the workbook only when the cell has none,
                                // the format is non-empty and not General; the returned index
                                // becomes the cell's number format.
                                if (settings.getWorkbook().getFormatString(n1.getProps().getNumFormat().getValue()).length() == 0 && fmt.length() > 0
                                        && !fmt.equals("General"))
                                {
                                    int nt = settings.getWorkbook().addFormat(fmt);
                                    n1.getProps().getNumFormat().setValue(nt);
                                }

                                // An @ in the format, or no format, makes the cell text; otherwise
                                // a string value that TextUtils.parseNumber accepts for the locale
                                // is stored as that number and reformatted.
                                if (fmt == null || fmt.indexOf('@') != -1)
                                    n1.setCellType(0);
                                else if (value instanceof String)
                                {
                                    // Try to turn the text back into a number.
                                    Number n = TextUtils.parseNumber((String) value, locale);
                                    if (n != null)
                                    {
                                        value = n;
                                        out = tag.formatText(value, fmt, locale, false);
                                    }
                                }
                            }
                            else if (fmt.length() > 0)
                            {
                                // Non-alternate templates add any non-empty format as the cell's
                                // number format.
                                int nt = settings.getWorkbook().addFormat(fmt);
                                n1.getProps().getNumFormat().setValue(nt);
                            }

                            boolean fmtTYPE = tag.getAttribute("type") != null && tag.getAttribute("type").length() > 0;

                            // If there is no format given, pick one from the type or the value.
                            if (fmt.length() == 0)
                            {
                                // With no format, type= picks a fixed built-in format index, and
                                // CURRENCY adds a dollar format to the workbook; without type=,
                                // dates and numbers get their own default indexes, and other
                                // values keep the cell's format.
                                if (fmtTYPE)
                                {
                                    if (tag.getAttribute("type").equals("NUMBER"))
                                        n1.getProps().getNumFormat().setValue(3);
                                    else if (tag.getAttribute("type").equals("CURRENCY"))
                                        n1.getProps().getNumFormat().setValue(settings.getWorkbook().addFormat("\"$\"#,##0.00"));
                                    else if (tag.getAttribute("type").equals("PERCENT"))
                                        n1.getProps().getNumFormat().setValue(10);
                                    else if (tag.getAttribute("type").equals("BOTH"))
                                        n1.getProps().getNumFormat().setValue(22);
                                    else if (tag.getAttribute("type").equals("DATE"))
                                        n1.getProps().getNumFormat().setValue(14);
                                    else if (tag.getAttribute("type").equals("TIME"))
                                        n1.getProps().getNumFormat().setValue(21);
                                }
                                else if (value instanceof Date)
                                {
                                    n1.getProps().getNumFormat().setValue(14);
                                }
                                else if (value instanceof Number)
                                {
                                    n1.getProps().getNumFormat().setValue(2);
                                }
                            }

                            // The value is cleared first; only numbers and dates are stored, and
                            // anything else makes the cell text.
                            n1.setValue(null);

                            if (!(value instanceof Number) && !(value instanceof Date))
                            {
                                n1.setCellType(0);
                            }
                            else
                            {
                                n1.setValue(value);

                                // An existing cell type 2 is kept; otherwise numbers become type 1
                                // and dates type 6.
                                if (n1.getCellType() != 2)
                                {
                                    if (value instanceof Number)
                                        n1.setCellType(1);
                                    else
                                        n1.setCellType(6);
                                }

                                // Output is held back only in alternate templates with a non-text
                                // cell. With type= the text is still written when pattern= is
                                // given, and held back only when the format is non-empty and has
                                // no @. Held text goes into the run and the next addElement that
                                // flushes pending text writes it.
                                supressOutput = flagged && n1.getCellType() != 0;
                                if (supressOutput && fmtTYPE)
                                {
                                    if (tag.getAttribute("pattern") != null && tag.getAttribute("pattern").length() > 0)
                                        supressOutput = false;
                                    else
                                        supressOutput = fmt != null && fmt.length() != 0 && fmt.indexOf('@') == -1;
                                }

                                if (supressOutput)
                                    currentRun().setText(out.getText());
                            }
                        }
                    }
                }
            }
        }
        catch (DataSourceException ex)
        {
            log.warn("processOut", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(g, new ElementText("Illegal Tag: " + tag.toText()), true);
        }

        // display= sees the formatted text, or null when there was no value.
        DocIterator g1 = checkDisplay(tag.getAttribute("display"), out == null ? null : out.getText(), g);
        if (g1 != null)
            return g1;

        if (bean != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("calling bean " + bean + " with tag " + tag.toText());
            }
            BeanResult r = bean.outTag(tag, value, locale);
            storeBeanResult(r);
            return applyBeanResult(g, r);
        }

        // condition= replaces plain output; it comes after the bean check, so a bean tag never
        // reaches it.
        if (tag.containsAttribute("condition"))
            return applyConditionalFormatting(g, tag, out == null ? "" : out.getText(), value);

        if (out == null && api.isDebugMode())
        {
            return addElement(g, new ElementText("Nonexistent node: " + tag.toText()), true);
        }

        if (out != null && out.getText().length() != 0)
        {
            if (!supressOutput)
            {
                if (out.getColor() != null)
                {
                    // A formatter colour goes into a new char based on the run's char, or on the
                    // paragraph when there is none, added without flushing pending text. That char
                    // becomes the run's char, so later text in the run keeps the colour until
                    // another char element arrives.
                    ElementChar activeElementChar = currentRun().getChar();
                    ElementChar prop = activeElementChar != null ? new ElementChar(activeElementChar) : new ElementChar(currentRun().para());

                    prop.getForeColor().setValue(new ThemeColor(out.getColor()));

                    addElement(g, prop, false);
                }

                return outputText(g, out.getText());
            }
            return g;
        }

        return g;
    }

    /**
     * Applies condition= to an out tag. Clauses are ;;-separated condition::actions::stop, and
     * actions are //-separated name!!argument pairs. Character actions change a pending char copy;
     * cell actions change the current flagged cell's props, copied once before the first change.
     * With "c1::bold!!yes//cellcolor!!X::true;;c2::italic!!yes::false", when c1 holds the text is
     * bold, the cell coloured, and c2 is not tested.
     */
    private DocIterator applyConditionalFormatting(DocIterator destBody, OutTag tag, String text, Object value)
    {
        try
        {
            if (!tag.containsAttribute("condition"))
                return destBody;

            // condition::actions::stop;;condition::actions::stop with actions separated by //
            String[] clauses = StringSplitter.split(tag.getAttribute("condition").trim(), ";;");

            if (clauses.length == 0)
                return destBody;

            ElementChar pending = new ElementChar(currentRun().getChar());

            ElementCell cell = null;
            boolean copiedCell = false;

            if (body.isCurrentFlagged())
                cell = body.currentCell();

            for (int clauseIndex = 0; clauseIndex < clauses.length; clauseIndex++)
            {
                String[] clause = StringSplitter.split(clauses[clauseIndex].trim(), "::");
                // A clause that does not split into exactly three parts ends processing with
                // nothing written, not even the text.
                if (clause.length != 3)
                    return destBody;

                String condition = clause[0].trim();
                String actions = clause[1].trim();
                String stop = clause[2].trim();

                // Clauses are tested in order; a true clause whose stop is "true" ends the scan,
                // otherwise later true clauses also apply and can override earlier actions.
                if (MacroEvaluator.evaluateBoolean(condition, null, currentNode(), nodes, locale))
                {
                    String[] actionsArray = StringSplitter.split(actions.trim(), "//");
                    for (int j = 0; j < actionsArray.length; j++)
                    {
                        String op = actionsArray[j].trim();

                        // Character action names are matched case-sensitively; the cell action
                        // names below are matched on the lower-cased action while the argument
                        // keeps its case. An argument such as bold!!maybe leaves the property
                        // unchanged.
                        if (op.startsWith("format!!"))
                        {
                            // format!! reformats the original value with a new format; the last
                            // true clause that sets it wins.
                            text = tag.formatText(value, op.substring("format".length() + "!!".length()), locale, false).getText();
                        }
                        else if (op.startsWith("italic!!"))
                        {
                            String arg = op.substring("italic".length() + "!!".length());
                            if (arg.equalsIgnoreCase("yes"))
                            {
                                pending.getItalic(0).setValue(true);
                            }
                            else if (arg.equalsIgnoreCase("no"))
                            {
                                pending.getItalic(0).setValue(false);
                            }
                        }
                        else if (op.startsWith("bold!!"))
                        {
                            String arg = op.substring("bold".length() + "!!".length());
                            if (arg.equalsIgnoreCase("yes"))
                            {
                                pending.getBold(0).setValue(true);
                            }
                            else if (arg.equalsIgnoreCase("no"))
                            {
                                pending.getBold(0).setValue(false);
                            }
                        }
                        else if (op.startsWith("underline!!"))
                        {
                            String arg = op.substring("underline".length() + "!!".length());
                            if (arg.equalsIgnoreCase("yes"))
                            {
                                pending.getUnderline().setValue(1);
                            }
                            else if (arg.equalsIgnoreCase("no"))
                            {
                                pending.getUnderline().setValue(0);
                            }
                            else if (arg.equalsIgnoreCase("double"))
                            {
                                pending.getUnderline().setValue(2);
                            }
                        }
                        else if (op.startsWith("forecolor!!"))
                        {
                            String arg = op.substring("forecolor".length() + "!!".length());
                            pending.getForeColor().setValue(new ThemeColor(arg));
                        }
                        else if (op.startsWith("backcolor!!"))
                        {
                            String arg = op.substring("backcolor".length() + "!!".length());
                            pending.getBackColor().setValue(new ThemeColor(arg));
                        }
                        else if (op.startsWith("strikethrough!!"))
                        {
                            String arg = op.substring("strikethrough".length() + "!!".length());
                            if (arg.equalsIgnoreCase("yes"))
                            {
                                pending.getStrikeThrough().setValue(1);
                            }
                            else if (arg.equalsIgnoreCase("no"))
                            {
                                pending.getStrikeThrough().setValue(0);
                            }
                            else if (arg.equalsIgnoreCase("double"))
                            {
                                pending.getStrikeThrough().setValue(2);
                            }
                        }
                        else if (op.startsWith("cellcolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    // Props are copied once per call, on the first cell action, so
                                    // later actions change the same copy.
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("cellcolor".length() + "!!".length());
                                cell.getProps().getBackground().setBackColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("border!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                int border = parseBorder(op.substring("border".length() + "!!".length()));

                                cell.getProps().getTopBorder().setType(border);
                                cell.getProps().getBottomBorder().setType(border);
                                cell.getProps().getLeftBorder().setType(border);
                                cell.getProps().getRightBorder().setType(border);
                            }
                        }
                        else if (op.toLowerCase().startsWith("topborder!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                int border = parseBorder(op.substring("topborder".length() + "!!".length()));
                                cell.getProps().getTopBorder().setType(border);
                            }
                        }
                        else if (op.toLowerCase().startsWith("bottomborder!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                int border = parseBorder(op.substring("bottomborder".length() + "!!".length()));
                                cell.getProps().getBottomBorder().setType(border);
                            }
                        }
                        else if (op.toLowerCase().startsWith("leftborder!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                int border = parseBorder(op.substring("leftborder".length() + "!!".length()));
                                cell.getProps().getLeftBorder().setType(border);
                            }
                        }
                        else if (op.toLowerCase().startsWith("rightborder!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                int border = parseBorder(op.substring("rightborder".length() + "!!".length()));
                                cell.getProps().getRightBorder().setType(border);
                            }
                        }
                        else if (op.toLowerCase().startsWith("bordercolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("bordercolor".length() + "!!".length());
                                cell.getProps().getTopBorder().setColor(new ThemeColor(arg));
                                cell.getProps().getBottomBorder().setColor(new ThemeColor(arg));
                                cell.getProps().getLeftBorder().setColor(new ThemeColor(arg));
                                cell.getProps().getRightBorder().setColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("topbordercolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("topbordercolor".length() + "!!".length());
                                cell.getProps().getTopBorder().setColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("bottombordercolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("bottombordercolor".length() + "!!".length());
                                cell.getProps().getBottomBorder().setColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("leftbordercolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("leftbordercolor".length() + "!!".length());
                                cell.getProps().getLeftBorder().setColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("rightbordercolor!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("rightbordercolor".length() + "!!".length());
                                cell.getProps().getRightBorder().setColor(new ThemeColor(arg));
                            }
                        }
                        else if (op.toLowerCase().startsWith("alignment!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("alignment".length() + "!!".length());
                                // Only the first character of the argument is used, e.g.
                                // alignment!!center sets 'c'; an empty argument throws, and the
                                // outer catch then writes the plain text.
                                cell.getProps().getAlignment().setValue(arg.toCharArray()[0]);
                            }
                        }
                        else if (op.toLowerCase().startsWith("vertalignment!!"))
                        {
                            if (cell != null)
                            {
                                if (!copiedCell)
                                {
                                    cell.setProps(new ElementCellProps(cell.getProps()));
                                    copiedCell = true;
                                }

                                String arg = op.substring("vertalignment".length() + "!!".length());
                                cell.getProps().getVerticalAlignment().setValue(arg.toCharArray()[0]);
                            }
                        }
                    }

                    if (stop.equalsIgnoreCase("true"))
                    {
                        break;
                    }
                }
            }

            ElementChar reset = null;

            // If character actions changed the pending char, it is added before the text and a
            // copy of the original char after it, so the change covers only this value.
            if (!pending.equals(currentRun().getChar()))
            {
                reset = new ElementChar(currentRun().getChar());
                destBody = addElement(destBody, pending, true);
            }

            destBody = outputText(destBody, text);

            if (reset != null)
                destBody = addElement(destBody, reset, true);

            return destBody;
        }
        catch (Exception ex)
        {
            // Any failure, including a condition that cannot be evaluated, still writes the
            // unformatted text; cell changes already made stay.
            log.warn("applyConditionalFormatting", ex);
            return outputText(destBody, text);
        }
    }

    /**
     * Maps a border name, ignoring case: none 0, single 1, thick 2, double 4, thin 5, inset 6,
     * outset 7, triple 8, dot 9, small_dash 10, dash 11. Any other name gives -1, which callers
     * still set on the cell.
     */
    private int parseBorder(String arg)
    {
        if (arg.equalsIgnoreCase("none"))
        {
            return 0;
        }
        else if (arg.equalsIgnoreCase("single"))
        {
            return 1;
        }
        else if (arg.equalsIgnoreCase("thick"))
        {
            return 2;
        }
        else if (arg.equalsIgnoreCase("double"))
        {
            return 4;
        }
        else if (arg.equalsIgnoreCase("thin"))
        {
            return 5;
        }
        else if (arg.equalsIgnoreCase("inset"))
        {
            return 6;
        }
        else if (arg.equalsIgnoreCase("outset"))
        {
            return 7;
        }
        else if (arg.equalsIgnoreCase("triple"))
        {
            return 8;
        }
        else if (arg.equalsIgnoreCase("dot"))
        {
            return 9;
        }
        else if (arg.equalsIgnoreCase("small_dash"))
        {
            return 10;
        }
        else if (arg.equalsIgnoreCase("dash"))
        {
            return 11;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Adds the query to the current node. Nothing is output, but a para/char pair left just before
     * a line-starting element is dropped so the tag leaves no blank line.
     */
    private DocIterator processQuery(DocIterator g, QueryTag tag)
            throws DataSourceException, TagException
    {
        try
        {
            currentNode().addQuery(tag, nodes);

            checkPendingPara(g);

            return g;
        }
        catch (DataSourceException ex)
        {
            log.warn("processQuery", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(g, new ElementText("Illegal Tag: " + tag.toText()), true);
        }
    }

    /**
     * Stores the variable on the current node; like a query it outputs nothing and may drop a
     * pending para/char pair.
     */
    private DocIterator processSet(DocIterator g, SetTag tag)
            throws DataSourceException, TagException
    {
        try
        {
            currentNode().addSet(tag, this.nodes);

            checkPendingPara(g);

            return g;
        }
        catch (DataSourceException ex)
        {
            log.warn("processSet", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(g, new ElementText("Illegal Tag: " + tag.toText()), true);
        }
    }

    /**
     * Evaluates the condition, which a bean may override. True pushes a processing state, so the
     * block is handled normally and its end pops it. False skips the block through processUntilEnd
     * and, if that took away the paragraph that began the output list, puts a copy of it and its
     * char back.
     */
    private DocIterator processIf(DocIterator destBody, IfTag tag)
            throws DataSourceException, BeanProviderException, TagException
    {
        boolean beginExeucted;
        try
        {
            beginExeucted = currentNode().isIf(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processIf", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            // push it anyway so the matching end is found
            pushTag(tag, true);
            return addElement(destBody, new ElementText("Illegal Tag: "
                    + tag.toText()), true);
        }

        ElementPara currPara = null;
        ElementChar prevChar = null;

        // Finds the first para and first char in the current output list, stopping at a table;
        // they are the templates for the repair below.
        for (Iterator i = body.currentList().iterator(); i.hasNext(); )
        {
            Element e = (Element) i.next();
            if (e instanceof ElementPara)
            {
                currPara = (ElementPara) e;
                if (prevChar != null)
                {
                    break;
                }
            }
            if (e instanceof ElementChar)
            {
                prevChar = (ElementChar) e;
                if (currPara != null)
                {
                    break;
                }
            }
            if (e instanceof ElementTable)
            {
                break;
            }
        }

        // Runs before the branch, so a para/char pair ahead of the tag is dropped either way; the
        // result tells processUntilEnd whether one was removed.
        boolean pp = checkPendingPara(destBody);

        if (beans != null)
        {
            String beanID = (String) (tag.getAttributes().get("bean"));
            if (beanID != null)
            {
                BeanProvider bean = (BeanProvider) beans.get(beanID);
                if (bean == null)
                {
                    throw new BeanProviderException("Cannot find bean "
                            + beanID);
                }

                // The bean receives the datasource result and its answer replaces it.
                beginExeucted = bean.ifTag(tag, beginExeucted);
            }
        }

        if (beginExeucted)
        {
            pushTag(tag, false);
            return destBody;
        }

        processUntilEnd(tag, destBody, pp);

        // If the skipped block took the leading paragraph with it, put a paragraph and char back.
        if (currPara != null)
        {
            // Looks at the first list element that is neither unknown nor a bookmark: a para,
            // content control or table there means a paragraph still exists (pos -1); any other
            // element puts pos just after it; an empty list gives 0, and a list of only skipped
            // kinds gives its size.
            LinkedList list = body.currentList();
            int pos = list.size();
            ListIterator li = list.listIterator();
            while (li.hasNext())
            {
                Element e = (Element) li.next();
                if (e instanceof ElementUnknown || e instanceof ElementMark)
                {
                    continue;
                }
                if (e instanceof ElementPara)
                {
                    pos = -1;
                }
                else if (e instanceof ElementContentControlBase)
                {
                    pos = -1;
                }
                else if (e instanceof ElementTable)
                {
                    TraceException.trace();

                    pos = -1;
                }
                else
                {
                    pos = li.nextIndex();
                }
                break;
            }

            if (pos >= 0)
            {
                // Copies are added only when the next source element is not a paragraph, which
                // would supply its own; a char copy follows unless one is already there.
                Element e = destBody.peekElement();
                if (e != null && !(e instanceof ElementPara))
                {
                    list.add(pos, currPara.dup(true));

                    if (list.size() < pos + 2 || !(list.get(pos + 1) instanceof ElementChar))
                        list.add(pos + 1, prevChar.dup(true));
                }
            }
        }

        return destBody;
    }

    /**
     * Copies content up to the matching tag at the same level unprocessed; processUntilEnd pushes
     * a state when it stops at a type 1 tag, so the pop here leaves the stack as it was.
     */
    private DocIterator processCopy(DocIterator g, BaseTag tag)
    {
        boolean pp = checkPendingPara(g);
        processUntilEnd(tag, g, pp);

        popTag();

        return g;
    }

    /**
     * Handles end tags by the block they close. For blocks other than link and drill-down it drops
     * a pending para/char pair (not for foreach, whose loop does that itself), pops if, type 1 and
     * switch states, and returns null when the end's level is at or below placement, which stops
     * the foreach replay loop that passed that placement.
     */
    private DocIterator processAssign(DocIterator g, BaseTag tag, int placement)
    {
        int type = currentState().getTag().getXmlType();
        if (type != 10 && type != 24)
        {
            if (type != 6)
                checkPendingPara(g);

            if (type == 8 || type == 1 || type == 21)
            {
                popTag();
            }

            if (tag.getLevel() <= placement)
            {
                return null;
            }
            return g;
        }

        // End of a link or drill-down.
        if (currentRun().getLength() == 1)
        {
            // Length 1 means processLink opened a link and pushed its state; an empty link (-1)
            // pushed nothing, so only the length is reset.
            addElement(g, new ElementLinkEnd(), true);
            popTag();
        }

        currentRun().setLength(0);
        return g;
    }

    /**
     * Resolves the link target and opens an ElementLink; the content up to the end tag forms its
     * body. A link inside an open link throws TagException 9. A null target is an error outside
     * debug mode; an empty target opens no link.
     */
    private DocIterator processLink(
            DocIterator destBody,
            LinkTag tag)
            throws TagException, DataSourceException
    {
        String link;
        try
        {
            link = currentNode().getLink(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processLink", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(destBody, new ElementText("Illegal Tag: "
                    + tag.toText()), true);
        }

        if (currentRun().getLength() != 0)
            throw new TagException(9, null, tag.toText());

        if (link == null)
        {
            if (!api.isDebugMode())
            {
                throw new DataSourceException("Nonexistent node: "
                        + tag.toText(), 1);
            }
            addElement(destBody, new ElementText("Nonexistent node: "
                    + tag.toText()), true);

            // In debug mode the raw node text is used as the target after a note is written.
            link = tag.getNode();
        }

        if (link.length() == 0)
        {
            currentRun().setLength(-1);

            return destBody;
        }

        ElementLink e = new ElementLink(link, 0);
        // The link is registered in the settings before it is output.
        settings.registerHyperlink(e);

        DocIterator g = addElement(destBody, e, true);
        currentRun().setLength(1);

        pushTag(tag, false);

        return g;
    }

    /**
     * Builds a wrddp: link to another template. A target with no colon is resolved in the
     * drill-down template directory; the link carries the pipe name and GUID from the api, plus a
     * props= list built from variables=.
     */
    private DocIterator processDrillDown(
        DocIterator destBody,
        DrillDownTag tag)
        throws TagException, DataSourceException
    {
        String link;
        try
        {
            link = currentNode().getLink(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processLink", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(destBody, new ElementText("Illegal Tag: "
                + tag.toText()), true);
        }

        if (link == null)
        {
            if (!api.isDebugMode())
            {
                throw new DataSourceException("Nonexistent node: "
                    + tag.toText(), 1);
            }

            addElement(destBody, new ElementText("Nonexistent node: "
                + tag.toText()), true);

            link = tag.getNode();
        }

        ProcessReport.DrillDownTemplate ddt = api.getTemplateInfo();
        // Drill-downs need template info from the api; without it a DataSourceException is thrown.
        if (ddt == null)
            throw new DataSourceException("DrillDownTemplate not set, cannot populate drill-down", 0);

        if (link.indexOf(':') == -1)
            link = SystemWrapper.resourceName(ddt.getTemplateDir(), link, 24);
        else
            TraceException.traceIf(link.indexOf("http") != -1);

        // Form the wrddp reference.
        StringBuffer target = new StringBuffer("wrddp:");
        // The form is wrddp:target?pipe=guid, then &props= followed by name:value; entries, each
        // part URL-encoded.
        target.append(UrlCodec.encode(link)).append('?');
        target.append(ddt.getPipeName()).append('=').append(UrlCodec.encode(ddt.getGuid()));

        // Add on additional parameters.
        String props = tag.getAttribute("variables");
        if ((props != null) && (props.length() > 0))
        {
            target.append("&props=");
            // variables= is split on ; with escapes allowed; an entry without a colon is skipped.
            // The value is resolved through psuedoOut, and if that throws the raw value is written
            // without encoding.
            TextUtils.EscapeStringTokenizer st = new TextUtils.EscapeStringTokenizer(props, ";");
            while (st.hasMoreTokens())
            {
                String prop = st.nextToken();
                int ix = prop.indexOf(':');
                if (ix == -1)
                {
                    TraceException.trace();
                    continue;
                }

                target.append(UrlCodec.encode(prop.substring(0, ix))).append(':');

                try
                {
                    target.append(UrlCodec.encode(psuedoOut(prop.substring(ix + 1), tag.getDatasource(), false)));
                }
                catch (Exception ex)
                {
                    target.append(prop.substring(ix + 1));
                }

                target.append(';');
            }
        }

        ElementLink e = new ElementLink(target.toString(), 2);
        settings.registerHyperlink(e);

        DocIterator g = addElement(destBody, e, true);
        currentRun().setLength(1);

        pushTag(tag, false);

        return g;
    }

    /**
     * Passes raw text through to the output format. type= HTM, RTF or TXT restricts it to report
     * types 3, 1 and 4 respectively; any other type, or none, always applies.
     */
    private DocIterator processEscape(
            DocIterator destBody,
            EscapeTag tag)
            throws DataSourceException, TagException
    {
        if (tag.containsAttribute("type"))
        {
            if (tag.getAttribute("type").equals("HTM"))
            {
                TraceException.trace();

                if (api.getReportType() != 3)
                {
                    return destBody;
                }
            }

            if (tag.getAttribute("type").equals("RTF"))
            {
                if (api.getReportType() != 1)
                {
                    return destBody;
                }
            }

            if (tag.getAttribute("type").equals("TXT"))
            {
                TraceException.trace();

                if (api.getReportType() != 4)
                {
                    return destBody;
                }
            }
        }

        String result;
        try
        {
            result = currentNode().getEscape(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processEscape", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(destBody, new ElementText("Illegal Tag: "
                    + tag.toText()), true);
        }

        // A null result writes nothing, or a note in debug mode; otherwise the text goes out
        // unprocessed as an ElementEscape.
        if (result == null)
        {
            if (api.isDebugMode())
            {
                return addElement(destBody, new ElementText("Nonexistent node: "
                        + tag.toText()), true);
            }

            return destBody;
        }

        return addElement(destBody, new ElementEscape(result), true);
    }

    /**
     * Resolves a file name and imports it by extension: document formats and "template" as
     * templates, pdf as an embedded PDF, txt as text, image types as pictures, and anything else
     * as an error. When imports are tracked each outcome adds an ImportInfo.
     */
    private DocIterator processImport(DocIterator destBody, ImportTag tag)
            throws TagException, DataSourceException, BeanProviderException
    {
        String filename;
        try
        {
            filename = currentNode().getImport(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processImport", ex);
            if (!api.isDebugMode())
                throw ex;

            return addElement(destBody, new ElementText("Illegal Tag: " + tag.toText()), true);
        }

        position.setImportFilename(filename);

        // display= is tested on the file name before default= is considered, so a hidden import
        // never falls back to the default.
        DocIterator g = checkDisplay(tag.getAttribute("display"), filename, destBody);

        if (g != null)
        {
            TraceException.traceIf(importInfos != null);
            if (importInfos != null)
                importInfos.add(new ImportInfo(0, tag.toText(), filename));
            return g;
        }

        if (tag.containsAttribute("default")
                && (filename == null || filename.length() == 0))
        {
            filename = tag.getAttribute("default");
            position.setImportFilename(filename);
        }

        if (filename != null && filename.length() != 0)
        {
            String fname = filename.trim();

            try
            {
                if (tag.containsAttribute("credentials"))
                {
                    String cred = tag.getAttribute("credentials").trim();
                    // A credential of the form ${name} is replaced by the datasource map entry of
                    // that name before reading.
                    if (cred.startsWith("${") && cred.endsWith("}"))
                    {
                        String cr = dataSource.getMap().get(cred.substring(2, cred.length() - 1)).toString();
                        tag.getAttributes().put("credentials", cr);
                    }
                }

                LoadStream strm;
                // Without a recorder the file is read directly; while recording it is read and
                // handed to the recorder node; during playback the recorder node supplies the data
                // and nothing is read.
                if (recorder == null)
                {
                    strm = ProcessReport.getImportingProvider().readImport(fname, tag.getAttributes(), api.getBaseDirectory());
                }
                else if (recorder.isRecording())
                {
                    // Record the imported data.
                    LoadStream r1 = ProcessReport.getImportingProvider().readImport(fname, tag.getAttributes(), api.getBaseDirectory());
                    strm = ((RecorderDataSource.RecorderNode) currentNode()).readImportedData(r1);
                }
                else
                {
                    strm = ((RecorderDataSource.RecorderNode) currentNode()).readImportedData(null);
                }

                // During playback a null stream is not treated as a missing file here.
                if (strm == null && (recorder == null || recorder.isRecording()))
                {
                    TraceException.traceIf(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), fname));

                    if (!api.isDebugMode())
                    {
                        throw new TagException(6, fname, tag.toText());
                    }

                    TraceException.trace();
                    return addElement(destBody, new ElementText("File not found: " + fname), true);
                }

                String extension;

                // type= overrides the file extension; a name without a dot has an empty extension.
                if (tag.containsAttribute("type"))
                {
                    extension = tag.getAttribute("type").toLowerCase();
                }
                else
                {
                    int index = fname.lastIndexOf('.');
                    if (index == -1)
                    {
                        extension = "";
                    }
                    else
                    {
                        extension = fname.substring(index + 1).toLowerCase();
                    }
                }

                extension = extension.toLowerCase();

                // The loaded stream may report the actual file name, which then replaces the
                // requested one for positions and templates.
                if (strm != null && strm.getFilename() != null && strm.getFilename().length() > 0)
                {
                    fname = strm.getFilename();
                    position.setImportFilename(fname);
                }

                if (isFormat(extension) || extension.equals("template"))
                {
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(1, tag.toText(), strm.getFilename()));

                    // inline="true" trims leading and trailing blank lines (trimMode 2), otherwise
                    // all content is kept; break= controls page breaks around the content.
                    destBody = processRtfInclude(destBody, fname, strm.getStream(), tag.getAttribute("inline").equals("true") ? 2 : 0, tag.getAttribute("break"), null);
                    strm.getStream().close();
                    return destBody;
                }

                if (extension.equals("pdf"))
                {
                    TraceException.traceIf(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(3, tag.toText(), strm.getFilename()));

                    // PDF content goes straight into the body, not through addElement, so pending
                    // text is not flushed first.
                    body.addElement(new ElementPdf(strm.getStream()));
                    strm.getStream().close();
                    return destBody;
                }

                if (extension.equals("txt"))
                {
                    TraceException.traceIf(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(4, tag.toText(), strm.getFilename()));

                    byte[] text = readAll(strm.getStream());
                    strm.getStream().close();

                    // The bytes are decoded with the platform default charset.
                    return outputText(destBody, new String(text));
                }

                // Types ImageHandler cannot handle, other than bitmap, are errors: an empty name
                // gives TagException 16 and any other 4; debug mode writes a note instead.
                if (!ImageHandler.CanHandle(extension) && !extension.equals("bitmap"))
                {
                    TraceException.traceIf(importInfos != null);
                    if (importInfos != null)
                        importInfos.add(new ImportInfo(0, tag.toText(), strm.getFilename()));

                    if (!api.isDebugMode())
                    {
                        if (fname.length() == 0)
                        {
                            throw new TagException(16, "", tag.toText());
                        }
                        throw new TagException(4, fname, tag.toText());
                    }

                    strm.getStream().close();
                    return addElement(destBody, new ElementText("Illegal extension: " + fname), true);
                }

                if (importInfos != null)
                    importInfos.add(new ImportInfo(2, tag.toText(), strm.getFilename()));

                // The extension is mapped to an image type base without raising on unknown names.
                destBody = addElement(destBody, buildPict(strm.getStream(), tag, HtmlImage.stringToTypeNoError(extension)), true);
                strm.getStream().close();
                return destBody;
            }
            catch (FileNotFoundException ex)
            {
                log.warn("processImport", ex);
                if (!api.isDebugMode())
                    throw new TagException(5, fname, tag.toText());

                return addElement(destBody, new ElementText("File not found: " + fname), true);
            }
            catch (IOException ex)
            {
                log.warn("processImport", ex);
                if (api != null && api.isDebugMode())
                    return addElement(destBody, new ElementText("File IO error: " + fname + ", " + ex.getMessage()), true);

                throw new TagException(6, fname + ", " + ex.getMessage(), tag.toText());
            }
        }

        TraceException.traceIf(importInfos != null);
        if (importInfos != null)
            importInfos.add(new ImportInfo(0, tag.toText(), null));

        // With neither file name nor default nothing is output, except a note in debug mode.
        if (api.isDebugMode())
            return addElement(destBody, new ElementText("Nonexistent node: " + tag.toText()), true);

        return destBody;
    }

    /**
     * Reads to the end of the stream, whatever available() reports when called.
     */
    private byte[] readAll(InputStream stm)
            throws IOException
    {
        byte[] dataBuff = stm.readAllBytes();

        return dataBuff;
    }

    /**
     * Outputs an image from the node's stream. display= is tested with null for no stream, empty
     * for a stream with nothing available, and a marker when bytes are available; buildPict reads
     * the content.
     */
    private DocIterator processBitmap(
        DocIterator destBody,
        OutTag tag)
        throws DataSourceException, IOException, TagException
    {
        ElementPict pict;

        try
        {
            InputStream node = currentNode().getBitmap(tag, nodes);

            String v = node == null ? null : (node.available() == 0 ? "" : "fake");
            // A hidden image returns the unchanged iterator.
            if (checkDisplay(tag.getAttribute("display"), v, destBody) != null)
                return destBody;

            if (node == null)
            {
                if (api.isDebugMode())
                {
                    return addElement(destBody, new ElementText("Nonexistent node: " + tag.toText()), true);
                }

                return destBody;
            }

            pict = buildPict(node, tag, 0);
        }
        catch (DataSourceException ex)
        {
            log.warn("processBitmap", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            return addElement(destBody, new ElementText("Illegal Tag: "
                    + tag.toText()), true);
        }

        return addElement(destBody, pict, true);
    }

    /**
     * Processes a switch. The case tags at the switch's level are scanned in order with
     * processUntilTag, skipping the content between them; the first match leaves the iterator
     * after that case so its body is processed normally. Without a match the whole switch is
     * skipped and a lost leading paragraph is put back as in processIf.
     */
    private DocIterator processSwitch(DocIterator destBody, SwitchTag tag)
            throws DataSourceException, BeanProviderException, TagException
    {
        ElementPara currPara = null;
        ElementChar prevChar = null;

        for (Iterator i = body.currentList().iterator(); i.hasNext(); )
        {
            Element e = (Element) i.next();
            if (e instanceof ElementPara)
            {
                currPara = (ElementPara) e;
                if (prevChar != null)
                    break;
            }
            if (e instanceof ElementChar)
            {
                prevChar = (ElementChar) e;
                if (currPara != null)
                    break;
            }
            if (e instanceof ElementTable)
            {
                break;
            }
        }

        boolean pp = checkPendingPara(destBody);

        // The switch state is pushed before any case is scanned; an end switch here or processCase
        // pops it.
        pushTag(tag, false);

        String node = tag.getNode();
        Object nodeValue = null;

        // With a node, the switch value is read through a synthetic out tag and each case value is
        // compared with it; without one, each case is tested for truth alone.
        if (node != "")
        {
            Map attrs = new HashMap();
            attrs.put("select", node);
            attrs.put("datasource", tag.getDatasource());

            OutTag outTag = (OutTag) BaseTag.factory(12, attrs, 0, false);
            try
            {
                nodeValue = currentNode().getOut(outTag, nodes, locale);
            }
            catch (DataSourceException ex)
            {
                log.warn("processSwitch", ex);
                if (!api.isDebugMode())
                {
                    throw ex;
                }

                pushTag(outTag, true);
                return addElement(destBody, new ElementText("Illegal Tag: " + outTag.toText()), true);
            }
        }

        boolean outcome = false;
        while (true)
        {
            // Skips to the next case or end switch at the switch's level and consumes that tag.
            BaseTag t = processUntilTag(tag, destBody, pp);

            if (t instanceof EndSwitchTag)
            {
                popTag();
                break;
            }

            if (!(t instanceof CaseTag))
                continue;

            // When the switch has a node, cases must use its datasource; otherwise TagException
            // 10.
            if (node != "" && !tag.getDatasource().equals(t.getDatasource()))
            {
                throw new TagException(10,
                        "Case tag must have same datasource as switch tag", t.toText());
            }

            String defaultCase = t.getAttribute("defaultCase");
            // defaultCase true, on or yes matches at once, wherever it stands among the cases;
            // later cases are never tested.
            if (defaultCase != null && !defaultCase.equals("")
                    && (defaultCase.toLowerCase().equals("true")
                        || defaultCase.toLowerCase().equals("on")
                        || defaultCase.toLowerCase().equals("yes")))
            {
                outcome = true;
                break;
            }

            Map attrs = new HashMap();
            attrs.put("select", t.getNode());
            attrs.put("datasource", t.getDatasource());

            OutTag ot = (OutTag) BaseTag.factory(12, attrs, 0, false);

            Object node2Value;
            try
            {
                node2Value = currentNode().getOut(ot, nodes, locale);
            }
            catch (DataSourceException ex)
            {
                log.warn("processSwitch", ex);
                if (!api.isDebugMode())
                {
                    throw ex;
                }

                pushTag(ot, true);
                return addElement(destBody, new ElementText("Illegal Tag: " + ot.toText()), true);
            }

            if (node != "")
            {
                // null matches only null; otherwise equals decides, so the number 1 and the text
                // "1" differ.
                if (nodeValue == null ? node2Value != null : !nodeValue.equals(node2Value))
                    continue;
                outcome = true;
            }
            else
            {
                if (node2Value == null)
                    continue;

                // Truth test: Boolean true, a Number whose intValue is non-zero, or any other
                // value whose text is neither "false" nor "0". A value of 0.5 fails the Number
                // test (intValue 0) but its text "0.5" is not "0", so it matches.
                if (node2Value instanceof Boolean && ((Boolean) node2Value).booleanValue())
                {
                    outcome = true;
                }
                else if (node2Value instanceof Number && ((Number) node2Value).intValue() != 0)
                {
                    outcome = true;
                }
                else
                {
                    if (node2Value.toString().toLowerCase().equals("false")
                            || node2Value.toString().toLowerCase().equals("0"))
                        continue;
                    outcome = true;
                }
            }
            break;
        }

        // On a match the iterator sits just after the matching case tag; the next case tag reached
        // during processing goes to processCase.
        if (outcome)
        {
            return destBody;
        }

        // If the skipped cases took the leading paragraph with them, put a paragraph and char back.
        if (currPara != null)
        {
            // Unlike processIf, only unknown elements are passed over here; bookmarks and content
            // controls count as other elements.
            LinkedList list = body.currentList();
            int pos = list.size();
            for (ListIterator li = list.listIterator(); li.hasNext(); )
            {
                Element e = (Element) li.next();
                if (e instanceof ElementUnknown)
                {
                    continue;
                }
                if (e instanceof ElementPara)
                {
                    pos = -1;
                }
                else if (e instanceof ElementTable)
                {
                    TraceException.trace();

                    pos = -1;
                }
                else
                {
                    pos = li.nextIndex();
                }
                break;
            }

            if (pos >= 0)
            {
                Element e = destBody.peekElement();
                if (e != null && !(e instanceof ElementPara))
                {
                    list.add(pos, currPara.dup(true));

                    if (list.size() < pos + 2 || !(list.get(pos + 1) instanceof ElementChar))
                        list.add(pos + 1, prevChar.dup(true));
                }
            }
        }

        return destBody;
    }

    /**
     * Reached only after a matched case's body: it pops the switch and skips every remaining case
     * up to and including the end switch. A case outside a switch throws TagException 26.
     */
    private DocIterator processCase(DocIterator destBody, CaseTag tag)
            throws TagException
    {
        if (currentRun().hasStates() && currentRun().top().getTag() instanceof SwitchTag)
        {
            boolean pp = checkPendingPara(destBody);

            // A case reached here follows a matched case, so skip to the end of the switch.
            popTag();
            while (!(processUntilTag(tag, destBody, pp) instanceof EndSwitchTag))
            {
            }
            return destBody;
        }

        throw new TagException(26,
                "Case tag must be in a switch block", tag.toText());
    }

    /**
     * Repeats the foreach body once per record. Each record is pushed on the node stack and the
     * body is replayed from a copy of the source iterator; between records closeBody restores the
     * output to its state at the loop start. break= can insert sheets, sections or row breaks per
     * record, and sheet cell ranges and table style ranges are stretched to the written cells.
     * Finally the real iterator is moved past the end tag.
     */
    private DocIterator processForEach(
            DocIterator destBody,
            ForEachTag tag)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        TableStyleProps dirTSPS = null;
        int dirBgn = 0;
        int dirBgnCol = 0;

        // Find the table style range this foreach starts in.
        if (body.currentTable() != null)
        {
            // Ranges compare start/end y with the output row index and x with the output column
            // plus one; when several contain the position, the last one listed wins.
            for (int dirParamCt = 0; body.currentTable().getProps().getFromTblStylesPropsList(dirParamCt) != null; dirParamCt++)
            {
                TableStyleProps tsp = body.currentTable().getProps().getFromTblStylesPropsList(dirParamCt);
                int dirRow = body.currentIndex();
                int dirCol = body.currentColumn();

                Point pBgn = tsp.startp;
                Point pEnd = tsp.endp;

                if (pBgn.y <= dirRow && pEnd.y >= dirRow && pBgn.x <= dirCol + 1 && tsp.endp.x >= dirCol + 1)
                {
                    dirTSPS = tsp;
                }
            }
        }

        if (dirTSPS != null)
        {
            // dirBgn is that range's end row before the loop; later ranges are shifted by how far
            // it grows.
            dirBgn = dirTSPS.endp.y;
            dirBgnCol = dirTSPS.startp.x;
        }

        // detect if we need to expand the table
        if (!isDefaultOrder(tag) && body.isCurrentFlagged())
        {
            // A non-default order= in a flagged table whose foreach pairs include this tag hands
            // the whole table to expandTable instead of the replay loop.
            ForEachTableData tableData = collectCells(destBody.currentTable());
            if (containsTag(tag, tableData.pairs))
            {
                return expandTable(destBody, tableData);
            }
        }

        BeanProvider bean = null;

        if (beans != null)
        {
            String beanID = (String) (tag.getAttributes().get("bean"));
            if (beanID != null)
            {
                bean = (BeanProvider) beans.get(beanID);
                if (bean == null)
                {
                    throw new BeanProviderException("Cannot find bean " + beanID);
                }
            }
        }

        DataSourceIterator sourceIter;
        try
        {
            sourceIter = currentNode().iterator(tag, nodes);
        }
        catch (DataSourceException ex)
        {
            log.warn("processForEach", ex);
            if (!api.isDebugMode())
            {
                throw ex;
            }

            // In debug mode a failed iterator still pushes a pass-through state, so the block and
            // its end are copied as is after an Illegal Tag note.
            pushTag(tag, true);
            return addElement(destBody, new ElementText("Illegal Tag: "
                + tag.toText()), true);
        }

        boolean pp = checkPendingPara(destBody);

        // No records: the block is skipped like a false if.
        if (!sourceIter.hasNext())
        {
            sourceIter.close();
            processUntilEnd(tag, destBody, pp);
            return destBody;
        }

        // Restored between loops so each iteration starts like the first one.
        ElementPara pastPara = currentRun().para();
        ElementChar pastChar = currentRun().getChar();
        // Snapshot of the output stack at the loop start; closeBody uses it to realign the output
        // between records.
        ElementStack copyBody = body.copy();

        String breakType = tag.getAttribute("break");
        if (breakType != null && breakType.length() == 0)
        {
            breakType = null;
        }

        String restart = (String) tag.getAttributes().get("restart");

        pushForEach(tag, false, restart != null && restart.equals("true"));

        int placement = tag.getLevel();

        // The element right after the foreach tag; dropParaPair checks it between records.
        Element cell = destBody.peekElement();

        // A bean can stop the loop before the first record by returning anything but 1 from
        // forEachTag; it is asked again after each record.
        boolean foreachProceed = bean == null || bean.forEachTag(tag) == 1;

        while (sourceIter.hasNext() && foreachProceed)
        {
            DataSourceNode newRecord = (DataSourceNode) sourceIter.next();

            pushNode(newRecord);

            if (breakType != null)
            {
                // break= is allowed only at body level or in a top-level table; a deeper stack
                // throws TagException 18.
                if (destBody.stackSize() > 2)
                {
                    TraceException.trace();
                    throw new TagException(
                            18,
                            "Can not place break= in a forEach tag in a nested table",
                            tag.toText());
                }

                // A break is only needed if there is content before this point.
                boolean checkStart = true;

                if (settings.isAltTemplate())
                {
                    // Alternate templates need a break unless the output is at row 0, column 0.
                    checkStart = body.currentIndex() <= 0 && body.currentColumn() <= 0 ? false : true;
                }
                else if (!body.isCurrentFlagged() || body.currentIndex() == 0 && body.currentColumn() == 0)
                {
                    checkStart = false;

                    // Look back to the last section; content other than paragraphs, chars and tables needs a break.
                    ListIterator i = body.listAt(0).listIterator(body.listAt(0).size());
                    while (i.hasPrevious())
                    {
                        Element e = (Element) i.previous();
                        if (e instanceof ElementSection)
                        {
                            break;
                        }
                        if (!(e instanceof ElementPara || e instanceof ElementChar || e instanceof ElementTable))
                        {
                            checkStart = true;
                            break;
                        }
                    }
                }

                if (checkStart)
                {
                    // In a table, the table is closed down to body level before the break and
                    // rebuilt afterwards by copyPending.
                    boolean inTable = destBody.stackSize() >= 2;

                    if (inTable)
                    {
                        trimTo(body, 1);
                    }

                    if (breakType.equals("sheet"))
                    {
                        String sheetName = tag.getAttribute("name");
                        if (sheetName != null)
                            sheetName = psuedoOut(sheetName, tag.getDatasource(), false);

                        // An empty or missing name becomes "Sheet 1".
                        if (sheetName == null || sheetName.length() == 0)
                            sheetName = "Sheet 1";

                        ElementSheet sheet;
                        // A later sheet copies the current sheet's settings; the first is built
                        // from the current section.
                        if (currentSheet != null)
                        {
                            sheet = new ElementSheet(currentSheet, true);
                            sheet.setName(sheetName);
                            currentSheet = sheet;
                        }
                        else
                        {
                            sheet = new ElementSheet(currentSection, sheetName);
                        }

                        destBody = addElement(destBody, sheet, true);
                    }
                    else if (settings.isAltTemplate())
                    {
                        // Alternate templates mark a break after the current row, or the last row
                        // of the preceding table, instead of adding a section; other break values
                        // add nothing there.
                        if (breakType.equals("page") || breakType.equals("even") || breakType.equals("odd"))
                        {
                            ElementRow row;

                            if (body.isCurrentFlagged())
                            {
                                row = body.currentRow();
                            }
                            else
                            {
                                Element te = body.currentElement();
                                if (te instanceof ElementTable && ((ElementTable) te).getNumRows() > 0)
                                {
                                    row = ((ElementTable) te).getLastRow();
                                }
                                else
                                {
                                    TraceException.trace();
                                    row = null;
                                }
                            }

                            row.setBreakAfter(1);
                        }
                    }
                    else
                    {
                        ElementSection newSection;

                        // page, even and odd give page-break codes 1, 2 and 3 on a copy of the
                        // current section; any other value throws TagException 10.
                        if (breakType.equals("page"))
                        {
                            newSection = new ElementSection(currentSection, true);
                            newSection.setPageBreak(1);
                        }
                        else if (breakType.equals("even"))
                        {
                            newSection = new ElementSection(currentSection, true);
                            newSection.setPageBreak(2);
                        }
                        else if (breakType.equals("odd"))
                        {
                            newSection = new ElementSection(currentSection, true);
                            newSection.setPageBreak(3);
                        }
                        else
                        {
                            TraceException.trace();
                            throw new TagException(
                                    10,
                                    "Unknown value break='" + breakType + "'",
                                    tag.toText());
                        }

                        // All eight header slots of the new section stop inheriting, so its own
                        // headers apply.
                        for (int i = 0; i < 8; i++)
                            newSection.getHeader(i).setInherited(false);

                        // The section goes straight into the body, so pending text is not flushed.
                        body.addElement(newSection);
                        currentSection = newSection;

                        // The new section needs a para and char for the next line.
                        if (inTable)
                        {
                            // In a table the new section needs a para and char copied from the run
                            // before the table is rebuilt.
                            destBody = addElement(addElement(destBody, currentRun().para().dup(false), true), currentRun().getChar().dup(false), true);
                        }
                    }

                    if (inTable)
                    {
                        copyPending(body, copyBody, destBody);
                    }
                }
                else if (breakType.equals("sheet") && currentSheet != null)
                {
                    // No new sheet needed, just rename the current one.
                    String sheetName = tag.getAttribute("name");
                    // The name goes through psuedoOut, so it can use the record's values; an empty
                    // result keeps the old name.
                    if (sheetName != null)
                        sheetName = psuedoOut(sheetName, tag.getDatasource(), false);

                    if (sheetName != null && sheetName.length() > 0)
                    {
                        currentSheet.setName(sheetName);
                    }
                }
            }

            ElementSheet.CellRange range = null;

            if (currentSheet != null)
            {
                // Each record's cells form one range on the sheet, starting at the output position
                // before the replay.
                range = currentSheet.addCellRange(body.currentIndex(), body.currentColumn());
            }

            // The body is replayed from a copy of the source iterator at this foreach's level;
            // processAssign returns null at the matching end, which ends the replay.
            for (DocIterator g = destBody.copy();
                 g != null && g.hasNext();
                 g = ((Element) g.next()).accept(this, g, placement))
            {
            }

            // Asked after each record, so a bean can stop the loop midway.
            foreachProceed = bean == null || bean.forEachTag(tag) == 1;

            if (sourceIter.hasNext() && foreachProceed)
            {
                // Before the next record the output is brought back in line with the loop start:
                // the trailing para pair is dropped when the next element starts a line, and the
                // run's para and char are restored. The flag lets the first element of the next
                // replay re-enter a table instead of copying it again.
                closeBody(copyBody, destBody, pastPara, pastChar, dropParaPair(destBody, cell));
                currentState().setValue(true);
            }

            popNode();
            // The record is closed right after it leaves the stack.
            newRecord.close();

            if (range != null)
            {
                // Set the end point of the cell range to the last cell written.
                int lr = body.currentIndex();
                int lastCell = body.currentColumn();

                // The last written cell is one column left of the cursor, or at column 0 the last
                // cell of the row above: cursor row 4, column 0 gives the last cell of row 3; row
                // 4, column 2 gives row 4, cell 1.
                if (lastCell > 0)
                {
                    lastCell--;
                }
                else if (lr > 0)
                {
                    lr--;
                    lastCell = body.currentTable().getRow(lr).getNumCells() - 1;
                }

                if (dirTSPS != null)
                {
                    // The style range this foreach started in is stretched down to the last
                    // written row and, when further right, to the last written column plus one.
                    dirTSPS.endp.setLocation(dirTSPS.endp.x, lr);
                    if (dirBgnCol < lastCell)
                    {
                        dirTSPS.endp.setLocation(lastCell + 1, dirTSPS.endp.y);
                    }
                }

                range.setEnd(lr, lastCell);
            }
        }

        // Shift the table style ranges below the expanded rows.
        if (body.currentTable() != null)
        {
            for (int wsListParamCt = 0; body.currentTable().getProps().getFromTblStylesPropsList(wsListParamCt) != null; wsListParamCt++)
            {
                TableStyleProps tsp = body.currentTable().getProps().getFromTblStylesPropsList(wsListParamCt);
                Point pBgn = tsp.startp;
                Point pEnd = tsp.endp;

                // Ranges starting at or below dirBgn move down by the rows the loop added; a range
                // end growing from row 2 to row 7 shifts later ranges by 5.
                if (pBgn.y >= dirBgn && dirTSPS != null && tsp != dirTSPS)
                {
                    tsp.startp.setLocation(pBgn.x, pBgn.y + dirTSPS.endp.y - dirBgn);
                    tsp.endp.setLocation(pEnd.x, pEnd.y + dirTSPS.endp.y - dirBgn);
                }
            }
        }

        // The foreach state is popped before the source is advanced past the loop body.
        popTag();

        // Skip to the matching end of the foreach.
        while (destBody.hasNext())
        {
            Element e1 = (Element) destBody.next();
            BaseTag t = e1 instanceof BaseTag ? (BaseTag) e1 : null;
            if (e1 instanceof TaggedElement)
            {
                t = ((TaggedElement) e1).getTag();
            }

            // The source iterator still sits just after the foreach tag; it is advanced to the
            // type 2 end tag at this foreach's level.
            if (t != null && t.getXmlType() == 2 && t.getLevel() == placement)
            {
                checkPendingPara(destBody);
                sourceIter.close();
                return destBody;
            }
        }

        sourceIter.close();
        // Running off the end of the source without that end tag is an assertion failure.
        AssertException._assert(false);
        return destBody;
    }

    /**
     * Resolves a value= or select= expression through a temporary OutTag on the current node. The
     * lookup uses the default locale while formatting uses this applier's locale; an empty input
     * returns "" without a lookup and a null result gives null.
     */
    private String psuedoOut(String val, String ds, boolean select)
            throws DataSourceException
    {
        if (val.length() == 0)
            return "";

        Map attrs = new HashMap();

        if (select)
            attrs.put("select", val);
        else
            attrs.put("value", val);

        if (ds.length() > 0)
            attrs.put("datasource", ds);

        try
        {
            OutTag outTag = new OutTag(attrs, true, false);

            Object out = currentNode().getOut(outTag, nodes, Locale.getDefault());

            String r = (out == null) ? null : out.toString();

            if (r != null)
                r = outTag.formatText(r, null, locale, false).getText();

            return r;
        }
        catch (TagException ex)
        {
            log.warn("psuedoOut", ex);
            throw new DataSourceException(ex.getMessage(), ex, 0);
        }
    }

    /**
     * Rebuilds the output table for order="row" or order="column": its rows are removed and the
     * source table's cells are walked row by row, each placed by expandRow with foreach ranges
     * expanded. Short rows are then padded with copies of their last cell up to the first row's
     * cell count, the table is closed, and the source iterator is returned through markEnd().
     */
    private DocIterator expandTable(
        DocIterator destBody,
        ForEachTableData tableData)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        ElementTable table1 = body.currentTable();
        table1.deleteRows(0, table1.getNumRows());

        CellDataIterator tableIterator = new StandardCellDataIterator(tableData.datas);
        TableContinueData contData = new TableContinueData(tableIterator, null, -1, -1);

        // expandRow may consume several cells through nested expansion, so the iterator it returns
        // replaces the current one.
        while (tableIterator.hasNext())
        {
            contData = expandRow(destBody, contData, tableData);
            tableIterator = contData.iterator;
        }

        // Fill short rows up to the width of the first row.
        int unBalCells = table1.getRow(0).getNumCells();
        for (int i = 1; i < table1.getNumRows(); i++)
        {
            while (table1.getRow(i).getNumCells() < unBalCells)
            {
                body.setBottomRight(i, -1);
                ElementCell forCell = new ElementCell(table1.getRow(i).getCell(table1.getRow(i).getNumCells() - 1),
                    false, false);

                body.addElement(forCell);
            }
        }
        body.addElement(new ElementTableEnd(table1));

        return destBody.markEnd();
    }

    /**
     * Places one source cell. On the first call the output position is 0,0; a new source row moves
     * to the next output row at column 0, otherwise the column advances by one. Unless the row is
     * marked deleteRow, a row and a copy of the cell are added. The cell body is then visited up
     * to a foreach, which hands the rest to expandNested.
     */
    private TableContinueData expandRow(
        DocIterator destBody,
        TableContinueData contData,
        ForEachTableData data)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        int prevCurRow = 0;
        if (contData.iterator.curRow != -1)
        {
            prevCurRow = contData.iterator.current().row;
        }
        TableCellData currCellData = (TableCellData) contData.iterator.next();

        int curRow = currCellData.row;
        int curCol = currCellData.col;
        ElementTable table1 = destBody.currentTable();
        ElementTable table2 = body.currentTable();

        LinkedList forePairs = data.pairs;
        CellDataIterator curDataIter = contData.iterator;
        Boolean[] deleteRow = data.skipRows;
        TableCellData[][] cellsData = data.datas;

        if (contData.row == -1)
        {
            contData.row = contData.col = 0;
        }
        else if (prevCurRow != curRow)
        {
            contData.row++;
            contData.col = 0;
        }
        else
        {
            contData.col++;
        }

        // Rows marked deleteRow are still walked so their foreach ranges are consumed, but nothing
        // is written for them.
        if (!deleteRow[curRow])
        {
            if (contData.row >= table2.getNumRows())
            {
                addRow(table1, curRow);
            }
            addCell(cellsData, curRow, curCol, contData.row, contData.col, false /*block*/, true /*byRow*/);
        }
        DocIterator bodyDocIter = new DocIterator(cellsData[curRow][curCol].body);
        while (bodyDocIter.hasNext())
        {
            Element currElem = bodyDocIter.peekElement();
            if (currElem instanceof ForEachTag)
            {
                // After the nested expansion the loop stops; the rest of this cell was handled by
                // the nested calls.
                contData = expandNested(destBody, cellsData, curDataIter, bodyDocIter, forePairs, bodyDocIter, deleteRow);
                if (bodyDocIter.hasNext())
                {
                    bodyDocIter.next();
                }
                break;
            }
            else
            {
                bodyDocIter.next();
                if (!deleteRow[curRow])
                {
                    bodyDocIter = currElem.accept(this, bodyDocIter, 0);
                }
            }
        }
        currCellData.done = true;
        return contData;
    }

    /**
     * Expands the foreach at cellDocIter, then visits the source elements after its end tag; a
     * further foreach there is expanded recursively and its continuation is returned instead.
     */
    private TableContinueData expandNested(
        DocIterator destBody,
        TableCellData[][] cellsData,
        CellDataIterator topParentIterator,
        DocIterator cellDocIter,
        LinkedList forePairs,
        DocIterator topParentDocIter,
        Boolean[] deleteRow)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        TableContinueData nextCellInfo = expandCellRange(destBody, cellsData, topParentIterator, cellDocIter, forePairs, deleteRow);
        CellDataIterator nextIter = nextCellInfo.iterator;
        DocIterator nextDocIter = nextCellInfo.docIter;

        DocIterator iterPlaceholder = nextDocIter.copy();
        while (iterPlaceholder.hasNext())
        {
            Element currElem = iterPlaceholder.peekElement();
            if (currElem instanceof ForEachTag)
            {
                nextCellInfo = expandNested(destBody, cellsData, nextIter, iterPlaceholder, forePairs, nextDocIter, deleteRow);
                break;
            }

            iterPlaceholder.next();
            if (!deleteRow[nextIter.curRow])
            {
                iterPlaceholder = currElem.accept(this, iterPlaceholder, 0);
            }
        }
        return nextCellInfo;
    }

    /**
     * Expands one foreach whose start and end may lie in different cells. Per record it replays
     * the rest of the start cell, then the cells up to the end cell, placing copies at output
     * positions offset from the start; byRow stacks records downwards, by column to the right, and
     * block limits the walk to the rectangle between start and end. It returns where the source
     * and output continue after the end foreach.
     */
    private TableContinueData expandCellRange(
        DocIterator destBody,
        TableCellData[][] cellsData,
        CellDataIterator topParentIterator,
        DocIterator parentIterator,
        LinkedList forePairs,
        Boolean[] deleteRow)
        throws TagException, DataSourceException, IOException, BeanProviderException
    {
        if (destBody == null || cellsData == null || topParentIterator == null || parentIterator == null || forePairs == null)
        {
            throw new DataSourceException("Something terrible has happened and the attempt to process this <foreach> " +
                    "has failed terrribly.  Apologies.", 0);
        }
        // The iterator must be on the foreach, which is consumed here.
        if (!(parentIterator.peekElement() instanceof ForEachTag))
        {
            throw new TagException(13, "Expected <wr:foreach> for table expansion not found.");
        }

        DocIterator endBodyIter = null;
        CellDataIterator curIter = null;
        ElementTable table1 = destBody.currentTable();
        ElementTable table2 = body.currentTable();
        ForEachTag tag = (ForEachTag) parentIterator.next();

        boolean byRow = true;
        if (tag.getAttributes().get("order") != null &&
            tag.getAttributes().get("order").equals("column"))
        {
            byRow = false;
        }

        boolean block = false;
        if (tag.getAttributes().get("block") != null &&
            tag.getAttributes().get("block").equals("true"))
        {
            block = true;
        }

        // The end position comes from the pairs built by collectCells; a foreach without a pair
        // throws TagException 13.
        IterPos end = null;
        for (int i = 0; i < forePairs.size(); i++)
        {
            if (((ForEachTagPair) forePairs.get(i)).start.tag.equals(tag))
            {
                end = ((ForEachTagPair) forePairs.get(i)).end;
                break;
            }
        }
        if (end == null)
        {
            throw new TagException(13, "Expected </wr:foreach> for table expansion not found.");
        }

        // The cell's para and char are saved and added to each new cell the loop creates.
        ElementPara saveCellPara = currentRun().para();
        ElementChar saveCellChar = currentRun().getChar();
        // Output coordinates start at the current output row and its last cell; in output row 2
        // with 3 cells, runRow is 2 and runCol 2.
        int parentRow = topParentIterator.current().row;
        int parentCol = topParentIterator.current().col;
        int afterLastRun = body.currentIndex();
        int cellNum = table2.getRow(afterLastRun).getNumCells() - 1;
        int runRow = afterLastRun;
        int runCol = cellNum;

        DataSourceIterator iter2 = currentNode().iterator(tag, this.nodes);
        // No records: the continuation points at the end cell just past the end foreach, with the
        // output position unchanged.
        if (!iter2.hasNext())
        {
            iter2.close();
            CellDataIterator foreachDataIterator = topParentIterator.copy();
            foreachDataIterator.curRow = end.row;
            foreachDataIterator.curCol = end.col;
            DocIterator skipTagPlaceholder = new DocIterator(cellsData[end.row][end.col].body);
            while (skipTagPlaceholder.hasNext() && !(skipTagPlaceholder.next() instanceof EndForEachTag))
            {
            }
            return new TableContinueData(foreachDataIterator, skipTagPlaceholder, runRow, runCol);
        }

        pushForEach(tag, false, false);

        // the first record goes into the existing cell
        boolean overJump = true;

        try
        {
        while (iter2.hasNext())
        {
            DataSourceNode node = (DataSourceNode) iter2.next();
            pushNode(node);

            // the foreach starts and ends in the same cell
            if (parentRow == end.row && parentCol == end.col)
            {
                // Same-cell foreach: each record replays the rest of the cell up to the end
                // foreach; the continuation is the element after it and the output position does
                // not move.
                DocIterator placeHolderIter = parentIterator.copy();
                while (placeHolderIter.hasNext())
                {
                    Element currElem = placeHolderIter.peekElement();
                    if (currElem instanceof ForEachTag)
                    {
                        placeHolderIter = expandCellRange(destBody, cellsData, topParentIterator, placeHolderIter, forePairs, deleteRow).docIter;
                        continue;
                    }
                    if (currElem instanceof EndForEachTag)
                    {
                        placeHolderIter.next();
                        endBodyIter = placeHolderIter.copy();
                        curIter = topParentIterator;
                        break;
                    }

                    placeHolderIter.next();
                    if (!deleteRow[topParentIterator.curRow])
                    {
                        placeHolderIter = currElem.accept(this, placeHolderIter, 0);
                    }
                }
                popNode();
                node.close();
                continue;
            }

            if (overJump)
            {
                overJump = false;
            }
            else
            {
                // byRow: each later record starts a new output row at cellNum, adding a row when
                // past the output table; by column: the same row, one column further right.
                if (byRow)
                {
                    runCol = cellNum;
                    runRow++;
                    if (runRow >= table2.getNumRows() && !deleteRow[topParentIterator.curRow])
                    {
                        addRow(table1, parentRow);
                    }
                }
                else
                {
                    runRow = afterLastRun;
                    runCol++;
                }

                if (!deleteRow[topParentIterator.curRow])
                {
                    addCell(cellsData, parentRow, parentCol, runRow, runCol, block, byRow);

                    // New cells start with the saved para and char before the body is replayed.
                    body.addElement(saveCellPara);
                    body.addElement(saveCellChar);
                }
            }

            // The rest of the start cell is replayed for this record; nested foreach tags are
            // expanded recursively and their continuation taken.
            DocIterator placeHolderIter = parentIterator.copy();
            while (placeHolderIter.hasNext())
            {
                Element currElem = placeHolderIter.peekElement();
                if (currElem instanceof ForEachTag)
                {
                    placeHolderIter = expandCellRange(destBody, cellsData, topParentIterator, placeHolderIter.copy(), forePairs, deleteRow).docIter;
                    continue;
                }

                placeHolderIter.next();
                if (!deleteRow[topParentIterator.curRow])
                {
                    placeHolderIter = currElem.accept(this, placeHolderIter, 0);
                }
            }

            cellsData[parentRow][parentCol].done = true;

            // Next come the cells after the start cell up to the end cell, row by row or, with
            // block, only the rectangle's columns. Each step moves runRow/runCol by the source
            // offset, e.g. the source moving from 1,3 to 2,0 adds one row and three columns back.
            CellDataIterator placeHolderDataIter = topParentIterator.copy();
            if (block)
            {
                placeHolderDataIter = new BlockCellDataIterator(topParentIterator.datas, topParentIterator.curRow, topParentIterator.curCol, end.row, end.col);
                placeHolderDataIter.curRow = topParentIterator.curRow;
                placeHolderDataIter.curCol = topParentIterator.curCol;
            }

            boolean isDone = false;
            while (placeHolderDataIter.hasNext() && !isDone)
            {
                int nextCurRow = placeHolderDataIter.current().row;
                int nextCurCol = placeHolderDataIter.current().col;
                TableCellData currCellData = (TableCellData) placeHolderDataIter.next();
                int nextRowIndex = currCellData.row;
                int nextColIndex = currCellData.col;
                currCellData.done = true;

                if (!deleteRow[placeHolderDataIter.curRow])
                {
                    runRow += nextRowIndex - nextCurRow;
                    runCol += nextColIndex - nextCurCol;
                }

                // the cell holding the end of this foreach
                if (nextRowIndex == end.row && nextColIndex == end.col)
                {
                    // The end cell is placed like the others, then replayed only up to the end
                    // foreach; the continuation starts after it.
                    if (!deleteRow[placeHolderDataIter.curRow])
                    {
                        if (runRow >= table2.getNumRows())
                        {
                            addRow(table1, nextRowIndex);
                        }
                        addCell(cellsData, nextRowIndex, nextColIndex, runRow, runCol, block, byRow);
                    }

                    DocIterator nestedBody = new DocIterator(cellsData[currCellData.row][currCellData.col].body);
                    while (nestedBody.hasNext())
                    {
                        Element currElem = (Element) nestedBody.next();
                        if (currElem instanceof EndForEachTag)
                        {
                            endBodyIter = nestedBody.copy();
                            curIter = placeHolderDataIter.copy();
                            isDone = true;
                            break;
                        }
                        if (!deleteRow[placeHolderDataIter.curRow])
                        {
                            nestedBody = currElem.accept(this, nestedBody, 0);
                        }
                    }
                    continue;
                }

                TableContinueData realPos = new TableContinueData(topParentIterator, null, -1, -1);
                if (!deleteRow[placeHolderDataIter.curRow])
                {
                    if (runRow >= table2.getNumRows())
                    {
                        addRow(table1, nextRowIndex);
                    }
                    addCell(cellsData, nextRowIndex, nextColIndex, runRow, runCol, block, byRow);
                }

                // A cell in the range holding its own foreach expands it with an iterator starting
                // at that cell; its result moves the output position and the source iterator to
                // where the inner range ended.
                DocIterator checkForEachIter = new DocIterator(cellsData[nextRowIndex][nextColIndex].body);
                while (checkForEachIter.hasNext())
                {
                    Element checkForEachElem = checkForEachIter.peekElement();
                    if (checkForEachElem instanceof ForEachTag)
                    {
                        StandardCellDataIterator nestedDataIter = new StandardCellDataIterator(cellsData, nextRowIndex, nextColIndex, -1, -1);
                        nestedDataIter.next();
                        realPos = expandCellRange(destBody, cellsData, nestedDataIter, checkForEachIter, forePairs, deleteRow);
                        break;
                    }

                    checkForEachIter.next();
                    if (!deleteRow[placeHolderDataIter.curRow])
                    {
                        checkForEachIter = checkForEachElem.accept(this, checkForEachIter, 0);
                    }
                }

                CellDataIterator realIter = realPos.iterator;
                DocIterator realDocIter = realPos.docIter;
                if (realDocIter != null)
                {
                    placeHolderDataIter = realIter;
                    runRow = realPos.row;
                    runCol = realPos.col;
                    DocIterator nestedBody = realDocIter.copy();
                    while (nestedBody.hasNext())
                    {
                        Element currElem = (Element) nestedBody.next();
                        if (currElem instanceof EndForEachTag)
                        {
                            endBodyIter = nestedBody.copy();
                            curIter = placeHolderDataIter.copy();
                            isDone = true;
                            break;
                        }
                        if (!deleteRow[placeHolderDataIter.curRow])
                        {
                            nestedBody = currElem.accept(this, nestedBody, 0);
                        }
                    }
                }
            }
            popNode();
            node.close();
        }
        }
        finally
        {
            iter2.close();
        }

        popTag();

        if (endBodyIter != null && curIter != null)
        {
            if (block)
            {
                // fill the rows of the block up to the width of the first expanded row
                CellDataIterator endIter = new BlockCellDataIterator(topParentIterator.datas, topParentIterator.curRow, topParentIterator.curCol, end.row, end.col);
                // The target width is the cell count of the first row this range wrote; block
                // cells are cycled and only their para and char are copied.
                int afterRow = table2.getRow(afterLastRun).getNumCells();

                for (int i = afterLastRun; i < table2.getNumRows(); i++)
                {
                    while (table2.getRow(i).getNumCells() < afterRow)
                    {
                        if (!endIter.hasNext())
                        {
                            endIter.reset();
                        }
                        endIter.next();
                        // The column is cellNum plus the block cell's offset from the block's
                        // start column.
                        addCell(cellsData, endIter.curRow, endIter.curCol, i, cellNum + endIter.curCol - endIter.startCol, false, byRow);
                        for (int t = 0; t < cellsData[endIter.curRow][endIter.curCol].body.size(); t++)
                        {
                            Element e = (Element) cellsData[endIter.curRow][endIter.curCol].body.get(t);
                            if (e instanceof ElementPara || e instanceof ElementChar)
                            {
                                body.addElement(e);
                            }
                        }
                    }
                }
            }

            if (block)
            {
                // For block ranges the rest of the end cell after the end foreach is replayed
                // here.
                while (endBodyIter.hasNext())
                {
                    Element currElem = endBodyIter.peekElement();
                    endBodyIter.next();
                    if (!deleteRow[topParentIterator.curRow])
                    {
                        endBodyIter = currElem.accept(this, endBodyIter, 0);
                    }
                }

                // output the cells to the right of the block
                int startRow = parentRow;
                // The region right of the block spans the start row to the end row, from the
                // column after the end cell to the last column of the end row.
                int startCol = end.col + 1;
                int endRow = end.row;
                int endCol = cellsData[end.row].length - 1;
                if (startCol < cellsData[parentRow].length)
                {
                    int newRunRow = afterLastRun;
                    CellDataIterator tempIter = new BlockCellDataIterator(cellsData, startRow, startCol, endRow, endCol);
                    if (tempIter.hasNext())
                    {
                        TableCellData tempCellData = (TableCellData) tempIter.next();
                        if (!tempCellData.done)
                        {
                            // The region's first cell joins the row where the range started; later
                            // cells move to the next output row whenever the source row changes.
                            addCell(cellsData, tempIter.curRow, tempIter.curCol, newRunRow, table2.getRow(newRunRow).getNumCells(), block, byRow);
                            DocIterator tempNestedBody = new DocIterator(cellsData[tempIter.curRow][tempIter.curCol].body);
                            while (tempNestedBody.hasNext())
                            {
                                Element currElem = tempNestedBody.peekElement();
                                if (currElem instanceof ForEachTag)
                                {
                                    TableContinueData realPos = expandCellRange(destBody, cellsData, tempIter, tempNestedBody, forePairs, deleteRow);
                                    // A nested range that reaches further down moves the
                                    // continuation position with it.
                                    if (realPos.row > runRow)
                                    {
                                        runRow = realPos.row;
                                        runCol = realPos.col;
                                    }
                                    break;
                                }

                                tempNestedBody.next();
                                if (!deleteRow[tempIter.curRow])
                                {
                                    tempNestedBody = currElem.accept(this, tempNestedBody, 0);
                                }
                            }
                        }
                        tempCellData.done = true;
                    }
                    while (tempIter.hasNext())
                    {
                        int tempCurRow = tempIter.current().row;
                        TableCellData tempCellData = (TableCellData) tempIter.next();
                        if (tempCurRow != tempCellData.row)
                        {
                            newRunRow++;
                        }
                        if (!tempCellData.done)
                        {
                            addCell(cellsData, tempIter.curRow, tempIter.curCol, newRunRow, table2.getRow(newRunRow).getNumCells(), true, byRow);
                            DocIterator tempNestedBody = new DocIterator(cellsData[tempIter.curRow][tempIter.curCol].body);
                            while (tempNestedBody.hasNext())
                            {
                                Element currElem = tempNestedBody.peekElement();
                                if (currElem instanceof ForEachTag)
                                {
                                    TableContinueData realPos = expandCellRange(destBody, cellsData, tempIter, tempNestedBody, forePairs, deleteRow);
                                    if (realPos.row > runRow)
                                    {
                                        runRow = realPos.row;
                                        runCol = realPos.col;
                                    }
                                    break;
                                }

                                tempNestedBody.next();
                                if (!deleteRow[tempIter.curRow])
                                {
                                    tempNestedBody = currElem.accept(this, tempNestedBody, 0);
                                }
                            }
                        }
                        tempCellData.done = true;
                    }
                    // Every row is padded to row 0's width by cycling the right region's cells.
                    int afterJoin = table2.getRow(0).getNumCells();
                    for (int i = 1; i < table2.getNumRows(); i++)
                    {
                        while (table2.getRow(i).getNumCells() < afterJoin)
                        {
                            if (!tempIter.hasNext())
                            {
                                tempIter.reset();
                            }
                            tempIter.next();
                            addCell(cellsData, tempIter.curRow, tempIter.curCol, i, table2.getRow(i).getNumCells(), false, byRow);
                        }
                    }
                }
                // The parent iterator jumps to the end of the right region so the outer walk
                // resumes after it.
                topParentIterator.curRow = endRow;
                topParentIterator.curCol = endCol;
                curIter = topParentIterator;
            }
            return new TableContinueData(curIter, endBodyIter, runRow, runCol);
        }

        // Finishing without reaching the end foreach is an error.
        throw new TagException(13, "Expected </wr:foreach> iterator for table expansion not found.");
    }

    /**
     * Appends a new output row built from source row rowIndex of the given table.
     */
    private void addRow(ElementTable table, int rowIndex)
        throws IOException, DataSourceException, BeanProviderException, TagException
    {
        ElementRow row = new ElementRow(table.getRow(rowIndex), false);
        body.addElement(row);
    }

    /**
     * Adds a copy of source cell curRow,curCol at output runRow,runCol, first filling gaps: if the
     * row above lacks column runCol, cells are added there recursively, and if this row lacks
     * runCol-1 the cell to the left is added too. Adding at 1,2 to an empty row 1 first adds 1,0
     * and then 1,1.
     */
    private ElementCell addCell(TableCellData[][] cellsData,
                                int curRow, int curCol, int runRow, int runCol,
                                boolean block, boolean byRow)
        throws IOException, DataSourceException, BeanProviderException, TagException
    {
        // make sure the cell above exists
        if (runRow != 0)
        {
            int prevRunRow = runRow - 1;
            int prevRunCol = runCol;

            ElementRow tempRow = body.currentTable().getRow(prevRunRow);
            if (prevRunCol >= tempRow.getNumCells())
            {
                ElementCell addedCell;
                if (byRow)
                {
                    addedCell = addCell(cellsData, curRow, curCol, prevRunRow, prevRunCol, block, byRow);
                }
                else
                {
                    addedCell = addCell(cellsData, curRow > 0 ? curRow - 1 : 0, curCol > 0 ? curCol - 1 : 0, prevRunRow, prevRunCol, block, byRow);
                }
                ElementCellProps addedProp = addedCell.getProps();
                ElementCellProps prevProp = tempRow.getCell(prevRunCol - 1).getProps();
                // In block mode a filled-in cell above takes the background colour of the cell to
                // its left.
                if (block)
                {
                    addedProp.getBackground().setBackColor(prevProp.getBackground().getBackColor());
                }
            }
        }

        // make sure the cell to the left exists
        if (runCol != 0)
        {
            int backRunRow = runRow;
            int backRunCol = runCol - 1;

            if (backRunCol >= body.currentTable().getRow(backRunRow).getNumCells())
            {
                addCell(cellsData, curRow, curCol > 0 ? curCol - 1 : curCol, backRunRow, backRunCol, block, byRow);
                // In block mode the source cell left of this one, if not yet output, has its whole
                // body copied into the filled-in cell and is marked done.
                if (block && !cellsData[curRow][curCol > 0 ? curCol - 1 : curCol].done)
                {
                    cellsData[curRow][curCol > 0 ? curCol - 1 : curCol].done = true;
                    for (Element e : (LinkedList<Element>) cellsData[curRow][curCol > 0 ? curCol - 1 : curCol].body)
                    {
                        body.addElement(e);
                    }
                }
            }
        }
        body.setBottomRight(runRow, -1);
        ElementCell forCell = new ElementCell(cellsData[curRow][curCol].cell, false, false);

        body.addElement(forCell);
        return forCell;
    }

    /**
     * Copies each source cell's body into a TableCellData grid and pairs every foreach with its
     * end. Scanning open foreach tags from the latest: a block foreach matches an end at or right
     * of its column, a non-block one an end of equal level; the first match is closed. An end with
     * deleteRow="true" marks its row to be skipped.
     */
    private ForEachTableData collectCells(ElementTable table1)
        throws TagException
    {
        TableCellData[][] cellsData = new TableCellData[table1.getNumRows()][];
        LinkedList forePairs = new LinkedList();
        Boolean[] deleteRow = new Boolean[table1.getNumRows()];

        for (int i = 0; i < table1.getNumRows(); i++)
        {
            deleteRow[i] = Boolean.FALSE;
        }

        LinkedList forL = new LinkedList();

        for (int i = 0; i < table1.getNumRows(); i++)
        {
            ElementRow currRow = table1.getRow(i);
            cellsData[i] = new TableCellData[currRow.getNumCells()];
            for (int j = 0; j < currRow.getNumCells(); j++)
            {
                ElementCell currCell = currRow.getCell(j);
                LinkedList cellContent = new LinkedList();
                boolean containsForeach = false;
                boolean containsEnd = false;
                for (Element e : (LinkedList<Element>) currCell.getBody())
                {
                    if (e instanceof ForEachTag)
                    {
                        forL.add(new IterPos(i, j, (ForEachTag) e));
                        containsForeach = true;
                    }
                    if (e instanceof EndForEachTag)
                    {
                        containsEnd = true;
                        int oldLevel = ((EndForEachTag) e).getLevel();
                        for (int level = forL.size() - 1; level > -1; level--)
                        {
                            ForEachTag currForTag = (ForEachTag) ((IterPos) forL.get(level)).tag;
                            if (isBlock(currForTag) && j >= ((IterPos) forL.get(level)).col)
                            {
                                IterPos fore = (IterPos) forL.get(level);
                                forePairs.add(new ForEachTagPair(fore, new IterPos(i, j, (EndForEachTag) e)));
                                forL.remove(level);
                                break;
                            }

                            if (!isBlock(currForTag) && ((IterPos) forL.get(level)).tag.getLevel() == oldLevel)
                            {
                                IterPos fore = (IterPos) forL.get(level);
                                forePairs.add(new ForEachTagPair(fore, new IterPos(i, j, (EndForEachTag) e)));
                                forL.remove(level);
                                break;
                            }
                        }

                        if (((EndForEachTag) e).getAttributes().get("deleteRow") != null &&
                                ((EndForEachTag) e).getAttributes().get("deleteRow").equals("true"))
                        {
                            deleteRow[i] = Boolean.TRUE;
                        }
                    }
                    cellContent.add(e);
                }
                cellsData[i][j] = new TableCellData(currCell, cellContent, i, j, containsForeach, containsEnd);
            }
        }

        return new ForEachTableData(cellsData, forePairs, deleteRow);
    }

    /**
     * True if the tag, by equals, opens one of the pairs.
     */
    private boolean containsTag(ForEachTag tag, LinkedList forePairs)
    {
        for (int i = 0; i < forePairs.size(); i++)
        {
            if (((ForEachTagPair) forePairs.get(i)).start.tag.equals(tag))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isBlock(ForEachTag tag)
    {
        return (tag.getAttributes().get("block") != null &&
                tag.getAttributes().get("block").equals("true"));
    }

    /**
     * Only order="row" or order="column" count as non-default; any other value or none is default.
     */
    private boolean isDefaultOrder(ForEachTag tag)
    {
        return !(tag.getAttributes().get("order") != null
                && (tag.getAttributes().get("order").equals("row") || tag.getAttributes().get("order").equals("column")));
    }

    /**
     * Duplicates a cell and keeps vertical merges linked within the output: a first merged cell is
     * registered under its source identity, and a child is pointed at the output copy of its
     * source parent, so the parent must be copied first.
     */
    private ElementCell copyCell(Element cell)
    {
        ElementCell e = (ElementCell) cell.dup(false);
        if (e.isFirstVertMerged())
        {
            vertMerged.put(new Integer(System.identityHashCode(cell)), e);
        }

        if (e.isChildVertMerged())
        {
            e.setVertMergeParent((ElementCell) vertMerged.get(new Integer(System.identityHashCode(e.getVertMergeParent()))));
        }

        return e;
    }

    /**
     * Writes a bean's value with its formatting; nothing is written when the result or its value
     * is null. Overrides go into a copy of the run's char (fontSize 10.5 becomes 21); it is added
     * only if it differs, and with resetBack the original char follows the text.
     */
    private DocIterator applyBeanResult(DocIterator destBody, BeanResult r)
    {
        if (r == null || r.value == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("bean returned null");
            }
            return destBody;
        }

        if (log.isDebugEnabled())
        {
            log.debug("bean returned " + r.toString());
        }

        ElementChar ec = new ElementChar(currentRun().getChar());

        if (r.bold != null)
        {
            ec.getBold(0).setValue(r.bold.booleanValue());
        }

        if (r.italic != null)
        {
            ec.getItalic(0).setValue(r.italic.booleanValue());
        }

        if (r.underline != null)
        {
            ec.getUnderline().setValue(r.underline.booleanValue() ? 1 : 0);
        }

        if (r.fontSize != null)
        {
            ec.getFontSize(0).setValue((int) (r.fontSize.floatValue() * 2.0F));
        }

        if (r.fontName != null)
        {
            // Only use the font if the document has it.
            for (Iterator it = settings.getFonts().iterator(); it.hasNext(); )
            {
                FontInfo fd = (FontInfo) it.next();
                if (fd.getDisplayName().equals(r.fontName))
                {
                    ec.getFont(3).setValue(fd.getDisplayName());
                    break;
                }
            }
        }

        if (r.fontColor != null)
        {
            ec.getForeColor().setValue(new ThemeColor(r.fontColor));
        }

        ElementChar c = null;

        if (!ec.equals(currentRun().getChar()))
        {
            if (r.resetBack)
            {
                c = new ElementChar(currentRun().getChar());
            }
            destBody = addElement(destBody, ec, true);
        }

        DocIterator g = outputText(destBody, r.value.toString());

        if (c != null)
        {
            g = addElement(g, c, true);
        }

        return g;
    }

    /**
     * A result with a key stores its value as var=key through a synthetic set tag on the current
     * node, so later tags can read it.
     */
    private void storeBeanResult(BeanResult r)
        throws TagException, DataSourceException
    {
        if (r.key != null && r.key.length() > 0)
        {
            Map attrs = new HashMap();

            attrs.put("var", r.key);
            attrs.put("value", r.value);

            SetTag tag = (SetTag) BaseTag.factory(14, attrs, 0, false);

            currentNode().addSet(tag, nodes);
        }
    }

    /**
     * Decides display=: empty or always shows; notNull needs a non-null value; notEmpty a
     * non-empty one; anything else is evaluated by the current node. A shown tag sets displayState
     * 1; a hidden one sets 2 unless a tag in the same paragraph was shown, so a paragraph whose
     * only tag was hidden is removed when the next paragraph arrives.
     */
    private DocIterator checkDisplay(String type, String value, DocIterator g)
            throws DataSourceException
    {
        // Returns null if the tag is to be output, else g.
        if (type.equals("always") || type.length() == 0)
        {
            displayState = 1;
            return null;
        }

        if (type.equals("notNull"))
        {
            if (value != null)
            {
                displayState = 1;
                return null;
            }

            if (displayState != 1)
                displayState = 2;
            if (log.isDebugEnabled())
            {
                log.debug("tag ignored - display=notNull");
            }
            return g;
        }

        if (type.equals("notEmpty"))
        {
            if (value != null && value.length() > 0)
            {
                displayState = 1;
                return null;
            }

            if (displayState != 1)
                displayState = 2;
            if (log.isDebugEnabled())
            {
                log.debug("tag ignored - display=notEmpty");
            }
            return g;
        }

        if (currentNode().evaluate(type, nodes))
        {
            displayState = 1;
            return null;
        }

        if (displayState != 1)
            displayState = 2;

        if (log.isDebugEnabled())
        {
            log.debug("tag ignored - display=false()");
        }

        return g;
    }

    /**
     * Add text to the destBody, splitting it at tabs and line breaks.
     * @param destBody Where to add the text elements.
     * @param outStream The text.
     */
    private DocIterator outputText(DocIterator destBody, String outStream)
    {
        if (outStream.length() > 0)
        {
            // See if the charset of the current char needs to change for this text.
            ElementChar ec = currentRun().getChar();
            // Unless the char's charset is already 1 or 2, it is detected from the text; a result
            // of 3 leaves it unchanged. The char is changed in place.
            if (ec != null && ec.getCharset().getValue() != 2 && ec.getCharset().getValue() != 1)
            {
                int cs = CharsetResolver.detectCharset(outStream, ec);
                if (cs != 3)
                {
                    ec.getCharset().setValue(cs);
                }
            }
        }

        // Mode 0 writes the text as one element, tabs and newlines included.
        if (importMode == 0)
        {
            TraceException.trace();
            return addElement(destBody, new ElementText(outStream), true);
        }

        int startPos = 0;
        // In mode 2, "a\tb\nc" gives text a, a tab, text b, a copy of the run's para and char,
        // then text c; in mode 1 the newline becomes a line-break element instead. Only \n splits
        // the text; \r stays in it.
        while (startPos < outStream.length())
        {
            int idx = outStream.length();

            for (int i = startPos; i < idx; i++)
            {
                if (outStream.charAt(i) == '\n' || outStream.charAt(i) == '\t')
                {
                    idx = i;
                    break;
                }
            }

            // the text up to the tab, line break or end of string
            if (idx > startPos)
            {
                destBody = addElement(destBody, new ElementText(outStream.substring(startPos, idx)), true);
                startPos = idx;
            }

            if (idx < outStream.length())
            {
                if (outStream.charAt(idx) == '\t')
                {
                    destBody = addElement(destBody, new ElementTab(), true);
                }
                else if (importMode == 1)
                {
                    TraceException.trace();

                    destBody = addElement(destBody, new ElementEoln(1), true);
                }
                else
                {
                    destBody = addElement(addElement(destBody, currentRun().para().dup(false), true), currentRun().getChar().dup(false), true);
                }

                startPos++;
            }
        }

        return destBody;
    }

    private DataSourceNode currentNode()
    {
        return nodes[nodes.length - 1];
    }

    /**
     * Each push or pop builds a new array instead of changing the old one, so an array already
     * passed to a datasource call keeps the stack as it was then.
     */
    private void pushNode(DataSourceNode newRecord)
    {
        DataSourceNode[] newNodes = new DataSourceNode[nodes.length + 1];
        System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
        newNodes[newNodes.length - 1] = newRecord;
        nodes = newNodes;
    }

    private void popNode()
    {
        DataSourceNode[] newNodes = new DataSourceNode[nodes.length - 1];
        System.arraycopy(nodes, 0, newNodes, 0, newNodes.length);
        nodes = newNodes;
    }

    // Copies the source up to the matching end tag without processing it.
    private DocIterator processUntilEnd(
        BaseTag tag,
        DocIterator srcBody,
        boolean pp)
    {
        // Only tags of the same level end the skip; blocks at other levels are passed over.
        int level = tag.getLevel();

        ElementPara prevPara = currentRun().para();
        ElementChar prevChar = currentRun().getChar();

        // cellsBody, a copy of the output stack, receives copies of the skipped elements so the
        // table structure they pass through is known; closeBody then realigns body with it.
        ElementStack cellsBody = body.copy();

        while (srcBody.hasNext())
        {
            Element e = (Element) srcBody.next();

            BaseTag t = e instanceof BaseTag ? (BaseTag) e : null;
            if (e instanceof TaggedElement)
            {
                t = ((TaggedElement) e).getTag();
            }

            if (t == null)
            {
                switch (e.getType())
                {
                    case 3:
                        // The last para and char skipped are what closeBody restores.
                        prevChar = (ElementChar) e;
                        break;

                    case 6:
                        prevPara = (ElementPara) e;
                        break;

                    default:
                        break;
                }

                if (e instanceof ElementCell)
                {
                    cellsBody.addElement(copyCell(e));
                    continue;
                }

                cellsBody.addElement(e.dup(false));
                continue;
            }

            switch (t.getXmlType())
            {
                // A type 1 tag at this level ends the skip and pushes a state for it.
                case 1:
                    if (t.getLevel() != level)
                        continue;

                    pushTag(t, false);
                    closeBody(cellsBody, srcBody, prevPara, prevChar, pp);
                    return srcBody;

                // An end of type 2 or 3 at this level ends the skip; the end tag is consumed.
                case 2:
                case 3:
                    if (t.getLevel() != level)
                        continue;

                    closeBody(cellsBody, srcBody, prevPara, prevChar, pp);
                    return srcBody;

                default:
                    continue;
            }
        }

        AssertException._assert(false);

        return srcBody;
    }

    // Copies the source up to the next case or end of switch at this level, without processing it.
    private BaseTag processUntilTag(
        BaseTag tag,
        DocIterator srcBody,
        boolean pp)
    {
        // Tracks the same things as processUntilEnd, but stops at a case or end switch of this
        // level.
        int level = tag.getLevel();

        ElementPara prevPara = currentRun().para();
        ElementChar prevChar = currentRun().getChar();

        ElementStack cellsBody = body.copy();

        while (srcBody.hasNext())
        {
            Element e = (Element) srcBody.next();

            BaseTag t = e instanceof BaseTag ? (BaseTag) e : null;
            if (e instanceof TaggedElement)
            {
                t = ((TaggedElement) e).getTag();
            }

            if (t == null)
            {
                switch (e.getType())
                {
                    case 3:
                        prevChar = (ElementChar) e;
                        break;

                    case 6:
                        prevPara = (ElementPara) e;
                        break;

                    default:
                        break;
                }

                if (e instanceof ElementCell)
                {
                    cellsBody.addElement(copyCell(e));
                    continue;
                }

                cellsBody.addElement(e.dup(false));
                continue;
            }

            switch (t.getXmlType())
            {
                // Types 22 and 23 at this level end the scan and are returned, already consumed.
                case 22:
                    if (t.getLevel() != level)
                        continue;
                    closeBody(cellsBody, srcBody, prevPara, prevChar, pp);
                    return t;
                case 23:
                    if (t.getLevel() != level)
                        continue;
                    closeBody(cellsBody, srcBody, prevPara, prevChar, pp);
                    return t;
                default:
                    continue;
            }
        }

        AssertException._assert(false);

        return null;
    }

    /**
     * Realigns the output after a skip or loop iteration: the output table stack is brought to the
     * depth of cellsBody, then the last output element is patched so the next source element
     * starts on valid ground. previous tells whether a para pair was dropped before.
     */
    private void closeBody(ElementStack cellsBody, DocIterator iter, ElementPara prevPara, ElementChar prevChar, boolean previous)
    {
        cellsBody.resetAll();
        syncRows(body, cellsBody, iter);

        if (!iter.hasNext())
            return;

        Element toUpdate = body.currentElement();
        if (toUpdate == null)
            return;

        Element nextItem = iter.peekElement();
        AssertException._assert(toUpdate.getType() != 16);

        // After a table, unless the next source element is a table, type 19 or a para, a para and
        // char copy is added so content does not follow the table directly.
        if (toUpdate.getType() == 15
                && nextItem.getType() != 15
                && nextItem.getType() != 19
                && nextItem.getType() != 6)
        {
            // Ended after a table, so add a para and char pair.
            addElement(iter, prevPara.dup(true), false);
            addElement(iter, prevChar.dup(true), false);
        }

        // Only an empty para and char were added, remove them.
        if (!previous && toUpdate.getType() == 3 && body.getEmptyState() == 1 && body.currentList().size() == 2)
        {
            AssertException._assert(((Element) body.currentList().getFirst()).getType() == 6);
            body.currentList().clear();

            toUpdate = body.currentElement();
            AssertException._assert(toUpdate.getType() == 2);
        }

        // A cell takes props from cellsBody's cell; a one-cell row also its row props, and a
        // one-row table also its table props. A para and char follow unless the next source
        // element is a para.
        if (toUpdate.getType() == 2)
        {
            ((ElementCell) toUpdate).assign(cellsBody.currentCell(), false, false);

            if (body.currentRow().getNumCells() == 1)
            {
                body.currentRow().assign(cellsBody.currentRow(), false, false);

                if (body.currentTable().getNumRows() == 1)
                {
                    body.currentTable().assign(cellsBody.currentTable(), false);
                }
            }

            if (nextItem.getType() != 6)
            {
                addElement(iter, prevPara.dup(true), false);
                addElement(iter, prevChar.dup(true), false);
                toUpdate = body.currentElement();
            }
        }

        // Finally the char in force is set back to prevChar: a different trailing char gets a copy
        // after it, and in a list containing a para a copy is added if the run's char changed.
        if (toUpdate instanceof ElementChar)
        {
            if (!toUpdate.equals(prevChar))
            {
                addElement(iter, prevChar.dup(false), false);
            }
        }
        else if (toUpdate.getType() != 6 && toUpdate.getType() != 15 && !currentRun().getChar().equals(prevChar))
        {
            ListIterator li = body.currentList().listIterator();
            while (li.hasNext())
            {
                if (((Element) li.next()).getType() == 6)
                {
                    addElement(iter, prevChar.dup(false), false);
                    break;
                }
            }
        }
    }

    // Brings dest back to the table depth of source, re-entering the tables it still shares with source.
    private void syncRows(ElementStack dest, ElementStack source, DocIterator iter)
    {
        // Deeper output tables are closed first, then shallower ones are re-entered while the last
        // output element is that level's table, or a table followed by a para and char which are
        // removed, and its last row equals the source row at that depth. Re-entering adds a row
        // copy and a copy of that row's first cell.
        trimTo(dest, source.depth());

        while (dest.depth() < source.depth())
        {
            Element e = dest.currentElement();
            if (e.getType() != 15)
            {
                LinkedList elemList = dest.currentList();
                if (e.getType() != 3
                        || elemList.size() < 3
                        || ((Element) elemList.get(elemList.size() - 2)).getType() != 6)
                {
                    break;
                }

                e = (Element) elemList.get(elemList.size() - 3);
                if (e.getType() != 15)
                {
                    break;
                }
                dest.removeLastElement();
                dest.removeLastElement();
            }

            ElementTable t2 = (ElementTable) e;
            ElementRow r = t2.getLastRow();

            if (!source.rowAt(dest.depth()).equals(r))
            {
                break;
            }
            dest.pushTable(t2);
            dest.addElement(r.dup(false));
            dest.addElement(copyCell(r.getCell(0)));
            TraceException.traceIf(dest.currentElement().getType() == 15);
        }

        // Levels that could not be re-entered are rebuilt from the iterator.
        copyPending(dest, source, iter);
    }

    // Adds copies of the tables, rows and cells the iterator is in, down to the depth of source.
    private void copyPending(ElementStack dest, ElementStack source, DocIterator iter)
    {
        while (dest.depth() < source.depth())
        {
            int depth = dest.depth();
            dest.addElement(iter.tableAt(depth).dup(false));
            dest.addElement(iter.rowAt(depth).dup(false));

            ElementCell currCell = iter.cellAt(depth);
            dest.addElement(copyCell(currCell));

            LinkedList elemList = currCell.getBody();
            ListIterator li = elemList.listIterator(elemList.size());
            ElementChar prevCharT = null;
            // The cell body is walked backwards, remembering the last char seen; the first para
            // found, the cell's last one, is added with that char, and restarting the iterator at
            // index 0 ends the walk.
            while (li.hasPrevious())
            {
                Element e = (Element) li.previous();
                switch (e.getType())
                {
                    case 3:
                        prevCharT = (ElementChar) e;
                        continue;

                    case 6:
                        dest.addElement(e.dup(true));
                        AssertException._assert(prevCharT != null);
                        if (prevCharT != null)
                        {
                            dest.addElement(prevCharT.dup(true));
                        }

                        li = elemList.listIterator();
                        continue;

                    default:
                        continue;
                }
            }
        }
    }

    /**
     * Closes output tables until the stack is at depth. The last cell is deleted if it holds two
     * elements or fewer, an empty last row is deleted, and otherwise in multi-row tables the row
     * records the width and number of columns it leaves unfilled. A table left with no rows is
     * removed from its list.
     */
    private void trimTo(ElementStack b, int depth)
    {
        while (b.depth() > depth)
        {
            ElementTable lastTable = b.currentTable();
            if (lastTable == null)
                return;

            ElementRow lastRow = lastTable.getLastRow();

            if (lastRow.getLastCell().getBody().size() <= 2)
            {
                lastRow.deleteCells(lastRow.getNumCells() - 1, 1);
            }

            if (lastRow.getNumCells() == 0)
            {
                lastTable.deleteRows(lastTable.getNumRows() - 1, 1);
            }
            else if (lastTable.getNumRows() > 1)
            {
                int orig = 0;
                for (int i = 0; i < lastRow.getNumCells(); i++)
                    orig += lastRow.getCell(i).getProps().getWidthTwips();

                // Table 6000 twips wide with three 2000-twip columns and last-row cells totalling
                // 3000: twips after is 3000; the walk uses 2000 (1000 left), then 2000 (-1000
                // left), so 2 columns are counted and cells after is 1.
                lastRow.getProps().setTwipsAfter(lastTable.getProps().getWidthTwips() - orig);

                int[] newCellArray = lastTable.getProps().getCellWidths();

                int amtRem = orig;
                int cellsAfter = 0;

                for (int cell = 0; cell < newCellArray.length && amtRem > 0; cell++)
                {
                    amtRem -= newCellArray[cell];
                    cellsAfter++;
                }

                lastRow.getProps().setCellsAfter(newCellArray.length - cellsAfter);
            }

            b.popLevel();

            if (lastTable.getNumRows() == 0)
            {
                LinkedList al = b.currentList();
                if (((Element) al.getLast()).getType() == 15)
                    al.removeLast();
            }
        }
    }

    /**
     * False at the end of the source; otherwise whether dropParaPair removed a pair ahead of the
     * next element.
     */
    private boolean checkPendingPara(DocIterator g)
    {
        if (!g.hasNext())
            return false;

        return dropParaPair(g, g.peekElement());
    }

    // Drops a trailing para/char pair if the next element starts a new line on its own.
    private boolean dropParaPair(DocIterator g, Element e)
    {
        // Only next elements of types 2, 6, 15, 16 and 19 count, among them cells, paragraphs and
        // tables.
        switch (e.getType())
        {
            case 2:
            case 6:
            case 15:
            case 16:
            case 19:
            {
                LinkedList list = body.currentList();
                if (list != null && list.size() >= 2 && ((Element) list.getLast()).getType() == 3
                        && ((Element) list.get(list.size() - 2)).getType() == 6)
                {
                    // In a table, a para and char that make up the whole list stay unless a para
                    // comes next, so the cell is not left empty.
                    if (g.stackSize() > 1 && list.size() == 2 && e.getType() != 6)
                    {
                        return false;
                    }

                    body.removeLastElement();
                    body.removeLastElement();
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Case-insensitive check against formats.
     */
    private static boolean isFormat(String ext)
    {
        String extL = ext.toLowerCase();
        for (int i = 0; i < formats.length; i++)
        {
            if (extL.equals(formats[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads the image fully, registers it in the settings and returns a picture element. A picture
     * attached to the tag in the template is copied with its settings and only gets the new image;
     * otherwise a fresh picture is sized from width=/height= or from pixels at the image's DPI,
     * and the tag attributes set size mode, wrap, alignment and position.
     */
    private ElementPict buildPict(
            InputStream node,
            BaseTag tag,
            int imageTypeBase
    )
            throws DataSourceException, IOException
    {
        byte[] imageData = StreamReader.readFully(node);

        ImageInfo info = ImageHandler.readBitmapHeader(imageData, imageTypeBase, defaultDpi, defaultDpi);
        Map attrs = null;
        ElementPict newPict;
        boolean isFresh;

        // A picture in the template is reused with its settings.
        if (tag != null && tag.getData() instanceof ElementPict)
        {
            newPict = new ElementPict((ElementPict) tag.getData());
            newPict.setTag(tag);
            newPict.setPopulated(true);

            isFresh = false;
        }
        else
        {
            newPict = new ElementPict();
            if (tag != null)
                attrs = tag.getAttributes();

            isFresh = true;
        }

        newPict.setCreatedFromTag(true);
        newPict.setImageIndex(settings.addPicture(null, info.getFormat(), imageData));
        newPict.setBitmapType(info.getFormat());
        newPict.setPixelWidth(info.getSizeX());
        newPict.setPixelHeight(info.getSizeY());

        // A DPI of -1 from the header falls back to defaultDpi; 192×96 pixels at 96 dpi give
        // 2880×1440 (1440 per inch).
        int dpix = info.getDpiX() == -1 ? defaultDpi : info.getDpiX();
        int dpiy = info.getDpiY() == -1 ? defaultDpi : info.getDpiY();
        newPict.setNum(settings.nextPicNum());
        newPict.setLegit();

        if (isFresh)
        {
            if (attrs != null && attrs.containsKey("width"))
                newPict.setDisplayWidth(Integer.parseInt((String) attrs.get("width")));
            else
                newPict.setDisplayWidth(newPict.getPixelWidth() * 1440 / dpix);

            if (attrs != null && attrs.containsKey("height"))
                newPict.setDisplayHeight(Integer.parseInt((String) attrs.get("height")));
            else
                newPict.setDisplayHeight(newPict.getPixelHeight() * 1440 / dpiy);
        }

        if (attrs != null)
        {
            String s = (String) attrs.get("image-size");
            // image-size specified keeps the sizes; specified-width derives height from width by
            // the pixel aspect ratio (400×300 pixels at width 2880 give 2160); fill-width leaves
            // them; any other value resets both to natural size.
            if (s != null && !s.equals("specified"))
            {
                if (s.equals("specified-width"))
                {
                    // keep the aspect ratio for the given width
                    newPict.setDisplayHeight(newPict.getPixelHeight() * newPict.getDisplayWidth() / newPict.getPixelWidth());
                }
                else if (!s.equals("fill-width"))
                {
                    newPict.setDisplayWidth(newPict.getPixelWidth() * 1440 / dpix);
                    newPict.setDisplayHeight(newPict.getPixelHeight() * 1440 / dpiy);
                }
            }

            // wrap FRONT puts the picture in front (z-level 1) and BEHIND behind (-1), both with
            // wrap 3; SQUARE sets wrap 2; other values leave the wrap.
            if (attrs.containsKey("wrap"))
            {
                if (attrs.get("wrap").equals("FRONT"))
                {
                    newPict.setZlevel(1);
                    newPict.setWrap(3);
                }
                else if (attrs.get("wrap").equals("BEHIND"))
                {
                    newPict.setZlevel(-1);
                    newPict.setWrap(3);
                }
                else if (attrs.get("wrap").equals("SQUARE"))
                {
                    newPict.setWrap(2);
                }
            }

            // horz-align and vert-align map to single-letter codes, and horz-position and
            // vert-position to position codes; unknown names change nothing.
            if (attrs.containsKey("horz-align"))
            {
                s = (String) attrs.get("horz-align");
                if (s.equals("left"))
                    newPict.setAlignHorizontal('l');
                else if (s.equals("center"))
                    newPict.setAlignHorizontal('c');
                else if (s.equals("right"))
                    newPict.setAlignHorizontal('r');
            }
            if (attrs.containsKey("vert-align"))
            {
                s = (String) attrs.get("vert-align");
                if (s.equals("top"))
                    newPict.setAlignVertical('t');
                else if (s.equals("center"))
                    newPict.setAlignVertical('c');
                else if (s.equals("bottom"))
                    newPict.setAlignVertical('b');
            }

            if (attrs.containsKey("horz-position"))
            {
                s = (String) attrs.get("horz-position");
                if (s.equals("column"))
                    newPict.setPosFromX(2);
                else if (s.equals("inline"))
                    newPict.setPosFromX(-1);
                else if (s.equals("margin"))
                    newPict.setPosFromX(0);
                else if (s.equals("page"))
                    newPict.setPosFromX(1);
            }
            if (attrs.containsKey("vert-position"))
            {
                s = (String) attrs.get("vert-position");
                if (s.equals("inline"))
                    newPict.setPosFromY(-1);
                else if (s.equals("line"))
                    newPict.setPosFromY(5);
                else if (s.equals("margin"))
                    newPict.setPosFromY(0);
                else if (s.equals("page"))
                    newPict.setPosFromY(1);
                else if (s.equals("para"))
                    newPict.setPosFromY(4);
            }
        }

        return newPict;
    }

    /**
     * Imports a template into the destination body.
     * @param trimMode 0 = keep all, 1 = trim leading blank lines, 2 = inline (trim leading and trailing).
     */
    private DocIterator processRtfInclude(
            DocIterator destBody,
            String filename,
            InputStream strm,
            int trimMode,
            String breakPos,
            String encoding
    )
        throws DataSourceException, IOException, TagException, BeanProviderException
    {
        if (log.isDebugEnabled() && filename != null)
        {
            log.debug("Importing template " + filename);
        }

        // The last output char before the import; a matching leading char of the imported body is
        // trimmed against it.
        ElementChar prevChar = lastChar();
        SubDocument import2;

        try
        {
            // The template is loaded against the destination settings and current output list,
            // then localized; a parse failure becomes TagException 6.
            import2 = ((ProcessReport) api).loadTemplate(strm, 0, settings, body.currentList(), encoding);
            import2.applyLocale(locale);
        }
        catch (TemplateParseException ex)
        {
            log.warn("processRtfInclude", ex);
            throw new TagException(6, ex.getMessage(), filename);
        }

        if (log.isDebugEnabled() && filename != null)
        {
            log.debug("Processing template " + filename);
        }

        try
        {
            // Import markers are written only for named files; UDT doclets and out streams have
            // none.
            if (filename != null)
            {
                ElementImportStart importStart = new ElementImportStart(filename);
                position.pushImportStack(importStart);
                body.addElement(importStart);
            }

            ElementSection origSection = currentSection;

            // break= before-page, after-page or both-page adds section breaks before and/or after
            // the imported content.
            boolean atPageStart = breakPos != null && (breakPos.equals("before-page") || breakPos.equals("both-page"));
            boolean atPageEnd = breakPos != null && (breakPos.equals("after-page") || breakPos.equals("both-page"));

            ElementSection sectionToAdd = null;
            if (atPageStart)
            {
                // The page-break section copies the imported document's section and is visited
                // like a template element, so addElement makes it current.
                sectionToAdd = new ElementSection(import2.getHeader().getSection(), true);
                sectionToAdd.setPageBreak(1);

                LinkedList al = new LinkedList();
                visit(sectionToAdd, new DocIterator(al), 0);
                for (DocIterator g = new DocIterator(al, sectionToAdd);
                        g != null && g.hasNext();
                        g = visit((Element) g.next(), g, 0))
                {
                }
            }

            // Headers of the imported section, other than the first, take over the current ones.
            boolean[] headerCopied = new boolean[8];
            if (!atPageStart)
            {
                ElementSection newSect = null;
                for (Element e : (LinkedList<Element>) import2.getBody())
                {
                    if (e instanceof ElementSection)
                    {
                        newSect = (ElementSection) e;
                        break;
                    }
                }

                // For the import's first section, each header slot not marked first takes the
                // current section's header when appendHeaders is set, and stops inheriting either
                // way; headerCopied records which slots were copied.
                if (newSect != null)
                {
                    for (int i = 0; i < 8; i++)
                    {
                        HeaderFooter oldHeader = newSect.getHeader(i);

                        if (!oldHeader.isFirst())
                        {
                            if (appendHeaders)
                            {
                                headerCopied[i] = true;
                                oldHeader.copyFrom(this.currentSection.getHeader(i));
                            }

                            oldHeader.setInherited(false);
                        }
                    }
                }
            }

            // trim blank lines at the start (and, if inline, the end)
            if (trimMode != 0)
            {
                // Leading paras and unknown elements are removed; a leading char equal to the last
                // output char, or followed by a char or para, is removed too. trimMode 1 stops
                // after the first such char, trimMode 2 keeps trimming. At least one element
                // always remains.
                LinkedList la = import2.getBody();
                while (la.size() > 1)
                {
                    Element e = (Element) la.getFirst();

                    if (e instanceof ElementPara || e instanceof ElementUnknown)
                    {
                        la.removeFirst();
                        continue;
                    }

                    if (!(e instanceof ElementChar))
                        break;

                    if (e.equals(prevChar))
                    {
                        la.removeFirst();

                        if (trimMode != 1)
                            continue;
                    }
                    else
                    {
                        Element e2 = (Element) la.get(1);
                        if (e2 instanceof ElementChar || e2 instanceof ElementPara)
                        {
                            TraceException.traceIf(e2 instanceof ElementChar);

                            la.removeFirst();
                            if (trimMode != 1)
                                continue;
                        }
                    }

                    break;
                }

                // Inline imports also lose trailing paras and chars, except for template version
                // 3.
                if (trimMode == 2 && import2.getHeader().getTemplateVersion() != 3)
                {
                    while (la.size() > 1)
                    {
                        Element e = (Element) la.getLast();
                        if (!(e instanceof ElementChar) && !(e instanceof ElementPara))
                        {
                            break;
                        }

                        la.removeLast();
                    }
                }
            }

            for (Iterator i = import2.getHeader().getHyperlinkEntries(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();
                settings.registerHyperlink(new ElementLink((String) e.getKey(), 0));
            }

            // Imported picture indexes are offset by the count before copying: with 5 pictures in
            // the destination, the import's picture 0 becomes 5.
            int pictBase = settings.getPictCount();

            for (int i = 0; i < import2.getHeader().getPictCount(); i++)
            {
                settings.addPictureCopy(import2.getHeader().getPict(i));
            }

            mergeFonts(import2.getHeader());

            // Lists are registered first because styles and paragraphs need the new list-index
            // numbers.
            Map updatedLists = remapLists(import2.getHeader());

            Map updatedStyles = remapStyles(import2.getHeader(), updatedLists);

            Style defStyle = import2.getHeader().findDefaultStyle(1);
            if (defStyle != null)
            {
                String newN = (String) updatedStyles.get(defStyle.getName());
                if (newN != null)
                    settings.findStyleByName(newN).setUsed(true);
            }

            // Marks the destination fonts named in the imported header's five character font slots
            // as used.
            registerFontAt(import2, 0);
            registerFontAt(import2, 2);
            registerFontAt(import2, 1);
            registerFontAt(import2, 3);
            registerFontAt(import2, 4);

            // The import gets its own run starting from the current para and char, so tags opened
            // inside it must close inside it.
            pushRun(true);

            List importInfos2 = null;
            // Infos collected inside the import are gathered separately and attached as children
            // of the import's own entry.
            if (importInfos != null)
            {
                importInfos2 = importInfos;
                importInfos = new ArrayList();
            }

            int level = 0;
            int currHeader = -1;

            // Renumber tags, styles, lists and pictures of the imported document.
            DocIterator g1 = new DocIterator(import2.getBody(), sectionToAdd);
            while (g1.hasNext())
            {
                Element e = (Element) g1.next();
                BaseTag t = e instanceof BaseTag ? (BaseTag) e : null;
                if (e instanceof TaggedElement)
                {
                    t = ((TaggedElement) e).getTag();
                }
                // Imported tag levels are raised by childDepth so they nest under pass-through
                // blocks open around the import.
                if (t != null)
                    t.setLevel(t.getLevel() + childDepth);

                switch (e.getType())
                {
                    case 3:
                    {
                        ElementChar ec = (ElementChar) e;
                        FontInfo font2 = settings.findFontByName(ec.getFont(3).getValue());
                        if (font2 != null)
                        {
                            font2.setBothUsed(true);
                        }
                        continue;
                    }

                    case 6:
                    {
                        ((ElementPara) e).getProps().setHeader(settings);
                        String newN2 = (String) updatedStyles.get(((ElementPara) e).getProps().getStyle());
                        if (newN2 != null)
                        {
                            ((ElementPara) e).getProps().setStyle(newN2);
                            settings.findStyleByName(newN2).setUsed(true);
                        }
                        Integer newN1 = (Integer) updatedLists.get(new Integer(((ElementPara) e).getListIndex().getValue()));
                        if (newN1 != null)
                            ((ElementPara) e).getListIndex().setValue(newN1.intValue());

                        continue;
                    }

                    case 7:
                        // Pictures in copied headers are already registered.
                        if (level == 1 && currHeader != -1 && headerCopied[currHeader])
                        {
                            continue;
                        }
                        ((ElementPict) e).setImageIndex(((ElementPict) e).getImageIndex() + pictBase);
                        continue;

                    case 20:
                        level++;
                        continue;

                    case 21:
                        currHeader = ((ElementHeader) e).getHeaderInd();
                        continue;

                    case 22:
                        currHeader = -1;
                        continue;

                    default:
                        continue;
                }
            }

            boolean paraSeen = false;

            DocIterator d = new DocIterator(import2.getBody());
            while (d != null && d.hasNext())
            {
                Element e = (Element) d.next();

                // Type 10 elements and sheets of the import are not output.
                if (e.getType() == 10 || e instanceof ElementSheet)
                    continue;

                // skip empty tables including their nested tables
                if (e instanceof ElementTable && ((ElementTable) e).getNumRows() == 0)
                {
                    int nested = 1;
                    while (nested > 0 && d.hasNext())
                    {
                        Element e2 = (Element) d.next();
                        if (e2 instanceof ElementTable)
                        {
                            nested++;
                        }
                        else if (e2 instanceof ElementTableEnd)
                        {
                            nested--;
                        }
                    }
                    continue;
                }

                // Each remaining element is visited like template content, so tags inside the
                // import are processed with the current nodes.
                d = visit(e, d, 0);
                if (e instanceof ElementPara)
                {
                    paraSeen = true;
                }
            }

            // After the import a section break returns to the original section when break= asks
            // for one, or when a word-processor template changed the column count.
            ElementSection endSection = null;
            if (atPageEnd)
            {
                endSection = (ElementSection) origSection.dup(false);
                endSection.setPageBreak(1);
            }

            if (endSection == null && import2.getHeader().isWordProcessorTemplate() && this.currentSection.getNumColumns() != origSection.getNumColumns())
            {
                ((ElementSection) origSection.dup(false)).adjustForImport(import2.getHeader().getSection());
                endSection = (ElementSection) origSection.dup(false);
                endSection.removeAllHeaders();
            }

            if (endSection != null)
            {
                LinkedList al = new LinkedList();
                // Without any para in the import, one is built from the run's para so the section
                // has content before it.
                if (!paraSeen)
                {
                    // Need a para and char for this section.
                    ElementPara p5 = new ElementPara(currentRun().para(), true);

                    visit(p5, new DocIterator(al), 0);
                    visit(new ElementChar(p5), new DocIterator(al), 0);
                }

                visit(endSection, new DocIterator(al), 0);
                for (DocIterator g = new DocIterator(al, endSection);
                        g != null && g.hasNext();
                        g = visit((Element) g.next(), g, 0))
                {
                }
            }

            // The collected infos are attached to the last entry of the outer list, the one made
            // for this import.
            if (importInfos2 != null)
            {
                ((ImportInfo) importInfos2.get(importInfos2.size() - 1)).addChildren(importInfos);
                importInfos = importInfos2;
            }

            if (log.isDebugEnabled() && filename != null)
            {
                log.debug("Completed template " + filename);
            }

            // popRun throws if the imported content left a tag open.
            popRun();

            if (filename != null)
            {
                body.addElement(new ElementImportEnd());
                position.popImportStack();
            }

            return destBody;
        }
        catch (TagException te)
        {
            log.warn("processRtfInclude", te);
            // The import's file name is attached to errors raised inside it.
            if (filename != null)
                te.setParaText(filename);
            throw te;
        }
    }

    /**
     * Newest char in the current output list, or null when there is none or no list.
     */
    private ElementChar lastChar()
    {
        ElementChar c = null;

        LinkedList list = body.currentList();
        if (list == null)
            return null;

        for (int i = list.size() - 1; i >= 0; i--)
        {
            if (list.get(i) instanceof ElementChar)
            {
                return (ElementChar) list.get(i);
            }
        }
        return c;
    }

    /**
     * Marks the destination font named in slot pos of the imported header's character props as
     * used; names the destination does not know are ignored.
     */
    private void registerFontAt(SubDocument h, int pos)
    {
        String fontName = h.getHeader().getCharProps().getFont(pos).getValue();
        if (fontName == null)
            return;

        FontInfo fd = settings.findFontByName(fontName);
        if (fd == null)
            return;

        fd.setBothUsed(true);
    }

    /**
     * Registers each imported list definition and list index with the destination, renumbering
     * clashing ids. List ids are fixed in the index entries before they are registered. Returns
     * only the list-index numbers that changed, old to new; unchanged ones are absent.
     */
    private Map remapLists(DocumentSettings newHeader)
    {
        Map updatedLists = new HashMap();
        for (Iterator it = newHeader.getSortedLists().iterator(); it.hasNext(); )
        {
            ListDefinition l1 = (ListDefinition) it.next();
            int old = l1.getId();
            int newn = settings.registerList(l1, true);
            if (old != newn)
                updatedLists.put(new Integer(old), new Integer(newn));
        }

        Map updatedListIndexes = new HashMap();
        for (Iterator it = newHeader.getSortedListIndexes().iterator(); it.hasNext(); )
        {
            ListIndexEntry b = (ListIndexEntry) it.next();
            Integer newN = (Integer) updatedLists.get(new Integer(b.getId()));
            if (newN != null)
                b.setId(newN.intValue());

            int old = b.getIndex();
            int newn = settings.registerListIndex(b, true);
            if (old != newn)
                updatedListIndexes.put(new Integer(old), new Integer(newn));
        }
        return updatedListIndexes;
    }

    /**
     * Imported styles matched by style id map to the existing style's id, so paragraphs using them
     * are marked used; unmatched styles get their list index remapped, are added, and map to the
     * name addStyle returns.
     */
    private Map remapStyles(DocumentSettings newHeader, Map updatedLists)
    {
        Map updatedStyles = new HashMap();

        for (Iterator it = newHeader.getSortedStyles().iterator(); it.hasNext(); )
        {
            Style d1 = (Style) it.next();
            boolean found = false;
            for (Iterator iter = settings.getSortedStyles().iterator(); iter.hasNext(); )
            {
                Style d2 = (Style) iter.next();
                if (d2.getStyleId().equals(d1.getStyleId()))
                {
                    if (d2.getNum() != d1.getNum())
                        updatedStyles.put(d1.getStyleId(), d2.getStyleId());
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                Integer newN = (Integer) updatedLists.get(new Integer(d1.getParaProps().getListIndex().getValue()));
                if (newN != null)
                    d1.getParaProps().getListIndex().setValue(newN.intValue());
                updatedStyles.put(d1.getStyleId(), settings.addStyle(d1));
            }
        }
        return updatedStyles;
    }

    /**
     * Fonts equal to a destination font merge their usage into it; the others are added.
     */
    private void mergeFonts(DocumentSettings newHeader)
    {
        for (Iterator it = newHeader.getFonts().iterator(); it.hasNext(); )
        {
            FontInfo d1 = (FontInfo) it.next();
            boolean found = false;
            for (Iterator iter = settings.getFonts().iterator(); iter.hasNext(); )
            {
                FontInfo d2 = (FontInfo) iter.next();
                if (d2.equals(d1))
                {
                    d2.mergeUsage(d1);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                settings.addFont(d1);
            }
        }
    }

    /**
     * Where to continue in a table after expanding a foreach inside it.
     */
    static class TableContinueData
    {
        /**
         * Source cell iterator positioned at the last cell consumed.
         */
        CellDataIterator iterator;
        /**
         * Source position just after the end foreach, or null when nothing remains there.
         */
        DocIterator docIter;
        /**
         * Output row and column reached; -1 before the first cell is placed, which expandRow
         * treats as the start.
         */
        int row;
        int col;

        TableContinueData(CellDataIterator iterator, DocIterator docIter, int row, int col)
        {
            this.iterator = iterator;
            this.docIter = docIter;
            this.row = row;
            this.col = col;
        }
    }

    /**
     * Iterates over the cells of the rectangle from the start to the end cell.
     */
    static class BlockCellDataIterator extends CellDataIterator
    {
        BlockCellDataIterator(TableCellData[][] datas, int startRow, int startCol, int endRow, int endCol)
        {
            super(datas, startRow, startCol, endRow, endCol);
        }

        /**
         * True before the first next() and until the end cell has been returned.
         */
        public boolean hasNext()
        {
            if (curRow == -1 && curCol == -1)
            {
                return true;
            }
            if (curRow == endRow && curCol == endCol)
            {
                return false;
            }
            if (curCol == endCol && curRow == endRow)
            {
                return false;
            }
            return true;
        }

        /**
         * Walks the rectangle's rows over columns startCol..endCol: after endCol it moves to the
         * next row at startCol. Block 0,1 to 1,2 yields 0,1, 0,2, 1,1, 1,2.
         */
        public Object next()
        {
            if (curRow == -1 && curCol == -1)
            {
                curRow = startRow;
                curCol = startCol;
                return datas[curRow][curCol];
            }
            if (hasNext() && (curRow != endRow || curCol != endCol))
            {
                if (curCol == endCol)
                {
                    curRow++;
                    curCol = startCol;
                    return datas[curRow][curCol];
                }
                curCol++;
                return datas[curRow][curCol];
            }
            throw new NoSuchElementException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        CellDataIterator copy()
        {
            CellDataIterator iterator = new BlockCellDataIterator(datas, startRow, startCol, endRow, endCol);
            iterator.curRow = curRow;
            iterator.curCol = curCol;
            return iterator;
        }
    }

    /**
     * Iterates over the cells row by row, from the start cell to the end cell.
     */
    static class StandardCellDataIterator extends CellDataIterator
    {
        StandardCellDataIterator(TableCellData[][] datas, int startRow, int startCol, int endRow, int endCol)
        {
            super(datas, startRow, startCol, endRow, endCol);
        }

        StandardCellDataIterator(TableCellData[][] datas)
        {
            super(datas);
        }

        /**
         * Stops after the end cell or after the last cell of the last row, whichever comes first.
         */
        public boolean hasNext()
        {
            if (curRow == -1 && curCol == -1)
            {
                return true;
            }
            if (curRow == endRow && curCol == endCol)
            {
                return false;
            }
            if (curCol == datas[curRow].length - 1 && curRow == datas.length - 1)
            {
                return false;
            }
            return true;
        }

        /**
         * Rows are walked in full: after a row's last cell it moves to column 0 of the next row,
         * so startCol only affects the first row. Starting at 1,2 in 3-column rows yields 1,2 then
         * 2,0.
         */
        public Object next()
        {
            if (curRow == -1 && curCol == -1)
            {
                curRow = startRow;
                curCol = startCol;
                return datas[curRow][curCol];
            }
            if (hasNext() && (curRow != endRow || curCol != endCol))
            {
                if (curCol == datas[curRow].length - 1)
                {
                    curRow++;
                    curCol = 0;
                    return datas[curRow][curCol];
                }
                curCol++;
                return datas[curRow][curCol];
            }
            throw new NoSuchElementException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        CellDataIterator copy()
        {
            CellDataIterator iterator = new StandardCellDataIterator(datas, startRow, startCol, endRow, endCol);
            iterator.curRow = curRow;
            iterator.curCol = curCol;
            return iterator;
        }
    }

    /**
     * Iterator over the TableCellData of a table. curRow/curCol are -1 before the first call to next().
     */
    abstract static class CellDataIterator implements Iterator
    {
        TableCellData[][] datas;
        int curRow;
        int curCol;
        int startRow;
        int endRow;
        int startCol;
        int endCol;

        CellDataIterator()
        {
        }

        /**
         * Covers the whole table; datas must have at least one row, since the end column is read
         * from the last row.
         */
        CellDataIterator(TableCellData[][] datas)
        {
            this.datas = datas;
            curCol = -1;
            curRow = -1;
            startCol = 0;
            startRow = 0;
            endRow = datas.length - 1;
            endCol = datas[endRow].length - 1;
        }

        CellDataIterator(TableCellData[][] datas, int startRow, int startCol, int endRow, int endCol)
        {
            this.datas = datas;
            curCol = -1;
            curRow = -1;
            this.startRow = startRow;
            this.endRow = endRow;
            this.startCol = startCol;
            this.endCol = endCol;
        }

        /**
         * Valid only after next() has been called, while curRow and curCol are not -1.
         */
        TableCellData current()
        {
            return datas[curRow][curCol];
        }

        /**
         * Returns to before the first cell; the padding loops use it to cycle through a region.
         */
        void reset()
        {
            curCol = -1;
            curRow = -1;
        }

        /**
         * A separate iterator at the same position.
         */
        abstract CellDataIterator copy();
    }

    /**
     * The position of a foreach or end foreach tag in a table.
     */
    private static class IterPos
    {
        int row;
        int col;
        BaseTag tag;

        public IterPos(int row, int col, BaseTag tag)
        {
            this.row = row;
            this.col = col;
            this.tag = tag;
        }
    }

    /**
     * A foreach and the end foreach that collectCells matched to it.
     */
    static class ForEachTagPair
    {
        IterPos start;
        IterPos end;

        ForEachTagPair(IterPos start, IterPos end)
        {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Holds the data in one cell in a foreach table: the cell, its elements, its location,
     * whether it holds a foreach or end foreach tag, and whether it has been copied yet.
     */
    static class TableCellData
    {
        ElementCell cell;
        LinkedList body;
        int row;
        int col;
        boolean hasForeach;
        boolean hasEndTag;
        boolean done;

        public TableCellData(ElementCell cell, LinkedList body, int row, int col, boolean hasForeach, boolean hasEndTag)
        {
            this.cell = cell;
            this.body = body;
            this.row = row;
            this.col = col;
            this.hasForeach = hasForeach;
            this.hasEndTag = hasEndTag;
            this.done = false;
        }
    }

    /**
     * collectCells result: the cell grid, the foreach pairs, and per-row skip flags from
     * deleteRow.
     */
    static class ForEachTableData
    {
        TableCellData[][] datas;
        LinkedList pairs;
        Boolean[] skipRows;

        ForEachTableData(TableCellData[][] datas, LinkedList pairs, Boolean[] skipRows)
        {
            this.datas = datas;
            this.pairs = pairs;
            this.skipRows = skipRows;
        }
    }

    /**
     * One open block on a run's stack.
     */
    private static class TagState
    {
        BaseTag tag;
        // When set, the tags inside this block are copied unprocessed.
        boolean passThrough;
        // Set between loop iterations, cleared by the next element added.
        boolean value;
        /**
         * restart="true" on a foreach; reported by isCached.
         */
        boolean restart;
        // Restarted list indexes, only when restarting list numbering.
        Map listRestarts;

        TagState(BaseTag tag, boolean passThrough)
        {
            this.tag = tag;
            this.passThrough = passThrough;
        }

        TagState(ForEachTag tag, boolean passThrough, boolean restart)
        {
            this.tag = tag;
            this.passThrough = passThrough;
            value = false;
            this.restart = restart;
            if (restart)
            {
                listRestarts = new HashMap();
            }
        }

        public BaseTag getTag()
        {
            return tag;
        }

        public boolean isPassThrough()
        {
            return passThrough;
        }

        public boolean getValue()
        {
            return value;
        }

        /**
         * Any change also clears the list-restart cache, so each loop iteration restarts its lists
         * afresh.
         */
        public void setValue(boolean value)
        {
            this.value = value;
            if (listRestarts != null)
            {
                listRestarts.clear();
            }
        }

        public boolean isCached()
        {
            return restart;
        }

        /**
         * Returns the restarted list index for index, asking settings once and reusing it until
         * setValue clears the cache. Only call when isCached() is true, since listRestarts is null
         * otherwise.
         */
        public int resolveIndex(DocumentSettings settings, int index)
        {
            Integer cached = (Integer) listRestarts.get(new Integer(index));
            if (cached != null)
            {
                return cached;
            }
            int newIndex = settings.restartListIndex(index);
            listRestarts.put(new Integer(index), new Integer(newIndex));
            return newIndex;
        }
    }

    /**
     * State of one content stream: last para and char, open tag states, pending text and link
     * state.
     */
    private static class StackRun
    {
        private ElementPara para = null;

        private ElementChar ec = null;

        private StringBuffer deleted = new StringBuffer();

        private StringBuffer text = new StringBuffer();

        private int length = 0;

        private ArrayList states = new ArrayList();

        private StackRun()
        {
        }

        public void push(TagState state)
        {
            states.add(state);
        }

        public void pop()
        {
            states.remove(states.size() - 1);
        }

        public TagState top()
        {
            return (TagState) states.get(states.size() - 1);
        }

        public boolean hasStates()
        {
            return states.size() > 0;
        }

        /** The last paragraph element added. */
        public ElementPara para()
        {
            return para;
        }

        public void setPara(ElementPara para)
        {
            this.para = para;
        }

        /** The character properties used in the last add. */
        public ElementChar getChar()
        {
            return ec;
        }

        public void setChar(ElementChar ec)
        {
            this.ec = ec;
        }

        /** The text of the current paragraph, collected for debug logging. */
        public String pendingDeleted()
        {
            return deleted.toString();
        }

        public void addDeleted(String value)
        {
            deleted.append(value);
        }

        public void clearDeleted()
        {
            deleted.delete(0, deleted.length());
        }

        /** The text pending to be added to destBody. */
        public String textValue()
        {
            return text.toString();
        }

        public void setText(String value)
        {
            // Appends rather than replaces; clearText empties it.
            text.append(value);
        }

        public void clearText()
        {
            text.delete(0, text.length());
        }

        /** Link state: 1 inside an output link, -1 for an empty link, else 0. */
        public int getLength()
        {
            return length;
        }

        public void setLength(int len)
        {
            length = len;
        }
    }

    // Marks the table entered by the source iterator.
    private class TableData
    {
    }

    /**
     * Bean with no overrides of its own, used by processOut when a recorder datasource meets an
     * unknown bean name.
     */
    private class FakeBean extends StatelessBeanProviderImpl
    {
    }
}
