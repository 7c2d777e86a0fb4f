package net.evsavo.datasource.abstract_datasource;

import net.evsavo.env.DataSourceException;

/**
 * Results row from the data source. For a database, it is a single row; for an xml file, it will be a collection of children
 * nodes with the same name (e.g., Invoice might have 3 InvoiceLines).
 */
public interface DataSourceResultRow
{

    /**
     * Returns the field names.
     *
     * @return the field names.
     */
    public String[] getFieldNames();

    // Returns the value of the named field.
    public Object getField(String colName, int index) throws DataSourceException;

    // Returns the value at the given index.
    public Object getValue(int index) throws DataSourceException;

    /**
     * @return the original query using to select this field.
     */
    public String getQuery();

    // Unique path of this row.
    public String getUniquePath();
}
