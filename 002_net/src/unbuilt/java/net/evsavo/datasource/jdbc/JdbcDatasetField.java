package net.evsavo.datasource.jdbc;

import net.evsavo.datasource.DatasetField;

/**
 * <P>A single field in a dataset.</p>
 * <p/>
 * <p>This class is immutable</p>
 */
public class JdbcDatasetField extends DatasetField {

    /** The database dependent data type according to JDBC escape spec, "int2" */
    private String dbType;

    /**
     * Unlike DatasetField, dbType comes second, before columnName. Swapping them still compiles
     * and would store the column name as the type.
     */
    public JdbcDatasetField(String fieldName, String dbType, String columnName, String description,
                        int fieldType) {
        super(fieldName, columnName, description, fieldType);

        // Not validated and may be null, for example when a pod field lacks db-type.
        this.dbType = dbType;
    }

    /**
     * Interface to the database dependent data type according to JDBC escape spec, "int2".
     *
     * @return The database dependent data type according to JDBC escape spec, "int2"
     */
    public String getDbType() {
        return dbType;
    }

}
