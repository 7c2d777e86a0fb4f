package net.evsavo.chart;

import java.util.Date;

 /**
  * A chart point. Note that some elements may be null or not a number (NaN).
  */
 public interface ChartPoint {
      /**
      * Return the value at the index within the result. Do not modify the resultset in any
      * way or attempt to operate on the query producing the data - just treat it as a set of
      * data points.
      *
      * @param index Index of value inside result.
      * @return The value of this parameter.
      */
     public Object getValue(int index);

     /**
      * Get a double value at the given position within a resultset.
      *
      * @param index Index of value inside result.
      * @return The value of this parameter.
      */
     public double getDouble(int index);

     /**
      * Get a number value (double or integer) at the given position within a resultset.
      *
      * @param index Index of value inside result.
      * @return The value of this parameter.
      */
     public Number getNumber(int index);

     /**
      * Get a Date at the given position within a resultset.
      *
      * @param index Index of value inside result.
      * @return The value of this parameter.
      */
     public Date getDate(int index);

     /**
      * The number of values (fields) in the point.
      * @return the number of columns in the point. For example, a bubble chart has x, y and z, so count of 3.
      */
     public int size();
 }
