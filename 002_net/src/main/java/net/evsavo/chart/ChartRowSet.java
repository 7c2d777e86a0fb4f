package net.evsavo.chart;

/**
 * ChartRowSet - One row of data (i.e. a series).
 */
public interface ChartRowSet {

    /**
     * Return the title for this row.
     *
     * @return the title for this row. This is the series label.
     */
    String getRowTitle();

    /**
     * Which of open, high, low, close or volume this row holds.
     *
     * @return the data this ChartRowSet represent: open, high, low, close, volume
     */
    String getOHLCV();

    /**
     * Return the data for this row.
     *
     * @return the data of this row.
     */
    ChartValueSet[] getData();

    /**
     * Add more data to this row.
     *
     * @param data       the data to add.
     * @param copyValues True to make a copy of values, false to use them as is.
     */
    void addData(ChartValueSet[] data, boolean copyValues);

    /**
     * Sort the data within this row.
     */
    void sortData();
}
