/*
 * A plot point stored as an ordered list of two or three DataValue coordinates. Column 0 is the
 * first constructor argument, and each column accessor hands off to that coordinate's DataValue.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * A default implementation of PlotPoint holding two or three coordinates.
 */
public class
StandardPlotPoint
implements PlotPoint, Comparable
{
	  private static Logger log = Logger.getLogger (StandardPlotPoint.class);


	/**
	 * Holds DataValue objects only, so the casts in the getters hold; the list is never changed
	 * after construction.
	 */
	ArrayList coordinates;

	/**
	 * Constructor for a default PlotPoint implementation.
	 */
	public
	StandardPlotPoint (DataValue x, DataValue y)
	{
		// The parameters are already typed DataValue, so this only rejects null arguments.
		if (!(x instanceof DataValue) || !(y instanceof DataValue))
			reject ();
		// A null argument never reaches this line, because reject always throws.
		coordinates = new ArrayList ();
		coordinates.add (x);
		coordinates.add (y);
	}
	
	/**
	 * Constructor for a default PlotPoint implementation.
	 */
	public
	StandardPlotPoint (DataValue x, DataValue y, DataValue z)
	{
		if (!(x instanceof DataValue) || !(y instanceof DataValue) || !(z instanceof DataValue))
			reject ();
		coordinates = new ArrayList ();
		coordinates.add (x);
		coordinates.add (y);
		coordinates.add (z);
	}
	
    /**
     * Logs at fatal level, then throws, so construction cannot finish with a null coordinate.
     */
    private void reject ()
    {
        String msg = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        RuntimeException fe = new RuntimeException (msg);
        log.fatal (msg, fe);
        throw fe;
    }
	
	@Override
	public int
	getIntAt (int column)
	{
		// Returns the coordinate's type code. A column outside 0 to size()-1 makes ArrayList throw
		// IndexOutOfBoundsException.
		return ((DataValue) coordinates.get (column)).getType();
	}
	
	@Override
	public Object
	getObjectAt (int column)
	{
		return ((DataValue) coordinates.get (column)).getValue();
	}
	
	@Override
	public String
	getStringAt (int column)
	    throws IllegalOperationException
	{
		return ((DataValue) coordinates.get(column)).getString();
	}
	
	@Override
	public Number
	getNumberAt (int column)
	    throws IllegalOperationException
	{
		return ((DataValue) coordinates.get(column)).getNumber();
	}
	
	@Override
	public double
	getDoubleAt (int column)
	    throws IllegalOperationException
	{
		return ((DataValue) coordinates.get(column)).getDouble();
	}
	
	@Override
	public Date
	getDateAt (int column)
	    throws IllegalOperationException
	{
		return ((DataValue) coordinates.get(column)).getDate();
	}
	
	/**
	 * Specify the number of columns in this PlotPoint
	 * 
	 * @return number of columns
	 */
	@Override
	public int
	size ()
	{
		return coordinates.size();
	}
	
	/**
	 * This class carries no integer value or bounds, so these three always return null.
	 */
	@Override
	public Integer
	getIntegerValue ()
	{
		return null;
	}
	
	@Override
	public Double
	getLowerBound ()
	{
		return null;
	}
	
    @Override
    public Double
    getUpperBound ()
    {
        return null;
    }

    /** Compare two points for sorting, checking each coordinate after the first. */
    @Override
    public int compareTo (Object o)
    {
      // Any other kind of object compares as equal.
      if (!(o instanceof StandardPlotPoint))
        return 0;
      StandardPlotPoint p = (StandardPlotPoint)o;
      
      // Column 0 is skipped, and only the columns both points share are compared.
      int maxpt = Math.min(coordinates.size(), p.coordinates.size());
      for (int ind = 1; ind < maxpt; ind++)
      {
        if (!(getObjectAt(ind) instanceof Number) || !(p.getObjectAt(ind) instanceof Number))
            {net.evsavo.env.Checks.fail (); return 0;}
        // Example: comparing (a, 1, 5) with (b, 1, 7), column 1 gives 0 and column 2 gives -2, so
        // the result is -1. Only the sign of the difference is used, so large values cannot
        // overflow the result.
        double dif = ((Number)(getObjectAt(ind))).doubleValue() - ((Number)(p.getObjectAt(ind))).doubleValue();
        if (dif < 0) return -1;
        if (dif > 0) return 1;
      }
        
      return 0;
    }
}
