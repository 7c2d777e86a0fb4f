/*
 * Forwards every query operation to the query helper of the wrapped datasource and adds two steps
 * of its own. Results are wrapped in a DataSetResultSet together with the query that produced
 * them. isValidSet accepts such a wrapper before it asks the underlying helper. The helper is
 * fetched from dsp on every call rather than stored, so each call uses whatever helper dsp returns
 * at that moment.
 */
package net.evsavo.datasource.dataset;

import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;

/**
 * Runs the queries of a dataset on the query helper of the datasource that holds its data. The
 * dataset's select is merged into each query before it gets here (DataSetDataSourceNode.parse),
 * and the results come back wrapped in a DataSetResultSet.
 */
public class DataSetQueryHelper implements IDataSourceQueryHelper {
    /**
     * Only the datasource is kept; the select and name arguments are dropped.
     */
    private final AbstractDataSource dsp;

    /**
     * @param dsp    the datasource for all our data
     * @param select the select query of the dataset
     * @param name   the name of the dataset
     */
    public DataSetQueryHelper(AbstractDataSource dsp, String select, String name) {
        // select and name are already merged into each query by DataSetDataSourceNode.parse.
        this.dsp = dsp;
    }

    private IDataSourceQueryHelper helper() {
        return dsp.getQueryHelper();
    }

    @Override
    public IDataSourceResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        IDataSourceResultSet results = helper().getQueryResults(query, tagType);
        // A null result is passed on as null rather than wrapped, so callers must still check for
        // null.
        return results == null ? null : new DataSetResultSet(query, results);
    }

    @Override
    public String substituteVariables(String[] queryParts, Object[] toInsert, String query, List<VarResults> parameters)
            throws DataSourceException {
        // Substitution belongs entirely to the underlying datasource, so values are quoted and
        // formatted the way that datasource does it.
        return helper().substituteVariables(queryParts, toInsert, query, parameters);
    }

    @Override
    public String valueToString(Object object) throws DataSourceException {
        return helper().valueToString(object);
    }

    @Override
    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        // The result set may be a DataSetResultSet from getQueryResults; it is passed on as it is,
        // without unwrapping.
        return helper().selectNodes(resultSet);
    }

    @Override
    public boolean isValidSet(Object value) {
        // The wrapper is checked first, so a DataSetResultSet counts as valid even though the
        // underlying helper is never asked about it. Any other value is left to that helper.
        return value instanceof DataSetResultSet || helper().isValidSet(value);
    }

    @Override
    public String getValueFromKey(Object key) {
        return helper().getValueFromKey(key);
    }

    @Override
    public boolean isValidQuery(String query) {
        return helper().isValidQuery(query);
    }

    @Override
    public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException {
        // The row is passed on unchanged, so any fixing follows the rules of the underlying
        // datasource.
        return helper().fixQuery(query, resultRow);
    }

    @Override
    public Object resultSetToString(String query) {
        return helper().resultSetToString(query);
    }
}
