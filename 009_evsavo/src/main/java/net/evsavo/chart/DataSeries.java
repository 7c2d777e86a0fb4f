/*
 * Read-only view of one series of chart values addressed by index, with typed getters that may
 * throw IllegalOperationException, a per-index type code and null check, and a boxed first index,
 * minimum and maximum.
 */
package net.evsavo.chart;

import java.util.Date;

import net.evsavo.util.IllegalOperationException;

public interface DataSeries {
    public int getCount();

    public int getTypeAt(int index);

    public Integer getFirstIndex();

    public Object getValueAt(int index);

    public String getStringAt(int index) throws IllegalOperationException;

    public Number getNumberAt(int index) throws IllegalOperationException;

    public double getDoubleAt(int index) throws IllegalOperationException;

    public long getLongAt(int index) throws IllegalOperationException;

    public Date getDateAt(int index) throws IllegalOperationException;

    public boolean isNullAt(int index);

    public Double getMinimum();

    public Double getMaximum();
}
