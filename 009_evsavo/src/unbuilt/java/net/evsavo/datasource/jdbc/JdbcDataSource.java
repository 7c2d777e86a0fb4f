/*
 * Serves report tags from a JDBC connection: parse turns tag text holding ${...} references into
 * SQL or plain text plus an ordered list of values to bind, executeSelect2 on JdbcNode runs that
 * text as a prepared or callable statement, and the node methods read first-row values, row
 * existence or step-wise iteration from the results. Resolving a reference draws on shared state:
 * the user variable map, named queries opened by query and switch tags, cached dataset results,
 * and the foreach iterators on the node stack. Later lookups read from cursors that earlier tags
 * left open. The public constructors connect and run getSyntaxAndTimeout before anything else,
 * because the detected syntax and the configured parameter mode decide how values are bound or
 * escaped. close() releases every open query, dataset result and view, and also the connection
 * when this source opened it.
 */
package net.evsavo.datasource.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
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
import java.util.Random;
import java.util.StringTokenizer;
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
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.SystemWrapper;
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
import net.evsavo.trace.Trace;
import net.evsavo.util.AssertException;
import net.evsavo.util.IoUtils;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.callback.ApproveSelectCallback;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * A DataSource that provides access to a JDBC database.
 */
public class JdbcDataSource extends DataSourceBase implements DataSourceProvider
{
    /**
     * Shared generator for the random low byte of the names built by makeName.
     */
    private static final Random rnd = new Random();
    /**
     * The single connection used by every statement, callable statement and view drop. close()
     * sets it to null, and once it is null a later close() returns at once.
     */
    protected Connection conn;
    /**
     * Datasets registered by setDatasets, keyed by dataset name. The map stays null until the
     * first setDatasets call, and while it is null getDataSet treats no text as a dataset
     * reference.
     */
    private Map rdlDataSets = null;
    /**
     * Holds one of the SYNTAX_ constants, chosen from the database product name in
     * getSyntaxAndTimeout, or 0 when no name matched. It selects the LIKE escaping in replace and
     * the identifier quoting in getSafeDbElementName. A value of 0 also makes substitution mode
     * bind non-safe values as parameters instead of pasting them in.
     */
    private int syntax = 0;
    
    /**
     * True only when a constructor opened the connection itself. close() closes the connection
     * only in that case, so a Connection passed in by the caller stays open for its owner.
     */
    protected boolean closeConnOnExit = false;

    /**
     * Report variables by name. setMap fills the map, and set, out and other tags update it.
     * Values can be plain objects, Lists or SelectBase filters; a SelectBase marked to apply
     * globally is added as a where condition to every matching select in parse.
     */
    private Map<String, Object> userMap = new HashMap();
    /**
     * Maps a variable name to the name of a view. getVariable returns that view name flagged
     * fromView, and close() issues a drop view for each stored value.
     */
    private Map viewMap = new HashMap();
    /**
     * Starting node returned by getRootNode. Its iterator stays null until a ForEachTag runs on
     * it.
     */
    private JdbcNode rootNode = new JdbcNode();
    /**
     * Callbacks that notifyListeners hands each prepared statement's result set before
     * executeSelect2 returns.
     */
    private List<JdbcSelectListener> listeners = new ArrayList<JdbcSelectListener>();
    /**
     * Query timeout in seconds, taken from the sql.timeout property. The initial -1 means
     * setQueryTimeout is never called, so the driver's default applies.
     */
    private int timeout = -1;
    /**
     * Sets how ${...} values reach SQL. 0 (sql.parameters=substitution) pastes them in as text. 1
     * (parameters, the default) binds every value except safe ones as ? parameters. 2
     * (parameters.always) binds every value. The parameterize test in parse shows the full rule.
     */
    private int paramMode = 1;
    /**
     * When true, which holds unless sql.smart-quote=false, parse also swallows the quote marks
     * around a reference it binds. So '${x}' becomes ? rather than '?'.
     */
    private boolean quoteParamCheck = true;
    /**
     * Result set type used when preparing statements. JdbcIterator with a step other than 1 calls
     * last() and beforeFirst(), and getNode may call previous(). JDBC rejects all three on a
     * TYPE_FORWARD_ONLY result set.
     */
    private int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;

    /**
     * Values for the syntax field. The field keeps 0 for a product name that matched none of
     * these.
     */
    private static final int SYNTAX_SQLSERVER = 1;
    private static final int SYNTAX_ORACLE = 2;
    private static final int SYNTAX_DB2 = 3;
    private static final int SYNTAX_MYSQL = 4;
    private static final int SYNTAX_EXCEL = 5;

