package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * Default implementation of ChartCoordinate.
 */
public class
StandardChartValue
implements ChartCoordinate
{
	/**
	 * Kept apart from value, so getIntValue works whatever type the object has.
	 */
	int intValue;
	Object value;
	
	public
	StandardChartValue(int intValue, Object value)
	{
		this.intValue = intValue;
		this.value = value;
	}

	@Override
	public int
	getIntValue()
	{
		return intValue;
	}
	
	@Override
	public Object
	getObjectValue()
	{
		return value;
	}
	
	@Override
	public String
	getStringValue()
	    throws IllegalOperationException
	{
		// The typed getters cast the stored object directly. A value of another type fails with
		// ClassCastException.
		return (String) value;
	}
	
	@Override
	public Number
	getNumberValue()
	    throws IllegalOperationException
	{
		return (Number) value;
	}
	
	@Override
	public double
	getDoubleValue()
	    throws IllegalOperationException
	{
		return ((Number) value).doubleValue ();
	}
	
	@Override
	public Date
	getDateValue()
	    throws IllegalOperationException
	{
		return (Date) value;
	}
}
