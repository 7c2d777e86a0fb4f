package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * Simply wraps some {@link net.evsavo.chart.ChartCoordinateValue}s into a useful list.
 */
public class StandardChartPlotPoint implements ChartPlotPoint, Comparable {
	private static Logger logger = org.apache.log4j.Logger.getLogger(StandardChartPlotPoint.class);

	/** The list of {@link ChartCoordinateValue}'s - {@link #getType getType} and
	 {@link #getValue getValue} will return the coordinate'th element in this list. */
	ArrayList values;


	/**
	 * Create a chart plot point.
	 *
	 * @param x  The X (horizontal) coordinate of the point.
	 * @param y  The Y (vertical) coordinate of the point.
	 */
	public StandardChartPlotPoint(ChartCoordinateValue x, ChartCoordinateValue y) {

		// The parameters are already declared as ChartCoordinateValue, so this check only rejects
		// null.
		if ((!(x instanceof ChartCoordinateValue)) || (!(y instanceof ChartCoordinateValue)))
			fail();
		values = new ArrayList();
		values.add(x);
		values.add(y);
	}

	/**
	 * Create a chart plot point.
	 *
	 * @param x  The X (horizontal) coordinate of the point.
	 * @param y  The Y (vertical) coordinate of the point.
	 * @param z  The numeric value for the point.
	 */
	public StandardChartPlotPoint(ChartCoordinateValue x, ChartCoordinateValue y, ChartCoordinateValue z) {

		// As above, only a null x, y or z fails here.
		if ((!(x instanceof ChartCoordinateValue)) || (!(y instanceof ChartCoordinateValue)) || (!(z instanceof ChartCoordinateValue)))
			fail();
		values = new ArrayList();
		values.add(x);
		values.add(y);
		values.add(z);
	}


	/**
	 * Logs the error and throws a Runtime exception about not being able to do what what requested.
	 */
	private void fail() {
		// The exception is logged at fatal level and then thrown, so callers get the same object
		// that was logged.
		String str = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
		RuntimeException re = new RuntimeException(str);
		logger.fatal(str, re);
		throw re;
	}

	/** {@inheritDoc} */
	@Override
	public int getType(int coordinate) {
		// coordinate is a 0-based index into values: 0 is x, 1 is y and 2 is z. An index at or
		// past size() throws IndexOutOfBoundsException.
		return ((ChartCoordinateValue) values.get(coordinate)).getType();
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(int coordinate) {
		return ((ChartCoordinateValue) values.get(coordinate)).getValue();
	}

	/** {@inheritDoc} */
	@Override
	public String getString(int coordinate)
			throws IllegalOperationException {
		return ((ChartCoordinateValue) values.get(coordinate)).getString();
	}

	/** {@inheritDoc} */
	@Override
	public Number getNumber(int coordinate)
			throws IllegalOperationException {
		return ((ChartCoordinateValue) values.get(coordinate)).getNumber();
	}

	/** {@inheritDoc} */
	@Override
	public double getDouble(int coordinate)
			throws IllegalOperationException {
		return ((ChartCoordinateValue) values.get(coordinate)).getDouble();
	}

	/** {@inheritDoc} */
	@Override
	public Date getDate(int coordinate)
			throws IllegalOperationException {
		return ((ChartCoordinateValue) values.get(coordinate)).getDate();
	}

	/** {@inheritDoc} */
	@Override
	public int size() {
		return values.size();
	}

	/** {@inheritDoc} */
	@Override
	public Integer getIntValue() {
		// A plot point has no single int or double value, so these always return null.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Double getDoubleValue() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public Double getOptionalDouble() {
		return null;
	}


	/** {@inheritDoc} */
	@Override
	public int compareTo(Object obj) {
		// An object that is not a StandardChartPlotPoint compares as equal.
		if (!(obj instanceof StandardChartPlotPoint))
			return 0;
		StandardChartPlotPoint pp = (StandardChartPlotPoint) obj;
		int len = Math.min(values.size(), pp.values.size());
		// Index 0 is never compared. Only indexes from 1 up to the shorter list's size count, and
		// the first difference decides the sign.
		for (int ii = 1; ii < len; ii++) {
			// if they match for now
			if (!(getValue(ii) instanceof Number) || !(pp.getValue(ii) instanceof Number)) {
				DebugTrace.trace(); // we really don't know which is bigger
				return 0;
			}
			double diff = ((Number) getValue(ii)).doubleValue() - ((Number) pp.getValue(ii)).doubleValue();
			if (diff < 0.0)
				return -1;
			if (diff > 0.0)
				return 1;
		}
		return 0;
	}

}
