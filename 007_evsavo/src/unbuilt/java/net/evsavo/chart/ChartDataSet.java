package net.evsavo.chart;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartMLDocument;

/** Bridge between calling code and plot engine regarding data for the entire Chart.
 * <p/>
 * Internal use only.
 */
public interface ChartDataSet
{

    /** Return an invariant set of graphs to use in calculation. */
    GraphDataSet [] graphs();

    /**
     * Called when the caller has finished with the data set; StandardChartDataSet does nothing
     * here.
     */
    void close();

    /** Sets/overrides the titles of a chart. */
    void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle);

    /**
     * Returns the title last passed to setTitles, or null before that call.
     */
    String getChartTitle();

    String getXAxisTitle();

    String getYAxisTitle();

    String getZAxisTitle();

    void applyChartML(ChartMLDocument chartMLDocument, DocHeader docHeader);
}
