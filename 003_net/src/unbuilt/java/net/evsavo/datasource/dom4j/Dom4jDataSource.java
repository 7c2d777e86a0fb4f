package net.evsavo.datasource.dom4j;

import approval.ApproveSelectHook;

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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.NativeVariableResolver;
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
import net.evsavo.env.DebugTrace;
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
import net.evsavo.util.TextUtil;
import net.evsavo.util.AssertException;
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
import org.dom4j.DocumentException;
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
 * DataSourceProvider for XML data held in a dom4j document. Selects are
 * XPath (jaxen) expressions.
 */
public class Dom4jDataSource extends NativeVariableResolver implements DataSourceProvider {
    /** the root node for the XML.	 */
    private Node root;

    /**
     * Keyed by the tag's var attribute. Each entry holds the unique path of the node the query
     * matched, or null.
     */
    private Map queries = new HashMap();

    /** map of variables.     */
    private Map variables = new HashMap();
    /** map of data sets.     */
    private Map datasets = new HashMap();

    /**
     * Created by getRootNode. expandVariables reads its node, so getRootNode must have run before
     * variables are expanded.
     */
    private Dom4jNode rootDataNode = null;

    /**
     * Set from "sql.parameters": 0 for substitution, 1 for parameters, 2 for parameters.always. A
     * non-zero value wraps spliced string values in double quotes, and 2 also quotes variables
     * whose names start with "_".
     */
    private int paramMode = 1;
    /**
     * When on and paramMode is non-zero, template quotes around ${var} are removed before the
     * already quoted value is inserted.
     */
    private boolean smartQuote = true;

    /**
     * XPath 1.0 has no default namespace, so elements in an unprefixed namespace are matched
     * through this prefix, for example def:item.
     */
    private String defaultPrefix = "def";
    /**
     * Shared by every compiled xpath. Replacing it does not change xpaths already cached.
     */
    private SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext();

    private final int maxCacheSize = 100;

    /** special map caching loaded xpaths */
    private Map xpathCache;

    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    private QueryTag[] queryTags() {
        List list = new ArrayList();

        for (Iterator iter = queries.values().iterator(); iter.hasNext(); ) {
            Dom4jQuery tag = (Dom4jQuery) iter.next();
            if (tag.tag != null)
                list.add(tag.tag);
        }

        // Null rather than an empty array when no query has a tag.
        if (list.size() == 0)
            return null;
        else
            return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
    }

    /**
     * A null array gives an empty array, but no active forEach tags gives null. Recorder nodes are
     * unwrapped, and every remaining entry must be a Dom4jNode.
     */
    private ForEachTag[] forEachTags(DataSourceNode[] dataNodes) {
        if (dataNodes == null)
            return new ForEachTag[0];
        List list = new ArrayList();

        for (int i = 0; i < dataNodes.length; i++) {
            DataSourceNode dataNode = dataNodes[i] instanceof RecorderDataSource.RecorderNode
                    ? ((RecorderDataSource.RecorderNode) dataNodes[i]).getDataSourceNode() : dataNodes[i];
            Dom4jNode.Dom4jIterator iter = ((Dom4jNode) dataNode).currentIterator;
            if ((iter != null) && (iter.getTag() != null))
                list.add(iter.getTag());
        }

        if (list.size() == 0)
            return null;
        else {
            return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
        }
    }

    /**
     * Validate a tag for this DataSource.
     *
     * @param tag tag to be validated.
     * @throws net.evsavo.tags.TagException thrown if there is a
     *                                        problem with this tag.
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag) {
            OutTag tagOut = (OutTag) tag;
            if (tagOut.containsAttribute("wrap")) {
                // wrap is allowed only on type='BITMAP' outputs.
                if (!tagOut.getAttribute("type").equals("BITMAP"))
                    throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
            }
        }
        if (tag instanceof ChartTag) {
            // Chart tags need a loaded chart provider before they can be validated.
            ChartProvider chartProvider = ProcessReport.getChartProvider();
            if (chartProvider == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);

            chartProvider.validateChart((ChartTag) tag);
        }
    }

    /**
     * Pass the tag's select through the approval hook, if one is installed, and
     * replace the select with the hook's result.
     *
     * @param tag tag to check.
     * @throws DataSourceException thrown in case of a critical error.
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // With no hook installed the select is left unchanged.
        if (ApproveSelectHook.approveSelectMethod == null)
            return;

        tag.setNode((String) ApproveSelectHook.approveSelect(tag.getNode(), this, tag));
    }

    /**
     * Attaches the tag, variables, active forEach tags and queries to the exception for reporting.
     */
    private void reportError(DataSourceException ex, BaseTag tag, DataSourceNode[] dataNodes) {
        ex.setProperties(tag, variables, dataNodes == null ? null : forEachTags(dataNodes), queryTags());
    }

    /** create a SAX reader that does not resolve external entities. */
    private static SAXReader createReader() throws SAXException {
        SAXReader parser = new SAXReader();
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return parser;
    }

    /**
     * Ctr for DataSource provider
     *
     * @param xmlData  XML data to be merged with template.
     * @param xsdData  XSD schema for the XML data.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final InputStream xmlData, final InputStream xsdData) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(InputStream xmlData, InputStream schemaFile)");
        Map prefixMap = new HashMap();
        try {
            SAXReader parser = createReader();

            // The schema is read before the document factory is swapped. The data is then parsed
            // with the schema's datatypes, so element data comes back typed (numbers, calendars)
            // for nodeValue.
            Document xsd = parser.read(xsdData);
            DatatypeDocumentFactory df = (DatatypeDocumentFactory) DatatypeDocumentFactory.getInstance();
            df.loadSchema(xsd);
            parser.setDocumentFactory(df);
            root = readDocument(parser, new BufferedInputStream(xmlData));

            // Namespace nodes except xml, each counted only where it is first declared and not
            // where it is inherited from the parent.
            List nss = xsd.selectNodes("//namespace::*[name() != 'xml'][not(../../namespace::*=.)]");
            for (Iterator iter = nss.iterator(); iter.hasNext();) {
                Object node = iter.next();
                if (!(node instanceof DefaultNamespace))
                    continue;
                DefaultNamespace ns = (DefaultNamespace) node;
                // Unprefixed declarations and the xs schema prefix are not mapped.
                if ((ns.getPrefix() == null) || (ns.getPrefix().length() == 0) || ns.getPrefix().equals("xs"))
                    continue;
                prefixMap.put(ns.getURI(), ns.getPrefix());
            }

            initialize(prefixMap);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)", ex);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)",
                    getClass().getName(), ex);
        }
    }

    /**
     * Static and shared by every instance. Nothing in this class adds to it, so the schema-less
     * constructors register each namespace under its own prefix.
     */
    private static Map namespacePrefixes = new HashMap();

    /**
     * Ctr for DataSource provider
     *
     * @param xmlData  XML data to be merged with template.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final InputStream xmlData) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(InputStream xmlData)");
        try {
            SAXReader parser = createReader();
            root = readDocument(parser, new BufferedInputStream(xmlData));

            initialize(namespacePrefixes);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (InputStream xmlData)", ex);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData)",
                    getClass().getName(), ex);
        }
    }

    /**
     * Ctr for DataSource provider
     *
     * @param xmlData  XML data to be merged with template.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final String xmlData) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(String xmlData)");
        try {
            SAXReader parser = createReader();
            // Read from characters, so an encoding declaration in the string does not affect
            // decoding.
            root = parser.read(new StringReader(xmlData));
            initialize(namespacePrefixes);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (String xmlData)", ex);
            throw new DataConnectionException("Dom4jDataSource (String xmlData)",
                    "java.lang.String", "{literal XML}",
                    null, null, ex);
        }
    }

    /**
     * Ctr for dom4j nodes. The XML data will be an in memory copy of the node.
     *
     * @param node dom4j node the XML data will be initialized from.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final Element node) throws DataConnectionException {
        try {
            if (log.isDebugEnabled())
                log.debug("Dom4jDataSource(Element node)");
            // Copies the element into a new document, so later changes to the caller's tree are
            // not seen.
            root = DocumentHelper.createDocument(node.createCopy());
            initialize(namespacePrefixes);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (Element node)", ex);
            throw new DataConnectionException("Dom4jDataSource (Element node)",
                    getClass().getName(), ex);
        }
    }

    /**
     * Ctr for dom4j documents. The document is used as is.
     *
     * @param doc       dom4j document to use for the XML data.
     * @param cloneData if true the namespaces declared in the document are registered.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final Document doc, boolean cloneData) throws DataConnectionException {
        try {
            if (log.isDebugEnabled())
                log.debug("Dom4jDataSource(Document node)");
            DebugTrace.trace();
            root = doc;

            // When cloneData is false no namespaces are registered, and prefixes must come from
            // SetNamespaces.
            initialize(cloneData ? namespacePrefixes : null);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (Element node)", ex);
            throw new DataConnectionException("Dom4jDataSource (Document node)",
                    getClass().getName(), ex);
        }
    }

    /**
     * Ctr for DOM nodes. The DOM node will be the data source---that
     * is the XML data will be an in memory copy of it.
     *
     * @param doc org.w3c.dom node to use for the XML data.
     * @throws net.evsavo.env.DataConnectionException
     */
    public Dom4jDataSource(final org.w3c.dom.Document doc) throws DataConnectionException {
        try {
            if (log.isDebugEnabled())
                log.debug("Dom4jDataSource(org.w3c.dom.Document document)");
            // Builds a dom4j copy of the DOM tree.
            root = new DOMReader().read(doc);
            initialize(namespacePrefixes);
        }
        catch (Exception ex) {
            log.warn("Dom4jDataSource (org.w3c.dom.Document document)", ex);
            throw new DataConnectionException("Dom4jDataSource (org.w3c.dom.Document document)",
                    getClass().getName(), ex);
        }
    }

    @Override
    protected Object getNativeVariable(DataSourceNode[] dataNodes, String key) {
        try {
            // Resolved in value mode (1). Any failure is reported as null.
            VarResults vr = lookupVariable(dataNodes, 1, key);
            return vr != null ? vr.value : null;
        }
        catch (Exception ex) {
        }
        return null;
    }

    /**
     * If lookup fails, the inherited native resolver is tried before reporting an unknown variable
     * (code 8).
     */
    private VarResults resolveVariable(DataSourceNode[] dataNodes, int mode, String key) throws DataSourceException {
        try {
            return lookupVariable(dataNodes, mode, key);
        }
        catch (DataSourceException ex) {
            Object obj = resolveNativeVariable(dataNodes, key);
            if (obj != null)
                return new VarResults(VarResults.VALUE, obj);
            throw new DataSourceException("unknown variable " + key, 8);
        }
    }


