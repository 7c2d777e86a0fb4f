package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * One point of a series, read by column index starting at 0.
 */
public interface
PlotPoint 
{
	/**
	 *  Get the int value of this point at the given column.
	 */
	public int
	getIntAt (int column);
	public Object
	getObjectAt (int column);
	public String
	getStringAt (int column)
    throws IllegalOperationException;
	public Number
	getNumberAt (int column)
	    throws IllegalOperationException;
	public double
	getDoubleAt (int column)
	    throws IllegalOperationException;
	public Date
	getDateAt (int column)
	    throws IllegalOperationException;
	
	/**
	 * Specify the number of columns in this PlotPoint
	 * 
	 * @return number of columns
	 */
	public int
	size ();
	
	/**
	 * These may be null. StandardPlotPoint always returns null for all three.
	 */
	public Integer
	getIntegerValue ();
	
	public Double
	getLowerBound ();
    public Double
    getUpperBound ();
}
