package net.evsavo.datasource.literal;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.ForEachTag;

/**
 * Iterator over the nodes of the given results.
 *
 * @see net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode
 */
class LiteralDataSourceIterator extends AbstractDataSourceIterator {

    public LiteralDataSourceIterator(LiteralDataSource literalDataSource, ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
        super(literalDataSource, t, stack, resultSet);
    }

    /**
     * Returns the next node in the iteration.
     *
     * @return the next result.
     */
    public Object next() {
        // Each call consumes up to step rows from the full results; slots past their end are
        // null. A slot is also null once the node iterator is
        // exhausted or when the row itself is null.
        setCount(getCount() + 1);
        setIndex(getIndex() + getStep());
        IDataSourceResultRow next;
        for (int i = 0; i < getStep(); i++) {
            next = fullResultsIterator.hasNext() ? fullResultsIterator.next() : null;
            if (!getItNodes().hasNext() || next == null) {
                getNodes()[i] = null;
            } else {
                getNodes()[i] = new LiteralDataSourceNode((LiteralDataSource) abstractDataSource, next);
            }
        }
        // Callers see the first slot; the rest stay reachable through getNodes.
        return getNodes()[0];
    }
}
