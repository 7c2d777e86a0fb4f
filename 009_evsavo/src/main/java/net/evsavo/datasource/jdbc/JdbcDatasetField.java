package net.evsavo.datasource.jdbc;

import net.evsavo.datasource.DatasetField;

/**
 * Information on a field (column) in a table.
 */
public class JdbcDatasetField extends DatasetField {
    /**
     * Build for a brand new field (no info from prior run).
     *
     * @param fieldName    Field name. Case sensitive.
     * @param sqlFieldName Database type of this field.
     * @param fieldType    The formatting string for this field (i.e. "0.00" to force 2 digits, or "$0.00").
     * @param description  A valid short description.
     * @param size         Maximum length of field (bytes).
     */
    public JdbcDatasetField(final String fieldName, final String sqlFieldName, final String fieldType, final String description, final int size) {
        super(fieldName, fieldType, description, size);
        // The database type is kept only here and is not passed to the base. The base's fieldType
        // is the formatting string.
        dbType = sqlFieldName;
    }

    public String getDbType() {
        return dbType;
    }

    private String dbType;
}
