package net.evsavo.datasource.abstract_datasource;

import java.util.List;

/**
 * Results set from the data source. For a database, it is a selection of rows (based on the select statement on the <code>from</code>
 * table); for an XML file, it will be a collection of children nodes with the same name (e.g., Invoice might have 3 InvoiceLines).
 */
public interface DataSourceResultSet
{


    /**
     * Returns the row at position <code>index</code>.
     *
     * @param index the index into the set of rows, starting at zero.
     * @return the row at position <code>index</code>.
     */
    public DataSourceResultRow getRow(final int index);

    /**
     * Returns the number of rows.
     *
     * @return the number of rows.
     */
    public int getSize();

    /**
     * Returns all the rows for this resultSet.
     *
     * @return all the rows for this resultSet.
     */
    public List getRows();

    /**
     * @return the original query using to select this resultset.
     */
    public String getQuery();
}
