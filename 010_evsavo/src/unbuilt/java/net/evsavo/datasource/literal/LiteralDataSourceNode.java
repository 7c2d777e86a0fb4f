package net.evsavo.datasource.literal;

import java.util.ArrayList;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * Node over literal data; isLiteralDataSourceNode lets callers tell it apart from other node
 * types.
 */
public class LiteralDataSourceNode extends AbstractDataSourceNode {

    private ArrayList<Object> data;

    /**
     * Calls the super constructor.
     *
     * @param literalDataSource - the datasource we're part of.
     * @param data - the literal data of this node.
     */
    public LiteralDataSourceNode(LiteralDataSource literalDataSource, ArrayList<Object> data) {
        // Holds the literal values; resultRow stays unset.
        super(literalDataSource);
        this.data = data;
    }

    /**
     * Calls the super constructor and sets the result set to the passed value.
     *
     * @param literalDataSource - the datasource we're part of.
     * @param s - the IDataSourceResultRow result
     */
    public LiteralDataSourceNode(LiteralDataSource literalDataSource, IDataSourceResultRow s) {
        // Wraps a single row; data stays null, so createResultSet hands null to LiteralResultSet.
        super(literalDataSource);
        resultRow = s;
    }

    @Override
    public boolean isSelect(String select, boolean textIsNode) {
        return false;
    }

    /**
     * Determines the query type this DataSourceNode sees a query.
     *
     * @param query - the query
     * @param tag   - the tag being processed by the query, for references to other variables.
     * @return 2 if the query starts with '=', 1 (literal string) otherwise
     */
    @Override
    public int getQueryMode(final String query, final BaseTag tag) throws DataSourceException {
        return query.startsWith("=") ? 2 : 1;
    }

    @Override
    public boolean isLiteralDataSourceNode() {
        return true;
    }

    @Override
    public DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
        // Stores the iterator in the inherited it field as well as returning it. The cast holds
        // because both constructors take a LiteralDataSource.
        return it = new LiteralDataSourceIterator((LiteralDataSource) this.abstractDataSource, tag, stack, data);
    }

    /**
     * Creates a result set over the literal data of this node.
     *
     */
    public IDataSourceResultSet createResultSet () {
        // A new result set is made on each call, over this node's list.
        return new LiteralResultSet(data);
    }

}
