/*
 * Serves report-template tags from a PartnerConnection by turning each tag's text into query text,
 * running it through SalesforceQueryExecutor, and exposing the rows as records and nodes. A tag
 * body is classified into a mode and cleaned. parseQuery then swaps each ${...} reference for the
 * marker "~^|" and resolves it through resolveVariable into a VarResults. ParsedQuery.evaluate2
 * splices the resolved values back in, quoting by context, and executes the text, or returns a
 * lone value directly. Three pieces of state are shared between calls: the variable map, the
 * queries map keyed by a tag's var attribute, and each node's iterator, which resolveVariable
 * reads to serve loop rows and varStatus fields. close logs out only when logoutOnClose was set at
 * construction.
 */
package net.evsavo.datasource.salesforce;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import approval.ApproveSelectHook;
import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.NativeVariableResolver;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Implementation of a DataSourceProvider and associated classes for accessing data from a salesforce source.
 */
public class salesforceDataSource extends NativeVariableResolver implements DataSourceProvider {

    /**
     * Written by setParamMode and returned by getParamMode; the default is 1.
     */
    private int paramMode = 1;

    /**
     * Variables visible to ${name}. setMap replaces all of them and addSet sets one at a time.
     * resolveVariable checks this map before the maps of other providers on the node stack, before
     * query results and before loop rows. reportError attaches it to exceptions.
     */
    private Map map = new HashMap();
    private Map snapshots = new HashMap();

    /**
     * Set by each constructor. The credentials constructor leaves it null when
     * Connector.newConnection throws ConnectionException, because that exception is only printed
     * there.
     */
    public PartnerConnection connection;
    private static Logger log = Logger.getLogger(salesforceDataSource.class);

    /**
     * Each value is a salesforceQuery that keeps only the first record of its result. Entries are
     * replaced when defineQuery runs again for the same var and removed by endSwitch.
     */
    private Map queries = new HashMap(); // hold queries embedded in query and switch tags
    /**
     * Keyed by dataset name; setDatasets replaces its contents.
     */
    private Map datasets = new HashMap(); // hold and manage salesforce datasets

    /**
     * Returned by getRootNode. VarResults.getValue2 also uses it, only for its isSelect text test.
     */
    public salesforceNode rootNode = new salesforceNode();
    /**
     * Every constructor overwrites this, so the initializer value never survives construction.
     */
    private boolean logoutOnClose = true;

    /**
     * Create and initialize a new salesforce datasource.
     *
     * @param username   salesforce username
     * @param password   salesforce password
     * @param sToken     salesforce token
     */
    public salesforceDataSource(String username, String password, String sToken, boolean logoutOnClose) {
        // Login happens inside this constructor, so a failed login is not reported to the caller.
        this.logoutOnClose = logoutOnClose;
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        // The password and security token are joined into one password string before login.
        config.setPassword(password + sToken);
        try {
            connection = Connector.newConnection(config);
        } catch (ConnectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create and initialize a new salesforce datasource.
     *
     * @param conn   a salesforce connection
     */
    public salesforceDataSource(PartnerConnection conn, boolean logoutOnClose) {
        // The connection is shared, not copied. With logoutOnClose true, close logs out this
        // session for every other holder of the same connection too.
        connection = conn;
        this.logoutOnClose = logoutOnClose;
    }

    /**
     * Create a new salesforce datasource from anther.
     */
    public salesforceDataSource(DataSourceProvider src, boolean logoutOnClose) throws DataSourceException {
        // Only another salesforceDataSource can be copied. Both objects then use the same
        // connection, so closing either one with logoutOnClose true ends the session for both.
        if (!(src instanceof salesforceDataSource))
            throw new DataSourceException("Cannot copy a data source which is not a salesforce data source!", 0);
        connection = ((salesforceDataSource) src).getConnection();
        this.logoutOnClose = logoutOnClose;
    }

    /**
     * Returns null; this data source has no native variables.
     *
     * @param nodeLevelStack nodes defining the current state of the iterators.
     * @param instance       the variable to look up
     * @return null
     */
    @Override
    protected Object getNativeVariable(DataSourceNode[] nodeLevelStack, String instance) {
        return null;
    }

    public PartnerConnection getConnection() {
        return connection;
    }

    @Override
    public DataSourceNode getRootNode() {
        return rootNode;
    }

    /**
     * Determine how records are searched for based on their primary key (when an in tag).
     *
     * @param paramMode the parameter mode.
     */
    @Override
    public void setParamMode(int paramMode) {
        this.paramMode = paramMode;
    }

    /**
     * Returns the current way records are searched for a based on their primary key (when an in tag).
     *
     * @return Returns the paramMode.
     */
    @Override
    public int getParamMode() {
        return paramMode;
    }

    // DataSourceProvider methods

    @Override
    public void close() {
        // logout swallows ConnectionException, so close never fails because of a logout error.
        if (logoutOnClose) {
            logout();
        }
    }

    @Override
    public Map getMap() {
        return map;
    }

    // =====================================================================================
    // DataSource specfic methods and classes 
    // =====================================================================================

    @Override
    public int getQueryMode(String query, BaseTag node) throws DataSourceException {
        // Classifies with first argument 3. The node's getQueryMode and getActualQueryMode pass 2,
        // and every tag handler in salesforceNode calls the node version.
        return TextUtil.classifyValue(3, query, node);
    }

    /**
     * Validate that this tag is correct for the specifed datasource.
     *
     * @param node a complete tag
     * @throws TagException              if issue found with tag
     */
    @Override
    public void validateTag(BaseTag node) throws TagException {
        // Attributes are checked against the shared tag table first; the two checks below only
        // apply to out and chart tags.
        TagAttributes.validateTag(node, DataSourceTags.tagAttrs, false);

        if (node instanceof OutTag) {
            OutTag out = (OutTag) node;
            // A wrap attribute is accepted only together with type='BITMAP'; for example
            // type='TEXT' with wrap is rejected with code 10.
            if (out.containsAttribute("wrap"))
                if (!out.getAttribute("type").equals("BITMAP")) {
                    throw new TagException(10, "Wrap can only be used with type=\'BITMAP\'", node);
                }
        }

        if (node instanceof ChartTag) {
            // Chart tags need a loaded chart provider, which then does the chart-specific
            // validation itself.
            ChartProvider chartProvider = ProcessReport.getChartProvider();
            if (chartProvider == null) {
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", node);
            }
            chartProvider.validateChartTag((ChartTag)node);
        }
    }

    @Override
    public void setMap(Map m) {
        // Debug output looks like "setMap( a=1, b=2 )". The trailing ", " is trimmed, and an empty
        // map logs "setMap(  )".
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("setMap( ");
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry ent = (Map.Entry) it.next();
                sb.append(ent.getKey()).append("=").append(ent.getValue()).append(", ");
            }
            if (sb.toString().endsWith(", "))
                sb.delete(sb.length() - 2, sb.length());
            sb.append(" )");
            log.debug(sb.toString());
        }

        // Clearing and refilling keeps the same map object, so reportError and other providers
        // calling getMap keep seeing current values. m must be non-null, because putAll on null
        // throws.
        map.clear();
        map.putAll(m);
    }

