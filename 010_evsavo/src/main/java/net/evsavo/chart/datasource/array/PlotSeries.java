/*
 * Holds one series of in-memory sample data: its title, its order among the chart's series, its
 * points as an array shared with the caller, and, for a stock series, the letters that name its
 * value columns. Only the order can change after construction.
 */
package net.evsavo.chart.datasource.array;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IChartPlotPoint;

/**
 * One series of the sample data, its points given as an array.
 */
class PlotSeries implements IChartSeries
{

    /**
     * Separate from IChartSeries, so it is reached only through a PlotSeries reference.
     */
    private String ohlcv;
    private String title;
    private int order;
    private IChartPlotPoint[] plotPoints;

    /**
     * Constructor.
     *
     * @param ohlcv for a stock series, the letters naming its value columns (e.g. "ohlc"); null otherwise.
     * @param title the title of the series.
     * @param order the index of the series in the order the chart writes them.
     * @param plotPoints the points of the series, kept without a copy.
     */
    public PlotSeries(String ohlcv, String title, int order, IChartPlotPoint[] plotPoints)
    {
        this.ohlcv = ohlcv;
        this.title = title;
        this.order = order;
        this.plotPoints = plotPoints;
    }

    public String getTitle()
    {
        return title;
    }

    public IChartPlotPoint[] getPlotPoints()
    {
        return plotPoints;
    }

    public int getOrder()
    {
        return order;
    }

    /**
     * Only the stored value changes; reordering a graph's series list is up to the caller.
     */
    public void setOrder(int order)
    {
        this.order = order;
    }

    /**
     * @return for a stock series, the letters naming its value columns; null otherwise.
     */
    public String getOHLCV()
    {
        return ohlcv;
    }
}
