package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Title: StandardGraphDataSet<br>
 * Description: A GraphDataSet built from a list of StandardChartSeries.<br>
 */

public class StandardGraphDataSet
    implements GraphDataSet {

    /**
     * Holds the caller's list itself, not a copy. Every element is type-checked once, in the
     * constructor, and later reads cast to StandardChartSeries without checking again.
     */
    private List series;        /** this is a set of StandardChartSeries */
    private String baseType;
    private String subtype;
    private String yAxisSide;
    private String xAxisSide;

    /**
     * Names for data columns 1 to 3, indexed by col - 1. Any later column gets a generated name
     * instead.
     */
    private static final String[] columnNames = new String[]{"X", "Y", "Z"};

    private static Logger logger = Logger.getLogger(StandardGraphDataSet.class);

    /**
     * Create the data set.
     *
     * @param baseType the graph type.
     * @param subtype the graph subtype.
     * @param yAxisSide the side of the Y axis.
     * @param xAxisSide the side of the X axis.
     * @param series the list of series. ALL series MUST be StandardChartSeries.
     */
    public StandardGraphDataSet(final String baseType, final String subtype, final String yAxisSide,
                                final String xAxisSide, List series) {
        this.baseType = baseType;
        this.subtype = subtype;
        this.yAxisSide = yAxisSide;
        this.xAxisSide = xAxisSide;

        // Every element is checked before the list is kept, so a wrong type fails here rather than
        // at a later cast. A null element fails instanceof and is rejected too.
        Iterator iter = series.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (!(obj instanceof StandardChartSeries)) {
                String msg = "Only StandardChartSeries can be added to StandardGraphDataSet.";
                RuntimeException ex = new RuntimeException(msg);
                logger.fatal(msg, ex);
                throw ex;
            }
        }
        // Stored only after every element has passed the check.
        this.series = series;
    }

    /**
     * Returns an iterator over the elements in the series; it will be delivering ChartSeries objects in
     * no particular order.
     *
     * @return an Iterator.
     */
    public Iterator getSeries() {
        return series.iterator();
    }

    /**
     * Returns the graph type, based on the base type and subtype (including the colon).
     *
     * @return the graph type/subtype as a string.
     */
    public String getGraphFullType() {
        // Plain string concatenation, so a null subtype gives "base:null".
        return baseType + ":" + subtype;
    }

    /**
     * Returns the graph type.
     *
     * @return the graph type as a string.
     */
    public String getGraphBaseType() {
        return baseType;
    }

    /**
     * Returns the graph subtype.
     *
     * @return the graph subtype as a string.
     */
    public String getGraphSubtype() {
        return subtype;
    }

    /**
     * Returns which side the Y axis is on; "left" or "right".
     *
     * @return the side as a string.
     */
    public String getGraphYAxSide() {
        return yAxisSide;
    }

    /**
     * Returns which side the X axis is on; "bottom" or "top".
     *
     * @return the side as a string.
     */
    public String getGraphXAxSide() {
        return xAxisSide;
    }

    /**
     * Number of columns in the dataset including the series identifier column (hopefully; otherwise the
     * caller cannot distinguish multiple series).
     *
     * @return the number of columns.
     */
    public int getNumColumns() {
        // Only the first series is looked at, so all series are taken to have the same point
        // width. Either an empty list or a first series with no points gives 0.
        if (series.size() < 1)
            return 0;
        StandardChartSeries ser = (StandardChartSeries) series.get(0);
        ChartValue[] ps = ser.getPlotPoints();
        if (ps == null || ps.length < 1)
            return 0;
        // add 1 for the uid that is always included
        return ps[0].getLength() + 1;
    }

    /**
     * The meta-data for all the columns. This will have the names and types for all columns. The first will
     * always be the text dataItem.
     *
     * @return an array of ColumnMetaData sizeof(getNumColumns()).
     */
    public ColumnMetaData[] getColumnMetaData() {
        // With no columns, an empty array is returned, not null.
        int numCols = getNumColumns();
        ColumnMetaData[] cols = new ColumnMetaData[numCols];
        if (numCols == 0)
            return cols;

        // first set always the series id.
        cols[0] = new ColumnMetaData(2, "series");
        // Column 0 is the series id, so data column col takes its type from index col - 1 of the
        // first series. For example, points of length 2 give three columns: series, X, Y.
        for (int col = 1; col < numCols; col++) {
            int coltype = ((StandardChartSeries) series.get(0)).getColType(col - 1);
            String name;
            // Columns 1 to 3 are named X, Y, Z. Column 4 on is named "data 3", "data 4", and so
            // on.
            if (col < 4)
                name = columnNames[col - 1];
            else
                name = "data " + (col - 1);
            cols[col] = new ColumnMetaData(coltype, name);
        }
        return cols;
    }

    /**
     * Closes the dataset; call to dump caches and temp files; attempts to use other methods after calling
     * close are undefined. Do NOT call any other methods if close() has been called.
     */
    public void close() {
    }

    /**
     * Return the range of dates for the data relative to it's X axis (or the x category axis). Format is
     * YYYYMMdd-YYYYMMdd. If time is included, you can append VHHmmss or AHHmmss (V=24 hour clock,
     * A=am/pm). Holes in the data (weekends, evening, night, etc.) are ignored.
     *
     * @return null; no date range is identified.
     */
    public String getDateRange() {
        return null;
    }
}
