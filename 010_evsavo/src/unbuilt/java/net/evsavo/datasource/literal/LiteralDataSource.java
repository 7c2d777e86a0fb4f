package net.evsavo.datasource.literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.env.Assertions;
import net.evsavo.tags.BaseTag;

/**
 * Data source whose data is passed in directly rather than read from a store; it supports no
 * datasets.
 */
public class LiteralDataSource
        extends AbstractDataSource
        implements DataSourceProvider {

    private LiteralQueryHelper helper;

    /**
     * Collection and Object-array elements become separate entries; any other value becomes the
     * single entry. A null data argument throws NullPointerException at getClass.
     */
    public LiteralDataSource(Object data, IDataSourceQueryHelper relayQueryHelper) {
        helper = new LiteralQueryHelper(relayQueryHelper);
        ArrayList<Object> arr = new ArrayList<>();
        if (data instanceof Collection) {
            Assertions.trap();
            arr.addAll((Collection<?>) data);
        } else if (data.getClass().isArray()) {
            Collections.addAll(arr, (Object[]) data);
        } else
            arr.add(data);
        // The root node owns this list; getRootNode returns it without rebuilding.
        rootNode = new LiteralDataSourceNode(this, arr);
    }

    /**
     * Leaves helper and rootNode unset, so a subclass must assign them before getQueryHelper or
     * getRootNode are relied on.
     */
    protected LiteralDataSource() {
    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return helper;
    }

    @Override
    public String getDatasourceName() {
        return "literal";
    }

    @Override
    public void close() {
        Assertions.trap();  // nothing to clean up
    }

    /**
     * Determines the query type this dataSource sees a query.
     *
     * @param query - the query
     * @param tag   - the tag being process by the query, for references to other variables.
     * @return 2 if the query starts with '=', 1 (literal string) otherwise
     */
    @Override
    public int getQueryMode(final String query, final BaseTag tag) {
        Assertions.trap();
        return query.startsWith("=") ? 2 : 1;
    }

    /**
     * Returns true if this DataSource implements usage of DataSets.
     *
     * @return true if this DataSource implements usage of DataSets
     */
    @Override
    public boolean supportsDataSets() {
        Assertions.trap();
        return false;
    }

    @Override
    public int getParamMode() {
        Assertions.trap();
        return 0;
    }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        Assertions.trap();
        // Consistent with supportsDataSets returning false.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setParamMode(int mode) {
        Assertions.trap();
        throw new UnsupportedOperationException();
    }

    public boolean isSelect(String select, boolean textIsNode) {
        Assertions.trap();
        return false;
    }

    @Override
    public DataSourceNode getRootNode() {
        return rootNode;
    }

}  // ~class LiteralDataSource
