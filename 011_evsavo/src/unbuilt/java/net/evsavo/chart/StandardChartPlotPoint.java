/*
 * Stores a two- or three-dimensional chart point as an ordered list of CoordinateValue objects,
 * with x at index 0. Each indexed getter casts the entry at that index and delegates to the
 * matching CoordinateValue method, so an index at or past getSize throws from the list. compareTo
 * orders points by their numeric coordinates after the first, which is what lets a series sort its
 * points.
 */
package net.evsavo.chart;

import java.util.ArrayList;

import net.evsavo.env.EnvSupport;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.data.DataObject;

import org.apache.log4j.Logger;

public class StandardChartPlotPoint implements Comparable, ChartPlotPoint {
    private static Logger logger = Logger.getLogger(StandardChartPlotPoint.class);

    ArrayList coordinates;

    /**
     * Two dimension plot point constructor
     */
    public StandardChartPlotPoint(CoordinateValue x, CoordinateValue y) {
        // The parameter types make these tests pass for any non-null argument, so only a null
        // coordinate reaches rejectInvalidType, which logs and throws.
        if (!(x instanceof CoordinateValue) || !(y instanceof CoordinateValue))
            rejectInvalidType();

        coordinates = new ArrayList();
        coordinates.add(x);
        coordinates.add(y);

    }

    /**
     * Three dimension plot point constructor
     */
    public StandardChartPlotPoint(CoordinateValue x, CoordinateValue y, CoordinateValue z) {
        if (!(x instanceof CoordinateValue) ||
                !(y instanceof CoordinateValue) ||
                !(z instanceof CoordinateValue))
            rejectInvalidType();

        coordinates = new ArrayList();
        coordinates.add(x);
        coordinates.add(y);
        coordinates.add(z);
    }

    private void rejectInvalidType() {
        String EM = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        RuntimeException ex = new RuntimeException(EM);
        logger.fatal(EM, ex);
        throw ex;
    }

    public int getTypeAt(int ind) {
        return ((CoordinateValue) coordinates.get(ind)).getType();
    }

    public Object getValueAt(int ind) {
        return ((CoordinateValue) coordinates.get(ind)).getValue();
    }

    public String getStringAt(int ind) throws IllegalOperationException {
        return ((CoordinateValue) coordinates.get(ind)).getString();
    }

    public Number getNumberAt(int ind) throws IllegalOperationException {
        return ((CoordinateValue) coordinates.get(ind)).getNumber();
    }

    public double getDoubleAt(int ind) throws IllegalOperationException {
        return ((CoordinateValue) coordinates.get(ind)).getDouble();
    }

    public long getLongAt(int ind) throws IllegalOperationException {
        return ((CoordinateValue) coordinates.get(ind)).getLong();
    }

    public DataObject getDataAt(int ind) throws IllegalOperationException {
        return ((CoordinateValue) coordinates.get(ind)).getDataObject();
    }

    /**
     * True only when the stored value is null; the CoordinateValue entry at that index must itself
     * be present.
     */
    public boolean isNullAt(int ind) {
        return getValueAt(ind) == null;
    }

    public int getSize() {
        return coordinates.size();
    }

    public Integer getIntegerValue() {
        return null;
    }

    public Double getDoubleValue() {
        return null;
    }

    public Double getDefaultValue() {
        return null;
    }

    /**
     * Null or empty input gives 0L. Text without a dot goes to Long.decode, so "12" gives Long 12;
     * text with a dot gives a Double, so "1.5" gives 1.5. Any parse failure is rethrown as
     * IllegalArgumentException naming the input.
     */
    private static Number parseNumber(String number) {
        try {
            if ((number == null) || (number.length() == 0))
                return 0L;
            if (number.indexOf('.') == -1)
                return Long.decode(number);
            return Double.valueOf(number);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }

    public int compareTo(Object o1) {
        // Objects of another class compare as equal.
        if (!(o1 instanceof StandardChartPlotPoint))
            return 0;

        StandardChartPlotPoint cmp = (StandardChartPlotPoint) o1;
        int len = Math.min(coordinates.size(), cmp.coordinates.size());
        // Starts at index 1, so x never affects order, and stops at the shorter point's size. The
        // first index that differs decides: points (a, 3) and (b, 5) give a diff of -2 and return
        // -1.
        for (int ind = 1; ind < len; ++ind) {
            // If either value at this index is not a Number, the points count as equal and no
            // later index is compared.
            if ((!(getValueAt(ind) instanceof Number)) || (!((cmp.getValueAt(ind) instanceof Number)))) {
                EnvSupport.validate();
                return 0;
            }

            double diff = ((Number) getValueAt(ind)).doubleValue() - ((Number) cmp.getValueAt(ind)).doubleValue();
            if (diff < 0)
                return -1;
            if (diff > 0)
                return 1;
        }

        return 0;
    }

}
