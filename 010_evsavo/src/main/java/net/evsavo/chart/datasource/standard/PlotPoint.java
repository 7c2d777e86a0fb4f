/*
 * Stores a chart point as an ordered list of two or three coordinate values, X then Y then
 * optionally Z, and answers each typed getter by delegating to the coordinate at the given index.
 * Index 0 is X, so an index past the stored count fails with the list's IndexOutOfBoundsException.
 * Points are ordered by their values after X, which ChartSeries.sortPlotPoints relies on through
 * Collections.sort.
 */
package net.evsavo.chart.datasource.standard;

import java.util.ArrayList;

import net.evsavo.chart.datasource.IChartCoordinateValue;
import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.env.Checks;
import org.apache.log4j.Logger;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * The StandardChartPlotPoint is a data point for the graph. It can be as simple as just an X and a Y, then fancier
 * things (such as Z) can be passed in for different plot types.
 */
public class PlotPoint implements Comparable, IChartPlotPoint {

    private static Logger logger = Logger.getLogger(PlotPoint.class);
    ArrayList<IChartCoordinateValue> values;

    /**
     * Constructor.
     */
    public PlotPoint(IChartCoordinateValue x, IChartCoordinateValue y) {
        // The instanceof test is false for null, so a missing X or Y also ends in fail().
        if (!(x instanceof IChartCoordinateValue) || !(y instanceof IChartCoordinateValue))
            fail();

        values = new ArrayList<IChartCoordinateValue>();
        values.add(x);
        values.add(y);
    }


    /**
     * Constructor.
     */
    public PlotPoint(IChartCoordinateValue x, IChartCoordinateValue y, IChartCoordinateValue z) {
        if (!(x instanceof IChartCoordinateValue)
                || !(y instanceof IChartCoordinateValue)
                || !(z instanceof IChartCoordinateValue))
            fail();

        values = new ArrayList<IChartCoordinateValue>();
        values.add(x);
        values.add(y);
        values.add(z);
    }


    /**
     * Logs the message with the exception and then throws it, so the constructor never finishes
     * with a bad coordinate.
     */
    private void fail() {
        String EM = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        RuntimeException ex = new RuntimeException(EM);
        logger.error(EM, ex);
        throw ex;
    }


    public int getType(int ind) {
        return values.get(ind).getType();
    }


    public Object getObject(int ind) {
        return values.get(ind).getObject();
    }


    public String getString(int ind) throws IllegalOperationException {
        return values.get(ind).getString();
    }


    public Number getNumber(int ind) throws IllegalOperationException {
        return values.get(ind).getNumber();
    }


    public double getDouble(int ind) throws IllegalOperationException {
        return values.get(ind).getDouble();
    }


    public long getLong(int ind) throws IllegalOperationException {
        return values.get(ind).getLong();
    }


    public DateTimeValue getDate(int ind) throws IllegalOperationException {
        return values.get(ind).getDate();
    }


    /**
     * True when the coordinate's raw value is null; a coordinate holding 0 is not null.
     */
    public boolean isNull(int ind) {
        return getObject(ind) == null;
    }


    public int getLength() {
        return values.size();
    }


    public Integer getColor() {
        return null;
    }

    public Double getErrUp() {
        return null;
    }

    public Double getErrDown() {
        return null;
    }

    private static Number parseNumber(String number) {
        try {
            if (number == null || number.length() == 0)
                return 0L;

            if (number.indexOf('.') == -1)
                return Long.decode(number);

            return Double.valueOf(number);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Could not convert " + number + " to a number", ex);
        }
    }

    /**
     * Compare this to another point. The first value is not compared, the other values in the point are compared in
     * order until either they are different, or they run out (a shorter point means they are equal).
     */
    public int compareTo(Object o) {
        // Anything that is not a PlotPoint compares as equal.
        if (!(o instanceof PlotPoint))
            return 0;

        PlotPoint cmp = (PlotPoint)o;
        // Only the indexes both points have are compared, so a two-value point and a three-value
        // point with the same Y are equal.
        int len = Math.min(values.size(), cmp.values.size());

        for (int ind = 1; ind < len; ind++) {
            // Both values must be Numbers; otherwise Checks.fail is called and, if it returns, the
            // points count as equal.
            if (!(getObject(ind) instanceof Number) || !(cmp.getObject(ind) instanceof Number)) {
                Checks.fail();
                return 0;
            }

            // Ordering follows the sign of the double difference: for Y values 2 and 7 the diff is
            // -5, so this point sorts first; equal Y moves on to Z.
            double diff = ((Number)getObject(ind)).doubleValue() - ((Number)cmp.getObject(ind)).doubleValue();
            if (diff < 0)
                return -1;

            if (diff > 0)
                return 1;
        }

        return 0;
    }
}
