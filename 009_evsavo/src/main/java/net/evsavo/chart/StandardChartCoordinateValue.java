package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

/**
 * A single typed coordinate value of a chart plot point.
 */
public class StandardChartCoordinateValue implements DataValue
{
    // the column type
    int index;

    // the encapsulated value (any of the column types)
    Object value;

    /**
     * Create with this type and value.
     * 
     * @param index - the column type.
     * @param value - the value.
     */
    public StandardChartCoordinateValue(int index, Object value)
    {
        // index is the column type reported by getType, not a position.
        this.index = index;
        this.value = value;
    }

    /**
     * @see net.evsavo.chart.DataValue#getType()
     */
    @Override
    public int getType()
    {
        return index;
    }

    /**
     * @see net.evsavo.chart.DataValue#getValue()
     */
    @Override
    public Object getValue()
    {
        return value;
    }

    /**
     * @see net.evsavo.chart.DataValue#getString()
     */
    @Override
    public String getString() throws IllegalOperationException
    {
      // Throws NullPointerException when value is null.
      return value.toString();
    }

    /**
     * @see net.evsavo.chart.DataValue#getNumber()
     */
    @Override
    public Number getNumber() throws IllegalOperationException
    {
      if (value instanceof Number)
      {
          return (Number)value;
      }

      // A value that is neither a Number nor null must be a String, or the cast throws
      // ClassCastException; empty text counts as 0.0.
      if (value == null || ((String)value).isEmpty())
        return 0.0;

      // Non-numeric text throws NumberFormatException.
      return Double.valueOf((String)value);
    }

    /**
     * @see net.evsavo.chart.DataValue#getDouble()
     */
    @Override
    public double getDouble() throws IllegalOperationException
    {
        return getNumber().doubleValue();
    }

    /**
     * @see net.evsavo.chart.DataValue#getLong()
     */
    @Override
    public long getLong() throws IllegalOperationException
    {
        return getNumber().longValue();
    }

    /**
     * @see net.evsavo.chart.DataValue#getDate()
     */
    @Override
    public Date getDate() throws IllegalOperationException
    {
        // A non-Date value throws ClassCastException; null comes back as null.
        return (Date)value;
    }
}
