package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.Template;

import org.apache.log4j.Logger;

public class StandardChartDataSet implements ChartDataSet
{
    private List graphs;
    private String chartTitle;
    private String xAxisTitle;
    private String yAxisTitle;
    private String zAxisTitle;

    private static Logger logger = Logger.getLogger(StandardChartDataSet.class);


    /**
     * Every element is checked before the list is kept, so a bad element leaves nothing stored. An
     * empty list is accepted. The list is kept by reference.
     */
    public StandardChartDataSet(List graphs)
    {
        Iterator iterator = graphs.iterator();
        while (iterator.hasNext())
        {
            Object obj = iterator.next();
            if (!(obj instanceof StandardGraphDataSet))
            {
                String msg = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                RuntimeException rte = new RuntimeException(msg);
                logger.fatal(msg, rte);
                throw rte;
            }
        }
        this.graphs = graphs;
    }

    /**
     * Get the graphs in this dataset.
     *
     * @return The graphs in this dataset.
     */
    public GraphDataSet[] graphs()
    {
        // Builds a new array on each call; the stored list is unchanged.
        GraphDataSet result[] = (GraphDataSet[])this.graphs.toArray(new GraphDataSet[this.graphs.size()]);
        return result;
    }


    /**
     * Close any resources used by this.
     */
    public void close()
    {
    }

    /**
     * Does nothing for this data set.
     */
    public void applyChartML(Template template, DocHeader header)
    {
    }

    /**
     * Set the various chart titles.
     *
     * @param chart The chart title.
     * @param xAxis The X axis title.
     * @param yAxis The Y axis title (or Value axis).
     * @param zAxis The Z axis title.
     */
    public void setTitles(String chart, String xAxis, String yAxis, String zAxis)
    {
        this.chartTitle = chart;
        this.xAxisTitle = xAxis;
        this.yAxisTitle = yAxis;
        this.zAxisTitle = zAxis;
    }

    /**
     * The chart title.
     *
     * @return The chart title.
     */
    public String getChartTitle()
    {
        return this.chartTitle;
    }

    /**
     * The X axis title.
     *
     * @return The X axis title.
     */
    public String getXAxisTitle()
    {
        return this.xAxisTitle;
    }

    /**
     * The Y axis title (or Value axis).
     *
     * @return The Y axis title (or Value axis).
     */
    public String getYAxisTitle()
    {
        return this.yAxisTitle;
    }

    /**
     * The Z axis title.
     *
     * @return The Z axis title.
     */
    public String getZAxisTitle()
    {
        return this.zAxisTitle;
    }
}
