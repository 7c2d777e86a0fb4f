/*
 * Implements the report engine's data source over a dom4j XML tree, where tag selects are XPath
 * with ${...} variables. Each constructor builds or adopts a document and usually calls init,
 * which reads engine properties and walks the tree to fill the shared namespace context that every
 * XPath built later is given. Tag callbacks on the inner Dom4jNode send their select through
 * resolve, which substitutes variables from the variable map, stored query or dataset paths, or
 * for-each cursors, splices list and filter conditions into predicates, and then evaluates the
 * result against the node. Query and switch tags store node paths in the queries map that later
 * resolve calls read, and Dom4jIterator walks a for-each selection in groups of step nodes. Most
 * callbacks catch DataSourceException, attach the tag, variables and active for-each and query
 * tags, and rethrow.
 */
package net.evsavo.datasource.dom4j;

import callback.ApproveSelectCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.SelectFilter;
import net.evsavo.datasource.SelectList;
import net.evsavo.datasource.recorder.RecorderDataSource;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.XPathException;
import org.dom4j.datatype.DatatypeDocumentFactory;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultAttribute;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultNamespace;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;
import org.xml.sax.SAXException;

/**
 * A data source over a dom4j XML document. The select statements are XPath.
 */
public class Dom4jDataSource implements DataSourceProvider {

    /**
     * Get the tag attributes for this data source.
     *
     * @return Array of attributes allowed.
     */
    @Override
    public TagAttributes[] getTagAttributes() {
        // The same table is handed to TagAttributes.validateTag in validateTag, so the attributes
        // reported here are the ones accepted there.
        return DataSourceTags.tagAttrs;
    }

    /**
     * Gathers the tag of each stored query for error reports; it returns null rather than an empty
     * array when no stored query has a tag.
     */
    private QueryTag[] queryTags() {
        List list = new ArrayList();
        // Only addQueryTag puts entries into queries, and each one is a Dom4jQuery, so the
        // unchecked cast holds.
        for (Dom4jQuery dom4jQuery : (Collection<Dom4jQuery>) queries.values())
            if (dom4jQuery.tag != null)
                list.add(dom4jQuery.tag);

        if (list.size() == 0)
            return null;
        return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
    }

    /**
     * Collects, for each node in the context chain, the tag of that node's current for-each
     * iterator. A null chain gives an empty array, but a chain with no iterator tags gives null.
     */
    private ForEachTag[] forEachTags(DataSourceNode[] nodes) {
        if (nodes == null)
            return new ForEachTag[0];

        List list = new ArrayList();

        for (int ii = 0; ii < nodes.length; ii++) {
            // A recorder wrapper is unwrapped to its underlying node first, so the cast is applied
            // to the wrapped node.
            Dom4jNode node = (Dom4jNode)((nodes[ii] instanceof RecorderDataSource.RecorderNode) ?
                    ((RecorderDataSource.RecorderNode)nodes[ii]).getDataSourceNode() : nodes[ii]);
            Dom4jNode.Dom4jIterator it = node.currentIterator;
            if ((it != null) && (it.getTag() != null))
                list.add(it.getTag());
        }

        if (list.size() == 0)
            return null;
        return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
    }

    /**
     * Validate the tag. If anything is wrong it throws an exception.
     *
     * @param tag Tag to test.
     * @throws TagException Exception containing tag or template and description.
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException {
        // The generic attribute check runs first; the rules below only add checks for particular
        // tag types.
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

		if (tag instanceof OutTag) {
			OutTag out = (OutTag)tag;
			// For example, an out tag with wrap and type='TEXT' is rejected with error 10.
			if (out.containsAttribute("wrap") && !out.getAttribute("type").equals("BITMAP"))
				throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);						
		}

        if (tag instanceof ChartTag) {
            // A chart tag cannot be checked without the chart provider, so a missing one gives
            // error 28 before the tag reaches applyTag.
            ChartRenderer chartProvider = ProcessReport.getChartProvider();
            if (chartProvider == null)
               throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);										
            
			chartProvider.applyTag((ChartTag)tag);
        }
    }

    /**
     * If the ApproveSelectCallback callback method is not set, this method will simply return. Otherwise it will be
     * called and passed the select string. If it does not throw an exception, the string it returns is set as the
     * tag's select. If an exception is thrown then the select will be rejected.
     *
     * @param tag   the tag being processed.
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        if (ApproveSelectCallback.approveMethod == null)
            return;
        //we need a way to mutate the select, so we use the setter/getter, not just the object.
        tag.setNode((String) ApproveSelectCallback.approveSelect(tag.getNode(), this, tag));
    }

    /**
     * Attaches the failing tag, the live variable map, the for-each tags of the node chain (none
     * when nodes is null) and the stored query tags to the exception, so the report error can show
     * the context of the failure.
     */
    private void setErrorContext(DataSourceException e, BaseTag tag, DataSourceNode[] nodes) {
        e.setProperties(tag, variables, ((nodes == null) ? null : forEachTags(nodes)), queryTags());
    }

    /**
     * The tree that every select ultimately runs against; init casts it to DefaultDocument to
     * reach the root element.
     */
    private Node document;
    /**
     * Maps a query or switch var name to its Dom4jQuery; filled by addQueryTag, cleared per name
     * by endSwitch, and read by resolveVar when a ${name} is not a map variable.
     */
    private Map queries = new HashMap();
    /**
     * Report parameters plus the vars written by out and set tags; setMap refills it, getMap hands
     * out this same map, and resolveVar looks names up here first.
     */
    private Map variables = new HashMap();
    /**
     * Maps a dataset name to its Dom4jDataset; resolveVar uses the dataset's select just like a
     * stored query path.
     */
    private Map datasets = new HashMap();
    /**
     * Created on the first getRootNode call; resolve reads rootNode.node as the context for
     * variable values, so getRootNode must run before any resolve that returns a variable's value.
     */
    private Dom4jNode rootNode = null;
    /**
     * 0 substitution, 1 parameters, 2 parameters always, as init reads them; resolve uses it to
     * decide whether and how string values are quoted.
     */
    private int paramMode = 1;
    /**
     * When true and paramMode is not 0, quotes that a select already puts around ${var} are
     * removed, because quoteValue adds its own.
     */
    private boolean smartQuote = true;
    /**
     * The prefix given to namespaces declared without a prefix; init may replace it from a
     * property, and collectNamespaces may replace it with a schema prefix.
     */
    private String defaultPrefix = "def";
    /**
     * Prefix bindings for every XPath built by the helper methods; collectNamespaces fills it and
     * SetNamespaces replaces it.
     */
    private SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext();

