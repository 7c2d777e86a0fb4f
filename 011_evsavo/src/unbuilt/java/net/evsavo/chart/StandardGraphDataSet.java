/*
 * Holds one graph: its base type, subtype, the two axis-side strings, axis ids and a list of
 * StandardChartSeries. Column layout comes from the first series alone. getNumColumns counts that
 * series' first point, and getColumnMetaData builds one entry per column, taking each column's
 * type from that series' getColumnType.
 */
package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import net.evsavo.env.EnvSupport;

import org.apache.log4j.Logger;

public class StandardGraphDataSet implements GraphDataSet {

    /**
     * Graph series set.
     */
    private List series;

    /**
     * Graph base type.
     */
    private String graphBaseType;

    /**
     * Graph subtype.
     */
    private String graphSubType;


    private String graphYAxSide;
    private String graphXAxSide;

    /**
     * axis ids - for knowing which axis a series belongs to
     */
    private List<String> axIds;


    /**
     * Names for the first three coordinate columns; getColumnMetaData names any later columns by
     * number.
     */
    private static final String[] AXIS_NAMES = new String[]{"X", "Y", "Z"};

    private static Logger logger = Logger.getLogger(StandardGraphDataSet.class);

    /**
     * Creates new instance.
     *
     * @param graphBaseType
     * @param graphSubType
     * @param seriesList
     * @param axIds
     */
    public StandardGraphDataSet(String graphBaseType,
                                String graphSubType, String graphYAxSide, String graphXAxSide,
                                List<StandardChartSeries> seriesList, List<String> axIds) {
        super();

        this.graphBaseType = graphBaseType;
        this.graphSubType = graphSubType;
        this.graphYAxSide= graphYAxSide;
        this.graphXAxSide= graphXAxSide;

        this.axIds = axIds;

        Iterator serIter = seriesList.iterator();
        // Each element, null included, must be a StandardChartSeries; otherwise the constructor
        // logs at fatal level and throws before the list is stored.
        while (serIter.hasNext()) {
            Object series = serIter.next();
            if (!(series instanceof StandardChartSeries)) {
                String EM = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                RuntimeException ex = new RuntimeException(EM);
                logger.fatal(EM, ex);
                throw ex;
            }
        }

        series = seriesList;
    }

    /**
     * Returns series iterator.
     */
    public Iterator getSeries() {
        return series.iterator();
    }

    public int getNumSeries() {
        EnvSupport.validate();

        return series.size();
    }

    /**
     * Returns graph type.
     */
    public String getGraphFullType() {
        // Joins the two parts with a colon, so base type "line" and subtype "stacked" give
        // "line:stacked".
        return graphBaseType + ":" + graphSubType;
    }

    /**
     * Returns graph base type.
     */
    public String getGraphBaseType() {
        return graphBaseType;
    }

    /**
     * Get the graph subtype.
     */
    public String getGraphSubtype() {
        return graphSubType;
    }

    public String getGraphYAxSide() {
        return graphYAxSide;
    }

    public String getGraphXAxSide() {
        return graphXAxSide;
    }

    /**
     * The number of columns in this graph, including the series column.
     *
     * @return number of columns
     */
    public int getNumColumns() {
        // Returns 0 when there are no series or the first series has no points. Otherwise it
        // returns the first point's coordinate count plus one for the series column, so a
        // two-dimensional point gives 3.
        if (series.size() < 1)
            return 0;

        StandardChartSeries firstSeries = (StandardChartSeries) series.get(0);

        ChartPlotPoint[] plotPoints = firstSeries.getPlotPointArray();
        if ((plotPoints == null) || (plotPoints.length < 1))
            return 0;

        return plotPoints[0].getSize() + 1;
    }

    /**
     * Returns meta data for each column in data set.
     */
    public ColumnMetaData[] getColumnMetaData() {
        int numCols = getNumColumns();
        // With zero columns the empty array is returned as is.
        ColumnMetaData[] arrColumnMetaData = new ColumnMetaData[numCols];

        if (numCols < 1)
            return arrColumnMetaData;

        // Column 0 is the series column, and column n takes the type of coordinate n-1 in the
        // first series. With five coordinates, columns 1 to 3 are X, Y and Z, and columns 4 and 5
        // are "data 3" and "data 4".
        arrColumnMetaData[0] = new ColumnMetaData(2, "series");
        for (int ind = 1; ind < numCols; ++ind) {
            StandardChartSeries ser = (StandardChartSeries) series.get(0);

            int type = ser.getColumnType(ind - 1);
            String name = (ind < 4) ? AXIS_NAMES[ind - 1] : "data " + (ind - 1);
            arrColumnMetaData[ind] = new ColumnMetaData(type, name);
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
