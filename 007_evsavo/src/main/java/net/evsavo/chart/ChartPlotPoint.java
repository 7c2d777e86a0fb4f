/*
 * Gives read access to one point of a chart series. Each coordinate is read by index, either as a
 * raw object or through a getter that converts it to a string, number, double, long or date. The
 * converting getters declare IllegalOperationException, so callers must handle it or pass it on.
 * The optional extras, which are colour index and error bars, return null when they are absent.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * One point of a chart series: its coordinates (x, y and for bubbles z), each read by index, and
 * the optional extras a data source may attach (color index, upper and lower error).
 */
public interface ChartPlotPoint {

    /** The type of the coordinate at ind. */
    int getType(int ind);

    /**
     * Returns the coordinate without any conversion.
     */
    Object getValue(int ind);

    String getString(int ind) throws IllegalOperationException;

    Number getNumber(int ind) throws IllegalOperationException;

    double getDouble(int ind) throws IllegalOperationException;

    long getLong(int ind) throws IllegalOperationException;

    Date getDate(int ind) throws IllegalOperationException;

    /** A blank point is not drawn. */
    boolean isBlank(int ind);

    /**
     * For example, 2 for an x and y point, or 3 when a bubble point adds z.
     */
    int getCoordinateCount();

    /** The color index of the point, or null. */
    Integer getExtraIndex();

    /** The upper error of the point, or null. */
    Double getExtraValue();

    /** The lower error of the point, or null. */
    Double getSecondExtraValue();
}
