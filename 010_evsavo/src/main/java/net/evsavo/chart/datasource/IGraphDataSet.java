/*
 * Describes the data of one chart graph: its series, its type as base and subtype, the sides of
 * its axes, the metadata of each point column, and an optional date range. close releases whatever
 * the implementation holds.
 */
package net.evsavo.chart.datasource;

import java.util.List;

import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.IChartSeries;

/**
 * The data of one graph (one plot type, on one pair of axes) of a chart.
 */
public interface IGraphDataSet {

    /**
     * @return the series of the graph
     */
    List<IChartSeries> getSeries();

    /**
     * The count of the list getSeries returns.
     */
    int getNumSeries();

    /**
     * @return the type of the graph with its subtype, e.g. "bar.clustered"
     */
    String getGraphFullType();

    /**
     * The part of the full type before the subtype, such as "stock" or "line".
     */
    String getGraphBaseType();

    String getGraphSubtype();

    /**
     * @return "left" or "right", the side of the graph's y axis
     */
    String getGraphYAxSide();

    /**
     * @return "top" or "bottom", the side of the graph's x axis
     */
    String getGraphXAxSide();

    /**
     * @return the number of values in each plot point
     */
    int getNumColumns();

    /**
     * @return the description of each value (column) of the plot points
     */
    ColumnMeta[] getColumnMetaData();

    /**
     * @return the date range of the graph's date axis, or null
     */
    String getDateRange();

    /**
     * Release the data the graph holds.
     */
    void close();
}