    @Override
    public void setDatasets(Object[] datasetArray) {
        // A null array leaves an empty map. Every element must be a salesforceDataset or the cast
        // throws ClassCastException. When two datasets share a name, the later one wins.
        if (this.datasets == null) this.datasets = new HashMap();
        else this.datasets.clear();
        if (datasetArray == null) return;
        for (int i = 0; i < datasetArray.length; i++) {
            this.datasets.put(((salesforceDataset) datasetArray[i]).getName(), datasetArray[i]);
        }
    }

    /**
     * Get the valid tag attributes for each tag.
     *
     * @return the tag attributes.
     */
    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Uses the same classifier argument, 2, as salesforceNode.getQueryMode.
     */
    static public int getActualQueryMode(String query, BaseTag node) {
        return TextUtil.classifyValue(2, query, node);
    }

    /**
     * Pairs a resolved value with a type code. parseQuery gives text without variables type 1, 2
     * or 4 depending on mode and whether it is a select. resolveVariable gives type 1 for found
     * values, and type 3 or 4 with a null value for missing indexed rows.
     */
    private class VarResults {
        private int type;
        private Object value;

        public VarResults(int varType, Object value) {
            type = varType;
            // Type 3 always carries null whatever value was passed. evaluateCondition reads type 3
            // as false.
            if (varType == 3) {
                this.value = null;
            } else {
                this.value = value;
            }
        }

