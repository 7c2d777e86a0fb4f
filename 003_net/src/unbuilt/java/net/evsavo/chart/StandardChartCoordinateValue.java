package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * A single coordinate value: the type and the object from the datasource.
 */
public class StandardChartCoordinateValue implements ChartCoordinateValue {
	/** The type of object in the datasource. */
	int type;
	/** The object from the datasource. */
	Object value;

	/**
	 * Create a chart coordinate value.
	 *
	 * @param type  The type of object in the datasource.
	 * @param value  The object from the datasource.
	 */
	public StandardChartCoordinateValue(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	public int getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue() {
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public String getString()
			throws IllegalOperationException {
		// These are plain casts, so a value of another type throws ClassCastException and a null
		// value is returned as null.
		return (String) value;
	}

	/** {@inheritDoc} */
	@Override
	public Number getNumber()
			throws IllegalOperationException {
		return (Number) value;
	}

	/** {@inheritDoc} */
	@Override
	public double getDouble()
			throws IllegalOperationException {
		// A null value throws NullPointerException here.
		return ((Number) value).doubleValue();
	}

	/** {@inheritDoc} */
	@Override
	public Date getDate()
			throws IllegalOperationException {
		return (Date) value;
	}

}
