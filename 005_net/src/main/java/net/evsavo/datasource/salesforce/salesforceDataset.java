/*
 * Specialises the dataset base for the salesforce source and adds a field lookup typed to the
 * salesforce field class.
 */
package net.evsavo.datasource.salesforce;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

public class salesforceDataset extends DatasetBase
{

    public salesforceDataset(String name, String description, String sql, List fields)
    {
        super(name, description, sql, fields);
    }

    /**
     * Casts getField's result, so a field stored under this name as another type throws
     * ClassCastException.
     */
    public salesforceDatasetField getsalesforceField(String fieldName)
    {
        return (salesforceDatasetField) getField(fieldName);
    }
}
