package net.evsavo.chart;

/**
 * Information on a chart provider (ChartProvider.createInfo()).
 */
public interface ChartInfo {
}
