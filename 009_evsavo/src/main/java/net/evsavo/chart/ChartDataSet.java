package net.evsavo.chart;

import net.evsavo.document.DocHeader;
import net.evsavo.format.IChartPart;

/**
 * An abstraction for a set of graphs.
 */
public interface ChartDataSet {
    public GraphDataSet[] graphs();

    public void close();

    /**
     * Sets all four titles in one call; the matching getters read them back.
     */
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle);

    public String getChartTitle();

    public String getXAxisTitle();

    public String getYAxisTitle();

    public String getZAxisTitle();

    public void applyChartML(IChartPart chartML, DocHeader docHeader);

    /**
     * Move back to the start of the data. The data sets hold their graphs in memory and hand out a
     * new iterator on each call, so there is nothing to move back here.
     */
    default void rewindCache() {
    }
}
