package net.evsavo.chart.datasource;

import net.evsavo.util.IllegalOperationException;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * The ChartPlotPoint is a data point for the graph. It can be as simple as just an X and a Y, then fancier things (such
 * as Z) can be passed in for different plot types.
 */

public interface IChartPlotPoint {

    /**
     * Get the type of the data. Must be a FIELD_TYPE_* constant.
     * 
     * @param ind The row of data to get (0 = X, 1 = Y, 2 = Z, ...).
     * @return The type of the value.
     */
    public int getType(int ind);


    /**
     * Get the data. Note that the type of data for this must match either {@link #getType(int)} or the category (string,
     * number, or date).
     * 
     * @param ind The row of data to get (0 = X, 1 = Y, 2 = Z, ...).
     * @return The value. Note that the type of data for this must match either {@link #getType(int)} or the category
     *         (string, number, or date).
     */
    public Object getObject(int ind);


    /**
     * Get the value. If it is a string, you return it, otherwise you need to convert it to a string that makes sense
     * for graphing.
     * 
     * @param ind The row of data to get.
     * @return The value. If it is a string, you return it, otherwise you need to convert it to a string that makes
     *         sense for graphing.
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public String getString(int ind) throws IllegalOperationException;


    /**
     * Get the value. If it is a number, you return it, otherwise you need to convert it to a number that makes sense
     * for graphing (length, for example, in the case of a string).
     * 
     * @param ind The row of data to get.
     * @return The value. If it is a number, you return it, otherwise you need to convert it to a number that makes
     *         sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public Number getNumber(int ind) throws IllegalOperationException;


    /**
     * Get the value. If it is a number, you return it, otherwise you need to convert it to a number that makes sense
     * for graphing (length, for example, in the case of a string).
     * 
     * @param ind The row of data to get.
     * @return The value. If it is a number, you return it, otherwise you need to convert it to a number that makes
     *         sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers)
     */
    public double getDouble(int ind) throws IllegalOperationException;


    /**
     * Get the value. If it is a number, you return it, otherwise you need to convert it to a number that makes sense
     * for graphing (length, for example, in the case of a string).
     * 
     * @param ind The row of data to get.
     * @return Get the value. If it is a number, you return it, otherwise you need to convert it to a number that makes
     *         sense for graphing (length, for example, in the case of a string).
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a date when these are numbers).
     */
    public long getLong(int ind) throws IllegalOperationException;


    /**
     * Get the value. If it is a date, you return it, otherwise you need to convert it to a date that makes sense for
     * graphing.
     * 
     * @param ind The row of data to get.
     * @return The value. If it is a date, you return it, otherwise you need to convert it to a date that makes sense
     *         for graphing.
     * @throws IllegalOperationException When the conversion cannot be made (i.e. getting a number when these are dates)
     */
    public DateTimeValue getDate(int ind) throws IllegalOperationException;


    /**
     * Get if a value is null - for graphics, you can have 0 or null.
     * 
     * @param ind The row of data to get.
     * @return True if null, false if not.
     */
    public boolean isNull(int ind);


    /**
     * Gets the number of columns in the plot point.
     *
     * @return the number of columns
     */
    public int getLength();


    /**
     * The color to apply to this point, or null when the point sets none. Both implementations
     * here, PlotPoint and ArrayPlotPoint, always return null, so a caller must handle null and
     * fall back to the series colors.
     */
    public Integer getColor();

    /**
     * Custom error bars: the value the upper error bar extends to, or null when the point has no
     * custom error bar. Both PlotPoint and ArrayPlotPoint always return null, so callers must
     * treat null as "no custom value" and not unbox it.
     */
    public Double getErrUp();

    /**
     * Custom error bars: the value the lower error bar extends to, or null when the point has
     * none. As with getErrUp, every implementation here returns null, so the result must be
     * null-checked before it is used as a double.
     */
    public Double getErrDown();

}
