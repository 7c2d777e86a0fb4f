package data.source;

/**
 * This selects the specific columns in a row.
 */
public interface DataRow {
    /** Returns the names of the fields supported by this DataRow.      */
    public String[] getFieldNames() ;

    /**
     * Get a field (column)'s value.
     * 
     * @param fieldname {@link #getFieldNames}.
     * @return the value of the field.
     * @throws net.evsavo.env.DataSourceException on a data source error.
     */
    public Object getField(String fieldname) 
    	throws net.evsavo.env.DataSourceException;
}
