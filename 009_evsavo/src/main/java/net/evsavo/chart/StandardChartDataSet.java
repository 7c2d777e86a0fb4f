package net.evsavo.chart;

import java.util.List;

import net.evsavo.document.DocHeader;
import net.evsavo.format.IChartPart;

import org.apache.log4j.Logger;

/**
 * an object to generically allow access to the data (or potential data) to graph with meta data about the
 * graph. It provides it as a set of graphs, one for each sub-graph in the chart.
 */
public class StandardChartDataSet implements ChartDataSet {
	// the list of graphs in this chart
	private List graphs = null;

	// title of whole chart
	private String chartTitle;

	// title of horizontal axis
	private String xAxisTitle;

	// title of vertical axis.
	private String yAxisTitle;

	private String zAxisTitle;

	private static Logger logger = Logger.getLogger(StandardChartDataSet.class);

	/**
	 * create a ChartDataSet (one or more graphs, each with a range of points).
	 * 
	 * @param graphsEnum - the sub-graphs in the overall graph. Each one contains a set of points. This expects to be given
	 *            a list of StandardGraphDataSet objects - the call will fail if anything else is given.
	 */
	public StandardChartDataSet(List graphsEnum) {
		// Every element is checked before the list is kept, so one wrong entry fails the whole
		// construction after a fatal log entry. A null list throws NullPointerException.
		for (Object gr : graphsEnum)
			if (!(gr instanceof StandardGraphDataSet)) {
				String err = "Only StandardGraphDataSet can be added to StandardChartDataSet.";
				RuntimeException re = new RuntimeException(err);
				logger.fatal(err, re);
				throw re;
			}
		// The caller's list is kept, not copied, so later changes to it show up in graphs().
		graphs = graphsEnum;
	}

	/**
	 * @see net.evsavo.chart.ChartDataSet#graphs()
	 */
	@Override
	public GraphDataSet[] graphs() {
		// Builds a new array on each call, in list order; changing the array does not change the
		// list.
		return (GraphDataSet[])graphs.toArray(new GraphDataSet[graphs.size()]);
	}

	/**
	 * Close the dataset. This is called when the data source is no longer needed.
	 */
	public void close() {
	}

	/**
	 * set the title(s) for the graph(s).
	 * 
	 * @param chartTitle title of the chart - may be null.
	 * @param xAxisTitle title of horizontal Axis - may be null.
	 * @param yAxisTitle title of vertical Axis - may be null.
	 * @param zAxisTitle title of z Axis - may be null.
	 */
	public void setTitles(String chartTitle, String xAxisTitle, String yAxisTitle, String zAxisTitle) {
		this.chartTitle = chartTitle;
		this.xAxisTitle = xAxisTitle;
		this.yAxisTitle = yAxisTitle;
		this.zAxisTitle = zAxisTitle;
	}

	/**
	 * Get the title of the chart - may be null.
	 * 
	 * @return the title.
	 */
	public String getChartTitle() {
		return chartTitle;
	}

	/**
	 * Get the title of the horizontal (X) Axis - may be null.
	 * 
	 * @return the title.
	 */
	public String getXAxisTitle() {
		return xAxisTitle;
	}

	/**
	 * Get the title of the vertical (Y) Axis - may be null.
	 * 
	 * @return the title.
	 */
	public String getYAxisTitle() {
		return yAxisTitle;
	}

	/**
	 * Get the title of the z Axis - may be null.
	 * 
	 * @return the title.
	 */
	public String getZAxisTitle() {
		return zAxisTitle;
	}

	/**
	 * Does nothing here; within this class titles come only from setTitles.
	 */
	@Override
	public void applyChartML(IChartPart ichart, DocHeader header) {
	}
}
