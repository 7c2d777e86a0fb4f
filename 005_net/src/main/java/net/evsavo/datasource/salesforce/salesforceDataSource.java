/*
 * Connects the report engine to Salesforce through the enterprise SOAP API, resolving ${...}
 * references and SOQL found in report tags. Tag methods on salesforceNode clean the tag text,
 * parseQuery swaps each ${...} for the marker ~^| and resolves it through parseVariable, and
 * ParsedQuery.evaluate splices the values back into SOQL with WHERE-aware quoting and runs it with
 * full queryMore paging. toValue and returnfirstattribute reduce records and results to single
 * scalars for output. Set variables, named queries, data sets and the switch var stack are shared
 * across all nodes of one source, while forEach loops run through salesforceIterator over a
 * myQueryResult cursor.
 */
package net.evsavo.datasource.salesforce;

import callback.ApproveSelectCallback;

import com.sforce.soap.enterprise.Connector;
import com.sforce.soap.enterprise.DescribeGlobalResult;
import com.sforce.soap.enterprise.DescribeSObjectResult;
import com.sforce.soap.enterprise.EnterpriseConnection;
import com.sforce.soap.enterprise.Field;
import com.sforce.soap.enterprise.QueryResult;
import com.sforce.soap.enterprise.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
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
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Implements the DataSourceProvider interface for a SalesForce DataSource.
 *
 */
public class salesforceDataSource implements DataSourceProvider {

    /**
     * Parameter mode exposed through setParamMode and getParamMode; it starts at 1.
     */
    private int paramMode = 1; // default value
    /**
     * Variables created by set tags in addSet or copied in by setMap; parseVariable checks this
     * map before any other source.
     */
    private Map variables = new HashMap();
    private Map cleared = new HashMap();
    /**
     * Stays null when the username and password constructor fails to connect, because that failure
     * is only printed.
     */
    public EnterpriseConnection connection;

    private static Logger LOG = Logger.getLogger(salesforceDataSource.class);

    /**
     * currently active queries, keyed by their var attribute.
     */
    private Map queries = new HashMap();
    /**
     * Named data sets from setDatasets, keyed by name; parseVariable reads their select text when
     * a ${name} is neither a variable nor a named query.
     */
    private Map datasets = new HashMap();

    /**
     * the root node of the data source.
     */
    public salesforceNode rootNode = new salesforceNode();

    /**
     * Read only in close(): when true, close() logs the connection out.
     */
    private boolean describeGlobal = true;

    /**
     * Logs in with the given credentials, sending the security token appended to the password, the
     * form the Salesforce login expects. A ConnectionException is printed and not rethrown, so
     * connection is left null.
     */
    public salesforceDataSource(String username, String Password, String token, boolean describeGlobal) {
        this.describeGlobal = describeGlobal;

        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        config.setPassword(Password + token);

        try {
            connection = Connector.newConnection(config);
        } catch (ConnectionException e) {
            e.printStackTrace();
        }


    }

    /**
     * Create a new salesforceDataSource from an existing connection
     * @param connection
     */
    public salesforceDataSource(EnterpriseConnection connection, boolean describeGlobal) {

        this.connection = connection;
        this.describeGlobal = describeGlobal;
    }

    /**
     * Create a new copy of the provided salesforceDataSource. Throws a DataSourceException
     * if the passed-in datasource is not a salesforceDataSource
     * @param dsProvider
     */
    public salesforceDataSource(DataSourceProvider dsProvider, boolean describeGlobal) throws DataSourceException {
        if (!(dsProvider instanceof salesforceDataSource))
            throw new DataSourceException("Cannot copy a data source which is not a salesforce data source!", DataSourceException.UNKNOWN);

        // Only the connection is taken from the other source; variables, queries and data sets
        // start empty. Both objects then hold the same EnterpriseConnection, so a logout through
        // either one ends the session for both.
        this.connection = ((salesforceDataSource)dsProvider).getConnection();
        this.describeGlobal = describeGlobal;

    }

    /**
     * A method to return the connection to this salesforce service so that other objects may utlize the connection
     * @return EnterpriseConnection - The connection to the Salesforce service
     */
    public EnterpriseConnection getConnection() {

        return connection;
    }