        /**
         * A result set with at least one record is reduced to its first record, and a record is
         * returned as is. A string that rootNode.isSelect recognises is executed and its result
         * returned. Anything else is returned unchanged, including an empty result set and plain
         * text.
         */
        public Object getValue2() throws DataSourceException {
            if(value instanceof SalesforceResultSet &&
                    ((SalesforceResultSet)value).getRecordCount() != 0) {
                // If value is a salesforce result set with at least one record then return the first record
                return ((SalesforceResultSet) value).getRecord(0);
            }
            else if(value instanceof SalesforceResultSet &&
                    ((SalesforceResultSet)value).getRecordCount() != 0) {
                return ((SalesforceResultSet) value).getRecord(0);
            }
            else if(value instanceof SalesforceRecord) {
                // Return value as is
                return value;
            }
            else if(value instanceof String &&
                    rootNode.isSelect((String)value, false)) {
                // If value is a query then execute query and return the result
                return SalesforceQueryExecutor.executeQuery(connection, (String)value);
            }
            else {
                return value;
            }
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Holds parameters and folded query for use in runtime after substitution
     * and in substitution processing
     */
    protected class ParsedQuery {
        /**
         * Query text in which every ${...} has been replaced by the marker "~^|". params holds one
         * VarResults per marker, in the same left-to-right order.
         */
        public String text;
        public List params;
        /**
         * Holds the nativeEval argument passed to parseQuery.
         */
        private int mode;

        public ParsedQuery(String text, List params, int mode) {
            this.text = text;
            this.params = params;
            this.mode = mode;
        }

        //Does variable substitution
        public Object evaluate2() throws DataSourceException {
            StringBuffer saySQL = new StringBuffer(this.text);
            int index = 0;
            Iterator i = params.iterator();

            // When the whole text is just the marker, the single param's getValue2 result is
            // returned without any splicing. A lone ${total} holding Integer 5 therefore comes
            // back as Integer 5, not as text, and a lone select string is executed by getValue2.
            if (this.text.equals("~^|")) {
                StringBuffer sb = new StringBuffer(text);
                int start = 0;
                int paramCount = 0;
                if ((start = sb.indexOf("~^|")) != -1) {
                    Object result = ((VarResults) params.get(paramCount)).getValue2();
                    return result;
                }
            }

            // Each marker is deleted and the next param's value is inserted at the same position.
            // Params are consumed in order through the iterator, so the number of markers must
            // match params.size().
            index = saySQL.indexOf("~^|");
            while (index != -1) {
                saySQL = saySQL.delete(index, index + "~^|".length());
                Object thisObject = ((VarResults) i.next()).getValue2();
                // A result set is reduced to its first record, and a record to its first
                // attribute, before insertion.
                if (thisObject instanceof SalesforceResultSet)
                    thisObject = ((SalesforceResultSet) thisObject).getRecord(0);
                if (thisObject instanceof SalesforceRecord) {
                    String attrText = salesforceDataSource.this.returnfirstattribute((SalesforceRecord) thisObject).toString();
                    // A marker written between quotes, as in Name = '${n}', receives the escaped
                    // text. Anywhere else the attribute text is inserted raw.
                    saySQL.insert(index, isQuotedPlaceholder(saySQL, index) ? escapeLiteral(attrText) : attrText);
                }
                else {
                    if (thisObject == null) {
                        // Null becomes an empty string inside quotes, giving '', and the bare word
                        // null elsewhere.
                        saySQL.insert(index, isQuotedPlaceholder(saySQL, index) ? "" : "null");
                        index = saySQL.indexOf("~^|");
                        continue;
                    }
                    String saySomething = thisObject.toString();

                    // Finds the first " where " in the current text, ignoring case. With no where
                    // clause, every value counts as before it and is inserted raw.
                    int whereIndex = saySQL.toString().toLowerCase().indexOf(" where ");
                    if (whereIndex == -1)
                        whereIndex = Integer.MAX_VALUE;

                    //If we find ''~^|', insert the string escaped without adding quotes
                    if (isQuotedPlaceholder(saySQL, index)) {
                        // Inside quotes the text is only escaped, because the template already
                        // supplies the quotes.
                        saySQL.insert(index, escapeLiteral(saySomething));
                        index = saySQL.indexOf("~^|");
                        continue;
                    }

                    //Before the where clause, just insert the string without adding quotes
                    if (index < whereIndex) {
                        // Before the where clause, values are inserted raw so they can supply
                        // field or object names. For example, "select ${f} from T where Name =
                        // ${n}" with f=Id and n=Acme becomes "select Id from T where Name =
                        // 'Acme'".
                        saySQL.insert(index, saySomething);
                        index = saySQL.indexOf("~^|");
                        continue;
                    }

                    // Try to guess the string is true/false or a number or a date or a string
                    String str = saySomething;
                    // In the where clause the literal text true or false is inserted bare; the
                    // loop then searches again for the next marker.
                    if (str.equals("true") || str.equals("false"))
                        saySQL.insert(index, str);
                    else {
                        // Try to parse it as integer
                        try {
                            // Whole numbers such as 42 are inserted bare.
                            Integer.parseInt(str);
                            saySQL.insert(index, str);
                            index = saySQL.indexOf("~^|");
                            continue;
                        } catch (Exception ex) {
                        }

                        // Try to parse it as double
                        try {
                            // Decimals such as 4.5 are inserted bare. Double.parseDouble also
                            // accepts forms like 1e3, NaN or Infinity, so those are inserted bare
                            // as well.
                            Double.parseDouble(str);
                            saySQL.insert(index, str);
                            index = saySQL.indexOf("~^|");
                            continue;
                        } catch (Exception ex) {
                        }

                        // Try to parse it as date
                        try {
                            // A string matching this timestamp pattern is inserted bare.
                            // DateFormat.parse only needs the start of the text to match, and the
                            // formatter is lenient by default.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            sdf.parse(str);
                            saySQL.insert(index, str);
                            index = saySQL.indexOf("~^|");
                            continue;
                        } catch (Exception ex) {
                        }

                        // Parse it as a string, escaping it for the query
                        str = "'" + escapeLiteral(str) + "'";
                        saySQL.insert(index, str);
                    }
                }

                // Get the SQL again, and find for next placholder
                index = saySQL.indexOf("~^|");
            }

            // Whatever the executor returns is handed back. iterator and defineQuery cast it to
            // SalesforceResultSet.
            return SalesforceQueryExecutor.executeQuery(connection, saySQL.toString());
        }

        /**
         * Called after the marker was deleted, so charAt(index) is the character that used to
         * follow the marker. For "Name = '~^|'", deleting the marker leaves "Name = ''" with index
         * on the second quote. The bounds test guards both charAt calls.
         */
        private boolean isQuotedPlaceholder(StringBuffer sql, int index) {
            return index > 0 && index < sql.length()
                    && sql.charAt(index - 1) == '\'' && sql.charAt(index) == '\'';
        }

        /**
         * Backslashes are doubled first and quotes escaped second, so the backslashes added for
         * quotes are not doubled again. For example, a\b'c becomes a\\b\'c.
         */
        private String escapeLiteral(String value) {
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }


        public List getParams() {
            return params;
        }

        public String getText() {
            return text;
        }

    }


    /**
     * The same class serves as the root node, which holds the loop iterator and the switch stack,
     * and as the per-row node built by salesforceIterator, whose cursor is one record.
     */
    public class salesforceNode implements DataSourceNode {
        /**
         * Set by iterator(ForEachTag, ...), which keeps only the most recent loop. Read by
         * getIterator, resolveVariable and getForEachTags.
         */
        salesforceIterator iterator;
        private SalesforceResultSet queryResult = null;
        private SalesforceRecord record;
        /**
         * Stack of switch var names: addSwitch pushes and endSwitch pops. Calls must be balanced,
         * because popping an empty list throws IndexOutOfBoundsException.
         */
        List switchVars = new ArrayList();

        /**
         * The sqlDS argument is not stored.
         */
        public salesforceNode(salesforceDataSource sqlDS) {
            this.queryResult = null;
        }

        public salesforceNode() {
        }

        /**
         * Used for row nodes; getCursor returns this record.
         */
        public salesforceNode(SalesforceRecord record) {
            this.record = record;
        }

        /**
         * true if the passed node for a Select tag is for a datasource query rather
         * than for an Iterator (the results of a query already executeQuery).
         * If this returns true, the results of calling next() is the query to run. This can be
         * repeatedly called.
         */
        public boolean isQuery(String query) {
            // Always false for every input.
            return false;
        }

        // Add variable
        @Override
        public void addSet(SetTag tag, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            // Evaluates the set tag's body and stores the result in the shared map under the var
            // attribute.
            try {
                int mode = getQueryMode(tag.getNode(), tag);
                String strQuery = BaseTag.cleanQuery(tag.getNode(), mode);
                // The self-reference check applies only to a new variable. Setting var n to ${n}
                // fails when n is undefined, but is allowed when n already exists and then reads
                // its old value.
                if (!map.containsKey(tag.getAttribute("var"))) {
                    String chk = "${" + tag.getAttribute("var") + "}";
                    if (strQuery.indexOf(chk) != -1) {
                        throw new DataSourceException("You cannot use " + chk + " when creating the variable " + chk, 5);
                    }
                }

                // An empty body removes the variable instead of storing an empty value.
                if (strQuery.length() > 0) {
                    Object newVar = null;
                    switch (mode) {
                        // Mode 0 is parsed and spliced through evaluate2, and mode 2 goes to the
                        // macro evaluator with a "=" prefix. Other modes wrap the raw text in a
                        // VarResults, so a select is executed and other text is stored as is.
                        case 0:
                            ParsedQuery pq = parseQuery(strQuery, nodeStack, mode, 1);
                            if (pq != null)
                                newVar = pq.evaluate2();
                            break;
                        case 2:
                            newVar = MacroEvaluator.evaluate(macroState, "=" + strQuery, null, this, nodeStack, Locale.getDefault());
                            break;
                        default:
                            VarResults rows = new VarResults(mode, strQuery);
                            newVar = rows.getValue2();
                            break;
                    }

                    if (map.containsKey(tag.getAttribute("var"))) {
                        map.remove(tag.getAttribute("var"));
                    }

                    // newVar may be null. The key is still present afterwards, so resolveVariable
                    // finds the variable in the map with a null value.
                    map.put(tag.getAttribute("var"), newVar);
                } else {
                    map.remove(tag.getAttribute("var"));
                }
            } catch (DataSourceException e) {
                throw e;
            }
        }

        @Override
        public boolean isSelect(String inNode, boolean allowSameLevel) {
            // allowSameLevel is ignored; the answer comes only from TextUtil.isSelectQuery on the
            // text.
            return TextUtil.isSelectQuery(inNode);
        }

        /**
         * Gets the mode for the specified node/query.
         *
         * @param inNode the query to check
         * @param caller tag that needs the query
         * @return the query mode
         * @throws net.evsavo.env.DataSourceException
         *                          on error reading tag
         */
        @Override
        public int getQueryMode(String inNode, BaseTag caller) throws DataSourceException {
            // Every tag handler in this node uses this version with argument 2, not the provider's
            // version with 3.
            return TextUtil.classifyValue(2, inNode, caller);
        }

        @Override
        public boolean addQuery(QueryTag query, DataSourceNode[] nodeLevelStack) throws DataSourceException {
            if (log.isDebugEnabled()) {
                log.debug("addQuery( " + query.safeToText() + ")");
            }

            // Returns true when the tag body is empty or the query produced no records, as decided
            // by defineQuery.
            return defineQuery(query, nodeLevelStack);
        }

        @Override
        public InputStream getBitmap(OutTag outTag, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("getBitmap( " + outTag.safeToText() + ")");
                }

                // Mode 2 must produce an InputStream from the macro. Mode 1 may only be a single
                // ${var}. Otherwise the evaluated value must be a byte array.
                int mode = getQueryMode(outTag.getNode(), outTag);
                String exec = BaseTag.cleanQuery(outTag.getNode(), mode);

                //if macro process it now
                if (mode == 2) {
                    // This call passes nodeStack[0] and the report default locale, unlike getOut,
                    // which passes this node and the caller's locale.
                    Object macroResults = MacroEvaluator.evaluate(macroState, "=" + exec, null, nodeStack[0], nodeStack, EvsavoReports.getDefaultLocale());
                    if (! (macroResults instanceof InputStream))
                        throw new DataSourceException("Out tag with query " + exec + " must return an InputStream.", 1);
                    return (InputStream) macroResults;
                }
                else
                    if (mode == 1) {
                        // "${logo}" is accepted, but "x${logo}" or "${a}${b}" is rejected with
                        // code 1.
                        if (!(exec.startsWith("${") && exec.endsWith("}")))
                            throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
                }

                ParsedQuery pq = parseQuery(exec, nodeStack, mode, 1);
                Object ret = pq.evaluate2();
                // Any result other than a byte array yields null rather than an error.
                if (!(ret instanceof byte[]))
                    return null;
                return new ByteArrayInputStream((byte[]) ret);
            } catch (DataSourceException e) {
                // Tag, map and loop context are attached to the exception before it is rethrown.
                reportError(e, outTag, nodeStack);
                throw e;
            }
        }

