package net.evsavo.chart;

/**
 * A set of charting data (the set of graphs).
 *
 */
public interface ChartDataSet
{
    /**
     * Prefix marking a select value.
     */
    public final static String SELECT_START = "!";

    /**
     * Prefix marking a literal value.
     */
    public final static String LITERAL_START = "@";

    /**
     * The variable inside an expression that represents the row.
     */
    public final static String ROW_VAR = "series";

    /**
     * The variable inside an expression that represents the column.
     */
    public final static String COLUMN_VAR = "data";


    /**
     * Move the data from the datasource into cache, if that is what we have setup to do.
     */
    public void cacheData();

    /**
     * Rewind the cached data (if it is cached).
     */
    public void rewindCache();

    /**
     * Get all the graph data (a graph is a set of rows of a certain charting style (line, etc)).
     *
     * @return The graphs.
     */
    public ChartGraph[] graphs();

    /**
     * We no longer need the data source (and this object will never be called again).
     */
    public void close();
}
