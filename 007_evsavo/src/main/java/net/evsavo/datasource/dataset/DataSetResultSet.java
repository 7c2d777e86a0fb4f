/*
 * Wraps another IDataSourceResultSet and passes row access, query lookup and closing straight
 * through to it, so the wrapper behaves just like the wrapped set.
 */
package net.evsavo.datasource.dataset;

import java.util.Iterator;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;

public class DataSetResultSet implements IDataSourceResultSet {
    String query;
    IDataSourceResultSet results;

    public DataSetResultSet(String query, IDataSourceResultSet results) {
        this.query = query;
        this.results = results;
    }

    @Override
    public IDataSourceResultRow getFirst() throws DataSourceException {
        return results.getFirst();
    }

    @Override
    public Iterator getRowIterator() {
        return results.getRowIterator();
    }

    @Override
    public String getResultSetQuery() {
        // Returns the wrapped set's query, not the query string given to the constructor.
        return results.getResultSetQuery();
    }

    @Override
    public void close() {
        // Closing the wrapper also closes the wrapped result set.
        results.close();
    }
}
