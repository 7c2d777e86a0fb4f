/*
 * Bundles the chart type strings, axis sides, axis ids and a list of series for the chart code to
 * read. The constructor rejects any series that is not a ChartSeries, which lets getNumColumns and
 * getColumnMetaData cast freely. Column count and column metadata come only from the first series:
 * its first point fixes how many columns there are, and its points supply each column's type.
 */
package net.evsavo.chart.datasource.standard;

import java.util.Iterator;
import java.util.List;

import net.evsavo.chart.IChartSeries;
import net.evsavo.chart.ColumnMeta;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.chart.datasource.IGraphDataSet;
import org.apache.log4j.Logger;

/**
 * The data to be graphed: a list of StandardChartSeries plus the type of graph. Only the first series is used to get
 * the number of columns, the column names and the variable types.
 */
public class GraphDataSet implements IGraphDataSet {

    private List<IChartSeries> series;
    private String graphBaseType;
    private String graphSubtype;
    private String graphYAxSide;
    private String graphXAxSide;
    private List<String> axIds;
    private static final String[] COLUMN_NAMES = {"X", "Y", "Z",};
    private static Logger logger = Logger.getLogger(GraphDataSet.class);


    /**
     * Initialize the graph data.
     */
    public GraphDataSet(String graphBaseType,
            String graphSubType,
            String graphYAxSide,
            String graphXAxSide,
            List<IChartSeries> seriesList,
            List<String> axIds) {

        this.graphBaseType = graphBaseType;
        this.graphSubtype = graphSubType;
        this.graphYAxSide = graphYAxSide;
        this.graphXAxSide = graphXAxSide;
        this.axIds = axIds;

        // Each element must be a ChartSeries; the first one that is not is logged and a
        // RuntimeException is thrown, though the other fields are already set by then.
        Iterator serIter = seriesList.iterator();
        while (serIter.hasNext()) {
            if (!(serIter.next() instanceof ChartSeries)) {
                String EM = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                RuntimeException ex = new RuntimeException(EM);
                logger.error(EM, ex);
                throw ex;
            }
        }

        this.series = seriesList;
    }


    public List<IChartSeries> getSeries() {
        return series;
    }


    public int getNumSeries() {
        return series.size();
    }


    /**
     * Joins the two parts with a colon, so "bar" and "stacked" give "bar:stacked"; a null part
     * shows as "null".
     */
    public String getGraphFullType() {
        return graphBaseType + ":" + graphSubtype;
    }


    public String getGraphBaseType() {
        return graphBaseType;
    }


    public String getGraphSubtype() {
        return graphSubtype;
    }


    public String getGraphYAxSide() {
        return graphYAxSide;
    }

    public String getGraphXAxSide() {
        return graphXAxSide;
    }

    public int getNumColumns() {
        if (series.size() < 1)
            return 0;
        ChartSeries series = (ChartSeries)this.series.get(0);
        IChartPlotPoint[] plotPoints = series.getPlotPoints();
        if (plotPoints == null || plotPoints.length < 1)
            return 0;
        // One extra column is counted ahead of the point values for the series itself, so a point
        // with X and Y gives 3; no series or no points gives 0.
        return plotPoints[0].getLength() + 1;
    }


    public ColumnMeta[] getColumnMetaData() {
        int numCols = getNumColumns();
        ColumnMeta[] arrColumnMetaData = new ColumnMeta[numCols];

        if (numCols < 1)
            return arrColumnMetaData;

        arrColumnMetaData[0] = new ColumnMeta(2, "series");
        // The first column selects the series, so the column name index is one less
        // than the column index.
        for (int ind = 1; ind < numCols; ind++) {
            ChartSeries ser = (ChartSeries)series.get(0);
            // getColType scans the first series' points in order and takes the first type that is
            // not -1.
            int type = ser.getColType(ind - 1);
            // Names run X, Y, Z for columns 1 to 3, then "data 3", "data 4" and so on; with 5
            // columns the names are series, X, Y, Z, data 3.
            String name = ind < 1 + COLUMN_NAMES.length ? COLUMN_NAMES[ind - 1] : "data " + (ind - 1);
            arrColumnMetaData[ind] = new ColumnMeta(type, name);
        }
        return arrColumnMetaData;
    }

    public void close() {
    }
    
    public String getDateRange() {
        return null;
    }

    public List<String> getAxIds() {
        return axIds;
    }

}
