package net.evsavo.datasource.dataset;

import net.evsavo.datasource.DataSourceBase;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.ParsedQuery;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

import org.apache.log4j.Logger;

public class DataSetDataSource extends AbstractDataSource {
    Logger logger = Logger.getLogger(DataSetDataSource.class);                 // our logger

    public static final String PARAM_MARKER = "~^|";

    private String name;                     // the name for this node
    private String select;                   // the select query of this dataset
    private AbstractDataSource dsp;                 // the datasource for all our data
    private DataSetQueryHelper queryHelper;

    /**
     * Create a Datasource node representing a dataset - a named query and its results.
     *
     * @param name   the name for this node
     * @param select the select query of this dataset
     * @param dsp    the datasource for all our data
     * @throws net.evsavo.env.DataConnectionException
     *          if the datasource does not support data sets
     */
    public DataSetDataSource(String name, String select, DataSourceProvider dsp) throws DataConnectionException {
        // A provider that does not report data set support is rejected before any state is set, so
        // no partial object is built.
        if (!((DataSourceBase)dsp).supportsDataSets())
            throw new DataConnectionException(dsp.getDatasourceName() + " does not support data sets");

        // The root node carries no result row. Only the iterator creates nodes with rows, one per
        // dataset row.
        rootNode = makeDataSourceNode(null);
        this.name = name;
        this.select = select;
        // The provider must also be an AbstractDataSource. Query combining and query mode
        // detection are both delegated to it.
        if (!(dsp instanceof AbstractDataSource))
            throw new DataConnectionException(dsp.getDatasourceName() + " does not support data sets");
        this.dsp = (AbstractDataSource)dsp;
        this.queryHelper = makeQueryHelper((AbstractDataSource)dsp, select, name);
    }

    protected DataSetQueryHelper makeQueryHelper(AbstractDataSource dsp, String select, String name) {
        return new DataSetQueryHelper(dsp, select, name);
    }

    protected DataSetDataSourceNode makeDataSourceNode(IDataSourceResultRow row) {
        return new DataSetDataSourceNode(this, row);
    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    @Override
    public String getDatasourceName() {
        return "dataset";
    }

    /**
     * Nothing to free here; the underlying datasource is not closed.
     */
    @Override
    public void close() {
    }

    @Override
    public int getQueryMode(String query, BaseTag tag) {
        return dsp.getQueryMode(query, tag);
    }

    /**
     * A dataset cannot host nested datasets, so passing a DataSetDataSource as the provider to
     * this constructor fails.
     */
    @Override
    public boolean supportsDataSets() {
        return false;
    }

    /**
     * Never used to combine queries, because supportsDataSets reports false.
     */
    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        return null;
    }

    /**
     * A node in a DataSetDataSource.
     */
    public class DataSetDataSourceNode extends AbstractDataSourceNode {
        public DataSetDataSourceNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }

        public DataSetDataSourceNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
            super(abstractDataSource);
            this.resultRow = row;
        }

        /**
         * Every select is accepted regardless of its text or whether it is a text node.
         */
        @Override
        public boolean isSelect(String select, boolean isTextNode) {
            return true;
        }

        /**
         * Uses the enclosing dataset's provider, so nodes and the datasource always agree on the
         * mode.
         */
        @Override
        public int getQueryMode(String query, BaseTag tag) {
            return DataSetDataSource.this.dsp.getQueryMode(query, tag);
        }

        @Override
        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            return new DataSetDataSourceIterator(tag, stack, data);
        }

        /**
         * Parse a query string into a ParsedQuery, after combining it with the dataset's select.
         *
         * @param query                 the query string to execute.
         * @param stack                 the "stack" of current StartForEachTag instances
         * @param mode                  the mode for the query (discovered via getQueryMode).
         * @param returnType            the type of data expected in the results
         * @param tagType               the type of tag the query is for
         * @param ignoreUndefinedParams set to true to ignore errors due to undefined parameters
         * @return the ParsedQuery.
         * @throws net.evsavo.env.DataSourceException
         *          on any error while parsing
         */
        @Override
        public ParsedQuery parse(String query, DataSourceNode[] stack, int mode, int returnType, String tagType,
                                 boolean ignoreUndefinedParams) throws DataSourceException {
            // Every query is first merged with the dataset's select and name by the provider. The
            // base parser then only sees the combined query.
            query = DataSetDataSource.this.dsp.combineQueryForDataSet(DataSetDataSource.this.select, query,
                    DataSetDataSource.this.name);

            return super.parse(query, stack, mode, returnType, tagType, ignoreUndefinedParams);
        }

        /**
         * Iterates over the rows of a dataset, creating a DataSetDataSourceNode for each row.
         */
        protected class DataSetDataSourceIterator extends AbstractDataSourceIterator {
            public DataSetDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(DataSetDataSource.this, t, stack, resultSet);
            }

            /**
             * Gets the next set of result nodes by reading the next rows from the results.
             */
            @Override
            public Object next() {
                // Count grows by one per call, while index grows by the step. With step 3, after
                // two calls the count is 2 and the index has advanced by 6.
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                // Reads exactly step rows, one per node slot.
                for (int i = 0; i < getStep(); i++) {
                    IDataSourceResultRow resultRow = fullResultsIterator.next();
                    // A slot gets a node only when more nodes remain and the row is not null.
                    // Otherwise it is cleared, so stale nodes from the previous call never
                    // survive.
                    if (getItNodes().hasNext() && (resultRow != null))
                        getNodes()[i] = DataSetDataSource.this.makeDataSourceNode(resultRow);
                    else
                        getNodes()[i] = null;
                }

                // The caller gets the first slot, which may be null. The rest are reachable
                // through getNodes.
                return getNodes()[0];
            }
        }
    }
}
