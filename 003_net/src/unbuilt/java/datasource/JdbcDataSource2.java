package datasource;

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

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.InputDataContainer;
import net.evsavo.datasource.NativeVariableResolver;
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
import net.evsavo.util.AssertException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.TextUtil;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.macro.MacroEvaluator;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Supports the getting of data from most database sources via JDBC.<br>
 * This provides some basic <i>Cassandra</i> support (expression language only).
 */
public class JdbcDataSource2 extends NativeVariableResolver implements DataSourceProvider {
    /**
     * Database connection being used.
     */
    private Connection connection;
    /**
     * All datasets in the current report, by name.
     */
    private Map datasets = null;
    /**
     * 0 = other, 1 = ms sql server, 2 = oracle, 3 = db2, 4 = mysql, 5 = excel.
     */
    private int dbType = 0;
    /**
     * true if we opened the connection and will close it.
     */
    private boolean ownsConnection = false;
    /**
     * Name/value pairs for variable declared via varible or set tags.
     */
    private Map variables = new HashMap();
    /**
     * Name/value pairs for views in the database. These are dropped on close.
     */
    private Map views = new HashMap();
    /**
     * Root node of the data source.
     */
    private JdbcNode rootNode = new JdbcNode();
    /**
     * Number of seconds to timeout a query.
     */
    private int queryTimeout = -1;
    /**
     * Parameter mode: 0 = substitution, 1 = parameters, 2 = parameters always.
     */
    private int paramMode = 1;
    /**
     * Do smart quoting or not.
     */
    private boolean smartQuote = true;

