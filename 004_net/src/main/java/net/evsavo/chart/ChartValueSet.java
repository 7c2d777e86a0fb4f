package net.evsavo.chart;

import java.util.Date;
import net.evsavo.env.DataSourceException;


/**
 * A set of values (columns) in a row (record).
 *
 */
public interface ChartValueSet
{
    /**
     * Get the column with the given col (offset to first value).
     *
     * @param col The column offset.
     * @return The column.
     */
    public Object getObject(int col) throws DataSourceException;

    /**
     * Get the number with the given col (offset to first value).
     *
     * @param col The column offset.
     * @return The number.
     */
    public Number getNumber(int col) throws DataSourceException;

    /**
     * Get the double with the given col (offset to first value).
     *
     * @param col The column offset.
     * @return The double.
     */
    public double getDouble(int col) throws DataSourceException;

    /**
     * Get the integer with the given col (offset to first value).
     *
     * @param col The column offset.
     * @return The integer.
     */
    public int getInteger(int col) throws DataSourceException;

    /**
     * Get the date with the given col (offset to first value).
     *
     * @param col The column offset.
     * @return The date.
     */
    public Date getDate(int col) throws DataSourceException;

    /**
     * True if the column value is null.
     *
     * @param col The column offset.
     * @return True if it is null.
     */
    public boolean isNull(int col);

    /**
     * @return The number of columns.
     */
    public int getLength();
}
