/*
 * Holds a fixed list of literal rows, one per input object, served as a first row or through an
 * iterator. It has no query text and nothing to close.
 */
package net.evsavo.datasource.literal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.Checks;

/**
 * Result set grouping literal result rows.
 *
 **/

public class LiteralResultSet implements IDataSourceResultSet {

    private List<LiteralResultRow> data;

    public LiteralResultSet(List<Object> data) {
        // Rows go into a new list, so later adds or removals on the caller's list don't change
        // this set's rows.
        this.data = new ArrayList<LiteralResultRow>();

        for (Object obj : data) {
            this.data.add(new LiteralResultRow(obj));
        }
    }

    public IDataSourceResultRow getFirst() {
        if (data.size() < 1) {
            return null;
        }
        return data.get(0);
    }

    public Iterator getRowIterator() {
        return data.iterator();
    }

    public String getResultSetQuery() {
        Checks.trap();
        return "";
    }

    public void close() {
    }
}
