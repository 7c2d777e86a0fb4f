package net.evsavo.datasource.jdbc;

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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.DatasetBase;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.SelectVariable;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.CaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EndSwitchTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.SwitchTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.StreamReader;
import net.evsavo.util.TextUtils;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ReportLocale;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * JdbcDataSource is a <code>DataSourceProvider</code> which handles interpreting
 * SQL queries to populate a template.
 */
public class JdbcDataSource implements DataSourceProvider {

	private Connection connection;
	/**
	 * The datasets by name, used to resolve "${dataset}" and "${dataset.column}" references. null until set.
	 */
    private Map datasets = null;
	/**
	 * The database vendor, used to escape like patterns: 0 = unknown, 1 = SQL Server, 2 = Oracle, 3 = DB2,
	 * 4 = MySQL, 5 = Excel.
	 */
	private int databaseType = 0;

	/**
	 * true if we opened connection ourselves (so we must close it), false if connection passed in (so we must NOT close it).
	 */
	private boolean ownsConnection = false;

	/** Holds value of property map. */
	private Map parameters = new HashMap();
	/**
	 * maps from temp view name to internal view name.
	 */
	private Map views = new HashMap();

	/**
	 * The root node of the data source, so we can start the traversal.
	 */
	private JdbcNode rootNode = new JdbcNode();

	/**
	 * Query timeout. If timeout == -1, the default is not set.
	 */
	private int queryTimeout = -1;

	/**
	 * How variables are put into queries: 0 = substituted as text, 1 = bound as parameters except ${_...} variables,
	 * 2 = always bound as parameters. Set by sql.parameters.
	 * Default is "1".
	 */
	private int paramMode = 1;

	/**
	 * If true, quotes or #s directly around a bound variable are removed along with it.
	 * See sql.smart-quote in ReportLocale.
	 */
	private boolean smartQuote = true;

	private static Logger logger = Logger.getLogger(JdbcDataSource.class);

	/**
	 * holds the open queries of all query tags.
	 * <br>Key is "var", value is QueryVars
	 */
	private Map queryVars = new HashMap();

	/**
	 * Returns the tags of all open queries, or null if there are none.
	 */
	private QueryTag[] getQueryTags() {
		// get the tags of the open queries
		List list = new ArrayList();
		for (Iterator iterator = queryVars.values().iterator(); iterator.hasNext();) {
			QueryVars node = (QueryVars)iterator.next();
			if (node.tag != null)
				list.add(node.tag);
		}

		// turn the data into array and return
		if (list.size() == 0)
			return null;
		return (QueryTag[])list.toArray(new QueryTag[list.size()]);
	}

	private ForEachTag[] getForEachTags(final DataSourceNode[] params) {
		if (params == null)
			return new ForEachTag[0];

		// get the active forEach's from the datasource
		List list = new ArrayList();
		for (int i = 0; i < params.length; i++) {
			JdbcNode.JdbcIterator iterator = ((JdbcNode)params[i]).iterator;
			if (iterator != null && iterator.getTag() != null)
				list.add(iterator.getTag());
		}

		// turn the data into array and return
		if (list.size() == 0)
			return null;
		return (ForEachTag[])list.toArray(new ForEachTag[list.size()]);
	}

	/**
	 * What tags this DataSourceProvider responds to.
	 */
	public TagAttributes[] getTagAttributes() {
		return DataSourceTags.tagAttrs;
	}

