package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * <p>Description: A basic data value such as a string, number or date. This may not be related to a normal
 * database so should be pretty generic.</p>
 */
public interface ChartValue2 {
    /**
     * Gets the actual type (double, string, date) of the item.
     *
     * @return one of the net.evsavo.metadata.DataColumnMetaData.TYPE_* values.
     */
    public int getType();

    /**
     * Returns the object value.
     *
     * @return the value of the column; null if the item is empty.
     */
    public Object getObject();

    /**
     * Returns the string value. If the type is anything but TYPE_STRING, this throws an exception.
     *
     * @return the value of the column; null if the item is empty
     * @throws IllegalOperationException if the type is not TYPE_STRING
     */
    public String getString() throws IllegalOperationException;

    /**
     * Returns the number value. If the type is anything but TYPE_DOUBLE, this throws an exception.
     *
     * @return the value of the column; null if the column is empty
     * @throws IllegalOperationException if the type is not numeric
     */
    public Number getNumber() throws IllegalOperationException;

    /**
     * Returns the date-time value.
     *
     * @return the value of the column; null if the column is empty
     * @throws IllegalOperationException if the type is not TYPE_DATETIME
     */
    public Date getDate() throws IllegalOperationException;

    /**
     * Returns the primitive double value. If the type is anything but TYPE_DOUBLE, this throws an exception.
     *
     * @return the value of the column; Double.NaN if the column is empty.
     * @throws IllegalOperationException if the type is not TYPE_DOUBLE
     */
    public double getDouble() throws IllegalOperationException;

    /**
     * Returns the primitive long value. If the type is anything but TYPE_LONG, this throws an exception.
     *
     * @return the value of the column.
     * @throws IllegalOperationException if the type is not TYPE_LONG
     */
    public long getLong() throws IllegalOperationException;

}
