/*
 * Stores one coordinate's type code and raw value and converts the value on request. Numbers are
 * returned as they are, strings are parsed, and dates are cast.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/** The value of one of the coordinates (could be x, y or z axis).
 */
public class ChartCoordinateValue implements ChartValue {
    int type;
    Object value;

    public ChartCoordinateValue(int type, Object value) { this.type = type; this.value = value; }

    @Override
    public int getType() { return type; }

    @Override
    public Object getValue() { return value; }

    /**
     * Throws NullPointerException when the value is null.
     */
    @Override
    public String getString() throws IllegalOperationException { return value.toString(); }

    @Override
    public Number getNumber() throws IllegalOperationException {
        // Number values are returned unchanged. A null or empty String gives 0. Any other String
        // is parsed as a Double, so "2.5" gives 2.5. A value that is neither a Number nor a String
        // throws ClassCastException.
        return (value instanceof Number) ? ((Number)value)
             : ((value == null || ((String)value).isEmpty()) ? 0
             : Double.valueOf((String)value));
    }

    @Override
    public double getDouble() throws IllegalOperationException {
        return getNumber().doubleValue();
    }

    @Override
    public long getLong() throws IllegalOperationException {
        return getNumber().longValue();
    }

    @Override
    public Date getDate() throws IllegalOperationException { return (Date)value; }

}
