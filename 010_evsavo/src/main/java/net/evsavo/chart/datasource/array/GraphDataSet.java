/*
 * Holds one graph of in-memory sample data, built by a caller in the same package from a base
 * type, a subtype, an array of series and an array of column metadata. The full type joins the
 * base type and subtype. The axis sides and the date range are always null, and close has nothing
 * to release. Nothing is copied: the series array and the metadata array are shared with the
 * caller.
 */
package net.evsavo.chart.datasource.array;

import java.util.Arrays;
import java.util.List;

import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.datasource.IGraphDataSet;

/**
 * One graph of the sample data: its type, its series and the metadata of its columns, all given
 * by the caller as arrays.
 */
class GraphDataSet implements IGraphDataSet
{

    private String graphBaseType;
    private String graphSubtype;
    private List<IChartSeries> series;
    private ColumnMeta[] columnMetas;

    /**
     * Constructor.
     *
     * @param graphBaseType the base chart type, e.g. "line".
     * @param graphSubtype the chart subtype, e.g. "ohlc" for a stock chart.
     * @param seriesList the series of the graph.
     * @param columnMetas the metadata of each column; the first column is the series.
     */
    public GraphDataSet(String graphBaseType, String graphSubtype, IChartSeries[] seriesList, ColumnMeta[] columnMetas)
    {
        this.graphBaseType = graphBaseType;
        this.graphSubtype = graphSubtype;
        // Arrays.asList wraps the array without copying it. The list has a fixed size, so add and
        // remove throw UnsupportedOperationException, and writing into the caller's array changes
        // the series seen here.
        this.series = Arrays.asList(seriesList);
        this.columnMetas = columnMetas;
    }

    public List<IChartSeries> getSeries()
    {
        return series;
    }

    public int getNumSeries()
    {
        return series.size();
    }

    /**
     * Joined with a colon, e.g. base "stock" and subtype "ohlc" give "stock:ohlc".
     */
    public String getGraphFullType()
    {
        return graphBaseType + ":" + graphSubtype;
    }

    public String getGraphBaseType()
    {
        return graphBaseType;
    }

    public String getGraphSubtype()
    {
        return graphSubtype;
    }

    /**
     * Sample data puts its series on the default axes.
     */
    public String getGraphYAxSide()
    {
        return null;
    }

    public String getGraphXAxSide()
    {
        return null;
    }

    /**
     * Taken from the metadata array, so a null array makes this throw a NullPointerException
     * rather than return 0.
     */
    public int getNumColumns()
    {
        return columnMetas.length;
    }

    public ColumnMeta[] getColumnMetaData()
    {
        return columnMetas;
    }

    public String getDateRange()
    {
        return null;
    }

    /**
     * The data is held in memory, so there is nothing to release.
     */
    public void close()
    {
    }
}
