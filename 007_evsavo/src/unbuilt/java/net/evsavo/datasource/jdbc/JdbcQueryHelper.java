/*
 * Runs queries against an open JDBC connection on behalf of the generic data-source layer and
 * turns their results into JdbcResultSet objects. substituteVariables must come first: it rewrites
 * a split query into SQL with ? placeholders and fills the shared params list, which
 * getQueryResults then binds and resultSetToString renders for display. Text starting with "exec "
 * is parsed into name=value pairs and sent as a stored-procedure call, with optional type letters
 * and cursor out parameters; anything else is a prepared select. Registered listeners get their
 * own execution of each plain select.
 */
package net.evsavo.datasource.jdbc;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.SelectBase;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * The methods that deal with getting results from a query against a jdbc database.
 */
public class JdbcQueryHelper implements IDataSourceQueryHelper {

	// need to handle inline order by/sorts when making select nodes query
	private static final Pattern regexOrderBy = Pattern.compile("[\r\n\t ]+order[\r\n\t ]+by[\r\n\t ]+", Pattern.CASE_INSENSITIVE);
	/** Open connection.   */
	private Connection conn;
	/** Logger we are writing to.    */
	private final Logger log;
	/** After how many seconds to time out the query. Use -1 to not time out.  */
	private final int timeout;
	/** List of listeners to be notified when we do a get on the database.  */
	private List<JdbcSelectListener> listeners;
	/** The data source we are referencing.  */
	private JdbcDataSource dsp;
	/**
	 * Bound values in placeholder order, rebuilt by each substituteVariables call and read
	 * afterwards by getQueryResults, executeSelect's logging and resultSetToString.
	 */
	private List params;
	/**
	 * Result-set type passed to both prepareStatement and prepareCall; concurrency is always
	 * read-only.
	 */
	private int resultSetType;

	public JdbcQueryHelper(Connection conn, Logger log, int timeout, int resultSetType, JdbcDataSource dsp) {
		listeners = new ArrayList<JdbcSelectListener>();
		params = new ArrayList();
		this.conn = conn;
		this.log = log;
		this.timeout = timeout;
		this.dsp = dsp;
		this.resultSetType = resultSetType;
	}

	/**
	 * One name=value pair parsed from an exec string; paramType is the leading type letter, or ' '
	 * when none was given.
	 */
	private class StoredProcParams {
		String paramName;
		char paramType;
		String paramValue;

		private StoredProcParams(String n, char t, String v) {
			paramName = n;
			paramType = t;
			paramValue = v;
		}
	}


	/**
	 * returns connection object
	 * @return connection object
	 */
	public Connection getConn() {
		return conn;
	}

	/**
	 * Closes the data connection.
	 */
	public void closeConnection() {
		if (log.isDebugEnabled())
			log.debug("close()");
		if (conn == null)
			return;
		try {
			conn.close();
		} catch (SQLException e) {
			log.error("connection close", e);
		}
		// Clearing the field makes a second call return early instead of closing again.
		conn = null;
	}

