package net.evsavo.chart;

import java.util.Iterator;

/**
 * Title: GraphDataSet<br>
 * Description: A class that provides a set of series and related information for a single graph.<br>
 */

public interface GraphDataSet {

    /**
     * Returns an iterator over the elements in the series; it will be delivering ChartSeries objects in
     * no particular order.
     *
     * @return an Iterator.
     */
    Iterator getSeries();

    /**
     * Number of columns in the dataset including the series identifier column (hopefully; otherwise the
     * caller cannot distinguish multiple series).
     *
     * @return the number of columns.
     */
    int getNumColumns();

    /**
     * The meta-data for all the columns. This will have the names and types for all columns. The first will
     * always be the text dataItem.
     *
     * @return an array of ColumnMetaData sizeof(getNumColumns()).
     */
    ColumnMetaData[] getColumnMetaData();

    /**
     * Closes the dataset; call to dump caches and temp files; attempts to use other methods after calling
     * close are undefined.
     */
    void close();

    /**
     * Returns the graph type, based on the base type and subtype (including the colon).
     *
     * @return the graph type/subtype as a string.
     */
    String getGraphFullType();

    /**
     * Returns the graph type.
     *
     * @return the graph type as a string.
     */
    String getGraphBaseType();

    /**
     * Returns the graph subtype.
     *
     * @return the graph subtype as a string.
     */
    String getGraphSubtype();

    /**
     * Returns which side the Y axis is on; "left" or "right".
     *
     * @return the side as a string.
     */
    String getGraphYAxSide();

    /**
     * Returns which side the X axis is on; "bottom" or "top".
     *
     * @return the side as a string.
     */
    String getGraphXAxSide();

    /**
     * Return the range of dates for the data relative to it's X axis (or the x category axis). Format is
     * YYYYMMdd-YYYYMMdd. If time is included, you can append VHHmmss or AHHmmss (V=24 hour clock,
     * A=am/pm). Holes in the data (weekends, evening, night, etc.) are ignored.
     *
     * @return the date range; null if none is identified.
     */
    String getDateRange();
}
