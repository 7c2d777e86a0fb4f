/*
 * Lists the operations that query handling needs from a datasource. These are running a query that
 * is already resolved, splicing values into query parts, turning values into strings, walking
 * result rows, and checking sets and queries. The methods that reach the datasource declare
 * DataSourceException.
 */
package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;
import java.util.List;

import net.evsavo.env.DataSourceException;

/**
 * Runs the queries of one data source: executes them, puts the parameter values into them and
 * turns their results into values and strings.
 */
public interface IDataSourceQueryHelper {

	/**
	 * Executes a query whose anchors and parameters have already been resolved.
	 */
	IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException;

	/**
	 * Puts each value of toInsert between the query parts and returns the query to run.
	 */
	String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters)
			throws DataSourceException;

	String valueToString(Object object) throws DataSourceException;

	/**
	 * The rows of a result set, in order.
	 */
	Iterator selectNodes(IDataSourceResultSet resultSet);

	boolean isValidSet(Object value);

	String getValueFromKey(Object key);

	boolean isValidQuery(String query);

	/**
	 * Takes the current result row along with the query, so an implementation can adjust the query
	 * to fit that row.
	 */
	String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException;

	Object resultSetToString(String query);
}
