/*
 * A chart plot point made of two or three ChartValue2 values kept in order in a list. Each indexed
 * getter fetches the value at that index and calls its own getter. compareTo orders points by
 * their numbers from index 1 on, so StandardChartSeries.sortPlotPoints can sort a series with
 * Collections.sort. Color and error bar values are always null.
 */
package net.evsavo.chart;

import java.util.ArrayList;
import java.util.Date;

import net.evsavo.env.Checks;
import net.evsavo.util.IllegalOperationException;

import org.apache.log4j.Logger;

public class StandardChartPlotPoint implements ChartValue, Comparable
{
    private static Logger logger = Logger.getLogger(StandardChartPlotPoint.class);
    /**
     * Holds 2 or 3 entries, fixed by the constructor; getLength reports that count.
     */
    ArrayList values;

    public StandardChartPlotPoint(ChartValue2 value1, ChartValue2 value2)
    {
        // The parameters are already typed ChartValue2, so this test fails only for a null
        // argument, which is rejected.
        if ((!(value1 instanceof ChartValue2)) || (!(value2 instanceof ChartValue2)))
        {
            reject();
        }
        values = new ArrayList();
        values.add(value1);
        values.add(value2);
    }

    public StandardChartPlotPoint(ChartValue2 value1, ChartValue2 value2, ChartValue2 value3)
    {
        if ((!(value1 instanceof ChartValue2)) || (!(value2 instanceof ChartValue2)) || (!(value3 instanceof ChartValue2)))
        {
            reject();
        }
        values = new ArrayList();
        values.add(value1);
        values.add(value2);
        values.add(value3);
    }

    /**
     * Logs the message at fatal level and throws it as a RuntimeException, so the constructor
     * never finishes.
     */
    private void reject()
    {
        String msg = "Only StandardChartCoordinateValue can be added to StandardChartPlotPoint.";
        RuntimeException rte = new RuntimeException(msg);
        logger.fatal(msg, rte);
        throw rte;
    }

    /**
     * An index outside 0 to getLength()-1 throws IndexOutOfBoundsException from the list.
     */
    public int getType(int index)
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getType();
    }

    public Object getObject(int index)
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getObject();
    }

    public String getString(int index)
        throws IllegalOperationException
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getString();
    }

    public Number getNumber(int index)
        throws IllegalOperationException
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getNumber();
    }

    public double getDouble(int index)
        throws IllegalOperationException
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getDouble();
    }

    public long getLong(int index)
        throws IllegalOperationException
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getLong();
    }

    public Date getDate(int index)
        throws IllegalOperationException
    {
        ChartValue2 value = (ChartValue2) values.get(index);
        return value.getDate();
    }


    /**
     * True when the wrapped value itself holds null, not when the entry is missing.
     */
    public boolean isNull(int index)
    {
        return getObject(index) == null;
    }


    public int getLength()
    {
        return values.size();
    }


    public Integer getColor()
    {
        return null;
    }


    public Double getErrUp()
    {
        //not implemented
        return null;
    }


    public Double getErrDown()
    {
        //not implemented
        return null;
    }


    /**
     * Returns 0 for objects of other classes, so those compare as equal.
     */
    public int compareTo(Object obj)
    {

        int result = 0;

        if (!(obj instanceof StandardChartPlotPoint))
            return 0;

        StandardChartPlotPoint place = (StandardChartPlotPoint) obj;

        // Compares only the indexes both points have. A two-value point and a three-value point
        // are compared on index 1 alone.
        int max = Math.min(values.size(), place.values.size());

        // Starts at 1, so the value at index 0 never affects the order.
        for (int i = 1; i < max; i++)
        {
            // A non-numeric value calls Checks.fail and makes the points compare equal.
            if (!(getObject(i) instanceof Number) || !(place.getObject(i) instanceof Number))
            {
                Checks.fail();
                result = 0;
                break;
            }
            double answer = ((Number) getObject(i)).doubleValue() - ((Number) place.getObject(i)).doubleValue();
            // The first differing index decides. For (a,3,5) against (b,3,7), index 1 gives 0 and
            // index 2 gives -2, so the result is -1. A NaN difference is neither below nor above
            // 0, so it moves on.
            if (answer < 0)
            {
                result = -1;
                break;
            }
            else if (answer > 0)
            {
                result = 1;
                break;
            }
        }
        return result;
    }
}
