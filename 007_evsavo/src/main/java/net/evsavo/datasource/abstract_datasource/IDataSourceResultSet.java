/*
 * Rows of one query result, walked through getRowIterator; getFirst serves single-row checks.
 */
package net.evsavo.datasource.abstract_datasource;

import java.util.Iterator;

import net.evsavo.env.DataSourceException;

public interface IDataSourceResultSet {
	IDataSourceResultRow getFirst() throws DataSourceException;

	Iterator getRowIterator();

	String getResultSetQuery();

	void close();
}
