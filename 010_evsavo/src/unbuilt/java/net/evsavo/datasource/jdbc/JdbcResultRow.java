package net.evsavo.datasource.jdbc;

import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * The data from one row of a DataSource.
 */
public class JdbcResultRow extends DataSourceResultRow {

    /**
     * Column lookups go through this map's own key comparison; rows built by JdbcResultSet use a
     * case-insensitive map, so "ID" and "id" find the same value.
     */
    private Map<String,Object> rowMap;

    String[] columnNames;
    String queryText;

    public JdbcResultRow(Map<String,Object> rowMap, String[] fieldNames, String query) {
        this.rowMap = rowMap;
        this.columnNames = fieldNames;
        this.queryText = query;
    }

    /**
     * Returns all the fieldnames, or the column names for a database.
     * @return All the fieldnames, or the column names for a database.
     */
    @Override
    public String[] getFieldNames() {
        return columnNames;
    }

    /**
     * Returns the data from column "name" of the current row in the result set.
     * @param name The column name.
     * @param startEndTags The mode passed on to the returned FieldResult.
     * @param tagType The datatype the field is to be cast to. May be null.
     * @return The data from column "name" of the current row in the result set as an object.
     * @throws DataSourceException If anything goes wrong extracting the results.
     */
    @Override
    public FieldResult getFieldEx(String name, int startEndTags, String tagType) throws DataSourceException {
        // A name absent from the row still yields a FieldResult, with a null value, rather than
        // null or an exception.
        if (!rowMap.containsKey(name)) {
            return new FieldResult(null, startEndTags);
        }
        return new FieldResult(DateTimeValue.coerce(rowMap.get(name)), startEndTags);
    }

    /**
     * Returns the data from column i of the current row in the result set.
     * @param i The column index (first one being 0).
     * @param startEndTags The mode passed on to the returned FieldResult.
     * @param tagType The datatype the field is to be cast to. May be null.
     * @return The data from column i of the current row in the result set as an object, or null if there is no such column.
     * @throws DataSourceException If anything goes wrong extracting the results.
     */
    @Override
    public FieldResult getFieldEx(int i, int startEndTags, String tagType) throws DataSourceException {
        // An index past the last column returns null itself, not a FieldResult holding null.
        if (i<columnNames.length) {
            return getFieldEx(columnNames[i], startEndTags, tagType);
        }
        return null;
    }

    /**
     * Return the data from the row as an object: the first field in the row. If there is none, it returns null.
     * @param startEndTags Not used.
     * @param tagType Not used.
     * @return The first field from the recordset results, or null.
     * @throws DataSourceException If anything goes wrong extracting the results.
     */
    @Override
    public Object getValue(int startEndTags, String tagType) throws DataSourceException {
        // The first column's value, or null when the row has no columns or the first name is not a
        // key in the map.
        if ((columnNames.length>=1) && rowMap.containsKey(columnNames[0])) {
            return DateTimeValue.coerce(rowMap.get(columnNames[0]));
        }
        return null;
    }

    @Override
    public String getQuery() {
        return queryText;
    }

    @Override
    public String getUniquePath() {
        return null;
    }

    @Override
    public String getFieldName(int index) {
        // Out-of-range indexes throw ArrayIndexOutOfBoundsException here, unlike getFieldEx(int,
        // ...), which returns null.
        return getFieldNames()[index];
    }

    @Override
    public Map<String, Object> getAllFields() {
        Assertions.trap();
        return rowMap;
    }
}