    /**
     * Runs a fixed Opportunity query and prints the first record reduced by toValue, that is its
     * first non-null non-id field. With no rows tst stays null and null is printed. Errors are
     * printed and swallowed.
     */
    public void testSamplequery() throws Exception {
        System.out.println("Querying for the 5 newest Contacts...");

        try {
            SObject tst = null;

            QueryResult qr =
                    connection.query("SELECT Amount, CloseDate " +
                            " FROM Opportunity where AccountID != NULL ORDER BY CloseDate");


            if (qr.getSize() != 0) {
                tst = qr.getRecords()[0];
            }
            System.out.println("sample query");

            System.out.println(toValue(tst, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Prints the name of every SObject type the org reports through describeGlobal; a
     * ConnectionException is printed.
     */
    public void describeGlobalSample() {
        try {

            DescribeGlobalResult dgr = connection.describeGlobal();


            System.out.println("\nDescribe Global Results:\n");

            for (int ctr = 0; ctr < dgr.getSobjects().length; ctr++) {

                System.out.println(dgr.getSobjects()[ctr].getName());
            }
        } catch (ConnectionException ce) {
            ce.printStackTrace();
        }
    }

    public DataSourceNode getRootNode() {
        return rootNode;
    }

    public void setParamMode(int paramMode) {
        this.paramMode = paramMode;
    }

    public int getParamMode() {
        return paramMode;
    }

    /**
     * With describeGlobal false the connection stays open after close.
     */
    public void close() {
        if (describeGlobal)
            this.logout();
    }


    public Map getMap() {
        return variables;
    }

    /**
     * Uses 3 as the default mode for StringUtil.classifyQuery; salesforceNode.getQueryMode passes
     * 2, and calls made inside salesforceNode resolve to that version.
     */
    public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
        return StringUtil.classifyQuery(3, query, tag);
    }

    /**
     * Checks the attributes against the shared DataSourceTags table first, then two rules the
     * table cannot express: an out tag may use wrap only with type BITMAP, and a chart tag needs a
     * loaded ChartProvider, which then validates the tag itself.
     */
    public void validateTag(BaseTag tag) throws TagException {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        // raise an error if an attribute we understand is there for the wrong tag.
        if ((tag instanceof OutTag)) {
            OutTag out = (OutTag) tag;
            if (out.containsAttribute("wrap") && !out.getAttribute("type").equals("BITMAP"))
                throw new TagException(TagException.WRONG_ATTRIBUTES, "Wrap can only be used with type='BITMAP'", tag);
        }

        // throw/rethrow any exceptions from the chart tag
        if (tag instanceof ChartTag) {
            ChartProvider cr = ProcessReport.getChartProvider();
            if (cr == null)
                throw new TagException(28, "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            cr.validateTag((ChartTag) tag); // throws TagExceptions on error
        }
    }

    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // nothing to do if no approval callback is registered.
        if (ApproveSelectCallback.approveMethod == null)
            return;

        // The callback's result replaces the tag's node text, so a registered callback can rewrite
        // or swap the query before it runs; its result is cast to String.
        tag.setNode((String) ApproveSelectCallback.approveSelect(tag.getNode(), this, tag));
    }

    public void setMap(Map map) {
        // The debug line lists each entry as key=value joined by ", " with the trailing separator
        // cut, so {a=1, b=2} logs as setMap( a=1, b=2 ).
        if (LOG.isDebugEnabled()) {
            StringBuffer debug = new StringBuffer("setMap( ");
            for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry o = (Map.Entry) iterator.next();
                debug.append(o.getKey()).append("=").append(o.getValue()).append(", ");
            }
            if (debug.toString().endsWith(", "))
                debug.delete(debug.length() - 2,  debug.length());
            debug.append(" )");
            LOG.debug(debug.toString());
        }
        // Replaces rather than merges: variables set earlier by set tags are dropped before the
        // new map is copied in.
        variables.clear();
        /* put all the values accross. */
        variables.putAll(map);
    }

    /**
     * Specify current datasets (w/ names) for this iteration.
     * The array holds salesforceDataset objects.
     *
     * @param data the array of data sets
     */
    public void setDatasets(Object[] data) {
        // The map is cleared even when data is null, so setDatasets(null) removes all data sets.
        if (datasets == null)
            datasets = new HashMap();
        else
            datasets.clear();
        if (data == null)
            return;

        // Every element must be a salesforceDataset or the cast fails; a later data set with the
        // same name overwrites an earlier one.
        for (int ctr = 0; ctr < data.length; ctr++)
            datasets.put(((salesforceDataset) data[ctr]).getName(), data[ctr]);
    }

    /**
     * Returns list of tag attributes for this datasource.
     *
     * @return list of tag attributes.
     */
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Returns the query mode of the expression, defaulting to mode 2.
     *
     * @param query the expression to parse
     */
    public static int getActualQueryMode(String query, BaseTag tag) {
        return StringUtil.classifyQuery(2, query, tag);
    }

    private void reportError(DataSourceException dsex, BaseTag tag, DataSourceNode[] nodes) {
        // Attaches context to the exception before the caller rethrows it: the tag, the current
        // variables, the forEach tags of the node chain (null when nodes is null) and the tags of
        // the stored queries.
        dsex.setProperties(tag, variables, (nodes == null) ? null : collectForEachTags(nodes), collectQueries());
    }

    private QueryTag[] collectQueries() {
        // Collects the tag of each stored salesforceQuery; returns null, not an empty array, when
        // there are none.
        List forEachTags = new ArrayList();
        for (Iterator it = queries.values().iterator(); it.hasNext();) {
            salesforceQuery query = (salesforceQuery) it.next();
            if (query.tag != null)
                forEachTags.add(query.tag);
        }
        if (forEachTags.size() == 0)
            return null;
        return (QueryTag[]) forEachTags.toArray(new QueryTag[forEachTags.size()]);
    }

    private ForEachTag[] collectForEachTags(DataSourceNode[] nodes) {
        // A null chain gives an empty array, while a chain with no running iterators gives null,
        // so callers must accept both. Every element must be a salesforceNode.
        if (nodes == null)
            return new ForEachTag[0];

        List forEachTags = new ArrayList();
        for (int ctr = 0; ctr < nodes.length; ctr++) {

            salesforceNode salesforceNode = (salesforceNode) nodes[ctr];
            salesforceDataSource.salesforceNode.salesforceIterator it = salesforceNode.iterator;
            if (it != null) {
                if (it.getTag() != null)
                    forEachTags.add(it.getTag());
            }
        }
        if (forEachTags.size() == 0)
            return null;
        return (ForEachTag[]) forEachTags.toArray(new ForEachTag[forEachTags.size()]);
    }

    public void logout() {

        try {
            // A ConnectionException from logout is caught and ignored.
            connection.logout();

        } catch (ConnectionException e) {

        }
    }


    private DataSourceNode selectNode(DataSourceNode[] nodes, int index, DataSourceIterator it, ForEachTag tag) throws DataSourceException {

        // Picks a row from the iterator's current group, which holds step rows (step attribute,
        // default 1). So an index is valid only from 0 to step - 1: with step 3, index 2 returns
        // the third row of the group, while index 3 throws ILLEGAL_VAR.
        int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
        int begin = 5;

        if (0 <= index && step > index)
            return it.getNode(index);

        throw new DataSourceException("tag select has an illegal index of ${" + Integer.toString(index) + '[' + index + "]}", DataSourceException.ILLEGAL_VAR);
    }


    /**
     * To eliminate ambiguities in our expressions, the first attribute (except id) in the object is
     * returned if it's not null.
     * <p/>
     *
     * @param value
     * @return value of out and evaluate
     * @throws DataSourceException
     */
    public Object returnfirstattribute(SObject value) throws DataSourceException {
        // Only generated enterprise SObject classes are described; an object of any other class
        // yields its toString.
        String objectName = value.getClass().getName();
        int index = objectName.indexOf("com.sforce.soap.enterprise.sobject.");
        if (index == -1)
            return value.toString();
        // 35 is the length of the package prefix, leaving the simple type name:
        // com.sforce.soap.enterprise.sobject.Account becomes Account, the name describeSObject
        // needs.
        String newObjectName = new String(objectName.substring(index + 35));

        try{
            // Each call asks the server to describe the type, so reducing many records costs one
            // describe call per record.
            DescribeSObjectResult describeResult = connection.describeSObject(newObjectName);
            Field[] fields = describeResult.getFields();
            // starts at 1, the first field is the id
            for (int i = 1; i < fields.length; i++) {

                String attr = fields[i].getName();

                // Getters are looked up with getDeclaredMethod on the record's own class, named
                // get plus the field name exactly as describe returns it. A field with no matching
                // getter, or a getter that throws, is skipped.
                Class obj = value.getClass();
                try {
                    Method m = obj.getDeclaredMethod("get" + attr, (Class[]) null);

                    Object result = null;
                    try {
                        result = m.invoke(value, (Object[]) null);
                        // The first non-null field wins. Numbers, strings, booleans and byte
                        // arrays are returned as they are, Joda date-times and GregorianCalendar
                        // become java.util.Date, and anything else becomes its string.
                        if (result != null) {
                            if (result instanceof Number)
                                return result;
                            if (result instanceof String)
                                return result;
                            if (result instanceof org.joda.time.LocalDateTime) {
                                return ((LocalDateTime) result).toDateTime().toDate();
                            }
                            if (result instanceof DateTime) {
                                DateTime now = (DateTime) result;
                                return now.toDate();

                            }
                            if (result instanceof Boolean)
                                return result;
                            if (result instanceof GregorianCalendar) {
                                GregorianCalendar gcval = ((GregorianCalendar) result);
                                int year = gcval.get(Calendar.YEAR);
                                int month = gcval.get(Calendar.MONTH);
                                int day = gcval.get(Calendar.DAY_OF_MONTH);
                                int hours = gcval.get(Calendar.HOUR_OF_DAY);
                                int minutes = gcval.get(Calendar.MINUTE);
                                int seconds = gcval.get(Calendar.SECOND);
                                int milliseconds = gcval.get(Calendar.MILLISECOND);
                                return gcval.getTime();
                            }
                            if (result instanceof byte[])
                                return result;

                            return result.toString();

                        }
                    } catch (Exception ex) {
                        continue;
                    }
                } catch (Exception ex) {
                    continue;
                }


            }

            // When every non-id field is null or unreadable, the record's Id is the result.
            return value.getId();
        } catch (ConnectionException ce) {
            // A failed describe is reported as an unknown variable that names the type.
            throw new DataSourceException("unknow SObject Name" + newObjectName, DataSourceException.UNKNOWN_VAR);
        }
    }

    /**
     * Get the SObject's value in a process
     *
     * @param value
     * @param eval
     * @return
     */
    private Object toValue(Object value, String eval) {
        // Reduces a raw result to one scalar for output or for splicing into SOQL. Strings, Longs
        // and Integers come back as new equal objects, and Dates pass through. A single record, a
        // query result or a record array is reduced through returnfirstattribute on its first
        // record. When that throws, control falls through to the later checks and ends at
        // toString.
        if (value == null)
            return null;
        if (value instanceof String)
            return new String(((String) value));
        if (value instanceof Long)
            return new Long(((Number) value).longValue());

        if (value instanceof SObject)
            try {
                return returnfirstattribute((SObject) value);
            } catch (DataSourceException e) {
                /* continue */
            }

        if (value instanceof QueryResult) {

            // An empty result maps to null. A result with a size but no records, as a SOQL count()
            // query returns, maps to that size: SELECT count() FROM Account over 12 accounts
            // yields Integer 12.
            if (((QueryResult) value).getSize() == 0)
                return null;
            // no records, return the count
            if (((QueryResult) value).getRecords().length == 0)
                return new Integer(((QueryResult) value).getSize());

            SObject record = ((QueryResult) value).getRecords()[0];
            try {
                return returnfirstattribute(record);
            } catch (DataSourceException e) {
            /* continue */
            }
        }
        // Record arrays come from ParsedQuery.evaluate and VarResults.getValue; only the first
        // record is reduced.
        if (value instanceof SObject[]) {
            if (((SObject[]) value).length == 0)
                return new Integer(((QueryResult) value).getSize());

            try {
                return returnfirstattribute(((SObject[]) value)[0]);
            } catch (DataSourceException e) {
            /* continue */
            }
        }
        if (value instanceof Integer)
            return new Integer(((Number) value).intValue());
        if (value instanceof Date)

            return value;
        return value.toString();
    }


    /**
     * Cursor over the records of one forEach query. The current row is records[position + offset],
     * where offset is set once to the begin attribute and position grows by one on each advance.
     * So with begin 2 the first current() is records[2]. size() counts all records, including
     * those before the offset.
     */
    protected class myQueryResult {
        public SObject[] records;
        private int position = 0, offset = 0;

        public SObject current() {
            // Past the last record current() returns null instead of failing, which next() relies
            // on to fill a short last group with nulls.
            if (position + offset >= records.length) return null;
            return records[position + offset];
        }

        public void advance() {
            position++;
        }

        public myQueryResult(SObject[] object) {
            this.records = object;
            position = 0;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }

        public int size() {
            if (records != null) return records.length;
            else return 0;
        }

        public boolean hasNext() {

            // A null array, as a forEach query that matched no rows produces, counts as exhausted.
            if (records == null) return false;
            if (position + offset >= records.length) return false;
            return true;
        }


    }


    /**
     * Query text in which each ${...} has been replaced by the marker ~^|, with parts holding one
     * VarResults per marker in the same order. The text may also be the marker alone, standing for
     * its single part.
     */
    protected class ParsedQuery {
        public String text;

        /**
         * parts are the VarResults for the variables of the query.
         */
        public List parts;
        private int mode;

        public ParsedQuery(String query, List parts, int actualMode) {
            this.text = query;
            this.parts = parts;
            this.mode = actualMode;
        }
        /**
         * Return this Query's value.
         *
         * @return the value.
         * @throws net.evsavo.env.DataSourceException
         */

        public Object evaluate() throws DataSourceException {

            // Markers are consumed left to right, each taking the next part, so the counts of
            // markers and parts must match or the iterator runs out.
            StringBuffer ss = new StringBuffer(text);
            Iterator it = parts.iterator();

            // When the text is only the marker there is nothing to splice: the single part's value
            // is returned directly, and for a select string VarResults.getValue runs the query
            // itself.
            if (text.equals("~^|")) {
                int found = 0;
                Object v2 = null;
                StringBuffer ss1 = new StringBuffer(text);

                found = 0;
                int index = 0;
                if ((index = ss1.indexOf("~^|")) != -1) {
                    v2 = ((VarResults) parts.get(found));
                    
                    return ((VarResults) v2).getValue();

                }
            }

            // Each pass deletes the leftmost remaining marker and inserts the value at its
            // position.
            for (int index = ss.indexOf("~^|"); index != -1; index = ss.indexOf("~^|")) {

                ss = ss.delete(index, index + "~^|".length());

                Object v2 = ((VarResults) it.next()).getValue();

                // Records are inserted as their first attribute, reduced by toValue, with no
                // quoting.
                if (v2 instanceof SObject)
                    ss.insert(index, toValue(v2, text).toString());
                else {

                    Object tv = toValue(v2, text);
                    String vstr = tv.toString();
                    // determine first occurrence of " WHERE " substring if
                    // present
                    int whereIndex = ss.toString().toLowerCase()
                            .indexOf(" where ");
                    if (whereIndex == -1)
                        whereIndex = Integer.MAX_VALUE;
                    // parameters inside the WHERE clause that are not already quoted:
                    // booleans, numbers and dates go in as they are, anything else is quoted
                    if (index >= whereIndex

                            && (ss.charAt(index - 1) != '\''

                            || ss.charAt(index) != '\''))
                    {
                        // Inside the WHERE clause a marker counts as unquoted unless a quote is on
                        // both sides: ss.charAt(index - 1) is the character before it and, after
                        // the deletion, ss.charAt(index) the one after it. The value is then
                        // tested in order, as true or false, an int, a double, a Date and a full
                        // timestamp string; the first match is inserted bare.
                        if (vstr.equals("true") || vstr.equals("false")) {
                            ss.insert(index, vstr);
                            continue;
                        }

                        try {
                            // Integer.parseInt and Double.parseDouble serve only as tests, and a
                            // failure moves on to the next test: 42 and 3.5 go in bare, while
                            // 42abc falls through to quoting.
                            int i = Integer.parseInt(vstr);
                            ss.insert(index, vstr);
                            continue;
                        } catch (Exception e) {
                        }

                        try {
                            double i = Double.parseDouble(vstr);
                            ss.insert(index, vstr);
                            continue;
                        } catch (Exception e) {
                        }

                        try {

                            // df only checks whether a string already is a full timestamp with
                            // milliseconds and zone offset. The parse must consume the whole
                            // string, so trailing text fails the test.
                            SimpleDateFormat df = new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            if (tv instanceof Date) {
                                // Date objects are written in UTC with a literal trailing Z, the
                                // form SOQL accepts for dateTime values.
                                SimpleDateFormat uf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                uf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                ss.insert(index, uf.format((Date) tv));
                                continue;
                            }
                            ParsePosition parsePos = new ParsePosition(0);
                            if (df.parse(vstr, parsePos) != null && parsePos.getIndex() == vstr.length()) {
                                ss.insert(index, vstr);
                                continue;
                            }
                        } catch (Exception e) {
                        }

                        // Anything else becomes a quoted literal, with backslashes doubled first
                        // and single quotes escaped afterwards so the added escapes are not
                        // escaped again: O'Neil becomes 'O\'Neil'.
                        ss.insert(index, "'" + vstr.replace("\\", "\\\\").replace("'", "\\'") + "'");

                    }
                    // already quoted inside the WHERE clause: escape the value
                    else if (index >= whereIndex) {
                        // The template already supplied the quotes, so only the escaping is
                        // applied: Name = '~^|' with O'Neil gives Name = 'O\'Neil'.
                        ss.insert(index, vstr.replace("\\", "\\\\").replace("'", "\\'"));
                    }
                    // parameters before the WHERE clause go in as they are
                    else {
                        // Before the WHERE clause (select list, FROM target, or a query without
                        // WHERE) the value is inserted raw, as field and object names must be.
                        ss.insert(index, vstr);
                    }
                }
            }
            QueryResult query;
            try {
                // The spliced text is sent as one SOQL query. No rows gives null, and rows counted
                // but not returned, as with count(), give the count as an Integer.
                query = connection.query(ss.toString());

                if (query.getSize() == 0)
                    return null;

                SObject[] records = query.getRecords();

                if (records.length == 0)
                    return new Integer(query.getSize());

                boolean hasNextQueryResult = false;

                // fetch the remaining batches
                while (!hasNextQueryResult) {
                    // queryMore is called with the locator until isDone, appending each batch, so
                    // the caller gets every record as one SObject[] rather than only the first
                    // batch.
                    if (!query.isDone()) {
                        query = connection.queryMore(query.getQueryLocator());

                        records = (SObject[]) ArrayUtils.addAll(records, query.getRecords());
                    }

                    else
                        hasNextQueryResult = true;
                }

                return records;
            } catch (ConnectionException ce) {
                // The message carries the marker text, not the spliced query that was sent to the
                // server.
                throw new DataSourceException("Could not evaluate the query: " + text, DataSourceException.INVALID_SELECT);
            }


        }

        /**
         * Returns the parsed parts of this query.
         *
         * @return list.
         */

        public List getParts() {
            return (parts);
        }

        public String getText() {
            return text;
        }

    }


    /**
     * One position in a report's node chain. The root node has no cursor, while each row produced
     * by a forEach is a new node wrapping that SObject as its cursor. A node that starts a forEach
     * keeps the iterator and query result, and parseVariable reads them back through the node
     * before the row's node in the chain.
     */
    public class salesforceNode implements DataSourceNode {


        /**
         * Set by iterator(ForEachTag) and read by parseVariable and collectForEachTags; null until
         * a forEach runs on this node.
         */
        salesforceIterator iterator;

        private myQueryResult queryResult = null;


        private SObject cursorObject;

        /**
         * Stack of switch var names: addSwitch pushes (an empty string for none) and endSwitch
         * pops, so switch and end-switch calls must be balanced and properly nested.
         */
        List switchVars = new ArrayList();


        public salesforceNode(salesforceDataSource dsb) {
            queryResult = null;

        }

        public salesforceNode() {
        }

        public salesforceNode(SObject obj) {
            this.cursorObject = obj;
        }


        public boolean isQuery(String node) {
            return false;
        }

        public void addSet(SetTag tag, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException {
            try {


                // The mode comes from this node's classifier with default 2, and the query text is
                // cleaned for that mode before use.
                int mode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), mode);
                // a variable that is not set yet cannot reference itself
                if (!variables.containsKey(tag.getAttribute("var"))) {
                    // With var total not yet set, a query containing ${total} is rejected; once
                    // total exists, a set may read its old value, for example to accumulate.
                    String s = VAR_PREFIX_VAR + tag.getAttribute("var") + '}';
                    if (query.indexOf(s) != -1)
                        throw new DataSourceException("You cannot use " + s + " when creating the variable " + s, DataSourceException.ILLEGAL_VAR);
                }

                // An empty query removes the variable instead of storing an empty value.
                if (query.length() > 0) {


                    Object value = null;
                    // Mode 0 parses the query and runs it with markers spliced in. Mode 2 hands
                    // the text to the macro evaluator as a formula prefixed with =. Any other mode
                    // wraps the text in a VarResults, whose getValue runs it when it is a select
                    // and otherwise keeps the string.
                    switch (mode) {
                        case 0:
                            value = parseQuery(query, nodes, mode, 1);
                            if (value != null) {
                                value = ((ParsedQuery) value).evaluate();

                            }
                            break;

                        case 2:
                            value = MacroEvaluator.evaluate(macroState, "=" + query, null, this, nodes, Locale.getDefault());
                            break;

                        default:
                            VarResults vr = new VarResults(mode, query);
                            value = vr.getValue();
                            break;
                    }
                    if (variables.containsKey(tag.getAttribute("var")))
                        variables.remove(tag.getAttribute("var"));

                    variables.put(tag.getAttribute("var"), value);
                } else
                    variables.remove(tag.getAttribute("var"));
            } catch (DataSourceException dsex) {
                throw dsex;
            }
        }

        public boolean isSelect(String node, boolean ignoreTrailingValue) {
            return StringUtil.isSelectStatement(node);
        }

        public int getQueryMode(String expression, BaseTag forEachTag) throws DataSourceException {
            return StringUtil.classifyQuery(2, expression, forEachTag);
        }

        public boolean addQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (LOG.isDebugEnabled())
                LOG.debug("addQuery( " + tag.safeToText() + ")");
            // evaluateQueryTag runs the query once and registers it under its var.
            return evaluateQueryTag(tag, nodes);
        }

        public InputStream getBitmap(OutTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            try {

                if (LOG.isDebugEnabled())
                    LOG.debug("getBitmap( " + tag.safeToText() + ")");
                // Mode 2 must produce an InputStream from the macro. Mode 1 may only be a single
                // ${var}, checked by the text starting with ${ and ending with }. Otherwise the
                // query is evaluated, and only a byte[] result becomes a stream; any other value
                // gives null.
                int actualMode = getQueryMode(tag.getNode(), tag);
                String query = BaseTag.cleanQuery(tag.getNode(), actualMode);


                Object value = null;
                if (actualMode == 2) {
                    // The macro evaluator receives nodes[0] here, whereas the other methods pass
                    // this node.
                    value = MacroEvaluator.evaluate(macroState, "=" + query, null, nodes[0], nodes, EvsavoReports.getDefaultLocale());
                    if (!(value instanceof InputStream))
                        throw new DataSourceException("Out tag with query " + query + " must return an InputStream.", DataSourceException.INVALID_SELECT);
                    return (InputStream) value;
                } else if (actualMode == 1 && (!query.startsWith(VAR_PREFIX_VAR) || !query.endsWith("}")))
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", DataSourceException.INVALID_SELECT);

                value = parseQuery(query, nodes, actualMode, 1).evaluate();
                if ((value instanceof byte[]))
                    return new ByteArrayInputStream((byte[]) value);
                return null;
            } catch (DataSourceException dsex) {
                // Any failure is annotated with the tag and node chain before it is rethrown.
                reportError(dsex, tag, nodes);
                throw dsex;
            }
        }

        public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return getValue(tag, nodes);
        }

