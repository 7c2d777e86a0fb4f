/*
 * One row of a data source result, read by field name or position; AbstractDataSource.returnValue
 * tries getValue first, then the first field through getFieldEx.
 */
package net.evsavo.datasource.abstract_datasource;

import net.evsavo.env.DataSourceException;

public interface IDataSourceResultRow {
	String[] getFieldNames();

	FieldResult getFieldEx(String field, int singleFlag, String tagType) throws DataSourceException;

	Object getValue(int singleFlag, String tagType) throws DataSourceException;

	FieldResult getFieldEx(int field, int singleFlag, String tagType) throws DataSourceException;

	String getQuery();

	String getUniquePath() throws DataSourceException;

	String getFieldName(int field);
}