	/**
	 * Validates the tag, checking its attributes against the registered tags.
	 * Throws a TagException if there is an error.  If it returns with no exceptions, the tag is believed to be correctly formed.
	 *
	 * @param tag The tag we are verifying.
	 * @throws TagException on any error.
	 */
	public void validateTag(final BaseTag tag) throws TagException {
		TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);
		if (tag instanceof OutTag) {
			OutTag out = (OutTag)tag;
			if (out.containsAttribute("wrap") && !out.getAttribute("type").equals("BITMAP"))
				throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag.toText());
		}
		if (tag instanceof ChartTag)
			ProcessReport.getChartProvider().validateTag((ChartTag)tag);
	  return;
	}

	/**
	 * Opens a connection to the database.
	 *
	 * @param driver RDBMS driver to use,
	 * ex: sun.jdbc.odbc.JdbcOdbcDriver
	 * oracle.jdbc.driver.OracleDriver
	 * com.ibm.db2.jdbc.net.DB2Driver
	 * @param url RDBMS url,
	 * ex: jdbc:oracle:thin:@localhost:1521:dbname
	 * jdbc:db2://localhost:6789/dbname
	 * @param userName User name for the URL
	 * @param password Password of the above UserName
	 */
	public JdbcDataSource(final String driver, final String url, final String userName, final String password) throws DataSourceException {
		if (logger.isDebugEnabled())
			logger.debug("JdbcDataSource(" + driver + ", " + url + ", ...)");

        Properties info = new Properties();
        if (userName != null) {
            info.put("user", userName);
            info.put("password", password);
        }
        // ask the driver for UTF-8 data
        info.put("charSet", "UTF-8");
		try {
        	Class.forName(driver).newInstance();
			connection = DriverManager.getConnection(url, info);
			ownsConnection = true;

			readSettings();
        } catch (Exception e) {
			logger.warn("JdbcDataSource could not open " + url, e);
			throw new DataSourceException("JdbcDataSource could not open " + url, e, 6);
        }
	}  // JdbcDataSource(driver,url,userName,password) method

	/**
	 * read the miscellaneous settings from properties.
	 */
	private void readSettings() throws DataSourceException, SQLException {
		String text = ReportLocale.getProperty("sql.timeout");
		try {
			if (text != null && text.length() > 0)
				queryTimeout = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			logger.warn("JdbcDataSource illegal timeout of " + text, e);
			throw new DataSourceException("JdbcDataSource illegal timeout of " + text, e, 3);
		}

		text = ReportLocale.getProperty("sql.smart-quote");
		if (text != null && text.equals("false"))
			smartQuote = false;

		text = ReportLocale.getProperty("sql.parameters");
		if (text != null && text.length() > 0) {
			if (text.equals("substitution"))
				paramMode = 0;
			else if (text.equals("parameters"))
				paramMode = 1;
			else if (text.equals("parameters.always"))
				paramMode = 2;
			else
				throw new DataSourceException("JdbcDataSource illegal parameter mode of " + text, 3);
		}

		text = connection.getMetaData().getDatabaseProductName().toLowerCase();
		if (text.indexOf("oracle") != -1)
			databaseType = 2;
		else if (text.indexOf("mysql") != -1 || text.indexOf("my sql") != -1)
			databaseType = 4;
		else if (text.indexOf("db2") != -1)
			databaseType = 3;
		else if (text.indexOf("sqlserver") != -1 || text.indexOf("sql server") != -1)
			databaseType = 1;
		else if (text.indexOf("excel") != -1)
			databaseType = 5;
	}

	/**
	 * Opens a connection to the database.
	 *
	 * @param driver RDBMS driver to use,
	 * ex: sun.jdbc.odbc.JdbcOdbcDriver
	 * oracle.jdbc.driver.OracleDriver
	 * com.ibm.db2.jdbc.net.DB2Driver
	 * @param url RDBMS url,
	 * ex: jdbc:oracle:thin:@localhost:1521:dbname
	 * jdbc:db2://localhost:6789/dbname
	 */
	public JdbcDataSource(final String driver, final String url) throws DataSourceException {
		if (logger.isDebugEnabled())
			logger.debug("JdbcDataSource(" + driver + ", " + url + ")");

		try {
        	Class.forName(driver).newInstance();
			connection = DriverManager.getConnection(url);
			ownsConnection = true;

			readSettings();
        } catch (Exception e) {
			logger.warn("JdbcDataSource could not open " + url, e);
			throw new DataSourceException("JdbcDataSource could not open " + url, e, 6);
        }
	}  // JdbcDataSource(driver,url) method

	/**
	 * Attach our data source to one that is already open.
	 */
	public JdbcDataSource(final Connection conn) throws DataSourceException, SQLException {
		if (logger.isDebugEnabled())
			logger.debug("JdbcDataSource(" + conn + ")");

		connection = conn;

		readSettings();
	}  // JdbcDataSource(conn) method

	/**
	 * Opens a connection to the database.
	 *
	 * @param driver RDBMS driver to use,
	 * ex: sun.jdbc.odbc.JdbcOdbcDriver
	 * oracle.jdbc.driver.OracleDriver
	 * com.ibm.db2.jdbc.net.DB2Driver
	 * @param url RDBMS url,
	 * ex: jdbc:oracle:thin:@localhost:1521:dbname
	 * jdbc:db2://localhost:6789/dbname
	 * @param userName User name for the URL
	 * @param password Password of the above UserName
	 * @param in XML stream of the report xml to get embedded parameters from
	 * @param reportName name of the report
	 */
	public JdbcDataSource(final InputStream in, final String reportName, final String driver, final String url, final String userName, final String password) throws DataSourceException {
		if (logger.isDebugEnabled())
			logger.debug("JdbcDataSource(" + driver + ", " + url + ", ...)");

        Properties info = new Properties();
        if (userName != null) {
            info.put("user", userName);
            info.put("password", password);
        }
        // ask the driver for UTF-8 data
        info.put("charSet", "UTF-8");
		try {
        	Class.forName(driver).newInstance();
			connection = DriverManager.getConnection(url, info);
			ownsConnection = true;

			readSettings();

			loadReportParameters(in, reportName);
        } catch (Exception e) {
			logger.warn("JdbcDataSource could not open " + url, e);
			throw new DataSourceException("JdbcDataSource could not open " + url, e, 6);
        }
	}  // JdbcDataSource(in,reportName,driver,url,userName,password) method

	/**
	 * Attach our data source to one that is already open.
	 * @param in XML stream of the report xml to get embedded parameters from
	 * @param reportName name of the report
	 */
	public JdbcDataSource(final InputStream in, final String reportName, final Connection conn) throws DataSourceException {
		if (logger.isDebugEnabled())
			logger.debug("JdbcDataSource(" + conn + ")");

		try {
			connection = conn;

			readSettings();

			loadReportParameters(in, reportName);
        } catch (Exception e) {
			logger.warn("JdbcDataSource could not open connection", e);
			throw new DataSourceException("JdbcDataSource could not open connection", e, 6);
        }
	}  // JdbcDataSource(in,reportName,conn) method

	/**
	 * Loads the report's report parameters which we can treat as well as any other parameter.
	 * @param in the XML stream of the report (template)
	 * @param reportName name of the report
	 */
	private void loadReportParameters(final InputStream in, final String reportName) throws TinyException {
		datasets = new HashMap();

		for (Iterator iterator = XmlDocument.parse(in).selectNodesWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "/def:Report/def:ReportParameters/def:ReportParameter").iterator(); iterator.hasNext();) {
			XmlElement report = (XmlElement)iterator.next();
			String name = report.getAttributeValue("Name");

			String type = report.selectNodeWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "def:DataType").getText();

			XmlNode val = report.selectNodeWithNamespaces("def", "http://schemas.microsoft.com/sqlserver/reporting/2003/10/reportdefinition", "def:DefaultValue/def:Values/def:Value");
			String value = (val != null && val.hasContent()) ? val.getText() : null;
			if (value == null) {
				TraceException.trace();
				continue;
			}

			try {
				if (type.equals("String"))
					parameters.put(name, value);
				else if (type.equals("Integer")) {
					TraceException.trace();
					parameters.put(name, Long.valueOf(value));
				}
				else if (type.equals("Float")) {
					TraceException.trace();
					parameters.put(name, Double.valueOf(value));
				}
				else if (type.equals("DateTime")) {
					TraceException.trace();
					DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
					parameters.put(name, df.parse(value));
				}
				else if (type.equals("Boolean")) {
					TraceException.trace();
					parameters.put(name, Boolean.valueOf(value));
				}
				else {
					TraceException.trace();
					TraceException.trace();
					parameters.put(name, value);
				}
			} catch (ParseException e) {
				TraceException.trace();
				parameters.put(name, value);
			}
		}
	}

	/** Getter for property paramMode.
	 * @return Value of property paramMode.
	 */
	public int getParamMode() {
		return paramMode;
	}

	/** Setter for property paramMode.
	 * @param paramMode New value of property paramMode.
	 */
	public void setParamMode(int paramMode) {
		this.paramMode = paramMode;
	}

    /**
	 * Adds additional parameters to the map of parameters.
	 * @param map  Map of additional parameters.
	 */
	public void setMap(final Map map) {
		parameters.putAll(map);
	}

    /** Getter for property parameters.
     * @return Value of property parameters.
     */
    public Map getMap() {
        return parameters;
    }

	/**
	 * Sets the datasets that queries can refer to by name, replacing any set before.
	 * @param	datasets  Array of JdbcDatasets.
	 */
	public void setDatasets(final Object[] datasets) {
		if (this.datasets == null)
			this.datasets = new HashMap();
		else
			this.datasets.clear();

		if (datasets == null)
			return;
		for (int i = 0; i < datasets.length; i++)
			this.datasets.put(((JdbcDataset)datasets[i]).getName(), datasets[i]);
	}

	/**
	 * Creates a temporary view with the given query string and view name to be 
	 * re-used later in the query
	 * @param	viewName  Name of the view.
	 * @param	query  Query to generate the view.
	 * @return the new view name, which must be substituted for {viewName}.
	 */
	public String addView(final String viewName, final String query) throws SQLException {
		if (logger.isDebugEnabled())
			logger.debug("addView(" + viewName + ", " + query + ")");
        
		// generate a view name that is unlikely to be in use
		String view = generateViewName();
        Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        if (queryTimeout >= 0)
            stmt.setQueryTimeout(queryTimeout);
		stmt.execute("create view " + view + " as " + query);
		views.put(viewName, view);
		stmt.close();
		return view;
	}

	/**
	 * Generates a name for the view based on the system time and some randomness.
	 */
	private String generateViewName() {
		// 12 bits of the current time in milliseconds and 8 bits of randomness
		int t = (int)(System.currentTimeMillis() % 4096L);
		int r = (int)(Math.random() * 255.0);
		int h = (t << 16) | r;
		return "WR_" + Integer.toHexString(h);
	}

	/**
	 * Returns the root <code>DataSourceNode</code>, from which the traversal starts.
	 *
	 * @return First node into the root DataSourceNode structure.
	 */
	public DataSourceNode getRootNode() {
		return rootNode;
	}

	/**
	 * Closes the open queries, drops the views and closes the connection if we opened it.
	 */
	public void close() throws DataSourceException {
		if (logger.isDebugEnabled())
			logger.debug("close()");

		if (connection == null)
			return;

		try {
			for (Iterator iterator = queryVars.values().iterator(); iterator.hasNext();) {
				QueryVars qv = (QueryVars)iterator.next();
				qv.close();
			}
			// drop the views we created
			for (Iterator iterator = views.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry mapEntry = (Map.Entry)iterator.next();
        		Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	            if (queryTimeout >= 0)
	                stmt.setQueryTimeout(queryTimeout);
				stmt.execute("drop view " + mapEntry.getValue());
				stmt.close();
			}
			views.clear();
			if (ownsConnection) {
				connection.close();
				connection = null;
			}
		} catch (SQLException e) {
			logger.warn("connection close", e);
			throw new DataSourceException("connection close", e, 6);
		}
		connection = null;
	}

    /**
     * Determines if the query is a dataset reference, ex "${dataset}" or "${dataset.column}". If so, we return the
     * associated JdbcDataset, otherwise null.
     * @param query the query
     * @return the dataset or null if not a dataset reference.
     */
    private JdbcDataset findDataset(final String query) {
        if (datasets == null)
            return null;
    	String s = query.trim();
        if (!s.startsWith("${") || !s.endsWith("}"))
            return null;
        s = s.substring(2, s.length() - 1);
        int i = s.indexOf('.');
        if (i != -1)
            s = s.substring(0, i);
        if (!datasets.containsKey(s))
            return null;
        return (JdbcDataset)datasets.get(s);
    }

    /**
     * Returns the column of a "${dataset.column}" query in the result set, else 1.
     */
    private int findColumnIndex(final ResultSet rs, final String query) throws SQLException {
        int i = query.indexOf('.');
        if (i == -1)
            return 1;
        DatasetBase ds = findDataset(query);
        if (ds != null)
            return rs.findColumn(ds.getField(query.substring(i + 1, query.length() - 1)).getColumnName());
        return 1;
    }

	/**
	 * Converts the query so that all <code>${var}</code> variables are replaced by their values.<br>If bindParams is true,
	 * a variable may instead be replaced by '?' and its value added to the parameters of the returned select, as set by
	 * the parameter mode. If bindParams is false, no unresolved variable may remain in the query.
	 *
	 * @param query The query before any formatting.
	 * @param params Worker of all supporting objects.
	 * @param quoteStrings If true, put double-quotes around all substituted non-number values. This
	 * is used for building function calls.
	 * @param bindParams If true, build a query that may bind the parameters. Else if false fill in the values directly into
	 * the query.
	 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
	 * @return an object which can be executed to generate the data.
	 */
	protected JdbcSelect parse(final String query, final DataSourceNode[] params, final boolean quoteStrings, final boolean bindParams) throws DataSourceException {
		try {
			JdbcSelect result = new JdbcSelect();

			// a dataset reference is kept as is.
			if (bindParams && findDataset(query) != null) {
				result.query = query;
				return result;
			}

			int ix;
			VarResults vr;
			StringBuffer buf = new StringBuffer(query);
			for (ix = 0; (ix = buf.indexOf("${", ix)) != -1; ix++) {
				int ix2 = buf.indexOf("}", ix + 1);
				if (ix2 == -1)
					break;

				String search = buf.substring(ix, ix2 + 1);

				// get a reference to the actual object
				vr = resolveVariable(params, search, query);

				// if the query is only the variable, we just return the value
				if (!bindParams && ix == 0 && ix2 == buf.length() - 1)
					return new JdbcSelect(vr.value);

				// decide whether the variable is bound as a parameter or substituted as text (bound in
				// substitution mode too on an unknown database, which has no escaping for the value)
				boolean like = !vr.found && !search.startsWith("${_");
				boolean useParam = bindParams && !vr.found && (paramMode != 0 || (databaseType == 0 && like)) && (paramMode != 1 || like);

				if (!useParam) {
					if (vr.value == null)
						vr.value = "";
					else if (vr.value instanceof Date)
						vr.value = DateFormat.getDateInstance(DateFormat.SHORT).format((Date)vr.value);
					search = vr.value.toString();
					if (vr.value instanceof Boolean && !bindParams)
						search = search + "()";
					if (quoteStrings && !(vr.value instanceof Number)) {
						StringBuffer buf2 = new StringBuffer(search);
						for (int ix3 = 0; (ix3 = buf2.indexOf("\"", ix3)) != -1; ix3 += 2)
							buf2.replace(ix3, ix3 + 1, "\\\"");
						buf2.insert(0, '\"');
						buf2.append('\"');
						search = buf2.toString();
					}
					append(buf, buf.toString().substring(ix, ix2 + 1), search, bindParams, like);
					continue;
				}

				// smart quote: quotes or #s directly around the variable go with it
				if (smartQuote && ix > 0 && ix2 + 1 <= buf.length() - 1 && ((buf.charAt(ix - 1) == '\'' && buf.charAt(ix2 + 1) == '\'')
					|| (buf.charAt(ix - 1) == '#' && buf.charAt(ix2 + 1) == '#'))) {
					--ix;
					++ix2;
				}
				// if the variable is inside a quoted word, the whole word becomes the value
				int ind;
				for (ind = ix - 1; ind > 0; --ind) {
					if (Character.isWhitespace(buf.charAt(ind)) || buf.charAt(ind) == '\'')
						break;
				}
				if (buf.charAt(ind) == '\'') {
					int ind2;
					for (ind2 = ix2 + 1; ind2 < buf.length(); ++ind2) {
						if (Character.isWhitespace(buf.charAt(ind2)) || buf.charAt(ind2) == '\'')
							break;
					}
					if (buf.charAt(ind2) == '\'') {
						vr.value = new StringBuffer(buf.toString().substring(ind + 1, ix)).append(vr.value).append(buf.toString().substring(ix2 + 1, ind2)).toString();
						ix = ind;
						ix2 = ind2;
					}
				}
				if (vr.value instanceof List || vr.value instanceof SelectBase) {
					ind = buf.lastIndexOf("(", ix);
					int ind2 = buf.indexOf(")", ix2);

					// find the base column name (right up to "=", ">",...
					char quote = 0;
					int ind3;
					for (ind3 = ind + 1; buf.charAt(ind3) == ' '; ++ind3)
						;		// skip leading spaces
					for (; ind3 < ind2; ++ind3) {
						char c = buf.charAt(ind3);
						if (c == quote) {
							quote = 0;
							TraceException.trace();
						}
						else if (c == '[') {
							quote = ']';
							TraceException.trace();
						}
						else if (c == '\'') {
							quote = '\'';
							TraceException.trace();
						}
						else if (c == ' ' || c == '=' || c == '!' || c == '<' || c == '>')
							break;
					}
					String base = buf.substring(ind + 1, ind3).trim();
					if (vr.value instanceof SelectBase) {
						SelectVariable var = (SelectVariable)vr.value;
						if (var.getNumFilters() == 0) {
							// no filters, so the condition always holds.
							TraceException.trace();
							buf.replace(ind, ind2 + 1, " (1 = 1) ");
							continue;
						}

						// build the filter conditions, joined by and/or
						StringBuffer buf2 = new StringBuffer();
						for (int i = 0; i < var.getNumFilters(); i++) {
							SelectVariable.Filter val = var.getFilter(i);
							buf2.append('(').append(base).append(' ').append(val.getSqlOpCode()).append(" ?)");
							result.params.add(val.getSqlValue());
							TraceException.traceIf(i < var.getNumFilters() - 1);
							if (i < var.getNumFilters() - 1)
								buf2.append(var.isAndFilters() ? " and " : " or ");
						}

						buf.replace(ind + 1, ind2, buf2.toString());
					}
					else {
						List list = (List)vr.value;
						StringBuffer buf2 = new StringBuffer(base + " in (");
						for (Iterator iterator = list.iterator(); iterator.hasNext();) {
							buf2.append("?,");
							result.params.add(iterator.next());
						}

						// get rid of trailing ',' and close the paren
						buf2.deleteCharAt(buf2.length() - 1);
						buf2.append(')');

						// put the updated value back in the query
						buf.replace(ind + 1, ind2, buf2.toString());
					}
					continue;
				}

				// single value, replace with '?' and add value to list of output bind objects.
				buf.replace(ix, ix2 + 1, "?");
				result.params.add(vr.value);
			}
			result.query = buf.toString();

			if (!bindParams && ((String)result.query).indexOf("${") != -1)
				throw new DataSourceException("unknown ${...} variable in select " + result, query, buf.toString(), parameters, getForEachTags(params), getQueryTags(), 5);

			return result;
		} catch (SQLException e) {
			logger.warn("Could not convert tag: " + query, e);
			throw new DataSourceException("Could not convert tag: " + query, e, 1);
		} catch (IOException e) {
			logger.warn("Could not convert tag: " + query, e);
			throw new DataSourceException("Could not convert tag: " + query, e, 1);
		}
	}

	/**
	 * Handles resolving the reference and getting the value for a single ${var} reference in the query.
	 * @param nodes source of data - where to get the iterators and databases
	 * @param search the var reference.
	 * @param query the full query string
	 * @return the value, whose value is null if the query var has no rows.
	 */
	private VarResults resolveVariable(final DataSourceNode[] nodes, final String search, final String query) throws DataSourceException, SQLException, IOException {
		int ix;
		VarResults vr;
		String var = search.substring(2, search.length() - 1);

		int ix1 = var.indexOf('.');
		int ix2 = var.indexOf('[');
		int ix3 = (ix1 == -1) ? ix2 : ((ix2 == -1) ? ix1 : ((ix1 < ix2) ? ix1 : ix2));
		String name = (ix3 == -1) ? var : var.substring(0, ix3);

		if (ix3 == -1) {
			// if there is no '.' or '[', the variable must be a view or a parameter
			if (views.containsKey(name))
				vr = new VarResults(views.get(name), true);
			else if (parameters.containsKey(name))
				vr = new VarResults(parameters.get(name));
			else
				throw new DataSourceException("unknown ${...} variable in select ${" + var + '}', query, null, parameters, getForEachTags(nodes), getQueryTags(), 5);
		}
		else {
			String field = var.substring(ix3);

			// if this is a query var, just find it and get from it
			QueryVars qv = (QueryVars)queryVars.get(name);
			if (qv != null) {
				if (!qv.hasRows())
					return new VarResults(null);
				vr = new VarResults(readColumnValue(qv.getResultSet(), null, field));
			}
			else {
				// traverse the iterator tree looking for a match
				vr = null;
				for (ix = nodes.length - 1; ix > 0; --ix) {
					DataSourceIterator iterator = nodes[ix - 1].getIterator();
					if (iterator != null) {
						ForEachTag tag = iterator.getTag();
						if (tag != null) {
							if (tag.getAttribute("varStatus").length() > 0) {
								if (var.equals(tag.getAttribute("varStatus") + ".index")) {
									vr = new VarResults(new Integer(iterator.getIndex()));
									break;
								}
								else if (var.equals(tag.getAttribute("varStatus") + ".count")) {
									vr = new VarResults(new Integer(iterator.getCount()));
									break;
								}
								else if (var.equals(tag.getAttribute("varStatus") + ".first")) {
									vr = new VarResults(iterator.isFirst() ? Boolean.TRUE : Boolean.FALSE);
									break;
								}
								else if (var.equals(tag.getAttribute("varStatus") + ".last")) {
									vr = new VarResults(iterator.isLast() ? Boolean.TRUE : Boolean.FALSE);
									break;
								}
							}
							String att = "@" + tag.getAttribute("var") + "[";
							if (var.startsWith(att)) {
								ix2 = var.indexOf("]");
								if (ix2 != -1) {
									ix3 = Integer.parseInt(var.substring(att.length(), ix2));
									vr = new VarResults(iterator.getNode(ix3) == null ? Boolean.FALSE : Boolean.TRUE);
									break;
								}
							}
							if (tag.getAttribute("var").length() > 0 && tag.getAttribute("var").equals(name)) {
								vr = new VarResults(readColumnValue((ResultSet)iterator.getResultSet(), iterator, field));
								break;
							}
						}
					}
				}
				if (vr == null)
					throw new DataSourceException("unknown ${...} variable in select ${" + var + '}', query, null, parameters, getForEachTags(nodes), getQueryTags(), 5);
			}
		}
		return vr;
	}

	/**
	 * Read the attribute from the iterator (iff one is named) and the var.attribute; now interpret the "[attrNum]" as follows:
	 *	attrNum missing - interpret var.attribute as a single attribute name
	 *	attrNum is [number] - get that numbered column
	 *	attrNum is [number] [number] - first is row and 2nd is column
	 * If the var.attribute is ".columnNames[number]", return that column name.
	 * @param rs the result set to read from
	 * @param iter the iterator whose rows are read, or null to read rs
	 * @param attrNum the part of the var after its name
	 * @return the value
	 */
	private static Object readColumnValue(ResultSet rs, final DataSourceIterator iter, final String attrNum) throws DataSourceException, SQLException, IOException {
		if (attrNum.startsWith(".columnNames[")) {
			// return the column name versus the data itself.
			return rs.getMetaData().getColumnName(Integer.parseInt(attrNum.substring(13, attrNum.length() - 1)));
		}

		int attr1 = 0;
		int attr2 = 0;
		String field = attrNum;
		if (field.startsWith("[")) {
			int ix1 = field.indexOf(']');
			attr1 = Integer.parseInt(field.substring(1, ix1));
			field = field.substring(ix1 + 1);
		}
		if (field.startsWith("[")) {
			int ix1 = field.indexOf(']');
			attr2 = attr1;
			attr1 = Integer.parseInt(field.substring(1, ix1));
			field = field.substring(ix1 + 1);
		}
		if (field.startsWith(".")) {
			attr2 = attr1;
			attr1 = rs.findColumn(field.substring(1, field.length()));
		}
		else if (field.length() > 0) {
			throw new DataSourceException("Illegal tag " + field, 5);
		}

		if (iter != null) {
			DataSourceNode node = iter.getNode(attr2);
			if (node == null)
				return null;
			rs = (ResultSet)node.getIterator().getResultSet();
		}

		switch (rs.getMetaData().getColumnType(attr1)) {
			case Types.ARRAY:
				TraceException.trace();
				return rs.getArray(attr1).getArray();
			case Types.BLOB:
				TraceException.trace();
				return StreamReader.readAll(rs.getBinaryStream(attr1));
			case Types.CLOB:
				{
					if (rs.getClob(attr1) == null)
						return null;
					Reader r = rs.getClob(attr1).getCharacterStream();
					StringBuffer buf = new StringBuffer();
					char[] chars = new char[1024];
					while (true) {
						int read = r.read(chars);
						if (read == -1) {
							r.close();
							return buf.toString();
						}
						buf.append(chars, 0, read);
					}
				}
			default:
				return rs.getObject(attr1);
		}
	}

	/**
	 * Substitutes "value" for every "tag" in buf. If needQuote and needLike, the value is first escaped as required
	 * by the like syntax of the current source database.
	 */
	private void append(final StringBuffer buf, final String tag, String value, final boolean needQuote, final boolean needLike) {
		if (needQuote && needLike) {
			StringBuffer newval = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				switch (databaseType) {
					case 1:		// SQL Server
						switch (c) {
							case '\'':
								newval.append("''");
								break;
							case '%':
								newval.append("[%]");
								break;
							case '_':
								newval.append("[_]");
								break;
							case '[':
								newval.append("[[]");
								break;
							default:
								newval.append(c);
								break;
						}
						break;
					case 4:		// MySQL
						TraceException.trace();
						switch (c) {
							case '\\':
								TraceException.trace();
								newval.append("\\\\");
								break;
							case '\'':
								TraceException.trace();
								newval.append("\\'");
								break;
							case '%':
								TraceException.trace();
								newval.append("\\%");
								break;
							case '_':
								TraceException.trace();
								newval.append("\\_");
								break;
							case '\"':
								TraceException.trace();
								newval.append("\\\"");
								break;
							default:
								TraceException.trace();
								newval.append(c);
								break;

						}
						break;
					case 3:		// DB2
						TraceException.trace();
						switch (c) {
							case '\\':
								TraceException.trace();
								newval.append("\\\\");
								break;
							case '\'':
								TraceException.trace();
								newval.append("''");
								break;
							case '%':
								TraceException.trace();
								newval.append("\\%");
								break;
							case '_':
								TraceException.trace();
								newval.append("\\_");
								break;
							case '\"':
								TraceException.trace();
								newval.append("\"\"");
								break;
							case '?':
								TraceException.trace();
								newval.append("\\?");
								break;
							default:
								TraceException.trace();
								newval.append(c);
								break;

						}
						break;
					case 2:		// Oracle
						TraceException.trace();
						switch (c) {
							case '\\':
								TraceException.trace();
								newval.append("\\\\");
								break;
							case '\'':
								TraceException.trace();
								newval.append("''");
								break;
							case '%':
								TraceException.trace();
								newval.append("\\%");
								break;
							default:
								TraceException.trace();
								newval.append(c);
								break;

						}
						break;
					default:
						TraceException.trace();
						newval.append(c);
						break;
				}
			}
			value = newval.toString();
		}

		int ix2 = 0;
		while (true) {
			int ix = buf.indexOf(tag, ix2);
			if (ix == -1)
				return;
			buf.replace(ix, ix + tag.length(), value);
			ix2 = ix + value.length() - 1;
		}
	}

	public int getQueryMode(String node, final BaseTag tag) throws DataSourceException {
		return computeQueryMode(node, tag);
	}

	private int computeQueryMode(String node, final BaseTag tag) {
		// a dataset reference is always a select
		if (node.startsWith("${") && findDataset(node) != null)
			return 0;

		int what = TextUtils.classify(2, node, tag);
		return what;
	}

	/**
	 * JdbcNode refers to a single node; it is created and returned by the iterator.  It is referred to by all the nodes below it
	 * to access the underlying data.
	 */
	protected class JdbcNode implements DataSourceNode {
		/**
		 * The JdbcIterator from which this node was derived, or null for the root node.
		 */
		private JdbcIterator iterator = null;

		/** The var of each open switch, "" if it has none. */
		List switchVars = new ArrayList();

		/**
		 * Pulls the bitmap data, as a "binary" output chunk.
		 *
		 * @param tag The output tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.  If there is no value of node it returns null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public InputStream getBitmap(final OutTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);
			if (qm == 2) {
				Object val = MacroEvaluator.evaluate("=" + node, null, nodes[0], nodes, ReportLocale.getLocale());
				if (!(val instanceof InputStream))
					throw new DataSourceException("Out tag with query " + node + " must return an InputStream.", 1);
				return (InputStream)val;
			}
			else if (qm == 1) {
				if (!(node.startsWith("${") && node.endsWith("}") && node.indexOf('.') != -1))
					throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);

				// only ${var.column} is allowed.
				ResultSet rs = null;
				int ix = node.indexOf('.');
				String name = node.substring(2, ix);
				QueryVars qv = (QueryVars)queryVars.get(name);
				if (qv == null) {
					for (int i = nodes.length - 1; i > 0; --i) {
						DataSourceIterator iterator = nodes[i - 1].getIterator();
						if (iterator != null) {
							ForEachTag tag2 = iterator.getTag();
							if (tag2 != null && tag2.getAttribute("var").equals(name)) {
								rs = (ResultSet)iterator.getResultSet();
								break;
							}
						}
					}
					if (rs == null)
						throw new DataSourceException("Out tag var " + node.substring(2, node.length() - 1) + " not found", 5);
				}
				else
					rs = qv.getResultSet();

				try {
					InputStream in = rs.getBinaryStream(node.substring(ix + 1, node.length() - 1));
			        if (in == null)
			            return null;
			        byte[] ba = StreamReader.readAll(in);
		            return new ByteArrayInputStream(ba);
				} catch (SQLException e) {
					logger.warn("Could not get image from " + node, e);
					throw new DataSourceException("Could not get image from " + node, e, 6);
				} catch (IOException e) {
					logger.warn("Could not get image from " + node, e);
					throw new DataSourceException("Could not get image from " + node, e, 6);
				}
			}

			// ok we are reading from the database
	        byte[] buf = readBinaryValue(tag, nodes);

	        // convert the buffer into a ByteArrayInputStream and return it
	        if (buf == null || buf.length == 0)
	            return null;
	        return new ByteArrayInputStream(buf);
		}

		/**
		 * Pulls the escaped data.
		 *
		 * @param tag The escape tag.
		 * @param nodes Worker of all supporting objects
		 * @return The escaped data.  If there is no value of node it returns null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public String getEscape(final EscapeTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			return evaluateText(tag, nodes);
		}

		/**
		 * Pulls the data for the function.
		 *
		 * @param tag The function tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public Object[] getFunction(final FunctionTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			ArrayList list = new ArrayList();
			JdbcSelect select = null;
			JdbcResult result = null;
			try {
				// build the query result set
				select = parse(tag.getNode(), nodes, false, true);
				result = executeQuery(select, nodes);

				// now get each returned value in turn
				while (result.resultSet.next()) {
					int ix = findColumnIndex(result.resultSet, select.query.toString());
					list.add(result.resultSet.getObject(ix));
				}
			} catch (SQLException e) {
				logger.warn("getFunction select=" + select, e);
				throw new DataSourceException("Error on getFunction(" + tag.getNode() + ")", e, 1);
			} finally {
				if (result != null)
					result.close();
			}

			// convert our arraylist into an array, set the savedVar if any, and return
			Object[] retVal = list.toArray();
			if (tag.getAttribute("var").length() > 0)
				parameters.put(tag.getAttribute("var"), tag.formatText(retVal, ReportLocale.getLocale(), false));
			return retVal;
		}

		/**
		 * Pulls the imported text data.
		 *
		 * @param tag The import tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.  If there is no value of node it returns null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public String getImport(final ImportTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			return evaluateText(tag, nodes);
		}

		/**
		 * Pulls the data for the link (url).
		 *
		 * @param tag The link tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.  If there is no value of node it returns null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public String getLink(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			return evaluateText(tag, nodes);
		}

		/**
		 * Pulls the data for the output tag.
		 *
		 * @param tag The output tag.
		 * @param nodes Worker of all supporting objects
		 * @param locale the Locale to use.
		 * @return The data.  If there is no value of node, it returns null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public Object getOut(final OutTag tag, final DataSourceNode[] nodes, final Locale locale) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			if (qm != 0) {
				// a value or macro is returned as it evaluates
				String node = BaseTag.cleanQuery(tag.getNode(), qm);
				JdbcSelect select;
				if (qm == 2)
					select = new JdbcSelect(MacroEvaluator.evaluate("=" + node, null, this, nodes, locale));
				else
					select = parse(node, nodes, false, false);
				if (tag.getAttribute("var").length() > 0)
					parameters.put(tag.getAttribute("var"), select.query);
				return select.query;
			}

			// run the query and take its first value
			Object val = evaluateValue(tag, nodes);
			if ((val == null || val.toString().length() == 0) && tag.containsAttribute("default"))
				val = tag.getAttribute("default");
			if (val != null && val.toString().length() != 0 || isExistingNode(tag, nodes)) {
				if (tag.getAttribute("var").length() > 0)
					parameters.put(tag.getAttribute("var"), val);
				return val;
			}
			if (tag.getAttribute("var").length() > 0)
				parameters.remove(tag.getAttribute("var"));
			return null;
		}

		/**
		 * Pulls the data for the output tag.
		 *
		 * @param tag The output tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.  If there is no value of node it returns an "empty" InputDataContainer.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public InputDataContainer getOutStream(final OutTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);
			if (qm == 2) {
				TraceException.trace();
				Object obj = MacroEvaluator.evaluate(node, null);
				if (obj == null || obj.toString().length() == 0)
					return new InputDataContainer(null, null);
				return new InputDataContainer(new ByteArrayInputStream(obj.toString().getBytes()), System.getProperty("file.encoding"));
			}

			// a simple value is used as a string.
			else if (qm == 1) {
				TraceException.trace();
				JdbcSelect select = parse(tag.getNode(), nodes, false, false);
				if (select == null || select.query == null || select.query.toString().length() == 0)
					return new InputDataContainer(null, null);
				return new InputDataContainer(new ByteArrayInputStream(select.query.toString().getBytes()), System.getProperty("file.encoding"));
			}

			// ok we are reading from the database
	        byte[] buf = readBinaryValue(tag, nodes);

	        // convert the buffer into a ByteArrayInputStream and return it
	        if (buf == null || buf.length == 0)
	            return new InputDataContainer(null, null);
	        return new InputDataContainer(new ByteArrayInputStream(buf), System.getProperty("file.encoding"));
		}

		/**
		 * Pulls the data for the graph.
		 *
		 * @param tag The graph tag.
		 * @param nodes Worker of all supporting objects
		 * @return The data.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public ChartDataSet getData(final ChartTag tag, final DataSourceNode[] nodes,
														final Locale locale) throws DataSourceException {
			return new ChartDataImpl(this, tag, nodes, locale).getData(true);
		}

		/**
		 * Returns the result set of the iterator this node came from.
		 *
		 * @return The result set, positioned on this node's row.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public Object getCursor() throws DataSourceException {
			return iterator.result.resultSet;
		}

		/**
		 * Returns true if the node returns a non-null object (not empty).
		 *
		 * @param tag			tag we are checking.
		 * @param nodes Worker of all supporting objects
		 * @return True iff the node is not null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public boolean isExistingNode(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);
			JdbcSelect select = null;
			JdbcResult result = null;
			runQuery:
			{
				try {
					// these tag types are checked by running the query, the rest by their value
					switch (tag.getXmlType()) {
						case 5:
						case 6:
						case 8:
						case 9:
						case 11:
						case 13:
							break;
						case 10:
						case 12:
						case 24:
							if (qm != 0)
								break runQuery;
							break;
						default:
							break runQuery;
					}
					select = parse(node, nodes, false, true);
					if (select.query == null)
						return false;

					// build the query result set
					result = executeQuery(select, nodes);

					// if there is one row, it is existing
					return result.resultSet.next();
				} catch (SQLException e) {
					logger.warn("isExistingNode select=" + select.query, e);
					throw new DataSourceException("isExistingNode(" + node + ")", e, 1);
				} finally {
					if (result != null)
						result.close();
				}
			}

			// it exists if the value has no unresolved variable
			Object o = parse(node, nodes, false, false).query;
			if (o == null)
				return tag.containsAttribute("default");
			return o.toString().indexOf("${") == -1;
		}

		/**
		 * Evaluate the condition and return true iff it evaluates to true. A macro is evaluated by MacroEvaluator,
		 * otherwise the variables are filled in and the result is evaluated by SimpleEvaluator. If that is empty,
		 * false is returned.
		 *
		 * @param condition The condition to evaluate.
		 * @param nodes Worker of all supporting objects
		 * @return True iff the condition is true.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public boolean evaluate(final String condition, final DataSourceNode[] nodes) throws DataSourceException {
			boolean result;

			int qm = getQueryMode(condition, null);
			String node = BaseTag.cleanQuery(condition, qm);

			TraceException.traceIf(qm == 2);
			TraceException.traceIf(qm != 2);

			if (qm == 2)
				result = MacroEvaluator.evaluateBoolean("=" + node, null, this, nodes, Locale.getDefault());
			else {
				JdbcSelect select = parse(condition, nodes, true, false);

				// an empty condition is false
				if (select == null || select.query == null || select.query.toString().length() == 0)
					result = false;
				else
					result = SimpleEvaluator.evaluateBoolean(select.query.toString(), null);
			}

			return result;
		}

		/**
		 * Returns true if this "if" condition passes false if not.  Tag will never be null.
		 *
		 * @param tag The "if" tag.
		 * @param nodes Worker of all supporting objects
		 * @return True if this "if" condition passes false if not.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public boolean isIf(final IfTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			return evaluateCondition(tag, nodes);
		}

		/**
		 * Evaluates the condition in the node of the tag. A query is true if it returns a row (with a non-empty
		 * first value if notEmpty="true").
		 */
		private boolean evaluateCondition(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);

			if (qm == 2)
				return MacroEvaluator.evaluateBoolean("=" + node, null, this, nodes, Locale.getDefault());
			if (qm == 1)
				return MacroEvaluator.evaluateBoolean("'" + node, null, this, nodes, Locale.getDefault());

			JdbcSelect select = null;
			JdbcResult result = null;
			try {
				// parse the query string and build the select item
				select = parse(node, nodes, false, true);
				if (select == null || select.query == null || select.query.toString().length() == 0)
					return false;

				// build the query result set
				result = executeQuery(select, nodes);

				// if there is one row, we are binary true
				boolean retVal;
				if (!result.resultSet.next())
					retVal = false;

				// otherwise if not null (if specified), we are binary true
				else if (tag.getAttribute("notEmpty").equals("true")) {
					int ix = findColumnIndex(result.resultSet, select.query.toString());
					String str = result.resultSet.getString(ix);
					if (str == null)
						retVal = false;
					else
						retVal = str.length() > 0;
				}
				else
					retVal = true;
				return retVal;
			} catch (SQLException e) {
				logger.warn("isIf select=" + select.query, e);
				throw new DataSourceException("isIf(" + node + ")", e, 1);
			} finally {
				if (result != null)
					result.close();
			}
		}

		/**
		 * Starts a switch. If the switch has a var and a query, the query is opened under that var and the
		 * return is whether it has rows; otherwise it returns true.
		 */
		public boolean addSwitch(final SwitchTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			TraceException.trace();
			String var = tag.getAttribute("var");
			String query = tag.getNode();
			TraceException.traceIf(var == null);
			TraceException.traceIf(var != null && var.length() == 0);
			TraceException.traceIf(var != null && var.length() > 0);
			switchVars.add(var == null ? "" : var);
			if (var == null || var.length() <= 0)
				return true;
			if (query == null || query.length() <= 0)
				return true;
			TraceException.trace();
			return openQuery(tag, nodes);
		}

		public boolean isCase(final CaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			TraceException.trace();
			return evaluateCondition(tag, nodes);
		}

		public void endSwitch(final EndSwitchTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			String var = (String)switchVars.remove(switchVars.size() - 1);
			TraceException.traceIf(var == null);
			TraceException.traceIf(var != null && var.length() == 0);
			TraceException.traceIf(var != null && var.length() > 0);
			if (var == null || var.length() == 0)
				return;
			if (queryVars.containsKey(var))
				closeQuery(var);
		}

		/**
		 * Creates an iterator over the rows of the forEach query.
		 *
		 * @param tag The forEach tag.
		 * @param nodes Worker of all supporting objects
		 * @return The iterator.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public DataSourceIterator iterator(final ForEachTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			iterator = new JdbcIterator(tag, nodes);
			return iterator;
		}

		/**
		 * Return the "topmost" iterator, the one used to find the current value(s).
		 * @return iterator or null if no iterator exists for this node.
		 */
		public DataSourceIterator getIterator() {
			return iterator;
		}

		/**
		 * Says if the string looks like a select statement.
		 * @param query the sql statement.
		 * @param allowSemicolon not used.
		 * @return true if it is a query.
		 */
		public boolean isSelect(final String query, final boolean allowSemicolon) {
			return TextUtils.isQuery(query);
		}

		public boolean addQuery(final QueryTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			return openQuery(tag, nodes);
		}

		/**
		 * Opens the query of the tag and stores the result in queryVars under its var; returns true if there are any hits.
		 * If the var is in use, the prior query is first closed. An empty node returns true, an empty query false.
		 */
		private boolean openQuery(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			JdbcSelect select = null;
			try {
				// close existing query if in use
				if (queryVars.containsKey(tag.getAttribute("var")))
					closeQuery(tag.getAttribute("var"));

				// if no query defined, there is nothing to open
				if (tag.getNode().length() == 0)
					return true;

				// parse the query string and build the select item
				select = parse(tag.getNode(), nodes, false, true);
				if (select.query.toString().length() > 0) {
					// build the query result set and return true if got at least one hit.
					JdbcResult result = executeQuery(select, nodes);
					boolean first = result.resultSet.next();
					QueryVars qv = new QueryVars(tag, result.statement, result.resultSet, first);
					queryVars.put(tag.getAttribute("var"), qv);
					return first;
				}

				// if no query, we treat it as if it got no hits
				TraceException.trace();
				return false;
			} catch (SQLException e) {
				logger.warn("addQuery select=" + select, e);
				throw new DataSourceException("addQuery(" + tag.getNode() + ")", e, 1);
			}
		}

		/**
		 * Closes the named query and removes it from queryVars.
		 */
		private void closeQuery(final String var) {
			QueryVars qv = (QueryVars)queryVars.remove(var);
			qv.close();
		}

		/**
		 * Evaluates the node and stores the value in "var"; an empty node removes the var.
		 *
		 * @param tag The Set tag.
		 * @param nodes Worker of all supporting objects
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public void addSet(final SetTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);

			if (!parameters.containsKey(tag.getAttribute("var"))) {
				String s = "${" + tag.getAttribute("var") + "}";
				if (node.indexOf(s) != -1)
					throw new DataSourceException("You cannot use " + s + " when creating the variable " + s, 5);
			}

			if (node.length() > 0) {
				Object value = null;
				switch (qm) {
					case 0:
						value = evaluateValue(tag, nodes);
						break;
					case 2:
						value = MacroEvaluator.evaluate("=" + node, null, this, nodes, Locale.getDefault()).toString();
						break;
					default:
						JdbcSelect select = parse(node, nodes, false, false);
						value = select.query;
						break;
				}

				if (parameters.containsKey(tag.getAttribute("var")))
					parameters.remove(tag.getAttribute("var"));
				parameters.put(tag.getAttribute("var"), value);
			}
			else
				parameters.remove(tag.getAttribute("var"));
		}

		/**
		 * Returns the value of the tag as text.
		 * @param tag	The tag we are getting the text for.
		 * @param nodes Worker of all supporting objects
		 * @return The value, as a string, or null.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		private String evaluateText(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			Object value = evaluateValue(tag, nodes);
			return (value == null) ? null : value.toString();
		}

		/**
		 * Returns the value of the tag: a macro's result, a value as parsed, or the first value a query returns.
		 * @param tag	The tag we are getting the value for.
		 * @param nodes Worker of all supporting objects
		 * @return value the value of the data
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		private Object evaluateValue(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			int qm = getQueryMode(tag.getNode(), tag);
			String node = BaseTag.cleanQuery(tag.getNode(), qm);

			TraceException.traceIf(qm == 2);
			if (qm == 2)
				return MacroEvaluator.evaluate("=" + node, null, this, nodes, Locale.getDefault());

			JdbcSelect select = null;
			JdbcResult result = null;
			try {
				select = parse(node, nodes, false, (qm == 0));

				// a value is returned as parsed
				if (qm != 0)
					return select.query;

				// an empty query is returned as is
				if (select.query == null || select.query.toString().length() == 0)
					return select.query;

				// build the query result set and step to first row
				result = executeQuery(select, nodes);
				if (!result.resultSet.next())
				    return null;

				// return the 1st value
				int ix = findColumnIndex(result.resultSet, select.query.toString());
				Object value = result.resultSet.getObject(ix);
				if (value instanceof Clob) {
					Clob clob = (Clob)value;
					value = clob.getSubString(1, (int)clob.length());
				}
				return value;
			} catch (SQLException e) {
				logger.warn("getValue select=" + select.query, e);
				throw new DataSourceException("Error on executeQuery", node, select.query.toString(), parameters, getForEachTags(nodes), getQueryTags(), e, 1);
			} finally {
				if (result != null)
					result.close();
			}
		}

		/**
		 * Runs the select. An "exec ..." query is called as a stored procedure, a dataset reference runs the
		 * dataset's select with its variables bound, anything else is prepared as is; the params of the select are
		 * bound in order.
		 * @param select the select we are to execute.
		 * @param nodes Worker of all supporting objects
		 */
		private JdbcResult executeQuery(final JdbcSelect select, final DataSourceNode[] nodes) throws SQLException, DataSourceException {
			String query = select.query.toString();
			try {
				JdbcResult result = new JdbcResult();

				if (query.toLowerCase().trim().startsWith("exec ")) {
					// find the end of the sproc name.
					query = query.trim().substring(4).trim();
					int ix = findProcNameEnd(query);
					String sproc = (ix < query.length()) ? query.substring(0, ix + 1).trim() : query;
					query = query.substring(ix).trim();	

					// read the name=value parameters
					List params = new ArrayList();
					StringTokenizer tokens = new StringTokenizer(query, ",", false);
					while (tokens.hasMoreTokens()) {
						String p = tokens.nextToken();
						ix = p.indexOf('=');
						if (ix == -1)
							continue;
						String s1 = p.substring(0, ix).trim();
						String s2 = p.substring(ix + 1).trim();	
						if (s1.length() != 0 && s2.length() != 0) {
							if (s2.length() < 4)
								params.add(new StoredProcParams(s1, ' ', s2));
							else if (s2.charAt(1) == '\'' && s2.charAt(s2.length() - 1) == '\'')
								params.add(new StoredProcParams(s1, s2.charAt(0), s2.substring(2, s2.length() - 1).trim()));
							else if (s2.charAt(1) == '$' && s2.charAt(2) == '{' && s2.charAt(s2.length() - 1) == '}') {
								TraceException.trace();
								params.add(new StoredProcParams(s1, s2.charAt(0), s2.substring(2, s2.length() - 1).trim()));
							} else {
								if (s2.charAt(0) == '\'' && s2.charAt(s2.length() - 1) == '\'')
									s2 = s2.substring(1, s2.length() - 1).trim();
								else
									TraceException.trace();
								params.add(new StoredProcParams(s1, ' ', s2));
							}
						}
						else
							TraceException.trace();
					}

					// generate the actual procedure call
					StringBuffer sql;
					if (params.size() > 0) {
						sql = new StringBuffer("{ call " + sproc + " (");
						for (int i = 0; i < params.size(); i++)
							sql.append("?,");
						if (params.size() > 0)
							sql.deleteCharAt(sql.length() - 1);
						sql.append(")" + " }");
					}
					else
						sql = new StringBuffer("{ call " + sproc + " }");

					// set each parameter
					CallableStatement cs = connection.prepareCall(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					result.statement = cs;
                    boolean named = connection.getMetaData().supportsNamedParameters();
					String name = null;
					int idx = 1;
					boolean isPk = false;
					Iterator iter = select.params.iterator();
					for (int i = 0; i < params.size(); i++) {
						StoredProcParams param = (StoredProcParams)params.get(i);
						if (param.value.equals("RETURN")) {
							// the result set comes back in this out parameter
	                        if (named) {
								cs.registerOutParameter(param.name, -10);
								name = param.name;
	                        }
	                        else {
	                        	TraceException.trace();
								cs.registerOutParameter(i + 1, -10);
								idx = i + 1;
	                        }
							isPk =true;
							continue;
						}

						// extract the `type?` part if have it
						char type = param.type;
						if (param.value.length() == 2 && param.value.charAt(1) == '?') {
							type = param.value.charAt(0);
							param.value = param.value.substring(1).trim();
						}
						if (param.value.charAt(0) == '\'' && param.value.charAt(param.value.length() - 1) == '\'')
							param.value = param.value.substring(1, param.value.length() - 1).trim();
						Object obj = param.value.equals("?") ? iter.next() : param.value;

						// named parameters go without the leading '@'
						if (named && param.name.startsWith("@"))
							param.name = param.name.substring(1).trim();

						// convert java dates to sql dates
						if (obj instanceof java.util.Date)
							obj = new java.sql.Date(((java.util.Date)obj).getTime());

						try {
							switch (type) {
								case 'S':
									if (named)
										cs.setString(param.name, obj.toString());
									else
										cs.setString(i + 1, obj.toString());
									break;
								case 'N':		// number, long if it has no '.', else double
			                        if (obj.toString().indexOf('.') == -1) {
			                            long nbr = obj instanceof Number ? ((Number)obj).longValue() : Long.parseLong(obj.toString());
										if (named)
											cs.setLong(param.name, nbr);
										else
											cs.setLong(i + 1, nbr);
			                        }
			                        else {
			                        	TraceException.trace();
			                            double nbr = obj instanceof Number ? ((Number)obj).doubleValue() : Double.parseDouble(obj.toString());
										if (named)
											cs.setDouble(param.name, nbr);
										else
											cs.setDouble(i + 1, nbr);
			                        }
			                        break;
								case 'D':
			                        java.sql.Date dt;
									if (obj instanceof java.sql.Date)
										dt = (java.sql.Date)obj;
									else {
										obj = StringTagFormatter.dataToRaw(obj.toString(), "BOTH", "", Locale.getDefault());
										dt = new java.sql.Date(((java.util.Date)obj).getTime());
									}
									if (named)
										cs.setDate(param.name, dt);
									else
										cs.setDate(i + 1, dt);
			                        break;
								// more numeric types
								case 'b':
									TraceException.trace();
			                        byte bv = obj instanceof Number ? ((Number)obj).byteValue() : Byte.parseByte(obj.toString());
									if (named)
										cs.setByte(param.name, bv);
									else
										cs.setByte(i + 1, bv);
									break;
								case 'c':
									TraceException.traceIf(obj instanceof BigDecimal);
									TraceException.traceIf(!(obj instanceof BigDecimal));
									BigDecimal bg = obj instanceof BigDecimal ? ((BigDecimal)obj) : new BigDecimal(obj.toString());
									if (named)
										cs.setBigDecimal(param.name, bg);
									else
										cs.setBigDecimal(i + 1, bg);
									break;
								case 'd':
									TraceException.trace();
			                        double dv = obj instanceof Number ? ((Number)obj).doubleValue() : Double.parseDouble(obj.toString());
									if (named)
										cs.setDouble(param.name, dv);
									else
										cs.setDouble(i + 1, dv);
									break;
								case 'f':
									TraceException.trace();
			                        float fv = obj instanceof Number ? ((Number)obj).floatValue() : Float.parseFloat(obj.toString());
									if (named)
										cs.setFloat(param.name, fv);
									else
										cs.setFloat(i + 1, fv);
									break;
								case 'i':
									TraceException.trace();
			                        int iv = obj instanceof Number ? ((Number)obj).intValue() : Integer.parseInt(obj.toString());
									if (named)
										cs.setInt(param.name, iv);
									else
										cs.setInt(i + 1, iv);
									break;
								case 'l':
									TraceException.trace();
			                        long lv = obj instanceof Number ? ((Number)obj).longValue() : Long.parseLong(obj.toString());
									if (named)
										cs.setLong(param.name, lv);
									else
										cs.setLong(i + 1, lv);
									break;
								case 'o':		// boolean
									TraceException.traceIf(obj instanceof Boolean);
									TraceException.traceIf(!(obj instanceof Boolean));
			                        boolean bv2 = obj instanceof Boolean ? ((Boolean)obj).booleanValue() : Boolean.valueOf(obj.toString()).booleanValue();
									if (named)
										cs.setBoolean(param.name, bv2);
									else
										cs.setBoolean(i + 1, bv2);
									break;
								case 's':
									TraceException.trace();
			                        short sv = obj instanceof Number ? ((Number)obj).shortValue() : Short.parseShort(obj.toString());
									if (named)
										cs.setShort(param.name, sv);
									else
										cs.setShort(i + 1, sv);
									break;
								default:
									if (named)
										cs.setObject(param.name, obj);
									else
										cs.setObject(i + 1, obj);
									break;
							}
						}
						catch (Exception e) {
							cs.setObject(i + 1, obj);
						}
					}

					// execute the statement and return it
					if (!isPk) {
						result.resultSet = result.statement.executeQuery();
					} else {
						result.statement.execute();
						if (named)
							result.resultSet = (ResultSet)cs.getObject(name);
						else
							result.resultSet = (ResultSet)cs.getObject(idx);
					}

					return result;
				}
				else {
					// a dataset reference runs the dataset's select, its variables bound as parameters
					DatasetBase dataset = findDataset(query);
					if (dataset != null) {
					    StringBuffer buf = new StringBuffer(dataset.getSelect());
						for (int pos = 0; (pos = buf.toString().indexOf("${", pos)) != -1; ++pos) {
						    int pos2 = buf.toString().indexOf("}", pos + 1);
						    if (pos2 == -1)
						        break;
						    String var = buf.toString().substring(pos + 2, pos2);
						    select.params.add(parameters.get(var));
		                	buf.delete(pos, pos2 + 1);
		                	buf.insert(pos, '?');
						}
						query = buf.toString();
					}
					result.statement = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			        if (queryTimeout >= 0)
			            result.statement.setQueryTimeout(queryTimeout);
					int i = 1;
					for (Iterator iter = select.params.iterator(); iter.hasNext(); ++i)
					    result.statement.setObject(i, iter.next());
                	result.resultSet = result.statement.executeQuery();
					return result;
				}
			} catch (SQLException e) {
                throw  new DataSourceException("Error on executeSelect", select.query.toString(), query, parameters, getForEachTags(nodes), getQueryTags(), e, 1);
            }
		}

		/**
		 * Finds the end of the procedure name: the first space outside of brackets, or the end of the string.
		 */
		private int findProcNameEnd(final String s) {
			int p;
			boolean inBrackets = false;
			for (p = 0; p < s.length(); p++) {
				if (s.charAt(p) == ' ' && !inBrackets)
					break;
				if (s.charAt(p) == '[' && !inBrackets)
					inBrackets = true;
				else if (s.charAt(p) == ']' && inBrackets)
					inBrackets = false;
			}

			return p;
		}

		/**
		 Reads the binary value of the first column of the first row of the query. This is mainly
		 so images can be read back; it is not a requirement that they be images.

		 @param tag The tag to get the data for.
		 @param nodes Worker of all supporting objects

		 @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 @returns The bytes read, or null if there is no row or no value.
		 */
		private byte[] readBinaryValue(final BaseTag tag, final DataSourceNode[] nodes) throws DataSourceException {
			String node = BaseTag.cleanQuery(tag.getNode(), getQueryMode(tag.getNode(), tag));
			JdbcResult result = null;
			JdbcSelect select = null;
			try {
				// parse the query string and build the select item
				select = parse(node, nodes, false, true);
				result = executeQuery(select, nodes);

				// now finally get the value
				if (!result.resultSet.next())
				    return null;
	            InputStream is = result.resultSet.getBinaryStream(1);
	            if (is == null)
	                return null;

	            // stream the bit map into a buffer
	            return StreamReader.readAll(is);
			} catch (SQLException e) {
				logger.warn("getBinaryValue select=" + select, e);
				throw new DataSourceException("Error on executeQuery(" + node + ")", e, 6);
			} catch (IOException e) {
				logger.warn("getBinaryValue select=" + select, e);
				throw new DataSourceException("Error on executeQuery(" + node + ")", e, 6);
			} finally {
				if (result != null)
					result.close();
			}
		}

		/**
		 * Closes the iterator created by iterator(), if any.
		 */
		public void close() throws DataSourceException {
			if (iterator != null) {
				iterator.close();
				iterator = null;
			}
		}

		/**
		 * Returns the value of the variable expression.
		 *
		 * @param select string to parse to return the data.
		 * @param nodes Worker of all supporting objects
		 * @param locale	not used.
		 * @return The value.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public Object[] getVariableValue(final String select, final DataSourceNode[] nodes, final Locale locale) throws DataSourceException {
			JdbcSelect row = parse(select, nodes, false, false);
			return new Object[] {row.query};
		}

		/**
		 * Runs the query and returns each value it returns.
		 *
		 * @param select string to parse to return the data.
		 * @param nodes Worker of all supporting objects
		 * @param locale	not used.
		 * @return The values.
		 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
		 */
		public Object[] getEquationData(final String select, final DataSourceNode[] nodes, final Locale locale) throws DataSourceException {
			ArrayList list = new ArrayList();
			JdbcSelect jselect = null;	
			JdbcResult result = null;
			try {
				// parse the query string and build the select item
				jselect = parse(select, nodes, false, true);
				result = executeQuery(jselect, nodes);

				// now get each returned value in turn
				while (result.resultSet.next()) {
					int ix = findColumnIndex(result.resultSet, jselect.query.toString());
					list.add(result.resultSet.getObject(ix));
				}
			} catch (SQLException e) {
				logger.warn("getFunction select=" + jselect, e);
				throw new DataSourceException("Error on getFunction(" + select + ")", e, 1);
			} finally {
                    if (result != null)
                        result.close();
                    }

			// convert our arraylist into an array and return
			Object[] retVal = list.toArray();

			return retVal;
		}

		public int getQueryMode(final String node, final BaseTag tag) throws DataSourceException {
			return JdbcDataSource.this.computeQueryMode(node, tag);
		}

		/**
		 * One parameter of a stored procedure call.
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

		/**
		 * Iterates over the rows of a forEach query, honoring its begin, end and step attributes.
		 */
		protected class JdbcIterator implements DataSourceIterator {

			private JdbcResult result;
			/**
			 * The 0 based index of the current node.
			 */
			private int index;
			/** The 1 based count of the nodes returned. */
			private int count;
			private ForEachTag tag;
			/** The number of rows when step != 1, -1 for no limit. */
			private int limit;

			public JdbcIterator(final ForEachTag tag, final DataSourceNode[] params) throws DataSourceException {
				String node = tag.getNode();
				this.tag = tag;
				count = 0;
				result = new JdbcResult();
				try {
					String sql = BaseTag.cleanQuery(tag.getNode(), 0);
					JdbcSelect select = parse(sql, params, false, true);
					result = executeQuery(select, params);

					// step to the 1st row
					int begin = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0;
					int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
					if (step != 1) {
						// get the row count
                        if (result.resultSet.last()) {
                            limit = currentRow();
                            result.resultSet.beforeFirst();
                        }
					}
					else
						limit = -1;

					// step to the desired [start] position by reading that many rows
					index = -1;
					for (int ix = index; ix < begin; ix++) {
		                if (!nextRow()) {
		                	index = begin;
		                	break;
		                }
		                ++index;
		            }

					// the row we are on is not yet used
					beforeFirst = 1;
			    } catch (SQLException e) {
					logger.warn("JdbcIterator" + "select=" + node, e);
                    throw  new DataSourceException("JdbcIterator select=" + node, e, 1);
				}
			}

		    /** true until next() is first called. */
		    private boolean fresh = true;

		    /**
		     * Reads the first row unless a row is already pending.
		     */
		    private boolean advanceToFirst() throws SQLException {
                if (beforeFirst > 0) {
                    return hasCurrent;
                }
                beforeFirst++;
                hasCurrent = result.resultSet.next();
                return hasCurrent;
		    }

		    /** 1 if the current row has been read but not yet used. */
		    private int beforeFirst = 0;
		    /** true if the current row exists. */
		    boolean hasCurrent = true;

		    /**
		     * Steps to the next row, unless the current row has not yet been used.
		     */
			private boolean nextRow() throws SQLException {
                if (beforeFirst == 0)
                    return hasCurrent = result.resultSet.next();
                else
                    beforeFirst = 0;
                return hasCurrent;
			}

			/**
			 * Returns the row number, not counting a row that is pending.
			 */
		    private int currentRow() throws SQLException {
		        if (beforeFirst == 0)
		            return result.resultSet.getRow();
		        return result.resultSet.getRow() - beforeFirst;
		    }

			/**
			 * Returns the ForEachTag used in creating the underlying object.
			 * @return the ForEachTag
			 */
			public ForEachTag getTag() {
				return tag;
			}

			/**
			 * Returns true if there is another node within the end and step of the tag.
			 *
			 * @return True if there is a next, or false if not.
			 */
			public boolean hasNext() {
				if (beforeFirst > 0)
					return hasCurrent;
			    int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
			    int end = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;
				if (index + step > end)
					return false;
				if (limit != -1 && index + step>= limit)
					return false;
				try {
					try {
						return !result.resultSet.isLast() && !result.resultSet.isAfterLast();
					} catch (SQLException e) {
					    // the driver cannot tell, so read the row
					    return advanceToFirst();
					}
				} catch (SQLException e) {
					logger.error("JdbcDataSource hasNext()", e);
					throw new IllegalStateException(e.getMessage());
				}
			}

			/**
			 * Returns the <i>next</i> item in the collection.
			 *
			 * @return next item in the iteration.
			 */
			public Object next() {
				try {
					++count;
					if (fresh) {
						fresh = false;
						beforeFirst = 0;
					}
					else {
						int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
						int skip = step - (currentRow() - index - 1);
						TraceException.traceIf(skip < 1);
						skip = Math.max(skip, 1);
		                for (int i = 0; i < skip; ++i) {
		                    if (!nextRow())
		        				throw new NoSuchElementException("Tried to read past end of ResultSet");
		                }
		                index +=step;
					}
					return new JdbcNode();
				} catch (SQLException e) {
					logger.warn("JdbcDataSource next()", e);
					throw new NoSuchElementException("JdbcDataSource next(): " + e);
				}
		   	}

			/**
			* Returns the DataSourceNode representing the result set, or one of the nodes in the step if step!=1.
			* @param offset offset from 0 to be &lt; step.
			* @return the node, or null if past the last row.
			*/
			public DataSourceNode getNode(final int offset) {
			    int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
			    AssertException._assert(0 <= offset && offset < step);
				try {
	                if ((index + offset + 1) == currentRow()) {
					    // already on the wanted row
	                    JdbcNode jn = new JdbcNode();
	                    jn.iterator = this;
	                    return jn;
	                }
				    if ((index + offset + 1) > limit)
				        return null;
	                while ((index + offset+1) > currentRow()) {
						if (!nextRow())
	        				throw new NoSuchElementException("Tried to read past end of ResultSet");
					}
	                while ((index + offset + 1) < currentRow()) {
						if (!result.resultSet.previous())
	        				throw new NoSuchElementException("Tried to read past begining of ResultSet");
					}
                    JdbcNode jn = new JdbcNode();
                    jn.iterator = this;
                    return jn;
				} catch (SQLException e) {
					logger.warn("JdbcDataSource getNode()", e);
					throw new NoSuchElementException("JdbcDataSource getNode(): " + e);
				}
			}

			/**
			 * not to be used - it must throw an UnsupportedOperationException.
			 */
			public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException("DataSourceIterator does not support remove");
			}

			/**
			 * Returns the 0 based index of the current node.
			 *
			 * @return The 0 based index of the current node.
			 */
			public int getIndex() {
				return index;
			}

			/**
			 * Returns the 1 based count of the current node.
			 *
			 * @return the 1 based count of the current node.
			 */
			public int getCount() {
				return count;
			}

			/**
			 * Returns true if this is the first node returned (iff getCount() == 1).
			 *
			 * @return true if this is the first node returned (iff getCount() == 1).
			 */
			public boolean isFirst() {
				return count == 1;
			}

			/**
			 * Returns true if there are no more data to return.
			 *
			 * @return True if there are no more values to  return.
			 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
			 */
			public boolean isLast() throws DataSourceException {
				return !hasNext();
			}

			/**
			 * Closes the result set and statement of the iterator.
			 */
			public void close() throws DataSourceException {
				result.close();
			}

			/**
			 * Returns the result set of the query.
			 *
			 * @return The result set.
			 * @throws DataSourceException There was a parsing error.  The message and source of the exception indicates the problem.
			 */
			public Object getResultSet() throws DataSourceException {
				return result.resultSet;
			}

		}
	}

	/**
	 * The value of a variable; found is true if it is a view name.
	 */
	private class VarResults {
		Object value;
		boolean found;

		private VarResults(final Object value) {
			this.value = value;
			found = false;
		}

		private VarResults(final Object value, final boolean found) {
			this.value = value;
			this.found = found;
		}
	}

	/**
	 * Essentially a JdbcResult with the tag and whether it has more than zero rows.
	 */
	private static class QueryVars {
		private BaseTag tag;
		private JdbcResult result;
		private boolean hasRows;

		public QueryVars(final BaseTag tag, final PreparedStatement statement, final ResultSet resultSet, final boolean hasRows) {
			this.tag = tag;
			result = new JdbcResult();
			result.statement = statement;
			result.resultSet = resultSet;
			this.hasRows = hasRows;
		}

		public ResultSet getResultSet() {
			return result.resultSet;
		}

		public boolean hasRows() {
			return hasRows;
		}

		public void close() {
			result.close();
		}
		
	}

	/**
	 * A result holds the resultSet and the statement used to generate it.
	 */
	private static class JdbcResult {
		ResultSet resultSet;
		PreparedStatement statement;

		void close() {
			try {
				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}
				if (statement != null) {
					statement.close();
					statement = null;
				}
			} catch (Exception e) {
				logger.warn("JdbcResult.close", e);
			}
		}
	}

	/**
	 * The actual query to be executed has query.toString() followed by whatever values are listed in params.
	 * query may be the actual query (such as "select * from xxx") or a value.
	 */
	private static class JdbcSelect {

		/** query passed to database. */
		private Object query;

		/** the values to be bound to the query's parameters. */
		private List params = new ArrayList();

		private JdbcSelect() {}

		public JdbcSelect(final Object query) {
			this.query = query;
		}

		public String toString() {
			if (query == null)
				return null;
			return query.toString();
		}
	}
}
