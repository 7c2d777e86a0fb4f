package net.evsavo.document.element.drawing;

/** Something that has a chart.
 */
public interface ChartSource
{
	/** True if the element has a chart for the drawing.
	 * @return true if the element has a chart for the drawing.
	 */
	boolean hasChart();

	/** Get the chart for drawing the element, or null if there is none.
	 * @return the chart for drawing the element, or null if there is none.
	 */
	net.evsavo.chart.ModifiedColorProperty getChart();

	/** Set the chart for drawing the element.
	 * @param chart the chart to set.
	 */
	void setChart(net.evsavo.chart.ModifiedColorProperty chart);
}
