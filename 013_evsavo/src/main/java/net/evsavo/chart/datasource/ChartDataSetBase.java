/*
 * Keeps the titles passed to setTitles in a private field; each call replaces the earlier titles,
 * and null is accepted.
 */
package net.evsavo.chart.datasource;

import net.evsavo.chart.chartml.titles.ChartTitles;

/**
 * The part of a chart data set that every kind of data source shares: the chart's titles.
 */
public abstract class ChartDataSetBase implements IChartDataSet {

    private ChartTitles titles;

    @Override
    public void setTitles(ChartTitles titles) {
        this.titles = titles;
    }
}
