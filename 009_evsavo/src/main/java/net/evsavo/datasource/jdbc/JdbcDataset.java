package net.evsavo.datasource.jdbc;

import java.util.List;

import net.evsavo.datasource.DatasetBase;

/**
 * A dataset is a collection of data that match the template.
 */
public class JdbcDataset extends DatasetBase {
    /**
     * Creates a SQL dataset.
     *
     * @param datasetName  Name of this table, as defined by the user.
     * @param dbName       Name of this table, as used in the JDBC call.
     * @param dbSchema Additional information for the table (i.e. the user defined speadsheet or some other metadata)
     * @param datasetFields List of SQL specific fields that describe the dataset.
     */
    public JdbcDataset(final String datasetName, final String dbName, final String dbSchema, final List datasetFields) {
        // Passes everything to the base unchanged. The field list is raw, so its entries are only
        // cast to JdbcDatasetField when looked up.
        super(datasetName, dbName, dbSchema, datasetFields);
    }

    /**
     * Find a named field from our table.
     *
     * @param fieldName - field name, in source code case.
     * @return null if no such field.
     */
    public JdbcDatasetField getJdbcField(final String fieldName) {
        // A field of another type in the base list makes this cast throw ClassCastException. A
        // null result casts to null.
        return (JdbcDatasetField) getField(fieldName);
    }
}
