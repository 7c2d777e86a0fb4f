package net.evsavo.format.chart;

/**
 * Names shared by the chart writers.
 */
public class ChartConstants
{
	/** Start of the name of each worksheet that holds the data of a chart. */
	public static final String DATA_SHEET_PREFIX = "Evsavo_ChartData_";
}