    /**
     * Pattern to match order by phrase.
     */
    private static final Pattern orderByPattern = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);

    /**
     * Log4J logger.
     */
    private static Logger log = Logger.getLogger(JdbcDataSource2.class);

    /**
     * The list query open queries on this data source. The key is the Variable name.
     */
    private Map queries = new HashMap();

    /**
     * The list query datasets on this data source. The key is the Variable name.
     */
    private Map datasetQueries = new HashMap();

    private static class QueryVars {
        /** Tag that opened the query (null for datasets). */
        private BaseTag tag;
        /** result set for the query. */
        private JdbcResult result;
        /** Do we have a first row or not. */
        private boolean firstRowFound;

        public QueryVars(BaseTag tag, PreparedStatement statement, ResultSet resultSet, boolean firstRowFound) {
            this.tag = tag;
            this.result = new JdbcResult();
            this.result.statement = statement;
            this.result.resultSet = resultSet;
            this.firstRowFound = firstRowFound;
        }

        public ResultSet getResultSet() {
            return result.resultSet;
        }

        public boolean hasFirstRow() {
            return firstRowFound;
        }

        public void close3() {
            result.close2();
        }
    }

    private QueryTag[] getQueryTags() {
        List tags = new ArrayList();
        for (Iterator i = queries.values().iterator(); i.hasNext(); ) {
            QueryVars qv = (QueryVars) i.next();
            if (qv.tag != null)
                tags.add(qv.tag);
        }
        if (tags.size() == 0)
            return null;
        return (QueryTag[]) tags.toArray(new QueryTag[tags.size()]);
    }

    private ForEachTag[] getForEachTags(DataSourceNode[] nodes) {
        if (nodes == null)
            return new ForEachTag[0];

        List tags = new ArrayList();
        for (int ii = 0; ii < nodes.length; ii++) {
            DataSourceIterator it = ((JdbcNode) nodes[ii]).iterator;
            if ((it != null) && (it.getTag() != null))
                tags.add(it.getTag());
        }
        if (tags.size() == 0)
            return null;
        return (ForEachTag[]) tags.toArray(new ForEachTag[tags.size()]);
    }
    /**
     * Return all the valid tag attributes for the XML tags supported by this engine.<br>
     * This is used for editors/verification.
     */
    @Override
    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    /**
     * Validate a Tag.<br>
     * If cassandra_JdbcDataSource finds an error it creates a TagException() and throws it.
     * Current attributes and values are never changed.
     *
     * @param tag       Tag to evaluate
     * @throws TagException if the tag fails validation.
     */
    @Override
    public void validateTag(BaseTag tag)
            throws TagException {
        // do the basic edit checks
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        // we need to check for valid values in several places

        if (tag instanceof OutTag) {
            OutTag ot = (OutTag) tag;
            // We disallow wrap on Out anything but type=BITMAP.
            if (ot.containsAttribute("wrap") && (!ot.getAttribute("type").equals("BITMAP"))) {
				throw new TagException(10, "Wrap can only be used with type='BITMAP'", tag);
			}
        }

        if (tag instanceof ChartTag) {
			// the chart provider validates chart tags.
			ChartProvider chartProvider = ProcessReport.getChartProvider();

			if (chartProvider == null) {
				throw new TagException(28,
				"ChartProvider is not loaded. Check for mismatched assembly versions.", tag);
			}

			chartProvider.validateTag((ChartTag) tag);
		}
    }

    /**
     * Check if the given select should be allowed, letting the approval hook modify it.
     *
     * @param tag   Tag that could have a <i>select</i> statement.
     * @throws DataSourceException  If any problem occurs.
     */
    @Override
    public void approveDenyModifySelect (BaseTag tag)  throws DataSourceException {
		if(ApproveSelectHook.approveSelectMethod==null) {
			return;
		}
		String allow = (String) ApproveSelectHook.approveSelect(tag.getNode(), this, tag);
		tag.setNode(allow);
	}

    /**
     * Set all the properties of the exception e (make sure variables and nodes are passed in).
     *
     * @param e         - DataSourceError.
     * @param tag       - tag where error occured (NULL if unknown / N/A).
     * @param nodes     - All the current nodes.
     */
    private void setErrorContext(DataSourceException e, BaseTag tag, DataSourceNode[] nodes) {
        e.setProperties(tag, variables, (nodes == null ? null : getForEachTags(nodes)), getQueryTags());
        return;
    }

    /**
     * Open a JDBC connection to the database. The driver must be on the class path.
     *
     * @param driverClassName - className passed to Class.forName(className)
     * @param url - The JDBC url jdbc:xxx:....
     * @param username - Username
     * @param password - password
     * @throws DataConnectionException if there is a problem in the connection.
     */
    public JdbcDataSource2(String driverClassName, String url, String username, String password) throws DataConnectionException {
        if (log.isDebugEnabled()) log.debug("cassandra_JdbcDataSource(" + driverClassName + ", " + url + ", username, password)");
        try {
            Properties props = new Properties();
            if (username != null) {
                props.put("user", username);
                props.put("password", password);
            }
            props.put("charSet", "UTF-8");
            Class drvClass = Class.forName(driverClassName);
            drvClass.newInstance();
            connection = DriverManager.getConnection(url, props);
            ownsConnection = true;

            readConfig();
        }
        catch (Exception e) {
            log.warn("cassandra_JdbcDataSource could not open " + url, e);
            throw new DataConnectionException("cassandra_JdbcDataSource (className, url, username, password)", driverClassName, url, null, null, e);
        }
    }

    /**
     * Read the settings from the EvsavoReports properties and the database type from the connection.
     *
     * @throws DataSourceException
     * @throws SQLException
     */
    private void readConfig() throws DataSourceException, SQLException {
        // timeout seconds
        String str = EvsavoReports.getProperty("sql.timeout");
        try {
            if ((str != null) && (str.length() > 0)){
				queryTimeout = Integer.parseInt(str);
			}
        } catch (NumberFormatException nfe) {
            log.warn("cassandra_JdbcDataSource illegal timeout of " + str, nfe);
            DataSourceException dse = new DataSourceException("cassandra_JdbcDataSource illegal timeout of " + str, nfe, 3);
            setErrorContext(dse, null, null);
            throw dse;
        }
        str = EvsavoReports.getProperty("sql.smart-quote");
        if ((str != null) && (str.equals("false"))) {
			smartQuote = false;
		}
        str = EvsavoReports.getProperty("sql.parameters");
        if ((str != null) && (str.length() > 0)) {
            if (str.equals("substitution"))
                paramMode = 0;
            else if (str.equals("parameters"))
                paramMode = 1;
            else if (str.equals("parameters.always"))
                paramMode = 2;
            else {
                DataSourceException dse = new DataSourceException("cassandra_JdbcDataSource illegal parameter mode of " + str, 3);
                setErrorContext(dse, null, null);
                throw dse;
            }
        }

        // database type
        str = connection.getMetaData().getDatabaseProductName().toLowerCase();

        if (str.indexOf("oracle") != -1) {
			dbType = 2;
		} else if ((str.indexOf("mysql") != -1) || (str.indexOf("my sql") != -1)) {
			dbType = 4;
		} else if (str.indexOf("db2") != -1) {
			dbType = 3;
		} else if ((str.indexOf("sqlserver") != -1) || (str.indexOf("sql server") != -1)) {
			dbType = 1;
		} else if (str.indexOf("excel") != -1) {
			dbType = 5;
		}
    }

    /**
     * Return the value of a native variable. It should return null if no
     * such value exists. This data source has none.
     *
     * @param nodes All nodes - based at the calling node's parent.
     * @param expr  The Cassandra language expression used (ex: '${_Session.OrderValue}'.
     * @return null.
     */
    @Override
    protected Object getNativeVariable(DataSourceNode[] nodes, String expr) {
        return null;
    }

    /**
     * Find the (SELECT) query (or variable) to use.
     *
     * @param nodes     - All the current nodes.
     * @param expr      - Expression to parse.
     * @param condition - SELECT we are resolvingl, used for error messages.
     * @return   Object - VarResults class.
     * @throws DataSourceException if it cannot find a variable.
     * @throws SQLException if it a select is needed and the connection fails
     * @throws IOException  if it is a string and it cannot read the string.
     */
    private VarResults resolveVariable(DataSourceNode[] nodes, String expr, String condition) throws DataSourceException, IOException, SQLException {
		try {
			return lookupVariable(nodes, expr, condition);
		} catch (DataSourceException de) {
			Object nativeVal = findNativeVariable(nodes, expr);
			if (nativeVal != null) {
				return new VarResults(nativeVal);
			}
			throw new DataSourceException("unknown ${...} variable in select " + expr, condition, 5);
		}
	}

    /**
     * Return the parameter mode (0 = substitution, 1 = parameters, 2 = parameters always).
     *
     * @return int - parameter mode.
     */
    @Override
    public int getParamMode() {
        return paramMode;
    }
    /**
     * Set the parameter mode.
     *
     * @param mode New parameter mode. See getParamMode for more information.
     */
    @Override
    public void setParamMode(int mode) {
        paramMode = mode;
    }

    /**
     * Set the map of variables to use. The entries are copied.
     *
     * @param map - Variables to use.
     */
    @Override
    public void setMap(Map map) {
        if (log.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer("setMap( ");
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry ent = (Map.Entry) it.next();
                sb.append(ent.getKey()).append("=").append(ent.getValue()).append(", ");
            }
            if (sb.toString().endsWith(", ")){
				sb.delete(sb.length() - 2, sb.length());
			}
            sb.append(" )");
            log.debug(sb.toString());
        }
        variables.clear();
        variables.putAll(map);
    }

    /**
     * Return the map of variables being used.
     *
     * @return  Map - Of variables being used. It could be changed by calls to addSet.
     */
    @Override
    public Map getMap() {
        return variables;
    }

    /**
     * Declare all the datasets in a report.
     *
     * @param dataSets all datasets. Null if none.
     */
    @Override
    public void setDatasets(Object[] dataSets) {
        if (datasets == null)
            datasets = new HashMap();
        else
            datasets.clear();
        if (dataSets == null)
            return;

        for (int ii = 0; ii < dataSets.length; ii++) {
            SimpleDataset ds = (SimpleDataset) dataSets[ii];
            datasets.put(ds.getName(), dataSets[ii]);
        }
    }

    /**
     * Return the root node for this data source.
     */
    @Override
    public DataSourceNode getRootNode() {
        return rootNode;
    }

    /**
     * Shutdown this DataSourceProvider and clean up all resources.
     *
     * @throws DataSourceException if it could not free up a resource.
     */
    @Override
    public void close() throws DataSourceException {
        if (log.isDebugEnabled()) log.debug("close()");
        if (connection == null) {
			return;
		}

        try {
            for (Iterator it = queries.values().iterator(); it.hasNext();) {
                try {
                    ((QueryVars) it.next()).close3();
                }
                catch (Exception e) {
                    log.warn("close queries", e);
                }
            }
            queries.clear();
            for (Iterator it = datasetQueries.values().iterator(); it.hasNext();) {
                try {
                    ((QueryVars) it.next()).close3();
                }
                catch (Exception e) {
                    log.warn("close datasetResults", e);
                }
            }
            datasetQueries.clear();

            // get rid of all temporary views
            for (Iterator it = views.entrySet().iterator(); it.hasNext();) {
                Map.Entry ent = (Map.Entry) it.next();
                Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0){
					st.setQueryTimeout(queryTimeout);
				}
                st.execute("drop view " + ent.getValue());
                st.close();
            }
            views.clear();

            if(ownsConnection) {
				connection.close();
			}
            connection = null;
        }
        catch (SQLException e) {
            log.warn("connection close", e);
            throw new DataSourceException("connection close", e, 6);
        }
        connection = null;
    }
    /**
     * Given the name of a dataset, return the SimpleDataset or null if not found.
     *
     * @param ds  Dataset to look for.
     * @return    SimpleDataset - Dataset found or null if none could be found.
     */
    private SimpleDataset findDataset(String ds) {
        if (datasets == null)
            return null;

        ds = ds.trim();
        if ((ds.startsWith("${")) && (ds.endsWith("}"))) {
            ds = ds.substring(2, ds.length() - 1);
            int pos = ds.indexOf('.');
            if (pos != -1){
				ds = ds.substring(0, pos);
			}
            if (!datasets.containsKey(ds)){
				return null;
			}
            return (SimpleDataset) datasets.get(ds);
        }

        return null;
    }
    /**
     * The given field refers to a result set column. Find this column index.
     *
     * @param results  Result set to look the column up in.
     * @param ds  Dataset.field to look for.
     * @return  Index - of column in result set.
     */
    private int findColumnIndex(ResultSet results, String ds) throws SQLException {
        int pos = ds.indexOf('.');
        if (pos != -1) {
			SimpleDataset dataSet = findDataset(ds);
			if(dataSet != null) {
				return(results.findColumn(dataSet.getField(ds.substring(pos + 1, ds.length() - 1)).getColumnName()));
            }
		}

        return (1);
    }
    /**
     * Build a new select statement, performing all substitutions and setting up for parameters as needed.
     *
     * @param sel       - SQL select statement to substitutions on - may contain ${xxx} strings.
     * @param nodes     - All the current nodes.
     * @param quoteStrings - If true, strings should be quoted to be usable in a query.
     * @param forCondition - If true we are building a select that returns a single item, else it returns
     *                       the entire table. This affects smart quoting.
     * @return  JdbcSelect - Statement to execute.
     * @throws DataSourceException  If any problem occurs.
     */
    protected JdbcSelect buildSelect(String sel, DataSourceNode[] nodes, boolean quoteStrings, boolean forCondition) throws DataSourceException {
        try {
            JdbcSelect ret = new JdbcSelect();

            // we have a dataset! No going through all that stuff to build it, just set the select and return.
            if ((findDataset(sel) != null) && (sel.indexOf('.') == -1)) {
                ret.value = sel;
                return ret;
            }

            // pass through the substitutions one at a time.
            StringBuffer bsel = new StringBuffer(sel);
            for (int ii = 0; (ii = bsel.indexOf("${", ii)) != -1; ii++) {
                // get the variable
                int ii2 = bsel.indexOf("}", ii + 1);
                if (ii2 == -1) {
					break;
				}
                String var = bsel.substring(ii, ii2 + 1);
                VarResults vRes = resolveVariable(nodes, var, sel);

                // the whole statement is the variable
                if (!forCondition && ii == 0 && ii2 == bsel.length() - 1) {
					return new JdbcSelect(vRes.value);
				}

                // see if we need to use bind/parameter (or substitution). ${_xxx} values are known when the query is built.
                // An unknown database has no escaping, so there an unknown value is bound in substitution mode too.
                boolean isKnownValue = true;
                if ((!vRes.bindable) && (!var.startsWith("${_"))) {
					isKnownValue = false;
				}
                boolean useBindVar = forCondition && !vRes.bindable && (paramMode != 0 || (dbType == 0 && !isKnownValue)) && (paramMode != 1 || !isKnownValue);
                if (useBindVar && !vRes.bindable) {
                    if (smartQuote) {
						if ((ii>0) && (ii2 + 1 <= bsel.length()-1) && (((bsel.charAt(ii-1) == '\'') && (bsel.charAt(ii2+1) == '\'')) || ((bsel.charAt(ii-1) == '#') && (bsel.charAt(ii2+1) == '#'))) ) {
							--ii;
							++ii2;
						}
					}

                    // see if it is inside a quoted word; if so, the whole quoted text becomes the value.
                    int ii3;
                    for (ii3 = ii-1; ((ii3 > 0) && (!Character.isWhitespace(bsel.charAt(ii3))) && (bsel.charAt(ii3) != '\'')); --ii3) {
						// just moving...
					}
                    if ((ii3 >= 0) && (bsel.charAt(ii3) == '\'')) {
                        // look for trailing quote
                        int ii5;
                        for (ii5 = ii2+1; ((ii5 < bsel.length()) && (!Character.isWhitespace(bsel.charAt(ii5))) && (bsel.charAt(ii5) != '\'')); ++ii5) {
							// just moving...
						}

                        if (bsel.charAt(ii5) == '\'') {
                            // we found both markers.
                            vRes.value = bsel.toString().substring(ii3 + 1, ii) + vRes.value + bsel.toString().substring(ii2 + 1, ii5);
                            ii = ii3;
                            ii2 = ii5;
                        }
                    }

                    // Lists and SelectBase values are used in a condition of the form "(column op ${var})".

                    if ((vRes.value instanceof List) || (vRes.value instanceof SelectBase)) {
                        int ii4 = bsel.lastIndexOf("(", ii);
                        ii2 = bsel.indexOf(")", ii2);
                        if ((ii4 != -1) && (ii2 != -1)) {
                            for (ii3 = ii4 + 1; bsel.charAt(ii3) == ' '; ++ii3) {
								// move past spaces.
							}

                            int iiend;
                            char cEnd = 0;
                            for (iiend = ii3; iiend < ii2; ++iiend) {
                                if (bsel.charAt(iiend) == cEnd) {
                                    DebugTrace.trace();
                                    cEnd = 0;
                                } else if (bsel.charAt(iiend) == '[') {
                                    DebugTrace.trace();
                                    cEnd = ']';
                                } else if (bsel.charAt(iiend) == '\'') {
                                    DebugTrace.trace();
                                    cEnd = '\'';
                                } else if ((bsel.charAt(iiend) == ' ') || (bsel.charAt(iiend) == '=') || (bsel.charAt(iiend) == '!') ||
                                         (bsel.charAt(iiend) == '<') || (bsel.charAt(iiend) == '>'))
                                    break;
                            }


                            String name = bsel.substring(ii4 + 1, iiend).trim();

                            if (vRes.value instanceof List) {
                                DebugTrace.trace();
                                // replace X = name with X IN (values)
                                List selList = (List) vRes.value;
                                StringBuffer sbIn = new StringBuffer(name + " in (");
                                for (Iterator it = selList.iterator(); it.hasNext();) {
                                    Object obValue = it.next();
                                    sbIn.append("?,");
                                    ret.params.add(obValue);
                                }
                                sbIn.deleteCharAt(sbIn.length() - 1);
                                sbIn.append(')');
                                bsel.replace(ii4 + 1, ii2, sbIn.toString());
                            } else if (vRes.value instanceof SelectFilter) {
                                SelectFilter filters = (SelectFilter) vRes.value;
                                if (filters.getNumFilters() == 0) {
                                    DebugTrace.trace();
                                    // replace the condition with (1 = 1)
                                    bsel.delete(ii4, ii2 + 1);
                                    bsel.insert(ii4, "(1 = 1)");
                                    applyOrderBy(bsel, filters);

                                    ii = ii4;
                                    continue;
                                } else {
                                    // replace X = name with (x op ?) and/or (y op ?)
                                    StringBuffer sbFilters = new StringBuffer();
                                    for (Iterator it = filters.getFilters().iterator(); it.hasNext();) {
                                        SelectFilter.Filter filter = (SelectFilter.Filter) it.next();
                                        sbFilters.append('(').append(filter.getFieldName()).append(' ').append(
                                                filter.getSqlOpCode()).append(" ?)");
                                        ret.params.add(filter.getSqlValue());
                                        sbFilters.append(filters.isAndFilters() ? " and " : " or ");
                                    }
                                    sbFilters.delete(sbFilters.length() - (filters.isAndFilters() ? 5 : 4), sbFilters.length());
                                    bsel.delete(ii4 + 1, ii2);
                                    bsel.insert(ii4 + 1, sbFilters.toString());

                                    // have to do here since it uses the bsel
                                    applyOrderBy(bsel, filters);

                                    ii = ii4;
                                }
                            } else {
                                SelectList selList = (SelectList) vRes.value;
                                // replace X = name with X IN (values)
                                StringBuffer sbIn = new StringBuffer(name + " in (");
                                for (Iterator it = selList.getItems().iterator(); it.hasNext();) {
                                    Object obValue = it.next();
                                    sbIn.append("?,");
                                    ret.params.add(obValue);
                                }
                                sbIn.deleteCharAt(sbIn.length() - 1);
                                sbIn.append(')');
                                bsel.delete(ii4 + 1, ii2);
                                bsel.insert(ii4 + 1, sbIn.toString());

                                // have to do here since it uses the bsel
                                applyOrderBy(bsel, selList);

                                ii = ii4;
                            }
                        } else {
                            throw new DataSourceException("no (...) around condition in select \"" + bsel + "\"", bsel.toString(), 5);
                        }
                    } else {
                        bsel.replace(ii, ii2 + 1, "?");
                        ret.params.add(vRes.value);
                    }
                } else {
                    // substitute the value directly into the statement
                    if (vRes.value == null)
                        vRes.value = "";
                    else if (vRes.value instanceof Date) {
                        vRes.value = DateFormat.getDateInstance(DateFormat.SHORT).format((Date)vRes.value);
                    }
                    String svalue = vRes.value.toString();
                    // we assume it is a 'Boolean' function.
                    if ((vRes.value instanceof Boolean) && (!forCondition)) {
						svalue = svalue + "()";
					}

                    // quote the value, escaping embedded double quotes
                    if ((quoteStrings) && (!(vRes.value instanceof Number))) {
                        StringBuffer bsb = new StringBuffer(svalue);
                        for (int jj = 0; (jj = bsb.indexOf("\"", jj)) != -1; jj += 2) {
                            bsb.replace(jj, jj + 1, "\\\"");
                        }
                        bsb.insert(0, '\"');
                        bsb.append('\"');
                        svalue = bsb.toString();
                    }

                    substituteValue(bsel, var, svalue, forCondition, !isKnownValue);
                }
            }

            ret.value = bsel.toString();

            if ((!forCondition) && (((String) ret.value).indexOf("${") != -1)) {
                DebugTrace.trace();
                DataSourceException e = new DataSourceException("unknown ${...} variable in select " + ret, ret.value.toString(), 5);
                throw e;
            }

            // apply the variables marked "applyGlobally" to the select
            for (Iterator it = variables.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                if (!(ent.getValue() instanceof SelectBase)){
					continue;
				}

                SelectBase sb = (SelectBase) ent.getValue();
                if (!sb.isApplyGlobally()){
					continue;
				}

                int ii = sb.getGlobalMetaIdentifier().lastIndexOf('.');
                String colName = quoteIdentifier(sb.getGlobalMetaIdentifier().substring(0, ii));

                SelectParts sparts = new SelectParts(((String) ret.value));
                if (!sparts.isParsed()){
					continue;
				}

                // check the columns for our column!
                String[] cols = sparts.getSelectColumns();
                boolean found = false;
                for (int ii4 = 0; ii4 < cols.length; ++ii4) {
                    if (cols[ii4].toLowerCase().equals(colName.toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if (!found){
					continue;
				}

                StringBuffer sbIn;
                if (sb instanceof SelectFilter) {
                    SelectFilter filters = (SelectFilter) sb;
                    if (filters.getNumFilters() == 0){
						continue;
					}

                    // build (x op ?) and/or (y op ?)
                    sbIn = new StringBuffer((filters.getNumFilters() > 1 ? "(" : ""));
                    for (Iterator it4 = filters.getFilters().iterator(); it4.hasNext();) {
                        SelectFilter.Filter filter = (SelectFilter.Filter) it4.next();
                        sbIn.append('(').append(filter.getFieldName()).append(' ').append(
                                filter.getSqlOpCode()).append(" ?)");
                        ret.params.add(filter.getSqlValue());
                        sbIn.append(filters.isAndFilters() ? " and " : " or ");
                    }
                    sbIn.delete(sbIn.length() - (filters.isAndFilters() ? 5 : 4), sbIn.length());
                    if (filters.getNumFilters() > 1)
                        sbIn.append(')');
                } else {
                    SelectList selList = (SelectList) sb;
                    // build X in (values)
                    colName = quoteIdentifier(sb.getGlobalMetaIdentifier().substring(ii + 1));
                    sbIn = new StringBuffer(colName + " in (");
                    for (Iterator it4 = selList.getItems().iterator(); it4.hasNext();) {
                        Object obValue = it4.next();
                        sbIn.append("?,");
                        ret.params.add(obValue);
                    }
                    sbIn.deleteCharAt(sbIn.length() - 1);
                    sbIn.append(") ");
                }

                // part 3 is the where clause
                String whereStr = sparts.getPart(3);
                if ((whereStr == null) || (whereStr.length() == 0))
					sbIn.insert(0, " where ");
                else {
                    whereStr = whereStr.trim().substring(5).trim();
                    if ((whereStr.length() > 0) && (whereStr.charAt(0) != '('))
						whereStr = "(" + whereStr + ')';
                    sbIn = new StringBuffer(" where " + whereStr + " and " + sbIn);
                }

                ret.value = sparts.joinParts(3) + sbIn + sparts.joinPartsAfter(3);
            }
            return ret;
        }
        catch (SQLException e) {
            log.warn("Could not convert tag: " + sel, e);
            DataSourceException de = new DataSourceException("Could not convert tag: " + sel, e, 1);
            throw de;
        }
        catch (IOException e) {
            log.warn("Could not convert tag: " + sel, e);
            DataSourceException de = new DataSourceException("Could not convert tag: " + sel, e, 1);
            throw de;
        }
    }

    private static void applyOrderBy (StringBuffer bsel, SelectBase sb) {
        if (sb.getSort() == 0)
            return;

        // we only re-sort if they have an order by in the query
        DebugTrace.trace();
        Matcher orderByMatcher = orderByPattern.matcher(bsel.toString());
        if (!orderByMatcher.find()) {
            DebugTrace.trace();
            return;
        }

        DebugTrace.trace();
        orderByMatcher.find(0);

        String[] orderBy = bsel.toString().substring(orderByMatcher.end()).split(",");
        if (orderBy.length == 0) {
            DebugTrace.trace();
            return;
        }

        DebugTrace.trace();
        // strip the existing sort direction from each item
        for (int kk = 0; kk < orderBy.length; ++kk) {
            orderBy[kk] = orderBy[kk].trim();
            String orderBykk = orderBy[kk].toLowerCase();
            if (orderBykk.endsWith(" desc"))
                orderBy[kk] = (orderBy[kk].substring(0, orderBy[kk].length() - " desc".length())).trim();
            else if (orderBykk.endsWith(" asc")) {
                DebugTrace.trace();
                orderBy[kk] = (orderBy[kk].substring(0, orderBy[kk].length() - " asc".length())).trim();
            } else if (orderBykk.endsWith(" descending")) {
                DebugTrace.trace();
                orderBy[kk] = (orderBy[kk].substring(0, orderBy[kk].length() - " descending".length())).trim();
            } else if (orderBykk.endsWith(" ascending")) {
                DebugTrace.trace();
                orderBy[kk] = (orderBy[kk].substring(0, orderBy[kk].length() - " ascending".length())).trim();
            }
        }
        DebugTrace.trace();

        bsel.delete(orderByMatcher.end(), bsel.length());
        String typeOrd = (sb.getSort() == 2 ? "desc" : "asc");
        for (int kk = 0; kk < orderBy.length; kk++) {
            bsel.append(' ').append(orderBy[kk].trim()).append(' ').append(typeOrd).append(',');
        }
        bsel.deleteCharAt(bsel.length() - 1);
    }

    /**
     * Search our tables for the given variable.
     *
     * @param nodes Nodes the location the variable might be
     * @param expr   The variable we are looking for
     * @param condition The condition being evaluated
     * @return VarResults value found.
     * @throws DataSourceException
     * @throws SQLException
     * @throws IOException
     */
    private VarResults lookupVariable(DataSourceNode[] nodes, String expr, String condition) throws DataSourceException, SQLException, IOException {
        String expr2 = expr.substring(2, expr.length() - 1);

        // the variable name ends at the first '.' or '['
        String vname = expr2;
        int ii = vname.indexOf('.');
        int ii2 = vname.indexOf('[');
        if ((ii == -1) || ((ii2 != -1) && (ii2 < ii))) {
			ii = ii2;
			ii2 = ii;
		}
        if (ii != -1) {
			vname = vname.substring(0, ii);
		}
        if (ii == -1) {
            if (views.containsKey(vname)) {
                return new VarResults(views.get(vname), true);
            }
            if (variables.containsKey(vname)) {
                return new VarResults(variables.get(vname));
            }
            for (int ii3 = 0; ii3 < nodes.length; ii3++) {
                if (nodes[ii3].getDataSourceProvider().getMap().containsKey(vname))
                    return new VarResults(nodes[ii3].getDataSourceProvider().getMap().get(vname));
            }
            throw new DataSourceException("unknown ${...} variable in select ${" + expr2 + '}', condition, 5);
        }

        String selField = expr2.substring(ii);

        // check for datasets
        if (findDataset(expr) != null) {
            if (!datasetQueries.containsKey(vname)) {
                JdbcSelect select = new JdbcSelect(expr);
                JdbcResult result = ((JdbcNode) nodes[0]).executeSelect(select);
                boolean hasRow = result.resultSet.next();
                datasetQueries.put(vname, new QueryVars(null, result.statement, result.resultSet, hasRow));
            }

            QueryVars qv2 = (QueryVars) datasetQueries.get(vname);
            if (qv2 != null) {
                if (!qv2.hasFirstRow())
                    return new VarResults(null, false);
                return new VarResults(getResultValue(qv2.getResultSet(), null, selField));
            }
        }

        // check for open queries
        QueryVars qv = (QueryVars) queries.get(vname);
        if (qv != null) {
            if (!qv.hasFirstRow())
                return new VarResults(null, false);
            return new VarResults(getResultValue(qv.getResultSet(), null, selField));
        }


        // not a variable we know - check the foreach iterators of the nodes above us
        for (int ii5 = nodes.length - 1; ii5 > 0; --ii5) {
            if (nodes[ii5 - 1].getDataSourceProvider() != this)
                continue;

            DataSourceIterator it = null;
            for (int ii6 = ii5 - 1; ii6 >= 0; ii6--) {
                if (nodes[ii6].getDataSourceProvider() != this)
                    continue;
                it = nodes[ii6].getIterator();
                break;
            }

            if (it == null)
                continue;
            ForEachTag feTag = (ForEachTag) it.getTag();
            if (feTag == null)
                continue;

            if (feTag.getAttribute("varStatus").length() > 0) {
                if (expr2.equals(feTag.getAttribute("varStatus") + ".index"))
                    return new VarResults(Integer.valueOf(it.getIndex()));
                else if (expr2.equals(feTag.getAttribute("varStatus") + ".count"))
                    return new VarResults(Integer.valueOf(it.getCount()));
                else if (expr2.equals(feTag.getAttribute("varStatus") + ".first"))
                    return new VarResults((it.isFirst() ? Boolean.TRUE : Boolean.FALSE));
                else if (expr2.equals(feTag.getAttribute("varStatus") + ".last"))
                    return new VarResults((it.isLast() ? Boolean.TRUE : Boolean.FALSE));
            }

            // Check for notation @SomVarName[n] - tests for presence of a row in the iterator
            String temp2 = '@' + feTag.getAttribute("var") + '[';
            if (expr2.startsWith(temp2)) {
                ii2 = expr2.indexOf("]");
                if (ii2 != -1) {
                    int ii4 = Integer.parseInt(expr2.substring(temp2.length(), ii2));
                    return new VarResults(it.getNode(ii4) == null ? Boolean.FALSE : Boolean.TRUE);
                }
            }

            // if this is the variable we are parsing, the data must be read from this node!
            if ((feTag.getAttribute("var").length() > 0) && ((feTag.getAttribute("var")).equals(vname)))
                return new VarResults(getResultValue((ResultSet) it.getResultSet(), it, selField));
        }

        throw new DataSourceException("unknown ${...} variable in select ${" + expr2 + '}', condition, 5);
    }

    /**
     * Read the results from a field of a result. Only call this for things known to have a variable (not dataset).
     *
     * @param results  Result set to read from.
     * @param it  This iterator is used if resultSet is from a select on an import/Out node.
     * @param fieldName  FieldName to read from. It might have .colname bits at the end.
     * @return   Object
     * @throws DataSourceException  If any problem occurs.
     * @throws IOException  If any problem occurs.
     * @throws SQLException  If any problem occurs.
     */
    private static Object getResultValue(ResultSet results, DataSourceIterator it, String fieldName) throws DataSourceException, SQLException, IOException {
        if (log.isDebugEnabled()) log.debug("getResultValue(ResultSet rs, DataSourceIterator it, " + fieldName + ")");
        if (fieldName.startsWith(".columnNames[")) {
            return results.getMetaData().getColumnName(Integer.parseInt(fieldName.substring(13, fieldName.length() - 1)));
        }

        int col = 0;
        int row = 0;

        if (fieldName.startsWith("[")) {
            int end = fieldName.indexOf(']');
            col = Integer.parseInt(fieldName.substring(1, end));
            fieldName = fieldName.substring(end + 1);
        }
        if (fieldName.startsWith("[")) {
            int end = fieldName.indexOf(']');
            row = col;
            col = Integer.parseInt(fieldName.substring(1, end));
            fieldName = fieldName.substring(end + 1);
        }
        if (fieldName.startsWith(".")) {
            row = col;
            col = results.findColumn(fieldName.substring(1, fieldName.length()));
        } else if (fieldName.length() > 0) {
            DataSourceException e = new DataSourceException("Illegal tag " + fieldName, 5);
            throw e;
        }

        if (it != null) {
            DataSourceNode node = it.getNode(row);
            if (node == null){
				return null;
			}
            results = (ResultSet) node.getIterator().getResultSet();
        }
        switch (results.getMetaData().getColumnType(col)) {
            case Types.ARRAY:
                DebugTrace.trace();
                return results.getArray(col).getArray();

            case Types.CLOB: {
                if (results.getClob(col) == null)
                    return null;
                Reader rdr = results.getClob(col).getCharacterStream();
                StringBuffer sb = new StringBuffer();
                char[] buf = new char[1024];
                while (true) {
                    int len2 = rdr.read(buf);
                    if (len2 == -1)
                        break;
                    sb.append(buf, 0, len2);
                }
                rdr.close();
                return sb.toString();
            }
            case Types.BLOB:
                DebugTrace.trace();
                return FileUtil.readAllBytes(results.getBinaryStream(col));

            default:
                return results.getObject(col);
        }
    }
    /**
     * Substitute a value into a SELECT statement for a variable.
     *
     * @param bsel      Statement to update.
     * @param varName   Variable that was used.
     * @param value     Value to substitute in.
     * @param forCondition - Select returns a list or a single value. We assume a single value if forCondition=true.
     * @param  unbound  The value could not be bound so the results need escaping.
     */
    private void substituteValue(StringBuffer bsel, String varName, String value, boolean forCondition, boolean unbound) {
        if (forCondition && unbound) {
			StringBuffer bsb = new StringBuffer();
			for (int ii = 0; ii < value.length(); ++ii) {
				char ch = value.charAt(ii);
				switch (dbType) {
					case 1: //MS SQL Server
					switch (ch) {
						case '%' :
							bsb.append("[%]");
							break;
						case '_' :
						bsb.append("[_]");
						break;
						case '[' :
						bsb.append("[[]");
						break;
						case '\'' :
						bsb.append("''");
						break;
						default:
						bsb.append(ch);
					};
					break;
					case 2: //Oracle
					DebugTrace.trace();
					switch (ch) {
						case '%' :
							DebugTrace.trace();
							bsb.append("\\%");
							break;
						case '\\' :
							DebugTrace.trace();
							bsb.append("\\\\");
							break;
						case '\'' :
							DebugTrace.trace();
							bsb.append("''");
							break;
						default:
							DebugTrace.trace();
							bsb.append(ch);
						};
						break;

						case 3: //DB2
						DebugTrace.trace();
						switch (ch) {
							case '%' :
								DebugTrace.trace();
								bsb.append("\\%");
								break;
							case '\\' :
								DebugTrace.trace();
								bsb.append("\\\\");
								break;
							case '\'' :
								DebugTrace.trace();
								bsb.append("''");
								break;
							case '?' :
								DebugTrace.trace();
								bsb.append("\\?");
								break;
							case '"' :
								DebugTrace.trace();
								bsb.append("\"\"");
								break;
							case '_' :
								DebugTrace.trace();
								bsb.append("\\_");
								break;
							default:
								DebugTrace.trace();
								bsb.append(ch);
						};
						break;

						case 4: //MYSQL
						DebugTrace.trace();
						switch (ch) {
							case '%' :
								DebugTrace.trace();
								bsb.append("\\%");
								break;
							case '\\' :
								DebugTrace.trace();
								bsb.append("\\\\");
								break;
							case '\'' :
								DebugTrace.trace();
								bsb.append("\\'");
								break;
							case '"' :
								DebugTrace.trace();
								bsb.append("\\\"");
								break;
							case '_' :
								DebugTrace.trace();
								bsb.append("\\_");
								break;
							default:
								DebugTrace.trace();
								bsb.append(ch);
						};
						break;

						default:
						DebugTrace.trace();
						bsb.append(ch);
					} // switch (driver)
				} // for char
				value = bsb.toString();
			} // if forCondition

			// replace each occurrence, continuing after the inserted value.
			int ii = 0;
			while (true) {
				ii = bsel.indexOf(varName, ii);
				if (ii == -1)
					break;
				bsel.replace(ii, ii + varName.length(), value);
				ii += value.length() - 1;
			}
		}

    /**
     * Determine if a query is a select or a function (ie "=selectList('a',1)").
     *
     * @return   int - 0 if a variable, 1 if a Select query, 2 if a function.
     * @param query
     * @param var
     * @throws DataSourceException  If the this is not a Cassandra query.
     */
    @Override
    public int getQueryMode(String query, BaseTag var) throws DataSourceException {
        return (classifyQuery(query, var));
    }

    /**
     * Determine if a query is a select or a function (ie "selectList('a',1)")
     *
     * @return   int - 0 if a variable, 1 if a Select query, 2 if a function.
     */
    private int classifyQuery(String s, BaseTag var) {
        return(TextUtil.classifyValue(2, s, var));
    }

    /**
     * The item may have a space in it. If so, quote or brace it based on the target database's rules.
     */
    private String quoteIdentifier(String id) {
        if ((id.startsWith("[")) || (id.startsWith("\"")) || (id.startsWith("'")) || (id.startsWith("`")))
            return id;

        int pos = id.indexOf(' ');
        if (pos == -1)
            return id;
        switch (dbType) {
            case 1: // MS SQL Server
                return '[' + id + ']';
            case 4: // MySQL
                return '`' + id + '`';
            default:
                return '\"' + id + '\"';
        }
    }

    /**
     * A resolved variable.
     */
    private class VarResults {
        /**
         * Value of the variable.
         */
        Object value;
        /**
         * Set for views; such a value is always substituted, never bound as a parameter.
         */
        boolean bindable;

        private VarResults(Object value) {
            this.value = value;
            this.bindable = false;
        }

        private VarResults(Object value, boolean bindable) {
            this.value = value;
            this.bindable = bindable;
        }
    }

    /**
     * A class for a cassandra_JdbcDataSource node.
     */
    protected class JdbcNode implements DataSourceNode {
        /**
         * If this is a foreach node, this is the iterator for it. It is
         * used to resolve variables.
         */
        private JdbcIterator iterator = null;
        /**
         * The var names of the open switch tags. Pushed by addSwitch and popped by endSwitch.
         */
        List switchVars = new ArrayList();

        /**
         * Construct the node.
         */
        private JdbcNode() {
        }
        /**
         * Evaluates an out tag and returns image data for it.
         *
         * @param out       Tag values for the OUT Tag.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return InputStream  Image data for a out/image tag, or null if there is none. We do not
         *                  close this input stream.
         * @throws DataSourceException if an error occured.
         */
        @Override
        public InputStream getBitmap(OutTag out, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getBitmap( " + out.safeToText() + ")");
            try {
                // expression can currently only return byte[] or an InputStream
                int queryMode = getQueryMode(out.getNode(), out);
                String sel = BaseTag.cleanQuery(out.getNode(), queryMode);

                if (queryMode != 0) {
                    JdbcSelect select;
                    DebugTrace.traceIf(queryMode == 2);

                    if (queryMode == 2)
                        select = new JdbcSelect(MacroEvaluator.evaluate(state, '=' + sel, null, this, nodes, EvsavoReports.getDefaultLocale()));
                    else
                        select = buildSelect(sel, nodes, false, false);
                    if (select.value instanceof byte[]) {
                        return new ByteArrayInputStream((byte[])select.value);
                    }
                    else if (select.value instanceof InputStream) {
                        DebugTrace.trace();
                       return (InputStream)select.value;
                    }
                    else if (select.value == null) {
                        DebugTrace.trace();
                        return null;
                    }
                    else
                        throw new DataSourceException("Out tag with query " + sel + " must return a byte[] or InputStream. It returned a " +
                                                      (select.value == null ? "null":select.value.getClass().getName()), (select == null ? null : select.toString()), 1);
                }

                // simple reference
                byte[] bytes = getBinaryValue(out, nodes);
                if (bytes == null || bytes.length==0){
					return null;
				}
                return new ByteArrayInputStream(bytes);
            } catch (DataSourceException dse) {
                setErrorContext(dse, out, nodes);
                throw dse;
            }
        }
        /**
         * Returns the data for an 'import' tag.
         *
         * @param imp       Tag values.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @return Text - the value of the tag's expression.
         * @throws DataSourceException if an error occured.
         */
        @Override
        public String getImport(ImportTag imp, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getImport( " + imp.safeToText() + ")");
            String selectStr = getStringValue(imp, nodes);

            // return results
            return selectStr;
        }
        /**
         * Return a URL or an image.
         *
         * @param link      Information needed to resolve a URL/link into an image.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @return String   The value of the tag's expression.
         * @throws DataSourceException if an error occured.
         */
        @Override
        public String getLink(BaseTag link, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getLink( " + link.safeToText() + ")");

            // simple text select
            return getStringValue(link, nodes);
        }
        /**
         * Evaluates an out tag and returns the data contained.
         *
         * @param out       Tag values.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @param loc       Locale - Optional locale to use for formatting numbers and similar.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return Object   Object that was the result of the out tag.
         * @throws DataSourceException if an error occured.
         */
        @Override
        public Object getOut(OutTag out, DataSourceNode[] nodes, Locale loc, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getOut( " + out.safeToText() + ")");
            try {
                Object ret;

                int queryMode = getQueryMode(out.getNode(), out);
                if (queryMode != 0) {
	                String sel = BaseTag.cleanQuery(out.getNode(), queryMode);
                    JdbcSelect select;
                    if (queryMode == 2) {
                        select = new JdbcSelect(MacroEvaluator.evaluate(state, '=' + sel, null, this, nodes, loc));
                    }
                    else {
                        select = buildSelect(sel, nodes, false, false);
                    }

                    if ((select.value == null) && (out.containsAttribute("default")))
                        select.value = out.getAttribute("default");
                    if (out.getAttribute("var").length() > 0)
                        variables.put(out.getAttribute("var"), select.value);
                    return select.value;
                }

                // simple assignment reference
                ret = getValue(out, nodes);
                if (((ret == null) || (ret.toString().length() == 0)) && (out.containsAttribute("default")))
                    ret = out.getAttribute("default");
                if (((ret == null) || (ret.toString().length() == 0)) && (!isExistingNode(out, nodes))) {
                    if (out.getAttribute("var").length() > 0)
                        variables.remove(out.getAttribute("var"));
                    return null;
                }
                if (out.getAttribute("var").length() > 0)
                    variables.put(out.getAttribute("var"), ret);

                return ret;
            } catch (DataSourceException dse) {
                setErrorContext(dse, out, nodes);
                throw dse;
            }
        }
        /**
         * Evaluates an out tag and returns the data contained as an InputStream.
         *
         * @param out       Tag values.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return InputDataContainer  Data for the out tag; empty if there is none.
         * @throws DataSourceException if an error occured.
         */
        @Override
        public InputDataContainer getOutStream(OutTag out, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getOutStream( " + out.safeToText() + ")");
            try {
                int queryMode = getQueryMode(out.getNode(), out);
                String sel = BaseTag.cleanQuery(out.getNode(), queryMode);

                // function
                if (queryMode == 2) {
					DebugTrace.trace();
                    Object ret = MacroEvaluator.evaluate(sel, null, state);
                    if ((ret == null) || (ret.toString().length() == 0)){
						return new InputDataContainer(null, null);
					}

                    return new InputDataContainer(new ByteArrayInputStream(ret.toString().getBytes()), "utf-8");
                }

                // select
                if (queryMode == 1) {
		            DebugTrace.trace();
		            JdbcSelect select = buildSelect(out.getNode(), nodes, false, false);
		            if ((select == null) || (select.value == null) || (select.value.toString().length() == 0)){
			            return new InputDataContainer(null, null);
		            }

                    return new InputDataContainer(new ByteArrayInputStream(select.value.toString().getBytes()), "utf-8");
                }

                // simple other reference
				byte[] bytes = getBinaryValue(out, nodes);
                if (bytes == null || bytes.length==0){
					return new InputDataContainer(null, null);
				}

                return new InputDataContainer(new ByteArrayInputStream(bytes), "utf-8");
            } catch (DataSourceException dse) {
                setErrorContext(dse, out, nodes);
                throw dse;
            }
        }
        /**
         * Return the chart data for this item.
         *
         * @param chart - Chart Tag to chart.
         * @param nodes - Parent nodes to this chart. Last is parent, null if no parents.
         * @param locale        - Locale for numbers/date/string. Null if format is not important.
         * @return   ChartDataSet  Data for a Chart type tag.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public ChartDataSet getData(ChartTag chart, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getData( " + chart.safeToText() + ")");

            return new ChartDataImpl(this, chart, nodes, locale).getData();
        }
        /**
         * Return the cursor (ResultSet) of this node's iterator.
         */
        @Override
        public Object getCursor() throws DataSourceException {
            return iterator.result.resultSet;
        }
        /**
         * Check if the given expression has any value(s).
         *
         * @param tag       Tag we are evaluating.
         * @param nodes     All the current nodes.
         * @return  true if the expression has results, false if not.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("isExistingNode( " + tag.safeToText() + ")");

            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

            JdbcSelect select = null;
            JdbcResult result = null;

            try {
                // some tag types are checked by running the select (true if a row is returned), the rest by their value.
                boolean asSelect;
                switch (tag.getXmlType()) {
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                        asSelect = true;
                        break;
                    case 10:
                    case 12:
                    case 24:
                        asSelect = (queryMode == 0);
                        break;
                    default:
                        asSelect = false;
                        break;
                }

                if (!asSelect) {
                    Object objVal = buildSelect(query, nodes, false, false).value;
                    if (objVal == null)
                        return(tag.containsAttribute("default"));
                    return(objVal.toString().indexOf("${") == -1);
                }

                select = buildSelect(query, nodes, false, true);
                if (select.value == null)
					return false;
                result = executeSelect(select);
                return result.resultSet.next();
            }
            catch (DataSourceException e) {
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("isExistingNode select=" + select.value, ex);
                DataSourceException e = new DataSourceException("isExistingNode(" + query + ")", (select == null ? null : select.toString()), ex, 1);
                setErrorContext(e, tag, nodes);
                throw e;
            }
            finally {
                if (result != null)
                    result.close2();
            }
        }
        /**
         * Evaluate a query as a boolean.
         *
         * @param query     An expression to evaluate. Like '=1+2 or 'select count(*) from...'.
         * @param nodes     All the current nodes.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return   boolean    The result; false if the select is empty.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public boolean evaluate(String query, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("evaluate( " + query + ")");
            try {
                // get the query type
                int queryMode = getQueryMode(query, null);
                String cleaned = BaseTag.cleanQuery(query, queryMode);
                DebugTrace.traceIf(queryMode == 2);
                DebugTrace.traceIf(queryMode != 2);

                if (queryMode == 2) {
					return MacroEvaluator.evaluateBoolean('='+cleaned, null, this, nodes, Locale.getDefault(), state);
				}

                // run the select
                JdbcSelect select = buildSelect(query, nodes, true, false);
                if ((select == null) || (select.value == null) || (select.value.toString().length() == 0))
                    return(false);
                return(SimpleEvaluator.evaluateBoolean(select.value.toString(), null));
             } catch (DataSourceException dse) {
                setErrorContext(dse, null, nodes);
                throw dse;
            }
        }
        /**
         * Process the expression of a <i><if</i> tag.
         *
         * @param ift       <i>if</i> tag.
         * @param nodes     All the current nodes.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return   boolean    True if result, false if not.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public boolean isIf(IfTag ift, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("isIf( " + ift.safeToText() + ")");

            return evaluateCondition(ift, nodes, state);
        }
        /**
         * Evaluate the condition of an <i>if</i> or <i>case</i> tag. A select is true if it returns a row
         * (and, with notEmpty="true", that row's value is not empty).
         */
        private boolean evaluateCondition(BaseTag tag, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            if (queryMode == 2) {
                return MacroEvaluator.evaluateBoolean('=' + query, null, this, nodes, Locale.getDefault(), state);
            }
            if (queryMode == 1) {
                return MacroEvaluator.evaluateBoolean('\'' + query, null, this, nodes, Locale.getDefault(), state);
            }

            JdbcSelect select = null;
            JdbcResult result = null;
            try {
                select = buildSelect(query, nodes, false, true);
                if ((select == null) || (select.value == null) || (select.value.toString().length() == 0))
                    return false;
                result = executeSelect(select);
                boolean ret = true;
                if (!result.resultSet.next()) {
                    ret = false;
                } else if (tag.getAttribute("notEmpty").equals("true")) {
                    String str = result.resultSet.getString(findColumnIndex(result.resultSet, select.value.toString()));
                    if (str == null)
                        ret = false;
                    else
                        ret = str.length() > 0;
                }
                return ret;
            }
            catch (DataSourceException e) {
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("isIf select=" + select.value, ex);
                DataSourceException e = new DataSourceException("isIf(" + query + ")", (select == null ? null : select.toString()), ex, 1);
                setErrorContext(e, tag, nodes);
                throw e;
            }
            finally {
                if (result != null) {
                    result.close2();
                }
            }
        }
        /**
         * Check if this is a <i><case</i> tag.
         *
         * @param cas       <i>case</i> tag.
         * @param nodes     All the current nodes.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @return   boolean    True if result, false if not.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public boolean isCase(CaseTag cas, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("isCase( " + cas.safeToText() + ")");

            DebugTrace.trace();
            return evaluateCondition(cas, nodes, state);
        }
        /**
         * Process the start of a <i><switch</i> tag. If it has a var and a select, the query is opened.
         *
         * @param sw     Tag that begins the switch.
         * @param nodes  All current (open) data source nodes in this report. The last being the parent node.
         * @return boolean  False if the query returned no row, true otherwise.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public boolean addSwitch(SwitchTag sw, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("addSwitch( " + sw.safeToText() + ")");
            DebugTrace.trace();

            String var = sw.getAttribute("var");
            String node = sw.getNode();
            DebugTrace.traceIf(var == null);
            DebugTrace.traceIf((var != null) && (var.length() == 0));
            DebugTrace.traceIf((var != null) && (var.length() > 0));
            switchVars.add((var == null ? "" : var));

            if ((var == null) || (var.length() == 0) || (node == null) || (node.length() == 0))
                return true;

            DebugTrace.trace();
            return openQuery(sw, nodes);
        }
        /**
         * We are ending the switch - close out any associated queries.
         *
         * @param end    Tag that represents the <i><endSwitch</i> (where we found it).
         * @param nodes  All current (open) data source nodes in this report. The last being the parent node.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public void endSwitch(EndSwitchTag end, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("endSwitch( " + end.safeToText() + ")");

            // clear top item
            String var = (String) switchVars.remove(switchVars.size() - 1);
            DebugTrace.traceIf(var == null);
            DebugTrace.traceIf((var != null) && (var.length() == 0));
            DebugTrace.traceIf((var != null) && (var.length() > 0));
            if ((var == null) || (var.length() == 0))
                return;

            // we don't nest queries, we need to close ours
            if (queries.containsKey(var))
                closeQuery(var);

            return;
        }
        /**
         * Iterator over the rows of a foreach select.
         *
         * @param feTag     Tag that begins the foreach phrase.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @return DataSourceIterator   Iterator ready for first to next()
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public DataSourceIterator iterator(ForEachTag feTag, DataSourceNode[] nodes) throws DataSourceException {
            iterator = new JdbcIterator(feTag, nodes);

            return iterator;
        }
        /**
         * Return the iterator of this node.
         *
         * @return DataSourceIterator - the iterator, null if none.
         */
        @Override
        public DataSourceIterator getIterator() {
            return iterator;
        }

        @Override
        public boolean isSelect(String s, boolean acceptFunction) {
            return(TextUtil.isSelectQuery(s));
        }

        /**
         * Open the query of a query tag.
         *
         * @param qtag      Tag that begins the select phrase.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @throws DataSourceException  If any problem occurs.
         * @return boolean  Did we get a row or not.
         */
        @Override
        public boolean addQuery(QueryTag qtag, DataSourceNode[] nodes) throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("addQuery( " + qtag.safeToText() + ")");

            return openQuery(qtag, nodes);

        }
        /**
         * Open a query and create the QueryVars for it - return true if we find at least 1 row.
         */
        private boolean openQuery(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            JdbcSelect select = null;
            try {
                if (queries.containsKey(tag.getAttribute("var"))) {
                    closeQuery(tag.getAttribute("var"));
                }

                // some tags don't take a statement so exit now if empty.
                if (tag.getNode().length() == 0)
                    return true;

                select = buildSelect(tag.getNode(), nodes, false, true);
                if (select.value.toString().length() > 0) {
                    JdbcResult result = executeSelect(select);
                    boolean hasRow = result.resultSet.next();
                    queries.put(tag.getAttribute("var"), new QueryVars(tag, result.statement, result.resultSet, hasRow));
                    return(hasRow);
                }

                DebugTrace.trace();
                return(false);
            }
            catch (DataSourceException e) {
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("addQuery select=" + select, ex);
                DataSourceException e = new DataSourceException("addQuery(" + tag.getNode() + ")", (select == null ? null : select.toString()), ex, 1);
                setErrorContext(e, tag, nodes);
                throw e;
            }
        }
        /**
         * Close the open query of the given var and remove it.
         */
        private void closeQuery(String var) {
            QueryVars qv = (QueryVars) queries.remove(var);
            qv.close3();
        }
        /**
         * Process <i>&lt;set></i>. The value is stored in the variables.
         *
         * @param set       Tag to process.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @param state     The current key/values for macro. This is used when the datasource supports
         *                  'basic expressions' (ex: =1+2).
         * @throws DataSourceException  If any exception occurs.
         */
        @Override
        public void addSet(SetTag set, DataSourceNode[] nodes, IMacroState state) throws DataSourceException {
            try {
                if (log.isDebugEnabled()) log.debug("addSet( " + set.safeToText() + ")");

                // get the query type
				int queryMode = getQueryMode(set.getNode(), set);
                String sel = BaseTag.cleanQuery(set.getNode(), queryMode);

                // a new variable cannot refer to itself.
                if (!variables.containsKey(set.getAttribute("var"))) {
                    String var = "${" + set.getAttribute("var") + '}';
                    if (sel.indexOf(var) != -1) {
                        throw new DataSourceException("You cannot use " + var + " when creating the variable " + var, 5);
                    }
                }

                if (sel.length() > 0) {
                    Object val;
                    if (queryMode == 0) {
                        val = getValue(set, nodes);
                    }
                    else if (queryMode == 2) {
                        val = MacroEvaluator.evaluate(state, '=' + sel, null, this, nodes, Locale.getDefault());
                    }
                    else {
                        // get the value
                        JdbcSelect select = buildSelect(sel, nodes, false, false);
                        val = select.value;
                    }

                    if (variables.containsKey(set.getAttribute("var"))) {
                        variables.remove(set.getAttribute("var"));
                    }
                    variables.put(set.getAttribute("var"), val);
                } else {
                    variables.remove(set.getAttribute("var"));
                }
                return;
            } catch (DataSourceException dse) {
                setErrorContext(dse, set, nodes);
                throw dse;
            }
        }

        /**
         * Evaluate the expression in the tag as a string.
         */
        private String getStringValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object ret = getValue(tag, nodes);
            return (ret == null ? null : ret.toString());
        }
        /**
         * Evaluate the expression in the tag. For a plain reference, the first column of the first row is returned.
         */
		private Object getValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);

            DebugTrace.traceIf(queryMode == 2);
            if (queryMode == 2) {
				return MacroEvaluator.evaluate(null, '=' + query, null, this, nodes, Locale.getDefault());
			}

            JdbcSelect select = null;
            JdbcResult result = null;
            try {
                select = buildSelect(query, nodes, false, (queryMode == 0));
                if (queryMode != 0)
                    return select.value;

                if ((select.value == null) || (select.value.toString().length() == 0))
                    return select.value;

                result = executeSelect(select);
                if (!result.resultSet.next()) {
                    return null;
                }

                Object obVal = result.resultSet.getObject(findColumnIndex(result.resultSet, select.value.toString()));
                if (obVal instanceof Clob) {
                    Clob clob = (Clob) obVal;
                    obVal = clob.getSubString(1, (int) clob.length());
                }
                return obVal;
            }
            catch (DataSourceException e) {
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("getValue select=" + select.value, ex);
                DataSourceException e = new DataSourceException("Error on executeQuery", (select == null ? null : select.toString()), ex, 1);
                setErrorContext(e, tag, nodes);
                throw e;
            }
            finally {
                if (result != null) {
                    result.close2();
                }
            }
        }
        /**
         * Execute a JDBC SELECT statement (or an "exec" stored procedure call) and return the results.
         *
         * @param select Statement to execute
         * @return JdbcResult results.
         * @throws SQLException is an error occurs.
         * @throws DataSourceException if an error occurs.
         */
		private JdbcResult executeSelect(JdbcSelect select) throws SQLException, DataSourceException {
            String stmt = select.value.toString();

            if (log.isDebugEnabled()) {
                if (select.params.size() == 0) {
					log.debug("executeSelect(" + stmt + ')');
				} else {
					StringBuffer sb = new StringBuffer("executeSelect(" + stmt + ", ");
					for (Iterator it = select.params.iterator(); it.hasNext();) {
						sb.append(it.next()).append("; ");
					}
					sb.delete(sb.length() - 2, sb.length());
					sb.append(')');
					log.debug(sb.toString());
				}
			}

            try {

                JdbcResult res = new JdbcResult();

                // if a stored procedure call: exec <proc_name> <param_name>=<param_value>, ...
                if (stmt.toLowerCase().trim().startsWith("exec ")) {
					stmt = stmt.trim().substring(4).trim();

                    int pos = findParamEnd(stmt);
                    String name = (pos < stmt.length() ? stmt.substring(0, pos + 1).trim() : stmt);
                    String params = (stmt.substring(pos)).trim();
                    List<StoredProcParams> _in = new ArrayList<StoredProcParams>();
                    StringTokenizer stok = new StringTokenizer(params, ",", false);
					while (stok.hasMoreTokens()) {
                        String nameValue = stok.nextToken();
                        int ii = nameValue.indexOf('=');
                        if (ii == -1)
                            continue;
                        String var = nameValue.substring(0, ii).trim();
                        String varVal = nameValue.substring(ii + 1).trim();
                        if ((var.length() == 0) || (varVal.length() == 0)){
							DebugTrace.trace();
							continue;
                        }

                        if (varVal.length() < 4) {
                            _in.add(new StoredProcParams(var, ' ', varVal));
                        }
						else {
                            if ((varVal.charAt(1) == '\'') && (varVal.charAt(varVal.length() - 1) == '\'')) {
                                // typed value: x'value'
                                _in.add(new StoredProcParams(var, varVal.charAt(0), varVal.substring(2, varVal.length() - 1).trim()));
                            }
                            else if ((varVal.charAt(1) == '$') && (varVal.charAt(2) == '{') && (varVal.charAt(varVal.length() - 1) == '}')) {
								DebugTrace.trace();
                                // typed variable: x${var}
                                _in.add(new StoredProcParams(var, varVal.charAt(0), varVal.substring(2, varVal.length() - 1).trim()));
                            } else {
                                if ((varVal.charAt(0) == '\'') && (varVal.charAt(varVal.length() - 1) == '\'')) {
									varVal = varVal.substring(1, varVal.length() - 1).trim();
								}
                                _in.add(new StoredProcParams(var, ' ', varVal));
                            }
                        } // if >= 4 chars
                    } // while more tokens

					StringBuffer sb;
                    if (_in.size() > 0) {
                        sb = new StringBuffer("{ call " + name + " (");
                        for (int kk = 0; kk < _in.size(); ++kk) {
							sb.append("?,");
						}
                        if (_in.size() > 0){
							sb.deleteCharAt(sb.length()-1);
						}
                        sb.append(") }");
                    } else {
                        sb = new StringBuffer("{ call " + name + " }");
                    }
                    CallableStatement cs = connection.prepareCall(sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                    res.statement = cs;

                    boolean hasNames = connection.getMetaData().supportsNamedParameters();

                    String stName = null;
                    int stIndex = 1;
                    String paramName;
                    boolean isOut = false;

                    // setup all the parameters
                    Iterator varParms = select.params.iterator();
                    for (int ii = 0; ii < _in.size(); ++ii) {
                        StoredProcParams pItem = (StoredProcParams) _in.get(ii);
                        if (pItem.value.equals("RETURN")) {
                            isOut = true;
                            // -10 is the driver's cursor type for a returned result set
                            if (hasNames) {
                                cs.registerOutParameter(pItem.name, -10);
                                stName = pItem.name;
                            } else {
                                DebugTrace.trace();
                                cs.registerOutParameter(ii + 1, -10);
                                stIndex = ii + 1;
                            }
                            continue;
                        }

                        char vtype = pItem.type;
                        if ((pItem.value.length() == 2) && (pItem.value.charAt(1) == '?')) {
                            // we have a type specifier!
                            vtype = pItem.value.charAt(0);
                            pItem.value = pItem.value.substring(1).trim();
                        }

                        if ((pItem.value.charAt(0) == '\'') && (pItem.value.charAt(pItem.value.length() - 1) == '\'')) {
                            pItem.value = pItem.value.substring(1, pItem.value.length() - 1).trim();
						}

						Object varVal;
                        if (pItem.value.equals("?")) {
							varVal = varParms.next();
						} else {
							varVal = pItem.value;
						}


						paramName = pItem.name;
						if ((hasNames) && (paramName.startsWith("@"))) {
							paramName = paramName.substring(1).trim();
						}
						if (varVal instanceof Date) {
							varVal = new java.sql.Date(((Date)varVal).getTime());
						}

						try {
							switch (vtype) {
								case 'N':
								if (varVal.toString().indexOf('.') == -1) {
									long ll = (varVal instanceof Number ? ((Number) varVal).longValue() : Long.parseLong(varVal.toString()));
									if (hasNames) {
										cs.setLong(paramName, ll);
									} else {
										cs.setLong(ii + 1, ll);
									}
								} else {
									DebugTrace.trace();
									double dd = (varVal instanceof Number ? ((Number) varVal).doubleValue() : Double.parseDouble(varVal.toString()));
									if (hasNames) {
										cs.setDouble(paramName, dd);
									} else {
										cs.setDouble(ii + 1, dd);
									}
								}
								break;

								case 'S':
								if (hasNames) {
									cs.setString(paramName, varVal.toString());
								} else {
									cs.setString(ii + 1, varVal.toString());
								}
								break;

								case 'l':
								DebugTrace.trace();
								long ll = (varVal instanceof Number ? ((Number) varVal).longValue() : Long.parseLong(varVal.toString()));
								if (hasNames) {
									cs.setLong(paramName, ll);
								} else {
									cs.setLong(ii + 1, ll);
								}
								break;

								case 'i':
								int ival = (varVal instanceof Number ? ((Number) varVal).intValue() : Integer.parseInt(varVal.toString()));
								if (hasNames) {
									cs.setInt(paramName, ival);
								} else {
									cs.setInt(ii + 1, ival);
								}
								break;

								case 'o':
								DebugTrace.traceIf(varVal instanceof Boolean);
								DebugTrace.traceIf(!(varVal instanceof Boolean));
								boolean bval = (varVal instanceof Boolean ? ((Boolean)varVal).booleanValue() : Boolean.parseBoolean(varVal.toString()));
								if (hasNames) {
									cs.setBoolean(paramName, bval);
								} else {
									cs.setBoolean(ii + 1, bval);
								}
								break;

								case 'c':
								DebugTrace.traceIf((varVal instanceof BigDecimal));
								DebugTrace.traceIf(!(varVal instanceof BigDecimal));
								BigDecimal decl = (varVal instanceof BigDecimal ? (BigDecimal)varVal : new BigDecimal(varVal.toString()));
								if (hasNames) {
									cs.setBigDecimal(paramName, decl);
								} else {
									cs.setBigDecimal(ii + 1, decl);
								}
								break;

								case 'D':
								{
									java.sql.Date d;
									if (varVal instanceof java.sql.Date) {
										d = (java.sql.Date) varVal;
									} else {
										varVal = StringTagFormatter.dataToRaw(varVal.toString(), "BOTH", "", Locale.getDefault());
										d = new java.sql.Date(((Date)varVal).getTime());
									}

									if (hasNames) {
										cs.setDate(paramName, d);
									} else {
										cs.setDate(ii + 1, d);
									}
								}
								break;

								case 'f':
								float fval = (varVal instanceof Number ? ((Number) varVal).floatValue() : Float.parseFloat(varVal.toString()));
								if (hasNames) {
									cs.setFloat(paramName, fval);
								} else {
									cs.setFloat(ii + 1, fval);
								}
								break;

								case 'd':
								DebugTrace.trace();
								double dval = (varVal instanceof Number ? ((Number) varVal).doubleValue() : Double.parseDouble(varVal.toString()));
								if (hasNames) {
									cs.setDouble(paramName, dval);
								} else {
									cs.setDouble(ii + 1, dval);
								}
								break;

								case 's':
								DebugTrace.trace();
								short sval = (varVal instanceof Number ? ((Number) varVal).shortValue() : Short.parseShort(varVal.toString()));
								if (hasNames) {
									cs.setShort(paramName, sval);
								} else {
									cs.setShort(ii + 1, sval);
								}
								break;

								case 'b':
								DebugTrace.trace();
								byte byteval = (varVal instanceof Number ? ((Number) varVal).byteValue() : Byte.parseByte(varVal.toString()));
								if (hasNames) {
									cs.setByte(paramName, byteval);
								} else {
									cs.setByte(ii + 1, byteval);
								}
								break;

								case ' ' :
								default:
								if (hasNames) {
									cs.setObject(paramName, varVal);
								} else {
									cs.setObject(ii + 1, varVal);
								}
							} // switch
						}
						catch (Exception e) {
							// in case it is some odd variety
							cs.setObject(ii + 1, varVal);
						}
					} // foreach parm

					if (!isOut) {
						res.resultSet = res.statement.executeQuery();
					} else {
						res.statement.execute();
						if (hasNames)
							res.resultSet = (ResultSet) cs.getObject(stName);
						else
							res.resultSet = (ResultSet) cs.getObject(stIndex);
					} // if stored proc closure

					return res;
				} // if stored proc call

                // if it is a dataset, use its select with its variables as parameters.
                SimpleDataset ds = findDataset(stmt);
                if (ds != null) {
                    StringBuffer bsb = new StringBuffer(ds.getSelect());
                    for (int ii = 0; (ii = bsb.toString().indexOf("${", ii)) != -1; ++ii) {
                        int ii2 = bsb.toString().indexOf("}", ii + 1);
                        if (ii2 == -1)
                            break;
                        String varName = bsb.toString().substring(ii + 2, ii2);
                        select.params.add(variables.get(varName));
                        bsb.delete(ii, ii2 + 1);
                        bsb.insert(ii, '?');
                    }
                    stmt = bsb.toString();
                }

                // not a stored proc call.
                res.statement = connection.prepareStatement(stmt, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                if (queryTimeout >= 0)
                    res.statement.setQueryTimeout(queryTimeout);

                // bind each parameter, setting the correct SQL type depending on the data
                int ii2 = 1;
                for (Iterator it = select.params.iterator(); it.hasNext(); ++ii2) {
                    Object value = it.next();

                    bindParameter(ii2, value, res);
                }
                res.resultSet = res.statement.executeQuery();
                return res;
            }
            catch (SQLException sqle) {
                throw new DataSourceException("Error on executeSelect", select.value.toString(), sqle, 1);
            }
        }
        /**
         * Set the index parameter in the prepared statement to the value.
         */
        public void bindParameter(int index, Object value, JdbcResult res) throws SQLException, DataSourceException {
            try {
                // set the correct SQL type depending on the data
                if (value instanceof Integer) {
					res.statement.setInt(index, ((Integer)value).intValue());
				} else if (value instanceof Double) {
					res.statement.setDouble(index, ((Double)value).doubleValue());
				} else if ((value instanceof java.util.Date) && (!(value instanceof java.sql.Date))) {
					java.sql.Date nTm = new java.sql.Date(((java.util.Date)value).getTime());
					res.statement.setDate(index, nTm);
				} else if (value instanceof Float) {
					res.statement.setFloat(index, ((Float)value).floatValue());
				} else if (value instanceof String) {
					res.statement.setObject(index, value, Types.VARCHAR);
				} else {
					res.statement.setObject(index, value);
				}
			}
            catch (SQLException se) {
                throw new DataSourceException("Error on method setObject()", value.toString(), se, 5);
            }
        }
        /**
         * Find the end of the procedure name of a stored proc: the first space not in brackets.
         */
        private int findParamEnd(String stmt) {
            // loop until spaces not in bracket
            boolean inBracket = false;
            int ii = 0;
            for (; ii < stmt.length(); ++ii) {
                if ((stmt.charAt(ii) == ' ') && (!inBracket)){
					break;
                }

				if ((stmt.charAt(ii) == '[') && (!inBracket)){
					inBracket = true;
                }
				else if ((stmt.charAt(ii) == ']') && (inBracket)){
					inBracket = false;
				}
            }
            return ii;
        }

        /**
         * Read the first column of the first row of the tag's select as bytes.
         */
        private byte[] getBinaryValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            String strSelect = BaseTag.cleanQuery(tag.getNode(), getQueryMode(tag.getNode(), tag));

            JdbcResult results = null;
            JdbcSelect select = null;
            try {
                select = buildSelect(strSelect, nodes, false, true);
                results = executeSelect(select);
                if (!results.resultSet.next())
                    return(null);
                InputStream is = results.resultSet.getBinaryStream(1);
                if (is == null)
                    return null;
                return FileUtil.readAllBytes(is);
            }
            catch (DataSourceException e) {
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("getBinaryValue select=" + select, ex);
                DataSourceException e = new DataSourceException("Error on executeQuery(" + strSelect + ')', (select == null ? null : select.toString()), ex, 6);
                setErrorContext(e, tag, nodes);
                throw e;
            }
            catch (IOException ex) {
                log.warn("getBinaryValue select=" + select, ex);
                DataSourceException e = new DataSourceException("Error on executeQuery(" + strSelect + ')', (select == null ? null : select.toString()), ex, 6);
                setErrorContext(e, tag, nodes);
                throw e;
            }
            finally {
                if (results != null) {
                    results.close2();
                }
            }
        }
        /**
         * Frees up any resources held.
         */
        @Override
        public void close() throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("close()");
            if (iterator != null) {
                iterator.close();
                iterator = null;
            }
        }
        /**
         * Get the current value of a variable.
         *
         * @param key       String representation of the Expression to resolve.
         * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
         * @param locale    Target locale - used to format numbers.
         * @return Return value (single item).
         * @throws DataSourceException if an error occured.
         */
        @Override
        public Object[] getVariableValue(String key, DataSourceNode[] nodes, Locale locale)
                throws DataSourceException {
            if (log.isDebugEnabled()) log.debug("getVariableValue( " + key + ")");

            try {
                return(new Object[]{buildSelect(key, nodes, false, false).value});
            }
            catch (DataSourceException e) {
                setErrorContext(e, null, nodes);
                throw e;
            }
        }
        /**
         * Get all the values of a select for an equation.
         *
         * @param select    Select to run.
         * @param nodes     Nodes that nested this tag. Last is parent.
         * @param locale    Target Locale - Used to format numbers. Null if not known.
         * @return Object - Array containing the value of each row.
         * @throws DataSourceException  If any problem occurs.
         */
        @Override
        public Object[] getEquationData(String select, DataSourceNode[] nodes, Locale locale) throws DataSourceException{
            if (log.isDebugEnabled()) log.debug("getEquationData( " + select + ")");

            ArrayList values = new ArrayList();
            JdbcSelect sel = null;
            JdbcResult result = null;
            try {
                sel = buildSelect(select, nodes, false, true);
                result = executeSelect(sel);
                while (result.resultSet.next()) {
                    Object value = result.resultSet.getObject(findColumnIndex(result.resultSet, sel.value.toString()));
                    values.add(value);
                }
            }
            catch (DataSourceException e) {
                setErrorContext(e, null, nodes);
                throw e;
            }
            catch (SQLException ex) {
                log.warn("getFunction select=" + sel, ex);
                DataSourceException e = new DataSourceException("Error on getFunction(" + select + ')', (sel == null ? null : sel.toString()), ex, 1);
                setErrorContext(e, null, nodes);
                throw e;
            }
            finally {
                if (result != null) {
                    result.close2();
                }
            }

            return values.toArray();
        }
        /**
         * Determine if a query is a select or a function.
         *
         * @return   int - 0 if a variable, 1 if a Select query, 2 if a function.
         */
        @Override
        public int getQueryMode(String query, BaseTag var) throws DataSourceException {
            return classifyQuery(query, var);
        }
        /**
         * This datasource provides no debugger state.
         *
         * @param variables - All current nodes.
         * @return null.
         */
        @Override
        public DebugDatasourceState getDatasourceState(DataSourceNode[] variables) {
        	return null;
        }
        /**
         * Return the data source responsible for this node.
         *
         * @return DataSourceProvider   - Data source providing results.
         */
        @Override
        public DataSourceProvider getDataSourceProvider() {
            return JdbcDataSource2.this;
        }
        /**
         * A stored procedure parameter: name, type code and value.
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
         * A class to iterate over the data from a JDBC select result set.
         */
        protected class JdbcIterator implements DataSourceIterator {
            /**
             * Results of the query. This is close()'d at the end of the iterator.
             */
            private JdbcResult result;
            /**
             * Current row index starting at the 'begin' row.
             */
            private int index;
            /**
             * Number of rows returned so far.
             */
            private int count;
            /**
             * Driving tag we are iterating.
             */
            private ForEachTag tag;
            /**
             * Max index. If -1 there is no limit.
             */
            private final int limit;
            /**
             * true if the first record has not been returned yet.
             */
             boolean first = true;
            /**
             * number of rows read ahead of the current position.
             */
            int pending = 0;
            /** true if there is another record, false for end of conditions. */
            boolean hasRow = true;
            /**
             * Read ahead a row, but only if there is not already one read ahead.
             */
            private boolean peekNext() throws SQLException {
                if (pending > 0)
                    return hasRow;

                ++pending;
                hasRow = result.resultSet.next();
                return hasRow;
            }
            /**
             * Move to next position.
             */
            private boolean moveNext() throws SQLException {
                if (pending == 0)
                    return(hasRow = result.resultSet.next());

                pending = 0;
                return hasRow;
            }
            /**
             * Return the current ResultSet position.
             */
            private int rowPosition() throws SQLException {
                if (pending == 0)
                    return result.resultSet.getRow();
                return result.resultSet.getRow() - pending;
            }
            /**
             * Construct the iterator and move to the 'begin' row.
             *
             * @param feTag        ForEachTag
             * @param nodes     All current (open) data source nodes in this report. The last being the parent node.
             * @throws DataSourceException if an error occurs.
             */
            public JdbcIterator(ForEachTag feTag, DataSourceNode[] nodes) throws DataSourceException {
                String select = feTag.getNode();
                tag = feTag;
                count = 0;
                result = new JdbcResult();
                JdbcSelect sel = null;
                try {
                    String strSelect = BaseTag.cleanQuery(feTag.getNode(), 0);
                    sel = buildSelect(strSelect, nodes, false, true);
                    result = executeSelect(sel);

                    // read up to begin
                    int begin = (feTag.containsAttribute("begin") ? Integer.parseInt(feTag.getAttribute("begin")) : 0);

                    int step = (feTag.containsAttribute("step") ? Integer.parseInt(feTag.getAttribute("step")) : 1);

                    if (step != 1) {
                        limit = -1;

                        DataSourceException e = new DataSourceException("Cassandra java engine does not support step > 1", 25);
                        setErrorContext(e, feTag, nodes);
                        throw e;
                    }
                    limit = -1;

                    index = -1;
                    while (index < begin) {
                        if (!moveNext()) {
                            index = begin;
                            break;
                        }
                        ++index;
                    }
                    pending = 1;
                } catch (DataSourceException e) {
                    setErrorContext(e, feTag, nodes);
                    throw e;
                }
                catch (SQLException ex) {
                    log.warn("JdbcIteratorselect=" + select, ex);
                    DataSourceException e = new DataSourceException("JdbcIterator select=" + select, (sel == null ? null : sel.toString()), ex, 1);
                    setErrorContext(e, feTag, nodes);
                    throw e;
                }
            }

            /**
             * Get the current tag.
             *
             * @return ForEachTag   - tag for the iterator.
             */
            @Override
            public ForEachTag getTag() {
                return tag;
           }
            /**
             * Return true if the iterator has more elements.
             */
            @Override
            public boolean hasNext() {
                if (pending > 0)
                    return hasRow;

                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                int endAt = (tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE);
                if (index + step > endAt)
                    return false;
                if (limit != -1) {
                    if (index + step >= limit)
                        return false;
                }

                try {
                    try {
                        return !(result.resultSet.isLast() || result.resultSet.isAfterLast());
                    } catch (SQLException e) {
                        // driver can't tell, read ahead
                        return peekNext();
                    }
                }
                catch (SQLException ex) {
                    log.error("JdbcDataSource hasNext()", ex);
                    throw new IllegalStateException(ex.getMessage());
                }
            }
            /**
             * Move the cursor forward by step rows and return a node for the current row.
             * Do not call this if hasNext() returns false.
             */
            @Override
            public Object next() {
                try {
                    ++count;
                    if (first) {
                        first = false;
                        pending = 0;
                    } else {
                        int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                        int diff = step - (rowPosition() - index - 1);
                        DebugTrace.traceIf(diff < 1);
                        diff = Math.max(diff, 1);
                        for (int ii = 0; ii < diff; ++ii){
							if (!moveNext()) {
								throw new java.util.NoSuchElementException("Tried to read past end of ResultSet");
							}
						}
						index += step;
                    }
                    JdbcNode node = new JdbcNode();
                    return node;
                }
                catch (SQLException ex) {
                    log.warn("cassandra_JdbcDataSource next()", ex);
                    throw new java.util.NoSuchElementException("cassandra_JdbcDataSource next(): " + ex);
                }
           }
            /**
             * Return the node at the given offset within the current step, positioning the result set on its row.
             *
             * @param offset  within current step. Must be 0 >= i < step.
             * @return DataSourceNode for that row. May be null if the row is past the limit.
             * @throws NoSuchElementException if the row cannot be reached.
             */
            @Override
            public DataSourceNode getNode(int offset) {
                int step = (tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1);
                AssertException._assert((0 <= offset) && (offset < step));
                try {
                    if (index + offset + 1 == rowPosition()){
						JdbcNode node = new JdbcNode();
						node.iterator = this;
						return node;
                    }

					if ((limit != -1) && (index + offset + 1 > limit)) {
						return(null);
					}

					while (index + offset + 1 > rowPosition()) {
						if (!moveNext()) {
							throw new java.util.NoSuchElementException("Tried to read past end of ResultSet");
						}
					}
					while (index + offset + 1 < rowPosition()) {
						if (!result.resultSet.previous()) {
							throw new java.util.NoSuchElementException("Tried to read past begining of ResultSet");
						}
					}
					JdbcNode node = new JdbcNode();
					node.iterator = this;
					return node;
				}
				catch (SQLException ex) {
					log.warn("cassandra_JdbcDataSource getNode()", ex);
					throw new java.util.NoSuchElementException("cassandra_JdbcDataSource getNode(): " + ex);
				}
			}
            /**
             * Not supported, throws UnsupportedOperationException.
             */
            @Override
            public void remove() throws UnsupportedOperationException {
				throw new UnsupportedOperationException("DataSourceIterator does not support remove");
			}
            /**
             * Return the index of the current item.
             */
            @Override
            public int getIndex() {
                return index;
            }
            /**
             * Return the count of the current item. 1 is the 1st item.
             */
            @Override
            public int getCount() {
                return count;
            }
            /**
             * Check if we are currently at the first item.
             */
            @Override
            public boolean isFirst() {
                return count == 1;
            }
            /**
             * Return true if this is the last row to be returned.
             */
            @Override
            public boolean isLast() throws DataSourceException {
                return !hasNext();
            }
            /**
             * Frees up all resources held by the iterator.
             */
            @Override
            public void close() throws DataSourceException {
                // closing result is all we need
                result.close2();
            }
            /**
             * Return the ResultSet.
             *
             * @return Object - the JDBC ResultSet.
             */
            @Override
            public Object getResultSet() throws DataSourceException {
                return result.resultSet;
            }
        }
    }

    /**
     * A statement and its result set.
     */
    private static class JdbcResult {
        /**
         * JDBC statement used.
         */
        PreparedStatement statement;
        /**
         * JDBC results of the query.
         */
        ResultSet resultSet;

        /**
         * Free up all the resources held.
         */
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
            }
            catch (Exception e) {
                log.warn("JdbcResult.close", e);
            }
        }
    }

    /**
     * A simple class for an executable statement.
     */
    private static class JdbcSelect {
        /**
         * Script to execute
         */
        private Object value;
        /**
         * List of parameters
         */
        private List params;

        private JdbcSelect() {
            params = new ArrayList();
        }

        /**
         * Construct the SELECT with the statement.
         *
         * @param value Statement to execute
         */
        public JdbcSelect(Object value) {
            this.value = value;
            params = new ArrayList();
        }

        /**
         * Return this object as a String. Used to put in messages.
         *
         * @return The value formated as a string, or null.
         */
        @Override
        public String toString() {
            return(value==null?null:value.toString());
        }
    }
}
