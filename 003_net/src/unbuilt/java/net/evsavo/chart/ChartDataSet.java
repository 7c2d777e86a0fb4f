package net.evsavo.chart;

import net.evsavo.document.DocHeader;
import net.evsavo.format.X;

/**
 * <p>Data for a chart. Each chart has one ChartDataSet.</p>
 */
public interface ChartDataSet {

	/**
	 * Get the data for this chart.
	 *
	 * @return The grphs for this chart.
	 */
	DataSetItem[] graphs();



	/**
	 * Set the titles and names for the chart built, if they are not in the template chart.
	 *
	 * @param titleOverride  Title to use (title in chart replaces this).
	 * @param xOverride  Title to axis to use (this replaces this).
	 * @param yOverride  Title to axis to use (this replaces this).
	 * @param nameOverride  Name for the legend.
	 */
	void setTitles(String titleOverride, String xOverride, String yOverride, String nameOverride);

	/**
	 * Introduction to what is being plotted.
	 *
	 * @return String to use (if there is none, return null).
	 */
	public String getChartTitle();

	/**
	 * Text that goes below the X axis, describing the values on that axis.
	 *
	 * @return String to use (if there is none, return null).
	 */
	public String getXAxisTitle();

	/**
	 * Text that goes below the Y axis, describing the values on that axis.
	 *
	 * @return String to use (if there is none, return null).
	 */
	public String getYAxisTitle();

	/**
	 * Text that goes below the Z axis, describing the values on that axis.
	 *
	 * @return String to use (if there is none, return null).
	 */
	public String getZAxisTitle();


	/** Close, cleanup, <I>etc</I>. the chart. */
	public void close();


	/**
	 * Apply the ChartML for this chart (overrides the defaults).
	 *
	 * @param xml  The current template.
	 * @param header  Document header.
	 */
	public void applyChartML(X xml, DocHeader header);

}