        @Override
        public String getImport(ImportTag tag, DataSourceNode[] nodeStack) throws DataSourceException {
            // Import and link tags share getValue's evaluation and string conversion.
            return getValue(tag, nodeStack);
        }

        @Override
        public String getLink(BaseTag tag, DataSourceNode[] nodeStack) throws DataSourceException {
            return getValue(tag, nodeStack);
        }

        /**
         * Evaluates the tag's body and returns its string form. A record or result set is not
         * reduced to a field here, so its toString is what comes back.
         */
        public String getValue(BaseTag tag, DataSourceNode[] nodeStack) throws DataSourceException {
            int mode = getQueryMode(tag.getNode(), tag);
            String strQuery = BaseTag.cleanQuery(tag.getNode(), mode);

            Object retObj = null;
            try {
                ParsedQuery pq = parseQuery(strQuery, nodeStack, mode, 1);
                retObj = pq.evaluate2();
            }
            catch (DataSourceException e) {
                throw e;
            }

            if ((retObj == null) || (retObj == ""))
                return null;
            return retObj.toString();
        }

        @Override
        public Object getOut(OutTag tag, DataSourceNode[] nodeStack, Locale loc, IMacroState macroState) throws DataSourceException {
            // Resolves an out tag's body to a single value, optionally converted to a number.
            Object retObj = null;
            int mode = getQueryMode(tag.getNode(), tag);
            String exec = BaseTag.cleanQuery(tag.getNode(), mode);

            // parseQuery runs before the mode-2 check, so an unknown ${var} in macro text still
            // throws here.
            ParsedQuery pq = parseQuery(exec, nodeStack, mode, 1);

            if (mode == 2)
                return MacroEvaluator.evaluate(macroState, "=" + exec, null, this, nodeStack, loc);

            retObj = pq.evaluate2();

            // A query result becomes its first record and then that record's first attribute. For
            // example, select Name from T yields the first row's first attribute value.
            if (retObj instanceof SalesforceResultSet)
                retObj = ((SalesforceResultSet) retObj).getRecord(0);

            if (retObj instanceof SalesforceRecord)
                retObj = salesforceDataSource.this.returnfirstattribute((SalesforceRecord) retObj);

            // Parse the result into a number
            if (tag.getAttribute("type").equals("NUMBER") && (retObj != null)) {
                try {
                    return new Integer(Integer.parseInt(retObj.toString()));
                } catch (NumberFormatException e) {
                }

                try {
                    return new Double(Double.parseDouble(retObj.toString()));
                } catch (NumberFormatException f) {
                    throw new DataSourceException(retObj.toString() + " can not be parsed into a number ", f, 0);
                }
            }

            return retObj;
        }

        @Override
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            // Produces the out tag's value as a UTF-8 byte stream of its string form.
            int mode = getQueryMode(tag.getNode(), tag);
            String exec = BaseTag.cleanQuery(tag.getNode(), mode);

            ParsedQuery pq = parseQuery(exec, nodeStack, mode, 1);

            //if macro process it now
            Object retObj = null;
            if (mode == 2) {
                // This macro overload takes no node or stack, and a null macro result becomes "".
                retObj = java.util.Objects.toString((MacroEvaluator.evaluate("=" + exec, null, macroState)), "");
            }
            else
                retObj = pq.evaluate2();

            try {
                // Every JVM supports UTF-8, so the catch below only satisfies the checked
                // exception.
                return new InputDataContainer(new ByteArrayInputStream(retObj.toString().getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException e1) {
                throw new DataSourceException("tag: " + tag.safeToText(), e1, 0);
            }
        }

        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodeStack) throws DataSourceException {
            // False for a null result, an empty result set, or any DataSourceException during
            // evaluation. True for every other value, including plain text.
            int mode = getQueryMode(tag.getNode(), tag);
            String exec = BaseTag.cleanQuery(tag.getNode(), mode);
            ParsedQuery pq = parseQuery(exec, nodeStack, mode, 1);

            try {
                Object retObj = pq.evaluate2();
                if (pq.evaluate2() == null)
                    return false;
                if (retObj instanceof SalesforceResultSet &&
                        ((SalesforceResultSet) retObj).getRecordCount() == 0)
                    return false;
                return true;
            }
            catch (DataSourceException e) {
                return false;
            }
        }

