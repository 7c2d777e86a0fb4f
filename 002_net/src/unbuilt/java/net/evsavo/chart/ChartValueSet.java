package net.evsavo.chart;

import java.util.Date;

/**
 * One data set.
 */
public interface ChartValueSet {

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as an Object.
     */
    Object getObject(int point);

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as a string.
     */
    String getString(int point);

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as a Number.
     */
    Number getNumber(int point);

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as a double.
     */
    double getDouble(int point);

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as a long.
     */
    long getLong(int point);

    /**
     * Get the data at the point.
     *
     * @param point the item in the set to get.
     * @return the data as a Date.
     */
    Date getDate(int point);

    /**
     * True if the data at the point is null, false otherwise.
     *
     * @param point the item in the set to check.
     * @return true if this data point is null.
     */
    boolean isNull(int point);

    /**
     * Return the number of items in the set.
     *
     * @return the number of items in the set.
     */
    int getLength();
}
