package net.evsavo.chart;

import java.util.Iterator;

/**
 * an object to generically allow access to the data (or potential data) to graph. It provides it as a set of
 * series, where each series is a set of points (records/data entries).
 */
public interface GraphDataSet {
    /**
     * Get the series, one for each collection of data points. Each series can have a number of fields - x,y,z
     * and other fields for data points.
     *
     * @return enumeration of series consisting of x,y,z, z1, .. zn records
     */
    Iterator getSeries();

    /**
     * Get the number of columns in each record.
     *
     * @return number of columns.
     */
    int getNumColumns();

    /**
     * Get a description of each column. This describes the composition of each record.
     *
     * @return array of columns available for this
     * @see ColumnMeta
     */
    ColumnMeta[] getColumnMetaData();

    /**
     * Close the dataset. This is called when the data source is no longer needed.
     */
    void close();

    /**
     * Get the type of graph (unique string).
     *
     * @return Graph full type (baseType:subtype) .
     */
    String getGraphFullType();

    /**
     * The general type of the graph.
     *
     * @return General graph type.
     */
    String getGraphBaseType();

    /**
     * This is the more specific subtype.
     *
     * @return Graph subtype.
     */
    String getGraphSubtype();

    /**
     * If the graph includes a left or right Y axis, this is the side it is on.
     *
     * @return String representing the location of the axis.
     */
    String getGraphYAxSide();

    /**
     * If the graph includes a top or bottom X-axis, this is the side it is on.
     *
     * @return An String that represents a location on the chart.
     */
    String getGraphXAxSide();

    /**
     * Returns the entire date range, if X is a date.
     *
     * @return The date range, if X is a date.
     */
    String getDateRange();
}
