package net.evsavo.chart;

import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.X;

import org.apache.log4j.Logger;

/**
 * A ChartDataSet built from a list of StandardGraphDataSet components.
 */
public class StandardChartDataSet implements ChartDataSet
{
    private List dataSets;
    private String chartTitle;
    private String xAxisTitle;
    private String yAxisTitle;
    private String zAxisTitle;

    /**
     * Logger for this class
     */
    private static Logger logger = Logger.getLogger(StandardChartDataSet.class);

    /**
     * Create a ChartDataSet out of StandardGraphDataSet components.
     * @param dataSets a list of StandardGraphDataSet components.
     */
    public StandardChartDataSet(List dataSets)
    {
        // Every element is checked before the list is stored, and the first
        // non-StandardGraphDataSet element rejects the whole list. A null element fails
        // instanceof, an empty list is accepted, and a null list throws NullPointerException here.
        for (Object dataSet : dataSets)
        {
            if (!(dataSet instanceof StandardGraphDataSet))
            {
                String msg = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                RuntimeException e = new RuntimeException(msg);
                // The same exception is logged as fatal and then thrown.
                logger.fatal(msg, e);
                throw e;
            }
        }

        // The list is kept by reference, so the type check covers only the elements present at
        // construction.
        this.dataSets = dataSets;
    }

    /**
     * Returns an array of the components (DataSetItem) of the ChartDataSet.
     *
     * @return an array of the components (DataSetItem) of the ChartDataSet.
     */
    @Override
    public DataSetItem[] graphs()
    {
        // A new array is built on each call, so callers may change it without affecting the list.
        return (DataSetItem[])dataSets.toArray(new DataSetItem[dataSets.size()]);
    }

    /**
     * Does nothing for this data set.
     * @param xml the ChartML xml elements.
     * @param header the document header.
     */
    @Override
    public void applyChartML(X xml, DocHeader header)
    {
    }

    /**
     * Holds no resources, so does nothing.
     */
    @Override
    public void close()
    {
    }

    /**
     * Return the main title of the chart or graph.
     */
    @Override
    public String getChartTitle()
    {
        return chartTitle;
    }

    /**
     * Return the title of the X Axis of the chart or graph.
     */
    @Override
    public String getXAxisTitle()
    {
        return xAxisTitle;
    }

    /**
     * Return the title of the Y Axis of the chart or graph.
     */
    @Override
    public String getYAxisTitle()
    {
        return yAxisTitle;
    }

    /**
     * Return the title of the Z Axis of the chart or graph.
     */
    @Override
    public String getZAxisTitle()
    {
        return zAxisTitle;
    }

    /**
     * Set the titles in the data set.
     * @param chartTitle the new Main title.
     * @param xAxisTitle the new X Axis title.
     * @param yAxisTitle the new Y Axis title.
     * @param zAxisTitle the new Z Axis title.
     */
    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle)
    {
        // Titles are stored as given, including null. Until this is called, every getter returns
        // null.
        this.chartTitle = chartTitle;
        this.xAxisTitle = xAxisTitle;
        this.yAxisTitle = yAxisTitle;
        this.zAxisTitle = zAxisTitle;
    }
}