        @Override
        public boolean evaluate(String exec, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            // mode is classified with no caller tag. Mode 2 goes to the macro evaluator, and
            // everything else is evaluated and its string form judged by SimpleEvaluator.
            int mode = 0;
            try {
                mode = getQueryMode(exec, null);
                exec = BaseTag.cleanQuery(exec, mode);

                DebugTrace.traceIf(mode == 2);

                if (mode == 2)
                    return MacroEvaluator.evaluateBoolean("=" + exec, null, this, nodeStack, Locale.getDefault(), macroState);

                ParsedQuery pq = parseQuery(exec, nodeStack, mode, 1);
                Object ret = pq.evaluate2();
                // A null result counts as false instead of being passed to SimpleEvaluator.
                if (ret == null)
                    return false;
                return SimpleEvaluator.evaluateBoolean(ret.toString(), null);
            } catch (DataSourceException e) {
                reportError(e, null, nodeStack);
                throw e;
            }
        }

        @Override
        public boolean isIf(IfTag node, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            if (log.isDebugEnabled()) {
                log.debug("isIf( " + node.safeToText() + ")");
            }

            // If tags share the same condition rules as case tags.
            return evaluateCondition(node, nodeStack, macroState);
        }

        @Override
        public boolean addSwitch(SwitchTag sw, DataSourceNode[] nodeStack) throws DataSourceException {
            if (log.isDebugEnabled()) {
                log.debug("addSwitch( " + sw.safeToText() + ")");
            }

            DebugTrace.trace();

            // The var is pushed before the checks below, so every addSwitch has an entry for
            // endSwitch to pop even when it returns false.
            String switchAs = sw.getAttribute("var");
            String switchSelect = sw.getNode();
            DebugTrace.traceIf(switchAs == null);
            DebugTrace.traceIf((switchAs != null) && (switchAs.length() == 0));
            DebugTrace.traceIf((switchAs != null) && (switchAs.length() > 0));

            switchVars.add(switchAs == null ? "" : switchAs);
            // A missing or empty var or body returns false without running a query.
            if ((switchAs == null) || (switchAs.length() == 0) || (switchSelect == null) || (switchSelect.length() == 0))
                return false;
            return defineQuery(sw, nodeStack);
        }

        @Override
        public boolean isCase(CaseTag caseTag, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            // Case tags use the same condition rules as if tags.
            return evaluateCondition(caseTag, nodeStack, macroState);
        }

        @Override
        public void endSwitch(EndSwitchTag node, DataSourceNode[] nodeStack) {
            // Pops the name pushed by the matching addSwitch. Removal from queries is by name, so
            // it drops whatever query currently holds that var.
            String switchVar = (String) switchVars.remove(switchVars.size() - 1);
            if ((switchVar == null) || (switchVar.length() == 0))
                return;
            salesforceDataSource.this.queries.remove(switchVar);
        }


        @Override
        public DataSourceIterator iterator(ForEachTag node, DataSourceNode[] nodeStack) throws DataSourceException {
            try {
                int mode = getQueryMode(node.getNode(), node);
                String select = BaseTag.cleanQuery(node.getNode(), mode);

                // The body must evaluate to a SalesforceResultSet, because the cast fails
                // otherwise. nativeEval 0 is passed, unlike the value handlers, which pass 1.
                ParsedQuery pq = parseQuery(select, nodeStack, mode, 0);
                queryResult = (SalesforceResultSet) pq.evaluate2();
                // The node keeps this iterator so resolveVariable and getForEachTags can find the
                // loop.
                this.iterator = new salesforceIterator(node, nodeStack, queryResult);
                return iterator;
            } catch (DataSourceException e) {
                reportError(e, node, nodeStack);
                throw e;
            }
        }

        @Override
        public DataSourceIterator getIterator() throws DataSourceException {
            return iterator;
        }

        @Override
        public void close() throws DataSourceException {
        }

        @Override
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodeStack, Locale loc) throws DataSourceException {
            // ChartDataImpl receives this node and calls back into it for the chart's values.
            ChartDataImpl cdi = new ChartDataImpl(this, tag, nodeStack, loc);
            return cdi.getData();
        }

        @Override
        public Object getCursor() throws DataSourceException {
            // The record for row nodes built by salesforceIterator, and null for nodes made
            // without one.
            return record;
        }

        @Override
        public Object[] getVariableValue(String varName, DataSourceNode[] nodeStack, Locale locale) throws DataSourceException {
            // Tries getEquationData first. It falls back to evaluating the name as a plain mode-1
            // variable when the result is empty or a single null, or when any exception is thrown.
            // Exceptions from the fallback itself propagate.
            try {
                Object[] results = getEquationData(varName, nodeStack, locale);
                // if really just a variable, will this return anything? Will returna 1-element array with value null
                if ((results.length == 1) && (results[0] == null))
                    results = new Object[]{parseQuery(varName, nodeStack, 1, 1).evaluate2()};
                else if (results.length == 0)
                    results = new Object[]{parseQuery(varName, nodeStack, 1, 1).evaluate2()};
                return results;
            } catch (Exception pe) {
                return new Object[]{parseQuery(varName, nodeStack, 1, 1).evaluate2()};
            }
        }

