package net.evsavo.chart;

import java.util.Iterator;

/**
 * One graph's data: its series, the column count per row, and the column headers.
 */
public interface GraphDataSet {
  /**
     * Returns the series iterator for this data set.
     *
     * @return The data series iterator.
     */
    public Iterator seriesIterator();

    /**
     * Get the number of columns for each series that make up a single row.
     *
     * @return the column count
     */
    public int columnCount();

    /**
     * The column headers for this dataset.
     *
     * @return column headers for this dataset
     */
    public ColumnHeader[] getColumns();
}
