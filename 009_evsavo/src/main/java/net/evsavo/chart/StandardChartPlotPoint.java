/*
 * Wraps two or three coordinate values as one chart point and passes each typed accessor on to the
 * DataValue at that position. The constructors store the values in argument order, so index i in
 * every accessor runs from 0 to getCount() - 1. compareTo orders points by their numeric values
 * from position 1 onward and never looks at position 0.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

/**
 * Describe each point in a graph - at least the coordinate values.
 */
public class StandardChartPlotPoint implements Comparable, DataSeries
{
private static Logger logger = Logger.getLogger(StandardChartPlotPoint.class);

    // all the series information.
    ArrayList coordinates;

    /**
     * Create with these coordinate values.
     * 
     * @param sourceOne
     * @param sourceTwo
     */
    public StandardChartPlotPoint(DataValue sourceOne, DataValue sourceTwo)
    {
        // The parameters are already typed DataValue, so instanceof is false only for a null
        // argument, and a null then ends construction through failNotCoordinate.
        if (!(sourceOne instanceof DataValue) || !(sourceTwo  instanceof DataValue))
        {
            failNotCoordinate();
        }
        coordinates = new ArrayList();
        coordinates.add(sourceOne);
        coordinates.add(sourceTwo);
    }

    /**
     * Create with these coordinate values.
     * 
     * @param sourceOne
     * @param sourceTwo
     * @param sourceThree
     */
    public StandardChartPlotPoint(DataValue sourceOne, DataValue sourceTwo, DataValue sourceThree)
    {
        if (!(sourceOne instanceof DataValue) || !(sourceTwo  instanceof DataValue) || !(sourceThree instanceof DataValue))
        {
          failNotCoordinate();
        }
        coordinates = new ArrayList();
        coordinates.add(sourceOne);
        coordinates.add(sourceTwo);
        coordinates.add(sourceThree);
    }

  /**
   * Logs the error at fatal level and then throws it, so a constructor that calls this never
   * finishes.
   */
  private void failNotCoordinate()
  {
    String err = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
    RuntimeException re = new RuntimeException(err);
    logger.fatal(err, re);
    throw re;
  }
  
  /**
     * @see net.evsavo.chart.DataSeries#getTypeAt(int)
     */
    @Override
    public int getTypeAt(int i)
    {
        // There is no bounds check here, so an index outside the stored values makes ArrayList.get
        // throw.
        return ((DataValue)coordinates.get(i)).getType();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getValueAt(int)
     */
    @Override
    public Object getValueAt(int i)
    {
        return ((DataValue)coordinates.get(i)).getValue();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getStringAt(int)
     * @throws IllegalOperationException
     */
    @Override
    public String getStringAt(int i) throws IllegalOperationException
    {
        return ((DataValue)coordinates.get(i)).getString();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getNumberAt(int)
     * @throws IllegalOperationException
     */
    @Override
    public Number getNumberAt(int i) throws IllegalOperationException
    {
        return ((DataValue)coordinates.get(i)).getNumber();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getDoubleAt(int)
     * @throws IllegalOperationException
     */
    @Override
    public double getDoubleAt(int i) throws IllegalOperationException
    {
        return ((DataValue)coordinates.get(i)).getDouble();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getLongAt(int)
     * @throws IllegalOperationException
     */
    @Override
    public long getLongAt(int i) throws IllegalOperationException
    {
        return ((DataValue)coordinates.get(i)).getLong();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getDateAt(int)
     * @throws IllegalOperationException
     */
    @Override
    public Date getDateAt(int i) throws IllegalOperationException
    {
        return ((DataValue)coordinates.get(i)).getDate();
    }

    /**
     * @see net.evsavo.chart.DataSeries#isNullAt(int)
     */
    @Override
    public boolean isNullAt(int i)
    {
        // Tests the wrapped value, not the DataValue holding it.
        return getValueAt(i) == null;
    }

    /**
     * @see net.evsavo.chart.DataSeries#getCount()
     */
    @Override
    public int getCount()
    {
        return coordinates.size();
    }

    /**
     * @see net.evsavo.chart.DataSeries#getFirstIndex()
     */
    @Override
    public Integer getFirstIndex()
    {
        // A single point tracks no first index, minimum or maximum, so all three return null.
        return null;
    }

    /**
     * @see net.evsavo.chart.DataSeries#getMinimum()
     */
    @Override
    public Double getMinimum()
    {
        return null;
    }

    /**
     * @see net.evsavo.chart.DataSeries#getMaximum()
     */
    @Override
    public Double getMaximum()
    {
        return null;
    }

    /**
     * Convert string of digits into a number of some form.
     * 
     * @param s - the representation.
     * @return the number it represents
     */
    private static Number parseNumber(String s)
    {
        try
        {
            // Null or empty text gives Long 0.
            if (s == null || s.length() == 0)
            {
                return new Long(0);
            }
            else if (s.indexOf('.') == -1)
            {
                // Long.decode accepts prefixes, so "0x1F" gives 31 and "010" is read as octal,
                // giving 8.
                return new Long(Long.decode(s).longValue());
            }
            else
            {
                return new Double(s);
            }
        }
        catch (Exception e)
        {
            // Any parse failure, such as "1.2.3", comes back as IllegalArgumentException carrying
            // the cause.
            throw new IllegalArgumentException("Could not convert " + s + " to a number", e);
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(Object o)
    {
        // Any object that is not a plot point compares as equal.
        if (!(o instanceof StandardChartPlotPoint))
            return 0;
        StandardChartPlotPoint other = (StandardChartPlotPoint)o;
        
        // Only positions both points share are compared, so (a, 1) and (a, 1, 5) compare as equal.
        int min = Math.min(coordinates.size(), other.coordinates.size());
        
        //the comparison starts at i=1
        for (int i=1; i < min; i++)
        {
          // If either value is not a Number, Diagnostics.throwIfDebug is called, and if that
          // returns, the points count as equal.
          if (!( getValueAt(i) instanceof Number ) ||
              !(other.getValueAt(i) instanceof Number))
          {
            Diagnostics.throwIfDebug();
            return 0;
          }
            
          // For example, 2.5 against 4 gives -1.5, so the result is -1; equal values, or NaN, move
          // on to the next position.
          double comparison = 
              ((Number)getValueAt(i)).doubleValue() - 
              ((Number)other.getValueAt(i)).doubleValue();
          
          if (comparison < 0)
            return -1;
          if (comparison > 0)
            return 1;
        }
        
        // Every shared position from 1 onward matched, so the points are treated as equal.
        return 0;
    }
}
