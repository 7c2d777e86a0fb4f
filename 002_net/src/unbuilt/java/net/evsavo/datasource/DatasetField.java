package net.evsavo.datasource;

/**
 * <P>A single field in a dataset.</p>
 * <p/>
 * <p>This class is immutable</p>
 */
public class DatasetField {

    /*- TYPE_COLUMN - if column is a real DB column, becomes a
     * column in select clause.
     */
    public final static int TYPE_COLUMN = 0;

    /*- TYPE_VALUE - if variable is a user defined variable, and the
     * columnName is the variable value.
     */
    public final static int TYPE_VALUE = 1;

    private String fieldName;
    private String columnName;
    private String description;
    /**
     * Expected to be TYPE_COLUMN or TYPE_VALUE. The constructor does not check the value.
     */
    private int fieldType;

    /**
     * Create the new field.
     *
     * @param fieldName   The field's name.
     * @param columnName  The database column name; the variable value if field type is VALUE.
     * @param description Human readable description.
     * @param fieldType   What type of field is this.
     */
    public DatasetField(String fieldName, String columnName, String description, int fieldType) {
        this.fieldName = fieldName;
        // For TYPE_VALUE this holds the variable's value rather than a column name, so callers
        // must check the field type before using it as a column.
        this.columnName = columnName;
        this.description = description;
        this.fieldType = fieldType;
    }


    /**
     * Interface to the field.
     *
     * @return the field's name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Interface to the field.
     *
     * @return the database column name; the variable value if field type is VALUE.
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Human readable description.
     *
     * @return Human readable description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * What type of field is this: TYPE_VALUE TYPE_COLUMN.
     *
     * @return What type of field is this: TYPE_VALUE TYPE_COLUMN
     */
    public int getFieldType() {
        return fieldType;
    }



}
