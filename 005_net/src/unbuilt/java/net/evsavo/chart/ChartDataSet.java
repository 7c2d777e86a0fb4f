package net.evsavo.chart;

import net.evsavo.document.DocHeader;
import net.evsavo.format.ChartPackage;

/**
 * The data behind one chart: its graphs and the chart and axis titles.
 */
public interface ChartDataSet {
	public void applyChartML(ChartPackage chartPackage, DocHeader docHdr);

	/**
	 * Get the chart data as a collection of graph objects.
	 */
	public ChartGraph[] graphs();

	/**
	 * StandardChartDataSet holds nothing to release here.
	 */
	public void close();

	/**
	 * Any title may be null, meaning not specified.
	 */
	public void setTitles(String chartTitle, String xTitle, String yTitle,
			String zTitle);

	/**
	 * Return the title of the chart. Will be null if not specified.
	 */
	public String getChartTitle();

	/**
	 * Return the title of the X axis. Will be null if not specified.
	 */
	public String getXAxisTitle();

	/**
	 * Return the title of the Y axis. Will be null if not specified.
	 */
	public String getYAxisTitle();

	/**
	 * Return the title of the Z axis. Will be null if not specified.
	 */
	public String getZAxisTitle();
}