    /**
     * Initialize class with information common to all constructors.
     *
     * @param prefixMap mapping of namespaces to prefixes in the schema.
     */
    private void initialize(Map prefixMap) {
        String prefix = EvsavoWrapper.getProperty("xpath.default.prefix");
        if ((prefix != null) && (prefix.length() > 0))
            defaultPrefix = prefix;

        // An unrecognised value leaves paramMode at 1.
        String param = EvsavoReports.getProperty("sql.parameters");
        if ((param != null) && (param.length() > 0)) {
            if (param.equals("substitution"))
                paramMode = 0;
            else if (param.equals("parameters"))
                paramMode = 1;
            else if (param.equals("parameters.always"))
                paramMode = 2;
        }

        String smartQuote = EvsavoReports.getProperty("sql.smart-quote");
        if ((smartQuote != null) && smartQuote.equals("false"))
            this.smartQuote = false;

        // LRU cache of compiled xpaths
        xpathCache = new LinkedHashMap(maxCacheSize + 1, .75F, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size() > maxCacheSize;
            }
        };

        // root must be a DefaultDocument here. A null prefixMap skips namespace registration, and
        // then only SetNamespaces binds prefixes.
        if (prefixMap != null)
            registerNamespaces(prefixMap, ((DefaultDocument) root).getRootElement());
    }


    /**
     * Recursively binds every namespace declared anywhere in the tree. A URI known from the schema
     * keeps the schema's prefix, and if it was declared without a prefix, that prefix also becomes
     * defaultPrefix. Other URIs use their own prefix, or defaultPrefix when they have none.
     */
    private void registerNamespaces(Map prefixMap, Element node) {
        List list = node.declaredNamespaces();
        if (list != null) {

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                Object obj = iter.next();
                if (!(obj instanceof Namespace))
                    continue;
                Namespace nspace = (Namespace) obj;
                if ((nspace.getURI() == null) || nspace.getURI().length() == 0)
                    continue;
                boolean blank = (nspace.getPrefix() == null) || (nspace.getPrefix().length() == 0);
                if (prefixMap.containsKey(nspace.getURI())) {
                    DebugTrace.traceIf(blank);
                    String prefix = (String) prefixMap.get(nspace.getURI());
                    namespaceContext.addNamespace(prefix, nspace.getURI());
                    if (blank)
                        defaultPrefix = prefix;
                }
                else {
                    String addNamespace = blank ? defaultPrefix : nspace.getPrefix();
                    namespaceContext.addNamespace(addNamespace, nspace.getURI());
                }
            }
        }

        for (int i = 0, cnt = node.nodeCount(); i < cnt; i++) {
            Node child = node.node(i);
            if (child instanceof Element)
                registerNamespaces(prefixMap, (Element) child);
        }
    }

    /**
     * Discards every binding registered so far, including those read from the document.
     */
    public void SetNamespaces(XPathNamespace[] namespaces) {
        namespaceContext = new SimpleNamespaceContext();
        for (int i = 0; i < namespaces.length; i++) {
            namespaceContext.addNamespace(namespaces[i].getPrefix(), namespaces[i].getUrl());
        }
    }

    @Override
    public int getParamMode() {
        return paramMode;
    }

    @Override
    public void setParamMode(int paramMode) {
        this.paramMode = paramMode;
    }

    /**
     * Set the map of input variables.
     *
     * @param map map of input variables.
     */
    @Override
    public void setMap(Map map) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("setMap( ");
            for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
            }

            if (sb.toString().endsWith(", "))
                sb.delete(sb.length() - 2, sb.length());
            sb.append(" )");
            log.debug(sb.toString());
        }

        // The entries are copied, so later changes to the caller's map are not seen. Out and set
        // tags then write into this map.
        variables.clear();
        variables.putAll(map);
    }

    /**
     * Get the map of variables.
     *
     * @return map of variables
     */
    @Override
    public Map getMap() {
        // Returns the live map. Other providers read it when resolving names on the node stack.
        return variables;
    }

    /**
     * Set the data sets for this data provider.
     *
     * @param datasets array of DataSet objects.
     */
    @Override
    public void setDatasets(Object[] datasets) {
        // Entries are keyed by dataset name, and a later dataset with the same name replaces an
        // earlier one. null clears them all. Each entry must be a Dom4jDataset.
        if (this.datasets == null)
            this.datasets = new HashMap();
        else
            this.datasets.clear();

        if (datasets == null)
            return;

        for (int ii = 0; ii < datasets.length; ii++)
            this.datasets.put(((Dom4jDataset) datasets[ii]).getName(), datasets[ii]);
    }

    /**
     * Set the default namespace prefix for the XPaths. This is "def" by default.
     *
     * @param prefix the default prefix for your default namespace(s)
     */
    public void setDefaultNamespacePrefix(String prefix) {
        // Prefixes already registered from the data keep their old binding. Only later
        // registration uses the new prefix.
        defaultPrefix = prefix;
    }

    public String getDefaultNamespacePrefix() {
        return defaultPrefix;
    }

    @Override
    public DataSourceNode getRootNode() {
        // Created once, so every caller gets the same root node and its iterator state.
        if (rootDataNode == null)
            rootDataNode = new Dom4jNode(root);
        return rootDataNode;
    }

    /**
     * Nothing to release for XML data.
     */
    @Override
    public void close() {
    }

    @Override
    public int getQueryMode(String query, BaseTag currentTag) throws DataSourceException {
        return classifyQuery(query, currentTag);
    }

    /**
     * Result types: VALUE carries data, SELECT carries a path to splice, EMPTY_FOR_VALUE marks a
     * missing slot in a short stepped group, and NULL_VALUE means no node.
     */
    public class VarResults {
        private final static int SELECT = 2;
        private final static int VALUE = 1;
        private final static int EMPTY_FOR_VALUE = 3;
        private final static int NULL_VALUE = 4;

        private int resultType;
        private Object value;

        private VarResults(int resultType, Object value) {
            this.resultType = resultType;
            // EMPTY_FOR_VALUE always carries "", whatever value was passed.
            if (resultType == EMPTY_FOR_VALUE)
                this.value = "";
            else
                this.value = value;
        }

        public int getResultType() {
            return resultType;
        }

        /**
         * Get the value as a String. Numbers are formatted without exponent notation.
         *
         * @return The value as a String.
         */
        public String getValueString() {
            // Numbers use numberFormat, so a double never shows E notation. value must not be
            // null.
            if (value instanceof Number)
                return numberFormat.format(value);
            else
                return value.toString();
        }

        /**
         * Get the value. If the value is a selection then it is evaluated against the
         * node and the value of the single selected node is returned.
         *
         * @param node node the selection is evaluated against.
         * @return The value as the correct object (String for string, Number for number-like etc)
         * @throws DataSourceException on error.
         */
        public Object getValue(Node node) throws DataSourceException {
            // A SELECT result is evaluated against the given node. Nothing selected yields null.
            if (!isSelectResult())
                return value;

            return nodeValue(selectSingle(node, value.toString()));
        }

        public boolean isSelectResult() {
            return resultType == SELECT;
        }
    }

    /**
     * select is the unique path of the node matched when the query ran, or null if it matched
     * none.
     */
    private static class Dom4jQuery {
        public String select;
        public BaseTag tag;

        public Dom4jQuery(BaseTag tag, String select) {
            this.tag = tag;
            this.select = select;
        }
    }


    /**
     * Wraps one dom4j node as the cursor for tags evaluated at that position. switchVars is the
     * stack of open switch variables.
     */
    protected class Dom4jNode implements DataSourceNode {
        /** the dom4j node we are pointing to.     */
        private Node xmlNode;

        /** iterator from the last iterator() call.     */
        private Dom4jIterator currentIterator = null;

        List switchVars = new ArrayList();

        private Dom4jNode(Node node) {
            this.xmlNode = node;
        }

        /**
         * Get a bitmap from the current data location and return it as a stream.
         * The selected data must be Base64 encoded.
         *
         * @param outTag   OutTag that requested the image
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param scriptState state for evaluating equations.
         * @return input stream or null to skip processing.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public InputStream getBitmap(OutTag outTag, DataSourceNode[] dataNodes, IMacroState scriptState) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getBitmap( " + outTag.safeToText() + ")");
                int mode = getQueryMode(outTag.getNode(), outTag);
                String select = BaseTag.cleanQuery(outTag.getNode(), mode);
                if (mode == 2) {
                    Object value = MacroEvaluator.evaluate(scriptState, "=" + select, null, dataNodes[0], dataNodes,
                            EvsavoReports.getDefaultLocale());
                    // Equation mode must produce an InputStream, and anything else is an error
                    // (code 1).
                    if ((value instanceof InputStream))
                        return (InputStream) value;

                    throw new DataSourceException("Out tag with query " + select + " must return an InputStream.", 1);
                }
                if (mode == 1) {
                    // In value mode only a single ${var} is allowed, since its value is the image.
                    if ((!select.startsWith("${")) || (!select.endsWith("}")))
                        throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}",
                                1);
                }

                Object obj = expandVariables(select, dataNodes, mode);
                if ((obj == null) || ((obj instanceof String) && (((String) obj).length() == 0)))
                    return null;

                String dataStr;
                if (mode == 1) {
                    // A byte[] value is the image itself. Strings are Base64-decoded.
                    if (obj instanceof byte[])
                        return new ByteArrayInputStream((byte[]) obj);
                    dataStr = obj.toString();
                }
                else {
                    Object xpathResult = xpathValue(xmlNode, obj.toString());
                    dataStr = xpathResult == null ? null : xpathResult.toString();
                }

                // An empty selection means no image, and null tells the caller to skip the tag.
                if ((dataStr == null) || (dataStr.length() == 0))
                    // no bitmap
                    return null;

                try {
                    return new ByteArrayInputStream(Base64.decodeBase64(dataStr.getBytes()));
                }
                catch (Exception ex) {
                    // data not in Base64 format!
                    throw new DataSourceException("Base64 decode error on tag " + outTag.safeToText(), obj.toString(), ex,
                            10);
                }
            }
            catch (DataSourceException ex) {
                reportError(ex, outTag, dataNodes);
                throw ex;
            }
        }

        /**
         * Get the selected text as a String.
         *
         * @param importTag ImportTag that requested the string
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         * against it.
         * @return text as a String.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public String getImport(ImportTag importTag, DataSourceNode[] dataNodes) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getImport( " + importTag.safeToText() + ")");
                int mode = getQueryMode(importTag.getNode(), importTag);
                // Xpath imports share the link logic, so a select that matches nothing gives null
                // rather than "".
                if (mode == 0)
                    return getLinkValue(importTag, dataNodes);

                String select = BaseTag.cleanQuery(importTag.getNode(), mode);
                Object value = expandVariables(select, dataNodes, mode);
                if (value == null)
                    return "";

                return value.toString();
            }
            catch (DataSourceException ex) {
                reportError(ex, importTag, dataNodes);
                throw ex;
            }
        }

        /**
         * Get hyperlink URL from link (href) tag.
         *
         * @param linkTag   LinkTag to process
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @return link (hyperlink URL) as a String.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public String getLink(BaseTag linkTag, DataSourceNode[] dataNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getLink( " + linkTag.safeToText() + ")");

            return getLinkValue(linkTag, dataNodes);
        }

        /**
         * Get the value from the current data location.
         *
         * @param outTag   OutTag that requested the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param locale   Locale for formatting the data.
         * @param ss       state for evaluating equations.
         * @return data as an Object (String, Date etc).
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public Object getOut(OutTag outTag, DataSourceNode[] dataNodes, Locale locale, IMacroState ss) throws DataSourceException {
            try {
                Object value;
                if (log.isDebugEnabled())
                    log.debug("getOut( " + outTag.safeToText() + ")");
                int mode = getQueryMode(outTag.getNode(), outTag);
                String select = BaseTag.cleanQuery(outTag.getNode(), mode);
                boolean useDefault = false;

                if (mode == 2) {
                    value = MacroEvaluator.evaluate(ss, "=" + select, null, this, dataNodes, locale);
                }
                else {
                    value = expandVariables(select, dataNodes, mode);
                }

                // An expanded value that is null or empty ends processing before any xpath work.
                // The default attribute applies only to null, not to an empty string, and the var
                // attribute's variable is removed.
                if ((value == null) || (value.toString().length() == 0)) {
                    if ((value == null) && (outTag.containsAttribute("default"))) {
                        value = outTag.getAttribute("default");
                    }
                    if (outTag.getAttribute("var").length() > 0) {
                        DebugTrace.trace();
                        variables.remove(outTag.getAttribute("var"));
                    }
                    return value;
                }

                // Value mode and equation mode results are final. Strings are converted by type
                // and input before being stored in the var variable.
                if (mode != 0) {
                    if (value instanceof String)
                        value = StringTagFormatter.dataToRaw((String) value, outTag.getAttribute("type"), outTag.getAttribute("input"), locale);
                    if (outTag.getAttribute("var").length() > 0)
                        variables.put(outTag.getAttribute("var"), value);
                    return value;
                }

                // In mode 0 the expanded text is an xpath evaluated relative to this node. Whole
                // doubles come back as Long, and GregorianCalendar comes back as Date.
                try {
                    value = xpathEvaluate(xmlNode, value.toString());
                    value = normalizeValue(value);
                }
                catch (InvalidXPathException ex) {
                    log.warn("Invalid XPath: " + select, ex);
                    throw new DataSourceException("Invalid XPath", value.toString(), ex, 1);
                }

                if ((value == null) || (value.toString().length() == 0)) {
                    if (outTag.containsAttribute("default")) {
                        value = outTag.getAttribute("default");
                        // useDefault keeps an empty default attribute from being treated as
                        // missing data in the next check.
                        useDefault = true;
                    }
                }
                if ((value == null) || (!useDefault && (value.toString().length() == 0))) {
                    if (!isExistingNode(outTag, dataNodes)) {
                        // no data--go up to the ignore point (if any)
                        if (outTag.getAttribute("var").length() > 0)
                            variables.remove(outTag.getAttribute("var"));
                        return null;
                    }
                }

                if (value instanceof String) {
                    if (((String) value).length() > 0)
                        value = StringTagFormatter.dataToRaw((String) value, outTag.getAttribute("type"), outTag.getAttribute("input"), locale);
                }

                if (outTag.getAttribute("var").length() > 0)
                    variables.put(outTag.getAttribute("var"), value);
                return value;
            }
            catch (DataSourceException ex) {
                reportError(ex, outTag, dataNodes);
                throw ex;
            }
        }

        /**
         * Get a XML data set from the current node.
         *
         * @param outTag   OutTag that requested the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param ss       state for evaluating equations.
         * @return stream and encoding to be used, both null to skip processing
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public InputDataContainer getOutStream(OutTag outTag, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            InputDataContainer container;
            try {
                if (log.isDebugEnabled())
                    log.debug("getOutStream( " + outTag.safeToText() + ")");
                int mode = getQueryMode(outTag.getNode(), outTag);
                String select = BaseTag.cleanQuery(outTag.getNode(), mode);

                DebugTrace.traceIf(mode == 2);
                Object value;
                if (mode == 2) {
                    // Equation mode here evaluates without the node stack, so the equation cannot
                    // refer to the current rows.
                    value = java.util.Objects.toString(MacroEvaluator.evaluate("=" + select, null, ss), null);
                }
                else {
                    value = expandVariables(select, dataNodes, mode);
                }
                if (value == null)
                    return new InputDataContainer(null, null);

                // Values from value mode or equation mode are not XML read from this document, so
                // they are always sent as UTF-8.
                if (mode != 0) {
                    try {
                        return new InputDataContainer(new ByteArrayInputStream(value.toString().getBytes("utf-8")), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new DataSourceException("tag: " + outTag.safeToText(), e, 0);
                    }
                }

                try {
                    String dataStr;
                    value = xpathValue(xmlNode, value.toString());
                    dataStr = value == null ? null : value.toString();
                    if ((dataStr == null) || (dataStr.length() == 0)) {
                        if (!isExistingNode(outTag, dataNodes)) {
                            // no data--go up to the ignore point (if any)
                            return new InputDataContainer(null, null);
                        }
                    }

                    // The charset is taken from the first "encoding" in the text. For <?xml
                    // version="1.0" encoding="ISO-8859-1"?> the scan skips spaces and the '=',
                    // takes the opening quote character, and reads up to the matching quote,
                    // giving ISO-8859-1.
                    String chset = null;
                    int start = dataStr.indexOf("encoding");
                    if (start != -1) {
                        for (start += 8; (start < dataStr.length()) && (dataStr.charAt(start) == ' '); start++) ;
                        if (dataStr.charAt(start) == '=') {
                            for (start++; (start < dataStr.length()) && (dataStr.charAt(start) == ' '); start++) ;
                            char c = dataStr.charAt(start);
                            int end;
                            for (end = ++start; (end < dataStr.length()) && (dataStr.charAt(end) != c); end++) ;
                            chset = dataStr.substring(start, end);
                        }
                    }
                    // With no declared encoding, the source document's encoding is used, and after
                    // that UTF-8.
                    if ((chset == null) || (chset.length() == 0)) {
                        chset = root.getDocument().getXMLEncoding();
                        if ((chset == null) || (chset.length() == 0))
                            chset = "utf-8";
                    }

                    return new InputDataContainer(new ByteArrayInputStream(dataStr.getBytes(chset)), chset);
                }
                catch (UnsupportedEncodingException ex) {
                    try {
                        container = new InputDataContainer(new ByteArrayInputStream(value.toString().getBytes("utf-8")), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new DataSourceException("tag: " + outTag.safeToText(), ex, 0);
                    }
                }
                catch (InvalidXPathException ex) {
                    log.warn("getOutStream xpath=" + value, ex);
                    throw new DataSourceException("Invalid XPath", select, ex, 1);
                }
            }
            catch (DataSourceException ex) {
                reportError(ex, outTag, dataNodes);
                throw ex;
            }
            return container;
        }

        /**
         * Get the data to create a chart.
         *
         * @param chartTag  ChartTag that requested the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param locale    Locale for formatting the data.
         * @return data as a ChartDataSet.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public ChartDataSet getData(ChartTag chartTag, DataSourceNode[] dataNodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getData( " + chartTag.safeToText() + ")");
            return new ChartDataImpl(this, chartTag, dataNodes, locale).getData();
        }

        @Override
        public Object getCursor() throws DataSourceException {
            return xmlNode;
        }

        /**
         * See if the select finds a valid node.
         *
         * @param xTag      a tag like OutTag that cursor and select.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @return true if the select finds a node or a boolean---false if not.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public boolean isExistingNode(BaseTag xTag, DataSourceNode[] dataNodes) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("isExistingNode( " + xTag.safeToText() + ")");
                String select = null;
                try {
                    int mode = getQueryMode(xTag.getNode(), xTag);
                    Object value = expandVariables(BaseTag.cleanQuery(xTag.getNode(), mode), dataNodes, mode);
                    if (value == null)
                        return false;

                    select = value.toString();
                    List list = selectNodes(xmlNode, select);
                    if (list.size() == 0)
                        return false;
                    Object obj = list.iterator().next();
                    if (obj instanceof Node)
                        return true;
                    // A boolean xpath result counts as an existing node whatever its value.
                    return (obj instanceof Boolean);
                }
                catch (InvalidXPathException ex) {
                    log.warn("isExistingNode xpath=" + select, ex);
                    throw new DataSourceException("Illegal tag", select, ex, 1);
                }
            }
            catch (DataSourceException ex) {
                reportError(ex, xTag, dataNodes);
                throw ex;
            }
        }

        /**
         * Evaluate a condition as a boolean.
         *
         * @param condition the select/equation.
         * @param dataNodes current stack of data set entries.
         * @param ss        state for evaluating equations.
         * @return the return value of the condition query as a boolean.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public boolean evaluate(String condition, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("evaluate( " + condition + ")");
                int mode = getQueryMode(condition, null);
                String select = BaseTag.cleanQuery(condition, mode);

                DebugTrace.traceIf(mode == 2);
                if (mode == 2)
                    return MacroEvaluator.evaluateBoolean("=" + select, null, this, dataNodes, Locale.getDefault(), ss);

                Object value = expandVariables(select, dataNodes, mode);
                if (value == null)
                    return false;

                return SimpleEvaluator.evaluateBoolean(value.toString(), null);
            }
            catch (DataSourceException ex) {
                reportError(ex, null, dataNodes);
                throw ex;
            }
        }

        /**
         * Evaluate the select of an if tag.
         *
         * @param ifTag     ifTag to check.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param ss        state for evaluating equations.
         * @return the return value of the tag cast to a Boolean.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public boolean isIf(IfTag ifTag, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isIf( " + ifTag.safeToText() + ")");
            return evaluateCondition(ifTag, dataNodes, ss);
        }

        private boolean evaluateCondition(BaseTag ifTag, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            try {
                try {
                    int mode = getQueryMode(ifTag.getNode(), ifTag);
                    // Value-mode conditions are handled as xpath selects.
                    if (mode == 1)
                        mode = 0;

                    String select = BaseTag.cleanQuery(ifTag.getNode(), mode);

                    if (mode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + select, null, this, dataNodes, Locale.getDefault(), ss);

                    if (mode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + select, null, this, dataNodes, Locale.getDefault(), ss);

                    Object value = expandVariables(select, dataNodes, mode);
                    if ((value == null) || (value.toString().length() == 0))
                        return false;
                    List list = selectNodes(xmlNode, value.toString());
                    Iterator itr = list.iterator();
                    if (itr.hasNext()) {
                        Object obj = itr.next();
                        // A boolean xpath result is the answer itself. Any other non-node result
                        // counts as false.
                        if (obj instanceof Boolean)
                            return (Boolean) obj;
                        if (!(obj instanceof Node))
                            return false;
                        // With notEmpty="true" the first matched node must also have a non-empty
                        // string value. Otherwise existence alone is enough.
                        if (!ifTag.getAttribute("notEmpty").equals("true"))
                            return true;
                        // verify not empty node
                        obj = xpathValue(xmlNode, value.toString());
                        return (obj != null) && (obj.toString().length() != 0);
                    }
                    return false;
                }
                catch (IllegalArgumentException e) {
                    throw new DataSourceException("Error on tag: " + ifTag.tagNodeName(), ifTag.safeToText(), e, 1);
                }
            }
            catch (DataSourceException ex) {
                reportError(ex, ifTag, dataNodes);
                throw ex;
            }
        }

        /**
         * Create a switch tag. This must be matched with a endSwitch tag.
         *
         * @param switchTag the switchTag to be checked against the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @return <b>true</b> if the switch is executed.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public boolean addSwitch(SwitchTag switchTag, DataSourceNode[] dataNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addSwitch( " + switchTag.safeToText() + ")");
            DebugTrace.trace();
            String varName = switchTag.getAttribute("var");
            String select = switchTag.getNode();
            DebugTrace.traceIf(varName == null);
            DebugTrace.traceIf((varName != null) && (varName.length() == 0));
            DebugTrace.traceIf((varName != null) && (varName.length() > 0));
            // Pushes on every call, "" when there is no var, so each endSwitch pops exactly one
            // entry.
            switchVars.add(varName == null ? "" : varName);

            // A switch without a var or without a select is always executed and registers no
            // query.
            if ((varName == null) || (varName.length() <= 0) || (select == null) || (select.length() <= 0)) {
                DebugTrace.trace();
                return true;
            }
            DebugTrace.trace();
            return addQueryTag(switchTag, dataNodes);
        }

        /**
         * See if a caseTag should be executed.
         *
         * @param caseTag   the caseTag to be checked.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param ss        state for evaluating equations.
         * @return <b>true</b> if the case is executed.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public boolean isCase(CaseTag caseTag, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isCase( " + caseTag.safeToText() + ")");
            DebugTrace.trace();
            return evaluateCondition(caseTag, dataNodes, ss);
        }

        /**
         * Creates an endSwitch.
         *
         * @param endTag the endSwitch to be checked against the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public void endSwitch(EndSwitchTag endTag, DataSourceNode[] dataNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("endSwitch( " + endTag.safeToText() + ")");
            // Must be paired with an earlier addSwitch on this node. An empty stack throws
            // IndexOutOfBoundsException.
            String varName = (String) switchVars.remove(switchVars.size() - 1);
            DebugTrace.traceIf(varName == null);
            DebugTrace.traceIf((varName != null) && (varName.length() == 0));
            DebugTrace.traceIf((varName != null) && (varName.length() > 0));
            if ((varName == null) || (varName.length() == 0))
                return;

            // The switch var was stored as a query by addQueryTag, so closing the switch removes
            // it from the lookup scope.
            queries.remove(varName);
        }

        /**
         * Get an iterator for the select tag inside this nodes context.
         *
         * @param forEach   the tag that called this
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @return an iterator to loop through the resulting nodes.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public DataSourceIterator iterator(ForEachTag forEach, DataSourceNode[] dataNodes) throws DataSourceException {
            // Kept so forEachTags and lookupVariable can find the loop state for this node.
            currentIterator = new Dom4jIterator(forEach, dataNodes);
            return currentIterator;
        }

        /**
         * Return the iterator for the last iterator() call.
         *
         * @return the iterator for the last iterator() call or <b>null</b> if none called on this node.
         */
        @Override
        public DataSourceIterator getIterator() {
            return currentIterator;
        }

        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] dataNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addQuery( " + tag.safeToText() + ")");
            return addQueryTag(tag, dataNodes);
        }

        private boolean addQueryTag(BaseTag tag, DataSourceNode[] dataNodes) throws DataSourceException {
            try {
                if (queries.containsKey(tag.getAttribute("var")))
                    queries.remove(tag.getAttribute("var"));

                String select = null;
                boolean isValid = true;
                int mode = 0;
                // Queries always use xpath mode (0), whatever the select looks like, because the
                // stored value must be a node path.
                select = BaseTag.cleanQuery(tag.getNode(), mode);
                // An empty select returns true without storing anything. Any earlier query with
                // this var has already been removed.
                if (tag.getNode().length() == 0)
                    return true;

                String xpath = "";
                Object value = null;
                if (tag.getNode().length() > 0) {
                    try {
                        value = expandVariables(select, dataNodes, mode);
                        Node node = value == null ? null : selectSingle(xmlNode, value.toString());
                        if (node != null)
                            xpath = node.getUniquePath();
                        else
                            xpath = null;
                        // The unique path of the first match is stored. If nothing matched, null
                        // is stored and false is returned, and later uses of the variable yield
                        // NULL_VALUE.
                        isValid = ((xpath != null) && (xpath.length() > 0));
                    }
                    catch (Exception ex) {
                        log.warn("addQuery xpath=" + value, ex);
                        throw new DataSourceException("Invalid XPath", xpath, ex, 1);
                    }
                }

                queries.put(tag.getAttribute("var"), new Dom4jQuery(tag, xpath));
                return isValid;
            }
            catch (DataSourceException ex) {
                reportError(ex, tag, dataNodes);
                throw ex;
            }
        }

        @Override
        public void addSet(SetTag tag, DataSourceNode[] dataNodes, IMacroState ss) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("addSet( " + tag.safeToText() + ")");
                int mode = getQueryMode(tag.getNode(), tag);
                String select = BaseTag.cleanQuery(tag.getNode(), mode);

                // Referring to ${var} while creating var is rejected (code 5). Redefining an
                // existing variable may use its old value.
                if (!variables.containsKey(tag.getAttribute("var"))) {
                    String var = "${" + tag.getAttribute("var") + "}";
                    if (select.indexOf(var) != -1)
                        throw new DataSourceException("You cannot use " + var + " when creating the variable " + var,
                                5);
                }

                Object value;
                if (select.length() > 0) {
                    switch (mode) {
                        case 0:
                            value = expandVariables(select, dataNodes, mode);
                            if (value != null) {
                                value = xpathEvaluate(xmlNode, value.toString());
                                value = normalizeValue(value);
                            }
                            break;
                        case 2:
                            value = MacroEvaluator.evaluate(ss, "=" + select, null, this, dataNodes, Locale.getDefault());
                            break;
                        default:
                            value = expandVariables(select, dataNodes, mode);
                            break;
                    }

                    // A null result or an empty select removes the variable instead of storing
                    // null.
                    if (variables.containsKey(tag.getAttribute("var")))
                        variables.remove(tag.getAttribute("var"));
                    if (value != null)
                        variables.put(tag.getAttribute("var"), value);
                }
                else
                    variables.remove(tag.getAttribute("var"));
            }
            catch (DataSourceException ex) {
                reportError(ex, tag, dataNodes);
                throw ex;
            }
        }

        private String getLinkValue(BaseTag tag, DataSourceNode[] dataNodes) throws DataSourceException {
            try {
                int mode = getQueryMode(tag.getNode(), tag);
                String select = BaseTag.cleanQuery(tag.getNode(), mode);
                Object value = expandVariables(select, dataNodes, mode);
                if (value == null)
                    return null;

                String dataStr = value.toString();
                if (dataStr.length() == 0)
                    return "";
                // Non-xpath results are returned as text. Only mode 0 evaluates the text against
                // this node.
                if (mode != 0)
                    return dataStr;

                Object obj = xpathValue(xmlNode, dataStr);
                dataStr = (obj == null ? null : obj.toString());
                // Null means no data and no matching node, so the caller skips up to the ignore
                // point. An existing empty node gives "".
                if ((dataStr == null) || (dataStr.length() == 0)) {
                    if (!isExistingNode(tag, dataNodes)) {
                        // no data--go up to the ignore point (if any)
                        return null;
                    }
                }
                return dataStr;
            }
            catch (DataSourceException ex) {
                reportError(ex, tag, dataNodes);
                throw ex;
            }
        }

        @Override
        public void close() {
        }

        @Override
        public Object[] getVariableValue(String varName, DataSourceNode[] dataNodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getVariableValue( " + varName + ")");
            try {
                try {
                    boolean isMapVar = false;
                    // "${name}" naming a map variable skips the xpath path and returns the
                    // variable's value.
                    if (varName.startsWith("${") && varName.endsWith("}")) {
                        String mapVar = varName.substring(2, varName.length() - 1);
                        isMapVar = variables.containsKey(mapVar);
                    } else
                        DebugTrace.trace();

                    if (!isMapVar) {
                        Object[] values = getEquationData(varName, dataNodes, locale);
                        // No xpath result, or a single NaN result, falls back to a value-mode
                        // expansion of the text. Any exception on the xpath path falls back the
                        // same way.
                        if (((values.length == 1) && (values[0] == null)) || (values.length == 0))
                            return new Object[]{expandVariables(varName, dataNodes, 1)};
                        if ((values.length == 1) && (values[0] instanceof Double) && ((Double) values[0]).isNaN())
                            return new Object[]{expandVariables(varName, dataNodes, 1)};
                        return values;
                    }
                }
                catch (Exception ex) {
                    // ignore. Just return the var value (may be a variable)
                }
                return new Object[]{expandVariables(varName, dataNodes, 1)};
            }
            catch (DataSourceException ex) {
                reportError(ex, null, dataNodes);
                throw ex;
            }
        }


        /**
         * Get all the values that this equation returns.
         *
         * @param equation  equation to use to get the data.
         * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
         *                 against it.
         * @param locale    Locale for formatting the data.
         * @return an array of Objects containing the requested values.
         * @throws net.evsavo.env.DataSourceException thrown in case of a critical error.
         */
        @Override
        public Object[] getEquationData(String equation, DataSourceNode[] dataNodes, Locale locale) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("geEquationtData( " + equation + ")");
                // has to be an xpath query
                int oldParamMode = paramMode;
                // paramMode is forced to 0 so string values are spliced unwrapped, with only their
                // inner double quotes escaped.
                paramMode = 0;
                Object obj;
                try {
                    obj = expandVariables(equation, dataNodes, 0);
                }
                finally {
                    paramMode = oldParamMode;
                }

                // Returns a one-element array holding null rather than an empty array.
                // getVariableValue tests for this.
                if ((obj == null) || (obj.toString().length() == 0))
                    return new String[]{null};
                Iterator iter = selectNodes(xmlNode, obj.toString()).iterator();

                // data in list.
                ArrayList list = new ArrayList();
                while (iter.hasNext()) {
                    obj = iter.next();
                    if (!(obj instanceof Node)) {
                        if ((obj instanceof Boolean) || (obj instanceof Number) || (obj instanceof Date)) {
                            list.add(obj);
                            continue;
                        }
                        if (obj == null)
                            list.add(null);
                        else
                            list.add(obj.toString());
                        continue;
                    }

                    String val = ((Node) obj).getText();
                    Object val2 = StringTagFormatter.dataToRaw(val, "", "", locale);

                    // When an element's text does not convert, the value of the first attribute
                    // is tried.
                    if ((val2 == null) && (obj instanceof Element) && (((Element) obj).attributes() != null) && (((Element) obj).attributes().size() > 0)) {
                        val = ((Attribute) ((Element) obj).attributes().get(0)).getValue();
                        val2 = StringTagFormatter.dataToRaw(val, "", "", locale);
                    }

                    list.add(val2);
                }

                return list.toArray();
            }
            catch (DataSourceException ex) {
                reportError(ex, null, dataNodes);
                throw ex;
            }
        }

        /**
         * This methods determines whether the specified string is more likely a value
         * or a select statement.
         *
         * @param query the query to be tested.
         * @param isConstant is this query a constant string or number/date/etc.
         * @return <b>true</b> if this query is more like a select statement or
         *         <b>false</b> if this query is more like a simple value.
         */
        @Override
        public boolean isSelect(String query, boolean isConstant) {
            return TextUtil.looksLikeExpression(query, isConstant);
        }

        /**
         * Return the query mode of a query for this DataSource.
         *
         * @param query     Query to be analyzed.
         * @param currentTag the tag that this is inside of
         * @return the query mode.
         * @throws net.evsavo.env.DataSourceException on error.
         */
        @Override
        public int getQueryMode(String query, BaseTag currentTag) throws DataSourceException {
            return classifyQuery(query, currentTag);
        }

        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] dataNodes) {
            return null;
        }

        @Override
        public DataSourceProvider getDataSourceProvider() {
            // lookupVariable compares this reference with this to tell its own nodes from those of
            // other providers.
            return Dom4jDataSource.this;
        }

        protected class Dom4jIterator implements DataSourceIterator {
            /** iterator for the list. */
            private Iterator listIterator;

            /** current Dom4jNodes that we are using to get the information.   */
            private Dom4jNode[] nodeBuffer;
            /** last index in each of our sets.     */
            private int lastIndex, currentIndex;
            private int count;

            private ForEachTag tag = null;

            public Dom4jIterator(ForEachTag forEach, DataSourceNode[] dataNodes) throws DataSourceException {
                try {
                    String select = null;

                    int begin = (forEach.containsAttribute("begin")) ? Integer.parseInt(forEach.getAttribute("begin")) : 0;
                    int step = (forEach.containsAttribute("step")) ? Integer.parseInt(forEach.getAttribute("step")) : 1;
                    int end = (forEach.containsAttribute("end")) ? Integer.parseInt(forEach.getAttribute("end")) : Integer.MAX_VALUE;
                    int mode = getQueryMode(forEach.getNode(), forEach);
                    select = BaseTag.cleanQuery(forEach.getNode(), mode);

                    // The select is always expanded in xpath mode (0), whatever mode it was
                    // classified as.
                    Object obj = expandVariables(select, dataNodes, 0);
                    select = obj == null ? null : obj.toString();

                    tag = forEach;
                    // Starts one step before begin so the first next() lands on begin. For
                    // example, begin=2 and step=3 give currentIndex -1, and the first next() moves
                    // it to 2.
                    currentIndex = -step + begin;
                    count = 0;
                    if ((select == null) || (select.length() == 0)) {
                        listIterator = null;
                        return;
                    }

                    String orderBy = null;
                    // Only the exact lowercase text " order by " is recognised here. Fields are
                    // comma separated, and the direction words are stripped, so selectSorted
                    // receives only the field paths.
                    int index = select.indexOf(" order by ");
                    if (index != -1) {
                        orderBy = select.substring(index + 10).trim();
                        select = select.substring(0, index).trim();
                    }

                    List list;
                    if (orderBy != null) {
                        String[] fields = orderBy.split(",");
                        for (int ii = 0; ii < fields.length; ii++) {
                            if (fields[ii].endsWith(" ascending")) {
                                DebugTrace.trace();
                                fields[ii] = fields[ii].substring(0, fields[ii].length() - 10).trim();
                            }
                            else if (fields[ii].endsWith(" descending"))
                                fields[ii] = fields[ii].substring(0, fields[ii].length() - 11).trim();
                        }

                        list = selectSorted(xmlNode, select, fields);
                    }
                    else
                        list = selectNodes(xmlNode, select);

                    // end is the last index we use.
                    lastIndex = Math.min(list.size() - 1, end);
                    listIterator = list.listIterator(Math.min(begin, list.size()));

                    // Holds the step nodes read by one next(). step must parse to at least 1,
                    // because next() returns slot 0.
                    nodeBuffer = new Dom4jNode[step];
                }
                catch (DataSourceException ex) {
                    reportError(ex, forEach, dataNodes);
                    throw ex;
                }
            }

            @Override
            public ForEachTag getTag() {
                return tag;
            }

            @Override
            public boolean hasNext() {
                if (listIterator == null)
                    return false;

                // step is re-read from the tag on each call. The tag must therefore keep the same
                // step attribute for the life of the iterator.
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                return (currentIndex + step) <= lastIndex;
            }

            @Override
            public Object next() {
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                currentIndex += step;
                count++;
                // Slots past the end of the list are set to null, so a short final group leaves
                // trailing nulls that getNode can return.
                for (int ii = 0; ii < step; ii++) {
                    if (!listIterator.hasNext())
                        nodeBuffer[ii] = null;
                    else {
                        nodeBuffer[ii] = new Dom4jNode((Node) listIterator.next());
                    }
                }

                return nodeBuffer[0];
            }

            /**
             * For an iterator with "step" set, then the next() call sets up N rows of data (the next N selected
             * elements. This returns one of the nodes we set up.
             *
             * @param index index of node (0..N).
             * @return DataSourceNode that those tags can be run against.
             */
            @Override
            public DataSourceNode getNode(int index) {
                int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
                // index must be in 0..step-1. resolveIndexedNode checks the same range before
                // calling this.
                AssertException._assert((0 <= index) && (index < step));
                return nodeBuffer[index];
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            @Override
            public int getIndex() {
                return currentIndex;
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isFirst() {
                // count is incremented by each next(), so this is true only after the first group
                // has been read.
                return count == 1;
            }

            @Override
            public boolean isLast() {
                return !hasNext();
            }

            @Override
            public void close() {
            }

            @Override
            public Object getResultSet() throws DataSourceException {
                DebugTrace.trace();
                return nodeBuffer;
            }
        }
    }


    /**
     * Expand all the ${..} variables in the string. If there are none (simple query), then the trimmed string
     * is returned.
     *
     * @param select      the select to expand
     * @param dataNodes current stack of data set entries. This is passed in so expressions can be evaluated
     *                 against it.
     * @param queryMode   processing mode
     * @return the expanded string
     * @throws net.evsavo.env.DataSourceException
     */
    private Object expandVariables(String select, DataSourceNode[] dataNodes, int queryMode) throws DataSourceException {
        // Expands every ${...} in a select and returns either the rewritten text or a typed value.
        // A null return means a referenced variable had no node or no value, so the caller treats
        // the tag as having no data. A leftover ${name} that has a closing brace raises an
        // unknown-variable error (code 8). Variable lookup order is in lookupVariable.
        select = select.trim();
        String trimmedSelect = select;

        StringBuffer sb = new StringBuffer(select);
        boolean usedPathResolve = false;
        for (int pos = 0; sb.indexOf("${", pos) != -1; pos++) {
            pos = sb.indexOf("${", pos);
            int p2 = sb.indexOf("}", pos + 1);
            if (p2 == -1)
                break;

            // isAll means the variable runs to the end of the select. Together with pos == 0 it
            // means the select is one variable and nothing else. In that case mode 0 returns its
            // text (a path or a formatted value) and the other modes return the typed value.
            boolean isAll = (p2 == sb.length() - 1);
            String var = sb.substring(pos, p2 + 1);
            boolean isPathResolve = false;
            // In value and equation modes, ${x} directly followed by '/' is resolved as a path
            // (mode 0) so the rest of the select can extend it. The whole rewritten text is then
            // evaluated against the root at the end.
            if ((queryMode != 0) && !isAll)
                isPathResolve = (sb.charAt(p2 + 1) == '/');
            VarResults vr = resolveVariable(dataNodes, (isPathResolve) ? 0 : queryMode, var);
            if (isPathResolve && (vr.getResultType() != VarResults.VALUE))
                usedPathResolve = true;
            if ((vr == null) || (vr.value == null) || (vr.getResultType() == VarResults.NULL_VALUE))
                // ignore when we get a null node.
                return null;
            if (vr.getResultType() == VarResults.EMPTY_FOR_VALUE)
                // ignore when we get a null node.
                return null;

            if ((pos == 0) && isAll) {
                // this is obviously a complete select so we need to use the value
                if (queryMode == 0)
                    return vr.getValueString();
                return vr.getValue(rootDataNode.xmlNode);
            }

            // A SELECT result is a path and is spliced in as text. For example, ${item}/price with
            // item at "/orders/item[2]" becomes "/orders/item[2]/price".
            if (vr.getResultType() == VarResults.SELECT) {
                AssertException._assert(isPathResolve || (queryMode == 0));
                replaceOccurrences(sb, var, vr.getValueString());
                continue;
            }

            Object value = vr.getValue(rootDataNode.xmlNode);
            // A filter or list variable must sit inside a [...] or (...) predicate. The scans walk
            // outwards from the variable, skipping balanced parentheses, to find the enclosing
            // brackets. Without them the variable is left in place and the scan moves on.
            if (value instanceof SelectBase) {
                int brackOpen = pos;
                int paren = 0;
                while (brackOpen > 0) {
                    brackOpen--;
                    if (sb.charAt(brackOpen) == '[')
                        break;
                    if (sb.charAt(brackOpen) == ')')
                        paren++;
                    else if (sb.charAt(brackOpen) == '(') {
                        if (paren == 0)
                            break;
                        else
                            paren--;
                    }
                }
                int brackClose = pos;
                paren = 0;
                while (brackClose < sb.length() - 1) {
                    brackClose++;
                    if (sb.charAt(brackClose) == ']')
                        break;
                    if (sb.charAt(brackClose) == '(')
                        paren++;
                    else if (sb.charAt(brackClose) == ')') {
                        if (paren == 0)
                            break;
                        else
                            paren--;
                    }
                }
                if (!((sb.charAt(brackOpen) == '[') && (sb.charAt(brackClose) == ']')) &&
                        !((sb.charAt(brackOpen) == '(') && (sb.charAt(brackClose) == ')'))) {
                    DebugTrace.trace();
                    continue;
                }
                int spacePos = sb.toString().indexOf(' ', brackOpen);
                if ((spacePos == -1) || (spacePos > brackClose)) {
                    DebugTrace.trace();
                    continue;
                }
                // The compared path runs from just after the opening bracket to the first space.
                // For "/rows/row[@id = ${flt}]" it is "@id", and the whole bracket content is
                // replaced by the built filter.
                String xpath = sb.toString().substring(brackOpen + 1, spacePos);
                if (value instanceof SelectFilter) {
                    SelectFilter sf = (SelectFilter) value;
                    if (sf.getNumFilters() == 0) {
                        // no filters set
                        DebugTrace.trace();
                        // A filter with no conditions becomes true(), so the predicate keeps every
                        // node instead of dropping them all.
                        sb.delete(brackOpen + 1, brackClose);
                        sb.insert(brackOpen + 1, "true()");
                        // The scan restarts at the bracket because the rewritten predicate changed
                        // the buffer length after this position.
                        pos = brackOpen;
                        applySort(sb, sf);
                        continue;
                    }

                    String fltr = buildFilter(sf, xpath);
                    sb.delete(brackOpen + 1, brackClose);
                    sb.insert(brackOpen + 1, fltr);
                    pos = brackOpen;
                    applySort(sb, sf);
                }
                else {
                    SelectList sl = (SelectList) value;
                    String fltr = selectListFilter(sl, xpath);
                    sb.delete(brackOpen + 1, brackClose);
                    sb.insert(brackOpen + 1, fltr);
                    pos = brackOpen;
                    applySort(sb, sl);
                }

                continue;
            }

            String value2 = formatValue(queryMode, value);

            // Booleans and numbers are never quoted, and value mode (1) is never quoted. Variables
            // whose names start with "_" are only quoted when paramMode is 2.
            if (!(value instanceof Boolean) && !(value instanceof Number) && (queryMode != 1)
                    && ((paramMode == 2) || !var.startsWith("${_" ))) {
                value2 = quoteValue(value2, (paramMode != 0));
                // The value is already wrapped in double quotes. Quotes written around ${var} in
                // the template are therefore removed first. For example, name = '${n}' with n =
                // Bob becomes name = "Bob" rather than name = '"Bob"'.
                if (smartQuote && (paramMode != 0)) {
                    // search for cases of "${...}" or '${...}' and dump the quotes.
                    replaceOccurrences(sb, "'" + var + "'", var);
                    replaceOccurrences(sb, "\"" + var + "\"", var);
                }
            }
            replaceOccurrences(sb, var, value2);
            if (value2.length() == 0)
                pos--;
        }
        select = sb.toString();
        int ms = select.indexOf("${");
        if ((ms >= 0) && (select.indexOf('}', ms) > 0))
            throw new DataSourceException("unknown " + select.substring(select.indexOf("${"), select.indexOf('}', ms)) + " variable in select " + select,
                    trimmedSelect, 8);

        // if there is any global select or filter set, now is the time to fix those references.
        for (Iterator iter = variables.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            SelectBase sb2 = (entry.getValue() instanceof SelectBase ? (SelectBase) entry.getValue() : null);
            if ((sb2 == null) || !sb2.isApplyGlobally())
                continue;

            SelectFilter slf = (sb2 instanceof SelectFilter ? (SelectFilter) sb2 : null);
            if ((slf != null) && (slf.getNumFilters() == 0)) {
                DebugTrace.trace();
                continue;
            }

            String cursorStr = select;
            String[] cursorStr2 = splitPath(cursorStr);
            String[] globalStr = splitPath(sb2.getGlobalMetaIdentifier());
            int index = 0;
            for (int ii = 0; ii < globalStr.length - 1; ii++) {
                while ((index < cursorStr2.length) && (cursorStr2[index].charAt(0) == '['))
                    // skip over fields
                    index++;
                if ((index >= cursorStr2.length) || !cursorStr2[index].equals(globalStr[ii])) {
                    DebugTrace.traceIf(index >= cursorStr2.length);
                    index = -1;
                    break;
                }
                index++;
            }
            if (index == -1)
                continue;

            StringBuffer start = new StringBuffer();
            for (int ii = 0; ii < index; ii++)
                start.append(cursorStr2[ii]);
            cursorStr = start.toString();

            boolean hasFields = (index < cursorStr2.length) && (cursorStr2[index].charAt(0) == '[');
            String fields = (hasFields ? cursorStr2[index] : "");
            start.delete(0, start.length());
            for (int ii = index + (hasFields ? 1 : 0); ii < cursorStr2.length; ii++)
                start.append(cursorStr2[ii]);
            String rest = start.toString();
            DebugTrace.traceIf(hasFields);
            DebugTrace.traceIf(rest.length() > 0);
            String fltr = globalStr[globalStr.length - 1];
            if (fltr.charAt(0) == '/')
                fltr = fltr.substring(1);
            if (slf != null)
                fltr = buildFilter(slf, fltr);
            else
                fltr = selectListFilter((SelectList) sb2, fltr);

            DebugTrace.traceIf(fields.length() != 0);
            // An existing predicate is merged rather than doubled. For example, "[@x=1]" plus
            // filter @y = "z" gives "[@x=1 and @y = "z"]".
            if (fields.length() == 0)
                fields = '[' + fltr + ']';
            else
                fields = '[' + fields.substring(1, 1 + fields.length() - 2) + " and " + fltr + ']';

            select = cursorStr + fields + rest;
        }

        if (!usedPathResolve)
            return select;

        // selectSingle is tried first. If that throws, for example because the text is an
        // expression rather than a node path, the text is evaluated as an expression. String
        // results are quoted unless the mode is value mode.
        Object retval = null;
        // use the new vars we set. If this fails, try the whole thing as a query.
        try {
            retval = nodeValue(selectSingle(root, select));
        }
        catch (DataSourceException ex) {
            // possibly a full query and not just a variable
            retval = xpathEvaluate(root, select);
        }

        if (!(retval instanceof String))
            return retval;
        if (queryMode != 1) {
            DebugTrace.trace();
            return quoteValue((String) retval, (paramMode != 0));
        }
        return retval;
    }

    /**
     * Format the value as a String.
     *
     * @param queryMode processing mode
     * @param value     variable value
     * @return value as a String
     */
    private static String formatValue(int queryMode, Object value) {
        // Booleans become the xpath functions true() and false() so they compare as booleans, not
        // strings.
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? "true()" : "false()";
        if (value instanceof Number) {
            return numberFormat.format(value);
        }

        if (value instanceof Date) {
            // convert to XML date format---
            // 2002-05-30T09:00:00Z
            DebugTrace.traceIf(queryMode == 1);
            DebugTrace.traceIf(queryMode != 1);

            // Value mode gets a date only (yyyy-MM-dd). Xpath mode gets the date and time with a
            // literal Z.
            if (queryMode == 1)
                return dateFormat.format((Date) value);
            return dateTimeFormat.format((Date) value);
        }

        return value.toString();
    }

    private static String selectListFilter(SelectList list, String xpath) {
        StringBuffer sb = new StringBuffer("(");
        String value;
        for (Iterator iter = list.getItems().iterator(); iter.hasNext();) {
            value = formatValue(0, iter.next());
            value = quoteValue(value, true);
            sb.append("(").append(xpath).append(" = ").append(value).append(") or ");
        }
        if (sb.length() == 1)
            return "false()";
        sb.delete(sb.length() - 4, sb.length());
        sb.append(')');
        return sb.toString();
    }

    /** build filter list from xpath column select and list of values.  */
    private static String buildFilter(SelectFilter sf, String xpath) {
        StringBuffer sb = new StringBuffer();
        String column, filter;
        for (Iterator iter2 = sf.getFilters().iterator(); iter2.hasNext();) {
            SelectFilter.Filter filt = (SelectFilter.Filter) iter2.next();
            // find correct column in xpath
            column = xpath;
            if (!filt.getFieldName().equals(".")) {
                String header = column.substring(0, column.lastIndexOf('/') + 1);
                DebugTrace.traceIf(header.length() != 0);
                column = header + filt.getFieldName();
            }
            else
                DebugTrace.trace();
            Object value = filt.getValue();
            filter = quoteValue(formatValue(0, value), true);
            sb.append(comparison(column, filter, filt));
            sb.append(sf.isAndFilters() ? " and " : " or ");
        }
        sb.delete(sb.length() - (sf.isAndFilters() ? 5 : 4), sb.length());
        return sb.toString();
    }

    /** split a path into each field--bound by [] parts.  */
    private static String[] splitPath(String xpath) {
        List front = new ArrayList();
        StringBuffer sb = new StringBuffer();
        int level = 0;

        for (int ii = 0; ii < xpath.length(); ii++) {
            char c = xpath.charAt(ii);
            switch (c) {
                case '/':
                    if ((level == 0) && (sb.length() > 0)) {
                        // add first part
                        front.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    sb.append('/');
                    break;

                case '[':
                    level++;
                    if (level > 1) {
                        DebugTrace.trace();
                        break;
                    }
                    if (sb.length() > 0) {
                        front.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    else
                        DebugTrace.trace();
                    sb.append('[');
                    break;

                case ']':
                    sb.append(']');
                    level--;
                    if (level > 1) {
                        DebugTrace.trace();
                    }
                    else if (sb.length() > 0) {
                        front.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    else
                        DebugTrace.trace();
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }

        if (sb.length() > 0)
            front.add(sb.toString());

        return (String[]) front.toArray(new String[front.size()]);
    }

    private static String comparison(String column, String filter, SelectFilter.Filter filt) {
        // Codes 7–14 map to starts-with, contains and the evsavo: string functions and their
        // negations. Any other code uses the filter's own xpath operator.
        switch (filt.getOpCode()) {
            case 7:
                return "starts-with(string(" + column + "), " + filter + ")";
            case 8:
                return "not (starts-with(string(" + column + "), " + filter + "))";

            case 9:
                DebugTrace.trace();
                return "evsavo:ends-with(string(" + column + "), " + filter + ")";

            case 10:
                DebugTrace.trace();
                return "not(evsavo:ends-with(string(" + column + "), " + filter + "))";

            case 11:
                DebugTrace.trace();
                return "contains(string(" + column + "), " + filter + ")";

            case 12:
                DebugTrace.trace();
                return "not(contains(string(" + column + "), " + filter + "))";

            case 13:
                DebugTrace.trace();
                return "evsavo:matches(string(" + column + "), " + filter + ")";

            case 14:
                DebugTrace.trace();
                return "not (evsavo:matches(string(" + column + "), " + filter + "))";
        }

        return "(" + column + " " + filt.getXpathOpCode() + " " + filter + ")";
    }

    private static final Pattern orderByPattern = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);

    /**
     * sort 0 leaves the select unchanged. Otherwise each field after "order by" (any case, any
     * whitespace) gets a direction. For example, "order by a, b" with sort 2 becomes "order by  a
     * descending, b descending".
     */
    private static void applySort(StringBuffer cursorStr, SelectBase sb) {
        if (sb.getSort() == 0)
            return;

        DebugTrace.trace();
        Matcher matcher = orderByPattern.matcher(cursorStr.toString());
        if (!matcher.find()) {
            // if no sort order, then no sort
            DebugTrace.trace();
            return;
        }
        DebugTrace.trace();
        String fields = cursorStr.toString().substring(matcher.end());
        String[] list = fields.split(",");

        if (list.length == 0) {
            // if no sort order, then no sort
            DebugTrace.trace();
            return;
        }
        DebugTrace.trace();

        cursorStr.delete(matcher.end(), cursorStr.length());

        String order = (sb.getSort() == 2 ? " descending," : " ascending,");
        for (int ii = 0; ii < list.length; ii++)
            cursorStr.append(' ').append(list[ii].trim()).append(order);
        DebugTrace.trace();
        cursorStr.deleteCharAt(cursorStr.length() - 1);
    }

    /**
     * Escape inner double quotes and, if quoteMode is set, put double quotes around
     * the string, joining the parts around inner double quotes with concat(). Numbers
     * are returned as is.
     *
     * @param value     value to quote
     * @param quoteMode if the value is to be wrapped in double quotes.
     * @return quoted string
     */
    private static String quoteValue(String value, boolean quoteMode) {
        if (value.length() == 0)
            return quoteMode ? "\"\"" : value;

        if (TextUtil.isNumber(value))
            return value;

        StringBuffer sb = new StringBuffer();
        boolean innerQuote = false;
        for (int i = 0; i < value.length(); i++) {
            if (0 < i && i < value.length() - 1 && value.charAt(i) == '"') {
                sb.append(quoteMode ? "\", '\"', \"" : "\\\"");
                innerQuote = true;
            }
            else
                sb.append(value.charAt(i));

        }
        if (quoteMode) {
            if (sb.charAt(0) != '"')
                sb.insert(0, '"');
            if (sb.charAt(sb.length() - 1) != '"')
                sb.append('"');
            if (innerQuote) {
                sb.insert(0, "concat(");
                sb.append(')');
            }
        }
        return sb.toString();
    }

    /**
     * Lookup order is fixed: this provider's variables, then the maps of other providers on the
     * node stack, then queries, then datasets, then the enclosing forEach rows. A name found
     * earlier hides the same name later in that order.
     */
    private VarResults lookupVariable(DataSourceNode[] dataNodes, int mode, String key) throws DataSourceException {
        // ${key[0].subset}
        String varName = key.substring(2, key.length() - 1);
        int firstDot = varName.indexOf('.');
        int firstBracket = varName.indexOf('[');
        // The name ends at the first '.' or '['. For "row[1].name", name is "row" and subPath is
        // "1].name". For "item.price", name is "item" and subPath is "price".
        int index = (firstDot == -1 ? firstBracket : firstBracket == -1 ? firstDot : firstDot < firstBracket ? firstDot : firstBracket);

        DebugTrace.traceIf((firstBracket != -1) && (firstDot != -1) && (firstDot < firstBracket));
        String name = (index == -1) ? varName : varName.substring(0, index);
        String subPath = varName.substring(index + 1);

        if (variables.containsKey(name)) {
            // this is also a map entry
            if (index != -1)
                throw new DataSourceException("the map var ${" + varName + "} may not use a [ or .", 8);

            return new VarResults(VarResults.VALUE, variables.get(name));
        }

        for (int ii = 0; ii < dataNodes.length; ii++) {
            if ((dataNodes[ii] == null) || !dataNodes[ii].getDataSourceProvider().getMap().containsKey(name))
                continue;

            // this is also a current map entry
            if (index != -1)
                throw new DataSourceException("the map var ${" + varName + "} may not use a [ or .", 8);

            return new VarResults(VarResults.VALUE, dataNodes[ii].getDataSourceProvider().getMap().get(name));
        }

        String select = null;
        boolean foundIt = false;
        if (queries.containsKey(name)) {
            select = ((Dom4jQuery) queries.get(name)).select;
            foundIt = true;
        }
        else if (datasets.containsKey(name)) {
            select = ((Dom4jDataset) datasets.get(name)).getSelect();
            foundIt = true;
        }

        // A query that matched no node is stored with a null select. Using it yields NULL_VALUE,
        // so the expansion returns null instead of throwing.
        if (foundIt && (select == null)) {
            return new VarResults(VarResults.NULL_VALUE, null);
        }
        else if (select != null) {

            // Mode 0 returns a path to be spliced. For example, ${q.price} with q at "/a/b[1]"
            // gives "/a/b[1]/price". Other modes evaluate the path from the document root and
            // return the node's value.
            if (mode == 0) {
                if (index == -1)
                    return new VarResults(VarResults.SELECT, select);
                else
                    return new VarResults(VarResults.SELECT, select + "/" + subPath);
            }

            Node node = selectSingle(root, select);
            if ((index != -1) && (node != null))
                node = selectSingle(node, subPath);
            if (node == null)
                return new VarResults(VarResults.NULL_VALUE, null);
            return new VarResults(VarResults.VALUE, nodeValue(node));
        }

        // walk the node stack from the innermost entry outwards to find the forEach that owns the variable.
        for (int i = dataNodes.length - 1; i > 0; i--) {
            final DataSourceIterator dsi;

            DataSourceIterator lookForDsi = null;
            for (int j = i - 1; j >= 0; j--) {
                if (dataNodes[j].getDataSourceProvider() != this)
                    continue;
                lookForDsi = dataNodes[j].getIterator();
                break;
            }
            if (lookForDsi == null)
                continue;
            dsi = lookForDsi;

            final ForEachTag tag = dsi.getTag();
            if (tag == null)
                continue;

            // we have a(n) active "for each" tag
            DataSourceNode dataNode = null;
            for (int j = i; j < dataNodes.length; j++) {
                if ((dataNodes[j] == null) || (dataNodes[j].getDataSourceProvider() != this))
                    continue;
                dataNode = dataNodes[j];
                break;
            }

            // With varStatus="s", ${s.index}, ${s.count}, ${s.first} and ${s.last} report the loop
            // state rather than data.
            if (tag.getAttribute("varStatus").length() > 0) {
                // we are using variable status values
                if (varName.equals(tag.getAttribute("varStatus") + ".index"))
                    return new VarResults(VarResults.VALUE, new Integer(dsi.getIndex()));
                else if (varName.equals(tag.getAttribute("varStatus") + ".count"))
                    return new VarResults(VarResults.VALUE, new Integer(dsi.getCount()));
                else if (varName.equals(tag.getAttribute("varStatus") + ".first"))
                    return new VarResults(VarResults.VALUE, dsi.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                else if (varName.equals(tag.getAttribute("varStatus") + ".last"))
                    return new VarResults(VarResults.VALUE, dsi.isLast() ? Boolean.TRUE : Boolean.FALSE);
            }
            DebugTrace.traceIf(!tag.containsAttribute("var"));
            if (tag.containsAttribute("var") && !tag.getAttribute("var").equals(name))
                // doesn't match variable
                continue;
            // A forEach without a var attribute only answers for the innermost level, so outer
            // unnamed loops cannot capture a name meant for another source.
            if (!tag.containsAttribute("var") && (i != dataNodes.length - 1)) {
                DebugTrace.trace();
                continue;
            }

            Node node = null;
            boolean hasNode = false;
            if (index == -1) {
                subPath = "";
                node = (Node) dataNode.getCursor();
                hasNode = true;
            }
            else if (firstBracket == -1 && firstDot != -1) {
                // no brackets, just a dot
                node = (Node) dataNode.getCursor();
                hasNode = true;
            }
            else if (firstBracket != -1 && firstDot == -1) {
                // no dots, just brackets
                subPath = "";
                DataSourceNode indexedNode = resolveIndexedNode(dataNodes, varName, dsi, tag);
                node = (indexedNode == null ? null : (Node) indexedNode.getCursor());
                hasNode = true;
            }
            else if (firstBracket != -1 && firstDot != -1) {
                // both brackets and dot
                int sub = subPath.indexOf('.');
                // this can only be the dot AFTER the brackets.
                subPath = subPath.substring(sub + 1);
                DataSourceNode indexedNode = resolveIndexedNode(dataNodes, varName, dsi, tag);
                node = (indexedNode == null ? null : (Node) indexedNode.getCursor());
                hasNode = true;
            }

            if (hasNode) {
                if (node == null) {
                    // An index above 0 with no node means the last group of a stepped loop was
                    // short. EMPTY_FOR_VALUE makes the expansion return null for that slot, while
                    // [0] with no node is NULL_VALUE.
                    if ((firstBracket != -1) && (parseIndex(varName) != 0))
                        // this just means there are no more nodes
                        return new VarResults(VarResults.EMPTY_FOR_VALUE, "");
                    else
                        // there is no node
                        return new VarResults(VarResults.NULL_VALUE, null);
                }

                if (mode == 0) {
                    if (subPath.length() == 0)
                        return new VarResults(VarResults.SELECT, node.getUniquePath());
                    else {
                        Node subNode = selectSingle(node, subPath);
                        if (subNode == null)
                            return new VarResults(VarResults.NULL_VALUE, null);
                        // Mode 0 builds an absolute path from the row's unique path plus the
                        // sub-node's path relative to the row, so it can be spliced into a larger
                        // select.
                        return new VarResults(VarResults.SELECT, node.getUniquePath() + '/' + subNode.getPath((Element) node));
                    }
                }
                else {
                    Object value = null;
                    if (subPath.length() > 0)
                        value = xpathEvaluate(node, subPath);
                    else
                        value = nodeValue(node);
                    return new VarResults(VarResults.VALUE, value);
                }
            }

            // The caller receives null here, not an exception, when this level holds no row from
            // this provider.
            if (dataNode == null)
                return null;
        }

        throw new DataSourceException("unknown variable ${" + varName + '}', 8);
    }

    private DataSourceNode resolveIndexedNode(DataSourceNode[] dataNodes, String key, DataSourceIterator dsi, ForEachTag tag) throws DataSourceException {
        int index = parseIndex(key);
        int step = (tag.containsAttribute("step")) ? Integer.parseInt(tag.getAttribute("step")) : 1;
        // Only the step nodes set up by the last next() are addressable, so the index must be
        // 0..step-1 (code 5).
        if ((index < 0) || (step <= index))
            throw new DataSourceException("tag select has an illegal index of ${" + key + '[' + index + "]}", 5);

        // one of the nodes set up by the iterator's last next() call
        return dsi.getNode(index);
    }

    private int parseIndex(String key) throws DataSourceException {
        // The index is the text between the first '[' and the first ']'. For "row[2].name" it is
        // 2, and non-digits throw NumberFormatException.
        int p2 = key.indexOf("]");
        if (p2 == -1)
            throw new DataSourceException("unknown ${...} variable in select, may need ending ] " + key,
                    8);

        return Integer.parseInt(key.substring(key.indexOf("[") + 1, p2));
    }

    private Object xpathValue(Node node, String xpath) {
        if (log.isDebugEnabled())
            log.debug("xpathValueOf( " + xpath + " )");
        return compileXPath(xpath).valueOf(node);
    }

    private Object xpathEvaluate(Node node, String xpath) throws DataSourceException {
        try {
            if (log.isDebugEnabled())
                log.debug("xpathEvaluate( " + xpath + " )");
            Object retval = compileXPath(xpath).evaluate(node);
            // Whole doubles become Long so they print without ".0". For example, 3.0 gives 3L, 2.5
            // stays Double, and 1.0E20 also stays Double because its text is not of the whole
            // form.
            if (retval instanceof Double) {
                String temp = retval.toString();
                if ((temp.indexOf('.') == -1) || temp.endsWith(".0"))
                    retval = new Long(((Double) retval).longValue());
            }
            else if (retval instanceof List) {
                // A node list yields its first item or null. Elements and attributes then give
                // their typed data, and other nodes give their text.
                if (((List) retval).size() == 0)
                    retval = null;
                else
                    retval = ((List) retval).iterator().next();
            }
            if (retval instanceof Element)
                retval = ((Element) retval).getData();
            if (retval instanceof Attribute)
                retval = ((Attribute) retval).getData();
            if (retval instanceof Node) {
                DebugTrace.trace();
                retval = ((Node) retval).getText();
            }
            return retval;
        }
        catch (XPathException ex) {
            throw new DataSourceException("Select: " + xpath, ex, 1);
        }
    }

    /**
     * Cached by text only. The namespace context is attached when an entry is created, so
     * SetNamespaces does not affect xpaths already in the cache.
     */
    private XPath compileXPath(String xpath) {
        DefaultXPath xp = (DefaultXPath) xpathCache.get(xpath);
        if (xp != null)
            return xp;
        xp = new DefaultXPath(xpath);
        xp.setNamespaceContext(namespaceContext);
        xpathCache.put(xpath, xp);
        return xp;
    }

    private List selectNodes(Node node, String path) throws DataSourceException {
        try {
            if (log.isDebugEnabled())
                log.debug("xpathSelectNodes( " + path + " )");
            return compileXPath(path).selectNodes(node);
        }
        catch (XPathException ex) {
            throw new DataSourceException("Select: " + path, ex, 1);
        }
    }

    /**
     * All sorting fields are xpaths relative to each selected node. Blank and null fields are
     * dropped, and at least one field must remain.
     */
    private List selectSorted(Node node, String path, String[] sortPath) throws DataSourceException {
        try {
            if ((sortPath == null) || (sortPath.length == 0))
                return selectNodes(node, path);

            if (log.isDebugEnabled())
                log.debug("xpathSelectNodesSorted( " + path + ", " + Arrays.toString(sortPath) + " )");

            // clean up nulls/spaces in sortPath
            ArrayList list = new ArrayList();
            for (int i = 0; i < sortPath.length; i++) {
                if (sortPath[i] == null)
                    continue;
                String temp = sortPath[i].trim();
                if (temp.length() == 0)
                    continue;
                list.add(temp);
            }
            sortPath = (String[]) list.toArray(new String[list.size()]);

            // perform sorting
            XPath xp1 = new DefaultXPath(path);
            xp1.setNamespaceContext(namespaceContext);
            XPath xp2 = new DefaultXPath(sortPath[sortPath.length - 1]);
            xp2.setNamespaceContext(namespaceContext);
            // Sorting by the last field first and then by each earlier field makes the first field
            // the primary key, provided each sort keeps the order of equal items. These xpaths are
            // not cached.
            List results = xp1.selectNodes(node, xp2);
            for (int i = sortPath.length - 2; i >= 0; i--) {
                XPath xp3 = new DefaultXPath(sortPath[i]);
                xp3.setNamespaceContext(namespaceContext);
                xp3.sort(results);
            }

            return results;
        }
        catch (XPathException ex) {
            throw new DataSourceException("Select: " + path, ex, 1);
        }
    }

    private Node selectSingle(Node node, String path) throws DataSourceException {
        try {
            if (log.isDebugEnabled())
                log.debug("xpathSelectSingleNode( " + path + " )");
            return compileXPath(path).selectSingleNode(node);
        }
        catch (XPathException ex) {
            throw new DataSourceException("Select: " + path, ex, 1);
        }
    }


    /**
     * Get the value of a single node as a String, Date (for Gregorian Calendar) or Number.
     * This is done using the java datatype of the node's data.
     *
     * @param node Node whose value will be returned.
     * @return String (for misc), Date (for Gregorian Calendar) or Number (for xs numeric) or
     *         null if node is null.
     */
    private Object nodeValue(Node node) {
        // A null node gives null. Elements and attributes give their typed data, and other nodes
        // give their string form.
        if (node == null)
            return node;
        if (node instanceof Element)
            return normalizeValue(((Element) node).getData());
        if (node instanceof DefaultAttribute)
            return normalizeValue(((DefaultAttribute) node).getData());
        DebugTrace.trace();
        return node.toString();
    }

    /**
     * Return the value as a String, Date, Boolean or Number.
     *
     * @param value value to be converted (String, GregorianCalendar, Number, Boolean, Date)
     * @return normalized value (String, Date, Number, Boolean)
     */
    private Object normalizeValue(Object value) {
        if (value == null)
            return null;
        if (value instanceof Number)
            return value;
        if (value instanceof String)
            return value;
        if (value instanceof Date)
            return value;
        if (value instanceof Boolean)
            return value;
        // Schema dates arrive as GregorianCalendar and are returned as Date. Unknown types become
        // their string form.
        if (value instanceof GregorianCalendar)
            return ((GregorianCalendar) value).getTime();
        return value.toString();
    }

    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat dateFormat;

    static {
        // XML date formats---
        // 2002-05-30T09:00:00Z
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Searching resumes at the last character of the inserted text, so the replacement is not
     * scanned again from its start.
     */
    private static void replaceOccurrences(StringBuffer sb, String pattern, String rep) {
        int offset = 0;
        int p1;
        while (true) {
            p1 = sb.indexOf(pattern, offset);
            if (p1 == -1)
                break;
            sb.replace(p1, p1 + pattern.length(), rep);
            offset = p1 + rep.length() - 1;
        }
    }

    /**
     * Determines whether the select is more like a equation, xpath or value.
     *
     * @param query query to be analyzed
     * @param currentTag the tag that this is inside of
     * @return the query mode.
     */
    private static int classifyQuery(String query, BaseTag currentTag) {
        return TextUtil.classifyValue(1, query, currentTag);
    }

    private static Logger log = Logger.getLogger(Dom4jDataSource.class);

    /** Decimal format for numbers so we don't lose precision and don't get an E notation.     */
    private static DecimalFormat numberFormat;

    static {
        // The pattern is "0." followed by 324 '#', enough fraction digits for the smallest double
        // without E notation. For example, 1.0E10 prints as 10000000000, 5.0 as 5, and 0.1 as 0.1.
        // Locale.US keeps '.' as the decimal separator that xpath needs.
        StringBuffer sb2 = new StringBuffer("0.");
        for (int ii = 0; ii < 324; ii++)
            sb2.append('#');
        java.text.NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        if (nf instanceof DecimalFormat) {
            numberFormat = (DecimalFormat) nf;
            numberFormat.applyPattern(sb2.toString());
        }
        else {
            DebugTrace.trace();
            numberFormat = new DecimalFormat(sb2.toString());
        }
    }

    /** need to read the document and handle possible UTF-7 encoding problems.    */
    private Node readDocument(SAXReader reader, BufferedInputStream inputStream) throws DocumentException {
        try {
            return reader.read(inputStream);
        } catch (DocumentException ex) {
            Throwable throwable = ex.getNestedException();
            if ((throwable == null) || !(throwable instanceof UnsupportedEncodingException)
                    || !throwable.getMessage().toUpperCase().equals("UTF-7"))
                throw ex;

            // UTF-7 encoding unsupported. Switch to UTF-8.
            reader.setEncoding("UTF-8");
            return reader.read(inputStream);
        }
    }
}