        @Override
        public Object[] getEquationData(String name, DataSourceNode[] nodeStack, Locale locale) throws DataSourceException {
            try {
                // Parsed with mode 0 and nativeEval 1.
                ParsedQuery pq = parseQuery(name, nodeStack, 0, 1);
                if ((pq == null) || (pq.toString().length() == 0))
                    return new String[0];

                // The type of the first param decides the path below.
                int type = ((VarResults) pq.getParams().get(0)).getType();

                //check for ${} variables
                if (!pq.getParams().isEmpty() && type == 1) {
                    Object[] one = {pq.evaluate2()};
                    if (one[0] instanceof SalesforceRecord)
                        return new Object[]{salesforceDataSource.this.returnfirstattribute((SalesforceRecord) one[0])};
                    else if (one[0] instanceof SalesforceResultSet)
                        return new Object[]{salesforceDataSource.this.returnfirstattribute(((SalesforceResultSet) one[0]).getRecord(0))};
                    else
                        return new Object[]{one[0]};
                }

                Object singleColumn = null;
                try {
                    singleColumn = pq.evaluate2();
                } catch (Exception ex) {
                    // Any failure is replaced by a DataSourceException naming the query text; the
                    // original cause is not kept.
                    throw new DataSourceException("Could not evaluate the query: " + pq.getText(), 1);
                }

                List returnResults = new ArrayList();

                // A null result is an error here, not an empty array.
                if (singleColumn == null)
                    throw new DataSourceException("Could not evaluate the query: " + pq.getText(), 1);

                // The result always holds exactly one element.
                if (singleColumn instanceof SalesforceRecord)
                    returnResults.add(salesforceDataSource.this.returnfirstattribute((SalesforceRecord) singleColumn));
                else if (singleColumn instanceof SalesforceResultSet)
                    returnResults.add(salesforceDataSource.this.returnfirstattribute(((SalesforceResultSet) singleColumn).getRecord(0)));
                else
                    returnResults.add(singleColumn);

                return returnResults.toArray();
            }
            catch (DataSourceException e) {
                throw e;
            }
        }

        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] nodeStack) {
            // Always null.
            return null;
        }

        // =====================================================================================
        // salesforce specfic methods
        // =====================================================================================

        private boolean defineQuery(BaseTag tag, DataSourceNode[] nodeStack) throws DataSourceException {
            // The old entry is removed first. If the body is empty or evaluation throws, no
            // earlier result stays under this name, and ${var} in the new body cannot resolve to
            // the previous query.
            if (queries.containsKey(tag.getAttribute("var"))) {
                queries.remove(tag.getAttribute("var"));
            }

            // An empty body counts as "no rows", and nothing is stored.
            if (tag.getNode().length() == 0)
                return true;

            int mode = getQueryMode(tag.getNode(), tag);
            String select = BaseTag.cleanQuery(tag.getNode(), mode);

            ParsedQuery pq = parseQuery(select, nodeStack, mode, 0);
            Object qresObj = pq.evaluate2();
            SalesforceResultSet qres = (SalesforceResultSet) qresObj;

            // Only the first record is kept, so ${var.Field} later reads Field from that first
            // record.
            salesforceQuery newQuery = new salesforceQuery(tag, qres.getRecord(0));

            queries.put(tag.getAttribute("var"), newQuery);
            // Returns true when the query found no records.
            if (qres.getRecordCount() == 0)
                return true;
            return false;
        }

        private boolean evaluateCondition(BaseTag tag, DataSourceNode[] nodeStack, IMacroState macroState) throws DataSourceException {
            try {
                try {
                    int mode = getQueryMode(tag.getNode(), tag);
                    // Mode 1 is folded into mode 0, so a condition that is a single ${var} goes
                    // through parseQuery and evaluate2 rather than the macro evaluator.
                    if (mode == 1)
                        mode = 0;

                    String strQuery = BaseTag.cleanQuery(tag.getNode(), mode);

                    if (mode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + strQuery, null, this, nodeStack, Locale.getDefault(), macroState);
                    else if (mode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + strQuery, null, this, nodeStack, Locale.getDefault(), macroState);

                    ParsedQuery pq = parseQuery(strQuery, nodeStack, mode, 1);
                    Object ret = pq.evaluate2();
                    // Null is false and a Boolean is taken as is.
                    if (ret == null)
                        return false;
                    if (ret instanceof Boolean)
                        return ((Boolean) ret).booleanValue();

                    // Without notEmpty="true", any other non-null value is true unless the first
                    // param has type 3. So the string "false" or "0" counts as true here.
                    if (!(tag.getAttribute("notEmpty").equals("true")))
                        return (((VarResults) pq.getParams().get(0)).getType() == 3 ? false : true);

                    // With notEmpty="true", the value must have non-empty text.
                    return (ret == null || (ret.toString().length() == 0) ? false : true);
                }
                catch (IllegalArgumentException e) {
                    // toText can itself throw TagException, in which case toString is used for the
                    // message.
                    String oot;
                    try {
                        oot = tag.toText();
                    }
                    catch (TagException e2) {
                        oot = tag.toString();
                    }
                    throw new DataSourceException("Error on tag: " + oot, oot, e, 1);
                }
            } catch (DataSourceException e) {
                // Errors of either kind are reported with tag and loop context before being
                // rethrown.
                reportError(e, tag, nodeStack);
                throw e;
            }
        }

        //Does variable substitution
        private ParsedQuery parseQuery(String sqlString, DataSourceNode[] nodeStack, int mode, int nativeEval) throws DataSourceException {
            // Scans the text left to right, resolving each ${...} immediately and replacing it
            // with the marker. For example, "a ${x} b ${y}" becomes "a ~^| b ~^|" with params [x,
            // y].
            List<VarResults> params = new LinkedList<VarResults>();

            boolean pvar = false;
            sqlString = sqlString.trim();

            // The select test runs on the trimmed original text through nodeStack[0], so the stack
            // must have at least one node.
            boolean isSelect = nodeStack[0].isSelect(sqlString, false);

            StringBuffer sb = new StringBuffer(sqlString);
            int start = 0;
            while (sb.indexOf("${", start) != -1) {
                pvar = true;
                start = sb.indexOf("${", start);
                // end is the first "}" after "${". An unterminated "${" stops the scan and that
                // text stays literal.
                int end = sb.toString().indexOf("}", start + 1);
                if (end == -1)
                    break;
                String queryString = sb.substring(start, end + 1);
                try {
                    VarResults vars = resolveVariable(nodeStack, mode, sqlString, queryString, nativeEval);
                    params.add(vars);

                    sb.delete(start, end + 1);
                    sb.insert(start, "~^|");
                    // The marker is three characters and contains no "${", so starting the next
                    // search one character in cannot match it again.
                    start++;
                } catch (DataSourceException e) {
                    throw e;
                }
            }

            // Used only for text without variables. Select text gets 4 for mode -1, 1 for mode 1
            // and 2 otherwise; non-select text always gets 1.
            int resultType = 0;
            if (isSelect) {
                switch (mode) {
                    case -1:
                        resultType = 4;
                        break;
                    case 0:
                        resultType = 2;
                        break;
                    case 1:
                        resultType = 1;
                        break;
                    default:
                        resultType = 2;
                }
            } else {
                resultType = 1;
            }

            String sqlPrepared = sb.toString();
            // With no variables, the whole text becomes the single param and the text becomes just
            // the marker, so evaluate2 takes its shortcut. "select Id from T" is then executed,
            // and "hello" is returned as "hello".
            if (!pvar) {
                params.add(new VarResults(resultType, sqlPrepared));
                sqlPrepared = "~^|";
            }

            return new ParsedQuery(sqlPrepared, params, nativeEval);
        }

        /**
         * Resolves one ${...} reference, looking in the own map, the stack providers' maps, the
         * queries map and then the enclosing loops, innermost first.
         */
        private VarResults resolveVariable(DataSourceNode[] nodeLevelStack, int mode, String query, String varString, int nativeEval) throws DataSourceException {
            String var = varString;
            // For "${row[1].Name}": vname is "row[1].Name", arrayIdx is 1, nextVar is "Name" and
            // sep is 3, so name becomes "row".
            String vname = varString.substring(2, varString.length() - 1); //Strip ${ }
            String nextVar = null;
            int sep = -1;
            int arrayIdx = -1;
            int indexOfPrev = vname.indexOf(".");
            int indexOfNext = vname.indexOf("[");
            int indexOfPostNext = vname.indexOf("]");

            // The text between "[" and "]" must be an integer, or parseInt throws
            // NumberFormatException.
            if (indexOfNext != -1)
                arrayIdx = Integer.parseInt(vname.substring(indexOfNext + 1, indexOfPostNext));

            // nextVar is everything after the first dot, so "${a.b.c}" asks the record for a
            // single attribute named "b.c".
            if (indexOfPrev != -1)
                nextVar = vname.substring(indexOfPrev + 1);

            // sep is whichever of "." or "[" comes first, so name is the text before either.
            if (indexOfPrev == -1) {
                if (indexOfNext != -1) {
                    sep = indexOfNext;
                }
            }
            else if (indexOfNext == -1) {
                sep = indexOfPrev;
            }
            else {
                if (indexOfPrev < indexOfNext) {
                    sep = indexOfPrev;
                }
                else {
                    sep = indexOfNext;
                }
            }

            String name = ((sep == -1) ? vname : vname.substring(0, sep)); // variable name minus ${}

            // =======================================================================
            // First, reduce ${var} references to direct native refs to vars in the map
            if (map.containsKey(name)) {
                if (sep != -1) {
                    throw new DataSourceException("the map var ${" + vname + "} may not use a [ or .", 8);
                }
                return new VarResults(1, map.get(name));
            }

            // Maps of other providers on the node stack are searched in stack order, and the first
            // match wins.
            for (int j = 0; j < nodeLevelStack.length; j++) {
                if (nodeLevelStack[j].getDataSourceProvider().getMap().containsKey(name)) {
                    if (sep != -1) {
                        throw new DataSourceException("the map var ${" + vname + "} may not use a [ or .", 8);
                    }
                    return new VarResults(1, nodeLevelStack[j].getDataSourceProvider().getMap().get(name));
                }
            }

            // Query variables read an attribute of the stored first record. nextVar is null when
            // the reference has no dot.
            if (salesforceDataSource.this.queries.containsKey(name)) {
                Object value = ((salesforceQuery) salesforceDataSource.this.queries.get(name)).result.getAttribute(nextVar);
                return new VarResults(1, value);
            }

            // Walks loop levels from the end of the stack toward the start. The node just before
            // level i must belong to this provider and supplies the iterator, and the first own
            // node at or after i supplies the current row.
            for (int i = nodeLevelStack.length - 1; i > 0; i--)
            {
                if (nodeLevelStack[i - 1].getDataSourceProvider() != getDataSourceProvider())
                    continue;
                salesforceIterator iter = null;
                for (int k = i - 1; k >= 0; k--) {
                    if (nodeLevelStack[k].getDataSourceProvider() == getDataSourceProvider()) {
                        iter = (salesforceIterator) nodeLevelStack[k].getIterator();
                        break;
                    }
                }
                if (iter == null)
                    continue;
                DataSourceNode currentNode = null;
                for (int k = i; k < nodeLevelStack.length; k++) {
                    if (nodeLevelStack[k].getDataSourceProvider() == getDataSourceProvider()) {
                        currentNode = nodeLevelStack[k];
                        break;
                    }
                }
                // if an iterator and reference this iterator
                // handle varStatus.index etc
                ForEachTag iTag = iter.getTag();
                // For varStatus="s", ${s.index} is the iterator's row index, ${s.count} is
                // 1-based, and ${s.first} and ${s.last} are Booleans. With begin 0 and step 2, the
                // second pass gives index 2 and count 2.
                if (iTag.getAttribute("varStatus").length() > 0) {
                    if (vname.equals(iTag.getAttribute("varStatus") + ".index"))
                        return new VarResults(1, new Long(iter.getIndex()));
                    if (vname.equals(iTag.getAttribute("varStatus") + ".count"))
                        return new VarResults(1, new Long(iter.getCount()));
                    if (vname.equals(iTag.getAttribute("varStatus") + ".first"))
                        return new VarResults(1, (iter.isFirst() ? Boolean.TRUE : Boolean.FALSE));
                    if (vname.equals(iTag.getAttribute("varStatus") + ".last"))
                        return new VarResults(1, (iter.isLast() ? Boolean.TRUE : Boolean.FALSE));
                }

                // A level is skipped when its var names a different variable. A loop without a var
                // answers only when it is the innermost level.
                if ((iTag.containsAttribute("var") && !iTag.getAttribute("var").equals(name)) ||
                        (!iTag.containsAttribute("var") && (i != nodeLevelStack.length - 1)))
                    continue;
                Object value = null;
                boolean process = false;
                // Without an index the current row's record is used. With [n], row n of the
                // current step group is used through getIndexedNode.
                if ((indexOfPrev == -1) && (arrayIdx == -1)) {
                    value = currentNode.getCursor();
                    process = true;
                }
                else if ((arrayIdx == -1) && (indexOfPrev != -1)) {
                    value = currentNode.getCursor();
                    process = true;
                }
                else if ((arrayIdx != -1) && (indexOfPrev == -1)) {
                    DataSourceNode indexedNode = getIndexedNode(nodeLevelStack, arrayIdx, iter, iTag);
                    value = (indexedNode == null ? null : indexedNode.getCursor());
                    process = true;
                }
                else if ((arrayIdx != -1) && (indexOfPrev != -1)) {
                    DataSourceNode indexedNode = getIndexedNode(nodeLevelStack, arrayIdx, iter, iTag);
                    value = (indexedNode == null ? null : indexedNode.getCursor());
                    process = true;
                }
                if (!process) {
                    if (currentNode == null)
                        return null;
                    continue;
                }

                // A missing row gives type 3 when the index is above 0, which makes a condition
                // false, and type 4 otherwise. For example, ${row[1]} past the last record gives
                // type 3.
                if (value == null)
                    return new VarResults(arrayIdx > 0 ? 3 : 4, null);

                Object retval = null;
                // A dotted reference must land on a SalesforceRecord; any other cursor type throws
                // DataSourceException.
                if (nextVar != null) {
                    if (value instanceof SalesforceRecord)
                        retval = ((SalesforceRecord) value).getAttribute(nextVar);
                    else
                        throw new DataSourceException("Unexpected data type!", 0);
                }
                else
                    retval = value;

                return new VarResults(1, retval);
            }

            // Reached when no map, query or loop level matched; the query text is attached.
            throw new DataSourceException("unknown variable ${" + vname + '}', query, 8);
        }

        @Override
        public DataSourceProvider getDataSourceProvider() {
            return salesforceDataSource.this;
        }

        /**
         * Walks a result set in groups of step rows. Each next fills nodes with one row node per
         * slot, and slots past the last record are null.
         */
        protected class salesforceIterator implements DataSourceIterator {
            private int index;
            private int count;
            private int total;
            private int step;
            private int end;
            private ForEachTag tag;
            private salesforceNode[] nodes;
            private boolean started;
            private SalesforceResultSet resultSet;

            public salesforceIterator(ForEachTag tag, DataSourceNode[] currentDataSourceNode, SalesforceResultSet queryResult) {
                // begin, step and end are parsed from the tag, so non-numeric values throw. end is
                // inclusive and defaults to Integer.MAX_VALUE.
                int begin = (tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0);
                this.step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                this.end = (tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);

                this.tag = tag;

                this.count = 0; // first item will be 1
                // Starting one step before begin makes the first next land on begin. With begin 0
                // and step 2, index goes -2, then 0, then 2.
                this.index = -step + begin;

                // Stored at construction; hasNext reads the count from the result set again
                // instead.
                this.total = queryResult.getRecordCount();
                this.started = true;
                this.resultSet = queryResult;
                this.nodes = new salesforceNode[step];
            }

            @Override
            public ForEachTag getTag() {
                return this.tag;
            }

            /**
             * Returns <tt>true</tt> if the iteration has more elements. (In other
             * words, returns <tt>true</tt> if <tt>next</tt> would return an element
             * rather than throwing an exception.)
             *
             * @return <tt>true</tt> if the iterator has more elements.
             */
            // returns true if there are more records to process
            @Override
            public boolean hasNext() {
                int recordCount = resultSet.getRecordCount();


                // True while the next group's start index is a valid row and not past end. With 5
                // records and step 2, index 2 gives 4 < 5, so true; index 4 gives 6 < 5, so false.
                return (this.index + step < recordCount) && (this.index + step <= end);
            }

            /**
             * Returns the next element in the iteration.
             *
             * @return the next element in the iteration.
             */
            // called to move to the next set of records to process, use getNode to access the record
            @Override
            public Object next() {
                // Does not check hasNext. Calling it past the end fills every slot with null.
                this.count++;
                this.index += step;

                for (int i = 0; i < this.step; i++) {
                    // if past end (e.g. step 5 and 2 records left), return null
                    if (resultSet.getRecordCount() - 1 < this.index + i) {
                        nodes[i] = null;
                    }
                    else {
                        // Each slot gets a fresh node whose cursor is one record.
                        nodes[i] = new salesforceNode(resultSet.getRecord(this.index + i));
                    }
                }
                // The first row of the group; the other rows are reached through getNode.
                return nodes[0];
            }

            @Override
            public DataSourceNode getNode(int index) throws NoSuchElementException {
                // step is parsed from the tag again, and the assertion limits index to 0 through
                // step-1.
                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                AssertException._assert(0 <= index && index < step);
                return nodes[index];
            }

            @Override
            public void remove() throws NoSuchElementException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            @Override
            public int getIndex() throws DataSourceException {
                // The row index of the group's first record, counted from begin, not the 1-based
                // count.
                return this.index;
            }

            @Override
            public int getCount() throws DataSourceException {
                return this.count;
            }

            @Override
            public boolean isFirst() throws DataSourceException {
                return (this.count == 1);
            }

            @Override
            public boolean isLast() throws DataSourceException {
                // Last means no further group would start, so with step 2 and 5 records the group
                // at index 4 is last.
                return !hasNext();
            }

            @Override
            public void close() throws DataSourceException {
            }

            @Override
            public Object getResultSet() throws DataSourceException {
                // Returns the current group's node array, not the underlying result set.
                return nodes;
            }
        }

    }

    /**
     * Represents the query for a specific query/switch tag
     */
    private static class salesforceQuery {
        /**
         * Only the first record is kept, which is all resolveVariable reads.
         */
        public SalesforceRecord result;
        public BaseTag tag;

        public salesforceQuery(BaseTag tag, SalesforceRecord qres) {
            this.tag = tag;
            this.result = qres;
        }
    }

    @Override
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // If no hook has been added then return...
        if(ApproveSelectHook.approveSelectMethod == null)
            return;
        // When a hook is installed, its return value replaces the tag's text, so the hook can
        // rewrite or deny the select before it runs. The result is cast to String.
        tag.setNode((String)ApproveSelectHook.approveSelect(tag.getNode(), this, tag));
    }

    /*
	 * Gets the first attribute of the record
	 */
    public Object returnfirstattribute(SalesforceRecord root) throws DataSourceException {
        // Uses position 0 of getAttributeNames, so which field counts as "first" follows that
        // order. Returns null when the record has no attributes.
        String[] attr = root.getAttributeNames();
        if (attr.length == 0)
            return null;
        return root.getAttribute(attr[0]);
    }

    // Attach the current tag, map, iterator tags and query tags to the exception
    private void reportError(DataSourceException e, BaseTag tag, DataSourceNode[] nodeStack) {
        // With a null stack no loop tags are collected.
        e.setProperties(tag, map, nodeStack == null ? null : getForEachTags(nodeStack), getQueryTags());
    }

    /**
     * Returns null rather than an empty array when no query holds a tag.
     */
    private QueryTag[] getQueryTags() {
        List list = new ArrayList();
        for (Iterator it = queries.values().iterator(); it.hasNext();) {
            salesforceQuery query = (salesforceQuery) it.next();
            if (query.tag != null)
                list.add(query.tag);
        }
        if (list.size() == 0)
            return null;
        return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
    }

    /**
     * Returns an empty array for a null stack but null when no loops are found. Each stack entry
     * is cast to salesforceNode.
     */
    private ForEachTag[] getForEachTags(DataSourceNode[] nodeStack) {
        if (nodeStack == null)
            return new ForEachTag[0];
        List list = new ArrayList();
        for (int i = 0; i < nodeStack.length; i++) {
            salesforceNode.salesforceIterator iter = ((salesforceNode) nodeStack[i]).iterator;
            if (iter != null && iter.getTag() != null)
                list.add(iter.getTag());
        }
        if (list.size() == 0)
            return null;
        return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
    }

    /**
     * Valid indexes are 0 through step-1 of the current group. With step 3, ${row[2]} is the third
     * row of the group, and ${row[3]} throws with code 5.
     */
    private DataSourceNode getIndexedNode(DataSourceNode[] nodeStack, int index, DataSourceIterator iter, ForEachTag tag) throws DataSourceException {
        int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
        if (index >= 0 && step > index)
            return iter.getNode(index);
        throw new DataSourceException("tag select has an illegal index of ${" + Integer.toString(index) + '[' + index + "]}", 5);
    }

    public void logout() {
        try {
            // ConnectionException is ignored, so logout failures are silent.
            connection.logout();
        } catch (ConnectionException e) {

        }
    }
}
