package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.data.DataObject;

/**
 * Coordinate value wrapper class.
 *  
 */

public class ChartCoordinateValue implements CoordinateValue {

    /**
     * Coordinate Value type.
     */
    int type;

    /**
     * Value object.
     */
    Object value;

    /**
     * Creates new instance.
     *
     * @param type
     * @param value
     */
    public ChartCoordinateValue(final int type,
            final Object value) {
        super();
        this.type = type;
        this.value = value;
    }

    /**
     * Returns type of value.
     *
     * @return type of value
     */
    public int getType() {
        return type;
    }

    /**
     * Returns value's Java object.
     *
     * @return Value's Java object
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns value as string.
     *
     * @return Value as string
     */
    public String getString()
            throws IllegalOperationException {
        return value.toString();
    }

    /**
     * Returns value as number.
     *
     * @return Value as number
     */
    public Number getNumber()
            throws IllegalOperationException {
        // A Number is returned as is. Anything else is read as a String. Null or empty text gives
        // 0.0 (a Double), and non-numeric text makes Double.valueOf throw NumberFormatException,
        // e.g. "1.5" -> 1.5.
        if (value instanceof Number)
            return (Number) value;
        if (value == null || ((String) value).isEmpty())
            return 0.0;
        return Double.valueOf((String) value);
    }

    /**
     * Returns value as double.
     *
     * @return Value as double
     */
    public double getDouble()
            throws IllegalOperationException {
        return getNumber().doubleValue();
    }

    /**
     * Returns value as long.
     *
     * @return Value as long
     */
    public long getLong()
            throws IllegalOperationException {
        // longValue truncates toward zero, so 2.9 -> 2 and -2.9 -> -2.
        return getNumber().longValue();
    }

    /**
     * Returns value as date.
     *
     * @return Value as date
     */
    public Date getDate()
            throws IllegalOperationException {
        return (Date) value;
    }

    public DataObject getDataObject()
            throws IllegalOperationException {
        return (DataObject) value;
    }

}
