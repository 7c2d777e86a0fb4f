package net.evsavo.datasource.literal;

import java.util.ArrayList;
import java.util.Collection;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;

/**
 * Data source wrapping literal Java objects.
 *
 */
public class LiteralDataSource extends AbstractDataSource implements DataSourceProvider {
    protected LiteralDataSource() {
    }

    /**
     * Collections and object arrays are flattened one level into the root list; any other value
     * becomes a one-element list. data must not be null, and an array must be an object array,
     * since a primitive array fails the Object[] cast.
     */
    public LiteralDataSource(Object data) {
        ArrayList<Object> arr = new ArrayList<Object>();

        if (data instanceof Collection) {
            Checks.trap();
            for (Object o : (Collection)data) {
                arr.add(o);
            }
        } else if (data.getClass().isArray()) {
            for (Object o : (Object[]) data) {
                arr.add(o);
            }
        } else
            arr.add(data);

        rootNode = root = new LiteralDataSourceNode(this, arr);
    }

    /**
     * One helper instance is shared by every literal data source.
     */
    private static LiteralQueryHelper helper = new LiteralQueryHelper();

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return helper;
    }

    @Override
    public String getDatasourceName() {
        return "literal";
    }

    @Override
    public DataSourceNode getRootNode() {
        return root;
    }

    /**
     * Closes the data source/datasource (i.e., a database connection).
     */
    public void close() {
        Checks.trap();
    }

    /**
     * Returns the query mode.
     *
     * @param select Select expression as passed to the tag.
     * @param tag      Type of tag.
     * @return 2 if the select starts with "=", otherwise 1.
     */
    public int getQueryMode(String select, BaseTag tag) {
        Checks.trap();
        // Only a leading "=" selects mode 2; an empty select gives 1.
        return select.startsWith("=") ? 2 : 1;
    }

    /**
     * Return whether this datasource can support the ${Sets[] tags.
     *
     * @return true if this datasource can support the ${Sets[] tags.
     */
    public boolean supportsDataSets() {
        Checks.trap();
        return false;
    }

    /**
     * Returns the mode which wraps all query parameters.
     *
     * @return One of the PARAM_MODE_* values.
     */
    public int getParamMode() {
        // Always reports mode 0, and setParamMode always throws, so the mode can never change.
        Checks.trap();
        return 0;
    }

    /**
     * Not supported by the literal data source.
     *
     * @param mode One of the PARAM_MODE_* values.
     */
    public void setParamMode(int mode) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by the literal data source.
     *
     * @param dataSetQuery A select expression as passed to the DataSet tag.
     * @param query        Select expression as passed to the tag.
     * @param dataSetName  Name of result set. For instance, in "$[Customer]" this would be "Customer".
     * @return never returns normally.
     */
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        Checks.trap();
        throw new UnsupportedOperationException();
    }

    /**
     * The literal data source treats no query as a select.
     *
     * @param query        Query string as passed to the tag.
     * @param fullAdvanced Ignored.
     * @return always false.
     */
    public boolean isSelect(String query, boolean fullAdvanced) {
        Checks.trap();
        return false;
    }

    /**
     * Set only by the public constructor, so getRootNode returns null for instances built with the
     * protected constructor unless a subclass assigns it.
     */
    protected LiteralDataSourceNode root;


}
