package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.env.Checks;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/** A single point or bar on a chart.
 * <p/>
 * Internal use only.
 */
public class ChartPlotPoint2 implements Comparable, ChartPlotPoint {
    private static Logger logger = Logger.getLogger(ChartPlotPoint2.class);
    /**
     * Holds x, y and optionally z in that order; the ind argument of the getters indexes this
     * list.
     */
    ArrayList coordinates;

    public ChartPlotPoint2(CoordinateValue x, CoordinateValue y) {
        // Given the parameter types, these tests fail only for a null argument, so a null
        // coordinate is rejected.
        if (!(x instanceof CoordinateValue) || !(y instanceof CoordinateValue)) {
            failInvalidCoordinates();
        }
        coordinates = new ArrayList();
        coordinates.add(x);
        coordinates.add(y);
    }

    public ChartPlotPoint2(CoordinateValue x, CoordinateValue y, CoordinateValue z) {
        if (!(x instanceof CoordinateValue) || !(y instanceof CoordinateValue) || !(z instanceof CoordinateValue)) {
            failInvalidCoordinates();
        }
        coordinates = new ArrayList();
        coordinates.add(x);
        coordinates.add(y);
        coordinates.add(z);
    }

    private void failInvalidCoordinates() {
        final String message = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        final RuntimeException ex = new RuntimeException(message);
        logger.fatal(message, ex);
        throw ex;
    }

    /** The type of data of the given coordinate.
     *
     * @return The type of data for this plot point.
     */
    @Override
    public int getType(int ind) {
        // An ind at or past getCoordinateCount throws IndexOutOfBoundsException.
        return ((CoordinateValue)coordinates.get(ind)).getType();
    }

    /** The data for this plot point. */
    @Override
    public Object getValue(int ind) {
        return ((CoordinateValue)coordinates.get(ind)).getValue();
    }

    /** The data for this graph as the string as (if it is a string type). */
    @Override
    public String getString(int ind) throws IllegalOperationException {
        return ((CoordinateValue)coordinates.get(ind)).getString();
    }

    /** The data for this plot point as a number (if it is a number type). */
    @Override
    public Number getNumber(int ind) throws IllegalOperationException {
        return ((CoordinateValue)coordinates.get(ind)).getNumber();
    }

    /** The data for this plot point as a double (if it is a number type). */
    @Override
    public double getDouble(int ind) throws IllegalOperationException {
        return ((CoordinateValue)coordinates.get(ind)).getDouble();
    }

    /** The data for this plot point as a long (if it is a number type). */
    @Override
    public long getLong(int ind) throws IllegalOperationException {
        return ((CoordinateValue)coordinates.get(ind)).getLong();
    }

    /** The data for this plot point as a date (if it is a date type). */
    @Override
    public java.util.Date getDate(int ind) throws IllegalOperationException {
        return ((CoordinateValue)coordinates.get(ind)).getDate();
    }

    /** A blank means don't draw the point.
     * @return true if the value is blank (no value).
     */
    @Override
    public boolean isBlank(int ind) {
        // A point whose value is null is treated as blank and is not drawn.
        return getValue(ind) == null;
    }


    @Override
    public int getCoordinateCount() {
        return coordinates.size();
    }

    @Override
    public Integer getExtraIndex() {
        // This class never carries extra values, so all three getters return null.
        return null;
    }

    @Override
    public Double getExtraValue() {
        return null;
    }

    @Override
    public Double getSecondExtraValue() {
        return null;
    }

    private static Number parseNumber(final String number) {
        try {
            if ((number == null) || (number.length() == 0))
                return 0L;
            else if (number.indexOf('.') == -1)
                return Long.decode(number);
            else
                return Double.valueOf(number);
        } catch (final Exception ex) {
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }

    /* Compares the coordinates after the first one, in order. */
    @Override
    public int compareTo(final Object o) {
        // Any object that is not a ChartPlotPoint2 compares as equal.
        if (!(o instanceof ChartPlotPoint2))
            return 0;
        ChartPlotPoint2 cmp = (ChartPlotPoint2) o;

        // Coordinate 0 is skipped, and only the coordinates both points have are compared.
        int len = Math.min(coordinates.size(), cmp.coordinates.size());
        for (int ind=1; ind<len; ind++) {
            if (!(getValue(ind) instanceof Number) || !(cmp.getValue(ind) instanceof Number)) {
                Checks.trap();
                return 0;
            }

            // Only the sign of the difference is used. A NaN difference is neither below nor above
            // zero, so comparison moves on to the next coordinate.
            final double diff = (((Number) getValue(ind)).doubleValue() - ((Number) cmp.getValue(ind)).doubleValue());
            if (diff < 0)
                return -1;
            else if (diff > 0)
                return 1;
        }

        return 0;
    }

}