	/**
	 * Runs the query with the parameters from the last variable substitution.
	 *
	 * @param query   the query to run.
	 * @param tagType the type of the tag the query is for.
	 * @return the results of the query.
	 * @throws DataSourceException
	 */
	@Override
	public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
		try {
			JdbcDataSource.JdbcSelect pSelect = new JdbcDataSource.JdbcSelect(query);
			// The shared params list is assigned, not copied, so a later substituteVariables call
			// that clears it also changes this select's parameters.
			pSelect.parameters = params;
			return executeSelect(pSelect);
		} catch (SQLException e) {
			throw new DataSourceException("Failed to evaluate select: " + query, query, e, 1);
		}
	}

	/**
	 * Substitutes the requested values into the query.
	 *
	 * @param queryParts  query as split up into chunks. Must have 1 more entry than toInsert.
	 * @param toInsert    values to include between the split chunks (queryParts).
	 * @param query       query without variable parameters.
	 * @param parameters  how to replace the variables (formatting, literal/not).
	 * @return the query with literal values inserted and a ? for each bound parameter.
	 */
	@Override
	public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters) {
		// Example with non-literal variables: parts ["select * from t where a = '", "' and b in
		// (", ")"] and values ["x", [1,2]] give "select * from t where a = ? and b in (?,?)" with
		// params [x,1,2]. The quotes around the first variable are dropped because a bound
		// parameter needs none.
		StringBuilder queryBuilder = new StringBuilder();
		// Each call replaces the bindings of the previous one.
		params.clear();
		boolean prevLiteral = false;

		for (int ix = 0; ix < queryParts.length; ix++) {
			VarResults varOn = null;
			if (parameters != null)
				if (ix >= 0 && ix < parameters.size())
					varOn = parameters.get(ix);

			boolean isLiteral = false;
			if (varOn != null)
				isLiteral = varOn.isLiteralSubstitution();

			//if the variable is in single quotes '$fkcountry$' we want to remove the single quotes.
			if (queryParts[ix].startsWith("'") && !prevLiteral)
				queryParts[ix] = queryParts[ix].substring(1);
			// A trailing quote is kept before a literal variable so the inserted text stays
			// quoted, and on the last part, which has no variable after it.
			if (queryParts[ix].endsWith("'")) {
				if (ix < queryParts.length - 1 && !isLiteral)
					queryParts[ix] = queryParts[ix].substring(0, queryParts[ix].length() - 1);
			}

			queryBuilder.append(queryParts[ix]);
			if (isLiteral) {
				queryBuilder.append(toInsert[ix]);
				prevLiteral = true;
			} else {
				prevLiteral = false;
				// The last part has no variable after it, so nothing is bound there.
				if (ix < queryParts.length - 1) {
					int numParams = 1;
					// A List expands to one placeholder per element, which fits an IN (...)
					// clause; its elements are added to params individually.
					if (toInsert[ix] instanceof List) {
						params.addAll((List) toInsert[ix]);
						numParams = ((List) toInsert[ix]).size();
					} else
						params.add(toInsert[ix]);
					for (int j = 0; j < numParams; j++)
						queryBuilder.append("?,");

					// Removes the comma left after the final placeholder.
					if (queryBuilder.length() > 0)
						queryBuilder.setLength(queryBuilder.length() - 1);
				}
			}
		}

		return queryBuilder.toString();
	}


	/**
	 * Takes the provided Object from IDataSourceResultSet and returns a string
	 *
	 * @param	object An Object from a result set.
	 * @return	Same object returned as a standard String Object
	 * @throws DataSourceException
	 */
	@Override
	public String valueToString(Object object) throws DataSourceException {
		if (object == null)
			return null;
		if (object instanceof String)
			return ((String) object);

		// Nested result sets are unwrapped to their first element until something else is reached;
		// an empty set ends with null.
		while (object instanceof IDataSourceResultSet) {
			IDataSourceResultSet dsrs = (IDataSourceResultSet) object;
			if (dsrs.getFirst() == null) {
				Diagnostics.trace();
				return null;
			}

			object = dsrs.getFirst();
		}

		// A row is reduced to the value of its first column.
		if (object instanceof DataSourceResultRow) {
			IDataSourceResultRow dsrr = (IDataSourceResultRow) object;
			object = dsrr.getFieldEx(0, 1, "").getValue();
		}

		if (object == null || object instanceof String)
			return (String) object;

		return object.toString();
	}


	/**
	 * for a select statement, execute it.
	 *
	 * @param pSelect		select to include.
	 * @return JdbcResultSet with records that meet this criteria
	 * @throws java.sql.SQLException
	 * @throws net.evsavo.env.DataSourceException
	 *
	 */
	private JdbcResultSet executeSelect(JdbcDataSource.JdbcSelect pSelect) throws SQLException, DataSourceException {
		String select = pSelect.select.toString();
		if (log.isDebugEnabled()) {
			// The logged values come from the shared params list, which is the same list as
			// pSelect.parameters when called from getQueryResults.
			if (pSelect.parameters.size() == 0) {
				log.debug("executeSelect(" + select + ")");
			} else {
				StringBuffer buf = new StringBuffer("executeSelect(" + select + ", ");
				for (int i = 0; i < params.size(); i++) {
					Object param = params.get(i);
					buf.append(param).append("; ");
				}

				// Drops the trailing "; " before closing the bracket.
				buf.delete(buf.length() - 2, buf.length());
				buf.append(")");
				log.debug(buf.toString());
			}
		}

		try {
			//is this a stored procedure (if it has an exec in it). Format is exec [stored proc] [name]=value[,name=value]*
			if (select.toLowerCase().trim().startsWith("exec ")) {
				select = select.trim().substring(4).trim();
				final String exec;
				// ExtractLength stops at the first space outside brackets, so bracketed names may
				// contain spaces; end+1 takes in that space, which trim then removes.
				int end = ExtractLength(select);
				if (end >= select.length())
					exec = select;
				else
					exec = select.substring(0, end + 1).trim();
				select = select.substring(end).trim();

				List params = new ArrayList();
				// Pairs are split on every comma, so a value cannot contain one; entries without
				// '=' or with an empty side are skipped.
				StringTokenizer tok = new StringTokenizer(select, ",", false);
				while (tok.hasMoreTokens()) {
					String entryOn = tok.nextToken();
					int pos = entryOn.indexOf('=');
					if (pos == -1)
						continue;

					String name = entryOn.substring(0, pos).trim();
					String val = entryOn.substring(pos + 1).trim();
					if (name.length() != 0 && val.length() != 0) {
						// Values shorter than four characters, such as "?" or "5", are taken
						// untyped as they stand.
						if (val.length() < 4)
							params.add(new StoredProcParams(name, ' ', val));
						else if (val.charAt(1) == '\'' && val.charAt(val.length() - 1) == '\'')
							params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length() - 1).trim()));
						else if (val.charAt(1) == '$' && val.charAt(2) == '{' && val.charAt(val.length() - 1) == '}') {
							Diagnostics.trace();
							params.add(new StoredProcParams(name, val.charAt(0), val.substring(2, val.length() - 1).trim()));
						} else {
							// Otherwise the value is untyped, and surrounding quotes are removed,
							// so 'abc' becomes abc.
							if (val.charAt(0) == '\'' && val.charAt(val.length() - 1) == '\'')
								val = val.substring(1, val.length() - 1).trim();
							params.add(new StoredProcParams(name, ' ', val));
						}
					} else
						Diagnostics.trace();
				}

				final StringBuffer buf;
				// Builds a JDBC call escape with one placeholder per parsed pair, including RETURN
				// pairs, for example "{ call [my proc] (?,?,?) }".
				if (params.size() > 0) {
					buf = new StringBuffer("{ call " + exec + " (");
					for (int ind = 0; ind < params.size(); ind++)
						buf.append("?,");
					if (params.size() > 0)
						buf.deleteCharAt(buf.length() - 1);
					buf.append(") }");
				} else
					buf = new StringBuffer("{ call " + exec + " }");

				CallableStatement callStmt = conn.prepareCall(buf.toString(), resultSetType, ResultSet.CONCUR_READ_ONLY);
				PreparedStatement stmt = callStmt;
				// When the driver supports named parameters, every bind uses the pair's name;
				// otherwise position ind+1, which follows the order of the parsed pairs.
				boolean useName = conn.getMetaData().supportsNamedParameters();
				String cursorName = null;
				int cursorIndex = 1;
				boolean usesCursor = false;
				Iterator itParams = pSelect.parameters.iterator();
				for (int ind = 0; ind < params.size(); ind++) {
					StoredProcParams paramOn = (StoredProcParams) params.get(ind);
					// A RETURN value marks the cursor out parameter, and its name or index is
					// remembered so the result set can be read from it after execution.
					if (paramOn.paramValue.equals("RETURN")) {
						// -10 is the cursor type for the out parameter
						if (useName) {
							callStmt.registerOutParameter(paramOn.paramName, -10);
							cursorName = paramOn.paramName;
						} else {
							Diagnostics.trace();
							callStmt.registerOutParameter(ind + 1, -10);
							cursorIndex = ind + 1;
						}
						usesCursor = true;
					} else {
						char typ = paramOn.paramType;
						// A two-character value such as "S?" sets the type letter and leaves "?",
						// to be bound from the caller's values.
						if (paramOn.paramValue.length() == 2 && paramOn.paramValue.charAt(1) == '?') {
							typ = paramOn.paramValue.charAt(0);
							paramOn.paramValue = paramOn.paramValue.substring(1).trim();
						}
						if (paramOn.paramValue.charAt(0) == '\'' && paramOn.paramValue.charAt(paramOn.paramValue.length() - 1) == '\'')
							paramOn.paramValue = paramOn.paramValue.substring(1, paramOn.paramValue.length() - 1).trim();

						Object paramValue = paramOn.paramValue;
						// Each "?" takes the next value from pSelect.parameters in order, so there
						// must be at least as many values as "?" entries, or Iterator.next throws.
						if (paramOn.paramValue.equals("?"))
							paramValue = itParams.next();
						// The leading @ is removed only for named binding.
						if (useName && paramOn.paramName.startsWith("@"))
							paramOn.paramName = paramOn.paramName.substring(1).trim();

						if (paramValue instanceof Date)
							paramValue = new java.sql.Date(((Date) paramValue).getTime());
						try {
							// The exact text "NULL" binds SQL null with type code 0, which is
							// java.sql.Types.NULL, whatever type letter was given.
							if (paramValue.toString().equals("NULL")) {
								if (useName)
									callStmt.setNull(paramOn.paramName, 0);
								else
									callStmt.setNull(ind + 1, 0);
							} else switch (typ) {
								case 'D': {
									java.sql.Date date;
									if (paramValue instanceof java.sql.Date)
										date = (java.sql.Date) paramValue;
									else {
										// A value that is not already a date is parsed from its
										// text as a DATE in the default locale before conversion.
										paramValue = StringTagFormatter.dataToRaw(paramValue.toString(), "DATE", "", Locale.getDefault());
										date = new java.sql.Date(((Date) paramValue).getTime());
									}
									if (useName)
										callStmt.setDate(paramOn.paramName, date);
									else
										callStmt.setDate(ind + 1, date);
									break;
								}

								default: // no type given
									if (useName)
										callStmt.setObject(paramOn.paramName, paramValue);
									else
										callStmt.setObject(ind + 1, paramValue);
									break;

								case 'S':
									if (useName)
										callStmt.setString(paramOn.paramName, paramValue.toString());
									else
										callStmt.setString(ind + 1, paramValue.toString());
									break;

								case 'i': {
									int iVal;
									if (paramValue instanceof Number)
										iVal = ((Number) paramValue).intValue();
									else
										iVal = Integer.parseInt(paramValue.toString());
									if (useName)
										callStmt.setInt(paramOn.paramName, iVal);
									else
										callStmt.setInt(ind + 1, iVal);
									break;
								}
								case 'N': {
									// 'N' picks its setter from the text: "42" binds setLong(42),
									// while "4.2" falls through to setDouble(4.2).
									if (paramValue.toString().indexOf('.') == -1) {
										long lVal;
										if (paramValue instanceof Number)
											lVal = ((Number) paramValue).longValue();
										else
											lVal = Long.parseLong(paramValue.toString());
										if (useName)
											callStmt.setLong(paramOn.paramName, lVal);
										else
											callStmt.setLong(ind + 1, lVal);
										break;
									}
									Diagnostics.trace();
									double dVal;
									if (paramValue instanceof Number)
										dVal = ((Number) paramValue).doubleValue();
									else
										dVal = Double.parseDouble(paramValue.toString());
									if (useName)
										callStmt.setDouble(paramOn.paramName, dVal);
									else
										callStmt.setDouble(ind + 1, dVal);
									break;
								}
								case 'd': {
									Diagnostics.trace();
									double dVal;
									if (paramValue instanceof Number)
										dVal = ((Number) paramValue).doubleValue();
									else
										dVal = Double.parseDouble(paramValue.toString());
									if (useName)
										callStmt.setDouble(paramOn.paramName, dVal);
									else
										callStmt.setDouble(ind + 1, dVal);
									break;
								}

								case 'b': {
									Diagnostics.trace();
									byte bVal;
									if (paramValue instanceof Number)
										bVal = ((Number) paramValue).byteValue();
									else
										bVal = Byte.parseByte(paramValue.toString());
									if (useName)
										callStmt.setByte(paramOn.paramName, bVal);
									else
										callStmt.setByte(ind + 1, bVal);
									break;
								}
								case 's': {
									Diagnostics.trace();
									short sVal;
									if (paramValue instanceof Number)
										sVal = ((Number) paramValue).shortValue();
									else
										sVal = Short.parseShort(paramValue.toString());
									if (useName)
										callStmt.setShort(paramOn.paramName, sVal);
									else
										callStmt.setShort(ind + 1, sVal);
									break;
								}

								case 'l': {
									Diagnostics.trace();
									long lVal;
									if (paramValue instanceof Number)
										lVal = ((Number) paramValue).longValue();
									else
										lVal = Long.parseLong(paramValue.toString());
									if (useName)
										callStmt.setLong(paramOn.paramName, lVal);
									else
										callStmt.setLong(ind + 1, lVal);
									break;
								}

								case 'f': {
									float fVal;
									if (paramValue instanceof Number)
										fVal = ((Number) paramValue).floatValue();
									else
										fVal = Float.parseFloat(paramValue.toString());
									if (useName)
										callStmt.setFloat(paramOn.paramName, fVal);
									else
										callStmt.setFloat(ind + 1, fVal);
									break;
								}
								case 'c':
									Diagnostics.check(paramValue instanceof BigDecimal);
									Diagnostics.check(!(paramValue instanceof BigDecimal));
									BigDecimal bdVal;
									if (paramValue instanceof BigDecimal)
										bdVal = (BigDecimal) paramValue;
									else
										bdVal = new BigDecimal(paramValue.toString());
									if (useName)
										callStmt.setBigDecimal(paramOn.paramName, bdVal);
									else
										callStmt.setBigDecimal(ind + 1, bdVal);
									break;

								case 'o': {
									Diagnostics.check(paramValue instanceof Boolean);
									Diagnostics.check(!(paramValue instanceof Boolean));
									boolean boolVal;
									if (paramValue instanceof Boolean)
										boolVal = (Boolean) paramValue;
									else
										boolVal = Boolean.parseBoolean(paramValue.toString());
									if (useName)
										callStmt.setBoolean(paramOn.paramName, boolVal);
									else
										callStmt.setBoolean(ind + 1, boolVal);
									break;
								}
							}
						} catch (Exception e) {
							callStmt.setObject(ind + 1, paramValue);	// fall back to an untyped set.
						}
					}
				}

				// Without a cursor out parameter, the call's own result set is the result.
				if (!usesCursor) {
					java.sql.ResultSet rs = stmt.executeQuery();
					JdbcResultSet resultSet = new JdbcResultSet(rs, stmt, dsp, select);
					return resultSet;
				}

				// With a cursor, the statement is executed and the result set is read back from
				// the registered out parameter by name or index.
				stmt.execute();
				JdbcResultSet resultSet;
				if (useName)
					resultSet = new JdbcResultSet((java.sql.ResultSet) callStmt.getObject(cursorName), stmt, dsp, select);
				else
					resultSet = new JdbcResultSet((java.sql.ResultSet) callStmt.getObject(cursorIndex), stmt, dsp, select);

				return resultSet;
			}

			// no, standard query
			PreparedStatement stmt = conn.prepareStatement(select, resultSetType, ResultSet.CONCUR_READ_ONLY);
			// The timeout is applied only on this path; a negative value leaves the driver default
			// in place.
			if (timeout >= 0)
				stmt.setQueryTimeout(timeout);
			int ind = 1;
			for (Iterator it = pSelect.parameters.iterator(); it.hasNext(); ) {
				Object value = it.next();
				// A java.util.Date is bound as java.sql.Date, and a List is bound as an array.
				if (value instanceof Date && !(value instanceof java.sql.Date))
					value = new java.sql.Date(((java.util.Date) value).getTime());
				if (value instanceof List)
					value = ((List) value).toArray();
				stmt.setObject(ind, value);
				ind++;
			}
			stmt.executeQuery();
			JdbcResultSet resultSet = new JdbcResultSet(stmt.executeQuery(), stmt, dsp, select);
			if (listeners != null && listeners.size() > 0) {
				if (listeners != null)
					notifySelectListeners(resultSet, pSelect);
			}

			// Under JDBC, each new execution of a statement closes the result set it returned
			// before, so the listeners' executions would leave the earlier set closed; this final
			// execution hands back an open set.
			resultSet.setResultSet(resultSet.statement.executeQuery());

			return resultSet;
		} catch (SQLException ex) {
			// SQL errors from either path are wrapped together with the select text.
			throw new DataSourceException("Error on executeSelect", pSelect.select.toString(), ex, 1);
		}
	}

	/**
	 * If there are any listeners interested in "get" events, notify them.
	 *
	 * @param	results	the results (JdbcResultSet) from this query.
	 * @param	pSelect		select that was performed.
	 * @throws java.sql.SQLException
	 * @throws net.evsavo.env.DataSourceException
	 *
	 */
	private void notifySelectListeners(JdbcResultSet results, JdbcDataSource.JdbcSelect pSelect) throws SQLException, DataSourceException {
		if (listeners != null && listeners.size() > 0) {
			if (listeners != null)
				for (JdbcSelectListener listenerOn : listeners)
					listenerOn.handleSelectResults(results.statement.executeQuery(), pSelect);
		}
	}

	/**
	 * Lets other classes register themselves as listeners for select events.
	 *
	 * @param listener	the object we want to listen for 'get' events.
	 */
	public void addSelectListener(JdbcSelectListener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns the first word with square brackets removed and spaces inside them kept: "[my proc]
	 * x" gives "my proc".
	 */
	private String ExtractName(String select) {
		boolean inBracket = false;
		StringBuffer exec = new StringBuffer();
		for (int pos = 0; pos < select.length(); pos++) {
			if (select.charAt(pos) == ' ' && !inBracket)
				break;
			else if (select.charAt(pos) == '[' && !inBracket)
				inBracket = true;
			else if (select.charAt(pos) == ']' && inBracket)
				inBracket = false;
			else
				exec.append(select.charAt(pos));
		}
		return exec.toString().trim();
	}

	private int ExtractLength(String select) {
		boolean inBracket = false;
		int pos;
		for (pos = 0; pos < select.length(); pos++) {
			if (select.charAt(pos) == ' ' && !inBracket)
				break;
			else if (select.charAt(pos) == '[' && !inBracket)
				inBracket = true;
			else if (select.charAt(pos) == ']' && inBracket)
				inBracket = false;
		}
		return pos;
	}

	/**
	 * Sort 0 leaves the text unchanged, 2 means descending and any other value ascending. Example
	 * with sort 2: "select a from t order by a desc, b" becomes "select a from t order by  a desc,
	 * b desc"; existing directions are removed and the new one is applied to every column.
	 */
	private static void changeSort(StringBuffer subStr, SelectBase sv) {
		if (sv.getSort() == 0)
			return;
		Diagnostics.trace();
		// need to handle inline order by/sorts
		Matcher matcher = regexOrderBy.matcher(subStr.toString());
		if (!matcher.find()) {
			Diagnostics.trace();
			return;
		}
		Diagnostics.trace();
		// Restarts the search from the beginning so that end() marks the first "order by" in the
		// text.
		matcher.find(0);
		String[] orderColumns = subStr.toString().substring(matcher.end()).split(",");
		if (orderColumns.length == 0) {
			Diagnostics.trace();
			return;
		}
		Diagnostics.trace();
		// Strip 'Desc' or 'Asc' from All order by sections as we will not use it in the final result
		for (int ind = 0; ind < orderColumns.length; ind++) {
			orderColumns[ind] = orderColumns[ind].trim();
			String lcColumns = orderColumns[ind].toLowerCase();
			if (lcColumns.endsWith(" desc"))
				orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 5).trim();
			else if (lcColumns.endsWith(" asc")) {
				Diagnostics.trace();
				orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 4).trim();
			} else if (lcColumns.endsWith(" descending")) {
				Diagnostics.trace();
				orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 11).trim();
			} else if (lcColumns.endsWith(" ascending")) {
				Diagnostics.trace();
				orderColumns[ind] = orderColumns[ind].substring(0, orderColumns[ind].length() - 10).trim();
			}
		}

		Diagnostics.trace();
		// strip off any order by columns present
		subStr.delete(matcher.end(), subStr.length());

		// Now add order by clause for each column of the select query
		String dir = (sv.getSort() == 2	? " desc"	: " asc");
		for (int ind = 0; ind < orderColumns.length; ind++)
			subStr.append(' ').append(orderColumns[ind].trim()).append(dir).append(',');
		// Removes the comma after the last column.
		subStr.deleteCharAt(subStr.length() - 1);
	}




	@Override
	public Iterator selectNodes(IDataSourceResultSet resultSet) {
		// Rows are returned as they stand, with no filtering.
		return resultSet.getRowIterator();
	}

	@Override
	public boolean isValidSet(Object value) {
		// JDBC values are never treated as sets here.
		return false;
	}

	@Override
	public String getValueFromKey(Object o) {
		// The key's toString() is used as the value.
		return o.toString();
	}

	@Override
	public boolean isValidQuery(String query) {
		// Only text that StringUtil recognises as a select statement is accepted.
		return StringUtil.isSelectStatement(query);
	}

	@Override
	public String fixQuery(String query, IDataSourceResultRow resultRow) {
		// Queries are returned unchanged; no row-specific rewrite is done.
		return query;
	}

	@Override
	public Object resultSetToString(String query) {
		// Produces a readable query for display by replacing each ? in turn with the next bound
		// value. Example: "select * from t where a = ? and b = ?" with params ["x", true] gives
		// "select * from t where a = x and b = true()".
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			String paramStr = param.toString();
			if (param instanceof Date) {
				// Dates are shown in the default locale's short date format.
				DateFormat df = SimpleDateFormat.getDateInstance(DateFormat.SHORT);	// TODO: is this the right default?
				paramStr = df.format(param);
			}
			if (param instanceof Boolean)
				paramStr += "()";
			// quoteReplacement keeps any $ or \ in a value from being read as group references.
			query = query.replaceFirst("\\?", Matcher.quoteReplacement(paramStr));
		}
		return query;
	}
}