    /**
     * Used by valueToString for Date values outside mode 1; the Z is written as a literal after
     * the formatted time.
     */
    private static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Used by valueToString for Date values in mode 1, giving only the day.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Finds "order by" surrounded by runs of spaces, tabs or line breaks in any case; applySort
     * uses the end of the match as the start of the sort keys.
     */
    private static final Pattern orderByPattern = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE) ;

    /**
     * Formats numbers with all their decimal places.
     */
    private static DecimalFormat numberFormat;

    static {
        // The pattern is "0." followed by 324 '#', so numbers are never written in exponent form
        // and no decimal digits are rounded away; for example 1.5 formats as "1.5" and 2.0 as "2".
        StringBuffer sb = new StringBuffer("0.");
        // enough places for every decimal digit a double can have
        for (int ii = 0; ii < 324; ii++)
            sb.append('#');
        // The US locale makes the decimal separator '.', which XPath needs, whatever the JVM's
        // default locale is.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            numberFormat = (DecimalFormat) nf;
            numberFormat.applyPattern(sb.toString());
        } else {
            Checks.check();
            numberFormat = new DecimalFormat(sb.toString());
        }
    }

    // if no namespace given, use this.
    private static Map noPrefixes = new HashMap();

    private static Logger log = Logger.getLogger(Dom4jDataSource.class);

    /**
     * Every constructor that parses text gets a fresh reader, so reader settings never carry over
     * between documents.
     */
    private static SAXReader newReader() throws SAXException {
        SAXReader xmlReader = new SAXReader();
        // external entities are not read
        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return xmlReader;
    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     *
     * @param xmlData    XML document.
     * @param schemaFile Schema for the document passed in.
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(InputStream xmlData, InputStream schemaFile) throws DataConnectionException {
        // The schema is read first and loaded into a DatatypeDocumentFactory that the reader then
        // uses, so elements and attributes of the data document carry typed data that nodeValue
        // and normalise later turn into numbers, dates and so on.
        if (log.isDebugEnabled()) log.debug("Dom4jDataSource(InputStream xmlData, InputStream schemaFile)");
        Map prefixes = new HashMap();
        try {
            // read the schema and use it for the data types of the document
            SAXReader xmlReader = newReader();
            Document schema = xmlReader.read(schemaFile);
            DatatypeDocumentFactory df = (DatatypeDocumentFactory) DatatypeDocumentFactory.getInstance();
            df.loadSchema(schema);
            xmlReader.setDocumentFactory(df);

            document = xmlReader.read(new BufferedInputStream(xmlData));

            //get all the prefixes from the schema
            for (Object xo : schema.selectNodes("//namespace::*[name() != 'xml'][not(../../namespace::*=.)]")) {
                // Only namespace nodes count; the select leaves out the xml namespace and any
                // namespace whose value also appears on the parent element, so each declaration is
                // met where it is made.
                if (!(xo instanceof DefaultNamespace))
                	continue;
                DefaultNamespace ns = (DefaultNamespace) xo;
                // Prefixed namespaces other than xs are kept as URI to prefix; for example
                // xmlns:inv="urn:x" records urn:x to inv, and collectNamespaces then binds urn:x
                // to inv whatever prefix the data document uses.
                if ((ns.getPrefix() != null) && (ns.getPrefix().length() != 0) && (!ns.getPrefix().equals("xs")))
                    prefixes.put(ns.getURI(), ns.getPrefix());
            }

            // init must come after document is set, because it walks the document's root element.
            init(prefixes);
        } catch (Exception ex) {
            // Any failure, in the schema or the data, is logged and rethrown as a
            // DataConnectionException naming this class.
            log.warn("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)", ex);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)", this.getClass().getName(), ex);
        }

    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     * Nodes in a default namespace are selected with the default prefix ("def" unless set otherwise).
     *
     * @param data     XML document.
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(InputStream data) throws DataConnectionException {
        if (log.isDebugEnabled()) log.debug("Dom4jDataSource(InputStream xmlData)");
        try {
            SAXReader xmlReader = newReader();
            document = xmlReader.read(new BufferedInputStream(data));
            // With the empty noPrefixes map, each namespace keeps the prefix the document
            // declares, and an unprefixed one gets defaultPrefix.
            init(noPrefixes);
        } catch (Exception ex) {
            log.warn("Dom4jDataSource (InputStream xmlData)", ex);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData)", this.getClass().getName(), ex);
        }
    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     * Nodes in a default namespace are selected with the default prefix ("def" unless set otherwise).
     *
     * @param data XML document.
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(String data) throws DataConnectionException {
        if (log.isDebugEnabled()) log.debug("Dom4jDataSource(String xmlData)");
        try {
            SAXReader xmlReader = newReader();
            StringReader sr = new StringReader(data);
            document = xmlReader.read(sr);
            init(noPrefixes);
        } catch (Exception ex) {
            log.warn("Dom4jDataSource (String xmlData)", ex);
            // For string input the exception names the String type and a literal-XML marker
            // instead of this class.
            throw new DataConnectionException("Dom4jDataSource (String xmlData)", "java.lang.String", "{literal XML}", null, null, ex);
        }
    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     * A copy of the element is used as the root of the document.
     *
     * @param elementNode The document element node (root).
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(Element elementNode) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) log.debug("Dom4jDataSource(Element node)");
            // createCopy makes a detached deep copy, so the new document can own it without taking
            // it away from the caller's tree.
            document = DocumentHelper.createDocument(elementNode.createCopy());
            init(noPrefixes);
        } catch (Exception ex) {
            log.warn("Dom4jDataSource (Element node)", ex);
            throw new DataConnectionException("Dom4jDataSource (Element node)", this.getClass().getName(), ex);
        }
    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     *
     * @param domDocument The xml document (described by dom4j).
     * @param noDefaultNamespace if true, the settings are read and the namespaces of the document are collected.
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(Document domDocument, boolean noDefaultNamespace) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) log.debug("Dom4jDataSource(Document node)");
			Checks.check();
            document = domDocument;
            // When the flag is false, init does not run, so the property settings stay at their
            // field defaults and no document namespaces are bound until SetNamespaces supplies
            // them.
            if (noDefaultNamespace)
	            init(noPrefixes);
        } catch (Exception ex) {
            log.warn("Dom4jDataSource (Element node)", ex);
            throw new DataConnectionException("Dom4jDataSource (Document node)", this.getClass().getName(), ex);
        }
    }

    /**
     * Create a generic dom4j API data source for the Evsavo report processing engine.
     * Nodes in a default namespace are selected with the default prefix ("def" unless set otherwise).
     *
     * @param domDocument The W3C DOM document, read into dom4j.
     * @throws DataConnectionException
     *
     */
    public Dom4jDataSource(org.w3c.dom.Document domDocument) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) log.debug("Dom4jDataSource(org.w3c.dom.Document document)");
            // DOMReader builds a dom4j tree from the W3C document; all later selects run on that
            // dom4j tree.
            DOMReader domReader = new DOMReader();
            document = domReader.read(domDocument);
            init(noPrefixes);
        } catch (Exception ex) {
            log.warn("Dom4jDataSource (org.w3c.dom.Document document)", ex);
            throw new DataConnectionException("Dom4jDataSource (org.w3c.dom.Document document)", this.getClass().getName(), ex);
        }
    }

    /**
     * Reads engine properties, then binds the document's namespaces. An sql.parameters value other
     * than the three known words leaves paramMode as it was; for example "parameters.always" sets
     * 2.
     */
    private void init(Map prefixes) {
        String prefix = EvsavoWrapper.getProperty("xpath.default.prefix");
        if ((prefix != null) && (prefix.length() > 0))
            defaultPrefix = prefix;

        // The prefix variable is reused for each property value in turn.
        prefix = EvsavoReports.getProperty("sql.parameters");
        if ((prefix != null) && (prefix.length() > 0)) {
            if (prefix.equals("substitution"))
                paramMode = 0;
            else if (prefix.equals("parameters"))
                paramMode = 1;
            else if (prefix.equals("parameters.always"))
                paramMode = 2;
        }

        prefix = EvsavoReports.getProperty("sql.smart-quote");
        // Only the exact text "false" turns smart quoting off; any other value keeps it on.
        if ((prefix != null) && prefix.equals("false"))
            smartQuote = false;

        // Namespace collection starts at the root element and covers the whole element tree.
        collectNamespaces(prefixes, ((DefaultDocument) document).getRootElement());
    }

    /**
     * Walks elements depth first and binds each declared namespace in namespaceContext. A URI
     * found in prefixes gets the schema prefix; otherwise it gets its own prefix, or defaultPrefix
     * when it has none. Binding a prefix again replaces its earlier URI, so when several default
     * namespaces differ, the one met last in document order owns defaultPrefix.
     */
    private void collectNamespaces(Map prefixes, Element node) {
        List nsl = node.declaredNamespaces();
        if (nsl != null)
            for (Object ns : nsl) {
                if (!(ns instanceof Namespace))
                	continue;
                Namespace nss = (Namespace) ns;

                // An empty URI, as in xmlns="", is skipped, so no prefix is ever bound to the
                // empty namespace.
                if ((nss.getURI() == null) || (nss.getURI().length() == 0))
                    continue;

                boolean defaults = ((nss.getPrefix() == null) || (nss.getPrefix().length() == 0));
                // A URI not in the schema map keeps the document's own prefix.
                if (!prefixes.containsKey(nss.getURI())) {
                    namespaceContext.addNamespace(defaults ? defaultPrefix : nss.getPrefix(), nss.getURI());
                } else {
					Checks.check(defaults);
                    // map it to the schema prefix
                    String ns1 = (String) prefixes.get(nss.getURI());
                    namespaceContext.addNamespace(ns1, nss.getURI());
                    // A default namespace that matches a schema prefix makes that prefix the new
                    // defaultPrefix, so default declarations met later use it too.
                    if (defaults)
                        defaultPrefix = ns1;
                }
            }

        // Only element children are visited; text, comments and processing instructions are passed
        // over.
        int ii = node.nodeCount();
        for (int jj = 0; jj < ii; jj++) {
            Node cn = node.node(jj);
            if (cn instanceof Element)
                collectNamespaces(prefixes, (Element) cn);
        }
    }

    /**
     * Set the namespaces and prefixes used in the select statements. This replaces all namespaces set before.
     *
     * @param namespaces Namespace/prefix pairs.
     */
    public void SetNamespaces(XPathNamespace[] namespaces) {
        // Each XPath helper sets the namespace context field on every new XPath, so the new
        // bindings apply to every later select.
        namespaceContext = new SimpleNamespaceContext();
        for (int ii = 0; ii < namespaces.length; ii++)
            namespaceContext.addNamespace(namespaces[ii].getPrefix(), namespaces[ii].getUrl());
    }

    /**
     * The parameter mode 0=substitution (ie literal), 1=parameter (ie an sql parameter), 2 =always.
     */
    @Override
    public int getParamMode() {
        return paramMode;
    }


    /**
     * The parameter mode 0=substitution (ie literal), 1=parameter (ie an sql parameter), 2 =always.
     *
     * @param mode One of the modes above.
     */
    @Override
    public void setParamMode(int mode) {
        // A mode set here overrides what init read; getEquationData sets it to 0 for a moment and
        // then puts it back.
        paramMode = mode;
    }

    /**
     * Replace the variables available for select statements with the objects in the map.
     *
     * @param map map of names to  an object. This can be a String, Number or Boolean object.
     */
    @Override
    public void setMap(Map map) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("setMap( ");
            for (Map.Entry me : ((Set<Map.Entry>) map.entrySet()))
                sb.append(me.getKey()).append('=').append(me.getValue()).append(", ");
            if (sb.toString().endsWith(", "))
                sb.delete(sb.length() - 2, sb.length());
            sb.append(" )");
            log.debug(sb.toString());
        }

        // The entries are copied into the existing map rather than replacing it, so a map obtained
        // earlier from getMap keeps seeing the current variables.
        variables.clear();
        variables.putAll(map);
    }

    /**
     * The map of objects for the variables available for select statements. This is the live map,
     * so changing it changes the variables.
     */
    @Override
    public Map getMap() {
        return variables;
    }

    /**
     * Replace the Dataset tags available for select statements with the objects in the array.
     *
     * @param items an array of objects. They must all be an instance of Dom4jDataset.
     */
    @Override
    public void setDatasets(Object[] items) {
        if (datasets == null)
            datasets = new HashMap();
        else
            datasets.clear();

        // A null array leaves datasets empty.
        if (items == null)
            return;

        // Each item must be a Dom4jDataset; a later item with the same name replaces an earlier
        // one.
        for (int ii = 0; ii < items.length; ii++)
            datasets.put(((Dom4jDataset) items[ii]).getName(), items[ii]);
    }

    /**
     * The default prefix that should be used instead of "def".
     *
     * @param defaultNamespacePrefix namespace prefix to use instead of "def".
     */
    public void setDefaultNamespacePrefix(String defaultNamespacePrefix) {
        // Only namespaces bound after this call use the new prefix; bindings already made by init
        // keep the old one.
        defaultPrefix = defaultNamespacePrefix;
    }

    /**
     * Get the default prefix that should be used instead of "def".
     */
    public String getDefaultNamespacePrefix() {
        return defaultPrefix;
    }

    /**
     * Get the root node of this data source as a DataSourceNode.
     */
    @Override
    public DataSourceNode getRootNode() {
        // The whole document is wrapped once, and later calls return the same node.
        if (rootNode == null)
            rootNode = new Dom4jNode(document);
        return rootNode;
    }

    /**
     * Close the data source. Nothing to do here.
     */
    @Override
    public void close() {
    }

    /**
     * Expands each ${...} in a select. Mode 0 builds XPath text, so variables become node paths or
     * quoted literals; other modes want values. Returns null when a variable finds no data, and
     * returns the variable itself when the select is just one variable. Afterwards, variables
     * holding a globally applied SelectBase are merged into matching predicates. A ${var}/path
     * reference outside mode 0 makes the rebuilt XPath run against the document, and its value is
     * returned.
     */
    private Object resolve(String select, DataSourceNode[] node, int mode) throws DataSourceException {
        String orig = select.trim();
        StringBuffer sb = new StringBuffer(orig);

        // Set when a ${var}/path reference turns var into a node path; the finished select must
        // then be evaluated, not returned as text.
        boolean dependent = false;
        // The for header adds one to ii after each pass, so the next search starts just after the
        // "${" handled here, or at it when an empty value was put in its place. After a predicate
        // rewrite ii is first set back to the opening delimiter, so the rewritten text is scanned
        // again.
        for (int ii = 0; (sb.indexOf("${", ii) != -1); ii++) {
            ii = sb.indexOf("${", ii);
            // A ${ with no closing brace ends the scan, and the check after the loop lets it pass
            // too, so the text from there on is returned unchanged.
            int jj = sb.indexOf("}", ii + 1);
            if (jj == -1)
                break;

            // True when the variable closes the select, as in "/a/${x}".
            boolean done = (jj == sb.length() - 1);
            String var = sb.substring(ii, jj + 1);
            // ${var}/path - the var is resolved as a select and the whole select is evaluated afterwards
            boolean select2 = ((mode != 0) && !done && (sb.charAt(jj + 1) == '/'));

            // In a ${var}/path reference the variable is resolved in path mode even when values
            // are wanted, so that var/path forms a single XPath to run later.
            VarResults vr = resolveVar(node, (select2) ? 0 : mode, var);

            // Only a path result makes the select dependent; a map variable before '/' is pasted
            // in as a value.
            if (select2 && (vr.getMode() != 1))
                dependent = true;
            // The VarResults modes met here are 1 value, 2 XPath text, 3 index past the end of a
            // step and 4 no node; modes 3 and 4 make the whole select resolve to null.
            if ((vr == null) || (vr.value == null) || (vr.getMode() == 4))
                return null;
            if (vr.getMode() == 3)
                return null;

            // A select that is only "${name}" returns that variable alone: its text in mode 0,
            // otherwise its value, with a path result looked up from the document root.
            if ((ii == 0) && done) {
                //just return the var
                if (mode == 0)
                    return vr.getString();
                return vr.getValue(rootNode.node);
            } else if (vr.getMode() == 2) {
                AssertException._assert(select2 || (mode == 0));
                replaceAll(sb, var, vr.getString());
            } else {
                Object val = vr.getValue(rootNode.node);
                // A SelectList or SelectFilter value is not pasted as text; it replaces the whole
                // content of the enclosing [...] or (...) group with a condition, for example
                // "[@type = ${types}]" becomes "[(@type = "A") or ...]".
                if (val instanceof SelectBase) {
                    //put in a filter into the query.

                    //find the containing ()'s or []'s
                    int start = ii;
                    // Scans left to the nearest '[' or to a '(' that is not closed before the
                    // variable; count skips whole (...) pairs met on the way.
                    int count = 0;
                    while (start > 0) {
                        start--;
                        if (sb.charAt(start) == '[')
                            break;
                        if (sb.charAt(start) == ')')
                            count++;
                        else if (sb.charAt(start) == '(') {
                            if (count == 0)
                                break;
                            count--;
                        }
                    }
                    // Scans right in the same way for ']' or the ')' that closes the group.
                    int end = ii;
                    count = 0;
                    while (end < sb.length() - 1) {
                        end++;
                        if (sb.charAt(end) == ']')
                            break;
                        if (sb.charAt(end) == '(')
                            count++;
                        else if (sb.charAt(end) == ')') {
                            if (count == 0)
                                break;
                            count--;
                        }
                    }
                    // If the two ends do not form [] or (), the variable stays in the text, and
                    // the unknown-variable check after the loop then raises error 8.
                    if (((sb.charAt(start) != '[') || (sb.charAt(end) != ']')) &&
                            ((sb.charAt(start) != '(') || (sb.charAt(end) != ')')))
                    {
						Checks.check();
                        continue;
                    }

                    // The field name is the text from just after the opening bracket up to the
                    // first space, so "[@type = ${types}]" gives "@type"; with no space inside the
                    // group the variable is left in place.
                    int start2 = sb.toString().indexOf(' ', start);
                    if ((start2 == -1) || (start2 > end)) {
						Checks.check();
                        continue;
                    }
                    String fn = sb.toString().substring(start + 1, start2);
                    if (val instanceof SelectFilter) {
                        SelectFilter sf = (SelectFilter) val;
						// A filter with no conditions matches everything, so "[@type = ${f}]"
						// becomes "[true()]".
						if (sf.getNumFilters() == 0) {
							Checks.check();
							// nothing to do - mark it as true
							sb.delete(start + 1, end);
                            sb.insert(start + 1, "true()");
                            // ii goes back to the opening bracket, so after the loop's increment
                            // the scan continues inside the rewritten group and finds any other
                            // variables there.
                            ii = start;
                            applySort(sb, sf);
                            continue;
						}
						// Only the content between the brackets is replaced; the brackets stay.
						String qs = filterExpression(sf, fn);
                        sb.delete(start + 1, end);
                        sb.insert(start + 1, qs);
						ii = start;
						// Sorting only changes a select that has an order by clause; see
						// applySort.
						applySort(sb, sf);
					}
                    else
					{
						// Any SelectBase that is not a SelectFilter is taken as a SelectList;
						// items "A" and "B" on field @code give ((@code = "A") or (@code = "B")).
						SelectList sl = (SelectList) val;
						String qs = listFilter(sl, fn);
						sb.delete(start + 1, end);
						sb.insert(start + 1, qs);
						ii = start;
						applySort(sb, sl);
					}
                } else {
                    // Booleans become true() or false(), numbers use the full-precision format,
                    // and dates use a form chosen by mode.
                    String value = valueToString(mode, val);

                    // Strings and dates are quoted, except in mode 1, which wants raw values; a
                    // variable whose name starts with "_" stays unquoted unless paramMode is 2.
                    if ((!(val instanceof Boolean)) && (!(val instanceof Number)) && (mode != 1)) {
                        if ((paramMode == 2) || (!var.startsWith("${_"))) {
                            value = quoteValue(value, (paramMode != 0));
                            // Quotes that the select already puts around the variable are removed
                            // first, so '${name}' becomes "Smith" rather than '"Smith"'.
                            if (smartQuote && (paramMode != 0)) {
                                replaceAll(sb, '\'' + var + '\'', var);
                                replaceAll(sb, '"' + var + '"', var);
                            }
                        }

                    }
                    // Every occurrence of this variable is replaced in one pass, so a repeated
                    // variable is resolved once.
                    replaceAll(sb, var, value);
                    // An empty value removes the variable text, so ii steps back one and the
                    // loop's increment restarts the search at the same position, where the
                    // following text now begins.
                    if (value.length() == 0)
                        ii--;
                }
            }
        }

        // Any ${ that still has a later } was never resolved and is reported as an unknown
        // variable, error 8.
        String ret = sb.toString();
        int pos = ret.indexOf("${");
        if ((pos >= 0) && (ret.indexOf('}', pos) > 0))
            throw new DataSourceException("unknown " + ret.substring(ret.indexOf("${"), ret.indexOf('}', pos)) + " variable in select " + ret, orig, 8);

        // now go through all global vars to see if we need to apply them.
        for (Map.Entry mme : (Set<Map.Entry>) variables.entrySet()) {
            // Each map variable holding a SelectBase marked apply-globally is merged into the
            // select when the select's path starts with that filter's identifier path.
            SelectBase base = (mme.getValue() instanceof SelectBase) ? (SelectBase) mme.getValue() : null;
            if ((base == null) || !base.isApplyGlobally())
                continue;

            SelectFilter sf = (base instanceof SelectFilter) ? (SelectFilter) base : null;
            // A filter with no conditions adds nothing to the select.
            if ((sf != null) && (sf.getNumFilters() == 0)) {
                // nothing to do - mark it as true
				Checks.check();
                continue;
            }

            // For example, "/inv/item[@a=1]/name" splits into "/inv", "/item", "[@a=1]", "/name",
            // and an identifier "/inv/item/@type" splits into "/inv", "/item", "/@type".
            String[] gf = splitPath(ret);
            String[] sf1 = splitPath(base.getGlobalMetaIdentifier());
            int start = 0;
            // All identifier steps but the last must equal the select's steps in order, skipping
            // predicate chunks in the select; on a mismatch, or when the select runs out, start
            // becomes -1 and this filter is skipped.
            for (int kk = 0; kk < sf1.length - 1; kk++) {
                while ((start < gf.length) && (gf[start].charAt(0) == '['))
                    start++;
                if ((start >= gf.length) || !gf[start].equals(sf1[kk])) {
					Checks.check(start >= gf.length);
					start = -1;
                    break;
                }
                start++;
            }
            if (start == -1)
                continue;        // we completed the scan but not finding it
            StringBuffer gsb = new StringBuffer();
            for (int kk = 0; kk < start; kk++)
                gsb.append(gf[kk]);
            String part1 = gsb.toString();
            // When the step after the match already has a predicate, the new condition is joined
            // to it with "and"; otherwise a new predicate is made. Continuing the example:
            // "/inv/item[@a=1 and (@type ...)]/name".
            boolean bracket = (start < gf.length) && (gf[start].charAt(0) == '[');
            String expression = (bracket) ? gf[start] : "";
            gsb.delete(0, gsb.length());
            for (int kk = start + ((bracket) ? 1 : 0); kk < gf.length; kk++)
                gsb.append(gf[kk]);
            String part2 = gsb.toString();

            Checks.check(bracket);
            Checks.check(part2.length() > 0);
            // The last identifier step, without its leading '/', is the field the condition tests,
            // so "/@type" gives "@type".
            String filter = sf1[sf1.length - 1];
            if (filter.charAt(0) == '/')
                filter = filter.substring(1);
            String filExpr = (sf != null) ? filterExpression(sf, filter) : listFilter((SelectList) base, filter);

            Checks.check(expression.length() != 0);
            // The existing predicate is unwrapped by dropping its first and last characters, the
            // brackets, before the join.
            if (expression.length() == 0)
                expression = "[" + filExpr + "]";
            else
                expression = "[" + expression.substring(1, 1 + expression.length() - 2) + " and " + filExpr + "]";
            // Each global filter works on the result of the ones before it.
            ret = part1 + expression + part2;
        }

        // Without a dependent reference the finished text is the result: XPath in mode 0, or the
        // substituted string otherwise.
        if (!dependent)
            return ret;

        //used to handle dependent queries - we queried for xpath1()/xpath2(), we now have values for xpath1 so it is replaced, but we need the value of xpath2.
        Object val = null;
        // The rebuilt XPath runs against the document: a node gives its typed value, and if the
        // node select throws, the text is evaluated as an expression instead.
        try {
            Node node1 = xpathSelectSingle(document, ret);
            val = nodeValue(node1);
        } catch (DataSourceException ex) {
            val = xpathEvaluate(document, ret);
        }
        if (!(val instanceof String))
            return val;

        // Outside mode 1 a string result is quoted so it can sit inside a further XPath.
        if (mode != 1) {
            Checks.check();
            return quoteValue((String) val, (paramMode != 0));
        }

        return val;
    }

    /**
     * Turns a value into XPath text: Boolean to true() or false(), Number to full precision (3.0
     * gives "3"), Date to yyyy-MM-dd in mode 1 or the ISO date-time form otherwise, and anything
     * else to its toString; listFilter and filterExpression pass mode 0, so dates there use the
     * date-time form.
     */
    private static String valueToString(int mode, Object val) {
        if (val instanceof Boolean)
            return ((Boolean) val) ? "true()" : "false()";
        else if (val instanceof Number)
            return numberFormat.format(val);
        else if (val instanceof Date) {
            Checks.check(mode == 1);
			Checks.check(mode != 1);
            return (mode == 1) ? dateFormat.format(val) :isoDateTimeFormat.format(val);
        }
        return val.toString();
    }

    private static String listFilter(SelectList sl, String fieldName) {
        StringBuffer condition = new StringBuffer("(");
        for (Object value : sl.getItems()) {
            String v = quoteValue(valueToString(0, value), true);
            condition.append("(").append(fieldName).append(" = ").append(v).append(") or ");
        }
        // Removes the trailing " or ", which is four characters.
        condition.delete(condition.length() - 4, condition.length());
        condition.append(')');

        return condition.toString();
    }

    private static String filterExpression(SelectFilter sf, String fieldName) {
        //[c[a and b]]
        //[../list='Inv' or ../l2=1]
        StringBuffer condition = new StringBuffer();
        for (SelectFilter.Filter f : (List<SelectFilter.Filter>) sf.getFilters()) {
            String fn = fieldName;
            if (!f.getFieldName().equals(".")) {
                String pre = fn.substring(0, fn.lastIndexOf('/') + 1);
				Checks.check(pre.length() != 0);
                fn = pre + f.getFieldName();
            } else
				Checks.check();

            String value = quoteValue(valueToString(0, f.getValue()), true);
            condition.append(operatorExpression(fn, value, f)).append((sf.isAndFilters()) ? " and " : " or ");
        }
        // 5 and 4 are the lengths of " and " and " or ", the joiner left after the last condition.
        int m = (sf.isAndFilters()) ? 5 : 4;
        condition.delete(condition.length() - m, condition.length());

        return condition.toString();
    }

    private static String[] splitPath(String path) {
        List list = new ArrayList();
        StringBuffer chunk = new StringBuffer();
        int level = 0;
        for (int ii = 0; ii < path.length(); ii++) {
            char ch = path.charAt(ii);
            switch (ch) {
                case '[':
                    level++;
                    if (level > 1) {
						Checks.check();
					} else {
                        if (chunk.length() > 0) {
                            list.add(chunk.toString());
                            chunk.delete(0, chunk.length());
                        } else
							Checks.check();
						chunk.append('[');
                    }
                    break;
                case ']':
                    chunk.append(']');
                    level--;
                    if (level > 1) {
						Checks.check();
					} else {
                        if (chunk.length() > 0) {
                            list.add(chunk.toString());
                            chunk.delete(0, chunk.length());
                        } else
						Checks.check();
					}
                    break;
                case '/':
                    // A '/' inside a predicate does not split, because level is above 0 there.
                    if ((level == 0) && (chunk.length() > 0)) {
                        list.add(chunk.toString());
                        chunk.delete(0, chunk.length());
                    }
                    chunk.append('/');
                    break;
                default:
                    chunk.append(ch);
                    break;
            }
        }
        if (chunk.length() > 0)
            list.add(chunk.toString());

        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Codes 7 to 14 become string tests (starts-with, ends-with, contains, matches, each with a
     * negated form) on string(field), so elements and attributes compare as text; ends-with and
     * matches are written with the evsavo: prefix.
     */
    private static String operatorExpression(String field, String value, SelectFilter.Filter filter) {
        switch (filter.getOpCode()) {
            case 7:
                return "starts-with(string(" + field + "), " + value + ")";
            case 8:
                return "not (starts-with(string(" + field + "), " + value + "))";
            case 9:
				Checks.check();
                return "evsavo:ends-with(string(" + field + "), " + value + ")";
            case 10:
				Checks.check();
                return "not(evsavo:ends-with(string(" + field + "), " + value + "))";
            case 11:
				Checks.check();
                return "contains(string(" + field + "), " + value + ")";
            case 12:
				Checks.check();
                return "not(contains(string(" + field + "), " + value + "))";
            case 13:
				Checks.check();
                return "evsavo:matches(string(" + field + "), " + value + ")";
            case 14:
				Checks.check();
                return "not (evsavo:matches(string(" + field + "), " + value + "))";
            default:
                // Other codes use the filter's own XPath operator, giving for example "(@qty >
                // 5)".
                return "(" + field + " " + filter.getXpathOpCode() + " " + value + ")";
        }
    }

    private static void applySort(StringBuffer sb, SelectBase sel) {
        if (sel.getSort() == 0)
            return;

        Checks.check();

        // The first order by clause is used, and everything after it counts as sort keys.
        Matcher m = orderByPattern.matcher(sb.toString());
        if (!m.find()) {
			Checks.check();
            return;
        }
		Checks.check();

        String[] sort = sb.toString().substring(m.end()).split(",");
        if (sort.length == 0) {
			Checks.check();
            return;
        }
		Checks.check();
        sb.delete(m.end(), sb.length());
        // The same direction is applied to every key.
        String s = (sel.getSort() == 2) ? "descending" : "ascending";
        for (int ii = 0; ii < sort.length; ii++)
            sb.append(' ').append(sort[ii].trim()).append(' ').append(s).append(',');
		Checks.check();
        // Drops the comma left after the last key.
        sb.deleteCharAt(sb.length() - 1);
    }

    /**
     * Leaves numeric strings bare. A double quote is escaped with a backslash unless it is the
     * first or last character; with quote set the parts around it are joined with concat(). With
     * quote set, the value is wrapped in double quotes unless it already starts or ends with one.
     * For example, ab"c becomes concat("ab", '"', "c"), and an empty value becomes "" when quoting.
     */
    private static String quoteValue(String value, boolean quote) {
        if (value.length() == 0)
            return quote ? "\"\"" : value;
        if (StringUtil.isNumeric(value))
            return value;

        StringBuffer sb = new StringBuffer();
        boolean innerQuote = false;
        for (int ii = 0; ii < value.length(); ii++) {
            // The first and last characters are never treated as inner quotes, so a value already
            // wrapped in double quotes keeps them and is not wrapped again below.
            if ((0 < ii) && (ii < value.length() - 1) && (value.charAt(ii) == '\"')) {
                sb.append(quote ? "\", '\"', \"" : "\\\"");
                innerQuote = true;
            } else
                sb.append(value.charAt(ii));
        }

        // Without quote, inner quotes are only escaped, so ab"c becomes ab\"c with no wrapping.
        if (quote) {
            if (sb.charAt(0) != '\"')
                sb.insert(0, '\"');
            if (sb.charAt(sb.length() - 1) != '\"')
                sb.append('\"');
            if (innerQuote) {
                sb.insert(0, "concat(");
                sb.append(')');
            }
        }
        return sb.toString();
    }

    /**
     * The outcome of one ${...} lookup: mode 1 holds a value, mode 2 an XPath text to look up,
     * mode 3 an index past the end of a step, and mode 4 means no node was found.
     */
    private class VarResults {
        private int mode;
        private Object value;

        private VarResults(int mode, Object value) {
            // Mode 3 always carries an empty string, whatever value is passed in.
            this.mode = mode;
            if (mode == 3)
                this.value = "";
            else
                this.value = value;
        }

        public int getMode() {
            return mode;
        }

        /**
         * Numbers use the full-precision format, so 10.0 gives "10".
         */
        public String getString() {
            if (value instanceof Number)
                return numberFormat.format(value);
            return value.toString();
        }

        /**
         * A mode 2 value is XPath text; it is run relative to the given node and gives the first
         * match's typed value, or null when nothing matches.
         */
        public Object getValue(Node node) throws DataSourceException {
            if (!isSelectMode())
                return value;
            return nodeValue(xpathSelectSingle(node, value.toString()));
        }

        public boolean isSelectMode() {
            return mode == 2;
        }
    }

    private VarResults resolveVar(DataSourceNode[] node, int mode, String var) throws DataSourceException {
        int dotPos;
        int brktPos;
        String name = var.substring(2, var.length() - 1);

        dotPos = name.indexOf('.');
        brktPos = name.indexOf('[');
        // ii is whichever of the two separators comes first, or -1 when there is neither.
        int ii = (dotPos == -1) ? brktPos : ((brktPos == -1) ? dotPos : ((dotPos < brktPos) ? dotPos : brktPos));
		Checks.check((brktPos != -1) && (dotPos != -1) && (dotPos < brktPos));

        String firstName;
        String remainder;
        if (ii == -1) {
            firstName = name;
            remainder = name;
        } else {
            firstName = name.substring(0, ii);
            remainder = name.substring(ii + 1);
        }

        //case 1 - it is a param to the report and is in the set of report parameters
        if (variables.containsKey(firstName)) {
            // A map variable is a whole value and cannot be navigated, so "${p.x}" throws when p
            // is in the map.
            if (ii != -1)
                throw new DataSourceException("the map var ${" + name + "} may not use a [ or .", 8);
            return new VarResults(1, variables.get(firstName));
        } else {
            // The providers of the context nodes are checked in array order, and the first whose
            // map has the name wins.
            for (int jj = 0; jj < node.length; jj++) {
                if ((node[jj] != null) && node[jj].getDataSourceProvider().getMap().containsKey(firstName)) {
                    if (ii != -1)
                        throw new DataSourceException("the map var ${" + name + "} may not use a [ or .", 8);
                    return new VarResults(1, node[jj].getDataSourceProvider().getMap().get(firstName));
                }
            }
        }

        //case 2 - it is the name of a <query> or <dataset> tag
        boolean found = false;
        String select = null;
        // Queries are checked before datasets, so a query with the same name hides a dataset.
        if (queries.containsKey(firstName)) {
            select = ((Dom4jQuery) queries.get(firstName)).select;
            found = true;
        } else if (datasets.containsKey(firstName)) {
            select = ((Dom4jDataset) datasets.get(firstName)).getSelect();
            found = true;
        }
        // A stored query that matched no node has a null select, which gives mode 4, so the select
        // resolves to null.
        if (found && (select == null))
            return new VarResults(4, null);
        if (select != null) {
            // In path mode the stored path is returned with the remainder as a further step; a
            // query stored at "/a/b[1]" makes "${q.c}" give "/a/b[1]/c".
            if (mode == 0) {
                if (ii == -1)
                    return new VarResults(2, select);
                return new VarResults(2, select + "/" + remainder);
            } else {
                // In value mode the stored path is selected from the document and the remainder is
                // applied relative to that node; a miss at either step gives mode 4.
                Node result = xpathSelectSingle(document, select);
                if ((ii != -1) && (result != null))
                    result = xpathSelectSingle(result, remainder);
                if (result == null)
                    return new VarResults(4, null);
                return new VarResults(1, nodeValue(result));
            }
        }

        //CASE3 - it is the var from either <for-each> (including inherited vars) or <query> tags in the current context
        for (int jj = node.length - 1; jj > 0; jj--) {
            // Nodes are walked from the innermost outward, in pairs: node[jj-1] holds the loop's
            // iterator and node[jj] is its current item, so node[0] is never taken as an item.
            DataSourceIterator it = node[jj - 1].getIterator();
            if (it == null)
                continue;
            ForEachTag fet = it.getTag();
            if (fet == null)
                continue;

            // With varStatus="s", "${s.index}", "${s.count}", "${s.first}" and "${s.last}" read
            // the iterator state of this loop.
            if (fet.getAttribute("varStatus").length() > 0) {
                if (name.equals(fet.getAttribute("varStatus") + ".index"))
                    return new VarResults(1, new Integer(it.getIndex()));
                if (name.equals(fet.getAttribute("varStatus") + ".count"))
                    return new VarResults(1, new Integer(it.getCount()));
                if (name.equals(fet.getAttribute("varStatus") + ".first"))
                    return new VarResults(1, ((it.isFirst()) ? Boolean.TRUE : Boolean.FALSE));
                if (name.equals(fet.getAttribute("varStatus") + ".last"))
                    return new VarResults(1, ((it.isLast()) ? Boolean.TRUE : Boolean.FALSE));
            }

  			Checks.check(fet.containsAttribute("var") == false);
  			// A loop with a var answers only to that name; a loop without one answers to any name,
  			// but only when it is the innermost.
  			if (fet.containsAttribute("var") && !fet.getAttribute("var").equals(firstName))
  				continue;

  			if (!fet.containsAttribute("var") && (jj != node.length - 1)) {
	        	Checks.check();
  				continue;
  			}
            Node context = null;
            boolean nodeExists = false;
            // Four name shapes: "row" is the current node, "row.x" is x relative to it, "row[1]"
            // is node 1 of the current step, and "row[1].x" is x under that node.
            if (ii == -1) {
                remainder = "";
                context = (Node) node[jj].getCursor();
                nodeExists = true;
            } else if ((brktPos == -1) && (dotPos != -1)) {
                context = (Node) node[jj].getCursor();
                nodeExists = true;
            } else if ((brktPos != -1) && (dotPos == -1)) {
                remainder = "";
                DataSourceNode node2 = nodeAtStep(node, name, it, fet);
                context = (node2 == null) ? null : (Node) node2.getCursor();
                nodeExists = true;
            } else if ((brktPos != -1) && (dotPos != -1)) {
                // The remainder still starts with the index, as in "1].x", so only the text after
                // the '.' is kept.
                remainder = remainder.substring(remainder.indexOf('.') + 1);
                DataSourceNode node2 = nodeAtStep(node, name, it, fet);
                context = (node2 == null) ? null : (Node) node2.getCursor();
                nodeExists = true;
            }

            if (nodeExists) {
                // A missing node in an indexed form with a nonzero index gives mode 3, so
                // "${row[2]}" in a short last step resolves to nothing; any other missing node
                // gives mode 4.
                if (context == null) {
					//if it is of the form name[number] then we return "" if past the end.
                    if ((brktPos != -1) && (parseIndex(name) != 0))
                        return new VarResults(3, "");
                    return new VarResults(4, null);
                }
                // Path mode returns the node's unique path, extended by the remainder's path
                // relative to it; value mode evaluates the remainder as an expression, or returns
                // the node's own typed value.
                if (mode == 0) {
                    if (remainder.length() == 0)
                        return new VarResults(2, context.getUniquePath());
                    Node result = xpathSelectSingle(context, remainder);
                    if (result == null)
                        return new VarResults(4, null);
                    return new VarResults(2, context.getUniquePath() + '/' + result.getPath((Element) context));
                } else {
                    Object result;
                    if (remainder.length() > 0)
                        result = xpathEvaluate(context, remainder);
                    else
                        result = nodeValue(context);
                    return new VarResults(1, result);
                }
            } else if (node[jj] == null)
                return null;
        }

        // Reached when no map, query, dataset or loop claims the name.
        throw new DataSourceException("unknown variable ${" + name + '}', 8);
    }

    /**
     * The index must lie from 0 to step - 1; with step 3, row[0] to row[2] are allowed and
     * anything else gives error 5.
     */
    private DataSourceNode nodeAtStep(DataSourceNode[] node, String name, DataSourceIterator it, ForEachTag tag) throws DataSourceException {
        int index = parseIndex(name);
        int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if ((index >= 0) && (step > index))
            return it.getNode(index);

        throw new DataSourceException("tag select has an illegal index of ${" + name + '[' + index + "]}", 5);
    }

    private int parseIndex(String name) throws DataSourceException {
        int ii = name.indexOf("]");
        if (ii == -1)
            throw new DataSourceException("unknown ${...} variable in select, may need ending ] " + name, 8);

        // The index is the text between the first '[' and the first ']'; "row[2].x" gives 2, and
        // non-digits make Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(name.substring(name.indexOf("[") + 1, ii));
    }

    /**
     * Gives the string value of the select against the context; XPath exceptions are not wrapped
     * here, and some callers catch InvalidXPathException themselves.
     */
    private Object xpathValueOf(Node context, String select) {
        if (log.isDebugEnabled()) log.debug("xpathValueOf( " + select + " )");
        XPath xpath = new DefaultXPath(select);
        xpath.setNamespaceContext(namespaceContext);
        return xpath.valueOf(context);
    }

    private Object xpathEvaluate(Node context, String select) throws DataSourceException {
        try {
            if (log.isDebugEnabled()) log.debug("xpathEvaluate( " + select + " )");
            XPath xpath = new DefaultXPath(select);
            xpath.setNamespaceContext(namespaceContext);
            Object result = xpath.evaluate(context);
            // A whole-number double becomes a Long, so a count of 3.0 gives 3 while 2.5 stays a
            // Double.
            if (result instanceof Double) {
                String dbl = result.toString();
                if ((dbl.indexOf('.') != -1) && !dbl.endsWith(".0"))
                    return result;
                return new Long(((Double) result).longValue());
            }

            // A node list gives only its first item, and an empty list gives null.
            if (result instanceof List) {
                if (((List) result).size() == 0)
                    return null;
                result = ((List) result).iterator().next();
            }
            // Elements and attributes return their typed data (typed when the schema constructor
            // is used); other nodes return their text.
            if (result instanceof Element)
                result = ((Element) result).getData();
            if (result instanceof Attribute)
                result = ((Attribute) result).getData();
            if (result instanceof Node) {
                Checks.check();
                result = ((Node) result).getText();
            }
            return result;
        } catch (XPathException qe) {
            throw new DataSourceException("Select: " + select, qe, 1);
        }
    }

    /**
     * XPath errors are rethrown as DataSourceException with code 1, as in the other helpers.
     */
    private List xpathSelectNodes(Node context, String select) throws DataSourceException {
        try {
            if (log.isDebugEnabled()) log.debug("xpathSelectNodes( " + select + " )");
            XPath xpath = new DefaultXPath(select);
            xpath.setNamespaceContext(namespaceContext);
            return xpath.selectNodes(context);
        } catch (XPathException qe) {
            throw new DataSourceException("Select: " + select, qe, 1);
        }
    }

    /**
     * Blank and null keys are dropped. The last key orders the selection, and each earlier key
     * then re-sorts the list, ending with the first key, which works as a multi-key sort with the
     * first key primary when each pass keeps equal items in their order.
     */
    private List xpathSelectSorted(Node context, String select, String[] sorting) throws DataSourceException {
        try {
            if ((sorting == null) || (sorting.length == 0))
                return xpathSelectNodes(context, select);

			if (log.isDebugEnabled()) log.debug("xpathSelectNodesSorted( " + select + ", " + Arrays.toString(sorting) + " )");
            ArrayList list = new ArrayList();
            for (int ii = 0; ii < sorting.length; ii++) {
                if (sorting[ii] != null) {
                    String s = sorting[ii].trim();
                    if (s.length() != 0)
                        list.add(s);
                }
            }
            String[] sr = (String[]) list.toArray(new String[list.size()]);

            XPath xpath = new DefaultXPath(select);
            xpath.setNamespaceContext(namespaceContext);
            XPath sort = new DefaultXPath(sr[sr.length - 1]);
            sort.setNamespaceContext(namespaceContext);
            List nodeList = xpath.selectNodes(context, sort);

            for (int jj = sr.length - 2; jj >= 0; jj--) {
                sort = new DefaultXPath(sr[jj]);
                sort.setNamespaceContext(namespaceContext);
                sort.sort(nodeList);
            }
            return nodeList;
        } catch (XPathException qe) {
            throw new DataSourceException("Select: " + select, qe, 1);
        }
    }

    /**
     * Returns the first match in document order, or null when nothing matches.
     */
    private Node xpathSelectSingle(Node context, String select) throws DataSourceException {
        try {
            if (log.isDebugEnabled()) log.debug("xpathSelectSingleNode( " + select + " )");
            XPath xpath = new DefaultXPath(select);
            xpath.setNamespaceContext(namespaceContext);
            return xpath.selectSingleNode(context);
        } catch (XPathException qe) {
            throw new DataSourceException("Select: " + select, qe, 1);
        }
    }

    /**
     * Element and attribute data are normalised to plain Java types; other node kinds fall back to
     * toString.
     */
    private Object nodeValue(Node node1) {
        if (node1 == null)
            return node1;

        if (node1 instanceof Element)
            return normalise(((Element) node1).getData());
        else if (node1 instanceof DefaultAttribute)
            return normalise(((DefaultAttribute) node1).getData());

        Checks.check();
        return node1.toString();
    }

    /**
     * Numbers, strings, dates and booleans pass through unchanged, calendars (as schema date types
     * give) become Date, and any other type becomes its string.
     */
    private Object normalise(Object data) {
        if (data == null)
            return null;
        if (data instanceof Number)
            return data;
        if (data instanceof String)
            return data;
        if (data instanceof Date)
            return data;
        if (data instanceof Boolean)
            return data;
        if (data instanceof GregorianCalendar)
            return ((GregorianCalendar) data).getTime();
        return data.toString();
    }

    /**
     * After each replacement the search resumes at the last character of the inserted text, or one
     * before the splice when the replacement is empty, so inserted text is not scanned again from
     * its start.
     */
    private static void replaceAll(StringBuffer buf, String old, String neww) {
        int ii = 0;
        while ((ii = buf.indexOf(old, ii)) != -1) {
            buf.replace(ii, ii + old.length(), neww);
            ii += neww.length() - 1;
        }
    }

    /**
     * The query mode of the select.
     *
     * @param select Text to test.
     * @return the query mode: 0 substitution, 1 parameters, 2 select.
     */
    private static int queryMode(String select, BaseTag tag) {
        // The select's mode is worked out by StringUtil with a fixed first argument of 1.
        return StringUtil.queryMode(1, select, tag);
    }

    /**
     * The query mode of the select.
     *
     * @param query      Text of query.
     * @param tag        The tag the query is from, may be null.
     * @return the query mode: 0 substitution, 1 parameters, 2 select.
     */
    @Override
    public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
        return queryMode(query, tag);
    }

    /**
     * This is the dom4j implementation of the DataSourceNode (interface to a node in a node tree)
     */
    protected class Dom4jNode implements DataSourceNode {
        /**
         * The dom4j node this wraps: the document for the root node, or one selected item for loop
         * nodes; relative selects in the callbacks run against it.
         */
        private Node node;
        /**
         * Set by iterator(); resolveVar reaches it through the node array, and forEachTags reads
         * its tag for error reports.
         */
        private Dom4jNode.Dom4jIterator currentIterator = null;
        /**
         * Var names of open switch tags, "" for an unnamed one; addSwitch pushes and endSwitch
         * pops, so they must be called in matching pairs.
         */
        List switchStack = new ArrayList();

        private Dom4jNode(Node node) {
            this.node = node;
        }

        /**
         * Get the Bitmap - for Out tags.
         */
        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            // Mode 2 evaluates a macro that must return an InputStream. Mode 1 accepts only a
            // single ${var}, whose value is either raw bytes or base64 text. Mode 0 resolves an
            // XPath whose string value is base64. An empty or null result gives null.
            try {
                if (log.isDebugEnabled()) log.debug("getBitmap( " + tag.safeToText() + ")");
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                if (queryMode == 2) {
                    Object value = MacroEvaluator.evaluate(macroState, '=' + query, null, node[0], node, EvsavoReports.getDefaultLocale());
                    if (!(value instanceof InputStream))
                        throw new DataSourceException("Out tag with query " + query + " must return an InputStream.", 1);
                    return (InputStream) value;
                }

                // For example, value="${img}" is accepted, but value="x${img}" is rejected.
                if ((queryMode == 1) && ((!query.startsWith("${")) || (!query.endsWith("}"))))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);

                Object val = resolve(query, node, queryMode);

                if ((val == null) || ((val instanceof String) && (((String) val).length() == 0)))
                    return null;

                String base64 = null;
                if (queryMode == 1) {
                    if (val instanceof byte[])
                        return new ByteArrayInputStream((byte[]) ((byte[]) val));
                    base64 = val.toString();
                } else {
                    // In mode 0 the resolved text is an XPath, run against this node for its
                    // string value.
                    Object value = xpathValueOf((Dom4jNode.this).node, val.toString());
                    base64 = (value == null) ? null : value.toString();
                }

                if ((base64 == null) || (base64.length() == 0))
                    return null;
                try {
                    return new ByteArrayInputStream(Base64.decodeBase64(base64.getBytes()));
                } catch (Exception ex) {
                    // A decoding failure becomes error 10 naming the tag and carrying the resolved
                    // select.
                    throw new DataSourceException("Base64 decode error on tag " + tag.safeToText(), val.toString(), ex, 10);
                }
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Get the text to import - for Import tags.
         */
        @Override
        public String getImport(ImportTag tag, DataSourceNode[] node) throws DataSourceException {
            try {
                if (log.isDebugEnabled()) log.debug("getImport( " + tag.safeToText() + ")");
                int queryMode = getQueryMode(tag.getNode(), tag);
                // Substitution mode goes through queryString, which runs the XPath against this
                // node; other modes return the resolved text, or "" when nothing is found.
                if (queryMode == 0)
                    return queryString(tag, node);

                Object val = resolve(BaseTag.cleanQuery(tag.getNode(), queryMode), node, queryMode);

                if (val == null)
                    return "";

                return val.toString();
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Get the text for a link.
         */
        @Override
        public String getLink(BaseTag tag, DataSourceNode[] node) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getLink( " + tag.safeToText() + ")");
            return queryString(tag, node);
        }

        /**
         * Get the text for an out tag.
         */
        @Override
        public Object getOut(OutTag tag, DataSourceNode[] node, Locale locale, IMacroState macroState) throws DataSourceException {
            try {
                if (log.isDebugEnabled()) log.debug("getOut( " + tag.safeToText() + ")");
                Object ret;

                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                if (queryMode == 2)
                    ret = MacroEvaluator.evaluate(macroState, '=' + query, null, this, node, locale);
                else
                    ret = resolve(query, node, queryMode);

                // A null result takes the tag's default, while an empty string is returned as it
                // is; in both cases a named var is removed rather than left with an older value.
                if ((ret == null) || (ret.toString().length() == 0)) {
                    if ((ret == null) && tag.containsAttribute("default"))
                        ret = tag.getAttribute("default");
                    if (tag.getAttribute("var").length() > 0) {
						Checks.check();

						variables.remove(tag.getAttribute("var"));
					}
                    return ret;
                }

                // Parameter and macro results are already values: only strings go through
                // dataToRaw with the tag's type and input attributes, then the result is stored
                // under var.
                if (queryMode != 0) {
                    if (ret instanceof String)
                        ret = StringTagFormatter.dataToRaw((String) ret, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                    if (tag.getAttribute("var").length() > 0)
                        variables.put(tag.getAttribute("var"), ret);
                    return ret;
                }

                Object value = null;
                try {
                    // In substitution mode the resolved text is an XPath, evaluated against this
                    // node and normalised.
                    value = xpathEvaluate((Dom4jNode.this).node, ret.toString());
                    value = normalise(value);
                } catch (InvalidXPathException ex) {
                    log.warn("Invalid XPath: " + query, ex);
                    throw new DataSourceException("Invalid XPath", ret.toString(), ex, 1);
                }

                boolean useDefault = false;
                // Both null and empty values take the default when the tag has one.
                if (((value == null) || (value.toString().length() == 0)) && tag.containsAttribute("default")) {
                    value = tag.getAttribute("default");
                    useDefault = true;
                }

                // When the value is still empty and the select matches no node, the result is null
                // and var is removed; when a node exists but is empty, "" is returned and stored.
                if (((value == null) || (!useDefault && (value.toString().length() == 0))) && !isExistingNode(tag, node)) {
                    if (tag.getAttribute("var").length() > 0)
                        variables.remove(tag.getAttribute("var"));
                    return null;
                }

                if ((value instanceof String) && (((String) value).length() > 0))
                    value = StringTagFormatter.dataToRaw((String) value, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                if (tag.getAttribute("var").length() > 0)
                    variables.put(tag.getAttribute("var"), value);

                return value;
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Get the input stream (and encoding) for the subreport tag.
         */
        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            // Mode 2 takes the macro's string result, mode 1 the resolved value as UTF-8 bytes,
            // and mode 0 the XPath string value, encoded with the encoding named in the text, else
            // the document's declared encoding, else utf-8.
            try {
                if (log.isDebugEnabled()) log.debug("getOutStream( " + tag.safeToText() + ")");
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

				Checks.check(queryMode == 2);
                Object val;
                if (queryMode == 2)
                    val = java.util.Objects.toString(MacroEvaluator.evaluate('=' + query, null, macroState), null);
                else
                    val = resolve(query, node, queryMode);

                if (val == null)
                    return new InputDataContainer(null, null);

                // Any mode other than 0 returns the resolved text as UTF-8 bytes.
                if (queryMode != 0) {
                    try {
                        return new InputDataContainer(new ByteArrayInputStream(val.toString().getBytes("utf-8")), "utf-8");
                    } catch (UnsupportedEncodingException ex) {
                        throw new DataSourceException("tag: " + tag.safeToText(), ex, 0);
                    }
                }

                String query2 = null;
                try {
                    Object value = xpathValueOf((Dom4jNode.this).node, val.toString());
                    query2 = (value == null) ? null : value.toString();
                } catch (InvalidXPathException ex) {
                    log.warn("getOutStream xpath=" + val, ex);
                    throw new DataSourceException("Invalid XPath", query, ex, 1);
                }

                // An empty string value with no matching node gives an empty container, the same
                // as a null select.
                if (((query2 == null) || (query2.length() == 0)) && !isExistingNode(tag, node))
                    return new InputDataContainer(null, null);

                try {
                    // see if we can find the encoding tag
                    String encoding = null;
                    // The first "encoding" in the text is used; spaces and '=' are skipped, the
                    // next character is taken as the quote, and the value runs to the same quote,
                    // so encoding='ISO-8859-1' gives ISO-8859-1.
                    int pos = query2.indexOf("encoding");
                    if (pos != -1) {
                        for (pos += 8; (pos < query2.length()) && (query2.charAt(pos) == ' '); pos++) ;
                        if (query2.charAt(pos) == '=') {
                            for (pos++; (pos < query2.length()) && (query2.charAt(pos) == ' '); pos++) ;
                            char qt = query2.charAt(pos);
                            int pos2 = pos + 1;
                            while ((pos2 < query2.length()) && (query2.charAt(pos2) != qt))
                                pos2++;
                            encoding = query2.substring(pos + 1, pos2);
                        }
                    }

                    if ((encoding == null) || (encoding.length() == 0)) {
                        encoding = document.getDocument().getXMLEncoding();
                        if ((encoding == null) || (encoding.length() == 0))
                            encoding = "utf-8";
                    }
                    return new InputDataContainer(new ByteArrayInputStream(query2.getBytes(encoding)), encoding);
                } catch (UnsupportedEncodingException ex) {
                    // An encoding name the JVM does not know falls back to utf-8.
                    try {
                        return new InputDataContainer(new ByteArrayInputStream(query2.getBytes("utf-8")), "utf-8");
                    } catch (UnsupportedEncodingException ex2) {
                        throw new DataSourceException("tag: " + tag.safeToText(), ex, 0);
                    }
                }
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Get the chart data for this chart tag.
         */
        @Override
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] parent, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getData( " + tag.safeToText() + ")");
            // Chart data is built by ChartDataImpl with this node as the context.
            return new ChartDataImpl((Dom4jNode.this), tag, parent, locale).getData();
        }

        /**
         * Get the actual object that is the node.
         */
        @Override
        public Object getCursor() throws DataSourceException {
            return node;
        }

        /**
         * Return true if the tag's select finds a node or a boolean.
         */
        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] node) throws DataSourceException {
            // Resolves the tag's select and runs it against this node. A Node as the first result
            // means the data exists, and a Boolean first result counts as existing whatever its
            // value.
            try {
                if (log.isDebugEnabled()) log.debug("isExistingNode( " + tag.safeToText() + ")");
                String query2 = null;
                try {
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    Object val = resolve(BaseTag.cleanQuery(tag.getNode(), queryMode), node, queryMode);
                    if (val == null)
                        return false;
                    query2 = val.toString();
                    List nodes = xpathSelectNodes((Dom4jNode.this).node, query2);
                    if (nodes.size() == 0)
                        return false;

                    val = nodes.iterator().next();
                    if (val instanceof Node)
                        return true;
                    return (val instanceof Boolean);
                } catch (InvalidXPathException ex) {
                    log.warn("isExistingNode xpath=" + query2, ex);
                    throw new DataSourceException("Illegal tag", query2, ex, 1);
                }
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Evaluate the text as a boolean.
         */
        @Override
        public boolean evaluate(String text, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            try {
                if (log.isDebugEnabled()) log.debug("evaluate( " + text + ")");
                int queryMode = getQueryMode(text, null);
                String query = BaseTag.cleanQuery(text, queryMode);
				Checks.check(queryMode == 2);
                if (queryMode == 2)
                    return MacroEvaluator.evaluateBoolean('=' + query, null, this, node, Locale.getDefault(), macroState);

                Object value = resolve(query, node, queryMode);
                if (value == null)
                    return false;
                // Without a macro the resolved text is read as a boolean by SimpleEvaluator, and a
                // null resolve counts as false.
                return SimpleEvaluator.evaluateBoolean(value.toString(), null);
            } catch (DataSourceException ex) {
                setErrorContext(ex, null, node);
                throw ex;
            }
        }

        /**
         * Return if the if tag is true. This can throw an exception if there is an
         * error in the syntax, but it will return false if it fetches no results.
         */
        @Override
        public boolean isIf(IfTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("isIf( " + tag.safeToText() + ")");
            return evaluateCondition(tag, node, macroState);
        }

        /**
         * Parameter mode is turned into substitution, so the select becomes an XPath run against
         * this node. An empty select or no match gives false, a Boolean result gives its own
         * value, and a node gives true unless notEmpty="true", which also requires a non-empty
         * string value; other result kinds give false.
         */
        private boolean evaluateCondition(BaseTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            try {
                try {
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    if (queryMode == 1)
                        queryMode = 0;
                    String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
                    if (queryMode == 2)
                        return MacroEvaluator.evaluateBoolean('=' + query, null, this, node, Locale.getDefault(), macroState);
                    if (queryMode == 1)
                        return MacroEvaluator.evaluateBoolean('\'' + query, null, this, node, Locale.getDefault(), macroState);

                    Object val = resolve(query, node, queryMode);
                    if ((val == null) || (val.toString().length() == 0))
                        return false;

                    Iterator it = xpathSelectNodes((Dom4jNode.this).node, val.toString()).iterator();
                    if (!it.hasNext())
                        return false;
                    Object node1 = it.next();
                    // The Boolean is unboxed, so true() gives true and false() gives false.
                    if (node1 instanceof Boolean)
                        return (Boolean) node1;
                    if (!(node1 instanceof Node))
                        return false;
                    // notEmpty="true" re-runs the select to get its string value.
                    if (!tag.getAttribute("notEmpty").equals("true"))
                        return true;

                    Object value = xpathValueOf((Dom4jNode.this).node, val.toString());
                    return ((value != null) && (value.toString().length() != 0));
                } catch (IllegalArgumentException ex) {
                    //we need to make sure we throw the right type of exception
                    throw new DataSourceException("Error on tag: " + tag.tagNodeName(), tag.safeToText(), ex, 1);
                }
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Add the &lt;switch&gt; tag. If it has a var and a select, it is added as a query and
         * returns if the query matches data, otherwise true.
         */
        @Override
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] node) throws DataSourceException {
            // A name, or "" when there is none, is pushed on every call so that endSwitch's pop
            // always pairs with it. Only a switch with both a var and a select is stored as a
            // query, and then the result says whether a node matched; otherwise the result is
            // true.
            if (log.isDebugEnabled()) log.debug("addSwitch( " + tag.safeToText() + ")");

            Checks.check();
            String var = tag.getAttribute("var");
            String node2 = tag.getNode();
			Checks.check(var == null);
			Checks.check(var != null && var.length() == 0);
			Checks.check(var != null && var.length() > 0);
            switchStack.add((var == null) ? "" : var);
            if ((var != null) && (var.length() > 0) && (node2 != null) && (node2.length() > 0)) {
				Checks.check();
                return addQueryTag(tag, node);
            }

            Checks.check();
			return true;
        }

        /**
         * Return if this case triggers.
         */
        @Override
        public boolean isCase(CaseTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("isCase( " + tag.safeToText() + ")");
            Checks.check();
            // A case is tested the same way as an if tag.
            return evaluateCondition(tag, node, macroState);
        }

        /**
         * End the &lt;switch&gt; tag and drop its query.
         */
        @Override
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] node) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("endSwitch( " + tag.safeToText() + ")");
            // Pops the entry pushed by the matching addSwitch; a named switch's query is dropped,
            // so its var no longer resolves after the switch.
            String var = (String) switchStack.remove(switchStack.size() - 1);
			Checks.check(var == null);
			Checks.check(var != null && var.length() == 0);
			Checks.check(var != null && var.length() > 0);
            if ((var == null) || (var.length() == 0))
                return;
            queries.remove(var);
        }

        /**
         * Add the &lt;for-each&gt; query tag.
         */
        @Override
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] node) throws DataSourceException {
            // The new iterator replaces any earlier one on this node.
            currentIterator = new Dom4jNode.Dom4jIterator(tag, node);
            return currentIterator;
        }

        /**
         * return the current iterator.
         */
        @Override
        public DataSourceIterator getIterator() {
            return currentIterator;
        }

        /**
         * Add the &lt;query&gt; query tag. Returns true if the query matches data, otherwise false.
         */
        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] node) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("addQuery( " + tag.safeToText() + ")");
            return addQueryTag(tag, node);
        }

        /**
         * Add the query or switch tag. Returns true if the query matches data, otherwise false.
         */
        private boolean addQueryTag(BaseTag tag, DataSourceNode[] node) throws DataSourceException {
            // Always works in substitution mode: the select is resolved to XPath, its first match
            // relative to this node is found, and that node's unique path is stored under var, so
            // later ${var} lookups go through the document. A query with no match stores a null
            // path, which later resolves to null.
            try {
                if (queries.containsKey(tag.getAttribute("var")))
                    queries.remove(tag.getAttribute("var"));
                int queryMode = 0;

                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                // An empty select is treated as a match, and nothing is stored, after any old
                // entry under var has been removed.
                if (tag.getNode().length() == 0)
                    return true;

                String select = "";
                Object val = null;
                boolean found = true;
                if (tag.getNode().length() > 0) {
                    try {
                        val = resolve(query, node, queryMode);
                        // The stored path is absolute, so later lookups find the node from the
                        // document root whatever node they run on.
                        Node node2 = (val == null) ? null : xpathSelectSingle((Dom4jNode.this).node, val.toString());
                        if (node2 != null)
                            select = node2.getUniquePath();
                        else
                            select = null;

                        found = (select != null) && (select.length() > 0);
                    } catch (Exception ex) {
                        log.warn("addQuery xpath=" + val, ex);
                        throw new DataSourceException("Invalid XPath", select, ex, 1);
                    }
                }
                // An existing entry with the same var was removed above, so the new query replaces
                // it.
                queries.put(tag.getAttribute("var"), new Dom4jQuery(tag, select));
                return found;
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Add the &lt;set&gt; tag.
         */
        @Override
        public void addSet(SetTag tag, DataSourceNode[] node, IMacroState macroState) throws DataSourceException {
            // Evaluates the select and stores its value under var. Mode 0 runs the resolved XPath
            // against this node, mode 2 uses the macro evaluator, and mode 1 keeps the resolved
            // value. An empty select or a null result removes the var.
            try {
                if (log.isDebugEnabled()) log.debug("addSet( " + tag.safeToText() + ")");
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

                // For example, var="n" with the select "${n} + 1" throws error 5 when n is not yet
                // set.
                if (!variables.containsKey(tag.getAttribute("var"))) {
                    String var = "${" + tag.getAttribute("var") + "}";
                    if (query.indexOf(var) != -1)
                        throw new DataSourceException("You cannot use " + var + " when creating the variable " + var, 5);
                }

                if (query.length() <= 0)
                    variables.remove(tag.getAttribute("var"));
                else {
                    Object value;
                    switch (queryMode) {
                        case 0:
                            value = resolve(query, node, queryMode);
                            if (value != null)
                                value = xpathEvaluate((Dom4jNode.this).node, value.toString());
                            value = normalise(value);
                            break;
                        case 2:
                            value = MacroEvaluator.evaluate(macroState, '=' + query, null, this, node, Locale.getDefault());
                            break;
                        default:
                            value = resolve(query, node, queryMode);
                            break;
                    }

                    if (variables.containsKey(tag.getAttribute("var")))
                        variables.remove(tag.getAttribute("var"));
                    if (value != null)
                        variables.put(tag.getAttribute("var"), value);
                }
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Returns null when the select resolves to null, "" when it resolves to empty text, and
         * the text itself outside mode 0; in mode 0 it returns the XPath's string value, or null
         * when that is empty and no node matches.
         */
        private String queryString(BaseTag tag, DataSourceNode[] node) throws DataSourceException {
            try {
                int queryMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
                Object val = resolve(query, node, queryMode);
                if (val == null)
                    return null;

                String query2 = val.toString();
                if (query2.length() == 0)
                    return "";
                if (queryMode != 0)
                    return query2;

                // The string value comes from this node, so relative selects read from the current
                // loop item.
                Object node1 = xpathValueOf((Dom4jNode.this).node, query2);
                String ret = (node1 == null) ? null : node1.toString();
                if (((ret == null) || (ret.length() == 0)) && !isExistingNode(tag, node))
                    return null;
                return ret;
            } catch (DataSourceException ex) {
                setErrorContext(ex, tag, node);
                throw ex;
            }
        }

        /**
         * Close the node. Nothing to do here.
         */
        @Override
        public void close() {
        }

        /**
         * Get the value of the variable or select.
         *
         * @param mySelect select string
         * @param node     node hierarchy.
         * @return the values for the given select.
         * @throws net.evsavo.env.DataSourceException
         *          can be thrown because the query is invalid.
         */
        @Override
        public Object[] getVariableValue(String mySelect, DataSourceNode[] node, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getVariableValue( " + mySelect + ")");
            try {
                try {

                    boolean mapDefined = false;
                    // Only an exact "${name}" naming a map variable skips the equation data path.
                    if (mySelect.startsWith("${") && mySelect.endsWith("}")) {
                        String name = mySelect.substring(2, mySelect.length() - 1);
                        mapDefined = variables.containsKey(name);
                    }
                    else
                    	Checks.check();

                    if (!mapDefined) {
                        // Equation data is tried first; an empty result, a single null or a single
                        // NaN falls back to one value resolved in mode 1.
                        Object[] equationData = getEquationData(mySelect, node, locale);
                        if ((equationData.length == 1) && (equationData[0] == null))
                            return new Object[]{resolve(mySelect, node, 1)};
                        if (equationData.length == 0)
                            return new Object[]{resolve(mySelect, node, 1)};
                        if ((equationData.length == 1) && (equationData[0] instanceof Double) && Double.isNaN((Double) equationData[0]))
                            return new Object[]{resolve(mySelect, node, 1)};
                        return equationData;
                    }
                } catch (Exception ex) {
                }

                // The catch above discards any exception, including DataSourceException, so this
                // final resolve decides which error, if any, is reported.
                return new Object[]{resolve(mySelect, node, 1)};
            } catch (DataSourceException ex) {
                setErrorContext(ex, null, node);
                throw ex;
            }
        }

        /**
         * Get the values of all nodes the select finds.
         *
         * @param mySelect select string
         * @param node     node hierarchy.
         * @return the values for the given select.
         * @throws net.evsavo.env.DataSourceException
         *          can be thrown because the query is invalid.
         */
        @Override
        public Object[] getEquationData(String mySelect, DataSourceNode[] node, Locale locale) throws DataSourceException {
            // Resolves the select as XPath and returns the values of all nodes it matches: nodes
            // are converted from their text, and other results are kept as Boolean, Number or
            // Date, or as a string.
            try {
                if (log.isDebugEnabled()) log.debug("geEquationtData( " + mySelect + ")");
                int paramMode = Dom4jDataSource.this.paramMode;
                // Substitution mode is forced so variables are pasted in without quoting or
                // smart-quote removal; the finally block restores the old mode even when resolve
                // throws.
                Dom4jDataSource.this.paramMode = 0;
                Object value;
                try {
                    value = resolve(mySelect, node, 0);
                } finally {
                    Dom4jDataSource.this.paramMode = paramMode;
                }
                // An empty select gives a single null entry, which getVariableValue treats as a
                // reason to fall back.
                if ((value == null) || (value.toString().length() == 0))
                    return new String[]{null};

                Iterator it = xpathSelectNodes((Dom4jNode.this).node, value.toString()).iterator();
                ArrayList results = new ArrayList();
                while (it.hasNext()) {
                    Object node1 = it.next();
                    if (!(node1 instanceof Node)) {
                        if ((node1 instanceof Boolean) || (node1 instanceof Number)
                                || (node1 instanceof Date))
                            results.add(node1);
                        else if (node1 == null)
                            results.add(null);
                        else
                                                        results.add(node1.toString());
                    } else {
                        // Node text is converted with an empty type and input and the given
                        // locale.
                        Object data = StringTagFormatter.dataToRaw(((Node) node1).getText(), "", "", locale);
                        // When the text gives no data, the first attribute's text form is tried
                        // instead.
                        if ((data == null) && (((Element) node1).attributes() != null) && (((Element) node1).attributes().size() > 0))
                            data = StringTagFormatter.dataToRaw(((Element) node1).attributes().get(0).toString(), "", "", locale);
                        results.add(data);
                    }
                }
                return results.toArray();
            } catch (DataSourceException ex) {
                setErrorContext(ex, null, node);
                throw ex;
            }
        }

        /**
         * Determine if this query is a select statement or not.
         *
         * @param query      Text of query.
         * @param canBeQuery passed on to the check.
         * @return true if it is a select, false if it is not.
         */
        @Override
        public boolean isSelect(String query, boolean canBeQuery) {
            return StringUtil.isSelect(query, canBeQuery);
        }

        /**
         * The query mode of the select.
         *
         * @param query      Text to test.
         * @param tag        The tag the query is from, may be null.
         * @return the query mode: 0 substitution, 1 parameters, 2 select.
         */
        @Override
        public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
            return queryMode(query, tag);
        }

        /**
         * Get the debug state. Not supported, always null.
         *
         * @param node  Current node - may be null.
         * @return null.
         */
        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] node) {
            return null;
        }

        /**
         * Get the DataSourceProvider of this DataSourceNode.
         */
        @Override
        public DataSourceProvider getDataSourceProvider() {
            return Dom4jDataSource.this;
        }

        /**
         * This is the dom4j implementation of the DataSourceIterator (interface to a node list)
         */
        protected class Dom4jIterator implements DataSourceIterator {
            /**
             * Iterates over the selected nodes, starting at begin; null when the select was empty,
             * which makes hasNext false.
             */
            private Iterator nodeIterator;
            /**
             * The nodes of the current step; slots past the end of the list are null. The array is
             * reused by each next().
             */
            private Dom4jNode[] currentNodes;
            /**
             * The last list index a step may start at: the list's last index or the end attribute,
             * whichever is smaller.
             */
            private int lastIndex;
            /**
             * The list index of the current step's first node; it starts at begin - step so that
             * the first next() lands on begin.
             */
            private int position;
            /**
             * Number of steps returned so far.
             */
            private int count;
            private ForEachTag forTag;

            /**
             * Reads begin, step and end (end inclusive), resolves the select as XPath in mode 0
             * whatever its own mode, splits off an " order by " clause, and selects the nodes. For
             * example, begin=2, step=2 and 7 nodes give position 0 and lastIndex 6, and next()
             * then yields steps starting at 2, 4 and 6, the last with a null second slot.
             */
            public Dom4jIterator(ForEachTag forTag, DataSourceNode[] node) throws DataSourceException {
                try {
                    int beginning = (forTag.containsAttribute("begin")) ? Integer.parseInt(forTag.getAttribute("begin")) : 0;
                    int step = (forTag.containsAttribute("step")) ? Integer.parseInt(forTag.getAttribute("step")) : 1;
                    int ending = (forTag.containsAttribute("end")) ? Integer.parseInt(forTag.getAttribute("end")) : Integer.MAX_VALUE;
                    int queryMode = Dom4jNode.this.getQueryMode(forTag.getNode(), forTag);
                    String query = BaseTag.cleanQuery(forTag.getNode(), queryMode);
                    // Mode 0 is always used here, so the select becomes XPath text rather than
                    // values.
                    Object val = resolve(query, node, 0);
                    String query2 = (val == null) ? null : val.toString();
                    this.forTag = forTag;
                    position = -step + beginning;
                    count = 0;

                    if ((query2 == null) || (query2.length() == 0)) {
                        nodeIterator = null;
                        return;
                    }

                    String sort = null;
                    // Only the exact text " order by " in lower case with single spaces is found
                    // here, unlike orderByPattern.
                    int pos = query2.indexOf(" order by ");
                    if (pos != -1) {
                        sort = query2.substring(pos + 10).trim();
                        query2 = query2.substring(0, pos).trim();
                    }

                    List nl;
                    if (sort != null) {
                        String[] args = sort.split(",");
                        for (int ii = 0; ii < args.length; ii++) {
                            //strip a trailing "ascending" or "descending".
                            if (args[ii].endsWith(" ascending")) {
								Checks.check();
                                args[ii] = args[ii].substring(0, args[ii].length() - 10).trim();
                            }
                            else if (args[ii].endsWith(" descending"))
                            	args[ii] = args[ii].substring(0, args[ii].length() - 11).trim();
                        }
                        // Trailing direction words are removed from each key before the keys are
                        // passed to xpathSelectSorted.
                        nl = xpathSelectSorted((Dom4jNode.this).node, query2, args);
                    } else
                        nl = xpathSelectNodes((Dom4jNode.this).node, query2);

                    // For example, end=3 with 10 nodes gives lastIndex 3, and an empty list gives
                    // -1.
                    lastIndex = Math.min(nl.size() - 1, ending);
                    // The start is clamped to the list size, so a begin past the end yields no
                    // steps.
                    nodeIterator = nl.listIterator(Math.min(beginning, nl.size()));
                    // One slot per node in a step.
                    currentNodes = new Dom4jNode[step];
                } catch (DataSourceException ex) {
                    setErrorContext(ex, forTag, node);
                    throw ex;
                }
            }

            @Override
            public ForEachTag getTag() {
                return forTag;
            }

            @Override
            public boolean hasNext() {
                if (nodeIterator == null)
                    return false;
                // step is read from the tag on each call; it stays consistent because the tag is
                // fixed for the iterator's life.
                int step = (forTag.containsAttribute("step")) ? Integer.parseInt(forTag.getAttribute("step")) : 1;
                // True while the next step's first index is within lastIndex.
                return (position + step <= lastIndex);
            }

            @Override
            public Object next() {
                int step = (forTag.containsAttribute("step")) ? Integer.parseInt(forTag.getAttribute("step")) : 1;
                position += step;
                count++;

                // Fills every slot of the step, using null once the list is used up.
                for (int ii = 0; ii < step; ii++) {
                    if (!nodeIterator.hasNext())
                        currentNodes[ii] = null;
                    else
                        currentNodes[ii] = new Dom4jNode((Node) nodeIterator.next());
                }

                // Returns the step's first node; the others are reached through getNode.
                return currentNodes[0];
            }

            @Override
            public DataSourceNode getNode(int i) {
                int step = (forTag.containsAttribute("step")) ? Integer.parseInt(forTag.getAttribute("step")) : 1;
                // i must lie from 0 to step - 1, the size of the step array.
                AssertException._assert((0 <= i) && (i < step));

                return currentNodes[i];
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            /**
             * The current position in the node list.
             */
            @Override
            public int getIndex() {
                // Counts from the start of the selection, so begin=2 and step=2 give 2, 4, 6.
                return position;
            }

            /**
             * This is the number of records so far - 1 is the first record, 2 is the second, etc.
             */
            @Override
            public int getCount() {
                return count;
            }

            /**
             * Return if this record is the first record.
             */
            @Override
            public boolean isFirst() {
                // True only after the first next(), when count becomes 1.
                return count == 1;
            }

            /**
             * Return if the last call to next returned the last record.
             */
            @Override
            public boolean isLast() {
                // True when no further step starts within lastIndex.
                return !hasNext();
            }

            /**
             * Close the iterator.
             */
            @Override
            public void close() {
            }

            /**
             * Get the nodes of the current step.
             */
            @Override
            public Object getResultSet() throws DataSourceException {
				Checks.check();
                // The returned array is the same one that the next call to next() overwrites.
                return currentNodes;
            }
        }
    }

    /**
     * A query or switch tag and the xpath of the node it selected.
     */
    private static class Dom4jQuery {
        /**
         * This is the tag that defined this query.
         */
        public BaseTag tag;

        /**
         * This is the full xpath of the select statement to this query.
         */
        public String select;

        /**
         * select holds the unique path of the node the tag's select matched, or null when nothing
         * matched.
         */
        public Dom4jQuery(BaseTag tag, String select) {
            this.tag = tag;
            this.select = select;
        }
    }
}
