/*
 * Builds the rows of a JSON query result by pairing each result object with a path string and a
 * tag type, then serves them through getFirst or a row iterator. The set keeps its query string,
 * and close has nothing to release.
 */
package net.evsavo.datasource.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.util.Pair;

/**
 * Result set grouping JSON result rows.
 *
 **/

public class JsonResultSet implements IDataSourceResultSet {

    List<JsonResultRow> rows;
    String query;

    public JsonResultSet(List resultList, List pathList, String query, String tagType) {
        this.query = query;
        this.rows = new ArrayList<JsonResultRow>();
        String pathString;
        // Null results are skipped, but i still advances, so result i stays paired with path i.
        // When there are more results than paths, the last path is reused: three results and two
        // paths give paths 0, 1, 1.
        for (int i = 0; i < resultList.size(); i++) {
            if (resultList.get(i) == null)
                continue;
            if (i < pathList.size()) {
                pathString = pathList.get(i).toString();
            } else {
                pathString = pathList.get(pathList.size() - 1).toString();
            }
            rows.add(new JsonResultRow(resultList.get(i), pathString, tagType));
        }
    }

    protected JsonResultSet(List<Pair<Object, String>> bookmarkedData, String query, String tagType) {
        this.query = query;
        this.rows = new ArrayList<JsonResultRow>();
        for (Pair<Object, String> bookmarkedDatum : bookmarkedData) {
            if (bookmarkedDatum == null) {
                continue;
            }
            JsonResultRow row = new JsonResultRow(bookmarkedDatum.getFirst(), bookmarkedDatum.getSecond(), tagType);
            // Unlike the list constructor, this one also stores the set's query on each row.
            row.resultSetQuery = query;
            rows.add(row);
        }
    }

    public IDataSourceResultRow getFirst() {
        if (rows.size() < 1) {
            return null;
        }
        return rows.get(0);
    }

    public Iterator getRowIterator() {
        return rows.iterator();
    }

    public String getResultSetQuery() {
        return query;
    }

    public void close() {
    }
}
