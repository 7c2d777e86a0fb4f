package net.evsavo.chart;

/**
 * Marker interface for parts of a chart that are treated as objects.
 */
public interface
ChartObject 
{
}
