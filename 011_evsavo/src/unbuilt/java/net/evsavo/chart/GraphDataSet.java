/*
 * Describes one graph's data: an iterator over its series, with counts and column metadata, plus
 * type, subtype, axis-side and date-range strings and a close call.
 */
package net.evsavo.chart;

import java.util.Iterator;

public interface GraphDataSet {
    public Iterator getSeries();

    public int getNumSeries();

    public int getNumColumns();

    public ColumnMetaData[] getColumnMetaData();

    public void close();

    public String getGraphFullType();

    public String getGraphBaseType();

    public String getGraphSubtype();
    
    public String getGraphYAxSide();
    public String getGraphXAxSide();

    public String getDateRange();
}
