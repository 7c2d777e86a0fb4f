package net.evsavo.chart;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>A GraphDataSet holds the series of a sheet. The first column is the key of the series.</p>
 */
public class StandardGraphDataSet implements DataSetItem {
	private List series;
	private String sheetName;
	private String name;
	private String yName; 
	private String zName; 

	/** Column names for the first three data columns. */
	private static final String[] AXIS_LABELS = {"X", "Y", "Z"};
	private static Logger logger = org.apache.log4j.Logger.getLogger(StandardGraphDataSet.class);


	/**
	 * Create a graph data set.
	 *
	 * @param sheetName Text used to identify the sheet.
	 * @param name  Identifying text for this data within the sheet.
	 * @param series  The series (each a StandardChartSeries).
	 */
	public StandardGraphDataSet(String sheetName, String name, String yName, String zName, List series) {
		this.sheetName = sheetName;
		this.name = name;
		this.yName = yName;
		this.zName = zName;
		// must be in this form for getXXX to work
		for (Object obj: series) {
			// The casts in getColumnCount and getColumns rely on this check. A null element also
			// fails it.
			if (!(obj instanceof StandardChartSeries)) {
				String str = "Only StandardChartSeries can be added to StandardGraphDataSet.";
				RuntimeException re = new RuntimeException(str);
				logger.fatal(str, re);
				throw re;
			}
		}
		this.series = series;
	}


	/** {@inheritDoc} */
	@Override
	public Iterator iterator() {
		return series.iterator();
	}

	/** {@inheritDoc} */
	@Override
	public String getSheetName() {
		return sheetName;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String getYName() {
		return yName;
	}

	/** {@inheritDoc} */
	@Override
	public String getZName() {
		return zName;
	}

	/** {@inheritDoc} */
	@Override
	public String getKey() {
		// For example, sheet "Sales" and name "Q1" give "Sales:Q1". A null part shows as "null".
		return sheetName + ":" + name;
	}

	/** {@inheritDoc} */
	@Override
	public int getColumnCount() {
		if (series.size() < 1)
			return 0;
		// Only the first point of the first series is measured, and one is added for the series
		// key column. A point with x and y gives 3.
		ChartPlotPoint[] pp = ((StandardChartSeries)series.get(0)).getPoints();
		// pp is only null if there is no data on the chart.
		if ((pp == null) || (pp.length < 1))
			return 0;
		return pp[0].size() + 1;  // add key for series
	}

	/** {@inheritDoc} */
	@Override
	public DataColumn[] getColumns() {
		// one blank for key
		int cols = getColumnCount();  // does the math
		// With a count of 0, an empty array is returned.
		DataColumn[] ret = new DataColumn[cols];
		if (cols < 1)
			return ret;
		ret[0] = new DataColumn(2, "series");
		for (int ii = 1; ii < cols; ii++) {
			int type = ((StandardChartSeries)series.get(0)).getType(ii - 1);
			// Column ii holds coordinate ii - 1. The first three are named X, Y and Z, then "data
			// 3", "data 4" and so on. Types come only from the first series.
			String name = (ii < 4) ? AXIS_LABELS[ii - 1] : ("data " + (ii - 1));
			ret[ii] = new DataColumn(type, name);
		}
		return ret;
	}

	/** {@inheritDoc} */
	@Override
	public String getUnits() {
		// units are not supported.
		return null;
	}


}
