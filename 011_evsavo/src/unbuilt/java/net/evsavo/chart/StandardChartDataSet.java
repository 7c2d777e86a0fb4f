/*
 * Groups a list of StandardGraphDataSet graphs into one chart data set with chart and axis titles.
 * The constructor checks every element's class before storing the list as given, so later casts to
 * GraphDataSet hold. graphs and getAllSeriesData expose the graphs and their series in list order,
 * while getLegendText walks the same list to build newline-separated legend entries. Titles are
 * set only through setTitles and stay null until then.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartFormat;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

public class StandardChartDataSet implements ChartDataSet {
    private List graphList;
    private String chartTitle;
    private String xAxisTitle;
    private String yAxisTitle;
    private String zAxisTitle;

    private static Logger logger = Logger.getLogger(StandardChartDataSet.class);

    public StandardChartDataSet(List graphList) {
        // Any element that is not a StandardGraphDataSet, null included, makes the constructor log
        // at fatal level and throw, so no partly checked list is kept.
        Iterator graphIter = graphList.iterator();
        while (graphIter.hasNext()) {
            Object graphDataSet = graphIter.next();
            if (!(graphDataSet instanceof StandardGraphDataSet)) {
                String EM = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
                RuntimeException ex = new RuntimeException(EM);
                logger.fatal(EM, ex);
                throw ex;
            }
        }
        this.graphList = graphList;
    }

    public GraphDataSet[] graphs() {
        // Copies the graphs into a new array sized to the list, so changing the array's slots
        // leaves the list unchanged.
        return (GraphDataSet[]) graphList.toArray(new GraphDataSet[graphList.size()]);
    }

    public void close() {

    }

    /**
     * Returns the legend text and the number of titles in it.
     */
    public Object[] getLegendText() {
        StringBuilder legendText = new StringBuilder();
        Integer numTitles = 0;

        // Clustered, stacked and multi-series graphs use series titles instead of point labels.
        boolean useSeriesTitles = false;
        // First pass: if any graph's subtype ends with stacked or clustered, or any graph has more
        // than one series, every graph's legend uses series titles. The subtype must not be null,
        // since endsWith is called on it.
        for (int gInd = 0; gInd < graphList.size(); gInd++) {
            GraphDataSet graphDataSet = (GraphDataSet) graphList.get(gInd);
            if (graphDataSet.getGraphSubtype().endsWith("stacked") || graphDataSet.getGraphSubtype().endsWith("clustered") || graphDataSet.getNumSeries() > 1)
                useSeriesTitles = true;
        }

        for (int gInd = 0; gInd < graphList.size(); gInd++) {
            GraphDataSet graphDataSet = (GraphDataSet) graphList.get(gInd);

            ColumnMetaData[] metaData = graphDataSet.getColumnMetaData();

            // Only graphs with exactly three columns, the series column plus two coordinates, add
            // legend entries. For example, one series with three points and a subtype that is
            // neither stacked nor clustered yields the three coordinate-0 strings, each followed
            // by a newline, and a count of 3.
            if (metaData.length == 3) {
                Iterator serIt = graphDataSet.getSeries();
                while (serIt.hasNext()) {
                    ChartSeries chartSeries = (ChartSeries) serIt.next();

                    if (useSeriesTitles) {
                        legendText.append(chartSeries.getTitle());
                        legendText.append("\n");
                        numTitles++;
                    } else {
                        ChartPlotPoint[] plotPointArray = chartSeries.getPlotPointArray();
                        for (int ptInd = 0; ptInd < plotPointArray.length; ptInd++) {
                            ChartPlotPoint plotPoint = plotPointArray[ptInd];
                            try {
                                legendText.append(plotPoint.getStringAt(0));
                                legendText.append("\n");
                                numTitles++;
                            } catch (IllegalOperationException ex) {
                                throw new RuntimeException("Unexpected non-string value.", ex);
                            }
                        }
                    }
                }

            }
        }

        return new Object[]{legendText.toString(), numTitles};
    }

    public List<ChartSeries> getAllSeriesData() {
        // Flattens every series of every graph into one new list, graph by graph in list order.
        List<ChartSeries> ret = new ArrayList<ChartSeries>();
        GraphDataSet[] graph = graphs();
        for (int i = 0; i < graph.length; i++) {
            Iterator serieses = graph[i].getSeries();
            while (serieses.hasNext()) {
                ret.add((ChartSeries) serieses.next());
            }
        }

        return ret;
    }

    public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
        this.chartTitle = chartTitle;
        this.xAxisTitle = xAxisTitle;
        this.yAxisTitle = yAxisTitle;
        this.zAxisTitle = zAxisTitle;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getXAxisTitle() {
        return xAxisTitle;
    }

    public String getYAxisTitle() {
        return yAxisTitle;
    }

    public String getZAxisTitle() {
        return zAxisTitle;
    }

    public void applyChartML(ChartFormat chartml, DocHeader docHdr) {
    }

}
