/*
 * Wraps plain Java objects as nodes of the literal data source. The root node holds the whole
 * object list and makes a result set from it. Each node built during iteration holds one result
 * row instead. Every query is treated as a non-select in mode 1, and iteration goes through
 * LiteralDataSourceIterator.
 */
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
 * A single element of the source tree - wrapper around the Java Object.
 */
public class LiteralDataSourceNode extends AbstractDataSourceNode {
    private ArrayList<Object> data;

    public LiteralDataSourceNode(LiteralDataSource literalDataSource, ArrayList<Object> data) {
        super(literalDataSource);
        this.data = data;
    }

    /**
     * Row nodes leave data unset and carry only the row handed over by the iterator.
     */
    public LiteralDataSourceNode(LiteralDataSource literalDataSource, IDataSourceResultRow next) {
        super(literalDataSource);
        resultRow = next;
    }

    public boolean isLiteralDataSourceNode() {
        return true;
    }

    public IDataSourceResultSet createResultSet() {
        return new LiteralResultSet(data);
    }

    public boolean isSelect(String orig, boolean useAdvanced) {
        return false;
    }

    @Override
    public int getQueryMode(String select, BaseTag tag) throws DataSourceException {
        return 1;
    }

    @Override
    public DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
        // The new iterator is also stored in the inherited it field.
        return it = new LiteralDataSourceIterator((LiteralDataSource) abstractDataSource, tag, stack, data);
    }
}
