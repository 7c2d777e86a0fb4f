/*
 * Pairs an int type code with an untyped value; the typed getters cast that value directly.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * Default implementation of DataValue: a chart coordinate.
 */
public class
StandardChartValue
implements DataValue
{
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
	getType()
	{
		return intValue;
	}
	
	@Override
	public Object
	getValue()
	{
		return value;
	}
	
	/**
	 * The typed getters throw ClassCastException when the value has another type. getDouble and
	 * getLong also throw NullPointerException on a null value, and none of them throws
	 * IllegalOperationException itself.
	 */
	@Override
	public String
	getString()
	    throws IllegalOperationException
	{
		return (String) value;
	}
	
	@Override
	public Number
	getNumber()
	    throws IllegalOperationException
	{
		return (Number) value;
	}
	
	@Override
	public double
	getDouble()
	    throws IllegalOperationException
	{
		return ((Number) value).doubleValue ();
	}
	
	@Override
	public long
	getLong()
	    throws IllegalOperationException
	{
		return ((Number) value).longValue ();
	}
	
	@Override
	public Date
	getDate()
	    throws IllegalOperationException
	{
		return (Date) value;
	}
}
