/*
 * Holds a query text where each variable slot is marked by PARAM_MARKER, with the VarResults that
 * fill those slots in list order. getResult splits the text on the marker, gathers each variable's
 * result and has the data source's query helper substitute them. It then either runs the query or
 * returns it as a string when the helper rejects it or variables remain unresolved. nodeExists and
 * getResultSet both build on getResult.
 */
package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;
import java.util.List;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

public class ParsedQuery {
	public static final int RETURN_RESULTSET = 0;
	public static final int RETURN_ROW = 1;

	/**
	 * Stands for one variable slot in querytext; getResult splits on its regex-escaped form.
	 */
	public static final String PARAM_MARKER = "~^|";

	private AbstractDataSource abstractDataSource;
	private AbstractDataSourceNode node;

	public String querytext;
	public List<VarResults> parameters;
	public int mode;       // 0=return rs, 1 = return row, 2 = return result
	private String tagType;

	public ParsedQuery(AbstractDataSource abstractDataSource, AbstractDataSourceNode node,
	                   String text, List<VarResults> parameters, int mode, String tagType) {
		this.abstractDataSource = abstractDataSource;
		querytext = text;
		this.parameters = parameters;
		this.mode = mode;
		this.node = node;
		this.tagType = tagType;
	}

	public boolean nodeExists() throws DataSourceException {
		VarResults vr;
		AbstractDataSourceNode node;
		IDataSourceResultSet dsrs;
		IDataSourceResultRow resultRow;

		// A non-null result that is not a result set (a value or a row) counts as existing; a
		// result set exists only if its first row has at least one field.
		Object result = getResult(false);
		if (result != null) {
			if (!(result instanceof IDataSourceResultSet))
				return true;
			resultRow = ((IDataSourceResultSet) result).getFirst();
			return resultRow != null && resultRow.getFieldNames().length != 0;
		}

		// a null result could mean index >= size
		vr = parameters.get(0);
		node = vr.getNode();
		if (node == null)
			return false;
		dsrs = node.data;
		if (dsrs == null)
			return false;
		resultRow = dsrs.getFirst();
		return resultRow != null;
	}

	public IDataSourceResultSet getResultSet(boolean completeSelect) throws DataSourceException {
		Object obj = getResult(completeSelect);
		if (obj instanceof IDataSourceResultSet)
			return (IDataSourceResultSet) obj;
		return null;
	}

	public Object getResult(boolean completeSelect) throws DataSourceException {
		VarResults vr;
		Object result;
		int i;

		// A text made only of the marker has a single slot, so the first variable's result is
		// returned as is; a string result is run as a query only when mode is 2, completeSelect is
		// set and the helper accepts it as valid.
		if (querytext.equals("~^|")) {
			result = parameters.get(0).getResult();

			// otherwise will be string
			if (mode == 2 && completeSelect && result instanceof String) {
				String query = (String) result;
				if (!abstractDataSource.getQueryHelper().isValidQuery(query))
					return result;       // substituted value
				return abstractDataSource.getQueryHelper().getQueryResults(query, tagType);
			}
			return result;
		}
		// Limit -1 keeps trailing empty parts, so n markers give n+1 parts; for example "a~^|b~^|"
		// gives "a", "b" and "" with two slots.
		String[] queryParts = querytext.split("~\\^\\|", -1);

		// One slot per marker, filled from parameters in list order.
		Object[] toSubstitute = new Object[queryParts.length - 1];
		i = 0;
		Iterator<VarResults> it = parameters.iterator();
		while (it.hasNext()) {
			vr = it.next();
			result = vr.getResult();
			toSubstitute[i] = result;
			i++;
		}

		String queryWithSubstitutions = abstractDataSource.getQueryHelper().substituteVariables(queryParts,
				toSubstitute, querytext, parameters);

		// if still has unsubstituted components then return string version
		if (!abstractDataSource.getQueryHelper().isValidQuery(queryWithSubstitutions))
			return abstractDataSource.getQueryHelper().resultSetToString(queryWithSubstitutions);

		// node must be non-null here, since its resultRow is passed to fixQuery.
		String fixedQuery = abstractDataSource.getQueryHelper().fixQuery(queryWithSubstitutions, node.resultRow);

		// first two comma separated parts still hold unresolved variables
		String[] fixedSplit = fixedQuery.split(",");
		if (fixedQuery.contains(",") && fixedSplit[0].contains("${") && fixedSplit[1].contains("${")) {
			Checks.trace();
			return abstractDataSource.getQueryHelper().resultSetToString(fixedQuery);
		}

		return abstractDataSource.getQueryHelper().getQueryResults(fixedQuery, tagType);
	}

	public List<VarResults> getParameters() {
		return parameters;
	}

	public String getText() {
		return querytext;
	}
}
