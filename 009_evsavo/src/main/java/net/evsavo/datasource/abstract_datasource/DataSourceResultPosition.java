package net.evsavo.datasource.abstract_datasource;

import net.evsavo.env.DataSourceException;

/**
 * Position of data in the data source. for a database, this is a results set; for an XML file, this is a node in the XML document.
 */
public interface DataSourceResultPosition
{
    /**
     * Get the value from the named field. For a database, the field names are each field in the select statement (or all fields in the
     * <code>from</code> table if the select is '*').
     *
     * @param fieldName The name of the field.
     *
     * @return the value of the field (converted as appropriate the data type).
     */
    public Object getField(String fieldName)
            throws DataSourceException;

    /**
     * @return the field names.
     */
    public String [] getFieldNames();
}
