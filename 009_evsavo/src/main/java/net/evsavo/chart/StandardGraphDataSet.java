package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * an object to generically allow access to the data (or potential data) for each graph in a chart.
 * <p/>
 * It provides the graph object and meta data.
 * <p/>
 */
public class StandardGraphDataSet implements GraphDataSet {
    // the list of series in this graph
    private List series = null;

    private String graphBaseType;

    private String graphSubtype;

    private String yAxisSide;

    private String xAxisSide;

    /**
     * names of series.
     */
    private String[] columnNames;

    /**
     * Used for the first three data columns; columnNames has no effect on getColumnMetaData.
     */
    private static final String[] DEFAULT_COLUMN_NAMES = {"X", "Y", "Z"};

    /**
     * Construct an object representing the graph.
     *
     * @param graphBaseType a string for the general type of graph
     * @param graphSubtype  a string for the more specific type of graph.
     * @param yAxisSide     a string for the side the Y (left vs right) axis is on - if this is even possible.
     * @param xAxisSide     a string for the side the X (top vs bottom) axis is on - if this is even possible.
     * @param series        the series - one for each range of data points
     * @param columnNames   the names of the data set columns (may be null)
     */
    public StandardGraphDataSet(String graphBaseType, String graphSubtype, String yAxisSide, String xAxisSide, List series, String[] columnNames) {
        this.graphBaseType = graphBaseType;
        this.graphSubtype = graphSubtype;
        this.yAxisSide = yAxisSide;
        this.xAxisSide = xAxisSide;
        // Read only by getColumnNames.
        this.columnNames = columnNames;

        // A null list throws NullPointerException; one wrong entry fails construction after a
        // fatal log entry.
        for (Object ser : series)
            if (!(ser instanceof StandardChartSeries)) {
                String err = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                RuntimeException re = new RuntimeException(err);
                logger.fatal(err, re);
                throw re;
            }
        // The caller's list is kept, not copied, so later changes show in getSeries.
        this.series = series;
    }

    /**
     * Get the series, one for each collection of data points.
     *
     * @return enumeration of series consisting of x,y,z, z1, .. zn records
     * @see net.evsavo.chart.GraphDataSet#getSeries()
     */
    @Override
    public Iterator getSeries() {
        return series.iterator();
    }

    /**
     * Get the type of graph (unique string).
     *
     * @return Graph full type (baseType:subtype) .
     * @see net.evsavo.chart.GraphDataSet#getGraphFullType()
     */
    @Override
    public String getGraphFullType() {
        // E.g. "bar" and "stacked" give "bar:stacked"; a null part appears as "null".
        return graphBaseType + ":" + graphSubtype;
    }

    /**
     * The general type of the graph.
     *
     * @return General graph type.
     * @see net.evsavo.chart.GraphDataSet#getGraphBaseType()
     */
    @Override
    public String getGraphBaseType() {
        return graphBaseType;
    }

    /**
     * This is the more specific subtype.
     *
     * @return Graph subtype.
     * @see net.evsavo.chart.GraphDataSet#getGraphSubtype()
     */
    @Override
    public String getGraphSubtype() {
        return graphSubtype;
    }

    /**
     * If the graph includes a left or right Y axis, this is the side it is on.
     *
     * @return String representing the location of the axis.
     * @see net.evsavo.chart.GraphDataSet#getGraphYAxSide()
     */
    @Override
    public String getGraphYAxSide() {
        return yAxisSide;
    }

    /**
     * If the graph includes a top or bottom X-axis, this is the side it is on.
     *
     * @return An String that represents a location on the chart.
     * @see net.evsavo.chart.GraphDataSet#getGraphXAxSide()
     */
    @Override
    public String getGraphXAxSide() {
        return xAxisSide;
    }

    /**
     * Get the number of columns in each record: the series name plus the values of a point.
     *
     * @return number of columns.
     * @see net.evsavo.chart.GraphDataSet#getNumColumns()
     */
    @Override
    public int getNumColumns() {
        // Only the first point of the first series sets the count, e.g. a point with three
        // coordinates gives 4. Other series are not checked.
        if (series.size() < 1) {
            return 0;
        } else {
            // The cast holds because the constructor accepts only StandardChartSeries.
            DataSeries[] series0points = ((StandardChartSeries)series.get(0)).getPlotPoints();
            if (series0points == null || series0points.length < 1)
                return 0;

            //+1 is for series name
            return series0points[0].getCount() + 1;
        }
    }

    /**
     * Get a description of each column. This describes the composition of each record.
     *
     * @return array of columns available for this
     * @see net.evsavo.chart.GraphDataSet#getColumnMetaData()
     * @see ColumnMeta
     */
    @Override
    public ColumnMeta[] getColumnMetaData() {
        // Needs at least one series with one point. With zero columns the array is empty.
        int numColumns = getNumColumns();
        ColumnMeta[] columns = new ColumnMeta[numColumns];
        if (numColumns < 1)
            return columns;

        //the series name
        columns[0] = new ColumnMeta(2, "series");

        for (int dCnt = 1; dCnt < numColumns; dCnt++) {
            //column 0 is the series name
            int type = ((StandardChartSeries)series.get(0)).getPointCount(dCnt - 1);

            // Data columns 1 to 3 are named X, Y and Z. From column 4 on, the name is "data " plus
            // dCnt - 1, so column 4 is "data 3".
            String name = dCnt < 4 ? DEFAULT_COLUMN_NAMES[dCnt - 1] : "data " + (dCnt - 1);
            columns[dCnt] = new ColumnMeta(type, name);
        }
        return columns;
    }

    /**
     * Close the dataset. This is called when the data source is no longer needed.
     *
     * @see net.evsavo.chart.GraphDataSet#close()
     */
    @Override
    public void close() {
    }

    /**
     * Always null here.
     *
     * @return null.
     * @see net.evsavo.chart.GraphDataSet#getDateRange()
     */
    @Override
    public String getDateRange() {
        return null;
    }

    /**
     * names of series.
     *
     * @return column names
     */
    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Declared last but static, so it is initialized before any constructor runs and can log
     * there.
     */
    private static Logger logger = Logger.getLogger(StandardGraphDataSet.class);
}
