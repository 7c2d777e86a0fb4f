/*
 * Wraps one query record as a map from column name to value, built by SalesForceResultSet, and
 * answers lookups by name for the DataRow interface.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import data.source.DataRow;

import java.util.HashMap;

import net.evsavo.env.DataSourceException;

/**
 * A row of data from a Force.com API ResultSet.
 */
public class ResultRow implements DataRow {

    /**
     * The field names and values for this row.
     */
    private HashMap fields;

    /**
     * Create a new result row.
     * @param fields The field array mapping the data in the row.
     */
    public ResultRow(HashMap fields)
    {
        this.fields = fields;
    }

    /**
     * Get the value of the records field.
     * @param field The name of the field that we want.
     * @return The value of the field.
     * @throws DataSourceException If the field does not exist
     */
    @Override
    public Object getField(String field) throws DataSourceException {
        // This tests the key rather than the value. A column that is present with a null value
        // returns null, while an absent column raises error code 5.
        if(!fields.containsKey(field))
            throw new DataSourceException("Field: " + field + " does not exist in the result set!", 5);
        return fields.get(field);
    }

    /**
     * Return all of the field names in the record.
     * @return String[] The field names in the record.
     */
    @Override
    public String[] getFieldNames() 
    {
        // Names come back in HashMap iteration order, not in query column order. Every key must be
        // a String, or the cast below fails.
        Object[] keys = fields.keySet().toArray();
        String[] returnValue = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            returnValue[i] = (String)keys[i];
        }
        return returnValue;
    }
}
