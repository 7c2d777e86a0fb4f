/*
 * Holds the graph data sets for a whole chart, checked once in the constructor, together with four
 * titles that only setTitles changes. graphs() copies the list into an array on every call. close
 * and applyChartML do nothing.
 */
package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartMLDocument;

import org.apache.log4j.Logger;

/** Bridge between calling code and plot engine regarding data for the entire Chart.
 * <p/>
 * Internal use only.
 */
public class StandardChartDataSet implements ChartDataSet {
    private List graphs;

    /**
     * All four titles stay null until setTitles is called.
     */
    private String chartTitle;
    private String xAxisTitle;
    private String yAxisTitle;
    private String zAxisTitle;
    private static Logger logger = Logger.getLogger(StandardChartDataSet.class);

    /**
     * Every element must be a StandardGraphDataSet. Otherwise the error is logged as fatal and a
     * RuntimeException is thrown before any field is set. The list itself is stored, not copied,
     * so later changes made through the caller's reference are visible to graphs().
     */
    public StandardChartDataSet(final List graphs) {
        final Iterator graphIter = graphs.iterator();
        while (graphIter.hasNext()) {
            final Object p = graphIter.next();
            if (!(p instanceof StandardGraphDataSet)) {
                final String message = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                final RuntimeException ex = new RuntimeException(message);
                logger.fatal(message, ex);
                throw ex;
            }
        }

        this.graphs = graphs;
    }

    /** Return an invarient set of graphs to use in calculation. */
    @Override
    public GraphDataSet[] graphs() {
        // A new array is built on each call, but it holds the same data set objects as the list.
        return (GraphDataSet[]) graphs.toArray(new GraphDataSet[graphs.size()]);
    }

    @Override
    public void close() {
    }

    @Override
    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
        this.chartTitle = chartTitle;
        this.xAxisTitle = xAxisTitle;
        this.yAxisTitle = yAxisTitle;
        this.zAxisTitle = zAxisTitle;
    }

    @Override
    public String getChartTitle() { return chartTitle; }

    @Override
    public String getXAxisTitle() { return xAxisTitle; }

    @Override
    public String getYAxisTitle() { return yAxisTitle; }

    @Override
    public String getZAxisTitle() { return zAxisTitle; }

    @Override
    public void applyChartML(ChartMLDocument chartMLDocument, DocHeader docHeader) { }
}
