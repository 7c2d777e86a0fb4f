package net.evsavo.chart;

import java.util.Iterator;

/**
 * <p>Data for a item on a graph out of a single dataset.</p>
 *
 */
public interface DataSetItem {

	/**
	 * Obtain an Iterator into the data in this set. Each item in this
	 * Iterator will be a {@link net.evsavo.chart.ChartSeries}.
	 *
	 * @return an iterator to read each row.
	 */
	Iterator iterator();

	int getColumnCount();
	ChartColumn[] getColumns();

	String getSheetName();
	String getKey();
	String getName();
	String getYName();
	String getZName();
	String getUnits();
}
