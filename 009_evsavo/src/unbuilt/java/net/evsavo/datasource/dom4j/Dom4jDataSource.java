/*
 * Loads XML into a dom4j tree and answers report-template tags by running their selects as XPath
 * against it. Each select first goes through parse, which replaces ${...} variables with values or
 * XPath text taken from the user map, stored queries, datasets or enclosing forEach iterators. The
 * resulting text then runs through compiled XPath objects, cached per select and bound to a
 * namespace context built during construction. Dom4jNode wraps one node as the context for tag
 * calls and creates the Dom4jIterator used by forEach; getVariable later reads that iterator's tag
 * and current nodes to resolve loop variables. userMap, queries and the XPath cache live on the
 * outer object, so every node of one source shares the same variables, and ctor(Map) must run
 * before any select.
 */
package net.evsavo.datasource.dom4j;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.SelectFilter;
import net.evsavo.datasource.SelectList;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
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
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.access.AccessProvider;
import net.evsavo.util.callback.ApproveSelectCallback;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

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
 * An XML data source. The data is read with dom4j and selected with XPath.
 */
public class Dom4jDataSource extends DataSourceBase implements DataSourceProvider {
    /**
     * The parsed tree, set by every constructor. getRootNode wraps it, and parse and getVariable
     * run absolute selects against it.
     */
    private Node xmlDocument;
    /**
     * Maps a query or switch var name to a Dom4jQuery holding the unique path of the node its
     * select found. _addQuery fills it, and endSwitch or a later query with the same var removes
     * the entry.
     */
    private Map queries = new HashMap();
    /**
     * Name/value variables supplied by setMap and by set and out tags that carry var. getVariable
     * checks this map before queries, datasets and loop variables, and parse scans it for
     * SelectBase values that apply globally.
     */
    private Map userMap = new HashMap();
    /**
     * Dataset name to XPathDataset, replaced as a whole by setDatasets. getVariable uses a
     * dataset's select the same way it uses a stored query path.
     */
    private Map rdlDatasets = new HashMap();
    /**
     * Created on the first getRootNode call. parse resolves variable values against rootNode.node,
     * so it relies on getRootNode having been called first.
     */
    private Dom4jNode rootNode = null;
    /**
     * Prefixes already bound by namespaceWalk for namespaces outside the schema map. An automatic
     * prefix for a prefixless namespace is numbered until it is not in this list.
     */
    private List<String> prefixes = new ArrayList();  //  namespace prefixes
    /**
     * Set from the sql.parameters property in ctor(Map) or by setParamMode. In parse, 0 only
     * escapes inner quotes of text values, any other value wraps text in double quotes, and 2 also
     * quotes variables whose names start with an underscore.
     */
    private int paramMode = 1;
    /**
     * When true and paramMode is nonzero, parse removes quotes that the select already placed
     * around a variable, so '${x}' is not quoted twice. Setting the sql.smart-quote property to
     * false turns this off.
     */
    private boolean quoteParamCheck = true;
    /**
     * Prefix given to a prefixless namespace that is not in the schema map. It may come from the
     * xpath.default.prefix property, and namespaceWalk replaces it with the schema prefix when the
     * document's default namespace has one.
     */
    private String defaultPrefix = "def";
    /**
     * Prefix-to-URI bindings attached to every XPath that getDefaultXPath and
     * xpathSelectNodesSorted compile. SetNamespaces replaces the whole context.
     */
    private SimpleNamespaceContext nsContext = new SimpleNamespaceContext();
	/**
	 * Once the access-ordered cache holds more than this many entries, its least recently used
	 * XPath is dropped.
	 */
	final private int MAX_CACHE_ENTRIES = 100;
	/**
	 * Compiled XPath keyed by select text. It is created in ctor(Map), so no select can be
	 * compiled before construction finishes.
	 */
	private Map<String, DefaultXPath> mapDefaultXPath;
    /**
     * valueToString formats dates with these shared formatters: sdfDate for mode 1 selects and
     * sdfDateTime for all others. In sdfDateTime the T and Z are literal text, not a zone offset.
     */
    private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Matches "order by" with any whitespace around it, ignoring case. changeSort rewrites the
     * sort keys that follow the match.
     */
    private static final Pattern regexOrderBy = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);

    /**
     * Wraps one dom4j node as the current node a tag is evaluated against, and every XPath it runs
     * is relative to that node. Errors pass through SetDseProps, which attaches the tag, the
     * variables and the stacks before the exception is rethrown.
     */
    protected class Dom4jNode implements DataSourceNode
    {
        /**
         * Context node for relative selects. Dom4jIterator.next creates a new Dom4jNode for each
         * matched node.
         */
        private Node node;
        /**
         * The last iterator made by iterator(). getForEachStack and getVariable reach the forEach
         * tag and the current row through it.
         */
        private Dom4jIterator iterator = null;
        /**
         * Holds one entry per open switch. addSwitch pushes and endSwitch pops, so switch tags
         * must close in reverse order; an empty string marks a switch without var.
         */
        List switchVars = new ArrayList();

        private Dom4jNode(Node n) {
            node = n;
        }

        /**
         * Mode 2 selects are evaluated by MacroEvaluator as a "=" expression. Other selects are
         * substituted by parse and the text goes to SimpleEvaluator, so no XPath runs here. A
         * select that resolves to null, such as a missing node or a past-end index, gives false.
         */
        @Override
        public boolean evaluate(String sel, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("evaluate( " + sel + ")");
                int queryMode = getQueryMode(sel, null);
                sel = BaseTag.cleanQuery(sel, queryMode);

                Diagnostics.check(queryMode == 2);
                if (queryMode == 2)
                    return MacroEvaluator.evaluateBoolean("=" + sel, null, this, stack, Locale.getDefault(), ev);
                Object sel2 = parse(sel, stack, queryMode);
                if (sel2 == null)
                    return false;
                return SimpleEvaluator.evaluateBoolean(sel2.toString(), null);
            } catch (DataSourceException e) {
                // Adds the user map and the forEach and query stacks to the exception (no tag
                // here) and rethrows it.
                SetDseProps(e, null, stack);
                throw e;
            }
        }

        @Override
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] stack, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getData( " + tag.safeToText() + ")");

            return new ChartDataImpl(this, tag, stack, locale).getData();
        }

        @Override
        public boolean isIf(IfTag tag, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isIf( " + tag.safeToText() + ")");
            return _isIf(tag, stack, ev);
        }

        /**
         * Shared by if and case tags. Mode 2 goes to MacroEvaluator; any other select is
         * substituted and run as XPath from this node. The result is true when the first XPath
         * item is Boolean true or any node; with notEmpty="true" the node's string value must also
         * be non-empty.
         */
        private boolean _isIf(BaseTag tag, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            try {
                try {
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    // A select classified as mode 1 is run as XPath, the same as mode 0.
                    if (queryMode == 1)
                        queryMode = 0;
                    String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                    if (queryMode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + sel, null, this, stack, Locale.getDefault(), ev);
                    if (queryMode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + sel, null, this, stack, Locale.getDefault(), ev);
                    Object sel2 = parse(sel, stack, queryMode);
                    // parse can already return a Boolean, for example when the select is only
                    // ${flag} and flag holds a Boolean, and that value is used directly.
                    if (sel2 instanceof Boolean)
                        return (Boolean) sel2;
                    if ((sel2 == null) || (sel2.toString().length() == 0))
                        return false;
                    // An empty result list, or a first item that is neither Boolean nor Node (such
                    // as a number or string), counts as false.
                    List list = xpathSelectNodes(node, sel2.toString());
                    Iterator it = list.iterator();
                    if (!it.hasNext())
                        return false;
                    Object ob = it.next();
                    if (ob instanceof Boolean)
                        return (Boolean) ob;
                    if (!(ob instanceof Node))
                        return false;
                    // Without notEmpty="true", existence is enough, so an empty element like <a/>
                    // is true.
                    if (!tag.getAttribute("notEmpty").equals("true"))
                        return true;
                    sel2 = xpathValueOf(node, sel2.toString());
                    return ((sel2 != null) && (sel2.toString().length() != 0));
                }
                catch (IllegalArgumentException e) {
                    // IllegalArgumentException from the layers below is wrapped so that the outer
                    // catch can add the tag and stack context.
                    throw new DataSourceException("Error on tag: " + tag.tagNodeName(), tag.safeToText(), e, 1);
                }
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public boolean isCase(CaseTag tag, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isCase( " + tag.safeToText() + ")");

            Diagnostics.check();
            return _isIf(tag, stack, ev);
        }

        @Override
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] stack) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addSwitch( " + tag.safeToText() + ")");

            Diagnostics.check();
            String var = tag.getAttribute("var");
            String node = tag.getNode();
            Diagnostics.check(var == null);
            Diagnostics.check((var != null) && (var.length() == 0));
            Diagnostics.check((var != null) && (var.length() > 0));
            // The push happens before the early return below, so every switch leaves exactly one
            // entry, whether or not it has a var.
            switchVars.add((var == null) ? "" : var);
            if ((var == null) || (var.length() == 0) || (node == null) || (node.length() == 0)) {
                Diagnostics.check();
                return true;
            }

            Diagnostics.check();
            return _addQuery(tag, stack);
        }

        @Override
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] stack) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("endSwitch( " + tag.safeToText() + ")");

            // Pops the entry pushed by the matching addSwitch, so a switch must be open when this
            // is called. A switch that had a var drops its stored query, which frees the name
            // after the block.
            String var = (String) switchVars.remove(switchVars.size() - 1);
            Diagnostics.check(var == null);
            Diagnostics.check((var != null) && (var.length() == 0));
            Diagnostics.check((var != null) && (var.length() > 0));
            if ((var == null) || (var.length() == 0))
                return;
            queries.remove(var);
        }

        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("isExistingNode( " + tag.safeToText() + ")");

                String sel = null;
                try {
                    int queryMode = getQueryMode(tag.getNode(), tag);
                    Object sel2 = parse(BaseTag.cleanQuery(tag.getNode(), queryMode), stack, queryMode);
                    if (sel2 == null)
                        return false;
                    sel = sel2.toString();
                    List list = xpathSelectNodes(node, sel);
                    if (list.size() == 0)
                        return false;
                    Object ob = list.iterator().next();
                    if (ob instanceof Node)
                        return true;
                    if (ob instanceof Boolean)
                        return (Boolean) ob;
                    return false;
                }
                catch (InvalidXPathException e) {
                    // The substituted select is logged and carried in the exception, so the
                    // message shows the XPath that was actually run.
                    log.warn("isExistingNode xpath=" + sel, e);
                    throw new DataSourceException("Illegal tag", sel, e, 1);
                }
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public InputStream getBitmap(OutTag tag, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getBitmap( " + tag.safeToText() + ")");

                int queryMode = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                if (queryMode == 2)
                    return DataSourceBase.convertToInputStream(MacroEvaluator.evaluate(ev, "=" + sel, null, stack[0],
                            stack, EvsavoReports.getDefaultLocale()));
                // The select must start with ${ and end with }, so x${logo} is refused while
                // ${logo} passes.
                if ((queryMode == 1)
                        && (!sel.startsWith("${") || !sel.endsWith("}")))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
                Object sel2 = parse(sel, stack, queryMode);
                if ((sel2 == null) || ((sel2 instanceof String) && (((String) sel2).length() == 0)))
                    return null;
                if (queryMode == 1)
                    return DataSourceBase.convertToInputStream(sel2);
                return DataSourceBase.convertToInputStream(xpathValueOf(node, sel2.toString()));
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public void close() {
        }

        @Override
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] stack) throws DataSourceException {
            iterator = new Dom4jDataSource.Dom4jNode.Dom4jIterator(tag, stack);
            return iterator;
        }

        @Override
        public DataSourceIterator getIterator() {
            return iterator;
        }

        @Override
        public Object getOut(OutTag tag, DataSourceNode[] stack, Locale locale, IMacroState ev) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getOut( " + tag.safeToText() + ")");

                int queryMode = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                Object sel2;
                if (queryMode == 2){
                    sel2 = MacroEvaluator.evaluate(ev, "=" + sel, null, this, stack, locale);
                }
                else{
                    sel2 = parse(sel, stack, queryMode);
                }
                // A null or empty result at this point means the variables resolved to nothing,
                // and all modes return here without running XPath.
                if ((sel2 == null) || (sel2.toString().length() == 0)) {
                    // in case caller wants value AND default set to empty, var to empty too!
                    if ((sel2 == null) && tag.containsAttribute("default"))
                        sel2 = tag.getAttribute("default");
                    // A default replaces only a null result, so a select that resolved to "" stays
                    // "" and clears var. A null select with default="" also returns "" and clears
                    // var.
                    if ((sel2 == null) || (sel2.toString().length() == 0)) {
                        if (tag.getAttribute("var").length() > 0) {
                            Diagnostics.check();
                            userMap.remove(tag.getAttribute("var"));
                        }
                        return sel2;
                    }
                }
                // Results in modes 1 and 2 are final: a String is converted to its raw type using
                // the tag's type and input, and no XPath runs.
                if (queryMode != 0) {
                    if (sel2 instanceof String)
                        sel2 = StringTagFormatter.dataToRaw((String) sel2, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                    if (tag.getAttribute("var").length() > 0)
                        userMap.put(tag.getAttribute("var"), sel2);
                    return sel2;
                }
                Object out;
                try {
                    // The Object overload of convertToDataClass keeps Number, String, Date and
                    // Boolean as they are and turns a calendar into a Date.
                    out = convertToDataClass(xpathEvaluate(node, sel2.toString()));
                }
                catch (InvalidXPathException e) {
                    log.warn("Invalid XPath: " + sel, e);
                    throw new DataSourceException("Invalid XPath", sel2.toString(), e, 1);
                }
                // getNode marks that the default supplied the value. That skips the existence
                // check below, even when the default is "".
                boolean getNode = false;
                if ((out == null) || (out.toString().length() == 0)) {
                    if (tag.containsAttribute("default")) {
                        out = tag.getAttribute("default");
                        getNode = true;
                    }
                }
                // Only an empty result with no default leads to isExistingNode, which parses the
                // select again. A missing node returns null and clears var; an existing empty node
                // falls through and returns "".
                if ((out == null) || (!getNode && (out.toString().length() == 0))) {
                    if (!isExistingNode(tag, stack)) {
                        if (tag.getAttribute("var").length() > 0)
                            userMap.remove(tag.getAttribute("var"));
                        return null;
                    }
                }

                // Only non-empty Strings are converted, so numbers and dates typed by a schema
                // keep their class.
                if ((out instanceof String) && (((String) out).length() > 0)) {
                    out = StringTagFormatter.dataToRaw((String) out, tag.getAttribute("type"), tag.getAttribute("input"), locale);
                }
                if (tag.getAttribute("var").length() > 0)
                    userMap.put(tag.getAttribute("var"), out);
                return out;
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] stack, IMacroState ev) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("getOutStream( " + tag.safeToText() + ")");

                int queryMode = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);

                Diagnostics.check (queryMode == 2);
                Object sel2;
                if (queryMode == 2)
                    sel2 = java.util.Objects.toString(MacroEvaluator.evaluate("=" + sel, null, ev), null);
                else
                    sel2 = parse(sel, stack, queryMode);
                if (sel2 == null)
                    return new InputDataContainer(null, null);
                if (queryMode != 0) {
                    try {
                        return new InputDataContainer(new ByteArrayInputStream(sel2.toString().getBytes("utf-8")), "utf-8");
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new DataSourceException("tag: " + tag.safeToText(), e, 0);
                    }
                }
                String sel3;
                try {
                    Object out = xpathValueOf(node, sel2.toString());
                    sel3 = (out == null) ? null : out.toString();
                }
                catch (InvalidXPathException e) {
                    log.warn("getOutStream xpath=" + sel2, e);
                    throw new DataSourceException("Invalid XPath", sel, e, 1);
                }
                if ((sel3 == null) || (sel3.length() == 0)) {
                    if (!isExistingNode(tag, stack)) {
                        return new InputDataContainer(null, null);
                    }
                }

                // find the encoding declared in the text
                InputDataContainer idc;
                try {
                    String encoding = null;
                    // Uses the first "encoding" anywhere in the text: skips spaces, requires '=',
                    // skips spaces, takes the next character as the quote and reads up to the next
                    // copy of it. For example, encoding = 'ISO-8859-1' gives ISO-8859-1.
                    int idxEnc = sel3.indexOf("encoding");
                    if (idxEnc != -1) {
                        idxEnc += 8;   // length of 'encoding'
                        while ((idxEnc < sel3.length()) && (sel3.charAt(idxEnc) == ' '))
                            idxEnc++;
                        if (sel3.charAt(idxEnc) == '=') {
                            idxEnc++;
                            while ((idxEnc < sel3.length()) && (sel3.charAt(idxEnc) == ' '))
                                idxEnc++;
                            char quote = sel3.charAt(idxEnc);
                            idxEnc++;
                            int end = idxEnc;
                            while ((end < sel3.length()) && (sel3.charAt(end) != quote))
                                end++;
                            encoding = sel3.substring(idxEnc, end);
                        }
                    }
                    if ((encoding == null) || (encoding.length() == 0)) {
                        encoding = xmlDocument.getDocument().getXMLEncoding();
                        if ((encoding == null) || (encoding.length() == 0))
                            encoding = "utf-8";
                    }
                    idc = new InputDataContainer(new ByteArrayInputStream(sel3.getBytes(encoding)), encoding);
                }
                catch (UnsupportedEncodingException e) {
                    try {
                        idc = new  InputDataContainer(new ByteArrayInputStream(sel3.getBytes("utf-8")), "utf-8");
                    }
                    catch (UnsupportedEncodingException e2) {
                        throw new DataSourceException("tag: " + tag.safeToText(), e, 0);
                    }
                }

                return idc;
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public void addSet(SetTag tag, DataSourceNode[] stack, Locale locale, IMacroState ev) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("addSet( " + tag.safeToText() + ")");

                int queryMode = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);

                // A new variable may not refer to itself; var="n" with select ${n}/x is refused.
                // Once n exists, ${n} in its own select reads the previous value.
                if (!userMap.containsKey(tag.getAttribute("var"))) {
                    String var = "${" + tag.getAttribute("var") + "}";
                    if (sel.indexOf(var) != -1)
                        throw new DataSourceException("You cannot use " + var + " when creating the variable " + var, 5);
                }
                if (sel.length() > 0) {
                    Object sel2;
                    switch (queryMode) {
                        case 0:
                            sel2 = parse(sel, stack, queryMode);
                            if (sel2 != null)
                                sel2 = convertToDataClass(xpathEvaluate(node, sel2.toString()));
                            break;
                        case 2:
                            sel2 = MacroEvaluator.evaluate(ev, "=" + sel, null, this, stack, locale);
                            break;
                        default:
                            sel2 = parse(sel, stack, queryMode);
                            break;
                    }
                    // The old value is removed before the put, so a null result deletes the
                    // variable instead of keeping the stale value.
                    if (userMap.containsKey(tag.getAttribute("var")))
                        userMap.remove(tag.getAttribute("var"));
                    if (sel2 != null)
                        userMap.put(tag.getAttribute("var"), sel2);
                }
                else
                    userMap.remove(tag.getAttribute("var"));
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public boolean addQuery(QueryTag tag, DataSourceNode[] stack) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addQuery( " + tag.safeToText() + ")");

            return _addQuery(tag, stack);
        }

        /**
         * Resolves the select from this node to one node and stores that node's unique absolute
         * path, so later ${var} references work from any node. Returns true only when a node was
         * found. An empty select returns true and stores nothing, leaving the old entry removed.
         */
        private boolean _addQuery(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
            try {
                // The old entry is dropped before parsing, so ${var} inside the new select cannot
                // resolve to the previous query of the same name.
                if (((Dom4jDataSource) getDataSourceProvider()).queries.containsKey(tag.getAttribute("var")))
                    ((Dom4jDataSource) getDataSourceProvider()).queries.remove(tag.getAttribute("var"));

                // Always mode 0: a query select is run as XPath whatever its classification.
                int queryMode = 0;
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                if (tag.getNode().length() == 0)
                    return true;
                Object sel2 = null;
                boolean ret = true;
                String xpath = "";
                if (tag.getNode().length() > 0) {
                    try {
                        sel2 = parse(sel, stack, queryMode);
                        Node result = (sel2 == null) ? null : xpathSelectSingleNode(node, sel2.toString());
                        if (result != null)
                            xpath = result.getUniquePath();
                        else
                            xpath = null;
                        ret = ((xpath != null) && (xpath.length() > 0));
                    }
                    catch (Exception e) {
                        log.warn("addQuery xpath=" + sel2, e);
                        throw new DataSourceException("Invalid XPath", xpath, e, 1);
                    }
                }

                // A select that matched nothing still stores an entry with a null path, and
                // getVariable reports that as a node that does not exist, not as an unknown
                // variable.
                queries.put(tag.getAttribute("var"), new Dom4jDataSource.Dom4jQuery(tag, xpath));
                return ret;
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public String getLink(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getLink( " + tag.safeToText() + ")");

            return getValue(tag, stack);
        }

        @Override
        public String getImport(ImportTag tag, DataSourceNode[] stack) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getImport( " + tag.safeToText() + ")");

            try {
                int queryMode = getQueryMode(tag.getNode(), tag);
                if (queryMode == 0)
                    return getValue(tag, stack);
                Object sel2 = parse(BaseTag.cleanQuery(tag.getNode(), queryMode), stack, queryMode);
                if (sel2 == null)
                    return "";
                return sel2.toString();
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        @Override
        public String getImport(ImportTag tag, DataSourceNode[] stack, Locale locale, IMacroState ev) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getImport( " + tag.safeToText() + ")");

            try {
                String sel = tag.getNode();
                int queryMode = getQueryMode(sel, tag);
                sel = BaseTag.cleanQuery(sel, queryMode);
                Object sel2;
                switch (queryMode) {
                     case 0:
                         sel2 = getValue(tag, stack);
                         break;
                     case 2:
                         sel2 = MacroEvaluator.evaluate (ev, "=" + sel, null, this, stack, locale);
                         break;
                     default:
                         sel2 = parse(sel, stack, queryMode);
                         break;
                }
                return (sel2 == null) ? null : sel2.toString();
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        /**
         * Outside mode 0 returns the substituted text. In mode 0 returns the string value of the
         * select run from this node. Null means the select resolved to nothing or the node is
         * missing; "" means an empty select or an existing empty node.
         */
        private String getValue(BaseTag tag, DataSourceNode[] stack) throws DataSourceException {
            try {
                int queryMode = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                Object sel2 = parse(sel, stack, queryMode);
                if (sel2 == null)
                    return null;
                String sel3 = sel2.toString();
                if (sel3.length() == 0)
                    return "";
                if (queryMode != 0)
                    return sel3;
                Object out = xpathValueOf(node, sel3);
                String value = (out == null) ? null : out.toString();
                if (((value == null) || (value.length() == 0)) && !isExistingNode(tag, stack))
                    return null;
                return value;
            }
            catch (DataSourceException e) {
                SetDseProps(e, tag, stack);
                throw e;
            }
        }

        /**
         * Get the value of a variable.
         *
         * @param var The variable, normally in the form ${name}.
         * @return An array with all the values of a one to many select.
         * @throws DataSourceException if the data source cannot do XPath 1.0 var[index]...
         */
        @Override
        public Object[] getVariableValue(String var, DataSourceNode[] stack, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getVariableValue( " + var + ")");

            try {
                try {
                    // first see if user var - they do not support just [] or /
                    boolean isMapVar = false;
                    // Only a variable written as ${name} whose name is in userMap counts as a map
                    // variable. Anything else, including a bare XPath, is first tried as equation
                    // data.
                    if (var.startsWith("${") && var.endsWith("}")) {
                        String varName = var.substring(2, var.length() - 1);
                        isMapVar = userMap.containsKey(varName);
                    }
                    else
                        Diagnostics.check();
                    if (!isMapVar) {
                        // if a simple field name, we will get an error
                        Object[] results = getEquationData(var, stack, locale);
                        // When the XPath gives nothing or a single null, the text is parsed in
                        // mode 1 instead, and an empty array is returned if that is null too.
                        if ((results.length == 0) || ((results.length == 1) && (results[0] == null))) {
                            Object ret = parse(var, stack, 1);
                            return (ret == null) ? new Object[0] : new Object[]{ret};
                        }
                        // A single NaN result is replaced by the mode 1 value of the same text.
                        if ((results.length == 1) && (results[0] instanceof Double) && Double.isNaN((Double) results[0]))
                            return new Object[] { parse(var, stack, 1)};
                        return results;
                    }
                }
                catch (Exception e) {
                    // fall back to evaluating it as a parameter
                }
                // Reached for map variables and whenever the XPath path throws. The single value
                // is wrapped in a one-element array, which may hold null.
                return new Object[] { parse(var, stack, 1)};
            }
            catch (DataSourceException e) {
                SetDseProps(e, null, stack);
                throw e;
            }
        }

        /**
         * Get the equation data.
         *
         * @param eq The equation.
         * @return The raw data for equation.
         * @throws DataSourceException on error reading/parsing equation.
         */
        @Override
        public Object[] getEquationData(String eq, DataSourceNode[] stack, Locale locale) throws DataSourceException {
            // Runs the select from this node and converts each result. A node's text goes through
            // dataToRaw with no type or input; when that gives null the first attribute's toString
            // is used. Boolean, Number, Date and null items stay as they are, and anything else
            // becomes a String. A null or empty select gives an empty array.
            try {
                if (log.isDebugEnabled())
                    log.debug("geEquationtData( " + eq + ")");

                Object sel2 = parse(eq, stack, 0);

                Iterator it;
                if ((sel2 == null) || (sel2.toString().length() == 0))
                    it = null;
                else {
                    List local = xpathSelectNodes(node, sel2.toString());
                    it = local.iterator();
                }
                ArrayList data = new ArrayList();
                while ((it != null) && it.hasNext()) {
                    Object ob = it.next();
                    if ((ob instanceof Node)) {
                        Object dat = StringTagFormatter.dataToRaw(((Node) ob).getText(), "", "", locale);
                        if ((dat == null) && (((Element) ob).attributes() != null) && (((Element) ob).attributes().size() > 0))
                            dat = StringTagFormatter.dataToRaw(((Element) ob).attributes().get(0).toString(), "", "", locale);
                        data.add(dat);
                    } else if ((ob == null) || (ob instanceof Boolean) || (ob instanceof Number) || (ob instanceof Date))
                        data.add(ob);
                    else
                        data.add(ob.toString());
                }
                return data.toArray();
            }
            catch (DataSourceException e) {
                SetDseProps(e, null, stack);
                throw e;
            }
        }

        /**
         * Check if the select is really a select.
         *
         * @param select select from text tag, may not be null or empty.
         * @param strip  is true to strip ${} formatting characters - if false, we replace the ${} with []
         * @return True if the select needs to be evaluated.
         */
        @Override
        public boolean isSelect(String select, boolean strip) {
            return StringUtils2.needsEvaluation(select, strip);
        }

        @Override
        public int getQueryMode(String sel, BaseTag datasourceTag) throws DataSourceException {
            return Dom4jDataSource.getActualQueryMode(sel, datasourceTag);
        }

        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] stack) {
            return null;
        }

        @Override
        public DataSourceProvider getDataSourceProvider() {
            return Dom4jDataSource.this;
        }

        /**
         * Walks the nodes that a forEach select matches, in groups of step. next fills nodes with
         * up to step new Dom4jNodes, and getNode(i) reads slot i, so ${item[1]} reaches the second
         * node of the group. index is the list position of the group's first node, and count is
         * the number of groups returned so far.
         */
        protected class Dom4jIterator implements DataSourceIterator {
            /**
             * List iterator starting at begin. It is null when the select resolved to nothing,
             * which makes hasNext false.
             */
            private Iterator itNodes;
            /**
             * Reused on every next call. Slots past the end of the list are set to null.
             */
            private Dom4jNode nodes[];
            private int lastIndex;  // if exceed this, then done
            private int index;
            private int count;
            private ForEachTag tag;

            /**
             * begin, step and end come from the tag, defaulting to 0, 1 and no limit. A trailing "
             * order by " clause is cut from the select, and its comma-separated keys sort the
             * matched nodes.
             */
            public Dom4jIterator(ForEachTag tag, DataSourceNode[] stack) throws DataSourceException {
                try {
                    int begin = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                    int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                    int end = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;

                    int queryMode = getQueryMode(tag.getNode(), tag);
                    String sel = BaseTag.cleanQuery(tag.getNode(), queryMode);
                    Object sel2 = parse(sel, stack, 0);
                    if (sel2 != null)
                        sel2 = sel2.toString();
                    this.tag = tag;
                    // index starts one step before begin, so the first next lands on begin. For
                    // example, begin=2 and step=3 give -1 and then 2.
                    index = -step + begin;
                    count = 0;
                    if ((sel2 == null) || (sel2.toString().length() == 0)) {
                        itNodes = null;
                        return;
                    }
                    String sort = null;
                    // Only " order by " written in lower or upper case with single spaces is found
                    // here.
                    int idxSort = sel2.toString().toLowerCase().indexOf(" order by ");
                    if (idxSort != -1) {
                        sort = sel2.toString().substring(idxSort + 10).trim();  // 10=len(" order by ")
                        sel2 = sel2.toString().substring(0, idxSort).trim();
                    }
                    List queryNodes;
                    if (sort != null) {
                        String[] strSort = sort.split(",");
                        queryNodes = xpathSelectNodesSorted(node, sel2.toString(), strSort);
                    }
                    else
                        queryNodes = xpathSelectNodes(node, sel2.toString());
                    // lastIndex is capped at the last list index: 5 nodes with end=3 gives 3, and
                    // with no end gives 4. With no matches it is -1, so hasNext is false.
                    lastIndex = Math.min(queryNodes.size() - 1, end);
                    // begin is clamped to the list size, since listIterator rejects larger
                    // positions. begin=10 on 5 nodes starts at 5 with index 9, and hasNext
                    // compares 10 with 4, giving false.
                    itNodes = queryNodes.listIterator(Math.min(begin, queryNodes.size()));

                    // One slot per node in a group. It is only created when the select is
                    // non-empty, and hasNext is false otherwise.
                    nodes = new Dom4jDataSource.Dom4jNode[step];
                }
                catch (DataSourceException e) {
                    SetDseProps(e, tag, stack);
                    throw e;
                }
            }

            @Override
            public ForEachTag getTag() {
                return tag;
            }

            @Override
            public boolean hasNext() {
                if (itNodes == null)
                    return false;
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                return (this.index + step) <= lastIndex;
            }

            @Override
            public Object next() {
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                this.index += step;
                ++count;
                for (int i = 0; i < step; i++) {
                    if (!itNodes.hasNext())
                        nodes[i] = null;
                    else
                        nodes[i] = new Dom4jNode((Node) itNodes.next());
                }
                return nodes[0];
            }

            @Override
            public DataSourceNode getNode(int idx) {
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                AssertException._assert((0 <= idx) && (idx < step));
                return nodes[idx];
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            @Override
            public int getIndex() {
                return index;
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getResultSet() throws DataSourceException {
                Diagnostics.check();
                return nodes;
            }

            @Override
            public boolean isFirst() {
                // True right after the first next. isLast is computed from hasNext, so it holds
                // for the final group.
                return count == 1;
            }

            @Override
            public boolean isLast() {
                return !hasNext();
            }

            @Override
            public void close() {
            }
        }
    }

    /**
     * Pairs a query or switch tag with the unique path of the node its select found; a null
     * selectPath means nothing matched. getQueryStack collects these tags for error reports.
     */
    private static class Dom4jQuery {
        public Dom4jQuery(BaseTag tg, String sel) {
            queryTag = tg;
            selectPath = sel;
        }

        public BaseTag queryTag;
        public String selectPath;
    }

    private static Logger log = Logger.getLogger(Dom4jDataSource.class);

    /**
     * Locale independent number format used when numbers are written into a select.
     */
    private static DecimalFormat numFormat;

    static {
        // format: ##.## but 324 # for precision
        StringBuffer fmt = new StringBuffer("0.");
        // The pattern is "0." followed by 324 '#', so up to 324 fraction digits are kept and
        // trailing zeros dropped, with no grouping: 2.50 prints 2.5, 3.0 prints 3, and 1234.5
        // prints 1234.5.
        for (int i = 0; i < 324; i++)
            fmt.append('#');
        // Locale.US keeps '.' as the decimal separator whatever the default locale, so numbers put
        // into a select are valid XPath.
        NumberFormat fmt2 = NumberFormat.getNumberInstance(Locale.US);
        if (fmt2 instanceof DecimalFormat) {
            numFormat = (DecimalFormat) fmt2;
            numFormat.applyPattern(fmt.toString());
        } else {
            Diagnostics.check();
            numFormat = new DecimalFormat(fmt.toString());
        }
    }

    // Empty namespace map used when there is no schema; the namespaces then come from the document itself.
    private static Map noXsdNamespaces = new HashMap();

    /**
     * Get the name of this data source: "xml", "oo", ...
     */
    @Override
    public String getDatasourceName() {
        return "xml";
    }

    /**
     * Get the attributes for each supported tag (List with name).
     */
    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Collects the tags of all stored queries for error context, in HashMap order. Returns null,
     * not an empty array, when there are none.
     */
    private QueryTag[] getQueryStack() {
        ArrayList list = new ArrayList();
        for (Object o : queries.values()) {
            Dom4jQuery query = (Dom4jQuery) o;
            if (query.queryTag != null)
                list.add(query.queryTag);
        }
        if (list.size() == 0)
            return null;
        return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
    }

    /**
     * Collects the forEach tag of each stack node that has created an iterator, so every element
     * must be a Dom4jNode. A null stack gives an empty array, but a stack with no iterators gives
     * null.
     */
    private ForEachTag[] getForEachStack(DataSourceNode[] stack) {
        if (stack == null)
            return new ForEachTag[0];
        ArrayList list = new ArrayList();
        for (int i = 0; i < stack.length; i++) {
            Dom4jNode.Dom4jIterator iterator = ((Dom4jNode) stack[i]).iterator;
            if ((iterator == null) || (iterator.getTag() == null))
                continue;
            list.add(iterator.getTag());
        }
        if (list.size() == 0)
            return null;
        return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
    }

    /**
     * Validate a tag before accepting it in the code-to-text generation.
     *
     * @param tag The tag to validate.
     * @throws TagException If it is invalid.
     */
    @Override
    public void validateTag(BaseTag tag) throws TagException {
        // After the shared attribute check, an out tag may use wrap only with type BITMAP, and a
        // chart tag needs a chart provider, which then applies the tag.
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        if (tag instanceof OutTag) {
            OutTag tag1 = (OutTag) tag;
            if (tag1.containsAttribute("wrap") && (!tag1.getAttribute("type").equals("BITMAP")))
                throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
        }
        if (tag instanceof ChartTag) {
            ChartRenderer cr = ProcessReport.getChartProvider();
            if (cr == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.",
                        tag);
            cr.applyTag((ChartTag) tag);
        }
    }

    /**
     * Use this to modify ("approve/deny" or just modify) the select statement immediately before it is used by the
     * SDK, but still when you have the context info (tag, data source, etc).
     *
     * @param tag The tag that owns the select.
     * @throws DataSourceException To deny the select, throw this exception.
     */
    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // With no callback registered the select is left unchanged; otherwise the callback's
        // return value replaces the tag's select.
        if (ApproveSelectCallback.approveSelectMethod == null)
            return;
        tag.setNode((String) ApproveSelectCallback.approveSelect(tag.getNode(), this, tag));
    }

    private void SetDseProps(DataSourceException e, BaseTag tag, DataSourceNode[] stack) {
        // Attaches the tag, the live user map, and the forEach and query stacks to the exception.
        // A null stack leaves the forEach stack null.
        e.setProperties(tag, userMap, (stack == null) ? null : getForEachStack(stack), getQueryStack());
    }

    /**
     * Turns off the loading of external entities and DTDs for the reader.
     */
    private static void disableExternalEntities(SAXReader reader) {
        // The three features stop general entities, parameter entities and external DTDs from
        // being loaded. If the reader rejects a feature, a warning is logged and the features
        // after it in the block are not attempted.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (SAXException e) {
            log.warn("could not disable external entities", e);
        }
    }

    /**
     * Create a new object and bind it to the source specified.
     * This object must be ready to run as soon as it is created.
     *
     * @param data  The file system path or URL or native or ...
     * @param data2 An optional second source with the XML schema.
     * @throws DataConnectionException If there is an error opening/binding the data connection.
     */
    public Dom4jDataSource(String data, String data2) throws DataConnectionException {
        // Wraps a bare path or URL as Url=...; so that the access provider can read it, and does
        // the same for data2. PreserveWhitespace=false is refused before anything is read. With
        // data2, the second stream is read as the schema and both go to the two-stream ctor.
        if (log.isDebugEnabled())
            log.debug("Dom4jDataSource(" + data + ", " + data2 + ")");

        // For example, report.xml becomes Url=report.xml; while a string that already contains
        // Url= is used as given.
        if (!data.contains("Url=")) {
            Diagnostics.check();
            data = "Url=" + data + ';';
        }

        if ((data2 != null) && (data2.length() > 0) && !data2.contains("Url=")) {
            Diagnostics.check();
            data2 = "Url=" + data2 + ';';
        }
        String temp = StringUtils2.getStyleValue(data, "PreserveWhitespace");
        if (temp != null)
            temp = temp.toLowerCase().trim();
        // Only an explicit false (any case, trimmed) turns it off; an absent or other value keeps
        // whitespace.
        boolean preserveWhitespace = !((temp != null) && temp.equals("false"));
        if (!preserveWhitespace)
            throw new IllegalArgumentException("dom4j does not support trimming whitespace from XML");

        try {
            AccessProvider ap = AccessProviderFactory.getAccessProvider(data);
            AccessProvider.AccessStream file = ap.readImport2(data, null);

            if ((data2 == null) || (data2.length() == 0)) {
                ctor(file.getStream());
                file.close();
                return;
            }
            AccessProvider ap2 = AccessProviderFactory.getAccessProvider(data2);
            AccessProvider.AccessStream file2 = ap2.readImport2(data2, null);
            ctor(file.getStream(), file2.getStream());
            file2.close();
            file.close();
            return;
        }
        catch (IOException e) {
            log.warn("Dom4jDataSource(" + data + ", " + data2 + ")", e);
            throw new DataConnectionException("Error reading " + data, e);
        }
        catch (DocumentException e) {
            // reading xml error
            log.warn("Dom4jDataSource(" + data + ", " + data2 + ")", e);
            throw new DataConnectionException("Error reading " + data, e);
        }
    }

    /**
     * Create a new object and bind it to the XML data specified.
     *
     * @param input     An open input stream with the XML data.
     * @param inputSchema An open input stream with the XML schema (namespace) data.
     * @throws DataConnectionException If there is an error reading the data.
     */
    public Dom4jDataSource(InputStream input, InputStream inputSchema) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("Dom4jDataSource(InputStream xmlData, InputStream schemaFile)");
        }

        // Any failure, including errors parsing the schema or the XML, is wrapped in a
        // DataConnectionException.
        try {
            ctor(input, inputSchema);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)", e);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData, InputStream schemaFile)", this.getClass().getName(), e);
        }
    }

    /**
     * Reads the schema first and installs a datatype factory built from it before the data is
     * read, so that getData on the data's elements and attributes can return schema-typed objects.
     * It then gathers the schema's namespace declarations, keyed by URI, and hands them to
     * ctor(Map) so the data's namespaces get the schema's prefixes.
     */
    private void ctor(InputStream input, InputStream inputSchema) throws DocumentException {
        Map namespaces = new HashMap();
        SAXReader reader = new SAXReader();
        disableExternalEntities(reader);

        // read the schema and use it for the data types of the document
        org.dom4j.Document docSchema = reader.read(inputSchema);
        DatatypeDocumentFactory factory = (DatatypeDocumentFactory) DatatypeDocumentFactory.getInstance();
        factory.loadSchema(docSchema);
        reader.setDocumentFactory(factory);

        xmlDocument = readXML(reader, new BufferedInputStream(input));
        // Keeps each namespace node (except the xml prefix) whose value is not also declared on
        // the element's parent, so each declaration is seen once, where it enters scope.
        List l = docSchema.selectNodes("//namespace::*[name() != 'xml'][not(../../namespace::*=.)]");
        Iterator it2 = l.iterator();
        while (it2.hasNext()) {
            Object ob = it2.next();
            if (!(ob instanceof DefaultNamespace))
                continue;
            DefaultNamespace ns = (DefaultNamespace) ob;
            // Prefixless declarations and the xs prefix are skipped; xmlns:inv on some URI maps
            // that URI to inv.
            if ((ns.getPrefix() == null) || (ns.getPrefix().length() == 0) || ns.getPrefix().equals("xs"))
                continue;
            namespaces.put(ns.getURI(), ns.getPrefix());
        }
        ctor(namespaces);
    }

    public Dom4jDataSource(InputStream input) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("Dom4jDataSource(InputStream xmlData)");
        }

        try {
            ctor(input);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (InputStream xmlData)", e);
            throw new DataConnectionException("Dom4jDataSource (InputStream xmlData)", this.getClass().getName(), e);
        }
    }

    /**
     * Without a schema the namespace map is empty, so each namespace gets its document prefix or
     * an automatic one.
     */
    private void ctor(InputStream input) throws DocumentException {
        SAXReader reader = new SAXReader();
        disableExternalEntities(reader);
        xmlDocument = readXML(reader, new BufferedInputStream(input));
        ctor(noXsdNamespaces);
    }

    /**
     * Create a new object and bind it to the XML data specified.
     *
     * @param xmlData The XML data.
     */
    public Dom4jDataSource(String xmlData) throws DataConnectionException {
        if (log.isDebugEnabled()) {
            log.debug("Dom4jDataSource(String xmlData)");
        }

        // The XML text is parsed straight from a StringReader with the same entity restrictions;
        // errors name the source as literal XML.
        try {
            SAXReader reader = new SAXReader();
            disableExternalEntities(reader);
            xmlDocument = reader.read(new StringReader(xmlData));
            ctor(noXsdNamespaces);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (String xmlData)", e);
            throw new DataConnectionException("Dom4jDataSource (String xmlData)", "java.lang.String", "{literal XML}", null, null, e);
        }
    }

    /**
     * Create a new object and bind it to the XML data specified.
     *
     * @param node The node/document to select from.
     */
    public Dom4jDataSource(Element node) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Dom4jDataSource(Element node)");
            }

            // The element is deep-copied into a new document, so later changes to the caller's
            // element do not reach this data source.
            xmlDocument = DocumentHelper.createDocument(node.createCopy());
            ctor(noXsdNamespaces);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (Element node)", e);
            throw new DataConnectionException("Dom4jDataSource (Element node)", getClass().getName(), e);
        }
    }

    /**
     * Create a new object and bind it to the XML data specified.
     *
     * @param node The node/document to select from.
     */
    public Dom4jDataSource(Document node, boolean useNs) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Dom4jDataSource(Document node)");
            }

            Diagnostics.check();
            xmlDocument = node;
            // useNs false passes null, which skips namespaceWalk and leaves the namespace context
            // empty.
            ctor(useNs ? noXsdNamespaces : null);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (Element node)", e);
            throw new DataConnectionException("Dom4jDataSource (Document node)", getClass().getName(), e);
        }
    }

    /**
     * Create a new object and bind it to the XML data specified.
     *
     * @param node The node/document to select from.
     */
    public Dom4jDataSource(org.w3c.dom.Document node) throws DataConnectionException {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Dom4jDataSource(org.w3c.dom.Document document)");
            }

            // DOMReader converts the W3C DOM tree into a dom4j tree, which is then handled like
            // any other document.
            DOMReader dr = new DOMReader();
            xmlDocument = dr.read(node);
            ctor(noXsdNamespaces);
        }
        catch (Exception e) {
            log.warn("Dom4jDataSource (org.w3c.dom.Document document)", e);
            throw new DataConnectionException("Dom4jDataSource (org.w3c.dom.Document document)", getClass().getName(), e);
        }
    }

    /**
     * The data source provider specific implementation to get the value of a variable.
     *
     * @param stack The data source stack. If there are any java.util.Map variables, they will be searched if needed.
     * @param var   The variable.
     * @return The native value (ie may be java.util.Date, Boolean, String, etc) or null if the variable does not exist.
     */
    @Override
    protected Object getNativeVariable(DataSourceNode[] stack, String var) {
        // Looks the variable up in mode 1, so stored queries and loop variables come back as
        // values. Any error, including an unknown name, gives null.
        try {
            VarResults res = getVariable(stack, 1, var);
            return (res != null) ? res.result : null;
        }
        catch (Exception e) {
            return null;
        }
    }

    private Dom4jDataSource.VarResults getVariableResults(DataSourceNode[] stack, int mode, String var) throws DataSourceException {
        // When this provider does not know the variable, the base class lookup is tried and its
        // value wrapped as a plain value. Only when that also gives null is "unknown variable"
        // thrown.
        try {
            return getVariable(stack, mode, var);
        } catch (DataSourceException e) {
            // fall back to the base class variable lookup
            Object v = super.lookupVariable(stack, var);
            if (v != null)
                return new VarResults(VarResults.RESULTS_VALUE, v);
            throw new DataSourceException("unknown variable " + var, 8);
        }
    }

    /**
     * Common setup for all constructors. Reads the properties and assigns the namespace prefixes.
     */
    private void ctor(Map namespaces) {
        String temp = EvsavoWrapper.getProperty("xpath.default.prefix");
        if ((temp != null) && (temp.length() > 0))
            defaultPrefix = temp;

        // The property picks paramMode: substitution gives 0, parameters 1, and parameters.always
        // 2; any other text keeps the current value.
        temp = EvsavoReports.getProperty("sql.parameters");
        if ((temp != null) && (temp.length() > 0)) {
            if (temp.equals("substitution"))
                paramMode = 0;
            else if (temp.equals("parameters"))
                paramMode = 1;
            else if (temp.equals("parameters.always"))
                paramMode = 2;
        }
        temp = EvsavoReports.getProperty("sql.smart-quote");
        if ((temp != null) && (temp.equals("false")))
            quoteParamCheck = false;

        // The third argument true makes the map access-ordered, and removeEldestEntry drops the
        // least recently used entry once the size passes MAX_CACHE_ENTRIES, so at most 100
        // compiled XPaths are kept.
        mapDefaultXPath = new LinkedHashMap(101, 0.75F, true) {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size() > MAX_CACHE_ENTRIES;
            }
        };

        // A null map skips namespace registration altogether.
        if (namespaces != null)
            namespaceWalk(namespaces, (Element) ((DefaultDocument) xmlDocument).getRootElement());
    }

    /**
     * Visits the element and every descendant element, binding each declared namespace in
     * nsContext. A URI in the schema map gets the schema's prefix, which becomes defaultPrefix
     * when the declaration had no prefix. Otherwise a prefixed namespace keeps its own prefix and
     * a prefixless one gets defaultPrefix, numbered until it is unused.
     */
    private void namespaceWalk(Map namespaces, Element child) {
        List l = child.declaredNamespaces();
        Iterator it2 = ((l == null) ? null : l.iterator());
        while (it2 != null && it2.hasNext()) {
            Object ob = it2.next();
            if (!(ob instanceof Namespace))
                continue;
            Namespace ns = (Namespace) ob;
            // A declaration with an empty URI, such as xmlns="", has nothing to bind and is
            // skipped.
            if ((ns.getURI() == null) || (ns.getURI().length() == 0))
                continue;
            boolean mainNs = ((ns.getPrefix() == null) || (ns.getPrefix().length() == 0));

            if (namespaces.containsKey(ns.getURI())) {
                Diagnostics.check(mainNs);
                String prefix = (String)namespaces.get(ns.getURI());
                nsContext.addNamespace(prefix, ns.getURI());
                if (mainNs)
                    defaultPrefix = prefix;
            }
            else {
                String prefix = mainNs ? defaultPrefix : ns.getPrefix();
                if (mainNs) {
                    // Increments a trailing digit or appends '1', so repeated default namespaces
                    // get def, def1, def2.
                    while (prefixes.contains(prefix)) {
                        if (Character.isDigit(prefix.charAt(prefix.length() - 1)))
                            prefix = prefix.substring(0, prefix.length() - 1) + String.valueOf(Character.digit(prefix.charAt(prefix.length() - 1), 10) + 1);
                        else
                            prefix = prefix + '1';
                    }
                    nsContext.addNamespace(prefix, ns.getURI());
                }
                else
                    nsContext.addNamespace(ns.getPrefix(), ns.getURI());
                // Prefixes from both branches are recorded, so a document prefix such as def1 is
                // also avoided by later automatic prefixes.
                prefixes.add(prefix);
            }
        }

        int len = child.nodeCount();
        for (int i = 0; i < len; i++) {
            Node nodeChild2 = child.node(i);
            if (nodeChild2 instanceof Element)
                namespaceWalk(namespaces, (Element) nodeChild2);
        }
    }

    /**
     * Drops every binding, including those made during construction, and binds only the given
     * prefix/URL pairs.
     */
    public void SetNamespaces(XPathNamespace[] ns) {
        nsContext = new SimpleNamespaceContext();
        for (int i = 0; i < ns.length; i++)
            nsContext.addNamespace(ns[i].getPrefix(), ns[i].getUrl());
    }

    /**
     * Get the mode for values = select. Can easily be one of three modes: SUBSTITUTION, PARAMETERS
     *
     * @return The mode for values from a = select.
     */
    @Override
    public int getParamMode() {
        return paramMode;
    }

    /**
     * Set the mode for values = select. Can easily be one of three modes: SUBSTITUTION, PARAMETERS
     *
     * @param mode The mode for values from a = select.
     */
    @Override
    public void setParamMode(int mode) {
        paramMode = mode;
    }

    /**
     * Set the name/value pairs in the map. The previous contents of the map are removed.
     *
     * @param map The name/value pairs to add to the datasource.
     */
    @Override
    public void setMap(Map map) {
        if (log.isDebugEnabled()) {
            StringBuffer msg = new StringBuffer("setMap( ");
            Iterator it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                msg.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
            }
            // Removes the ", " left after the last pair.
            if (msg.toString().endsWith(", "))
                msg.delete(msg.length() - 2, msg.length());
            msg.append(" )");
            log.debug(msg.toString());
        }

        userMap.clear();
        userMap.putAll(map); // don't just say "userMap = map" or it could mess it up if they change their list
    }

    /**
     * Get the current name/value map.
     *
     * @return The current user map.
     */
    @Override
    public Map getMap() {
        return userMap;
    }

    /**
     * Store (replace the old stored) XPath datasets for rdl.
     *
     * @param datasets The actual datasets. They must be of the class XPathDataset.
     */
    @Override
    public void setDatasets(Object[] datasets) {
        // The map is emptied even when datasets is null, so passing null clears all datasets.
        if (rdlDatasets == null)
            rdlDatasets = new HashMap();
        else
            rdlDatasets.clear();
        if (datasets == null)
            return;
        // Every element must be an XPathDataset. Entries are keyed by name, so a later dataset
        // replaces an earlier one with the same name.
        for (int i = 0; i < datasets.length; i++)
            rdlDatasets.put(((XPathDataset) datasets[i]).getName(), datasets[i]);
    }

    /**
     * Set the default namespace prefix (for auto generated prefixes for namespaces without prefixes). Default is
     * the value 'def' and any number after meaning the next 'def' not taken.
     *
     * @param prefix The new default prefix.
     */
    public void setDefaultNamespacePrefix(String prefix) {
        defaultPrefix = prefix;
    }

    /**
     * Get the default namespace prefix (for auto generated prefixes for namespaces without prefixes). Default is
     * the value 'def' and any number after meaning the next 'def' not taken.
     *
     * @return Get the default prefix to be used in XPath expressions for elements in the root default namespace.
     */
    public String getDefaultNamespacePrefix() {
        return defaultPrefix;
    }

    /**
     * Get the root node for the data source.
     *
     * @return The main/root node.
     */
    @Override
    public DataSourceNode getRootNode() {
        // Cached, so every call returns the same node and therefore the same last iterator.
        if (rootNode == null)
            rootNode = new Dom4jNode(xmlDocument);
        return rootNode;
    }

    /**
     * Close the datasource and free any resources associated to it.
     */
    @Override
    public void close() {
    }

    /**
     * Replaces each ${...} left to right. A variable that yields XPath (in mode 0, or when
     * followed by '/') is spliced in as path text; a SelectBase value becomes a predicate inside
     * the enclosing [...] or (...); other values become text, quoted per paramMode. A select that
     * is one variable returns its value or XPath at once. Afterwards each global SelectBase adds
     * its condition to the matching step. Null means a variable hit a missing node or past-end
     * index.
     */
    private Object parse(String sel, DataSourceNode[] stack, int queryMode) throws DataSourceException {
        sel = sel.trim();
        StringBuffer sb = new StringBuffer(sel);
        boolean justGetValue = false;
        for (int startIdx = 0; sb.indexOf("${", startIdx) != -1; startIdx++) {
            startIdx = sb.indexOf("${", startIdx);
            // An unclosed ${ ends substitution and leaves the rest of the select as it is.
            int endIdx = sb.indexOf("}", startIdx + 1);
            if (endIdx == -1)
                break;
            boolean atEnd = (endIdx == (sb.length() - 1));
            String var = "${" + sb.substring(startIdx + 2, endIdx) + "}";  // keep ${}
            boolean appendAfter = false;
            // Outside mode 0, a variable directly followed by '/', as in ${row}/name, is looked up
            // in mode 0 so that it yields a path the rest of the select can extend.
            if (queryMode != 0) {
                if (!atEnd && (sb.charAt(endIdx + 1) == '/'))
                    appendAfter = true;
            }
            VarResults xpath = this.getVariableResults(stack, appendAfter ? 0 : queryMode, var);
            // A spliced path means the finished text must itself be evaluated, which justGetValue
            // triggers after substitution.
            if (appendAfter && (xpath.getMode() != VarResults.RESULTS_VALUE))
                justGetValue = true;
            // A missing node or a past-end index makes the whole select null, which callers treat
            // as empty or false.
            if ((xpath == null) || (xpath.result == null) || (xpath.getMode() == VarResults.RESULTS_NODE_NOT_EXIST))
                return null;
            if (xpath.getMode() == VarResults.RESULTS_INDEX_PAST_END)
                return null;
            // A select that is exactly one variable returns without building text: a plain value
            // as it is, in mode 0 the XPath text, otherwise the first node that XPath matches from
            // the root node, converted. ${q} for a stored query thus gives its path in mode 0 and
            // its node's value in mode 1.
            if ((startIdx == 0) && atEnd) {
                // the select is only the variable
                if (xpath.getMode() == VarResults.RESULTS_VALUE)
                    return xpath.getResult(rootNode.node);
                if (queryMode == 0)
                    return xpath.getXPath();
                return xpath.getResult(rootNode.node);
            }
            if (xpath.getMode() == VarResults.RESULTS_XPATH) {
                // getVariable returns XPath only for a mode 0 lookup, which happens for mode 0
                // selects or a variable followed by '/'.
                AssertException._assert(appendAfter || (queryMode == 0));
                replace(sb, var, xpath.getXPath());
            } else {
                Object sel2 = xpath.getResult(rootNode.node);
                if (sel2 instanceof SelectBase) {
                    // it is either a "one-column one-to-many" or "field-based one-to-many" - flattened, no choices
                    int idx1 = startIdx;
                    int braceCount = 0;
                    while (idx1 > 0) {
                        idx1--; // because we are just past the var string - auto-positions us
                        if (sb.charAt(idx1) == '[')
                            break;
                        else if (sb.charAt(idx1) == ')')
                            braceCount++;
                        else if (sb.charAt(idx1) == '(') {
                            if (braceCount == 0)
                                break;
                            braceCount--;
                        }
                    }
                    int idx2 = startIdx;
                    braceCount = 0;
                    while (idx2 < (sb.length() - 1)) {
                        idx2++;  // because we are just past the var string - auto-positions us
                        if (sb.charAt(idx2) == ']')
                            break;
                        else if (sb.charAt(idx2) == '(')
                            braceCount++;
                        else if (sb.charAt(idx2) == ')') {
                            if (braceCount == 0)
                                break;
                            braceCount--;
                        }
                    }
                    // The two ends must form a matching [...] or (...) pair. Otherwise the
                    // variable stays in place and the check after the loop reports it as unknown.
                    if (((sb.charAt(idx1) != '[') || (sb.charAt(idx2) != ']'))
                            && ((sb.charAt(idx1) != '(') || (sb.charAt(idx2) != ')'))) {
                        Diagnostics.check();
                        continue;
                    }
                    // The text from the opening bracket up to the first space is the node compared
                    // against; in [id = ${ids}] that is id. With no space inside the bracket, the
                    // variable is not replaced.
                    int spaceIdx = sb.toString().indexOf(' ', idx1);
                    if (spaceIdx == -1) {
                        Diagnostics.check();
                        continue;
                    }

                    if (spaceIdx <= idx2) {
                        String node = sb.toString().substring(idx1 + 1, spaceIdx);  // what we are searching against
                        // The whole bracket content is replaced and startIdx moves back to the
                        // bracket, so scanning resumes there. A filter with no conditions becomes
                        // true(), a filter becomes its condition, and a list becomes its or-list:
                        // [id = ${ids}] with ids 1 and 2 gives [((id = 1) or (id = 2))].
                        if (sel2 instanceof SelectFilter) {
                            SelectFilter sf = (SelectFilter) sel2;
                            if (sf.getNumFilters() == 0) {
                                Diagnostics.check();
                                sb.delete(idx1 + 1, idx2);
                                sb.insert(idx1 + 1, "true()");
                                startIdx = idx1;
                                changeSort(sb, (SelectBase) sel2);
                            } else {
                                String select = buildCondSelect(sf, node);
                                sb.delete(idx1 + 1, idx2);
                                sb.insert(idx1 + 1, select);
                                startIdx = idx1;
                                changeSort(sb, sf);
                            }
                        } else {
                            SelectList sl = (SelectList) sel2;
                            String select = buildListSelect(sl, node);
                            sb.delete(idx1 + 1, idx2);
                            sb.insert(idx1 + 1, select);
                            startIdx = idx1;
                            changeSort(sb, sl);
                        }
                        continue;
                    }
                    Diagnostics.check();
                    continue;
                } else {
                    // Booleans become true() or false(), numbers use the locale-free format, and
                    // dates become formatted text.
                    String sel3 = valueToString(queryMode, sel2);
                    // Text is quoted except in mode 1, and underscore-named variables stay
                    // unquoted unless paramMode is 2. With smart quoting, quotes already around
                    // the variable are removed first: name='${v}' with v=abc becomes name="abc".
                    if (!(sel2 instanceof Boolean) && !(sel2 instanceof Number) && (queryMode != 1)
                            && ((paramMode == 2) || !var.startsWith("${_"))) {
                        sel3 = quoteIfNeeded(sel3, (paramMode != 0));
                        if (quoteParamCheck && (paramMode != 0)) {
                            replace(sb, "'" + var + "'", var);
                            replace(sb, "\"" + var + "\"", var);
                        }
                    }
                    // Every occurrence of this variable is replaced at once, not only the one at
                    // startIdx.
                    replace(sb, var, sel3);
                    // After an empty replacement, startIdx already points at the next character,
                    // so stepping back stops the loop increment from skipping it.
                    if (sel3.length() == 0)
                        startIdx--;
                }
            }
        }
        String sel2 = sb.toString();
        int idxVar = sel2.indexOf("${");
        // Any ${...} still followed by '}' names the first unresolved variable in the exception.
        if ((idxVar >= 0) && (sel2.indexOf('}', idxVar) > 0))
            throw new DataSourceException("unknown " + sel2.substring(sel2.indexOf("${"), sel2.indexOf('}', idxVar)) + " variable in select " + sel2,
                    sel, 8);

        // For each userMap SelectBase marked to apply globally, the path it targets is matched
        // step by step against the select, skipping the select's predicates. On a match its
        // condition is and-ed into the predicate at that point, or added as a new predicate. A
        // filter with no conditions adds nothing.
        for (Object o : userMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            SelectBase sb2 = (entry.getValue() instanceof SelectBase) ? (SelectBase) entry.getValue() : null;
            if ((sb2 == null) || !sb2.isApplyGlobally())
                continue;
            SelectFilter sf = (sb2 instanceof SelectFilter) ? (SelectFilter) sb2 : null;
            if ((sf != null) && (sf.getNumFilters() == 0))  // select is whatever user supplied
            {
                Diagnostics.check();
                continue;
            }
            // first see if we can find the select in the query
            String[] split = splitXPath(sel2);
            String[] split2 = splitXPath(sb2.getGlobalMetaIdentifier());
            int idx1 = 0;
            // Every step of the global identifier except the last must match in order; the last
            // step names the node the condition tests.
            for (int si2 = 0; si2 < (split2.length - 1); si2++) {
                // skip any predicates in the query
                while ((idx1 < split.length) && (split[idx1].charAt(0) == '['))
                    idx1++;

                if ((idx1 >= split.length) || !split[idx1].equals(split2[si2])) {
                    Diagnostics.check((idx1 >= split.length));
                    idx1 = -1;
                    break;
                }
                idx1++;
            }

            // With select /a/b[x=1]/c, identifier /a/b/id and a list holding 5, prefix is /a/b,
            // pred is [x=1], postfix is /c, and the result is /a/b[x=1 and ((id = 5))]/c.
            if (idx1 != -1) {
                // We found the node select in the query. Now we must add an "and" to its predicate and combine its predicates.
                StringBuffer sb3 = new StringBuffer();
                for (int i = 0; i < idx1; i++)
                    sb3.append(split[i]);
                String prefix = sb3.toString();

                boolean hasPred = ((idx1 < split.length) && (split[idx1].charAt(0) == '['));
                String pred = hasPred ? split[idx1] : "";

                sb3.delete(0, sb3.length());
                for (int i = idx1 + (hasPred ? 1 : 0); i < split.length; i++)
                    sb3.append(split[i]);
                String postfix = sb3.toString();

                Diagnostics.check(hasPred);
                Diagnostics.check((postfix.length() > 0));

                String name = split2[split2.length - 1];
                if (name.charAt(0) == '/')
                    name = name.substring(1);
                String select;
                if (sf != null)
                    select = buildCondSelect(sf, name);
                else
                    select = buildListSelect((SelectList) sb2, name);
                Diagnostics.check(pred.length() != 0);
                if (pred.length() == 0)
                    pred = "[" + select + ']';
                else
                    pred = "[" + pred.substring(1, 1 + pred.length() - 2) + " and " + select + "]";
                sel2 = prefix + pred + postfix;
            }
        }

        // if only needed/wanted the value, return that now
        if (!justGetValue)
            return sel2;

        // This is really a XPath1 selection at this point, so give XPath a try.
        Object results = null;
        // The substituted text is an XPath: the first node it matches from the document is
        // converted, and if that select fails the text is evaluated as an expression instead. Text
        // results are then quoted for callers outside mode 1.
        try {
            results = convertToDataClass(xpathSelectSingleNode(xmlDocument, sel2));
        } catch (DataSourceException ex) {
            results = xpathEvaluate(xmlDocument, sel2);
        }
        if (!(results instanceof String))
            return results;
        if (queryMode != 1) {
            Diagnostics.check();
            return quoteIfNeeded((String)results, paramMode != 0);
        }
        return results;
    }

    /**
     * Turns a substituted value into select text: a Boolean into true() or false(), a number
     * through numFormat (2.50 gives 2.5), a Date as yyyy-MM-dd in mode 1 and with a literal T and
     * Z time otherwise, anything else by toString.
     */
    private static String valueToString(int queryMode, Object sel2) {
        if (sel2 instanceof Boolean) {
            return ((Boolean) sel2) ? "true()" : "false()";
        } else if (sel2 instanceof Number) {
            return numFormat.format(sel2);
        }
        else if (sel2 instanceof java.util.Date) {
            Diagnostics.check(queryMode == 1);
            if (queryMode == 1)
                return sdfDate.format(sel2);
            else
                return sdfDateTime.format(sel2);
        }
        else
            // is String or ???
            return sel2.toString();
    }

    // builds an or'ed list of equality tests of node against each item.
    private static String buildListSelect(SelectList sl, String node) {
        // Items 1 and "x" against node id give ((id = 1) or (id = "x")). The final delete removes
        // the trailing " or "; an empty list gives (false()).
        StringBuffer sb = new StringBuffer("(");
        Iterator it = sl.getItems().iterator();
        while (it.hasNext()) {
            Object ob = it.next();
            String val = valueToString(0, ob);
            // Items are quoted with hasDataType true, so text gets double quotes while numeric
            // text stays bare.
            val = quoteIfNeeded(val, true);
            sb.append("(").append(node).append(" = ").append(val).append(") or ");
        }
        if (sb.length() > 1)
            sb.delete(sb.length() - 4, sb.length());
        else
            sb.append("false()");
        sb.append(')');
        return sb.toString();
    }

    /**
     * Joins one test per filter with " and " or " or ". A field other than "." is a sibling of
     * node: the node's path up to its last '/' plus the field name, so a/id with field name gives
     * a/name, and a node without '/' gives just the field. The final delete drops the last joiner,
     * so parse only calls this for filters with conditions.
     */
    private static String buildCondSelect(SelectFilter sf, String node) {
        StringBuffer sb = new StringBuffer();
        Iterator it = sf.getFilters().iterator();
        while (it.hasNext()) {
            SelectFilter.Filter f = (SelectFilter.Filter) it.next();
            String name = node;
            if (!f.getFieldName().equals(".")) {
                String parNode = name.substring(0, name.lastIndexOf('/') + 1);
                Diagnostics.check(parNode.length() != 0);
                name = parNode + f.getFieldName();
            } else
                Diagnostics.check();

            String val = valueToString(0, f.getValue());
            val = quoteIfNeeded(val, true);
            sb.append(getXPathStatement(name, val, f));
            sb.append(sf.isAndFilters() ? " and " : " or ");
        }
        int idx = sf.isAndFilters() ? 5 : 4;  // length of " and " or " or "
        sb.delete(sb.length() - idx, sb.length());
        return sb.toString();
    }

    /**
     * Splits a path into steps, each starting at a '/' outside brackets, with each top-level [...]
     * predicate kept as a separate piece. A '/' inside a predicate does not start a new step.
     */
    private static String[] splitXPath(String sel) {
        ArrayList list = new ArrayList();
        StringBuffer sb = new StringBuffer();
        int brackets = 0;
        for (int i = 0; i < sel.length(); i++) {
            char ch = sel.charAt(i);
            switch (ch) {
                case '/':
                    if ((brackets == 0) && (sb.length() > 0)) {
                        list.add(sb.toString());
                        sb.delete(0, sb.length());
                    }
                    sb.append('/');
                    break;
                case '[':
                    brackets++;
                    if (brackets > 1) {
                        Diagnostics.check();
                    } else {
                        if (sb.length() > 0) {
                            list.add(sb.toString());
                            sb.delete(0, sb.length());
                        } else
                            Diagnostics.check();
                        sb.append('[');
                    }
                    break;
                case ']':
                    sb.append(']');
                    brackets--;
                    if (brackets > 1) {
                        Diagnostics.check();
                    } else {
                        if (sb.length() > 0) {
                            list.add(sb.toString());
                            sb.delete(0, sb.length());
                        } else
                            Diagnostics.check();
                    }
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        if (sb.length() > 0)
            list.add(sb.toString());
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Op codes 7 to 14 become string tests on string(name): starts-with, ends-with, contains and
     * matches plus their negations, with ends-with and matches written with the evsavo: prefix.
     * Any other code becomes (name op value) using the filter's XPath operator. Code 11 with name
     * title and "x" gives contains(string(title), "x").
     */
    private static String getXPathStatement(String name, String val, SelectFilter.Filter f) {
        switch (f.getOpCode()) {
            case 7:
                return "starts-with(string(" + name + "), " + val + ")";
            case 8:
                return "not (starts-with(string(" + name + "), " + val + "))";
            case 9:
                Diagnostics.check();
                return "evsavo:ends-with(string(" + name + "), " + val + ")";
            case 10:
                Diagnostics.check();
                return "not(evsavo:ends-with(string(" + name + "), " + val + "))";
            case 11:
                Diagnostics.check();
                return "contains(string(" + name + "), " + val + ")";
            case 12:
                Diagnostics.check();
                return "not(contains(string(" + name + "), " + val + "))";
            case 13:
                Diagnostics.check();
                return "evsavo:matches(string(" + name + "), " + val + ")";
            case 14:
                Diagnostics.check();
                return "not (evsavo:matches(string(" + name + "), " + val + "))";
            default:
                return "(" + name + " " + f.getXpathOpCode() + ' ' + val + ")";
        }
    }

    /**
     * With a nonzero sort, every key after the first "order by" gets the same direction: 2 gives
     * descending, any other nonzero value ascending. "... order by a, b" with sort 2 becomes "...
     * order by  a descending, b descending", which the forEach iterator then splits into sort
     * keys.
     */
    private static void changeSort(StringBuffer sb, SelectBase sb2) {
        if (sb2.getSort() == 0)
            return;
        Diagnostics.check();
        Matcher matcher = regexOrderBy.matcher(sb.toString());
        if (!matcher.find()) {
            Diagnostics.check();
            return;
        }
        Diagnostics.check();
        String[] vars = sb.toString().substring(matcher.end()).split(",");
        if (vars.length == 0) {
            Diagnostics.check();
            return;
        }
        Diagnostics.check();
        sb.delete(matcher.end(), sb.length());
        String sort = (sb2.getSort() == 2) ? "descending" : "ascending";
        for (int i = 0; i < vars.length; i++)
            sb.append(' ').append(vars[i].trim()).append(' ').append(sort).append(',');
        Diagnostics.check();
        sb.deleteCharAt(sb.length() - 1); // to remove last comma
    }

    /**
     * Numeric text is never quoted. Otherwise, inner double quotes (not the first or last
     * character) are backslash-escaped, or with hasDataType joined with concat(). With hasDataType
     * the result is wrapped in double quotes unless it already starts or ends with one. For example,
     * a"b becomes concat("a", '"', "b"). Empty text becomes "" only when hasDataType is set.
     */
    private static String quoteIfNeeded(String val, boolean hasDataType) {
        if (val.length() == 0)
            return (hasDataType) ? "\"\"" : val;
        if (StringUtils2.isNumeric(val))
            return val;
        StringBuffer sb = new StringBuffer();
        boolean innerQuote = false;
        for (int j = 0; j < val.length(); j++) {
            // The first and last characters are left out, so a value already in quotes keeps its
            // outer quotes.
            if ((0 < j) && (j < (val.length() - 1)) && (val.charAt(j) == '"')) {
                sb.append(hasDataType ? "\", '\"', \"" : "\\\"");
                innerQuote = true;
            } else
                sb.append(val.charAt(j));
        }
        if (hasDataType) {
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
     * Resolves ${name}, ${name.path}, ${name[i]} or ${name[i].path}. The part before the first '.'
     * or '[' is looked up in this user map, then each stack provider's map, then stored queries
     * and datasets, then forEach iterators. Map variables may not have a suffix. In mode 0 queries
     * and loop variables give XPath text; other modes give the value.
     */
    private VarResults getVariable(DataSourceNode[] stack, int queryMode, String var) throws DataSourceException {
        String name = var.substring(2, var.length() - 1);
        int idxDot = name.indexOf('.');
        int idxBracket = name.indexOf('[');
        // idxSep is whichever of '.' and '[' comes first: row[1].name gives varName row and
        // remainder 1].name.
        int idxSep = (idxDot == -1) ? idxBracket : (idxBracket == -1) ? idxDot : (idxDot < idxBracket) ? idxDot : idxBracket;
        Diagnostics.check((idxBracket != -1) && (idxDot != -1) && (idxDot < idxBracket));
        String varName = (idxSep == -1) ? name : name.substring(0, idxSep);
        String remainder = name.substring(idxSep + 1);

        if (userMap.containsKey(varName)) {
            if (idxSep != -1)
                throw new DataSourceException("the map var ${" + name + "} may not use a [ or .", 8);
            return new VarResults(VarResults.RESULTS_VALUE, userMap.get(varName));
        }
        // The maps of the providers on the stack are searched in stack order, and the first one
        // holding the name wins.
        for (int i = 0; i < stack.length; i++) {
            if ((stack[i] != null) && stack[i].getDataSourceProvider().getMap().containsKey(varName)) {
                if (idxSep != -1)
                    throw new DataSourceException("the map var ${" + name + "} may not use a [ or .", 8);
                return new VarResults(VarResults.RESULTS_VALUE, stack[i].getDataSourceProvider().getMap().get(varName));
            }
        }

        // a query or rdl dataset var
        String select = null;
        boolean isQuery = false;
        if (queries.containsKey(varName)) {
            select = ((Dom4jQuery) queries.get(varName)).selectPath;
            isQuery = true;
        } else if (rdlDatasets.containsKey(varName)) {
            select = ((XPathDataset) rdlDatasets.get(varName)).getSelect();
            isQuery = true;
        }
        // A query whose select matched nothing reports a missing node rather than an unknown
        // variable.
        if (isQuery && (select == null))
            return new VarResults(VarResults.RESULTS_NODE_NOT_EXIST, null);
        if (select != null) {
            // In mode 0 the stored path is returned as XPath text with the suffix added as a
            // relative step; path /r/item[2] with ${q.name} gives /r/item[2]/name.
            if (queryMode == 0) {
                if (idxSep == -1)
                    return new VarResults(VarResults.RESULTS_XPATH, select);
                return new VarResults(VarResults.RESULTS_XPATH, select + "/" + remainder);
            }
            // Other modes select the stored node from the document, then the suffix relative to
            // it, and return the converted value.
            Node result = xpathSelectSingleNode(xmlDocument, select);
            if ((idxSep != -1) && (result != null))
                result = xpathSelectSingleNode(result, remainder);
            if (result == null)
                return new VarResults(VarResults.RESULTS_NODE_NOT_EXIST, null);
            return new VarResults(VarResults.RESULTS_VALUE, convertToDataClass(result));
        }

        // a forEach var
        for (int level = stack.length - 1; level > 0; level--) {
            DataSourceIterator iterator = null;
            for (int i = level - 1; i >= 0; i--) {
                if (stack[i].getDataSourceProvider() == this) {
                    iterator = stack[i].getIterator();
                    break;
                }
            }
            if (iterator == null)
                continue;
            ForEachTag tag = iterator.getTag();
            if (tag == null)
                continue;
            DataSourceNode dsNode = null;
            for (int i = level; i < stack.length; i++) {
                if ((stack[i] != null) && (stack[i].getDataSourceProvider() == this)) {
                    dsNode = stack[i];
                    break;
                }
            }
            // The varStatus name answers .index, .count, .first and .last from the iterator; with
            // varStatus="s", ${s.count} on the second row gives 2.
            if (tag.getAttribute("varStatus").length() > 0) {
                if (name.equals(tag.getAttribute("varStatus") + ".index"))
                    return new VarResults(VarResults.RESULTS_VALUE, iterator.getIndex());
                if (name.equals(tag.getAttribute("varStatus") + ".count"))
                    return new VarResults(VarResults.RESULTS_VALUE, iterator.getCount());
                if (name.equals(tag.getAttribute("varStatus") + ".first"))
                    return new VarResults(VarResults.RESULTS_VALUE, iterator.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                if (name.equals(tag.getAttribute("varStatus") + ".last"))
                    return new VarResults(VarResults.RESULTS_VALUE, iterator.isLast() ? Boolean.TRUE : Boolean.FALSE);
            }
            Diagnostics.check(!tag.containsAttribute("var"));
            // A forEach with var matches only that name. One without var matches any name, but
            // only at the top of the stack.
            if (!tag.containsAttribute("var") || tag.getAttribute("var").equals(varName)) {
                if (!tag.containsAttribute("var") && (level != stack.length - 1)) {
                    Diagnostics.check();
                    continue;
                }
                Node cursor = null;
                boolean found = false;
                // ${row} takes the current node; ${row.name} uses remainder name on it; ${row[i]}
                // takes node i of the current group; ${row[i].name} uses the text after the first
                // '.' on that node.
                if (idxSep == -1) {
                    remainder = "";
                    cursor = (Node) dsNode.getCursor();
                    found = true;
                } else if ((idxBracket == -1) && (idxDot != -1)) {
                    cursor = (Node) dsNode.getCursor();
                    found = true;
                } else if ((idxBracket != -1) && (idxDot == -1)) {
                    remainder = "";
                    DataSourceNode indexed = dataSourceNodeForVarWithIndex(stack, name, iterator, tag);
                    cursor = (indexed == null) ? null : (Node) indexed.getCursor();
                    found = true;
                } else if ((idxBracket != -1) && (idxDot != -1)) {
                    remainder = remainder.substring(remainder.indexOf('.') + 1);
                    DataSourceNode indexed = dataSourceNodeForVarWithIndex(stack, name, iterator, tag);
                    cursor = (indexed == null) ? null : (Node) indexed.getCursor();
                    found = true;
                }
                if (found) {
                    // A missing node at a nonzero index means the last group was short, which
                    // gives an index past the end. A missing node at index 0 is reported as no
                    // node.
                    if (cursor == null) {
                        if ((idxBracket != -1) && (getXPathIndex(name) != 0))
                            return new VarResults(VarResults.RESULTS_INDEX_PAST_END, "");
                        return new VarResults(VarResults.RESULTS_NODE_NOT_EXIST, null);
                    }
                    // Mode 0 builds XPath text from the cursor's unique path, adding the child's
                    // path relative to the cursor when there is a remainder. Other modes evaluate
                    // the remainder from the cursor or convert the cursor itself.
                    if (queryMode == 0) {
                        if (remainder.length() == 0)
                            return new VarResults(VarResults.RESULTS_XPATH, cursor.getUniquePath());
                        Node child = xpathSelectSingleNode(cursor, remainder);
                        if (child == null)
                            return new VarResults(VarResults.RESULTS_NODE_NOT_EXIST, null);
                        return new VarResults(VarResults.RESULTS_XPATH, cursor.getUniquePath() + '/' + child.getPath((Element) cursor));
                    }
                    Object value;
                    if (remainder.length() > 0)
                        value = xpathEvaluate(cursor, remainder);
                    else
                        value = convertToDataClass(cursor);
                    return new VarResults(VarResults.RESULTS_VALUE, value);
                }
                if (dsNode == null)
                    return null;
            }
        }
        // No source knew the name; getVariableResults then tries the base class lookup before
        // giving up.
        throw new DataSourceException("unknown variable ${" + name + '}', 8);
    }

    private DataSourceNode dataSourceNodeForVarWithIndex(DataSourceNode[] stack, String var, DataSourceIterator iterator,
            ForEachTag tag) throws DataSourceException {
        // The index picks a slot in the iterator's current group and must be from 0 to step-1:
        // with step 3, ${row[2]} is the third node and ${row[3]} throws.
        int xPathIndex = getXPathIndex(var);
        int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
        if ((xPathIndex >= 0) && (step > xPathIndex))
            return iterator.getNode(xPathIndex);
        throw new DataSourceException("tag select has an illegal index of ${" + var + '[' + xPathIndex + "]}", 5);
    }

    private int getXPathIndex(String var) throws DataSourceException {
        // Reads the integer between the first '[' and the first ']', so row[2].x gives 2;
        // non-numeric text throws NumberFormatException.
        int end = var.indexOf("]");
        if (end == -1)
            throw new DataSourceException("unknown ${...} variable in select, may need ending ] " + var, 8);
        return Integer.parseInt(var.substring(var.indexOf("[") + 1, end));
    }

    private Object xpathValueOf(Node node, String select) {
        // Returns the string value of the select from node through the cached compiled XPath.
        // XPath errors are not wrapped here, so callers catch them.
        if (log.isDebugEnabled())
            log.debug("xpathValueOf( " + select + " )");
        return getDefaultXPath(select).valueOf(node);
    }

    private Object xpathEvaluate(Node node, String select) throws DataSourceException {
        try {
            if (log.isDebugEnabled())
                log.debug("xpathEvaluate( " + select + " )");
            Object ob = getDefaultXPath(select).evaluate(node);
            // A whole-number double becomes a Long: 3.0 gives 3 and 2.5 stays a Double. 1.0E10
            // also stays a Double, because its text has a '.' and does not end in ".0". NaN and
            // Infinity stay Doubles.
            if (ob instanceof Double) {
                // whole numbers are returned as a Long
                if (((Double) ob).isNaN() || ((Double) ob).isInfinite())
                    return ob;
                String str = ob.toString();
                if ((str.indexOf('.') != -1) && !str.endsWith(".0"))
                    return ob;
                return ((Double) ob).longValue();
            }
            // An empty node-set gives null; otherwise only the first item is used.
            if (ob instanceof List) {
                if (((List) ob).size() == 0)
                    return null;
                ob = ((List) ob).iterator().next();
            }
            // Elements and attributes give their data object, which is typed when a schema was
            // loaded; any other node gives its text.
            if (ob instanceof Element)
                ob = ((Element) ob).getData();
            if (ob instanceof Attribute)
                ob = ((Attribute) ob).getData();
            if (ob instanceof Node) {
                Diagnostics.check();
                ob = ((Node) ob).getText();
            }
            return ob;
        }
        catch (XPathException e) {
            throw new DataSourceException("Select: " + select, e, 1);
        }
    }

    /**
     * Compiles each distinct select once and reuses it. Because the map is access-ordered, a get
     * also marks the entry as recently used for eviction.
     */
    private XPath getDefaultXPath(String select) {
        DefaultXPath path = mapDefaultXPath.get(select);
        if (path != null)
            return path;
        path = new DefaultXPath(select);
        path.setNamespaceContext(nsContext);
        mapDefaultXPath.put(select, path);
        return path;
    }

    private List xpathSelectNodes(Node node, String select) throws DataSourceException {
        // XPath errors become a DataSourceException that names the select.
        try {
            if (log.isDebugEnabled())
                log.debug("xpathSelectNodes( " + select + " )");
            return getDefaultXPath(select).selectNodes(node);
        }
        catch (XPathException e) {
            throw new DataSourceException("Select: " + select, e, 1);
        }
    }

    /**
     * Each key may start with @ for an attribute and end with ascending or descending. Any
     * namespace prefix is stripped, and the list is sorted once per key; Collections.sort is
     * stable, so ties keep the order from the previous pass.
     */
    private List xpathSelectNodesSorted(Node node, String select, String[] sorts) throws DataSourceException {
        try {
            if ((sorts == null) || (sorts.length == 0))
                return xpathSelectNodes(node, select);
            if (log.isDebugEnabled())
                log.debug("xpathSelectNodesSorted( " + select + ", " + Arrays.toString(sorts) + " )");

            ArrayList list = new ArrayList();
            for (int i = 0; i < sorts.length; i++) {
                if (sorts[i] == null)
                    continue;
                String sort = sorts[i].trim();
                if (sort.length() != 0)
                    list.add(sort);
            }
            String[] sortKeys = (String[]) list.toArray(new String[list.size()]);
            XPath path = new DefaultXPath(select);
            path.setNamespaceContext(nsContext);
            List queryNodes = path.selectNodes(node);
            // sort by the last key first so the first key wins
            for (int i = sortKeys.length - 1; i >= 0; i--) {
                boolean isAttribute = false;
                String key = sortKeys[i];
                if (key.startsWith("@")) {
                    isAttribute = true;
                    key = key.substring(1);
                }
                boolean descending = false;
                if (key.toLowerCase().contains("descending")) {
                    descending = true;
                    // The word and the character before it are cut off, so "name descending" gives
                    // name; the word is found anywhere in the key, ignoring case.
                    key = key.substring(0, key.toLowerCase().indexOf("descending") - 1);
                }
                else if (key.toLowerCase().contains("ascending"))
                    key = key.substring(0, key.toLowerCase().indexOf("ascending") - 1);
                // Only the part after the first ':' is kept, so def:price gives price.
                if (key.contains(":"))
                    key = key.split(":")[1];
                sortNodes(queryNodes, key.trim(), isAttribute, descending);
            }
            return queryNodes;
        }
        catch (XPathException e) {
            throw new DataSourceException("Select: " + select, e, 1);
        }
    }

    /**
     * Values compare as numbers when both parse as doubles, else as dates when both parse as
     * dates, else as text. Elements missing the child or attribute compare as equal. Non-element
     * nodes compare by string value.
     */
    private void sortNodes(List<Element> list, String field, boolean isAttribute, boolean descending) {
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if ((o1 instanceof Element) && (o2 instanceof Element)) {
                    Element element1 = (Element) o1;
                    Element element2 = (Element) o2;
                    // A missing attribute on either side makes the pair equal, and attribute
                    // values compare only as text, so "10" sorts before "9".
                    if (isAttribute && ((element1.attributeValue(field) == null) || (element2.attributeValue(field) == null)))
                        return 0;
                    if (isAttribute)
                        return element1.attributeValue(field).compareTo(element2.attributeValue(field));
                    if ((element1.element(field) != null) && (element2.element(field) != null)) {
                        String value1 = element1.element(field).getStringValue();
                        String value2 = element2.element(field).getStringValue();
                        if (parseableAsDouble(value1) && parseableAsDouble(value2))
                            return Double.valueOf(Double.parseDouble(value1)).compareTo(Double.valueOf(Double.parseDouble(value2)));
                        Date date1 = parseAsDate(value1);
                        Date date2 = parseAsDate(value2);
                        if ((date1 != null) && (date2 != null))
                            return date1.compareTo(date2);
                        return value1.compareTo(value2);
                    }
                    return 0;
                }
                // Non-element nodes, such as attributes, compare by their string values as text.
                return ((Node) o1).getStringValue().compareTo(((Node) o2).getStringValue());
            }
        };
        // reverseOrder flips every comparison, so equal pairs stay equal and keep their relative
        // order.
        if (descending)
            comparator = Collections.reverseOrder(comparator);
        Collections.sort(list, comparator);
    }

    private boolean parseableAsDouble(String value) {
        // Accepts the text forms Double.parseDouble accepts: an optional sign, NaN, Infinity,
        // decimals with optional fraction and exponent, hex floats with a binary exponent, an
        // optional f, F, d or D suffix, and surrounding control or space characters. This lets the
        // comparator call parseDouble without it throwing.
        return Pattern.matches("[\\x00-\\x20]*[+-]?(NaN|Infinity|((((\\p{Digit}+)(\\.)?((\\p{Digit}+)?)([eE][+-]?(\\p{Digit}+))?)|(\\.((\\p{Digit}+))([eE][+-]?(\\p{Digit}+))?)|(((0[xX](\\p{XDigit}+)(\\.)?)|(0[xX](\\p{XDigit}+)?(\\.)(\\p{XDigit}+)))[pP][+-]?(\\p{Digit}+)))[fFdD]?))[\\x00-\\x20]*",
                value);
    }

    /**
     * Tries yyyy-MM-dd, then a date-time with a numeric zone such as +0100, and returns null if
     * neither parses. parse(String) need not consume the whole text, so any value that starts with
     * a yyyy-MM-dd date is read by the first format.
     */
    public Date parseAsDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return format.parse(value);
        }
        catch (ParseException e) {
            SimpleDateFormat formatDateTime = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ");
            try {
                return formatDateTime.parse(value);
            }
            catch (ParseException e2) {
                return null;
            }
        }
    }

    /**
     * Returns the first node the select matches from node, or null when nothing matches; XPath
     * errors become DataSourceException.
     */
    private Node xpathSelectSingleNode(Node node, String select) throws DataSourceException {
        try {
            if (log.isDebugEnabled())
                log.debug("xpathSelectSingleNode( " + select + " )");
            return getDefaultXPath(select).selectSingleNode(node);
        }
        catch (XPathException e) {
            throw new DataSourceException("Select: " + select, e, 1);
        }
    }

    /**
     * Elements and attributes give their data object, typed when a schema was loaded, which the
     * Object overload then normalises. Any other node gives its toString.
     */
    private Object convertToDataClass(Node node) {
        if (node == null)
            return null;
        if (node instanceof Element)
            return convertToDataClass((Object) ((Element) node).getData());
        if (node instanceof DefaultAttribute)
            return convertToDataClass((Object) ((DefaultAttribute) node).getData());
        Diagnostics.check();
        return node.toString();
    }

    /**
     * Number, String, Date and Boolean pass through unchanged, a GregorianCalendar becomes its
     * Date, and anything else becomes its toString.
     */
    private Object convertToDataClass(Object ob) {
        if (ob == null)
            return null;
        if (ob instanceof Number)
            return ob;
        if (ob instanceof String)
            return ob;
        if (ob instanceof Date)
            return ob;
        if (ob instanceof Boolean)
            return ob;
        if (ob instanceof GregorianCalendar)
            return ((GregorianCalendar) ob).getTime();
        return ob.toString();
    }

    /**
     * Replaces every occurrence left to right, resuming the search one character before the end of
     * the inserted text. Replacing ${v} with abc in ${v}=${v} gives abc=abc after two
     * replacements.
     */
    private static void replace(StringBuffer sb, String find, String replaceWith) {
        int start = 0;
        while (true) {
            int idx = sb.indexOf(find, start);
            if (idx == -1)
                return;
            sb.replace(idx, idx + find.length(), replaceWith);
            start = idx + replaceWith.length() - 1;
        }
    }

    /**
     * Result of a variable lookup. The mode says whether result is a value, XPath text, a past-end
     * index or a missing node, and parse branches on it.
     */
    public class VarResults {
        /**
         * Flag indicating that the results are the value of the var query.
         */
        public static final int RESULTS_VALUE = 1;

        /**
         * Flag indicating that the results are a xpath to select the value of the var query.
         */
        public static final int RESULTS_XPATH = 2;

        /**
         * Flag indicating that we expected results, but the index into an array was out of the array's bounds.
         */
        public static final int RESULTS_INDEX_PAST_END = 3;

        /**
         * Flag indicating that we expected results, but the node in the tree does not exist.
         */
        public static final int RESULTS_NODE_NOT_EXIST = 4;

        private int mode;
        private Object result;

        private VarResults(int mode, Object result) {
            this.mode = mode;
            // A past-end index always stores "", so result is never null for that mode.
            if (mode == RESULTS_INDEX_PAST_END)
                this.result = "";
            else
                this.result = result;
        }

        /**
         * Get the query mode. This is one of RESULTS_*.
         *
         * @return The query mode (RESULTS_*).
         */
        public int getMode() {
            return mode;
        }

        /**
         * Get the xpath that is used to get the results data. It is not valid if hasSelect() returns false.
         *
         * @return The xpath to get the results data (matching getResult).  It is not valid if hasSelect() returns false.
         */
        public String getXPath() {
            // Numbers go through numFormat so that they read the same in any locale.
            if (result instanceof Number)
                return numFormat.format(result);
            else
                return result.toString();
        }

        /**
         * Get the results data. This takes a XPath and executes against the node for the current query.
         *
         * @param node The current query node to get the value for. This allows you to get different values against
         *             different "current nodes". Can not be null.
         * @return The results data. Can be null or the actual data: value of a XPath 1.0 select().
         */
        public Object getResult(Node node) throws DataSourceException {
            if (!hasSelect())
                return result;
            // For XPath results, runs the path from the given node and converts the first match.
            // For other modes, returns the stored object unchanged.
            return convertToDataClass(xpathSelectSingleNode(node, result.toString()));
        }

        /**
         * Does the query go against the provider's data store?
         *
         * @return True if the query go against the provider's data store, false if the data
         * query was not intended for the data store (most likely a variable).
         */
        public boolean hasSelect() {
            return mode == RESULTS_XPATH;
        }
    }

    @Override
    public int getQueryMode(String select, BaseTag tag) throws DataSourceException {
        return getActualQueryMode(select, tag);
    }


    /**
     * Get the query mode for the select.
     *
     * @param select    Select from text tag, may not be null or empty.
     * @param datasourceTag The tag that has the select.  Can be null.
     * @return The query mode telling if the select is parameter, xpath, equation, etc.
     */
    private static int getActualQueryMode(String select, BaseTag datasourceTag) {
        // Static so that Dom4jNode and the provider classify selects in the same way.
        return StringUtils2.classifyValue(1, select, datasourceTag);
    }

    /**
     * Reads the document. When the parser fails because it cannot handle UTF-7, the reader's
     * encoding is set to UTF-8 and the same stream is read again. Any other failure is rethrown
     * unchanged.
     */
    private Node readXML(SAXReader reader, BufferedInputStream readin) throws DocumentException {
        org.dom4j.Document doc1 = null;
        try{
            doc1 = reader.read(readin);
        }
        catch(DocumentException e){
            Throwable ex = e.getNestedException();
            if(ex != null && ex instanceof UnsupportedEncodingException){
                if(ex.getMessage().toUpperCase().equals("UTF-7")){
                    reader.setEncoding("UTF-8");
                    doc1 = reader.read(readin);
                }
                else throw e;
            }
            else throw e;
        }
        return doc1;
    }
}
