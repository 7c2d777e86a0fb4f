/*
 * A dataset whose field lookups come back typed as Salesforce fields; the constructor passes
 * everything to DatasetBase.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

public class SalesForceDataset extends DatasetBase {
    public SalesForceDataset(String table, String sourceTable, String defaultSourceSchema, List fields) {
        super(table, sourceTable, defaultSourceSchema, fields);
    }

    /**
     * Casts whatever getField returns, so a field stored under colName that is not a
     * SalesForceDatasetField raises ClassCastException.
     */
    public SalesForceDatasetField getsalesforceField(String colName) {
        return (SalesForceDatasetField)getField(colName);
    }
}
