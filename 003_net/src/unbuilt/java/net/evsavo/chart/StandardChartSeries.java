package net.evsavo.chart;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Simply wraps some {@link net.evsavo.chart.ChartPlotPoint}s into a useful list.
 */
public class StandardChartSeries implements ChartSeries {
	/** See getPoints.  These are StandardChartPlotPoint's. */
	private List points;
	private String name;
	private String title;
	private String xTitle;
	private String yTitle;
	private String zTitle;
	private String legend;
	// is the chart stacked or in other words, is the y scale the sum of y from this
	// or other points at that point on the horizontal access (otherwise, y is independent of other points at the same x).
	private boolean stacked;
	private byte[] data;
	private String format;

	private static Logger logger = org.apache.log4j.Logger.getLogger(StandardChartSeries.class);


	/**
	 * Create a chart series.
	 *
	 * @param name  Series name.
	 * @param title  Title of the chart.
	 * @param legend  Series legend.
	 * @param stacked  Is the chart stacked or in other words, is the y scale the sum of y from this
	 *			or other points at that point on the horizontal access (otherwise, y is independent of other points at the same x).
	 * @param points  Values to display.
	 */
	public StandardChartSeries(String name, String title, String xTitle, String yTitle, String zTitle, String legend,
							   boolean stacked, byte[] data, String fmt, List points) {
		// must be in this form for getXXX to work
		for (Object obj: points) {
			// A null element also fails this check and throws.
			if (!(obj instanceof StandardChartPlotPoint)) {
				String str = "Only StandardChartPlotPoint can be added to StandardChartSeries.";
				RuntimeException re = new RuntimeException(str);
				logger.fatal(str, re);
				throw re;
			}
		}
		// The list is kept as passed, not copied, so later changes by the caller show up here.
		this.points = points;
		this.name = name;
		// Titles and legend are trimmed, and null is kept as null.
		this.title = (title == null) ? null : title.trim();
		this.xTitle = (xTitle == null) ? null : xTitle.trim();
		this.yTitle = (yTitle == null) ? null : yTitle.trim();
		this.zTitle = (zTitle == null) ? null : zTitle.trim();
		this.legend = (legend == null) ? null : legend.trim();
		this.stacked = stacked;
		this.data = data;
		this.format = fmt;
	}

	/** {@inheritDoc} */
	@Override
	public String getTitle() {
		return title;
	}

	/** {@inheritDoc} */
	@Override
	public void setXTitle(String xTitle) {
		// The setters store the title as given, without the trim done in the constructor.
		this.xTitle = xTitle;    
	}

	/** {@inheritDoc} */
	@Override
	public String getXTitle() {
		return xTitle;
	}

	/** {@inheritDoc} */
	@Override
	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	/** {@inheritDoc} */
	@Override
	public String getYTitle() {
		return yTitle;
	}

	/** {@inheritDoc} */
	@Override
	public String getZTitle() {
		return zTitle;
	}

	/** {@inheritDoc} */
	@Override
	public String getLegend() {
		return legend;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isStacked() {
		return stacked;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getData() {
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public String getKind() {
		// Always the empty string.
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public ChartPlotPoint[] getPoints() {
		// this is a copy, so it is not a big deal. it oughtn't be that big as it is points,
		// not point data.
		return (ChartPlotPoint[]) points.toArray(new ChartPlotPoint[points.size()]);
	}

	/** {@inheritDoc} */
	@Override
	public void setPoints(ChartPlotPoint[] points, boolean append) {
	}


	/**
	 * Look at it's elements until get something other than null and then get data type of that -
	 * if they are all null it returns -1.
	 */
	public int getType(int coordinate) {
		// Points are scanned in order, skipping null points and any that report -1. For example,
		// [null, type -1, type 3] gives 3. An empty list throws IndexOutOfBoundsException at the
		// first get.
		int ret = -1;
		int count = 0;
		do {
			ChartPlotPoint pp = (ChartPlotPoint) points.get(count);
			if (pp != null)
				ret = pp.getType(coordinate);
		} while ((ret == -1) && (++count < points.size()));
		return ret;
	}

}
