package net.evsavo.datasource;

/**
 * Description of one field of a dataset.
 *
 * @see net.evsavo.datasource.DatasetBase
 */
public class DatasetField {
    /**
     * Values for fieldType. The constructor does not check the value, so getFieldType returns
     * whatever was passed, including numbers other than these two.
     */
    public static final int TYPE_COLUMN = 0;
    public static final int TYPE_VALUE = 1;
    private String fieldName;
    private String columnName;
    private String description;
    private int fieldType;

    /**
     * Constructor
     *
     * @param fieldName   The name used to access this field.
     * @param columnName  If the field expands a column set this is the name of the column it pulls from.
     * @param description A description of this field. (Can be null.)
     * @param fieldType   The type of the field (one of the <strong>TYPE_*</strong> constants).
     */
    public DatasetField(String fieldName, String columnName, String description, int fieldType) {
        this.fieldName = fieldName;
        this.columnName = columnName;
        this.description = description;
        this.fieldType = fieldType;
    }

    /**
     * The name used to access this field.
     *
     * @return The name used to access this field.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns the column name to use in a query: the column name if one is set,
     * otherwise the field name.
     *
     * @return The column name to use in a query.
     */
    public String getColumnName() {
        // Null and the empty string both fall back to the field name. For example, a field "total"
        // with column "" gives "total". A column of spaces is not empty and is returned unchanged.
        if (columnName == null || columnName.length() == 0)
            return fieldName;
        return columnName;
    }

    /**
     * The description of this field. Can be null.
     *
     * @return The description of this field.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The type of the field (one of the TYPE_* constants).
     *
     * @return The type of the field (one of the TYPE_* constants).
     */
    public int getFieldType() {
        return fieldType;
    }
}
