/*
 * Wraps one fetched database row, held as a column-name-to-value map plus an ordered array of
 * column names, and answers the generic row lookups from them. Lookups by position turn the index
 * into a name through the array and then read the map, so column order comes from the array, not
 * the map. Every row reports no unique path and keeps the query text it came from.
 */
package net.evsavo.datasource.jdbc;

import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

/**
 * A row of results from a JDBC query.
 */
public class JdbcResultRow extends DataSourceResultRow {
	/** Map of values (in row).  */
	private Map<String, Object> rowMap;
	/** Names of fields in row.   */
	String[] fieldNames;
	/** Query we were part of.    */
    String query;

	/**
	 * Creates a JdbcResultRow with the data of one row.
	 *
	 * @param rowMap		map of data for this row
	 * @param fieldNames	names of the fields in the row
	 * @param query			query this row is part of
	 */
	public JdbcResultRow(Map<String, Object> rowMap, String[] fieldNames, String query) {
		// The map and array are kept by reference, so later changes the caller makes to them show
		// up in this row.
		this.rowMap = rowMap;
		this.fieldNames = fieldNames;
		this.query = query;
	}

	/**
	 * Returns the names of the columns.
	 *
	 * @return	Array of column names for return row.
	 */
	@Override
	public String[] getFieldNames() {
		return fieldNames;
	}

	/**
	 * Return the whole field, with full formatting info.
	 *
	 * @param fieldName		the name of the column we want data from.
     * @param mode			what we are doing with this data - idle (storing in variable from abstractions) or previewing or running.
     * @return Current object.
	 */
	@Override
	public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
		Checks.check(mode != 1);
        // A name that is not in the map yields a FieldResult wrapping null rather than an
        // exception.
        return new FieldResult(rowMap.get(fieldName), mode);
	}

	/**
	 * Return the whole field, with full formatting info.
	 *
	 * @param i	the zero based index of the column we want data from.
     * @param mode			what we are doing with this data - idle (storing in variable from abstractions) or previewing or running.
     * @return Current object, or null if there is no such column.
	 */
	@Override
	public FieldResult getFieldEx(int i, int mode, String tagType) throws DataSourceException {
		// Only indexes at or past the end return null; the index must not be negative, since
		// fieldNames[i] is read directly.
		if (i < fieldNames.length)
			return getFieldEx(fieldNames[i], mode, tagType);

		return null;
	}

	/**
	 * Return the data from the first field.
	 *
     * @param mode			what we are doing with this data - idle (storing in variable from abstractions) or previewing or running.
	 * @return	the data from the field.
	 */
	@Override
	public Object getValue(int mode, String tagType) throws DataSourceException {
		// An empty name array and a first column missing from the map both give null; for names
		// {"id","name"} this returns the value stored under "id".
		if (fieldNames.length < 1 || !rowMap.containsKey(fieldNames[0]))
			return null;
		return rowMap.get(fieldNames[0]);
	}

	/**
	 * Returns the "raw" query string used to get this row.
	 *
	 * @return the "raw" query string used to get this row.
	 */
	@Override
	public String getQuery() {
		return query;
	}

    /**
	 * Returns an "unique" value for this row. Always null for JDBC rows.
	 */
    @Override
    public String getUniquePath() {
        return null;
    }

    @Override
    public String getFieldName(int index) {
        // Unlike getFieldEx(int, ...), this has no bounds check, so an index out of range throws
        // from the array access.
        return getFieldNames()[index];
    }
}
