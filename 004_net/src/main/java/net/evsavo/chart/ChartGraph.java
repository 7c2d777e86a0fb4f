package net.evsavo.chart;

import java.util.Iterator;

/**
 * A set of rows that makes up a single chart.
 *
 */
public interface ChartGraph
{
    /**
     * Move all the data for this graph into memory.
     */
    public void cache();

    /**
     * Get the RowSets for this graph.
     *
     * @return The iterator on the set of ChartRowSets.
     */
    public Iterator rowIterator();

    /**
     * True if this graph has more than one row.
     * @return True if there are multiple rows, false otherwise.
     */
    public boolean hasMultipleRows();

    /**
     * Return the number of columns (including the implied column 0) in the DataSet.
     * @return The number of virtual columns.
     */
    public int getColumnCount();

    /**
     * All the information about the current columns.
     *
     * @return The columns.
     */
    public ChartColumn[] getColumns();
}
