package net.evsavo.datasource.abstract_datasource;

public abstract class DataSourceResultRow implements IDataSourceResultRow {

	/**
	 * Returns the field name at the specified index
	 *
	 * @param index Index of the field (0..number of fields - 1)
	 * @return Name of the requested field
	 */
	@Override
	public String getFieldName(int index) {
		// Index is 0-based. An out-of-range index throws ArrayIndexOutOfBoundsException.
		return getFieldNames()[index];
	}
}
