/*
 * Wraps one variable's value for a ParsedQuery slot: the raw result, a mode saying whether it is a
 * value, a query, an index past the end or a missing node, and the node it came from. getResult
 * turns this into what substitution needs: a whole result set in query mode, otherwise a set's
 * first row, or for a string not in value mode, the rows from running it as a query through the
 * owning data source's query helper. isLiteralSubstitution decides from the data source's
 * parameter mode whether the value is pasted into the text.
 */
package net.evsavo.datasource.abstract_datasource;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.SelectFilter;
import net.evsavo.datasource.SelectList;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.StringUtil;

public class VarResults {
	public static final int RESULTS_VALUE = 1;
	public static final int RESULTS_QUERY = 2;
	public static final int RESULTS_INDEX_PAST_END = 3;
	public static final int RESULTS_NODE_NOT_EXISTS = 4;

	private int mode;           // 1=value, 2=query, 3=index past end, 4=node not exists
	private Object result;
	private AbstractDataSourceNode node;

	private String tagType;
	private String varName;
	private AbstractDataSource abstractDataSource;

	public VarResults(AbstractDataSource abstractDataSource, int mode, Object result, DataSourceNode node, String tagType,
	                  String varName) {
		this.varName = varName;
		this.tagType = tagType;
		// A SelectList is reduced to its first item and a SelectFilter to its first filter's
		// value; the filter check runs on the already unwrapped result.
		if (result instanceof SelectList)
			result = ((SelectList) result).getItems().get(0);
		if (result instanceof SelectFilter)
			result = ((SelectFilter.Filter) ((SelectFilter) result).getFilters().get(0)).getValue();
		this.mode = mode;
		if (node instanceof AbstractDataSourceNode)
			this.node = (AbstractDataSourceNode) node;
		// An index past the end stores a null result whatever value was passed.
		if (mode == RESULTS_INDEX_PAST_END)
			this.result = null;
		else
			this.result = result;
		this.abstractDataSource = abstractDataSource;
	}

	/**
	 * Maps a ParsedQuery return mode: 1 (row) gives RESULTS_VALUE, -1 gives
	 * RESULTS_NODE_NOT_EXISTS, and 0 or any other value gives RESULTS_QUERY.
	 */
	static int toVarResultsMode(int mode) {
		int varResultsMode;
		switch (mode) {
			case ParsedQuery.RETURN_RESULTSET:
				varResultsMode = VarResults.RESULTS_QUERY;
				break;
			case ParsedQuery.RETURN_ROW:
				varResultsMode = VarResults.RESULTS_VALUE;
				break;
			case -1:
				varResultsMode = VarResults.RESULTS_NODE_NOT_EXISTS;
				break;
			default:
				varResultsMode = VarResults.RESULTS_QUERY;
				break;
		}
		return varResultsMode;
	}

	/**
	 * For example, in mode 1 a variable named _x is substituted literally while x is not, and a
	 * null name never is.
	 */
	public boolean isLiteralSubstitution() {
		// parameters.always is always false
		if (abstractDataSource.getParamMode() == 2)
			return false;
		// substitution is always true
		if (abstractDataSource.getParamMode() == 0)
			return true;
		// parameters is true for _ variables
		return (varName != null && varName.startsWith("_"));
	}

	/**
	 * Handles when result is a dataset, where we want the resultset rather than first row.
	 *
	 * @return The expected result.
	 * @throws DataSourceException on a dataset error.
	 */
	public Object getResult() throws DataSourceException {
		// Query mode keeps the whole result set; any other mode gets only its first row.
		if (result instanceof IDataSourceResultSet && mode == RESULTS_QUERY)
			return result;

		if (result instanceof IDataSourceResultSet)
			return ((IDataSourceResultSet) result).getFirst();

		if (result instanceof IDataSourceResultSet)
			return ((IDataSourceResultSet) result).getFirst();

		if (result instanceof DataSourceResultRow)
			return result;
		// A string outside value mode is taken as a query, fixed against the node's row and run;
		// node must be non-null here.
		if (mode != RESULTS_VALUE && result instanceof String) {
			if (abstractDataSource.getQueryHelper() == null)
				throw new DataSourceException("No queryHelper has been created!", DataSourceException.UNKNOWN);
			abstractDataSource.getQueryHelper().substituteVariables(new String[] {(String) result}, new String[] {},
					(String) result, new ArrayList<VarResults>());
			String rootQuery = abstractDataSource.getQueryHelper().fixQuery((String) result, node.resultRow);
			// An empty or null fixed query yields null instead of running.
			if (StringUtil.isNullOrEmpty(rootQuery))
				return null;
			return abstractDataSource.getQueryHelper().getQueryResults(rootQuery, tagType);
		}
		return result;
	}

	public Object getResultValue() {
		return result;
	}

	public int getMode() {
		return mode;
	}

	public AbstractDataSourceNode getNode() {
		return node;
	}
}
