/*
 * Holds one chart coordinate as a type code plus a raw value, and converts that value to a string,
 * number or date on request; getDouble and getLong both go through getNumber.
 */
package net.evsavo.chart.datasource.standard;

import net.evsavo.chart.datasource.IChartCoordinateValue;
import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.DateTimeValue;

public class CoordinateValue implements IChartCoordinateValue {

    int type;
    Object value;

    public CoordinateValue(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return value;
    }

    public String getString() throws IllegalOperationException {
        return value.toString();
    }

    /**
     * Number values are returned as they are; null or an empty string gives 0.0, and any other
     * value is parsed as a String, so "2.5" yields 2.5.
     */
    public Number getNumber() throws IllegalOperationException {
        if (value instanceof Number)
            return (Number)value;

        if ((value == null) || (((String)value).isEmpty()))
            return 0.0;

        return Double.valueOf((String)value);
    }

    public double getDouble() throws IllegalOperationException {
        return getNumber().doubleValue();
    }

    public long getLong() throws IllegalOperationException {
        return getNumber().longValue();
    }

    public DateTimeValue getDate() throws IllegalOperationException {
        return (DateTimeValue)value;
    }
}
