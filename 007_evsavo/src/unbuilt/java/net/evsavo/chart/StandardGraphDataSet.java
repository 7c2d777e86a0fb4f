package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Diagnostics;

import org.apache.log4j.Logger;

/**
 * Standard GraphDataSet if source is the standard ChartDataSet implementations.
 */

public class StandardGraphDataSet implements GraphDataSet {

    /**
     * Series.
     */
    private List seriesList;

    /**
     * "line", "column", "circle", etc.
     */
    private String graphBaseType;

    /**
     * "headerrow+column", "headercolumnonly", "headerrow+column+percent", graph type if column or column+effect.
     */
    private String graphSubtype;

    /**
     * "left", "right" or "none".
     */
    private String graphYAxSide;

    /**
     * Side of the x axis.
     */
    private String graphXAxSide;

    /**
     * The AXIDs for this graph.
     */
    private List<String> axIds;

    /**
     * The list of column names to use (e.g. X, Y, Z).
     */
    private static final String COLUMN_NAMES[] = new String[]{"X", "Y", "Z"};

    /**
     * The logger.
     */
    private static Logger logger = Logger.getLogger(StandardGraphDataSet.class);

    /**
     * Constructor for StandardGraphDataSet, adding series to the graph in the order specified.
     *
     * @param graphBaseType example "line", "column", "bubble".
     * @param graphSubType  example "headerrow+column", "headercolumnonly", "headerrow+column+percent", graph subType if column or column+effect.
     * @param graphYAxSide  the side of the y-axis: left, right or none.
     * @param graphXAxSide  the side of the x-axis.
     * @param seriesList    ArrayList of StandardChartSeries to add to the new GraphDataSet-- must be of type StandardChartSeries.
     * @param axIds         the AXIDs for this graph.
     */
    public StandardGraphDataSet(String graphBaseType, String graphSubType, String graphYAxSide, String graphXAxSide, List<StandardChartSeries> seriesList, List<String> axIds) {
        this.graphBaseType = graphBaseType;
        this.graphSubtype = graphSubType;
        this.graphYAxSide = graphYAxSide;
        this.graphXAxSide = graphXAxSide;
        this.axIds = axIds;

        // Only StandardChartSeries may be added.
        Iterator serIter = seriesList.iterator();
        // The generic type is not enforced at runtime for raw or unchecked lists, so each element
        // is tested. A null element fails and is rejected, and a null list throws here.
        while (serIter.hasNext())
            if (! (serIter.next() instanceof StandardChartSeries)) {
                final String EM = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                final RuntimeException ex = new RuntimeException(EM);
                logger.fatal(EM, ex);
                throw ex;
            }
        // Kept by reference, not copied, so series added to the caller's list later are not
        // checked.
        this.seriesList = seriesList;
    }

    /**
     * Returns an iterator for the series that comprise this graph.
     *
     * @return Iterator for the series that comprise this graph.
     */
    @Override
    public Iterator getSeries() {
        return seriesList.iterator();
    }

    /**
     * Returns the number of series that comprise this graph.
     *
     * @return Number of series that comprise this graph.
     */
    @Override
    public int getNumSeries() {
        Diagnostics.check();
        return seriesList.size();
    }

    /**
     * Returns the graph full type (e.g. "column:headerrow+column+category").
     *
     * @return The graph type. Never null.
     */
    @Override
    public String getGraphFullType() {
        // This is never null because string concatenation turns a null part into "null". For
        // example, "column" and "headerrow" give "column:headerrow".
        return graphBaseType + ":" + graphSubtype;
    }

    /**
     * Returns the graph base type (e.g. "bubble").
     *
     * @return The graph type.
     */
    @Override
    public String getGraphBaseType() {
        return graphBaseType;
    }

    /**
     * Return the sub type (ex. "headerrow" or "headerrow+headercolumn").
     *
     * @return The graph sub-type.
     */
    @Override
    public String getGraphSubtype() {
        return graphSubtype;
    }

    /**
     * Return the side of the graph that the y-axis is being fired off of.
     *
     * @return The side of the y axis.
     */
    @Override
    public String getGraphYAxSide() {
        return graphYAxSide;
    }

    /**
     * Return the side of the graph that the x-axis is being fired off of.
     *
     * @return The side of the x axis.
     */
    @Override
    public String getGraphXAxSide() {
        return graphXAxSide;
    }

    /**
     * Returns number of columns in this graph, taken from the first plot point of the first series.
     *
     * @return Number of columns in this graph.
     */
    @Override
    public int getNumColumns() {
        // Only the first point of the first series is consulted, so every other series is taken to
        // have the same width.
        if (seriesList.size() < 1)
            return 0;

        StandardChartSeries series = (StandardChartSeries) seriesList.get(0);
        ChartPlotPoint[] plotPoints = series.getPlotPoints();
        if (plotPoints == null || plotPoints.length < 1)
            return 0;

        // For example, a first point with 2 columns gives 3: the series column, then the point's
        // two.
        return plotPoints[0].getColumnCount() + 1; // plus the series column
    }

    /**
     * This assumes all series return the same values for getColumnType(col).
     *
     * @return ColumnMetaData[]
     */
    @Override
    public ColumnMetaData[] getColumnMetaData() {
        int numCols = getNumColumns();
        ColumnMetaData arrColumnMetaData[] = new ColumnMetaData[numCols];

        // A zero count returns an empty array, never null. Once numCols is at least 1, the first
        // series holds a point, so its getColumnType always has an element to read.
        if (numCols < 1)
            return arrColumnMetaData;

        // add series column
        arrColumnMetaData[0] = new ColumnMetaData(2, "series");

        // add rest of columns
        for (int ind = 1; ind < numCols; ind++) {
            // Go to the first series.
            StandardChartSeries ser = (StandardChartSeries) seriesList.get(0);
            // Metadata column ind maps to point column ind - 1, because column 0 is the series
            // column.
            int type = ser.getColumnType(ind - 1);

            String name;
            // Columns 1 to 3 are named X, Y and Z, and later ones by their point column. For
            // example, 5 columns give series, X, Y, Z, "data 3".
            if (ind < 4)
                name = COLUMN_NAMES[ind - 1];
            else
                name = "data " + (ind - 1);

            arrColumnMetaData[ind] = new ColumnMetaData(type, name);
        }

        return arrColumnMetaData;
    }

    /**
     * Release any resources associated with this.
     */
    @Override
    public void close() {
    }

    /**
     * The date range is not computed for this graph.
     *
     * @return always null.
     */
    @Override
    public String getDateRange() {
        return null;
    }

    /**
     * Returns the list passed to the constructor, not a copy.
     */
    public List<String> getAxIds() {
        return axIds;
    }
}
