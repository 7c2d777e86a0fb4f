package net.evsavo.chart.datasource.array;

import net.evsavo.chart.datasource.IChartPlotPoint;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * The ChartPlotPoint is a data point for the graph. It can be as simple as just an X and a Y. There can be additional
 * values per point.
 * 
 */
class ArrayPlotPoint implements IChartPlotPoint
{

    private Object[] data;

    /**
     * Constructor.
     * 
     * @param data The values of the point.
     */
    public ArrayPlotPoint(Object[] data) {
        // The array is kept without a copy, so later changes to it by the caller change this
        // point.
        this.data = data;
    }


    /**
     * The number of values in the point.
     * 
     * @return The number of values in the point.
     */
    public int getLength()
    {
        return data.length;
    }


    /**
     * Returns if a value is null - for graphics, you can have 0 or null.
     * 
     * @param ind The row of data to get.
     * @return True if null, false if not.
     */
    public boolean isNull(int ind) {
        return data[ind] == null;
    }


    /**
     * Get the type of the data. Always unknown (-1) here.
     * 
     * @param ind The row of data to get.
     * @return The type of the value.
     */
    public int getType(int ind)
    {
        // ChartSeries.getColType treats -1 as unknown and keeps scanning, so a series made only of
        // these points reports -1 for every column.
        return -1;
    }


    /**
     * Get the data. Note that the type of data for this must match either getType() or the category (string, number, or
     * date).
     * 
     * @param ind The row of data to get.
     * @return The value. Note that the type of data for this must match either getType() or the category (string,
     *         number, or date).
     */
    public Object getObject(int ind) {
        return data[ind];
    }


    /**
     * Get the value as a string.
     * 
     * @param ind The row of data to get.
     * @return The value as a string.
     */
    public String getString(int ind) {
        return data[ind].toString();
    }


    /**
     * Get the value as a number.
     * 
     * @param ind The row of data to get.
     * @return The value as a number.
     */
    public Number getNumber(int ind) {
        // No conversion is done: the stored object must already be a Number, or the cast throws
        // ClassCastException. A null entry comes back as null.
        return (Number)getObject(ind);
    }

    
    /**
     * Get the value as a date.
     * 
     * @param ind The row of data to get.
     * @return The value as a date.
     */
    public DateTimeValue getDate(int ind) {
        return (DateTimeValue)getObject(ind);
    }
    
    
    /**
     * Get the value as a double.
     * 
     * @param ind The row of data to get.
     * @return The value as a double.
     */
    public double getDouble(int ind) {
        // A null entry throws NullPointerException here, so check isNull first. getLong has the
        // same rule.
        return ((Number)getObject(ind)).doubleValue();
    }
    
    
    /**
     * Get the value as a long.
     * 
     * @param ind The row of data to get.
     * @return The value as a long.
     */
    public long getLong(int ind) {
        return ((Number)getObject(ind)).longValue();
    }
    
    
    /**
     * The color to apply to this point. Always null here.
     * 
     * @return null.
     */
    public Integer getColor() {
        return null;
    }


    /**
     * Custom error bars, get the up value that the error bar will extend to.
     * 
     * @return Custom error bars, get the up value that the error bar will extend to.
     */
    public Double getErrUp() {
        return null;
    }


    /**
     * Custom error bars, get the down value that the error bar will extend to.
     * 
     * @return Custom error bars, get the down value that the error bar will extend to.
     */
    public Double getErrDown() {
        return null;
    }
}
