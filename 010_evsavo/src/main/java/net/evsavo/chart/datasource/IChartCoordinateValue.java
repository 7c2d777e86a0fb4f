package net.evsavo.chart.datasource;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * The value of an X or Y coordinate (note that PlotPoints always have an X and a Y, but can have
 * additional values). ChartCoordinateValue#getType defines the type of the coordinate independent of the get* call
 * type. This type is what the developer thinks of when they look at the source data in the graph setup. It should be
 * one of the FIELD_TYPE_* constants.
 */
public interface IChartCoordinateValue {

    /**
     * Define the type of the coordinate. This type is what the developer thinks of when they look at the source data in
     * the graph setup. It should be one of the FIELD_TYPE_* constants.
     *
     * @return Define the type of the coordinate. This type is what the developer thinks of when they look at the source
     *         data in the graph setup. It should be one of the FIELD_TYPE_* constants.
     */
    public int getType();


    /**
     * Get the coordinate value. Note that the type of data for this must match either {@link #getType()} or the
     * category (string, number, or date).
     * 
     * @return The coordinate value. Note that the type of data for this must match either {@link #getType()} or the
     *         category (string, number, or date).
     */
    public Object getObject();


    /**
     * Get the coordinate value as a String. If it is a string, you return it, otherwise you need to convert it to a
     * string that makes sense for graphing.
     * 
     * @return The coordinate value as a String. If it is a string, you return it, otherwise you need to convert it to a
     *         string that makes sense for graphing.
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public String getString() throws IllegalOperationException;


    /**
     * Get the coordinate value as a Number. If it is a number, you return it, otherwise you need to convert it to a
     * number that makes sense for graphing (length, for example, in the case of a string).
     * 
     * @return The coordinate value as a Number. If it is a number, you return it, otherwise you need to convert it to a
     *         number that makes sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public Number getNumber() throws IllegalOperationException;


    /**
     * Get the coordinate value as a double. If it is a number, you return it, otherwise you need to convert it to a
     * number that makes sense for graphing (length, for example, in the case of a string).
     * 
     * @return The coordinate value as a double. If it is a number, you return it, otherwise you need to convert it to a
     *         number that makes sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public double getDouble() throws IllegalOperationException;


    /**
     * Get the coordinate value as a long. If it is a number, you return it, otherwise you need to convert it to a
     * number that makes sense for graphing (length, for example, in the case of a string).
     * 
     * @return The coordinate value as a long. If it is a number, you return it, otherwise you need to convert it to a
     *         number that makes sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public long getLong() throws IllegalOperationException;


    /**
     * Get the coordinate value as a date. If it is a date, you return it, otherwise you need to convert it to a date
     * that makes sense for graphing.
     * 
     * @return The coordinate value as a date. If it is a date, you return it, otherwise you need to convert it to a
     *         date that makes sense for graphing.
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a number when these are dates)
     */
    public DateTimeValue getDate() throws IllegalOperationException;
}
