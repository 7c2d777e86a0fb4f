package net.evsavo.datasource.literal;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

/**
 * Query helper for the literal data source.
 */
public class LiteralQueryHelper implements IDataSourceQueryHelper {

    /**
     * Every method here except selectNodes throws UnsupportedOperationException, so this helper
     * never evaluates, rewrites or formats a query.
     */
    public Object resultSetToString(String field) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    /**
     * Returns an iterator iterating over all nodes matching query.
     *
     * @param results Results from a call to getQueryResults.
     * @return An iterator pointing to just in front of the first result.
     */
    public Iterator selectNodes(IDataSourceResultSet results) {
		// A null result set yields an empty iterator rather than null, so callers can iterate
		// without checking.
		if (results != null)
		  return results.getRowIterator();
		return Collections.EMPTY_LIST.iterator();
    }

    /**
     * Query strings are never run against literal data; this always throws.
     */
    public IDataSourceResultSet getQueryResults(String query, String queryType) throws DataSourceException {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by the literal data source.
     *
     * @param st       The query parts.
     * @param toInsert The values to insert.
     * @param query    Generic query string.
     * @param varsList The query parameters.
     * @return never returns normally.
     */
    public String substituteVariables(String[] st, Object[] toInsert, String query, List<VarResults> varsList) throws DataSourceException {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by the literal data source.
     *
     * @return never returns normally.
     */
    public String valueToString(Object obj) throws DataSourceException {
        Checks.trap();
        throw new UnsupportedOperationException();
    }


    public boolean isValidSet(Object set) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    public String getValueFromKey(Object key) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    public boolean isValidQuery(String selectParm) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    public String fixQuery(String field, IDataSourceResultRow node) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }
}
