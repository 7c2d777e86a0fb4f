package net.evsavo.chart;

/**
 * A named series of plot points within a graph, with display labels for each axis. Points may
 * arrive in several batches through setPoints, and the last flag marks the final batch.
 */
public interface
ChartSeries 
{
	/**
	* Get the name of the series.
	*/
	public String getName();

	/**
	 * This is a short user-displayable name for a series within a chart (ie "series 1").
	 */
	public void setLabel(String label);

	/**
	 * This is a short user-displayable name for a series within a chart (ie "series 1").
	 */
	public String getLabel();

	/**
	 * This is the column heading to be used for this series in the XAxis.
	 */
	public void setXLabel(String xLabel);

	/**
	 * This is the column heading to be used for this series in the XAxis.
	 */
	public String getXLabel();

	/**
	 * This is the column heading to be used for this series in the YAxis.
	 */
	public String getYLabel();

	/**
	 * This is the column heading to be used for this series in the ZAxis.
	 */
	public String getZLabel();

	/**
	 * Return true if this series should be visible (shown on the chart).
	 *
	 * @return True if should be visible (shown on the chart).
	 */
	public boolean isVisible();

	/**
	 * Return any icon image data representing this series.
	 */
	public byte[] getIcon();

	/**
	 * Get the type of series this is.
	 */
	public String getType();

	/**
	 * This is used to return the points in the chart.
	 */
	public PlotPoint[] getPoints();

	/**
	 * This set the points in the chart.
	 *
	 * @param items An array of the points in the chart.
	 * @param last If set, this is the last set and the set is complete.
	 */
	public void setPoints(PlotPoint[] items, boolean last);

}
