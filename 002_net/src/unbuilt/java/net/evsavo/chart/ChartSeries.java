package net.evsavo.chart;

import java.util.Iterator;

/**
 * ChartSeries - One or more rows of data.
 */
public interface ChartSeries {

    /**
     * Show or hide this series.
     *
     * @param show true to show the series, false to hide it.
     */
    void setVisible(boolean show);

    /**
     * Return the rows of this series.
     *
     * @return an iterator over the rows.
     */
    Iterator getRows();

    /**
     * Return the number of rows in this series.
     *
     * @return number of rows in this series.
     */
    int getCount();

    /**
     * Return the titles of this series.
     *
     * @return the titles.
     */
    ChartColumn[] getTitles();
}