        /**
         * The locale and script state play no part in the import: same text as getImport(tag, nodes).
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes, Locale locale, IMacroState macroState) throws DataSourceException {
            return getImport(tag, nodes);
        }

        public String getLink(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return getValue(tag, nodes);
        }

        public String getValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // Runs the parsed query and returns its value as text, with a null result giving null;
            // getImport and getLink share this path.
            int mode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), mode);
            try {
                Object object = parseQuery(query, nodes, mode, 1).evaluate();


                return (object == null || object == "") ? null : object.toString();
            } catch (DataSourceException dsex) {
                throw dsex;
            }
        }


        public Object getOut(OutTag tag, DataSourceNode[] nodes, Locale loc, IMacroState macroState) throws DataSourceException {


            Object v = null;

            int mode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), mode);
            // The query is parsed before the mode is checked. So in mode 2 the variable lookups of
            // parseQuery still run, including any named queries they execute, before the macro
            // evaluator takes over.
            ParsedQuery pquery = parseQuery(query, nodes, mode, 1);
            if (mode == 2)
                return MacroEvaluator.evaluate(macroState, "=" + query, null, this, nodes, loc);

            // Other modes reduce the result with toValue, so a select yields the first non-id
            // field of its first record.
            v = toValue(pquery.evaluate(), query);


            // Type NUMBER converts the text, first as an int and then as a double: 12 gives
            // Integer 12, 12.5 gives Double 12.5, and abc gives a DataSourceException. A null
            // value skips the conversion.
            if (tag.getAttribute("type").equals("NUMBER") && v != null) {

                try {
                    return new Integer(Integer.parseInt(v.toString()));
                } catch (NumberFormatException ex) {
                    try {
                        return new Double(Double.parseDouble(v.toString()));
                    } catch (NumberFormatException ex2) {
                        throw new DataSourceException(v.toString() + " can not be parsed into a number ", ex2, DataSourceException.UNKNOWN);
                    }
                }
            }
            return v;
        }


        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] nodes, IMacroState macroState)
                throws DataSourceException {
            int mode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), mode);
            ParsedQuery pquery = parseQuery(query, nodes, mode, 1);

            Object v = null;
            if (mode == 2) {
                Object val = MacroEvaluator.evaluate("=" + query, null, macroState);
                v = (val == null) ? null : val.toString();
            } else {
                v = pquery.evaluate();

            }
            try {
                // Null becomes an empty stream. The UnsupportedEncodingException branch only
                // satisfies getBytes' checked exception, as Java always supports UTF-8.
                return new InputDataContainer(new ByteArrayInputStream((v == null ? "" : v.toString()).getBytes("utf-8")), "utf-8");
            } catch (UnsupportedEncodingException e) {
                throw new DataSourceException("tag: " + tag.safeToText(), e, DataSourceException.UNKNOWN);
            }
        }

        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            int mode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), mode);
            // The node exists when the query evaluates to non-null. The query is evaluated twice
            // and only the second result is checked, and a DataSourceException counts as not
            // existing rather than as an error.
            ParsedQuery pquery = parseQuery(query, nodes, mode, 1);

            try {
                Object o = pquery.evaluate();
                Object o2 = pquery.evaluate();
                if (o2 != null) {
                    return true;
                }
            } catch (DataSourceException dsex) {
                /* Not an error here. */
            }
            return false;
        }

        public boolean evaluate(String node, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            try {
                // Boolean test of raw node text. Mode 2 uses the macro evaluator; otherwise a null
                // value is false, and any other value's string is judged by
                // SimpleEvaluator.evaluateBoolean.
                int mode = getQueryMode(node, null);
                String query = BaseTag.cleanQuery(node, mode);
                Checks.traceBranch(mode == 2);
                if (mode == 2)
                    return MacroEvaluator.evaluateBoolean("=" + query, null, this, nodes, Locale.getDefault(), macroState);

                Object value = parseQuery(query, nodes, mode, 1).evaluate();
                if (value == null)
                    return false;
                return SimpleEvaluator.evaluateBoolean(value.toString(), null);
            } catch (DataSourceException dsex) {
                reportError(dsex, null, nodes);
                throw dsex;
            }
        }

        public boolean isIf(IfTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            if (LOG.isDebugEnabled())
                LOG.debug("isIf( " + tag.safeToText() + ")");
            return evaluateTagCondition(tag, nodes, macroState);
        }

        public boolean addSwitch(SwitchTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (LOG.isDebugEnabled())
                LOG.debug("addSwitch( " + tag.safeToText() + ")");
            Checks.trace();
            String var = tag.getAttribute("var");
            String query = tag.getNode();

            Checks.traceBranch(var == null);
            Checks.traceBranch((var != null && var.length() == 0));
            Checks.traceBranch((var != null && var.length() > 0));
            // save 'null' (actually "") in var stack so we can pop it
            switchVars.add(var == null ? "" : var); // will need to pop at </switch>

            // Without a var or a query the switch evaluates nothing and returns false; otherwise
            // it runs and registers its query like a query tag.
            if (var == null || var.length() == 0 || query == null || query.length() == 0)
                return false; // no var, no question
            return evaluateQueryTag(tag, nodes);
        }

        public boolean isCase(CaseTag tag, DataSourceNode[] nodes, IMacroState macroState)
                throws DataSourceException {
            return evaluateTagCondition(tag, nodes, macroState);
        }

        public void endSwitch(EndSwitchTag tag, DataSourceNode[] nodes) {
            // Pops the var pushed by the matching addSwitch; a call without one throws from
            // remove(-1). A real var also loses its stored query, so ${var} no longer resolves
            // through queries after the switch.
            String var = (String) switchVars.remove(switchVars.size() - 1);
            if (var == null || var.length() == 0)
                return;

            // forget the query of this switch var
            queries.remove(var);
        }

        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {

            try {
                {
                    // Each call replaces this node's iterator and query result, so a node drives
                    // one forEach at a time.
                    int mode = getQueryMode(tag.getNode(), tag);

                    String ss = BaseTag.cleanQuery(tag.getNode(), mode);
                    // A select with rows yields an SObject[] through both the spliced path and
                    // VarResults.getValue. A query with no rows evaluates to null and gives an
                    // iterator that returns nothing.
                    Object value = (SObject[]) parseQuery(ss, nodes, mode, 0).evaluate();
                    queryResult = new myQueryResult((SObject[]) value);
                    iterator = new salesforceIterator(tag, nodes, queryResult);

                }
            } catch (DataSourceException dsex) {
                reportError(dsex, tag, nodes);
                throw dsex;
            }
            return iterator;

        }

        public DataSourceIterator getIterator() throws DataSourceException {

            return iterator;
        }

        public void close() throws DataSourceException {
        }

        public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale loc) throws DataSourceException {
            return new ChartDataImpl(this, tag, nodes, loc).getData();
        }

        public Object getCursor() throws DataSourceException {
            return cursorObject;
        }

        /**
         * Prefers getEquationData. When that yields nothing or a single null, or throws, the node
         * is parsed again in mode 1 and reduced with toValue, and only a failure in that fallback
         * reaches the caller.
         */
        public Object[] getVariableValue(String node, DataSourceNode[] nodes, Locale loc) throws DataSourceException {
            // Wrapped in a try/catch so that it always returns a value.

            try {
                Object[] ret = getEquationData(node, nodes, loc);
                if (((ret.length == 1 && ret[0] == null) || ret.length == 0))
                    ret = new Object[]{toValue(parseQuery(node, nodes, 1, 1).evaluate(), node)};
                return ret;
            } catch (Exception e) {
                return new Object[]{toValue(parseQuery(node, nodes, 1, 1).evaluate(), node)};
            }

        }

        public Object[] getEquationData(String node, DataSourceNode[] nodes, Locale loc) throws DataSourceException {
            try {
                {
                    // Parses in mode 0 and branches on the kind of the first part.
                    ParsedQuery pquery = parseQuery(node, nodes, 0, 1);
                    if (pquery == null || pquery.toString().length() == 0)
                        return new String[0];
                    int k = ((VarResults) pquery.getParts().get(0)).getKind();


                    // A kind other than 1 (query text or an empty result) must evaluate to
                    // non-null, or INVALID_SELECT is raised, also when evaluation itself failed.
                    // Kind 1, a value already resolved, is returned even when null. Either way the
                    // result is one value reduced by toValue.
                    if (pquery.getParts().isEmpty() || k != 1) {
                        Object o = null;
                        try {
                            o = pquery.evaluate();
                        } catch (Exception ex2) {


                            throw new DataSourceException("Could not evaluate the query: " + pquery.getText(), DataSourceException.INVALID_SELECT);

                        }

                        ArrayList list = new ArrayList();
                        if (o == null)
                            throw new DataSourceException("Could not evaluate the query: " + pquery.getText(), DataSourceException.INVALID_SELECT);
                        else
                            list.add(toValue(o, node));
                        return list.toArray();
                    } else
                        return new Object[]{toValue(pquery.evaluate(), node)};
                }


            } catch (DataSourceException dsex) {
                throw dsex;
            }
        }

        public DebugDatasourceState getDatasourceState(DataSourceNode[] nodes) {
            return null;
        }

        /* non-interface implementations. */

        private boolean evaluateQueryTag(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // Any earlier query under this var is dropped first, so an empty node leaves the var
            // with no query. Otherwise the query runs now and the tag is stored only if evaluation
            // succeeds. parseVariable later rereads the tag's node text for ${var}, so references
            // run the query text again rather than reuse this result.
            if (queries.containsKey(tag.getAttribute("var")))
                queries.remove(tag.getAttribute("var"));

            if (tag.getNode().length() == 0)
                return true; // empty node yields everything.

            // else we query - just like set
            int mode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), mode);
            Object value = parseQuery(query, nodes, mode, 0).evaluate();
            // The select field is left null; the tag alone carries the text.
            salesforceQuery sfq = new salesforceQuery(tag, null);
            queries.put(tag.getAttribute("var"), sfq);
            // The result only tells whether the query returned anything.
            if (value != null)
                return true;
            else
                return false;
        }


        /**
         * Evaluates the expression contained in the passed-in tag and returns its boolean value,
         * for an 'if' or a 'case' tag.
         *
         * @param tag   current tag
         * @param nodes current node list
         * @return the value of the condition
         * @throws net.evsavo.env.DataSourceException
         *          if evaluation failed
         */
        private boolean evaluateTagCondition(BaseTag tag, DataSourceNode[] nodes, IMacroState macroState) throws DataSourceException {
            try {
                try {

                    // Mode 1 is turned into mode 0, so ${...} in an if or case is spliced and run
                    // as a query.
                    int mode = getQueryMode(tag.getNode(), tag);
                    if (mode == 1)
                        mode = 0;
                    String query = BaseTag.cleanQuery(tag.getNode(), mode);

                    if (mode == 2)
                        return MacroEvaluator.evaluateBoolean("=" + query, null, this, nodes, Locale.getDefault(), macroState);
                    if (mode == 1)
                        return MacroEvaluator.evaluateBoolean("'" + query, null, this, nodes, Locale.getDefault(), macroState);

                    ParsedQuery parsed = parseQuery(query, nodes, mode, 1);
                    Object evaluated = parsed.evaluate();
                    // A null result is false and a Boolean is returned as it is.
                    if (evaluated == null)
                        return false;

                    if (evaluated instanceof Boolean)
                        return (Boolean) evaluated;
                    else {
                        // Other values are true, except that a first part of kind 3 (an indexed
                        // row missing from the current group, set in parseVariable) makes them
                        // false. With notEmpty='true' the value must instead have non-empty text,
                        // so an empty string is false.
                        if (!tag.getAttribute("notEmpty").equals("true"))
                            return (((VarResults) parsed.getParts().get(0)).getKind() == 3) ? false : true;
                        return evaluated != null && evaluated.toString().length() != 0;
                    }


                } catch (IllegalArgumentException iae) {
                    // Argument errors from parsing or evaluation are wrapped with the tag's text,
                    // falling back to toString when the tag cannot be rendered.
                    String text;
                    try {
                        text = tag.toText();
                    } catch (TagException e) {
                        text = tag.toString();
                    }
                    throw new DataSourceException("Error on tag: " + text, text, iae, DataSourceException.INVALID_SELECT);
                }
            } catch (DataSourceException dsex) {
                // Every failure, wrapped or not, is annotated with the tag and node chain before
                // it is rethrown.
                reportError(dsex, tag, nodes);
                throw dsex;
            }
        }

        private static final String VAR_PREFIX_VAR = "${";
        private static final String VAR_SUFFIX = "}";

        private ParsedQuery parseQuery(String expression, DataSourceNode[] nodes, int parentActualMode, int dataType) throws DataSourceException {
            // Turns an expression into a ParsedQuery, resolving each ${...} at once through
            // parseVariable and replacing it with the marker ~^|. For example, select Name from
            // Contact where AccountId = ${acct.Id} becomes ... AccountId = ~^| with one part
            // holding the account's Id. The dataType argument becomes the ParsedQuery mode.
            List parts = new LinkedList();

            expression = expression.trim(); // we trim this to simplify everthing from leading/trailing blanks

            // nodes must hold at least one node, and the first one decides whether the trimmed
            // text is a select.
            boolean selectQuery = nodes[0].isSelect(expression, false);


            int pos = 0;
            boolean replaced = false;
            StringBuffer sbf = new StringBuffer(expression);
            // replace each ${...} by a marker and collect its value
            while ((sbf.indexOf(VAR_PREFIX_VAR, pos) != -1)) {

                replaced = true;
                // gets the end location of a variable to be replaced
                int nExpressionEnd = sbf.toString().indexOf(VAR_SUFFIX, pos + 1);
                // An unterminated ${ stops the scan and leaves the rest of the text as it is.
                if (nExpressionEnd == -1) // broken
                    break;

                int nExpressionBegin = sbf.indexOf(VAR_PREFIX_VAR, pos);

                // reads the variables
                String key = sbf.substring(nExpressionBegin, nExpressionEnd + 1); // includes '}', basically ${var-name}

                try {
                    VarResults vs = parseVariable(nodes, parentActualMode, expression, key, dataType);
                    parts.add(vs);

                    sbf.delete(nExpressionBegin, nExpressionEnd + 1);
                    sbf.insert(nExpressionBegin, "~^|");
                    // Scanning resumes just inside the marker, so the next ${ found lies after it.
                    pos = nExpressionBegin + 1;

                } catch (DataSourceException dsex) {
                    throw dsex;
                }

            }
            int fqpos = 0;
            // With no ${...} at all, the whole expression becomes the single part and the text the
            // marker alone. For a select, the part's kind comes from the mode: -1 gives 4, 0 gives
            // 2, 1 gives 1 and any other mode 2. Text that is not a select is always kind 1.
            if (selectQuery) {
                switch (parentActualMode) {
                    case -1:
                        fqpos = 4;
                        break;
                    case 0:
                        fqpos = 2;
                        break;
                    case 1:
                        fqpos = 1;
                        break;
                    default:
                        fqpos = 2;
                        break;
                }
            } else fqpos = 1;
            String ss = sbf.toString();
            if (!replaced) {
                parts.add(new VarResults(fqpos, sbf.toString()));
                ss = "~^|";

            }

            return new ParsedQuery(ss, parts, dataType);
        }


        private VarResults parseVariable(DataSourceNode[] nodes, int parentActualMode, String expression, String key, int dataType) throws DataSourceException {
            // Resolves one ${...} to a VarResults. The name is split into a base key, an optional
            // [n] index and the text after the first dot: ${row[2].Name} gives key row, pos 2 and
            // subKey Name. Lookup order: this source's variables, each node provider's map, named
            // queries, data sets, then forEach rows from the innermost node outward. A name found
            // nowhere throws UNKNOWN_VAR.
            String saveKey = key;
            // remove the dollars and curly bricket

            key = key.substring(VAR_PREFIX_VAR.length(), key.length() - VAR_SUFFIX.length());
            String fullKey = key;

            // position of period
            String subKey = null;
            int hasDot = key.indexOf('.');
            int indexOpen = key.indexOf("[");
            int indexClosed = key.indexOf("]");

            int pos = -1;


            if (indexOpen != -1) {

                // The text between [ and ] must be an int, or the parse exception escapes.
                pos = Integer.parseInt(key.substring(indexOpen + 1, indexClosed));

            }
            if (hasDot != -1)
                subKey = key.substring(hasDot + 1);


            int end = (hasDot == -1) ? indexOpen : (indexOpen == -1) ? hasDot : (hasDot < indexOpen) ? hasDot : indexOpen;// the variable name ends at the first '.' or '['
            key = (end == -1) ? key : key.substring(0, end);


            // Plain variables hold a single value, so any . or [ after their name is rejected.
            if (variables.containsKey(key)) {
                if (end != -1)
                    throw new DataSourceException("the map var ${" + fullKey + "} may not use a [ or .", DataSourceException.UNKNOWN_VAR);
                return new VarResults(1, variables.get(key));
            }

            for (int ctr = 0; ctr < nodes.length; ctr++) {
                if (nodes[ctr].getDataSourceProvider().getMap().containsKey(key))
                // found it
                {
                    if (end != -1)
                        throw new DataSourceException("the map var ${" + fullKey + "} may not use a [ or .", DataSourceException.UNKNOWN_VAR);
                    return new VarResults(1, nodes[ctr].getDataSourceProvider().getMap().get(key));
                }
            }

            String soql = null;
            boolean found = false;

            // A named query takes precedence over a data set of the same name.
            if (queries.containsKey(key)) {

                soql = ((salesforceQuery) queries.get(key)).tag.getNode();
                found = true;
            }

            else if (datasets.containsKey(key)) {

                soql = ((salesforceDataset) datasets.get(key)).getSelect();
                found = true;
            }


            // an empty query returns an empty result
            if (found && soql == null)
                return new VarResults(4, null);

            if (soql != null) {

                // In mode 0 the query is not run here; its text is returned as kind 2 for
                // VarResults.getValue to run later. With a field the select list is replaced, so
                // ${accts.Name} over SELECT Id, Amount FROM Account gives SELECT Name FROM
                // Account. Text without SELECT is taken as an object name, giving select Name from
                // Account limit 100.
                if (parentActualMode == 0) {
                    if (end == -1)// does the query not have an extra field
                        return new VarResults(2, soql);

                    else {
                        String s;


                        if (soql.toUpperCase().contains("SELECT")) {
                            StringBuffer selectQuery = new StringBuffer(soql);
                            int ind = soql.toUpperCase().indexOf("SELECT ");
                            int ind2 = soql.toUpperCase().indexOf(" FROM ");
                            if (subKey != null) {
                                // ind + 7 is the end of "SELECT " ("Select " has the same length),
                                // and the list replaced runs up to " FROM ".
                                selectQuery = selectQuery.replace(ind + "Select ".length(), ind2, subKey);
                            }
                            s = selectQuery.toString();
                        } else {
                            s = "select " + subKey + " from " + soql + " limit 100";
                        }


                        return new VarResults(2, s);

                    }


                }

                else {

                    // In other modes the rewritten query is parsed in mode 0 and run at once. Its
                    // result is stored as a plain kind 1 value, which VarResults.getValue narrows
                    // to the first record.
                    String s;
                    StringBuffer selectQuery = null;
                    if (soql.toUpperCase().contains("SELECT")) {
                        selectQuery = new StringBuffer(soql);
                        int ind = soql.toUpperCase().indexOf("SELECT ");
                        int ind2 = soql.toUpperCase().indexOf(" FROM ");
                        if (subKey != null) {
                            selectQuery = selectQuery.replace(ind + "Select ".length(), ind2, subKey);
                        }
                        s = selectQuery.toString();
                    } else {
                        s = "select " + subKey + " from " + soql + " limit 100";
                    }


                    ParsedQuery pquery = parseQuery(s, nodes, 0, 1);

                    Object v = pquery.evaluate();

                    return new VarResults(1, v);


                }

            }

            // Walks the chain from the end: nodes[ctr - 1] holds the iterator and nodes[ctr] the
            // row it produced, so the innermost loop is checked first.
            for (int ctr = nodes.length - 1; ctr > 0; ctr--)
            {
                salesforceIterator sfi = (salesforceIterator) nodes[ctr - 1].getIterator();
                if (sfi != null) {
                    ForEachTag forEachTag = sfi.getTag();
                    // A varStatus name answers index (absolute position, starting at begin), count
                    // (groups taken so far, from 1), first and last. With varStatus='s',
                    // ${s.count} on the third group gives 3.
                    if (forEachTag.getAttribute("varStatus").length() > 0) {
                        if (fullKey.equals(forEachTag.getAttribute("varStatus") + ".index"))
                            return new VarResults(1, new Long(sfi.getIndex()));
                        if (fullKey.equals(forEachTag.getAttribute("varStatus") + ".count"))
                            return new VarResults(1, new Long(sfi.getCount()));
                        if (fullKey.equals(forEachTag.getAttribute("varStatus") + ".first"))
                            return new VarResults(1, sfi.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                        if (fullKey.equals(forEachTag.getAttribute("varStatus") + ".last"))
                            return new VarResults(1, sfi.isLast() ? Boolean.TRUE : Boolean.FALSE);
                    }

                    // A forEach without var answers any name, but only at the innermost node; one
                    // with a var answers only its own name, at any depth.
                    if (!forEachTag.containsAttribute("var") || forEachTag.getAttribute("var").equals(key)) {
                        if (forEachTag.containsAttribute("var") || ctr == nodes.length - 1) // if the var attribute is present, or we're at the current node
                        {
                            Object cursor = null;
                            boolean found2 = false;
                            // Without a dot the row itself is the value. With a dot and no index
                            // it is a field of the current row, and with both it is a field of the
                            // row at that index in the current group, found through selectNode.
                            if (hasDot == -1) {// no field, the cursor itself
                                cursor = nodes[ctr].getCursor();
                                found2 = true;
                            } else if (pos == -1 && hasDot != -1) {// no brackets, a field of the cursor
                                cursor = nodes[ctr].getCursor();
                                found2 = true;
                            }

                            else if (pos != -1 && hasDot == -1) {// a row by index
                                DataSourceNode variableSelect = selectNode(nodes, pos, sfi, forEachTag);
                                if (variableSelect != null)
                                    cursor = variableSelect.getCursor();
                                else cursor = null;
                                found2 = true;
                            }
                            else if (pos != -1 && hasDot != -1) {// a field of a row by index
                                DataSourceNode variableSelect = selectNode(nodes, pos, sfi, forEachTag);
                                if (variableSelect != null)
                                    cursor = variableSelect.getCursor();
                                else cursor = null;
                                found2 = true;
                            }


                            if (found2) {
                                // A missing row gives an empty result: kind 3 when an index above
                                // 0 was asked for, otherwise kind 4.
                                if (cursor == null) {
                                    if (pos > 0)
                                        return new VarResults(3, null);
                                    else
                                        return new VarResults(4,null);
                                } else {


                                    Object fieldValue;
                                    if (subKey == null)
                                        fieldValue = cursor;
                                    else {
                                        // Fields are read through getters declared by the row's
                                        // class: first get plus subKey, then with the first letter
                                        // upper-cased, so ${row.name} finds getName. When both
                                        // fail, including when the getter itself throws, the
                                        // column is reported as unknown.
                                        Class obj = cursor.getClass();
                                        try {
                                            Method m = obj.getDeclaredMethod("get" + subKey, (Class[]) null);
                                            fieldValue = m.invoke(cursor, (Object[]) null);

                                        } catch (Exception ex) {
                                            try {
                                                char[] stringArray = subKey.toCharArray();

                                                // modify new array
                                                stringArray[0] = Character.toUpperCase(stringArray[0]);

                                                // return new array
                                                String newString = new String(stringArray);

                                                obj = cursor.getClass();
                                                Method m = obj.getDeclaredMethod("get" + newString, (Class[]) null);
                                                fieldValue = m.invoke(cursor, (Object[]) null);

                                            } catch (Exception ex2) {
                                                throw new DataSourceException("unknow select column", DataSourceException.INVALID_SELECT);
                                            }
                                        }


                                    }

                                    return new VarResults(1, fieldValue);

                                }
                            }
                            if (nodes[ctr] == null)
                                return null;
                        }
                    }
                }

            }

            // Reached when no source knows the name; the message keeps the full key and the
            // expression.
            throw new DataSourceException("unknown variable ${" + fullKey + '}', expression, DataSourceException.UNKNOWN_VAR);
        }

        public DataSourceProvider getDataSourceProvider() {

            // parseVariable uses this to reach each node's provider and its variable map.
            return salesforceDataSource.this;
        }

        /**
         * Walks a forEach result in groups of step rows, with index as the absolute position of
         * the group's first row. With 10 rows, begin 0 and step 3, groups start at 0, 3, 6 and 9,
         * the last holding one row and two nulls; then 12 >= 10 ends the loop.
         */
        protected class salesforceIterator implements DataSourceIterator {
            private int index, count, total, step, end;
            private ForEachTag tag;
            private salesforceNode[] nodes;
            private boolean started;
            private myQueryResult results;

            public salesforceIterator(ForEachTag tag, DataSourceNode[] nodes, myQueryResult result) {
                // Attribute values must parse as ints; end defaults to Integer.MAX_VALUE, which
                // sets no limit.
                int begin = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                end = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;

                this.tag = tag;
                count = 0;
                // Starting one step before begin makes the first next() land on begin.
                index = -step + begin;
                total = result.size();
                started = true;
                results = result;
                // The offset skips the rows before begin, so the cursor and index stay in step.
                results.setOffset(begin);
                this.nodes = new salesforceNode[step];
            }

            public ForEachTag getTag() {
                return tag;
            }

            /**
             * Stops when the cursor is past the last record, when the next group would start at or
             * beyond the record count, or past end. End is inclusive: with end 5 and step 1, index
             * 5 is still returned.
             */
            public boolean hasNext() {
                int resultSize = results.size();
                boolean queryEnded = !results.hasNext();
                if (queryEnded) return false;
                return !(index + step >= resultSize) && index + step <= end;
            }

            public Object next() {
                // next() does not check hasNext itself. It fills the shared nodes array with the
                // next step rows (null past the last record) and returns the first one. The array
                // is reused for every group, so earlier groups are overwritten.
                count++;
                index += step;
                for (int i = 0; i < step; i++) {
                    if (results.current() == null) nodes[i] = null;
                    else nodes[i] = new salesforceNode(results.current());
                    results.advance();
                }
                return nodes[0];
            }


            public DataSourceNode getNode(int position) throws NoSuchElementException {
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;

                // Position must lie within the group, from 0 to step - 1, or the assertion fails.
                AssertException._assert(0 <= position && position < step);
                return nodes[position];
            }


            public void remove() throws NoSuchElementException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            // interface implementation
            public int getIndex() throws DataSourceException {
                return index;
            }

            public int getCount() throws DataSourceException {
                return count;
            }

            public boolean isFirst() throws DataSourceException {
                return (count == 1);
            }

            public boolean isLast() throws DataSourceException {
                // True when no further group follows the current one.
                return !hasNext();
            }

            public void close() throws DataSourceException {
            }

            /**
             * @see net.evsavo.datasource.DataSourceIterator#getResultSet()
             */
            public Object getResultSet() throws DataSourceException {
                // The current group's array, the same object that next() overwrites.
                return nodes;
            }


        }

    }

    /**
     * The resolved value of one ${...} or expression, tagged with a kind. As set in this class,
     * kind 1 is a value already resolved, 2 query text still to run, 3 a missing indexed row and 4
     * an empty result. Kind 3 never keeps its value.
     */
    private class VarResults {
        private int kind;
        private Object value;

        public VarResults(int actualMode, Object value) {
            kind = actualMode;
            if (kind == 3) {
                this.value = null;
            } else
                this.value = value;
        }

        // returns the first record for query results and runs select strings

        public Object getValue() throws DataSourceException {
            // A non-empty QueryResult or record array narrows to its first record, and a single
            // record stays itself.
            if (value instanceof QueryResult && ((QueryResult) value).getSize() != 0) {
                SObject[] records = ((QueryResult) value).getRecords();
                return records.length == 0 ? value : records[0];
            }
            if (value instanceof SObject[] && ((SObject[]) value).length != 0) {
                return ((SObject[]) value)[0];
            }

            if (value instanceof SObject) {
                return value;
            }
            if (value instanceof String) {

                // A select string is run here with full queryMore paging. Unlike a stored array,
                // all records are returned, and a count() result is returned whole so toValue can
                // read its size.
                if (rootNode.isSelect((String) value, false)) {
                    QueryResult query;
                    try {
                        boolean noNextQueryResult = false;

                        query = connection.query((String) value);
                        if (query.getSize() == 0) {
                            return null;
                        }
                        SObject[] records = query.getRecords();

                        while (!noNextQueryResult) {
                            if (!query.isDone()) {
                                query = connection.queryMore(query.getQueryLocator());

                                records = (SObject[]) ArrayUtils.addAll(records, query.getRecords());
                            }
                            else
                                noNextQueryResult = true;
                        }

                        // a count() query has no records: toValue reads its size from the result
                        return records.length == 0 ? query : records;
                    } catch (ConnectionException ce) {
                        throw new DataSourceException("Could not evaluate the query: " + (String) value, DataSourceException.INVALID_SELECT);
                    }
                }


            }


            // Non-select strings, numbers, booleans and byte arrays pass through. Joda date-times
            // and GregorianCalendar become java.util.Date, as in returnfirstattribute, and
            // anything else becomes text.
            if (value instanceof Number)
                return value;
            if (value instanceof String)
                return value;
            if (value instanceof org.joda.time.LocalDateTime) {
                return ((LocalDateTime) value).toDateTime().toDate();
            }
            if (value instanceof DateTime) {
                DateTime now = (DateTime) value;
                return now.toDate();

            }
            if (value instanceof Boolean)
                return value;
            if (value instanceof GregorianCalendar) {
                GregorianCalendar gcval = ((GregorianCalendar) value);
                int year = gcval.get(Calendar.YEAR);
                int month = gcval.get(Calendar.MONTH);
                int day = gcval.get(Calendar.DAY_OF_MONTH);
                int hours = gcval.get(Calendar.HOUR_OF_DAY);
                int minutes = gcval.get(Calendar.MINUTE);
                int seconds = gcval.get(Calendar.SECOND);
                int milliseconds = gcval.get(Calendar.MILLISECOND);
                return gcval.getTime();
            }
            if (value instanceof byte[])
                return value;

            return (value == null) ? null : value.toString();


        }

        public int getKind() {
            return kind;
        }

    }

    /**
     * Entry of the queries map, keyed by the tag's var. parseVariable reads tag.getNode() to
     * rebuild the query, and collectQueries reports the tags.
     */
    private static class salesforceQuery {
        public String select;
        public BaseTag tag;

        public salesforceQuery(BaseTag tag1, String select) {
            this.tag = tag1;

            this.select = select;
        }
    }
}
