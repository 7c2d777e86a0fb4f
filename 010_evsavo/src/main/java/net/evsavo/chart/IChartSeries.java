/*
 * Describes one chart series: its title, its ordered plot points, and its position in the chart's
 * series order, which callers can change.
 */
package net.evsavo.chart;

import net.evsavo.chart.datasource.IChartPlotPoint;

/**
 * One series of a chart's data: its title, its plot points and its place in the order of the series.
 */
public interface IChartSeries {

    /**
     * @return the title of the series, or null if it has none
     */
    String getTitle();

    /**
     * @return the plot points of the series, in order
     */
    IChartPlotPoint[] getPlotPoints();

    /**
     * @return the index of the series in the order the chart writes the series
     */
    int getOrder();

    /**
     * Changes only the position that getOrder reports.
     */
    void setOrder(int order);
}
