package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * A plot point in a chart series, made of one or more values.
 *
 */
public interface ChartValue
{
    /**
     * Index selects one value within the plot point, from 0 to getLength() minus 1.
     */
    public int getType(int index);
    public Object getObject(int index);

    public String getString(int index)
        throws IllegalOperationException;

    public Number getNumber(int index)
        throws IllegalOperationException;

    public double getDouble(int index)
        throws IllegalOperationException;

    public long getLong(int index)
        throws IllegalOperationException;

    public Date getDate(int index)
        throws IllegalOperationException;

    boolean isNull(int index);

    /**
     * Number of values in this plot point.
     */
    int getLength();

    /**
     * Returns the color of the plot point
     * @return Returns the color of the plot point
     */
    Integer getColor();

    /**
     * Returns the Up port of an Errbar
     * @return
     */
    Double getErrUp();

    /**
     * Returns the Down point of an Errbar
     * @return
     */
    Double getErrDown();

}
