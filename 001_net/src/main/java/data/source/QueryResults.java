package data.source;

/**
 * The results of a single query, read row by row.
 */
public interface QueryResults {
    /**
     * Get the DataRow for this row of results.
     *
     * @param row row of the results (0 based).
     * @return DataRow that will return specific fields.
     */
    public DataRow getRow(int row) ;

    /**
     * Get the number of rows in this result set.
     *
     * @return the number of rows in this result set.
     */
    public int getSize();
}
