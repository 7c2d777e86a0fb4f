/*
 * Declares what a renderer reads from a chart's data: its graphs, a chart title and three axis
 * titles set together, template handling with a document header, and close.
 */
package net.evsavo.chart;

import net.evsavo.document.DocHeader;
import net.evsavo.format.Template;

/**
 * The graphs and titles of a chart.
 *
 */
public interface ChartDataSet
{
    public GraphDataSet[] graphs();

    public void close();

    public void setTitles(String chart, String xAxis, String yAxis, String zAxis);

    public String getChartTitle();

    public String getXAxisTitle();

    public String getYAxisTitle();

    public String getZAxisTitle();

    public void applyChartML(Template template, DocHeader header);
}
