package net.evsavo.datasource.jdbc;

import approval.ApproveSelectHook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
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
import net.evsavo.datasource.DatasetBase;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.SelectFilter;
import net.evsavo.datasource.SelectList;
import net.evsavo.debug.DebugDatasourceState;
import net.evsavo.env.DataConnectionException;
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
import net.evsavo.util.FileUtil;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * <p>A DataSource based on JDBC.</p>
 */

public class JdbcDataSource extends NativeVariableResolver implements DataSourceProvider
    {
    /**
     * The database connection.
     */

    private Connection connection;

    /**
     * The available datasets by name.
     */

    private Map datasets = null;

    /**
     * The type of the DB connection: 0 unknown, 1 SQL Server, 2 Oracle, 3 DB2, 4 MySQL, 5 Excel.
     */

    private int dbType = 0;

    private boolean ownsConnection = false;

    /**
     * Variables set with tag=Set. The HashMap's key is a string with the variable expression and the HashMap's data
     * item is a String.
     */

    private Map variables = new HashMap();

    /**
     * Temp views created by us. The HashMap's key is a string with the variable expression and the HashMap's data
     * item is a String with the view name.
     */

    private Map tempViews = new HashMap();

    /**
     * Our root node.
     */

    private JdbcNode rootNode = new JdbcNode();

    /**
     * The time (in seconds) for a select to time out. -1 if not set.
     */

    private int queryTimeout = -1;

    /**
     * How we handle parameterized selects (select ... where (... ?)): 0 substitution, 1 parameters where safe,
     * 2 always parameters.
     */

    private int paramMode = 1;

    /**
     * Whether or not to add ' or " around parameters.
     */

    private boolean smartQuote = true;

    private static final Pattern orderByPattern = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+",
            Pattern.CASE_INSENSITIVE);

    private static Logger log = Logger.getLogger(JdbcDataSource.class);

    private Map queries = new HashMap();
    private Map datasetResults = new HashMap();

    /**
     * Get the list of all active queries as QueryTag's. If no queries are active, it returns null.
     *
     * @return the list of all active queries; null if there are none.
     */
    private QueryTag[] getQueryTags()
        {
        List list = new ArrayList();
        for (QueryVars vars : (Collection<QueryVars>) queries.values())
            if (vars.tag != null)
                list.add(vars.tag);
        if (list.size() == 0)
            return null;
        return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
        }

    /**
     * Get the list of all active iterators as ForEach tags. If no iterators are active, it returns null.
     *
     * @return the list of all active iterators; null if there are none.
     */
    private ForEachTag[] getForEachTags(DataSourceNode[] nodes)
        {
        if (nodes == null)
            return new ForEachTag[0];
        List list = new ArrayList();
        for (int i = 0; i < nodes.length; i++)
            {
            JdbcNode.JdbcIterator iterator = ((JdbcNode) nodes[i]).iterator;
            if ((iterator == null) || (iterator.getTag() == null))
                continue;
            list.add(iterator.getTag());
            }
        if (list.size() == 0)
            return null;
        return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
        }

    /**
     * Return the TagAttributes for the tags this datasource supports.
     *
     * @return an array containing one TagAttributes structure for each supported tag
     */
    public TagAttributes[] getTagAttributes()
        {
        return DataSourceTags.tagAttrs;
        }


    /**
     * Validate a JDBC specific tag.
     *
     * @param tag the tag to validate.
     */
    public void validateTag(BaseTag tag) throws TagException, DataSourceException
        {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
        // now do specific logic checks...
        if (tag instanceof OutTag)
            {
            OutTag out = (OutTag) tag;
            // we can call containsAttribute/getAttribute since we already validated the tag against tagAttrs.
            if (out.containsAttribute("wrap"))
                if (!(out.getAttribute("type").equals("BITMAP")))
                    throw new TagException(10,
                            "Wrap can only be used with type='BITMAP'", tag);
            }

        if (tag instanceof ChartTag)
            {
            ChartProvider provider = ProcessReport.getChartProvider();
            if (provider == null)
                throw new TagException(28,
                        "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            provider.validateTag((ChartTag) tag);
            }
        }

    /**
     * <p>This allows plugins to check all tags before they are executed and deny access and/or modify the contents.</p>
     *
     * @param tag the tag to check.
     * @throws DataSourceException MUST throw if denying access.
     */
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException
        {
        // plugin hook
        if (ApproveSelectHook.approveSelectMethod == null) return;
        tag.setNode((String) ApproveSelectHook.approveSelect(tag.getNode(), this, tag));
        }


    /**
     * Wrapper around DataSourceException.setProperties() that passes the variables, active iterators and queries.
     *
     * @param ex    the DataSourceException (or the extended PDF or Word specific class).
     * @param tag   the tag we were processing (if any).
     * @param nodes the list of current datasource nodes (where in the iterators we are). If not null,
     *              it is used to set the ForEachs field.
     */
    private void setExceptionProperties(DataSourceException ex, BaseTag tag, DataSourceNode[] nodes)
        {
        ex.setProperties(tag, variables, (nodes == null ? null : getForEachTags(nodes)), getQueryTags());
        }


    /**
     * Constructor for a database connection using a JDBC driver.
     *
     * @param driverClass the class name for the database driver (ex: for PostgreSql - org.postgresql.driver).
     * @param url         the url to get a connection (calls db.getConnection(url, properties)) (ex: jdbc:hsqldb:mem:reports).
     * @param username    the username (if needed).
     * @param password    the password (if needed).
     * @throws DataConnectionException thrown if any error connecting to database
     */
    public JdbcDataSource(String driverClass, String url, String username, String password) throws DataConnectionException
        {
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + driverClass + ", " + url + ", username, password)");
        try
            {
            Properties props = new Properties();
            if (username != null)
                {
                props.put("user", username);
                props.put("password", password);
                }
            props.put("charSet", "UTF-8");

            Class.forName(driverClass).newInstance();
            connection = DriverManager.getConnection(url, props);
            ownsConnection = true;
            configure();
            }
        catch (Exception ex)
            {
            log.warn("JdbcDataSource could not open " + url, ex);
            throw new DataConnectionException("JdbcDataSource (className, url, username, password)", driverClass, url,
                    null, null, ex);
            }
        }

    /**
     * Reads configuration parameters and determines the database type.
     *
     * @throws DataSourceException on error.
     */
    private void configure() throws DataSourceException, SQLException
        {
        String timeout = EvsavoReports.getProperty("sql.timeout");
        try
            {
            if ((timeout != null) && (timeout.length() > 0))
                queryTimeout = Integer.parseInt(timeout);
            }
        catch (NumberFormatException ex)
            {
            log.warn("JdbcDataSource illegal timeout of " + timeout, ex);
            DataSourceException e = new DataSourceException("JdbcDataSource illegal timeout of " + timeout, ex, 3);
            setExceptionProperties(e, null, null);
            throw e;
            }

        String smartQuoteProp = EvsavoReports.getProperty("sql.smart-quote");
        if ((smartQuoteProp != null) && smartQuoteProp.equals("false"))
            smartQuote = false;

        String params = EvsavoReports.getProperty("sql.parameters");
        if ((params != null) && (params.length() > 0))
            {
            if (params.equals("substitution"))
                paramMode = 0;
            else if (params.equals("parameters"))
                paramMode = 1;
            else if (params.equals("parameters.always"))
                paramMode = 2;
            else
                {
                DataSourceException e = new DataSourceException("JdbcDataSource illegal parameter mode of " + params, 3);
                setExceptionProperties(e, null, null);
                throw e;
                }
            }

        // figure out what type of database we are connected to.
        String val = connection.getMetaData().getDatabaseProductName().toLowerCase();
        if (val.indexOf("oracle") != -1)
            dbType = 2;
        else if ((val.indexOf("mysql") != -1) || (val.indexOf("my sql") != -1))
            dbType = 4;
        else if (val.indexOf("db2") != -1)
            dbType = 3;
        else if ((val.indexOf("sqlserver") != -1) || (val.indexOf("sql server") != -1))
            dbType = 1;
        else if (val.indexOf("excel") != -1)
            dbType = 5;
        }

    /**
     * Constructor for a database connection using a JDBC driver.
     *
     * @param driverClass the class name for the database driver (ex: for PostgreSql - org.postgresql.driver).
     * @param url         the url to get a connection (calls db.getConnection(url)) (ex: jdbc:hsqldb:mem:reports).
     * @throws DataConnectionException thrown if any error connecting to database
     */
    public JdbcDataSource(String driverClass, String url) throws DataConnectionException
        {
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + driverClass + ", " + url + ")");
        try
            {
            Class.forName(driverClass).newInstance();
            connection = DriverManager.getConnection(url);
            ownsConnection = true;
            configure();
            }
        catch (Exception ex)
            {
            log.warn("JdbcDataSource could not open " + url, ex);
            throw new DataConnectionException("JdbcDataSource (className, url)", driverClass, url, null, null, ex);
            }
        }

    /**
     * Constructor for a database connection. This allows you to pass to us a connection you already have. The
     * connection is not closed by us.
     *
     * @param connection A connection to a database.
     * @throws DataConnectionException thrown if any error connecting to database
     */
    public JdbcDataSource(Connection connection) throws DataConnectionException
        {
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + connection + ")");
        try
            {
            this.connection = connection;
            configure();
            }
        catch (Exception ex)
            {
            log.warn("JdbcDataSource could not open " + connection.toString(), ex);
            throw new DataConnectionException("JdbcDataSource (Connection conn)", connection.getClass().getName(), ex);
            }
        }

    /**
     * This method returns a value from this datasource given a native variable name.
     *
     * @param nodes The DataSourceNodes of the current node for each datasource.
     * @param name  The variable to return.
     * @return the value in the native datasource. If unknown - return null.
     */
    protected Object getNativeVariable(DataSourceNode[] nodes, String name)
        {
        try
            {
            VarResults var = lookupVariable(nodes, name, "");
            return var != null ? var.value : null;
            }
        catch (Exception ignored)
            {
            return null;
            }
        }

    /**
     * Resolve a variable or SelectBase object name.
     *
     * @param nodes the list of datasource nodes.
     * @param name  the name of the variable.
     * @return the object or SelectBase object.
     * @throws java.io.IOException in case of I/O error.
     * @throws java.sql.SQLException if sql error.
     * @throws DataSourceException if cannot find the variable.
     */
    private VarResults resolveVariable(DataSourceNode[] nodes, String name, String select)
            throws IOException, SQLException, DataSourceException
        {
        // look up in primary DS
        try
            {
            return lookupVariable(nodes, name, select);
            }
        catch (DataSourceException e)
            {
            Object obj = findNativeVariable(nodes, name);
            if (obj != null)
                return new VarResults(obj);
            }
        throw new DataSourceException("unknown ${...} variable in select " + name, select, 5);
        }


    /**
     * Get the current parameter mode for this datasource.
     *
     * @return the current parameter mode for this datasource.
     */
    public int getParamMode()
        {
        return paramMode;
        }

    /**
     * Set the parameter mode for this datasource. This is useful for diagnosing
     * problems with nulls and keywords in parameterized selects.
     *
     * @param mode the value for this mode.
     */
    public void setParamMode(int mode)
        {
        paramMode = mode;
        }


    /**
     * Load the name/value pairs that are available in this report.
     *
     * @param values the variables to set.
     */
    public void setMap(Map values)
        {
        if (log.isDebugEnabled())
            {
            StringBuffer buf = new StringBuffer("setMap( ");
            for (Iterator iter = values.entrySet().iterator(); iter.hasNext();)
                {
                Map.Entry entry = (Map.Entry) iter.next();
                buf.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
                }
            if (buf.toString().endsWith(", "))
                buf.delete(buf.length() - 2, buf.length());
            buf.append(" )");
            log.debug(buf.toString());
            }
        variables.clear();
        variables.putAll(values);
        }

    /**
     * Get any variables defined by previous calls to setMap or addSet.
     *
     * @return Map any variables defined.
     */
    public Map getMap()
        {
        return variables;
        }

    /**
     * Set the datasets the user has specified.
     *
     * @param datasets contains the datasets defined in the report schema. This will be null if there were none.
     */
    public void setDatasets(Object[] datasets)
        {
        if (this.datasets == null)
            this.datasets = new HashMap();
        else
            this.datasets.clear();
        if (datasets == null)
            return;
        for (int i = 0; i < datasets.length; i++)
            this.datasets.put(((JdbcDataset) datasets[i]).getName(), datasets[i]);
        }


    /**
     * Returns a DataSourceNode which is the base node and you must pass to ProcessReport with the master template.
     *
     * @return a DataSourceNode which is the base node and you must pass to ProcessReport with the master template.
     */
    public DataSourceNode getRootNode()
        {
        return rootNode;
        }

    /**
     * Close this Datasource. This closes the open queries, drops the temp views and closes the connection if
     * we opened it.
     *
     * @throws DataSourceException on a SQL error while closing.
     */
    public void close() throws DataSourceException
        {
        if (log.isDebugEnabled())
            log.debug("close()");
        if (connection == null)
            return;

        try
            {
            for (QueryVars resets : (Collection<QueryVars>) queries.values())
                {
                try { resets.close(); }
                catch (Exception e1) { log.warn("close queries", e1); }
                }
            queries.clear();
            for (QueryVars resets : (Collection<QueryVars>) datasetResults.values())
                {
                try { resets.close(); }
                catch (Exception e1) { log.warn("close datasetResults", e1); }
                }
            datasetResults.clear();

            for (Iterator iter = tempViews.entrySet().iterator(); iter.hasNext();)
                {
                Map.Entry se = (Map.Entry) iter.next();
                Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    stmt.setQueryTimeout(queryTimeout);
                stmt.execute("drop view " + se.getValue());
                stmt.close();
                }
            tempViews.clear();

            if (ownsConnection)
                {
                connection.close();
                connection = null;
                }
            }
        catch (SQLException ex)
            {
            log.warn("connection close", ex);
            throw new DataSourceException("connection close", ex, 6);
            }
        connection = null;
        }


    /**
     * If the name starts with ${ and ends with }, this checks if it is the name of a dataset.
     *
     * @param name the name of a field to check.
     * @return the Dataset if found. Otherwise null.
     */
    private JdbcDataset findDataset(String name)
        {
        if (datasets == null)
            return null;

        name = name.trim();
        if (!((name.startsWith("${")) && (name.endsWith("}"))))
            return null;
        name = name.substring(2, name.length() - 1);
        int dot = name.indexOf('.');
        if (dot != -1)
            name = name.substring(0, dot);
        if (!datasets.containsKey(name))
            return null;

        return (JdbcDataset) datasets.get(name);
        }


    /**
     * Returns the column number in the ResultSet that the variable is referring to. If name is a field of a
     * dataset, it looks up the column of that field. Otherwise it returns 1.
     *
     * @param rs   the ResultSet.
     * @param name the name of a field to check.
     * @return the column number.
     */
    private int getColumnIndex(ResultSet rs, String name) throws SQLException
        {
        int dot = name.indexOf('.');
        if (dot != -1)
            {
            DatasetBase field = findDataset(name);
            if (field != null)
                {
                String col = field.getField(name.substring(dot + 1, name.length() - 1)).getColumnName();
                return rs.findColumn(col);
                }
            }
        return 1;
        }


    /**
     * Parse a select statement into a select string for a database (${...} vars are replaced with parameters
     * or their values) that can be used with prepareStatement() and a list of parameters to use with it.
     *
     * @param  sql          The sql string to parse
     * @param  nodes        contains the nodes of each persistent document (and associated parameters) in the report.
     * @param  quote        true to put double quotes around substituted non-numeric values.
     * @param  findcolnames true if the result is a select to execute (values may become parameters), false if
     *                      only the value is wanted.
     * @return the string to pass to a prepareStatement() and the list of parameters to use with it.
     * @throws DataSourceException thrown if any error getting data
     */
    protected JdbcSelect parse(String sql, DataSourceNode[] nodes, boolean quote, boolean findcolnames)
            throws DataSourceException
        {
        try
            {
            JdbcSelect ret = new JdbcSelect();

            // a dataset as a whole is passed through as is.
            if ((findDataset(sql) != null) && (sql.indexOf('.') == -1))
                {
                ret.value = sql;
                return ret;
                }

            StringBuffer select = new StringBuffer(sql);

            for (int i = 0; (i = select.indexOf("${", i)) != -1; i++)
                {
                int e = select.indexOf("}", i + 1);
                if (e == -1)
                    break;
                // get value
                String name = select.substring(i, e + 1);

                // look up in our DS
                VarResults var = resolveVariable(nodes, name, sql);

                // check if we are the only item (if the select is a cursor (forEach select=...), or we are getting a bitmap/inputstream)
                if (!findcolnames && (i == 0) && (e == select.length() - 1))
                    return new JdbcSelect(var.value);

                // a value is escaped for like unless it is cached or a ${_...} variable.
                boolean likey = !var.cached && !(name.startsWith("${_"));
                // when executing a select the value becomes a parameter, depending on the parameter mode (in
                // substitution mode too on an unknown database, which has no escaping for the value).
                boolean paramity = findcolnames && !var.cached && ((paramMode != 0) || ((dbType == 0) && likey))
                        && ((paramMode != 1) || likey);

                if (paramity && !var.cached)
                    {
                    // point start to the '
                    if (smartQuote && (i > 0) && (e + 1 <= select.length() - 1) &&
                            (((select.charAt(i - 1) == '\'') && (select.charAt(e + 1) == '\'')) ||
                                    ((select.charAt(i - 1) == '#') && (select.charAt(e + 1) == '#'))))
                        {
                        --i;
                        ++e;
                        }

                    // look for a quoted text around the variable
                    int s = i - 1;
                    while (s > 0)
                        {
                        if ((Character.isWhitespace(select.charAt(s))) || (select.charAt(s) == '\''))
                            break;
                        --s;
                        }
                    if ((s >= 0) && (select.charAt(s) == '\''))
                        {
                        int f = e + 1;
                        while (f < select.length())
                            {
                            if ((Character.isWhitespace(select.charAt(f))) || (select.charAt(f) == '\''))
                                break;
                            ++f;
                            }
                        if ((f < select.length()) && (select.charAt(f) == '\''))
                            {
                            var.value = select.toString().substring(s + 1, i) + var.value + select.toString().substring(e + 1, f);
                            i = s;
                            e = f;
                            }
                        }

                    // Check for (...) around a list. Need to convert to a ? per item in the list.
                    if ((var.value instanceof List) || (var.value instanceof SelectBase))
                        {
                        int sb = select.lastIndexOf("(", i);
                        int ef = select.indexOf(")", e);
                        if ((sb == -1) || (ef == -1))
                            throw new DataSourceException("no (...) around condition in select \"" + select + "\"",
                                    select.toString(), 5);
                        // get the column name.
                        int ss = sb + 1;
                        while (select.charAt(ss) == ' ')
                            ss++;
                        int endTag = 0;
                        while (ss < ef)
                            {
                            char ch = select.charAt(ss);
                            // handle [ ] and ' ' such that "tab.[col a]" works.
                            if (ch == endTag)
                                {
                                endTag = 0;
                                DebugTrace.trace();
                                }
                            else if (ch == '[')
                                {
                                DebugTrace.trace();
                                endTag = ']';
                                }
                            else if (ch == '\'')
                                {
                                DebugTrace.trace();
                                endTag = '\'';
                                }
                            else if ((ch == ' ') || (ch == '=') || (ch == '!') || (ch == '<') || (ch == '>'))
                                break;
                            ++ss;
                            }
                        String colname = select.substring(sb + 1, ss).trim();
                        if (var.value instanceof List)
                            {
                            List items = (List) var.value;
                            StringBuffer buf = new StringBuffer();
                            for (Iterator iter = items.iterator(); iter.hasNext();)
                                {
                                buf.append("?,");
                                ret.parameters.add(iter.next());
                                }
                            buf.deleteCharAt(buf.length() - 1);
                            select.replace(sb + 1, ef, buf.toString());
                            }
                        else if (var.value instanceof SelectFilter)
                            {
                            SelectFilter filters = (SelectFilter) var.value;
                            if (filters.getNumFilters() == 0)
                                {
                                DebugTrace.trace();
                                select.delete(sb, ef + 1);
                                select.insert(sb, "(1 = 1)");
                                applySort(select, filters);
                                // we have to do this again as we removed it
                                i = sb;
                                }
                            else
                                {
                                StringBuffer buf = new StringBuffer();
                                for (Iterator iter = filters.getFilters().iterator(); iter.hasNext();)
                                    {
                                    SelectFilter.Filter filter = (SelectFilter.Filter) iter.next();
                                    buf.append('(').append(filter.getFieldName()).append(' ').append(filter.getSqlOpCode()).append(" ?)");
                                    ret.parameters.add(filter.getSqlValue());
                                    buf.append(filters.isAndFilters() ? " and " : " or ");
                                    }
                                int len = filters.isAndFilters() ? 5 : 4;
                                buf.delete(buf.length() - len, buf.length());
                                select.delete(sb + 1, ef);
                                select.insert(sb + 1, buf.toString());
                                applySort(select, filters);
                                // we have to do this again as we removed it
                                i = sb;
                                }
                            }
                        else
                            {
                            SelectList lst = (SelectList) var.value;
                            StringBuffer buf = new StringBuffer(colname + " in (");
                            for (Iterator iter = lst.getItems().iterator(); iter.hasNext();)
                                {
                                buf.append("?,");
                                ret.parameters.add(iter.next());
                                }
                            buf.deleteCharAt(buf.length() - 1);
                            buf.append(')');
                            select.delete(sb + 1, ef);
                            select.insert(sb + 1, buf.toString());
                            applySort(select, lst);
                            // we have to do this again as we removed it
                            i = sb;
                            }

                        }
                    else
                        {
                        // a single parameter
                        select.replace(i, e + 1, "?");
                        ret.parameters.add(var.value);
                        }
                    }
                else
                    {
                    if (var.value == null)
                        var.value = "";
                    else if (var.value instanceof Date)
                        var.value = DateFormat.getDateInstance(DateFormat.SHORT).format((Date) var.value);
                    String replace = var.value.toString();
                    if ((var.value instanceof Boolean) && (!findcolnames))
                        replace = replace + "()";
                    if (quote && !(var.value instanceof Number))
                        {
                        StringBuffer sb = new StringBuffer(replace);
                        // escape the ", note this does ALL "s (even previously escaped ones).
                        for (int c = 0; (c = sb.indexOf("\"", c)) != -1; c += 2)
                            sb.replace(c, c + 1, "\\\"");
                        // quote it
                        sb.insert(0, '"');
                        sb.append('"');
                        replace = sb.toString();
                        }
                    replaceVariable(select, name, replace, findcolnames, likey);
                    }
                }
            ret.value = select.toString();
            if (!findcolnames && ((String) ret.value).contains("${"))
                {
                DebugTrace.trace();
                throw new DataSourceException("unknown ${...} variable in select " + ret, ret.value.toString(), 5);
                }

            // Apply the global SelectBase variables to the selects on their table.
            for (Iterator iter = variables.entrySet().iterator(); iter.hasNext();)
                {
                Object variable = ((Map.Entry) iter.next()).getValue();
                if (!(variable instanceof SelectBase))
                    continue;
                SelectBase base = (SelectBase) variable;
                if (!base.isApplyGlobally())
                    continue;
                String tag = base.getGlobalMetaIdentifier();
                int dot = tag.lastIndexOf('.');
                String table = tag.substring(0, dot);
                table = quoteName(table);

                SqlSelectParser parser = new SqlSelectParser((String) ret.value);
                if (!parser.isValid())
                    continue;

                String[] tables = parser.getTables();
                boolean found = false;
                for (int i = 0; i < tables.length; i++)
                    {
                    if (tables[i].toLowerCase().equals(table.toLowerCase()))
                        {
                        found = true;
                        break;
                        }
                    }
                if (!found)
                    continue;

                StringBuffer cond;
                if (base instanceof SelectFilter)
                    {
                    SelectFilter filters = (SelectFilter) base;
                    if (filters.getNumFilters() == 0)
                        continue;
                    // sort is not applied here
                    cond = new StringBuffer((filters.getNumFilters() > 1 ? "(" : ""));
                    for (Iterator iter2 = filters.getFilters().iterator(); iter2.hasNext();)
                        {
                        SelectFilter.Filter filter = (SelectFilter.Filter) iter2.next();
                        cond.append('(').append(filter.getFieldName()).
                                append(' ').append(filter.getSqlOpCode()).append(" ?)");
                        ret.parameters.add(filter.getSqlValue());
                        cond.append(filters.isAndFilters() ? " and " : " or ");
                        }
                    int len = filters.isAndFilters() ? 5 : 4;
                    cond.delete(cond.length() - len, cond.length());
                    if (filters.getNumFilters() > 1)
                        cond.append(')');
                    }
                else
                    {
                    SelectList items = (SelectList) base;
                    String colname = base.getGlobalMetaIdentifier().substring(dot + 1);
                    colname = quoteName(colname);
                    cond = new StringBuffer(colname + " in (");
                    for (Iterator iter2 = items.getItems().iterator(); iter2.hasNext();)
                        {
                        Object value = iter2.next();
                        cond.append("?,");
                        ret.parameters.add(value);
                        }
                    cond.deleteCharAt(cond.length() - 1);
                    cond.append(") ");
                    }

                // 3 is the where part of the select
                String where = parser.getPart(3);
                if ((where == null) || (where.length() == 0))
                    cond.insert(0, " where ");
                else
                    {
                    // clean up the input.
                    where = where.trim().substring("where".length()).trim();
                    if ((where.length() > 0) && (where.charAt(0) != '('))
                        where = '(' + where + ')';
                    cond = new StringBuffer(" where " + where + " and " + cond);
                    }
                ret.value = parser.joinParts(3) + cond + parser.getPartsAfter(3);
                }

            return ret;
            }
        catch (SQLException ex)
            {
            log.warn("Could not convert tag: " + sql, ex);
            throw new DataSourceException("Could not convert tag: " + sql, ex, 1);
            }
        catch (IOException ex)
            {
            log.warn("Could not convert tag: " + sql, ex);
            throw new DataSourceException("Could not convert tag: " + sql, ex, 1);
            }
        }


    /**
     * Apply the sort direction to an existing order by clause if needed.
     *
     * @param sb       the select to change.
     * @param criteria the criteria to implement.
     */
    private static void applySort(StringBuffer sb, SelectBase criteria)
        {
        // 0 = no sort
        if (criteria.getSort() == 0)
            return; // nothing to do

        DebugTrace.trace();
        Matcher m = orderByPattern.matcher(sb.toString());
        if (!m.find())
            {
            DebugTrace.trace();
            return; // no order by to change
            }

        DebugTrace.trace();
        m.find(0);
        // Ok - we must add on to the existing ones. Split and add on our order
        String cols[] = sb.toString().substring(m.end()).split(",");
        if (cols.length == 0)
            {
            DebugTrace.trace();
            return;
            }

        DebugTrace.trace();
        for (int i = 0; i < cols.length; i++)
            {
            cols[i] = cols[i].trim();
            String col = cols[i].toLowerCase();
            if (col.endsWith(" desc"))
                cols[i] = cols[i].substring(0, cols[i].length() - "desc".length() - 1).trim();
            else if (col.endsWith(" asc"))
                {
                DebugTrace.trace();
                cols[i] = cols[i].substring(0, cols[i].length() - "asc".length() - 1).trim();
                }
            else if (col.endsWith(" descending"))
                {
                DebugTrace.trace();
                cols[i] = cols[i].substring(0, cols[i].length() - "descending".length() - 1).trim();
                }
            else if (col.endsWith(" ascending"))
                {
                DebugTrace.trace();
                cols[i] = cols[i].substring(0, cols[i].length() - "ascending".length() - 1).trim();
                }
            }
        DebugTrace.trace();
        // wipe the existing order by columns
        sb.delete(m.end(), sb.length());
        // 2 = descending
        String idDir = (criteria.getSort() == 2 ? "desc" : "asc");
        for (int i = 0; i < cols.length; i++)
            sb.append(' ').append(cols[i].trim()).append(' ').append(idDir).append(',');
        sb.deleteCharAt(sb.length() - 1);
        }


    /**
     * Looks up a variable or SelectBase object in this datasource.
     *
     * @param nodes    the list of datasource nodes.
     * @param fullName the name of the variable (full name in report template, with the ${ }).
     * @param select   the select to report errors against.
     * @return the object or SelectBase object.
     * @throws DataSourceException if cannot find the variable.
     * @throws java.sql.SQLException if sql error.
     * @throws java.io.IOException in case of I/O error.
     */
    private VarResults lookupVariable(DataSourceNode[] nodes, String fullName, String select)
            throws DataSourceException, SQLException, IOException
        {
        String name = fullName.substring("${".length(), fullName.length() - "}".length());
        int dot = name.indexOf('.');

        int bracket = name.indexOf('[');
        int e = (dot == -1 ? bracket : (bracket == -1 ? dot : (dot < bracket ? dot : bracket)));
        String varname = (e == -1 ? name : name.substring(0, e));
        if (e == -1)
            {
            if (tempViews.containsKey(varname))
                return new VarResults(tempViews.get(varname), true);
            else if (variables.containsKey(varname))
                return new VarResults(variables.get(varname));
            else
                {
                for (int j = 0; j < nodes.length; j++)
                    {
                    if (nodes[j].getDataSourceProvider().getMap().containsKey(varname))
                        return new VarResults(nodes[j].getDataSourceProvider().getMap().get(varname));
                    }
                throw new DataSourceException("unknown ${...} variable in select " + "${" + name + '}', select, 5);
                }
            }

        Object obj;
        String sub = name.substring(e);

        obj = findDataset(fullName);
        if (obj != null)
            {
            // Ok, we need a global level query that is one row
            if (!datasetResults.containsKey(varname))
                {
                JdbcSelect sel = new JdbcSelect(fullName);
                JdbcResult ds = ((JdbcNode) nodes[0]).executeSelect(sel);
                boolean hasRows = ds.resultSet.next();
                datasetResults.put(varname, new QueryVars(null, ds.statement, ds.resultSet, hasRows));
                }
            QueryVars query = (QueryVars) datasetResults.get(varname);
            if (query != null)
                {
                if (!query.hasRows())
                    return new VarResults(null, false);
                return new VarResults(getResultValue(query.getResultSet(), null, sub));
                }
            }

        obj = queries.get(varname);
        if (obj != null)
            {
            QueryVars query = (QueryVars) obj;
            if (!query.hasRows())
                return new VarResults(null, false);
            return new VarResults(getResultValue(query.getResultSet(), null, sub));
            }

        // go from inside out as we want the closest version of the var.
        for (int j = nodes.length - 1; j > 0; --j)
            {
            DataSourceIterator dsi = null;
            for (int i = j - 1; i >= 0; i--)
                {
                if (nodes[i].getDataSourceProvider() == this)
                    {
                    dsi = nodes[i].getIterator();
                    break;
                    }
                }

            if (dsi == null)
                continue;
            ForEachTag tag = dsi.getTag();
            if (tag == null)
                continue;

            if (tag.getAttribute("varStatus").length() > 0)
                {
                if (name.equals(tag.getAttribute("varStatus") + ".index"))
                    return new VarResults(Integer.valueOf(dsi.getIndex()));
                if (name.equals(tag.getAttribute("varStatus") + ".count"))
                    return new VarResults(Integer.valueOf(dsi.getCount()));
                if (name.equals(tag.getAttribute("varStatus") + ".first"))
                    return new VarResults(dsi.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                if (name.equals(tag.getAttribute("varStatus") + ".last"))
                    return new VarResults(dsi.isLast() ? Boolean.TRUE : Boolean.FALSE);
                }

            String exists = "@" + tag.getAttribute("var") + "[";
            if (name.startsWith(exists))
                {
                int idx = name.indexOf("]");
                if (idx != -1)
                    {
                    int itemNum = Integer.parseInt(name.substring(exists.length(), idx));
                    return new VarResults((dsi.getNode(itemNum) == null ? Boolean.FALSE : Boolean.TRUE));
                    }
                }

            if ((tag.getAttribute("var").length() > 0) && (tag.getAttribute("var").equals(varname)))
                return new VarResults(getResultValue((ResultSet) dsi.getResultSet(), dsi, sub));
            }

        throw new DataSourceException("unknown ${...} variable in select " + "${" + name + '}', select, 5);
        }

    /**
     * Get the column value out of the ResultSet.
     *
     * @param rs  the ResultSet to fetch the data from. This is used if "it" is null.
     * @param it  the iterator to get the ResultSet from. May be null.
     * @param sub the specification (ex: [1][2], [1].Name, .columnNames[1]...)
     * @return the value.
     */
    private static Object getResultValue(ResultSet rs, DataSourceIterator it, String sub)
            throws DataSourceException, SQLException, IOException
        {
        if (log.isDebugEnabled())
            log.debug("getResultValue(ResultSet rs, DataSourceIterator it, " + sub + ")");
        if (sub.startsWith(".columnNames["))
            {
            int col = Integer.parseInt(sub.substring(".columnNames[".length(), sub.length() - 1));
            return rs.getMetaData().getColumnName(col);
            }

        // the column number and the offset of the node in the iterator
        int cnum = 0;
        int offset = 0;
        if (sub.startsWith("["))
            {
            int e = sub.indexOf(']');
            cnum = Integer.parseInt(sub.substring(1, e));
            sub = sub.substring(e + 1);
            }
        if (sub.startsWith("["))
            {
            int e = sub.indexOf(']');
            offset = cnum;
            cnum = Integer.parseInt(sub.substring(1, e));
            sub = sub.substring(e + 1);
            }

        if (sub.startsWith("."))
            {
            offset = cnum;
            cnum = rs.findColumn(sub.substring(1, sub.length()));
            }
        else if (sub.length() > 0)
            throw new DataSourceException("Illegal tag " + sub, 5);

        Object obj = rs;
        if (it != null)
            {
            DataSourceNode dsn = it.getNode(offset);
            if (dsn == null)
                return null;
            obj = dsn.getIterator().getResultSet();
            }

        ResultSet subrs = (ResultSet) obj;

        switch (subrs.getMetaData().getColumnType(cnum))
            {
            case Types.ARRAY:
                DebugTrace.trace();
                obj = subrs.getArray(cnum).getArray();
                break;
            case Types.BLOB:
                DebugTrace.trace();
                obj = FileUtil.readAllBytes(subrs.getBinaryStream(cnum));
                break;
            case Types.CLOB:
                Clob clob = subrs.getClob(cnum);
                obj = null;
                if (clob == null)
                    break;
                Reader r = clob.getCharacterStream();
                StringBuffer sb = new StringBuffer();
                char[] c = new char[1024];
                int num;
                while (true)
                    {
                    num = r.read(c);
                    if (num == -1)
                        break;
                    sb.append(c, 0, num);
                    }
                r.close();
                obj = sb.toString();
                break;
            default:
                obj = subrs.getObject(cnum);
                break;
            }

        return obj;
        }


    /**
     * For a ${...} value, replace it with the value passed. If parameterized and used in a like, the value is
     * escaped for the database first.
     *
     * @param query       the string buffer to work against.
     * @param key         the ${...} value.
     * @param value       the value to replace it with.
     * @param paramerized are we parameterizing the sql?
     * @param likey       if parameterizing, whether the value is escaped for a like.
     */
    private void replaceVariable(StringBuffer query, String key, String value, boolean paramerized, boolean likey)
        {
        if (paramerized && likey)
            {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < value.length(); i++)
                {
                char ch = value.charAt(i);
                switch (dbType)
                    {
                    case 2: // Oracle
                        DebugTrace.trace();
                        switch (ch)
                            {
                            case '%':
                                DebugTrace.trace();
                                buf.append("\\%");
                                break;
                            case '\\':
                                DebugTrace.trace();
                                buf.append("\\\\");
                                break;
                            case '\'':
                                DebugTrace.trace();
                                buf.append("''");
                                break;
                            default:
                                DebugTrace.trace();
                                buf.append(ch);
                            }
                        break;
                    case 4: // MySQL
                        DebugTrace.trace();
                        switch (ch)
                            {
                            case '%':
                                DebugTrace.trace();
                                buf.append("\\%");
                                break;
                            case '_':
                                DebugTrace.trace();
                                buf.append("\\_");
                                break;
                            case '\\':
                                DebugTrace.trace();
                                buf.append("\\\\");
                                break;
                            case '\'':
                                DebugTrace.trace();
                                buf.append("\\'");
                                break;
                            case '"':
                                DebugTrace.trace();
                                buf.append("\\\"");
                                break;
                            default:
                                DebugTrace.trace();
                                buf.append(ch);
                            }
                        break;
                    case 3: // DB2
                        DebugTrace.trace();
                        switch (ch)
                            {
                            case '%':
                                DebugTrace.trace();
                                buf.append("\\%");
                                break;
                            case '_':
                                DebugTrace.trace();
                                buf.append("\\_");
                                break;
                            case '\\':
                                DebugTrace.trace();
                                buf.append("\\\\");
                                break;
                            case '?':
                                DebugTrace.trace();
                                buf.append("\\?");
                                break;
                            case '\'':
                                DebugTrace.trace();
                                buf.append("''");
                                break;
                            case '"':
                                DebugTrace.trace();
                                buf.append("\"\"");
                                break;
                            default:
                                DebugTrace.trace();
                                buf.append(ch);
                            }
                        break;
                    case 1: // SQL Server
                        switch (ch)
                            {
                            case '_':
                                buf.append("[_]");
                                break;
                            case '%':
                                buf.append("[%]");
                                break;
                            case '[':
                                buf.append("[[]");
                                break;
                            case '\'':
                                buf.append("''");
                                break;
                            default:
                                buf.append(ch);
                            }
                        break;
                    default:
                        DebugTrace.trace();
                        buf.append(ch);
                    }
                }
            value = buf.toString();
            }

        // Replace all ${...} references to the variable name with the value.
        int startPos = 0;
        while (true)
            {
            int index = query.indexOf(key, startPos);
            if (index == -1)
                break;
            query.replace(index, index + key.length(), value);
            startPos = index + value.length() - 1;
            }
        }


    /**
     * Classify a piece of text into text, formula or select.
     *
     * @param value The select or function we are classifying.
     * @param tag   The tag this came from, or null if not from a tag.
     * @return the query mode.
     */
    public int getQueryMode(String value, BaseTag tag) throws DataSourceException
        {
        return classifyQuery(value, tag);
        }


    /**
     * Classify a piece of text into text, formula or select.
     *
     * @param value The select or function we are classifying.
     * @param tag   The tag this came from, or null if not from a tag.
     * @return the query mode.
     */
    private int classifyQuery(String value, BaseTag tag)
        {
        return TextUtil.classifyValue(2, value, tag);
        }


    /**
     * If name is used in a select, places brackets or quotes around it as needed.
     *
     * @param name the name of the table or column.
     * @return the quoted name.
     */
    private String quoteName(String name)
        {
        // already delimited.
        if (name.startsWith("[") || name.startsWith("\"") || name.startsWith("'") || name.startsWith("`"))
            return name;

        // if no space, we do not care
        int space = name.indexOf(' ');
        if (space == -1)
            return name;
        // ok, has at least one space in there
        switch (dbType)
            {
            case 1: // SQL Server
                return '[' + name + ']';

            case 4: // MySQL delimiters are `
                return '`' + name + '`';

            default:
                return '"' + name + '"';
            }
        }

    /**
     * Return value and whether or not it is cached.
     */
    private class VarResults
        {
        /**
         * the value.
         */
        Object value;

        /**
         * if the value was cached or not.
         */
        boolean cached;

        private VarResults(Object value)
            {
            this.value = value;
            cached = false;
            }

        private VarResults(Object value, boolean cached)
            {
            this.value = value;
            this.cached = cached;
            }
        }

    /**
     * A node in the DataSource. Nodes returned by an iterator reference that iterator.
     */
    protected class JdbcNode implements DataSourceNode
        {

        /**
         * The iterator for this node. null if not an iterator node.
         */
        private JdbcIterator iterator = null;

        /**
         * For each switch that is open, the variable we set.
         * If no var was set, it has value "".
         */
        List switchVars = new ArrayList();

        private JdbcNode()
            {
            }

        /**
         * Return the bitmap for the tag as a stream.
         *
         * @param tag   The tag that contains the node and default.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state the current state of the macro.
         * @return the bitmap data; null if there is none.
         * @throws DataSourceException thrown if any error getting data
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getBitmap( " + tag.safeToText() + ")");
            try
                {
                int type = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), type);

                if (type != 0)
                    {
                    DebugTrace.traceIf(type == 2);
                    JdbcSelect select;
                    if (type == 2) // formula
                        select = new JdbcSelect(MacroEvaluator.evaluate(state, "=" + sel, null, this, nodes, EvsavoReports.getDefaultLocale()));
                    else
                        select = parse(sel, nodes, false, false);
                    if (select.value instanceof byte[])
                        return new ByteArrayInputStream((byte[]) select.value);
                    if (select.value instanceof InputStream)
                        {
                        DebugTrace.trace();
                        return (InputStream) select.value;
                        }
                    if (select.value == null)
                        {
                        DebugTrace.trace();
                        return null;
                        }
                    throw new DataSourceException("Out tag with query " + sel + " must return a byte[] or InputStream. It returned a " +
                            ((select.value == null) ? "null" : select.value.getClass().getName()), (select == null ? null : select.toString()),
                            1);
                    }

                byte[] buf = getBinaryValue(tag, nodes);
                if ((buf == null) || (buf.length == 0))
                    return null;
                return new ByteArrayInputStream(buf);
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            }


        /**
         * The locale and macro state play no part in the import: same text as getImport(tag, nodes).
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes, Locale locale, IMacroState state) throws DataSourceException {
            return getImport(tag, nodes);
        }

        /**
         * Return the text to import for the tag.
         *
         * @param tag   the tag that contains the node.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @return the text to import; null if none.
         * @throws DataSourceException thrown if any error getting data
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getImport( " + tag.safeToText() + ")");
            return getStringValue(tag, nodes);
            }


        /**
         * Returns the link for the tag.
         *
         * @param tag The tag that contains a link.
         * @return the string value to use as the link; null if none.
         * @throws DataSourceException thrown if any error getting data
         */
        public String getLink(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getLink( " + tag.safeToText() + ")");
            return getStringValue(tag, nodes);
            }


        /**
         * Returns the contents of the field as an Object.
         *
         * @param tag    The OutTag that constructed us.
         * @param nodes  contains the nodes of each persistent document (and associated parameters) in the report.
         * @param locale the locale we are using.
         * @param state  the current state of the macro.
         * @return the data for an out tag.
         * @throws DataSourceException thrown if any error getting data
         */
        public Object getOut(OutTag tag, DataSourceNode[] nodes, Locale locale, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getOut( " + tag.safeToText() + ")");
            try
                {
                int type = getQueryMode(tag.getNode(), tag);

                if (type != 0)
                    {
                    String sel = BaseTag.cleanQuery(tag.getNode(), type);
                    JdbcSelect select;
                    if (type == 2) // formula
                        select = new JdbcSelect(MacroEvaluator.evaluate(state, "=" + sel, null, this, nodes, locale));
                    else
                        select = parse(sel, nodes, false, false);
                    if ((select.value == null) && tag.containsAttribute("default"))
                        select.value = tag.getAttribute("default");
                    if (tag.getAttribute("var").length() > 0)
                        variables.put(tag.getAttribute("var"), select.value);
                    return select.value;
                    }

                Object obj = getValue(tag, nodes);
                if ((obj == null || (obj.toString().length() == 0)) && tag.containsAttribute("default"))
                    obj = tag.getAttribute("default");
                if (((obj == null) || (obj.toString().length() == 0)) && !isExistingNode(tag, nodes))
                    {
                    if (tag.getAttribute("var").length() > 0)
                        variables.remove(tag.getAttribute("var"));
                    return null;
                    }
                if (tag.getAttribute("var").length() > 0)
                    variables.put(tag.getAttribute("var"), obj);
                return obj;
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            }


        /**
         * Returns a stream for the contents of the field.
         *
         * @param tag   the OutTag currently being processed. Not null.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state the current state of the macro.
         * @return the stream & encoding style.
         * @throws DataSourceException thrown if any error getting data
         */
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getOutStream( " + tag.safeToText() + ")");
            try
                {
                int type = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), type);

                switch (type)
                    {
                    case 2: // formula
                        DebugTrace.trace();
                        Object value = MacroEvaluator.evaluate(sel, null, state);
                        if ((value == null) || (value.toString().length() == 0))
                            return new InputDataContainer(null, null);
                        return new InputDataContainer(new ByteArrayInputStream(value.toString().getBytes()), "utf-8");
                    case 1:
                        DebugTrace.trace();
                        JdbcSelect select = parse(tag.getNode(), nodes, false, false);
                        if ((select == null) || (select.value == null) || (select.value.toString().length() == 0))
                            return new InputDataContainer(null, null);
                        return new InputDataContainer(new ByteArrayInputStream(select.value.toString().getBytes()), "utf-8");
                    default:
                        byte[] buf = getBinaryValue(tag, nodes);
                        if ((buf == null) || (buf.length == 0))
                            return new InputDataContainer(null, null);
                        return new InputDataContainer(new ByteArrayInputStream(buf), "utf-8");
                    }
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            }


        /**
         * Gets the data for a ChartTag as a ChartDataSet object. We call the ChartDataImpl to do all the work.
         *
         * @param tag    the ChartTag object being processed.
         * @param nodes  contains the nodes of each persistent document (and associated parameters) in the report.
         * @param locale the locale we are using.
         * @return a ChartDataSet object.
         * @throws DataSourceException thrown if any error getting data
         */
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getData( " + tag.safeToText() + ")");
            ChartDataImpl chartData = new ChartDataImpl(this, tag, nodes, locale);
            return chartData.getData();
            }


        /**
         * Returns the ResultSet of this node's iterator.
         *
         * @return the object that can be used for a cursor.
         */
        public Object getCursor() throws DataSourceException
            {
            return iterator.result.resultSet;
            }


        /**
         * Tests if the node of the tag exists.
         *
         * @param tag   the tag we are checking for.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @return true if the node tag.node does exist, false if not.
         * @throws DataSourceException thrown if any error getting data
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("isExistingNode( " + tag.safeToText() + ")");

            int type = getQueryMode(tag.getNode(), tag);
            String sel = BaseTag.cleanQuery(tag.getNode(), type);
            JdbcSelect select = null;
            JdbcResult result = null;
            try
                {
                // some tag types (and for others, text nodes) are checked by running the select.
                boolean runSelect;
                switch (tag.getXmlType())
                    {
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                        runSelect = true;
                        break;
                    case 10:
                    case 12:
                    case 21:
                    case 23:
                    case 24:
                        runSelect = (type == 0);
                        break;
                    default:
                        runSelect = false;
                        break;
                    }

                if (!runSelect)
                    {
                    Object value = parse(sel, nodes, false, false).value;
                    if (value == null)
                        return tag.containsAttribute("default");
                    return (value.toString().indexOf("${") == -1);
                    }

                select = parse(sel, nodes, false, true);
                if (select.value == null)
                    return false;
                result = executeSelect(select);
                return result.resultSet.next();
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            catch (SQLException ex)
                {
                log.warn("isExistingNode select=" + select.value, ex);
                DataSourceException e2 = new DataSourceException("isExistingNode(" + sel + ")", (select == null ? null : select.toString()),
                        ex, 1);
                setExceptionProperties(e2, tag, nodes);
                throw e2;
                }
            finally
                {
                if (result != null)
                    result.close();
                }
            }


        /**
         * Evaluate a condition.
         *
         * @param select the condition.
         * @param nodes  contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state  the current state of the macro.
         * @return the result of the condition.
         * @throws DataSourceException thrown if any error getting data
         */
        public boolean evaluate(String select, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("evaluate( " + select + ")");
            try
                {
                int type = getQueryMode(select, null);
                String sel = BaseTag.cleanQuery(select, type);

                DebugTrace.traceIf(type == 2);
                DebugTrace.traceIf(type != 2);
                if (type == 2) // formula
                    return MacroEvaluator.evaluateBoolean("=" + sel, null, this, nodes, Locale.getDefault(), state);

                JdbcSelect jdbcsel = parse(select, nodes, true, false);
                if ((jdbcsel == null) || (jdbcsel.value == null) || (jdbcsel.value.toString().length() == 0))
                    return false;
                return SimpleEvaluator.evaluateBoolean(jdbcsel.value.toString(), null);
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, null, nodes);
                throw ex;
                }
            }


        /**
         * Run the test of an If tag to see if it should be used or not.
         *
         * @param tag   The IfTag we are processing.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state the current state of the macro.
         * @return true to use, false to ignore.
         * @throws DataSourceException thrown if any error getting data
         */
        public boolean isIf(IfTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("isIf( " + tag.safeToText() + ")");

            return isConditionTrue(tag, nodes, state);
            }


        /**
         * Returns whether the tag evaluates to true or false.
         *
         * @param tag   The IfTag or CaseTag we are processing.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state the current state of the macro.
         * @return true to use, false to ignore.
         * @throws DataSourceException thrown if any error getting data
         */
        private boolean isConditionTrue(BaseTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            int type = getQueryMode(tag.getNode(), tag);
            String sel = BaseTag.cleanQuery(tag.getNode(), type);

            JdbcSelect select;
            JdbcResult result;

            if (type == 2)
                return MacroEvaluator.evaluateBoolean("=" + sel, null, this, nodes, Locale.getDefault(), state);
            if (type == 1)
                return MacroEvaluator.evaluateBoolean("'" + sel, null, this, nodes, Locale.getDefault(), state);

            select = null;
            result = null;
            try
                {
                select = parse(sel, nodes, false, true);
                if ((select == null) || (select.value == null) || (select.value.toString().length() == 0))
                    return false;
                result = executeSelect(select);
                boolean ret = true;
                if (!result.resultSet.next())
                    ret = false;
                else if (tag.getAttribute("notEmpty").equals("true"))
                    {
                    String check = result.resultSet.getString(getColumnIndex(result.resultSet, select.value.toString()));
                    if (check == null)
                        ret = false;
                    else
                        ret = (check.length() > 0);
                    }
                return ret;
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            catch (SQLException ex)
                {
                log.warn("isIf select=" + select.value, ex);
                DataSourceException e2 = new DataSourceException("isIf(" + sel + ")", (select == null ? null : select.toString()),
                        ex, 1);
                setExceptionProperties(e2, tag, nodes);
                throw e2;
                }
            finally
                {
                if (result != null)
                    result.close();
                }
            }

        /**
         * Start a switch. If the tag has a var and a node, the node is opened as a query under that var.
         *
         * @param tag The SwitchTag we are processing.
         * @return true if there is no query or it is not empty; false if it is empty.
         * @throws DataSourceException on error.
         */
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("addSwitch( " + tag.safeToText() + ")");
            DebugTrace.trace();

            String varName = tag.getAttribute("var");
            String sel = tag.getNode();
            DebugTrace.traceIf(varName == null);
            DebugTrace.traceIf((varName != null) && (varName.length() == 0));
            DebugTrace.traceIf((varName != null) && (varName.length() > 0));
            switchVars.add((varName == null ? "": varName));

            if ((varName == null) || (varName.length() == 0) || (sel == null) || (sel.length() == 0))
                return true;

            DebugTrace.trace();
            return openQuery(tag, nodes);
            }

        /**
         * Run the test of a Case tag to see if it should be used or not.
         *
         * @param tag   The CaseTag we are processing.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @param state the current state of the macro.
         * @return true to use, false to ignore.
         * @throws DataSourceException thrown if any error getting data
         */
        public boolean isCase(CaseTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("isCase( " + tag.safeToText() + ")");
            DebugTrace.trace();
            return isConditionTrue(tag, nodes, state);
            }

        /**
         * Remove the last value set for the switch.
         *
         * @param tag The EndSwitch tag we are processing.
         * @throws DataSourceException on error.
         */
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("endSwitch( " + tag.safeToText() + ")");
            String varName = (String) switchVars.remove(switchVars.size() - 1);
            DebugTrace.traceIf(varName == null);
            DebugTrace.traceIf((varName != null) && (varName.length() == 0));
            DebugTrace.traceIf((varName != null) && (varName.length() > 0));
            if ((varName == null) || (varName.length() == 0))
                return;
            if (queries.containsKey(varName))
                closeQuery(varName);
            }

        /**
         * Create a DataSourceIterator for a ForEach tag.
         *
         * @param tag   The ForEach tag we are processing.
         * @param nodes our position in the datasource tree.
         * @return a DataSourceIterator based on what tag.node is pointing to.
         * @throws DataSourceException on error.
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            iterator = new JdbcIterator(tag, nodes);
            return iterator;
            }


        /**
         * Get the current DataSourceIterator.
         *
         * @return the above described iterator.
         */
        public DataSourceIterator getIterator()
            {
            return iterator;
            }


        /**
         * Return true if the text sel is a select query, false otherwise.
         *
         * @param sel       the text to examine.
         * @param parameter true if a parameter.
         * @return true if the text sel is a select query, false otherwise.
         */
        public boolean isSelect(String sel, boolean parameter)
            {
            return TextUtil.isSelectQuery(sel);
            }

        /**
         * Open a new query. If no node we return true.
         *
         * @param tag   The QueryTag we are processing.
         * @param nodes our position in the datasource tree for this node.
         * @return true if data found in the query, false otherwise.
         * @throws DataSourceException thrown if any error getting data
         */
        public boolean addQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("addQuery( " + tag.safeToText() + ")");
            return openQuery(tag, nodes);
            }

        /**
         * Open the query for us. It does nothing with switchVars or switches.
         *
         * @param tag The QueryTag/SwitchTag we are processing.
         * @return true if tag.node is empty or the query has rows; false otherwise.
         * @throws DataSourceException on error.
         */
        private boolean openQuery(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            JdbcSelect select = null;
            try
                {
                if (queries.containsKey(tag.getAttribute("var")))
                    closeQuery(tag.getAttribute("var"));
                if (tag.getNode().length() == 0)
                    return true;

                select = parse(tag.getNode(), nodes, false, true);
                if (select.value.toString().length() > 0)
                    {
                    JdbcResult ds = executeSelect(select);
                    boolean hasRows = ds.resultSet.next();
                    queries.put(tag.getAttribute("var"), new QueryVars(tag, ds.statement, ds.resultSet, hasRows));
                    return hasRows;
                    }
                else
                    {
                    DebugTrace.trace();
                    return false;
                    }
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            catch (SQLException ex)
                {
                log.warn("addQuery select=" + select, ex);
                DataSourceException e2 = new DataSourceException("addQuery(" + tag.getNode() + ")",
                        (select == null ? null : select.toString()),
                        ex, 1);
                setExceptionProperties(e2, tag, nodes);
                throw e2;
                }
            }


        /**
         * Close the query. It does nothing about switches.
         *
         * @param varName the name of the var in the query (var=).
         */
        private void closeQuery(String varName)
            {
            ((QueryVars) queries.remove(varName)).close();
            }


        /**
         * Set the variable tag.attr["var"] to the value of the node. An empty node removes the variable.
         *
         * @param tag   The SetTag we are processing.
         * @param nodes our position in the datasource tree for this node.
         * @param state the current state of the macro.
         * @throws DataSourceException thrown if any error getting data
         */
        public void addSet(SetTag tag, DataSourceNode[] nodes, Locale locale, IMacroState state) throws DataSourceException
            {
            try
                {
                if (log.isDebugEnabled())
                    log.debug("addSet( " + tag.safeToText() + ")");
                int type = getQueryMode(tag.getNode(), tag);
                String sel = BaseTag.cleanQuery(tag.getNode(), type);

                // a new variable cannot use itself
                if (!variables.containsKey(tag.getAttribute("var")))
                    {
                    String varname = "${" + tag.getAttribute("var") + "}";
                    if (sel.indexOf(varname) != -1)
                        throw new DataSourceException("You cannot use " + varname + " when creating the variable " + varname,
                                5);
                    }

                if (sel.length() > 0)
                    {
                    Object value;
                    switch (type)
                        {
                        case 0:
                            value = getValue(tag, nodes);
                            break;
                        case 2: // formula
                            value = MacroEvaluator.evaluate(state, "=" + sel, null, this, nodes, Locale.getDefault());
                            break;
                        default:
                            value = parse(sel, nodes, false, false).value;
                            break;
                        }
                    // if it exists, we delete it so it comes back at the head of the map.
                    if (variables.containsKey(tag.getAttribute("var")))
                        variables.remove(tag.getAttribute("var"));
                    variables.put(tag.getAttribute("var"), value);
                    }
                else
                    // remove a variable if set.
                    variables.remove(tag.getAttribute("var"));
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, tag, nodes);
                throw ex;
                }
            }


        /**
         * Return the value of the node of the tag as a string.
         *
         * @param prop  The tag.
         * @param nodes The currently active document.
         * @return the value or null if not found.
         * @throws DataSourceException on error.
         */
        private String getStringValue(BaseTag prop, DataSourceNode[] nodes) throws DataSourceException
            {
            Object ret = getValue(prop, nodes);
            return (ret == null ? null : ret.toString());
            }

        /**
         * Return the value of the node of the tag.
         *
         * @param prop  The tag.
         * @param nodes The currently active document.
         * @return the value or null if not found.
         * @throws DataSourceException on error.
         */
        private Object getValue(BaseTag prop, DataSourceNode[] nodes) throws DataSourceException
            {
            int type = getQueryMode(prop.getNode(), prop);
            String select = BaseTag.cleanQuery(prop.getNode(), type);
            DebugTrace.traceIf(type == 2);
            if (type == 2) // formula
                return MacroEvaluator.evaluate(null, "=" + select, null, this, nodes, Locale.getDefault());

            JdbcSelect sel = null;
            JdbcResult result = null;
            try
                {
                sel = parse(select, nodes, false, type == 0);
                if (type != 0)
                    return sel.value;
                else if ((sel.value == null) || (sel.value.toString().length() == 0))
                    return sel.value;
                result = executeSelect(sel);
                if (!result.resultSet.next())
                    return null;

                Object obj = result.resultSet.getObject(getColumnIndex(result.resultSet, sel.value.toString()));
                if (obj instanceof Clob)
                    {
                    Clob clob = (Clob) obj;
                    obj = clob.getSubString(1, (int) clob.length());
                    }
                return obj;
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, prop, nodes);
                throw ex;
                }
            catch (SQLException ex)
                {
                log.warn("getValue select=" + sel.value, ex);
                DataSourceException e2 = new DataSourceException("Error on executeQuery", (sel == null ? null : sel.toString()),
                        ex, 1);
                setExceptionProperties(e2, prop, nodes);
                throw e2;
                }
            finally
                {
                if (result != null)
                    result.close();
                }
            }


        /**
         * Runs the tag's select and returns the first column of the first row as bytes.
         *
         * @param tag   the tag holding the select.
         * @param nodes contains the nodes of each persistent document (and associated parameters) in the report.
         * @return the data, null if there is none.
         * @throws DataSourceException thrown if any error getting data
         */
        private byte[] getBinaryValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException
            {
            JdbcSelect select = null;
            JdbcResult jr = null;
            try
                {
                select = parse(BaseTag.cleanQuery(tag.getNode(), getQueryMode(tag.getNode(), tag)), nodes, false, true);
                jr = executeSelect(select);
                if (!jr.resultSet.next())
                    return null;
                InputStream in = jr.resultSet.getBinaryStream(1);
                return (in == null) ? null : FileUtil.readAllBytes(in);
                }
            catch (SQLException ex)
                {
                log.warn("getBinaryValue select=" + select, ex);
                throw new DataSourceException("Error on executeQuery(" + tag.getNode() + ")", ex, 6);
                }
            catch (IOException ex)
                {
                log.warn("getBinaryValue select=" + select, ex);
                throw new DataSourceException("Error on executeQuery(" + tag.getNode() + ")", ex, 6);
                }
            finally
                {
                if (jr != null)
                    jr.close();
                }
            }

        /**
         * Executes the select (a stored procedure for "exec ...") and opens a ResultSet.
         * The result MUST be closed by the caller.
         *
         * @param select the select to execute.
         * @return the statement and result set.
         * @throws DataSourceException if any error executing select.
         * @throws java.sql.SQLException if any error executing select.
         */
        private JdbcResult executeSelect(JdbcSelect select) throws SQLException, DataSourceException
            {
            String sds = select.value.toString();
            if (log.isDebugEnabled())
                {
                if (select.parameters.size() == 0)
                    log.debug("executeSelect(" + sds + ")");
                else
                    {
                    StringBuffer buf = new StringBuffer("executeSelect(" + sds + ", ");
                    for (Iterator iter = select.parameters.iterator(); iter.hasNext();)
                        buf.append(iter.next()).append("; ");
                    buf.delete(buf.length() - 2, buf.length());
                    buf.append(")");
                    log.debug(buf.toString());
                    }
                }
            try
                {
                JdbcResult jdbc = new JdbcResult();

                if (sds.toLowerCase().trim().startsWith("exec "))
                    {
                    String command = sds.trim().substring("exec".length()).trim();
                    // get the stored procedure name
                    int paramIdx = findParamEnd(command);
                    String storedProc = (paramIdx < command.length() ? command.substring(0, paramIdx + 1).trim() : command);

                    List params = new ArrayList();
                    StringTokenizer st = new StringTokenizer(command.substring(paramIdx).trim(), ",", false);
                    while (st.hasMoreTokens())
                        {
                        String s = st.nextToken();
                        int idx = s.indexOf('=');
                        if (idx == -1)
                            continue;
                        String name = s.substring(0, idx).trim();
                        String value = s.substring(idx + 1).trim();
                        if ((name.length() == 0) || (value.length() == 0))
                            {
                            DebugTrace.trace();
                            continue;
                            }
                        if (value.length() < 4)
                            params.add(new StoredProcParams(name, ' ', value));
                        else if ((value.charAt(1) == '\'') && (value.charAt(value.length() - 1) == '\''))
                            params.add(new StoredProcParams(name, value.charAt(0), value.substring(2, value.length() - 1).trim()));
                        else if ((value.charAt(1) == '$') && (value.charAt(2) == '{') && (value.charAt(value.length() - 1) == '}'))
                            {
                            DebugTrace.trace();
                            params.add(new StoredProcParams(name, value.charAt(0), value.substring(2, value.length() - 1).trim()));
                            }
                        else if ((value.charAt(0) == '\'') && (value.charAt(value.length() - 1) == '\''))
                            // remove ' as well
                            params.add(new StoredProcParams(name, ' ', value.substring(1, value.length() - 1).trim()));
                        else
                            // no type given
                            params.add(new StoredProcParams(name, ' ', value));
                        }

                    StringBuffer addCommand;
                    if (params.size() > 0)
                        {
                        addCommand = new StringBuffer("{ call " + storedProc + " (");
                        for (int i = 0; i < params.size(); i++)
                            addCommand.append("?,");
                        if (params.size() > 0)
                            addCommand.deleteCharAt(addCommand.length() - 1);
                        addCommand.append(") }");
                        }
                    else
                        {
                        addCommand = new StringBuffer("{ call " + storedProc + " }");
                        }

                    CallableStatement cstmt = connection.prepareCall(addCommand.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    jdbc.statement = cstmt;
                    boolean common = connection.getMetaData().supportsNamedParameters();
                    String returnName = null;
                    int returnPos = 1;
                    boolean hasReturn = false;
                    Iterator iter = select.parameters.iterator();
                    for (int p = 0; p < params.size(); p++)
                        {
                        StoredProcParams spp = (StoredProcParams) params.get(p);

                        if (spp.value.equals("RETURN"))
                            {
                            hasReturn = true;
                            // -10 is the driver's cursor type for the returned result set
                            if (common)
                                {
                                cstmt.registerOutParameter(spp.name, -10);
                                returnName = spp.name;
                                }
                            else
                                {
                                DebugTrace.trace();
                                cstmt.registerOutParameter(p + 1, -10);
                                returnPos = p + 1;
                                }
                            }
                        else
                            {
                            char type = spp.type;
                            if ((spp.value.length() == 2) && (spp.value.charAt(1) == '?'))
                                {
                                type = spp.value.charAt(0);
                                spp.value = spp.value.substring(1).trim();
                                }

                            if ((spp.value.charAt(0) == '\'') && (spp.value.charAt(spp.value.length() - 1) == '\''))
                                // remove ' ... '
                                spp.value = spp.value.substring(1, spp.value.length() - 1).trim();

                            Object value = (spp.value.equals("?") ? iter.next() : spp.value);

                            if (common && spp.name.startsWith("@"))
                                spp.name = spp.name.substring(1).trim();

                            if (value instanceof Date)
                                value = new java.sql.Date(((Date) value).getTime());
                            try
                                {
                                switch (type)
                                    {
                                    case 'D': // Date
                                        {
                                        java.sql.Date dvalue;
                                        if (value instanceof java.sql.Date)
                                            dvalue = (java.sql.Date) value;
                                        else
                                            {
                                            value = StringTagFormatter.dataToRaw(value.toString(),
                                                    "BOTH", "", Locale.getDefault());
                                            dvalue = new java.sql.Date(((Date) value).getTime());
                                            }
                                        if (common)
                                            cstmt.setDate(spp.name, dvalue);
                                        else
                                            cstmt.setDate(p + 1, dvalue);
                                        break;
                                        }
                                    case 'c': // BigDecimal
                                        DebugTrace.traceIf(value instanceof BigDecimal);
                                        DebugTrace.traceIf(!(value instanceof BigDecimal));
                                        BigDecimal bd = (value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
                                        if (common)
                                            cstmt.setBigDecimal(spp.name, bd);
                                        else
                                            cstmt.setBigDecimal(p + 1, bd);
                                        break;
                                    case 'f': // float
                                        float ffvalue = (value instanceof Number ? ((Number) value).floatValue()
                                                : Float.parseFloat(value.toString()));
                                        if (common)
                                            cstmt.setFloat(spp.name, ffvalue);
                                        else
                                            cstmt.setFloat(p + 1, ffvalue);
                                        break;
                                    case 'd': // double
                                        {
                                        DebugTrace.trace();
                                        double dvalue = (value instanceof Number ? ((Number) value).doubleValue()
                                                : Double.parseDouble(value.toString()));
                                        if (common)
                                            cstmt.setDouble(spp.name, dvalue);
                                        else
                                            cstmt.setDouble(p + 1, dvalue);
                                        break;
                                        }
                                    case 'l': // long
                                        {
                                        DebugTrace.trace();
                                        long lvalue = (value instanceof Number ? ((Number) value).longValue()
                                                : Long.parseLong(value.toString()));
                                        if (common)
                                            cstmt.setLong(spp.name, lvalue);
                                        else
                                            cstmt.setLong(p + 1, lvalue);
                                        break;
                                        }
                                    case 'b': // byte
                                        DebugTrace.trace();
                                        byte bvalue = (value instanceof Number ? ((Number) value).byteValue()
                                                : Byte.parseByte(value.toString()));
                                        if (common)
                                            cstmt.setByte(spp.name, bvalue);
                                        else
                                            cstmt.setByte(p + 1, bvalue);
                                        break;
                                    case 's': // short
                                        DebugTrace.trace();
                                        short svalue = (value instanceof Number ? ((Number) value).shortValue()
                                                : Short.parseShort(value.toString()));
                                        if (common)
                                            cstmt.setShort(spp.name, svalue);
                                        else
                                            cstmt.setShort(p + 1, svalue);
                                        break;
                                    case 'i': // int
                                        int ivalue = (value instanceof Number ? ((Number) value).intValue()
                                                : Integer.parseInt(value.toString()));
                                        if (common)
                                            cstmt.setInt(spp.name, ivalue);
                                        else
                                            cstmt.setInt(p + 1, ivalue);
                                        break;
                                    case 'N': // integer or double
                                        {
                                        if (value.toString().indexOf('.') != -1)
                                            {
                                            DebugTrace.trace();
                                            double dvalue = (value instanceof Number ? ((Number) value).doubleValue()
                                                    : Double.parseDouble(value.toString()));
                                            if (common)
                                                cstmt.setDouble(spp.name, dvalue);
                                            else
                                                cstmt.setDouble(p + 1, dvalue);
                                            break;
                                            }
                                        long lvalue = (value instanceof Number ? ((Number) value).longValue()
                                                : Long.parseLong(value.toString()));
                                        if (common)
                                            cstmt.setLong(spp.name, lvalue);
                                        else
                                            cstmt.setLong(p + 1, lvalue);
                                        break;
                                        }
                                    case 'S': // String
                                        if (common)
                                            cstmt.setString(spp.name, value.toString());
                                        else
                                            cstmt.setString(p + 1, value.toString());
                                        break;
                                    case 'o': // boolean
                                        DebugTrace.traceIf(value instanceof Boolean);
                                        DebugTrace.traceIf(!(value instanceof Boolean));
                                        boolean bov = (value instanceof Boolean ? ((Boolean) value).booleanValue()
                                                : Boolean.parseBoolean(value.toString()));
                                        if (common)
                                            cstmt.setBoolean(spp.name, bov);
                                        else
                                            cstmt.setBoolean(p + 1, bov);
                                        break;
                                    default:
                                        if (common)
                                            cstmt.setObject(spp.name, value);
                                        else
                                            cstmt.setObject(p + 1, value);
                                    }
                                }
                            catch (Exception ex)
                                {
                                // if the typed set fails, set it as an object by position.
                                cstmt.setObject(p + 1, value);
                                }
                            }
                        }

                    if (!hasReturn)
                        {
                        jdbc.resultSet = jdbc.statement.executeQuery();
                        return jdbc;
                        }

                    jdbc.statement.execute();
                    if (common)
                        jdbc.resultSet = (ResultSet) cstmt.getObject(returnName);
                    else
                        jdbc.resultSet = (ResultSet) cstmt.getObject(returnPos);
                    }
                else
                    {
                    // if dataset expand
                    JdbcDataset dataset = findDataset(sds);
                    if (dataset != null)
                        {
                        StringBuffer add = new StringBuffer(dataset.getSelect());
                        for (int i = 0; (i = add.toString().indexOf("${", i)) != -1; i++)
                            {
                            int e = add.toString().indexOf("}", i + 1);
                            if (e == -1)
                                break;
                            String val = add.toString().substring(i + 2, e);
                            select.parameters.add(variables.get(val));
                            add.delete(i, e + 1);
                            add.insert(i, '?');
                            }
                        sds = add.toString();
                        }
                    jdbc.statement = connection.prepareStatement(sds, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                    if (queryTimeout >= 0)
                        jdbc.statement.setQueryTimeout(queryTimeout);

                    int idx = 1;
                    for (Iterator iter = select.parameters.iterator(); iter.hasNext();)
                        {
                        Object value = iter.next();
                        if (value instanceof Date && !(value instanceof java.sql.Date))
                            value = new java.sql.Date(((Date) value).getTime());
                        jdbc.statement.setObject(idx++, value);
                        }

                    jdbc.resultSet = jdbc.statement.executeQuery();
                    }

                return jdbc;
                }
            catch (SQLException ex)
                {
                throw new DataSourceException("Error on executeSelect", select.value.toString(), ex,
                        1);
                }
            }


        /*
        * Find the index of the first space that is not inside [...]. The stored procedure name ends there.
        */
        private int findParamEnd(String command)
            {
            int parens = 0;
            int pos = 0;
            for (pos = 0; pos < command.length(); ++pos)
                {
                if ((command.charAt(pos) == ' ') && (parens == 0))
                    break;
                if ((command.charAt(pos) == '[') && (parens == 0))
                    parens = 1;
                else if ((command.charAt(pos) == ']') && (parens != 0))
                    parens = 0;
                }
            return pos;
            }


        /**
         * Close us so we go away and stop taking up memory/resources.
         *
         * @throws DataSourceException on error.
         */
        public void close() throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("close()");
            if (iterator != null)
                {
                iterator.close();
                iterator = null;
                }
            }


        /**
         * This gets the value for embedded tags (ex: ${...}).
         *
         * @param tag    The tag name.
         * @param nodes  contains the nodes of each persistent document (and associated parameters) in the report.
         * @param locale the locale we are using.
         * @return an array containing the value.
         * @throws DataSourceException thrown if any error getting data
         */
        public Object[] getVariableValue(String tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getVariableValue( " + tag + ")");
            try
                {
                Object obj = parse(tag, nodes, false, false).value;
                return new Object[] { obj };
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, null, nodes);
                throw ex;
                }
            }


        /**
         * This gets the values of a select, one per row.
         *
         * @param tag    The select.
         * @param nodes  The datasource nodes for each provider up to but not including us.
         * @param locale the locale we are using.
         * @return the values of all rows.
         * @throws DataSourceException thrown if any error getting data
         */
        public Object[] getEquationData(String tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException
            {
            if (log.isDebugEnabled())
                log.debug("getEquationData( " + tag + ")");
            ArrayList ret = new ArrayList();
            JdbcSelect sel = null;
            JdbcResult result = null;
            try
                {
                sel = parse(tag, nodes, false, true);
                result = executeSelect(sel);
                while (result.resultSet.next())
                    {
                    ret.add(result.resultSet.getObject(getColumnIndex(result.resultSet, sel.value.toString())));
                    }
                }
            catch (DataSourceException ex)
                {
                setExceptionProperties(ex, null, nodes);
                throw ex;
                }
            catch (SQLException ex)
                {
                log.warn("getFunction select=" + sel, ex);
                DataSourceException e2 = new DataSourceException("Error on getFunction(" + tag + ")", (sel == null ? null : sel.toString()),
                        ex, 1);
                setExceptionProperties(e2, null, nodes);
                throw e2;
                }
            finally
                {
                if (result != null)
                    result.close();
                }
            return ret.toArray();
            }

        /**
         * Classify a piece of text into text, formula or select.
         *
         * @param value The select or function we are classifying.
         * @param tag   The tag this came from, or null if not from a tag.
         * @return the query mode.
         */
        public int getQueryMode(String value, BaseTag tag) throws DataSourceException
            {
            return JdbcDataSource.this.classifyQuery(value, tag);
            }


        /**
         * Not supported.
         *
         * @param nodes The datasource nodes for each provider up to the point we are debugging
         * @return null.
         */
        public DebugDatasourceState getDatasourceState(DataSourceNode[] nodes)
            {
            return null;
            }


        /**
         * Get the DataSourceProvider we came from.
         *
         * @return the above described DataSourceProvider.
         */
        public DataSourceProvider getDataSourceProvider()
            {
            return JdbcDataSource.this;
            }

        /**
         * A parameter of a stored procedure call: name, type code and value.
         */
        private class StoredProcParams
            {
            private StoredProcParams(String name, char type, String value)
                {
                this.name = name;
                this.type = type;
                this.value = value;
                }

            String name;
            char type;
            String value;
            }

        /**
         * Iterates over the rows of a select.
         */
        protected class JdbcIterator implements DataSourceIterator
            {
            /**
             * the result set we are iterating over.
             */
            private JdbcResult result;

            /**
             * The current "row" we are on. The first one is 0, the second is 1, etc.
             */
            private int index;

            /**
             * The number of times we have called next. Start at 0, become 1 after 1st call to next.
             */
            private int count;

            /**
             * The tag we are iterating for (what created us).
             */
            private ForEachTag tag;

            /**
             * The last row when stepping. -1 means no limit (ie. to end of ResultSet).
             */
            private int rowLimit;

            boolean firstPending = true; // true until the first call to next().

            /**
             * Greater than 0 if the ResultSet is already on the row that next() would move to.
             */
            int beforeFirst = 0;

            /**
             * returns boolean result from last step.
             */
            boolean hasCurrent = true;

            /**
             * Advance to first record.
             *
             * @return true if had records, false if not.
             * @throws SQLException on sql error.
             */
            private boolean advanceToFirst() throws SQLException
                {
                if (beforeFirst > 0)
                    return hasCurrent;
                ++beforeFirst;
                hasCurrent = result.resultSet.next();
                return hasCurrent;
                }

            /**
             * Advance to next record.
             *
             * @return true if had records, false if not.
             * @throws SQLException on sql error.
             */
            private boolean advance() throws SQLException
                {
                if (beforeFirst == 0)
                    return (hasCurrent = result.resultSet.next());
                // already on the row.
                beforeFirst = 0;
                return hasCurrent;
                }

            /**
             * Get the current row number.
             *
             * @return the current row number.
             * @throws SQLException on sql error.
             */
            private int currentRow() throws SQLException
                {
                return (beforeFirst == 0 ? result.resultSet.getRow() : result.resultSet.getRow() - beforeFirst);
                }

            /**
             * Construct us. Currently only handles SQL queries.
             *
             * @param tag   The tag defining the cursor.
             * @param nodes The datasource nodes for each provider
             * @throws DataSourceException on error.
             */
            public JdbcIterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException
                {
                String sel = tag.getNode();
                this.tag = tag;
                count = 0;

                result = new JdbcResult();

                JdbcSelect select = null;
                try
                    {
                    String sql = BaseTag.cleanQuery(tag.getNode(), 0);
                    // get the select
                    select = parse(sql, nodes, false, true);
                    result = executeSelect(select);

                    int begin = (tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0);
                    int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                    if (step == 1)
                        rowLimit = -1; // to the end
                    else
                        {
                        // we must know where the end is so we can step.
                        if (result.resultSet.last())
                            {
                            rowLimit = currentRow();
                            result.resultSet.beforeFirst();
                            }
                        }
                    index = -1;
                    while (index < begin)
                        {
                        if (!advance())
                            {
                            // no more records.
                            index = begin;
                            break;
                            }
                        ++index;
                        }
                    // we are already on the first row.
                    beforeFirst++;
                    }
                catch (DataSourceException ex)
                    {
                    setExceptionProperties(ex, tag, nodes);
                    throw ex;
                    }
                catch (SQLException ex)
                    {
                    log.warn("JdbcIteratorselect=" + sel, ex);
                    DataSourceException e2 = new DataSourceException("JdbcIterator select=" + sel, (select == null ? null : select.toString()),
                            ex, 1);
                    setExceptionProperties(e2, tag, nodes);
                    throw e2;
                    }
                }


            /**
             * Returns the ForEach tag that defined us.
             *
             * @see DataSourceIterator#getTag
             */
            public ForEachTag getTag()
                {
                return tag;
                }

            /**
             * Returns true if the iteration has more elements.
             *
             * @return true if the iterator has more elements.
             * @see DataSourceIterator#hasNext
             */
            public boolean hasNext()
                {
                if (beforeFirst > 0)
                    return hasCurrent;
                // stop at end= and at the last row when stepping.
                int st = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                int en = (tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);
                if (index + st > en)
                    return false;
                if ((rowLimit != -1) && (index + st >= rowLimit))
                    return false;
                try
                    {
                    try
                        {
                        return (!result.resultSet.isLast() && !result.resultSet.isAfterLast());
                        }
                    catch (SQLException sex)
                        {
                        // isLast() not supported - read ahead instead.
                        return advanceToFirst();
                        }
                    }
                catch (SQLException ex)
                    {
                    log.error("JdbcDataSource hasNext()", ex);
                    throw new IllegalStateException(ex.getMessage());
                    }
                }


            /**
             * Returns the next DataSourceNode in the iteration.
             *
             * @return the next DataSourceNode in the iteration.
             * @see DataSourceIterator#next
             */
            public Object next()
                {
                try
                    {
                    ++count;
                    if (firstPending)
                        {
                        firstPending = false;
                        beforeFirst = 0;
                        }
                    else
                        {
                        int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                        int jump = step - (currentRow() - index - 1);
                        DebugTrace.traceIf(jump < 1);
                        for (int i = 0, mx = Math.max(jump, 1); i < mx; ++i)
                            {
                            if (!advance())
                                throw new NoSuchElementException("Tried to read past end of ResultSet");
                            }
                        index += step;
                        }
                    return new JdbcNode();
                    }
                catch (SQLException ex)
                    {
                    log.warn("JdbcDataSource next()", ex);
                    throw new NoSuchElementException("JdbcDataSource next(): " + ex);
                    }
                }

            /**
             * Return the node at the offset from the current element of this iterator (0 up to step - 1).
             *
             * @return a DataSourceNode on that row; null if past the last row when stepping.
             * @see DataSourceIterator#next
             */
            public DataSourceNode getNode(int offset)
                {
                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                AssertException._assert((0 <= offset) && (offset < step));
                try
                    {
                    if (index + offset + 1 == currentRow())
                        {
                        JdbcNode node = new JdbcNode();
                        node.iterator = this;
                        return node;
                        }
                    if (index + offset + 1 > rowLimit)
                        return null;
                    // if too little, go up (we need to be at the correct row)
                    while (index + offset + 1 > currentRow())
                        if (!advance())
                            throw new NoSuchElementException("Tried to read past end of ResultSet");
                    // if too much, back down (we need to be at the correct row)
                    while (index + offset + 1 < currentRow())
                        if (!result.resultSet.previous())
                            throw new NoSuchElementException("Tried to read past begining of ResultSet");
                    JdbcNode node = new JdbcNode();
                    node.iterator = this;
                    return node;
                    }
                catch (SQLException ex)
                    {
                    log.warn("JdbcDataSource getNode()", ex);
                    throw new NoSuchElementException("JdbcDataSource getNode(): " + ex);
                    }
                }

            /**
             * Not supported.
             *
             * @see DataSourceIterator#remove
             */
            public void remove() throws UnsupportedOperationException
                {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
                }

            /**
             * The index we are on.
             *
             * @return the iteration index.
             */
            public int getIndex()
                {
                return index;
                }

            /**
             * The count we are on. If 0 next() has not been called. If 1, it has been called once.
             *
             * @return the iteration count.
             */
            public int getCount()
                {
                return count;
                }

            /**
             * Are we the first object in the list.
             *
             * @return true if we are the first object in the list, false otherwise.
             */
            public boolean isFirst()
                {
                return (count == 1);
                }

            /**
             * Are we the last object in the list.
             *
             * @return true if we are the last object in the list, false otherwise.
             * @throws DataSourceException thrown if any error getting data
             */
            public boolean isLast() throws DataSourceException
                {
                return !hasNext();
                }

            /**
             * Close the result set and statement.
             */
            public void close() throws DataSourceException
                {
                result.close();
                }


            /**
             * Gets the ResultSet we iterate over.
             *
             * @return the ResultSet.
             */
            public Object getResultSet() throws DataSourceException
                {
                return result.resultSet;
                }
            }
        }


    /**
     * Store everything we need for a query that may be open for awhile.
     */
    private static class QueryVars
        {
        /**
         * the query tag (null if dataset).
         */
        private BaseTag tag;

        /**
         * the statement and result set.
         */
        private JdbcResult result;

        /**
         * are there any records.
         */
        private boolean hasRow;

        /**
         * Construct.
         *
         * @param tag    the query tag.
         * @param stmt   the statement.
         * @param result The result set we have open.
         * @param bit    are there any records.
         */
        public QueryVars(BaseTag tag, PreparedStatement stmt, ResultSet result, boolean bit)
            {
            this.tag = tag;
            this.result = new JdbcResult();
            this.result.statement = stmt;
            this.result.resultSet = result;
            hasRow = bit;
            }

        /**
         * Get the open result set.
         *
         * @return the open result set.
         */
        public ResultSet getResultSet()
            {
            return result.resultSet;
            }

        /**
         * If there are any records.
         *
         * @return true if there are records.
         */
        public boolean hasRows()
            {
            return hasRow;
            }

        /**
         * Close the result set.
         */
        public void close()
            {
            result.close();
            }
        }


    /**
     * Everything we need to use/close a result set.
     */
    private static class JdbcResult
        {
        /**
         * the result set we are iterating over.
         */
        ResultSet resultSet;

        /**
         * the statement for the result set - kept so we can close that as well.
         */
        PreparedStatement statement;

        void close()
            {
            // errors closing are only logged.
            try
                {
                if (resultSet != null)
                    {
                    resultSet.close();
                    resultSet = null;
                    }
                if (statement != null)
                    {
                    statement.close();
                    statement = null;
                    }
                }
            catch (Exception ex)
                {
                log.warn("JdbcResult.close", ex);
                }
            }
        }


    /**
     * A SQL select and the parameters to use with it.
     */
    private static class JdbcSelect
        {
        private Object value;
        private List parameters;

        private JdbcSelect()
            {
            parameters = new ArrayList();
            }

        public JdbcSelect(Object value)
            {
            this.value = value;
            parameters = new ArrayList();
            }

        public String toString()
            {
            return (value == null ? null : value.toString());
            }
        }

    }
