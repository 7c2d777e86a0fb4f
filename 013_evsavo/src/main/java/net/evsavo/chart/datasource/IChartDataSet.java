package net.evsavo.chart.datasource;

import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.chartml.titles.ChartTitles;
import net.evsavo.format.IChartPart;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceException;

/**
 * The data of a chart: one data set per graph of the chart.
 */
public interface IChartDataSet {

    /**
     * @return the data of each graph of the chart
     */
    List<IGraphDataSet> graphs();

    /**
     * @return the series of all graphs, in graph order
     */
    List<IChartSeries> getAllSeriesData();

    /**
     * Write the settings that the data holds (titles, ...) into the chart.
     * @param chart the chart
     * @param docHeader the header of the document the chart is in
     */
    void applyChartML(IChartPart chart, DocHeader docHeader) throws DataSourceException;

    /**
     * Set the titles of the chart, resolved from the chart tag.
     */
    void setTitles(ChartTitles titles);

    /**
     * Release the data of all graphs.
     */
    void close();
}
