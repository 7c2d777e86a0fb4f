/*
 * Wraps one chart value and an int type code. Each getter casts the stored object to the type it
 * asks for, so asking for the wrong type throws ClassCastException.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * Class to contain a chart value.
 *
 */
public class ChartValueImpl implements ChartValue2
{
    int type;
    /**
     * May be null; getObject and getString then return null and getDouble returns NaN, but getLong
     * throws NullPointerException on unboxing.
     */
    Object value;

    public ChartValueImpl(int type, Object value)
    {
        this.type = type;
        this.value = value;
    }

    public int getType()
    {
        return type;
    }

    public Object getObject()
    {
        return value;
    }

    public String getString()
        throws IllegalOperationException
    {
        return (String) value;
    }

    public Number getNumber()
        throws IllegalOperationException
    {
        return (Number) value;
    }

    /**
     * Unboxes; a null value gives Double.NaN.
     */
    public double getDouble()
        throws IllegalOperationException
    {
        return value == null ? Double.NaN : ((Number) value).doubleValue();
    }

    /**
     * Truncates fractions through Number.longValue, so a stored 2.9 gives 2.
     */
    public long getLong()
        throws IllegalOperationException
    {
        return ((Number) value).longValue();
    }

    public Date getDate()
        throws IllegalOperationException
    {
        return (Date) value;
    }
}