    /**
     * Matches the first "order by" that has whitespace on both sides, ignoring case. Because
     * whitespace is required before "order", text that starts with these words is not matched.
     */
    static private final Pattern regexOrderBy = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);


    private static Logger log = Logger.getLogger(JdbcDataSource.class);

    /** Open queries, keyed by the query variable name. */
    private Map queries = new HashMap();

    /**
     * Results of dataset queries, keyed by the dataset name.
     */
    private Map datasetResults = new HashMap();

    /**
     * Fixed name under which this provider identifies itself.
     */
    public String getDatasourceName() {
        return "sql";
    }

    /**
     * Returns an array with the tags of all the current queries.
     * @return QueryTag[] list of all the current query tags.
     */
    private QueryTag[] getQueryStack()
    {
        // Collects the tag of each open named query. Dataset results live in a separate map and
        // are never part of this stack.
        List list = new ArrayList();
        for (QueryVars vars : (Collection<QueryVars>) queries.values())
        {
            if (vars.tag != null)
                list.add(vars.tag);
        }
        // Returns null rather than an empty array when no query carries a tag, including when no
        // query is open. SetDseProps passes the value straight to the exception.
        if (list.size() == 0)
            return null;
        return (QueryTag[]) list.toArray(new QueryTag[list.size()]);
    }

    private ForEachTag[] getForEachStack(DataSourceNode[] prevNodes)
    {
        // A null stack gives an empty array, while a stack that holds no foreach tag gives null.
        // Only JdbcNode entries are inspected, so nodes from other providers are skipped. Tags are
        // returned in stack order.
        if (prevNodes == null)
            return new ForEachTag[0];
        List list = new ArrayList();
        for (int i = 0; i < prevNodes.length; i++)
        {
            if (prevNodes[i] instanceof JdbcNode)
            {
                JdbcNode jdn = (JdbcNode) prevNodes[i];
                JdbcNode.JdbcIterator it = jdn.iterator;
                if ((it != null) && (it.getTag() != null))
                    list.add(it.getTag());
            }
        }
        if (list.size() == 0)
            return null;
        return (ForEachTag[]) list.toArray(new ForEachTag[list.size()]);
    }

    /**
     * Exposes the shared attribute table that validateTag also checks tags against.
     */
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    public void validateTag(BaseTag tag) throws TagException, DataSourceException {
        // First checks the tag against the shared attribute table, passing false through
        // unchanged. It then applies the extra rules for out and chart tags below.
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        if (tag instanceof OutTag) {
            OutTag ot = (OutTag) tag;
            // An out tag may have a wrap attribute only when its type attribute is exactly BITMAP.
            // For example, type='TEXT' together with wrap fails with this error.
            if (ot.containsAttribute("wrap") && !ot.getAttribute("type").equals("BITMAP"))
                throw new TagException(10,
                        "Wrap can only be used with type='BITMAP'", ot);
        }
        if (tag instanceof ChartTag) {
            // A chart tag needs a loaded chart provider. The provider also receives the tag
            // through applyTag during this validation, before the report runs.
            ChartRenderer crp = ProcessReport.getChartProvider();
            if (crp == null)
                throw new TagException(28,
                        "ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
            crp.applyTag((ChartTag) tag);
        }
    }
    
    public void approveDenyModifySelect(BaseTag tag) throws DataSourceException {
        // With no approval method registered, the tag's text is left unchanged. Otherwise the
        // callback's result, cast to String, replaces the tag's node text, so the callback can
        // rewrite the select before it is parsed.
        if (ApproveSelectCallback.approveSelectMethod == null)
            return;
        
        tag.setNode((String) ApproveSelectCallback.approveSelect(tag.getNode(), this, tag));
    }

    /** Set the DataSourceException properties. */
    private void SetDseProps(DataSourceException ex, BaseTag tag, DataSourceNode[] prevNodes)
    {
        // Attaches context to the exception so its report shows where the failure happened: the
        // failing tag (which may be null), the live user variables, and the current foreach and
        // query tag stacks. A null prevNodes gives a null foreach stack.
        ex.setProperties(tag, userMap, (prevNodes == null ? null : getForEachStack(prevNodes)), getQueryStack());
    }

    /**
     * Constructor: takes the Jdbc setUrl to open.
     * @param className Class name to use to create driver, e.g. "com.microsoft.jdbc.sqlserver.SQLServerDriver" or "com.mysql.jdbc.Driver"
     * @param setUrl 		the setUrl to open
     * @param username 	  user name (may be null) to use on connection
     * @param password   password for connection
     */
    public JdbcDataSource(String className, String setUrl, String username, String password) throws DataConnectionException {
        // Only the class name and URL are logged. The credentials appear only as the literal words
        // username and password.
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + className + ", " + setUrl + ", username" +", password)");
        // Runs before the driver class is loaded. So when SystemWrapper.isGoogleAppEngine() is
        // true, a class name containing odbc fails before any connection is attempted.
        checkGAECompatibility(className);

        try {
            // user and password are added only when a user name is given. charSet=UTF-8 is always
            // added and passed to the driver with them.
            Properties props = new Properties();
            if (username != null) {
                props.put("user", username);
                props.put("password", password);
            }
            props.put("charSet", "UTF-8");
            // Creating an instance of the driver class loads it, so DriverManager can find a
            // driver for the URL on the next line.
            Class.forName(className).newInstance();
            conn = DriverManager.getConnection(setUrl, props);
            // This source opened the connection, so close() must also close it.
            closeConnOnExit = true;

            // Reads the configuration properties and the database product. Any failure here is
            // caught below, including an illegal property value, and rethrown as a
            // DataConnectionException.
            getSyntaxAndTimeout();
        }
        catch (Exception ex) {
            // Every exception, from class loading through connecting to configuration, is logged
            // and rethrown as a DataConnectionException that carries the class name and the URL.
            log.warn("JdbcDataSource could not open " + setUrl, ex);
            throw new DataConnectionException("JdbcDataSource (className, url, username, password)", className, setUrl, null, null, ex);
        }
    }

    /**
     * Nothing is connected or configured here. A subclass using this constructor sets conn and can
     * call the protected getSyntaxAndTimeout, as the public constructors do.
     */
    protected JdbcDataSource() {
    }

    /**
     * Throws an unrecoverable exception if the current JDBC implementation is not compatible with GAE.
     * 
     * <p>Check documentation for {@link SystemWrapper#isGoogleAppEngine()} regarding Google App Engine compatibility.
     * @param jdbcClassName the name of the class used to obtain a reference to a JDBC {@link Connection}.
     * @throws DataConnectionException if the JDBC implementation is not compatible with GAE.
     */
    private void checkGAECompatibility(String jdbcClassName) throws DataConnectionException {
        // On any other platform every driver class is accepted.
        if (!SystemWrapper.isGoogleAppEngine())
            return;

        // Plain case-sensitive substring test on the class name: only a name containing lower-case
        // odbc is refused.
        if (jdbcClassName.contains("odbc"))
            throw new DataConnectionException("JDBC-ODBC datasources are not supported on Google App Engine due to native code");
    }

    protected void getSyntaxAndTimeout() throws DataSourceException, SQLException {
      // Reads four optional EvsavoReports properties and then the database metadata. A missing or
      // empty property keeps the field's current value. For example, sql.timeout=30 sets a
      // 30-second timeout, while sql.timeout=abc throws.
      String timeoutStr = EvsavoReports.getProperty("sql.timeout");
      try {
        if ((timeoutStr != null) && (timeoutStr.length() > 0))
          timeout = Integer.parseInt(timeoutStr);
      } catch (NumberFormatException ex) {
          log.warn("JdbcDataSource illegal timeout of " + timeoutStr, ex);
          DataSourceException dse = new DataSourceException("JdbcDataSource illegal timeout of " + timeoutStr, ex, 3);
          SetDseProps(dse, null, null);
          throw dse;
      }
      // Only the exact text false turns smart quoting off. Any other value leaves the current
      // setting unchanged.
      String quoteCheckStr = EvsavoReports.getProperty("sql.smart-quote");
            if ((quoteCheckStr != null) && (quoteCheckStr.equals("false")))
                quoteParamCheck = false;
      // Any value other than the three exact names fails, for example Parameters with a capital
      // letter.
      String str = EvsavoReports.getProperty("sql.parameters");
      if ((str != null) && (str.length() > 0))
      {
        if (str.equals("substitution"))
          paramMode = 0;
        else if (str.equals("parameters"))
          paramMode = 1;
        else if (str.equals("parameters.always"))
          paramMode = 2;
        else
        {
          DataSourceException dse = new DataSourceException("JdbcDataSource illegal parameter mode of " + str, 3);
          SetDseProps(dse, null, null);
          throw dse;
        }
      }

            // Only the two names tested below change the type. Any other value, including
            // TYPE_SCROLL_INSENSITIVE, keeps the current type.
            String rstype = EvsavoReports.getProperty("result.set.type");
            if ((rstype != null) && (rstype.length() > 0)) {
                if (rstype.equals("TYPE_FORWARD_ONLY")) {
                    resultSetType = ResultSet.TYPE_FORWARD_ONLY;
                    if (log.isInfoEnabled())
                        log.info("JDBC queries will use TYPE_FORWARD_ONLY");
                }
                if (rstype.equals("TYPE_SCROLL_SENSITIVE")) {
                    resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
                    if (log.isInfoEnabled())
                        log.info("JDBC queries will use TYPE_SCROLL_SENSITIVE");
                }
            }

      // The product name is lower-cased and tested in the order below, so a name that matches two
      // tests gets the first one. A name that matches none leaves syntax at 0.
      DatabaseMetaData dmd = conn.getMetaData();
      String name = dmd.getDatabaseProductName().toLowerCase();
      if (name.contains("oracle"))
        syntax = SYNTAX_ORACLE;
      else if (name.contains("mysql") || name.contains("my sql"))
        syntax = SYNTAX_MYSQL;
      else if (name.contains("db2"))
        syntax = SYNTAX_DB2;
      else if (name.contains("sqlserver") || name.contains("sql server"))
        syntax = SYNTAX_SQLSERVER;
      else if (name.contains("excel"))
          syntax = SYNTAX_EXCEL;
      else {
          // the Redshift JDBC driver is only supported from version 2 on.
          String dname = dmd.getDriverName();
          // The driver name is compared trimmed and ignoring case against one fixed name. Other
          // drivers whose product names matched nothing simply keep syntax 0.
          if(dname.toLowerCase().trim().equals("redshiftjdbc")){
              if(dmd.getDriverMajorVersion() < 2)
                throw new DataSourceException("Amazon's Redshift JDBC Driver is not supported as it does not implement certain JDBC methods required by the Java Engine. As a workaround please use the PostgreSQL 8.3 driver which was previously recommended by Amazon for Redshift and also remove the Redshift JDBC jar from the Java Engine's class path.", 25);
          }
      }
    }

    /**
     * Constructor: takes the Jdbc setUrl to open.
     * @param className Class name to use to create driver, e.g. "com.microsoft.jdbc.sqlserver.SQLServerDriver" or "com.mysql.jdbc.Driver"
     * @param setUrl 		the setUrl to open
     */
    public JdbcDataSource(String className, String setUrl) throws DataConnectionException {
        // Works like the four-argument constructor, but any credentials must be in the URL. No
        // Properties are passed, so no charSet is set either.
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + className + ", " + setUrl + ")");
        checkGAECompatibility(className);
        try {
            Class.forName(className).newInstance();
            conn = DriverManager.getConnection(setUrl);
            closeConnOnExit = true;

            getSyntaxAndTimeout();
        }
        catch (Exception ex) {
            log.warn("JdbcDataSource could not open " + setUrl, ex);
            throw new DataConnectionException("JdbcDataSource (className, url)", className, setUrl, null, null, ex);
        }
    }

    /**
     * Constructor: the Jdbc Connection to use.
     * @param conn         Connection to use.
     */
    public JdbcDataSource(Connection conn) throws DataConnectionException {
        // closeConnOnExit stays false here. close() then releases this source's statements and
        // views but leaves the caller's connection open.
        if (log.isDebugEnabled())
            log.debug("JdbcDataSource(" + conn + ")");
        try {
            this.conn = conn;

            getSyntaxAndTimeout();
        } catch (Exception ex) {
            log.warn("JdbcDataSource could not open " + conn.toString(), ex);
            throw new DataConnectionException("JdbcDataSource (Connection conn)", conn.getClass().getName(), ex);
        }
    }

    /**
     * Return the native variable represented (not converted to a string).
     * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
     * @param dataSourceRef a valid (non-null) dataSource ${...} reference.
     * @return the value of the variable, or null if it cannot be resolved.
     */
    protected Object getNativeVariable(DataSourceNode[] prevNodes, String dataSourceRef) {
        // Passes an empty raw select, which is used only in error messages. Any failure becomes
        // null, so a caller cannot tell an unknown reference from a null value.
        try {
            VarResults vars = getVariable(prevNodes, dataSourceRef, "");
            return (vars == null ? null : vars.value);
        } catch (Exception e) {
        }
        return null;
    }

    private VarResults getVariableResults(DataSourceNode[] prevNodes, String stringRef, String rawSelect) throws IOException, SQLException, DataSourceException {
        try {
            // Falls back to lookupVariable only when getVariable throws a DataSourceException. A
            // non-null result from the fallback is used as a plain value. A null result becomes an
            // unknown-variable error that names the whole select.
            return getVariable(prevNodes, stringRef, rawSelect);
        } catch (DataSourceException ex) {
            // OK if this matched a userMap variable and not one of our variables.
            Object obj = lookupVariable(prevNodes, stringRef);
            if (obj != null)
                return new VarResults(obj);

            throw new DataSourceException("unknown ${...} variable in select " + stringRef, rawSelect, 5);
        }
    }

    public int getParamMode()
    {
      return paramMode;
    }

    /**
     * The value is not range-checked. In the parameterize test in parse, any value other than 0
     * and 1 acts like 2, so every value is bound.
     */
    public void setParamMode(int paramMode)
    {
      this.paramMode = paramMode;
    }

    /**
     * Set the map of user variables.
     * @param map map from variable name to value.
     */
    public void setMap(Map map) {
        // Builds a debug line such as setMap( a=1, b=2 ), removing the trailing comma and space.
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
        // The entries are copied into the existing map instead of keeping the caller's map. getMap
        // therefore keeps returning the same live object, and later changes made by tags never
        // touch the caller's map.
        userMap.clear();
        userMap.putAll(map);
    }

    /**
     * Returns the live map. getVariable reads the maps of other providers through this method when
     * it walks the parent nodes.
     */
    public Map getMap() {
        return userMap;
    }

    /**
     * Each call replaces the whole set. A null array leaves an empty map rather than null. Every
     * element must be a JdbcDataset, or the cast fails. A later dataset with an existing name
     * replaces the earlier one.
     */
    public void setDatasets(Object[] datasets) {
        if (rdlDataSets == null)
            rdlDataSets = new HashMap();
        else
            rdlDataSets.clear();

        if (datasets == null) return;

        for (int i = 0; i < datasets.length; i++)
            rdlDataSets.put(((JdbcDataset)datasets[i]).getName(), datasets[i]);
    }

    private String makeName() {
        // The last 12 bits of the clock (0 to 4095) go into the upper half, and a random value
        // from 0 to 254 fills the low byte. For example, 0x123 and 0x45 give 0x1230045, so the
        // name is WR_1230045. Two calls can return the same name.
        int sequence = (int) (System.currentTimeMillis() % 0x00001000);
        int rnd2 = rnd.nextInt(0x000000FF);
        StringBuffer ret = new StringBuffer("WR_");
        String tmp = Integer.toHexString((sequence << 16) | rnd2);
        return ret.append(tmp).toString();
    }

    /**
     * Returns the root node of the data source.
     *
     * @return The root node of the data source. The data source must not be closed.
     */
    public DataSourceNode getRootNode() {
        // Returns the same node instance on every call.
        return rootNode;
    }

    /**
     * Closes the data source and frees resources.
     */
    public void close() throws DataSourceException {
        // Closes in this order: named queries, dataset results, created views, then the connection
        // if this source owns it. A failure closing a query or dataset result is logged and
        // skipped. A failing drop view stops the remaining steps and is rethrown.
        if (log.isDebugEnabled())
            log.debug("close()");

        if (conn == null)
            return;

        try {
            for (QueryVars qv : (Collection<QueryVars>) queries.values()) {
                try {
                    qv.close3();
                } catch (Exception e) {
                    log.warn("close queries", e);
                }
            }
            queries.clear();
            for (QueryVars qv : (Collection<QueryVars>) datasetResults.values()) {
                try {
                    qv.close3();
                } catch (Exception e) {
                    log.warn("close datasetResults", e);
                }
            }
            datasetResults.clear();

            // Each view is dropped with its own short-lived statement, using the stored value as
            // the view name and the configured timeout.
            for (Iterator iter = viewMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                Statement s = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (timeout >= 0) s.setQueryTimeout(timeout);
                s.execute("drop view " + entry.getValue());
                s.close();
            }
            viewMap.clear();
            // Only an owned connection is closed. A connection passed in by the caller is merely
            // forgotten further down.
            if (closeConnOnExit) {
                conn.close();
                conn = null;
            }
        } catch (SQLException ex) {
            log.warn("connection close", ex);
            throw new DataSourceException("connection close", ex, 6);
        }
        // Reached after any successful close, whether or not the connection is owned. Clearing
        // conn makes later close() calls return at once. After an SQLException above, conn stays
        // set.
        conn = null;
    }

    private JdbcDataset getDataSet(String sel) {
        if (rdlDataSets == null)
            return null;

        // Accepts only text that, once trimmed, is a single ${...} whose name before the first dot
        // is a registered dataset. For example, ${Sales.Total} looks up Sales. Text such as
        // ${Sales.Total} + 1, or ${X.Y} for an unregistered X, gives null.
        sel = sel.trim();
        if (!sel.startsWith("${") || !sel.endsWith("}"))
            return null;

        sel = sel.substring(2, sel.length() - 1);
        int ix = sel.indexOf('.');
        if (ix != -1) sel = sel.substring(0, ix);

        if (!rdlDataSets.containsKey(sel)) {
            // its probably a dataset but an invalid one, don't want to treat as dataset.
            return null;
        }
        return (JdbcDataset) rdlDataSets.get(sel);
    }

    private int getSelectOrdinal(ResultSet rs, String select) throws SQLException {
        // Chooses which column to read from a row. For a dataset reference with a field, such as
        // ${Sales.Total}, the text after the dot minus the closing brace gives Total, and that
        // field's column name is found in the result set. Anything else reads column 1.
        int period = select.indexOf('.');
        if (period != -1) {
            JdbcDataset dataset = getDataSet(select);
            if (dataset != null) {
                String fname = dataset.getField(select.substring(period + 1, select.length() - 1)).getColumnName();
                return rs.findColumn(fname);
            }
        }
        return 1;
    }

    protected JdbcSelect parse(String select, DataSourceNode[] prevNodes, boolean valueOnly, boolean select2)
            throws DataSourceException
    {
        // Turns tag text into a JdbcSelect by resolving each ${...} and either binding it as a ?
        // parameter or pasting it in as text. select2 is true when the result will run as SQL,
        // which enables binding, LIKE escaping and timestamp dates. valueOnly quotes pasted
        // non-numeric values for the boolean evaluator.
        if (select == null)
            throw new NullPointerException("Statement to parse is required");

        try {
            JdbcSelect ret = new JdbcSelect();

            //if this is a dataset var, then just use it as is
            JdbcDataset dataset = getDataSet(select);
            // A bare dataset reference such as ${Sales} is kept exactly as written, and
            // executeSelect2 later replaces it with the dataset's own select. A reference with a
            // field, such as ${Sales.Total}, goes through variable resolution instead.
            if ((dataset != null) && (select.indexOf('.') == -1)) {
                ret.select = select;
                return ret;
            }

            StringBuffer selectBfr = new StringBuffer(select);
            int startRef = 0;
            // Scans for each ${ starting from startRef while the buffer is edited in place. After
            // each replacement the scan resumes one character past startRef. The branches below
            // reset startRef to where their inserted text begins. An unclosed ${ ends the scan and
            // is left in the text.
            for (; (startRef = selectBfr.indexOf("${", startRef)) != -1; startRef++) {
                int endRef = selectBfr.indexOf("}", startRef + 1);
                if (endRef == -1)
                    break;
                String sub = selectBfr.substring(startRef, endRef + 1);
                // Unknown names throw with the whole select in the message. When the text is
                // exactly one reference and is not headed for SQL, for example ${price}, the next
                // lines return the native value (a Number, Date, List and so on) as the select
                // object without turning it into text.
                VarResults vars = getVariableResults(prevNodes, sub, select);
                // a lone variable - just return its value directly.
                if ((!select2) && (startRef == 0) && (endRef == selectBfr.length() - 1))
                    return new JdbcSelect(vars.value);

                // parameterize the string values (from lookups); in substitution mode too on an unknown database,
                // which has no escaping for the value.
                boolean safeString = vars.fromView || sub.startsWith("${_");
                // safeString, set just above, marks view names and names starting with an
                // underscore, such as ${_id}. View names are never bound, because a table or view
                // name cannot be a ? parameter.
                boolean sql15supported = !vars.fromView;
                // Worked cases, assuming SQL text and a value that is not a view. paramMode 0
                // binds only when syntax is 0 and the name is not safe. paramMode 1 binds every
                // name that is not safe, so ${_id} is pasted and ${id} becomes ?. paramMode 2
                // binds every name, including ${_id}.
                boolean parameterize = select2 && sql15supported && ((this.paramMode != 0) || ((syntax == 0) && !safeString))
                        && ((this.paramMode != 1) || !safeString);
                if (parameterize) {
                    // handle smart quoting (enclosing in quotes when a string is replaced)
                    if (quoteParamCheck && (startRef > 0) && (endRef + 1 <= selectBfr.length() - 1)) {
                        // Example: in name = '${n}', there is a quote just before and just after
                        // the reference, so the range grows by one character each way and the
                        // whole '${n}' becomes a single ?. Paired # marks on both sides are
                        // swallowed the same way.
                        boolean singleQuoted = (selectBfr.charAt(startRef - 1) == '\'') && (selectBfr.charAt(endRef + 1) == '\'');
                        boolean doubleQuoted = (selectBfr.charAt(startRef - 1) == '#') && (selectBfr.charAt(endRef + 1) == '#');
                        if (singleQuoted || doubleQuoted) {
                            startRef--;
                            endRef++;
                        }
                    }
                    // Looks for a quoted literal that the reference sits inside. Unless the range
                    // already starts at a quote, it walks left from just before the reference
                    // until it reaches whitespace, a quote or index 0.
                    int space = startRef - 1;
                    if ((selectBfr.charAt(space + 1) != '\''))

                        while ((space > 0) && (!Character.isWhitespace(selectBfr.charAt(space))) && (selectBfr.charAt(space) != '\''))
                            space--;
                    // Example: for like '%${n}%' with n = abc, the walk left stops at the opening
                    // quote and the scan right stops at the closing one. The value becomes %abc%,
                    // and the whole quoted literal is bound as one ? parameter. If whitespace is
                    // reached first on either side, only the reference itself is bound.
                    if ((space >= 0) && (selectBfr.charAt(space) == '\'')) {
                        int endQuote = endRef + 1;
                        while ((endQuote < selectBfr.length()) && (!Character.isWhitespace(selectBfr.charAt(endQuote))) && (selectBfr.charAt(endQuote) != '\''))
                            endQuote++;
                        // the variable is mixed into a quoted string - the whole quoted text becomes the value.
                        if ((endQuote < selectBfr.length()) && (selectBfr.charAt(endQuote) == '\'')) {
                            vars.value = selectBfr.toString().substring(space + 1, startRef) + vars.value + selectBfr.toString().substring(endRef + 1, endQuote);
                            endRef = endQuote;
                            startRef = space;
                        }
                    }

                    // A List or SelectBase value needs parentheses around its reference. The text
                    // between the nearest ( before the reference and the first ) after it is
                    // rewritten, and the value's items are added as parameters in order.
                    if ((vars.value instanceof List) || (vars.value instanceof SelectBase)) {
                        int start = selectBfr.lastIndexOf("(", startRef);
                        int end = selectBfr.indexOf(")", endRef);
                        if ((start == -1) || (end == -1))
                            throw new DataSourceException("no (...) around condition in select \"" + selectBfr + "\"", selectBfr.toString(), 5);

                        // find the field name in front of the condition operator.
                        char delim = 0;
                        // Reads the field name that opens the parenthesised condition. It skips
                        // leading spaces, then stops at the first space or at =, !, < or >. For
                        // example, (region = ${r}) gives region.
                        int p = start + 1;
                        while (selectBfr.charAt(p) == ' ')
                            ++p;
                        for (; p < end; p++) {
                            char ch = selectBfr.charAt(p);
                            if (ch == delim) {
                                delim = 0;
                                Diagnostics.check();
                            }
                            else if (ch == '[') {
                                delim = ']';
                                Diagnostics.check();
                            }
                            else if (ch == '\'') {
                                delim = '\'';
                                Diagnostics.check();
                            }
                            else if ((ch == ' ') || (ch == '=') || (ch == '!') || (ch == '<') || (ch == '>')) {
                                break;
                            }
                        }
                        // The field name is used only for a SelectList value. A List replaces
                        // everything between the parentheses, and a filter writes its own field
                        // names.
                        String fieldname = selectBfr.substring(start + 1, p).trim();
                        // Example: id in (${ids}) with ids = [4, 7, 9] becomes id in (?,?,?), with
                        // parameters 4, 7 and 9 added in that order.
                        if (vars.value instanceof List) {
                            List lst = (List) vars.value;
                            StringBuffer buffer = new StringBuffer();
                            for (Iterator iterator = lst.iterator(); iterator.hasNext();) {
                                buffer.append("?,");
                                ret.parameters.add(iterator.next());
                            }
                            buffer.deleteCharAt(buffer.length() - 1);
                            selectBfr.replace(start + 1, end, buffer.toString());
                        }
                        else if (vars.value instanceof SelectFilter) {
                            SelectFilter filter = (SelectFilter)vars.value;
                            // special case with no filter
                            if (filter.getNumFilters() == 0) {
                                // The whole condition, parentheses included, is replaced by (1 =
                                // 1), which is always true, so the surrounding where clause stays
                                // valid. The filter's sort order is still applied.
                                Diagnostics.check();
                                selectBfr.delete(start, end + 1);
                                selectBfr.insert(start, "(1 = 1)");
                                changeSort(selectBfr, filter);
                                startRef = start;
                            }
                            else {
                                // Example: filter conditions a = 1 and b > 5 joined by and give (a
                                // = ?) and (b > ?) inside the original parentheses, with
                                // parameters 1 and 5. The operator comes from getSqlOpCode and the
                                // value from getSqlValue.
                                StringBuffer buffer = new StringBuffer();
                                List<SelectFilter.Filter> filters = filter.getFilters();
                                for (SelectFilter.Filter f : filters) {
                                    SelectFilter.Filter sf = (SelectFilter.Filter) f;
                                    StringBuffer tmp = new StringBuffer("(");
                                    tmp.append(sf.getFieldName()).append(' ');
                                    tmp.append(sf.getSqlOpCode()).append(" ?)");
                                    ret.parameters.add(sf.getSqlValue());
                                    tmp.append(filter.isAndFilters() ? " and " : " or ");
                                    buffer.append(tmp);
                                }
                                // Removes the joiner left after the last condition: " and " is 5
                                // characters and " or " is 4.
                                int len = (filter.isAndFilters() ? 5 : 4);
                                buffer.delete(buffer.length() - len, buffer.length());
                                selectBfr.delete(start + 1, end);
                                selectBfr.insert(start + 1, buffer.toString());
                                changeSort(selectBfr, filter);
                                // The scan restarts just after the opening parenthesis. The
                                // inserted text holds only ? marks, so scanning moves on to any
                                // reference that follows the condition.
                                startRef = start;
                            }
                        }
                        else {
                            // Any other SelectBase is treated as a SelectList. Example: (region =
                            // ${r}) with items East and West becomes (region in (?,?)), with those
                            // two values as parameters. The original operator is dropped.
                            SelectList sl = (SelectList) vars.value;
                            StringBuffer buffer = new StringBuffer(fieldname + " in (");
                            for (Iterator iterator = sl.getItems().iterator(); iterator.hasNext();) {
                                buffer.append("?,");
                                ret.parameters.add(iterator.next());
                            }
                            buffer.deleteCharAt(buffer.length() - 1);
                            buffer.append(')');
                            selectBfr.delete(start + 1, end);
                            selectBfr.insert(start + 1, buffer.toString());
                            changeSort(selectBfr, sl);
                            startRef = start;
                        }
                    }
                    else {
                        // A single value replaces the reference, or the widened quoted range, with
                        // one ? and is bound at that position.
                        selectBfr.replace(startRef, endRef + 1, "?");
                        ret.parameters.add(vars.value);
                    }
                } else {
                    // Substitution path: the value is pasted in as text. A null becomes the text
                    // null(), and a Boolean outside SQL gets () appended, for example true().
                    // Dates and numbers are formatted below.
                    if (vars.value == null)
                        vars.value = "null()";
                    String rep;
                    if (vars.value instanceof Date) {
                        // Inside SQL, dates use a fixed date-and-time pattern with a T separator.
                        // Outside SQL they use the short date form of the report's default locale.
                        SimpleDateFormat dfStor = (select2 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                : (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, EvsavoReports.getDefaultLocale()));
                        rep = dfStor.format((Date) vars.value);
                    }
                    else if (vars.value instanceof Number) {
                        // Numbers are written without grouping, with a dot as the decimal sign and
                        // up to 340 fraction digits. So 1234.5 stays 1234.5, and the double 1E3 is
                        // written as 1000 rather than in exponent form.
                        DecimalFormat nfStor = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                        nfStor.setMaximumFractionDigits(340);
                        rep = nfStor.format(vars.value);
                    }
                    else {
                        rep = vars.value.toString();
                    }
                    if ((vars.value instanceof Boolean) && (!select2))
                        rep += "()";

                    // For the boolean evaluator, every non-number is wrapped in double quotes and
                    // any quotes inside it are escaped. For example, He said "hi" becomes "He said
                    // \"hi\"".
                    if ((valueOnly) && (!(vars.value instanceof Number))) {
                        StringBuffer buffer = new StringBuffer(rep);
                        // inline string - need to quote for escape character to work.
                        int p = 0;
                        while ((p = buffer.indexOf("\"", p)) != -1) {
                            buffer.replace(p, p + 1, "\\\"");
                            p += 2;
                        }
                        buffer.insert(0, '"');
                        buffer.append('"');
                        rep = buffer.toString();
                    }

                    // Pastes the value over every occurrence of this reference in the buffer. LIKE
                    // escaping applies only when the text is SQL and the name is not safe.
                    replace(selectBfr, sub, rep, select2, !safeString);
                }
            }

            ret.select = selectBfr.toString();
            // Outside SQL, any ${ still present after the scan fails as an unknown variable, for
            // example text containing an unclosed ${abc.
            if ((!select2) && (((String) ret.select).contains("${"))) {
                Diagnostics.check();
                throw new DataSourceException("unknown ${...} variable in select " + ret, ret.select.toString(), 5);
            }

            // selects in the user map that apply globally are added as where conditions on the matching table.
            for (Iterator iter = userMap.entrySet().iterator(); iter.hasNext();) {
                // Each global entry is checked on its own and may rewrite ret.select. Several
                // global filters on the same table therefore stack up as further and-ed
                // conditions, because each pass reparses the text the previous pass produced.
                Map.Entry entry = (Map.Entry) iter.next();
                if (!(entry.getValue() instanceof SelectBase))
                    continue;
                SelectBase js = (SelectBase) entry.getValue();
                if (!js.isApplyGlobally())
                    continue;
                // The global identifier is split at its last dot into table and field, so
                // Sales.Orders.Region gives table Sales.Orders and field Region. A name containing
                // a space is quoted for the detected database.
                int l = js.getGlobalMetaIdentifier().lastIndexOf('.');
                String tableName = js.getGlobalMetaIdentifier().substring(0, l);
                tableName = getSafeDbElementName(tableName);
                SelectParser sp = new SelectParser((String) ret.select);
                // Text that SelectParser cannot parse is left unchanged by this entry.
                if (!sp.isValid())
                    continue;
                boolean foundTable = false;
                String[] tabNames = sp.getFromTables();
                for (int i = 0; i < tabNames.length; i++) {
                    // Table names are compared ignoring case against every table in the from list.
                    if (tabNames[i].toLowerCase().equals(tableName.toLowerCase())) {
                        foundTable = true;
                        break;
                    }
                }
                if (!foundTable)
                    continue;
                StringBuffer predic;
                // A filter with conditions builds (a = ?) and (b > ?), wrapped in one more pair of
                // parentheses when there is more than one condition. A filter with no conditions
                // adds nothing.
                if (js instanceof SelectFilter) {
                    SelectFilter filter = (SelectFilter) js;
                    if (filter.getNumFilters() == 0)
                        continue;
                    predic = new StringBuffer(filter.getNumFilters() > 1 ? "(" : "");
                    List<SelectFilter.Filter> filters = filter.getFilters();
                    for (SelectFilter.Filter f : filters) {
                        SelectFilter.Filter sf = (SelectFilter.Filter) f;
                        StringBuffer tmp = new StringBuffer("(");
                        tmp.append(sf.getFieldName()).append(' ');
                        tmp.append(sf.getSqlOpCode()).append(" ?)");
                        ret.parameters.add(sf.getSqlValue());
                        tmp.append(filter.isAndFilters() ? " and " : " or ");
                        predic.append(tmp);
                    }
                    int len = (filter.isAndFilters() ? 5 : 4);
                    predic.delete(predic.length() - len, predic.length());
                    if (filter.getNumFilters() > 1)
                        predic.append(')');
                }
                else {
                    // A list builds field in (?,?) followed by a space, with one parameter per
                    // item. These parameters go after all parameters collected so far.
                    SelectList sl = (SelectList) js;
                    String varField = js.getGlobalMetaIdentifier().substring(l + 1);
                    varField = getSafeDbElementName(varField);

                    predic = new StringBuffer(varField + " in (");
                    Iterator iterator = sl.getItems().iterator();
                    for (; iterator.hasNext();) {
                        predic.append("?,");
                        ret.parameters.add(iterator.next());
                    }
                    predic.deleteCharAt(predic.length() - 1);
                    predic.append(") ");
                }
                // Part 3 of the parsed select is treated as its where clause. If it is absent, the
                // predicate is added with a new where. Otherwise its first five characters (the
                // keyword) are removed, the rest is wrapped in parentheses unless it already
                // starts with one, and the predicate is and-ed after it. Example: where a = 1
                // becomes where (a = 1) and region in (?,?).
                String preceeding = sp.getPart(3);
                if ((preceeding == null) || (preceeding.length() == 0))
                    predic.insert(0, " where ");
                else {
                    String remove = preceeding.trim().substring(5).trim();
                    if ((remove.length() > 0) && (remove.charAt(0) != '('))
                        remove = '(' + remove + ')';
                    predic = new StringBuffer(" where " + remove + " and " + predic);
                }
                // The select is rebuilt from the parser's text before and after part 3, with the
                // new where clause in between.
                ret.select = sp.getPreceeding(3) + predic + sp.getSuceeding(3);
            }

            return ret;
        } catch (SQLException ex) {
            // SQL and IO errors raised while resolving variables or reading their values are
            // reported as a failure to convert the original text.
            log.warn("Could not convert tag: " + select, ex);
            throw new DataSourceException("Could not convert tag: " + select, ex, 1);
        } catch (IOException ex) {
            log.warn("Could not convert tag: " + select, ex);
            throw new DataSourceException("Could not convert tag: " + select, ex, 1);
        }
    }

    private static void changeSort(StringBuffer selectBfr, SelectBase js) {
        // Rewrites the direction of every sort key after the first order by when getSort() is
        // non-zero: 2 gives desc and any other non-zero value gives asc. Existing asc, desc,
        // ascending or descending suffixes are removed first. Example: order by a desc, b with
        // sort 1 becomes order by  a asc, b asc.
        if (js.getSort() == 0)
            return;
        Diagnostics.check();

        Matcher matcher = regexOrderBy.matcher(selectBfr.toString());
        if (!matcher.find()) {
            Diagnostics.check();
            return;
        }
        Diagnostics.check();

        // find(0) resets the matcher and searches again from the start, so end() refers to the
        // first match.
        matcher.find(0);
        // Everything after order by is treated as the key list and split on commas.
        String[] parts = selectBfr.toString().substring(matcher.end()).split(",");
        if (parts.length == 0) {
            Diagnostics.check();
            return;
        }
        Diagnostics.check();

        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
            String tmp = parts[i].toLowerCase();
            if (tmp.endsWith(" desc"))
                parts[i] = parts[i].substring(0, parts[i].length() - "desc".length()).trim();
            else if (tmp.endsWith(" asc")) {
                Diagnostics.check();
                parts[i] = parts[i].substring(0, parts[i].length() - "asc".length()).trim();
            }
            else if (tmp.endsWith(" descending")) {
                Diagnostics.check();
                parts[i] = parts[i].substring(0, parts[i].length() - "descending".length()).trim();
            }
            else if (tmp.endsWith(" ascending")) {
                Diagnostics.check();
                parts[i] = parts[i].substring(0, parts[i].length() - "ascending".length()).trim();
            }
        }
        Diagnostics.check();

        // The old key list is cut off at the end of the match and rebuilt with one direction, then
        // the trailing comma is removed.
        selectBfr.delete(matcher.end(), selectBfr.length());
        String sortStr = (js.getSort() == 2 ? "desc" : "asc");
        for (int i = 0; i < parts.length; i++) {
            selectBfr.append(' ').append(parts[i].trim()).append(' ').append(sortStr).append(',');
        }
        selectBfr.deleteCharAt(selectBfr.length() - 1);
    }

    /**
     * Returns the value of the variable.
     * @param prevNodes The nodes that the current node is within (starting with root).
     * @param stringRef String to convert. The str ref (such as "${Date}")
     * @param rawSelect The raw text this variable was found in (for exception messages).
     * @return the value of the variable and whether it came from a view.
     * @throws SQLException DB access error
     * @throws IOException general IO error reading data
     * @throws net.evsavo.env.DataSourceException unknown variable
     */
    private VarResults getVariable(DataSourceNode[] prevNodes, String stringRef, String rawSelect) throws DataSourceException, SQLException, IOException {
        // Strips ${ and }, then splits at the first dot or bracket. ${q.name} gives var q and rest
        // .name, ${q[2].name} gives var q and rest [2].name, and ${total} has no split at all.
        String str = stringRef.substring(2, stringRef.length() - 1);

        int period = str.indexOf('.');
        int square = str.indexOf('[');
        int endVar = (period == -1 ? square : (square == -1 ? period : (period < square ? period : square)));
        String var = (endVar == -1 ? str : str.substring(0, endVar));
        String rest = (endVar == -1 ? str : str.substring(endVar));

        // if this is one of the views we created, use it.
        if (endVar == -1) {
            // A plain name is looked up in this order: views, this source's variables, then each
            // provider's map along the node stack from index 0 upward. The first match wins.
            if (viewMap.containsKey(var))
                return new VarResults(viewMap.get(var), true);
            if (userMap.containsKey(var))
                return new VarResults(userMap.get(var));
            // this is our last chance to find the value - look in all parent data sources
            for (int i = 0; i < prevNodes.length; i++) {
                DataSourceNode node = prevNodes[i];
                if (node.getDataSourceProvider().getMap().containsKey(var)) {
                    return new VarResults(node.getDataSourceProvider().getMap().get(var));
                }
            }
            throw new DataSourceException("unknown ${...} variable in select ${" + str + '}', rawSelect, 5);
        }

        // a dataset variable - run the dataset query once and read from its first row.
        if (getDataSet(stringRef) != null) {
            // The dataset query runs once per dataset name and stays open in datasetResults until
            // close(). Later references to the same dataset read by name from the same first row.
            if (!datasetResults.containsKey(var)) {
                // handle dataset query
                JdbcSelect ret = new JdbcSelect(stringRef);
                // The cast requires prevNodes[0] to be a JdbcNode, because that node's
                // executeSelect2 runs the dataset query on the shared connection.
                JdbcResult jr = ((JdbcNode) prevNodes[0]).executeSelect2(ret);
                boolean hasRows = jr.resultSet.next();
                datasetResults.put(var, new QueryVars(null, jr.statement, jr.resultSet, hasRows));
            }
            QueryVars qvar = (QueryVars) datasetResults.get(var);
            if (qvar != null) {
                // A dataset with no rows makes every field read as null instead of failing.
                if (!qvar.hasRows())
                    return new VarResults(null, false);
                return new VarResults(getResultValue(qvar.getResultSet2(), null, rest));
            }
        }

        // a query variable
        QueryVars qvar = (QueryVars) queries.get(var);
        // Named queries from query and switch tags are read the same way, from the row where
        // runQuery's first next() left the cursor.
        if (qvar != null) {
            if (!qvar.hasRows())
                return new VarResults(null, false);
            return new VarResults(getResultValue(qvar.getResultSet2(), null, rest));
        }
        // may be a variable tied to a previous tag in this select
        // start searching from the bottom of the stack for the tag.
        for (int i = prevNodes.length - 1; i > 0; --i) {
            // For each stack position, from the innermost down to 1, the iterator comes from the
            // nearest earlier node owned by this source. Nodes of other providers are skipped, and
            // positions with no such node, or whose iterator has no foreach tag, are passed over.
            DataSourceIterator dsi = null;
            for (int ii = i - 1; ii >= 0; ii--)
            {
                if (prevNodes[ii].getDataSourceProvider() == this)
                {
                    dsi = prevNodes[ii].getIterator();
                    break;
                }
            }
            if (dsi == null)
                continue;

            // may not be a ForEachTag
            ForEachTag fe = dsi.getTag();
            if (fe == null)
                continue;

            // foreach with varstatus
            if (fe.getAttribute("varStatus").length() > 0) {
                // With varStatus st: ${st.index} is the iterator's index, ${st.count} is the
                // number of next() calls so far, and ${st.first} and ${st.last} are Booleans.
                if (str.equals(fe.getAttribute("varStatus") + ".index"))
                    return new VarResults(Integer.valueOf(dsi.getIndex()));
                if (str.equals(fe.getAttribute("varStatus") + ".count"))
                    return new VarResults(Integer.valueOf(dsi.getCount()));
                if (str.equals(fe.getAttribute("varStatus") + ".first"))
                    return new VarResults(dsi.isFirst() ? Boolean.TRUE : Boolean.FALSE);
                if (str.equals(fe.getAttribute("varStatus") + ".last"))
                    return new VarResults(dsi.isLast() ? Boolean.TRUE : Boolean.FALSE);
            }

            // does a node exist at an offset of the iterator (e.g. @foreach1[1])
            String prevVar = "@" + fe.getAttribute("var") + '[';
            // For a foreach with var row, ${@row[1]} returns a Boolean saying whether the row at
            // offset 1 of the current step exists. The offset must be smaller than the step, which
            // getNode asserts.
            if (str.startsWith(prevVar)) {
                int fix = str.indexOf("]");
                if (fix != -1) {
                    int index = Integer.parseInt(str.substring(prevVar.length(), fix));
                    boolean exists = dsi.getNode(index) == null ? false : true;
                    return new VarResults(exists ? Boolean.TRUE : Boolean.FALSE);
                }
            }

            // just reference an iterator value.
            if ((fe.getAttribute("var").length() > 0) && (fe.getAttribute("var").equals(var))) {
                // Reads the field from the iterator's rows. For example, ${row.price} reads the
                // current row, and ${row[1].price} reads the second row of the current step.
                return new VarResults(getResultValue((ResultSet) dsi.getResultSet(), dsi, rest));
            }

        }
        throw new DataSourceException("unknown ${...} variable in select ${" + str + '}', rawSelect, 5);
    }

    /**
     * @param rs - results of the query
     * @param it - the current data set iterator
     * @param str - .name or [num].... format
     * @return Object value, never a list
     */
    private static Object getResultValue(ResultSet rs, DataSourceIterator it, String str) throws DataSourceException, SQLException, IOException {
        // The trace event is opened here and always closed in the finally block, even when reading
        // fails.
        if (Trace.enabled)
            Trace.startEvent(String.format("%s.getResultValue(%s)", JdbcDataSource.class.getName(), str), "jdbc");
        try {
            if (log.isDebugEnabled())
                log.debug("getResultValue(ResultSet rs, DataSourceIterator it, " + str + ")");

            // .columnNames[x]
            if (str.startsWith(".columnNames[")) {
                // The index is 1-based, as in JDBC metadata, so ${q.columnNames[1]} gives the name
                // of the first column.
                int indexNum = Integer.parseInt(str.substring(".columnNames[".length(), str.length() - 1));
                return rs.getMetaData().getColumnName(indexNum);
            }

            // [set][column], [set].name, [column] or .name
            int i = 0;
            // Worked forms: [3] gives column 3 of set 0. [1][3] gives set 1, column 3. [1].price
            // gives set 1 and the column named price. .price gives set 0 and price. Anything left
            // over after these forms is an illegal tag.
            int set = 0;
            if (str.startsWith("[")) {
                int ix = str.indexOf(']');
                i = Integer.parseInt(str.substring(1, ix));
                str = str.substring(ix + 1);
            }
            if (str.startsWith("[")) {
                int ix = str.indexOf(']');
                set = i;
                i = Integer.parseInt(str.substring(1, ix));
                str = str.substring(ix + 1);
            }
            if (str.startsWith(".")) {
                set = i;
                i = rs.findColumn(str.substring(1, str.length()));
            }
            else if (str.length() > 0) {
                throw new DataSourceException("Illegal tag " + str, 5);
            }

            // an iterator reads from the node at the set offset
            if (it != null) {
                // Without an iterator, set is ignored and rs is read wherever its cursor is. With
                // an iterator, getNode moves the shared cursor to that set's row, and a missing
                // row gives null.
                DataSourceNode node = it.getNode(set);
                if (node == null)
                    return null;
                rs = (ResultSet) node.getIterator().getResultSet();
            }

            // The column type decides the conversion: ARRAY becomes a Java array, BLOB a fully
            // read byte array, CLOB a String, and every other type whatever the driver's getObject
            // returns.
            switch (rs.getMetaData().getColumnType(i)) {
                case Types.ARRAY:
                    Diagnostics.check();
                    return rs.getArray(i).getArray();
                case Types.BLOB:
                    Diagnostics.check();
                    return IoUtils.readAll(rs.getBinaryStream(i));
                case Types.CLOB:
                    return getClobTypeResultValue(rs, i);
                default:
                    return rs.getObject(i);
            }
        } finally {
            if (Trace.enabled)
                Trace.endEvent(String.format("%s.getResultValue(%s)", JdbcDataSource.class.getName(), str));
        }
    }

    private static String getClobTypeResultValue(ResultSet rs, int i) throws SQLException, IOException {
        // A null CLOB gives null. Otherwise the whole character stream is read in 1024-character
        // chunks and the reader is closed afterwards.
        Clob clob = rs.getClob(i);
        if (clob == null)
            return null;
        Reader rdr = clob.getCharacterStream();
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[1024];
        for (;;) {
            int len = rdr.read(buf);
            if (len == -1)
                break;
            sb.append(buf, 0, len);
        }
        rdr.close();
        return sb.toString();
    }

    private void replace(StringBuffer selectBfr, String str, String rep, boolean parameterize, boolean like) {
        // Only when both flags are set is rep escaped for the detected syntax before it is pasted.
        // With syntax 0 or SYNTAX_EXCEL the default case copies every character unchanged.
        if (parameterize && like) {
            // need to escape special LIKE characters as the value may be inserted in a LIKE.
            // Each DB has its own escape method.
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < rep.length(); i++) {
                char ch = rep.charAt(i);
                switch (syntax) {
                    // Example for SYNTAX_SQLSERVER: O'Neil_50% becomes O''Neil[_]50[%]. Quotes are
                    // doubled, and the wildcard characters and the opening bracket are wrapped in
                    // brackets.
                    case SYNTAX_SQLSERVER:
                        switch (ch) {
                            case '\'':
                                buf.append("''");
                                break;
                            case '_':
                                buf.append("[_]");
                                break;
                            case '%':
                                buf.append("[%]");
                                break;
                            case '[':
                                buf.append("[[]");
                                break;
                            default:
                                buf.append(ch);
                                break;
                        }
                        break;
                    // Backslash escapes are used here: a_b becomes a\_b, a single quote becomes
                    // \', and a backslash is doubled.
                    case SYNTAX_MYSQL:
                        Diagnostics.check();
                        switch (ch) {
                            case '\'':
                                Diagnostics.check();
                                buf.append("\\'");
                                break;
                            case '"':
                                Diagnostics.check();
                                buf.append("\\\"");
                                break;
                            case '_':
                                Diagnostics.check();
                                buf.append("\\_");
                                break;
                            case '%':
                                Diagnostics.check();
                                buf.append("\\%");
                                break;
                            case '\\':
                                Diagnostics.check();
                                buf.append("\\\\");
                                break;
                            default:
                                Diagnostics.check();
                                buf.append(ch);
                                break;
                        }
                        break;
                    // Quotes are escaped by doubling them, while _, %, backslash and ? get a
                    // backslash in front.
                    case SYNTAX_DB2:
                        Diagnostics.check();
                        switch (ch) {
                            case '\'':
                                Diagnostics.check();
                                buf.append("''");
                                break;
                            case '"':
                                Diagnostics.check();
                                buf.append("\"\"");
                                break;
                            case '_':
                                Diagnostics.check();
                                buf.append("\\_");
                                break;
                            case '%':
                                Diagnostics.check();
                                buf.append("\\%");
                                break;
                            case '\\':
                                Diagnostics.check();
                                buf.append("\\\\");
                                break;
                            case '?':
                                Diagnostics.check();
                                buf.append("\\?");
                                break;
                            default:
                                Diagnostics.check();
                                buf.append(ch);
                                break;
                        }
                        break;
                    // Single quotes are doubled, and % and backslash get a backslash in front.
                    // Underscore is copied unchanged.
                    case SYNTAX_ORACLE:
                        Diagnostics.check();
                        switch (ch) {
                            case '\'':
                                Diagnostics.check();
                                buf.append("''");
                                break;
                            case '%':
                                Diagnostics.check();
                                buf.append("\\%");
                                break;
                            case '\\':
                                Diagnostics.check();
                                buf.append("\\\\");
                                break;
                            default:
                                Diagnostics.check();
                                buf.append(ch);
                                break;
                        }
                        break;
                    default:
                        buf.append(ch);
                        break;
                }
            }
            rep = buf.toString();
        }

        // Every occurrence is replaced. The search resumes one character before the end of the
        // inserted text. For example, replacing ${a} with 42 at index 10 resumes the search at
        // index 11.
        int i = 0;
        while ((i = selectBfr.indexOf(str, i)) != -1) {
            selectBfr.replace(i, i + str.length(), rep);
            i += rep.length() - 1;
        }
    }

    /**
     * Returns the query mode of the query text.
     *
     * @param query      the query text.
     * @param tag        the tag the query is for, may be null.
     */
    public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
        // Delegates to StringUtils2.classifyValue with category 2. As the node methods use the
        // result: 2 is evaluated as a macro expression, 1 is resolved as text, and 0 is executed
        // as SQL.
        return getActualQueryMode(query, tag);
    }

    private int getActualQueryMode(String select, BaseTag tag) {
        return StringUtils2.classifyValue(2, select, tag);
    }

    /**
     * Encodes the name in [name], `name` or "name" depending on the database type if it contains a space.
     * @param name a name that may need to be enclosed in quotes
     * @return the name, enclosed in quotes if needed.
     */
    private String getSafeDbElementName(String name) {
        // Names already starting with [, ", ' or ` are returned untouched, as are names with no
        // space. Example: Order Details becomes [Order Details] for SYNTAX_SQLSERVER, `Order
        // Details` for SYNTAX_MYSQL, and "Order Details" for every other syntax.
        if ((name.startsWith("[")) || (name.startsWith("\"")) || (name.startsWith("'")) || (name.startsWith("`")))
            return name;
        if (name.indexOf(' ') == -1)
            return name;
        switch (syntax) {
            case SYNTAX_SQLSERVER:
                return '[' + name + ']';
            case SYNTAX_MYSQL:
                return '`' + name + '`';
            default:
                return '"' + name + '"';
        }
    }

    public Connection getConnection() {
        // Returns the live connection, or null after close().
        return conn;
    }
    
    public void addSelectListener(JdbcSelectListener listener) {
        // Listeners stay registered for the life of the source and are called in the order they
        // were added.
        listeners.add(listener);
    }

    /**
     * The value of a variable and whether it is the name of a view we created.
     */
    private class VarResults {
        /**
         * parse may rewrite value, for example widening it to a whole quoted literal. fromView
         * marks a view name, which parse neither binds nor escapes.
         */
        Object value;
        boolean fromView;

        private VarResults(Object value) {
            this.value = value;
            fromView = false;
        }

        private VarResults(Object value, boolean fromView) {
            this.value = value;
            this.fromView = fromView;
        }
    }

    /**
     * Holds a node for the JDBC DataSource implementation.
     */
    private class JdbcNode implements DataSourceNode {
        /**
         * Set by iterator() for a ForEachTag, or by JdbcIterator.getNode on the nodes it returns
         * so that their reads go through the shared cursor. Null otherwise.
         */
        private JdbcIterator iterator = null;
        /**
         * Stack of switch variable names, pushed by addSwitch and popped by endSwitch. An empty
         * string stands for a switch without a var, so pushes and pops stay paired.
         */
        private List<String> switchVar = new ArrayList<String>();

        /**
         * Returns an InputStream containing the BITMAP data represented by the tag.
         *
         * @param tag      - OutTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param state    - all variables for the report.
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getBitmap( " + tag.safeToText() + ")");

            try {
                int selmode = getQueryMode(tag.getNode(), tag);
                String select = BaseTag.cleanQuery(tag.getNode(), selmode);

                // Text that is not SQL becomes the bitmap data itself. Mode 2 evaluates it as an =
                // expression, and mode 1 resolves its references; the value is then turned into a
                // stream. Mode 0 runs the select and reads the raw data of the first column, and
                // no row or empty data gives null.
                if (selmode != 0) {
                    Diagnostics.check(selmode == 2);
                    JdbcSelect ret = (selmode == 2 ?
                        new JdbcSelect(MacroEvaluator.evaluate(state, '=' + select, null, this, prevNodes, EvsavoReports.getDefaultLocale())) :
                        parse(select, prevNodes, false, false));

                    return DataSourceBase.convertToInputStream(ret.select);
                } else {
                    byte[] bytes = getBinaryValue(tag, prevNodes);
                    if ((bytes == null) || (bytes.length == 0))
                        return null;
                    return new ByteArrayInputStream(bytes);
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            }
        }

        /**
         * Returns the value of the node represented by this tag as a string.
         *
         * @param tag      - the import tag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @return String version of the import value, or null if there is no value.
         */
        public String getImport(ImportTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getImport( " + tag.safeToText() + ")");

            // Resolves or runs the tag text through getValue. A null value stays null, and any
            // other value is returned as its toString().
            return getValueString(tag, prevNodes);
        }

        /**
         * Returns the value of the node represented by this tag as a string.
         *
         * @param tag      - the import tag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param locale   - not used.
         * @param state    - not used.
         * @return String version of the import value, or null if there is no value.
         */
        public String getImport(ImportTag tag, DataSourceNode[] prevNodes, Locale locale, IMacroState state) throws DataSourceException {
            // locale and state are ignored.
            return this.getImport(tag, prevNodes);
        }

        /**
         * Returns the link represented by this tag.
         *
         * @param tag      - the tag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @return the link to use (or null).
         */
        public String getLink(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getLink( " + tag.safeToText() + ")");

            // Same path as getImport: the link is the tag value's text, or null.
            return getValueString(tag, prevNodes);
        }

        /**
         * Returns a node value for OutTag.
         *
         * @param tag      - the out tag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param locale   - locale to format values with.
         * @param state    - all variables for the report.
         * @return the value, or null if the node does not exist.
         */
        public Object getOut(OutTag tag, DataSourceNode[] prevNodes, Locale locale, IMacroState state) throws DataSourceException {
            if (Trace.enabled)
                Trace.startEvent(getClass().getName() + ".getOut " + tag.safeToText(), getClass().getName());
            if (log.isDebugEnabled())
                log.debug("getOut( " + tag.safeToText() + ")");

            try {
                int selmode = getQueryMode(tag.getNode(), tag);
                // For text that is not SQL, the macro or resolved value is returned as is. A null
                // value is replaced by the default attribute when one is present, and the value is
                // also stored under var.
                if (selmode != 0) {
                    String select = BaseTag.cleanQuery(tag.getNode(), selmode);
                    JdbcSelect ret = (selmode == 2 ?
                        new JdbcSelect(MacroEvaluator.evaluate(state, '=' + select, null, this, prevNodes, locale)) : parse(select, prevNodes, false, false));
                    if ((ret.select == null) && (tag.containsAttribute("default")))
                        ret.select = tag.getAttribute("default");
                    if (tag.getAttribute("var").length() > 0)
                        userMap.put(tag.getAttribute("var"), ret.select);
                    return ret.select;
                }
                // if the value is null or "" and default is set we return that.
                Object obj = getValue(tag, prevNodes);
                // An empty string counts as missing too, so a found row with an empty value still
                // takes the default. Existence is then decided by isExistingNode, which runs the
                // select a second time.
                if (((obj == null) || (obj.toString().length() == 0)) && (tag.containsAttribute("default")))
                    obj = tag.getAttribute("default");
                // we can return "" but not null if the node does exist.
                if (((obj == null) || (obj.toString().length() == 0)) && (!isExistingNode(tag, prevNodes))) {
                    // remove old value if node does not exist for it.
                    if (tag.getAttribute("var").length() > 0)
                        userMap.remove(tag.getAttribute("var"));
                    return null;
                }
                // Stores the value, possibly the default, under var so later ${...} references can
                // read it.
                if (tag.getAttribute("var").length() > 0)
                    userMap.put(tag.getAttribute("var"), obj);

                return obj;
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            } finally {
                if (Trace.enabled)
                    Trace.endEvent(getClass().getName() + ".getOut " + tag.safeToText());
            }
        }

        /**
         * Returns the value of the OutTag as a stream.
         * @param tag      - the OutTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param state    - all variables for the report.
         * @return the value as a UTF-8 stream, or a container with a null stream if there is no value.
         */
        public InputDataContainer getOutStream(OutTag tag, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getOutStream( " + tag.safeToText() + ")");

            try {
                // In every mode, an empty or missing value gives a container whose stream and
                // encoding are both null. A non-empty value is returned as a byte stream labelled
                // utf-8.
                int selmode = getQueryMode(tag.getNode(), tag);
                String select = BaseTag.cleanQuery(tag.getNode(), selmode);

                // Mode 2 evaluates the cleaned text through the MacroEvaluator overload that takes
                // the state last, without the = prefix used in getOut.
                if (selmode == 2) {
                    Diagnostics.check();
                    Object obj = MacroEvaluator.evaluate(select, null, state);
                    if ((obj == null) || (obj.toString().length() == 0))
                        return new InputDataContainer(null, null);
                    return new InputDataContainer(new ByteArrayInputStream(obj.toString().getBytes()), "utf-8");
                } else if (selmode == 1) {
                    Diagnostics.check();
                    JdbcSelect ret = parse(tag.getNode(), prevNodes, false, false);
                    if ((ret == null) || (ret.select == null) || (ret.select.toString().length() == 0))
                        return new InputDataContainer(null, null);
                    return new InputDataContainer(new ByteArrayInputStream(ret.select.toString().getBytes()), "utf-8");
                } else {
                    // Mode 0 returns the first column's raw data from the first row, labelled
                    // utf-8 like the other branches.
                    byte[] bytes = getBinaryValue(tag, prevNodes);
                    if ((bytes == null) || (bytes.length == 0))
                        return new InputDataContainer(null, null);
                    return new InputDataContainer(new ByteArrayInputStream(bytes), "utf-8");
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            }
        }

        public ChartDataSet getData(ChartTag tag, DataSourceNode[] prevNodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getData( " + tag.safeToText() + ")");
            // Chart data is built by ChartDataImpl, which is handed this node and the stack so it
            // can call back into it.
            return new ChartDataImpl(this, tag, prevNodes, locale).getData();
        }

        public Object getCursor() throws DataSourceException {
            // Valid only after iterator() has run on this node. Returns the foreach result set
            // that the iterator is moving through.
            return iterator.result.resultSet;
        }

        /**
         * Returns true if the node represented by this tag exists else false.
         *
         * @param tag      - the tag to check.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isExistingNode( " + tag.safeToText() + ")");

            int selmode = getQueryMode(tag.getNode(), tag);
            String select = BaseTag.cleanQuery(tag.getNode(), selmode);
            JdbcSelect ret = null;
            JdbcResult tmpJR = null;
            try {
                // Tag types 6, 8, 9 and 11 always run the select. Types 10, 12, 21, 23 and 24 run
                // it only in mode 0 and otherwise fall through to the default branch. Every other
                // type is resolved without running SQL.
                switch (tag.getXmlType()) {
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                        break;
                    case 10:
                    case 12:
                    case 21:
                    case 23:
                    case 24:
                        if (selmode == 0)
                            break;
                    default:
                        // Without SQL, a null value exists only if the tag has a default
                        // attribute. A value that still contains ${ counts as missing.
                        Object value = parse(select, prevNodes, false, false).select;
                        if (value == null)
                            return tag.containsAttribute("default");
                        return (value.toString().contains("${") ? false : true);
                }

                // The select runs only to find out whether a first row exists. The result is
                // closed in finally whatever happens.
                ret = parse(select, prevNodes, false, true);
                if (ret.select == null)
                    return false;
                tmpJR = executeSelect2(ret);
                return tmpJR.resultSet.next();
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            } catch (SQLException ex) {
                log.warn("isExistingNode select=" + ret.select, ex);
                DataSourceException dse = new DataSourceException("isExistingNode(" + select + ')', ret == null ? null : ret.toString(), ex, 1);
                SetDseProps(dse, tag, prevNodes);
                throw dse;
            } finally {
                if (tmpJR != null)
                    tmpJR.close2();
            }
        }

        /**
         * Evaluates an expression as a boolean.
         *
         * @param text     - the expression.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param state    - all variables for the report.
         */
        public boolean evaluate(String text, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("evaluate( " + text + ")");

            try {
                // Text that is not a macro is resolved with valueOnly set, so strings reach
                // SimpleEvaluator quoted. No SQL runs here, and text that resolves to nothing is
                // false.
                int selmode = getQueryMode(text, null);
                String select = BaseTag.cleanQuery(text, selmode);

                if (selmode == 2)
                    return MacroEvaluator.evaluateBoolean('=' + select, null, this, prevNodes, Locale.getDefault(), state);
                else {
                    JdbcSelect sel = parse(text, prevNodes, true, false);
                    if ((sel == null) || (sel.select == null) || (sel.select.toString().length() == 0))
                        return false;
                    return SimpleEvaluator.evaluateBoolean(sel.select.toString(), null);
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, null, prevNodes);
                throw ex;
            }
        }

        /**
         * Returns the value of the IfTag as a boolean.
         *
         * @param tag      - the IfTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param state    - all variables for the report.
         */
        public boolean isIf(IfTag tag, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isIf( " + tag.safeToText() + ")");

            // An if tag is evaluated by evaluateTag, the same test that case tags use.
            return evaluateTag(tag, prevNodes, state);
        }

        private boolean evaluateTag(BaseTag tag, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            // Mode 2 is evaluated as an = expression and mode 1 with a leading quote. Mode 0 runs
            // the select and is true when at least one row comes back.
            int selmode = getQueryMode(tag.getNode(), tag);
            String select = BaseTag.cleanQuery(tag.getNode(), selmode);
            if (selmode == 2) {
                return MacroEvaluator.evaluateBoolean('=' + select, null, this, prevNodes, Locale.getDefault(), state);
            } else if (selmode == 1) {
                return MacroEvaluator.evaluateBoolean('\'' + select, null, this, prevNodes, Locale.getDefault(), state);
            } else {
                JdbcSelect ret = null;
                boolean hasRows = false;
                JdbcResult tmpJR = null;
                try {
                    ret = parse(select, prevNodes, false, true);
                    if ((ret == null) || (ret.select == null) || (ret.select.toString().length() == 0))
                        return false;
                    tmpJR = executeSelect2(ret);
                    hasRows = tmpJR.resultSet.next();
                    // with notEmpty, a found row also needs a non-empty value
                    if (tag.getAttribute("notEmpty").equals("true"))
                        if (hasRows) {
                            // With notEmpty=true, the chosen column of the first row must also be
                            // a non-empty string. A row whose value is null or empty makes the
                            // test false.
                            String value = tmpJR.resultSet.getString(getSelectOrdinal(tmpJR.resultSet, ret.select.toString()));
                            hasRows = (value != null) && (value.length() > 0);
                        }
                } catch (DataSourceException ex) {
                    SetDseProps(ex, tag, prevNodes);
                    throw ex;
                } catch (SQLException ex) {
                    log.warn("isIf select=" + ret.select, ex);
                    DataSourceException dse = new DataSourceException("isIf(" + select + ')', ret == null ? null : ret.toString(), ex, 1);
                    SetDseProps(dse, tag, prevNodes);
                    throw dse;
                } finally {
                    if (tmpJR != null)
                        tmpJR.close2();
                }
                return hasRows;
            }
        }

        /**
         * Called on SwitchTag tags before the tag container is added to the path.
         * If the tag has a var and a query, the query is run.
         *
         * @param tag      - the SwitchTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @return true if the case tags should execute, false if not.
         */
        public boolean addSwitch(SwitchTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addSwitch( " + tag.safeToText() + ")");

            Diagnostics.check();

            String var = (String) tag.getAttribute("var");
            String queryText = tag.getNode();
            Diagnostics.check(var == null);
            Diagnostics.check((var != null) && (var.length() == 0));
            Diagnostics.check((var != null) && (var.length() > 0));
            // Every switch pushes exactly one entry, an empty string when it has no var, so each
            // endSwitch pops the entry belonging to its own switch.
            switchVar.add(var == null ? "" : var);

            // Only a switch with both a var and query text opens a named query. Its first-row
            // result decides whether the cases run, and the query stays open for ${var.field}
            // references until endSwitch.
            if ((var != null) && (var.length() > 0) && (queryText != null) && (queryText.length() > 0)) {
                Diagnostics.check();
                return runQuery(tag, prevNodes);
            }
            else {
                return true;
            }
        }

        /**
         * Returns the value of the CaseTag as a boolean.
         *
         * @param tag      - the CaseTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         */
        public boolean isCase(CaseTag tag, DataSourceNode[] prevNodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("isCase( " + tag.safeToText() + ")");

            Diagnostics.check();
            // A case is evaluated exactly like an if tag, against its own text.
            return evaluateTag(tag, prevNodes, state);
        }

        /**
         * Called on the end of a switch. Removes the query added by addSwitch if there was one.
         *
         * @param tag      - the EndSwitchTag.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         */
        public void endSwitch(EndSwitchTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("endSwitch( " + tag.safeToText() + ")");

            // Assumes switches nest, so the entry on top of the stack belongs to this end tag. A
            // non-empty var closes and removes the query that addSwitch opened.
            String var = (String) switchVar.remove(switchVar.size() - 1);
            Diagnostics.check(var == null);
            Diagnostics.check((var != null) && (var.length() == 0));
            Diagnostics.check((var != null) && (var.length() > 0));
            if ((var != null) && (var.length() != 0)) {
                removeQuery(var);
            }
        }

        /**
         * Returns a DataSourceIterator for the tag.
         * @param tag      - the ForEachTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @return An iterator from the beginning.
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            // The iterator runs the select in its constructor. It is stored on this node, where
            // getCursor and the foreach stack find it.
            iterator = new JdbcIterator(tag, prevNodes);
            return iterator;
        }

        /**
         * Returns the current iterator for the ForEachTag.
         * NOTE: Only call on a node that is from a ForEachTag.
         *
         * @return The iterator being used to process the items from the ForEachTag.
         */
        public DataSourceIterator getIterator() {
            return iterator;
        }

        /**
         * Returns true if the text is a SQL query.
         * @param fmt The text to check
         */
        public boolean isSelect(String fmt, boolean careNot) {
            // careNot is not used. The answer comes from StringUtils2.isSqlQuery on the text
            // alone.
            return StringUtils2.isSqlQuery(fmt);
        }

        public boolean addQuery(QueryTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("addQuery( " + tag.safeToText() + ")");

            return runQuery(tag, prevNodes);
        }

        private boolean runQuery(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            JdbcSelect ret = null;
            try {
                // A query that reuses a var first closes and removes the old query, so the name
                // always refers to the latest one.
                if (queries.containsKey(tag.getAttribute("var"))) {
                    removeQuery(tag.getAttribute("var"));
                }
                // Empty tag text counts as success and opens nothing.
                if (tag.getNode().length() == 0)
                    return true;

                ret = parse(tag.getNode(), prevNodes, false, true);

                // The first next() happens here, so the stored cursor already sits on the row that
                // ${var.field} reads. The return value tells the caller whether such a row exists.
                if (ret.select.toString().length() > 0) {
                    JdbcResult tmpJR = executeSelect2(ret);
                    boolean hasRows = tmpJR.resultSet.next();
                    queries.put(tag.getAttribute("var"), new QueryVars(tag, tmpJR.statement, tmpJR.resultSet, hasRows));
                    return hasRows;
                }
                else { // empty select, nothing to run.
                    // A select that resolves to empty text opens nothing and reports no rows.
                    Diagnostics.check();
                    return false;
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            } catch (SQLException ex) {
                log.warn("addQuery select=" + ret, ex);
                DataSourceException dse = new DataSourceException("addQuery(" + tag.getNode() + ')', ret == null ? null : ret.toString(), ex, 1);
                SetDseProps(dse, tag, prevNodes);
                throw dse;
            }
        }

        private void removeQuery(String key) {
            // Expects key to be registered. The query's result set and statement are closed as it
            // is removed.
            QueryVars qvar = (QueryVars) queries.remove(key);
            qvar.close3();
        }

        /**
         * Set a variable which will be included in the hash table of variables. This variable can be retrieved
         * using the ${name} convention.
         *
         * @param tag      - the setTag to get value for.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @param locale   The users local for formatting.
         * @param state    - all variables for the report.
         */
        public void addSet(SetTag tag, DataSourceNode[] prevNodes, Locale locale, IMacroState state) throws DataSourceException {
            try {
                if (log.isDebugEnabled())
                    log.debug("addSet( " + tag.safeToText() + ")");

                int selmode = getQueryMode(tag.getNode(), tag);
                Object obj = null;
                String select = BaseTag.cleanQuery(tag.getNode(), selmode);

                // detect a select that uses the variable it is creating.
                String userMapVal = "${" + tag.getAttribute("var") + "}";
                // This check applies only while var is still undefined. Once the variable exists,
                // text that refers to it may redefine it and reads the old value while doing so.
                if (!userMap.containsKey(tag.getAttribute("var")))
                    if (select.indexOf(userMapVal) != -1)
                        throw new DataSourceException("You cannot use " + userMapVal + " when creating the variable " + userMapVal, 5);

                if (select.length() > 0) {

                    // Mode 0 runs the select and stores the first row's value. Mode 2 evaluates
                    // the expression. Other modes store the resolved text, or the native value of
                    // a lone reference.
                    switch (selmode) {
                        case 0:
                            obj = getValue(tag, prevNodes);
                            break;
                        case 2:
                            obj = MacroEvaluator.evaluate(state, '=' + select, null, this, prevNodes, locale);
                            break;
                        default:
                            JdbcSelect ret = parse(select, prevNodes, false, false);
                            obj = ret.select;
                            break;
                    }
                    if (userMap.containsKey(tag.getAttribute("var")))
                        userMap.remove(tag.getAttribute("var"));
                    userMap.put(tag.getAttribute("var"), obj);
                }
                else {
                    // Empty text removes the variable.
                    userMap.remove(tag.getAttribute("var"));
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            }
        }

        private String getValueString(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            Object obj = getValue(tag, prevNodes);
            if (obj == null)
                return null;
            return obj.toString();
        }
        private Object getValue(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            // Mode 2 is evaluated with a null state and the default locale. Mode 1 is resolved as
            // text and returned without running SQL. Mode 0 runs the select and returns the chosen
            // column of the first row, or null when no row comes back.
            int selmode = getQueryMode(tag.getNode(), tag);
            String select = BaseTag.cleanQuery(tag.getNode(), selmode);
            Diagnostics.check(selmode == 2);
            if (selmode == 2)
                return MacroEvaluator.evaluate(null, '=' + select, null, this, prevNodes, Locale.getDefault());

            JdbcSelect ret = null;
            JdbcResult tmpJR = null;

            try {
                ret = parse(select, prevNodes, false, (selmode == 0) ? true : false);

                if (selmode != 0)
                    return ret.select;

                if ((ret == null) || (ret.select == null) || (ret.select.toString().length() == 0))
                    return ret == null ? null : ret.select;

                tmpJR = executeSelect2(ret);
                if (!tmpJR.resultSet.next())
                    return null;
                Object obj = tmpJR.resultSet.getObject(getSelectOrdinal(tmpJR.resultSet, ret.select.toString()));
                // a Clob is returned as a string.
                if (obj instanceof Clob) {
                    Clob clob = (Clob) obj;
                    // A CLOB is read whole with getSubString, starting at position 1, which is the
                    // first character in JDBC. Its length is cast to int.
                    obj = clob.getSubString(1, (int) clob.length());
                }
                return obj;
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            } catch (SQLException ex) {
                log.warn("getValue select=" + ret.select, ex);
                DataSourceException dse = new DataSourceException("Error on executeQuery", ret == null ? null : ret.toString(), ex, 1);
                SetDseProps(dse, tag, prevNodes);
                throw dse;
            } finally {
                if (tmpJR != null)
                    tmpJR.close2();
            }
        }

        /**
         * Walks a foreach select in steps. index is the 0-based number of the first row in the
         * current step, count is the number of next() calls, and lastRow is the 1-based number of
         * the last row (set only when step is not 1, otherwise -1). pending is 1 while the cursor
         * holds a row not yet handed out, and hasCurrent says whether that row exists.
         */
        class JdbcIterator implements DataSourceIterator {
            private JdbcResult result;
            private int index;
            private int count;
            private ForEachTag tag;
            private int lastRow;
            boolean first = true;
            int pending = 0;
            boolean hasCurrent = true;

            private boolean advance() throws SQLException {
                // Reads at most one row ahead. A second call while a row is pending returns the
                // saved answer without moving the cursor.
                if (pending > 0)
                    return hasCurrent;
                pending++;
                hasCurrent = result.resultSet.next();
                return hasCurrent;
            }
            private boolean moveRow() throws SQLException {
                // Uses up a read-ahead row instead of moving when one is pending. Otherwise it
                // moves the cursor to the next row.
                if (pending == 0) {
                    hasCurrent = result.resultSet.next();
                    return hasCurrent;
                }
                pending = 0;
                return hasCurrent;
            }
            private int currentRow() throws SQLException {
                // Gives the row the iterator stands on, ignoring any read-ahead. For example,
                // after advance() moved from row 4 to row 5, getRow() is 5 but this returns 4.
                if (pending == 0)
                    return result.resultSet.getRow();
                return (result.resultSet.getRow() - pending);
            }
            JdbcIterator(ForEachTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
                String tagNode = tag.getNode();
                this.tag = tag;
                count = 0;
                result = new JdbcResult();
                JdbcSelect ret = null;
                try {
                    // The text is cleaned as mode 0 whatever it contains, then parsed and run as
                    // SQL.
                    String select = BaseTag.cleanQuery(tag.getNode(), 0);
                    ret = JdbcDataSource.this.parse(select, prevNodes, false, true);
                    result = executeSelect2(ret);

                    // set the beginning point and last row.
                    int begin = (tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0);
                    int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                    // With a step other than 1, the last row number is fetched up front so hasNext
                    // and getNode can stop at it. For example, 10 rows give lastRow 10, and an
                    // empty result leaves lastRow at 0.
                    if (step != 1) {
                        if (result.resultSet.last()) {
                            lastRow = currentRow();
                            result.resultSet.beforeFirst();
                        }
                    }
                    else {
                        lastRow = -1;
                    }
                    // Moves the cursor onto 1-based row begin + 1 and leaves index equal to begin:
                    // begin 0 stops on row 1, begin 2 on row 3. If rows run out first, index is
                    // set to begin and hasCurrent is false.
                    index = -1;
                    for (; index < begin; index++) {
                        if (!moveRow()) {
                            index = begin; // no records.
                            break;
                        }
                    }
                    // Marks the row just reached as pending. The first hasNext() then answers from
                    // hasCurrent, and the first next() hands that row out without moving.
                    pending = 1;
                } catch (DataSourceException ex) {
                    SetDseProps(ex, tag, prevNodes);
                    throw ex;
                } catch (SQLException ex) {
                    log.warn("JdbcIterator" + "select=" + tagNode, ex);
                    DataSourceException dse = new DataSourceException("JdbcIterator select=" + tagNode, ret == null ? null : ret.toString(), ex, 1);
                    SetDseProps(dse, tag, prevNodes);
                    throw dse;
                }
            }
            public ForEachTag getTag() {
                return tag;
            }
            public boolean hasNext() {
                // do we have a pending call?
                if (pending > 0)
                    return hasCurrent;
                // Reads step and end from the tag on every call. Example: with index 4 and step 3,
                // end 6 gives 7 > 6, so there are no more rows. With lastRow 8, 7 >= 8 is false,
                // so the cursor is asked next.
                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                int end = (tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);

                if (index + step > end)
                    return false;

                if ((lastRow != -1) && (index + step >= lastRow))
                    return false;

                try {
                    // if the driver cannot answer isLast/isAfterLast, read ahead a row instead.
                    try
                    {
                        return (result.resultSet.isLast() || result.resultSet.isAfterLast() ? false : true);
                    } catch (SQLException e)
                    {
                        return advance();
                    }
                } catch (SQLException ex) {
                    log.error("JdbcDataSource hasNext()", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
            public Object next() {
                try {
                    // count goes up on every call, so getCount is 1 for the first element.
                    count++;
                    if (first)
                    {
                        // we do the first record now.
                        first = false;
                        // The first call hands out the row the constructor already reached,
                        // without moving the cursor.
                        pending = 0;
                    }
                    else
                    {
                        int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);

                        // handle case where the result set is already ahead of the index.
                        int back = currentRow() - index - 1;
                        // back is how far past the step's first row the cursor already stands, for
                        // example after getNode moved it. With index 3 and current row 5, back is
                        // 1, so step 3 needs only 2 more moves to reach row 7, the first row of
                        // index 6. At least one move is always made.
                        int jump = (int)step - back;
                        Diagnostics.check(jump < 1);
                        jump = Math.max(jump, 1);
                        for (int i = 0; i < jump; i++)
                            if (!moveRow())
                            {
                                throw new NoSuchElementException("Tried to read past end of ResultSet");
                            }
                        index += step;
                    }

                    // The returned node has no iterator of its own. Field reads go through
                    // getNode, which binds new nodes to this iterator.
                    return new JdbcNode();
                } catch (SQLException ex) {
                    log.warn("JdbcDataSource next()", ex);
                    throw new NoSuchElementException("JdbcDataSource next(): " + ex);
                }
            }
            public DataSourceNode getNode(int offset) {
                // Moves the shared cursor to 1-based row index + offset + 1 and returns a node
                // bound to this iterator. Example: index 3, step 3 and offset 2 target row 6. The
                // cursor moves forward with moveRow and backward with previous(), so anything else
                // reading this result set sees the new position.
                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                AssertException._assert((0 <= offset) && (offset < step));
                try {
                    if (index + offset + 1 == currentRow()) {
                        JdbcNode jn = new JdbcNode();
                        jn.iterator = this;
                        return jn;
                    }

                    // With step 1, lastRow is -1, so any target other than the current row returns
                    // null.
                    if (index + offset + 1 > lastRow) {
                        return null;
                    }

                    while (index + offset + 1 > currentRow())
                        if (!moveRow())
                            throw new NoSuchElementException("Tried to read past end of ResultSet");
                    while (index + offset + 1 < currentRow())
                        if (!result.resultSet.previous())
                            throw new NoSuchElementException("Tried to read past begining of ResultSet");
                    JdbcNode jn = new JdbcNode();
                    jn.iterator = this;
                    return jn;
                } catch (SQLException ex) {
                    log.warn("JdbcDataSource getNode()", ex);
                    throw new NoSuchElementException("JdbcDataSource getNode(): " + ex);
                }
            }
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }
            public int getIndex() {
                return index;
            }
            public int getCount() {
                return count;
            }
            public boolean isFirst() {
                return count == 1;
            }
            /**
             * Uses the same test as hasNext, so asking whether this is the last row can read one
             * row ahead.
             */
            public boolean isLast() throws DataSourceException {
                return (!hasNext());
            }
            public void close() throws DataSourceException {
                // Closes the result set and its statement. JdbcNode.close() calls this method.
                result.close2();
            }
            public Object getResultSet() throws DataSourceException {
                return result.resultSet;
            }
        }

        private JdbcResult executeSelect2(JdbcSelect select) throws SQLException, DataSourceException {
            if (Trace.enabled)
                Trace.startEvent(getClass().getName() + ".executeSelect() " + select.select.toString(), "jdbc");

            // Takes one of three paths. Text starting with exec becomes a callable statement. A
            // bare dataset reference is replaced by the dataset's select. Any other text is
            // prepared as is. In every path, parameters are bound in order to the ? marks.
            String sel = select.select.toString();

            if (log.isDebugEnabled()) {
                if (select.parameters.size() == 0)
                    log.debug("executeSelect(" + sel + ')');
                else {
                    StringBuffer sb = new StringBuffer("executeSelect(" + sel + ", ");
                    for (Iterator iterator = select.parameters.iterator(); iterator.hasNext();) {
                        sb.append(iterator.next()).append("; ");
                    }
                    sb.delete(sb.length() - 2, sb.length());
                    sb.append(')');
                    log.debug(sb.toString());
                }
            }

            try {
                JdbcResult ret = new JdbcResult();
                // Example: exec GetSales @name = S'abc', @n = ? gives the procedure GetSales with
                // two parameters and the call text { call GetSales (?,?) }.
                if (sel.toLowerCase().trim().startsWith("exec ")) {
                    // Get the procedure name, and the stored procedure parameters
                    String procAndParams = sel.trim().substring(4).trim();
                    // findSpaceIndex finds the first space outside [...], so a bracketed name such
                    // as [My Proc] keeps its space. When there is no space, the whole text is the
                    // procedure name.
                    int ix = findSpaceIndex(procAndParams);
                    String procName = (ix < procAndParams.length() ? procAndParams.substring(0, ix + 1).trim() : procAndParams);

                    // parse the "name = value" parameters
                    List<StoredProcParams> lt = new ArrayList<StoredProcParams>();

                    StringTokenizer st = new StringTokenizer(procAndParams.substring(ix).trim(), ",", false);

                    while (st.hasMoreTokens())                {
                        String param = st.nextToken();
                        // Comma-separated tokens without = are skipped, and tokens with an empty
                        // name or value are dropped.
                        int nIndex = param.indexOf('=');
                        if(nIndex == -1) {
                             //not a param
                        	continue;
                        }
                        String theParam = param.substring(0, nIndex);
                        String theValue = param.substring(nIndex + 1);
                        theParam = theParam.trim();
                        theValue = theValue.trim();
                        if(theParam.length() == 0 ||
                                theValue.length() == 0) {
                              Diagnostics.check();
                        } else {
                           // Values shorter than four characters, such as 5 or i?, carry no quoted
                           // type form. That form needs a letter, two quote marks and at least one
                           // character.
                           if(theValue.length() < 4) //this means there is no type
                               lt.add(new StoredProcParams(theParam, ' ', theValue));
                           else {
                              // In the letter-then-quoted form, the letter is the type and the
                              // quoted text is the value. For example, i'42' gives type i and
                              // value 42.
                              if(theValue.charAt(1) == '\'' && theValue.charAt(theValue.length() - 1) == '\'') { //then there is a type
                                  lt.add(new StoredProcParams(theParam, 
                                                             theValue.charAt(0),
                                                             theValue.substring(2, theValue.length() - 1).trim()));
                              } else if(theValue.charAt(1) == '$' && 
                                        theValue.charAt(2) == '{' &&
                                        theValue.charAt(theValue.length() - 1) == '}') {
                                  Diagnostics.check();
                                  //there is a type
                                  lt.add(new StoredProcParams(theParam, 
                                                              theValue.charAt(0),
                                                              theValue.substring(2, theValue.length() - 1).trim()));
                              } else {
                                    // Any other value has no type, and surrounding single quotes
                                    // are removed.
                                    if(theValue.charAt(0) == '\'' &&
                                       theValue.charAt(theValue.length() - 1) == '\'')
                                        theValue = theValue.substring(1, theValue.length() - 1).trim();
                                    lt.add(new StoredProcParams(theParam, 
                                                                ' ',
                                                                theValue));
                              }
                           }
                       }
                    }

                    StringBuffer tmp = null;
                    if (lt.size() > 0) {
                        // Writes one ? per parsed parameter in JDBC call escape syntax. With no
                        // parameters the call has no parentheses.
                        tmp = new StringBuffer("{ call " + procName + " (");
                        for (int i = 0; i < lt.size(); i++)
                            tmp.append("?,");
                        if (lt.size() > 0)
                            tmp.deleteCharAt(tmp.length() - 1);
                        tmp.append(") }");
                    }
                    else
                            tmp = new StringBuffer("{ call " + procName + " }");

                    CallableStatement stmt = conn.prepareCall(tmp.toString(), resultSetType, ResultSet.CONCUR_READ_ONLY);
                    ret.statement = stmt;
                    // When the driver supports named parameters, values are bound by name, with
                    // any leading @ removed, instead of by position i + 1.
                    boolean namedParams = conn.getMetaData().supportsNamedParameters();
                    String outParamName = null;
                    int outParamNum = 1;
                    boolean hasOutParam = false;
                    Iterator paramValItr = select.parameters.iterator();
                    for (int i = 0; i < lt.size(); i++) {
                        StoredProcParams spp = (StoredProcParams) lt.get(i);
                        // A value of RETURN registers an output parameter, and the object it
                        // returns is later read as the result set instead of the result of
                        // executeQuery.
                        if (spp.value.equals("RETURN")) {
                            // -10 is the driver specific cursor type
                            if (namedParams) {
                                stmt.registerOutParameter(spp.name, -10);
                                outParamName = spp.name;
                            } else {
                                Diagnostics.check();
                                stmt.registerOutParameter(i + 1, -10);
                                outParamNum = i + 1;
                            }
                            hasOutParam = true;
                        } else {
                            //parse the parameter type
                            char typeChar = spp.type;
                            // A two-character value ending in ?, such as i?, takes its type from
                            // the first letter and binds the next value that parse collected.
                            if(spp.value.length() == 2 && 
                               spp.value.charAt(1) == '?') {
                                    typeChar = spp.value.charAt(0);
                                    spp.value = spp.value.substring(1).trim();
                            }
 
                            //remove enclosing quotes
                            if(spp.value.charAt(0)          == '\'' &&
                               spp.value.charAt(spp.value.length()-1) == '\'')
                                spp.value = spp.value.substring(1, spp.value.length() - 1).trim();

                            // a ? takes the next parameter value
                            Object objVal = spp.value.equals("?") ? paramValItr.next() : spp.value;

                            // strip a leading @ from named parameters
                            if (namedParams && spp.name.startsWith("@"))
                                spp.name = spp.name.substring(1).trim();
                            
                            // callable statements get a java.sql.Date
                            if (objVal instanceof Date)
                               objVal = new java.sql.Date(((Date) objVal).getTime());
                            // The text NULL binds SQL null. Otherwise the type letter picks the
                            // setter: s short, c BigDecimal, i int, b byte, f float, d double, l
                            // long, N long (or double when there is a dot), S string, o boolean, D
                            // date; anything else uses setObject. Numbers are converted directly
                            // and text is parsed.
                            try {
                               if(objVal.toString().equals("NULL")) {
                                  if (namedParams)
                                     stmt.setNull(spp.name, Types.NULL);
                                  else
                                     stmt.setNull(i + 1, Types.NULL);
                               } else {
                                 switch(typeChar) {
                                    case 's':
                                        Diagnostics.check();
                                        if (namedParams)
                                            stmt.setShort(spp.name, objVal instanceof Number ? ((Number)objVal).shortValue(): Short.parseShort(objVal.toString()));
                                        else
                                            stmt.setShort(i + 1, objVal instanceof Number ? ((Number)objVal).shortValue() : Short.parseShort(objVal.toString()));
                                        break;
                                    case 'c':
                                        Diagnostics.check(objVal instanceof BigDecimal);

                                        Diagnostics.check(!(objVal instanceof BigDecimal));
                                        if (namedParams)
                                            stmt.setBigDecimal(spp.name, objVal instanceof BigDecimal ? (BigDecimal)objVal: new BigDecimal(objVal.toString()));
                                        else
                                            stmt.setBigDecimal(i + 1, objVal instanceof BigDecimal ? (BigDecimal)objVal : new BigDecimal(objVal.toString()));
                                        break;
                                    case 'i':
                                        if (namedParams)
                                            stmt.setInt(spp.name, objVal instanceof Number ? ((Number)objVal).intValue(): Integer.parseInt(objVal.toString()));
                                        else
                                            stmt.setInt(i + 1, objVal instanceof Number ? ((Number)objVal).intValue() : Integer.parseInt(objVal.toString()));
                                        break;
                                      case 'b':
                                          Diagnostics.check();
                                          if (namedParams)
                                              stmt.setByte(spp.name, objVal instanceof Number ? ((Number)objVal).byteValue(): Byte.parseByte(objVal.toString()));
                                          else
                                              stmt.setByte(i + 1, objVal instanceof Number ? ((Number)objVal).byteValue() : Byte.parseByte(objVal.toString()));
                                          break;
                                      case 'f':
                                        if (namedParams)
                                            stmt.setFloat(spp.name, objVal instanceof Number ? ((Number)objVal).floatValue(): Float.parseFloat(objVal.toString()));
                                        else
                                            stmt.setFloat(i + 1, objVal instanceof Number ? ((Number)objVal).floatValue() : Float.parseFloat(objVal.toString()));
                                        break;
                                      case 'd':
                                          Diagnostics.check();
                                          if (namedParams)
                                              stmt.setDouble(spp.name, objVal instanceof Number ? ((Number)objVal).doubleValue(): Double.parseDouble(objVal.toString()));
                                          else
                                              stmt.setDouble(i + 1, objVal instanceof Number ? ((Number)objVal).doubleValue() : Double.parseDouble(objVal.toString()));
                                          break;
                                    case 'l':
                                          Diagnostics.check();
                                          if (namedParams)
                                            stmt.setLong(spp.name, objVal instanceof Number ? ((Number)objVal).longValue(): Long.parseLong(objVal.toString()));
                                          else
                                            stmt.setLong(i + 1, objVal instanceof Number ? ((Number)objVal).longValue() : Long.parseLong(objVal.toString()));
                                        break;
                                      case 'N':
                                          // N decides from the text: 42 binds as the long 42, and
                                          // 4.2 binds as the double 4.2.
                                          if (objVal.toString().indexOf('.') == -1) { //then interpret as an integer.
                                              if (namedParams)
                                                  stmt.setLong(spp.name, objVal instanceof Number ? ((Number)objVal).longValue(): Long.parseLong(objVal.toString()));
                                              else
                                                  stmt.setLong(i + 1, objVal instanceof Number ? ((Number)objVal).longValue() : Long.parseLong(objVal.toString()));
                                          }
                                          else { //interpret as decimal
                                              Diagnostics.check();

                                              if (namedParams)
                                                  stmt.setDouble(spp.name, objVal instanceof Number ? ((Number)objVal).doubleValue(): Double.parseDouble(objVal.toString()));
                                              else
                                                  stmt.setDouble(i + 1, objVal instanceof Number ? ((Number)objVal).doubleValue() : Double.parseDouble(objVal.toString()));
                                          }
                                          break;
                                      case 'S':
                                        if (namedParams)
                                            stmt.setString(spp.name, objVal.toString());
                                        else
                                            stmt.setString(i + 1, objVal.toString());
                                        break;
                                    case 'o':
                                        Diagnostics.check(objVal instanceof Boolean);

                                        Diagnostics.check(!(objVal instanceof Boolean));
                                        if (namedParams)
                                            stmt.setBoolean(spp.name, objVal instanceof Boolean? ((Boolean)objVal).booleanValue(): Boolean.parseBoolean(objVal.toString()));
                                        else
                                            stmt.setBoolean(i + 1, objVal instanceof Boolean ? ((Boolean)objVal).booleanValue() : Boolean.parseBoolean(objVal.toString()));
                                      break;
                                    case 'D':
                                      java.sql.Date jdbcDate;
                                      if(objVal instanceof java.sql.Date)
                                          jdbcDate = (java.sql.Date)objVal;
                                      else {
                                          // Text for a D parameter is converted by
                                          // StringTagFormatter.dataToRaw as a DATE in the default
                                          // locale, and the time of the resulting Date becomes the
                                          // SQL date.
                                          objVal = StringTagFormatter.dataToRaw(objVal.toString(),
                                                                          "DATE",
                                                                          "",
                                                                          Locale.getDefault());
                                         jdbcDate = new java.sql.Date((((Date)objVal).getTime()));
                                      }
                                      if (namedParams)
                                            stmt.setDate(spp.name, jdbcDate);
                                        else
                                            stmt.setDate(i + 1, jdbcDate);
                                      break;
                                    default:
                                        if (namedParams)
                                           stmt.setObject(spp.name, objVal);
                                        else
                                           stmt.setObject(i + 1, objVal);
                                 }
                              }
                           } catch(Exception excep) {
                               // fall back to setObject if the typed setter fails
                               stmt.setObject(i + 1, objVal);
                               continue;
                           }
                        }
                    }

                    // Without RETURN, the call's own result set is read. With RETURN, the
                    // statement is executed and the registered output value is cast to a
                    // ResultSet.
                    if (hasOutParam == false)
                       ret.resultSet = ret.statement.executeQuery();
                    else {
                            ret.statement.execute();
                            if (namedParams)
                                ret.resultSet = (ResultSet) stmt.getObject(outParamName);
                            else
                                ret.resultSet = (ResultSet) stmt.getObject(outParamNum);
                    }
                    return ret;
                }

                JdbcDataset dataset = getDataSet(sel);
                if (dataset != null) {
                    // for RDL Dataset, replace each ${xxx} with ? and add its value as a parameter
                    StringBuffer buf = new StringBuffer(dataset.getSelect());
                    // Example: a dataset select containing where region = ${r} becomes where
                    // region = ?, and the value of r from the user variables is added to the
                    // parameters. A name missing from the variables adds null.
                    int start = 0;
                    while ((start = buf.toString().indexOf("${", start)) != -1) {
                        int startRef = start;
                        int endRef = buf.toString().indexOf("}", start + 1);
                        if (endRef == -1)
                            break;
                        String queryName = buf.toString().substring(startRef + 2, endRef);
                        select.parameters.add((Object) userMap.get(queryName));
                        buf.delete(start, endRef + 1);
                        buf.insert(start, '?');
                        start++;
                    }
                    sel = buf.toString();
                }

                // Every other select is prepared read-only with the configured result set type. A
                // timeout of 0 or more is applied to the statement.
                ret.statement = conn.prepareStatement(sel, resultSetType, ResultSet.CONCUR_READ_ONLY);
                if (timeout >= 0)
                    ret.statement.setQueryTimeout(timeout);

                // Parameters are bound from position 1 in the order parse collected them. A
                // java.util.Date that is not already a java.sql.Date is converted first.
                int param = 1;
                for (Iterator iterator = select.parameters.iterator(); iterator.hasNext();) {
                    Object obj = (Object) iterator.next();
                    // dates are passed as java.sql.Date.
                    if ((obj instanceof Date) && (!(obj instanceof java.sql.Date)))
                        obj = new java.sql.Date(((Date) obj).getTime());
                    ret.statement.setObject(param, obj);
                    param++;
                }

                // Listeners run before the result set below is produced.
                notifyListeners(ret, select);

                ret.resultSet = ret.statement.executeQuery();
                return ret;
            } catch (SQLException ex) {
                throw new DataSourceException("Error on executeSelect", select.select.toString(), ex, 1);
            } finally {
                if (Trace.enabled)
                    Trace.endEvent(getClass().getName() + ".executeSelect() " + select.select.toString());
            }
        }

        private void notifyListeners(JdbcResult jr, JdbcSelect select) throws SQLException {
            // With listeners registered, the prepared statement is executed once here, and each
            // listener gets that result set in turn. executeSelect2 then executes the statement
            // again for its own result set.
            if ((listeners == null) || (listeners.size() <= 0))
                return;
            jr.resultSet = jr.statement.executeQuery();
            for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
            {
                JdbcSelectListener listener = (JdbcSelectListener) iterator.next();
                listener.handleSelectResults(jr.resultSet, select);
            }
        }

        private String stripBrackets(String fn) {
            // Returns the text up to the first space outside [...], with the bracket characters
            // removed. For example, [My Proc] x gives My Proc.
            int level = 0;
            StringBuffer ret = new StringBuffer();
            for (int i = 0; i < fn.length(); i++) {
                if ((fn.charAt(i) == ' ') && (level == 0))
                    break;
                if ((fn.charAt(i) == '[') && (level == 0)) {
                    level = 1;
                    continue;
                }
                if ((fn.charAt(i) == ']') && (level != 0)) {
                    level = 0;
                    continue;
                }
                ret.append(fn.charAt(i));
            }
            return ret.toString().trim();
        }

        private int findSpaceIndex(String fn) {
            // Same scan without copying. Returns the index of the first space outside [...], or
            // the length when there is none. For example, [My Proc] @a = 1 gives 9.
            int level = 0, i;
            for (i = 0; i < fn.length(); i++) {
                if ((fn.charAt(i) == ' ') && (level == 0))
                    break;
                if ((fn.charAt(i) == '[') && (level == 0)) {
                    level = 1;
                    continue;
                }
                if ((fn.charAt(i) == ']') && (level != 0)) {
                    level = 0;
                    continue;
                }
            }
            return i;
        }

        /**
         * Returns the raw data of the first column of the first row of the tag's select, or null if there is none.
         * Text columns are returned as UTF-8 bytes.
         *
         * @param tag the tag holding the select.
         * @param prevNodes The stack of nodes we used to walk to the current node. prevNodes[prevNodes.length - 1] is the node this call is for.
         * @return byte[] containing the raw data for the tag, or null.
         */
        private byte[] getBinaryValue(BaseTag tag, DataSourceNode[] prevNodes) throws DataSourceException {
            String select = BaseTag.cleanQuery(tag.getNode(), getQueryMode(tag.getNode(), tag));
            JdbcResult jr = null;
            JdbcSelect ret = null;

            try {
                ret = JdbcDataSource.this.parse(select, prevNodes, false, true);
                jr = executeSelect2(ret);
                if (!jr.resultSet.next())
                    return null;

                // Only the first column's type is inspected. Text types come back as UTF-8 bytes,
                // CLOB and NCLOB as UTF-8 bytes after reading them whole, and any other type as
                // its full binary stream. A SQL null gives null.
                switch (jr.resultSet.getMetaData().getColumnType(1)) {
                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR: { // treat as char data
                        String str = jr.resultSet.getString(1);
                        if (str == null)
                            return null;
                        return str.getBytes("UTF-8");
                    }
                    case Types.CLOB:
                    case Types.NCLOB: { // treat as char data
                        String str = getClobTypeResultValue(jr.resultSet, 1);
                        if (str == null)
                            return null;
                        return str.getBytes("UTF-8");
                    }
                    default:
                    {
                        InputStream is = jr.resultSet.getBinaryStream(1);
                        if (is == null)
                            return null;
                        byte[] bytes = IoUtils.readAll(is);
                        return bytes;
                    }
                }
            } catch (DataSourceException ex) {
                SetDseProps(ex, tag, prevNodes);
                throw ex;
            } catch (SQLException ex) {
                log.warn("getBinaryValue select=" + ret, ex);
                DataSourceException dse = new DataSourceException("Error on executeQuery(" + select + ')' + ": " + ex.getMessage(), ret == null ? null : ret.toString(), ex, 1);
                SetDseProps(dse, tag, prevNodes);
                throw dse;
            } catch (IOException ex) {
                log.warn("getBinaryValue select=" + ret, ex);
                DataSourceException dse = new DataSourceException("Error on executeQuery(" + select + ')', ret == null ? null : ret.toString(), ex, 6);
                SetDseProps(dse, tag, prevNodes);
                throw dse;
            } finally {
                if (jr != null)
                    jr.close2();
            }
        }
        public void close() throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("close()");
            // Releases the foreach result set if this node ran one. Clearing the field makes a
            // second close() do nothing.
            if (iterator != null) {
                iterator.close();
                iterator = null;
            }
        }

        /** Returns the data represented by the dataSourceRef.
           *
           * @param dataSourceRef a valid (non-null) dataSource ${...} reference.
           * @param prevNodes the current node and all parent nodes.
           * @param locale The users local for formatting.
           * @return an Object[] holding the value.
           */
          public Object[] getVariableValue(String dataSourceRef, DataSourceNode[] prevNodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled())
                log.debug("getVariableValue( " + dataSourceRef + ")");

            try {
                // Resolves the reference without running SQL. A lone reference gives its native
                // value and any other text gives the resolved text, in both cases wrapped in a
                // one-element array.
                JdbcSelect ret = parse(dataSourceRef, prevNodes, false, false);
                return new Object[] { ret.select } ;
            } catch (DataSourceException ex) {
                SetDseProps(ex, null, prevNodes);
                throw ex;
            }
          }

          /** Returns the values of all rows of the query as an Object[].
           *
           * @param query - the select to run.
           * @param prevNodes the current node and all parent nodes.
           * @param locale The users local for formatting.
           * @return the Object[] of the values of all rows.
           */
          public Object[] getEquationData(String query, DataSourceNode[] prevNodes, Locale locale) throws DataSourceException
          {
            if (log.isDebugEnabled())
                log.debug("getEquationData( " + query + ")");

            // Runs the select and collects the chosen column from every row; locale is not used.
            // The result is closed in finally, also after an error.
            ArrayList list = new ArrayList();
            JdbcSelect sel = null;
            JdbcResult tmpJR = null;

            try {
              sel = parse(query, prevNodes, false, true);
              tmpJR = executeSelect2(sel);
              while (tmpJR.resultSet.next())
              {
                list.add(tmpJR.resultSet.getObject(getSelectOrdinal(tmpJR.resultSet, sel.select.toString())));
              }
            } catch (DataSourceException ex) {
                SetDseProps(ex, null, prevNodes);
                throw ex;
            } catch (SQLException ex) {
              log.warn("getFunction select=" + sel, ex);
              DataSourceException dse = new DataSourceException("Error on getFunction(" + query + ')', sel == null ? null : sel.toString(), ex, 1);
              SetDseProps(dse, null, prevNodes);
              throw dse;
            } finally {
              if (tmpJR != null)
                tmpJR.close2();
            }
            return list.toArray() ;
          }

          /**
           * Returns the query mode of the query text.
           * @param query - the query text.
           * @return the query mode.
           * @throws DataSourceException invalid query
           */
          public int getQueryMode(String query, BaseTag tag) throws DataSourceException
          {
            // Same classification as the outer getQueryMode.
            return getActualQueryMode(query, tag);
          }

      public DebugDatasourceState getDatasourceState(DataSourceNode[] prevNodes) {
          // This source provides no debug state.
          return null;
      }

      public DataSourceProvider getDataSourceProvider() {
          // Lets other code reach this source's user map and recognise which nodes on the stack
          // belong to it.
          return JdbcDataSource.this;
      }

        /**
         * One name = value pair from an exec call. type holds the type letter, or a space when
         * there is none. name and value may be adjusted while parameters are bound.
         */
        private class StoredProcParams {
            String name;
            char type;
            String value;

            private StoredProcParams(String name, char type, String value) {
                this.name = name;
                this.type = type;
                this.value = value;
            }

        }
    }

    /**
     * Holds the open statement and results of a query.
     */
    private static class QueryVars {
        /**
         * tag is null for dataset results, which are stored separately from named queries.
         */
        private BaseTag tag;
        private JdbcResult result;
        private boolean hasRows;

        QueryVars(BaseTag queryTag, PreparedStatement stmt, ResultSet rs, boolean hasRows) {
            // hasRows records the answer of the first next(), so readers know whether the cursor
            // is on a row without moving it.
            tag = queryTag;
            result = new JdbcResult();
            result.statement = stmt;
            result.resultSet = rs;
            this.hasRows = hasRows;
        }

        public Statement getStatement() {
            return result.statement;
        }
        public ResultSet getResultSet2() {
            return result.resultSet;
        }

        boolean hasRows() {
            return hasRows;
        }

        public void close3() {
            // Closes the held result set and statement through JdbcResult.
            result.close2();
        }
    }

    /**
     * Have to hold onto all of these returned, so we can properly clean them up.
     */
    private static class JdbcResult {
        /**
         * close2 closes the result set before the statement and sets each field to null, so
         * repeated calls do nothing. Any failure is logged rather than thrown.
         */
        ResultSet resultSet;
        PreparedStatement statement;
        void close2() {
            try {
                if (resultSet != null) {
                  resultSet.close();
                  resultSet = null;
                }
                if (statement != null) {
                  statement.close();
                  statement = null;
                }
            } catch (Exception ex) {
                log.warn("JdbcResult.close", ex);
            }
        }
    }

    public static class JdbcSelect {
        /**
         * select holds SQL or resolved text, or the native value of a lone reference, which may be
         * null. parameters holds the values for the ? marks, in order.
         */
        public Object select;
        public List parameters = new ArrayList();
        private JdbcSelect() {
        }
        public JdbcSelect(Object sel) {
            select = sel;
        }
        public String toString() {
            // Returns null when there is no select, so code that prints a JdbcSelect may print
            // null.
            if (select == null)
                return null;
            return select.toString();
        }
    }
}
