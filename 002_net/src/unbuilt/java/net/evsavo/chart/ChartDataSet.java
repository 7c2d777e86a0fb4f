package net.evsavo.chart;

/**
 * This describes the data for a ChartProvider, extracted from some data source.
 */
public interface ChartDataSet {

    /**
     * Turn caching of the data on or off.
     *
     * @param use true to cache the data, false otherwise.
     */
    void cacheData(boolean use);

    /**
     * Move back to the start of the cached data.
     */
    void rewindCache();

    /**
     * Return a list of chart series that define the data for this chart.
     *
     * @return the an array of the data series.
     */
    ChartSeries[] graphs();

    /**
     * Close this and all resources associate with it.
     */
    void close();

    /**
     * This sets the titles for this graph.
     *
     * @param chartTitle The chart title.
     * @param xTitle     The title for the x axis.
     * @param yTitle     The title for the y axis.
     * @param zTitle     The title for the 3rd axis (z).
     */
    void setTitles(String chartTitle, String xTitle, String yTitle, String zTitle);

    /**
     * The chart's title.
     *
     * @return the chart's title.
     */
    String getChartTitle();

    /**
     * The title for the x axis.
     *
     * @return the title of the x axis.
     */
    String getXAxisTitle();

    /**
     * The title for the Y axis.
     *
     * @return the title of the y axis.
     */
    String getYAxisTitle();

    /**
     * The title for the Z axis.
     *
     * @return the title of the z axis.
     */
    String getZAxisTitle();
}
