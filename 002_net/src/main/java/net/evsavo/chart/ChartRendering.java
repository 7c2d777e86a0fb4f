package net.evsavo.chart;

/**
 * ChartRendering handles charts.
 */
public interface ChartRendering  {
}
